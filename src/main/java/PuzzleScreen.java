/*
 * Runs one timed puzzle session. The constructor loads sprites for the chosen category and
 * variant. startRound then builds each puzzle through setupLevel (category 0, repeat a shown
 * sequence), setupVariant (category 2, type a number) or setupGridLayout (category 3, grid
 * puzzles). update and paint are the per-tick entry points. update moves the phase machine from
 * the opening countdown (4) through showing (0), input (1) and feedback (2), where the round is
 * counted and a fresh puzzle is built, until scoreRound ends the session and leads, directly in
 * time attack or after the round-over banner (5), to the results screen (3). The session counters
 * timeUnits, failures and streak are shared across rounds, the static best tables outlive the
 * screen, and dirtyBoard and dirtyOverlay carry repaint requests from update to paint.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen {
	/**
	 * Sudoku and kakuro entry style: 1 lets digit keys 1 to 9 write straight into the cursor cell,
	 * while 2 makes the select key toggle an edit state (operationKind 1) that freezes the cursor
	 * until a digit is typed.
	 */
	public static int inputMode = 1;
	public static final int[] cellKinds = { 0, 0, 2, 2, 3, 3, 2, 2, 2, 2, 0, 2, 0, 3, 2, 2, 3, 3 };
	/** Target correct-answer count per stage [stage][difficulty] used when rating a run */
	public static final int[][] targetValues = { { 11, 8, 5 }, { 10, 8, 5 }, { 11, 10, 8 }, { 9, 12, 8 }, { 11, 9, 5 },
			{ 15, 7, 6 }, { 13, 25, 11 }, { 9, 4, 2 }, { 10, 6, 5 }, { 13, 13, 14 }, { 12, 17, 10 }, { 9, 9, 9 },
			{ 0, 0, 0 }, { 6, 3, 2 }, { 11, 12, 11 }, { 9, 11, 11 }, { 7, 5, 5 }, { 0, 0, 0 } };
	public static final int[] stageTypes = { 0, 1, 0, 2, 0, 1, 3, 7, 9, 10, 3, 11, 0, 2, 12, 14, 4, 5 };
	public static final int[] bonusStages = { 16, 17 };
	/** Which titleSprites slot to show per puzzle stage */
	public static final int[] stageSlots = { 1, 1, 2, 0, 1, 3, 0, 3, 2, 0, 0, 2, 0, 1, 2, 3, 3, 3 };
	public static String[] optionLabels;
	/**
	 * Sixteen stage indices in four rows of four; 12 and 17 are the indices below 18 that do not
	 * appear.
	 */
	public static final int[][] stageLayout = { { 6, 9, 3, 10 }, { 1, 4, 13, 0 }, { 2, 14, 11, 8 }, { 15, 5, 16, 7 } };
	public static String[] tipTexts;
	public static String[] rowLabels;
	/** Best points per stage and difficulty */
	public static int[][] bestScores = new int[18][3];
	/** Player names for the best points on each stage and difficulty */
	public static String[][] bestScoreNames = new String[18][3];
	public static String[] stageTitles;
	/** Best times in time-attack mode */
	public static int[][] bestTimes = { { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE },
			{ Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE } };
	/**
	 * Names for the best times, with the same [setIndex][difficulty] layout as bestTimes, whose
	 * Integer.MAX_VALUE starting entries let the first finished run set a record.
	 */
	public static String[][] bestNames = new String[2][3];
	private Game game;
	/**
	 * When already set, this picture is used for the sliding puzzle; otherwise the constructor
	 * loads resource 22 for it.
	 */
	public static Sprite cachedBackdrop;
	/**
	 * Banner drawn shaking over the board during the round-over phase.
	 */
	public Sprite resultBanner;
	/**
	 * Three frames loaded by showResults; the results screen draws the one indexed by grade and
	 * uses frame 0's size for layout.
	 */
	public Sprite[] countdownDigits;
	/**
	 * Drawn centred on the cursor cell in grid puzzles, so it overlaps the neighbouring cells to
	 * the right and below.
	 */
	public Sprite cursorSprite;
	/**
	 * Eight memory-pair pictures: the four frames of resource 27 followed by the four of resource
	 * 28, indexed by the piece numbers 0 to 7 stored in the grid.
	 */
	public Sprite[] pieceSprites;
	/**
	 * Panel behind the puzzle, drawn at y 14; its height fixes bottomRow, and showResults sets it
	 * to null so the results screen skips it.
	 */
	public Sprite boardBackground;
	/**
	 * Top strip drawn behind the time bar.
	 */
	public Sprite titleSprite;
	/**
	 * Frame behind the large shown item in category 0, except variant 3.
	 */
	public Sprite headerSprite;
	/**
	 * Feedback frames: index 0 after a correct answer, 1 after a wrong one.
	 */
	public Sprite[] resultSprites;
	/**
	 * Image drawn over the middle of the tile track in variant 12.
	 */
	public Sprite questionImg;
	/**
	 * Two tile frames for variant 12: frame 1 for tiles leaving, frame 0 for tiles arriving.
	 */
	public Sprite[] tileSprites;
	/**
	 * Base session length in ticks per category, which setTimeLimit scales per stage and
	 * difficulty; phase 1 takes one tick off per update.
	 */
	public static final int[] timeLimits = { 300, 300, 500, 500 };

	/** Current session phase: 0=showing, 1=input, 2=answer feedback, 3=results, 4=countdown, 5=round over */
	public int phase;
	/**
	 * Selects the puzzle family: 0 repeats a shown sequence, 2 asks for a typed number, 3 plays on
	 * a cell grid; any other value falls to the default branches and gets no puzzle.
	 */
	public int category;
	/**
	 * Picks the puzzle within the category and is checked in every setup, update and draw switch.
	 */
	public int variant;
	/** Delay (in frames) between game loop ticks */
	public int frameDelay;
	/** General-purpose ticks counter */
	public int timer;
	/** Count of correct answers in this session */
	public int timeUnits;
	/** Count of wrong answers in this session */
	public int failures;
	/** Current round number (0-based) */
	public int roundCount;
	/** Whether the last submitted answer was correct */
	public boolean lastAnswerCorrect;
	/** Number of digits typed so far */
	public int entryCount;
	/** Remaining ticks on the session timer */
	public int countdown;
	/** Total ticks of the session timer */
	public int timeLimit;
	/**
	 * Counts updates since the screen was created and is not reset by this class; it times the
	 * opening countdown (beginPlay at 50) and the blinking numbers of variant 9.
	 */
	public int tickCount;
	/** Digit characters while typing the answer */
	public String[] entryDigits;
	/** Current in-progress numeric answer text */
	public String entryText;
	/** Time-attack mode */
	public static boolean forceOutOfTime;
	/**
	 * Set together with dirtyOverlay to request a full repaint with background; drawGrid clears
	 * both after drawing, and grid puzzles redraw only while this is set.
	 */
	public boolean dirtyBoard = true;
	/**
	 * When this is false as drawGrid runs, only the cells around the current and previous cursor
	 * positions are repainted, inside a clip.
	 */
	public boolean dirtyOverlay = true;
	/**
	 * Vertical centre of the puzzle area, derived from bottomRow in the constructor; drawBalls
	 * resets it for variant 3.
	 */
	public static int titleY;
	/** Bottom Y of the board background panel */
	public static int bottomRow;
	/** Elapsed time in time-attack mode */
	public int elapsedTime;
	/**
	 * Session points: score scaled so that 256 gives 1000, since fixedMul(score, 256000) >> 8 is
	 * score * 1000 / 256.
	 */
	public int maxScore;
	/**
	 * Each unit lowers score by 256 / 100, one percent of the target.
	 */
	public int wrongAnswers;
	/** Rank of the finished session, -1 when none was reached */
	public int grade;
	/** Session result as a fixed-point fraction (256 = target reached) */
	public int score;
	/**
	 * score as a percentage of the target (score * 100 / 256); scoreRound grades from it and paint
	 * picks the results title from it.
	 */
	public int accuracyPct;
	/**
	 * Set by scoreRound when this session beats the stored best score or time; the results screen
	 * then shows the record title.
	 */
	public boolean newRecord;
	/** Whether the previous round ended on a correct answer */
	public boolean lastWasCorrect;
	/**
	 * Bonus total: each round answered correctly right after another correct round adds
	 * streakBonus.
	 */
	public int streak;
	/**
	 * Step for the next streak addition; it grows by one per step and goes back to 10 when a round
	 * breaks the run. It starts at 0, but the first feedback resets it to 10 because
	 * lastWasCorrect starts false.
	 */
	public int streakBonus;
	public static String[] roundLabels;
	/**
	 * Grade names for the results screen, indexed by grade 0 to 2.
	 */
	public static String[] gradeNames;
	public static final int[] paletteColors;
	/**
	 * Permutation of paletteColors for the color-sequence variant; a choice value indexes it to
	 * get the swatch color.
	 */
	public static int[] shuffledColors;
	/**
	 * Target sequence of choice indices in category 0. Variant 7 keeps the three shown terms here,
	 * and variant 12 keeps the arrive (1) or leave (0) flag of each step.
	 */
	public int[] answerSlots;
	/** Player's input sequence */
	public int[] stageOrder;
	/**
	 * Frames for choices, balls, polygon corners or the ladder walker, depending on the variant.
	 */
	public Sprite[] choiceSprites;
	/**
	 * Large item frames shown one at a time in category 0 variant 1, and the icon of the
	 * asked-about kind in the ball-count puzzle.
	 */
	public Sprite[] pairFirstSprites;
	/**
	 * Choice frames of the input cross, or the four gap arrows in the sliding puzzle.
	 */
	public Sprite[] answerSprites;
	/**
	 * Results icon: frame 0 is drawn whole, and frame 1 is drawn over it inside a clip that grows
	 * from the bottom.
	 */
	public Sprite[] resultDigitSprites;
	/**
	 * Ticks each shown item stays on screen before advanceTimer moves on; the setups shorten it as
	 * roundCount grows.
	 */
	public int stageDelay;
	/**
	 * Position whose meaning depends on the puzzle: the item being shown, the next input slot, the
	 * polygon corner to mark, or the grid cell under the cursor; -1 means no item shown yet.
	 */
	public int selectedIndex;
	/** Last pressed direction, hidden from the choice cross for one frame */
	public int lastPressed = -1;
	/**
	 * Number of answer choices, 3 or 4; with 3, the down key and the bottom choice are unused.
	 */
	public int choiceCount;
	public static final String[] operatorSymbols;
	/**
	 * Floor height in pixels for the bouncing balls; a ball whose fixed-point y reaches maxValue
	 * << 8 bounces.
	 */
	public int maxValue;
	/** Cell value array (generic use across variants) */
	public int[] cellValues;
	/** Current operation index (0=+, 1=-, 2=*, 3=/), otherwise the variant's target value */
	public int operationKind;
	/**
	 * Solution of the current typed-number puzzle, filled by computeAnswer at the end of
	 * setupVariant.
	 */
	public int expectedAnswer;
	/**
	 * Number parsed from the typed digits, or Integer.MIN_VALUE while nothing has been typed.
	 */
	public int enteredAnswer;
	/**
	 * Line color for the polygon puzzle.
	 */
	public int highlightColor;
	/**
	 * Per-round counter whose use depends on the variant: rotation in degrees for the polygon,
	 * extra clock-hand angle, or cards turned in the current memory attempt.
	 */
	public int stepCounter;
	public int bonusBase;
	/**
	 * Comma-separated first three terms of the number series.
	 */
	public String equationText;
	/**
	 * Rows of the current grid; only kakuro and the ladder can have a row count different from
	 * gridCols.
	 */
	public int gridRows;
	/** Previous puzzle key, to avoid repeats */
	public int previousKind = -1;
	/**
	 * Ball-race question: 0 asks for the fastest ball, 1 for the slowest.
	 */
	public int hintMode;
	/** Walks the path without marking it */
	public boolean previewing;
	/** Last direction moved along the path; prevents immediate undo moves */
	public static int lastDirection;
	/**
	 * Columns of the current grid; every cell array is row-major, with cell c, r at c + r *
	 * gridCols.
	 */
	public int gridCols = 3;
	/** Cell size (pixels per grid square) */
	public int cellSize = 20;
	/**
	 * Full picture for the sliding puzzle; drawGrid shows one piece-sized window of it per cell.
	 */
	public Sprite cachedBoardSprite;
	/** Grid cell data: meaning depends on variant */
	public int[] gridCells;
	/** Player-modified copy of the grid */
	public int[] gridAnswers;
	/** Lock state per cell (0=free, 1=selected, 2=fixed, above 3=wrong pair fading) */
	public int[] gridLocks;
	/**
	 * Cursor column: the gap in the sliding puzzle, the walker in the ladder puzzle.
	 */
	public int cursorCol;
	/**
	 * Cursor row; in stage 15 the feedback phase ends when this reaches gridRows - 1.
	 */
	public int cursorRow;
	/**
	 * Cell index of the cursor at the previous drawGrid, so a partial redraw also repaints where
	 * the cursor sprite was.
	 */
	private int lastCursor;
	/** Kakuro row sums */
	public static int[] rowSums;
	/** Kakuro column sums */
	public static int[] colSums;

	static {
		paletteColors = new int[] { 0x4db5ff, 0x4dff5b, 0xff4e77, 0xfff13d };
		// Drawn between the two operands, indexed by operationKind.
		operatorSymbols = new String[] { "+", "-", "*", "/" };
		// -1 means there is no previous move, so the first path step may go either way.
		lastDirection = -1;
	}

	/**
	 * Loads the sprites every puzzle shares, then those of the given category and variant, derives
	 * the layout and starts round 0, which opens with the countdown phase. Game.random is replaced
	 * by a fresh Random for each session.
	 */
	public PuzzleScreen(Game game, int category, int variant) {
		this.game = game;
		ScreenManager.soundAction(4, 4);
		Game.stageLevel = 4;
		Game.random = new Random();
		this.category = category;
		this.variant = variant;
		titleSprite = new Sprite(ResourceLoader.loadResource(55));
		cursorSprite = new Sprite(ResourceLoader.loadResource(5));
		resultBanner = new Sprite(ResourceLoader.loadResource(56));
		// split(2) cuts the sheet into the correct and wrong feedback frames.
		resultSprites = new Sprite(ResourceLoader.loadResource(4)).split(2);
		switch (category) {
			case 0 : {
				headerSprite = new Sprite(ResourceLoader.loadResource(20));
				switch (variant) {
					case 0 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(48));
						// Shuffle the color table
						shuffledColors = new int[4];
						for (int index = 0; index < 4; index++)
							shuffledColors[index] = paletteColors[index];
						for (int index = 0; index < 4; index++) {
							// Swapping with any random index, itself included, keeps
							// shuffledColors a permutation of the four palette colors.
							int swap = Game.randomInt(4);
							int color = shuffledColors[index];
							shuffledColors[index] = shuffledColors[swap];
							shuffledColors[swap] = color;
						}
						break;
					}
					case 1 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(48));
						// variantSeed % 3 picks one of three sheet pairs; each pair is loaded
						// together so the two arrays stay index-aligned.
						if (Game.variantSeed % 3 == 0) {
							pairFirstSprites = new Sprite(ResourceLoader.loadResource(23)).split(4);
							choiceSprites = new Sprite(ResourceLoader.loadResource(26)).split(4);
						}
						else if (Game.variantSeed % 3 == 1) {
							pairFirstSprites = new Sprite(ResourceLoader.loadResource(25)).split(4);
							choiceSprites = new Sprite(ResourceLoader.loadResource(28)).split(4);
						}
						else {
							pairFirstSprites = new Sprite(ResourceLoader.loadResource(24)).split(4);
							choiceSprites = new Sprite(ResourceLoader.loadResource(27)).split(4);
						}
						// Shuffle both sprite sets identically
						for (int index = 0; index < 4; index++) {
							int swap = Game.randomInt(4);
							Sprite first = pairFirstSprites[index];
							Sprite choice = choiceSprites[index];
							pairFirstSprites[index] = pairFirstSprites[swap];
							choiceSprites[index] = choiceSprites[swap];
							pairFirstSprites[swap] = first;
							choiceSprites[swap] = choice;
						}
						// The input cross and the answer row draw the same frames.
						answerSprites = choiceSprites;
						break;
					}
					case 3 : {
						pairFirstSprites = new Sprite(ResourceLoader.loadResource(25)).split(4);
						choiceSprites = new Sprite(ResourceLoader.loadResource(28)).split(4);
						answerSprites = choiceSprites;
						boardBackground = new Sprite(ResourceLoader.loadResource(49));
						break;
					}
					default :
						break;
				}
				break;
			}
			case 2 : {
				switch (variant) {
					case 0 :
					case 7 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(39));
						break;
					}
					case 2 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(41));
						choiceSprites = new Sprite(ResourceLoader.loadResource(27)).split(4);
						pairFirstSprites = new Sprite(ResourceLoader.loadResource(24)).split(4);
						break;
					}
					case 3 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(53));
						choiceSprites = new Sprite[1];
						choiceSprites[0] = new Sprite(ResourceLoader.loadResource(33));
						break;
					}
					case 9 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(47));
						break;
					}
					case 10 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(37));
						choiceSprites = new Sprite(ResourceLoader.loadResource(30)).split(6);
						break;
					}
					case 11 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(40));
						break;
					}
					case 12 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(43));
						tileSprites = new Sprite(ResourceLoader.loadResource(9)).split(2);
						questionImg = new Sprite(ResourceLoader.loadResource(6));
						break;
					}
					case 14 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(51));
						choiceSprites = new Sprite(ResourceLoader.loadResource(32)).split(1);
						break;
					}
					default :
						break;
				}
				break;
			}
			case 3 : {
				switch (variant) {
					case 0 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(50));
						break;
					}
					case 1 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(44));
						// A backdrop already set elsewhere replaces the default sliding-puzzle
						// picture.
						if (cachedBackdrop != null) {
							cachedBoardSprite = cachedBackdrop;
						}
						else
							cachedBoardSprite = new Sprite(ResourceLoader.loadResource(22));
						answerSprites = new Sprite(ResourceLoader.loadResource(29)).split(4);
						break;
					}
					case 2 : {
						boardBackground = new Sprite(ResourceLoader.loadResource(48));
						// Combine both sprite sets into one array (4+4=8 slots)
						pieceSprites = new Sprite[8];
						Sprite[] sprites = new Sprite(ResourceLoader.loadResource(27)).split(4);
						for (int index = 0; index < sprites.length; index++)
							pieceSprites[index] = sprites[index];
						Sprite[] moreSprites = new Sprite(ResourceLoader.loadResource(28)).split(4);
						for (int index = 0; index < moreSprites.length; index++)
							pieceSprites[index + 4] = moreSprites[index];
						break;
					}
					case 4 :
					case 5 : {
						// Time attack gets no board background here, so bottomRow below falls back
						// to the footer height.
						if (!forceOutOfTime)
							boardBackground = new Sprite(ResourceLoader.loadResource(44));
						break;
					}
					default :
						break;
				}
				break;
			}
			default :
				break;
		}
		// bottomRow is the height of the puzzle area inside the background. For a 160-pixel
		// background it is 104, which gives titleY = 14 + 52 = 66, the middle of an area that
		// starts 14 pixels down.
		if (boardBackground != null) {
			bottomRow = boardBackground.height - 56;
		}
		else {
			bottomRow = 204 - Game.footerSprite.height;
		}
		titleY = 14 + (bottomRow >> 1);
		// startRound must run after the layout, because the polygon and ball setups read
		// boardBackground and bottomRow.
		startRound();
	}

	/**
	 * Rebuilds entryText from the digits typed before this call, then accepts at most one new
	 * digit key (codes 48 to 57), so a digit typed now appears in entryText only on the next call.
	 * Typing resets timer to 0; updateBoard uses this to end the round two updates after a wrong
	 * digit is typed.
	 */
	private void appendDigit() {
		entryText = "";
		for (int index = 0; index < entryCount; index++)
			entryText = entryText + entryDigits[index];
		if (Game.keyCode > 47 && Game.keyCode < 58 && entryCount < entryDigits.length) {
			timer = 0;
			int digit = Game.keyCode - 48;
			Game.consumeKey();
			entryDigits[Math.min(entryDigits.length, entryCount)] = "" + digit;
			if (entryCount < entryDigits.length)
				entryCount = entryCount + 1;
		}
	}

	/**
	 * Clears the typed answer; the five slots cap answers at five digits.
	 */
	private void resetEntry() {
		entryCount = 0;
		entryText = "";
		entryDigits = new String[5];
		for (int index = 0; index < entryDigits.length; index++)
			entryDigits[index] = "";
	}

	/**
	 * Calls Game.consumeKey, builds the next puzzle for the category and shows it; only round 0
	 * opens with the countdown phase instead.
	 */
	private void startRound() {
		Game.consumeKey();
		timer = 0;
		switch (category) {
			case 0 : {
				setupLevel();
				break;
			}
			case 2 : {
				setupVariant();
				break;
			}
			case 3 : {
				setupGridLayout();
				break;
			}
			default :
				break;
		}
		phase = 0;
		// The first round opens with the countdown
		if (roundCount == 0)
			phase = 4;
		dirtyBoard = true;
		dirtyOverlay = true;
	}

	/**
	 * Draws the text centred at x 88, the middle of the 176-pixel-wide screen, and adds the
	 * current stage's icon only on the stage list screen.
	 */
	public static void drawTitle(Graphics g, String text) {
		Sprite icon = Game.titleScreen.titleSprites[stageSlots[Game.currentStage]];
		TextRenderer.drawText(1, g, text, 88, Game.offset(11), Graphics.TOP | Graphics.HCENTER);
		if (Game.currentScreen == Game.SCREEN_STAGES) {
			icon.draw(g, 6, 6);
		}
	}

	/**
	 * Scales the category's base length for some stages and difficulties. For example, category 2
	 * on stage 13 gives 500 * 6 = 3000 ticks at difficulty 2 and 500 * 4 = 2000 otherwise. It also
	 * resets elapsedTime for the time-attack clock.
	 */
	private void setTimeLimit() {
		elapsedTime = 0;
		timeLimit = timeLimits[category];
		switch (Game.currentStage) {
			case 4 :
				if (Game.difficulty == 2) {
					timeLimit = timeLimit * 6;
					break;
				}
				timeLimit = timeLimit * 2;
				break;
			case 5 :
				timeLimit = timeLimit * 2;
				break;
			case 6 :
				if (Game.difficulty == 0)
					timeLimit = timeLimit / 2;
				break;
			case 7 :
				if (Game.difficulty == 2)
					timeLimit = timeLimit * 2;
				break;
			case 13 :
				if (Game.difficulty == 2) {
					timeLimit = timeLimit * 6;
					break;
				}
				timeLimit = timeLimit * 4;
				break;
			case 14 :
				timeLimit = timeLimit / 2;
				break;
			case 16 :
				if (Game.difficulty == 2) {
					timeLimit = timeLimit * 6;
					break;
				}
				timeLimit = timeLimit * 2;
				break;
			default :
				break;
		}
		countdown = timeLimit;
	}

	/**
	 * Runs once per input-phase update; the session is scored on the update where the count
	 * reaches 0.
	 */
	private void tickCountdown() {
		countdown = countdown - 1;
		if (countdown == 0) {
			scoreRound();
		}
	}

	/**
	 * Called when the player has answered. It evaluates the answer with the category's check and
	 * enters feedback phase 2, where update later counts the round. In time attack, one solved
	 * puzzle ends the session and scoreRound runs directly. The correct sound plays, or the wrong
	 * sound plus a vibration of 400.
	 */
	private void finishRound() {
		Game.consumeKey();
		timer = 0;
		if (forceOutOfTime) {
			scoreRound();
			return;
		}
		switch (category) {
			case 0 : {
				lastAnswerCorrect = isAnswerReached();
				phase = 2;
				break;
			}
			case 2 : {
				lastAnswerCorrect = isAnswerCorrect();
				phase = 2;
				break;
			}
			case 3 : {
				// Full repaint so the finished grid is drawn whole.
				lastAnswerCorrect = isGridComplete();
				phase = 2;
				dirtyBoard = true;
				dirtyOverlay = true;
				break;
			}
			default : {
				lastAnswerCorrect = true;
				phase = 2;
				break;
			}
		}
		if (lastAnswerCorrect) {
			ScreenManager.soundAction(3, 4);
			return;
		}
		ScreenManager.soundAction(3, 5);
		ScreenManager.vibrate(400);
	}

	/**
	 * Turns the session counters into score, points and percent, then grades the run and updates
	 * the records. Example with target 10, 8 correct, 2 failures and no wrong answers: 8/10 gives
	 * 204, the failure penalty 2/20 gives 25, so score is 179, maxScore is 179 * 1000 / 256 = 699
	 * and accuracyPct is 69, which is grade 1.
	 */
	private void scoreRound() {
		Game.consumeKey();
		if (!forceOutOfTime) {
			// Fixed-point result: correct answers against the target, minus half-weighted failures
			score = Game.fixedDiv(timeUnits << 8,
					targetValues[Game.currentStage][Game.difficulty] << 8);
			// Failures weigh half as much, because they are divided by twice the target.
			int failurePenalty = Game.fixedDiv(failures << 8,
					targetValues[Game.currentStage][Game.difficulty] * 2 << 8);
			score -= failurePenalty;
			int wrongPenalty = 256 * wrongAnswers / 100;
			score -= wrongPenalty;
			// Clamped so large penalties give 0 rather than a negative score.
			score = Math.max(0, score);
			maxScore = Game.fixedMul(score, 256000) >> 8;
			accuracyPct = Game.fixedMul(score, 25600) >> 8;
		}
		if (accuracyPct < 50 && !forceOutOfTime) {
			ScreenManager.soundAction(3, 1);
		}
		else {
			ScreenManager.soundAction(3, 6);
		}
		// Outside replay, time attack keeps the lowest elapsedTime per set and difficulty and goes
		// straight to results, while normal play grades the run and records it.
		if (!Game.replayMode) {
			if (forceOutOfTime) {
				if (elapsedTime < bestTimes[Game.setIndex][Game.difficulty]) {
					newRecord = true;
					bestTimes[Game.setIndex][Game.difficulty] = elapsedTime;
					bestNames[Game.setIndex][Game.difficulty] = Game.saveData.playerName;
				}
				showResults();
			}
			else {
				// 80 percent or more unlocks the next difficulty of this stage once, outside demo
				// mode, and stores that difficulty in Game.selectedStage.
				if (accuracyPct >= 80) {
					if (Game.difficulty < 2 && !LevelProgress.isDemoMode()
							&& !Game.saveData.unlocked[Game.currentStage][Game.difficulty + 1]) {
						Game.selectedStage = Game.difficulty + 1;
						Game.saveData.unlocked[Game.currentStage][Game.difficulty + 1] = true;
					}
					grade = 2;
				}
				else if (accuracyPct >= 50) {
					grade = 1;
				}
				else if (accuracyPct >= 20) {
					grade = 0;
				}
				else {
					grade = -1;
				}
				// The comparison is strictly greater, so tying the best keeps the earlier name.
				if (maxScore > bestScores[Game.currentStage][Game.difficulty]) {
					newRecord = true;
					bestScores[Game.currentStage][Game.difficulty] = maxScore;
					bestScoreNames[Game.currentStage][Game.difficulty] = Game.saveData.playerName;
				}
				Game.saveData.recordResult(Game.currentStage, grade);
				phase = 5;
			}
		}
		else if (Game.replayMode) {
			// In replay, records and unlocks stay unchanged. The points add to the running total,
			// the percent (capped at 100) fills the slot of this stage's icon, and the last queued
			// round saves all slot scores.
			Game.totalScore += maxScore;
			Game.categoryScores[stageSlots[Game.currentStage]] = Math.min(100, accuracyPct);
			if (Game.roundIndex == Game.stageQueue.length - 1) {
				Game.saveData.recordScores(Game.categoryScores);
			}
			phase = 5;
		}
		timer = 0;
	}

	/**
	 * Called once when the countdown ends: starts the session clock and enters the showing phase
	 * of round 0.
	 */
	public final void beginPlay() {
		setTimeLimit();
		frameDelay = 4;
		phase = 0;
		dirtyBoard = true;
		dirtyOverlay = true;
	}

	/**
	 * One tick. It handles two shortcut keys, runs the phase logic, then runs the category's own
	 * update for the same tick. A finished round is counted and the next one built only in phase
	 * 2, after the feedback pause. Phase 4 waits until tick 50, and phase 5 waits 40 ticks before
	 * the results screen.
	 */
	public final void update() {
		tickCount = tickCount + 1;
		frameDelay = 4;
		if (Game.keyPending) {
			// Key mask 4096 ends the session and scores it at once; 16384 does the same after
			// setting the correct count to 40.
			if (Game.isKeyPressed(4096)) {
				Game.consumeKey();
				scoreRound();
			}
			else if (Game.isKeyPressed(16384)) {
				Game.consumeKey();
				timeUnits = 40;
				scoreRound();
			}
		}
		switch (phase) {
			case 1 : {
				if (!forceOutOfTime) {
					tickCountdown();
					break;
				}
				// Time attack counts elapsed time up by 50 per tick instead of running the
				// countdown down.
				elapsedTime += 50;
				break;
			}
			case 2 : {
				dirtyBoard = true;
				dirtyOverlay = true;
				timer = timer + 1;
				boolean done = false;
				// Stage 15 holds the feedback until the path walk run by updateBoard reaches the
				// bottom row; other stages wait 20 ticks.
				if (Game.currentStage == 15) {
					if (cursorRow == gridRows - 1)
						done = true;
				}
				else if (timer > 20) {
					done = true;
				}
				if (done) {
					timer = 0;
					Game.consumeKey();
					// Streak example: two correct rounds in a row add 10 to streak and raise
					// streakBonus to 11; a third correct round adds 11 more.
					if (lastWasCorrect && lastAnswerCorrect) {
						streak = streak + streakBonus;
						streakBonus++;
					}
					else {
						streakBonus = 10;
					}
					lastWasCorrect = lastAnswerCorrect;
					// Rounds are counted here, after feedback, so a round cut off by the timer
					// counts neither way.
					if (lastAnswerCorrect)
						timeUnits++;
					else
						failures = failures + 1;
					roundCount = roundCount + 1;
					startRound();
				}
				break;
			}
			case 3 : {
				frameDelay = 2;
				timer++;
				break;
			}
			case 4 : {
				frameDelay = 8;
				// tickCount starts at 0 with the screen, so play begins after 50 updates of this
				// phase.
				if (tickCount == 50) {
					beginPlay();
				}
				// Stages 16 and 17 are not fully repainted on each countdown tick.
				if (Game.currentStage != 16 && Game.currentStage != 17) {
					dirtyBoard = true;
					dirtyOverlay = true;
				}
				Game.requestScreen(3);
				Game.refreshScreen();
				break;
			}
			case 5 : {
				timer++;
				frameDelay = 0;
				// After 40 ticks of the round-over banner, the results screen loads.
				if (timer >= 40) {
					timer = 0;
					Game.consumeKey();
					showResults();
				}
				if (Game.currentStage != 16 && Game.currentStage != 17) {
					dirtyOverlay = true;
					dirtyBoard = true;
				}
				break;
			}
			default :
				break;
		}
		// The category update runs after the phase switch, so it sees any phase change made above
		// in the same tick.
		switch (category) {
			case 0 : {
				updateInput();
				return;
			}
			case 2 : {
				updateBoard();
				break;
			}
			case 3 : {
				handleCursorInput();
				return;
			}
			default :
				break;
		}
	}

	/**
	 * Enters the results phase. boardBackground is set to null so paint no longer draws it, and
	 * the result sprites are loaded only now.
	 */
	private void showResults() {
		phase = 3;
		Game.resetTimer();
		boardBackground = null;
		countdownDigits = new Sprite(ResourceLoader.loadResource(10)).split(3);
		resultDigitSprites = new Sprite(ResourceLoader.loadResource(54)).split(2);
	}

	/**
	 * Bar width is the remaining share of time times 146 pixels, starting at x 20; with 150 of 300
	 * ticks left it is 73 pixels.
	 */
	private void drawProgressBar(Graphics g) {
		titleSprite.drawAt(g, 0, 0);
		g.setColor(0x315952);
		g.fillRect(20, 4, Game.fixedMul(Game.fixedDiv(countdown << 8, timeLimit << 8), 146 << 8) >> 8, 5);
	}

	/**
	 * Draws the puzzle of the current category; category 1 and unknown categories draw nothing
	 * here.
	 */
	private void drawModeContent(Graphics g) {
		switch (category) {
			case 0 :
				drawPuzzle(g);
				return;
			case 2 :
				drawCategoryBody(g);
				break;
			case 3 :
				drawGridScreen(g);
				return;
			default :
				break;
		}
	}

	/**
	 * Three lines centred around y 102: a caption, the formatted elapsed time in the large font,
	 * and a second caption.
	 */
	private void drawTimeResult(Graphics g) {
		int y = 102 - TextRenderer.metrics[3] - 10;
		TextRenderer.drawText(0, g, Game.texts[190], 88, y, Graphics.HCENTER | Graphics.VCENTER);
		y += TextRenderer.metrics[3] + 10;
		TextRenderer.drawText(3, g, Game.formatScore(elapsedTime, true, true), 88, y,
				Graphics.HCENTER | Graphics.VCENTER);
		y += TextRenderer.metrics[3] + 10;
		TextRenderer.drawText(0, g, Game.texts[191], 88, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the frame for the current phase. Background and board are repainted only when both
	 * dirty flags are set, which lets grid puzzles redraw part of the board. Outside results, time
	 * attack repaints the clock strip at the top each frame, with a shadow copy one pixel off.
	 * Results (phase 3) replace the board with a panel.
	 */
	public final void paint(Graphics g) {
		if (dirtyBoard && dirtyOverlay) {
			g.setClip(0, 0, 176, 204);
			Game.drawBackground(g);
		}
		if (forceOutOfTime && phase != 3) {
			g.setClip(0, 0, 176, 4 + TextRenderer.metrics[0] + 1);
			Game.drawBackground(g);
			String time = Game.formatScore(elapsedTime, true, true);
			TextRenderer.drawText(0, g, time, 88, 5, Graphics.TOP | Graphics.HCENTER);
			TextRenderer.drawText(2, g, time, 87, 4, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, 176, 204);
		}
		if (phase != 3) {
			if (boardBackground != null && dirtyBoard && dirtyOverlay)
				boardBackground.draw(g, 176 - boardBackground.width >> 1, 14);
			if (!forceOutOfTime)
				drawProgressBar(g);
		}
		if (phase == 3 && Game.replayMode) {
			Game.formatMessage(212, new String[]{"" + (Game.roundIndex + 1)});
		}
		switch (phase) {
			case 0 : {
				drawModeContent(g);
				return;
			}
			case 1 :
			case 2 :
			case 5 : {
				drawModeContent(g);
				if (phase == 2) {
					int index = 0;
					if (!lastAnswerCorrect)
						index = 1;
					// Centred on the 176 by 204 screen.
					int x = 176 - resultSprites[index].width >> 1;
					int y = 204 - resultSprites[index].height >> 1;
					if (Game.currentStage == 16 || Game.currentStage == 17) {
						g.setColor(0xffffff);
						g.fillArc(x, y, resultSprites[index].height, resultSprites[index].height, 0, 360);
					}
					// Blinks: visible for three ticks out of every six.
					if (timer % 6 < 3) {
						resultSprites[index].draw(g, x, y);
					}
					return;
				}
				if (phase == 5) {
					// The banner shakes by a random offset each frame, except on stages 16 and 17.
					int shakeX = Game.randomOffset(3);
					int shakeY = Game.randomOffset(3);
					if (Game.currentStage == 16 || Game.currentStage == 17) {
						shakeX = 0;
						shakeY = 0;
					}
					resultBanner.draw(g, (176 - resultBanner.width >> 1) + shakeX,
							(204 - resultBanner.height >> 1) + shakeY);
					// Outlined text: four offset copies, then the centre copy
					TextRenderer.drawText(0, g, Game.texts[223], 88, 112, Graphics.HCENTER | Graphics.VCENTER);
					TextRenderer.drawText(0, g, Game.texts[223], 89, 112, Graphics.HCENTER | Graphics.VCENTER);
					TextRenderer.drawText(0, g, Game.texts[223], 88, 113, Graphics.HCENTER | Graphics.VCENTER);
					TextRenderer.drawText(0, g, Game.texts[223], 88, 111, Graphics.HCENTER | Graphics.VCENTER);
					TextRenderer.drawText(0, g, Game.texts[223], 87, 112, Graphics.HCENTER | Graphics.VCENTER);
					TextRenderer.drawText(2, g, Game.texts[223], 88, 112, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}
			case 3 : {
				Game.drawPanel(g, 3, 5, 170, 194, false);
				if (forceOutOfTime) {
					drawTimeResult(g);
					return;
				}
				boolean showGrade = !Game.replayMode && grade >= 0;
				int lineHeight = TextRenderer.metrics[0];
				int y = 5 + (lineHeight >> 1);
				String title;
				if (newRecord && !Game.replayMode) {
					title = Game.texts[194];
				}
				else if (accuracyPct >= 100) {
					title = Game.texts[195];
				}
				else if (accuracyPct >= 80) {
					title = Game.texts[196];
				}
				else if (accuracyPct >= 50) {
					title = Game.texts[197];
				}
				else {
					title = Game.texts[198];
				}
				g.setColor(0xffffff);
				g.fillRect(7, 9, 10, 10);
				TextRenderer.drawText(0, g, title, 88, y, Graphics.TOP | Graphics.HCENTER);
				y += lineHeight;
				if (!showGrade)
					y += countdownDigits[0].height >> 1;
				// Icon and score text form one group centred on the screen; shift moves the icon
				// left so that the group, not the icon alone, is centred.
				int totalWidth = resultDigitSprites[0].width + 4 + TextRenderer.measure(3, "" + maxScore);
				int left = 176 - totalWidth >> 1;
				int shift = -(resultDigitSprites[0].width >> 1) + (totalWidth >> 1) - 2;
				resultDigitSprites[0].draw(g, (176 - resultDigitSprites[0].width >> 1) - shift, y);
				// Fill the icon from the bottom as the score animation progresses
				int fillHeight = Game.fixedMul(score, resultDigitSprites[0].height - 10 << 8);
				// 10240 is 40 << 8, so the fill grows over the first 40 ticks. With score 256 and
				// a 50-pixel icon the full fill is 40 pixels, and 20 of them show at timer 20.
				int visible = Game.fixedMul(Game.fixedDiv(Math.min(40, timer) << 8, 10240), fillHeight) >> 8;
				// Clips to a band of that height ending 5 pixels above the icon's bottom, so the
				// second frame shows only there.
				g.setClip(0, y + resultDigitSprites[0].height - visible - 5, 176, visible);
				resultDigitSprites[1].draw(g, (176 - resultDigitSprites[0].width >> 1) - shift, y);
				g.setClip(0, 0, 176, 204);
				TextRenderer.drawText(3, g, maxScore + "", left + resultDigitSprites[0].width + 4,
						y + (resultDigitSprites[0].height >> 1), Graphics.LEFT | Graphics.VCENTER);
				int boxY = y - (lineHeight >> 1) + (lineHeight + resultDigitSprites[1].height);
				g.setColor(0xe0e0e0);
				int boxHeight = lineHeight * 3;
				g.fillRect(8, boxY, 160, boxHeight);
				g.setColor(0xffffff);
				g.fillRect(8, boxY + 1, 160, 1);
				g.fillRect(8, boxY + boxHeight - 2, 160, 1);
				int lineY = boxY + (lineHeight >> 1);
				TextRenderer.drawText(0, g, Game.formatMessage(199, new String[]{"" + timeUnits}), 88, lineY,
						Graphics.TOP | Graphics.HCENTER);
				String[] failureArgs = {"" + failures};
				lineY += lineHeight;
				TextRenderer.drawText(0, g, Game.formatMessage(200, failureArgs), 88, lineY,
						Graphics.TOP | Graphics.HCENTER);
				lineY += lineHeight;
				lineY += lineHeight;
				// The grade is shown only outside replay and only when at least 20 percent was
				// reached.
				if (showGrade) {
					countdownDigits[grade].draw(g, 176 - countdownDigits[0].width >> 1, lineY);
					lineY += (lineHeight >> 1) + countdownDigits[0].height;
					TextRenderer.drawText(0, g, Game.formatMessage(201, new String[]{gradeNames[grade]}), 88, lineY,
							Graphics.TOP | Graphics.HCENTER);
				}
				return;
			}
			case 4 : {
				// Countdown digit: ticks 0 to 15 show 3, ticks 16 to 31 show 2, and from tick 32
				// it shows 1 until beginPlay at tick 50.
				int count = Math.max(1, 3 - tickCount / 16);
				int top = 102 - TextRenderer.metrics[3];
				int height = TextRenderer.metrics[3] * 2;
				// Black outer border
				g.setColor(0x000000);
				g.fillRect(0, top - 1, 176, height + 2);
				// White interior
				g.setColor(0xffffff);
				g.fillRect(0, top, 176, height);
				TextRenderer.drawText(3, g, "" + count, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			default :
				break;
		}
	}

	/** Draws a filled box with a one-pixel border. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int bgColor, int borderColor) {
		// drawRect with w + 1 by h + 1 covers w + 2 by h + 2 pixels: a one-pixel ring just outside
		// the filled area.
		g.setColor(borderColor);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		g.setColor(bgColor);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Reports whether any two positions hold the same value, comparing every ordered pair. An
	 * all-zero array of length 2 or more counts as having duplicates, which makes setupLevel's
	 * draw loop run at least once.
	 */
	private static boolean hasDuplicates(int[] arr) {
		for (int index = 0; index < arr.length; index++) {
			for (int other = 0; other < arr.length; other++)
				if (other != index && arr[index] == arr[other])
					return true;
		}
		return false;
	}

	/**
	 * Builds a category 0 round: a target sequence of choice indices, the speed it is shown at,
	 * and an empty input sequence. Sequences grow and speed up with roundCount. For example, in
	 * round 4 difficulty 2 shows 6 items of 10 ticks each, while difficulty 0 shows 3 items of 14
	 * ticks.
	 */
	private void setupLevel() {
		selectedIndex = -1;
		stageDelay = 20 - Math.min(14, roundCount + 2);
		int length = 2;
		choiceCount = 4;
		switch (Game.difficulty) {
			case 0 : {
				int count = 2 + roundCount / 3;
				if (roundCount > 2)
					count = Math.max(count, 3);
				length = Math.min(4, count);
				break;
			}
			case 1 : {
				stageDelay = Math.max(14, stageDelay);
				length = Math.min(5, 3 + roundCount / 3);
				break;
			}
			case 2 : {
				int count = 4 + roundCount / 2;
				stageDelay -= roundCount;
				stageDelay = Math.max(10, stageDelay);
				length = Math.min(6, count);
				break;
			}
			default :
				break;
		}
		answerSlots = new int[length];
		timer = 0;
		// Variant 3 asks for the colors ordered by how often they appear among 8, 16 or 24 balls,
		// using 3 colors below difficulty 2 and 4 at it.
		if (variant == 3) {
			selectedIndex = 0;
			int colors = 3;
			if (Game.difficulty == 2)
				colors = 4;
			choiceCount = colors;
			answerSlots = new int[colors];
			cellValues = new int[8 + 8 * Game.difficulty];
			// Draw balls until every color has a distinct count
			int[] counts = new int[colors];
			while (hasDuplicates(counts)) {
				counts = new int[colors];
				for (int index = 0; index < cellValues.length; index++) {
					cellValues[index] = Game.randomInt(colors);
				}
				for (int index = 0; index < cellValues.length; index++) {
					counts[cellValues[index]]++;
				}
			}
			for (int index = 0; index < colors; index++)
				answerSlots[index] = index;
			// Order the colors by count, most frequent first
			boolean sorted = false;
			while (!sorted) {
				sorted = true;
				for (int index = 1; index < counts.length; index++) {
					// Swaps counts and color indices together, so answerSlots ends as the colors
					// in descending count order; because the counts are distinct, that order is
					// unique.
					if (counts[index] > counts[index - 1]) {
						int count = counts[index - 1];
						counts[index - 1] = counts[index];
						counts[index] = count;
						int slot = answerSlots[index - 1];
						answerSlots[index - 1] = answerSlots[index];
						answerSlots[index] = slot;
						sorted = false;
					}
				}
			}
		}
		else {
			// Difficulty 0 uses only the left, up and right choices.
			if (Game.difficulty == 0)
				choiceCount = 3;
			for (int index = 0; index < answerSlots.length; index++) {
				answerSlots[index] = Game.randomInt(choiceCount);
				// No direct repeats
				if (index > 0 && answerSlots[index] == answerSlots[index - 1])
					index--;
			}
		}
		// stageOrder starts as -1 in every slot, a value no choice index has, so unfilled slots
		// never match answerSlots.
		stageOrder = new int[answerSlots.length];
		for (int index = 0; index < answerSlots.length; index++)
			stageOrder[index] = -1;
	}

	/**
	 * Advances the shown item every stageDelay ticks; after the last item it puts selectedIndex
	 * back to 0 and enters input. Because selectedIndex starts at -1, a 3-item sequence reaches
	 * input after 4 * stageDelay ticks, and the first period shows no item.
	 */
	private void advanceTimer() {
		timer = timer + 1;
		if (timer == stageDelay) {
			timer = 0;
			selectedIndex = selectedIndex + 1;
			if (selectedIndex == answerSlots.length) {
				selectedIndex = 0;
				Game.consumeKey();
				phase = 1;
			}
		}
	}

	/**
	 * Reads directional choices into stageOrder. Each tick first checks the slots entered so far.
	 * A full correct sequence finishes the round at once. A wrong entry is detected on the tick
	 * after the press, and the else branch then finishes the round in that same tick, since timer
	 * is not negative here.
	 */
	private void updateInput() {
		switch (phase) {
			case 0 : {
				advanceTimer();
				return;
			}
			case 1 : {
				boolean mistake = false;
				for (int index = 0; index < selectedIndex; index++) {
					if (stageOrder[index] != answerSlots[index]) {
						mistake = true;
					}
				}
				if (isAnswerReached()) {
					selectedIndex = stageOrder.length;
					finishRound();
					return;
				}
				if (selectedIndex != stageOrder.length && !mistake) {
					int direction = -1;
					// Key masks 1, 2, 4 and 8 map to choices 1 (up), 3 (down), 0 (left) and 2
					// (right), matching where drawPuzzle places them.
					if (Game.isKeyPressed(1)) {
						direction = 1;
					}
					else if (Game.isKeyPressed(2) && choiceCount > 3) {
						direction = 3;
					}
					else if (Game.isKeyPressed(4)) {
						direction = 0;
					}
					else if (Game.isKeyPressed(8)) {
						direction = 2;
					}
					if (direction != -1) {
						// Remembering the press hides that choice from the cross for one frame as
						// feedback.
						lastPressed = direction;
						if (selectedIndex < stageOrder.length) {
							stageOrder[selectedIndex] = direction;
						}
						Game.consumeKey();
						selectedIndex = selectedIndex + 1;
						if (selectedIndex == stageOrder.length) {
							timer = 0;
						}
					}
					break;
				}
				timer = timer + 1;
				if (timer > 0) {
					timer = 0;
					finishRound();
					return;
				}
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Returns true only when every slot of stageOrder equals answerSlots; any unfilled -1 slot
	 * makes it false.
	 */
	private boolean isAnswerReached() {
		boolean reached = true;
		for (int index = 0; index < stageOrder.length; index++) {
			if (stageOrder[index] != answerSlots[index]) {
				reached = false;
				break;
			}
		}
		return reached;
	}

	/**
	 * centerY is the middle of the board frame, whose bottom edge sits 15 pixels above the
	 * background's lower edge. Phase 0 shows the current item large plus the row of items shown so
	 * far. Phases 1, 2 and 5 show the choice cross around the frame and the row of the player's
	 * entries.
	 */
	private void drawPuzzle(Graphics g) {
		int centerY = 14 + boardBackground.height - (Game.boardFrame.height >> 1) - 15;
		switch (phase) {
			case 0 : {
				g.setColor(0x808080);
				if (variant != 3)
					headerSprite.drawAt(g, 176 - headerSprite.width >> 1, centerY - (headerSprite.height >> 1));
				if (selectedIndex != -1) {
					switch (variant) {
						case 0 :
							// Show the current target color swatch
							drawBox(g, 61, centerY - 27, 55, 55, shuffledColors[answerSlots[selectedIndex]], 0x808080);
							break;
						case 1 : {
							int half = pairFirstSprites[answerSlots[selectedIndex]].width >> 1;
							pairFirstSprites[answerSlots[selectedIndex]].draw(g, 88 - half, centerY - half);
							break;
						}
						case 3 : {
							// Variant 3 lays out its balls four per row.
							drawBalls(g, 4, choiceSprites[0].width);
							break;
						}
						default :
							break;
					}
				}
				if (variant != 3) {
					// selectedIndex + 1 items are filled, so the item being shown also appears in
					// the row.
					drawChoiceRow(g, answerSlots, selectedIndex + 1);
					return;
				}
				break;
			}
			case 1 :
			case 2 :
			case 5 : {
				Game.boardFrame.draw(g, 176 - Game.boardFrame.width >> 1,
						centerY - (Game.boardFrame.height >> 1));
				// Choices 0 and 2 sit left and right of the frame at x 52 and 124; choices 1 and 3
				// sit 36 pixels above and below centerY. With three choices the bottom one is
				// missing.
				for (int index = 0; index < choiceCount; index++) {
					// left=0, right=2
					if (index == 0 || index == 2) {
						int x = 52;
						if (index == 2)
							x = 124;
						if (lastPressed != index) {
							switch (variant) {
								case 0 :
									drawBox(g, x - 12, centerY - 12, 24, 24, shuffledColors[index], 0x808080);
									break;
								case 1 :
								case 3 :
									answerSprites[index].draw(g, x - 12, centerY - 12);
									break;
								default :
									break;
							}
						}
					}
					// up=1, down=3
					if (index == 1 || index == 3) {
						int y = centerY - 36;
						if (index == 3)
							y = centerY + 36;
						if (lastPressed != index) {
							switch (variant) {
								case 0 :
									drawBox(g, 75, y - 12, 24, 24, shuffledColors[index], 0x808080);
									break;
								case 1 :
								case 3 :
									answerSprites[index].draw(g, 76, y - 12);
									break;
								default :
									break;
							}
						}
					}
				}
				// Cleared after drawing, so a pressed choice is hidden for one frame only.
				lastPressed = -1;
				drawChoiceRow(g, stageOrder, selectedIndex);
				break;
			}
			default :
				break;
		}
	}

	/** Draws the answer cells as a centered horizontal row. */
	private void drawChoiceRow(Graphics g, int[] seq, int filled) {
		// Cells are 28 pixels apart and centred, so four cells sit at x 34, 62, 90 and 118. Only
		// filled cells with a non-negative value get content.
		int x = (176 - seq.length * 28 >> 1) + 2;
		for (int index = 0; index < seq.length; index++) {
			drawBox(g, x - 1, 30, 25, 25, 0xffffff, 0xffffff);
			if (index < filled && seq[index] >= 0) {
				switch (variant) {
					case 0 :
						g.setColor(shuffledColors[seq[index]]);
						g.fillRect(x - 1, 30, 25, 25);
						break;
					case 1 :
					case 3 :
						choiceSprites[seq[index]].draw(g, x + 12 - (choiceSprites[seq[index]].width >> 1),
								43 - (choiceSprites[seq[index]].height >> 1));
						break;
					default :
						break;
				}
			}
			x += 28;
		}
	}

	/**
	 * Builds a typed-number round. It resets the entry, generates the puzzle data for the variant
	 * into cellValues and related fields, then stores the solution from computeAnswer.
	 * operationKind is preset to a random operator index and is overwritten by variants that keep
	 * their own count or target in it.
	 */
	private void setupVariant() {
		resetEntry();
		bonusBase = 100;
		highlightColor = 0;
		cellValues = new int[2];
		enteredAnswer = Integer.MIN_VALUE;
		operationKind = Game.randomInt(4);
		selectedIndex = -1;
		// Item time shrinks by one tick per round; variant 12 recomputes it.
		stageDelay = 20 - roundCount;
		switch (variant) {
			case 0 : { // Arithmetic: two values and an operation
				// Difficulty 0 leaves out division.
				if (Game.difficulty == 0)
					operationKind = Game.randomInt(3);
				switch (operationKind) {
					case 0 : // +
						cellValues[0] = Game.randomInt(10 * (1 + Game.difficulty));
						cellValues[1] = Game.randomInt(10 * (1 + Game.difficulty));
						break;
					case 1 : // -
						cellValues[0] = Game.randomInt(20 * (1 + Game.difficulty));
						cellValues[1] = Game.randomInt(cellValues[0] - 1);
						break;
					case 2 : // *
						cellValues[0] = Game.randomInt(10 * (1 + Game.difficulty));
						cellValues[1] = Game.randomInt(10);
						// At difficulty 2, multipliers 0 and 1 are redrawn.
						if (Game.difficulty == 2) {
							while (cellValues[1] == 0 || cellValues[1] == 1)
								cellValues[1] = Game.randomInt(10);
						}
						break;
					case 3 : // / with an exact result and a divisor other than 1 and the dividend
						cellValues[0] = 1;
						cellValues[1] = 1;
						while (cellValues[1] == 1 || cellValues[1] == cellValues[0]) {
							cellValues[0] = Game.randomInt(100 * (1 + Game.difficulty));
							cellValues[1] = Game.randomInt(100 * (1 + Game.difficulty)) + 1;
							// Redraws only the divisor until it divides the dividend; the outer
							// loop then rejects divisor 1 and a divisor equal to the dividend. For
							// example, 84 with 12 gives 7.
							while (cellValues[0] % cellValues[1] != 0) {
								cellValues[1] = Game.randomInt(100 * (1 + Game.difficulty)) + 1;
							}
						}
						break;
					default :
						break;
				}
				break;
			}
			case 2 : { // Count the balls of one kind
				int kinds = 4;
				if (Game.difficulty == 0)
					kinds = 3;
				// The kind being asked about; computeAnswer counts balls of this kind.
				operationKind = Game.randomInt(kinds);
				cellValues = new int[16 + Game.difficulty * 4];
				for (int index = 0; index < cellValues.length; index++) {
					cellValues[index] = Game.randomInt(kinds);
				}
				break;
			}
			case 3 : { // Count the corners of a polygon
				// expectedAnswer is the corner count. Starting it at previousKind forces at least
				// one draw, and the loop rejects last round's count. Difficulty 0 draws 3 to 6
				// corners, difficulty 1 draws 3 to 10, and difficulty 2 draws 4 to 10.
				expectedAnswer = previousKind;
				highlightColor = 0xffe6a0;
				while (expectedAnswer == previousKind) {
					expectedAnswer = 3 + Game.randomInt(4 * (Game.difficulty + 1));
					if (Game.difficulty == 2)
						expectedAnswer = 4 + Game.randomInt(7);
				}
				int step = 0;
				previousKind = expectedAnswer;
				if (Game.difficulty == 2) { // Hard: random positions
					cellValues = new int[expectedAnswer * 2];
					for (int index = 0; index < cellValues.length; index += 2) {
						boolean overlap = true;
						while (overlap) {
							// Points are stored in 8-bit fixed point, hence the shifts; 2560 below
							// is 10 pixels.
							cellValues[index] = Game.randomInt(boardBackground.width) << 8;
							cellValues[index + 1] = Game.randomInt(bottomRow) << 8;
							overlap = false;
							// Keep the points at least 10 pixels apart
							for (int other = 0; other < index; other += 2) {
								if (index != other && Math.abs(cellValues[index] - cellValues[other]) < 2560
										&& Math.abs(cellValues[index + 1] - cellValues[other + 1]) < 2560) {
									overlap = true;
								}
							}
						}
					}
				}
				else { // Regular polygon
					// Walks the polygon edge by edge from the origin. Each corner is the previous
					// one plus a 100-pixel step (25600 = 100 << 8) in a direction turned by 360 /
					// n degrees. Integer division rounds the turn, so 7 corners turn 51 degrees
					// each.
					step = 360 / expectedAnswer;
					int angle = 0;
					cellValues = new int[expectedAnswer * 2];
					for (int index = 2; index < cellValues.length; index += 2) {
						int dx = Game.fixedMul(25600, Game.sinFixed(angle));
						int dy = Game.fixedMul(25600, Game.cosFixed(angle));
						cellValues[index] = cellValues[index - 2] + dx;
						cellValues[index + 1] = cellValues[index - 1] + dy;
						angle += step;
					}
				}
				// Normalises either shape to a 75-pixel box centred on the origin, which
				// drawPolygon offsets to the screen point it is given.
				scaleCoords(cellValues, 75);
				int angle = -90;
				// Turn even polygons into stars by pulling every other corner inwards
				if (Game.difficulty < 2 && expectedAnswer > 6 && expectedAnswer % 2 == 0) {
					for (int index = 0; index < cellValues.length; index += 2) {
						// Even-numbered corners move 20 pixels (5120 = 20 << 8) along a direction
						// that starts at -90 degrees and turns by step per corner; odd corners
						// keep offset 0. Only 8 or 10 corners qualify, which only difficulty 1
						// draws.
						int offset = 0;
						if (index / 2 % 2 == 0)
							offset = -5120;
						int dx = Game.fixedMul(offset, Game.sinFixed(angle));
						int dy = Game.fixedMul(offset, Game.cosFixed(angle));
						cellValues[index] += dx;
						cellValues[index + 1] += dy;
						angle += step;
					}
				}
				break;
			}
			case 7 : { // Number sequence: continue the series
				// Series rule: next = prev + addend + prev * factor. Difficulty 0 adds (factor 0),
				// and higher difficulties multiply by factor + 1 (addend 0). Example at difficulty
				// 1: start 2 and factor 3 show 2,8,32 and expect 128.
				cellValues = new int[1];
				int start = 0;
				int addend = 0;
				int factor = 0;
				int key;
				// Repeats until start + factor + addend differs from the previous round's value,
				// which serves as the repeat key.
				for (key = previousKind; previousKind == key; key = start + factor + addend) {
					switch (Game.difficulty) {
						case 0 :
							start = 1 + Game.randomInt(2);
							addend = 1 + Game.randomInt(10);
							break;
						case 1 :
							start = 1 + Game.randomInt(5);
							factor = 2 + Game.randomInt(3);
							break;
						case 2 :
							start = 3 + Game.randomInt(4);
							factor = 3 + Game.randomInt(4);
							break;
						default :
							break;
					}
				}
				previousKind = key;
				answerSlots = new int[3];
				answerSlots[0] = start;
				equationText = "" + start;
				for (int index = 1; index < 3; index++) {
					answerSlots[index] = answerSlots[index - 1] + addend + answerSlots[index - 1] * factor;
					equationText = equationText + "," + answerSlots[index];
				}
				cellValues[0] = answerSlots[2] + addend + answerSlots[2] * factor;
				break;
			}
			case 9 : { // Sum the moving numbers; entries: value, x, y, dx, dy, blink period
				// operationKind here is how many numbers appear: 3 to 6 plus 3 per difficulty
				// level, each taking six cellValues slots.
				operationKind = 3 + Game.randomInt(4) + Game.difficulty * 3;
				cellValues = new int[operationKind * 6];
				int moving = 0;
				int speed = 3 + Game.difficulty;
				switch (Game.difficulty) {
					case 0 :
						// The first entries get a velocity; the number of moving entries grows
						// with roundCount up to a cap per difficulty.
						moving = Math.min(3, roundCount + 1) + Game.randomInt(2);
						break;
					case 1 :
						moving = Math.min(4, roundCount + 1) + Game.randomInt(3);
						break;
					case 2 :
						moving = Math.min(5, roundCount + 1) + Game.randomInt(3);
						break;
					default :
						break;
				}
				for (int index = 0; index < cellValues.length; index += 6) {
					cellValues[index] = Game.randomInt(10);
					cellValues[index + 1] = Game.randomInt(boardBackground.width - boardBackground.width / 3);
					cellValues[index + 2] = Game.randomInt(boardBackground.height - 56 - TextRenderer.metrics[3]);
					if (moving > 0) {
						moving--;
						// Redraws until at least one velocity component is nonzero; the fresh
						// array holds 0, so this runs at least once.
						while (Math.abs(cellValues[index + 3]) < 1 && Math.abs(cellValues[index + 4]) < 1) {
							cellValues[index + 3] = Game.randomOffset(speed);
							cellValues[index + 4] = Game.randomOffset(speed);
						}
					}
					else {
						cellValues[index + 3] = 0;
						cellValues[index + 4] = 0;
						// At difficulty 2, a static number gets a blink period near 12 ticks when
						// randomInt(3) returns 0.
						if (variant == 9 && Game.randomInt(3) == 0 && Game.difficulty == 2) {
							cellValues[index + 5] = 12 + Game.randomOffset(6);
						}
					}
				}
				// Nudge neighbours that share a row or column
				for (int index = 6; index < cellValues.length; index += 6) {
					// Only consecutive entries are compared; when they share an x or y, the
					// earlier one moves 5 pixels right and down.
					if (cellValues[index - 6 + 1] == cellValues[index + 1] || cellValues[index - 6 + 2] == cellValues[index + 2]) {
						cellValues[index - 6 + 1] += 5;
						cellValues[index - 6 + 2] += 5;
					}
				}
				break;
			}
			case 10 : { // Bouncing balls; entries: number, x, y, max speed, speed, dx
				// Ball count grows with the round and is capped at 5 below difficulty 2 and at 9
				// at it; for example, difficulty 1 in round 3 gives min(5, 2 + 3) = 5. It is never
				// below 2.
				int count = Math.min(Math.min(9, (Game.difficulty / 2 + 1) * 5),
						2 + Math.max(0, roundCount - 1 + Game.difficulty));
				cellValues = new int[count * 6];
				hintMode = 0;
				if (Game.difficulty == 2 || Game.difficulty == 1)
					hintMode = Game.randomInt(2);
				maxValue = 100;
				// Regenerates the whole set until every two balls' maximum speeds differ by at
				// least 64 (a quarter pixel), so the fastest and slowest are unambiguous. The
				// zero-filled first array fails the check, which forces one pass.
				while (!hasDistinctSpeeds(cellValues, 64)) {
					cellValues = new int[count * 6];
					int fastest = 0;
					int slowest = Integer.MAX_VALUE;
					for (int index = 0; index < cellValues.length; index += 6) {
						int ball = index / 6;
						cellValues[index] = index / 6 + 1;
						int spriteWidth = choiceSprites[0].width;
						// Balls are spread evenly across the board with count - 1 gaps, shifted by
						// half a sprite; count is at least 2, so the division is defined.
						cellValues[index + 1] = ball * ((boardBackground.width - (spriteWidth << 1)) / (count - 1))
								- (choiceSprites[0].width >> 1) + spriteWidth << 8;
						cellValues[index + 2] = Game.randomInt(maxValue << 8) / 2;
						// Maximum fall speed from 1024 to 2303, about 4 to 9 pixels per tick.
						cellValues[index + 3] = 1024 + Game.randomInt(1280);
						// The answer is the fastest ball, or the slowest one in the second hint mode
						if (hintMode == 0) {
							if (fastest < cellValues[index + 3]) {
								fastest = cellValues[index + 3];
								operationKind = ball + 1;
							}
						}
						else if (slowest > cellValues[index + 3]) {
							slowest = cellValues[index + 3];
							operationKind = ball + 1;
						}
						// Sideways drift starts at difficulty 1, or after round 6.
						if (Game.difficulty > 0 || roundCount > 6) {
							cellValues[index + 5] = Game.randomOffset(3) << 8;
						}
					}
				}
				// Fifty physics steps run before showing, so the balls start mid-bounce.
				for (int index = 0; index < 50; index++)
					moveBalls();
				break;
			}
			case 11 : { // Clock hands: time difference
				cellValues = new int[2];
				// Two hours: the first is 1 to 6, and the second is 1 to range hours later. The
				// answer is their difference, so 3 and 6 give 3.
				cellValues[0] = 1 + Game.randomInt(6);
				int range = 0;
				switch (Game.difficulty) {
					case 0 :
						range = 3;
						break;
					case 1 :
						range = 8;
						break;
					case 2 :
						range = 11;
						break;
					default :
						break;
				}
				cellValues[1] = cellValues[0] + 1 + Game.randomInt(range);
				break;
			}
			case 12 : { // Tiles sliding in and out
				selectedIndex = 0;
				// Example: difficulty 1 in round 4 gives 20 - 4 + 6 = 22 ticks per step; the floor
				// is 15.
				stageDelay = 20 - Math.min(10, roundCount) + (3 - Game.difficulty) * 3;
				stageDelay = Math.max(stageDelay, 15);
				// Number of steps, clamped to 1 to 7 below; step 0 is the opening arrival.
				int length = Game.difficulty + Math.min(2, roundCount)
						+ Game.randomInt((Game.difficulty + 1) * 2);
				if (Game.difficulty == 0 && roundCount > 3)
					length++;
				answerSlots = new int[Math.max(1, Math.min(7, length))];
				stageOrder = new int[answerSlots.length];
				cellValues = new int[answerSlots.length];
				// operationKind now tracks the running tile count, starting with the 1 to 3 tiles
				// that step 0 brings.
				operationKind = 1 + Game.randomInt(3);
				answerSlots[0] = 1;
				stageOrder[0] = operationKind;
				cellValues[0] = operationKind;
				for (int index = 1; index < answerSlots.length; index++) {
					// 0 = tiles leave, 1 = tiles arrive
					answerSlots[index] = Game.randomInt(2);
					// Below 2 tiles the step is forced to be an arrival of 1 to 3 tiles; a
					// departure removes between 1 and all of the previous count. Example: 2 tiles,
					// then 1 leaves, then the single tile forces an arrival of 3, so the answer is
					// 4.
					if (operationKind < 2)
						answerSlots[index] = 1;
					switch (answerSlots[index]) {
						case 0 :
							stageOrder[index] = 1 + Game.randomInt(cellValues[index - 1]);
							operationKind -= stageOrder[index];
							break;
						case 1 :
							stageOrder[index] = 1 + Game.randomInt(3);
							operationKind += stageOrder[index];
							break;
						default :
							break;
					}
					cellValues[index] = operationKind;
				}
				break;
			}
			case 14 : { // Ladder lottery; cell flags: 1 = lane, 2 = rung, 4 and 8 = walked path
				// start and operationKind begin so that the loop runs once. It retries while the
				// walked path ends on the lane it started from; operationKind holds the 1-based
				// end lane.
				int start = 0;
				operationKind = 1;
				// Retry until the path does not end below its starting lane
				while (start == operationKind - 1) {
					gridCols = 17;
					gridRows = 10;
					int lanes = Math.max(3, (1 + Game.difficulty) * 2 + Game.randomInt(4));
					gridCells = new int[gridCols * gridRows];
					int x = 0;
					int[] laneX = new int[lanes];
					// Lanes sit spacing columns apart from column 0: 5 lanes give spacing 4 and
					// lanes at 0, 4, 8, 12 and 16.
					int spacing = gridCols / (lanes - 1);
					for (int index = 0; index < lanes; index++) {
						for (int row = 0; row < gridRows; row++)
							gridCells[x + row * gridCols] = 1;
						laneX[index] = x;
						x += spacing;
					}
					int extra = 2 * Game.difficulty;
					switch (Game.difficulty) {
						case 0 :
							extra += roundCount / 5;
							break;
						case 1 :
							extra += 5;
							extra += roundCount / 2;
							break;
						case 2 :
							extra += 6;
							extra += roundCount;
							break;
						default :
							break;
					}
					int rungs = lanes + Game.randomInt(extra);
					for (int index = 0; index < rungs; index++) {
						// A rung starts at any lane but the last and spans spacing columns to the
						// next lane, on rows 1 to gridRows - 2. It is redrawn when a rung already
						// ends at this lane from the left, or starts at the next lane, in the same
						// row, so no lane cell joins two rungs in one row.
						int lane = laneX[Game.randomInt(laneX.length - 1)];
						int row = 1 + Game.randomInt(gridRows - 2);
						boolean leftTaken = false;
						if (lane > 0)
							leftTaken = (gridCells[lane - 1 + row * gridCols] & 2) != 0;
						boolean rightTaken = (gridCells[lane + spacing + row * gridCols] & 2) != 0;
						if (!leftTaken && !rightTaken) {
							for (int column = 0; column < spacing; column++)
								gridCells[lane + column + row * gridCols] |= 2;
						}
						else
							index--;
					}
					start = Game.randomInt(laneX.length);
					cursorCol = laneX[start];
					cursorRow = 0;
					// Previewing walks the path without marking cells, to find the lane where it
					// ends. Afterwards the cursor goes back to the top of the start lane and
					// lastDirection is reset, so the visible walk starts clean.
					previewing = true;
					while (cursorRow < gridRows - 1)
						moveCursorInPath();
					previewing = false;
					for (int index = 0; index < laneX.length; index++) {
						if (cursorCol == laneX[index])
							operationKind = index + 1;
					}
					cursorRow = 0;
					cursorCol = laneX[start];
					lastDirection = -1;
				}
				break;
			}
			default :
				break;
		}
		// computeAnswer reads the fields set above, so it must run last.
		expectedAnswer = computeAnswer();
	}

	/** Checks that the max speeds of all balls differ by at least minGap. */
	private boolean hasDistinctSpeeds(int[] arr, int minGap) {
		// Compares the maximum speed (slot 3) of every pair of six-int entries; the values are
		// read from cellValues, which is the array its one caller passes.
		boolean distinct = true;
		for (int index = 0; index < arr.length; index += 6) {
			for (int other = 0; other < arr.length; other += 6) {
				if (index != other && Math.abs(cellValues[index + 3] - cellValues[other + 3]) < minGap)
					distinct = false;
			}
		}
		return distinct;
	}

	/**
	 * Derives the solution from the generated data: the arithmetic result, a count of the asked
	 * kind of ball, the corner count, the next series term, the sum of the moving numbers, or the
	 * hour difference. Variants 10, 12 and 14 stored their answer in operationKind during setup.
	 */
	private int computeAnswer() {
		switch (variant) {
			case 0 : {
				switch (operationKind) {
					case 0 :
						return cellValues[0] + cellValues[1];
					case 1 :
						return cellValues[0] - cellValues[1];
					case 2 :
						return cellValues[0] * cellValues[1];
					case 3 :
						// The division is exact by construction in setupVariant.
						return cellValues[0] / cellValues[1];
					default :
						return 0;
				}
			}
			case 2 : {
				int count = 0;
				for (int index = 0; index < cellValues.length; index++) {
					if (cellValues[index] == operationKind)
						count = count + 1;
				}
				return count;
			}
			case 3 :
				// Each corner uses two ints.
				return cellValues.length >> 1;
			case 7 :
				return cellValues[0];
			case 9 : {
				// Sum of the moving numbers
				int sum = 0;
				for (int index = 0; index < cellValues.length; index += 6) {
					if (cellValues[index + 3] != 0 || cellValues[index + 4] != 0)
						sum += cellValues[index];
				}
				return sum;
			}
			case 10 :
			case 12 :
			case 14 :
				return operationKind;
			case 11 :
				return cellValues[1] - cellValues[0];
			default :
				return 0;
		}
	}

	/**
	 * Compares the parsed entry with the solution; with nothing typed, enteredAnswer is
	 * Integer.MIN_VALUE.
	 */
	private boolean isAnswerCorrect() {
		if (expectedAnswer == enteredAnswer)
			return true;
		return false;
	}

	/**
	 * One physics step in 8-bit fixed point. Position gains speed, speed gains 128 (half a pixel)
	 * up to the ball's maximum, and reaching the floor at maxValue reverses the speed. Horizontal
	 * drift bounces between 0 and the board width minus one sprite.
	 */
	private void moveBalls() {
		for (int index = 0; index < cellValues.length; index += 6) {
			// Gravity with a per-ball speed limit, bouncing off the floor
			cellValues[index + 2] += cellValues[index + 4];
			cellValues[index + 4] += 128;
			cellValues[index + 4] = Math.min(cellValues[index + 3], cellValues[index + 4]);
			if (cellValues[index + 2] >= maxValue << 8) {
				cellValues[index + 2] = maxValue << 8;
				cellValues[index + 4] = -cellValues[index + 4];
			}
			cellValues[index + 1] += cellValues[index + 5];
			if (cellValues[index + 1] >= boardBackground.width - choiceSprites[0].width << 8) {
				cellValues[index + 1] = boardBackground.width - choiceSprites[0].width << 8;
				cellValues[index + 5] = -cellValues[index + 5];
			}
			else if (cellValues[index + 1] < 0) {
				cellValues[index + 1] = 0;
				cellValues[index + 5] = -cellValues[index + 5];
			}
		}
	}

	/** Moves one step along the ladder path: sideways along rungs first, otherwise down. */
	private void moveCursorInPath() {
		boolean moved = false;
		// Tries right, then left, then down; a nonzero cell is a lane or rung. lastDirection
		// blocks stepping straight back, so after crossing a rung to the right the walker cannot
		// return left and goes down instead.
		if (cursorCol < gridCols - 1 && gridCells[cursorCol + 1 + cursorRow * gridCols] != 0 && lastDirection != 0) {
			lastDirection = 2;
			cursorCol++;
			moved = true;
		}
		if (cursorCol > 0 && !moved && gridCells[cursorCol - 1 + cursorRow * gridCols] != 0 && lastDirection != 2) {
			lastDirection = 0;
			cursorCol--;
			moved = true;
		}
		if (cursorRow < gridRows - 1 && !moved && gridCells[cursorCol + (cursorRow + 1) * gridCols] != 0) {
			lastDirection = 3;
			cursorRow++;
			moved = true;
		}
		// In the visible walk, downward steps set flag 8 to light the lane segment, and sideways
		// steps, or stepping down onto a rung cell, set flag 4 to light the rung.
		if (!previewing && moved) {
			if (lastDirection == 3) {
				gridCells[cursorCol + cursorRow * gridCols] |= 8;
			}
			if (lastDirection != 3 || (gridCells[cursorCol + cursorRow * gridCols] & 2) != 0) {
				gridCells[cursorCol + cursorRow * gridCols] |= 4;
			}
		}
	}

	/**
	 * Per-tick logic for typed-number puzzles. Only variant 12 has a timed showing phase; the
	 * others start input at once. During input it animates the variant, then checks the answer
	 * before reading a new digit: a matching number finishes the round on the next tick, and a
	 * differing prefix finishes it two ticks after the digit. During feedback the ladder walk
	 * advances one step per tick.
	 */
	private void updateBoard() {
		switch (phase) {
			case 0 : {
				switch (variant) {
					case 12 :
						advanceTimer();
						return;
					default :
						phase = 1;
						return;
				}
			}
			case 1 : {
				timer = timer + 1;
				if (variant == 10) {
					moveBalls();
				}
				else if (variant == 3) {
					// Polygon rotation speed is roundCount degrees per tick, capped at 15, so
					// round 0 does not turn.
					stepCounter += Math.min(15, roundCount);
				}
				else if (variant == 11) {
					// Both clock hands turn one degree per tick together, so the hour difference
					// stays the same.
					stepCounter++;
				}
				else if (variant == 9) {
					for (int index = 0; index < cellValues.length; index += 6) {
						cellValues[index + 1] += cellValues[index + 3];
						cellValues[index + 2] += cellValues[index + 4];
						if (cellValues[index + 1] < 0) {
							cellValues[index + 1] = 0;
							cellValues[index + 3] = -cellValues[index + 3];
						}
						// Numbers bounce inside the board, with the right edge leaving room for
						// one digit in font 3.
						int right = boardBackground.width - TextRenderer.measure(3, "8");
						if (cellValues[index + 1] >= right) {
							cellValues[index + 1] = right;
							cellValues[index + 3] = -cellValues[index + 3];
						}
						if (cellValues[index + 2] < 0) {
							cellValues[index + 2] = 0;
							cellValues[index + 4] = -cellValues[index + 4];
						}
						int bottom = boardBackground.height - TextRenderer.metrics[3] - 56;
						if (cellValues[index + 2] >= bottom) {
							cellValues[index + 2] = bottom;
							cellValues[index + 4] = -cellValues[index + 4];
						}
					}
				}
				String answer = expectedAnswer + "";
				boolean mismatch = false;
				if (entryText.length() > 0) {
					// Compares typed digits against the answer's leading digits: with answer 42,
					// typing 4 matches and typing 5 does not.
					int length = Math.min(answer.length(), entryText.length());
					for (int index = 0; index < length; index++) {
						if (entryText.charAt(index) != answer.charAt(index))
							mismatch = true;
					}
				}
				if (isAnswerCorrect()) {
					finishRound();
					return;
				}
				// timer was reset to 0 when the last digit arrived, so this fires exactly two
				// ticks later, once that digit has reached entryText.
				if (mismatch && timer == 2) {
					finishRound();
					return;
				}
				appendDigit();
				if (entryText.length() > 0) {
					enteredAnswer = Integer.parseInt(entryText);
					return;
				}
				enteredAnswer = Integer.MIN_VALUE;
				break;
			}
			case 2 :
			case 5 : {
				if (variant == 14) {
					moveCursorInPath();
					return;
				}
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Rotates each fixed-point x, y pair in place by angle degrees about the origin: x' = x cos +
	 * y sin, y' = y cos - x sin.
	 */
	private static void rotateCoords(int[] coords, int angle) {
		for (int index = 0; index < coords.length; index += 2) {
			int x = Game.fixedMul(coords[index], Game.cosFixed(angle))
					- Game.fixedMul(coords[index + 1], -Game.sinFixed(angle));
			int y = Game.fixedMul(coords[index], -Game.sinFixed(angle))
					+ Game.fixedMul(coords[index + 1], Game.cosFixed(angle));
			coords[index] = x;
			coords[index + 1] = y;
		}
	}

	/** Scales [x0,y0,x1,y1,...] to targetSize pixels, centered on the origin. */
	private static void scaleCoords(int[] coords, int targetSize) {
		// Finds the bounding box, then maps each axis separately to 0..targetSize and subtracts
		// half, so width and height both become targetSize even for a shape that was not square.
		// Example: x from 0 to 200 pixels with targetSize 75 gives scale 96/256, and x 200 maps to
		// 75 - 37.5 = 37.5 pixels.
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (int index = 0; index < coords.length; index++) {
			if (index % 2 == 0) {
				minX = Math.min(minX, coords[index]);
				maxX = Math.max(maxX, coords[index]);
			}
			else {
				minY = Math.min(minY, coords[index]);
				maxY = Math.max(maxY, coords[index]);
			}
		}
		int width = maxX - minX;
		int height = maxY - minY;
		int size;
		int scaleX = Game.fixedDiv(size = targetSize << 8, width);
		int scaleY = Game.fixedDiv(size, height);
		for (int index = 0; index < coords.length; index++) {
			if (index % 2 == 0) {
				coords[index] -= minX;
				coords[index] = Game.fixedMul(coords[index], scaleX) - (size >> 1);
			}
			else {
				coords[index] -= minY;
				coords[index] = Game.fixedMul(coords[index], scaleY) - (size >> 1);
			}
		}
	}

	/**
	 * Draws the corners as a closed outline around screen point x, y. It works on a copy, so
	 * rotating by angle leaves cellValues unchanged, and shifts the fixed-point values to pixels.
	 * It puts the corner sprite on each point when one is loaded and marks the corner whose array
	 * index equals highlight; selectedIndex -1 passes -2 and marks none.
	 */
	private void drawPolygon(Graphics g, int[] points, int x, int y, int angle, int highlight) {
		int[] copy = new int[points.length];
		for (int index = 0; index < copy.length; index++) {
			copy[index] = points[index];
		}
		if (angle != 0) {
			rotateCoords(copy, angle);
		}
		for (int index = 0; index < copy.length; index++) {
			copy[index] >>= 8;
		}
		for (int index = 0; index < copy.length; index += 2) {
			if (choiceSprites != null) {
				int half = choiceSprites[0].width >> 1;
				choiceSprites[0].draw(g, x + copy[index] - half, y + copy[index + 1] - half);
			}
			if (index > 0) {
				g.drawLine(x + copy[index - 2], y + copy[index - 1], x + copy[index], y + copy[index + 1]);
			}
			if (index == highlight) {
				g.drawRect(x + copy[index] - 2, y + copy[index + 1] - 2, 4, 4);
			}
		}
		int length = copy.length;
		// Closing edge from the last corner back to the first.
		g.drawLine(x + copy[length - 2], y + copy[length - 1], x + copy[0], y + copy[1]);
	}

	/**
	 * Lays out cellValues as balls, columns per row with 3 pixels between them, with the block
	 * centred on x 88 and on titleY. Variants 2 and 3 draw the sprite for each value; the others
	 * draw a circle in the palette color.
	 */
	private void drawBalls(Graphics g, int columns, int size) {
		int half = size / 2;
		int count = cellValues.length;
		int startX;
		int x = startX = 88 - ((size + 3) * (columns - 1) >> 1);
		int rowStep = size + 3;
		int rows = count / columns;
		if (variant == 3)
			titleY = 14 + (boardBackground.height >> 1);
		int y = titleY - (rows * rowStep >> 1);
		for (int index = 0; index < count; index++) {
			if (variant != 2 && variant != 3) {
				g.setColor(paletteColors[cellValues[index]]);
				g.fillArc(x - half, y - half, size, size, 0, 360);
			}
			else
				choiceSprites[cellValues[index]].draw(g, x - half, y);
			x += size + 3;
			if ((index + 1) % columns == 0) {
				y += rowStep;
				x = startX;
			}
		}
	}

	/**
	 * Draws a clock's hands at xp, yp: a fixed hand pointing up, and an hour hand at 30 degrees
	 * per hour, turned further by stepCounter. Hour 3 gives angle 90, so sin 1 and cos 0 point the
	 * hour hand right; hour 0 gives 180, pointing up. A grey copy one pixel off is drawn first as
	 * a shadow.
	 */
	private void drawClockHand(Graphics g, int xp, int yp, int size, int hour) {
		xp--;
		int angle = 180 - 30 * hour - stepCounter;
		int length = size - size / 4;
		int dx = Game.fixedMul(Game.sinFixed(angle), length / 3 << 8) >> 8;
		int dy = Game.fixedMul(Game.cosFixed(angle), length / 3 << 8) >> 8;
		// shadow
		g.setColor(0xbbbbbb);
		g.drawLine(xp + 1, yp - length / 2, xp + 1, yp);
		g.drawLine(xp, yp + 1, xp + dx, yp + dy + 1);
		g.drawLine(xp + 1, yp, xp + dx + 1, yp + dy);
		// hands
		g.setColor(0x000000);
		g.drawLine(xp, yp - length / 2, xp, yp);
		g.drawLine(xp, yp, xp + dx, yp + dy);
	}

	/**
	 * Question image drawn at y 105, the row where the variant 12 tiles slide.
	 */
	private void drawBoardFrame(Graphics g) {
		questionImg.draw(g, (176 - questionImg.width >> 1) - 1, 105);
	}

	/**
	 * Draws typed-number puzzles. The showing phase has content only for variant 12; phases 1, 2
	 * and 5 draw the puzzle plus the prompt line with the typed answer.
	 */
	private void drawCategoryBody(Graphics g) {
		switch (phase) {
			case 0 : {
				switch (variant) {
					case 12 : {
						int x = 88;
						int span = boardBackground.width >> 1;
						int tile = 0;
						// A leaving step (0) draws frame 1 tiles moving from the centre out to the
						// right, clipped to the right half. An arriving step (1) draws frame 0
						// tiles entering from the left edge until they reach the centre, clipped
						// to the left half, so they vanish there.
						switch (answerSlots[selectedIndex]) {
							case 0 : {
								x = 88 - tileSprites[0].width;
								span += tileSprites[0].width;
								tile = 1;
								g.setClip(88, 14, boardBackground.width >> 1, boardBackground.height);
								break;
							}
							case 1 : {
								int edge = 88 - span;
								int offset = stageOrder[selectedIndex] * tileSprites[0].width;
								span += offset;
								x = edge - offset;
								g.setClip(176 - boardBackground.width >> 1, 14, boardBackground.width >> 1,
										boardBackground.height);
								break;
							}
							default :
								break;
						}
						// The offset grows linearly from 0 to span over stageDelay ticks, so at
						// timer = stageDelay / 2 the tiles have moved half of span.
						int tileX = x + (Game.fixedMul(span << 8, Game.fixedDiv(timer << 8, stageDelay << 8)) >> 8);
						for (int index = 0; index < stageOrder[selectedIndex]; index++) {
							tileSprites[tile].draw(g, tileX, 105);
							tileX += tileSprites[tile].width;
						}
						g.setClip(0, 0, 176, 204);
						drawBoardFrame(g);
						break;
					}
					default :
						break;
				}
				return;
			}
			case 1 :
			case 2 :
			case 5 : {
				switch (variant) {
					case 0 :
						// Shows for example 7*3=21 while typing; entryText holds the digits typed
						// before this tick.
						TextRenderer.drawText(3, g, cellValues[0] + "" + operatorSymbols[operationKind] + "" + cellValues[1]
								+ "=" + entryText, 88, 68, Graphics.HCENTER | Graphics.VCENTER);
						return;
					case 2 : {
						int ballSize = choiceSprites[0].width;
						drawBalls(g, 4 + Game.difficulty, ballSize);
						String label = Game.texts[211];
						int labelWidth = TextRenderer.measure(0, label);
						int iconWidth = pairFirstSprites[operationKind].width;
						// Centres the label, the kind icon and " = ?" as one line at y 178.
						int x = 176 - iconWidth - labelWidth - TextRenderer.measure(0, " = ?") >> 1;
						TextRenderer.drawText(0, g, label, x, 178, Graphics.LEFT | Graphics.VCENTER);
						x += labelWidth;
						pairFirstSprites[operationKind].draw(g, x, 178 - (pairFirstSprites[operationKind].height >> 1));
						x += iconWidth;
						String shown = "?";
						if (entryText.length() > 0)
							shown = entryText;
						TextRenderer.drawText(0, g, " = " + shown, x, 178, Graphics.LEFT | Graphics.VCENTER);
						return;
					}
					case 3 : {
						g.setColor(highlightColor);
						// highlight is an array index, so corner selectedIndex is passed as
						// selectedIndex * 2.
						drawPolygon(g, cellValues, 88, titleY, stepCounter, selectedIndex * 2);
						drawPrompt(g, Game.texts[204], entryText);
						return;
					}
					case 7 : {
						String shown = entryText;
						if (entryText.length() == 0) {
							shown = "?";
						}
						TextRenderer.drawText(3, g, equationText + "," + shown, 88, 68, Graphics.HCENTER | Graphics.VCENTER);
						return;
					}
					case 9 :
					case 10 : {
						int top = 14;
						int left = 176 - boardBackground.width >> 1;
						// The ball puzzle moves the area top down so that the floor at maxValue
						// lands at y 132.
						if (variant == 10)
							top = 14 + (118 - maxValue);
						for (int index = 0; index < cellValues.length; index += 6) {
							int value = cellValues[index];
							int x = cellValues[index + 1];
							int y = cellValues[index + 2];
							if (variant == 10) {
								int ballY = (y * 100 / 100 >> 8) + (maxValue - maxValue * 100 / 100);
								int ballX = x >> 8;
								int spriteHeight = choiceSprites[0].height;
								int half = spriteHeight >> 1;
								choiceSprites[value % choiceSprites.length].draw(g, left + ballX, top + ballY - spriteHeight);
								TextRenderer.drawText(4, g, "" + value, left + ballX + half, top + ballY - half,
										Graphics.HCENTER | Graphics.VCENTER);
							}
							else if (cellValues[index + 5] == 0 || tickCount % cellValues[index + 5] > cellValues[index + 5] >> 1) {
								// Numbers with a blink period are hidden half of the time
								TextRenderer.drawText(3, g, "" + value, left + x, top + y, Graphics.LEFT | Graphics.TOP);
							}
						}
						if (variant == 9) {
							drawPrompt(g, Game.texts[206], entryText);
							return;
						}
						if (variant == 10) {
							if (hintMode == 0) {
								drawPrompt(g, Game.texts[209], entryText);
								return;
							}
							drawPrompt(g, Game.texts[210], entryText);
							return;
						}
						return;
					}
					case 11 : {
						// The second clock sits to the lower right of the first, both of size 86.
						drawClockHand(g, 45, titleY - 15, 86, cellValues[0]);
						drawClockHand(g, 131, titleY + 11, 86, cellValues[1]);
						drawPrompt(g, Game.texts[202], entryText);
						return;
					}
					case 12 :
						drawBoardFrame(g);
						drawPrompt(g, Game.texts[203], entryText);
						return;
					case 14 : {
						int startX;
						int cellWidth;
						// Cells are (board width - 20) / gridCols wide, with the grid centred and
						// moved 5 pixels right. Lanes are drawn as vertical lines down each cell
						// with flag 1, and rungs as a line along the cell's lower edge.
						int x = startX = (176 - (cellWidth = (boardBackground.width - 20) / gridCols) * gridCols >> 1) + 5;
						int y = 24;
						int cellHeight = (boardBackground.height - 66 - 20) / gridRows;
						int laneNumber = 0;
						for (int row = 0; row < gridRows; row++) {
							for (int column = 0; column < gridCols; column++) {
								if ((gridCells[column + row * gridCols] & 1) != 0) {
									g.setColor(0xaed4cd);
									if ((phase == 2 || phase == 5) && (gridCells[column + row * gridCols] & 8) != 0) {
										g.setColor(0xfff200);
									}
									g.drawLine(x, y, x, y + cellHeight);
									if (row == gridRows - 1) {
										// Lanes are numbered 1, 2 and so on from the left on the
										// bottom row, the same numbering operationKind uses.
										laneNumber++;
										TextRenderer.drawText(2, g, "" + laneNumber, x, y + cellHeight + 3,
												Graphics.TOP | Graphics.HCENTER);
									}
								}
								if ((gridCells[column + row * gridCols] & 2) != 0) {
									g.setColor(0xaed4cd);
									if ((phase == 2 || phase == 5) && (gridCells[column + row * gridCols] & 4) != 0) {
										g.setColor(0xfff200);
									}
									g.drawLine(x, y + cellHeight, x + cellWidth, y + cellHeight);
								}
								if (column == cursorCol && row == cursorRow) {
									choiceSprites[0].draw(g, x - (choiceSprites[0].width >> 1), y);
								}
								x += cellWidth;
							}
							y += cellHeight;
							x = startX;
						}
						drawPrompt(g, Game.texts[205], entryText);
						return;
					}
					default :
						return;
				}
			}
			default :
				break;
		}
	}

	/** Draws the question with the typed answer, or "?" when nothing was typed. */
	private static void drawPrompt(Graphics g, String s, String select) {
		String text = new String(s);
		String line;
		if (select.length() == 0)
			line = text + "?";
		else
			line = text + select;
		TextRenderer.drawText(0, g, line, 88, 178, Graphics.HCENTER | Graphics.VCENTER);
	}

	private static boolean allEqual(int[] arr) {
		// Needs at least one element, since arr[0] is read first.
		int first = arr[0];
		for (int index = 0; index < arr.length; index++) {
			if (arr[index] != first)
				return false;
		}
		return true;
	}

	/** Setup the puzzle grid for the current variant. */
	private void setupGridLayout() {
		// Defaults to a square grid of 3 + roundCount / 3 per side (3 for rounds 0 to 2, 4 for
		// rounds 3 to 5); variant 3 keeps this size, and the others set their own. gridCells holds
		// the target or solution, and gridAnswers the player's board, which isGridComplete
		// compares.
		timer = 0;
		selectedIndex = 0;
		cursorCol = 0;
		stepCounter = 0;
		cursorRow = 0;
		gridCols = 3 + roundCount / 3;
		gridRows = gridCols;
		gridCells = new int[gridCols * gridCols];
		gridAnswers = new int[gridCells.length];
		switch (variant) {
			case 0 : { // Lights out: match the shown pattern
				gridCols = 3 + Game.difficulty;
				gridRows = gridCols;
				gridCells = new int[gridCols * gridCols];
				gridAnswers = new int[gridCells.length];
				// Lights up to filled random cells, at most all but one; repeated picks can land
				// on the same cell, so fewer may end up lit.
				int filled = Math.min(gridCells.length - 1, 1 + roundCount * (Game.difficulty + 1));
				for (int index = 0; index < filled; index++) {
					gridCells[Game.randomInt(gridCells.length)] = 1;
				}
				break;
			}
			case 1 : { // Sliding picture puzzle
				gridCols = 3 + Game.difficulty;
				gridRows = gridCols;
				gridCells = new int[gridCols * gridCols];
				gridAnswers = new int[gridCells.length];
				int lastIdx = gridAnswers.length - 1;
				// Shuffle by random moves until the puzzle is no longer solved
				while (isGridComplete()) {
					// Starts from the solved order, each cell holding its own index and the last
					// cell holding the gap (-1), then makes random gap moves from the bottom-right
					// corner. The outer loop repeats if the moves happen to restore the solved
					// order.
					for (int index = 0; index < gridAnswers.length; index++) {
						gridCells[index] = index;
						gridAnswers[index] = index;
					}
					gridAnswers[lastIdx] = -1;
					gridCells[lastIdx] = -1;
					int moves = 0;
					switch (Game.difficulty) {
						case 0 :
							moves = Math.min(13, 4 + roundCount);
							break;
						case 1 :
							moves = Math.min(25, 6 + roundCount * 2);
							break;
						case 2 :
							moves = Math.min(30, 8 + roundCount * 2);
							break;
						default :
							break;
					}
					Game.randomInt(4);
					int previous = -1;
					// cursorCol and cursorRow track the gap from here on, during play too.
					cursorCol = lastIdx % gridCols;
					cursorRow = lastIdx / gridCols;
					for (int move = 0; move < moves; move++) {
						int direction;
						// Never undo the previous move
						for (direction = Game.randomInt(4); isOpposite(previous, direction); direction = Game.randomInt(4)) {
						}
						// moveCursor ignores moves off the board, so some moves change nothing.
						moveCursor(direction);
						previous = direction;
					}
				}
				break;
			}
			case 2 : { // Memory pairs
				int[] sizes = { 3, 4, 5 };
				int[] pieceCounts = { 4, 8, 12 };
				int level = Game.difficulty;
				// Piece numbers cycle 0 to 7, so difficulty 2's twelve pieces repeat four of them.
				// Each piece then goes on two free cells, filling 8 of 9, 16 of 16 or 24 of 25
				// cells.
				int[] pieces = new int[pieceCounts[level]];
				for (int index = 0; index < pieces.length; index++)
					pieces[index] = index % 8;
				gridCols = sizes[level];
				gridRows = gridCols;
				gridCells = new int[gridCols * gridCols];
				gridAnswers = new int[gridCells.length];
				gridLocks = new int[gridCells.length];
				for (int index = 0; index < gridCells.length; index++) {
					gridCells[index] = -1;
					gridAnswers[index] = -1;
				}
				for (int index = 0; index < pieces.length; index++) {
					int piece = pieces[index];
					int remaining = 2;
					while (remaining > 0) {
						int position = Game.randomInt(gridCells.length);
						System.out.println("placePosition: " + position);
						// The centre cell stays empty on odd-sized boards
						if (position == 4 && Game.difficulty == 0 || position == 12 && Game.difficulty == 2
								|| gridCells[position] != -1) {
							continue;
						}
						// Cells left at -1 in gridCells are skipped by the cursor and not drawn.
						gridCells[position] = piece;
						remaining--;
					}
				}
				return;
			}
			case 3 : { // Lights out: turn all cells the same
				// Solved means every answer cell equals gridCells, which is all 1, so only an
				// all-1 board wins.
				for (int index = 0; index < gridAnswers.length; index++) {
					gridAnswers[index] = 1;
					gridCells[index] = 1;
				}
				// Applies roundCount + 1 random cross toggles, the same move the player makes, so
				// repeating them solves the board; it applies more if the toggles leave every cell
				// equal.
				while (allEqual(gridAnswers)) {
					for (int index = 0; index < roundCount + 1; index++) {
						scrambleRow(gridAnswers, Game.randomInt(gridCols), Game.randomInt(gridCols));
					}
				}
				break;
			}
			case 4 : { // Sudoku
				gridCols = 9;
				gridRows = gridCols;
				gridCells = new int[gridCols * gridCols];
				gridAnswers = new int[gridCells.length];
				gridLocks = new int[gridCells.length];
				// Picks one of 50 stored puzzles starting at resource 106; each of the first 81
				// bytes is one cell, in row order.
				byte[] data = ResourceLoader.loadResource(106 + Game.randomInt(50));
				int hidden = 0;
				// Low nibble holds the value, the top bit marks a given cell
				for (int index = 0; index < 81; index++) {
					int value = data[index] & 0xf;
					int given = (data[index] & 0xff) >> 7;
					gridCells[index] = value;
					if (given == 1) {
						gridAnswers[index] = value;
						gridLocks[index] = 2;
					}
					else {
						hidden++;
						gridAnswers[index] = -1;
					}
				}
				// Cap on cells left to fill: difficulty 1 in round 4 allows 5 + 2 = 7. Time attack
				// allows 15 or 30, and at difficulty 2 it keeps every hidden cell of the stored
				// puzzle.
				int maxHidden = 10;
				if (!forceOutOfTime) {
					switch (Game.difficulty) {
						case 0 :
							maxHidden = 3 + Math.min(4, roundCount / 3);
							break;
						case 1 :
							maxHidden = 5 + Math.min(5, roundCount / 2);
							break;
						case 2 :
							maxHidden = 7 + Math.min(7, roundCount);
							break;
						default :
							break;
					}
				}
				else {
					switch (Game.difficulty) {
						case 0 :
							maxHidden = 15;
							break;
						case 1 :
							maxHidden = 30;
							break;
						default :
							break;
					}
				}
				if (Game.difficulty == 2 && forceOutOfTime) {
					break;
				}
				// Reveal random cells until few enough remain hidden
				while (hidden > maxHidden) {
					// Reveals a random hidden cell as fixed, then recounts; picking a cell already
					// revealed changes nothing.
					int index = Game.randomInt(gridAnswers.length);
					if (gridAnswers[index] == -1) {
						gridLocks[index] = 2;
						gridAnswers[index] = gridCells[index];
					}
					hidden = 0;
					for (int cell = 0; cell < gridAnswers.length; cell++) {
						if (gridAnswers[cell] == -1)
							hidden++;
					}
				}
				break;
			}
			case 5 : { // Kakuro
				int[] levelCounts = { 15, 15, 10 };
				int[] levelOffsets = { 0, 15, 30 };
				// Difficulty 0 uses resources 66 to 80, difficulty 1 uses 81 to 95, and difficulty
				// 2 uses 96 to 105. Byte 0 is the width and byte 1 the height, then one byte per
				// cell: 0 blocks the cell, and any other value is the solution digit.
				byte[] data = ResourceLoader.loadResource(66 + levelOffsets[Game.difficulty]
						+ Game.randomInt(levelCounts[Game.difficulty]));
				gridCols = data[0];
				gridRows = data[1];
				gridCells = new int[gridCols * gridRows];
				// gridAnswers starts at 0 here, which isGridValid treats as empty.
				gridAnswers = new int[gridCells.length];
				gridLocks = new int[gridCells.length];
				rowSums = new int[gridCells.length];
				colSums = new int[gridCells.length];
				for (int index = 0; index < gridCells.length; index++) {
					if (data[index + 2] == 0) {
						gridLocks[index] = 2;
					}
					else {
						gridCells[index] = data[index + 2];
					}
				}
				// Each blocked cell gets the sum of the run to its right
				int sum = 0;
				// Scanning each row from right to left, every blocked cell takes the sum of the
				// digits met since the last blocked cell. Example: row 0,3,1,0,2 gives 2 on the
				// fourth cell and 4 on the first.
				for (int row = 0; row < gridRows; row++) {
					for (int column = gridCols - 1; column > -1; column--) {
						int index = column + row * gridCols;
						int value;
						if ((value = gridCells[index]) == 0) {
							if (sum != 0) {
								rowSums[index] = sum;
							}
							sum = 0;
						}
						else {
							sum += value;
						}
					}
					sum = 0;
				}
				// ...and the sum of the run below it
				int columnSum = 0;
				for (int column = 0; column < gridCols; column++) {
					// Same scan for columns, bottom to top, so a blocked cell holds the sum of the
					// run below it.
					for (int row = gridRows - 1; row > -1; row--) {
						int index = column + row * gridCols;
						int value;
						if ((value = gridCells[index]) == 0) {
							if (columnSum != 0) {
								colSums[index] = columnSum;
							}
							columnSum = 0;
						}
						else {
							columnSum += value;
						}
					}
					columnSum = 0;
				}
				return;
			}
			default :
				break;
		}
	}

	/**
	 * True for the reverse pairs 0 and 2, and 1 and 3, in moveCursor's numbering, so the shuffle
	 * never undoes its last move.
	 */
	private static boolean isOpposite(int previous, int direction) {
		if (previous == 0 && direction == 2)
			return true;
		if (previous == 2 && direction == 0)
			return true;
		if (previous == 1 && direction == 3)
			return true;
		if (previous == 3 && direction == 1)
			return true;
		return false;
	}

	/** Checks every kakuro run: all cells filled, sum reached and no digit repeated. */
	private boolean isGridValid() {
		// For each clue, walks right (or down) until the grid edge or a blocked cell. A 0 cell
		// fails at once, and countDuplicates, indexed by digit, catches repeats. Any filling that
		// meets every sum passes, not only the stored solution.
		for (int c = 0; c < gridCols; c++) {
			for (int r = 0; r < gridRows; r++) {
				int gridIndex = c + r * gridCols;
				System.out.println("gridIndex: " + gridIndex);
				System.out.println("KAKURO_HORIZONTAL_GRID: " + rowSums.length);
				if (rowSums[gridIndex] > 0) {
					int[] countDuplicates = new int[11];
					int remaining = rowSums[gridIndex];
					System.out.println("horizontal: " + remaining);
					for (int offset = 1; (c + offset) != gridCols
							&& gridLocks[c + offset + r * gridCols] != 2; offset++) {
						if (gridAnswers[c + offset + r * gridCols] == 0)
							return false;
						remaining -= gridAnswers[c + offset + r * gridCols];
						countDuplicates[gridAnswers[c + offset + r * gridCols]]++;
					}
					if (remaining != 0)
						return false;
					for (int k = 0; k < countDuplicates.length; k++) {
						if (countDuplicates[k] > 1)
							return false;
					}
				}
				if (colSums[gridIndex] > 0) {
					int[] countDuplicates = new int[11];
					int remaining = colSums[gridIndex];
					System.out.println("vertical: " + remaining);
					for (int offset = 1; (r + offset) != gridRows
							&& gridLocks[c + (r + offset) * gridCols] != 2; offset++) {
						if (gridAnswers[c + (r + offset) * gridCols] == 0)
							return false;
						remaining -= gridAnswers[c + (r + offset) * gridCols];
						countDuplicates[gridAnswers[c + (r + offset) * gridCols]]++;
					}
					if (remaining != 0)
						return false;
					for (int k = 0; k < countDuplicates.length; k++) {
						if (countDuplicates[k] > 1)
							return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Kakuro accepts any valid filling; every other grid must match gridCells cell for cell.
	 */
	private boolean isGridComplete() {
		if (variant == 5) {
			return isGridValid();
		}
		for (int index = 0; index < gridCells.length; index++) {
			if (gridCells[index] != gridAnswers[index])
				return false;
		}
		return true;
	}

	/**
	 * Per-tick logic for grid puzzles. Only variant 0 shows its pattern for 20 ticks before input;
	 * the others enter input at once. In input, the sliding puzzle reads arrow keys itself, while
	 * the other variants check for completion and then pass keys to wrapCursorAndSelect.
	 */
	private void handleCursorInput() {
		switch (phase) {
			case 0 : {
				timer = timer + 1;
				if (variant != 1 && variant != 2 && variant != 3 && variant != 4 && variant != 5) {
					if (timer > 20) {
						timer = 0;
						Game.consumeKey();
						phase = 1;
						dirtyBoard = true;
						dirtyOverlay = true;
						return;
					}
					break;
				}
				timer = 0;
				phase = 1;
				dirtyBoard = true;
				dirtyOverlay = true;
				return;
			}
			case 1 : {
				switch (variant) {
					case 0 :
					case 2 :
					case 3 :
						dirtyOverlay = true;
						break;
					case 1 : {
						dirtyOverlay = true;
						// Each key slides the tile beside the gap in the key's direction: key 1
						// pulls the tile below up, key 2 the tile above down, key 8 the tile on
						// the left right, and key 4 the tile on the right left.
						if (Game.isKeyPressed(1)) {
							moveCursor(1);
							dirtyBoard = true;
						}
						else if (Game.isKeyPressed(2)) {
							moveCursor(3);
							dirtyBoard = true;
						}
						else if (Game.isKeyPressed(8)) {
							moveCursor(2);
							dirtyBoard = true;
						}
						else if (Game.isKeyPressed(4)) {
							moveCursor(0);
							dirtyBoard = true;
						}
						if (isGridComplete()) {
							finishRound();
							dirtyBoard = true;
							return;
						}
						return;
					}
					case 4 :
					case 5 :
						break;
					default :
						return;
				}
				if (isGridComplete()) {
					finishRound();
					dirtyBoard = true;
				}
				else if (variant == 0) {
					// As many cells lit as in the target, but not matching it
					int lit = 0;
					int target = 0;
					for (int c = 0; c < gridAnswers.length; c++) {
						if (gridAnswers[c] == 1)
							lit = lit + 1;
						if (gridCells[c] == 1)
							target = target + 1;
					}
					// lit counts the player's board and target counts the pattern. Equal counts
					// without a match end the round; finishRound then sets lastAnswerCorrect again
					// from the grid, which gives false here too.
					if (lit == target) {
						lastAnswerCorrect = false;
						finishRound();
						dirtyBoard = true;
					}
				}
				wrapCursorAndSelect();
				break;
			}
			default :
				break;
		}
	}

	/** Moves a neighbouring piece into the empty cell; 0=right, 1=down, 2=left, 3=up. */
	private void moveCursor(int direction) {
		switch (direction) {
			case 0 : {
				// Each case moves the neighbouring piece into the gap and the gap onto its cell;
				// at the board edge nothing changes. Row limits use gridCols because the board is
				// square.
				if (cursorCol < gridCols - 1) {
					int piece = gridAnswers[cursorCol + 1 + cursorRow * gridCols];
					gridAnswers[cursorCol + 1 + cursorRow * gridCols] = -1;
					gridAnswers[cursorCol + cursorRow * gridCols] = piece;
					cursorCol++;
					return;
				}
				break;
			}
			case 1 : {
				if (cursorRow < gridCols - 1) {
					int piece = gridAnswers[cursorCol + (cursorRow + 1) * gridCols];
					gridAnswers[cursorCol + (cursorRow + 1) * gridCols] = -1;
					gridAnswers[cursorCol + cursorRow * gridCols] = piece;
					cursorRow++;
					return;
				}
				break;
			}
			case 2 : {
				if (cursorCol > 0) {
					int piece = gridAnswers[cursorCol - 1 + cursorRow * gridCols];
					gridAnswers[cursorCol - 1 + cursorRow * gridCols] = -1;
					gridAnswers[cursorCol + cursorRow * gridCols] = piece;
					cursorCol--;
					return;
				}
				break;
			}
			case 3 : {
				if (cursorRow > 0) {
					int piece = gridAnswers[cursorCol + (cursorRow - 1) * gridCols];
					gridAnswers[cursorCol + (cursorRow - 1) * gridCols] = -1;
					gridAnswers[cursorCol + cursorRow * gridCols] = piece;
					cursorRow--;
				}
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Wraps the cursor around the board edges, so moving left from column 0 lands on the last
	 * column.
	 */
	private void wrapCursor() {
		int rows = gridRows;
		if (cursorCol < 0)
			cursorCol = gridCols - 1;
		if (cursorCol >= gridCols)
			cursorCol = 0;
		if (cursorRow < 0)
			cursorRow = rows - 1;
		if (cursorRow >= gridRows)
			cursorRow = 0;
	}

	/** Handles cursor movement, digit entry and the select key on the grid puzzles. */
	private void wrapCursorAndSelect() {
		// Moves the cursor with held arrows unless a sudoku or kakuro digit applies: in inputMode
		// 1 a typed 1 to 9 is written directly, and in the edit state (operationKind 1) movement
		// stops until a digit is written. Fixed cells (lock 2) refuse digits, and a written digit
		// clears the edit state.
		if (variant != 4 && variant != 5 || operationKind != 1
				&& (inputMode != 1 || Game.keyCode <= 48 || Game.keyCode >= 58)) {
			if (inputMode != 1 || Game.keyCode <= 48 || Game.keyCode >= 58 || variant != 4 && variant != 5) {
				if (Game.keyHeld(1)) {
					cursorRow--;
					dirtyBoard = true;
				}
				else if (Game.keyHeld(2)) {
					cursorRow++;
					dirtyBoard = true;
				}
				else if (Game.keyHeld(8)) {
					cursorCol++;
					dirtyBoard = true;
				}
				else if (Game.keyHeld(4)) {
					cursorCol--;
					dirtyBoard = true;
				}
			}
		}
		else if (Game.keyCode > 48 && Game.keyCode < 58
				&& gridLocks[cursorCol + cursorRow * gridCols] != 2) {
			gridAnswers[cursorCol + cursorRow * gridCols] = Game.keyCode - 48;
			Game.consumeKey();
			operationKind = 0;
			gridLocks[cursorCol + cursorRow * gridCols] = 0;
			dirtyBoard = true;
		}
		wrapCursor();
		// selectedIndex becomes the cell under the wrapped cursor, used for drawing and for the
		// select key below.
		selectedIndex = cursorCol + cursorRow * gridCols;
		int fading = 0;
		if (variant == 2) {
			// Count down wrongly matched pairs and hide them again at the end
			for (int index = 0; index < gridLocks.length; index++) {
				// A wrong pair starts at 15 and loses one per tick; on the tick it reaches 3, both
				// cards are hidden and freed, 12 ticks after the pair was turned. fading counts
				// cards still counting down, so no new card can be turned while a wrong pair
				// shows.
				if (gridLocks[index] > 3) {
					gridLocks[index]--;
					fading++;
					dirtyBoard = true;
					dirtyOverlay = true;
				}
				if (gridLocks[index] == 3) {
					dirtyBoard = true;
					dirtyOverlay = true;
					fading--;
					gridLocks[index] = 0;
					gridAnswers[index] = -1;
				}
			}
			// Skip the empty centre cell
			if (gridCells[selectedIndex] == -1) {
				// Recursing runs the movement step again, so the cursor can move past the empty
				// cell.
				wrapCursorAndSelect();
			}
		}
		// Select key, mask 16.
		if (Game.isKeyPressed(16)) {
			dirtyBoard = true;
			switch (variant) {
				case 0 : {
					gridAnswers[selectedIndex] = 1 - gridAnswers[selectedIndex];
					break;
				}
				case 2 : {
					// Turns a face-down card and keeps the first card's piece in operationKind. On
					// the second card, both turned cards become fixed (2) when the pieces match,
					// or start fading (15) when they differ.
					if (gridLocks[selectedIndex] == 0 && fading < 2) {
						stepCounter++;
						gridLocks[selectedIndex] = 1;
						if (stepCounter == 1)
							operationKind = gridCells[selectedIndex];
						gridAnswers[selectedIndex] = gridCells[selectedIndex];
						if (stepCounter == 2) {
							stepCounter = 0;
							for (int index = 0; index < gridLocks.length; index++) {
								if (gridLocks[index] == 1) {
									if (operationKind != gridCells[selectedIndex])
										gridLocks[index] = 15;
									else
										gridLocks[index] = 2;
								}
							}
						}
					}
					break;
				}
				case 3 : {
					scrambleRow(gridAnswers, cursorCol, cursorRow);
					break;
				}
				case 4 :
				case 5 : {
					// Only in inputMode 2: select on an editable cell toggles the edit state,
					// which freezes the cursor until a digit is typed.
					if (inputMode == 2 && gridLocks[cursorCol + cursorRow * gridCols] != 2) {
						if (operationKind == 0) {
							operationKind = 1;
							gridLocks[cursorCol + cursorRow * gridCols] = 1;
							break;
						}
						operationKind = 0;
						gridLocks[cursorCol + cursorRow * gridCols] = 0;
					}
					break;
				}
				default :
					break;
			}
		}
		// Clears the key and Game.heldTicks at the end of every grid-input tick.
		Game.consumeKey();
		Game.heldTicks = 0;
	}

	/**
	 * Row-major access: cell c, r lives at c + r * nCols.
	 */
	private static void setCell(int[] arr, int c, int r, int val, int nCols) {
		arr[c + r * nCols] = val;
	}

	private static int getCell(int[] arr, int c, int r, int nCols) {
		return arr[c + r * nCols];
	}

	/** Toggles a cell and its four neighbours. */
	private void scrambleRow(int[] arr, int c, int r) {
		// Each toggle flips between 0 and 1 with 1 - value. Neighbours off the board are skipped,
		// and the row bound uses gridCols since these boards are square. Applying the same cross
		// twice restores the board.
		setCell(arr, c, r, 1 - getCell(arr, c, r, gridCols), gridCols);
		if (c - 1 >= 0) {
			setCell(arr, c - 1, r, 1 - getCell(arr, c - 1, r, gridCols), gridCols);
		}
		if (c + 1 <= gridCols - 1) {
			setCell(arr, c + 1, r, 1 - getCell(arr, c + 1, r, gridCols), gridCols);
		}
		if (r - 1 >= 0) {
			setCell(arr, c, r - 1, 1 - getCell(arr, c, r - 1, gridCols), gridCols);
		}
		if (r + 1 <= gridCols - 1) {
			setCell(arr, c, r + 1, 1 - getCell(arr, c, r + 1, gridCols), gridCols);
		}
	}

	/**
	 * Draws the grid from the given array, offsetY pixels below its usual position, plus the
	 * cursor. Cell size and gap differ per variant: sudoku uses min(20, 185 / 9, 166 / 9) =
	 * 18-pixel cells with no gap, so halfWidth is (162 - 1) >> 1 = 80 and the grid starts at x 8.
	 * Afterwards it clears both dirty flags and remembers the cursor cell for the next partial
	 * redraw.
	 */
	private void drawGrid(Graphics g, int[] grid, int offsetY) {
		int gap = 4;
		int pieceSize = 0;
		if (variant == 0)
			cellSize = 15;
		if (variant == 5 || variant == 4) {
			if (forceOutOfTime)
				offsetY += 0;
			gap = 0;
			int maxSize = 24;
			if (variant == 4)
				maxSize = 20;
			cellSize = Math.min(maxSize, 185 / gridRows);
			cellSize = Math.min(cellSize, 166 / gridCols);
		}
		if (variant == 2)
			cellSize = pieceSprites[0].width;
		// By precedence this is (cellSize * gridCols + gap * gridCols - 1) >> 1; a 3 by 3 board of
		// 15-pixel cells with gap 4 gives 28, so left is 60.
		int halfWidth = cellSize * gridCols + (gap * gridCols - 1) >> 1;
		if (variant == 1) {
			pieceSize = cachedBoardSprite.width / gridCols;
			gap = 1;
			halfWidth = cachedBoardSprite.width / 2;
		}
		int left;
		int x = left = 88 - halfWidth;
		int top;
		if (boardBackground != null) {
			top = 14 + (boardBackground.height >> 1) - halfWidth + offsetY;
		}
		else {
			top = 102 - (gridRows * (cellSize + gap) + 1 >> 1) + offsetY;
		}
		int y = top;
		// The pattern puzzle draws from y 50.
		if (variant == 0) {
			y = 50;
			top = 50;
		}
		int line = 0;
		// Partial redraw: only the area around the cursor is repainted
		if (!dirtyOverlay) {
			// Clips to the grid so the partial repaint stays inside it.
			g.setClip(left, top, (halfWidth << 1) + 3, gridRows * (cellSize + gap) + 1);
		}
		for (int index = 0; index < grid.length; index++) {
			int fill = paletteColors[0];
			int border = 0x808080;
			if (grid[index] == 0)
				fill = 0xffffff;
			if (variant == 0) {
				fill = 0xffe86b;
				border = 0xffffff;
				if (grid[index] == 0)
					fill = 0x041e4b;
			}
			if (variant == 1) {
				int piece;
				if ((piece = gridAnswers[index]) != -1) {
					// Draw the matching part of the picture
					g.setClip(x, y, pieceSize, pieceSize);
					// Piece numbers are solved positions, so piece 5 on a 3 by 3 board comes from
					// column 2, row 1 of the picture.
					int pieceCol = piece % gridCols;
					int pieceRow = piece / gridCols;
					cachedBoardSprite.draw(g, x - pieceCol * pieceSize, y - pieceRow * pieceSize);
					g.setClip(0, 0, 176, 204);
				}
				else {
					// Empty cell: arrows towards the movable neighbours
					int arrowHalf = answerSprites[0].height >> 1;
					// An arrow appears on each side where a neighbouring piece could slide into
					// the gap.
					if (cursorCol > 0)
						answerSprites[0].draw(g, x, y + (pieceSize >> 1) - arrowHalf);
					if (cursorRow > 0)
						answerSprites[1].draw(g, x + (pieceSize >> 1) - arrowHalf, y);
					if (cursorCol < gridCols - 1)
						answerSprites[2].draw(g, x + pieceSize - (arrowHalf << 1), y + (pieceSize >> 1) - arrowHalf);
					if (cursorRow < gridCols - 1)
						answerSprites[3].draw(g, x + (pieceSize >> 1) - arrowHalf, y + pieceSize - (arrowHalf << 1));
				}
				x += pieceSize + gap;
			}
			else {
				if (variant == 2 || variant == 4 || variant == 5) {
					fill = 0xffffff;
					if (variant == 4 || variant == 5) {
						// Fixed cells are grey, and the cell in the edit state is blue-grey.
						if (gridLocks[index] == 2) {
							if (variant == 5)
								fill = 0xd3d3d3;
							else
								fill = 0xd7d7d7;
						}
						if (operationKind == 1 && selectedIndex == index)
							fill = 0xaaaaee;
					}
				}
				// A cell is repainted on a full redraw, or when it is the cursor cell or the cell
				// to its right, below it or diagonally below-right, now or at the previous draw;
				// the cursor sprite sits at the cell centre and overlaps those neighbours. Empty
				// memory-pair cells are skipped.
				if ((gridCells[index] != -1 || variant != 2) && (selectedIndex == index
						|| selectedIndex + 1 == index || selectedIndex + gridCols == index
						|| selectedIndex + gridCols + 1 == index || lastCursor == index
						|| lastCursor + 1 == index || lastCursor + gridCols == index
						|| lastCursor + gridCols + 1 == index || dirtyOverlay)) {
					if (variant != 0 && variant != 2) {
						g.setColor(fill);
						g.fillRect(x + 1, y + 1, cellSize, cellSize);
					}
					else {
						drawBox(g, x, y, cellSize, cellSize, fill, border);
					}
					if (variant == 2 && grid[index] >= 0) {
						pieceSprites[grid[index]].draw(g, x, y);
					}
					else if ((variant == 4 || variant == 5) && grid[index] > 0) {
						TextRenderer.drawText(4, g, "" + grid[index], x + (cellSize >> 1), y + (cellSize >> 1),
								Graphics.HCENTER | Graphics.VCENTER);
					}
					if (variant == 5 && (rowSums[index] > 0 || colSums[index] > 0)) {
						// Kakuro clue cell: diagonal with the row sum top right and the column sum bottom left
						g.setColor(0x808080);
						g.drawLine(x, y, x + cellSize, y + cellSize);
						if (rowSums[index] > 0) {
							TextRenderer.drawText(4, g, "" + rowSums[index], x + cellSize - 2, y + 2,
									Graphics.RIGHT | Graphics.TOP);
						}
						if (colSums[index] > 0) {
							TextRenderer.drawText(4, g, "" + colSums[index], x + 2, y + cellSize - 2,
									Graphics.LEFT | Graphics.BOTTOM);
						}
					}
				}
				x += cellSize + gap;
				int lineColor = border;
				// Vertical lines are drawn once per column, while on the last row; in sudoku every
				// third column line is black. The index test works because the last row of a
				// 9-wide board starts at a multiple of 3.
				if ((variant == 5 || variant == 4) && index / gridCols == gridRows - 1) {
					// Vertical grid lines, darker on sudoku box borders
					if (variant == 4 && index % 3 == 0)
						lineColor = 0;
					g.setColor(lineColor);
					g.drawRect(left + index % gridCols * (cellSize + gap), top, 0, gridRows * (cellSize + gap));
				}
			}
			if ((index + 1) % gridCols == 0) {
				if (variant == 5 || variant == 4) {
					// Horizontal grid lines, darker on sudoku box borders
					int lineColor = border;
					if (variant == 4 && index / gridCols % 3 == 0)
						lineColor = 0;
					g.setColor(lineColor);
					g.drawRect(left, top + line % gridCols * (cellSize + gap), (halfWidth << 1) + 1, 0);
					line++;
				}
				x = left;
				if (variant == 1)
					y += pieceSize + gap;
				else
					y += cellSize + gap;
			}
		}
		if (variant == 5 || variant == 4) {
			int lineColor = 0x808080;
			if (variant == 4)
				lineColor = 0;
			g.setColor(lineColor);
			// line % gridCols wraps back to the top when there are more rows than columns, so the
			// line above the last row is drawn here instead.
			if (gridRows > gridCols) {
				g.drawRect(left, top + (gridRows - 1) * (cellSize + gap), (halfWidth << 1) + 1, 0);
			}
			g.drawRect(left, top + gridRows * (cellSize + gap), (halfWidth << 1) + 1, 0);
			g.drawRect(left + gridCols * (cellSize + gap), top, 0, gridRows * (cellSize + gap));
		}
		int cursorX = cursorCol * (cellSize + gap) + left;
		int cursorY = cursorRow * (cellSize + gap) + top;
		// No cursor is drawn for the sliding puzzle, during the showing phase, or while a sudoku
		// or kakuro cell is in the edit state.
		if (variant != 1 && phase != 0 && cursorRow < gridRows && (variant != 4 && variant != 5 || operationKind != 1)) {
			if (variant == 4 || variant == 5) {
				// Restore the background where the cursor sprite overhangs the grid
				g.setClip(left + (halfWidth << 1) + 3, top, cursorSprite.width, gridRows * (cellSize + gap) + 1);
				Game.drawBackground(g);
				if (boardBackground != null)
					boardBackground.draw(g, 176 - boardBackground.width >> 1, 14);
				g.setClip(left, top + (gridRows * (cellSize + gap) + 1), 176, cursorSprite.height >> 1);
				Game.drawBackground(g);
				if (boardBackground != null)
					boardBackground.draw(g, 176 - boardBackground.width >> 1, 14);
			}
			g.setClip(0, 0, 176, 204);
			cursorSprite.draw(g, cursorX + (cellSize >> 1), cursorY + (cellSize >> 1));
		}
		g.setClip(0, 0, 176, 204);
		dirtyBoard = false;
		dirtyOverlay = false;
		// The next partial redraw also repaints around this cell.
		lastCursor = selectedIndex;
	}

	/**
	 * Shows the pattern in the showing phase (variant 0 only) and the player's board afterwards,
	 * redrawing only while dirtyBoard is set.
	 */
	private void drawGridScreen(Graphics g) {
		switch (phase) {
			case 0 : {
				switch (variant) {
					case 0 :
						drawGrid(g, gridCells, 15);
						break;
					default :
						break;
				}
				return;
			}
			case 1 :
			case 2 :
			case 5 : {
				switch (variant) {
					case 0 :
						if (dirtyBoard)
							drawGrid(g, gridAnswers, 15);
						return;
					case 1 :
					case 2 :
					case 4 :
					case 5 :
						if (dirtyBoard) {
							drawGrid(g, gridAnswers, 0);
							drawGrid(g, gridAnswers, 0);
							drawGrid(g, gridAnswers, 0);
							drawGrid(g, gridAnswers, 0);
							return;
						}
						return;
					default :
						return;
				}
			}
			default :
				break;
		}
	}

	/**
	 * Leaves the finished session. Outside replay, when Game.selectedStage is -1 and the visit
	 * count is divisible by 4, it awards a coin and flags a pending save, then opens the
	 * category's stage list; scoreRound sets selectedStage only when it unlocks a difficulty. In
	 * replay it moves on to the next queued round.
	 */
	public final void leaveStage() {
		if (!Game.replayMode) {
			if (Game.selectedStage == -1 && Game.saveData.visits % 4 == 0) {
				Game.pendingSave = true;
				Game.saveData.coins++;
			}
			Game.openStage(Game.category);
			return;
		}
		Game.roundIndex++;
		Game.continueReplay();
	}
}
