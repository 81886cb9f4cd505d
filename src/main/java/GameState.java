import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The match against the computer, played on its own thread a step every 20 ms. Positions are the
 * millimetres that Ball uses: the player's end is positive y, the opponent's negative.
 */
public final class GameState implements Runnable {
	public static int message;
	public static boolean stopRequested;
	public static boolean paused;
	public static Random random = new Random();
	/**
	 * playHit skips a null player.
	 */
	static Player hitSound;
	private static final int NEAR_Y = 1600;
	private static final int FAR_Y = -1600;
	/** How far from a bat's centre across the table it still reaches the ball. */
	private static final int REACH = 150;
	/** The most the opponent's bat moves in a step. */
	private static final int OPPONENT_SPEED = 12;
	/** Steps a point's message shows before the next serve, and the opponent waits to serve. */
	private static final int MESSAGE_STEPS = 75;
	private static final int SERVE_STEPS = 50;
	public Ball ball = new Ball();
	public Bat nearBat = new Bat();
	public Bat farBat = new Bat();
	public int playerScore;
	public int opponentScore;
	private boolean playerServes;
	/** The server has not hit yet. */
	private boolean serving;
	/** Steps since the serve was set, or since the point's message showed. */
	private int steps;
	/** FIRE: the player serves, or the next return is hit hard. */
	private boolean power;
	/** Keys 1 and 3: the spin of the player's next return. */
	private int spin;
	/** How far the opponent misjudges the ball's x this point. */
	private int misjudge;

	public GameState() {
		hitSound = GameUtils.loadPlayer("/sound/hit.wav");
	}

	public void reset() {
		playerScore = 0;
		opponentScore = 0;
		message = 0;
		paused = false;
		stopRequested = false;
		nextServe();
	}

	/** Sets the bats at their ends and the ball for the next serve, which passes every two points. */
	private void nextServe() {
		// The serve passes every two points. At 3-2, 5 / 2 = 2 is even, so the player serves.
		playerServes = (playerScore + opponentScore) / 2 % 2 == 0;
		nearBat.x = 0;
		nearBat.y = NEAR_Y;
		farBat.x = 0;
		farBat.y = FAR_Y;
		ball.serve(playerServes);
		serving = true;
		power = false;
		spin = 0;
		steps = 0;
		// Uniform in -120..120 and fixed for the whole point.
		misjudge = random.nextInt(241) - 120;
	}

