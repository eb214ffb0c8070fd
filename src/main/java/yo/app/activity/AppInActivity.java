/*
 * Binds App to its hosting AppActivity, kept as myAppActivity, so the banner container and
 * remove-ads text view come from that activity's layout.
 */
package yo.app.activity;

import android.view.ViewGroup;
import android.widget.TextView;

import yo.app.App;
import yo.app.R;

public class AppInActivity extends App {

	public AppInActivity(AppActivity activity) 
	{
		super(activity);
		myAppActivity = activity;
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
	}
	
	@Override
	public ViewGroup getBannerContainer() {
		return (ViewGroup)myAppActivity.findViewById(R.id.ads_container);
	}
	
	@Override
	public TextView getBannerRemoveTextView() {
		return (TextView)myAppActivity.findViewById(R.id.ads_remove_text);
	}
}
