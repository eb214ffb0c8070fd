/*
 * Creates the WindSock on attach and disposes it on detach. It forwards play state, feeds the sock
 * the wind speed on weather changes and recolours it on light changes.
 */
package yo.lib.landscape.airport;

import rs.lib.pixi.MovieClip;

import yo.lib.effects.windSock.WindSock;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The airfield wind sock: the "WindSock" clip replaces "sock_mc" in windSock_mc and follows the 2d
 * wind speed.
 */
public class WindSockPart extends LandscapePart {
	public static final float DISTANCE = 200;
	private WindSock myWindSock;

	public WindSockPart() {
		super("windSock_mc");
	}

	@Override
	protected void doAttach() {
		MovieClip mc = (MovieClip)createDobForKey("WindSock");
		myWindSock = new WindSock(getContentDob(), mc);
		myWindSock.setPlay(isPlay());
		update();
	}

	@Override
	protected void doDetach() {
		myWindSock.dispose();
		myWindSock = null;
	}

	@Override
	protected void doPlay(boolean value) {
		// Play can change while the part is detached, when no sock exists.
		if (myWindSock != null) myWindSock.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather) update();
		else if (delta.light) updateLight();
	}

	private void update() {
		float speed = stageModel.getWindSpeed2d();
		// A NaN wind speed is treated as calm.
		myWindSock.setWindSpeed(Float.isNaN(speed) ? 0 : speed);
		updateLight();
	}

	private void updateLight() {
		// The whole content clip is tinted by the part's distance.
		setDistanceColorTransform(getContentDob(), DISTANCE);
	}
}
