/*
 * Draws a string with a bitmap font by placing one pooled Sprite per glyph under mySpritesRoot,
 * and can draw an offset shadow copy behind it. Setters only mark the layout dirty. getWidth,
 * getHeight and doUpdateTransform run update, which splits the text into lines with getLine,
 * reuses or creates glyph sprites, hides unused ones, sets the size and shifts lines for right or
 * centre alignment. updateShadow then mirrors the visible glyph sprites into a second pool placed
 * under the text.
 */
package rs.lib.pixi;

import java.util.Vector;

import rs.lib.D;
import rs.lib.display.CharData;
import rs.lib.display.RsShadow;
import rs.lib.font.FontStyle;
import rs.lib.util.RsUtil;

/**
 * Реализация BitmapText
 */
public class BitmapText extends DisplayObjectContainer {
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	// протокол
	public FontStyle style;
	/**
	 * -1 means the alignment is taken from style.align.
	 */
	public int align = -1;
	private String myText;

	/**
	 * Set by any change that affects layout and cleared just before update runs, so the layout is
	 * rebuilt only when it is next needed.
	 */
	private boolean myIsDirty;

	// данные
	private final Vector<Sprite> mySprites = new Vector<Sprite>();
	/**
	 * For each line, the index in mySprites of its first glyph sprite; update appends a final end
	 * index when aligning.
	 */
	private final Vector<Integer> myLines = new Vector<Integer>();
	/**
	 * Each line's width in unscaled font units, later used for alignment.
	 */
	private final Vector<Float> myLineWidths = new Vector<Float>();
	private DisplayObjectContainer mySpritesRoot;

	private boolean myShadowIsDirty = false;
	private final Vector<Sprite> myShadowSprites = new Vector<Sprite>();
	private RsShadow myShadow = null;
	private DisplayObjectContainer myShadowsRoot;

	private final LineIndex myLineIndex = new LineIndex(); // для авто-вёрстки

	// служебные
	private float myWidth = 0f;
	private float myHeight = 0f;
	/**
	 * Compared with widths in font units only after getLine rescales it by the font size.
	 */
	private float myMaxWidth = Float.NaN; // если значение задано, включена
											// авто-вёрстка
	private int myFiltering = -1;

	// добавка
	private final float[] myColorTransform = { 0, 0, 0, 1, 1, 1, 1, 0 };

	public BitmapText(String text, FontStyle style) {
		myUpdateIsEnable = true; // мы будем контролировать вызов обновления
		// This container is added first, so the shadow container later inserted at index 0 is
		// drawn behind the glyphs.
		mySpritesRoot = new DisplayObjectContainer();
		addChild(mySpritesRoot);

		setText(text);
		setStyle(style);
	}

	/**
	 * Установить строку текста
	 */
	public void setText(String text) {
		// A null text becomes the empty string and is logged with a stack trace, so later code
		// never sees null.
		if (text == null) {
			text = "";
			D.severeStackTrace("text is null");
		}
		if (!RsUtil.equal(myText, text)) {
			myText = text;
			makeDirty();
		}
	}

	public String getText() {
		return myText;
	}

	private void setStyle(FontStyle style) {
		// A null style is replaced by a default FontStyle, so setFontName and update can use style
		// without a null check.
		this.style = (style == null) ? new FontStyle() : style;
		makeDirty();
	}

	public void setFontName(String fontName) {
		if (!RsUtil.equal(style.fontName, fontName)) {
			style.fontName = fontName;
			makeDirty();
		}
	}

	/**
	 * Сделать данные недействительными, при следующем обращении нужно будет
	 * обновиться
	 */
	private void makeDirty() {
		myIsDirty = true;
	}

	/**
	 * Изменить ширину контейнера.
	 */
	public void setWidth(float value) {
		if (myWidth != value) {
			// The value is only stored; the next update replaces it with the measured text width.
			myWidth = value;
		}
	}

	public float getWidth() {
		if (myIsDirty) {
			myIsDirty = false;
			update();
		}
		return myWidth;
	}

	/**
	 * Изменить высоту контейнера.
	 */
	public void setHeight(float value) {
		if (myHeight != value) {
			myHeight = value;
		}
	}

	public float getHeight() {
		if (myIsDirty) {
			myIsDirty = false;
			update();
		}
		return myHeight;
	}

	@Override
	public int getColor() {
		// The red, green and blue multipliers in slots 4 to 6 are scaled by 255, truncated and
		// packed into 0xRRGGBB.
		return (myColorTransform == null) ? 0xffffff : (((int) (myColorTransform[4] * 255) & 0xff) << 16) | (((int) (myColorTransform[5] * 255) & 0xff) << 8)
				| ((int) (myColorTransform[6] * 255) & 0xff);
	}

	public void setShadow(RsShadow value) {
		if (!RsUtil.equal(value, myShadow)) {
			myShadow = value;
			myShadowIsDirty = true;
		}
	}

