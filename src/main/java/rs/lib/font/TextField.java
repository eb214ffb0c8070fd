/*
 * Lays out a string as one sprite per glyph taken from a font atlas. Lines wrap at spaces when a
 * maximum width is set, and are shifted for center or right alignment. Setters only mark the field
 * dirty; the layout runs lazily in update, reached from getWidth, getHeight or the transform pass,
 * and that pass then rebuilds shadow copies from the visible glyph sprites. Glyph sprites are
 * pooled and reused across layouts, and unused ones are hidden. When the Arabic locale is on,
 * layout is handed to a helper that writes into the same sprite, line and size state through the
 * getters.
 */
package rs.lib.font;

import java.util.Vector;

import rs.lib.D;
import rs.lib.display.RsShadow;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.pixi.Texture;
import rs.lib.util.RsUtil;

/**
 * This class allows to render fonts.
 * @see FontAtlas
 */
public class TextField extends DisplayObjectContainer {
	public final static int DIRECTION_DEFAULT = 0;
	public final static int DIRECTION_RTL = 1;

	public final static int LEFT = 0;
	public final static int CENTER = 1;
	public final static int RIGHT = 2;
	
	public FontStyle style;
	private String myText;
	
	/**
	 * Pool of glyph sprites; after a layout the used sprites come first and are visible, and any
	 * beyond them are hidden, which updateShadow relies on.
	 */
	private final Vector<Sprite> mySprites = new Vector<Sprite>();
	/**
	 * Index into mySprites of the first sprite of each line; the aligned layout and the Arabic
	 * layout append a closing entry equal to the sprite count.
	 */
	private final Vector<Integer> myLines = new Vector<Integer>();
	/**
	 * Width of each laid-out line, parallel to myLines.
	 */
	private final Vector<Float> myLineWidths = new Vector<Float>();
	
	protected boolean myShadowIsDirty = false;
	private final Vector<Sprite> myShadowSprites = new Vector<Sprite>();
	private DisplayObjectContainer myShadowsRoot;
	private RsShadow myShadow = null;
	private final LineIndex myLineIndex = new LineIndex();
	protected float myWidth = 0;
	protected float myHeight = 0;
	/**
	 * NaN disables wrapping, since getLine only tests the width limit when it is a number.
	 */
	private float myMaxWidth = Float.NaN;
	private boolean myIsDirty;
	/**
	 * A font reload only marks the layout dirty, so glyph textures are fetched again on the next
	 * update.
	 */
	private EventListener myReloadFontListener = new EventListener() {
		
		@Override
		public void onEvent (Event e) {
			makeDirty();
		}
		
	};
	protected int myFiltering = -1;
	private int myTextDirection = DIRECTION_DEFAULT;
	/**
	 * Indices 4 to 6 hold red, green and blue as fractions from 0 to 1, written by setColor and
	 * read by getColor; the array is passed to every glyph sprite during layout.
	 */
	protected final float[] myColorTransform = {0, 0, 0, 1f, 1f, 1f, 1f, 0};
	private final DisplayObjectContainer mySpritesRoot;
	private FontAtlas myFontAtlas;
	private TextFieldArabPart myTextFieldArabicPart = null;

	/**
	 *  -1 means that the alignment is taken from the FontStyle
	 */
	public int align = -1;
	
	public TextField (FontAtlas atlas, FontStyle style) {
		this(atlas, "", style);
	}
	
	public TextField (FontStyle style) {
		this(Stage.getThreadInstance().getFontAtlas(), style);
	}
	
	/**
	 * The atlas is assigned before setStyle, which registers the reload listener on it, and the
	 * sprite root exists before the Arabic helper, which captures it along with the shared lists.
	 */
	public TextField (FontAtlas fontAtlas, String text, FontStyle style) {
		if (style == null) throw new RuntimeException("style is null");
		
		myFontAtlas = fontAtlas;
		
		myUpdateIsEnable = true;
		
		mySpritesRoot = new DisplayObjectContainer();
		
		addChild(mySpritesRoot);
		
		setText(text);
		setStyle(style);

		if (RsLocale.arabic)
			myTextFieldArabicPart = new TextFieldArabPart(this);

	}
	