	public void run() {
		while (!stopRequested) {
			// While paused the thread keeps polling every 20 ms but the match stands still.
			if (!paused) {
				tick();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One step of the match: the rally while no message shows, else the wait that ends the point. */
	void tick() {
		steps++;
		if (message == 0) {
			step();
		} else if (message != 4 && message != 5 && steps > MESSAGE_STEPS) {
			endPoint();
		}
	}

	private void step() {
		// The opponent follows the ball's x offset by misjudge, moving at most 12 a step.
		farBat.x += clamp(ball.getX() + misjudge - farBat.x, -OPPONENT_SPEED, OPPONENT_SPEED);
		if (serving) {
			if (playerServes) {
				// Until the player serves, the ball rides across with the near bat.
				ball.setX(nearBat.x);
				if (power) {
					serve(1, 0, spin);
					power = false;
					spin = 0;
				}
			} else if (steps > SERVE_STEPS) {
				// The opponent waits 50 steps (1 s at 20 ms), then serves toward a random x in
				// -500..500.
				serve(-1, random.nextInt(1001) - 500, 0);
			}
		} else if (reaches(nearBat, -1)) {
			// Where the ball meets the bat aims the return across the table.
			hit((ball.getX() - nearBat.x) * 4, power ? -1100 : -900, power ? 36 : 26, spin, 200);
			// Power and spin last for one return only.
			power = false;
			spin = 0;
		} else if (reaches(farBat, 1)) {
			// The opponent aims at x -700..700 and y 400..1450, with speed 22..28 and net
			// clearance 120..319.
			hit(random.nextInt(1401) - 700, 400 + random.nextInt(1051), 22 + random.nextInt(7), 0,
					120 + random.nextInt(200));
		}
		ball.update();
		// Restarts the count, so the message's 75 steps run from the outcome.
		if (ball.getOutcome() != 0) {
			steps = 0;
		}
	}

	/**
	 * A serve, hit down so that it bounces on the server's side first: sign is 1 for the player's,
	 * -1 for the opponent's. It flies some 100 time units, so it reaches toX with vx a third of the
	 * way there.
	 */
	private void serve(int sign, int toX, int spinning) {
		serving = false;
		// A serve must bounce twice before reaches lets a bat take it.
		ball.setCountdown(2);
		ball.reset(ball.getX(), -ball.getY(), ball.getHeight(), (toX - ball.getX()) / 3, sign * 25, -8, spinning);
		playHit();
	}

	/** The ball comes toward the bat, has bounced on its side, and is at its y, within reach. */
	private boolean reaches(Bat bat, int direction) {
		// behind counts from the bat's y in the sense of direction. For example, the near bat at
		// 1600 takes a ball at y 1600..1899.
		int behind = (bat.y - ball.getY()) * direction;
		return ball.getDirection() == direction && ball.getCountdown() == 0 && behind >= 0 && behind < 300
				&& Math.abs(ball.getX() - bat.x) < REACH && ball.getHeight() > -150 && ball.getHeight() < 700;
	}

	/**
	 * Returns the ball toward (toX, toY), at the given speed along the table or slower, so that it
	 * passes the net at least clearance high.
	 */
	private void hit(int toX, int toY, int speed, int spinning, int clearance) {
		int x = ball.getX();
		int y = ball.getY();
		int h = ball.getHeight();
		int t;
		int vg;
		// Speed drops one at a time until the arc clears the net. At 10 it stops whether or not
		// the arc clears.
		for (;; speed--) {
			// t is the steps to cover the y distance. For example, 2600 at speed 26 gives t = 100.
			t = Math.abs(toY - y) / speed;
			// vg brings the ball from h down to 0 at step t under a fall of 25/256 per step
			// squared. For example, t 100 and h 150 give (976 - 150) / 100 = 8.
			vg = (25 * t * t / 256 - h) / t;
			// net is the steps until the ball reaches y 0, where the same arc is tested against
			// clearance.
			int net = Math.abs(y) / speed;
			if (speed <= 10 || h + vg * net - 25 * net * net / 256 >= clearance) {
				break;
			}
		}
		// A return must bounce once before it can be hit back.
		ball.setCountdown(1);
		ball.reset(x, -y, h, (toX - x) * 32 / t, toY < y ? speed : -speed, vg, spinning);
		playHit();
	}

	private static void playHit() {
		// Rewinds so each hit sounds from the start, even if the last one is still playing.
		if (GameRenderer.soundOn && hitSound != null) {
			try {
				hitSound.setMediaTime(0);
				hitSound.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/** The point goes to the side the ball's outcome names; at 11 with a lead of 2 the match ends. */
	private void endPoint() {
		if (ball.getOutcome() > 0) {
			playerScore++;
		} else {
			opponentScore++;
		}
		// For example, 11-9 ends the match, while 11-10 and 12-11 go on.
		if (Math.max(playerScore, opponentScore) >= 11 && Math.abs(playerScore - opponentScore) >= 2) {
			message = playerScore > opponentScore ? 4 : 5;
		} else {
			nextServe();
			message = 0;
		}
	}

	public void handleKey(int key) {
		switch (key) {
		case Canvas.UP:
			// y stays in 700..2600 and x in -1000..1000, at 100 a key press.
			nearBat.y = clamp(nearBat.y - 100, 700, 2600);
			break;
		case Canvas.DOWN:
			nearBat.y = clamp(nearBat.y + 100, 700, 2600);
			break;
		case Canvas.LEFT:
			nearBat.x = clamp(nearBat.x - 100, -1000, 1000);
			break;
		case Canvas.RIGHT:
			nearBat.x = clamp(nearBat.x + 100, -1000, 1000);
			break;
		case Canvas.FIRE:
			power = true;
			break;
		case Canvas.GAME_A:
			spin = 6;
			break;
		case Canvas.GAME_B:
			spin = -6;
			break;
		}
	}

	/** Moves the near bat to the pointer's screen x, as GameRenderer draws it at the bat's depth. */
	public void handleDrag(int mx) {
		// The same depth GameRenderer draws with, so the bat lands under the pointer.
		int depth = 89 + (GameRenderer.perspectiveScale(nearBat.y) * 3 >> 7);
		// This inverts screen x = 120 + (x * depth * 15 >> 14). For example, with depth 100 and mx
		// 40, (-80 << 14) / 1500 = -873.
		nearBat.x = clamp((mx - 120 << 14) / (depth * 15), -1000, 1000);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
