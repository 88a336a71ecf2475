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

	public TextScreen(GameCanvas paramGameCanvas) {
		mirrored = GameCanvas.textSwapped;
		dirty = false;
		width = 176;
		height = 204;
		font = Resources.font;
		charWidth = Resources.font.charWidth('\u767e');
		lineHeight = Resources.font.getHeight();
		if (charWidth <= 0) {
			charWidth = 17;
		}
		if (lineHeight <= 0) {
			lineHeight = 20;
		}
		// charsPerLine keeps a 20-pixel margin on each side; with the fallback width of 17 this
		// gives (176 - 40) / 17 = 8.
		textWidth = width - 0;
		charsPerLine = (width - 40) / charWidth;
		scrollStep = 20;
	}

	private void drawSoftKeys(Graphics paramGraphics, String paramString1,
			String paramString2, int paramInt) {
		if (mirrored) {
			String str = paramString1;
			paramString1 = paramString2;
			paramString2 = str;
		}
		paramGraphics.setClip(0, 0, 176, 204);
		paramGraphics.setColor(paramInt);
		paramGraphics.setFont(Resources.font);
		// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, placing the labels in the bottom
		// corners.
		paramGraphics.drawString(paramString1, 0, 203, 36);
		paramGraphics.drawString(paramString2, 175, 203, 40);
	}

	private boolean drawWrappedText(Graphics paramGraphics, String paramString,
			int paramInt1, int paramInt2, int paramInt3, int paramInt4,
			int paramInt5, int paramInt6) {
		paramGraphics.setFont(font);
		paramGraphics.setColor(paramInt6);
		String str = GameStrings.emptyLine;
		int i = 0;
		paramInt6 = 0;
		while (paramInt3 < paramString.length() && i < paramInt4) {
			if ((paramString.charAt(paramInt3) != '\n')
					&& (paramString.charAt(paramInt3) != '&')) {
				str = new StringBuffer(String.valueOf(str)).append(
						paramString.charAt(paramInt3)).toString();
			}
			paramInt6++;
			// A line is flushed when it reaches maxChars, at a newline, or at the last character,
			// so a final partial line is still drawn.
			if ((paramInt6 >= paramInt5)
					|| (paramString.charAt(paramInt3) == '\n')
					|| (paramInt3 >= paramString.length() - 1)) {
				// Each line sits lineHeight plus lineGaps[0] below the previous one, e.g. 20 + 1 =
				// 21 pixels with the fallback height.
				paramGraphics.drawString(str, paramInt1, paramInt2 + i
						* (lineGaps[0] + lineHeight), 0);
				i++;
				paramInt6 = 0;
				str = GameStrings.emptyLine2;
			}
			// '&' resets the character count of the current line
			if (paramString.charAt(paramInt3) == '&') {
				paramInt6 = 0;
			}
			paramInt3++;
		}
		// True only when the whole string was consumed and the last line's y is above 0, meaning
		// the text has scrolled fully off the top.
		if ((paramInt3 == paramString.length())
				&& (paramInt2 + i * (lineGaps[0] + lineHeight) < 0)) {
			return true;
		} else {
			return false;
		}
	}

	public final byte paint(Graphics paramGraphics, String paramString1,
			String paramString2, int paramInt1, String paramString3,
			String paramString4) {
		byte b = 0;
		paramGraphics.setClip(0, 0, width, height);
		paramGraphics.setColor(0);
		paramGraphics.fillRect(0, 0, width, height);
		int lineCount = 0;
		int lineChars = 0;
		int j;
		// skip the text that belongs to earlier pages
		for (j = 0; (j < paramString1.length())
				&& (lineCount / 1000 < scrollPage); j++) {
			if (paramString1.charAt(j) == '&') {
				lineChars = 0;
			}
			lineChars++;
			if ((lineChars >= charsPerLine) || (paramString1.charAt(j) == '\n')) {
				lineCount++;
				lineChars = 0;
			}
		}
		if (j < paramString1.length()) {
			// The text starts near the bottom and moves up as scrollOffset grows; once it has left
			// the top, the offset returns to 0 and the scroll restarts.
			scrollOffset = drawWrappedText(paramGraphics, paramString1, 20, height
					- 30 - scrollOffset, j, 1000, charsPerLine, 16777215) ? 0
					: scrollOffset;
		}
		int step = 2;
		if (mirrored) {
			step = 4;
		}
		// Auto-scroll advances 2 pixels per paint, or 4 when the soft keys are mirrored.
		scrollOffset += step;
		paramGraphics.setColor(0);
		// The bands are cleared after the body text so that scrolling text never covers the title
		// or the soft-key labels.
		paramGraphics.fillRect(0, 0, width, 30);
		paramGraphics.fillRect(0, height - 30, width, 30);
		drawSoftKeys(paramGraphics, paramString3, paramString4, 16777215);
		paramGraphics.setColor(16777215);
		paramGraphics.drawString(paramString2, width >> 1, 10, 17);
		// Returns -1 for the left soft key and 1 for the right, each only when that label is
		// non-empty, otherwise 0.
		switch (paramInt1) {
		case -6:
		case -5:
			if (paramString3.length() > 0) {
				b = -1;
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
			if (paramString4.length() > 0) {
				b = 1;
			}
		default:
			return b;
		}
		return b;
	}
}
