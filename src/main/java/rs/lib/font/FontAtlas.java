/*
 * Packs glyph bitmaps row by row into the region named "reserved" of a shared texture atlas,
 * starting at its top-left corner, and owns one Font per FontStyle. setup() must run before any
 * bitmap is added. When the base texture reloads, packing restarts at the region corner, every
 * font drops its textures, and onReloadFonts is dispatched.
 */
package rs.lib.font;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.TextureManager;
import rs.lib.texture.TextureAtlas;

public class FontAtlas {

	public final Signal onReloadFonts = new Signal();
	
	private TextureManager myTextureManager;
	private HashMap<FontStyle, Font> myFonts;
	private BaseTexture myBaseTexture;
	private int myRegionX;
	private int myRegionY;
	private int myRegionW;
	/**
	 * This is the packing cursor: myTexPosX and myTexPosY are the next free spot, and
	 * myMaxCharHeight is the tallest bitmap in the current row, used as the row step.
	 */
	private int myTexPosX;
	private int myTexPosY;
	private int myMaxCharHeight = 0;
	private static final int TEXTURE_PADDING = 1;

	private EventListener onTextureReload = new EventListener() {

		@Override
		public void onEvent(Event event) {
			D.p("FontAtlas.onTextureReload()");
			
			myTexPosX = myRegionX;
			myTexPosY = myRegionY;
			myMaxCharHeight = 0;
			for (Font font : myFonts.values()) {
				font.onReload();
			}
	        onReloadFonts.dispatch(null);

			
		}};
		
	public FontAtlas() {

		super();
		myFonts = new HashMap<FontStyle, Font>();
	}

	public void setup(TextureManager texMan, TextureAtlas textureAtlas) {
		
		Rectangle r = textureAtlas.getRegion("reserved");
		
		myRegionX = (int) r.x;
		myRegionY = (int) r.y;
		myRegionW = (int) r.width;

		myTextureManager = texMan;
		myBaseTexture = textureAtlas.getTexture();
		
		myTexPosX = myRegionX;
		myTexPosY = myRegionY;
		myMaxCharHeight = 0;

		// This listener is removed again in dispose().
		myBaseTexture.onReload.add(onTextureReload);
	}
	
	public void dispose() {
		
		for (Font font: myFonts.values()) {
			font.dispose();
		}
		myFonts = null;
		
		myBaseTexture.onReload.remove(onTextureReload);
		myBaseTexture = null;
	}

	/**
	 * Fonts are cached by FontStyle, so that type's equals and hashCode decide which styles share
	 * a Font.
	 */
	public Font getFont(FontStyle fontStyle) {
		
		Font font = myFonts.get(fontStyle);
		if (font == null) {
			font = new Font(this, fontStyle);
			myFonts.put(fontStyle, font);
		}
		return font;
	}

	public BaseTexture getTexture() {

		return myBaseTexture;
	}

	public Pair<Integer,Integer> addBitmap(Bitmap bitmap) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		// wrap to the next row when the bitmap doesn't fit into the reserved region
		if (myTexPosX + w + TEXTURE_PADDING >= myRegionX + myRegionW) {
			myTexPosX = myRegionX;
			myTexPosY += myMaxCharHeight + TEXTURE_PADDING;
			myMaxCharHeight = 0;
		}

		// The bitmap is copied into the base texture right away, at the cursor position.
		myTextureManager.texSubImage2D(myBaseTexture, myTexPosX, myTexPosY, bitmap);
		Pair<Integer,Integer> position = new Pair<Integer,Integer>(myTexPosX, myTexPosY); 
		
		// One pixel of padding separates neighbours, both in a row and between rows.
		myTexPosX += w + TEXTURE_PADDING;
		myMaxCharHeight = Math.max(h, myMaxCharHeight);

		return position;
	}

}
