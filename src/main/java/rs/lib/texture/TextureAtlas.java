/*
 * Holds a map from names to rectangles in one base texture and creates textures and sprites that
 * view those regions. The map is filled once from a "SubTexture" JSON array when data is given.
 * The creation methods just look up a rectangle and wrap it, so an unknown name yields null.
 * Prefix lookups return names sorted case-insensitively, so frame sequences come out in order.
 */
package rs.lib.texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import rs.lib.util.RsUtil;

public class TextureAtlas {
	private BaseTexture myTexture;
	private HashMap<String, Rectangle> myRegions;
	
	public TextureAtlas(BaseTexture texture) {
		this(texture, null);
	}
	
	public TextureAtlas(
			BaseTexture texture,
			JSONObject data) {
		myTexture = texture;
		myRegions = new HashMap<String, Rectangle>();
		if (data != null) parseJson(data);
	}
	
	public void dispose() {
		myTexture.dispose();
		myTexture = null;
		myRegions = null;
	}
	
	/**
	 * If "SubTexture" is missing, the atlas stays empty. A bad entry is logged and skipped while
	 * the rest still load, and a repeated name overwrites the earlier rectangle.
	 */
	private void parseJson(JSONObject json) {
		JSONArray regionNodes;
		try {
			regionNodes = (JSONArray)json.get("SubTexture");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		int regionCount = regionNodes.length();
		for (int i = 0; i < regionCount; i++) {
			try {
				JSONObject regionNode = (JSONObject)regionNodes.get(i);
				String name = regionNode.getString("name");
				Rectangle r = new Rectangle(
						RsUtil.parseInt(regionNode.getString("x")),
						RsUtil.parseInt(regionNode.getString("y")),
						RsUtil.parseInt(regionNode.getString("width")),
						RsUtil.parseInt(regionNode.getString("height"))
						);

				String frameX = null;
				if (regionNode.has("frameX")) {
					frameX = regionNode.getString("frameX");
				}
				String frameY = null;
				if (regionNode.has("frameY")) {
					frameY = regionNode.getString("frameY");
				}
				// The frame offset is stored only when both frameX and frameY are present; one
				// alone is ignored.
				if (frameX != null && frameY != null) {
					r.frameX = RsUtil.parseInt(frameX);
					r.frameY = RsUtil.parseInt(frameY);
				}
				
				myRegions.put(name, r);
			}
			catch (JSONException e) {
				D.severe("TextureAtlas.parseJson(), error, skipped");
				e.printStackTrace();
				continue;
			}
		}
	}
	
	public Sprite createImage(String name) {
		Texture texture = createTexture(name); 
		Sprite result = (texture == null) ? null : new Sprite(texture);
		if (result != null) {
			result.name = name;
		}
		return result;
	}

	public Texture createTexture(String name){
		Rectangle frame = myRegions.get(name);
		Texture result = frame == null ? null :
			new Texture(myTexture, frame);
		return result;
	}
	
	public Texture[] createTextures() {
		return createTextures("");
	}
	
	public Texture[] createTextures(String prefixName) {
		return createTextures(prefixName, null);
	}
	
	/**
	 * Appends to the list when one is passed, so several prefixes can be gathered into one array.
	 * The names come from the map itself, so each lookup finds a region.
	 */
	public Texture[] createTextures(
			String prefixName, ArrayList<Texture> textures) {
		if (textures == null) textures = new ArrayList<Texture>();
		ArrayList<String> names = getNames(prefixName);
		for (String name : names) {
			textures.add(createTexture(name));
		}
		return textures.toArray(new Texture[] { });
	}

	public ArrayList<String> getNames(final String prefix) {
		ArrayList<String> list = new ArrayList<String>();
		Set<String> keys = myRegions.keySet();
		for (String s : keys) {
			// indexOf returning 0 means the key starts with the prefix, so the empty prefix
			// matches every key. E.g. keys "run_B", "run_a" and "walk" with prefix "run" give
			// ["run_a", "run_B"] after the case-insensitive sort.
			if (s.indexOf(prefix) != 0) continue;
			list.add(s);
		}
		Collections.sort(list, new Comparator<String>() {
			
			@Override
			public int compare(String lhs, String rhs) {
				if (lhs == null && rhs == null) return 0;
				if (lhs == null) return -1;
				if (rhs == null) return 1;
				int result = lhs.compareToIgnoreCase(rhs);
				return result;
			}
		});
		return list;
	}

	public BaseTexture getTexture() {return myTexture;}
	public Rectangle getRegion(String key) {return myRegions.get(key);}
}
