/*
 * Draws lightning sprites in the sky for thunderbolts reported by the stage's thunder model. Its
 * four listeners are attached only while the content is visible. The first bolt start launches a
 * one-time atlas load, and flash starts are ignored until that load has finished without error.
 * Each flash start creates a sprite, stores it under the bolt's uin and places it horizontally by
 * the bolt's pan; the matching flash end removes it by the same uin. doLayout scales and positions
 * every sprite currently in the map.
 */
package yo.lib.stage.sky.lightening;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.util.StringUtil;

import yo.lib.stage.model.ThunderModel;
import yo.lib.stage.model.thunder.Thunderbolt;
import yo.lib.stage.model.thunder.ThunderboltEvent;
import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

public class LighteningBox extends SkyPartBox {
	/**
	 * Only starts the atlas load; once a load task exists, later bolt starts do nothing.
	 */
	private EventListener myOnBoltStart = new EventListener() {
		public void onEvent(Event event) {
			if (myPreloadTask == null) {
				preload();
				return;
			}
		}
	};

	private EventListener myOnBoltFlashStart = new EventListener() {
		public void onEvent(Event event) {
			if (myPreloadTask == null) {
				return;
			}
			ThunderboltEvent tbe = (ThunderboltEvent) event;
			Thunderbolt bolt = tbe.getBolt();
			// While the atlas is still loading or failed to load, the flash is dropped: no sprite
			// is made and nothing enters the map, so the matching flash end finds nothing to
			// remove.
			if (myPreloadTask.isRunning() || myPreloadTask.getError() != null) {
				return;
			}
			if (myAtlas == null) {
				D.severe("LighteningBox, myAtlas is null");
			}

			// Texture names use the index plus one. The index runs 1..6 and wraps back to 1 on
			// reaching N_SAMPLES, so the frames shown cycle 2, 3, ..., 7, then 2 again.
			Texture texture = myAtlas.createTexture("lightening_" + StringUtil.zeroPad(myLightningFrameIndex + 1));
			Sprite body = new Sprite(texture);
			myLightningFrameIndex++;
			if (myLightningFrameIndex == N_SAMPLES) myLightningFrameIndex = 1;
			Lightening lightening = new Lightening(body);
			if (myBoltToLightening.get(bolt.getUin()) != null) {
				D.severe("LighteningBox.onBoltFlathStart(), myBoltToLightening map item is already reserved");
			}
			// Keyed by uin so the flash end for the same bolt can find and remove this sprite.
			myBoltToLightening.put(bolt.getUin(), lightening);
			addChild(lightening);
			float boxWidth = myWidth;
			// Maps pan across the box width: pan -1 gives 0, 0 the middle and 1 the right edge.
			// For example, width 800 and pan 0.5 give 600, and half the sprite width is then
			// subtracted to center the sprite there.
			float x = (bolt.pan + 1) * boxWidth / 2;
			x -= body.getWidth() / 2;
			lightening.setX(x);
			invalidate();
			return;
		}
	};

	private EventListener myOnBoltFlashEnd = new EventListener() {
		public void onEvent(Event event) {
			if (myPreloadTask == null) {
				return;
			}
			ThunderboltEvent tbe = (ThunderboltEvent) event;
			Thunderbolt bolt = tbe.getBolt();
			// A missing entry, such as a flash dropped while the atlas was loading, is ignored.
			Lightening lightening = myBoltToLightening.get(bolt.getUin());
			if (lightening != null) {
				if (lightening.parent != null) {
					removeChild(lightening);
				} else {
					D.severe("LighteningBox.onBoltFinish(), lightening parent not found, uin="+bolt.getUin());
				}
				myBoltToLightening.remove(bolt.getUin());
			}
			return;
		}
	};
	
	private EventListener myOnBoltFinish = new EventListener() {
		public void onEvent(Event event) {
			if (myPreloadTask == null) {
				return;
			}
		}
	};

