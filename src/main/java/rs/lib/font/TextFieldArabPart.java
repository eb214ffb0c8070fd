/*
 * Performs the Arabic-locale layout for a TextField, writing into the field's own sprite pool,
 * line starts, line widths, size and shadow flag. Each pass empties the pool and sprite root and
 * rebuilds them. A run of Arabic characters is measured and drawn as one glyph from the font's
 * Arabic part. Each character is classed as right-to-left (or '%'), other, or space. Runs of one
 * class are recorded per line and then placed from the last run to the first, so right-to-left
 * runs come out reversed while runs of other characters keep their order.
 */
package rs.lib.font;

import java.util.Vector;

import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;

public class TextFieldArabPart {
	
	private TextField myTextField;
	private Vector<Sprite> mySprites;
	private Vector<Integer> myLines;
	private Vector<Float> myLineWidths;
	private TextField.LineIndex myLineIndex;
	private DisplayObjectContainer mySpritesRoot;
	/**
	 * Runs of the current line, each packed with its class in the upper 16 bits and its glyph
	 * count in the lower 16 bits.
	 */
	private Vector<Integer> myCharsDirectionGroup;
	private String myText;
	/**
	 * The xOffset of each glyph, indexed like mySprites, kept while the sprite's x temporarily
	 * holds its advance.
	 */
	private Vector<Float> mySpriteOffsets = new Vector<Float>();
	
	/**
	 * Holds the field's lists and sprite root by reference, so they must exist before this is
	 * built.
	 */
	TextFieldArabPart (TextField textField) {
		myTextField = textField;
		mySprites = textField.getSprites();
		myLines = textField.getLines();
		myLineWidths = textField.getLineWidths();
		myLineIndex = textField.getLineIndex();
		mySpritesRoot = textField.getSpritesRoot();
		myCharsDirectionGroup = new Vector<Integer>();
		
	}
	
	/**
	 * Same line search as TextField.getLine, except that a run starting at an Arabic-range
	 * character and continuing over Arabic-range letters is measured as one string, and the loop
	 * resumes after it.
	 */
	private boolean getLine (int index, int end, Font font, TextField.LineIndex line) {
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
			float maxWidth = myTextField.getMaxWidth();
			int len = end;
			int j;
			for (j = i; j < len; j++) {
				char c = myText.charAt(j);
				if ('\n' == c) {
					for (int k = j; k >= i; k--) {
						c = myText.charAt(k);
						if ('\r' != c && ' ' != c && '\n' != c) {
							line.first = i;
							line.last = k + 1;
							return true;
						}
					}
				}
				
				CharInfo char_info;
				if (checkArabicChar(c)) {	
					int j2 = j + 1;
					while (j2 < len) {
						char nextChar = myText.charAt(j2);

						if (!checkArabicChar(nextChar) || !Character.isLetter(nextChar))
							break;
						j2++;
					}
					// A run that reaches end is measured like any other run.
					String placeholderString = myText.substring(j, j2);
					char_info = font.getFontArabicPart().getStringInfo(placeholderString);
					// Moving j to the run's last character lets the loop increment step past the
					// run.
					j = j2 - 1;
				} else
					char_info = font.getCharInfo(c);
				
				if (char_info == null) {
					continue;
				}
				
				w = w + char_info.xAdvance;
				if (!Float.isNaN(maxWidth) && w > maxWidth) {
					for (int k = j - 1; k > i; k--) {
						if (' ' == myText.charAt(k)) {
							line.first = i;
							line.last = k;
							return true;
						}
					}
				}
			}
			
			line.first = i;
			line.last = len;
			result = true;
		}
		
