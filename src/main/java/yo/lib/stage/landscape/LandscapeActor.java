/*
 * Binds a stage actor to a Landscape so that, while the actor is on stage, its play state and
 * ticker follow the landscape's stage model. doAdded copies the current play flag, subscribes to
 * play changes and takes the model's ticker; doRemoved undoes each step.
 */
package yo.lib.stage.landscape;

import rs.lib.actor.Actor2d;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;

import yo.lib.model.weather.model.Weather;

public class LandscapeActor extends Actor2d {
	protected Landscape myLandscape;

	public LandscapeActor(Landscape landscape, DisplayObject view) {
		super(view);
		setLandscape(landscape);
	}

	@Override
	protected void doDispose() {
		super.doDispose();
	}

	public void setLandscape(Landscape value) {
		if (myLandscape != value) {
			myLandscape = value;
		}

	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		if (myLandscape != null) {
			setPlay(myLandscape.getStageModel().isPlay());
			myLandscape.getStageModel().onPlayChange.add(onStagePlayChange);
			setTicker(myLandscape.getStageModel().ticker);

		}
	}

	@Override
	protected void doRemoved() {
		if (myLandscape != null) {
			// Stops and detaches before super.doRemoved runs, the reverse of doAdded, which calls
			// super first.
			setPlay(false);
			myLandscape.getStageModel().onPlayChange.remove(onStagePlayChange);
			setTicker(null);

		}
		super.doRemoved();
	}

	public Weather getWeather() {
		return myLandscape == null ? null : myLandscape.getStageModel().getWeather();
	}
	
	/**
	 * Subscribed only in doAdded, and only when a landscape is set.
	 */
	private EventListener onStagePlayChange = new EventListener() {
		public void onEvent (Event event) {
		    setPlay(myLandscape.getStageModel().isPlay());
		}
	};

}