	/**
	 * On success the atlas becomes available, which makes isPreloaded true and lets later flash
	 * starts draw. On error myAtlas stays null and the task's error keeps flash starts skipped.
	 */
	private Task.OnFinishListener myOnPreloadFinish = new Task.OnFinishListener() {
		public void onFinish(TaskEvent e) {
			if (myPreloadTask.getError() == null) {
				myAtlas = myPreloadTask.getAtlas();
			} else {
				D.severe("LighteningBox texture load error...\n"+myPreloadTask.getError());
			}
		}
	};

	/**
	 * Bound at which myLightningFrameIndex wraps back to 1.
	 */
	private static final int N_SAMPLES = 7;
	private static final String TEXTURE_PATH = "stage/sky/lightening";
	private int myLightningFrameIndex = 1;
	private TextureAtlas myAtlas;
	private TextureAtlasLoadTask myPreloadTask;
	/**
	 * Live sprites keyed by bolt uin, added on flash start and removed on flash end.
	 */
	private HashMap<String, Lightening> myBoltToLightening = new HashMap<String, Lightening>();

	public LighteningBox(Sky sky) {
		super(sky);
	}

	@Override
	protected void doContentVisible(boolean isVisible) {
		ThunderModel thunder = getSkyModel().stageModel.thunder;
		if (isVisible) {
			thunder.onStart.add(myOnBoltStart);
			thunder.onFlashStart.add(myOnBoltFlashStart);
			thunder.onFlashEnd.add(myOnBoltFlashEnd);
			thunder.onFinish.add(myOnBoltFinish);
		} else {
			thunder.onStart.remove(myOnBoltStart);
			thunder.onFlashStart.remove(myOnBoltFlashStart);
			thunder.onFlashEnd.remove(myOnBoltFlashEnd);
			thunder.onFinish.remove(myOnBoltFinish);
		}
	}

	@Override
	protected void doLayout() {
		Set<String> keys = myBoltToLightening.keySet();
		Iterator<String> i = keys.iterator();
		for (; i.hasNext();) {
			Lightening v = myBoltToLightening.get(i.next());
			// Scales each sprite to 105% of the box height; for example, box height 400 and body
			// height 200 give 2.1. On about 40% of layouts it is then shrunk by a random amount
			// below 0.5, so bolt sizes vary and change from one layout to the next.
			float scale = (myHeight + myHeight * 0.05f) / v.getBody().getHeight();
			if (Math.random() < 0.4f) scale -= Math.random()/2f;
			v.setScaleX(scale);
			v.setScaleY(scale);
			// Lifts the sprite by a tenth of the body height, so its top starts above the box.
			float y = -v.getBody().getHeight() * 0.1f;
			v.setY(y);
		}
	}
	
	/**
	 * Starts the atlas load at most once; later calls return the same task, whether it is running,
	 * finished or failed.
	 */
	public TextureAtlasLoadTask preload() {
		TextureAtlasLoadTask rpt;
		if (myPreloadTask != null) {
			rpt = myPreloadTask;
		} else {
			String textureDir = getSkyModel().stageModel.clipDir + "/" + TEXTURE_PATH;
			myPreloadTask = new TextureAtlasLoadTask(stage.renderer, textureDir);
			myPreloadTask.onFinishCallback = myOnPreloadFinish;
			myPreloadTask.start();
			rpt = myPreloadTask;
		}
		return rpt;
	}
	
	public boolean isPreloaded() {
		return myAtlas != null;
	}

	/**
	 * Unlike the flash handler, uses frameIndex as given without adding one, and needs the atlas
	 * to be loaded already.
	 */
	public Lightening createLightening(int frameIndex) {
		Texture texture = myAtlas.createTexture("lightening_" + StringUtil.zeroPad(frameIndex));
		Sprite body = new Sprite(texture);
		Lightening lightening = new Lightening(body);
		return lightening;
	}

}
