/*
 * Runs the redeem-code flow. start() shows an input dialog, and OK sends the trimmed code to
 * Sdk.Unlock with the listener. A success whose offer includes an UNLIMITED feature marks
 * unlimited as purchased in the license manager and shows the full-version message. Any other
 * outcome shows Unexpected code. Every dialog here reapplies immersive mode on the activity when
 * it closes.
 */
package yo.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.sdk.core.Sdk;
import com.sdk.core.RedeemCodeListener;
import com.sdk.core.Infos;
import com.sdk.core.RedeemError;
import com.sdk.core.Feature;
import com.sdk.core.Offer;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;

public class RedeemController {
	private AppActivity myActivity;
	/**
	 * Callbacks for Sdk.Unlock.redeemCode; both branches end by showing a result dialog.
	 */
	private RedeemCodeListener myBatchCodeListener = new RedeemCodeListener() {
		
		@Override
		public void onRedeemCodeSuccess(String code, Offer offer) {
			D.p("onRedeemCodeSuccess(), code=" + code);
			boolean unlimited = false;
			// Any feature whose reference is UNLIMITED sets the flag; other features are only
			// logged, so a successful code without it is reported as unexpected.
			for (Feature feature : offer.getFeatures()) {
				String featureRef = feature.getReference();
				D.p("featureRef=" + featureRef + ", value=" + feature.getValue());
				if ("UNLIMITED".equals(featureRef)) {
					unlimited = true;
				}
			}
			if (unlimited) {
				Host.geti().getModel().getLicenseManager().setUnlimitedPurchased(true);
			}
			displayResult(unlimited);
		}
		
		@Override
		public void onRedeemCodeFailed(String code, RedeemError reason, Infos infos) {
			D.p("onRedeemCodeFailed(), code=" + code + ", reason=" + reason);
			displayResult(false);
		}
	};

	public RedeemController(AppActivity activity)
	{
		myActivity = activity;
	}
	
	@SuppressLint("InflateParams")
	public void start() {
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);

		View view  = LayoutInflater.from(myActivity).inflate(R.layout.redeem_code_layout, null);
		builder.setView(view);
		
		final EditText editText = (EditText)view.findViewById(R.id.editText);
		editText.setText("");
		builder.setPositiveButton(RsLocale.get("OK"), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Surrounding whitespace is trimmed before sending, e.g. " ab12 " is sent as
				// "ab12".
				String code = editText.getText().toString().trim();
				asyncRedeemCode(code);
			}
		});
		// A null listener means Cancel just closes the dialog.
		builder.setNegativeButton(RsLocale.get("Cancel"), null);
		
		final AlertDialog dialog = builder.create();
		dialog.setTitle(RsLocale.get("Redeem code"));
		// Immersive mode is reapplied whenever this dialog closes, whether by OK or by Cancel.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				myActivity.updateImmersiveMode();
			}
		});
		
		dialog.show();
	}

	private void asyncRedeemCode(String code)
	{
		D.p("asyncRedeemCode(), code: \"" + code + "\"");
		Sdk.Unlock.redeemCode(code, myBatchCodeListener);
	}
	
	/**
	 * true shows the full-version message; false shows Unexpected code, for both failures and
	 * codes without UNLIMITED.
	 */
	private void displayResult(boolean result)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		String msg;
		if (result) msg = RsLocale.get("Full Version privilege granted.") + "\n" + RsLocale.get("Advertising removed, no limitations.");
		else msg = RsLocale.get("Unexpected code");
		builder.setMessage(msg);
		
		builder.setTitle("YoWindow");
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				myActivity.updateImmersiveMode();;				
			}
		});
		
		dialog.show();
	}
}
