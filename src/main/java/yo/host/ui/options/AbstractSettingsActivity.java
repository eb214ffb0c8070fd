/*
 * Base activity for the settings screens; its overrides add nothing beyond the superclass calls
 * and an action bar lookup.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AbstractSettingsActivity extends AppCompatActivity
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
