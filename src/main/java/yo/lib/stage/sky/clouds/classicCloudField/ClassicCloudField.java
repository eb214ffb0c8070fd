/*
 * A cumulus field driven from outside. Callers set the current and next density and height ratio,
 * the transition phase, the size and the speed, then call apply() to add or remove sprites. tick()
 * moves the clouds only while the field is playing and the speed is nonzero. Each cloud keeps its
 * depth in pseudoZ, which sets both its scale and its drift rate. AmelieClouds attaches at most
 * one face sprite to a cloud.
 */
package yo.lib.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.RandomUtil;

/**
 * Cumulus clouds drifting with the wind. The count follows the density and the clouds stay in
 * the upper heightRatio of the field; both blend toward the next values by the transition phase.
 * Farther clouds (z) are smaller and slower.
 */
public class ClassicCloudField extends DisplayObjectContainer {
	/**
	 * Density 1 gives this many clouds.
	 */
	public static final int MAX_COUNT = 12;
	private TextureAtlas myAtlas;
	private String myPrefix;
	private int myTextureCount;
	private float myIdentityScale = 1;
	/**
	 * A cloud at this z is drawn at myIdentityScale. With the defaults, the z range 2000 to 3500
	 * gives scales from 2.5 down to about 1.43.
	 */
	private float myIdentityZ = 5000;
	private Range myZRange = new Range(2000, 3500);
	private float myHeightRatio, myNextHeightRatio, myDensity, myNextDensity, myPhase;
	private float myWidth = 100, myHeight = 100, mySpeed = 0;
	private boolean myIsPlay = false;
	private ArrayList<Sprite> myClouds = new ArrayList<Sprite>();
	private AmelieClouds myAmelieClouds = new AmelieClouds();

	public ClassicCloudField(TextureAtlas atlas, String textureNamePrefix, int textureCount) {
		myAtlas = atlas;
		myPrefix = textureNamePrefix;
		myTextureCount = textureCount;
	}

	public void coupleScaleAndZ(float scale, float z) {
		myIdentityScale = scale;
		myIdentityZ = z;
	}

	public void setZRange(Range range) {
		myZRange = range;
	}

	public void setHeightRatio(float v) { myHeightRatio = v; }

	public void setNextHeightRatio(float v) { myNextHeightRatio = v; }

	public void setDensity(float v) { myDensity = v; }

	public void setNextDensity(float v) { myNextDensity = v; }

	public void setTransitionPhase(float v) { myPhase = v; }

	public void setSize(float width, float height) {
		myWidth = width;
		myHeight = height;
	}

	public void setSpeed(float speed) {
		mySpeed = speed;
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public float[] getColorTransformVector() {
		return requestColorTransform();
	}

	public AmelieClouds getAmelieClouds() {
		return myAmelieClouds;
	}

	/**
	 * Adds or removes clouds so that their count matches the density.
	 */
	public void apply() {
		// Worked example: density 0.2, next density 0.6 and phase 0.5 give 0.4, and round(0.4 ×
		// 12) = 5 clouds.
		float density = myDensity + (myNextDensity - myDensity) * myPhase;
		int n = Math.round(density * MAX_COUNT);
		while (myClouds.size() > n) {
			// Clouds are removed from the end of the list, so the oldest ones stay.
			Sprite s = myClouds.remove(myClouds.size() - 1);
			removeChild(s);
		}
		// Without an atlas no clouds are added, but visibility still follows the wanted count n.
		while (myClouds.size() < n && myAtlas != null) {
			// The texture name is the prefix followed by a number from rangeInt(1,
			// myTextureCount).
			Sprite s = new Sprite(myAtlas.createTexture(myPrefix + (RandomUtil.rangeInt(1, myTextureCount))));
			myClouds.add(s);
			addChild(s);
			place(s, (float) Math.random() * myWidth);
		}
		setVisible(n != 0);
	}

	private void place(Sprite s, float x) {
		float z = RandomUtil.range(myZRange);
		// With the defaults, z = 2500 gives a scale of 1 × 5000 / 2500 = 2.
		float scale = myIdentityScale * myIdentityZ / z;
		float heightRatio = myHeightRatio + (myNextHeightRatio - myHeightRatio) * myPhase;
		s.pseudoZ = z;
		s.setScaleX(scale);
		s.setScaleY(scale);
		s.setX(x);
		// The cloud's top is placed in the upper myHeight × heightRatio of the field.
		s.setY((float) Math.random() * myHeight * heightRatio);
	}

	/**
	 * Moves the clouds by the wind; a cloud that leaves one side comes back from the other.
	 */
	public void tick(float deltaMs) {
		if (!myIsPlay || mySpeed == 0) return;
		for (int i = 0; i < myClouds.size(); i++) {
			Sprite s = myClouds.get(i);
			// The speed is per second and is scaled by myIdentityZ / pseudoZ: at z 2500, with the
			// default identity z, a cloud moves twice the speed.
			float x = s.getX() + mySpeed * deltaMs / 1000 * myIdentityZ / s.pseudoZ;
			float w = s.getWidth();
			// A cloud past the right edge restarts at -w, and one fully past the left edge
			// restarts at myWidth. Both go through place(), which gives the cloud a new depth,
			// scale and y.
			if (x > myWidth) {
				x = -w;
			} else if (x < -w) {
				x = myWidth;
			} else {
				s.setX(x);
				continue;
			}
			// Removing the children takes off any face attached to the cloud before it is placed
			// again.
			s.removeChildren();
			place(s, x);
		}
	}

	/**
	 * Surprise faces peeking out of the clouds; they leave with their cloud.
	 */
	public class AmelieClouds {
		public TextureAtlas atlas;

		public void spawnInRandomCloud() {
			if (atlas == null || myClouds.isEmpty()) return;
			// Picks one existing cloud by an index from 0 to size - 1.
			spawn(myClouds.get(RandomUtil.rangeInt(0, myClouds.size() - 1)));
		}

		public void spawnSurprise() {
			if (atlas == null) return;
			for (Sprite s : myClouds) spawn(s);
		}

		private void spawn(Sprite cloud) {
			// A cloud that already has a child gets no second face.
			if (!cloud.children.isEmpty()) return;
			Sprite face = atlas.createImage("amelie");
			// The face is centred on the width of the cloud's texture frame.
			face.setX((cloud.getTexture().getFrame().width - face.getWidth()) / 2);
			cloud.addChild(face);
		}
	}
}
