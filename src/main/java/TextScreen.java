/*
 * Draws a full-screen scrolling text page with a centred title and two soft-key labels. paint
 * clears the screen and skips text belonging to earlier pages. It hands the rest to
 * drawWrappedText, which draws upward from near the bottom by scrollOffset. paint then raises
 * scrollOffset each call, masks 30-pixel bands at top and bottom, and turns key codes into
 * scrolling or a result.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScreen {
	public int width, height;
	public boolean dirty, mirrored;
	public Font font;
	public int scrollPage = 0, scrollOffset = 0, charWidth, lineHeight;
	private int textWidth;
	private int charsPerLine;
	public int scrollStep;
	private final byte[] lineGaps = { 1, 6, 6 };

	public TextScreen(GameCanvas canvas) {
		mirrored = GameCanvas.textSwapped;
		dirty = false;
		width = 176;
		height = 204;
		font = Resources.font;
		// The width of one reference character sets the per-line budget. 17 and 20 are fallbacks
		// when the font reports zero.
		charWidth = Resources.font.charWidth('\u767e');
		lineHeight = Resources.font.getHeight();
		if (charWidth <= 0) {
			charWidth = 17;
		}
		if (lineHeight <= 0) {
			lineHeight = 20;
		}
		textWidth = width;
		// With the fallback width, (176 - 40) / 17 gives 8 characters per line.
		charsPerLine = (width - 40) / charWidth;
		scrollStep = 20;
	}

	private void drawSoftKeys(Graphics graphics, String leftKey,
			String rightKey, int color) {
		// When mirrored, the labels swap sides. Anchor 36 is bottom-left and 40 is bottom-right.
		if (mirrored) {
			String temp = leftKey;
			leftKey = rightKey;
			rightKey = temp;
		}
		graphics.setClip(0, 0, width, height);
		graphics.setColor(color);
		graphics.setFont(Resources.font);
		graphics.drawString(leftKey, 0, 203, 36);
		graphics.drawString(rightKey, 175, 203, 40);
	}

	private boolean drawWrappedText(Graphics graphics, String text,
			int x, int y, int start, int maxLines,
			int maxChars, int color) {
		graphics.setFont(font);
		graphics.setColor(color);
		String line = GameStrings.emptyLine;
		int row = 0;
		int lineChars = 0;
		// Newlines and '&' are not drawn but still count toward lineChars. A line is flushed at
		// maxChars, at a newline, or at the text's last character.
		while (start < text.length() && row < maxLines) {
			if ((text.charAt(start) != '\n')
					&& (text.charAt(start) != '&')) {
				line = line + text.charAt(start);
			}
			lineChars++;
			if ((lineChars >= maxChars)
					|| (text.charAt(start) == '\n')
					|| (start >= text.length() - 1)) {
				graphics.drawString(line, x, y + row
						* (lineGaps[0] + lineHeight), 0);
				row++;
				lineChars = 0;
				line = GameStrings.emptyLine2;
			}
			// '&' resets the character count of the current line
			if (text.charAt(start) == '&') {
				lineChars = 0;
			}
			start++;
		}
		// Returns true only when all text was consumed and the row after the last one lies above
		// the screen top. paint then resets scrollOffset so the text scrolls in again.
		if ((start == text.length())
				&& (y + row * (lineGaps[0] + lineHeight) < 0)) {
			return true;
		} else {
			return false;
		}
	}

	public final byte paint(Graphics graphics, String text,
			String title, int key, String leftKey,
			String rightKey) {
		byte result = 0;
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		int lineCount = 0;
		int lineChars = 0;
		int j;
		// skip the text that belongs to earlier pages
		for (j = 0; (j < text.length())
				&& (lineCount / 1000 < scrollPage); j++) {
			if (text.charAt(j) == '&') {
				lineChars = 0;
			}
			lineChars++;
			if ((lineChars >= charsPerLine) || (text.charAt(j) == '\n')) {
				lineCount++;
				lineChars = 0;
			}
		}
		if (j < text.length()) {
			scrollOffset = drawWrappedText(graphics, text, 20, height
					- 30 - scrollOffset, j, 1000, charsPerLine, 16777215) ? 0
					: scrollOffset;
		}
		// Text rises 2 pixels per call, or 4 when mirrored.
		int step = 2;
		if (mirrored) {
			step = 4;
		}
		scrollOffset += step;
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, 30);
		graphics.fillRect(0, height - 30, width, 30);
		drawSoftKeys(graphics, leftKey, rightKey, 16777215);
		graphics.setColor(16777215);
		graphics.drawString(title, width >> 1, 10, 17);
		// Keys -6 and -5 return -1 if a left label exists. Key -2 adds 20, and key -1 subtracts 20
		// only when the offset exceeds 20. Key -7 resets scrolling and returns 1 if a right label
		// exists.
		switch (key) {
		case -6:
		case -5:
			if (leftKey.length() > 0) {
				result = -1;
			}
			break;
		case -2:
			scrollOffset = scrollOffset + 20;
			break;
		case -1:
			scrollOffset = scrollOffset > 20 ? scrollOffset - 20 : scrollOffset;
			break;
		case -7:
			scrollOffset = 0;
			scrollPage = 0;
			if (rightKey.length() > 0) {
				result = 1;
			}
		default:
			return result;
		}
		return result;
	}
}
