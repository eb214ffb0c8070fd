/*
 * Shows an About page rendered from a bundled HTML asset in a WebView, after substituting the
 * app's version name and the device model and manufacturer into placeholder tags. A progress
 * dialog stays up until the WebView reports full progress. A JavaScript bridge lets the page
 * toggle debug mode and close the screen.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.locale.RsLocale;
import rs.lib.ui.RsUiUtil;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.OptionsDebug;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends AppCompatActivity {
	public static final String PREFS_NAME = "debug_prefs";
	public static final String KEY_DEBUG_ENABLED = "key_debug_enabled";

	private ProgressDialog myProgressDialog;

	@Override
	protected void onDestroy() {
		// Before the parent's onDestroy
		WebView wv = (WebView)findViewById(R.id.web_content);
		// The WebView is looked up and destroyed while the activity's views still exist, which
		// releases its resources before the activity goes away.
		wv.destroy();
		super.onDestroy();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tracker tracker = Host.geti().getTracker();

		tracker.setScreenName("About");

		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.about_activity);
		RsUiUtil.enterFullScreen(this, findViewById(R.id.about_layout));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(RsLocale.get("About"));

		WebView webView = (WebView)findViewById(R.id.web_content);
		InputStream is = null;
		try {
			is = getAssets().open("about/about.html");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		String html = RsUtil.loadText(is);
		// If the package lookup fails, html2 stays the unmodified page and the version placeholder
		// remains in the text.
		String tag = "<?=buildNumber?>";
		String html2 = html;
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			html2 = html.replace(tag, version);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tag = "<?=device?>";
		// For model M and manufacturer F the device tag becomes "M", manufacturer: "F", quotes
		// included.
		String device = "\"" + Build.MODEL + "\", manufacturer: \"" + Build.MANUFACTURER + "\"";
		html2 = html2.replace(tag, device);
		webView.setWebChromeClient(new CustomWebClient());
		Context context = getApplicationContext();
		JavaScriptApi api = new JavaScriptApi(context);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(api, "javaApi");
		// The dialog is shown before loading starts and is closed by CustomWebClient when progress
		// reaches 100.
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setMessage(RsLocale.get("Please wait..."));
		myProgressDialog.setProgress(0);
		myProgressDialog.show();
		// Using the asset's own URL as the base lets relative links and resources in the
		// substituted HTML resolve inside the about asset folder.
		webView.loadDataWithBaseURL("file:///android_asset/about/about.html", html2, "text/html", "utf-8", null);
	}

	private final class JavaScriptApi {

		public JavaScriptApi(Context context) {
		}

		/**
		 * Flips debug mode on each call, so a second call restores the earlier setting, then
		 * closes the About screen.
		 */
		@JavascriptInterface
		public void enableDebug() {
			OptionsDebug.setDebugMode(!OptionsDebug.isDebugMode());		

			finish();
		}
	}

	private final class CustomWebClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			myProgressDialog.setProgress(progress);
			if (progress == 100) {
				myProgressDialog.dismiss();
			}
			super.onProgressChanged(view, progress);
		}
	}
}
