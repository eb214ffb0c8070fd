/*
 * Shows a booth at a fixed distance whose poster slot gets a randomly chosen poster on each
 * attach. The poster is built from the landscape's sprite tree and scaled to cover the placeholder
 * stub. It is shifted sideways at random, clipped to the stub's bounds and put behind the
 * container's other children in place of the stub. Lighting tints the optional snow, the body and
 * the poster container separately, and reruns on full or light changes.
 */
package yo.lib.landscape.town;

import rs.lib.D;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class Booth extends LandscapePart {

	public static final float DISTANCE = 205;
	private static final int POSTER_SYMBOL_COUNT = 10;
	private Sprite myPoster;
	private float myPosterContainerHeight;
	private Rectangle myClipRect = new Rectangle();

	public Booth(String name) {
		super(name);
	}

	protected void doInit() {
		setDistance(DISTANCE);
	}

	protected void doAttach() {
		// The index is 0 to 9 before the increment, so keys run from Poster1 to Poster10, and the
		// screen-shooting flag pins the key to Poster6.
		int posterIndex = (int) (Math.random() * POSTER_SYMBOL_COUNT);
		if (D.SCREEN_SHOOTING)
			posterIndex = 5;
		posterIndex++;
		String key = "Poster" + posterIndex;
		DisplayObjectContainer container = (DisplayObjectContainer) getContentDob().getChildByName("container");
		Sprite stub = (Sprite) container.getChildByName("stub");

		myPoster = (Sprite) getLandscape().getLand().spriteTree.buildDobForKey(key);
		myPosterContainerHeight = stub.getHeight();

		// Scale first matches the stub's height, then widens if the poster would still be narrower
		// than the stub, so the slot is covered. A stub of 100x50 and a poster of 40x40 give a
		// height scale of 1.25 and width 50, which is under 100, so the scale becomes 2.5.
		float scale = myPosterContainerHeight / myPoster.getHeight();
		if (stub.getWidth() > myPoster.getWidth() * scale)
			scale = stub.getWidth() / myPoster.getWidth();
		myPoster.setScaleX(scale);
		myPoster.setScaleY(scale);
		
		// The offset is zero or negative, sliding the poster left by a random part of how much
		// wider it is than the stub.
		myPoster.setX((float) (-Math.random() * (myPoster.getWidth() - stub.getWidth())));
		myPoster.setY(stub.getHeight() / 2 - myPoster.getHeight() / 2);
		// Clipping to the stub's bounds hides whatever part of the poster overhangs the slot.
		container.setClipRect(myClipRect);
		myClipRect.x = 0;
		myClipRect.y = 0;
		myClipRect.width = stub.getWidth();
		myClipRect.height = stub.getHeight();
		container.addChildAt(myPoster, 0);
		// The stub only served to measure the slot, and it is removed while it still has a parent.
		if (stub.parent != null)
			container.removeChild(stub);

		update();
	}

	protected void doDetach() {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all)
			update();
		else if (delta.light)
			updateLight();
	}

	private void update() {
		updateLight();
	}

	private void updateLight() {
		DisplayObject dob = getContentDob().getChildByName("snow");
		// Snow is optional, and when present it gets the snow variant.
		if (dob != null) { // body & snow
			float[] v = dob.requestColorTransform();
			stageModel.findColorTransform(v, DISTANCE, "snow");
			dob.applyColorTransform();
		}
		dob = getContentDob().getChildByName("body");
		float[] v = dob.requestColorTransform();
		stageModel.findColorTransform(v, DISTANCE);
		dob.applyColorTransform();

		dob = getContentDob().getChildByName("container");
		v = dob.requestColorTransform();
		// The poster container takes the light variant, unlike the body.
		stageModel.findColorTransform(v, DISTANCE, "light");
		dob.applyColorTransform();
	}
}
