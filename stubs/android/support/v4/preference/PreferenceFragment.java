// Stand-in for PreferenceFragment of android-support-v4-preferencefragment (not served): a support
// Fragment that shows framework preferences, through the framework PreferenceManager's hidden members.
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PreferenceFragment extends Fragment {
	private PreferenceManager myPreferenceManager;
	private ListView myList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			myPreferenceManager = c.newInstance(getActivity(), 100);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myList = new ListView(getActivity());
		myList.setId(android.R.id.list);
		return myList;
	}

	/**
	 * The saved state goes only to the superclass: this stub saves and restores no preference
	 * hierarchy state, which the library keeps across recreation.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bind();
	}

	@Override
	public void onStop() {
		super.onStop();
		call("dispatchActivityStop", new Class[0]);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		call("dispatchActivityDestroy", new Class[0]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		call("dispatchActivityResult", new Class[] {int.class, int.class, Intent.class}, requestCode, resultCode, data);
	}

	public PreferenceManager getPreferenceManager() {
		return myPreferenceManager;
	}

	public PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen)call("getPreferenceScreen", new Class[0]);
	}

	public void addPreferencesFromResource(int preferencesResId) {
		Object screen = call("inflateFromResource", new Class[] {Context.class, int.class, PreferenceScreen.class},
				getActivity(), preferencesResId, getPreferenceScreen());
		// When the screen has changed, the list is bound at once on this thread, while the library
		// posts the binding through a handler.
		if (Boolean.TRUE.equals(call("setPreferences", new Class[] {PreferenceScreen.class}, screen))) bind();
	}

	public Preference findPreference(CharSequence key) {
		PreferenceScreen screen = getPreferenceScreen();
		return screen == null ? null : screen.findPreference(key);
	}

	private void bind() {
		PreferenceScreen screen = getPreferenceScreen();
		if (myList != null && screen != null) screen.bind(myList);
	}

	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(myPreferenceManager, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
