/*
 * Turns a JSON scene description into a display-object tree whose images and movie clips are
 * rectangles cut from one shared base texture. The constructor indexes the top-level "ob" nodes
 * flagged as symbols by their name. buildDobForKey and createTextureForKey then build from one
 * indexed node, while requestRoot builds the whole document once and caches it. buildDob is the
 * recursive entry point that picks an image, a movie clip or a container for each node. Every
 * texture it creates points into myBaseTexture, which dispose releases.
 */
package rs.lib.texture;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import rs.lib.util.RsUtil;

public class SpriteTree {
	private BaseTexture myBaseTexture;
	private JSONObject myJson;
	private DisplayObjectContainer myRoot;
	/**
	 * Only symbol nodes from the top-level "ob" entry are indexed. A repeated name keeps the last
	 * node seen.
	 */
	private HashMap<String, JSONObject> mySymbolNameToNode;
	private boolean myIsDisposed;
	
	public SpriteTree(
			BaseTexture baseTexture,
			JSONObject json) {
		myBaseTexture = baseTexture;
		myJson = json;
		mySymbolNameToNode = new HashMap<String, JSONObject>();
		
		// A single child arrives as an object and several arrive as an array, so both shapes are
		// handled. A malformed node throws out of the loop, which stops indexing of the rest and
		// is only logged.
		if (json.has("ob")) {
			try {
			Object oOb = json.get("ob");
			if (oOb instanceof JSONArray) {
				JSONArray nodes = (JSONArray)oOb;
				int nodeCount = nodes.length();
				for (int i = 0; i < nodeCount; i++) {
					JSONObject node = (JSONObject)nodes.get(i);
					if (node.has("symbol") && node.getBoolean("symbol")) {
						String name = node.getString("name");
						mySymbolNameToNode.put(name, node);
					}
				}
			}
			else if (oOb instanceof JSONObject) {
				JSONObject node = (JSONObject)oOb;
				if (node.has("symbol") && node.getBoolean("symbol")) {
					String name = node.getString("name");
					mySymbolNameToNode.put(name, node);
				}
			}
			} catch (JSONException e) { D.severe(e); }
		}
	}
	
	/**
	 * Disposes the shared base texture, which textures already built from this tree also refer to.
	 * The symbol index and cached root are dropped too.
	 */
	public void dispose() {
		myIsDisposed = true;
		mySymbolNameToNode.clear();
		mySymbolNameToNode = null;
		myRoot = null;
		myBaseTexture.dispose();
		myBaseTexture = null;
	}
	
	/**
	 * Nodes typed "image" or "movieClip" become leaves. Any other node, including one with no
	 * type, becomes a container that takes name, position, pivot and rotation and then recurses
	 * into its "ob" children.
	 */
	private DisplayObject buildDob(JSONObject obNode) throws JSONException {
		if (obNode.has("type")) {
			String type = obNode.getString("type");
			if ("image".equals(type)) {
				return buildImage(obNode);
			}
			else if ("movieClip".equals(type)) {
				return buildMovieClip(obNode);
			}
		}
		
		DisplayObjectContainer anchor = new DisplayObjectContainer();
		anchor.name = null;
		if (obNode.has("name")) {
			anchor.name = obNode.getString("name");
		}

		// Having "x" implies "y" as well: getString throws JSONException if "y" is missing, which
		// aborts the whole build.
		if (obNode.has("x")) {
			anchor.setX(RsUtil.parseFloat(obNode.getString("x")));
			anchor.setY(RsUtil.parseFloat(obNode.getString("y")));
		}
		if (obNode.has("pivotX")) {
			// A NaN result is skipped, so the container keeps its default pivot.
			float num = RsUtil.parseFloat(obNode.getString("pivotX"));
			if (!Float.isNaN(num)) anchor.setPivotX(num);
		}
		if (obNode.has("pivotY")) {
			float num = RsUtil.parseFloat(obNode.getString("pivotY"));
			if (!Float.isNaN(num)) anchor.setPivotY(num);
		}
		if (obNode.has("rotation")) {
			float num = RsUtil.parseFloat(obNode.getString("rotation"));
			if (!Float.isNaN(num)) anchor.setRotation(num);
		}

		if (obNode.has("ob")) {
			Object oOb = obNode.get("ob");
			if (oOb instanceof JSONObject) {
				JSONObject obChildNode = (JSONObject)oOb;
				DisplayObject ob = buildDob(obChildNode);
				if (ob != null) anchor.addChild(ob);
			}
			if (oOb instanceof JSONArray) {
				JSONArray obChildNodes = (JSONArray)oOb;
				int obChildNodeCount = obChildNodes.length();
				for (int i = 0; i < obChildNodeCount; i++) {
					JSONObject obChildNode = (JSONObject)obChildNodes.get(i);
					// Array children that carry a "symbol" key are left out of the built tree
					// whatever its value, whereas a single object child is always built.
					if (!obChildNode.has("symbol")) {
						DisplayObject ob = buildDob(obChildNode);
						if (ob != null) anchor.addChild(ob);
					}
				}
			}
		}
		
		return anchor;
	}

