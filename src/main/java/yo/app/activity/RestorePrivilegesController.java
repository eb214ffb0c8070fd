/*
 * Restores earlier privileges through Sdk.Unlock and shows the outcome. On Marshmallow or later,
 * start() reports failure at once if the accounts permission is missing; otherwise it calls
 * restore with the listener. A restored UNLIMITED feature marks unlimited as purchased. The result
 * dialog reapplies immersive mode when closed.
 */
package yo.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sdk.core.Sdk;
import com.sdk.core.RestoreListener;
import com.sdk.core.RedeemError;
import com.sdk.core.Feature;

import java.util.List;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.host.Host;

public class RestorePrivilegesController {
	private AppActivity myApp;
	private RestoreListener myBatchRestoreListener = new RestoreListener() {
		
		@Override
		public void onRestoreSucceed(List<Feature> features) {
			D.p("BatchRestoreListener.onRestoreSucceed()");
			boolean unlimitedRestored = false;
			// An empty feature list is logged and reported as no privileges.
			if (!features.isEmpty()){
				for (Feature feature : features) {
					String featureRef = feature.getReference();
					D.p("featureRef=" + featureRef + ", value=" + feature.getValue());
					if ("UNLIMITED".equals(featureRef)) {
						unlimitedRestored = true;
					}
				}
			}else{
				D.p("Features are empty");
			}
			if (unlimitedRestored){
				Host.geti().getModel().getLicenseManager().setUnlimitedPurchased(true);
			}
			displayResult(unlimitedRestored);
		}
		
		@Override
		public void onRestoreFailed(RedeemError reason) {
			D.p("onRestoreFailed()");
			displayResult(false);
		}
	};
	
	public RestorePrivilegesController(AppActivity app)
	{
		myApp = app;
	}
	
	public void start()
	{
		// Below Marshmallow permissions come with install, so only M and later need the runtime
		// check; without the permission no restore request is made.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && myApp.checkSelfPermission("android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED){
			D.p("No permission for GET_ACCOUNTS granted");
			// Permission not granted
			displayResult(false);
		} else {
			Sdk.Unlock.restore(myBatchRestoreListener);
		}
	}
	
	/**
	 * false covers a missing permission, a failed restore and a restore without UNLIMITED, all
	 * shown as No privileges available.
	 */
	private void displayResult(boolean result)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
		String msg;
		if (result) msg = RsLocale.get("Full Version privilege granted.") + "\n" + RsLocale.get("Advertising removed, no limitations.");
		else msg = RsLocale.get("No privileges available");
		builder.setMessage(msg);
		
		builder.setTitle("YoWindow");
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				myApp.updateImmersiveMode();;				
			}
		});
		
		dialog.show();
	}
}
