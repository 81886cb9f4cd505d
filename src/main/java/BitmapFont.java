import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Outlined text for the menus and the match. The glyph art is missing, so the .fnt resource names
 * one of the phone's own fonts as three words, face, style and size (for example "proportional
 * bold medium"), and the text is drawn with it.
 */
public final class BitmapFont {
	private static final String[] WORDS = { "system", "monospace", "proportional", "plain", "bold", "italic", "small",
			"medium", "large" };
	private static final int[] VALUES = { Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
	private final int[] spec = new int[3];
	/**
	 * Index 0 is the text colour and index 1 is the outline colour.
	 */
	private int[] palette = { 0xffffff, 0x000000 };

	public BitmapFont(String path) throws IOException {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		StringBuffer word = new StringBuffer();
		int words = 0;
		// End of stream reads as -1, which is below ' ', so it closes the last word. Only a stream
		// that ends before three words throws.
		for (int c = in.read(); words < 3; c = in.read()) {
			if (c > ' ') {
				word.append((char) c);
			} else if (word.length() > 0) {
				int i = indexOf(word.toString());
				// i / 3 is the group of WORDS: 0 face, 1 style, 2 size. The words must come in
				// that order, so "bold" (index 4) as the first word is rejected.
				if (i < 0 || i / 3 != words) {
					throw new IOException(path + ": " + word);
				}
				spec[words++] = VALUES[i];
				word.setLength(0);
			} else if (c < 0) {
				throw new IOException(path + ": three words expected");
			}
		}
		in.close();
	}

	private static int indexOf(String word) {
		for (int i = 0; i < WORDS.length; i++) {
			if (WORDS[i].equals(word)) {
				return i;
			}
		}
		return -1;
	}

	/** Sets the text colour and the outline colour, as RGB. */
	public void setPalette(int[] palette) {
		// The array is kept as given and needs at least two entries.
		this.palette = palette;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		// spec[1] is the style named in the file.
		draw(g, s, x, y, anchor, palette[0], spec[1]);
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor, int colour) {
		draw(g, s, x, y, anchor, colour, spec[1]);
	}

	/** Draws in the given Font style (Font.STYLE_PLAIN, STYLE_BOLD ...) instead of the file's. */
	public void drawStyledString(Graphics g, String s, int x, int y, int anchor, int style) {
		draw(g, s, x, y, anchor, palette[0], style);
	}

	/** The width of s drawn in the given Font style. */
	public int stringWidth(String s, int style) {
		return Font.getFont(spec[0], style, spec[2]).stringWidth(s);
	}

	/** Any anchor, VCENTER included: the text is placed by its left top corner. */
	private void draw(Graphics g, String s, int x, int y, int anchor, int colour, int style) {
		Font font = Font.getFont(spec[0], style, spec[2]);
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= font.stringWidth(s);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			// For example, text 60 wide anchored HCENTER at x 120 starts at 90.
			x -= font.stringWidth(s) >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= font.getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() >> 1;
		}
		g.setFont(font);
		g.setColor(palette[1]);
		// The outline is the text in palette[1], shifted one pixel each way. The fill is drawn
		// last, so it sits on top.
		g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(colour);
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
