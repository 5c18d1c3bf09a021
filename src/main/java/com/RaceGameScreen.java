/*
 * Drives the menu screens of a racing game as a static byte state machine: changeState runs
 * applyState(old, false) to release the shared sprites, then applyState(new, true) to build the
 * sprites of the new state. Keys reach dispatchKey through handleKeyEvent, which handles the
 * in-race menus 14 and 15 itself. Many handlers only start a closing animation and set pendingBack
 * or pendingConfirm; drawScreen then calls changeState when that animation ends. Before the menus,
 * drawScreen steps phase through a sound prompt, a splash and an intro run. Around the menus it
 * spawns racers, draws timers and ranks, runs the tutorial steps, and keeps progress through
 * saveData and loadData, which use one matching field order.
 */
package com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameContext;
import unnamed.GameUtil;
import unnamed.Loadable;
import unnamed.Sprite;

public final class RaceGameScreen implements GameConstants, Listener, Loadable {
	/**
	 * Host controller set by the constructor. changeState calls setMode(0) on it for most targets,
	 * and the paths that begin or re-enter a race call setMode(1).
	 */
	private static Controller gameHost;
	/**
	 * Shared resource file that every Sprite here is built from. It is null until state 0 is
	 * entered, and that entry creates it from "/md.bin" once.
	 */
	public static GameContext dataFile = null;
	public static SceneManager messageBox;
	/**
	 * Wrapped tip text chosen by showTip and drawn line by line by drawCredits.
	 */
	public static String[] messageLines = null;
	/**
	 * Current menu state, -1 for none. It is set through changeState, which runs the exit and
	 * enter actions, or set directly to -1 by resetInput, which runs neither.
	 */
	public static byte screenState = -1;
	/**
	 * State left by the last changeState. States 14 and 15 reset their cursor only when it is -1.
	 * State 3 reads it to lock character cycling and to pick where its back animation returns.
	 * State 11 returns to it.
	 */
	private static byte previousState = -1;
	/**
	 * State that state 11's back action returns to. The sub-menu records it when a race type is
	 * chosen (13, 9, 10 or 7).
	 */
	public static byte raceState = -1;
	/**
	 * Cursor anchors for the garage screen. Entries 0 to 5 are the shop rows addressed by
	 * cursorRow, and entries 6 to 10 are the owned slots addressed by scrollIndex + 6. Narrow
	 * screens subtract per-row offsets when drawing.
	 */
	private int[][] slotPositions;
	/**
	 * Sprite ids of the locked and unlocked character icons, indexed by character. Entering state
	 * 2 builds one sprite from each entry.
	 */
	private static short[] lockedIconIds = { -1, -1, 62, 63, 64, 66, 65, 61 };
	private static short[] unlockedIconIds = { 53, 55, 54, 52, 56, 58, 57, 51 };
	/**
	 * 0 when the character picked in state 13 has index 0 or 1, otherwise 1. It selects gridOrder
	 * and storyDialogA, or pairTable and storyDialogB, for raceType 1.
	 */
	public static int courseType = 0;
	/**
	 * Cursor of the character list in state 13. Keys move it only onto unlocked characters, and
	 * spawnForRace copies it into selectedCharacter for raceType 1.
	 */
	private byte selectedIndex;
	private boolean hintShown;
	/**
	 * Lets state 8 switch from its opening sequence to its first selectable sequence once per
	 * visit. It is cleared when the closing sequence ends.
	 */
	private boolean selectionLatched;
	/**
	 * Deferred transitions. A back or confirm key sets one of these and starts a closing
	 * animation; drawScreen performs the changeState when that animation reaches its last frame,
	 * then clears the flag. Back is checked first when both are set.
	 */
	private boolean pendingBack;
	private boolean pendingConfirm;
	/**
	 * Garage screen (state 12) cursor. When scrollMode is false, keys move cursorRow over the
	 * visible shop rows; when it is true, they move scrollIndex over the owned slots. scrollOffset
	 * is the index of the first shop item shown.
	 */
	private boolean scrollMode;
	private int cursorRow;
	private int scrollIndex;
	private boolean showNavArrow;
	private int scrollOffset;
	/**
	 * Text id picked by showTip from GameUtil.randomRange(497, 519).
	 */
	public static int tipIndex;
	/**
	 * Chooses which pair of intro sprites drawCredits moves across the screen: 0 takes the runner
	 * and chaser, any other value the alternate pair.
	 */
	public static int layoutMode;
	private String storyText;
	private String[] storyLines;
	/**
	 * Label drawn over the story scroll in state 16, where a confirm key jumps the scroll forward.
	 */
	private String skipText;
	/**
	 * Story scroll offset in pixels. drawScreen adds 2 per frame and subtracts it from each line's
	 * y.
	 */
	private int storyScroll;
	/**
	 * Column data passed to drawTextClipped for the story text. The first array is used on
	 * 240-pixel-wide screens, the second otherwise.
	 */
	private short[] storyColumnsWide;
	private short[] storyColumnsNarrow;
	private static Sprite soundPrompt = null;
	private static Sprite splashAnim = null;
	private static Image starImage = null;
	public static Image digitImage = null;
	private static Image cursorImage = null;
	public static Image mapDotImage = null;
	private static Image rowImage = null;
	public static Image smallDigitImage = null;
	public static Image energyLineImage = null;
	private static Image energyTrackImage = null;
	public static Image backButtonImage = null;
	private static Image storyImage = null;
	public static Image menuImage = null;
	/**
	 * Per-state sprites rebuilt by applyState and released by releaseWidgets. Each state decides
	 * what the main, sub, left, right, extra, cursor and slider sprites stand for, so their
	 * sequence numbers only make sense within that state.
	 */
	private static Sprite mainWidget = null;
	private static Sprite subWidget = null;
	private static Sprite leftWidget = null;
	private static Sprite rightWidget = null;
	private static Sprite extraWidget = null;
	private static Sprite cursorWidget = null;
	private static Sprite sliderWidget = null;
	private static Sprite[] carIcons = new Sprite[8];
	/**
	 * Sprites of this group are built once by loadWidgets(50) or the splash and are not touched by
	 * releaseWidgets.
	 */
	public static Sprite titleWidget = null;
	/**
	 * Intro sprites created by drawScreen partway through the splash and animated by drawCredits.
	 */
	private static Sprite introRunnerWidget = null;
	private static Sprite introDustWidget = null;
	private static Sprite introChaserWidget = null;
	private static Sprite introAltRunnerWidget = null;
	private static Sprite introAltChaserWidget = null;
	private static Sprite introLabelWidget = null;
	private static Sprite slotWidget = null;
	public static Sprite gateWidget = null;
	public static Sprite finishWidget = null;
	private static Sprite resultPanelWidget = null;
	public static Sprite tickWidget = null;
	public static Sprite fadeWidget = null;
	public static Sprite bannerWidget = null;
	public static Sprite resultWidget = null;
	public static Sprite rightSpinnerWidget = null;
	public static Sprite leftSpinnerWidget = null;
	private static Sprite rankIconWidget = null;
	private static Sprite menuTitleWidget = null;
	private static Sprite menuBgWidget = null;
	private static Sprite menuItemWidget = null;
	private static Sprite menuSelectWidget = null;
	private static Sprite tagWidget = null;
	private static Sprite[] unlockedIconWidgets = new Sprite[8];
	private static Sprite[] lockedIconWidgets = new Sprite[8];
	public static Sprite levelBarWidget = null;
	public static Sprite coinBarWidget = null;
	public static Sprite powerBarWidget = null;
	public static Sprite boostWidget = null;
	public static Sprite speedBarWidget = null;
	/**
	 * Sprites built by loadWidgets(50). widgetCount counts them and triggers an image load at
	 * every tenth sprite.
	 */
	private Vector widgetList;
	private int widgetCount;
	/**
	 * handleKeyEvent lowers it on each real key outside states 6 to 11 and raises it inside them,
	 * and changeState resets it to 0. drawFrame draws its outer bevel only while it is at most 1.
	 */
	public static int keyRepeat = 0;
	private int raceSelectIndex;
	private int selectIndex;
	private int scrollTextX;
	/**
	 * Frames left of the star blink in state 13. -1 means no blink, and keys on that screen wait
	 * until it is negative.
	 */
	public static int blinkTimer = -1;
	/**
	 * Start-up phase read by drawScreen. It is -1 until the sound prompt is answered, 2 during the
	 * splash, 3 for the one-frame teardown, 0 during the intro run and 1 for the menus.
	 * handleKeyEvent drops keys unless it is 1 or state 0 is showing.
	 */
	private static int phase = -1;
	public static boolean messageShown = false;
	private static boolean pauseFlag = false;
	public static boolean tauntShowing = false;
	private int scrollX;
	/**
	 * Sprite ids of the car icon for each character index. Entering state 2 builds them into
	 * carIcons.
	 */
	public static int[] favouriteItemIds = { 39, 42, 35, 37, 40, 41, 38, 36 };
	/**
	 * Stat upgrade editing in state 3. selectedStat is the stat row (-1 for none), statBonus holds
	 * the pending +5 steps per stat, and statSpent the coins those steps cost. Nothing is applied
	 * until a confirm commits them.
	 */
	private int selectedStat;
	private boolean statsEditing;
	private int[] statBonus;
	private int statSpent;
	/**
	 * Frame palettes for drawFrame. Each is indexed by colorTheme (0 or 1) and holds 0xRRGGBB
	 * colours.
	 */
	private static final int[] frameDarkColors = { 0, 0 };
	private static final int[] frameLightColors = { 7302835, 9628523 };
	private static final int[] frameShadowColors = { 4144752, 1540106 };
	private static final int[] frameFillColors = { 5197452, 5227037 };
	private static final int[] innerFillColors = { 3026257, 13035271 };
	/**
	 * Palette index for drawFrame. It is set to 1 by sub-menu entries 1 and 5 and by each tip in
	 * updateTutorial.
	 */
	public static int colorTheme = 0;
	/**
	 * Row of GameConstants.raceLevels chosen in the cup screen (state 9).
	 */
	public static int trackGroup = 0;
	/**
	 * Coins, spent on stat upgrades and garage items and refunded at half price when an item is
	 * sold. saveData stores them.
	 */
	static int coinCount = 0;
	/**
	 * Garage slots plus one. Item capacity is carSlots - 1, and the shop's upgrade entry raises it
	 * up to 6. loadWidgets derives it from the saved garageCount.
	 */
	private static int carSlots = 3;
	private Vector shopWidgets;
	/**
	 * Next start slot (0 to 4) handed to an AI racer. It also picks that racer's skill band in
	 * spawnAICars and wraps after 4.
	 */
	private static int cycleIndex = 0;
	/**
	 * True while the shop list still has its ninth entry, the slot upgrade (sprite 43). It changes
	 * the scroll limit and the down-arrow test.
	 */
	private boolean offersExtraSlot;
	/**
	 * Item sprites the player owns, in slot order. spawnCar moves them into the player's queue at
	 * race start and empties the list.
	 */
	private static Vector garageWidgets = new Vector();
	public static int selectedCharacter = 0;
	/**
	 * Opponents of the last non-rematch spawn, car index and skill by spawn order, so rematches
	 * rebuild the same field.
	 */
	private static int[] chosenCars = new int[5];
	private static int[] chosenCarChances = new int[5];
	/**
	 * Result rank 1 to 4, drawn by drawRankLetter as C, B, A and S.
	 */
	private int rankLevel;
	/**
	 * Ending image, loaded on first use by drawScreen.
	 */
	private Image lastImage;
	public static boolean endingShown = false;
	public static int subSelect = 0;
	/**
	 * Race mode set in the sub-menu: entries 1 to 4 set 1 to 4 and entry 5 sets 0, while -1 means
	 * no choice yet. Spawning, results, pause menus and back paths all branch on it.
	 */
	public static int raceType = -1;
	/**
	 * Horizontal position of the intro runners in drawCredits, moved 3 pixels per frame. resetGame
	 * puts it back at -10.
	 */
	public static int creditsY = -10;
	/**
	 * Level index into levelSettings, startPositions, records and targetTimes; -1 before any
	 * choice.
	 */
	public static int currentLevel = -1;
	private static int menuCursor = 0;
	private static int optionCursor = 0;
	private static int settingsCursor = 0;
	public static boolean resultReady = false;
	public static boolean inputReady = true;
	/**
	 * Milliseconds of bonus that drawFinish adds from levelSettings[level][2] seconds.
	 */
	public static long elapsedBonus = 0L;
	public static boolean timerRunning = false;
	/**
	 * Time in milliseconds shown by the lap timer while no lap flash runs; drawRankResult compares
	 * it with the level's record.
	 */
	public static long remainingTime = 10000L;
	public static long pausedTime = 0L;
	public static long startTime;
	private static long lastTick;
	public static long lapStart;
	/**
	 * Lap times in milliseconds. drawResultScreen sums the first three against the target and
	 * lists all four.
	 */
	public static long[] lapTimes = new long[4];
	/**
	 * Which of the first three lap times the lap flash shows; it wraps after 2.
	 */
	public static int lapIndex = 0;
	// frames per second
	private static int framesPerSecond = 1000 / (int) Controller.frameMillis;
	/**
	 * -1 shows the running time. A positive value counts frames while the lap time blinks, and 0
	 * advances lapIndex and returns to -1.
	 */
	public static int lapFlashTimer = -1;
	/**
	 * One flag per record row in drawResultScreen. A set flag draws that record from digit row 0
	 * instead of row 14.
	 */
	public static boolean[] lapFlags = { false, false };
	/**
	 * Items and stars collected. resetGame keeps them between cup races (raceType 2) and clears
	 * them for other types.
	 */
	static int itemBagCount = 0;
	static int starCount = 0;
	/**
	 * Panel chosen in drawRankResult: 0 shows times and rank, 1 the second panel, any other value
	 * nothing.
	 */
	public static int resultView = -1;
	public static boolean autoPlay = false;
	public static boolean replayFlag = false;
	public static int spinCount = 0;
	public static int pendingScore = 0;
	public static int prevScore = 0;
	public static int bonusCount = 0;
	public static boolean tutorialDone = false;
	public static boolean messageScrolling = false;
	/**
	 * Set by spawnForRace after the first cup race and cleared when state 11 is left before one.
	 * While it is set, spawnAICars repeats the recorded field and racers take their carTotals
	 * points.
	 */
	public static boolean rematchMode = false;
	static int[] lapThresholds = { 600, 300, 150, 120, 60, 0 };
	/**
	 * Current step (0 to 11) of updateTutorial.
	 */
	public static int stepIndex = 0;
	private static int cooldown = -1;
	public static boolean readyToAdvance = true;
	/**
	 * Base values of the four stats for each character; committed upgrades add to them and
	 * saveData stores the table. characterStatCaps holds the matching limits that state 3 clamps
	 * pending bonuses against.
	 */
	public static int[][] characterStats = { { 50, 20, 15, 20 }, { 35, 5, 30, 55 }, { 20, 20, 40, 25 }, { 10, 20, 50, 15 }, { 45, 25, 5, 15 }, { 5, 15, 25, 40 }, { 15, 40, 25, 10 }, { 20, 50, 15, 5 } };
	public static int[][] characterStatCaps = { { 100, 55, 50, 65 }, { 85, 15, 75, 100 }, { 55, 60, 85, 65 }, { 30, 65, 100, 35 }, { 90, 70, 20, 40 }, { 20, 45, 80, 85 }, { 50, 80, 70, 30 }, { 75, 100, 45, 20 } };
	private static boolean tutorialSeen = false;
	private static int[] unlockCounts = { 0, 0, 0, 0, 0 };
	/**
	 * Speed class flags. Entries 2 and 3 pick one of three speed-menu layouts in state 8: entry 2
	 * at 0 gives two classes, entry 3 at 0 gives three, and otherwise four.
	 */
	public static int[] speedClassUnlocks = { 1, 1, 0, 0 };
	/**
	 * Bought garage slots as saved. A value of 5 means all are bought, which makes loadWidgets
	 * leave out the upgrade entry.
	 */
	private static int garageCount = 2;
	/**
	 * Saved sprite ids of the owned items, with 0 for an empty slot. loadWidgets rebuilds
	 * garageWidgets from the non-zero garageSlotIds.
	 */
	private static int[] garageItemIds = { 0, 0, 0, 0, 0 };
	public static int[] garageSlotIds = { 0, 0, 0, 0, 0 };
	/**
	 * Per character: [0] is the unlocked flag, [1] the story progress that indexes the level and
	 * dialog tables, and [2] the star flag shown in state 13.
	 */
	public static int[][] characterProgress = new int[8][3];
	/**
	 * Lines built on entering state 5; creditScroll is the first line shown.
	 */
	private String[] creditLines;
	private int creditScroll;
	/**
	 * Index from 0 to 5 into GameConstants.volumeLevels. 0 also stops music from restarting where
	 * the code checks it.
	 */
	public static int volumeLevel;
	private static int lastMenuIndex;
	/**
	 * Frames left in the splash countdown of drawScreen.
	 */
	private static int splashTimer;
	
	static {
		int[] characterOrder = { 0, 1, 4, 5, 3, 2, 6, 7 };
		volumeLevel = 0;
		lastMenuIndex = 0;
		// Six seconds of frames, so the intro sprites appear two seconds into the splash.
		// framesPerSecond comes from an integer division, so the count is rounded down.
		splashTimer = 6 * framesPerSecond;
	}
	
	/**
	 * The host and messageBox are static, so the most recently constructed screen's values are the
	 * ones every static method uses.
	 */
	public RaceGameScreen(final Controller host) {
		int[][] shopSlotPositions = { { 65, 230 }, { 100, 230 }, { 135, 230 }, { 170, 230 }, { 65, 260 }, { 100, 260 }, { 135, 260 }, { 170, 260 }, { 120, 299 } };
		this.slotPositions = new int[][] { { 80, 70 }, { 80, 102 }, { 80, 134 }, { 80, 166 }, { 80, 198 }, { 80, 230 }, { 222, 300 }, { 222, 265 }, { 222, 230 }, { 222, 195 }, { 222, 160 } };
		this.selectedIndex = 0;
		this.hintShown = false;
		this.selectionLatched = false;
		this.pendingBack = false;
		this.pendingConfirm = false;
		this.scrollMode = false;
		this.cursorRow = 0;
		this.scrollIndex = 0;
		this.showNavArrow = false;
		this.scrollOffset = 0;
		this.storyText = null;
		this.storyLines = null;
		this.skipText = null;
		this.storyScroll = 0;
		this.storyColumnsWide = new short[] { 30, 110, 180, 256 };
		this.storyColumnsNarrow = new short[] { 30, 81, 180, 150 };
		this.widgetList = new Vector();
		this.widgetCount = 0;
		// The scrolling title starts just past the right edge.
		this.scrollTextX = GameUtil.viewWidth;
		this.scrollX = 0;
		this.selectedStat = -1;
		this.statsEditing = false;
		this.statBonus = new int[] { 0, 0, 0, 0 };
		this.statSpent = 0;
		this.shopWidgets = new Vector();
		this.offersExtraSlot = true;
		this.rankLevel = 0;
		this.lastImage = null;
		RaceGameScreen.gameHost = host;
		RaceGameScreen.messageBox = new SceneManager(this, RaceGameScreen.gameHost);
		// soundIndex 0 is the track that resumeRace and the volume screen restart.
		Controller.soundIndex = 0;
	}
	
