/*
 * Shows a non-cancelable alert asking the user to uninstall the "yo.app.free" package when
 * OptionsGeneral reports that the alert should show. The alert's only button starts the system
 * uninstall screen for that package and finishes the calling activity. Because setCancelable is
 * false, Back does not dismiss the alert.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.RsLocale;

import yo.host.model.options.OptionsGeneral;

public class YoActivityUtil {
	
    public static void openUnlimitedVsFreeConflictAlert(final Activity activity){
        boolean show = OptionsGeneral.isShowUnlimitedVsFreeAlert();
        if (show){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = RsLocale.get("Uninstall \"YoWindow Free\"");
            String msg = RsLocale.get("You have both Full and Free editions of YoWindow installed.") + "\n";
            msg += RsLocale.get("Please, uninstall YoWindow Free, to avoid the confusion.");
            builder.setMessage(msg).setCancelable(false).setTitle(title)
                    .setPositiveButton(RsLocale.get("Uninstall \"YoWindow Free\""), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // ACTION_DELETE with a package: Uri opens the platform uninstall
                            // prompt, where the user can still decline.
                            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null));
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
