/*
 * Loads one UTF string from a connector URL, wraps it into lines and draws a scrollable page of it
 * with a scroll bar on the right. The text may hold short tags in angle brackets: some set color
 * or bold, some draw bullets, dashes, boxes, symbols, rules or spacing, and "<!n" anchors serve as
 * scroll targets. The constructor runs loadText and then layout, which records each line as a
 * start and end index in lineRanges; handleKey moves scrollPos, and paint draws the bar and the
 * visible lines from those ranges. All state is static, so a new view replaces the state of any
 * earlier one.
 */
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

import java.io.DataInputStream;

import javax.microedition.io.Connector;

public class RichTextView {
	private static Font font;
	private static String text;
	private static int wrapWidth;
	private static int viewHeight;
	private static int lineHeight;
	private static int visibleLines;
	private static int scrollPos;
	private static int lineCount;
	
	/**
	 * Start (inclusive) and end (exclusive) text index of each wrapped line; layout fills at most
	 * 512 of them.
	 */
	private static short[][] lineRanges = new short[512][2];
	
	/**
	 * Text colors picked by <Cn> tags; index 0 is the default that </C> restores.
	 */
	private static int [] colors = new int[4];
	private static int colorIndex;
	private static int bgColor;
	private static boolean bold = false;
	private static int scrollBarX;
	private static int scrollBarY;
	private static int scrollBarWidth;
	private static int scrollBarHeight;
	
	private static int scrollTrackColor;
	private static int scrollThumbColor;
	/**
	 * Holds the characters of the current tag after '<' through its closing '>', padded with
	 * spaces; layout and drawing share it.
	 */
	private static char[] tagBuf = new char[10];

	public RichTextView(String text, Font font, int width, int height, int sbWidth) {
		// text is a connector URL; its content is loaded, then wrapped to width minus the scroll
		// bar width.
		layout(loadText(text), font, width, height, sbWidth);
	}

