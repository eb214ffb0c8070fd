/*
 * Shows a dialog asking for a redeem code. After OK it keeps the trimmed text, so the caller can
 * read it through getCode() once the dialog is dismissed.
 */
package yo.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import rs.lib.locale.RsLocale;

import yo.app.R;

public class RedeemCodeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	public static final String TAG = "RedeemCodeDialogFragment";
	private String myCode;
	private EditText myEditText;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view  = LayoutInflater.from(getActivity()).inflate(R.layout.redeem_code_layout, null);
		builder.setView(view);
		builder.setPositiveButton(RsLocale.get("OK"), this);
		builder.setNegativeButton(RsLocale.get("Cancel"), this);
		// Not cancelable, so only the OK and Cancel buttons close it.
		builder.setCancelable(false);
		
		myEditText = (EditText)view.findViewById(R.id.editText);
		AlertDialog dialog = builder.create();
		dialog.setTitle(RsLocale.get("Redeem code"));
		
		myEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        // On focus, the soft keyboard is forced visible and the cursor moves to the end of
		        // any existing text.
		        if (hasFocus) {
		            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		            int pos = myEditText.getText().length();
		            myEditText.setSelection(pos, pos);
		        }
		    }
		});

		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(DialogInterface.BUTTON_POSITIVE == which) {
			// Only OK stores the code. Cancel leaves myCode unchanged, which is null if OK was
			// never pressed.
			myCode = myEditText.getText().toString().trim();
		}
		dismiss();
	}
	
	public String getCode() {
		return myCode;
	}
}