	public void setText (String value) {
		if (value == null) {
			value = "";
			D.severeStackTrace("text is null");
		}
		
		// Unchanged text leaves the layout clean, so no relayout happens.
		if (!RsUtil.equal(myText, value)) {
			myText = value;
			makeDirty();
		}
	}
	
	public String getText () {
		return myText;
	}
	
	public void setStyle (FontStyle value) {
		// Drops the registration made for an earlier style before adding it again; on the first
		// call from the constructor style is still null.
		if (style != null) {
			myFontAtlas.onReloadFonts.remove(myReloadFontListener);
		}
		
		style = value;
		myFontAtlas.onReloadFonts.add(myReloadFontListener);
		makeDirty();
	}
	
	@Override
	protected void doDispose () {
		myFontAtlas.onReloadFonts.remove(myReloadFontListener);
	}
	
	private void makeDirty () {
		myIsDirty = true;
	}
	
	/**
	 * Stores the size without marking dirty, so the next layout overwrites it with the measured
	 * size.
	 */
	public void setWidth (float value) {
		if (myWidth != value) {
			myWidth = value;
		}
	}
	
	/**
	 * Runs a pending layout first so the width is the measured one; the shadow is only flagged
	 * here and is rebuilt in the next transform pass.
	 */
	public float getWidth () {
		if (myIsDirty) {
			update();
			myIsDirty = false;
		}
		return myWidth;
	}
	
	public void setHeight (float value) {
		if (myHeight != value) {
			myHeight = value;
		}
	}
	
	public float getHeight () {
		if (myIsDirty) {
			update();
			myIsDirty = false;
		}
		return myHeight;
	}

	@Override
	public int getColor () {
		// Rebuilds 0xRRGGBB from the three fractions; after setColor(0xff0000) they are 1, 0, 0
		// and the result is 0xff0000 again.
		return myColorTransform == null ? 0xffffff : (((int)(myColorTransform[4] * 0xff)) & 0xff) << 16 |
				(((int)(myColorTransform[5] * 0xff)) & 0xff) << 8 |
				(((int)(myColorTransform[6] * 0xff)) & 0xff);
	}
	
	public void setShadow(RsShadow value) {
		if (!RsUtil.equal(value, myShadow)) {
			myShadow = value;
			myShadowIsDirty = true;
		}
	}

	@Override
	public void setColor (int value) {
		super.setColor(value);
		myColorTransform[4] = ((value >>> 16) & 0xff) / 255f;
		myColorTransform[5] = ((value >> 8) & 0xff) / 255f;
		myColorTransform[6] = (value & 0xff) / 255f;
		
		// Hidden pooled sprites are skipped; they take the current transform when a layout reuses
		// them.
		int len = mySprites.size();
		for (int i = 0; i < len; i++) {
			Sprite s = mySprites.get(i);
			if (s.isVisible()) s.setColorTransform(myColorTransform);
		}
	}
	
	@Override
	protected void doUpdateTransform () {
		if (myIsDirty) {
			update();
			myIsDirty = false;
		}
		
		// Checked after the layout because update sets this flag, so shadows follow the new glyph
		// positions in the same pass.
		if (myShadowIsDirty) {
			updateShadow();
			myShadowIsDirty = false;
		}
	}
	
