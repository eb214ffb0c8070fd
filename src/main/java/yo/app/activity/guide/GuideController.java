/*
 * After app start, picks at most one guide to show and chains follow-up guides when one completes.
 * Without a home location, the location search guide runs first, then the time-swipe guide
 * instantly, then the inspector tutorial. Otherwise stored option flags decide, in priority order:
 * time-swipe, inspector, external-storage alert, then the HUD swipe tutorial or the rating offer.
 * myCurrentGuide holds the running guide; the finish listeners dispose and clear it before
 * starting the next one. The nested guides are idle guides that perform one action after a quiet
 * period.
 */
package yo.app.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.app.activity.AppActivity;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsInspector;

public class GuideController {
	private final AppActivity myActivity;
	private Guide myCurrentGuide;
	/**
	 * Only a completed search leads on; after a cancel the chain stops. The new time-swipe guide
	 * is instant, so the tutorial opens at once instead of waiting for idle time.
	 */
	private EventListener onInitialLocationSearchGuideFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			D.p("onInitialLocationSearchGuideFinish(), cancelled=" + myCurrentGuide.isCancelled());
			boolean cancelled = myCurrentGuide.isCancelled();
			myCurrentGuide.dispose();
			myCurrentGuide = null;
			if (!cancelled) {
				TimeSwipeGuide guide = new TimeSwipeGuide(GuideController.this);
				guide.instant = true; 
				myCurrentGuide = guide;
				myCurrentGuide.onFinsih.add(onTimeSwipeFinish);
				myCurrentGuide.start();
			}
		}
	};
	
	public GuideController(AppActivity activity) {
		myActivity = activity;
	}
	
	/**
	 * Each branch assigns and starts at most one guide. On TV devices only the location search
	 * guide can run.
	 */
	public void afterAppStart() {
		if (Host.geti().getModel().getLocationManager().getHomeId() == null) {
			myCurrentGuide = new InitialLocationSearchGuide(this);
			myCurrentGuide.onFinsih.add(onInitialLocationSearchGuideFinish);
			myCurrentGuide.start();
			return;
		}
		if (DeviceProfile.isTv) return;
		if (!OptionsGeneral.isTutorialComplete()) {
			myCurrentGuide = new TimeSwipeGuide(this);
			myCurrentGuide.onFinsih.add(onTimeSwipeFinish);
			myCurrentGuide.start();
		}
		else if (!OptionsGeneral.isTutorialInspectorComplete() && !OptionsInspector.isVisible()) {
			myCurrentGuide = new InspectorTutorialGuide(this);
			myCurrentGuide.start();
		}else{
			// Whatever is shown next, this branch first reports to the analytics tracker whether
			// the app is installed on external storage.
			boolean isInstalledOnExternalStorage = myActivity.isInstalledOnExternalStorage();

			Host.geti().getTracker()
					.send(new HitBuilders.EventBuilder()
							.setCategory("externalStorage")
							.setAction(Boolean.toString(isInstalledOnExternalStorage))
							.build());

			if(OptionsGeneral.isShowExternalStorageAlert() && isInstalledOnExternalStorage){
				myCurrentGuide  = new ExternalStorageAlertGuide(this);
				myCurrentGuide.start();
			}else {
				// && binds tighter than ||. The rate offer is considered when the HUD was swiped
				// both ways, or on an early launch (count below 2); otherwise the HUD swipe
				// tutorial is shown. For example, launch count 3 with only an up swipe seen gives
				// the tutorial.
				if (OptionsGeneral.wasHudSwipedUp() && OptionsGeneral.wasHudSwipedDown() || OptionsGeneral.getLaunchCount() < 2) {
					if (!HostModel.AVOID_STORE_LINKING && !OptionsGeneral.isRateOfferSeen() && !OptionsGeneral.isRateClickedExpired() && HostModel.isFree()) {
						// With a stored threshold of 5, the offer becomes possible from the fifth
						// launch onward.
						if (OptionsGeneral.getLaunchCount() >= OptionsGeneral.getNextRateOfferLaunchCount()) {
                            myCurrentGuide = new RateGuide(this);
							myCurrentGuide.start();
						}
					}
				} else {
					myCurrentGuide = new HudSwipeTutorial(this);
					myCurrentGuide.start();
				}
			}

		}
	}
	
	/**
	 * Disposing a running guide cancels it, so the chain listeners see cancelled and start nothing
	 * new.
	 */
	public void dispose() {
		if (myCurrentGuide != null) {
			myCurrentGuide.dispose();
			myCurrentGuide = null;
		}
	}
	
	public AppActivity getActivity() {
		return myActivity;
	}
	/**
	 * Mirrors the search listener: after a completed time swipe, the inspector tutorial follows
	 * unless it is already done or the inspector is visible.
	 */
	private EventListener onTimeSwipeFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			boolean cancelled = myCurrentGuide.isCancelled();
			myCurrentGuide.dispose();
			myCurrentGuide = null;
			if (!cancelled) {
				D.p("Time swipe finish");
				if (!OptionsGeneral.isTutorialInspectorComplete() && !OptionsInspector.isVisible()) {
					myCurrentGuide = new InspectorTutorialGuide(GuideController.this);
					myCurrentGuide.start();
				}
			}
		}
	};

	private class ExternalStorageAlertGuide extends IdleGuide {

		public ExternalStorageAlertGuide(GuideController host) {
			super(host);
		}

		@Override
		protected void launch() {
			openExternalStorageAlert();
		}

	}

	private class InspectorTutorialGuide extends IdleGuide {

		public InspectorTutorialGuide(GuideController host) {
			super(host);
		}

		@Override
		protected void launch() {
			myActivity.startInspectorTutorial();
		}
		
	}

    private class HudSwipeTutorial extends IdleGuide {

        public HudSwipeTutorial(GuideController host) {
            super(host);
        }

        @Override
        protected void launch() {
            myActivity.startHudSwipeTutorial();
        }

    }

    private class RateGuide extends IdleGuide{
        public RateGuide(GuideController host) {
            super(host);
        }

        @Override
        protected void launch() {
            myActivity.getFiveStarDialogController().show(false);
        }
    }

	/**
	 * The checkbox starts checked, and pressing OK stores its state, so unchecking it stops the
	 * alert from being offered again. Dismissing the dialog without OK stores nothing.
	 */
	private void openExternalStorageAlert() {

		View layout = View.inflate(myActivity, R.layout.alert_check_box, null);

		final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.alert_checkbox);
		checkBox.setChecked(true);
		checkBox.setText(RsLocale.get("Show again"));

		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		String title = RsLocale.get("YoWindow installed on an external storage.");

		builder.setMessage(RsLocale.get(
				"WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
				.setView(layout)
				.setCancelable(true)
				.setTitle(title).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OptionsGeneral.setShowExternalStorageAlert(checkBox.isChecked());
			}

		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