	// Splits the text into lines that fit the wrap width, taking tag widths into account.
	private void layout(String str, Font f, int width, int height, int sbWidth) {
		font = f;
		text = str;
		// The text area leaves room for the scroll bar, which setScrollBounds later places at x =
		// wrapWidth.
		wrapWidth = width - sbWidth;
		viewHeight = height;
		lineHeight = font.getHeight();
		// Each line takes the font height plus a one-pixel gap; e.g. height 120 with a 14-pixel
		// font gives 120 / 15 = 8 visible lines.
		visibleLines = viewHeight / (lineHeight + 1);
		lineCount = 0;
		
		int length = text.length();
		int lineCounter = 0;
		int pos = 0;
		String word = "";
		// Each pass builds one line; a NUL character ends the text.
		while (pos < length && text.charAt(pos) != 0) {
			int lineWidth = 0;
			int lineStart = pos;
			// Adds words and tags to lineWidth until a newline, NUL or overflow ends the line; pos
			// then marks where the next line starts.
			lineLoop: while (pos < length) {
				int wordStart = pos;
				char ch = text.charAt(pos++);
				switch (ch) {
				// The newline is consumed but not counted, so the next line starts after it.
				case 0:
				case '\n':
					break lineLoop;
				// pos is already past '<', so the tag branch below reads the tag name from pos.
				case '<':
					break;
				default:
					// A word keeps its trailing space; a word ending at '<', newline, 0 or the end of
					// the text stops before that character.
					do
						ch = pos++ < length ? text.charAt(pos - 1) : 0;
					while (ch != ' ' && ch != '<' && ch != 0 && ch != '\n');
					// pos is already past the space, so the space counts toward the word's width.
					if (ch == ' ') {
						word = text.substring(wordStart, pos);
						break;
					}
					// Steps back so the stopping character is read again on the next pass: '<'
					// then starts a tag and a newline ends the line.
					pos--;
					if (pos - wordStart > 0)
						word = text.substring(wordStart, pos);
					ch = pos < length ? text.charAt(pos) : 0;
					break;
				}
				if (ch == '<') {
					for (int t = 0; t < tagBuf.length; t++)
						tagBuf[t] = ' ';

					for (int t = 0; t < tagBuf.length; t++) {
						tagBuf[t] = text.charAt(pos + t);
						if (tagBuf[t] == '>') {
							pos += t + 1;
							break;
						}
					}
					
					// Widths match what drawPageLine draws: '.' 12, '-' 16, 'K' 12, '@L' 13, '@M'
					// and '@S' 11, 'S' spacing; color, bold and rule tags add nothing.
					switch (tagBuf[0]) {
					case '.':
						lineWidth += 12;
						break;
					case '-':
						lineWidth += 16;
						break;
					case 'K':
						lineWidth += 12;
						break;
					case '@':
						switch (tagBuf[1]) {
						case 'L':
							lineWidth += 13;
							break;
						case 'M':
							lineWidth += 11;
							break;
						case 'S':
							lineWidth += 11;
							break;
						}
						break;
					case 'S':
						// The third tag character is a hex digit giving the space in pixels: <SP5>
						// adds 5, <SPC> adds 12, anything else adds 12.
						if ('0' <= tagBuf[2] && tagBuf[2] <= '9')
							lineWidth += tagBuf[2] - '0';
						else if ('A' <= tagBuf[2] && tagBuf[2] <= 'F')
							lineWidth += 10 + tagBuf[2] - 'A';
						else
							lineWidth += 12;
						break;
					}
				} else
					lineWidth += font.stringWidth(word);
				// Still fits: take the next word or tag on this line.
				if (lineWidth <= wrapWidth)
					continue;
				// The overflowing item is the first on the line, so the line cannot simply end
				// before it.
				if (wordStart == lineStart) {
					// A single word is wider than the line: cut it to fit.
					int n = pos - wordStart;
					// Drops one character at a time until the prefix is narrower than wrapWidth;
					// e.g. a 5-character word tries 4, then 3 characters, and the rest starts the
					// next line.
					do {
						n--;
						word = text.substring(wordStart, wordStart + n);
					} while (font.stringWidth(word) >= wrapWidth);
					pos = n + wordStart;
				} else {
					// Otherwise the overflowing word is left for the next line.
					pos = wordStart;
				}
				break;
			}
			// Text beyond the 512 line slots is not laid out.
			if (lineCounter >= 512) {
				System.out.println("no memory.");
				break;
			}
			lineRanges[lineCounter][0] = (short) lineStart;
			lineRanges[lineCounter][1] = (short) pos;
			lineCounter++;
		}
		
		lineCount = lineCounter;
		// Colors and scroll bar bounds are reset to fixed defaults on every layout.
		setBackgroundColor(Graphics.getColorOfRGB(64, 64, 64));
		setColors(Graphics.getColorOfRGB(224, 224, 224),
				Graphics.getColorOfRGB(255, 64, 64), Graphics.getColorOfRGB(64,
						255, 64), Graphics.getColorOfRGB(64, 64, 255));
		setScrollColors(Graphics.getColorOfRGB(128, 128, 128), Graphics
				.getColorOfRGB(255, 128, 128));
		setScrollBounds(wrapWidth, 0, sbWidth, viewHeight);
		resetScroll();
	}

	/**
	 * Reads one modified-UTF-8 string (two-byte length, then bytes) from the connector; on any
	 * failure the exception text becomes the displayed content.
	 */
	private String loadText(String url) {
		DataInputStream in = null;
		String str = "";
		try {
			try {
				in = Connector.openDataInputStream(url);
				str = in.readUTF();
			} catch (Exception e) {
				str = e.toString();
			}
		} finally {
			// The stream is closed whether or not reading failed; errors from close are ignored.
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
		}
		return str;
	}

	private void setBackgroundColor(int color) {
		bgColor = color;
	}

	private void setColors(int c0, int c1, int c2, int c3) {
		colors[0] = c0;
		colors[1] = c1;
		colors[2] = c2;
		colors[3] = c3;
	}

	public void resetScroll() {
		scrollPos = 0;
	}

	/**
	 * Checks key bits in order and acts on the first set: 0x1 jumps to anchor <!0, 0x20000 pages
	 * up or, at the top, jumps to <!1, 0x80000 pages down or, at the bottom, jumps to <!0, and
	 * 0x400000 returns 2. Otherwise returns 1 if the view moved, else 0.
	 */
	public int handleKey(int keyCode) {
		int retval = 0;
		boolean moved = false;
		if ((keyCode & 1) != 0)
			moved = scrollToMark(0);
		else if ((keyCode & 0x20000) != 0) {
			moved = scrollPages(-1);
			if (!moved)
				moved = scrollToMark(1);
		} else if ((keyCode & 0x80000) != 0) {
			moved = scrollPages(1);
			if (!moved)
				moved = scrollToMark(0);
		} else if ((keyCode & 0x400000) != 0)
			retval = 2;
		if (moved)
			retval = 1;
		return retval;
	}