	/**
	 * Finds the next line from index, writing first (inclusive) and last (exclusive) into line,
	 * and returns false when only spaces and newlines remain. For "hello world" with every advance
	 * 6 and max width 30, the space at 5 brings the width to 36 but no space follows the line
	 * start, so measuring goes on; 'w' brings it to 42, the space at 5 is found, and the line is
	 * [0, 5).
	 */
	private boolean getLine (int index, int end, Font font, LineIndex line) {
		int i = index;
		while (i < end) {
			char c = myText.charAt(i);
			if (c != ' ' && c != '\n') break;
			i++;
		}
		
		boolean result;
		if (i >= end) {
			result = false;
		} else {
			float w = 0;
			float maxWidth = myMaxWidth;
			int len = end;
			int j;
			for (j = i; j < len; ++j) {
				char c = myText.charAt(j);
				// A newline ends the line, trimming trailing carriage returns, spaces and newlines
				// back to the last visible character.
				if ('\n' == c) {
					for (int k = j; k >= i; --k) {
						c = myText.charAt(k);
						if ('\r' != c && ' ' != c && '\n' != c) {
							line.first = i;
							line.last = k + 1;
							return true;
						}
					}
				}
				
				CharInfo char_info = font.getCharInfo(c);
				// Characters the font lacks add no width and later get no sprite.
				if (char_info == null) {
					continue;
				}
				
				w = w + char_info.xAdvance;
				if (!Float.isNaN(maxWidth) && w > maxWidth) {
					// The break falls at the last space after the line start and before the
					// overflowing character; with none, the word is not split and measuring
					// continues.
					for (int k = j - 1; k > i; --k) {
						if (' ' == myText.charAt(k)) {
							line.first = i;
							line.last = k;
							return true;
						}
					}
				}
			}
			
			// With no newline or break, the line runs to end.
			line.first = i;
			line.last = len;
			result = true;
		}
		
		return result;
	}
	
	private void update () {
		isRtl();
		if (RsLocale.arabic)
			this.myTextFieldArabicPart.update();
		else {
		
			Font font = myFontAtlas.getFont(style);
			if (font == null) return;
			
			int len = myText.length();
			int k = 0;
			// index of the next sprite to use
			int i = 0;
			
			myLines.clear();
			myLineWidths.clear();
			
			int spritesCount = mySprites.size();
			float lineHeight = font.getLineHeight();
			float x, y = 0, w = 0, lineWidth, maxTextWidth = 0, absLineWidth;
			// Each search starts one past the previous line end, skipping the newline or break
			// space; the sprite index i keeps growing across lines, so lines occupy consecutive
			// pool entries.
			while (getLine(k, len, font, myLineIndex)) {
				k = myLineIndex.last + 1;
				
				myLines.add(i);
				lineWidth = 0;
				for (int j = myLineIndex.first; j < myLineIndex.last; j++) {
					char c = myText.charAt(j);
					
					CharInfo char_info = font.getCharInfo(c);
					if (char_info == null) continue;
					
					x = lineWidth;
					w = char_info.xAdvance;
					
					// Pool entries are reused by swapping textures; new sprites are made only past
					// the current pool size.
					boolean newSprite = i >= spritesCount;
					
					if (newSprite) {
						Sprite cs = new Sprite(char_info.texture, true);
						cs.filtering = myFiltering;
						mySprites.add(cs);
						mySpritesRoot.addChild(cs);
					}
					
					Sprite spr = mySprites.get(i);
					if (!newSprite) spr.setTexture(char_info.texture);
					// Positions are truncated to whole pixels; y grows by the font line height per
					// line.
					spr.setX((int)(char_info.xOffset + x));
					spr.setY((int)(y - char_info.yOffset));
					spr.setColorTransform(myColorTransform);
					spr.setVisible(true);
					
					lineWidth = lineWidth + w;
					
					i++;
				}
				
				y = y + lineHeight;
				absLineWidth = Math.abs(lineWidth);
				myLineWidths.add(absLineWidth);
				
				maxTextWidth = Math.max(absLineWidth, maxTextWidth);
			}
			
			int widthsInLines = i;
			
			// Leftover pool sprites from a longer earlier text are hidden rather than removed.
			boolean hasHiddenSprites = spritesCount > i;
			if (hasHiddenSprites) {
				for (int j = widthsInLines; j < spritesCount; j++) {
					mySprites.get(j).setVisible(false);
				}
			}
			
			myWidth = maxTextWidth;
			myHeight = y;
			
			myShadowIsDirty = true;
			
			// -1 falls back to the style's alignment.
			int align = this.align == -1 ? this.style.align : this.align;
			if (align != LEFT) {
				// The closing entry gives the last line an end index for the loop below.
				myLines.add(i);
				
				int linesCount = myLines.size() - 1;
				for (int j = 0; j < linesCount; j++) {
					int first = myLines.get(j);
					int last = myLines.get(j + 1);
					float a = myLineWidths.get(j);
					
					// Right alignment shifts a line by its full width so it ends at x 0, and
					// center by half, so a 100-wide centered line spans -50 to 50.
					float s = align == RIGHT ? -a : -a / 2;
					for (int m = first; m < last; m++) {
						Sprite spr = mySprites.get(m);
						spr.setX((int)(spr.getX() + s));
					}
				}	
			}
		}
	}
	
