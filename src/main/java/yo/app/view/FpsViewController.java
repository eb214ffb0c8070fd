/*
 * Shows a frame-rate and memory readout in a TextView when the debug option asks for it. start
 * finds the view and follows option changes. reflectOptions hooks onDrawFrame into the renderer,
 * or unhooks it, and sets the view's visibility. On each frame the renderer callback copies its
 * counters into fields and posts updateFpsView to the main handler, which formats them with a
 * reused builder and char buffer.
 */
package yo.app.view;

import android.view.View;
import android.widget.TextView;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.IntBufferUtil;

import yo.app.R;
import yo.app.activity.AppActivity;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;

public class FpsViewController {
	private AppActivity myActivity;
	private TextView myTextView;
	/**
	 * Set by dispose, so option updates queued before it do nothing.
	 */
	private boolean myIsDisposing;

	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// reflectOptions runs later on the thread that raised the change and is skipped if
			// disposal began in the meantime.
			RsThreadManager.getCurrentThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposing) return;
					reflectOptions();
				}
			});
		}
	};

	/**
	 * Runs as the renderer's per-frame callback; it only copies the counters, leaving the
	 * formatting to the main thread.
	 */
	private Runnable onDrawFrame = new Runnable() {
		@Override
		public void run() {
			AppGLSurfaceView glView = myActivity.getApp().getView().glView;
			myLastFps = glView.renderer.getMeasuredFps();
			myLastDrawCount = glView.renderer.getDrawCount();
            myLastTotalQuadCount = glView.renderer.getTotalQuadCount();
			if (myTextView != null) {
				RsSystemContext.geti().getHandler().post(updateFpsView);
			}
		}
	};

	Runnable updateFpsView = new Runnable() {
		@Override
		public void run() {
			// Shows the values last stored by onDrawFrame, and returns early while the activity's
			// app view or the renderer is missing.
			if (myActivity == null || myActivity.getApp().getView() == null) return;
			AppGLSurfaceView glView = myActivity.getApp().getView().glView;
            if (glView.renderer == null) return;
            myStringBuilder.setLength(0);
            myStringBuilder.append("FPS: ");
            myStringBuilder.append(myLastFps);
            myStringBuilder.append("\n");
            myStringBuilder.append("Draw count: ");
            myStringBuilder.append(myLastDrawCount );
            myStringBuilder.append("\n");
            myStringBuilder.append("Quad count: ");
            myStringBuilder.append(myLastTotalQuadCount );
            myStringBuilder.append("\n");
            // Each figure is cut to whole megabytes before the subtraction: a total of 100.9 MB
            // and 40.2 MB free shows 60.
            double dalvikUsage = (double)(Runtime.getRuntime().totalMemory() / 1048576L - Runtime.getRuntime().freeMemory() / 1048576L);
            double dalvikAvailable = (double)(Runtime.getRuntime().maxMemory() / 1048576L);
            myStringBuilder.append("Memory: ");
            myStringBuilder.append( Math.floor(dalvikUsage*100)/100 );
            myStringBuilder.append("/");
            myStringBuilder.append( Math.floor(dalvikAvailable*100)/100 );
            myStringBuilder.append( " MB" );
            myStringBuilder.append("\n");
            myStringBuilder.append("Native: ");
            myStringBuilder.append( IntBufferUtil.getUsedMemory() / 1048576L );
            myStringBuilder.append(" MB");
            myStringBuilder.append("\n");

			myStringBuilder.append( "App Texture Manager: " );
			myStringBuilder.append("" + glView.renderer.getConsumedGpuMb());
			myStringBuilder.append( " MB"  );
			myStringBuilder.append("\n");

			myStringBuilder.append( "Total: " );
			// The total adds GPU texture megabytes, native buffer megabytes and the whole heap
			// size in megabytes, not just the used part.
			myStringBuilder.append( Math.floor(glView.renderer.getConsumedGpuMb() + (IntBufferUtil.getUsedMemory() / 1048576L) + Math.floor((Runtime.getRuntime().totalMemory() / 1048576L))) * 100.0 / 100.0 );
			myStringBuilder.append( " MB"  );

            // myCharArray is grown when the text is longer than it.
            if (myCharArray.length < myStringBuilder.length()) myCharArray = new char[myStringBuilder.length()];
            myStringBuilder.getChars(0, myStringBuilder.length(), myCharArray, 0);
			// Passing the length shows only the current text, even when the buffer is longer from
			// an earlier frame.
			if (myTextView != null) myTextView.setText(myCharArray, 0, myStringBuilder.length());
		}
	};
    private int myLastFps = 0;
	private int myLastDrawCount = 0;
    private int myLastTotalQuadCount = 0;
    private StringBuilder myStringBuilder = new StringBuilder();
    private char[] myCharArray = new char[128];


	public FpsViewController(AppActivity activity) {
		myActivity = activity;
	}

	/**
	 * Must run after the activity's layout holding fpsTextView is in place, because reflectOptions
	 * uses myTextView.
	 */
	public void start() {
		myTextView = (TextView) myActivity.findViewById(R.id.fpsTextView);
		Options options = Options.geti();
		options.onChange.add(onOptionsChange);

		reflectOptions();
	}

	public void dispose() {
		myIsDisposing = true;
		Options options = Options.geti();
		options.onChange.remove(onOptionsChange);
	}

	private void reflectOptions() {
		AppGLSurfaceView glView = myActivity.getApp().getView().glView;
		final boolean showFps = OptionsDebug.isFpsCounterVisible();
		// If the renderer does not exist yet, the callback stays unset until the next option
		// change.
		if (glView.renderer != null) {
			glView.renderer.onDrawFrameCallback = showFps ? onDrawFrame : null;
        }

        // Visibility is changed through the main handler, because Android views are updated on
        // that thread.
        RsSystemContext.geti().getHandler().post(new Runnable() {
            @Override
            public void run() {
                myTextView.setVisibility(showFps ? View.VISIBLE : View.INVISIBLE);
            }
        });
	}
}