	/**
	 * Clamps scrollPos to 0 .. lineCount - visibleLines and reports a change; when all lines fit
	 * it never scrolls. E.g. 20 lines, 8 visible, at 10 with delta +8 gives 18, clamped to 12.
	 */
	private boolean scrollBy(int delta) {
		if (lineCount <= visibleLines)
			return false;
		int oldPos = scrollPos;
		scrollPos += delta;
		if (scrollPos < 0)
			scrollPos = 0;
		if (scrollPos + visibleLines > lineCount)
			scrollPos = lineCount - visibleLines;
		if (scrollPos != oldPos)
			return true;
		else
			return false;
	}

	private boolean scrollPages(int pages) {
		// A page is visibleLines lines, so one call moves a full screen.
		return scrollBy(pages * visibleLines);
	}

	// Scrolls to the last line holding the anchor "<!n".
	private boolean scrollToMark(int mark) {
		int oldPos = scrollPos;
		// Every line is scanned, so a later match overrides an earlier one; the result is clamped
		// like scrollBy so the last page stays full.
		for (int i = 0; i < lineCount; i++) {
			short start = lineRanges[i][0];
			short end = lineRanges[i][1];
			int pos = start;
			// Stopping at end - 2 keeps all three compared characters inside the line.
			while (pos < end - 2) {
				char ch0 = text.charAt(pos);
				char ch1 = text.charAt(pos + 1);
				char ch2 = text.charAt(pos + 2);
				if (ch0 == '<' && ch1 == '!' && ch2 == '0' + mark) {
					scrollPos = i;
					if (scrollPos + visibleLines > lineCount)
						scrollPos = lineCount - visibleLines;
					if (scrollPos < 0)
						scrollPos = 0;
					break;
				}
				pos++;
			}
		}

		if (scrollPos != oldPos)
			return true;
		else
			return false;
	}

	public void paint(Graphics g) {
		g.setFont(font);
		// The bar is drawn first; drawPage fills only the text area to its left.
		drawScrollBar(g);
		drawPage(g);
	}