	private void updateShadow () {
		// With no shadow, shadow sprites are hidden but kept for reuse.
		if (myShadow == null) {
			
			int len = myShadowSprites.size();
			for (int i = 0; i < len; i++) {
				myShadowSprites.get(i).setVisible(false);
			}
			
		} else {
			int spritesCount = 0;
			// Counts only the leading run of visible glyph sprites, relying on update leaving the
			// used sprites first.
			int len = mySprites.size();
			for (int i = 0; i < len; i++) {
				Sprite spr = mySprites.get(i);
				if (spr.isVisible()) spritesCount++;
				else break;
			}
			
			int shadowsCount = myShadowSprites.size();
			for (int i = 0; i < spritesCount; i++) {
				Sprite spr = mySprites.get(i);
				
				Texture texture = spr.getTexture();
				
				boolean newSprite = i >= shadowsCount;
				if (newSprite) {
					Sprite shadowSpr = new Sprite(texture);
					myShadowSprites.add(shadowSpr);
					
					// The shadow root is created on first use and inserted at child index 0, ahead
					// of the glyph root.
					if (myShadowsRoot == null) {
						myShadowsRoot = new DisplayObjectContainer();
						addChildAt(myShadowsRoot, 0);
					}
					
					myShadowsRoot.addChild(shadowSpr);
				}
				
				Sprite shadowSpr = myShadowSprites.get(i);
				if (!newSprite) shadowSpr.setTexture(texture);
				
				// Each shadow copies its glyph's texture, position and scale, offset by the
				// shadow's x and y and tinted with its color and alpha.
				shadowSpr.setX(spr.getX() + myShadow.x);
				shadowSpr.setY(spr.getY() + myShadow.y);
				shadowSpr.setScaleX(spr.getScaleX());
				shadowSpr.setScaleY(spr.getScaleY());
				shadowSpr.setColor(myShadow.color);
				shadowSpr.setAlpha(myShadow.alpha);
				shadowSpr.setVisible(true);		
			}
			
			if (shadowsCount > spritesCount) {
				for (int i = spritesCount; i < shadowsCount; i++) {
					myShadowSprites.get(i).setVisible(false);
				}
			}
		}
	}
	
	/**
	 * NaN never equals itself, so setting NaN again still marks the layout dirty.
	 */
	public void setMaxWidth (float value) {
		if (myMaxWidth != value) {
			myMaxWidth = value;
			makeDirty();
		}
	}
	
	public FontAtlas getFontAtlas () {
		return myFontAtlas;
	}
	
	/**
	 * Returns the live vectors; the Arabic helper writes through them.
	 */
	public Vector<Sprite> getSprites () {
		return mySprites;
	}
	
	public Vector<Integer> getLines () {
		return myLines;
	}
	
	public Vector<Float> getLineWidths () {
		return myLineWidths;
	}
	
	public LineIndex getLineIndex () {
		return myLineIndex;
	}
	
	public float getMaxWidth() {
		return myMaxWidth;
	}

	public DisplayObjectContainer getSpritesRoot () {
		return mySpritesRoot;
	}
	
	public void setTextDirecation (int value) {
		myTextDirection = value;
	}
	
	
	
	private boolean isRtl () {
		return myTextDirection == DIRECTION_RTL;
	}
	
	public void setFiltering(int value) {
		myFiltering = value;
	}
	/**
	 * Bounds of one line in the text, first inclusive and last exclusive, filled by getLine.
	 */
	protected static class LineIndex {
		public int first;
		public int last;
	}


}
