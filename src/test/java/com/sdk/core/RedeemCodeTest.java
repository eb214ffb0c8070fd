package com.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import yo.app.R;
import yo.app.activity.AppActivity;
import yo.app.activity.RedeemController;
import yo.host.Host;
import yo.lib.model.server.YoServer;
import yo.stubs.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class RedeemCodeTest {
	@Test
	public void redeemCodeIsRefusedByTheLicenceServerAndTheAppStaysFree() throws Exception {
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + WeatherServer.start(0));
		new RedeemController(Robolectric.buildActivity(AppActivity.class).get()).start();
		AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.editText)).setText(" FULL-VERSION ");
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The refusal comes back from the webservice thread to the main looper.
		long end = System.currentTimeMillis() + 5000;
		while (ShadowDialog.getLatestDialog() == entry && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unexpected code", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
		assertTrue(Host.geti().getModel().getLicenseManager().isFree());
	}
}
