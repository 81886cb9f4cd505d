import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in the test JVM, its record store in a folder of its own, and
 * drives it through GameManager's key handling with the Swing phone's key codes.
 */
final class Phone {
	/**
	 * Negative codes are the Swing phone's keys; press also takes plain characters such as '*'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Table_Tennis_N240_320 midlet;

	static Table_Tennis_N240_320 start() throws Exception {
		// Only the first start in a JVM makes a temporary home; later starts keep it and the
		// records it holds.
		if (!System.getProperty("user.home").contains("phone-home")) {
			System.setProperty("user.home", Files.createTempDirectory("phone-home").toString());
		}
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "Table_Tennis_N240_320" });
		midlet = (Table_Tennis_N240_320) MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	/** Leaves a match for the menus and shows the main menu, its cursor on Start Game. */
	static void toMainMenu() throws InterruptedException {
		// Only the match screen needs '*' to return to the menus.
		if (screen() == 2) {
			press('*');
		}
		waitUntil(() -> menu().isReady());
		// State and first selection are reset, so the cursor is on Start Game whatever an earlier
		// test left.
		menu().setState(0);
		((int[]) get(menu(), "selections"))[0] = 0;
		Display.getDisplay(midlet).setCurrent(midlet.mainScreen);
	}

	static void press(int... keys) {
		for (int key : keys) {
			midlet.mainScreen.keyPressed(key);
		}
	}

	static MenuScreen menu() {
		return (MenuScreen) GameManager.canvases[1];
	}

	static int menuState() {
		return (Integer) get(menu(), "state");
	}

	/** The number of the screen GameManager shows: 1 the menus, 2 the match. */
	static int screen() {
		return (Integer) get(midlet.mainScreen, "current");
	}

	static Displayable shown() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** From the main menu, with its cursor on Start Game: the first team, then the match. */
	static GameState startMatch() {
		press(FIRE, FIRE, FIRE);
		return GameRenderer.gameState;
	}

	/** Pauses the match thread, so that the test steps the match itself. */
	static GameState pause() throws InterruptedException {
		GameState.paused = true;
		// Gives the match thread time to see the flag before the test ticks.
		Thread.sleep(60);
		return GameRenderer.gameState;
	}

	/** Steps the paused match until the message changes from what it is, at most a minute of play. */
	static void stepUntilMessageChanges(GameState game) {
		int message = GameState.message;
		// 3000 ticks make the minute, so 50 ticks a second; ends quietly if the message never
		// changes.
		for (int i = 0; i < 3000 && GameState.message == message; i++) {
			game.tick();
		}
	}

	static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 500 × 20 ms = 10 s, and no failure on timeout, so callers check the condition
		// themselves.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}

	static Object get(Object owner, String name) {
		try {
			// Only fields declared on the runtime class itself are found; an inherited one gives
			// an AssertionError.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
