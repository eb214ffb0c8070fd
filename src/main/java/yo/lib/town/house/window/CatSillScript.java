/*
 * Animates a cat figure in a window box: it rises from y1 to y2 over JUMP_MS, sits for a random 3
 * to 23 seconds, drops back over JUMP_MS and finishes.
 */
package yo.lib.town.house.window;

/**
 * A cat jumps up on the sill (from y1 to y2) somewhere between left and right, sits a while and
 * jumps down.
 */
public class CatSillScript extends WindowBoxScript {
	private static final float JUMP_MS = 400;
	public float y1;
	public float y2;
	public String tapSoundName = "cat_meow-01";
	private float myTime;
	private float mySitMs;

	public CatSillScript(WindowBox box) {
		super(box);
	}

	@Override
	protected void doStart() {
		super.doStart();
		myTime = 0;
		mySitMs = 3000 + 20000 * (float)Math.random();
		myMc.setX(left + (right - left) * (float)Math.random());
		myMc.setY(y1);
	}

	@Override
	protected void doTick(float dt) {
		myTime += dt;
		float total = 2 * JUMP_MS + mySitMs;
		if (myTime >= total) {
			finish();
			return;
		}
		// k runs from 0 to 1, holds at 1, then falls back to 0; with mySitMs 5000 the total is
		// 5800, so k is 0.5 at both 200 ms and 5600 ms.
		float k = myTime < JUMP_MS ? myTime / JUMP_MS : myTime < JUMP_MS + mySitMs ? 1 : (total - myTime) / JUMP_MS;
		myMc.setY(y1 + (y2 - y1) * k);
	}
}
