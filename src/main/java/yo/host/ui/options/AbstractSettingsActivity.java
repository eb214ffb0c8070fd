package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.a.f;

/**
 * Base for the settings screens; onCreate touches the support action bar before subclasses add
 * their fragment.
 */
public class AbstractSettingsActivity extends f
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar();
	}	

	@Override
	protected void onResume()
	{		
		super.onResume();
	}

}
