/*
 * Renders whole strings, rather than single codepoints, into bitmaps with the owning Font's paint,
 * canvas and background paint, and caches one CharInfo per string. Textures go into the same atlas
 * through Font.createTexture. Because the paint and canvas are shared with the Font, string and
 * glyph drawing use the same canvas and paint.
 */
package rs.lib.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.HashMap;

public class FontArabicPart {

	private final TextPaint myPaint;
	private final Rect myTextBounds = new Rect();
	private final HashMap<String, CharInfo> myChars = new HashMap<String, CharInfo>();
	private final Canvas myCanvas;
	private final Paint myBackgroundPaint;
	private Font myFont;
	
	public FontArabicPart(Font font) {
		myFont = font;
		myPaint = font.getPaint();
		myCanvas = font.getCanvas();
		myBackgroundPaint = font.getBackgroundPaint();
	}
	
	public CharInfo getStringInfo(String str) {
		
		CharInfo info = myChars.get(str);
		if (info == null) {
			info = createCharInfo(str);
			if (info == null)
				return null;
			myChars.put(str, info);
		}
		// A fresh FontArabicPart is created on reload, so after a reload strings are drawn and
		// uploaded again from scratch.
		if (info.texture == null)
			info.texture = myFont.createTexture(info);
		return info;
	}

	private CharInfo createCharInfo(String txt) {

		int len = txt.length();
		
		myPaint.getTextBounds(txt, 0, len, myTextBounds);
		// The advance is the width of the bounds, whereas Font uses the measured advance for
		// single glyphs.
		int xadvance = myTextBounds.width();
		int bx = myTextBounds.left, by = myTextBounds.top;
		int bw = myTextBounds.width(), bh = myTextBounds.height();

		CharInfo info = new CharInfo();
		info.xAdvance = xadvance;
		info.xOffset = bx;
		// Offsets follow the same rule as in Font, so strings line up with single glyphs.
		info.yOffset = -by + myFont.getAscent();
		
		// There is no empty-glyph case here, so an empty string or one that is only whitespace
		// gives empty bounds and throws.
		if (bw <= 0 || bh <= 0)
			throw new RuntimeException("bitmapW="+bw + ", bitmapH="+bh + ", myText=" + txt + " bitmap width and hight must be > 0");
		
		info.bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);

		myCanvas.setBitmap(info.bitmap);
		myCanvas.drawRect(0, 0, bw, bh, myBackgroundPaint);
		myCanvas.drawText(txt, 0, len, -bx, -by, myPaint);

		return info;
	}
}
