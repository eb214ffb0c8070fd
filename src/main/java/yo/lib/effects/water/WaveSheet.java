/*
 * Lays out wave sprites in perspective rows and sways them from side to side. Every setter
 * rebuilds all sprites from scratch, so a new sheet stays empty until the first setter is called.
 * Base x values, kept in a list parallel to the sprites, let tick move each wave around its own
 * spot.
 */
package yo.lib.effects.water;

import java.util.ArrayList;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;

/**
 * Rows of waves on the water in perspective: rows from frontZ to backZ, density rows per 100 z,
 * projected from an eye at eyeY with the focal length; each wave sways by waveShiftXDiameter
 * over periodMs.
 */
public class WaveSheet extends DisplayObjectContainer {
	public float[] ctVector = CtvUtil.createVector();
	public long periodMs = 4000;
	public float waveShiftXDiameter = 10;
	private Texture myTexture;
	private float myWaveIdentityScale = 1;
	private float myEyeY = 100, myFocalLength = 100, myFrontZ = 100, myBackZ = 1000, myDensity = 1;
	private float myWidth = 1000;
	private ArrayList<Sprite> myWaves = new ArrayList<Sprite>();
	private ArrayList<Float> myBaseX = new ArrayList<Float>();
	private float myTimeMs = 0;

	public WaveSheet(BaseTexture texture) {
		// The frame covers the whole base texture.
		myTexture = new Texture(texture, new Rectangle(0, 0, texture.getWidth(), texture.getHeight()));
	}

	public void setWidth(float value) { myWidth = value; build(); }

	public void setWaveIdentityScale(float v) { myWaveIdentityScale = v; build(); }

	public float getWaveIdentityScale() { return myWaveIdentityScale; }

	public void setEyeY(float v) { myEyeY = v; build(); }

	public float getEyeY() { return myEyeY; }

	public void setFocalLength(float v) { myFocalLength = v; build(); }

	public float getFocalLength() { return myFocalLength; }

	public void setFrontZ(float v) { myFrontZ = v; build(); }

	public float getFrontZ() { return myFrontZ; }

	public void setBackZ(float v) { myBackZ = v; build(); }

	public float getBackZ() { return myBackZ; }

	public void setDensity(float v) { myDensity = v; build(); }

	public float getDensity() { return myDensity; }

	private void build() {
		removeChildren();
		myWaves.clear();
		myBaseX.clear();
		// Example with the defaults: (1000 - 100) / 100 * 1 gives 9 rows. There is always at least
		// one row.
		int rows = Math.max(1, (int) ((myBackZ - myFrontZ) / 100 * myDensity));
		for (int i = 0; i < rows; i++) {
			// Rows step evenly in z, so row i of 9 sits at z 100 + 100 i.
			float z = myFrontZ + (myBackZ - myFrontZ) * i / rows;
			// Perspective factor: focal length 100 gives 1 at z 100 and about 0.11 at z 900, so
			// far rows are smaller and nearer eye level.
			float k = myFocalLength / z;
			// The spacing is two scaled wave widths and never less than 1, so the loop always
			// ends.
			float step = Math.max(1, myTexture.getFrame().width * myWaveIdentityScale * k * 2);
			for (float x = 0; x < myWidth; x += step) {
				Sprite s = new Sprite(myTexture);
				s.setScaleX(myWaveIdentityScale * k);
				s.setScaleY(myWaveIdentityScale * k);
				// A random jitter of up to half a step breaks up the grid.
				float bx = x + (float) Math.random() * step / 2;
				s.setX(bx);
				s.setY(myEyeY * k);
				myWaves.add(s);
				myBaseX.add(bx);
				addChild(s);
			}
		}
		ctVectorUpdated();
	}

	public void tick(float deltaMs) {
		myTimeMs += deltaMs;
		for (int i = 0; i < myWaves.size(); i++) {
			// Each wave's phase is offset by 0.37 of a cycle per index, so neighbouring waves do
			// not sway in step.
			double a = 2 * Math.PI * (myTimeMs / periodMs + i * 0.37);
			// The sway is scaled by the wave's own scale, so far waves move less.
			myWaves.get(i).setX(myBaseX.get(i) + (float) Math.sin(a) * waveShiftXDiameter / 2 * myWaves.get(i).getScaleX());
		}
	}

	public void ctVectorUpdated() {
		CtvUtil.fill(this, ctVector);
	}
}
