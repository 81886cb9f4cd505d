import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the scores server's stand-in on a port of its own and points the phone at it. */
public class OnlineScoresTest {
	private Process server;
	private BufferedReader serverOutput;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	@Before
	public void startServer() throws Exception {
		launchServer();
		Phone.toMainMenu();
	}

	private void launchServer() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/HighscoreServer.java", "" + port).redirectErrorStream(true).start();
		serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
		serverOutput.readLine();
		new Socket("127.0.0.1", port).close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	@After
	public void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	private static String[] scoreLines() {
		return (String[]) Phone.get(Phone.menu(), "scoreLines");
	}

	@Test
	public void globalScorecardListsTheKeptScores() throws Exception {
		new URL("http://www.highscores.example/backend/scoresubmission.asp?name=Ann_Lee&score=3&country=Chile").openStream().close();
		new URL("http://www.highscores.example/backend/scoresubmission.asp?name=Bo&score=5&country=Peru").openStream().close();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(105, Phone.menuState());
		String[] before = scoreLines();
		Phone.press('#');
		assertEquals("Back leaves before fetching", 0, Phone.menuState());
		assertSame(before, scoreLines());

		Phone.press(Phone.FIRE, '*');
		assertEquals(2, Phone.menuState());
		assertEquals("1 Bo 5", scoreLines()[0]);
		assertEquals("2 Ann_Lee 3", scoreLines()[1]);
		assertNull(scoreLines()[2]);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(1, Phone.get(Phone.menu(), "pageIndex"));
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.menuState());

		stopServer();
		Phone.press(Phone.FIRE, '*');
		assertNull(scoreLines());
		assertArrayEquals(new String[] { "Couldn't retrieve", "data from the server." },
				(String[]) Phone.get(Phone.menu(), "messageLines"));
	}

	/** From the wins screen: Yes, United Kingdom, then name and email, and OK. */
	private ScoreSubmitForm submit() throws InterruptedException {
		Phone.menu().setState(12);
		Phone.press(Phone.FIRE, '*', Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitUntil(() -> Phone.shown() instanceof ScoreSubmitForm);
		ScoreSubmitForm form = (ScoreSubmitForm) Phone.shown();
		((TextField) form.get(0)).setString("Ann Lee");
		((TextField) form.get(1)).setString("ann@example.org");
		form.commandAction((Command) Phone.get(form, "okCommand"), form);
		return form;
	}

	@Test
	public void onlineSubmissionIsKeptAndListed() throws Exception {
		Table_Tennis_N240_320.totalWins = 4;
		stopServer();
		ScoreSubmitForm form = submit();
		assertEquals("Connection Failed\n", ((StringItem) form.get(form.size() - 1)).getText());
		ScoreSubmitForm.loadScore();
		assertEquals("saved on the phone all the same", "4%Ann Lee&ann@example.org$United Kingdom+", ScoreSubmitForm.scoreData);

		launchServer();
		form.commandAction((Command) Phone.get(form, "okCommand"), form);
		assertEquals("OK again sends it", "kept Ann_Lee 4 United_Kingdom", serverOutput.readLine());
		Phone.waitUntil(() -> Phone.shown() == Phone.midlet.mainScreen);
		assertSame(Phone.midlet.mainScreen, Phone.shown());

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, '*');
		assertEquals("the next Global Scorecard shows it", "1 Ann_Lee 4", scoreLines()[0]);
	}
}
