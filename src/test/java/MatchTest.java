/*
 * Plays a match through the phone's keys and by calling GameState.tick directly. Before each test
 * the phone returns to the main menu, GameState.random is seeded so the opponent's serves and
 * returns repeat from run to run, and a fresh match starts. Tests that tick the match themselves
 * pause it first, so its own thread does not step it at the same time. pointFor and finishPoint
 * end a point without a rally by having Ball set an outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
	private GameState game;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	@Before
	public void startMatch() throws InterruptedException {
		Phone.toMainMenu();
		GameState.random = new Random(7);
		GameRenderer.soundOn = true;
		game = Phone.startMatch();
	}

	/** Ends the point the ball has set, as the match does once its message has shown. */
	private void finishPoint() {
		assertTrue(game.ball.getOutcome() != 0);
		Phone.stepUntilMessageChanges(game);
	}

	/** A point for one side, through Ball's rule that a ball hit before it bounces loses. */
	private void pointFor(boolean player) {
		game.ball.serve(true);
		game.ball.setCountdown(1);
		game.ball.setCountdown(1);
		// The number of setCountdown calls decides which side the outcome favours: two give the
		// point to the player, three to the opponent.
		if (!player) {
			game.ball.setCountdown(1);
		}
		finishPoint();
	}

	@Test
	public void nearBatMovesWithArrowsAndDrag() {
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.UP);
		// From x 0 and y 1600, RIGHT, RIGHT, LEFT leave x at 100 and UP lowers y to 1500, each
		// press moving 100 within GameState's clamps.
		assertEquals(100, game.nearBat.getX());
		assertEquals(1500, game.nearBat.getY());
		Phone.press(Phone.DOWN);
		assertEquals(1600, game.nearBat.getY());
		Phone.midlet.mainScreen.pointerDragged(40, 200);
		// Inverts handleDrag: it recomputes the depth GameRenderer uses at the bat's y, maps the
		// bat's x back to a screen x around the centre 120, and allows one pixel for the integer
		// shifts.
		int depth = 89 + (GameRenderer.perspectiveScale(game.nearBat.getY()) * 3 >> 7);
		int drawnAt = 120 + (int) ((long) game.nearBat.getX() * depth * 15L >> 14);
		assertTrue("the bat is drawn under the pointer, not at " + drawnAt, Math.abs(drawnAt - 40) <= 1);
	}

	@Test
	public void playerServesAndTheBallIsHitAndReturned() throws InterruptedException {
		Phone.press(Phone.FIRE);
		// Direction 1 is the ball heading to the opponent and -1 heading to the player, as
		// GameState.reaches compares it.
		Phone.waitUntil(() -> game.ball.getDirection() == 1);
		// GameState.serve sets a countdown of 2 and hit sets 1, so the value tells a serve from a
		// return.
		assertEquals("a serve bounces twice", 2, game.ball.getCountdown());
		Phone.waitUntil(() -> game.ball.getDirection() == -1 || GameState.message != 0);
		assertEquals("the opponent returns the serve", 0, GameState.message);
		// The test expects this key to give the next return a spin of 6, the GAME_A case of
		// GameState.handleKey.
		Phone.press('1');
		// Follows the ball with the arrows until the player returns it or a message ends the
		// point; the dead zone of 50 keeps a bat that moves 100 per press from swinging past the
		// ball, and stays inside REACH of 150.
		while (GameState.message == 0 && game.ball.getDirection() == -1) {
			int dx = game.ball.getX() - game.nearBat.getX();
			if (Math.abs(dx) > 50) {
				Phone.press(dx > 0 ? Phone.RIGHT : Phone.LEFT);
			}
			Thread.sleep(20);
		}
		assertEquals("the player returns the ball", 1, game.ball.getDirection());
		assertEquals(1, game.ball.getCountdown());
		assertEquals("key 1 put spin on it", 6, game.ball.getSpin());
	}

	/**
	 * Lets the side whose turn it is serve, sends that serve from the server's end along (vy, vg)
	 * instead, and steps the paused match to the point's end.
	 */
	private void serve(int vy, int vg, int message) {
		// The server's end is read before FIRE because the replaced serve starts from its mirror,
		// -end, just as GameState passes -y to Ball.reset.
		int end = game.ball.getY();
		// For the player FIRE serves at once; for the opponent the ticks run until its serve after
		// SERVE_STEPS, and a nonzero countdown marks either serve.
		Phone.press(Phone.FIRE);
		while (game.ball.getCountdown() == 0) {
			game.tick();
		}
		// The real serve is replaced by one from x 0 and height 150 with the given vy and vg, so
		// each case below depends on those two numbers alone.
		game.ball.reset(0, -end, 150, 0, vy, vg, 0);
		Phone.stepUntilMessageChanges(game);
		assertEquals(message, GameState.message);
		finishPoint();
	}

	@Test
	public void pointsEndWithTheirMessages() throws InterruptedException {
		// The serve passes every two points: the player serves at 0 and 1 points played, the
		// opponent at 2 and 3, and the player again at 4, hence the signs of vy below.
		Phone.pause();
		serve(40, 10, 1);
		assertEquals("out: the player's serve beyond the far end", 1, game.opponentScore);
		serve(25, -3, 6);
		assertEquals("net", 2, game.opponentScore);
		serve(-5, -8, 7);
		assertEquals("fault: the opponent's serve bounces twice on its side", 1, game.playerScore);
		serve(-16, -8, 2);
		assertEquals("double bounce on the player's side", 3, game.opponentScore);
		// The opponent's bat is moved to the edge, so a ball at x 0 lies far outside its REACH of
		// 150.
		game.farBat.x = 1000;
		serve(25, -8, 2);
		assertEquals("missed: the opponent far from a good serve", 2, game.playerScore);
	}

	@Test
	public void pointsServesAndTheEndOfAMatch() throws InterruptedException {
		Phone.pause();
		// After each point the ball's y shows whose serve waits: 1270 at the player's end, -1270
		// at the opponent's. Totals of 1, 2, 3 and 4 points give player, opponent, opponent and
		// player.
		List<Integer> servers = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			pointFor(i % 2 == 0);
			servers.add(game.ball.getY());
		}
		assertEquals("the sign of the outcome names the side", 2, game.playerScore);
		assertEquals(2, game.opponentScore);
		assertEquals("the serve passes every two points", Arrays.asList(1270, -1270, -1270, 1270), servers);

		// From 10 all the match needs a lead of 2: 11-10, 11-11 and 11-12 go on, and 11-13 ends it
		// with message 5.
		game.playerScore = 10;
		game.opponentScore = 10;
		pointFor(true);
		assertEquals("11-10 goes on", 0, GameState.message);
		pointFor(false);
		pointFor(false);
		assertEquals(0, GameState.message);
		pointFor(false);
		assertEquals("11-13 ends it for the opponent", 5, GameState.message);
		// tick never calls endPoint while the message is 4 or 5, so the end holds whatever time
		// passes.
		Thread.sleep(100);
		assertEquals("the end stays", 5, GameState.message);
	}

	@Test
	public void pausesAndTheInGameMenu() throws InterruptedException {
		// '#' pauses and the right soft key resumes; the ball's time standing still for 100 ms
		// shows that tick has stopped running.
		Phone.press('#');
		assertTrue(GameState.paused);
		int time = game.ball.getTime();
		Thread.sleep(100);
		assertEquals("the match stands still", time, game.ball.getTime());
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(GameState.paused);

		// The left soft key opens the in-game menu, state 1 on screen 1, and the match stays
		// paused until Continue is chosen.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(1, Phone.screen());
		assertEquals(1, Phone.menuState());
		assertTrue(GameState.paused);
		Phone.press(Phone.FIRE);
		assertEquals("Continue", 2, Phone.screen());
		assertFalse(GameState.paused);
		Phone.waitUntil(() -> game.ball.getTime() != time);

		// '*' also opens the in-game menu, where the third entry leads to the main menu.
		Phone.press('*', Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("Main Menu", 0, Phone.menuState());
	}

	@Test
	public void soundOffSilencesTheHits() throws InterruptedException {
		int[] starts = new int[1];
		// A proxy Player counts the calls to start; every other method returns null, or 0 where it
		// returns a long, as setMediaTime does.
		GameState.hitSound = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				(proxy, method, args) -> {
					starts[0] += method.getName().equals("start") ? 1 : 0;
					return method.getReturnType() == long.class ? (Object) 0L : null;
				});
		// In the in-game menu the second entry turns the sound off, UP and FIRE continue, and the
		// last FIRE serves.
		Phone.press('*', Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.FIRE);
		Phone.waitUntil(() -> game.ball.getDirection() == 1);
		assertEquals("no sound for the serve", 0, starts[0]);
		// The same steps turn the sound back on before the opponent's return, so only that hit is
		// counted.
		Phone.press('*', Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
		Phone.waitUntil(() -> game.ball.getDirection() == -1);
		assertEquals("the opponent's return sounds", 1, starts[0]);
	}

	@Test
	public void wonMatchesBringTheNextRoundsThenTheWins() throws InterruptedException {
		// Three won matches take the rounds from 0 to 2, and each win raises the 4 stored wins by
		// one and saves them as the record's leading count before %.
		Table_Tennis_N240_320.totalWins = 4;
		List<Integer> met = new ArrayList<>();
		for (int round = 0; round < 3; round++) {
			assertEquals(round, MenuScreen.roundIndex);
			met.add(MenuScreen.opponentTeam);
			Phone.pause();
			game.playerScore = 10;
			pointFor(true);
			assertEquals(4, GameState.message);
			Phone.press(Phone.FIRE);
			assertEquals("the win counts", 5 + round, Table_Tennis_N240_320.totalWins);
			ScoreSubmitForm.loadScore();
			assertTrue("and is saved", ScoreSubmitForm.scoreData.startsWith((5 + round) + "%"));
			if (round < 2) {
				assertEquals("the versus screen", 11, Phone.menuState());
				// After rounds 0 and 1 the remaining pool must hold no team already met.
				for (int team : MenuScreen.opponentPool) {
					assertFalse("the next opponent is drawn from those not yet met", met.contains(team));
				}
				Phone.press(Phone.FIRE);
			}
		}
		assertEquals("after the final, the wins screen", 12, Phone.menuState());
	}

	@Test
	public void lostMatchBringsTheWins() throws InterruptedException {
		// A loss goes straight to the wins screen, state 12, and leaves the single stored win
		// unchanged.
		Table_Tennis_N240_320.totalWins = 1;
		Phone.pause();
		game.opponentScore = 10;
		pointFor(false);
		assertEquals(5, GameState.message);
		Phone.press(Phone.FIRE);
		assertEquals(12, Phone.menuState());
		assertEquals(1, Table_Tennis_N240_320.totalWins);
	}
}
