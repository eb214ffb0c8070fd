/*
 * Built from a TvFragment that must already have its activity; that activity is what App receives.
 */
package yo.tv;

import yo.app.App;

/**
 * The app running inside the TV fragment (role 3); its activity is the fragment's.
 */
public class AppInTv extends App {

	public AppInTv(TvFragment fragment) {
		super(fragment.getActivity());
		myTvFragment = fragment;
	}
}
