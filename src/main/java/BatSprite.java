import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A sheet of bat frames that stand side by side. */
public final class BatSprite {
	private final Image sheet;
	private final int frameWidth;
	private final int frameHeight;

	public BatSprite(String path, int frameWidth, int frameHeight) throws IOException {
		sheet = Image.createImage(path);
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	/** Throws IndexOutOfBoundsException for a frame that is not on the sheet. */
	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		// Frame n starts at n * frameWidth. For example, with width 20 on a 60-wide sheet, frames
		// 0 to 2 draw and frame 3 throws.
		if (frame < 0 || (frame + 1) * frameWidth > sheet.getWidth()) {
			throw new IndexOutOfBoundsException("frame " + frame);
		}
		// Frames are taken from the sheet's top row only, frameHeight high.
		g.drawRegion(sheet, frame * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE, x, y, anchor);
	}
}
