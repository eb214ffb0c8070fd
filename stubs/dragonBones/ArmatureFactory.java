// Stand-in for the DragonBones (Java port) ArmatureFactory: builds armatures from skeleton JSON
//   {"frameRate":24, "armature":[{"name", "bone":[{"name", "parent"?, "display"?, "x", "y",
//    "rotation" (degrees), "scaleX", "scaleY"}], "animation":[{"name", "duration" (frames),
//    "loop" (0 = forever), "timeline":[{"name": bone, "frame":[{"duration", "x", "y", "rotation",
//    "scaleX", "scaleY"}]}]}]}]}
// Bone displays come from the DisplayProvider by the bone's "display" name; without one a bone
// gets an empty container. No meshes, skins or easing.
package dragonBones;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import dragonBones.animation.Animation;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

public class ArmatureFactory {
	public interface DisplayProvider {
		DisplayObject build(String displayName);
	}

	private final JSONObject myData;
	private final float myScale;
	private DisplayProvider myDisplayProvider;

	public ArmatureFactory(JSONObject data, float scale) {
		myData = data;
		myScale = scale;
	}

	public void setDisplayProvider(DisplayProvider value) {
		myDisplayProvider = value;
	}

	/** Returns null when the skeleton has no armature of that name. */
	public Armature buildArmature(String name) {
		JSONArray armatures = myData.optJSONArray("armature");
		if (armatures == null) return null;
		float fps = (float) myData.optDouble("frameRate", 24);
		for (int i = 0; i < armatures.length(); i++) {
			JSONObject a = armatures.optJSONObject(i);
			if (a != null && name.equals(a.optString("name"))) return build(a, fps);
		}
		return null;
	}

	private Armature build(JSONObject a, float fps) {
		DisplayObjectContainer container = new DisplayObjectContainer();
		container.name = a.optString("name");
		container.setScaleX(myScale);
		container.setScaleY(myScale);
		ArrayList<Bone> bones = new ArrayList<Bone>();
		HashMap<String, Bone> byName = new HashMap<String, Bone>();
		JSONArray boneNodes = a.optJSONArray("bone");
		for (int i = 0; boneNodes != null && i < boneNodes.length(); i++) {
			JSONObject n = boneNodes.optJSONObject(i);
			String displayName = n.optString("display", null);
			DisplayObject dob = displayName != null && myDisplayProvider != null ? myDisplayProvider.build(displayName) : null;
			if (dob == null) dob = new DisplayObjectContainer();
			dob.name = n.optString("name");
			Bone bone = new Bone(dob.name, dob);
			readPose(n, bone.getOrigin());
			bone.parent = byName.get(n.optString("parent", ""));
			byName.put(bone.name, bone);
			bones.add(bone);
			container.addChild(dob);
		}
		ArrayList<Animation.Data> animations = new ArrayList<Animation.Data>();
		JSONArray animNodes = a.optJSONArray("animation");
		for (int i = 0; animNodes != null && i < animNodes.length(); i++) {
			JSONObject n = animNodes.optJSONObject(i);
			Animation.Data d = new Animation.Data();
			d.name = n.optString("name");
			d.duration = n.optInt("duration", 1) / fps;
			d.playTimes = n.optInt("loop", 0);
			JSONArray timelines = n.optJSONArray("timeline");
			for (int j = 0; timelines != null && j < timelines.length(); j++) {
				JSONObject tl = timelines.optJSONObject(j);
				ArrayList<Animation.Frame> frames = new ArrayList<Animation.Frame>();
				JSONArray frameNodes = tl.optJSONArray("frame");
				float time = 0;
				for (int k = 0; frameNodes != null && k < frameNodes.length(); k++) {
					JSONObject fn = frameNodes.optJSONObject(k);
					Animation.Frame f = new Animation.Frame();
					f.time = time;
					readPose(fn, f.pose);
					frames.add(f);
					time += fn.optInt("duration", 1) / fps;
				}
				d.timelines.put(tl.optString("name"), frames);
			}
			animations.add(d);
		}
		return new Armature(container.name, container, bones, animations);
	}

	private static void readPose(JSONObject n, Bone.Transform t) {
		t.x = (float) n.optDouble("x", 0);
		t.y = (float) n.optDouble("y", 0);
		t.rotation = (float) Math.toRadians(n.optDouble("rotation", 0));
		t.scaleX = (float) n.optDouble("scaleX", 1);
		t.scaleY = (float) n.optDouble("scaleY", 1);
	}

	public void dispose() {
		myDisplayProvider = null;
	}
}
