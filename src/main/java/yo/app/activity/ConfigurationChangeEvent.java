/*
 * An event named "configurationChange" that hands the new Android configuration to whoever listens
 * for it.
 */
package yo.app.activity;

import android.content.res.Configuration;

import rs.lib.event.Event;

public class ConfigurationChangeEvent extends Event {
	public Configuration newConfig;

	public ConfigurationChangeEvent(Configuration newConfig) {
		super("configurationChange");
		this.newConfig = newConfig;
	}
}
