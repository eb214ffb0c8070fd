/*
 * Renders the glyphs of one FontStyle into bitmaps on first request and caches one CharInfo per
 * codepoint. getCharInfo draws a glyph once, then creates its atlas texture whenever it is
 * missing. After onReload clears the textures, the kept bitmaps are uploaded again on the next
 * request. Arabic locales also get a FontArabicPart that shares this font's paint and canvas for
 * whole strings.
 */
package rs.lib.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseArray;

import rs.lib.locale.RsLocale;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Texture;

public class Font {

	private final TextPaint myPaint;
	private final Canvas myCanvas;
	private final Paint myBackgroundPaint;
	private final Rect myTextBounds = new Rect();
	private final int myAscent;
	private final int myDescent;
	private final char[] myText = new char[1];
	private final float[] myWidthContainer = new float[1];
	private final SparseArray<CharInfo> myChars = new SparseArray<CharInfo>();
	private FontArabicPart myFontArabicPart = null;
	private final FontAtlas myFontAtlas;

	protected Font(FontAtlas fontAtlas, FontStyle fontStyle) {

		super();
		
		myFontAtlas = fontAtlas;
		
		Typeface typeface;
		
		// An explicit typeface takes precedence over the font name.
		if (fontStyle.typeface != null)
			typeface = fontStyle.typeface;
		else
			typeface = Typeface.create(fontStyle.fontName, Typeface.NORMAL);
		
		myBackgroundPaint = new Paint();
		myBackgroundPaint.setColor(Color.TRANSPARENT);
		myBackgroundPaint.setStyle(Paint.Style.FILL);
		myPaint = new TextPaint();
		myPaint.setTypeface(typeface);
		myPaint.setAntiAlias(true);
		// Glyphs are drawn in opaque white.
		myPaint.setColor(0xFFFFFFFF);
		myPaint.setTextSize(fontStyle.fontSize);
		Paint.FontMetricsInt metrics = myPaint.getFontMetricsInt();
        myAscent = metrics.ascent;
        myDescent = metrics.descent;
        myCanvas = new Canvas();
        
        if (RsLocale.arabic)
        	myFontArabicPart = new FontArabicPart(this);
	}

	public CharInfo getCharInfo(int codepoint) {
		
		CharInfo info = myChars.get(codepoint);
		if (info == null) {
			info = createCharInfo(codepoint);
			if (info == null)
				return null;
			myChars.put(codepoint, info);
		}
		if (info.texture == null)
			info.texture = createTexture(info);
		return info;
	}

	public int getLineHeight() {
		
		// Ascent is negative in Android font metrics, so for ascent -30 and descent 8 the line
		// height is 8 - (-30) = 38.
		return myDescent - myAscent;
	}
	
	/**
	 * Only textures are dropped, while bitmaps and metrics stay cached so getCharInfo can upload
	 * them again. The Arabic part is replaced, which empties its string cache.
	 */
	protected void onReload() {
		
		int n = myChars.size();
		for (int i = 0; i < n; i++)
			myChars.valueAt(i).texture = null;
		if (myFontArabicPart != null)
			myFontArabicPart = new FontArabicPart(this);
	}
	
	protected void dispose() {

		int n = myChars.size();
		for (int i = 0; i < n; i++) {
			CharInfo info = myChars.valueAt(i);
			info.bitmap.recycle();
			info.bitmap = null;
			info.texture = null;
		}
	}
	
	/**
	 * Copies the bitmap into the atlas at its next free spot and returns a texture over that
	 * rectangle of the atlas's base texture.
	 */
	protected Texture createTexture(CharInfo info) {
		
		Bitmap bitmap = info.bitmap;
		Pair<Integer, Integer> position = myFontAtlas.addBitmap(bitmap);
		Rectangle rect = new Rectangle(position.first, position.second, bitmap.getWidth(), bitmap.getHeight());
		return new Texture(myFontAtlas.getTexture(), rect);
	}
	
	private CharInfo createCharInfo(int codepoint) {

		// myText, myWidthContainer and myTextBounds are scratch buffers shared by every call, and
		// only the first char slot is used as the text.
		Character.toChars(codepoint, myText, 0);
		myPaint.getTextWidths(myText, 0, 1, myWidthContainer);
		// The advance is truncated, so 7.8 becomes 7. It is raised to at least 1 so that an
		// empty-glyph bitmap is never 0 wide.
		int xadvance = (int) myWidthContainer[0];
		if (xadvance == 0)
			xadvance = 1;
		myPaint.getTextBounds(myText, 0, 1, myTextBounds);
		
		int bx = myTextBounds.left, by = myTextBounds.top;
		int bw = myTextBounds.width(), bh = myTextBounds.height();

		CharInfo info = new CharInfo();
		info.xAdvance = xadvance;
		
		// glyphs without visible pixels get an empty square bitmap of the advance size
		boolean nullGlyph = Character.isWhitespace(codepoint) || bw == 0 || bh == 0; 
		if (nullGlyph) {
			bw = bh = xadvance;
		} 
		else {
			info.xOffset = bx;
			// Bounds top is negative above the baseline, so for a top of -20 and an ascent of -25
			// the yOffset is 20 - 25 = -5.
			info.yOffset = -by + myAscent;
		}
		
		if (bw <= 0 || bh <= 0)
			throw new RuntimeException("bitmapW="+bw + ", bitmapH="+bh + ", myText=" + String.valueOf(myText) + " bitmap width and hight must be > 0");
		
		info.bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);

		myCanvas.setBitmap(info.bitmap);
		myCanvas.drawRect(0, 0, bw, bh, myBackgroundPaint);
		if (!nullGlyph)
			myCanvas.drawText(myText, 0, 1, -bx, -by, myPaint);

		return info;
	}
	
    
	public TextPaint getPaint() {
		return myPaint;
	}

	public Canvas getCanvas() {
		return myCanvas;
	}

	public Paint getBackgroundPaint() {
		return myBackgroundPaint;
	}

	public int getAscent() {
		return myAscent;
	}
	
	public FontArabicPart getFontArabicPart() {
		return myFontArabicPart;
	}
}