	@Override
	public void setColor(int value) {
		// Each channel is divided into the 0..1 range; only the low 24 bits matter, so any alpha
		// bits are masked off.
		myColorTransform[4] = ((value >>> 16) & 0xff) / 255f;
		myColorTransform[5] = ((value >> 8) & 0xff) / 255f;
		myColorTransform[6] = (value & 0xff) / 255f;
		setColorTransform(myColorTransform);
	}

	@Override
	protected void doUpdateTransform() {
		// The text is laid out before the shadow, because the shadow copies the glyph sprites'
		// positions.
		if (myIsDirty) {
			myIsDirty = false;
			update();
		}
		if (myShadowIsDirty) {
			updateShadow();
			myShadowIsDirty = false;
		}
	}

	/**
	 * Находит границы очередной строки, начиная с позиции i; возвращает false,
	 * если строк больше нет
	 */
	private boolean getLine(int i, int last, FontData fontData, LineIndex out) {
		// пропускаем пробелы в начале; если до конца только пробелы, строка начинается с i
		int first = i;
		// Leading spaces and newlines are skipped; if only those remain, there is no further line.
		for (int k = i; k < last; k++) {
			char ch = myText.charAt(k);
			if (ch == ' ' || ch == '\n') {
				continue;
			}
			first = k;
			break;
		}
		if (first >= last) {
			return false;
		}

		// заполняем строку

		int n;
		int prevCharCode = -1;
		int charCode;
		float width = 0;
		CharData charData;
		char ch;
		// Glyph widths are in the font's own units, so the limit is converted to them: a limit of
		// 100 at font size 20 with a 40-unit font allows 200 units.
		float maxWidth = (style.fontSize == -1) ? myMaxWidth : myMaxWidth * fontData.size / style.fontSize;

		for (n = first; n < last; n++) {
			ch = myText.charAt(n);
			if ('\n' == ch) {
				// At a newline the line ends after its last character that is not a space, CR or
				// newline; this always succeeds because the first character is not blank.
				for (int k = n; k >= first; k--) {
					ch = myText.charAt(k);
					if ('\r' == ch || ' ' == ch || '\n' == ch) continue;
					out.first = first;
					out.last = k + 1;
					return true;
				}
			}
			charCode = ch;
			charData = fontData.chars.get(charCode, null);
			if (charData == null) {
				// A character missing from the font adds no width and keeps the previous code for
				// kerning.
				charCode = prevCharCode;
			} else {
				if (prevCharCode != -1 && charData.kerning.get(prevCharCode, 0) != 0) {
					width += charData.kerning.get(prevCharCode);
				}
				width += charData.xAdvance;
				// When the width passes the limit, the line breaks at the last space after its
				// first character; a word with no such space stays whole and the line goes on.
				if (!Float.isNaN(maxWidth) && width > maxWidth) {
					// переносим по последнему пробелу, если он есть
					for (int k = n - 1; k > first; k--) {
						if (' ' == myText.charAt(k)) {
							out.first = first;
							out.last = k;
							return true;
						}
					}
				}
			}
			prevCharCode = charCode;
		}

		out.first = first;
		out.last = last;

		return true;
	}

