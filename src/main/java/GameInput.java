import javax.microedition.lcdui.Image;

/**
 * A screen that GameManager shows: it loads its assets when it becomes current, paints 240x320
 * frames and answers each key with the number of the screen to show next.
 */
public interface GameInput {
	void loadAssets();

	void releaseAssets();

	/**
	 * The whole frame, which GameManager draws at 0,0.
	 */
	Image paint();

	boolean isReady();

	int handleKey(int key);

	/**
	 * Like handleKey, this answers the number of the screen to show next.
	 */
	int handleDrag(int mx);

	void handleRelease(int mx);

	void setState(int state);
}