		return result;
	}

	protected void update () {

		myText = myTextField.getText();

		Font font = myTextField.getFontAtlas().getFont(myTextField.style);
		if (font == null) return;
		FontArabicPart fontArabicPart = font.getFontArabicPart();
		
		int i = 0;
		int len = myText.length();
		int k = 0;
		
		myLines.clear();
		myLineWidths.clear();
		
		// Every sprite is dropped each pass, so spritesCount starts at zero and each glyph gets a
		// new sprite.
		mySprites.clear();
		mySpriteOffsets.clear();
		mySpritesRoot.removeChildren();
		
		
		int spritesCount = mySprites.size();
		float lineHeight = font.getLineHeight();
		float y = 0, w = 0, lineWidth, maxTextWidth = 0, absLineWidth;
		while (getLine(k, len, font, myLineIndex)) {
			k = myLineIndex.last + 1;
			
			myLines.add(i);
			lineWidth = 0;
			myCharsDirectionGroup.clear();

			if (myText.substring(myLineIndex.first, myLineIndex.last) != "") {

				int charsCount = 0;
				int charsDirection = -1;
				int previusIreration = 0;
				float lastLineWidth = 0;

				int previousCharsCount = 0;
				int previousCharsDiraction = -1;
				int toolBar = 0;
				for (int j = myLineIndex.first; j < myLineIndex.last; j++) {
					char c = myText.charAt(j);

					int currentIreration;
					// Classes the character: 0 for right-to-left directionality or '%', 1 for
					// anything else, 2 for a space.
					if (Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT
							&& Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
							&& Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
							&& Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)
						if (c != ("%").charAt(0))
							currentIreration = 1;
						else
							currentIreration = 0;
					else
						currentIreration = 0;
					if (c == ' ')
						currentIreration = 2;


					// While nothing has been measured on the line, the previous class follows the
					// current one, so the first character opens a run instead of closing an empty
					// one.
					if (lastLineWidth == 0.0f)
						previusIreration = currentIreration;
					if (previusIreration != currentIreration) {
						// When the ending run is class 1 and the two recorded before it are a
						// space run and a class 1 run (counts in charsCount and toolBar), those
						// two records are removed and their counts are added to this one, so words
						// separated by spaces stay one run in reading order.
						if (previusIreration == 1 && charsDirection == 2 && previousCharsDiraction == 1) {
							int sizeCharsDirection = myCharsDirectionGroup.size();
							myCharsDirectionGroup.remove(sizeCharsDirection - 1);
							myCharsDirectionGroup.remove(sizeCharsDirection - 2);
							previousCharsCount += + charsCount + toolBar;
							charsCount = -1;
							charsDirection = -1;
						}
						myCharsDirectionGroup.add((previusIreration << 16) | previousCharsCount);

						previousCharsDiraction = charsDirection;
						charsDirection = previusIreration;
						previusIreration = currentIreration;

						toolBar = charsCount;
						charsCount = previousCharsCount;
						previousCharsCount = 0;
					}
					CharInfo char_info;

					// An Arabic letter starts a run that takes every following Arabic-range
					// character, measured and drawn as one glyph.
					if (checkArabicChar(c) && Character.isLetter(c)) {
						int j2 = j + 1;
						while (j2 < len) {
							char nextChar = myText.charAt(j2);

							if (!checkArabicChar(nextChar))
								break;
							j2++;
						}
						String placeholderString = myText.substring(j, j2);
						char_info = fontArabicPart.getStringInfo(placeholderString);
						j = j2 - 1;
					} else
						char_info = font.getCharInfo(c);
					
					if (char_info == null) continue;
					// The run count grows by one per sprite, matching the sprite indexes used in
					// placement.
					previousCharsCount++;
					
					w = char_info.xAdvance;
					
					boolean newSprite = i >= spritesCount;
					
					if (newSprite) {
						Sprite cs = new Sprite(char_info.texture, true);
						cs.filtering = myTextField.myFiltering;
						mySprites.add(cs);
						mySpritesRoot.addChild(cs);
						spritesCount++;
					}
					
					Sprite spr = mySprites.get(i);
					if (!newSprite) spr.setTexture(char_info.texture);
					// the advance is kept in x until the sprites are placed below
					spr.setX(char_info.xAdvance);
					mySpriteOffsets.add((float) char_info.xOffset);
					spr.setY((int)(y - char_info.yOffset));
					spr.setColorTransform(myTextField.myColorTransform);
					spr.setVisible(true);

					lastLineWidth = lastLineWidth + w;

					i++;
				}
				// Records the run still open at the line end, applying the same merge.
				if (previousCharsCount > 0) {
					if (previusIreration == 1 && charsDirection == 2 && previousCharsDiraction == 1) {
						int sizeCharsDirection = myCharsDirectionGroup.size();
						myCharsDirectionGroup.remove(sizeCharsDirection - 1);
						myCharsDirectionGroup.remove(sizeCharsDirection - 2);
						previousCharsCount += charsCount + toolBar;
					}

					myCharsDirectionGroup.add((previusIreration << 16) | previousCharsCount);
				}
				// Places runs from the last recorded to the first, starting at x 0, with each
				// sprite at the running width plus its offset. For a line holding s0 to s4 in runs
				// (class 0, 2), (2, 1), (1, 2), the class 1 run gives s3 s4, the space gives s2,
				// and the right-to-left run gives s1 s0, so the line reads s3 s4 s2 s1 s0 from
				// left to right.
				int reverseCount = i - 1;
				int sizeCharsDirection = myCharsDirectionGroup.size();
				lineWidth = 0;
				for (int index = 0; index < sizeCharsDirection; index++) {
					Integer lineRun = myCharsDirectionGroup.get(sizeCharsDirection - index - 1);
					int direction = lineRun >> 16;
					Integer runLength = lineRun & 0xFFFF;

					for (int m = 0; m < runLength; m++) {
						// Class 1 runs are read forward from their first sprite, other classes
						// backward from their last.
						int spriteIndex = reverseCount
								- ((direction == 1) ? runLength - m - 1 : m);
						Sprite sprite = mySprites.get(spriteIndex);
						float widthSpr = sprite.getX();
						sprite.setX(lineWidth + mySpriteOffsets.get(spriteIndex));
						lineWidth += widthSpr;
					}
					reverseCount -= runLength;
				}
			}
			
			y = y + lineHeight;
			absLineWidth = Math.abs(lineWidth);
			myLineWidths.add(absLineWidth);
			
			maxTextWidth = Math.max(absLineWidth, maxTextWidth);
		}
		
		// No alignment shift is applied; only the size is written back.
		myTextField.myWidth = maxTextWidth;
		myTextField.myHeight = y;
		
		myTextField.myShadowIsDirty = true;
		
		// Closing entry so every line has an end index in myLines.
		myLines.add(i);


	}

	/**
	 * True when the value lies in one of the listed code point ranges.
	 */
	private boolean checkArabicChar (int arabicUnicodeValue) {

		return 	(arabicUnicodeValue >= 0x600 && arabicUnicodeValue <= 0x6FF) ||
				(arabicUnicodeValue >= 0x750 && arabicUnicodeValue <= 0x77F) ||
				(arabicUnicodeValue >= 0x8A0 && arabicUnicodeValue <= 0x8FF) ||
				(arabicUnicodeValue >= 0xFB50 && arabicUnicodeValue <= 0xFDFF) ||
				(arabicUnicodeValue >= 0xFE70 && arabicUnicodeValue <= 0xFEFF) ||
				(arabicUnicodeValue >= 0x10A80 && arabicUnicodeValue <= 0x10A9F) ||
				(arabicUnicodeValue >= 0x10A60 && arabicUnicodeValue <= 0x10A7F) ||
				(arabicUnicodeValue >= 0x1EE00 && arabicUnicodeValue <= 0x1EEFF) ||
				(arabicUnicodeValue >= 0xFB50 && arabicUnicodeValue <= 0xFDFF);
	}
}
