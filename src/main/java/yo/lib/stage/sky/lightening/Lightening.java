/*
 * A container that holds one body sprite and exposes it through getBody.
 */
package yo.lib.stage.sky.lightening;

import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;

/**
 * One lightning bolt picture.
 */
public class Lightening extends DisplayObjectContainer {
	private Sprite myBody;

	public Lightening(Sprite body) {
		myBody = body;
		addChild(body);
	}

	public Sprite getBody() {
		return myBody;
	}
}