	private Sprite buildImage(JSONObject node) throws JSONException {
		if (node == null) {
			D.severe("SpriteTree.buildImage(), node missing");
			return null;
		}
		if (!node.has("region")) {
			D.severe("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped");
			return null;
		}
		Texture texture = createTextureFromRegionNode(node.getJSONObject("region"));
		
		Sprite result = new Sprite(texture);
		result.name = null;
		if (node.has("name")) {
			result.name = node.getString("name");
		}
		// Image nodes need "x" and "y", unlike containers where position is optional; a missing
		// one throws JSONException to the caller.
		result.setX(RsUtil.parseFloat(node.getString("x")));
		result.setY(RsUtil.parseFloat(node.getString("y")));
		if (node.has("pivotX")) {
			float num = RsUtil.parseFloat(node.getString("pivotX"));
			if (!Float.isNaN(num)) result.setPivotX(num);
		}
		if (node.has("pivotY")) {
			float num = RsUtil.parseFloat(node.getString("pivotY"));
			if (!Float.isNaN(num)) result.setPivotY(num);
		}
		
		return result;
	}
	
	/**
	 * Region values are parsed from strings into a rectangle of the base texture, e.g. x "16", y
	 * "0", width "32", height "32" gives the 32x32 area starting at (16, 0).
	 */
	private Texture createTextureFromRegionNode(JSONObject regionNode) throws JSONException {
		float x = RsUtil.parseFloat(regionNode.getString("x"));
		float y = RsUtil.parseFloat(regionNode.getString("y"));
		float w = RsUtil.parseFloat(regionNode.getString("width"));
		float h = RsUtil.parseFloat(regionNode.getString("height"));
		Texture result = new Texture(myBaseTexture, new Rectangle(x, y, w, h));
		return result;
	}
	
	private MovieClip buildMovieClip(JSONObject node) throws JSONException {
		if (node == null) {
			D.severe("SpriteTree.buildImage(), node missing");
			return null;
		}
		// Each entry of the "region" array becomes one frame texture, in array order. The clip's
		// pivot is then read from the last region entry, not from the clip node.
		ArrayList<Texture> textures = new ArrayList<Texture>();
		JSONObject regionNode = null;
		JSONArray regionNodes = node.getJSONArray("region");
		int regionCount = regionNodes.length();
		for (int i = 0; i < regionCount; i++) {
			regionNode = (JSONObject)regionNodes.get(i);
			float x = RsUtil.parseFloat(regionNode.getString("x"));
			float y = RsUtil.parseFloat(regionNode.getString("y"));
			float w = RsUtil.parseFloat(regionNode.getString("width"));
			float h = RsUtil.parseFloat(regionNode.getString("height"));
			textures.add(new Texture(myBaseTexture, new Rectangle(x, y, w, h)));
		}
		
		MovieClip result = new MovieClip(textures.toArray(new Texture[textures.size()]));
		// The name, x and y are required here; a missing one throws JSONException up to the
		// caller.
		result.name = node.getString("name");
		result.setX(RsUtil.parseFloat(node.getString("x")));
		result.setY(RsUtil.parseFloat(node.getString("y")));
		if (regionNode.has("pivotX")) {
			float num = RsUtil.parseFloat(regionNode.getString("pivotX"));
			if (!Float.isNaN(num)) result.setPivotX(num);
		}
		if (regionNode.has("pivotY")) {
			float num = RsUtil.parseFloat(regionNode.getString("pivotY"));
			if (!Float.isNaN(num)) result.setPivotY(num);
		}

		return result;
	}

	/**
	 * Looks up a symbol by name and returns a texture over its region. If the symbol node has no
	 * "region", it logs and returns null.
	 */
	public Texture createTextureForKey(String name) throws JSONException {
		JSONObject node = mySymbolNameToNode.get(name);
		Texture result = null;
		if (!node.has("region")) {
			D.severe("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped");
		}
		else {
			JSONObject regionNode = node.getJSONObject("region");
			result = createTextureFromRegionNode(regionNode);
		}
		return result;
	}
	
	/**
	 * Returns null when the name isn't indexed or the node fails to parse; the JSON error is
	 * swallowed.
	 */
	public DisplayObject buildDobForKey(String name) {
		if (mySymbolNameToNode == null) {
			D.severe("mySymbolNameToNode is null");
		}
		JSONObject node = mySymbolNameToNode.get(name);
		DisplayObject result = null;
		if (node == null) {
			D.severe("SpriteTree.buildDobForKey(), node not found, key=" + name);
			return null;
		}
		try {
			result = buildDob(node);
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * Builds the whole tree lazily on the first call and then releases the JSON, so later calls
	 * return the cached root. If building throws, myRoot stays null and the JSON is kept for
	 * another attempt.
	 */
	public DisplayObjectContainer requestRoot() {
		if (myRoot == null) {
			try {
				myRoot = (DisplayObjectContainer)buildDob(myJson);
				myJson = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return myRoot;
	}
	
	public BaseTexture getBaseTexture() {return myBaseTexture;}
}
