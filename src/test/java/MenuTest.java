/*
 * Walks the menus with key presses, starting each test from the main menu, and reads the menu's
 * private fields by name to check cursors, pages and the chosen country. The states asserted are 0
 * for the main menu, 10 teams, 11 versus, 12 wins, 3 the submit question, 4 countries, 102
 * instructions and 106 about; screen 2 is the match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	@Before
	public void toMainMenu() throws InterruptedException {
		Phone.toMainMenu();
	}

	private static int cursor() {
		// The first element of selections holds the main menu's cursor.
		return ((int[]) Phone.get(Phone.menu(), "selections"))[0];
	}

	@Test
	public void mainMenuWrapsAndSelects() {
		Phone.press(Phone.UP);
		// The main menu has entries 0 to 5, so UP from 0 wraps to Exit at 5.
		assertEquals("UP from the first entry wraps to Exit", 5, cursor());
		Phone.press(Phone.DOWN);
		assertEquals(0, cursor());
		Phone.press(Phone.FIRE);
		assertEquals("Start Game shows the team screen", 10, Phone.menuState());
	}

	@Test
	public void instructionsHaveThreePages() {
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(102, Phone.menuState());
		// Three DOWNs from page 0 stop at the last page, 2, without wrapping.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals("three pages", 2, Phone.get(Phone.menu(), "pageIndex"));
		Phone.press(Phone.UP);
		assertEquals(1, Phone.get(Phone.menu(), "pageIndex"));
		// Leaving the instructions rewinds the page to 0 for the next visit.
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.menuState());
		assertEquals(0, Phone.get(Phone.menu(), "pageIndex"));
	}

	@Test
	public void aboutReturnsToTheMenu() {
		// Two UPs from Start Game go 5 then 4, which is About.
		Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(106, Phone.menuState());
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.menuState());
	}

	@Test
	public void soundEntryFlipsInBothMenus() {
		// items[0] holds the main menu's labels and items[1] the in-game menu's; each sound label
		// names what choosing it will do, so it reads OFF while sound is on.
		String[][] items = (String[][]) Phone.get(Phone.menu(), "menuItems");
		assertTrue("sound is on at the start", GameRenderer.soundOn);
		assertEquals("Sound OFF", items[0][2]);
		// Entry 2 of the main menu flips the sound.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertFalse(GameRenderer.soundOn);
		assertEquals("sound ON", items[0][2]);
		assertEquals("the in-game menu's sound entry is its second", "sound ON", items[1][1]);
		assertEquals("Main Menu", items[1][2]);
		Phone.press(Phone.FIRE);
		assertTrue(GameRenderer.soundOn);
		assertEquals("sound OFF", items[1][1]);
	}

	@Test
	public void teamScreenThenVersusThenMatch() {
		// The flags are numbered row by row, four to a row: RIGHT then DOWN from 0 gives 1 + 4 =
		// 5. DOWN on the bottom row keeps 5, then LEFT and UP give 4 and 0.
		Phone.press(Phone.FIRE, Phone.RIGHT, Phone.DOWN);
		assertEquals("arrows move over the 4 by 2 flags", 5, MenuScreen.selectedTeam);
		Phone.press(Phone.DOWN, Phone.LEFT, Phone.UP);
		assertEquals(0, MenuScreen.selectedTeam);
		// Two RIGHTs pick team 2, which the opponent pool then leaves out.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals(11, Phone.menuState());
		assertNotEquals(2, MenuScreen.opponentTeam);
		assertArrayEquals("the pool holds every team but the player's", new int[] { 0, 1, 3, 4, 5, 6, 7 },
				MenuScreen.opponentPool);
		Phone.press(Phone.FIRE);
		assertEquals("select starts the match", 2, Phone.screen());
		assertEquals(0, GameState.message);
		// 1270 is the near end, where the match's first serve, the player's, waits.
		assertEquals("the player's serve waits at the near end", 1270, GameRenderer.gameState.ball.getY());
	}

	@Test
	public void winsThenSubmitScreen() {
		// setState jumps to the wins screen without playing a match.
		Phone.menu().setState(12);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.menuState());
		Phone.press('#');
		assertEquals("No returns to the main menu", 0, Phone.menuState());
		Phone.menu().setState(12);
		Table_Tennis_N240_320.totalWins = 2;
		// With 2 wins stored, Yes carries that count into the submission, which getScoreCount(0)
		// reads back.
		Phone.press(Phone.FIRE, '*');
		assertEquals("Yes opens the country screen", 4, Phone.menuState());
		assertEquals("the wins go with the submission", 2, Phone.menu().getScoreCount(0));
	}

	@Test
	public void countryScreenThenNameForm() throws InterruptedException {
		Phone.menu().setState(4);
		// Columns are the 26 letters, 0 to 25, and wrap both ways; rows are the 10 countries of a
		// letter, 0 to 9.
		Phone.press(Phone.LEFT);
		assertEquals("LEFT wraps to z", 25, Phone.get(Phone.menu(), "countryColumn"));
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(1, Phone.get(Phone.menu(), "countryColumn"));
		Phone.press(Phone.UP);
		assertEquals("UP wraps to the last country", 9, Phone.get(Phone.menu(), "countryRow"));
		// From row 9, three DOWNs wrap to 0 and end on 2, and column 1 with row 2 gives Belgium.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(2, Phone.get(Phone.menu(), "countryRow"));
		Phone.press(Phone.FIRE);
		assertEquals("Belgium", Table_Tennis_N240_320.country);
		Phone.waitUntil(() -> Phone.shown() instanceof ScoreSubmitForm);
		ScoreSubmitForm form = (ScoreSubmitForm) Phone.shown();
		assertSame(Phone.get(Phone.menu(), "submitForm"), form);

		((TextField) form.get(0)).setString("");
		// An empty name brings up an Alert, and Cancel then returns to the canvas at the main
		// menu.
		form.commandAction((Command) Phone.get(form, "okCommand"), form);
		Phone.waitUntil(() -> Phone.shown() instanceof Alert);
		assertTrue("an empty name gives the error alert", Phone.shown() instanceof Alert);

		form.commandAction((Command) Phone.get(form, "cancelCommand"), form);
		Phone.waitUntil(() -> Phone.shown() == Phone.midlet.mainScreen);
		assertSame(Phone.midlet.mainScreen, Phone.shown());
		assertEquals(0, Phone.menuState());
	}
}
