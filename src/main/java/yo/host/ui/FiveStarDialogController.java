/*
 * Shows the app-rating dialog in one of two modes chosen by the static STAR_TRICK flag. One mode
 * has a plain Rate button that opens the store page; the other has a star bar whose value picks
 * between the store page and a support email. Each path records the offer result through the
 * analytics tracker and option flags in OptionsGeneral. show marks the offer as seen as soon as
 * the dialog appears.
 */
package yo.host.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.app.activity.AppActivity;
import yo.host.Host;
import yo.host.model.options.OptionsGeneral;

public class FiveStarDialogController implements DialogInterface.OnClickListener {
	private final AppActivity myAppActivity;
	public static final int RATE_OFFER_AFTER_COUNTS = 30;
	/**
	 * Global switch read on every show call: false shows the Rate button, true shows the RatingBar
	 * instead.
	 */
	public static boolean STAR_TRICK = false;
    private AlertDialog myDialog;

	
	public FiveStarDialogController(AppActivity value){
		myAppActivity = value;	
	}
	
	public void dispose(){
		
		
	}
	
    private View.OnClickListener onRateButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OptionsGeneral.setRateClickedGmt();
			myAppActivity.openStoreRatePage();
			analyticsOfferResult(true);
		}
	};

	/**
	 * Star threshold. A rating of 4 or 5 opens the store rate page; anything lower, for example
	 * 3.5, opens a support email.
	 */
	private int myUpperBound = 4;

	public void show(boolean firstTime){
		AlertDialog.Builder builder = new AlertDialog.Builder(myAppActivity); 
		LayoutInflater inflater = LayoutInflater.from(myAppActivity);
		View view = inflater.inflate(R.layout.five_star_dialog_layout, null);
        Button button = (Button)view.findViewById(R.id.rate_button);
        if (!STAR_TRICK) {
	        button.setText(RsLocale.get("Rate YoWindow"));
	        button.setOnClickListener(onRateButtonClick);
        } else {
            button.setVisibility(View.GONE);
        }

        RatingBar ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
        if (STAR_TRICK) {
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                    analyticsOfferResult(true);
                    if (v >= myUpperBound) {
                        OptionsGeneral.setRateClickedGmt();
                        myAppActivity.openStoreRatePage();
                    } else {
                        myAppActivity.sendSupportEmail();
                    }
                    OptionsGeneral.setRateOfferSeen(true);
                    myDialog.hide();
                }
            });
            ratingBar.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.GONE);
        }

        String text = RsLocale.get("Thank you!") + " :)";
        TextView thanks = (TextView)view.findViewById(R.id.text_thanks);
        thanks.setText(text);
		
		builder.setView(view);
        myDialog = builder.create();
        myDialog.show();

		OptionsGeneral.setRateOfferSeen(true);	
	}
	
	/**
	 * Hides the dialog created by the latest show call, so show must have run first.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
        myDialog.hide();
	}
	
	private void analyticsOfferResult(boolean enjoy){
		Tracker tracker = Host.geti().getTracker();
		// Every shown call passes true, so the label sent is "yes".
		tracker.send(new HitBuilders.EventBuilder()
	     	 .setCategory("Action")
	     	 .setAction("voteOffer")
	     	 .setLabel(enjoy ? "yes" : "no")
	     	 .build());
	}
}
