/*
 * Hosts a TV search fragment in the main_dock container and sends the search-key request to its
 * speech recognition. On first creation the fragment is added under a tag. When main_dock already
 * holds a fragment on re-creation, the existing instance is found by that tag, so myFragment
 * always refers to the fragment on screen.
 */
package yo.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import yo.app.R;

public class TvSearchActivity extends Activity {
	private static final String SEARCH_FRAGMENT_TAG = "tvSearchFragment";

	private TvSearchFragment myFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_search_activity);

		if (getFragmentManager().findFragmentById(R.id.main_dock) == null) {
			myFragment = new TvSearchFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.main_dock, myFragment, SEARCH_FRAGMENT_TAG).commit();
		} else {
			myFragment = (TvSearchFragment) getFragmentManager().findFragmentByTag(
					SEARCH_FRAGMENT_TAG);
		}
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		View view = super.onCreateView(name, context, attrs);
		return view;
	}


	@Override
	public boolean onSearchRequested() {
		// Returns true to report the search request as handled once recognition has started.
		myFragment.startRecognition();
		return true;
	}
}
