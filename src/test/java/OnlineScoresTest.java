/*
 * Checks the Global Scorecard and online score submission against a score server run as a separate
 * Java process on a free local port. Setting that port as the HTTP proxy sends every request to
 * it, whatever host the URL names. A new server starts before each test and is stopped after it.
 * One test swaps in an in-process HttpServer that holds back its reply. Score lines read as rank,
 * name and wins, and both a failed fetch and a failed submission followed by a retry are checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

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
		// Binding port 0 finds a free port, which is released at once for the server to take.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/HighscoreServer.java", "" + port).redirectErrorStream(true).start();
		serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// readLine blocks until the server prints its first line, and the socket then confirms
		// that it accepts connections.
		serverOutput.readLine();
		new Socket("127.0.0.1", port).close();
		// From here every HTTP request in this JVM goes through the server as its proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	@After
	public void stopServer() throws InterruptedException {
		// Waiting for the process to end frees the port and the process before the next test
		// launches its own.
		server.destroy();
		server.waitFor();
	}

	private static String[] scoreLines() {
		return (String[]) Phone.get(Phone.menu(), "scoreLines");
	}

	@Test
	public void globalScorecardListsTheKeptScores() throws Exception {
		// Two scores are sent straight through the proxy before the menu fetches the list.
		new URL("http://www.highscores.example/backend/scoresubmission.asp?name=Ann_Lee&score=3&country=Chile").openStream().close();
		new URL("http://www.highscores.example/backend/scoresubmission.asp?name=Bo&score=5&country=Peru").openStream().close();
		// Three DOWNs from Start Game reach the Global Scorecard, state 105.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(105, Phone.menuState());
		String[] before = scoreLines();
		// Going back before the fetch keeps the very same lines array.
		Phone.press('#');
		assertEquals("Back leaves before fetching", 0, Phone.menuState());
		assertSame(before, scoreLines());

		// Select and '*' fetch the list, ranked by score with 5 before 3, and the unused third
		// slot stays null.
		Phone.press(Phone.FIRE, '*');
		assertEquals(2, Phone.menuState());
		assertEquals("1 Bo 5", scoreLines()[0]);
		assertEquals("2 Ann_Lee 3", scoreLines()[1]);
		assertNull(scoreLines()[2]);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(1, Phone.get(Phone.menu(), "pageIndex"));
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.menuState());

		// With the server stopped the fetch fails: the lines become null and a two-line message is
		// shown instead.
		stopServer();
		Phone.press(Phone.FIRE, '*');
		assertNull(scoreLines());
		assertArrayEquals(new String[] { "Couldn't retrieve", "data from the server." },
				(String[]) Phone.get(Phone.menu(), "messageLines"));
	}

	/**
	 * From the wins screen: Yes, the letter U and United Kingdom, then name and email, and OK. A
	 * successful submission leaves the form empty, so the fields are reached by name.
	 */
	private ScoreSubmitForm submit() throws InterruptedException {
		Phone.menu().setState(12);
		// After '*' opens the country screen, RIGHT and a run of LEFTs bring the column to 20, the
		// letter U, wherever it started.
		Phone.press(Phone.FIRE, '*', Phone.RIGHT);
		while ((Integer) Phone.get(Phone.menu(), "countryColumn") != 20) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitUntil(() -> Phone.shown() instanceof ScoreSubmitForm);
		ScoreSubmitForm form = (ScoreSubmitForm) Phone.shown();
		((TextField) Phone.get(form, "nameField")).setString("Ann Lee");
		((TextField) Phone.get(form, "emailField")).setString("ann@example.org");
		form.commandAction((Command) Phone.get(form, "okCommand"), form);
		return form;
	}

	@Test
	public void onlineSubmissionIsKeptAndListed() throws Exception {
		Table_Tennis_N240_320.totalWins = 4;
		// The server is stopped first, so OK ends in Connection Failed, yet the record is still
		// saved on the phone.
		stopServer();
		ScoreSubmitForm form = submit();
		Phone.waitUntil(() -> lastText(form).equals("Connection Failed\n"));
		assertEquals("Connection Failed\n", lastText(form));
		waitForSubmission();
		ScoreSubmitForm.loadScore();
		assertEquals("saved on the phone all the same", "4%Ann Lee&ann@example.org$United Kingdom+", ScoreSubmitForm.scoreData);

		// A new server on a new port takes the retry, and its output line shows the spaces in the
		// name and country sent as underscores.
		launchServer();
		form.commandAction((Command) Phone.get(form, "okCommand"), form);
		assertEquals("OK again sends it", "kept Ann_Lee 4 United_Kingdom", serverOutput.readLine());
		Phone.waitUntil(() -> Phone.shown() == Phone.midlet.mainScreen);
		assertSame(Phone.midlet.mainScreen, Phone.shown());
		waitForSubmission();
		// After a successful submission the form's connection is closed, so asking it for a
		// response code throws.
		assertThrows("the connection is closed", IOException.class, () -> form.connection.getResponseCode());

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, '*');
		assertEquals("the next Global Scorecard shows it", "1 Ann_Lee 4", scoreLines()[0]);
	}

	private static String lastText(ScoreSubmitForm form) {
		// The form's last item holds its current status text, and an empty form reads as "".
		return form.size() == 0 ? "" : ((StringItem) form.get(form.size() - 1)).getText();
	}

	/** Waits until no thread runs the form's submission. */
	private static void waitForSubmission() throws InterruptedException {
		// Looks through every thread's stack for a frame of ScoreSubmitForm or of any class whose
		// name starts with it.
		Phone.waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith("ScoreSubmitForm")));
	}

	/** A server that answers a submission only once let go, and sends the list in two parts. */
	private static HttpServer slowServer(CountDownLatch letGo) throws IOException {
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			// The list's lines are separated by ~~. The first 8 bytes, "1 Bo 5~~", go alone and
			// the rest follow 200 ms later, so a reader that stops after the first part gets only
			// the first line.
			byte[] body = "1 Bo 5~~2 Ann_Lee 3".getBytes();
			try {
				if (exchange.getRequestURI().getPath().endsWith("scoresubmission.asp")) {
					// Only submissions wait for the latch, for up to 5 seconds; the scores list is
					// answered at once.
					letGo.await(5, TimeUnit.SECONDS);
				}
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body, 0, 8);
				exchange.getResponseBody().flush();
				Thread.sleep(200);
				exchange.getResponseBody().write(body, 8, body.length - 8);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.close();
		});
		slow.start();
		// Points the proxy port at this server in place of the one launchServer set.
		System.setProperty("http.proxyPort", "" + slow.getAddress().getPort());
		return slow;
	}

	@Test
	public void aSlowServerFreezesNoFormAndItsListIsReadWhole() throws Exception {
		CountDownLatch letGo = new CountDownLatch(1);
		HttpServer slow = slowServer(letGo);
		try {
			ScoreSubmitForm form = submit();
			String wait = "Please wait while retrieving online scores...";
			// The wait text appearing while the reply is held back shows that the form still
			// updates during the request.
			Phone.waitUntil(() -> lastText(form).equals(wait));
			assertEquals("the form shows the wait while the server has not answered", wait, lastText(form));
			// Releasing the latch lets the reply through, after which the canvas is shown again.
			letGo.countDown();
			Phone.waitUntil(() -> Phone.shown() == Phone.midlet.mainScreen);
			waitForSubmission();

			Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, '*');
			assertEquals("1 Bo 5", scoreLines()[0]);
			assertEquals("a list sent in two parts is read whole", "2 Ann_Lee 3", scoreLines()[1]);
		} finally {
			// Stopping in finally frees the server's port even when an assertion fails.
			slow.stop(0);
		}
	}
}
