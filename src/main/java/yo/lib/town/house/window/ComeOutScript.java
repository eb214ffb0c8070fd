/*
 * Animates a figure in a window box: over MOVE_MS it grows, rises from y1 to y2 and fades in,
 * stays for a random 2 to 10 seconds, then reverses and finishes. The tap sound follows
 * subjectType and is chosen at start.
 */
package yo.lib.town.house.window;

/**
 * A figure (subjectType 1 a man, 2 a woman) comes up to the window from inside, growing from half
 * size to symbolScale, stays a while and goes back.
 */
public class ComeOutScript extends WindowBoxScript {
	private static final float MOVE_MS = 1500;
	public int subjectType = 1;
	public boolean flip = false;
	public float symbolScale = 1;
	public float y1;
	public float y2;
	public String tapSoundName;
	private float myTime;
	private float myStayMs;

	public ComeOutScript(WindowBox box) {
		super(box);
	}

	@Override
	protected void doStart() {
		super.doStart();
		// Any subjectType other than 2 gets the man's laugh.
		tapSoundName = subjectType == 2 ? "woman_laugh-01" : "man_laugh-01";
		myTime = 0;
		myStayMs = 2000 + 8000 * (float)Math.random();
		// Keeps the figure within the middle 40% between left and right.
		myMc.setX(left + (right - left) * (0.3f + 0.4f * (float)Math.random()));
		update(0);
	}

	@Override
	protected void doTick(float dt) {
		myTime += dt;
		float total = 2 * MOVE_MS + myStayMs;
		if (myTime >= total) {
			finish();
			return;
		}
		float k = myTime < MOVE_MS ? myTime / MOVE_MS : myTime < MOVE_MS + myStayMs ? 1 : (total - myTime) / MOVE_MS;
		update(k);
	}

	private void update(float k) {
		// Scale runs from half of symbolScale at k 0 to all of it at k 1, so at k 0.5 it is 0.75
		// of symbolScale; flip mirrors only x.
		float s = symbolScale * (0.5f + 0.5f * k);
		myMc.setScaleX(flip ? -s : s);
		myMc.setScaleY(s);
		myMc.setY(y1 + (y2 - y1) * k);
		myMc.setAlpha(k);
	}
}