	private void drawPage(Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, wrapWidth, viewHeight);
		// Style starts from the default on every paint.
		bold = false;
		colorIndex = 0;
		g.setColor(colors[colorIndex]);
		// Runs the line above the page without drawing to pick up its style state.
		drawPageLine(g, scrollPos - 1, 0, false);
		int y = 0;
		// Lines are lineHeight + 1 apart, matching visibleLines; indexes past lineCount are
		// skipped by drawPageLine.
		for (int line = scrollPos; line < scrollPos + visibleLines; line++) {
			drawPageLine(g, line, y, true);
			y += lineHeight + 1;
		}

	}

	/**
	 * Splits one line's range into text runs and tags; runs are drawn at baseline baseY +
	 * lineHeight and advance x. With draw false only color and bold tags take effect, so the style
	 * state can be replayed without drawing.
	 */
	private void drawPageLine(Graphics g, int lineIndex, int lineY, boolean draw) {
		if (lineIndex < 0 || lineCount <= lineIndex)
			return;
		String segment = "";
		short start = lineRanges[lineIndex][0];
		short end = lineRanges[lineIndex][1];
		int x = 0;
		int baseY = lineY;
		int pos = start;
		while (pos < end) {
			int segStart = pos;
			char ch;
			// Reads up to the line end, a '<' or a newline, consuming the stopper as well.
			do
				ch = text.charAt(pos++);
			while (pos < end && ch != '<' && ch != '\n');
			// If text came before the stopper, the stopper is pushed back so this pass handles
			// only the text; setting ch to 0 keeps the tag and newline branches from running.
			if (ch == '<' || ch == '\n') {
				if (pos - segStart > 1) {
					pos--;
					segment = text.substring(segStart, pos);
					ch = 0;
				}
			} else {
				segment = text.substring(segStart, pos);
			}
			if (ch == '<') {
				for (int t = 0; t < tagBuf.length; t++)
					tagBuf[t] = ' ';

				for (int t = 0; t < tagBuf.length; t++) {
					tagBuf[t] = text.charAt(pos + t);
					if (tagBuf[t] == '>') {
						pos += t + 1;
						break;
					}
				}
				
				switch (tagBuf[0]) {
				case '.':
					if (!draw)
						break;
					g.fillRect(x + 1, baseY + lineHeight / 2 - 1, 2, 2);
					g.fillRect(x + 5, baseY + lineHeight / 2 - 1, 2, 2);
					g.fillRect(x + 9, baseY + lineHeight / 2 - 1, 2, 2);
					x += 12;
					break;
				case '-':
					if (!draw)
						break;
					g.fillRect(x + 2, baseY + lineHeight / 2 - 1, 12, 1);
					x += 16;
					break;
				case 'C':
					// <Cn> selects colors[n]; e.g. <C2> picks the third color.
					colorIndex = tagBuf[1] - '0';
					g.setColor(colors[colorIndex]);
					break;
				case '/':
					switch (tagBuf[1]) {
					case 'C':
						colorIndex = 0;
						g.setColor(colors[colorIndex]);
						break;
					case 'B':
						bold = false;
						break;
					}
					break;
				// <BR> and <B> turn bold on; </B> turns it off.
				case 'B':
					switch (tagBuf[1]) {
					case 'R':
						bold = true;
						break;
					case '>':
						bold = true;
						break;
					}
					break;
				case '@':
					if (!draw)
						break;
					switch (tagBuf[1]) {
					case 'L':
						g.drawRect(x + 2, baseY + lineHeight / 2 - 4, 8, 8);
						g.fillRect(x + 4, baseY + lineHeight / 2 - 2, 5, 5);
						x += 13;
						break;
					case 'M':
						g.fillRect(x + 2, baseY + lineHeight / 2 - 3, 7, 7);
						x += 11;
						break;
					case 'S':
						g.fillRect(x + 3, baseY + lineHeight / 2 - 2, 5, 5);
						x += 11;
						break;
					}
					break;
				case 'K':
					if (!draw)
						break;
					drawSymbol(g, tagBuf[1], x, baseY);
					x += 12;
					break;
				// <HR> draws a rule across the text area at mid-height without moving x.
				case 'H':
					if (!draw)
						break;
					switch (tagBuf[1]) {
					case 'R':
						g.drawLine(x + 1, baseY + lineHeight / 2, x + wrapWidth
								- 2, baseY + lineHeight / 2);
						break;
					}
					break;
				case 'S':
					if (!draw)
						break;
					switch (tagBuf[1]) {
					case 'P':
						if ('0' <= tagBuf[2] && tagBuf[2] <= '9')
							x += tagBuf[2] - '0';
						else if ('A' <= tagBuf[2] && tagBuf[2] <= 'F')
							x += 10 + tagBuf[2] - 'A';
						else
							x += 12;
						break;
					}
					break;
				}
				continue;
			}
			// A newline draws nothing; where the line breaks is already fixed by lineRanges.
			if (ch == '\n') {
				segment = "";
				continue;
			}
			// A run that would pass wrapWidth is skipped whole, not clipped; bold is shown by
			// drawing the run a second time one pixel to the right.
			if (draw && x + font.stringWidth(segment) <= wrapWidth) {
				g.drawString(segment, x, baseY + lineHeight);
				if (bold)
					g.drawString(segment, x + 1, baseY + lineHeight);
				x += font.stringWidth(segment);
			}
		}
	}

	// Digits are drawn as seven-segment figures; other characters as small icons.
	private void drawSymbol(Graphics graphics, char symbol, int x, int y) {
		int[] mappings = { 238, 1, 124, 62, 150, 186, 250, 166, 254, 190 };
		if ('0' <= symbol && symbol <= '9') {
			int mapping = mappings[symbol - '0'];
			// Bits pick strokes: 0x80 and 0x40 the left upper and lower halves, 0x20, 0x10 and 8
			// the top, middle and bottom bars, 4 and 2 the right halves, 1 a full centre bar; e.g.
			// '1' maps to 1, the centre bar alone.
			if ((mapping & 0x80) != 0)
				graphics.fillRect(x + 3, y + 2, 2, lineHeight / 2 - 1);
			if ((mapping & 0x40) != 0)
				graphics.fillRect(x + 3, y + lineHeight / 2 - 1, 2,
						(lineHeight + 1) / 2 - 1);
			if ((mapping & 0x20) != 0)
				graphics.fillRect(x + 3, y + 2, 6, 2);
			if ((mapping & 0x10) != 0)
				graphics.fillRect(x + 3, y + lineHeight / 2 - 1, 6, 2);
			if ((mapping & 8) != 0)
				graphics.fillRect(x + 3, y + lineHeight - 4, 6, 2);
			if ((mapping & 4) != 0)
				graphics.fillRect(x + 7, y + 2, 2, lineHeight / 2 - 1);
			if ((mapping & 2) != 0)
				graphics.fillRect(x + 7, y + lineHeight / 2 - 1, 2,
						(lineHeight + 1) / 2 - 1);
			if ((mapping & 1) != 0)
				graphics.fillRect(x + 5, y + 2, 2, lineHeight - 4);
		} else {
			// 'F' is a block with cut corners, '*' an asterisk, '#' a hash, and 'L', 'R', 'U', 'D'
			// small triangles pointing left, right, up and down; any other symbol draws nothing.
			switch (symbol) {
			case 'F':
				graphics.fillRect(x + 2, y + lineHeight / 2 - 4, 8, 10);
				graphics.fillRect(x + 1, y + lineHeight / 2 - 3, 10, 8);
				break;
			case '*':
				graphics.fillRect(x + 5, y + 2, 2, lineHeight - 4);
				graphics.drawLine(x + 2, y + 4, x + 8, (y + lineHeight) - 5);
				graphics.drawLine(x + 3, y + 4, x + 9, (y + lineHeight) - 5);
				graphics.drawLine(x + 8, y + 4, x + 2, (y + lineHeight) - 5);
				graphics.drawLine(x + 9, y + 4, x + 3, (y + lineHeight) - 5);
				break;
			case '#':
				graphics.fillRect(x + 3, y + 2, 2, lineHeight - 4);
				graphics.fillRect(x + 7, y + 2, 2, lineHeight - 4);
				graphics.fillRect(x + 2, y + 4, 8, 2);
				graphics.fillRect(x + 2, (y + lineHeight) - 6, 8, 2);
				break;
			case 'L':
				for (int i = 0; i < 5; i++)
					graphics.drawLine(x + 3 + i, (y + lineHeight / 2) - i, x + 3
							+ i, y + 1 + lineHeight / 2 + i);

				break;
			case 'R':
				for (int i = 0; i < 5; i++)
					graphics.drawLine(x + 8 - i, (y + lineHeight / 2) - i, x + 8
							- i, y + 1 + lineHeight / 2 + i);

				break;
			case 'U':
				for (int i = 0; i < 5; i++)
					graphics.drawLine(x + 5 - i, ((y - 3) + i) + lineHeight / 2,
							x + 5 + 1 + i, ((y - 3) + i) + lineHeight / 2);

				break;
			case 'D':
				for (int i = 0; i < 5; i++)
					graphics.drawLine(x + 5 - i, (y + 3) - i + lineHeight / 2,
							x + 5 + 1 + i, y + 3 - i + lineHeight / 2);

				break;
			}
		}
	}

	private void setScrollColors(int trackColor, int thumbColor) {
		scrollTrackColor = trackColor;
		scrollThumbColor = thumbColor;
	}

	private void setScrollBounds(int x, int y, int width, int height) {
		scrollBarX = x;
		scrollBarY = y;
		scrollBarWidth = width;
		scrollBarHeight = height;
	}

	private void drawScrollBar(Graphics g) {
		// No bar when nothing was laid out or every line fits on the page.
		if (lineCount == 0)
			return;
		if (lineCount <= visibleLines)
			return;
		// The thumb covers the visible share of the lines; e.g. a bar 120 high with 40 lines, 8
		// visible and scrollPos 10 gives top 120 * 10 / 40 = 30 and bottom 120 * 18 / 40 = 54.
		int thumbTop = (scrollBarHeight * scrollPos) / lineCount;
		int thumbBottom = (scrollBarHeight * (scrollPos + visibleLines))
				/ lineCount;
		g.setColor(scrollTrackColor);
		g.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
		g.setColor(scrollThumbColor);
		g.fillRect(scrollBarX, scrollBarY + thumbTop, scrollBarWidth,
				thumbBottom - thumbTop);
	}
}
