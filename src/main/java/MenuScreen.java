/*
 * Runs the game's menu screens, from the main and in-game menus through team choice, the versus
 * card, instructions and the score submission flow. The integer state selects both which drawer
 * paint() uses and which handler handleKey() routes a key to, and handlers move between screens by
 * assigning state. The public static fields selectedTeam, opponentTeam, roundIndex and
 * opponentPool carry the chosen match to other classes. loadAssets must run before paint, because
 * every drawer dereferences the fonts and images; releaseAssets drops them again. handleKey
 * returns 1 to stay in the menus and 2 to leave for play.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MenuScreen implements GameInput {
	/**
	 * Row 0 is the main menu and row 1 the in-game menu, indexed by state 0 or 1. The array
	 * belongs to the instance because toggleSound overwrites the sound labels in place.
	 */
	private String[][] menuItems = {
			new String[] { "Start Game", "Instructions", "Sound OFF", "Global Scorecard", "About Nimbra Games", "Exit" },
			new String[] { "Continue", "Sound OFF", "Main Menu", "Exit" } };
	/**
	 * Holds one highlighted row per menu, so each menu keeps its own cursor while the other is
	 * shown. loadAssets allocates it fresh, which puts both cursors back on row 0.
	 */
	private int[] selections;
	/**
	 * Each index is a team number, used for flagImages, selectedTeam, opponentTeam and
	 * GameRenderer.opponentNames. loadAssets builds the flag paths from this order, so the two
	 * arrays line up index for index.
	 */
	private static final String[] countryCodes = { "china", "germany", "italy", "japan", "korea", "spain", "uk", "usa" };
	/**
	 * Indexed by roundIndex. This class only ever sets roundIndex to 0.
	 */
	private static final String[] roundNames = { "QUARTER FINAL", "SEMI-FINAL", "FINAL", "VS" };
	/**
	 * Uses the values 0 and 1 for the menus, 2 to 4 for global scores, submit prompt and country
	 * grid, 10 to 12 for team select, versus and wins, and 102, 104, 105 and 106 for the info
	 * screens. Any other value paints only the background, and handleKey returns 1 for it.
	 */
	private int state;
	/**
	 * Shared by the instructions screen (0 to 2) and the global score list (0 to 5). Each of those
	 * screens sets it back to 0 when it is left with key 8.
	 */
	private int pageIndex;
	private BitmapFont fontTitle;
	private BitmapFont fontText;
	private BitmapFont fontBig;
	private Image backgroundImage;
	private Image arrowImage;
	private Image smallArrowImage;
	private Image[] flagImages;
	private boolean loaded;
	private Table_Tennis_N240_320 midlet;
	private ScoreSubmitForm submitForm;
	/**
	 * Entry 0 gives the red title and highlight colour and entry 1 the white body text. Both have
	 * a black second colour.
	 */
	private static final int[][] colorPalettes = { { 0xd00f0f, 0x000000 }, { 0xffffff, 0x000000 } };
	/**
	 * Filled with the seven team numbers other than selectedTeam when a tournament starts.
	 */
	public static int[] opponentPool;
	public static int selectedTeam;
	public static int roundIndex;
	public static int opponentTeam;
	/**
	 * Holds the lines returned by the global score fetch. While it is null, drawGlobalScores shows
	 * messageLines instead.
	 */
	private String[] scoreLines;
	private String[] messageLines;
	/**
	 * countryColumn picks a letter, 0 to 25, in both alphabet and countryNames. countryRow picks
	 * an entry in that letter's list. Both keep their values between visits to the grid.
	 */
	private int countryColumn = 0;
	private int countryRow = 0;
	private static final String[] alphabet = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n",
			"o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };
	/**
	 * Holds 26 rows, one per letter of alphabet, and every row ends with "other". No list is
	 * empty, so row 0 is always a valid countryRow.
	 */
	private static final String[][] countryNames = {
			new String[] { "Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other" },
			new String[] { "Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei",
					"Bulgaria", "other" },
			new String[] { "Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus",
					"Czech Republic", "other" },
			new String[] { "Denmark", "other" }, new String[] { "Ecuador", "Egypt", "Estonia", "Ethiopia", "other" },
			new String[] { "Finland", "France", "other" }, new String[] { "Germany", "Ghana", "Greece", "other" },
			new String[] { "Hong Kong", "Hungary", "other" },
			new String[] { "India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other" },
			new String[] { "Jamaica", "Japan", "Jordan", "other" },
			new String[] { "Kazakhstan", "Kenya", "Kuwait", "other" },
			new String[] { "Latvia", "Lebanon", "Libya", "Lithuania", "other" },
			new String[] { "Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other" },
			new String[] { "Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other" },
			new String[] { "Oman", "other" },
			new String[] { "Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other" },
			new String[] { "Qatar", "other" }, new String[] { "Romania", "Russia", "other" },
			new String[] { "Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain",
					"Sri Lanka", "Sweden", "Switzerland", "Syria", "other" },
			new String[] { "Taiwan", "Tanzania", "Thailand", "Turkey", "other" },
			new String[] { "Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay",
					"other" },
			new String[] { "Venezuela", "Vietnam", "other" }, new String[] { "other" }, new String[] { "other" },
			new String[] { "Yemen", "other" }, new String[] { "Zambia", "Zimbabwe", "other" } };

	/**
	 * Creates the submit form once. Fonts and images wait for loadAssets.
	 */
	public MenuScreen(Table_Tennis_N240_320 midlet) {
		this.midlet = midlet;
		this.submitForm = new ScoreSubmitForm(midlet);
	}

	/**
	 * Loads the eight flags first, then the background, the three fonts and both arrows.
	 */
	public final void loadAssets() {
		this.selections = new int[2];
		this.flagImages = new Image[8];
		try {
			for (int index = 0; index < this.flagImages.length; index++) {
				this.flagImages[index] = Image.createImage("/graphics/flags/" + countryCodes[index] + ".png");
			}
			this.backgroundImage = Image.createImage("/graphics/menu.png");
			this.fontTitle = new BitmapFont("/text/text_Menu.fnt");
			this.fontText = new BitmapFont("/text/text_N240_320.fnt");
			this.fontBig = new BitmapFont("/text/text_big.fnt");
			this.arrowImage = Image.createImage("/graphics/arrow.png");
			this.smallArrowImage = Image.createImage("/text/arrow.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs whether or not the try block completed, so isReady turns true after any load
		// attempt.
		this.loaded = true;
	}

	/**
	 * After this, paint must not run until loadAssets is called again. Menu texts, state,
	 * pageIndex and scoreLines survive.
	 */
	public final void releaseAssets() {
		this.selections = null;
		this.flagImages = null;
		this.fontBig = null;
		this.fontText = null;
		this.fontTitle = null;
		this.arrowImage = null;
		this.backgroundImage = null;
		this.smallArrowImage = null;
		this.loaded = false;
	}

	/**
	 * Builds a new 240x320 off-screen image on every call and returns it for the caller to show.
	 */
	public final Image paint() {
		Image frame = Image.createImage(240, 320);
		Graphics gfx = frame.getGraphics();
		// Anchor 20 is TOP|LEFT, so the background fills the frame from the origin before the
		// screen-specific drawing goes on top.
		gfx.drawImage(this.backgroundImage, 0, 0, 20);
		switch (this.state) {
		case 0:
		case 1:
			drawMenuList(gfx, this.menuItems[this.state], this.selections[this.state]);
			break;
		case 2:
			drawGlobalScores(gfx);
			break;
		case 3:
			drawSubmitScore(gfx);
			break;
		case 4:
			drawCountryGrid(gfx);
			break;
		case 10:
			drawTeamSelect(gfx);
			break;
		case 11:
			drawVersus(gfx);
			break;
		case 12:
			drawWins(gfx);
			break;
		case 102:
			drawInstructions(gfx);
			break;
		case 104:
			drawTopScores(gfx);
			break;
		case 105:
			drawGlobalInfo(gfx);
			break;
		case 106:
			drawAbout(gfx);
			break;
		}
		return frame;
	}

	/**
	 * Shows the midlet's static totalWins under a heading. Key 8 on this screen leads to the
	 * submit prompt.
	 */
	private void drawWins(Graphics gfx) {
		this.fontTitle.setPalette(colorPalettes[1]);
		this.fontTitle.drawString(gfx, "YOUR TOTAL WINS", 120, 125, 17);
		this.fontTitle.drawString(gfx, "" + Table_Tennis_N240_320.totalWins, 120, 160, 17);
	}

	/**
	 * Stacks the round name, the player's flag at y 150, "VS" centred on y 203 (anchor 3 is
	 * VCENTER|HCENTER) and the opponent's flag at y 215. Each flag gets its code and opponent name
	 * beneath it.
	 */
	private void drawVersus(Graphics gfx) {
		this.fontBig.drawStyledString(gfx, roundNames[roundIndex], 120, 125, 17, 0);
		gfx.drawImage(this.flagImages[selectedTeam], 120, 150, 17);
		gfx.drawImage(this.flagImages[opponentTeam], 120, 215, 17);
		this.fontBig.drawString(gfx, "VS", 120, 203, 3);
		this.fontText.setPalette(colorPalettes[1]);
		this.fontText.drawString(gfx, countryCodes[selectedTeam].toUpperCase(), 120,
				152 + this.flagImages[selectedTeam].getHeight(), 17);
		// The offsets for both flags' labels add the selected team's flag height.
		this.fontText.drawString(gfx, GameRenderer.opponentNames[selectedTeam], 120,
				163 + this.flagImages[selectedTeam].getHeight(), 17);
		this.fontText.drawString(gfx, countryCodes[opponentTeam].toUpperCase(), 120,
				217 + this.flagImages[selectedTeam].getHeight(), 17);
		this.fontText.drawString(gfx, GameRenderer.opponentNames[opponentTeam], 120,
				228 + this.flagImages[selectedTeam].getHeight(), 17);
	}

	/**
	 * Lays the eight flags out in a 4 by 2 grid of 32 by 43 pixel cells, starting at (58,169). For
	 * example, team 5 sits in column 1, row 1, at (90,212).
	 */
	private void drawTeamSelect(Graphics gfx) {
		int[] palette = { 0xd00f0f, 0x000000 };
		this.fontTitle.setPalette(palette);
		this.fontTitle.drawString(gfx, "SELECT TEAM", 120, 125, 17);
		for (int index = 0; index < this.flagImages.length; index++) {
			gfx.drawImage(this.flagImages[index], 58 + (index % 4) * 32, 169 + (index / 4) * 43, 20);
		}
		// Reuses the same local array and switches it to white before handing it to the text font.
		palette[0] = 0xffffff;
		this.fontText.setPalette(palette);
		// Anchor 33 is BOTTOM|HCENTER, so the code sits just above its flag, centred 14 pixels
		// from the flag's left edge. For team 5 that means centred at x 104 and ending at y 210.
		this.fontText.drawString(gfx, countryCodes[selectedTeam].toUpperCase(), 72 + (selectedTeam % 4) * 32, 167
				+ (selectedTeam / 4) * 43, 33);
	}

	/**
	 * Draws the rows 24 pixels apart from y 125, first every unselected row in white, then the
	 * selected row in red.
	 */
	private void drawMenuList(Graphics gfx, String[] items, int selected) {
		int[] palette = { 0xffffff, 0x000000 };
		this.fontTitle.setPalette(palette);
		for (int row = 0; row < items.length; row++) {
			if (row != selected) {
				this.fontTitle.drawString(gfx, items[row].toUpperCase(), 120, 125 + row * 24, 17);
			}
		}
		palette[0] = 0xd00f0f;
		this.fontTitle.setPalette(palette);
		this.fontTitle.drawString(gfx, items[selected].toUpperCase(), 120, 125 + selected * 24, 17);
		// The text is centred on x 120, so its left edge is (240 - width) >> 1. With anchor 24
		// (TOP|RIGHT) the arrow ends 5 pixels left of that edge. For a width of 100, the left edge
		// is 70 and the arrow's right edge is 65.
		gfx.drawImage(this.arrowImage, ((240 - this.fontTitle.stringWidth(items[selected].toUpperCase(), 1)) >> 1) - 5,
				125 + selected * 24 - 3, 24);
	}

	/**
	 * Returns 2 only when the in-game menu's Continue or key 8 on the versus screen is chosen.
	 * Every other screen falls through to 1.
	 */
	public final int handleKey(int keyCode) {
		switch (this.state) {
		case 0:
		case 1:
			return handleMenuKey(keyCode);
		case 2:
			handleGlobalKey(keyCode);
			break;
		case 3:
			handleSubmitKey(keyCode);
			break;
		case 4:
			handleCountryKey(keyCode);
			break;
		case 10:
			handleTeamSelectKey(keyCode);
			break;
		case 11:
			return handleVersusKey(keyCode);
		case 12:
			handleWinsKey(keyCode);
			break;
		case 102:
			handleInstructionsKey(keyCode);
			break;
		case 104:
			handleTopScoresKey(keyCode);
			break;
		case 105:
			handleRetrieveKey(keyCode);
			break;
		case 106:
			handleAboutKey(keyCode);
			break;
		}
		return 1;
	}

	/**
	 * Key 8 leads from the wins tally to the submit-score prompt.
	 */
	private void handleWinsKey(int keyCode) {
		if (keyCode == 8) {
			this.state = 3;
		}
	}

	/**
	 * Calls GameRenderer.startGame before returning 2, which signals the switch to play.
	 */
	private static int handleVersusKey(int keyCode) {
		if (keyCode == 8) {
			GameRenderer.startGame();
			return 2;
		}
		return 1;
	}

	/**
	 * Codes 6 and 1 move a whole grid row (plus or minus 4) if the result stays within 0 to 7.
	 * Codes 5 and 2 step by one without wrapping, crossing row ends, so code 5 on team 3 gives
	 * team 4.
	 */
	private void handleTeamSelectKey(int keyCode) {
		if (keyCode == 6) {
			if (selectedTeam + 4 < countryCodes.length) {
				selectedTeam += 4;
			} else if (countryCodes.length - selectedTeam > 4) {
				selectedTeam = countryCodes.length - 1;
			}
		} else if (keyCode == 1) {
			if (selectedTeam - 4 >= 0) {
				selectedTeam -= 4;
			}
		} else if (keyCode == 5) {
			if (selectedTeam + 1 < countryCodes.length) {
				selectedTeam++;
			}
		} else if (keyCode == 2) {
			if (selectedTeam - 1 >= 0) {
				selectedTeam--;
			}
		} else if (keyCode == 8) {
			// Key 8 confirms the team, opens the tournament at round 0 and draws the opponent.
			roundIndex = 0;
			opponentPool = null;
			opponentPool = new int[7];
			// every team index except the selected one
			int skip = 0;
			// Each index at or past selectedTeam is shifted up by one. For selectedTeam 2 the pool
			// becomes 0,1,3,4,5,6,7.
			for (int i = 0; i < opponentPool.length; i++) {
				if (i == selectedTeam) {
					skip++;
				}
				opponentPool[i] = i + skip;
			}
			// Masking with 0x7fffffff clears the sign bit so the modulo is never negative; the
			// result is a valid index into opponentPool and never equals selectedTeam.
			opponentTeam = opponentPool[(GameState.random.nextInt() & 0x7fffffff) % opponentPool.length];
			// Moves to the versus screen, where the next key 8 starts the match.
			this.state = 11;
		}
	}

	/**
	 * Reports whether loadAssets has run since the last release, not whether every resource
	 * loaded.
	 */
	public final boolean isReady() {
		return this.loaded;
	}

	/**
	 * The sound entry is third in the main menu and second in the in-game menu. The label shows
	 * the action the next press will take.
	 */
	private void toggleSound() {
		// Both menus' labels change together, so they always agree. drawMenuList uppercases every
		// item, so the lowercase "sound" here looks the same as the initial "Sound".
		GameRenderer.soundOn = !GameRenderer.soundOn;
		if (GameRenderer.soundOn) {
			this.menuItems[0][2] = "sound OFF";
			this.menuItems[1][1] = "sound OFF";
		} else {
			this.menuItems[0][2] = "sound ON";
			this.menuItems[1][1] = "sound ON";
		}
	}

	/**
	 * Handles the in-game menu entries. Continue clears GameState.paused and returns 2. Main Menu
	 * calls reset on GameRenderer.gameState and shows state 0. Exit calls destroyApp(true) and
	 * only prints a MIDletStateChangeException.
	 */
	private int handleOptionsSelect() {
		switch (this.selections[1]) {
		case 0:
			GameState.paused = false;
			return 2;
		case 1:
			toggleSound();
			break;
		case 2:
			GameRenderer.gameState.reset();
			this.state = 0;
			break;
		case 3:
			try {
				this.midlet.destroyApp(true);
				break;
			} catch (MIDletStateChangeException e) {
				e.printStackTrace();
				break;
			}
		}
		return 1;
	}

	/**
	 * Start Game goes to team select with the cursor on team 0. Global Scorecard shows the network
	 * notice (state 105) before any fetch.
	 */
	private int handleMainSelect() {
		switch (this.selections[0]) {
		case 0:
			this.state = 10;
			selectedTeam = 0;
			break;
		case 1:
			this.state = 102;
			break;
		case 2:
			toggleSound();
			break;
		case 3:
			this.state = 105;
			break;
		case 4:
			this.state = 106;
			break;
		case 5:
			try {
				this.midlet.destroyApp(true);
				break;
			} catch (MIDletStateChangeException e) {
				e.printStackTrace();
				break;
			}
		}
		return 1;
	}

	/**
	 * The cursor wraps at both ends. In the six-item main menu, code 1 on row 0 moves to row 5,
	 * and code 6 on row 5 moves to row 0.
	 */
	private int handleMenuKey(int keyCode) {
		if (keyCode == 1) {
			if (this.selections[this.state] > 0) {
				this.selections[this.state]--;
			} else {
				this.selections[this.state] = this.menuItems[this.state].length - 1;
			}
		} else if (keyCode == 6) {
			if (this.selections[this.state] < this.menuItems[this.state].length - 1) {
				this.selections[this.state]++;
			} else {
				this.selections[this.state] = 0;
			}
		} else if (keyCode == 8) {
			if (this.state == 0) {
				return handleMainSelect();
			}
			return handleOptionsSelect();
		}
		return 1;
	}

	/**
	 * Draws one of three fixed text pages chosen by pageIndex.
	 */
	private void drawInstructions(Graphics gfx) {
		this.fontTitle.setPalette(colorPalettes[0]);
		this.fontTitle.drawString(gfx, "instruction".toUpperCase(), 120, 125, 17);
		this.fontText.setPalette(colorPalettes[1]);
		if (this.pageIndex == 0) {
			this.fontText.drawString(gfx, "Play with the champions", 120, 140, 17);
			this.fontText.drawString(gfx, "in three enthralling round", 120, 158, 17);
			this.fontText.drawString(gfx, "of top class Ping Pong", 120, 176, 17);
			this.fontText.drawString(gfx, "action. Master your skills", 120, 194, 17);
			this.fontText.drawString(gfx, "of spin and power play as", 120, 212, 17);
			this.fontText.drawString(gfx, "you thrash the opponents", 120, 230, 17);
			this.fontText.drawString(gfx, "and win the coveted", 120, 248, 17);
			this.fontText.drawString(gfx, "Championship.", 120, 266, 17);
			// The top-anchored indicator at y 283 appears on pages 0 and 1, which can go forward.
			// The bottom-anchored one ending at y 281 appears on pages 1 and 2, which can go back.
			GameUtils.drawAnchored(gfx, 120, 283, 17, 1, this.smallArrowImage);
		} else if (this.pageIndex == 1) {
			this.fontText.drawString(gfx, "Key 2/UP, 4/LEFT, 6/RIGHT,", 120, 140, 17);
			this.fontText.drawString(gfx, "8/DOWN to move the paddle", 120, 158, 17);
			this.fontText.drawString(gfx, "and hit the ball.", 120, 176, 17);
			this.fontText.drawString(gfx, "Key 5/JOYSTICK for a", 120, 212, 17);
			this.fontText.drawString(gfx, "power hit.", 120, 230, 17);
			this.fontText.drawString(gfx, "Key 1 and 3 for spin.", 120, 266, 17);
			GameUtils.drawAnchored(gfx, 120, 283, 17, 1, this.smallArrowImage);
			GameUtils.drawAnchored(gfx, 120, 281, 33, 0, this.smallArrowImage);
		} else if (this.pageIndex == 2) {
			this.fontText.drawString(gfx, "Playing Tip:", 20, 140, 20);
			this.fontText.drawString(gfx, "The more patience you show", 120, 158, 17);
			this.fontText.drawString(gfx, "during each point, the more", 120, 176, 17);
			this.fontText.drawString(gfx, "chances of you winning the", 120, 194, 17);
			this.fontText.drawString(gfx, "point.", 120, 212, 17);
			GameUtils.drawAnchored(gfx, 120, 281, 33, 0, this.smallArrowImage);
		}
	}

	/**
	 * Key 8 returns to the main menu. Codes 1 and 6 move back and forward, clamped to pages 0 to
	 * 2.
	 */
	private void handleInstructionsKey(int keyCode) {
		if (keyCode == 8) {
			this.state = 0;
			this.pageIndex = 0;
		} else if (keyCode == 1) {
			if (this.pageIndex > 0) {
				this.pageIndex--;
			}
		} else if (keyCode == 6 && this.pageIndex < 2) {
			this.pageIndex++;
		}
	}

	/**
	 * Static text only; key 8 leads back to the main menu.
	 */
	private void drawAbout(Graphics gfx) {
		this.fontTitle.setPalette(colorPalettes[0]);
		this.fontTitle.drawString(gfx, "about nimbra".toUpperCase(), 120, 125, 17);
		this.fontText.setPalette(colorPalettes[1]);
		this.fontText.drawString(gfx, "Did you know that Nimbra is", 120, 140, 17);
		this.fontText.drawString(gfx, "a delicacy? Now experience", 120, 158, 17);
		this.fontText.drawString(gfx, "the same heart pounding", 120, 176, 17);
		this.fontText.drawString(gfx, "but yet deliciously prepared", 120, 194, 17);
		this.fontText.drawString(gfx, "menu of games", 120, 212, 17);
		this.fontText.drawString(gfx, "@ www.nimbra.example.", 120, 230, 17);
		this.fontText.drawString(gfx, "What r u waiting for?", 120, 248, 17);
		this.fontText.drawString(gfx, "Get Hooked!", 120, 266, 17);
	}

	private void handleAboutKey(int keyCode) {
		if (keyCode == 8) {
			this.state = 0;
		}
	}

	/**
	 * Warns about network dependence. The "*" and "#" labels match the character codes 42 and 35
	 * that handleRetrieveKey accepts.
	 */
	private void drawGlobalInfo(Graphics gfx) {
		this.fontTitle.setPalette(colorPalettes[0]);
		this.fontTitle.drawString(gfx, "Global Scorecard".toUpperCase(), 120, 125, 17);
		this.fontText.setPalette(colorPalettes[1]);
		this.fontText.drawString(gfx, "Retrieval of Global", 120, 160, 17);
		this.fontText.drawString(gfx, "Scorecard will depend", 120, 178, 17);
		this.fontText.drawString(gfx, "carrier networks and", 120, 196, 17);
		this.fontText.drawString(gfx, "handset compatibility.", 120, 214, 17);
		this.fontText.drawString(gfx, "Continue(*)", 18, 275, 20);
		this.fontText.drawString(gfx, "Back(#)", 222, 275, 24);
	}

	/**
	 * Key 42 ('*') or -6 starts the fetch, and key 35 ('#') or -7 returns to the main menu.
	 */
	private void handleRetrieveKey(int keyCode) {
		if (keyCode == -6 || keyCode == 42) {
			String[] messages = { "Please wait while ", "retrieving online scores..." };
			this.messageLines = messages;
			this.state = 2;
			// The fetch finishes before the next line runs, and the same messages array is then
			// rewritten. Once this method returns, a null scoreLines therefore shows the failure
			// text, and the wait text could only be painted while the fetch is still running.
			this.scoreLines = GameUtils.fetchGlobalHighscores();
			messages[0] = "Couldn't retrieve";
			messages[1] = "data from the server.";
			this.messageLines = messages;
		} else if (keyCode == -7 || keyCode == 35) {
			this.state = 0;
		}
	}

	/**
	 * Draws a five-row table inside a white border with fixed "A" and "0" in every row. No field
	 * supplies these values.
	 */
	private void drawTopScores(Graphics gfx) {
		gfx.setColor(0xffffff);
		gfx.fillRect(18, 50, 140, 95);
		gfx.setColor(0x000000);
		gfx.fillRect(20, 52, 136, 91);
		gfx.setColor(0xffffff);
		this.fontText.setPalette(colorPalettes[1]);
		for (int index = 0; index < 5; index++) {
			this.fontText.drawString(gfx, "" + (index + 1), 35, 70 + 15 * index, 17);
			this.fontText.drawString(gfx, "0", 123, 70 + 15 * index, 17);
			this.fontText.drawString(gfx, "A", 70, 70 + 15 * index, 17);
			gfx.drawLine(22, 66 + 15 * index, 153, 66 + 15 * index);
		}
		this.fontText.drawString(gfx, "Name", 70, 57, 17);
		this.fontText.drawString(gfx, "Score", 123, 57, 17);
		this.fontText.drawString(gfx, "Top 5", 35, 57, 17);
		this.fontTitle.setPalette(colorPalettes[0]);
		this.fontTitle.drawString(gfx, "Top Score".toUpperCase(), 120, 125, 17);
	}

	private void handleTopScoresKey(int keyCode) {
		if (keyCode == 8) {
			this.state = 0;
		}
	}

	private void drawGlobalScores(Graphics gfx) {
		this.fontText.setPalette(colorPalettes[1]);
		if (this.scoreLines != null) {
			gfx.setColor(0xffffff);
			gfx.fillRect(50, 145, 140, 105);
			gfx.setColor(0x000000);
			gfx.fillRect(52, 147, 136, 101);
			gfx.setColor(0xffffff);
			for (int row = 0; row < 5; row++) {
				if (this.pageIndex + row < this.scoreLines.length && this.scoreLines[this.pageIndex + row] != null) {
					this.fontText.drawString(gfx, this.scoreLines[this.pageIndex + row], 120, 165 + 18 * row, 17);
				}
				gfx.drawLine(54, 161 + 18 * row, 185, 161 + 18 * row);
			}
			this.fontText.drawString(gfx, "Name", 102, 149, 17);
			this.fontText.drawString(gfx, "Score", 155, 149, 17);
			this.fontText.drawString(gfx, "No", 67, 149, 17);
			this.fontTitle.setPalette(colorPalettes[0]);
			this.fontTitle.drawString(gfx, "Global Score Card".toUpperCase(), 120, 125, 17);
			// The indicator ending at y 278 appears when earlier lines exist, and the one below
			// appears until pageIndex reaches its limit of 5.
			if (this.pageIndex != 0) {
				GameUtils.drawAnchored(gfx, 120, 278, 33, 0, this.smallArrowImage);
			}
			if (this.pageIndex != 5) {
				GameUtils.drawAnchored(gfx, 120, 280, 17, 1, this.smallArrowImage);
				return;
			}
		} else {
			// This branch runs while scoreLines is null and shows the two lines handleRetrieveKey
			// prepared.
			for (int row = 0; row < this.messageLines.length; row++) {
				this.fontText.drawString(gfx, this.messageLines[row], 120, 165 + row * 18, 17);
			}
		}
	}

	/**
	 * Pages are clamped to 0 to 5 whatever the number of lines. Key 8 returns to the main menu and
	 * resets the page.
	 */
	private void handleGlobalKey(int keyCode) {
		if (keyCode == 8) {
			this.state = 0;
			this.pageIndex = 0;
		} else if (keyCode == 1) {
			if (this.pageIndex > 0) {
				this.pageIndex--;
			}
		} else if (keyCode == 6 && this.pageIndex < 5) {
			this.pageIndex++;
		}
	}

	private void drawSubmitScore(Graphics gfx) {
		this.fontTitle.setPalette(colorPalettes[0]);
		this.fontTitle.drawString(gfx, "submit score".toUpperCase(), 120, 125, 17);
		this.fontText.setPalette(colorPalettes[1]);
		this.fontText.drawString(gfx, "Submit your score to compete", 120, 145, 17);
		this.fontText.drawString(gfx, "with gamers all round the", 120, 163, 17);
		this.fontText.drawString(gfx, "globe. (This feature will", 120, 181, 17);
		this.fontText.drawString(gfx, "depend on carrier networks ", 120, 199, 17);
		this.fontText.drawString(gfx, "and handset compatibility.", 120, 217, 17);
		this.fontText.drawString(gfx, "Yes(*)", 18, 275, 20);
		this.fontText.drawString(gfx, "No(#)", 222, 275, 24);
	}

	/**
	 * '#' or -7 declines and returns to the main menu. '*' or -6 hands totalWins to the form and
	 * opens the country picker.
	 */
	private void handleSubmitKey(int keyCode) {
		if (keyCode == 35 || keyCode == -7) {
			this.state = 0;
		} else if (keyCode == 42 || keyCode == -6) {
			this.submitForm.configure(true, Table_Tennis_N240_320.totalWins);
			this.state = 4;
		}
	}

	/**
	 * Draws a strip of 21 letter slots, 10 pixels apart from x 18. For letters 0 to 20 the strip
	 * shows A to U, and the selected slot is filled later in red.
	 */
	private void drawCountryGrid(Graphics gfx) {
		for (int index = 0; index < 21; index++) {
			if (this.countryColumn < 21) {
				if (index != this.countryColumn) {
					this.fontTitle.setPalette(colorPalettes[1]);
					this.fontTitle.drawString(gfx, alphabet[index].toUpperCase(), 18 + index * 10, 135, 17);
				}
			} else if (index != 20) {
				this.fontTitle.setPalette(colorPalettes[1]);
				this.fontTitle.drawString(gfx, alphabet[index + (this.countryColumn - 20)].toUpperCase(), 18 + index * 10, 135,
						17);
			}
		}
		// Palette 0 stays active for the title and then for the selected letter.
		this.fontTitle.setPalette(colorPalettes[0]);
		this.fontTitle.drawString(gfx, "select your country".toUpperCase(), 120, 125, 17);
		if (this.countryColumn < 21) {
			this.fontTitle.drawString(gfx, alphabet[this.countryColumn].toUpperCase(), 18 + this.countryColumn * 10, 135, 17);
		} else {
			this.fontTitle.drawString(gfx, alphabet[this.countryColumn].toUpperCase(), 218, 135, 17);
		}
		// Lists the current letter's countries 13 pixels apart from y 155, and the highlighted
		// entry is then drawn in red. The longest list has 12 entries, so its last row sits at y
		// 298.
		for (int row = 0; row < countryNames[this.countryColumn].length; row++) {
			if (row != this.countryRow) {
				this.fontText.setPalette(colorPalettes[1]);
				this.fontText.drawString(gfx, countryNames[this.countryColumn][row], 120, 155 + row * 13, 17);
			}
		}
		this.fontText.setPalette(colorPalettes[0]);
		this.fontText.drawString(gfx, countryNames[this.countryColumn][this.countryRow], 120, 155 + this.countryRow * 13, 17);
	}

	private void handleCountryKey(int keyCode) {
		switch (keyCode) {
		// Moving up from row 0 wraps to the last entry. For 'D', which has two entries, row 0
		// becomes row 1.
		case 1:
			this.countryRow = this.countryRow <= 0 ? this.countryRow + (countryNames[this.countryColumn].length - 1)
					: this.countryRow - 1;
			break;
		case 2:
			// Letters wrap between 0 and 25. The row goes back to 0 because lists differ in
			// length, and an old row could exceed the new list.
			this.countryColumn = this.countryColumn <= 0 ? this.countryColumn + 25 : this.countryColumn - 1;
			this.countryRow = 0;
			break;
		case 5:
			this.countryColumn = this.countryColumn >= 25 ? 0 : this.countryColumn + 1;
			this.countryRow = 0;
			break;
		case 6:
			this.countryRow = this.countryRow >= countryNames[this.countryColumn].length - 1 ? 0
					: this.countryRow + 1;
			break;
		case 8:
			// Stores the chosen name in the midlet's static country and shows the form. state
			// stays 4, so the grid is still current here when the form is dismissed.
			Table_Tennis_N240_320.country = countryNames[this.countryColumn][this.countryRow];
			Display.getDisplay(this.midlet).setCurrent(this.submitForm);
			break;
		}
	}

	/**
	 * The argument is ignored; the count comes from the form that submits it.
	 */
	public final int getScoreCount(int scoreValue) {
		return this.submitForm.score;
	}

	/**
	 * Pointer input is ignored, and 1 is the same "stay in menus" value that handleKey uses.
	 */
	public final int handleDrag(int mx) {
		return 1;
	}

	public final void handleRelease(int mx) {
	}

	/**
	 * Lets other code switch screens directly. No check is made, so an unknown value behaves as
	 * described for the state field.
	 */
	public final void setState(int newState) {
		this.state = newState;
	}
}
