/*
 * Leanback error screen that loads JSON info for one location, showing a spinner while loading and
 * a retry screen on failure. onCreate sets a loading title and adds a spinner fragment into
 * main_dock. onStart builds the request URL from the server address, locationId and locale
 * language, then starts a JsonLoadTask. onInfoLoadFinish removes the spinner; on success it stores
 * the "l" node in locationInfoNode and calls finish, which dispatches onFinish, removes this
 * fragment and pops the back stack. Callers set suggestedName and locationId before the fragment
 * is created.
 */
package yo.tv;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.leanback.app.ErrorFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;

import yo.app.R;
import yo.lib.model.server.YoServer;

public class LocationInfoLoadFragment extends ErrorFragment {

    private static final boolean TRANSLUCENT = true;
    private SpinnerFragment mySpinnerFragment;
    private JsonLoadTask myInfoLoadTask;
	public String suggestedName;
    public JSONObject locationInfoNode;
    public String locationId;

    /**
     * Fragment containing a simple view.
     */
    static public class SpinnerFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ProgressBar progressBar = new ProgressBar(container.getContext());
            // Size and centring are applied only in a FrameLayout, because the layout params type
            // has to match the parent.
            if (container instanceof FrameLayout) {
                Resources res = getResources();
                int width = res.getDimensionPixelSize(R.dimen.spinner_width);
                int height = res.getDimensionPixelSize(R.dimen.spinner_height);
                progressBar.setLayoutParams(new FrameLayout.LayoutParams(width,
                        height, Gravity.CENTER));
            }
            return progressBar;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // suggestedName must already be set; string concatenation would otherwise put "null" in
        // the title.
        setTitle(formatLoadingTitle());

        mySpinnerFragment = new SpinnerFragment();
        getFragmentManager().beginTransaction().add(R.id.main_dock, mySpinnerFragment).commit();
    }

    private String formatLoadingTitle() {
        return suggestedName + " - " + RsLocale.get("Loading") + "...";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Allows one load task per start; a task still held from earlier makes this throw.
        if (myInfoLoadTask != null) {
            throw new RuntimeException("myInfoLoadTask is not null");
        }
		String locationServerUrl = YoServer.geti().locationServerUrl;
		String url = locationServerUrl + "/cgi-bin/wimo/server/index.pl";
		// For id 42 the query becomes "?request=world&id=42&version=2&lang=" followed by the
		// locale language.
		url += "?request=world&id=" + locationId + "&version=2";
		String localeLang = RsLocale.getLocaleLang(RsLocale.getLocale());
		url += "&lang=" + localeLang;
        myInfoLoadTask = new JsonLoadTask(url);
        // The listener is added before start, so a fast completion still reaches onInfoLoadFinish.
        myInfoLoadTask.onFinishSignal.add(onInfoLoadFinish);
        myInfoLoadTask.start();
    }

    @Override
    public void onStop() {
        super.onStop();
		// Removing the fragment in finish stops it again, and this flag keeps that second onStop
		// from running finish twice.
		if (myIsFinishing) return;
        finish();
    }

    public Signal onFinish = new Signal();

    /**
     * The Retry button restores the loading title and hands the error back through the event's
     * callback with true.
     */
    private void setErrorContent(TaskEvent.ErrorCallBack errorCallBack, Exception e) {

        setTitle(suggestedName);
        setImageDrawable(getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null));
        setMessage(RsLocale.get("Network error"));
        setDefaultBackground(TRANSLUCENT);
        setButtonText(RsLocale.get("Retry"));

        setButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTitle(formatLoadingTitle());
                errorCallBack.call(e, true);
            }
        });
    }

    private EventListener onInfoLoadFinish = new EventListener() {

        @Override
        public void onEvent(Event event) {

            TaskEvent errorEvent = (TaskEvent)event;

            // The spinner is removed on every path, including cancel and error.
            getFragmentManager().beginTransaction().remove(mySpinnerFragment).commit();

            // A cancelled task, such as one cancelled by finish, is only detached.
            if (myInfoLoadTask.isCancelled()) {
                myInfoLoadTask.onFinishSignal.remove(this);
                myInfoLoadTask = null;
                return;
            }

            Exception error = myInfoLoadTask.getError();
            if (error == null) {
                // A load with no transport error can still carry a server-side error inside its
                // JSON.
                error = YoServer.findServerSideError(myInfoLoadTask.getJson());
            }

            if (error != null) {
                // The event is held before the retry screen is shown, so its callback can be used
                // later from the button.
                errorEvent.hold();
                setErrorContent(errorEvent.errorCallback, error);
                return;
            }

            JSONObject json = myInfoLoadTask.getJson();

            // Detaching and dropping the task before finish means finish finds nothing running to
            // cancel.
            myInfoLoadTask.onFinishSignal.remove(this);
            myInfoLoadTask = null;

            locationInfoNode = JsonUtil.getJson(json, "l");

            finish();
        }
    };
	int index = 0;
	/**
	 * Set at the start of finish and never cleared.
	 */
	private boolean myIsFinishing;

	/**
	 * Cancels a load that is still running, notifies listeners with no payload, then removes this
	 * fragment and pops the back stack.
	 */
	private void finish() {
		myIsFinishing = true;
        if (myInfoLoadTask != null && myInfoLoadTask.isRunning()) {
            myInfoLoadTask.cancel();
        }
        onFinish.dispatch(null);
        getFragmentManager().beginTransaction().remove(this).commit();
        getFragmentManager().popBackStack();
    }
}
