/*
 * Checks that Exit ends the game both from the main menu and from the in-game menu. It also checks
 * that the record saved before the first exit fills the static player fields and the name form at
 * the next start. The fields are cleared between the two starts, so the values asserted afterwards
 * can only come from that record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitFromBothMenusAndTheSavedRecordAtTheNextStart() throws Exception {
		Table_Tennis_N240_320 first = Phone.start();
		Table_Tennis_N240_320.playerName = "Ann Lee";
		Table_Tennis_N240_320.playerEmail = "ann@example.org";
		Table_Tennis_N240_320.country = "Chile";
		// The record is saved with three wins, which the second start must read back into
		// totalWins.
		GameManager.scoreForm.configure(false, 3);
		GameManager.scoreForm.saveScore();
		Phone.press(Phone.UP, Phone.FIRE);
		assertNotSame("Exit in the main menu ends the game", first, MIDletBridge.getCurrentMIDlet());

		Table_Tennis_N240_320.playerName = "";
		Table_Tennis_N240_320.playerEmail = "";
		Table_Tennis_N240_320.country = "";
		Table_Tennis_N240_320.totalWins = 0;
		Table_Tennis_N240_320 second = Phone.start();
		assertEquals(3, Table_Tennis_N240_320.totalWins);
		assertEquals("Ann Lee", Table_Tennis_N240_320.playerName);
		assertEquals("ann@example.org", Table_Tennis_N240_320.playerEmail);
		assertEquals("Chile", Table_Tennis_N240_320.country);
		ScoreSubmitForm form = (ScoreSubmitForm) Phone.get(Phone.menu(), "submitForm");
		assertEquals("the name form is filled", "Ann Lee", ((TextField) form.get(0)).getString());
		assertEquals("ann@example.org", ((TextField) form.get(1)).getString());

		Phone.startMatch();
		Phone.press('*', Phone.UP, Phone.FIRE);
		assertNotSame("Exit in the in-game menu ends the game", second, MIDletBridge.getCurrentMIDlet());
	}
}
