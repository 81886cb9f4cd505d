/*
 * Draws one frame of the match view and routes key and drag input during play. The static
 * GameState is shared with the thread that startGame launches. paint reads the two bats and the
 * ball from it, projects them with perspectiveScale and layers sprites onto a new image.
 * loadAssets has to run before paint, because paint uses every image and the font directly;
 * releaseAssets drops them again. handleKey uses the static message code to choose whether keys go
 * to the rally or to the end-of-match handling.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer implements GameInput {
	private static Thread gameThread;
	public static GameState gameState;
	public static boolean soundOn;
	public static final String[] opponentNames = { "Wu Jing", "Matthaus Klaus", "Vito Simone", "Ken Watanabe", "Soon Pak Yee", "Jose Sanchez", "Alec Bishop", "George Smith" };
	/** Frame width and height of each bat sprite sheet */
	public static final int[][] sizeTable = { { 41, 33 }, { 44, 36 }, { 51, 40 }, { 54, 45 }, { 60, 50 }, { 63, 54 }, { 67, 62 }, { 31, 25 }, { 21, 19 } };
	private Image background;
	private Image shadow;
	private Image batShadow;
	private Image overlay;
	private Image netImage;
	private Image[] numberImages;
	private Image[] ballImages;
	private Image[] messageImages;
	private BatSprite[] nearBats;
	private BatSprite[] farBats;
	private BitmapFont font;
	private boolean loaded;

	public GameRenderer() {
		gameState = new GameState();
	}

	public final void loadAssets() {
		ballImages = new Image[6];
		messageImages = new Image[7];
		nearBats = new BatSprite[7];
		farBats = new BatSprite[2];
		numberImages = new Image[10];

		try {
			for (int i = 0; i < numberImages.length; i++) {
				numberImages[i] = Image.createImage("/graphics/nos/" + i + ".png");
			}
			for (int i = 0; i < ballImages.length; i++) {
				ballImages[i] = Image.createImage("/graphics/b" + (i + 1) + ".png");
			}
			for (int i = 0; i < messageImages.length; i++) {
				messageImages[i] = Image.createImage("/graphics/message/" + i + ".png");
			}
			for (int i = 0; i < nearBats.length; i++) {
				// Near sheets run in reverse file order: index 0 loads 7.png with sizeTable[0] and
				// index 6 loads 1.png with sizeTable[6]. The far sheets load 8.png and 9.png with
				// sizeTable[7] and [8].
				nearBats[i] = new BatSprite("/graphics/" + (7 - i) + ".png", sizeTable[i][0], sizeTable[i][1]);
			}
			for (int i = 0; i < farBats.length; i++) {
				farBats[i] = new BatSprite("/graphics/" + (i + 8) + ".png", sizeTable[i + 7][0], sizeTable[i + 7][1]);
			}
			netImage = Image.createImage("/graphics/t" + MenuScreen.roundIndex + ".png");
			overlay = Image.createImage("/graphics/nos/sbg.png");
			batShadow = Image.createImage("/graphics/shadow_bat.png");
			shadow = Image.createImage("/graphics/shadow.png");
			background = Image.createImage("/graphics/gamebg" + MenuScreen.roundIndex + ".png");
			font = new BitmapFont("/text/text_bord.fnt");
		} catch (IOException e) {
			e.printStackTrace();
		}
		loaded = true;
	}

	public final void releaseAssets() {
		ballImages = null;
		messageImages = null;
		nearBats = null;
		farBats = null;
		numberImages = null;
		background = null;
		shadow = null;
		batShadow = null;
		overlay = null;
		netImage = null;
		font = null;
		loaded = false;
	}

	/**
	 * Computed in long arithmetic. Example: yi = -1000 gives negY 1000, then 1000070 - 500*247 =
	 * 876570, and 1000*876570/1000000 = 876, returned as -876. yi = 1000 gives 1123.
	 */
	static int perspectiveScale(int yi) {
		int negY = -yi;
		long scaled = 1000070L - ((long) negY >> 1) * 247L;
		scaled = (long) negY * scaled / 1000000L;
		return (int) -scaled;
	}

	/**
	 * Raises stopRequested and spins until the old thread has ended, so two threads never update
	 * gameState at once. reset runs before start so the new thread begins from reset state.
	 */
	public static void startGame() {
		if (gameThread != null) {
			GameState.stopRequested = true;
			while (gameThread.isAlive()) {
			}
			gameThread = null;
		}
		gameThread = new Thread(gameState);
		gameState.reset();
		gameThread.start();
	}

	/**
	 * Draws from back to front: background, far bat, ball, net, near bat, then overlay and text,
	 * so each later layer covers the earlier ones.
	 */
	public final Image paint() {
		Image offscreen = Image.createImage(240, 320);
		Graphics g = offscreen.getGraphics();

		g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

		// Draw the far bat
		int batx = gameState.farBat.getX();
		int baty = gameState.farBat.getY();
		// Example: y = -1000 gives perspectiveScale -876, layer -2628>>7 = -21 and depth 163-21-74
		// = 68. A bat at x = 500 then lands at 120 + (500*68*15>>14) = 151.
		int layer = perspectiveScale(baty) * 3 >> 7;
		int depth = 163 + layer - 74;

		// Shadows appear only over the table area, |x| < 762 and |y| < 1370, the same bounds Ball
		// uses for a bounce.
		if (Math.abs(batx) < 762 && Math.abs(baty) < 1370) {
			g.drawImage(batShadow, 120 + (int) ((long) batx * depth * 15L >> 14), 163 + layer, Graphics.HCENTER | Graphics.TOP);
		}
		// The sheet comes from depth, -baty*699>>20: -1500 gives 0 and -1501 gives 1. The frame
		// comes from (batx+749)*19>>12, so batx 0 gives frame 3. On IndexOutOfBoundsException the
		// catch clamps the frame to 0 for negative values and to 6 otherwise.
		try {
			// Draw the bat
			farBats[-baty * 699 >> 20].drawFrame(g, (batx + 749) * 19 >> 12, 120 + (int) ((long) batx * depth * 15L >> 14), 163 + layer,
					Graphics.HCENTER | Graphics.BOTTOM);
		} catch (IndexOutOfBoundsException e) {
			if ((batx + 749) * 19 >> 12 < 0) {
				farBats[-baty * 699 >> 20].drawFrame(g, 0, 120 + (int) ((long) batx * depth * 15L >> 14), 163 + layer, Graphics.HCENTER
						| Graphics.BOTTOM);
			} else {
				farBats[-baty * 699 >> 20].drawFrame(g, 6, 120 + (int) ((long) batx * depth * 15L >> 14), 163 + layer, Graphics.HCENTER
						| Graphics.BOTTOM);
			}
		}
		// Draw the ball and its shadow
		layer = perspectiveScale(gameState.ball.getY()) * 3 >> 7;
		depth = 163 + layer - 74;
		if (Math.abs(gameState.ball.getX()) < 762 && Math.abs(gameState.ball.getY()) < 1370) {
			g.drawImage(shadow, 120 + (int) ((long) gameState.ball.getX() * depth * 15L >> 14), 163 + layer, Graphics.HCENTER
					| Graphics.VCENTER);
		}
		try {
			// Sprite size comes from (-y+2551)*1997>>21, clamped below at 0; y = 0 gives
			// 5094347>>21 = 2. The height is scaled by the same depth to lift the ball above its
			// shadow row.
			if (gameState.ball.getHeight() > -1000) {
				g.drawImage(ballImages[(-gameState.ball.getY() + 2551) * 1997L >> 21 < 0L ? 0 : (int) ((-gameState.ball.getY() + 2551) * 1997L >> 21)], 120
						+ (int) ((long) gameState.ball.getX() * depth * 15L >> 14), 163 + layer - (int) ((long) gameState.ball.getHeight() * depth * 15L >> 14),
						Graphics.HCENTER | Graphics.VCENTER);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// no ball image for this distance
		}
		// Drawn after the ball, so once the ball is below height 0 the net image covers it.
		if (Math.abs(gameState.ball.getX()) < 762 || gameState.ball.getY() < -1370) {
			if (gameState.ball.getHeight() < 0) {
				g.drawImage(netImage, 120, 135, Graphics.HCENTER | Graphics.TOP);
			}
		}
		// Draw the near bat
		layer = perspectiveScale(gameState.nearBat.getY()) * 3 >> 7;
		depth = 163 + layer - 74;
		batx = gameState.nearBat.getX();

		if (Math.abs(batx) < 762 && Math.abs(gameState.nearBat.getY()) < 1370) {
			g.drawImage(batShadow, 120 + (int) ((long) batx * depth * 15L >> 14), 163 + layer, Graphics.HCENTER | Graphics.TOP);
		}
		// Sheet is y*3>>11 (y = 1000 gives 1) and frame is (batx+748)*15>>11 (batx 0 gives 5).
		// Frames out of range fall back to 0 or 10.
		try {
			// Draw the bat
			nearBats[gameState.nearBat.getY() * 3 >> 11].drawFrame(g, (batx + 748) * 15 >> 11, 120 + (int) ((long) batx * depth * 15L >> 14), 163 + layer, Graphics.HCENTER
					| Graphics.BOTTOM);
		} catch (IndexOutOfBoundsException e) {
			if ((batx + 748) * 15 >> 11 < 0) {
				nearBats[gameState.nearBat.getY() * 3 >> 11].drawFrame(g, 0, 120 + (int) ((long) batx * depth * 15L >> 14), 163 + layer, Graphics.HCENTER
						| Graphics.BOTTOM);
			} else {
				nearBats[gameState.nearBat.getY() * 3 >> 11].drawFrame(g, 10, 120 + (int) ((long) batx * depth * 15L >> 14), 163 + layer, Graphics.HCENTER
						| Graphics.BOTTOM);
			}
		}

		// Draw Overlay
		g.drawImage(overlay, 0, 0, Graphics.LEFT | Graphics.TOP);

		// Draw players names
		font.drawString(g, opponentNames[MenuScreen.selectedTeam], 60, 1, Graphics.HCENTER | Graphics.TOP, 0xFFFFFFFF);
		font.drawString(g, opponentNames[MenuScreen.opponentTeam], 180, 1, Graphics.HCENTER | Graphics.TOP, 0xFFFFFFFF);

		// Draw players scores
		g.drawImage(numberImages[gameState.playerScore / 10], 65, 22, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(numberImages[gameState.playerScore % 10], 83, 22, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(numberImages[gameState.opponentScore / 10], 158, 22, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(numberImages[gameState.opponentScore % 10], 176, 22, Graphics.HCENTER | Graphics.TOP);

		if (GameState.message != 0) {
			// Codes start at 1, so code n shows messageImages[n - 1].
			g.drawImage(messageImages[GameState.message - 1], 120, 160, Graphics.HCENTER | Graphics.TOP);
		}
		if (GameState.paused) {
			g.setColor(0);
			g.fillRect(5, 140, 230, 20);
			g.setColor(0xFFFFFFFF);
			g.drawString("- PAUSE -", 120, 142, Graphics.HCENTER | Graphics.TOP);
		}
		return offscreen;
	}

	public final boolean isReady() {
		return loaded;
	}

	/**
	 * Returns 1 whenever it has switched canvas 1 to another state, and 2 otherwise. Key 8 acts
	 * only under message codes 5 and 4.
	 */
	public final int handleKey(int key) {
		if (key == -6 || key == '*') {
			GameState.paused = true;
			GameManager.canvases[1].setState(1);
			return 1;
		}
		if (key == -7 || key == '#') {
			GameState.paused = !GameState.paused;
			return 2;
		}
		if (GameState.message == 0) {
			gameState.handleKey(key);
		} else if (GameState.message == 5) {
			if (key == 8) {
				GameManager.canvases[1].setState(12);
				return 1;
			}
		} else if (GameState.message == 4) {
			if (key == 8) {
				Table_Tennis_N240_320.totalWins++;
				GameManager.scoreForm.configure(false, Table_Tennis_N240_320.totalWins);
				GameManager.scoreForm.saveScore();
				if (MenuScreen.roundIndex < 2) {
					MenuScreen.roundIndex++;
					int[] oldPool = MenuScreen.opponentPool;
					MenuScreen.opponentPool = null;
					// Each round removes one opponent from the pool; the loop copies the old order
					// while skipping the beaten opponent's entry.
					MenuScreen.opponentPool = new int[7 - MenuScreen.roundIndex];
					// copy the remaining opponents, skipping the one just beaten
					int found=0;
					// Example: old pool {3, 5, 1}, opponentTeam 5, new length 2. At i = 0 it
					// copies 3; at i = 1 it sees 5, found becomes 1, and it copies 1. A beaten
					// opponent in the last old slot is dropped by the shorter length.
					for (int i = 0; i < MenuScreen.opponentPool.length; i++) {
						if(oldPool[i]==MenuScreen.opponentTeam) {
							found++;
						}
						MenuScreen.opponentPool[i] = oldPool[i + found];
					}
					
					// Masking the sign bit keeps the modulo result a valid index.
					MenuScreen.opponentTeam = MenuScreen.opponentPool[(GameState.random.nextInt() & 0x7FFFFFFF) % MenuScreen.opponentPool.length];
					GameManager.canvases[1].setState(11);
				} else {
					GameManager.canvases[1].setState(12);
				}
				return 1;
			}
		}
		return 2;
	}

	public final int handleDrag(int mx) {
		gameState.handleDrag(mx);
		return 2;
	}

	public final void handleRelease(int mx) {
	}

	public final void setState(int state) {
	}
}
