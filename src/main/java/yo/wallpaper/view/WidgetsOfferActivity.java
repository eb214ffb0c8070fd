/*
 * Activity without a title bar that shows the localized widgets offer, an OK button and a looping
 * video from the app's assets. Once the video surface exists, a background thread prepares a
 * MediaPlayer. It sizes the surface view to the video panel's height in landscape or its width in
 * portrait, keeping the video's aspect ratio, then starts playback on the UI thread. The OK button
 * and Back both open the home screen and finish the activity. onStop releases the player when it
 * is playing.
 */
package yo.wallpaper.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.D;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.R;

public class WidgetsOfferActivity extends Activity implements SurfaceHolder.Callback {

	private SurfaceView mySurfaceView;
	private MediaPlayer myMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, which is why this comes first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgets_offer_layout);
		TextView text = (TextView)findViewById(R.id.add_widgets);
		text.setText(RsLocale.get("Add YoWindow widgets - watch the weather forecast with comfort"));
		Button okButton = (Button)findViewById(R.id.widgets_offer_ok_button);
		// Without the button, the surface callback is not registered either, so no video is
		// loaded.
		if (okButton == null) {
			D.severeStackTrace("button missing");
		}
		else {
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					WidgetsOfferActivity.this.startActivity(intent);
					finish();
				}
			});
			mySurfaceView = (SurfaceView)findViewById(R.id.widgets_offer_video_view);
			mySurfaceView.getHolder().addCallback(this);
		}
	}
	@Override
	protected void onStop() {
		if (myMediaPlayer != null) {
			try {
				if (myMediaPlayer.isPlaying())
					myMediaPlayer.release();
			} catch (Exception e) {
			}
		}
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		finish();
	}
	
	private void initVideo() {
		ViewGroup videoPanel = (ViewGroup)findViewById(R.id.video_panel);
		// The panel size is read after the surface exists, when the layout has given the panel its
		// dimensions.
		final int maxWidth = videoPanel.getWidth();
		final int maxHeight = videoPanel.getHeight();
		myMediaPlayer = new MediaPlayer();
		myMediaPlayer.setDisplay(mySurfaceView.getHolder());
		try {
			AssetFileDescriptor fd = getAssets().openFd("wallpaper_wigets_short.mp4");
			myMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			myMediaPlayer.prepare();
		} catch (IOException e) {
			D.severeStackTrace(RsUtil.formatStackTrace(e));
			// If loading fails the player is dropped and nothing is resized or played.
			myMediaPlayer = null;
			return;
		}
		int videoWidth = myMediaPlayer.getVideoWidth();
		int videoHeight = myMediaPlayer.getVideoHeight();
		
		final ViewGroup.LayoutParams lp = mySurfaceView.getLayoutParams();
		View rootView = findViewById(R.id.root_view);
		// Landscape fills the panel height: a 600 px panel and a 1280x720 video give scale 0.833
		// and width 1066. Portrait fills the width: 720 px gives scale 0.5625 and height 405.
		if (rootView.getWidth() >= rootView.getHeight()) {
			lp.height = maxHeight;
			float scale = maxHeight / (float)videoHeight;
			lp.width = (int)(videoWidth * scale);
		}
		else {
			lp.width = maxWidth;
			float scale = maxWidth / (float)videoWidth;
			lp.height = (int)(videoHeight * scale);
		}
		
		// The layout change and playback start are posted to the UI thread because this method
		// runs on a background thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mySurfaceView.setLayoutParams(lp);
				myMediaPlayer.setLooping(true);
				myMediaPlayer.start();
				
			}
		});
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// MediaPlayer.prepare blocks until the file is ready, so loading runs on a new thread
		// instead of the UI thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				initVideo();
			}
		}).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
