/*
 * Starts the game. The first startApp reads the saved record into the static player fields, then
 * builds the GameManager canvas; every call to startApp shows that canvas. destroyApp raises the
 * stop flags of the frame loop and the match loop before the MIDlet ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Table_Tennis_N240_320 extends MIDlet {
	public static String playerName = "";
	public static String playerEmail = "";
	public static String country = "";
	public static int totalWins;
	public GameManager mainScreen;

	protected void startApp() {
		if (mainScreen == null) {
			// The saved record reads "wins%name&email$country+", as ScoreSubmitForm.saveScore writes it.
			ScoreSubmitForm.loadScore();
			String data = ScoreSubmitForm.scoreData;
			// Each field sits between two markers; for example "3%A&b$C+" gives 3 wins, name A,
			// email b and country C.
			totalWins = Integer.parseInt(data.substring(0, data.indexOf('%')));
			playerName = data.substring(data.indexOf('%') + 1, data.indexOf('&'));
			playerEmail = data.substring(data.indexOf('&') + 1, data.indexOf('$'));
			country = data.substring(data.indexOf('$') + 1, data.indexOf('+'));
			GameRenderer.soundOn = true;
			mainScreen = new GameManager(this);
		}
		Display.getDisplay(this).setCurrent(mainScreen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		mainScreen.stopped = true;
		GameState.stopRequested = true;
		notifyDestroyed();
	}
}
