import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas the MIDlet shows. It keeps the screens, numbered as their handleKey answers (1 the
 * menus, 2 the match), and shows the current one's frame some 23 times a second.
 */
public final class GameManager extends Canvas implements Runnable {
	public static GameInput[] canvases;
	public static ScoreSubmitForm scoreForm;
	private int current = 1;
	private Image frame;
	/** Set when the application ends: the frame loop stops. */
	volatile boolean stopped;

	public GameManager(Table_Tennis_N240_320 midlet) {
		setFullScreenMode(true);
		// Index 0 stays empty, so a screen's number is its index.
		canvases = new GameInput[] { null, new MenuScreen(midlet), new GameRenderer() };
		scoreForm = new ScoreSubmitForm(midlet);
		new Thread(this).start();
	}

	public void run() {
		while (!stopped) {
			// Uses the same lock as the key and pointer handlers, so a frame is never painted
			// while a key switches screens.
			synchronized (this) {
				frame = screen().paint();
			}
			repaint();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		// Null until the frame thread has painted once.
		if (frame != null) {
			g.drawImage(frame, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** The current screen, its assets loaded. */
	private GameInput screen() {
		// A screen is loaded lazily, on its first use after show released the one before.
		if (!canvases[current].isReady()) {
			canvases[current].loadAssets();
		}
		return canvases[current];
	}

	private void show(int next) {
		if (next != current) {
			// The old screen frees its assets before the switch. The new one loads at its next use
			// through screen().
			canvases[current].releaseAssets();
			current = next;
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// Keys with a game action (UP, FIRE ...) arrive as that action. Others, such as digits and
		// '*', arrive as their raw code.
		show(screen().handleKey(action != 0 ? action : keyCode));
	}

	protected synchronized void pointerDragged(int x, int y) {
		show(screen().handleDrag(x));
	}

	protected synchronized void pointerReleased(int x, int y) {
		screen().handleRelease(x);
	}
}