	/**
	 * Обновить спрайты текста
	 */
	private void update() {
		// Until the font is loaded, the text stays dirty so that the next size query or transform
		// update tries again.
		FontData fontData = Stage.getThreadInstance().getFontManager().getFont(style.fontName);
		if (fontData == null) {
			myIsDirty = true;
			return;
		}

		int i, n;
		int n1 = 0;
		int stringLength = myText.length();
		int charCode = -1;
		char ch;
		CharData charData;
		Sprite sprite;
		myLines.clear();
		myLineWidths.clear();

		int countOfSprites = mySprites.size(); // кол-во запасённых спрайтов
		int drawIndex = 0; // номер спрайта в текущем draw

		float scale;
		if (style.fontSize == -1) {
			scale = 1;
		} else {
			// Example: a style size of 20 with a font built at 40 gives a scale of 0.5; -1 keeps
			// the font's native size.
			scale = (float) style.fontSize / fontData.size;
		}

		float maxLineWidth = 0;
		float lineYWithSpacing = 0;
		float lineX = 0;
		float xOffset;
		float yOffset = 0;
		// Layout stops after at most 100 lines, and any remaining text is not drawn.
		for (i = 0; i < 100; i++) {
			if (!getLine(n1, stringLength, fontData, myLineIndex)) {
				break;
			}

			myLines.add(drawIndex);

			lineX = 0;

			for (n = myLineIndex.first, charCode = -1; n < myLineIndex.last; n++) {
				ch = myText.charAt(n);

				charData = fontData.chars.get(ch, null);
				if (charData == null) {
					continue;
				}

				if (charCode != -1 && charData.kerning.get(charCode, 0) != 0) {
					lineX += charData.kerning.get(charCode);
				}
				xOffset = lineX + charData.xOffset;
				lineX += charData.xAdvance;
				// Sprites from earlier layouts are reused in order, and new ones are created only
				// when the pool is too small.
				if (drawIndex >= countOfSprites) {
					sprite = new Sprite(charData.texture);
					sprite.filtering = myFiltering;
					mySprites.add(sprite);
					countOfSprites++;
					mySpritesRoot.addChild(sprite);
				} else {
					sprite = mySprites.get(drawIndex);
					sprite.setTexture(charData.texture);
				}

				sprite.setX(xOffset * scale);
				sprite.setY((lineYWithSpacing + charData.yOffset) * scale);
				sprite.setScaleX(scale);
				sprite.setScaleY(scale);
				sprite.setColorTransform(myColorTransform);
				sprite.setVisible(true);

				drawIndex++;
				charCode = ch;
			}// for

			myLineWidths.add(lineX);
			maxLineWidth = Math.max(lineX, maxLineWidth);

			// Skips the space or newline that ended the line; getLine skips any further blanks.
			n1 = myLineIndex.last + 1; // на начало следующей строки
			lineYWithSpacing += fontData.lineHeight;
			yOffset += fontData.lineHeight;
		}// for

		// лишние спрайты (из прошлых обновлений) - выключаем
		if (countOfSprites > drawIndex) {
			int n2 = countOfSprites;
			for (i = drawIndex; i < n2; i++) {
				sprite = mySprites.get(i);
				sprite.setVisible(false);
			}
		}

		// finalize
		myWidth = (maxLineWidth)* scale;
		// The height is the line count times the font's line height, scaled.
		myHeight = (yOffset) * scale;

		// авто-позиционирование
		myShadowIsDirty = true;
		int alignment = (align == -1) ? style.align : align;
		if (alignment == LEFT) return;
		float width;
		float x0, x;
		// A final end index lets line i cover the sprites from myLines[i] up to myLines[i+1].
		myLines.add(drawIndex);
		int lineCount = myLines.size()-1;
		for (i = 0; i < lineCount; i++) {
			n = myLines.get(i);
			n1 = myLines.get(i+1);
			width = myLineWidths.get(i);
			if (alignment == BitmapText.RIGHT){
				x0 = -width * scale;
			} else {
				x0 = -width / 2 * scale;
			}
			for (int i2 = n; i2 < n1; i2++){
				sprite = mySprites.get(i2);
				x = sprite.getX();
				sprite.setX(x + x0);
			}
		}
	}

	private void updateShadow() {
		if (myShadow == null) {
			int n = myShadowSprites.size();
			for (int i = 0; i < n; i++) {
				myShadowSprites.get(i).setVisible(false);
			}
		} else {
			int n = mySprites.size(); // кол-во запасённых спрайтов
			int n2 = 0; // кол-во видимых спрайтов

			Sprite sprite;
			for (int i = 0; i < n; i++) {
				sprite = mySprites.get(i);
				// update shows sprites 0 to drawIndex-1 and hides the rest, so counting up to the
				// first hidden one gives the number of glyphs in use.
				if (sprite.isVisible()) {
					n2++;
				} else {
					break;
				}
			}

			n = myShadowSprites.size(); // кол-во запасённых спрайтов

			Sprite origSprite;
			Texture texture;
			Sprite shadowSprite;
			boolean isNew;
			for (int i = 0; i < n2; i++) {
				origSprite = mySprites.get(i);
				texture = origSprite.getTexture();

				isNew = i >= n;
				if (isNew) {
					shadowSprite = new Sprite(texture);
					myShadowSprites.add(shadowSprite);
					if (myShadowsRoot == null) {
						myShadowsRoot = new DisplayObjectContainer();
						// Inserted at index 0, so the shadows are drawn behind the glyph
						// container.
						addChildAt(myShadowsRoot, 0);
					}
					myShadowsRoot.addChild(shadowSprite);
				}

				shadowSprite = myShadowSprites.get(i);
				if (!isNew) {
					shadowSprite.setTexture(texture);
				}

				// Each shadow copies its glyph's position, moved by the shadow's x and y offset,
				// and its scale.
				shadowSprite.setX(origSprite.getX() + myShadow.x);
				shadowSprite.setY(origSprite.getY() + myShadow.y);
				shadowSprite.setScaleX(origSprite.getScaleX());
				shadowSprite.setScaleY(origSprite.getScaleY());
				shadowSprite.setColor(myShadow.color);
				shadowSprite.setAlpha(myShadow.alpha);
				shadowSprite.setVisible(true);
			}

			// Shadow sprites left over from a longer text are hidden rather than removed.
			if (n > n2) {
				int n3 = n;
				for (int i = n2; i < n3; i++) {
					myShadowSprites.get(i).setVisible(false);
				}
			}
		}

	}

	/**
	 * Задать макимальную ширину для авто-вёрстки. Задействуется перенос по
	 * словам.
	 */
	public void setMaxWidth(float value) {
		if (myMaxWidth != value) {
			myMaxWidth = value;
			makeDirty();
		}
	}

	/**
	 * Only sprites created after this call get the new value; existing glyph sprites keep their
	 * filtering.
	 */
	public void setFiltering(int value) {
		myFiltering = value;
	}

	private static class LineIndex {
		public int first;
		public int last;
	}

}