	@Override
	public final void loadWidgets(final int setId) {
		switch (setId) {
			case 25: {
				return;
			}
			case 50: {
				for (int i = 0; i < 76; ++i) {
					if (i != 30) {
						if (i != 29) {
							if (i != 31) {
								if (i != 75) {
									if (i != 74) {
										if (i != 73) {
											this.widgetList.addElement(new Sprite(RaceGameScreen.dataFile, (short) i));
											++this.widgetCount;
											if (this.widgetCount == 10) {
												RaceGameScreen.digitImage = GameUtil.loadImage("m_numbers");
												RaceGameScreen.starImage = GameUtil.loadImage("xingxing");
											}
											else if (this.widgetCount == 20) {
												RaceGameScreen.cursorImage = GameUtil.loadImage("m_karting_30");
											}
											else if (this.widgetCount == 30) {
												RaceGameScreen.mapDotImage = GameUtil.loadImage("xiaodian");
											}
											else if (this.widgetCount == 40) {
												GameUtil.loadImage("m_karting_51");
											}
											else if (this.widgetCount == 50) {
												RaceGameScreen.energyLineImage = GameUtil.loadImage("m_eneryline0");
											}
											else if (this.widgetCount != 60) {
												if (this.widgetCount == 70) {
													RaceGameScreen.menuImage = GameUtil.loadImage("gmenu");
													RaceGameScreen.smallDigitImage = GameUtil.loadImage("m_numbers1");
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Characters 0 and 1 are unlocked on every call with set 50, whatever the saved
				// flags say.
				RaceGameScreen.characterProgress[0][0] = 1;
				RaceGameScreen.characterProgress[1][0] = 1;
				new Sprite(RaceGameScreen.dataFile, (short) 68);
				RaceGameScreen.gateWidget = new Sprite(RaceGameScreen.dataFile, (short) 27);
				RaceGameScreen.gateWidget.setVisible(false);
				RaceGameScreen.levelBarWidget = new Sprite(RaceGameScreen.dataFile, (short) 14);
				RaceGameScreen.levelBarWidget.setSequence(2);
				RaceGameScreen.coinBarWidget = new Sprite(RaceGameScreen.dataFile, (short) 14);
				RaceGameScreen.coinBarWidget.setSequence(6);
				RaceGameScreen.powerBarWidget = new Sprite(RaceGameScreen.dataFile, (short) 14);
				RaceGameScreen.boostWidget = new Sprite(RaceGameScreen.dataFile, (short) 15);
				RaceGameScreen.speedBarWidget = new Sprite(RaceGameScreen.dataFile, (short) 14);
				RaceGameScreen.speedBarWidget.setSequence(7);
				new Sprite(RaceGameScreen.dataFile, (short) 17);
				RaceGameScreen.finishWidget = new Sprite(RaceGameScreen.dataFile, (short) 69);
				RaceGameScreen.resultPanelWidget = new Sprite(RaceGameScreen.dataFile, (short) 32);
				RaceGameScreen.titleWidget = new Sprite(RaceGameScreen.dataFile, (short) 24);
				RaceGameScreen.bannerWidget = new Sprite(RaceGameScreen.dataFile, (short) 33);
				RaceGameScreen.tickWidget = new Sprite(RaceGameScreen.dataFile, (short) 44);
				RaceGameScreen.fadeWidget = new Sprite(RaceGameScreen.dataFile, (short) 67);
				RaceGameScreen.resultWidget = new Sprite(RaceGameScreen.dataFile, (short) 46);
				RaceGameScreen.rightSpinnerWidget = new Sprite(RaceGameScreen.dataFile, (short) 47);
				RaceGameScreen.rightSpinnerWidget.setSequence(4);
				RaceGameScreen.leftSpinnerWidget = new Sprite(RaceGameScreen.dataFile, (short) 47);
				RaceGameScreen.leftSpinnerWidget.setSequence(3);
				RaceGameScreen.rankIconWidget = new Sprite(RaceGameScreen.dataFile, (short) 48);
				RaceGameScreen.menuTitleWidget = new Sprite(RaceGameScreen.dataFile, (short) 72);
				RaceGameScreen.menuBgWidget = new Sprite(RaceGameScreen.dataFile, (short) 50);
				RaceGameScreen.menuItemWidget = new Sprite(RaceGameScreen.dataFile, (short) 70);
				RaceGameScreen.menuSelectWidget = new Sprite(RaceGameScreen.dataFile, (short) 71);
				RaceGameScreen.menuItemWidget.setSequence(1);
				RaceGameScreen.menuSelectWidget.setSequence(1);
				new Sprite(RaceGameScreen.dataFile, (short) 23);
				RaceGameScreen.tagWidget = new Sprite(RaceGameScreen.dataFile, (short) 23);
				RaceGameScreen.tagWidget.setSequence(2);
				// With all five slots bought, the shop lists eight items (sprites 35 to 42).
				// Otherwise a ninth entry, sprite 43, sells another slot.
				int shopCount;
				if (RaceGameScreen.garageCount == 5) {
					shopCount = 8;
					this.offersExtraSlot = false;
				}
				else {
					shopCount = 9;
				}
				for (int j = 0; j < shopCount; ++j) {
					this.shopWidgets.addElement(new Sprite(RaceGameScreen.dataFile, (short) (j + 35)));
				}
				// A saved garageCount of 2 gives carSlots 3 and room for 2 items; levelBarWidget
				// shows the slot count.
				RaceGameScreen.carSlots = RaceGameScreen.garageCount + 1;
				RaceGameScreen.levelBarWidget.setSequence(RaceGameScreen.carSlots - 1);
				// Rebuilds the owned item sprites from the saved ids, skipping empty (0) slots.
				// The sprites are appended to the static list, which spawnCar empties.
				for (int k = 0; k < RaceGameScreen.garageSlotIds.length; ++k) {
					if (RaceGameScreen.garageSlotIds[k] != 0) {
						RaceGameScreen.garageWidgets.addElement(new Sprite(RaceGameScreen.dataFile, (short) RaceGameScreen.garageSlotIds[k]));
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Does nothing when the state is unchanged. The old state's exit runs first, and previousState
	 * is recorded before the new state's entry because states 14 and 15 read it there. keyRepeat
	 * then restarts at 0.
	 */
	public final void changeState(final byte newState) {
		if (newState != RaceGameScreen.screenState) {
			// Targets other than the pause menus (14, 15) and the two screens they open (1, 4) put
			// the host in mode 0 first.
			if (newState != 14 && newState != 15 && newState != 1 && newState != 4) {
				RaceGameScreen.gameHost.setMode(0);
			}
			this.applyState(RaceGameScreen.screenState, false);
			RaceGameScreen.previousState = RaceGameScreen.screenState;
			RaceGameScreen.screenState = newState;
			this.applyState(RaceGameScreen.screenState, true);
			RaceGameScreen.keyRepeat = 0;
		}
	}
	
	/**
	 * Builds the sprites of one state (enter true) or releases them through releaseWidgets (enter
	 * false). This keeps the shared fields such as mainWidget and subWidget holding only the
	 * current state's sprites. Unknown states do nothing.
	 */
	private void applyState(final int state, final boolean enter) {
		switch (state) {
			case 0: {
				if (enter) {
					// The resource file and the prompt and splash sprites are created once and
					// reused; later entries to state 0 only reload the images.
					if (RaceGameScreen.dataFile == null) {
						RaceGameScreen.dataFile = new GameContext("/md.bin", false);
					}
					if (RaceGameScreen.soundPrompt == null) {
						RaceGameScreen.soundPrompt = new Sprite(RaceGameScreen.dataFile, (short) 73);
					}
					if (RaceGameScreen.splashAnim == null) {
						RaceGameScreen.splashAnim = new Sprite(RaceGameScreen.dataFile, (short) 74);
					}
					RaceGameScreen.backButtonImage = GameUtil.loadImage("m_main_5");
					GameUtil.loadImage("sound");
					// break rather than return, so control reaches the shared tail, which also
					// builds sprite 8 as mainWidget.
					break;
				}
				this.releaseWidgets();
				break;
			}
			case 1: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 29);
					RaceGameScreen.mainWidget.setSequence(0);
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 28);
					// subWidget shows the current volume level, except that when nothing is
					// playing and input mode is not 1 it shows sequence 0.
					if (GameUtil.playingSound == null) {
						if (Controller.inputMode != 1) {
							RaceGameScreen.subWidget.setSequence(0);
							return;
						}
						RaceGameScreen.subWidget.setSequence(RaceGameScreen.volumeLevel);
						return;
					}
					RaceGameScreen.subWidget.setSequence(RaceGameScreen.volumeLevel);
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 2: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 8);
					RaceGameScreen.mainWidget.setSequence(0);
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 4);
					RaceGameScreen.subWidget.setSequence(0);
					RaceGameScreen.leftWidget = new Sprite(RaceGameScreen.dataFile, (short) 4);
					RaceGameScreen.leftWidget.setSequence(3);
					RaceGameScreen.rightWidget = new Sprite(RaceGameScreen.dataFile, (short) 23);
					RaceGameScreen.rightWidget.setSequence(0);
					RaceGameScreen.extraWidget = new Sprite(RaceGameScreen.dataFile, (short) 4);
					RaceGameScreen.extraWidget.setSequence(4);
					RaceGameScreen.cursorWidget = new Sprite(RaceGameScreen.dataFile, (short) 4);
					RaceGameScreen.cursorWidget.setSequence(5);
					RaceGameScreen.sliderWidget = new Sprite(RaceGameScreen.dataFile, (short) 4);
					RaceGameScreen.sliderWidget.setSequence(6);
					RaceGameScreen.slotWidget = new Sprite(RaceGameScreen.dataFile, (short) 11);
					RaceGameScreen.slotWidget.setSequence(0);
					// One car icon, unlocked icon and locked icon per character, eight of each,
					// all released together by releaseWidgets.
					for (int i = 0; i < 8; ++i) {
						RaceGameScreen.carIcons[i] = new Sprite(RaceGameScreen.dataFile, (short) RaceGameScreen.favouriteItemIds[i]);
						RaceGameScreen.unlockedIconWidgets[i] = new Sprite(RaceGameScreen.dataFile, RaceGameScreen.unlockedIconIds[i]);
						RaceGameScreen.lockedIconWidgets[i] = new Sprite(RaceGameScreen.dataFile, RaceGameScreen.lockedIconIds[i]);
					}
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 3: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 8);
					RaceGameScreen.mainWidget.setSequence(0);
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 5);
					RaceGameScreen.subWidget.setSequence(1);
					RaceGameScreen.leftWidget = new Sprite(RaceGameScreen.dataFile, (short) 5);
					RaceGameScreen.leftWidget.setSequence(4);
					RaceGameScreen.rightWidget = new Sprite(RaceGameScreen.dataFile, (short) 5);
					RaceGameScreen.rightWidget.setSequence(2);
					RaceGameScreen.cursorWidget = new Sprite(RaceGameScreen.dataFile, (short) 23);
					// The portrait sequence follows selectedCharacter; keys 1 and 3 update it
					// while cycling.
					RaceGameScreen.cursorWidget.setSequence(RaceGameScreen.selectedCharacter);
					RaceGameScreen.sliderWidget = new Sprite(RaceGameScreen.dataFile, (short) 13);
					RaceGameScreen.sliderWidget.setSequence(0);
					// Image read by drawEnergyBar for the stat bars.
					RaceGameScreen.energyTrackImage = GameUtil.loadImage("m_eneryline1");
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 4: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 30);
					RaceGameScreen.leftWidget = new Sprite(RaceGameScreen.dataFile, (short) 34);
					RaceGameScreen.leftWidget.setSequence(2);
					RaceGameScreen.rightWidget = new Sprite(RaceGameScreen.dataFile, (short) 34);
					RaceGameScreen.rightWidget.setSequence(3);
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 5: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 75);
					RaceGameScreen.mainWidget.setSequence(0);
					// The credits text is split at '|'. Consecutive separators give empty lines
					// that space the text, and state 5 scrolls through the result.
					this.creditLines = GameUtil.splitText("喜羊羊卡丁车|||版本1.0|©STARRIVER||星河互动工作室|授权|蓝海运营工作室|在中国|大陆从事本游戏的|商业运营。||蓝海运营工作室同|时负责处理本游戏|运营的相关客户服|务及技术支持。|| 开发商：|星河互动工作室||客服电话:|000-00000000|000||客服邮箱:|service@studio.example||非常感谢您的使用！||本软件使用 DynaFont 。|DynaFont是 DynaComwar|e|Taiwan Inc.的注册商标。", '|');
					RaceGameScreen.leftWidget = new Sprite(RaceGameScreen.dataFile, (short) 34);
					RaceGameScreen.leftWidget.setSequence(0);
					RaceGameScreen.rightWidget = new Sprite(RaceGameScreen.dataFile, (short) 34);
					RaceGameScreen.rightWidget.setSequence(1);
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 6: {
				// Reaches the shared tail below, which builds sprite 8 as mainWidget on entry.
				break;
			}
			case 7: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 8);
					// Entering the sub-menu always starts from character 0 with the icon strip
					// unscrolled.
					RaceGameScreen.selectedCharacter = 0;
					this.scrollX = 0;
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 8: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 8);
					RaceGameScreen.mainWidget.setSequence(0);
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 7);
					// Opening sequence by unlocked speed classes: 11 for two classes, 0 for four
					// and 6 for three. The same three-way test appears in dispatchKey, drawScreen
					// and closeSpeedMenu, and all of them must stay in step.
					if (RaceGameScreen.speedClassUnlocks[2] == 0) {
						RaceGameScreen.subWidget.setSequence(11);
						return;
					}
					if (RaceGameScreen.speedClassUnlocks[3] == 1) {
						RaceGameScreen.subWidget.setSequence(0);
						return;
					}
					if (RaceGameScreen.speedClassUnlocks[2] == 1) {
						RaceGameScreen.subWidget.setSequence(6);
						return;
					}
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 9: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 8);
					RaceGameScreen.mainWidget.setSequence(0);
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 6);
					RaceGameScreen.subWidget.setSequence(0);
					// drawCupPlace uses these sprites (ids 2, 0 and 1) for first, second and third
					// place; drawCupStars uses sprite 48.
					RaceGameScreen.leftWidget = new Sprite(RaceGameScreen.dataFile, 2);
					RaceGameScreen.leftWidget.setSequence(0);
					RaceGameScreen.rightWidget = new Sprite(RaceGameScreen.dataFile, 0);
					RaceGameScreen.rightWidget.setSequence(0);
					RaceGameScreen.extraWidget = new Sprite(RaceGameScreen.dataFile, 1);
					RaceGameScreen.extraWidget.setSequence(0);
					RaceGameScreen.cursorWidget = new Sprite(RaceGameScreen.dataFile, (short) 48);
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 10: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 8);
					RaceGameScreen.mainWidget.setSequence(0);
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 45);
					RaceGameScreen.subWidget.setSequence(3);
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 11: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 26);
					RaceGameScreen.mainWidget.setSequence(3);
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 17);
					RaceGameScreen.subWidget.setSequence(0);
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 12: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 8);
					RaceGameScreen.mainWidget.setSequence(0);
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 18);
					RaceGameScreen.subWidget.setSequence(1);
					RaceGameScreen.leftWidget = new Sprite(RaceGameScreen.dataFile, (short) 18);
					RaceGameScreen.leftWidget.setSequence(7);
					RaceGameScreen.rightWidget = new Sprite(RaceGameScreen.dataFile, (short) 34);
					RaceGameScreen.rightWidget.setSequence(0);
					RaceGameScreen.extraWidget = new Sprite(RaceGameScreen.dataFile, (short) 34);
					RaceGameScreen.extraWidget.setSequence(1);
					RaceGameScreen.cursorWidget = new Sprite(RaceGameScreen.dataFile, (short) 19);
					RaceGameScreen.cursorWidget.setSequence(0);
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 13: {
				if (enter) {
					RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 31);
					RaceGameScreen.mainWidget.setSequence(0);
					RaceGameScreen.rowImage = GameUtil.loadImage("m_karting_27");
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 14: {
				if (enter) {
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 12);
					// The pause menu cursor restarts at the first entry only when no state came
					// before. Returning from states 1 or 4 keeps it.
					if (RaceGameScreen.previousState == -1) {
						this.selectIndex = 0;
					}
					RaceGameScreen.subWidget.setSequence(this.selectIndex + 1);
					GameUtil.stopSound();
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 15: {
				if (enter) {
					RaceGameScreen.subWidget = new Sprite(RaceGameScreen.dataFile, (short) 20);
					if (RaceGameScreen.previousState == -1) {
						this.raceSelectIndex = 0;
					}
					RaceGameScreen.subWidget.setSequence(this.raceSelectIndex + 1);
					GameUtil.stopSound();
					return;
				}
				this.releaseWidgets();
				return;
			}
			case 16: {
				if (enter) {
					this.storyScroll = 0;
					RaceGameScreen.storyImage = GameUtil.loadImage("story");
					// Story text id is 490 + character - 1, with characters 0 and 1 both reading
					// 490. It is wrapped at '|' to 180 pixels on 240-wide screens, else 125.
					this.storyText = RaceGameScreen.dataFile.texts.getText(490 + ((RaceGameScreen.selectedCharacter == 0) ? 0 : (RaceGameScreen.selectedCharacter - 1)), false);
					this.storyLines = GameUtil.wrapText(this.storyText, '|', (GameUtil.viewWidth == 240) ? 180 : 125);
					this.skipText = "\u8df3\u8fc7";
					return;
				}
				this.releaseWidgets();
				return;
			}
			default: {
				return;
			}
		}
		// Shared tail, reached only by cases 0 and 6, which break instead of returning. Entry
		// builds sprite 8 as mainWidget and exit releases. Leaving state 0 therefore calls
		// releaseWidgets twice, and the second call finds every field already null.
		if (enter) {
			RaceGameScreen.mainWidget = new Sprite(RaceGameScreen.dataFile, (short) 8);
			return;
		}
		this.releaseWidgets();
	}
	
	/**
	 * Releases and nulls every per-state sprite, then drops the story text and the row and story
	 * images. Sprites built by loadWidgets and the intro sprites are left alone.
	 */
	private void releaseWidgets() {
		if (RaceGameScreen.mainWidget != null) {
			RaceGameScreen.mainWidget.release();
			RaceGameScreen.mainWidget = null;
		}
		if (RaceGameScreen.subWidget != null) {
			RaceGameScreen.subWidget.release();
			RaceGameScreen.subWidget = null;
		}
		if (RaceGameScreen.leftWidget != null) {
			RaceGameScreen.leftWidget.release();
			RaceGameScreen.leftWidget = null;
		}
		if (RaceGameScreen.rightWidget != null) {
			RaceGameScreen.rightWidget.release();
			RaceGameScreen.rightWidget = null;
		}
		if (RaceGameScreen.extraWidget != null) {
			RaceGameScreen.extraWidget.release();
			RaceGameScreen.extraWidget = null;
		}
		if (RaceGameScreen.cursorWidget != null) {
			RaceGameScreen.cursorWidget.release();
			RaceGameScreen.cursorWidget = null;
		}
		if (RaceGameScreen.sliderWidget != null) {
			RaceGameScreen.sliderWidget.release();
			RaceGameScreen.sliderWidget = null;
		}
		for (int i = 0; i < 8; ++i) {
			if (RaceGameScreen.carIcons[i] != null) {
				RaceGameScreen.carIcons[i].release();
			}
			RaceGameScreen.carIcons[i] = null;
		}
		if (RaceGameScreen.slotWidget != null) {
			RaceGameScreen.slotWidget.release();
			RaceGameScreen.slotWidget = null;
		}
		if (RaceGameScreen.unlockedIconWidgets != null) {
			for (int i = 0; i < 8; ++i) {
				if (RaceGameScreen.unlockedIconWidgets[i] != null) {
					RaceGameScreen.unlockedIconWidgets[i].release();
					RaceGameScreen.unlockedIconWidgets[i] = null;
				}
			}
		}
		if (RaceGameScreen.lockedIconWidgets != null) {
			for (int i = 0; i < 8; ++i) {
				if (RaceGameScreen.lockedIconWidgets[i] != null) {
					RaceGameScreen.lockedIconWidgets[i].release();
					RaceGameScreen.lockedIconWidgets[i] = null;
				}
			}
		}
		this.storyText = null;
		this.storyLines = null;
		RaceGameScreen.rowImage = null;
		RaceGameScreen.storyImage = null;
	}
	
	/**
	 * Draws the finish animation centred. Once it reaches its last frame, race timing starts: the
	 * time bonus is added, the lap start is set, the pause total is cleared and the timer runs.
	 * The animation advances only while screenState is -1, outside the menus.
	 */
	public static void drawFinish(final Graphics graphics) {
		if (RaceGameScreen.screenState == -1) {
			RaceGameScreen.finishWidget.advanceWrap(true);
		}
		RaceGameScreen.finishWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
		if (RaceGameScreen.finishWidget.isAtLastFrame()) {
			// levelSettings[level][2] is in seconds: a value of 5 adds 5000 ms.
			RaceGameScreen.elapsedBonus += (long) (GameConstants.levelSettings[RaceGameScreen.currentLevel][2] * 1000);
			RaceGameScreen.lapStart = System.currentTimeMillis();
			RaceGameScreen.pausedTime = 0L;
			RaceGameScreen.timerRunning = true;
			RaceGameScreen.resultReady = true;
			// raceType 0 holds advancing until updateTutorial allows it. raceType 1 writes the
			// required finishing place into RoadRacer.message.
			if (RaceGameScreen.raceType == 0) {
				RaceGameScreen.readyToAdvance = false;
				SceneManager.refreshMenu();
			}
			if (RaceGameScreen.raceType == 1) {
				RaceGameScreen.messageScrolling = true;
				if (RaceGameScreen.courseType == 0) {
					// Course 0 indexes rankBonus by story progress. Course 1 uses progress * 3 +
					// 2, so progress 1 reads entry 5.
					RoadRacer.message = new StringBuffer().append("要获得第").append(RaceWorld.rankBonus[RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]]).append("名才能过关！").toString();
					return;
				}
				RoadRacer.message = new StringBuffer().append("要获得第").append(RaceWorld.rankBonus[RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] * 3 + 2]).append("名才能过关！").toString();
			}
		}
	}
	
	/**
	 * Intro run shown in phase 0: five looping sprites, the tip lines and a label, with the
	 * runners moving right 3 pixels per frame.
	 */
	public static void drawCredits(final Graphics graphics) {
		// Each sprite loops frames 0 to 3 by going back to frame 0 after frame 3.
		if (RaceGameScreen.introRunnerWidget.frameIndex == 3) {
			RaceGameScreen.introRunnerWidget.setFrame(0);
		}
		else {
			RaceGameScreen.introRunnerWidget.advanceWrap(true);
		}
		if (RaceGameScreen.introAltChaserWidget.frameIndex == 3) {
			RaceGameScreen.introAltChaserWidget.setFrame(0);
		}
		else {
			RaceGameScreen.introAltChaserWidget.advanceWrap(true);
		}
		if (RaceGameScreen.introAltRunnerWidget.frameIndex == 3) {
			RaceGameScreen.introAltRunnerWidget.setFrame(0);
		}
		else {
			RaceGameScreen.introAltRunnerWidget.advanceWrap(true);
		}
		if (RaceGameScreen.introChaserWidget.frameIndex == 3) {
			RaceGameScreen.introChaserWidget.setFrame(0);
		}
		else {
			RaceGameScreen.introChaserWidget.advanceWrap(true);
		}
		if (RaceGameScreen.introDustWidget.frameIndex == 3) {
			RaceGameScreen.introDustWidget.setFrame(0);
		}
		else {
			RaceGameScreen.introDustWidget.advanceWrap(true);
		}
		for (int i = 0; i < RaceGameScreen.messageLines.length; ++i) {
			// Every line is centred using the width of the first line, so all lines share its left
			// edge. Rows are 20 pixels apart, starting at y 20 (10 on narrow screens).
			GameUtil.drawText(graphics, RaceGameScreen.messageLines[i], (GameUtil.viewWidth - GameUtil.font.stringWidth(RaceGameScreen.messageLines[0])) / 2, ((GameUtil.viewWidth == 240) ? 20 : 10) + i * 20, 16777215, 0);
		}
		// The followers trail the leader by 20, 60 and 80 pixels, and the dust sprite is drawn
		// twice.
		if (RaceGameScreen.layoutMode == 0) {
			RaceGameScreen.introRunnerWidget.drawWithClip(graphics, RaceGameScreen.creditsY, GameUtil.viewHeight / 2 + 30, null);
			RaceGameScreen.introDustWidget.drawWithClip(graphics, RaceGameScreen.creditsY - 20, GameUtil.viewHeight / 2 + 25, null);
			RaceGameScreen.introChaserWidget.drawWithClip(graphics, RaceGameScreen.creditsY - 60, GameUtil.viewHeight / 2 + 30, null);
			RaceGameScreen.introDustWidget.drawWithClip(graphics, RaceGameScreen.creditsY - 80, GameUtil.viewHeight / 2 + 25, null);
		}
		else {
			RaceGameScreen.introAltRunnerWidget.drawWithClip(graphics, RaceGameScreen.creditsY, GameUtil.viewHeight / 2 + 30, null);
			RaceGameScreen.introDustWidget.drawWithClip(graphics, RaceGameScreen.creditsY - 20, GameUtil.viewHeight / 2 + 25, null);
			RaceGameScreen.introAltChaserWidget.drawWithClip(graphics, RaceGameScreen.creditsY - 60, GameUtil.viewHeight / 2 + 30, null);
			RaceGameScreen.introDustWidget.drawWithClip(graphics, RaceGameScreen.creditsY - 80, GameUtil.viewHeight / 2 + 25, null);
		}
		RaceGameScreen.introLabelWidget.drawWithClip(graphics, (GameUtil.viewWidth == 240) ? 170 : 110, (GameUtil.viewWidth == 240) ? 280 : 180, null);
		RaceGameScreen.introLabelWidget.advanceWrap(true);
		RaceGameScreen.creditsY += 3;
		// Once loading reaches 100 and the runners pass x 250, input mode 1 flags the message and
		// restarts music. Otherwise phase 1 opens the menus, track 0 restarts unless volume is 0,
		// and the runners jump back to x 60.
		if (Controller.loadProgress >= 100 && RaceGameScreen.creditsY > 250) {
			if (Controller.inputMode == 1) {
				RaceGameScreen.messageShown = true;
				GameUtil.stopSound();
				if (RaceGameScreen.volumeLevel != 0) {
					GameUtil.stopSound();
					GameUtil.setSound(GameConstants.soundFiles[Controller.soundIndex], -1);
					return;
				}
			}
			else {
				RaceGameScreen.phase = 1;
				Controller.soundIndex = 0;
				if (RaceGameScreen.volumeLevel != 0) {
					GameUtil.stopSound();
					GameUtil.setSound(GameConstants.soundFiles[Controller.soundIndex], -1);
				}
				RaceGameScreen.creditsY = 60;
			}
		}
	}
	
	/**
	 * Discards all pending +5 steps.
	 */
	private void clearStatBonus() {
		for (int i = 0; i < this.statBonus.length; ++i) {
			this.statBonus[i] = 0;
		}
	}
	
	/**
	 * Draws one bar from energyTrackImage at source row `row`: a 4-pixel left cap, `segments`
	 * tiles of 11 pixels, a strip of width - segments * 11, and a right cap at x + width + 4. With
	 * width 42 and 3 segments, tiles go at x+4, x+15 and x+26, a 9-pixel strip at x+37 and the cap
	 * at x+46.
	 */
	private static void drawEnergyBar(final Graphics graphics, final int x, final int y, final int width, final int segments, final int row) {
		GameUtil.drawImage(graphics, RaceGameScreen.energyTrackImage, x, y, 0, 0, 4, 10, 0);
		for (int i = 0; i < segments; ++i) {
			GameUtil.drawImage(graphics, RaceGameScreen.energyTrackImage, x + 4 + i * 11, y, 4, row, 11, 10, 0);
		}
		GameUtil.drawImage(graphics, RaceGameScreen.energyTrackImage, x + segments * 11 + 4, y, 4, row, width - segments * 11, 10, 0);
		GameUtil.drawImage(graphics, RaceGameScreen.energyTrackImage, x + width + 4, y, 0, row, 4, 10, 2);
	}
	
	/**
	 * For each of the four stats, draws up to three overlaid bars 16 pixels apart: the cap (source
	 * row 10), then stat plus pending bonus (row 20) when a bonus exists, then the base stat (row
	 * 0) on top. Bar width is value - 8 with (value - 8) / 11 tiles, so a stat of 50 gives width
	 * 42 and 3 tiles.
	 */
	private void drawStatBars(final Graphics graphics) {
		for (int i = 0; i < RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter].length; ++i) {
			final int x = (GameUtil.viewWidth == 240) ? 100 : 62;
			final int top = (GameUtil.viewWidth == 240) ? 216 : 114;
			final int stat = RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][i];
			final int cap = RaceGameScreen.characterStatCaps[RaceGameScreen.selectedCharacter][i];
			final int bonus = this.statBonus[i];
			drawEnergyBar(graphics, x, top + (i << 4), cap - 8, (cap - 8) / 11, 10);
			if (bonus > 0) {
				drawEnergyBar(graphics, x, top + (i << 4), stat + bonus - 8, (stat + bonus - 8) / 11, 20);
			}
			drawEnergyBar(graphics, x, top + (i << 4), stat - 8, (stat - 8) / 11, 0);
		}
	}
	
	/**
	 * Bevelled box in the colorTheme palette. The outer part (dark outline, light top-left and
	 * shadow bottom-right edges, and a fill) is skipped while keyRepeat is above 1. An inner inset
	 * with swapped edge colours and its own fill is always drawn. The clip is left on the inner
	 * rectangle, so later drawing by the caller is clipped to it.
	 */
	public static void drawFrame(final Graphics g, final int x, final int y, final int width, final int height, final boolean single, final boolean filled) {
		if (RaceGameScreen.keyRepeat <= 1) {
			g.setClip(x, y, width, height);
			g.setColor(RaceGameScreen.frameDarkColors[RaceGameScreen.colorTheme]);
			g.drawRect(x, y, width - 1, height - 1);
			g.setColor(RaceGameScreen.frameLightColors[RaceGameScreen.colorTheme]);
			g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
			g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
			g.setColor(RaceGameScreen.frameShadowColors[RaceGameScreen.colorTheme]);
			g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
			g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
			g.setColor(RaceGameScreen.frameFillColors[RaceGameScreen.colorTheme]);
			g.fillRect(x + 2, y + 2, width - 4, height - 4);
		}
		g.setClip(x + 3, y + 3, width - 6, height - 6);
		g.setColor(RaceGameScreen.frameShadowColors[RaceGameScreen.colorTheme]);
		g.drawLine(x + 3, y + 3, x + 3 + (width - 6) - 1, y + 3);
		g.drawLine(x + 3, y + 3, x + 3, y + 3 + (height - 6) - 1);
		g.setColor(RaceGameScreen.frameLightColors[RaceGameScreen.colorTheme]);
		g.drawLine(x + 3, y + 3 + (height - 6) - 1, x + 3 + (width - 6) - 1, y + 3 + (height - 6) - 1);
		g.drawLine(x + 3 + (width - 6) - 1, y + 3, x + 3 + (width - 6) - 1, y + 3 + (height - 6) - 1);
		g.setColor(RaceGameScreen.innerFillColors[RaceGameScreen.colorTheme]);
		g.fillRect(x + 3 + 1, y + 3 + 1, width - 6 - 2, height - 6 - 2);
	}
	
	/**
	 * Adds the pause length, now - startTime, to pausedTime, so startTime must hold the moment the
	 * pause began. It then leaves the menus through resetInput and restarts the soundIndex track
	 * at the chosen volume.
	 */
	private void resumeRace() {
		RaceGameScreen.lastTick = System.currentTimeMillis();
		RaceGameScreen.pausedTime = RaceGameScreen.pausedTime + RaceGameScreen.lastTick - RaceGameScreen.startTime;
		resetInput();
		GameUtil.setSound(GameConstants.soundFiles[Controller.soundIndex], -1);
		GameUtil.setVolume(GameConstants.volumeLevels[RaceGameScreen.volumeLevel]);
	}
	
	/**
	 * Entry point for key events. Before phase 1, only the sound prompt (state 0) accepts keys.
	 * Outside input mode 1 every state goes to dispatchKey. In input mode 1, states 1 and 4 go
	 * there too, the pause menus 14 and 15 are handled here, and other states ignore the key.
	 */
	public final void handleKeyEvent(final int key) {
		if (RaceGameScreen.phase != 1 && RaceGameScreen.screenState != 0) {
			return;
		}
		if (key != -1) {
			// -1 means no key. Any other key lowers keyRepeat outside states 6 to 11 and raises it
			// inside them.
			if (RaceGameScreen.screenState < 6 || RaceGameScreen.screenState > 11) {
				--RaceGameScreen.keyRepeat;
			}
			else {
				++RaceGameScreen.keyRepeat;
			}
		}
		if (Controller.inputMode == 0) {
			this.dispatchKey(key);
			return;
		}
		if (RaceGameScreen.screenState == 1 || RaceGameScreen.screenState == 4) {
			this.dispatchKey(key);
			return;
		}
		int menuKey = key;
		// Key 5 acts as confirm (4) in the pause menus.
		if (menuKey == 5) {
			menuKey = 4;
		}
		switch (RaceGameScreen.screenState) {
			case 14: {
				switch (menuKey) {
					case 0: {
						// Five entries that wrap from 0 to 4. The subWidget sequence is the entry
						// plus one, since sequence 0 is the opening.
						this.selectIndex = --this.selectIndex < 0 ? 4 : this.selectIndex;
						RaceGameScreen.subWidget.setSequence(this.selectIndex + 1);
						break;
					}
					case 2: {
						this.selectIndex = ++this.selectIndex > 4 ? 0 : this.selectIndex;
						RaceGameScreen.subWidget.setSequence(this.selectIndex + 1);
						break;
					}
					case 4: {
						// Entry 1 resumes, 2 opens state 1, 3 opens state 4, 4 re-enters the race,
						// and 5 asks for exit confirmation.
						switch (this.selectIndex + 1) {
							case 1: {
								this.resumeRace();
								break;
							}
							case 2: {
								this.changeState((byte) 1);
								break;
							}
							case 3: {
								this.changeState((byte) 4);
								break;
							}
							// resetInput leaves the menus, and the host goes through mode 0 and
							// back to mode 1. For raceType 1, currentLevel is first recomputed
							// from story progress, and on course 0 the opening dialog pair is
							// queued through startTip.
							case 4: {
								resetInput();
								RaceGameScreen.gameHost.setMode(0);
								if (RaceGameScreen.raceType == 1) {
									if (RaceGameScreen.courseType == 0) {
										RaceGameScreen.currentLevel = RaceWorld.gridOrder[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]];
										RaceGameScreen.gameHost.setMode(1);
										// The dialog pair index is progress + progress / 2, so
										// progress 2 reads entries 3 and 4.
										Controller.world.startTip(RaceWorld.storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2], RaceWorld.storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2 + 1]);
									}
									else {
										RaceGameScreen.currentLevel = RaceWorld.pairTable[RaceWorld.storyDialogRow[RaceGameScreen.selectedCharacter]][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]];
										RaceGameScreen.gameHost.setMode(1);
										RaceWorld.subState = -1;
										RaceWorld.tipShowing = true;
									}
								}
								RaceGameScreen.gameHost.setMode(1);
								break;
							}
							case 5: {
								if (RaceGameScreen.raceType == 2) {
									SceneManager.dialog = SceneManager.createDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
									break;
								}
								SceneManager.dialog = SceneManager.createDialog("确定退出比赛吗？", 176, true, 1);
								break;
							}
							default: {
								break;
							}
						}
						break;
					}
					// Key 6 resumes directly and leaves the key unconsumed.
					case 6: {
						this.resumeRace();
						return;
					}
					default: {
						return;
					}
				}
				// Only keys that matched a case above reach consumeKey; other keys return
				// untouched.
				Controller.consumeKey();
				return;
			}
			// Pause menu for raceType 0 and 2. It has four entries, the same as state 14 without
			// re-entering the race.
			case 15: {
				switch (menuKey) {
					case 0: {
						this.raceSelectIndex = --this.raceSelectIndex < 0 ? 3 : this.raceSelectIndex;
						RaceGameScreen.subWidget.setSequence(this.raceSelectIndex + 1);
						break;
					}
					case 2: {
						this.raceSelectIndex = ++this.raceSelectIndex > 3 ? 0 : this.raceSelectIndex;
						RaceGameScreen.subWidget.setSequence(this.raceSelectIndex + 1);
						break;
					}
					case 4: {
						switch (this.raceSelectIndex + 1) {
							case 1: {
								this.resumeRace();
								break;
							}
							case 2: {
								this.changeState((byte) 1);
								break;
							}
							case 3: {
								this.changeState((byte) 4);
								break;
							}
							case 4: {
								if (RaceGameScreen.raceType == 2) {
									SceneManager.dialog = SceneManager.createDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
									break;
								}
								SceneManager.dialog = SceneManager.createDialog("确定退出比赛吗？", 176, true, 1);
								break;
							}
							default: {
								break;
							}
						}
						break;
					}
					case 6: {
						this.resumeRace();
						return;
					}
					default: {
						return;
					}
				}
				Controller.consumeKey();
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Picks a random tip text and wraps it at '|' to 156 pixels into messageLines.
	 */
	private void showTip() {
		RaceGameScreen.tipIndex = GameUtil.randomRange(497, 519);
		RaceGameScreen.messageLines = GameUtil.wrapText(RaceGameScreen.dataFile.texts.getText(RaceGameScreen.tipIndex, false), '|', 156);
	}
	
	/**
	 * Opens the exit confirmation dialog with id 1. Cup races (raceType 2) get a different text.
	 */
	private void confirmExit() {
		if (RaceGameScreen.raceType == 2) {
			SceneManager.dialog = SceneManager.createDialog("退出杯赛成绩将无效，确定退出吗？", 176, true, 1);
			return;
		}
		SceneManager.dialog = SceneManager.createDialog("确定退出比赛吗？", 176, true, 1);
	}
	
	/**
	 * Key handling for the menu states. Key 5 becomes confirm (4) unless SceneManager.acceptInput
	 * is set. Most states end with Controller.consumeKey so the key is not handled again; states 3
	 * and 5 consume only some keys.
	 */
	private void dispatchKey(int key) {
		if (key == 5 && !SceneManager.acceptInput) {
			key = 4;
		}
		switch (RaceGameScreen.screenState) {
			case 0: {
				// Keys wait until the sound prompt animation has finished, unless there is no
				// prompt.
				if (RaceGameScreen.soundPrompt == null || RaceGameScreen.soundPrompt.isAtLastFrame()) {
					switch (key) {
						case 4:
						case 5: {
							// Turning sound on raises a silent volume to level 3. Either answer
							// opens the main menu, prepares a tip and starts the splash, phase 2.
							if (RaceGameScreen.volumeLevel == 0) {
								RaceGameScreen.volumeLevel = 3;
							}
							GameUtil.setVolume(GameConstants.volumeLevels[RaceGameScreen.volumeLevel]);
							this.changeState((byte) 6);
							this.showTip();
							RaceGameScreen.phase = 2;
							break;
						}
						case 6: {
							RaceGameScreen.volumeLevel = 0;
							GameUtil.setVolume(GameConstants.volumeLevels[RaceGameScreen.volumeLevel]);
							this.changeState((byte) 6);
							RaceGameScreen.phase = 0;
							this.showTip();
							RaceGameScreen.phase = 2;
							break;
						}
						default: {
							break;
						}
					}
				}
				Controller.consumeKey();
				return;
			}
			case 1: {
				switch (key) {
					case 1: {
						// Volume is clamped to 0 to 5. Raising it restarts music outside input
						// mode 1, and lowering it to a silent volume stops the sound.
						RaceGameScreen.volumeLevel = ++RaceGameScreen.volumeLevel > 5 ? 5 : RaceGameScreen.volumeLevel;
						GameUtil.setVolume(GameConstants.volumeLevels[RaceGameScreen.volumeLevel]);
						if (Controller.inputMode != 1) {
							GameUtil.setSound(GameConstants.soundFiles[Controller.soundIndex], -1);
						}
						RaceGameScreen.subWidget.setSequence(RaceGameScreen.volumeLevel);
						break;
					}
					case 3: {
						RaceGameScreen.volumeLevel = --RaceGameScreen.volumeLevel < 0 ? 0 : RaceGameScreen.volumeLevel;
						GameUtil.setVolume(GameConstants.volumeLevels[RaceGameScreen.volumeLevel]);
						RaceGameScreen.subWidget.setSequence(RaceGameScreen.volumeLevel);
						if (GameUtil.volume == 0) {
							GameUtil.stopSound();
						}
						break;
					}
					case 4:
					case 5: {
						// In input mode 1 this returns to the pause menu matching the race type
						// (15 for raceType 0 and 2); otherwise it returns to the main menu. The
						// level is saved either way.
						if (Controller.inputMode == 1) {
							if (RaceGameScreen.raceType != 2 && RaceGameScreen.raceType != 0) {
								this.changeState((byte) 14);
							}
							else {
								this.changeState((byte) 15);
							}
						}
						else {
							this.changeState((byte) 6);
						}
						saveData();
						break;
					}
					default: {
						break;
					}
				}
				Controller.consumeKey();
				return;
			}
			case 2: {
				// Keys are ignored while closing sequence 1 plays.
				if (RaceGameScreen.subWidget.sequenceIndex != 1) {
					switch (key) {
						case 1: {
							// Moves to the next unlocked character. The icon strip scrolls once
							// the selection passes index 2 (1 on narrow screens): selecting 4 sets
							// scrollX to -2.
							for (int i = RaceGameScreen.selectedCharacter + 1; i < 8; ++i) {
								if (RaceGameScreen.characterProgress[i][0] == 1) {
									RaceGameScreen.selectedCharacter = i;
									this.showNavArrow = true;
									if (RaceGameScreen.selectedCharacter > ((GameUtil.viewWidth == 240) ? 2 : 1) && RaceGameScreen.selectedCharacter < 8) {
										this.scrollX = -(RaceGameScreen.selectedCharacter - 2);
									}
									break;
								}
							}
							break;
						}
						case 3: {
							// Moves to the previous unlocked character. scrollX keeps it in view
							// with the same -(index - 2) rule, and is 0 below index 2.
							for (int i = RaceGameScreen.selectedCharacter - 1; i >= 0; --i) {
								if (RaceGameScreen.characterProgress[i][0] == 1) {
									RaceGameScreen.selectedCharacter = i;
									this.showNavArrow = true;
									if (RaceGameScreen.selectedCharacter >= 2) {
										this.scrollX = -(RaceGameScreen.selectedCharacter - 2);
										break;
									}
									this.scrollX = 0;
									break;
								}
							}
							break;
						}
						case 4: {
							// Only an unlocked character can be confirmed. The closing sequence
							// plays, and drawScreen then moves on.
							if (RaceGameScreen.subWidget.sequenceIndex != 1 && RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][0] == 1) {
								RaceGameScreen.subWidget.setSequence(1);
								this.pendingConfirm = true;
							}
							break;
						}
						case 6: {
							if (RaceGameScreen.subWidget.sequenceIndex != 1) {
								RaceGameScreen.subWidget.setSequence(1);
								// Back uses the same closing sequence, plus extraWidget sequence
								// 5.
								RaceGameScreen.extraWidget.setSequence(5);
								this.pendingBack = true;
							}
							break;
						}
						default: {
							break;
						}
					}
					// rightWidget's sequence tracks the selected character, and the draw code
					// reads its sequenceIndex as a character index.
					if (RaceGameScreen.rightWidget != null) {
						RaceGameScreen.rightWidget.setSequence(RaceGameScreen.selectedCharacter);
					}
				}
				Controller.consumeKey();
				return;
			}
			case 3: {
				switch (key) {
					case 0: {
						// Keys 0 and 2 move between the four stats while editing. sliderWidget
						// sequences 3 to 6 stand for stats 0 to 3.
						if (this.statsEditing && RaceGameScreen.sliderWidget.sequenceIndex > 3) {
							this.selectedStat = --this.selectedStat < 0 ? 0 : this.selectedStat;
							RaceGameScreen.sliderWidget.setSequence(RaceGameScreen.sliderWidget.sequenceIndex - 1);
						}
						Controller.consumeKey();
						break;
					}
					case 1: {
						// Outside editing, keys 1 and 3 cycle to the next or previous unlocked
						// character, wrapping over eight and dropping pending bonuses. They do
						// nothing when state 3 was opened from state 11, where the character is
						// fixed.
						if (!this.statsEditing) {
							if (RaceGameScreen.previousState == 11) {
								break;
							}
							this.selectedStat = -1;
							this.clearStatBonus();
							for (int j = 1; j < 8; ++j) {
								if (RaceGameScreen.characterProgress[(RaceGameScreen.selectedCharacter + j) % 8][0] == 1) {
									RaceGameScreen.selectedCharacter = (RaceGameScreen.selectedCharacter + j) % 8;
									RaceGameScreen.cursorWidget.setSequence(RaceGameScreen.selectedCharacter);
									break;
								}
							}
						}
						else if (RaceGameScreen.coinCount >= 10 * RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][this.selectedStat] && RaceGameScreen.coinCount > this.statSpent + 10 * (RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][this.selectedStat] + this.statBonus[this.selectedStat])) {
							// Buying +5 costs 10 times the stat's current value, including pending
							// steps, and needs coins strictly above all pending costs plus this
							// one. With stat 20 and 500 coins, the first step costs 200 (spent
							// 200) and the second 250 (spent 450). The third, 300, fails because
							// 500 is not above 750, and the not-enough-coins dialog opens.
							if (RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][this.selectedStat] + this.statBonus[this.selectedStat] < RaceGameScreen.characterStatCaps[RaceGameScreen.selectedCharacter][this.selectedStat]) {
								this.statSpent += 10 * (RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][this.selectedStat] + this.statBonus[this.selectedStat]);
								this.statBonus[this.selectedStat] += 5;
							}
							else {
								// At or above the cap, the bonus is pinned to cap - stat. The step
								// is charged only if the bonus was not already there, so further
								// presses at the cap cost nothing.
								if (this.statBonus[this.selectedStat] != RaceGameScreen.characterStatCaps[RaceGameScreen.selectedCharacter][this.selectedStat] - RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][this.selectedStat]) {
									this.statSpent += 10 * (RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][this.selectedStat] + this.statBonus[this.selectedStat]);
								}
								this.statBonus[this.selectedStat] = RaceGameScreen.characterStatCaps[RaceGameScreen.selectedCharacter][this.selectedStat] - RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][this.selectedStat];
							}
						}
						else {
							SceneManager.dialog = SceneManager.createDialog("金币不够！", 176, false, 2);
						}
						if (!this.statsEditing) {
							Controller.consumeKey();
						}
						break;
					}
					case 2: {
						if (this.statsEditing && RaceGameScreen.sliderWidget.sequenceIndex < 6) {
							this.selectedStat = ++this.selectedStat > 3 ? 3 : this.selectedStat;
							RaceGameScreen.sliderWidget.setSequence(RaceGameScreen.sliderWidget.sequenceIndex + 1);
						}
						Controller.consumeKey();
						break;
					}
					case 3: {
						if (!this.statsEditing) {
							if (RaceGameScreen.previousState == 11) {
								break;
							}
							this.selectedStat = -1;
							this.clearStatBonus();
							for (int k = 1; k < 8; ++k) {
								if (RaceGameScreen.characterProgress[(RaceGameScreen.selectedCharacter - k + 8) % 8][0] == 1) {
									RaceGameScreen.selectedCharacter = (RaceGameScreen.selectedCharacter - k + 8) % 8;
									RaceGameScreen.cursorWidget.setSequence(RaceGameScreen.selectedCharacter);
									break;
								}
							}
						}
						else if (this.statBonus[this.selectedStat] > 0) {
							// Undo refunds the cost of the step just removed: from bonus 10 on
							// stat 20, the bonus drops to 5 and 250 coins (10 * 25) come back.
							this.statBonus[this.selectedStat] -= 5;
							this.statSpent -= 10 * (RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][this.selectedStat] + this.statBonus[this.selectedStat]);
						}
						if (!this.statsEditing) {
							Controller.consumeKey();
						}
						break;
					}
					case 4: {
						// The first confirm enters editing on stat 0. A second confirm commits all
						// pending steps into characterStats and deducts statSpent. Both paths
						// save.
						if (!this.statsEditing) {
							RaceGameScreen.sliderWidget.setSequence(3);
							this.statsEditing = true;
							this.selectedStat = 0;
						}
						else {
							for (int l = 0; l < RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter].length; ++l) {
								RaceGameScreen.characterStats[RaceGameScreen.selectedCharacter][l] += this.statBonus[l];
							}
							RaceGameScreen.coinCount -= this.statSpent;
							System.out.println("变化属性");
							this.statSpent = 0;
							this.clearStatBonus();
						}
						saveData();
						Controller.consumeKey();
						break;
					}
					case 6: {
						// Back leaves editing or, outside editing, starts closing sequence 5 for
						// drawScreen to finish. Pending steps are discarded either way.
						if (this.statsEditing) {
							this.statsEditing = false;
							RaceGameScreen.sliderWidget.setSequence(0);
						}
						else {
							RaceGameScreen.leftWidget.setSequence(5);
							this.pendingBack = true;
						}
						this.clearStatBonus();
						this.statSpent = 0;
						this.selectedStat = -1;
						Controller.consumeKey();
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 4: {
				switch (key) {
					case 1: {
						// Help pages are mainWidget sequences 0 to 8, clamped at both ends.
						if (RaceGameScreen.mainWidget.sequenceIndex != 8) {
							RaceGameScreen.mainWidget.setSequence(RaceGameScreen.mainWidget.sequenceIndex + 1);
						}
						break;
					}
					case 3: {
						if (RaceGameScreen.mainWidget.sequenceIndex != 0) {
							RaceGameScreen.mainWidget.setSequence(RaceGameScreen.mainWidget.sequenceIndex - 1);
						}
						break;
					}
					case 4:
					case 5: {
						if (Controller.inputMode == 1) {
							if (RaceGameScreen.raceType != 2 && RaceGameScreen.raceType != 0) {
								this.changeState((byte) 14);
								break;
							}
							this.changeState((byte) 15);
							break;
						}
						this.changeState((byte) 6);
						break;
					}
					default: {
						break;
					}
				}
				Controller.consumeKey();
				return;
			}
			case 5: {
				switch (key) {
					case 0: {
						// creditScroll stays between 0 and the line count minus the visible rows
						// (10, or 7 on narrow screens).
						if (this.creditScroll - 1 >= 0) {
							--this.creditScroll;
							break;
						}
						this.creditScroll = 0;
						break;
					}
					case 2: {
						if (this.creditScroll + 1 <= this.creditLines.length - ((GameUtil.viewWidth == 240) ? 10 : 7)) {
							++this.creditScroll;
						}
						break;
					}
					case 4:
					case 5: {
						this.changeState((byte) 6);
						Controller.consumeKey();
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 6: {
				// Menu keys wait for the title animation to end, and the cursor wraps over
				// mainMenuActions.
				if (RaceGameScreen.menuTitleWidget.isAtLastFrame()) {
					switch (key) {
						case 0: {
							if (RaceGameScreen.menuCursor == 0) {
								RaceGameScreen.menuCursor = GameConstants.mainMenuActions.length - 1;
								break;
							}
							--RaceGameScreen.menuCursor;
							break;
						}
						case 2: {
							if (RaceGameScreen.menuCursor == GameConstants.mainMenuActions.length - 1) {
								RaceGameScreen.menuCursor = 0;
								break;
							}
							++RaceGameScreen.menuCursor;
							break;
						}
						case 4: {
							// Action 0 opens the sub-menu, showing a one-time dialog and saving
							// the seen flag first. Actions 1 and 5 open confirmation dialogs with
							// ids 5 and 0. Actions 2, 3 and 4 open states 1, 4 and 5.
							switch (GameConstants.mainMenuActions[RaceGameScreen.menuCursor]) {
								case 0: {
									if (!RaceGameScreen.tutorialSeen) {
										RaceGameScreen.tutorialSeen = true;
										saveData();
										SceneManager.createDialog("第一次来青青草原,试驾一次吧？", 176, true, 3);
									}
									this.changeState((byte) 7);
									break;
								}
								case 1: {
									SceneManager.dialog = SceneManager.createDialog("是否退出游戏并连接网络？", 176, true, 5);
									break;
								}
								case 2: {
									this.changeState((byte) 1);
									break;
								}
								case 3: {
									this.changeState((byte) 4);
									break;
								}
								case 4: {
									this.changeState((byte) 5);
									break;
								}
								case 5: {
									SceneManager.dialog = SceneManager.createDialog("确定退出游戏吗？", 176, true, 0);
									break;
								}
								default: {
									break;
								}
							}
							break;
						}
						default: {
							break;
						}
					}
					// menuItemWidget's sequence is the cursor plus one and is refreshed after
					// every key.
					RaceGameScreen.menuItemWidget.setSequence(RaceGameScreen.menuCursor + 1);
				}
				Controller.consumeKey();
				return;
			}
			case 7: {
				switch (key) {
					case 0: {
						// Changing entry restarts its scrolling title at the right edge.
						if (RaceGameScreen.optionCursor == 0) {
							RaceGameScreen.optionCursor = GameConstants.subMenuActions.length - 1;
						}
						else {
							--RaceGameScreen.optionCursor;
						}
						this.scrollTextX = GameUtil.viewWidth;
						break;
					}
					case 2: {
						if (RaceGameScreen.optionCursor == GameConstants.subMenuActions.length - 1) {
							RaceGameScreen.optionCursor = 0;
						}
						else {
							++RaceGameScreen.optionCursor;
						}
						this.scrollTextX = GameUtil.viewWidth;
						break;
					}
					case 4: {
						// Each action sets raceType, the next state, and raceState, where state 11
						// returns. Action 0 opens stats. Action 1 opens the character list (13).
						// Action 2 opens the speed menu, then character select and the cup list
						// (9). Action 3 follows the same path to the level list (10). Action 4
						// opens the level list directly. Action 5 starts raceType 0 on level 0 at
						// once.
						switch (GameConstants.subMenuActions[RaceGameScreen.optionCursor]) {
							case 0: {
								this.changeState((byte) 3);
								break;
							}
							case 1: {
								RaceGameScreen.raceType = 1;
								RaceGameScreen.raceState = 13;
								RaceWorld.modeIndex = 1;
								RaceGameScreen.colorTheme = 1;
								this.changeState((byte) 13);
								break;
							}
							case 2: {
								RaceGameScreen.raceType = 2;
								this.changeState((byte) 8);
								RaceGameScreen.raceState = 9;
								break;
							}
							case 3: {
								RaceGameScreen.raceType = 3;
								this.changeState((byte) 8);
								RaceGameScreen.raceState = 10;
								break;
							}
							case 4: {
								RaceGameScreen.raceType = 4;
								this.changeState((byte) 10);
								RaceGameScreen.raceState = 10;
								break;
							}
							case 5: {
								RaceGameScreen.currentLevel = 0;
								RaceGameScreen.raceType = 0;
								RaceGameScreen.raceState = 7;
								RaceGameScreen.colorTheme = 1;
								RaceGameScreen.rightSpinnerWidget.setSequence(4);
								RaceGameScreen.gameHost.setMode(1);
								break;
							}
							default: {
								break;
							}
						}
						break;
					}
					case 6: {
						this.changeState((byte) 6);
						break;
					}
					default: {
						break;
					}
				}
				// menuSelectWidget shows the cursor plus one.
				RaceGameScreen.menuSelectWidget.setSequence(RaceGameScreen.optionCursor + 1);
				Controller.consumeKey();
				return;
			}
			case 8: {
				// Keys are ignored while the four-class closing sequence 1 plays.
				if (RaceGameScreen.subWidget.sequenceIndex != 1) {
					switch (key) {
						case 0: {
							// Navigation wraps within the layout's selectable sequences: 13 to 14
							// for two classes, 8 to 10 for three, and 2 to 5 for four.
							if (RaceGameScreen.speedClassUnlocks[2] == 0) {
								if (RaceGameScreen.subWidget.sequenceIndex == 13) {
									RaceGameScreen.subWidget.setSequence(14);
									break;
								}
								RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex - 1);
								break;
							}
							if (RaceGameScreen.speedClassUnlocks[3] == 0) {
								if (RaceGameScreen.subWidget.sequenceIndex == 8) {
									RaceGameScreen.subWidget.setSequence(10);
									break;
								}
								RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex - 1);
								break;
							}
							if (RaceGameScreen.subWidget.sequenceIndex == 2) {
								RaceGameScreen.subWidget.setSequence(5);
								break;
							}
							RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex - 1);
							break;
						}
						case 2: {
							if (RaceGameScreen.speedClassUnlocks[2] == 0) {
								if (RaceGameScreen.subWidget.sequenceIndex == 14) {
									RaceGameScreen.subWidget.setSequence(13);
									break;
								}
								RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex + 1);
								break;
							}
							if (RaceGameScreen.speedClassUnlocks[3] == 0) {
								if (RaceGameScreen.subWidget.sequenceIndex == 10) {
									RaceGameScreen.subWidget.setSequence(8);
									break;
								}
								RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex + 1);
								break;
							}
							if (RaceGameScreen.subWidget.sequenceIndex == 5) {
								RaceGameScreen.subWidget.setSequence(2);
								break;
							}
							RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex + 1);
							break;
						}
						case 4: {
							// The first selectable sequence of each layout maps to modeIndex 0,
							// then 1, 2 and, for four classes only, 3. The menu closes and confirm
							// is left pending for drawScreen.
							switch (RaceGameScreen.subWidget.sequenceIndex) {
								case 2:
								case 8:
								case 13: {
									this.closeSpeedMenu();
									this.pendingConfirm = true;
									RaceWorld.modeIndex = 0;
									System.out.println("选择了速度50cc");
									break;
								}
								case 3:
								case 9:
								case 14: {
									this.closeSpeedMenu();
									this.pendingConfirm = true;
									RaceWorld.modeIndex = 1;
									System.out.println("选择了速度150cc");
									break;
								}
								case 4:
								case 10: {
									this.closeSpeedMenu();
									this.pendingConfirm = true;
									RaceWorld.modeIndex = 2;
									System.out.println("选择了速度250cc");
									break;
								}
								case 5: {
									this.closeSpeedMenu();
									this.pendingConfirm = true;
									RaceWorld.modeIndex = 3;
									System.out.println("选择了速度250cc mirror");
									break;
								}
								default: {
									break;
								}
							}
							break;
						}
						case 6: {
							// Back plays the layout's closing sequence (12, 1 or 7).
							if (RaceGameScreen.speedClassUnlocks[2] == 0) {
								RaceGameScreen.subWidget.setSequence(12);
								this.pendingBack = true;
								break;
							}
							if (RaceGameScreen.speedClassUnlocks[3] == 1) {
								RaceGameScreen.subWidget.setSequence(1);
								this.pendingBack = true;
								break;
							}
							if (RaceGameScreen.speedClassUnlocks[2] == 1) {
								RaceGameScreen.subWidget.setSequence(7);
								this.pendingBack = true;
							}
							break;
						}
						default: {
							break;
						}
					}
				}
				Controller.consumeKey();
				return;
			}
			case 9: {
				if (RaceGameScreen.subWidget.sequenceIndex != 1) {
					switch (key) {
						case 0: {
							// Cups are sequences 3 to 5. Confirm picks trackGroup 0 to 2 and
							// starts at that group's first level (subSelect 0).
							if (RaceGameScreen.subWidget.sequenceIndex > 3) {
								RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex - 1);
							}
							break;
						}
						case 2: {
							if (RaceGameScreen.subWidget.sequenceIndex >= 3 && RaceGameScreen.subWidget.sequenceIndex < 5) {
								RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex + 1);
							}
							break;
						}
						case 4: {
							if (RaceGameScreen.subWidget.sequenceIndex != 1) {
								switch (RaceGameScreen.subWidget.sequenceIndex) {
									case 3: {
										RaceGameScreen.trackGroup = 0;
										RaceGameScreen.subSelect = 0;
										RaceGameScreen.currentLevel = GameConstants.raceLevels[RaceGameScreen.trackGroup][RaceGameScreen.subSelect];
										RaceGameScreen.subWidget.setSequence(1);
										this.pendingConfirm = true;
										break;
									}
									case 4: {
										RaceGameScreen.subSelect = 0;
										RaceGameScreen.trackGroup = 1;
										RaceGameScreen.currentLevel = GameConstants.raceLevels[RaceGameScreen.trackGroup][RaceGameScreen.subSelect];
										RaceGameScreen.subWidget.setSequence(1);
										this.pendingConfirm = true;
										break;
									}
									case 5: {
										RaceGameScreen.subSelect = 0;
										RaceGameScreen.trackGroup = 2;
										RaceGameScreen.currentLevel = GameConstants.raceLevels[RaceGameScreen.trackGroup][RaceGameScreen.subSelect];
										RaceGameScreen.subWidget.setSequence(1);
										this.pendingConfirm = true;
										break;
									}
									default: {
										break;
									}
								}
								System.out.println(new StringBuffer().append("currentLevel:").append(RaceGameScreen.currentLevel).toString());
							}
							break;
						}
						case 6: {
							if (RaceGameScreen.subWidget.sequenceIndex != 1) {
								RaceGameScreen.subWidget.setSequence(1);
								this.pendingBack = true;
							}
							break;
						}
						default: {
							break;
						}
					}
				}
				Controller.consumeKey();
				return;
			}
			case 10: {
				if (RaceGameScreen.subWidget.sequenceIndex != 1) {
					switch (key) {
						case 0: {
							// Levels are sequences 3 to 8 and wrap. Confirm sets currentLevel to
							// sequence - 3, so sequence 5 gives level 2. For raceType 4 the level
							// also fixes the character from levelSettings[level][0].
							if (RaceGameScreen.subWidget.sequenceIndex == 3) {
								RaceGameScreen.subWidget.setSequence(8);
								break;
							}
							RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex - 1);
							break;
						}
						case 2: {
							if (RaceGameScreen.subWidget.sequenceIndex == 8) {
								RaceGameScreen.subWidget.setSequence(3);
								break;
							}
							RaceGameScreen.subWidget.setSequence(RaceGameScreen.subWidget.sequenceIndex + 1);
							break;
						}
						case 4: {
							if (RaceGameScreen.subWidget.sequenceIndex != 1) {
								RaceGameScreen.currentLevel = RaceGameScreen.subWidget.sequenceIndex - 3;
								if (RaceGameScreen.raceType == 4) {
									RaceGameScreen.selectedCharacter = GameConstants.levelSettings[RaceGameScreen.currentLevel][0];
								}
								RaceGameScreen.subWidget.setSequence(1);
								this.pendingConfirm = true;
							}
							break;
						}
						case 6: {
							RaceGameScreen.subWidget.setSequence(1);
							this.pendingBack = true;
							break;
						}
						default: {
							break;
						}
					}
				}
				Controller.consumeKey();
				return;
			}
			case 11: {
				// Four entries held as mainWidget sequences 0 to 3. Keys 0 and 1 step forward and
				// keys 2 and 3 step back, both wrapping.
				int sequence = RaceGameScreen.mainWidget.sequenceIndex;
				switch (key) {
					case 0:
					case 1: {
						RaceGameScreen.mainWidget.setSequence(++sequence > 3 ? 0 : sequence);
						break;
					}
					case 2:
					case 3: {
						RaceGameScreen.mainWidget.setSequence(--sequence < 0 ? 3 : sequence);
						break;
					}
					case 4: {
						switch (sequence) {
							case 0: {
								// Before the first cup race (subSelect 0), this returns to
								// raceState's screen and ends rematch mode. Later in a cup it asks
								// to quit instead.
								if (RaceGameScreen.subSelect == 0) {
									this.changeState(RaceGameScreen.raceState);
									RaceGameScreen.subSelect = 0;
									RaceGameScreen.rematchMode = false;
									break;
								}
								this.confirmExit();
								break;
							}
							case 1: {
								this.changeState((byte) 12);
								this.pendingConfirm = false;
								break;
							}
							case 2: {
								this.changeState((byte) 3);
								this.pendingConfirm = false;
								break;
							}
							case 3: {
								this.pendingConfirm = false;
								// For raceType 1, progress 0 shows the story scroll (state 16)
								// first, and that screen starts the race itself. Later progress
								// starts at once with the next dialog pair.
								if (RaceGameScreen.raceType == 1) {
									if (RaceGameScreen.courseType == 0) {
										RaceGameScreen.currentLevel = RaceWorld.gridOrder[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]];
										if (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] == 0) {
											this.changeState((byte) 16);
										}
										else {
											RaceGameScreen.gameHost.setMode(1);
											Controller.world.startTip(RaceWorld.storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2], RaceWorld.storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2 + 1]);
										}
									}
									else {
										RaceGameScreen.currentLevel = RaceWorld.pairTable[RaceWorld.storyDialogRow[RaceGameScreen.selectedCharacter]][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]];
										if (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] == 0) {
											this.changeState((byte) 16);
										}
										else {
											RaceGameScreen.gameHost.setMode(1);
											RaceWorld.subState = -1;
											RaceWorld.tipShowing = true;
										}
									}
								}
								// Cup races run the level at the current subSelect of the chosen
								// group. Types 3 and 4 start with the level already chosen.
								if (RaceGameScreen.raceType == 2) {
									RaceGameScreen.currentLevel = GameConstants.raceLevels[RaceGameScreen.trackGroup][RaceGameScreen.subSelect];
									RaceGameScreen.gameHost.setMode(1);
									break;
								}
								if (RaceGameScreen.raceType == 3) {
									RaceGameScreen.gameHost.setMode(1);
									break;
								}
								if (RaceGameScreen.raceType == 4) {
									RaceGameScreen.gameHost.setMode(1);
								}
								break;
							}
							default: {
								break;
							}
						}
						break;
					}
					case 6: {
						if (RaceGameScreen.subSelect == 0) {
							this.changeState(RaceGameScreen.raceState);
							RaceGameScreen.subSelect = 0;
							RaceGameScreen.rematchMode = false;
							break;
						}
						this.confirmExit();
						break;
					}
					default: {
						break;
					}
				}
				Controller.consumeKey();
				return;
			}
			case 12: {
				this.handleGarageKey(key);
				Controller.consumeKey();
				break;
			}
			case 13: {
				// Keys wait until the star blink has finished.
				if (RaceGameScreen.blinkTimer < 0) {
					switch (key) {
						case 0: {
							// Moves to the previous or next unlocked character, wrapping over
							// eight. It stays put when no other character is unlocked.
							for (byte k = 1; k < 8; ++k) {
								if (RaceGameScreen.characterProgress[(this.selectedIndex - k + 8) % 8][0] == 1) {
									this.selectedIndex = (byte) ((this.selectedIndex - k + 8) % 8);
									break;
								}
							}
							break;
						}
						case 2: {
							for (byte k = 1; k < 8; ++k) {
								if (RaceGameScreen.characterProgress[(this.selectedIndex + k) % 8][0] == 1) {
									this.selectedIndex = (byte) ((this.selectedIndex + k) % 8);
									break;
								}
							}
							break;
						}
						case 4: {
							this.changeState((byte) 11);
							// selectedCharacter is set after the state change. Characters 0 and 1
							// use course 0, the rest course 1.
							if ((RaceGameScreen.selectedCharacter = this.selectedIndex) < 2) {
								RaceGameScreen.courseType = 0;
								break;
							}
							RaceGameScreen.courseType = 1;
							break;
						}
						case 6: {
							this.changeState((byte) 7);
							break;
						}
						default: {
							break;
						}
					}
				}
				Controller.consumeKey();
				return;
			}
			case 16: {
				switch (key) {
					case 4:
					case 5: {
						// Jumps storyScroll to lines * 16 + 256. drawScreen starts the race once
						// the scroll reaches lines * 18 + 200 (+100 on narrow screens); with 10
						// lines that is 416 against 380.
						this.storyScroll = (this.storyLines.length << 4) + 256;
						break;
					}
					default: {
						break;
					}
				}
				Controller.consumeKey();
				return;
			}
			default: {
				break;
			}
		}
	}
	
	// closes the speed-class menu with the closing sequence that matches the unlocked classes
	private void closeSpeedMenu() {
		if (RaceGameScreen.speedClassUnlocks[2] == 0) {
			RaceGameScreen.subWidget.setSequence(12);
		}
		else if (RaceGameScreen.speedClassUnlocks[3] == 1) {
			RaceGameScreen.subWidget.setSequence(1);
		}
		else if (RaceGameScreen.speedClassUnlocks[2] == 1) {
			RaceGameScreen.subWidget.setSequence(7);
		}
	}
	
	/**
	 * Adds AI racers until six racers are pending. Each takes start slot cycleIndex and a skill
	 * drawn from that slot's band, from {90, 100} for slot 0 down to {30, 60} for slot 4. Normal
	 * races use a random order of characters, raceType 1 a fixed pathTable row, and the player's
	 * own character is skipped.
	 */
	private static void spawnAICars() {
		final int[][] chanceRanges = { { 90, 100 }, { 80, 90 }, { 60, 80 }, { 50, 75 }, { 30, 60 } };
		int[] permutation = GameUtil.randomPermutation(0, 7, 6);
		if (RaceGameScreen.raceType == 1) {
			permutation = RaceWorld.pathTable[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]];
		}
		int chosenCount = 0;
		for (int i = 0; i < permutation.length; ++i) {
			RoadRacer roadRacer;
			// In rematches, the racer at spawn position i reuses the car and skill recorded by the
			// first race, so the field repeats.
			if (RaceGameScreen.rematchMode) {
				roadRacer = new RoadRacer(RaceWorld.context, GameConstants.carTypeIds[RaceGameScreen.chosenCars[i]]);
				roadRacer.skill = RaceGameScreen.chosenCarChances[i];
			}
			else {
				if (permutation[i] == RaceGameScreen.selectedCharacter) {
					continue;
				}
				if (RaceGameScreen.raceType == 1) {
					roadRacer = new RoadRacer(RaceWorld.context, GameConstants.carTypeIds[RaceWorld.pathTable[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]][i]]);
				}
				else {
					roadRacer = new RoadRacer(RaceWorld.context, GameConstants.carTypeIds[permutation[i]]);
				}
				// Picks are recorded by the count of racers actually spawned, for the next
				// rematch.
				RaceGameScreen.chosenCars[chosenCount] = permutation[i];
				roadRacer.skill = GameUtil.randomRange(chanceRanges[RaceGameScreen.cycleIndex][0], chanceRanges[RaceGameScreen.cycleIndex][1]);
				RaceGameScreen.chosenCarChances[chosenCount] = roadRacer.skill;
				++chosenCount;
			}
			roadRacer.lastLink = (short) RaceGameScreen.cycleIndex;
			roadRacer.carIndex = roadRacer.lastLink;
			roadRacer.zone = roadRacer.carIndex;
			roadRacer.racePlace = roadRacer.carIndex;
			if (RaceWorld.modeIndex == 3) {
				// Start tables hold x, y pairs per slot. Shifting by 12 and adding 2048 gives
				// 12-bit fixed point at the middle of the unit, so 3 becomes 14336. modeIndex 3
				// uses the alternate table.
				roadRacer.setPosition((GameConstants.startPositionsAlt[RaceGameScreen.currentLevel][RaceGameScreen.cycleIndex << 1] << 12) + 2048, (GameConstants.startPositionsAlt[RaceGameScreen.currentLevel][(RaceGameScreen.cycleIndex << 1) + 1] << 12) + 2048);
			}
			else {
				roadRacer.setPosition((GameConstants.startPositions[RaceGameScreen.currentLevel][RaceGameScreen.cycleIndex << 1] << 12) + 2048, (GameConstants.startPositions[RaceGameScreen.currentLevel][(RaceGameScreen.cycleIndex << 1) + 1] << 12) + 2048);
			}
			roadRacer.active = true;
			Controller.world.pendingSprites.addElement(roadRacer);
			RaceWorld.aiCars.addElement(roadRacer);
			if (RaceGameScreen.rematchMode) {
				// Rematch racers keep their cup points from carTotals.
				roadRacer.cupPoints = RaceWorld.carTotals[roadRacer.lastLink];
			}
			// Stops at six pending racers, a count that includes the player added first by
			// spawnCar.
			if (Controller.world.pendingSprites.size() >= 6) {
				System.out.println("OUT");
				return;
			}
			RaceGameScreen.cycleIndex = ++RaceGameScreen.cycleIndex > 4 ? 0 : RaceGameScreen.cycleIndex;
		}
	}
	
	/**
	 * Creates the player's racer for character `car` at start slot Controller.playerLink, with an
	 * item queue of carSlots - 1, and registers it as RaceWorld.player.
	 */
	private void spawnCar(final int car) {
		System.err.println(new StringBuffer().append("++++++++++++++++++++++++++").append(GameConstants.carTypeIds[car]).toString());
		final RoadRacer roadRacer = new RoadRacer(RaceWorld.context, GameConstants.carTypeIds[car]);
		if (RaceWorld.modeIndex == 3) {
			roadRacer.setPosition((GameConstants.startPositionsAlt[RaceGameScreen.currentLevel][Controller.playerLink << 1] << 12) + 2048, (GameConstants.startPositionsAlt[RaceGameScreen.currentLevel][(Controller.playerLink << 1) + 1] << 12) + 2048);
		}
		else {
			roadRacer.setPosition((GameConstants.startPositions[RaceGameScreen.currentLevel][Controller.playerLink << 1] << 12) + 2048, (GameConstants.startPositions[RaceGameScreen.currentLevel][(Controller.playerLink << 1) + 1] << 12) + 2048);
		}
		roadRacer.lastLink = (short) Controller.playerLink;
		roadRacer.carIndex = roadRacer.lastLink;
		roadRacer.zone = roadRacer.carIndex;
		roadRacer.racePlace = roadRacer.carIndex;
		roadRacer.maxQueue = RaceGameScreen.carSlots - 1;
		// Owned items move into the racer's queue, and their saved slots are cleared and saved, so
		// they leave the garage once the race starts.
		for (int i = 0; i < RaceGameScreen.garageWidgets.size(); ++i) {
			roadRacer.queue.addElement(new Item(RaceGameScreen.dataFile, ((Sprite) RaceGameScreen.garageWidgets.elementAt(i)).getSpriteId()));
			RaceGameScreen.garageSlotIds[i] = 0;
			((Sprite) RaceGameScreen.garageWidgets.elementAt(i)).release();
		}
		RaceGameScreen.garageWidgets.removeAllElements();
		saveData();
		roadRacer.active = true;
		Controller.world.pendingSprites.addElement(roadRacer);
		RaceWorld.aiCars.addElement(roadRacer);
		if (RaceGameScreen.rematchMode) {
			roadRacer.cupPoints = RaceWorld.carTotals[roadRacer.lastLink];
		}
		RaceWorld.player = roadRacer;
	}
	
	/**
	 * Spawns racers according to raceType. Type 0 always drives character 0 alone. Type 1 uses the
	 * list cursor and adds AI racers. Type 2 adds AI racers and turns on rematch mode after its
	 * first race. Types 3 and 4 race alone.
	 */
	public final void spawnForRace() {
		if (RaceGameScreen.raceType == 0) {
			RaceGameScreen.selectedCharacter = 0;
			this.spawnCar(RaceGameScreen.selectedCharacter);
		}
		else if (RaceGameScreen.raceType == 1) {
			RaceGameScreen.selectedCharacter = this.selectedIndex;
			this.spawnCar(RaceGameScreen.selectedCharacter);
			spawnAICars();
		}
		else if (RaceGameScreen.raceType == 2) {
			this.spawnCar(RaceGameScreen.selectedCharacter);
			spawnAICars();
			if (!RaceGameScreen.rematchMode) {
				RaceGameScreen.rematchMode = true;
			}
		}
		else if (RaceGameScreen.raceType == 3) {
			this.spawnCar(RaceGameScreen.selectedCharacter);
		}
		else if (RaceGameScreen.raceType == 4) {
			this.spawnCar(RaceGameScreen.selectedCharacter);
		}
	}
	
	/**
	 * Splits milliseconds into minutes, seconds and hundredths, each drawn as two digits from
	 * digitImage row `row` at x, x + 26 and x + 52. Separators come from digitImage columns 99 and
	 * 101. 83456 ms shows 01, 23 and 45.
	 */
	private static void drawTimer(final Graphics graphics, final int time, final int x, final int y, final int spacing, final int row) {
		final long minutes = time / 60000L;
		final long seconds = (time - minutes * 60000L) / 1000L;
		final long hundredths = (time - minutes * 60000L - seconds * 1000L) / 10L;
		GameUtil.drawDigits(graphics, x, y, 0, row, RaceGameScreen.digitImage, 9, 14, (int) minutes, 2, 2, 0);
		GameUtil.drawDigits(graphics, x + 26, y, 0, row, RaceGameScreen.digitImage, 9, 14, (int) seconds, 2, 2, 0);
		GameUtil.drawDigits(graphics, x + 52, y, 0, row, RaceGameScreen.digitImage, 9, 14, (int) hundredths, 2, 2, 0);
		GameUtil.drawImage(graphics, RaceGameScreen.digitImage, x + 22, y, 99, row, 2, 14, 0);
		GameUtil.drawImage(graphics, RaceGameScreen.digitImage, x + 49, y, 101, row, 2, 14, 0);
	}
	
	/**
	 * Draws the running time, or blinks the lap time. While lapFlashTimer is positive it is
	 * decremented, and the lap time is skipped whenever the new value is a multiple of 10. At 0
	 * the timer moves to -1 and lapIndex advances, wrapping after 2.
	 */
	public final void drawLapTimer(final Graphics graphics) {
		if (RaceGameScreen.timerRunning) {
			if (RaceGameScreen.lapFlashTimer < 0) {
				drawTimer(graphics, (int) RaceGameScreen.remainingTime, (GameUtil.viewWidth == 240) ? 69 : 37, 6, 26, 14);
			}
			else if (RaceGameScreen.lapFlashTimer > 0) {
				if (--RaceGameScreen.lapFlashTimer % 10 != 0) {
					drawTimer(graphics, (int) RaceGameScreen.lapTimes[RaceGameScreen.lapIndex], (GameUtil.viewWidth == 240) ? 69 : 37, 6, 26, 0);
				}
			}
			else {
				--RaceGameScreen.lapFlashTimer;
				RaceGameScreen.lapIndex = ++RaceGameScreen.lapIndex > 2 ? 0 : RaceGameScreen.lapIndex;
			}
		}
	}
	
	/**
	 * Same logic as drawLapTimer with the timer fixed at x 67.
	 */
	public final void drawLapTimerAt(final Graphics graphics, final int x) {
		if (RaceGameScreen.timerRunning) {
			if (RaceGameScreen.lapFlashTimer < 0) {
				drawTimer(graphics, (int) RaceGameScreen.remainingTime, 67, 6, 26, 14);
			}
			else if (RaceGameScreen.lapFlashTimer > 0) {
				if (--RaceGameScreen.lapFlashTimer % 10 != 0) {
					drawTimer(graphics, (int) RaceGameScreen.lapTimes[RaceGameScreen.lapIndex], 67, 6, 26, 0);
				}
			}
			else {
				--RaceGameScreen.lapFlashTimer;
				RaceGameScreen.lapIndex = ++RaceGameScreen.lapIndex > 2 ? 0 : RaceGameScreen.lapIndex;
			}
		}
	}
	
	/**
	 * Shown once the player's lap count reaches 4. Rank is 1 with no tiers and 2 with one or more.
	 * It becomes 3 if the three lap times add up to less than the target seconds times 1000, and 4
	 * with three or more tiers, which wins over time. Tier count 1 with laps of 95 s against a 100
	 * s target gives 3. Once a third lap time exists, the best rank is kept in
	 * lapRecords[mode][level][14].
	 */
	public final void drawResultScreen(final Graphics g) {
		if (RaceWorld.player.lap < 4) {
			return;
		}
		if (RaceWorld.tierCount == 0) {
			this.rankLevel = 1;
		}
		else if (RaceWorld.tierCount >= 1) {
			this.rankLevel = 2;
		}
		if (RaceGameScreen.lapTimes[0] + RaceGameScreen.lapTimes[1] + RaceGameScreen.lapTimes[2] < GameConstants.targetTimes[RaceWorld.modeIndex][RaceGameScreen.currentLevel][1] * 1000) {
			this.rankLevel = 3;
		}
		if (RaceWorld.tierCount >= 3) {
			this.rankLevel = 4;
		}
		if (RaceGameScreen.lapTimes[2] != 0L && this.rankLevel > RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][14]) {
			RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][14] = this.rankLevel;
		}
		RaceGameScreen.resultPanelWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
		// Record slots 1 and 8 of lapRecords are shown below the laps, highlighted when the
		// matching lapFlags entry is set.
		final int[] recordSlots = { 1, 8 };
		for (int i = 0; i < RaceGameScreen.lapTimes.length; ++i) {
			drawTimer(g, (int) RaceGameScreen.lapTimes[i], (GameUtil.viewWidth == 240) ? 134 : 95, ((GameUtil.viewWidth == 240) ? 57 : 40) + i * ((GameUtil.viewWidth == 240) ? 32 : 25), 26, 14);
		}
		for (int j = 0; j < recordSlots.length; ++j) {
			if (RaceGameScreen.lapFlags[j]) {
				drawTimer(g, RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][recordSlots[j]], (GameUtil.viewWidth == 240) ? 134 : 95, ((GameUtil.viewWidth == 240) ? 233 : 150) + j * ((GameUtil.viewWidth == 240) ? 32 : 25), 26, 0);
			}
			else {
				drawTimer(g, RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][recordSlots[j]], (GameUtil.viewWidth == 240) ? 134 : 95, ((GameUtil.viewWidth == 240) ? 233 : 150) + j * ((GameUtil.viewWidth == 240) ? 32 : 25), 26, 14);
			}
		}
		drawRankLetter(g, this.rankLevel, (GameUtil.viewWidth == 240) ? 147 : 88, (GameUtil.viewWidth == 240) ? 29 : 14);
		GameUtil.drawImage(g, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
	}
	
	/**
	 * Rank comes from the time left against the level's record time: above 30% gives 4, above 15%
	 * gives 3, and otherwise 2. With a 60000 ms record, 20000 ms left gives 4 and 10000 gives 3.
	 * records[level][7] keeps the best rank, but only once starCount reaches
	 * levelSettings[level][1].
	 */
	public final void drawRankResult(final Graphics g) {
		if (RaceGameScreen.remainingTime > RaceWorld.records[RaceGameScreen.currentLevel][1] * 30 / 100) {
			this.rankLevel = 4;
		}
		else if (RaceGameScreen.remainingTime > RaceWorld.records[RaceGameScreen.currentLevel][1] * 15 / 100) {
			this.rankLevel = 3;
		}
		else {
			this.rankLevel = 2;
		}
		if (RaceGameScreen.starCount >= GameConstants.levelSettings[RaceGameScreen.currentLevel][1] && this.rankLevel > RaceWorld.records[RaceGameScreen.currentLevel][7]) {
			RaceWorld.records[RaceGameScreen.currentLevel][7] = this.rankLevel;
		}
		if (RaceGameScreen.resultView == 0) {
			RaceGameScreen.resultWidget.setSequence(0);
			RaceGameScreen.resultWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
			drawTimer(g, (int) RaceGameScreen.remainingTime, (GameUtil.viewWidth == 240) ? 135 : 96, (GameUtil.viewWidth == 240) ? 136 : 90, 26, 14);
			drawTimer(g, RaceWorld.records[RaceGameScreen.currentLevel][1], (GameUtil.viewWidth == 240) ? 135 : 96, ((GameUtil.viewWidth == 240) ? 136 : 90) + ((GameUtil.viewWidth == 240) ? 32 : 24), 26, 14);
			drawRankLetter(g, this.rankLevel, (GameUtil.viewWidth == 240) ? 41 : 12, (GameUtil.viewWidth == 240) ? 144 : 98);
			GameUtil.drawImage(g, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
			return;
		}
		if (RaceGameScreen.resultView == 1) {
			RaceGameScreen.resultWidget.setSequence(1);
			RaceGameScreen.resultWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
			GameUtil.drawImage(g, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
		}
	}
	
	/**
	 * Per-frame drawing. The ending screen and the start-up phases take priority. After them the
	 * current state is drawn, several states finish their pending transitions here, and the
	 * soft-key hints for the state are drawn last.
	 */
	public final void drawScreen(final Graphics graphics) {
		if (RaceGameScreen.endingShown) {
			if (this.lastImage == null) {
				this.lastImage = GameUtil.loadImage("last");
			}
			GameUtil.fillRect(graphics, 0, 0, GameUtil.viewWidth, GameUtil.viewHeight, 0);
			GameUtil.drawImageAt(graphics, this.lastImage, 0, 0, 0);
			GameUtil.drawText(graphics, "更多精彩游戏", GameUtil.viewWidth / 2, GameUtil.viewHeight / 2 - 20, 16777215, Graphics.TOP | Graphics.HCENTER);
			GameUtil.drawText(graphics, "尽在游戏频道", GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, 16777215, Graphics.TOP | Graphics.HCENTER);
			GameUtil.drawText(graphics, "wap.games.example", GameUtil.viewWidth / 2, GameUtil.viewHeight / 2 + 20, 16777215, Graphics.TOP | Graphics.HCENTER);
			GameUtil.drawImage(graphics, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
			GameUtil.drawImage(graphics, RaceGameScreen.backButtonImage, GameUtil.viewWidth - 18 - 4, GameUtil.viewHeight - 18 - 4, 18, 0, 18, 18, 0);
			return;
		}
		if (RaceGameScreen.phase == 0) {
			drawCredits(graphics);
			return;
		}
		if (RaceGameScreen.phase == 2) {
			// Phase 2 plays the splash once, and when it ends phase 3 tears it down on the next
			// frame.
			if (RaceGameScreen.splashAnim != null) {
				RaceGameScreen.splashAnim.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				if (!RaceGameScreen.splashAnim.isFrameDone()) {
					RaceGameScreen.splashAnim.advanceWrap(false);
				}
				else {
					RaceGameScreen.phase = 3;
				}
			}
			if (RaceGameScreen.splashTimer >= 0) {
				if (RaceGameScreen.splashTimer > 0) {
					// The intro sprites are built when splashTimer counts down to four seconds'
					// worth, and that frame returns early. The track is started with 1 as its loop
					// argument unless sound is off. At 0 the timer drops to -1 and stops counting.
					if (--RaceGameScreen.splashTimer == 4 * RaceGameScreen.framesPerSecond) {
						if (RaceGameScreen.volumeLevel != 0) {
							Controller.soundIndex = 4;
							GameUtil.setSound(GameConstants.soundFiles[Controller.soundIndex], 1);
						}
						RaceGameScreen.introRunnerWidget = new Sprite(RaceGameScreen.dataFile, (short) 0);
						RaceGameScreen.introChaserWidget = new Sprite(RaceGameScreen.dataFile, (short) 1);
						RaceGameScreen.introAltRunnerWidget = new Sprite(RaceGameScreen.dataFile, (short) 21);
						RaceGameScreen.introAltChaserWidget = new Sprite(RaceGameScreen.dataFile, (short) 22);
						RaceGameScreen.introDustWidget = new Sprite(RaceGameScreen.dataFile, (short) 2);
						RaceGameScreen.introLabelWidget = new Sprite(RaceGameScreen.dataFile, (short) 3);
						return;
					}
				}
				else {
					--RaceGameScreen.splashTimer;
				}
			}
			return;
		}
		if (RaceGameScreen.phase == 3) {
			// Phase 3 releases the splash and prompt sprites, moves on to the intro run (phase 0)
			// and makes this screen current.
			RaceGameScreen.phase = 0;
			RaceGameScreen.splashAnim.release();
			RaceGameScreen.soundPrompt.release();
			Controller.setScreen(this);
			return;
		}
		if (RaceGameScreen.phase == -1) {
			// The first frame enters state 0, which loads the resource file.
			this.changeState((byte) 0);
		}
		switch (RaceGameScreen.screenState) {
			case 0: {
				// The sound prompt is drawn while phase is still -1, that is, until it is
				// answered. The question text appears once its animation ends.
				if ((RaceGameScreen.phase != 2 && RaceGameScreen.phase != -1) || RaceGameScreen.soundPrompt == null) {
					break;
				}
				RaceGameScreen.soundPrompt.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				RaceGameScreen.soundPrompt.advanceWrap(false);
				if (RaceGameScreen.soundPrompt.isAtLastFrame()) {
					GameUtil.drawText(graphics, "是否开启音效", GameUtil.viewWidth / 2, GameUtil.viewHeight - 60, 7302835, Graphics.HCENTER);
				}
				break;
			}
			case 1: {
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				break;
			}
			case 2: {
				RaceGameScreen.subWidget.advanceWrap(true);
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				RaceGameScreen.leftWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				// Closing sequence 1 plays over the selected car. When it ends, back goes to the
				// speed menu (8) and confirm goes to the cup list (9) or the level list (10).
				if (RaceGameScreen.subWidget.sequenceIndex == 1) {
					RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					RaceGameScreen.rightWidget.advanceWrap(true);
					RaceGameScreen.rightWidget.drawWithClip(graphics, GameUtil.viewWidth / 2 + 5, GameUtil.viewHeight / 2 + 15, null);
					if (RaceGameScreen.characterProgress[RaceGameScreen.rightWidget.sequenceIndex][0] == 0) {
						RaceGameScreen.extraWidget.setFrame(2);
						RaceGameScreen.extraWidget.drawWithClip(graphics, 120, 160, null);
					}
					if (RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.setSequence(0);
						if (this.pendingBack) {
							this.changeState((byte) 8);
							this.pendingBack = false;
							break;
						}
						if (this.pendingConfirm) {
							if (RaceGameScreen.raceType == 2) {
								this.changeState((byte) 9);
							}
							else {
								this.changeState((byte) 10);
							}
							this.pendingConfirm = false;
						}
					}
					break;
				}
				// The icon strip is drawn on frame 3 of subWidget. Icons start at the scrolled
				// position and stop after the selection or after index 2 (1 on narrow screens),
				// whichever is larger. Locked characters use the locked icon.
				if (RaceGameScreen.subWidget.frameIndex == 3) {
					GameUtil.fillRect(graphics, 46, 215, 138, 60, 0);
					for (int i = 0; i < 8; ++i) {
						if (i + this.scrollX >= 0) {
							if (i > RaceGameScreen.selectedCharacter && i > ((GameUtil.viewWidth == 240) ? 2 : 1)) {
								break;
							}
							final int spacing = (GameUtil.viewWidth == 240) ? 46 : 50;
							if (RaceGameScreen.characterProgress[i][0] == 1) {
								RaceGameScreen.unlockedIconWidgets[i].drawWithClip(graphics, ((GameUtil.viewWidth == 240) ? 70 : 55) + spacing * i + this.scrollX * spacing, (GameUtil.viewWidth == 240) ? 245 : 170, null);
							}
							else {
								RaceGameScreen.lockedIconWidgets[i].drawWithClip(graphics, ((GameUtil.viewWidth == 240) ? 70 : 55) + spacing * i + this.scrollX * spacing, (GameUtil.viewWidth == 240) ? 245 : 170, null);
							}
						}
					}
					RaceGameScreen.subWidget.setFrame(3);
					RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					RaceGameScreen.carIcons[RaceGameScreen.selectedCharacter].drawWithClip(graphics, (GameUtil.viewWidth == 240) ? 199 : 157, (GameUtil.viewWidth == 240) ? 182 : 18, null);
					RaceGameScreen.slotWidget.advanceWrap(true);
					// The selection frame's x stops at the third icon, so index 5 draws at 70 + 46
					// * 2 = 162, in line with the scrolled strip.
					RaceGameScreen.slotWidget.drawWithClip(graphics, 70 + 46 * ((RaceGameScreen.selectedCharacter < 3) ? RaceGameScreen.selectedCharacter : 2), 245, null);
				}
				RaceGameScreen.rightWidget.advanceWrap(true);
				RaceGameScreen.rightWidget.drawWithClip(graphics, GameUtil.viewWidth / 2 + 5, GameUtil.viewHeight / 2 + 15, null);
				// cursorWidget plays once and then parks on frame 2.
				if (RaceGameScreen.cursorWidget.frameIndex != 2) {
					RaceGameScreen.cursorWidget.advanceWrap(true);
					RaceGameScreen.cursorWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					RaceGameScreen.cursorWidget.setFrame(2);
				}
				// After a change of character the arrow animation runs. At its frame 2 the cursor
				// animation replays for an unlocked character, and both reset when it ends.
				if (this.showNavArrow) {
					RaceGameScreen.extraWidget.advanceWrap(true);
					RaceGameScreen.extraWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					if (RaceGameScreen.extraWidget.frameIndex == 2) {
						if (RaceGameScreen.characterProgress[RaceGameScreen.rightWidget.sequenceIndex][0] == 1) {
							if (!RaceGameScreen.cursorWidget.isAtLastFrame()) {
								RaceGameScreen.cursorWidget.advanceWrap(true);
								RaceGameScreen.cursorWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
							}
							else {
								RaceGameScreen.extraWidget.setFrame(0);
								RaceGameScreen.cursorWidget.setFrame(0);
								this.showNavArrow = false;
							}
						}
						else {
							this.showNavArrow = false;
						}
					}
				}
				// A locked character gets the lock overlay.
				if (RaceGameScreen.characterProgress[RaceGameScreen.rightWidget.sequenceIndex][0] == 0) {
					RaceGameScreen.extraWidget.setFrame(0);
					RaceGameScreen.extraWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				}
				break;
			}
			case 3: {
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				if (!this.statsEditing) {
					RaceGameScreen.subWidget.setSequence(0);
					RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					RaceGameScreen.leftWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					// Sequence 5 is the closing animation. When it ends, back returns to the
					// sub-menu if that was the previous state and otherwise to state 11, while
					// confirm goes to the cup or level list.
					if (RaceGameScreen.leftWidget.sequenceIndex == 5) {
						RaceGameScreen.leftWidget.advanceWrap(true);
						RaceGameScreen.subWidget.advanceWrap(true);
						if (RaceGameScreen.leftWidget.isAtLastFrame()) {
							RaceGameScreen.leftWidget.setSequence(4);
							if (this.pendingBack) {
								if (RaceGameScreen.previousState == 7) {
									this.changeState((byte) 7);
								}
								else {
									this.changeState((byte) 11);
								}
								this.pendingBack = false;
								break;
							}
							if (this.pendingConfirm) {
								if (RaceGameScreen.raceType == 2) {
									this.changeState((byte) 9);
								}
								else {
									this.changeState((byte) 10);
								}
								this.pendingConfirm = false;
							}
						}
						break;
					}
					// The stat bars appear once leftWidget's opening animation has ended.
					RaceGameScreen.cursorWidget.drawWithClip(graphics, GameUtil.viewWidth / 2 + 3, GameUtil.viewHeight / 2 - 2, null);
					if (!RaceGameScreen.leftWidget.isAtLastFrame()) {
						RaceGameScreen.leftWidget.advanceWrap(true);
						break;
					}
					this.drawStatBars(graphics);
					break;
				}
				RaceGameScreen.cursorWidget.drawWithClip(graphics, GameUtil.viewWidth / 2 + 3, GameUtil.viewHeight / 2 - 2, null);
				RaceGameScreen.sliderWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				this.drawStatBars(graphics);
				// In editing, once the slider's sequence 1 has finished, the coins and the pending
				// cost are drawn.
				if (RaceGameScreen.sliderWidget.sequenceIndex == 1 && !RaceGameScreen.sliderWidget.isAtLastFrame()) {
					RaceGameScreen.sliderWidget.advanceWrap(true);
					break;
				}
				GameUtil.drawDigits(graphics, (GameUtil.viewWidth == 240) ? 158 : 95, 12, 0, 14, RaceGameScreen.digitImage, 9, 14, RaceGameScreen.coinCount, 1, 2, 2);
				GameUtil.drawDigits(graphics, (GameUtil.viewWidth == 240) ? 150 : 112, (GameUtil.viewWidth == 240) ? 194 : 95, 0, 14, RaceGameScreen.digitImage, 9, 14, this.statSpent, 1, 2, 2);
				break;
			}
			case 4: {
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				RaceGameScreen.leftWidget.advance(true);
				RaceGameScreen.rightWidget.advanceWrap(true);
				// Each arrow shows only when there is a page on that side of the current one.
				if (RaceGameScreen.mainWidget.sequenceIndex > 0) {
					RaceGameScreen.leftWidget.drawWithClip(graphics, 10, GameUtil.viewHeight / 2, null);
				}
				if (RaceGameScreen.mainWidget.sequenceIndex < RaceGameScreen.mainWidget.getSequenceCount() - 1) {
					RaceGameScreen.rightWidget.drawWithClip(graphics, GameUtil.viewWidth - 10, GameUtil.viewHeight / 2, null);
				}
				break;
			}
			case 5: {
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				// Draws up to 10 lines (7 on narrow screens) from creditScroll, 20 pixels apart.
				// Arrows mark more lines above or below.
				for (int j = this.creditScroll; j < this.creditLines.length && j < this.creditScroll + ((GameUtil.viewWidth == 240) ? 10 : 7); ++j) {
					GameUtil.drawText(graphics, this.creditLines[j], GameUtil.viewWidth / 2, ((GameUtil.viewWidth == 240) ? 75 : 50) + (j - this.creditScroll) * 20, 0, Graphics.TOP | Graphics.HCENTER);
				}
				if (this.creditScroll > 0) {
					RaceGameScreen.leftWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, (GameUtil.viewWidth == 240) ? 60 : 35, null);
				}
				if (this.creditScroll < this.creditLines.length - ((GameUtil.viewWidth == 240) ? 10 : 7)) {
					RaceGameScreen.rightWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, (GameUtil.viewWidth == 240) ? 300 : 195, null);
				}
				RaceGameScreen.leftWidget.advance(true);
				RaceGameScreen.rightWidget.advance(true);
				break;
			}
			case 6: {
				// The title animation plays once before the menu background and items show.
				if (!RaceGameScreen.menuTitleWidget.isAtLastFrame()) {
					RaceGameScreen.menuTitleWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					RaceGameScreen.menuTitleWidget.advanceWrap(false);
					break;
				}
				RaceGameScreen.menuBgWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				RaceGameScreen.menuItemWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				break;
			}
			case 7: {
				if (!RaceGameScreen.menuTitleWidget.isAtLastFrame()) {
					RaceGameScreen.menuTitleWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					RaceGameScreen.menuTitleWidget.advanceWrap(false);
				}
				else {
					RaceGameScreen.menuBgWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					RaceGameScreen.menuSelectWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				}
				// The entry's title scrolls left 3 pixels a frame and restarts at the right edge
				// once its x drops below 0.
				GameUtil.drawText(graphics, GameConstants.menuTitles[GameConstants.subMenuActions[RaceGameScreen.optionCursor]], this.scrollTextX, (GameUtil.viewWidth == 240) ? 294 : 192, 16777215, 0);
				if (this.scrollTextX < 0) {
					this.scrollTextX = GameUtil.viewWidth;
					break;
				}
				this.scrollTextX -= 3;
				break;
			}
			case 8: {
				RaceGameScreen.subWidget.advanceWrap(true);
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				// Each layout first plays its opening sequence, then switches once to its first
				// selectable sequence. When the closing sequence (12, 1 or 7) ends, back opens the
				// sub-menu and confirm opens character select (2).
				if (RaceGameScreen.speedClassUnlocks[2] == 0) {
					RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					if (RaceGameScreen.subWidget.sequenceIndex == 12) {
						if (RaceGameScreen.subWidget.isAtLastFrame()) {
							RaceGameScreen.subWidget.setSequence(11);
							this.selectionLatched = false;
							if (this.pendingBack) {
								this.changeState((byte) 7);
								this.pendingBack = false;
								break;
							}
							if (this.pendingConfirm) {
								this.changeState((byte) 2);
								this.pendingConfirm = false;
							}
							break;
						}
						RaceGameScreen.subWidget.advanceWrap(true);
						break;
					}
					if (!RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.advanceWrap(true);
					}
					if (!this.selectionLatched && RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.setSequence(13);
						this.selectionLatched = true;
					}
					break;
				}
				if (RaceGameScreen.speedClassUnlocks[3] == 1) {
					RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					if (RaceGameScreen.subWidget.sequenceIndex == 1) {
						if (RaceGameScreen.subWidget.isAtLastFrame()) {
							RaceGameScreen.subWidget.setSequence(0);
							this.selectionLatched = false;
							if (this.pendingBack) {
								this.changeState((byte) 7);
								this.pendingBack = false;
								break;
							}
							if (this.pendingConfirm) {
								this.changeState((byte) 2);
								this.pendingConfirm = false;
							}
							break;
						}
						RaceGameScreen.subWidget.advanceWrap(true);
						break;
					}
					if (!RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.advanceWrap(true);
					}
					if (!this.selectionLatched && RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.setSequence(2);
						this.selectionLatched = true;
					}
					break;
				}
				if (RaceGameScreen.speedClassUnlocks[2] == 1) {
					RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					if (RaceGameScreen.subWidget.sequenceIndex == 7) {
						if (RaceGameScreen.subWidget.isAtLastFrame()) {
							RaceGameScreen.subWidget.setSequence(7);
							this.selectionLatched = false;
							if (this.pendingBack) {
								this.changeState((byte) 7);
								this.pendingBack = false;
								break;
							}
							if (this.pendingConfirm) {
								this.changeState((byte) 2);
								this.pendingConfirm = false;
							}
							break;
						}
						RaceGameScreen.subWidget.advanceWrap(true);
						break;
					}
					if (!RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.advanceWrap(true);
					}
					if (!this.selectionLatched && RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.setSequence(8);
						this.selectionLatched = true;
					}
				}
				break;
			}
			case 9: {
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				// Closing sequence 1: when it ends, back returns to character select and confirm
				// opens state 11.
				if (RaceGameScreen.subWidget.sequenceIndex == 1) {
					RaceGameScreen.subWidget.advanceWrap(true);
					if (RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.setSequence(0);
						if (this.pendingBack) {
							this.changeState((byte) 2);
							this.pendingBack = false;
							break;
						}
						if (this.pendingConfirm) {
							this.changeState((byte) 11);
							this.pendingConfirm = false;
						}
					}
					break;
				}
				if (!RaceGameScreen.subWidget.isAtLastFrame()) {
					RaceGameScreen.subWidget.advanceWrap(true);
					RaceGameScreen.subWidget.setSequence(3);
					break;
				}
				// Each cup row shows its best place and its stars for the current speed mode.
				drawCupPlace(graphics, RaceWorld.cupResults[RaceWorld.modeIndex][0][0], 0, 74, 53);
				drawCupPlace(graphics, RaceWorld.cupResults[RaceWorld.modeIndex][1][0], 1, 74, 143);
				drawCupPlace(graphics, RaceWorld.cupResults[RaceWorld.modeIndex][2][0], 2, 74, 233);
				drawCupStars(graphics, RaceWorld.cupResults[RaceWorld.modeIndex][0][1], 178, 39);
				drawCupStars(graphics, RaceWorld.cupResults[RaceWorld.modeIndex][1][1], 179, 130);
				drawCupStars(graphics, RaceWorld.cupResults[RaceWorld.modeIndex][2][1], 178, 221);
				break;
			}
			case 10: {
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				if (RaceGameScreen.subWidget.sequenceIndex == 1) {
					RaceGameScreen.subWidget.advanceWrap(true);
					if (RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.setSequence(0);
						if (this.pendingBack) {
							// Back from the level list goes to the sub-menu for raceType 4, which
							// never passed through character select, and to character select for
							// other types.
							if (RaceGameScreen.raceType == 4) {
								this.changeState((byte) 7);
							}
							else {
								this.changeState((byte) 2);
							}
							this.pendingBack = false;
							break;
						}
						if (this.pendingConfirm) {
							this.changeState((byte) 11);
							this.pendingConfirm = false;
						}
					}
					break;
				}
				if (!RaceGameScreen.subWidget.isAtLastFrame()) {
					RaceGameScreen.subWidget.advanceWrap(true);
					RaceGameScreen.subWidget.setSequence(3);
				}
				if (!Controller.hideScreen) {
					// Each of the six levels shows its best rank: the lap-based rank (lapRecords
					// entry 14) for raceType 3, and the time-left rank (records entry 7) for
					// raceType 4.
					if (RaceGameScreen.raceType == 3) {
						for (int k = 0; k < 6; ++k) {
							drawRankIcon(graphics, RaceWorld.lapRecords[RaceWorld.modeIndex][k][14], 47, 49 + k * 43);
						}
						break;
					}
					if (RaceGameScreen.raceType == 4) {
						for (int l = 0; l < 6; ++l) {
							drawRankIcon(graphics, RaceWorld.records[l][7], 47, 49 + l * 43);
						}
					}
				}
				break;
			}
			case 11: {
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				if (this.pendingBack) {
					this.changeState(RaceGameScreen.previousState);
					this.pendingBack = false;
				}
				break;
			}
			case 12: {
				if (!Controller.hideScreen) {
					RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					GameUtil.drawText(graphics, GameConstants.garageNames[this.cursorRow + this.scrollOffset], this.scrollTextX, (GameUtil.viewWidth == 240) ? 294 : 192, 16777215, 0);
					final int stringWidth = GameUtil.font.stringWidth(GameConstants.garageNames[this.cursorRow + this.scrollOffset]);
					// The item name scrolls left 3 pixels a frame. A 300-pixel name on a 240-pixel
					// screen restarts once x falls below -110, and a name shorter than the screen
					// once x falls below -50.
					if (this.scrollTextX < 0 - ((stringWidth - GameUtil.viewWidth > 0) ? (stringWidth - GameUtil.viewWidth) : 0) - 50) {
						this.scrollTextX = GameUtil.viewWidth - 50;
					}
					else {
						this.scrollTextX -= 3;
					}
					RaceGameScreen.levelBarWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
					// Sequence 2 is the closing animation; when it ends, back returns to state 11.
					if (RaceGameScreen.subWidget.sequenceIndex == 2) {
						RaceGameScreen.subWidget.advanceWrap(true);
						if (RaceGameScreen.subWidget.isAtLastFrame()) {
							RaceGameScreen.subWidget.setSequence(1);
							if (this.pendingBack) {
								this.changeState((byte) 11);
								this.pendingBack = false;
								break;
							}
							if (this.pendingConfirm) {
								this.pendingConfirm = false;
							}
						}
						break;
					}
					if (!RaceGameScreen.subWidget.isAtLastFrame()) {
						RaceGameScreen.subWidget.advanceWrap(true);
						break;
					}
					// Only shop items from scrollOffset through scrollOffset + 5 (+3 on narrow
					// screens) are drawn, each with its price.
					for (int i = 0; i < this.shopWidgets.size(); ++i) {
						final Sprite sprite = (Sprite) this.shopWidgets.elementAt(i);
						if (i >= this.scrollOffset && i <= ((GameUtil.viewWidth == 240) ? 5 : 3) + this.scrollOffset) {
							sprite.drawWithClip(graphics, (GameUtil.viewWidth == 240) ? 80 : 34, ((GameUtil.viewWidth == 240) ? 70 : 49) + (i - this.scrollOffset) * ((GameUtil.viewWidth == 240) ? 32 : 27), null);
							GameUtil.drawDigits(graphics, (GameUtil.viewWidth == 240) ? 105 : 55, ((GameUtil.viewWidth == 240) ? 70 : 49) + (i - this.scrollOffset) * ((GameUtil.viewWidth == 240) ? 32 : 27), 0, 14, RaceGameScreen.digitImage, 9, 14, getItemPrice(sprite), 1, 2, 2);
						}
					}
					// Owned items stack upward from the bottom slot, 35 pixels apart (30 on narrow
					// screens).
					for (int i = 0; i < RaceGameScreen.garageWidgets.size(); ++i) {
						final Sprite sprite = (Sprite) RaceGameScreen.garageWidgets.elementAt(i);
						sprite.drawWithClip(graphics, (GameUtil.viewWidth == 240) ? 221 : 160, ((GameUtil.viewWidth == 240) ? 302 : 193) - ((GameUtil.viewWidth == 240) ? 35 : 30) * i, null);
					}
					GameUtil.drawDigits(graphics, (GameUtil.viewWidth == 240) ? 95 : 53, (GameUtil.viewWidth == 240) ? 269 : 163, 0, 14, RaceGameScreen.digitImage, 9, 14, RaceGameScreen.coinCount, 1, 2, 2);
					RaceGameScreen.cursorWidget.advanceWrap(true);
					RaceGameScreen.rightWidget.advanceWrap(true);
					RaceGameScreen.extraWidget.advanceWrap(true);
					// The down arrow shows while more shop items lie below: at offsets up to 2
					// with the upgrade entry, and up to 1 without it.
					if (this.scrollOffset < 3) {
						if (this.offersExtraSlot) {
							RaceGameScreen.extraWidget.drawWithClip(graphics, 79, 257, null);
						}
						else if (this.scrollOffset < 2) {
							RaceGameScreen.extraWidget.drawWithClip(graphics, 79, 257, null);
						}
					}
					if (this.scrollOffset > 0) {
						RaceGameScreen.rightWidget.drawWithClip(graphics, 79, 42, null);
					}
					// The cursor sits on a shop row or, in slot mode, on owned slot scrollIndex
					// through slotPositions entries 6 onward. Narrow screens shift both by fixed
					// amounts.
					if (!this.scrollMode) {
						RaceGameScreen.cursorWidget.drawWithClip(graphics, this.slotPositions[this.cursorRow][0] - ((GameUtil.viewWidth == 240) ? 0 : 46), this.slotPositions[this.cursorRow][1] - ((GameUtil.viewWidth == 240) ? 0 : (21 + 5 * this.cursorRow)), null);
						break;
					}
					RaceGameScreen.cursorWidget.drawWithClip(graphics, this.slotPositions[this.scrollIndex + 6][0] - ((GameUtil.viewWidth == 240) ? 0 : 62), this.slotPositions[this.scrollIndex + 6][1] - ((GameUtil.viewWidth == 240) ? 0 : (110 - 6 * this.scrollIndex)), null);
				}
				break;
			}
			case 13: {
				RaceGameScreen.mainWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				for (int i = 0; i < 8; ++i) {
					// Row images come from three columns of rowImage: column 0 for locked, column
					// 1 for normal and column 2 for selected. Each row is cut at its own height
					// offset.
					if (RaceGameScreen.characterProgress[i][0] == 0) {
						GameUtil.drawImage(graphics, RaceGameScreen.rowImage, (GameUtil.viewWidth == 240) ? 88 : 65, ((GameUtil.viewWidth == 240) ? 73 : 50) + ((GameUtil.viewWidth == 240) ? 27 : 17) * i, 0, ((GameUtil.viewWidth == 240) ? 27 : 17) * i, (GameUtil.viewWidth == 240) ? 66 : 50, (GameUtil.viewWidth == 240) ? 27 : 17, 0);
					}
					else if (i == this.selectedIndex) {
						GameUtil.drawImage(graphics, RaceGameScreen.rowImage, (GameUtil.viewWidth == 240) ? 88 : 65, ((GameUtil.viewWidth == 240) ? 73 : 50) + ((GameUtil.viewWidth == 240) ? 27 : 17) * i, ((GameUtil.viewWidth == 240) ? 66 : 50) << 1, ((GameUtil.viewWidth == 240) ? 27 : 17) * i, (GameUtil.viewWidth == 240) ? 66 : 50, (GameUtil.viewWidth == 240) ? 27 : 17, 0);
					}
					else {
						GameUtil.drawImage(graphics, RaceGameScreen.rowImage, (GameUtil.viewWidth == 240) ? 88 : 65, ((GameUtil.viewWidth == 240) ? 73 : 50) + ((GameUtil.viewWidth == 240) ? 27 : 17) * i, (GameUtil.viewWidth == 240) ? 66 : 50, ((GameUtil.viewWidth == 240) ? 27 : 17) * i, (GameUtil.viewWidth == 240) ? 66 : 50, (GameUtil.viewWidth == 240) ? 27 : 17, 0);
					}
					if (RaceGameScreen.characterProgress[i][2] == 1) {
						GameUtil.drawImageAt(graphics, RaceGameScreen.starImage, (GameUtil.viewWidth == 240) ? 167 : 120, ((GameUtil.viewWidth == 240) ? 76 : 50) + i * ((GameUtil.viewWidth == 240) ? 27 : 17), 0);
					}
				}
				GameUtil.drawImageAt(graphics, RaceGameScreen.cursorImage, (GameUtil.viewWidth == 240) ? 50 : 35, ((GameUtil.viewWidth == 240) ? 76 : 50) + this.selectedIndex * ((GameUtil.viewWidth == 240) ? 27 : 17), 0);
				// The star blinks 3 frames on and 3 off while blinkTimer counts down. At 0 the
				// character's star flag is set and saved, and the timer ends at -1.
				if (RaceGameScreen.blinkTimer >= 0) {
					if (RaceGameScreen.blinkTimer > 0) {
						if (RaceGameScreen.blinkTimer % 6 < 3) {
							GameUtil.drawImageAt(graphics, RaceGameScreen.starImage, (GameUtil.viewWidth == 240) ? 167 : 120, ((GameUtil.viewWidth == 240) ? 76 : 50) + this.selectedIndex * ((GameUtil.viewWidth == 240) ? 27 : 17), 0);
						}
						--RaceGameScreen.blinkTimer;
						break;
					}
					if (RaceGameScreen.characterProgress[this.selectedIndex][2] == 0) {
						RaceGameScreen.characterProgress[this.selectedIndex][2] = 1;
						saveData();
					}
					--RaceGameScreen.blinkTimer;
				}
				break;
			}
			case 14: {
				// The opening sequence runs once, then sequence 1 animates and holds on frame 7.
				if (!this.hintShown && RaceGameScreen.subWidget.isAtLastFrame()) {
					RaceGameScreen.subWidget.setSequence(1);
					this.hintShown = true;
				}
				if (RaceGameScreen.subWidget.frameIndex == 7) {
					RaceGameScreen.subWidget.setFrame(7);
				}
				else {
					RaceGameScreen.subWidget.advanceWrap(true);
				}
				RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				break;
			}
			case 15: {
				if (!this.hintShown && RaceGameScreen.subWidget.isAtLastFrame()) {
					RaceGameScreen.subWidget.setSequence(1);
					this.hintShown = true;
				}
				if (RaceGameScreen.subWidget.frameIndex == 7) {
					RaceGameScreen.subWidget.setFrame(7);
				}
				else {
					RaceGameScreen.subWidget.advanceWrap(true);
				}
				RaceGameScreen.subWidget.drawWithClip(graphics, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
				break;
			}
			case 16: {
				if (!Controller.hideScreen) {
					GameUtil.drawImageAt(graphics, RaceGameScreen.storyImage, (GameUtil.viewWidth - RaceGameScreen.storyImage.getWidth()) / 2, 0, 0);
					for (int i = 0; i < this.storyLines.length; ++i) {
						// Lines start below the screen and move up with storyScroll. Until the
						// scroll passes 200 pixels (160 on narrow screens), only the first 13
						// lines are drawn. After that, only a window of lines just past the
						// scrolled point is drawn.
						if ((this.storyScroll - ((GameUtil.viewWidth == 240) ? 200 : 160)) / 18 <= 0) {
							if (i <= 12) {
								GameUtil.drawTextClipped(graphics, this.storyLines[i], 30, ((GameUtil.viewWidth == 240) ? 288 : 180) + i * 18 - this.storyScroll, 16777215, 0, (GameUtil.viewWidth == 240) ? this.storyColumnsWide : this.storyColumnsNarrow);
							}
						}
						else if (i > (this.storyScroll - ((GameUtil.viewWidth == 240) ? 200 : 160)) / 18 && i < (this.storyScroll - ((GameUtil.viewWidth == 240) ? 200 : 160)) / 18 + 12) {
							GameUtil.drawTextClipped(graphics, this.storyLines[i], 30, ((GameUtil.viewWidth == 240) ? 288 : 180) + i * 18 - this.storyScroll, 16777215, 0, (GameUtil.viewWidth == 240) ? this.storyColumnsWide : this.storyColumnsNarrow);
						}
					}
					this.storyScroll += 2;
					// At the end the race starts: level from story progress, host mode 1 and the
					// first dialog pair of the character's table.
					if (this.storyScroll >= this.storyLines.length * 18 + ((GameUtil.viewWidth == 240) ? 200 : 100)) {
						this.storyScroll = 0;
						if (RaceGameScreen.courseType == 0) {
							RaceGameScreen.currentLevel = RaceWorld.gridOrder[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]];
							RaceGameScreen.gameHost.setMode(1);
							Controller.world.startTip(RaceWorld.storyDialogA[RaceGameScreen.selectedCharacter][0], RaceWorld.storyDialogA[RaceGameScreen.selectedCharacter][1]);
						}
						else {
							RaceGameScreen.currentLevel = RaceWorld.pairTable[RaceWorld.storyDialogRow[RaceGameScreen.selectedCharacter]][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]];
							RaceGameScreen.gameHost.setMode(1);
							Controller.world.startTip(RaceWorld.storyDialogB[RaceWorld.storyDialogRow[RaceGameScreen.selectedCharacter]][0], RaceWorld.storyDialogB[RaceWorld.storyDialogRow[RaceGameScreen.selectedCharacter]][1]);
						}
					}
					GameUtil.drawText(graphics, this.skipText, 0, (GameUtil.viewWidth == 240) ? 280 : 175, 16777215, 0);
				}
				break;
			}
			default: {
				break;
			}
		}
		// Soft-key hints: a text label in states 1, 4 and 5, and back-button images elsewhere,
		// depending on the state and SceneManager.currentMenu. State 0 shows none.
		if (RaceGameScreen.screenState == 4 || RaceGameScreen.screenState == 1 || RaceGameScreen.screenState == 5) {
			GameUtil.drawOutlinedText(graphics, "返回", 0, GameUtil.viewHeight, 16776960, 11427383, Graphics.BOTTOM);
		}
		else if (RaceGameScreen.screenState == 6) {
			if (SceneManager.currentMenu == 0 || SceneManager.currentMenu == 5) {
				GameUtil.drawImage(graphics, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
				GameUtil.drawImage(graphics, RaceGameScreen.backButtonImage, GameUtil.viewWidth - 18 - 4, GameUtil.viewHeight - 18 - 4, 18, 0, 18, 18, 0);
			}
			else {
				GameUtil.drawImage(graphics, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
			}
		}
		else if (RaceGameScreen.screenState != 14 && RaceGameScreen.screenState != 15) {
			if (SceneManager.currentMenu != 2 && RaceGameScreen.screenState != 16 && RaceGameScreen.screenState != -1) {
				if (RaceGameScreen.screenState == 0) {
					return;
				}
				GameUtil.drawImage(graphics, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
				GameUtil.drawImage(graphics, RaceGameScreen.backButtonImage, GameUtil.viewWidth - 18 - 4, GameUtil.viewHeight - 18 - 4, 18, 0, 18, 18, 0);
			}
		}
		else {
			GameUtil.drawImage(graphics, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
			GameUtil.drawImage(graphics, RaceGameScreen.backButtonImage, GameUtil.viewWidth - 18 - 4, GameUtil.viewHeight - 18 - 4, 18, 0, 18, 18, 0);
		}
	}
	
	/**
	 * Returns per-race timing, counters and flags to their start values. tickWidget and fadeWidget
	 * must already exist (loadWidgets set 50), since they are used without a null check. Cup races
	 * keep starCount and itemBagCount. raceType 1 also resets its sub-state and message, and
	 * raceType 0 keeps any open dialog.
	 */
	public final void resetGame() {
		RaceGameScreen.remainingTime = 0L;
		RaceGameScreen.pausedTime = 0L;
		RaceGameScreen.lapStart = 0L;
		RaceGameScreen.startTime = 0L;
		RaceGameScreen.lastTick = 0L;
		RaceGameScreen.elapsedBonus = 0L;
		RaceGameScreen.creditsY = -10;
		RaceGameScreen.resultReady = true;
		RaceGameScreen.inputReady = true;
		RaceGameScreen.lapFlashTimer = -1;
		RaceGameScreen.timerRunning = false;
		RaceGameScreen.lapIndex = 0;
		RaceGameScreen.lapFlags[0] = false;
		RaceGameScreen.lapFlags[1] = false;
		RaceGameScreen.cycleIndex = 0;
		RaceGameScreen.resultView = -1;
		if (RaceGameScreen.raceType != 2) {
			RaceGameScreen.starCount = 0;
			RaceGameScreen.itemBagCount = 0;
		}
		RaceGameScreen.stepIndex = 0;
		RaceGameScreen.cooldown = -1;
		RaceGameScreen.readyToAdvance = true;
		RaceGameScreen.autoPlay = false;
		RaceGameScreen.replayFlag = false;
		RaceGameScreen.tutorialDone = false;
		RoadRacer.messageOffset = 0;
		RaceGameScreen.spinCount = 0;
		this.rankLevel = 0;
		RaceWorld.cupRunCount = 0;
		RaceWorld.cupState = -1;
		if (RaceGameScreen.raceType == 1) {
			RaceWorld.subState = 0;
		}
		RaceWorld.cheerDone = false;
		RaceWorld.tipShowing = false;
		RaceGameScreen.messageShown = false;
		// A fresh 6 by 12 table for the new race.
		RaceWorld.streakTable = new int[6][12];
		RaceWorld.tierCount = 0;
		RaceWorld.cupRunCount = 0;
		if (RaceGameScreen.raceType == 1) {
			RaceGameScreen.messageScrolling = false;
			RoadRacer.message = null;
		}
		RaceGameScreen.tickWidget.setSequence(0);
		RaceGameScreen.fadeWidget.setSequence(0);
		if (RaceGameScreen.finishWidget != null) {
			RaceGameScreen.finishWidget.setSequence(0);
		}
		RaceGameScreen.blinkTimer = -1;
		if (RaceGameScreen.raceType != 0) {
			SceneManager.dialog = null;
		}
		RaceWorld.tipLines = null;
	}
	
	/**
	 * Unlocks a character when stage 1, 3 or 5 is reached with car 0 (characters 2, 4 and 6) or
	 * car 1 (characters 7, 3 and 5), and announces it in a dialog. An already unlocked character
	 * leaves carName unassigned, so no dialog opens. Nothing is saved here.
	 */
	public static void unlockCar(final int stage, final int car) {
		String carName = "";
		if (car == 0) {
			switch (stage) {
				case 1: {
					if (RaceGameScreen.characterProgress[2][0] != 1) {
						RaceGameScreen.characterProgress[2][0] = 1;
						carName = RaceWorld.carNames[2];
					}
					break;
				}
				case 3: {
					if (RaceGameScreen.characterProgress[4][0] != 1) {
						RaceGameScreen.characterProgress[4][0] = 1;
						carName = RaceWorld.carNames[4];
					}
					break;
				}
				case 5: {
					if (RaceGameScreen.characterProgress[6][0] != 1) {
						RaceGameScreen.characterProgress[6][0] = 1;
						carName = RaceWorld.carNames[6];
					}
					break;
				}
				default: {
					break;
				}
			}
		}
		else if (car == 1) {
			switch (stage) {
				case 1: {
					if (RaceGameScreen.characterProgress[7][0] != 1) {
						RaceGameScreen.characterProgress[7][0] = 1;
						carName = RaceWorld.carNames[7];
					}
					break;
				}
				case 3: {
					if (RaceGameScreen.characterProgress[3][0] != 1) {
						RaceGameScreen.characterProgress[3][0] = 1;
						carName = RaceWorld.carNames[3];
					}
					break;
				}
				case 5: {
					if (RaceGameScreen.characterProgress[5][0] != 1) {
						RaceGameScreen.characterProgress[5][0] = 1;
						carName = RaceWorld.carNames[5];
					}
					break;
				}
				default: {
					break;
				}
			}
		}
		if (carName != "") {
			SceneManager.dialog = SceneManager.createDialog(new StringBuffer().append("新角色“").append(carName).append("”可以选择了!").toString(), 176, false, 2);
		}
	}
	
	/**
	 * Per-frame tutorial step machine. While cooldown is negative, the current step waits for its
	 * action: a key pair, the player's state, or the item queue filling or emptying. The action
	 * blocks input and sets cooldown to five seconds of frames. When cooldown reaches 0 the next
	 * tip opens, stepIndex advances and cooldown falls to -1 to wait again.
	 */
	public final void updateTutorial(final int key) {
		if (RaceGameScreen.cooldown < 0) {
			// Nothing advances while SceneManager is not ready.
			if (!SceneManager.ready) {
				return;
			}
			switch (RaceGameScreen.stepIndex) {
				case 0: {
					if (key != 4 && key != 14) {
						break;
					}
					SceneManager.acceptInput = false;
					RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
					RaceGameScreen.rightSpinnerWidget.setSequence(1);
					return;
				}
				case 1: {
					if (key != 3 && key != 1 && Controller.keyCode != 15 && Controller.keyCode != 13) {
						break;
					}
					SceneManager.acceptInput = false;
					RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
					RaceGameScreen.rightSpinnerWidget.setSequence(2);
					return;
				}
				case 2: {
					if (key != 2 && key != 17) {
						break;
					}
					SceneManager.acceptInput = false;
					RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
					RaceGameScreen.rightSpinnerWidget.setSequence(4);
					return;
				}
				case 3: {
					if (key != 4 && key != 14) {
						break;
					}
					SceneManager.acceptInput = false;
					RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
					return;
				}
				case 4: {
					if (key != 4 && key != 14) {
						break;
					}
					SceneManager.acceptInput = false;
					RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
					RaceGameScreen.rightSpinnerWidget.setSequence(4);
					return;
				}
				case 5: {
					if (key != 4 && key != 14) {
						break;
					}
					SceneManager.acceptInput = false;
					RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
					RaceGameScreen.rightSpinnerWidget.setSequence(0);
					return;
				}
				case 6: {
					if (key != 0 && key != 11) {
						break;
					}
					SceneManager.acceptInput = false;
					RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
					RaceGameScreen.rightSpinnerWidget.setVisible(false);
					return;
				}
				case 7: {
					if (RaceWorld.player.state == 2) {
						SceneManager.acceptInput = false;
						RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
						RaceGameScreen.rightSpinnerWidget.setVisible(true);
						RaceGameScreen.rightSpinnerWidget.setSequence(4);
						return;
					}
					break;
				}
				case 8: {
					if (key != 4 && key != 14) {
						break;
					}
					SceneManager.acceptInput = false;
					RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
					RaceGameScreen.rightSpinnerWidget.setSequence(4);
					RaceGameScreen.rightSpinnerWidget.setVisible(false);
					return;
				}
				case 9: {
					if (RaceWorld.player.queue.size() > 0) {
						SceneManager.acceptInput = false;
						RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
						return;
					}
					break;
				}
				case 10: {
					if (RaceWorld.player.queue.size() <= 0) {
						SceneManager.acceptInput = false;
						RaceGameScreen.rightSpinnerWidget.setVisible(true);
						RaceGameScreen.cooldown = 5 * RoadRacer.framesPerSecond;
						return;
					}
					break;
				}
				// The last step ends the run on confirm and returns to the sub-menu.
				case 11: {
					if (key == 4 || key == 14) {
						SceneManager.hideDialog();
						RaceGameScreen.resultReady = false;
						RaceGameScreen.gameHost.setMode(0);
						this.changeState((byte) 7);
					}
					Controller.consumeKey();
					break;
				}
				default: {
					break;
				}
			}
			return;
		}
		if (RaceGameScreen.cooldown <= 0 && RaceGameScreen.stepIndex < 11) {
			SceneManager.dialog = SceneManager.createDialog(RaceWorld.tipTexts[RaceGameScreen.stepIndex + 1], 176, false, 4);
			RaceGameScreen.colorTheme = 1;
			// Step 3 lets the race advance again. Steps 4, 7 and 9 make the world's items of kind
			// 0, 2 and 1 visible and active for the following step.
			if (++RaceGameScreen.stepIndex == 3) {
				RaceGameScreen.readyToAdvance = true;
			}
			else if (RaceGameScreen.stepIndex == 4) {
				for (int i = 0; i < Controller.world.layer0Data.size(); ++i) {
					if (Controller.world.layer0Data.elementAt(i) instanceof Item) {
						final Item item = (Item) Controller.world.layer0Data.elementAt(i);
						if (item.kind == 0) {
							item.setVisible(true);
							item.active = true;
						}
					}
				}
			}
			else if (RaceGameScreen.stepIndex == 7) {
				for (int j = 0; j < Controller.world.layer1Data.size(); ++j) {
					if ((Sprite) Controller.world.layer1Data.elementAt(j) instanceof Item) {
						final Item item = (Item) Controller.world.layer1Data.elementAt(j);
						if (item.kind == 2) {
							item.setVisible(true);
							item.active = true;
						}
					}
				}
			}
			else if (RaceGameScreen.stepIndex == 9) {
				for (int k = 0; k < Controller.world.layer0Data.size(); ++k) {
					if (Controller.world.layer0Data.elementAt(k) instanceof Item) {
						final Item item = (Item) Controller.world.layer0Data.elementAt(k);
						if (item.kind == 1) {
							item.setVisible(true);
							item.active = true;
						}
					}
				}
			}
			SceneManager.refreshMenu();
		}
		--RaceGameScreen.cooldown;
	}
	
	/**
	 * Keys for the garage screen (state 12), ignored while closing sequence 2 plays. In shop mode,
	 * keys 0 and 2 move over the item list and scroll at the edges; key 1 enters slot mode at the
	 * top slot and key 3 returns. Confirm sells an owned item for half price or buys the item
	 * under the cursor, then copies the owned list into the saved id arrays and saves.
	 */
	private void handleGarageKey(final int key) {
		if (RaceGameScreen.subWidget.sequenceIndex == 2) {
			return;
		}
		final int oldIndex = this.cursorRow + this.scrollOffset;
		switch (key) {
			case 0: {
				// Owned slots are drawn bottom-up, so key 0 raises scrollIndex, capped at carSlots
				// - 2.
				if (this.scrollMode) {
					if (this.scrollIndex < RaceGameScreen.carSlots - 2) {
						++this.scrollIndex;
						return;
					}
					this.scrollIndex = RaceGameScreen.carSlots - 2;
					return;
				}
				if (this.cursorRow == 0) {
					this.cursorRow = 0;
					--this.scrollOffset;
					if (this.scrollOffset <= 0) {
						this.scrollOffset = 0;
					}
				}
				else {
					--this.cursorRow;
				}
				// A change of item restarts its scrolling name 50 pixels inside the right edge.
				if (oldIndex != this.cursorRow + this.scrollOffset) {
					this.scrollTextX = GameUtil.viewWidth - 50;
					return;
				}
				break;
			}
			case 1: {
				this.scrollIndex = RaceGameScreen.carSlots - 2;
				this.scrollMode = true;
				return;
			}
			case 2: {
				if (this.scrollMode) {
					if (this.scrollIndex == 0) {
						this.scrollIndex = 0;
						return;
					}
					--this.scrollIndex;
					return;
				}
				// Scroll limits keep the last item on the last visible row. With 6 rows, 9 items
				// cap scrollOffset at 3 and 8 items at 2; narrow screens with 4 rows cap it at 5
				// and 4.
				if (this.cursorRow == ((GameUtil.viewWidth == 240) ? 5 : 3)) {
					this.cursorRow = ((GameUtil.viewWidth == 240) ? 5 : 3);
					++this.scrollOffset;
					if (this.offersExtraSlot) {
						if (this.scrollOffset > ((GameUtil.viewWidth == 240) ? 2 : 4)) {
							this.scrollOffset = ((GameUtil.viewWidth == 240) ? 3 : 5);
						}
					}
					else if (this.scrollOffset > ((GameUtil.viewWidth == 240) ? 1 : 3)) {
						this.scrollOffset = ((GameUtil.viewWidth == 240) ? 2 : 4);
					}
				}
				else {
					++this.cursorRow;
				}
				if (oldIndex != this.cursorRow + this.scrollOffset) {
					this.scrollTextX = GameUtil.viewWidth - 50;
					return;
				}
				break;
			}
			case 3: {
				this.cursorRow = 0;
				this.scrollMode = false;
				return;
			}
			case 4: {
				if (this.scrollMode) {
					if (RaceGameScreen.garageWidgets.size() != 0 && this.scrollIndex < RaceGameScreen.garageWidgets.size()) {
						// Selling returns half the price: a 300-coin item refunds 150.
						RaceGameScreen.coinCount += getItemPrice((Sprite) RaceGameScreen.garageWidgets.elementAt(this.scrollIndex)) / 2;
						RaceGameScreen.garageWidgets.removeElementAt(this.scrollIndex);
					}
				}
				else {
					final int shopIndex = this.cursorRow + this.scrollOffset;
					final int price = getItemPrice((Sprite) this.shopWidgets.elementAt(shopIndex));
					// Entry 8 is the slot upgrade. It costs 10000 coins from 3 slots, 50000 at 4
					// and 100000 at 5. Reaching 6 removes the entry and scrolls to the new end of
					// the list.
					switch (shopIndex) {
						case 8: {
							if (RaceGameScreen.carSlots <= 5) {
								if (RaceGameScreen.coinCount >= price) {
									RaceGameScreen.coinCount -= price;
									RaceGameScreen.carSlots = ++RaceGameScreen.carSlots > 6 ? 6 : RaceGameScreen.carSlots;
									RaceGameScreen.levelBarWidget.setSequence(RaceGameScreen.carSlots - 1);
									if (RaceGameScreen.carSlots == 6) {
										this.shopWidgets.removeElement(this.shopWidgets.elementAt(shopIndex));
										this.offersExtraSlot = false;
										this.scrollOffset = 2;
									}
									break;
								}
								SceneManager.dialog = SceneManager.createDialog("金币不够！", 176, false, 2);
							}
							break;
						}
						default: {
							// Items are bought only while fewer than carSlots - 1 are owned; with
							// a full garage, confirm does nothing.
							if (RaceGameScreen.garageWidgets.size() < RaceGameScreen.carSlots - 1) {
								if (RaceGameScreen.coinCount >= price) {
									RaceGameScreen.coinCount -= price;
									RaceGameScreen.garageWidgets.addElement(new Sprite(RaceGameScreen.dataFile, ((Sprite) this.shopWidgets.elementAt(shopIndex)).getSpriteId()));
									break;
								}
								SceneManager.dialog = SceneManager.createDialog("金币不够！", 176, false, 2);
							}
							break;
						}
					}
				}
				for (int i = 0; i < RaceGameScreen.garageWidgets.size(); ++i) {
					// Both saved arrays receive the same id for each owned slot.
					RaceGameScreen.garageItemIds[i] = ((Sprite) RaceGameScreen.garageWidgets.elementAt(i)).getSpriteId();
					RaceGameScreen.garageSlotIds[i] = ((Sprite) RaceGameScreen.garageWidgets.elementAt(i)).getSpriteId();
				}
				// clear the slots freed by a sale so the saved garage matches the list
				for (int i = RaceGameScreen.garageWidgets.size(); i < RaceGameScreen.garageSlotIds.length && i < RaceGameScreen.garageItemIds.length; ++i) {
					RaceGameScreen.garageItemIds[i] = 0;
					RaceGameScreen.garageSlotIds[i] = 0;
				}
				// garageCount is what loadWidgets turns back into carSlots.
				RaceGameScreen.garageCount = RaceGameScreen.carSlots - 1;
				saveData();
				break;
			}
			case 6: {
				// Back plays closing sequence 2, and drawScreen then returns to state 11.
				if (RaceGameScreen.subWidget.sequenceIndex != 2) {
					RaceGameScreen.subWidget.setSequence(2);
					this.scrollMode = false;
					this.pendingBack = true;
					return;
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Coin price by sprite id. Shop items 35 to 42 cost 200 to 500. The slot upgrade, 43, costs
	 * 10000, 50000 or 100000 depending on carSlots. Any other id costs 0.
	 */
	private static int getItemPrice(final Sprite sprite) {
		int price = 0;
		switch (sprite.getSpriteId()) {
			case 35: {
				price = 500;
				break;
			}
			case 36: {
				price = 300;
				break;
			}
			case 37: {
				price = 250;
				break;
			}
			case 38: {
				price = 300;
				break;
			}
			case 39: {
				price = 400;
				break;
			}
			case 40: {
				price = 200;
				break;
			}
			case 41: {
				price = 250;
				break;
			}
			case 42: {
				price = 400;
				break;
			}
			case 43: {
				if (RaceGameScreen.carSlots == 4) {
					price = 50000;
					break;
				}
				if (RaceGameScreen.carSlots == 5) {
					price = 100000;
					break;
				}
				price = 10000;
				break;
			}
			default: {
				break;
			}
		}
		return price;
	}
	
	/**
	 * Marks input ready and sets screenState to -1 directly, so no exit action of the current
	 * state runs.
	 */
	private static void resetInput() {
		RaceGameScreen.inputReady = true;
		RaceGameScreen.screenState = -1;
	}
	
	/**
	 * Serialises progress into the record "sheep" in a fixed order that loadData reads back field
	 * by field, so both methods must list the same fields in the same order. If writing throws,
	 * nothing is stored.
	 */
	public static void saveData() {
		byte[] toByteArray = null;
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			GameUtil.writeBoolean(RaceGameScreen.tutorialSeen, dataOutputStream);
			GameUtil.writeIntArray(RaceGameScreen.unlockCounts, dataOutputStream);
			GameUtil.writeIntArray(RaceGameScreen.speedClassUnlocks, dataOutputStream);
			GameUtil.writeIntArray2(RaceGameScreen.characterProgress, dataOutputStream);
			GameUtil.writeInt(RaceGameScreen.coinCount, dataOutputStream);
			GameUtil.writeIntArray2(RaceGameScreen.characterStats, dataOutputStream);
			GameUtil.writeIntArray3(RaceWorld.cupResults, dataOutputStream);
			GameUtil.writeIntArray3(RaceWorld.lapRecords, dataOutputStream);
			GameUtil.writeIntArray2(RaceWorld.records, dataOutputStream);
			GameUtil.writeInt(RaceGameScreen.garageCount, dataOutputStream);
			GameUtil.writeIntArray(RaceGameScreen.garageItemIds, dataOutputStream);
			GameUtil.writeIntArray(RaceGameScreen.garageSlotIds, dataOutputStream);
			GameUtil.writeInt(RaceGameScreen.volumeLevel, dataOutputStream);
			GameUtil.writeBoolean(GameUtil.debugEnabled, dataOutputStream);
			toByteArray = byteArrayOutputStream.toByteArray();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		}
		catch (Exception ex) {}
		if (toByteArray != null) {
			GameUtil.saveRecord("sheep", toByteArray);
		}
	}
	
	/**
	 * Reads the "sheep" record in saveData's order; with no record, the current values stay. An
	 * exception stops reading, which leaves the fields read so far updated and the rest at their
	 * previous values.
	 */
	public static void loadData() {
		final byte[] record;
		if ((record = GameUtil.readRecord("sheep")) == null) {
			return;
		}
		try {
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
			final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			RaceGameScreen.tutorialSeen = GameUtil.readBoolean(dataInputStream);
			RaceGameScreen.unlockCounts = GameUtil.readIntArray(RaceGameScreen.unlockCounts, dataInputStream);
			RaceGameScreen.speedClassUnlocks = GameUtil.readIntArray(RaceGameScreen.speedClassUnlocks, dataInputStream);
			RaceGameScreen.characterProgress = GameUtil.readIntArray2(RaceGameScreen.characterProgress, dataInputStream);
			RaceGameScreen.coinCount = GameUtil.readInt(dataInputStream);
			RaceGameScreen.characterStats = GameUtil.readIntArray2(RaceGameScreen.characterStats, dataInputStream);
			RaceWorld.cupResults = GameUtil.readIntArray3(RaceWorld.cupResults, dataInputStream);
			RaceWorld.lapRecords = GameUtil.readIntArray3(RaceWorld.lapRecords, dataInputStream);
			RaceWorld.records = GameUtil.readIntArray2(RaceWorld.records, dataInputStream);
			RaceGameScreen.garageCount = GameUtil.readInt(dataInputStream);
			RaceGameScreen.garageItemIds = GameUtil.readIntArray(RaceGameScreen.garageItemIds, dataInputStream);
			RaceGameScreen.garageSlotIds = GameUtil.readIntArray(RaceGameScreen.garageSlotIds, dataInputStream);
			RaceGameScreen.volumeLevel = GameUtil.readInt(dataInputStream);
			GameUtil.debugEnabled = GameUtil.readBoolean(dataInputStream);
			dataInputStream.close();
			byteArrayInputStream.close();
		}
		catch (Exception ex) {
			System.out.println("RMS ------------------------------err");
		}
	}
	
	/**
	 * Picks the place sprite built in state 9 for a best place of 1, 2 or 3, and draws it with the
	 * cup's row as its sequence. Other places draw nothing.
	 */
	private static void drawCupPlace(final Graphics g, final int place, final int sequence, final int x, final int y) {
		Sprite sprite = null;
		switch (place) {
			case 1: {
				sprite = RaceGameScreen.leftWidget;
				break;
			}
			case 2: {
				sprite = RaceGameScreen.rightWidget;
				break;
			}
			case 3: {
				sprite = RaceGameScreen.extraWidget;
				break;
			}
			default: {
				break;
			}
		}
		if (sprite != null) {
			sprite.setSequence(sequence);
			sprite.drawWithClip(g, 74, y, null);
		}
	}
	
	/**
	 * Draws the star sprite with sequence stars - 1 for 1 to 4 stars; -1 and other values draw
	 * nothing.
	 */
	private static void drawCupStars(final Graphics graphics, final int stars, final int x, final int y) {
		switch (stars) {
			case -1: {
				return;
			}
			case 1: {
				RaceGameScreen.cursorWidget.setSequence(0);
				RaceGameScreen.cursorWidget.drawWithClip(graphics, x, y, null);
				return;
			}
			case 2: {
				RaceGameScreen.cursorWidget.setSequence(1);
				RaceGameScreen.cursorWidget.drawWithClip(graphics, x, y, null);
				return;
			}
			case 3: {
				RaceGameScreen.cursorWidget.setSequence(2);
				RaceGameScreen.cursorWidget.drawWithClip(graphics, x, y, null);
				return;
			}
			case 4: {
				RaceGameScreen.cursorWidget.setSequence(3);
				RaceGameScreen.cursorWidget.drawWithClip(graphics, x, y, null);
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Draws the rank icon with sequence rank - 1 for ranks 1 to 4 in column 47; other values draw
	 * nothing.
	 */
	private static void drawRankIcon(final Graphics graphics, final int rank, final int x, final int y) {
		switch (rank) {
			case -1: {
				return;
			}
			case 1: {
				RaceGameScreen.rankIconWidget.setSequence(0);
				RaceGameScreen.rankIconWidget.drawWithClip(graphics, 47, y, null);
				return;
			}
			case 2: {
				RaceGameScreen.rankIconWidget.setSequence(1);
				RaceGameScreen.rankIconWidget.drawWithClip(graphics, 47, y, null);
				return;
			}
			case 3: {
				RaceGameScreen.rankIconWidget.setSequence(2);
				RaceGameScreen.rankIconWidget.drawWithClip(graphics, 47, y, null);
				return;
			}
			case 4: {
				RaceGameScreen.rankIconWidget.setSequence(3);
				RaceGameScreen.rankIconWidget.drawWithClip(graphics, 47, y, null);
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Draws the letter for rank 1 to 4 (C, B, A, S) as outlined text, offset 4 pixels left and 8
	 * up; other values draw nothing.
	 */
	private static void drawRankLetter(final Graphics g, final int rank, final int x, final int y) {
		switch (rank) {
			case -1: {
				return;
			}
			case 1: {
				GameUtil.drawOutlinedText(g, "C", x - 4, y - 8, 65535, 22616, 0);
				return;
			}
			case 2: {
				GameUtil.drawOutlinedText(g, "B", x - 4, y - 8, 65535, 22616, 0);
				return;
			}
			case 3: {
				GameUtil.drawOutlinedText(g, "A", x - 4, y - 8, 65535, 22616, 0);
				return;
			}
			case 4: {
				GameUtil.drawOutlinedText(g, "S", x - 4, y - 8, 65535, 22616, 0);
				break;
			}
			default: {
				break;
			}
		}
	}
}
