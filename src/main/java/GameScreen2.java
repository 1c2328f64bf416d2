/*
 * Runs a whole game screen as two nested state machines. sceneState moves through menus, name
 * entry, banners and zoom transitions, while sceneId moves each of six mini-levels through reset,
 * intro, play, aiming, flight, outcome and results. Each step() first applies the scene change
 * queued by setState, merges every polled key code into one bit mask and advances the current
 * scene; render() paints from the same fields, and a few painters also advance them. enterState
 * alone frees the outgoing scene's sprites and loads the incoming scene's, so asset lifetimes
 * follow the scene order. During play, updateLevel runs the shared phase logic and tap-rhythm bar
 * before the update for levelIndex, with 8.8 fixed-point positions read through >> 8.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameScreen {

    /**
     * Two fonts created in onLoad. titleFont draws headings, menu items and scores. bodyFont draws
     * the smaller text; the zoom transitions change its letterSpacing for one draw and each of
     * them sets it back to 2 afterwards.
     */
    private BitmapFont titleFont;
    private BitmapFont bodyFont;
    /**
     * Labels for the main menu, the options page and the play choice page, filled from texts in
     * onLoad. updateMenu returns an index into whichever of these arrays initMenu was last given.
     */
    private String[] menuItems = new String[] {"", "", "", "", "", ""};
    private String[] confirmItems = new String[] {"", ""};
    private String[] choiceItems = new String[] {"", "", ""};

	/**
	 * Scene ids held in sceneState and matched by the switches in step, render and enterState; the
	 * values only need to be distinct from each other.
	 */
	private final int stateMenu = 0;
	private final int stateOptions = 1;
	private final int stateHowToPlay = 2;
	private final int stateAbout = 3;
	private final int statePlayChoice = 4;
	private final int statePicker = 5;
	private final int stateIntroRelay = 6;
	private final int stateLevelIntro = 7;
	private final int stateLevel = 8;
	private final int stateNameEntry = 9;
	private final int stateTables = 10;
	private final int stateLevelDone = 11;
	private final int stateTitle = 12;
	private final int stateCloseBand = 13;
	private final int stateCloseLine = 14;
	private final int statePracticeZoom = 15;
	private final int stateGetReady = 16;
	private final int stateOpeningFade = 17;
	private final int stateBanner = 18;
	private final int stateIntroZoom = 19;
	private final int stateNameSlide = 20;
	private final int stateLevelBanner = 21;
	private final int stateNextLevel = 22;

	/**
	 * Current scene. It changes only at the top of step, where a queued change is applied, so the
	 * new scene's own case in step runs in that same frame.
	 */
	private int sceneState;
	/**
	 * Scene queued by setState or startChoice, or -1 when nothing is queued. If several calls land
	 * in one frame, the last one wins.
	 */
	private int pendingScene = -1;
	/**
	 * With true, the queued change goes through enterState, which tears down the old scene and
	 * sets up the new one. With false, only sceneState is switched and neither hook runs.
	 */
	private boolean pendingImmediate;
	/**
	 * 1 during a full run started from the play choice page and 0 in practice, where the picker
	 * clears it on every frame. It decides whether results are submitted to the tables and whether
	 * finishing a level moves on to the next one.
	 */
	private int confirmed;
	/**
	 * Map drawn behind the menus and in the level previews. loadLevelMap and the title setup
	 * replace it, and enterState drops it when leaving the level intro or the practice zoom.
	 */
	private SpriteSet levelMap;
	private SpriteSet arrowSprites;
    /**
     * Running total of a full run. Each level's results add to it, and it is submitted to table 6
     * after the last level.
     */
    private int score;
	/**
	 * Place returned by levelTable.addScore, or -1 when the result did not qualify; the results
	 * screen shows it as rank + 1.
	 */
	private int rank;
	private String playerName;
	/**
	 * Letters offered on the name entry strip; both the strip drawing and the letter pick take
	 * positions modulo its length.
	 */
	private String alphabet = "abcdefghijklmnopqrstuvwxyz";

    /**
     * Horizontal offset of the letter strip in 8.8 fixed point. step eases it toward letterIndex *
     * 16 pixels, and render wraps it over 26 letters of 16 pixels each.
     */
    private int scrollPos;
    /**
     * Letter counter for name entry. It starts far from zero, so the modulo arithmetic in step and
     * render works on positive numbers for about 26000 moves in either direction.
     */
    private int letterIndex;
	private HighScores levelTable;
	/**
	 * Table shown on the high score screen, from 0 to HighScores.rowCount - 1.
	 */
	private int selectedIndex;
	/**
	 * Per-level offsets, indexed by levelIndex, that place each level map inside the small preview
	 * window on the picker screen.
	 */
	private int[] tileOffsetX = new int[] {-15, -40, -18, -20, -10, 0};
	private int[] tileOffsetY = new int[] {-17, -15, -18, -8, -12, -10};
    private int frameTick;
    private int[] scoreBuffer = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * subTick counts paints of the banner scene. choiceIndex, set by startChoice, gates whether
	 * the banner goes on to load a level preview.
	 */
	private int choiceIndex;
    private int subTick;
	/**
	 * Level intro scroll state. scrollOffset eases toward scrollTarget, which is either 0 or 320.
	 * scrollActive latches to 1 once the intro starts closing. enterState clears all three on
	 * every scene change.
	 */
	private int scrollOffset;
	private int scrollTarget;
	private int scrollActive;

    public static Object sndCancel;
    public static Object sndChicken;
    public static Object sndClothesLines;
    public static Object sndConfirm;
    public static Object sndFailed;
    public static Object sndFruitSquash;
    public static Object sndPlaneHit;
    public static Object sndConfirmAlt;
    public static Object sndRhythmBad;
    public static Object sndRhythmGood;
    public static Object sndSplash;
    public static Object sndSucceeded;
    public static Object sndTitleTheme;
    public static Object sndTrampoline;
    /**
     * Shared list state set by initMenu: labels, centre x, y and slide phase per item, list scroll
     * in pixels, selection, visible height, the exit animation counter, font, and whether the list
     * moves by items or by pages.
     */
    private boolean scrollEnabled;
    private String[] itemLabels;
    private int[] itemCenterX;
    private int[] itemY;
    private int[] itemPhase;
    private int scrollPixels;
    private int selectedItem;
    private int viewHeight;
    private int transitionTick;
    private BitmapFont itemFont;
    private int itemTextColor;
    private int itemBgColor;
    private int pageSize;
    private boolean highlightEnabled;
    /**
     * Index into flashColors for the selected item's highlight bar. updateMenu steps it on each
     * idle frame, wraps it at 32, and resets it to 0 on every move so the pulse restarts.
     */
    public static int flashIndex;
    /**
     * 32 packed RGB colours passed to Graphics.setColor(int). The values fall to 0 at indices 15
     * and 16 and then rise again, so stepping flashIndex makes the highlight pulse down and back
     * up.
     */
    public static int[] flashColors = new int[] {
        1176063, 975086, 905437, 836044, 766395, 696746, 627097, 557448, 487543, 417894, 348245,
        278596, 208947, 139298, 69649, 0, 0, 69649, 139298, 208947, 278596, 348245, 417894,
        487543, 557448, 627097, 696746, 766395, 836044, 905437, 975086, 1044991
    };

    /**
     * Player animation state read by paintGuy. animIndex picks the frame within a pose; most
     * levels feed it animX >> 10, one step per 4 pixels. animPose picks the sprite layout, and
     * animX and animY hold the position in 8.8 fixed point.
     */
    private int animIndex;
    private int animPose;
    private int animX;
    private int animY;
    /**
     * Ground line for the player's shadow, already in pixels with the level's offset applied.
     * paintGuy draws the shadow only while hasGround is 1.
     */
    private int groundY;
    private int hasGround;
    private SpriteSet shadowSprite;
    /**
     * Pose cache indexed by pose id 1 to 37. Slot 0 is never filled because every loop over it
     * starts at 1, and slots that the current level does not list are left null.
     */
    private SpriteSet[] guySprites;
    private byte[] guyPalette;
    /**
     * Pose ids loaded by each level. They are kept in ascending order because loadPoseSprites
     * matches them in a single forward pass. Each list has to include every slot that paintGuy
     * draws for the poses its level sets.
     */
    private static final byte[] chickenPoses = new byte[] {4, 5, 6, 7, 8, 9, 10, 12, 18, 20, 23, 24, 31, 32, 33, 34, 36};
    private static final byte[] planePoses = new byte[] {4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 20, 21, 22, 23, 24, 25, 30};
    private static final byte[] jumpPoses = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 17, 23, 24, 30, 31, 32, 33, 34, 37};
    private static final byte[] grabPoses = new byte[] {4, 5, 6, 7, 8, 9, 10, 11, 23, 24, 25, 26, 27, 28, 29, 30, 35};

    /**
     * Tap rhythm bar. tapPower is the cursor within a cycle of tapMaxPower units and grows by
     * tapSpeed each frame. tapMaxPower is also the run speed, because the level updates add 1000 -
     * tapMaxPower to animX every frame.
     */
    private int tapSpeed;
    private int tapMaxPower;
    private int tapHeat;
    private int tapPower;
    private int tapLock;
    /**
     * tapTick holds the last change made to tapMaxPower, or -1. tapCount and tapResult drive the
     * flash outline that paintTapBar draws after a tap that shortened the cycle.
     */
    private int tapTick;
    private int tapCount;
    private int tapResult;
    private SpriteSet barSprite;
	/**
	 * Names shown in the title bar, picker, results and high score screen. Indexes 0 to 5 belong
	 * to the levels; 6 and 7 title the extra tables on the high score screen.
	 */
	private String[] levelNames = new String[] {"", "", "", "", "", "", "", ""};
	private int levelIndex;
	private SpriteSet grassTile;
    /**
     * Prebuilt sky image from buildBackground, blitted by paintSky so the tiles are not redrawn
     * every frame.
     */
    private Image backBuffer;
	private SpriteSet angleSprite;
	private SpriteSet indicator1;
	private SpriteSet indicator2;
	private SpriteSet levelIndicator;
    private SpriteSet logoSprite;
	/**
	 * Camera in 8.8 fixed point. While cameraLocked is false, updateLevel eases it toward the
	 * player; levels lock it when they take over the camera themselves.
	 */
	private boolean cameraLocked;
	private int cameraX;
	private int cameraY;
    /**
     * autoScroll is true on levels that run on the tap bar. showLevelBar turns on the progress
     * bar, and levelLength scales progressX and progressY onto it.
     */
    private boolean autoScroll;
    private boolean showLevelBar;
    private int levelLength;
    private int progressX;
    private int progressY;
	/**
	 * Launch direction from the aiming phase: spawnSpeedX is the cosine and spawnSpeedY the
	 * negated sine of the aim angle. The trampoline levels reuse spawnSpeedX for their jump.
	 */
	private int spawnSpeedX;
	private int spawnSpeedY;
	/**
	 * Velocity and position of a launched object in 8.8 fixed point. The plane level moves posX
	 * and posY; the trampoline levels apply velocityX and velocityY to the player.
	 */
	private int velocityX;
	private int velocityY;
	private int posX;
	private int posY;
	/**
	 * Frames spent aiming. The aim angle is dropTimer >> 1, and the launch fires by itself once
	 * this passes 90.
	 */
	private int dropTimer;
	/**
	 * Results inputs set by each level. rewardBase is counted up on screen and shown as rewardBase
	 * * multiplier, and reward is the value that is submitted to the tables and counted into the
	 * score.
	 */
	private int multiplier;
	private int reward;
	private int rewardBase;
	/**
	 * Frames spent in the play phase, incremented by updateLevel. Some levels overwrite it at the
	 * end with a value of their own, so the results count-up shows that value instead.
	 */
	private int distance;
	/**
	 * Play-phase frame limit. Passing it moves to the timeout phase 6; 0 disables the check.
	 */
	private int timeLimit;
    /**
     * Selects the heading and format the results screen uses for shownResult: 0 is a time, 1 and 3
     * are distances with different headings, and 2 is a plain number.
     */
    private int resultKind;
    /**
     * On-screen counters that the results screen animates up to distance, rewardBase and reward.
     */
    private int shownScore;
    private int shownBonus;
    private int shownResult;
    /**
     * Level phase: 9 reset, 0 and 1 intro texts, 2 play, 3 aiming, 4 flight, 5 after sndSucceeded,
     * 6 when the time limit runs out, 7 after sndFailed, 8 results. subState steps the results
     * through phase 8.
     */
    private int sceneId;
    private int subState;
    /**
     * General counters shared by many scenes and by the results screen. Their meaning depends on
     * the current scene, and each scene's entry code or the scene before it sets the values that
     * scene reads.
     */
    private int scrollA;
	private int scrollB;
	private int speedA;
	private int resultsSlide;
    private int scrollD;
	/**
	 * Counts from 50 down to 0 during the first intro phase. paintLevelScreen lifts the top bar by
	 * fadeTimer >> 1, so the bar slides into place.
	 */
	private int fadeTimer;
	/**
	 * Level pause. While it is set, updateLevel returns before any level logic and
	 * paintLevelScreen shows only the pause page.
	 */
	private boolean pausedFlag;
	/**
	 * Rain level: item id hanging at each of the 16 line positions, or 0 once that item has been
	 * taken.
	 */
	private byte[] lanes;
	private SpriteSet clothesSprite;
	private SpriteSet mapSprite;
    private int flightTimer;
	private int dropIndex;
	/**
	 * Rain level: 32 streaks that move inside a 256-pixel square that wraps at its edges.
	 */
	private short[] particleX;
	private short[] particleY;
	private short[] particleVX;
	private short[] particleVY;
	/**
	 * Rain level: 64 thrown pieces kept in a ring buffer, written two at a time at ropeIndex.
	 */
	private int[] ropeX;
	private int[] ropeY;
	private int[] ropeVX;
	private int[] ropeVY;
	private int ropeIndex;
	private SpriteSet chickenSprite;
	private SpriteSet chickenShadow;
	private SpriteSet chickenMap;
	/**
	 * Chicken level: chickenPhase is 0 while waiting, 1 while running away, 2 while held beside
	 * the player and 3 while settling after a timeout. Positions are in 8.8 fixed point.
	 */
	private int chickenPhase;
	private int chickenX;
	private int chickenY;
	private int chickenVY;
	private int chickenAnim;
	/**
	 * Chicken level: a 16-slot ring of eggs dropped while the chicken rises; eggAnim is each egg's
	 * wobble phase.
	 */
	private int[] eggActive;
	private int[] eggX;
	private int[] eggY;
	private int[] eggAnim;
	private int eggCountdown;
	private int eggIndex;
    private SpriteSet planeSprite;
    private SpriteSet planeShadow;
    private SpriteSet planeMap;
	/**
	 * Plane level: planeAnim picks the flight frame, and swayAngle and bobAngle add wobble to the
	 * drawn position planeAbsX and planeAbsY. hintAlpha sizes the inset shown while the player is
	 * off screen, and planeState picks the poses shown in it.
	 */
	private int planeAnim;
	private int swayAngle;
	private int bobAngle;
	private int planeAbsX;
	private int planeAbsY;
	private int hintAlpha;
    private int planeState;
	private SpriteSet splashMap;
	private SpriteSet waterSprite;
	private SpriteSet dropSprite;
	private SpriteSet dropSpriteAlt;
	/**
	 * Level 3: dropPhase is 0 while jumping to the trampoline, 1 while flying after the bounce and
	 * 2 while floating. dropCount holds the bounce strength, used both as splash height in pixels
	 * and as the number of drops.
	 */
	private int dropPhase;
	private int splashSavedVX;
	private int splashSavedVY;
	private int dropsHit;
	private int wavePhase;
	private int waterBase;
	private int splashActive;
	private int splashTimer;
	private int dropCount;
	private int waterRise;
	private int dropsStarted;
	private int[] dropX;
	private int[] dropY;
	private int[] dropVX;
	private int[] dropVY;
	private int[] dropDelay;
    private SpriteSet fruitMap;
	/**
	 * Level 5: fruitState follows the same steps as dropPhase (0 jump, 1 bounce flight, 2
	 * rolling), and maxHeightScore keeps the best height value reached.
	 */
	private int fruitState;
	private int fruitSavedVX;
	private int fruitSavedVY;
	private int maxHeightScore;
	private SpriteSet fruitSprite;
	private SpriteSet squashMap;
	/**
	 * Squash level: laneIndex is the player lane from 0 to 2, flashTimer counts down after a catch
	 * and also offsets sprite 35 in poses 27 and 28, and squashScore counts catches.
	 */
	private int laneIndex;
	private int flashTimer;
	private int squashScore;
	private final int maxStars = 128;
	private int[] starX;
	private int[] starY;
	private int[] starBase;
	private int[] starRange;
	/**
	 * Up to 24 fruits in flight. squashActive marks a slot in use, squashColumn holds the column
	 * the fruit flies in, and squashLane holds its sprite frame; bit 0 of squashLane marks a
	 * squashed fruit that no longer moves.
	 */
	private final int maxSquash = 24;
	private int[] squashActive;
	private int[] squashLane;
	private int[] squashColumn;
    private int[] squashY;
	private int[] squashVY;
	private int spawnTimer;
	private final int spawnDelay = 10;
	/**
	 * Base gaps in frames between fruit spawns, used in turn through squashBeat, which wraps at 8.
	 */
	private int[] spawnDelays = new int[] {100, 100, 80, 100, 50, 60, 80, 50};
    private int squashBeat;

    /**
     * Starts in stateTitle, but onLoad queues the opening fade, and the first step that applies
     * the queue replaces this value.
     */
    public GameScreen2(GameMIDlet midlet, Display display) {
        super(midlet, display);
        this.sceneState = stateTitle;
    }

    /**
     * Loads the saved options, every sound and both fonts, queues the opening fade, and fills the
     * label arrays from texts.
     */
    public final void onLoad() {
        loadOptions();
        sndCancel = GameScreen.loadSound("/sndCancel");
        sndChicken = GameScreen.loadSound("/sndChicken");
        sndClothesLines = GameScreen.loadSound("/sndClothesLines");
        sndConfirm = GameScreen.loadSound("/sndConfirm");
        sndFailed = GameScreen.loadSound("/sndFailed");
        sndFruitSquash = GameScreen.loadSound("/sndFruitSquash");
        sndPlaneHit = GameScreen.loadSound("/sndPlaneHit");
        // Loads the same resource as sndConfirm; updateLevel plays it when the aiming phase
        // launches.
        sndConfirmAlt = GameScreen.loadSound("/sndConfirm");
        sndRhythmBad = GameScreen.loadSound("/sndRhythmBad");
        sndRhythmGood = GameScreen.loadSound("/sndRhythmGood");
        sndSplash = GameScreen.loadSound("/sndSplash");
        sndSucceeded = GameScreen.loadSound("/sndSucceeded");
        sndTitleTheme = GameScreen.loadSound("/sndTitleTheme");
        sndTrampoline = GameScreen.loadSound("/sndTrampoline");
        this.titleFont = new BitmapFont("/font.bin", "abcdefghijklmnopqrstuvwxyz1234567890.,;?!/:=*+-()@'<>&%^#$", 3, -1, false);
        this.bodyFont = new BitmapFont("/littlefont.bin", "abcdefghijklmnopqrstvwxyz1234567890!?.u(),:=*'-<>&%^#$", 3, 2, false);
        // Queued rather than entered: the first step applies it through enterState, which loads
        // the title map and sky image and starts the theme.
        setState(stateOpeningFade, true);
        this.menuItems[0] = texts[1];
        this.menuItems[1] = texts[2];
        this.menuItems[2] = texts[3];
        this.menuItems[3] = texts[4];
        this.menuItems[4] = texts[5];
        this.menuItems[5] = texts[6];
        this.confirmItems[0] = texts[7];
        this.confirmItems[1] = texts[33];
        this.choiceItems[0] = texts[37];
        this.choiceItems[1] = texts[38];
        this.choiceItems[2] = texts[39];
        this.levelNames[0] = texts[9];
        this.levelNames[1] = texts[10];
        this.levelNames[2] = texts[11];
        this.levelNames[3] = texts[12];
        this.levelNames[4] = texts[13];
        this.levelNames[5] = texts[14];
        this.levelNames[6] = texts[30];
        this.levelNames[7] = texts[31];
        this.levelTable = new HighScores();
        this.playerName = "";
    }

    public final void tick() {
    }

    /**
     * Only the first byte of the saved record is read. When no record exists, the current soundOn
     * value stays.
     */
    public final void loadOptions() {
        byte[] record = GameScreen.loadRecord("BBTGOPTIONS");
        if (record != null) {
            GameScreen.soundOn = record[0] != 0;
        }
    }

    /**
     * Writes soundOn as a one-byte record that loadOptions reads back.
     */
    public final void saveOptions() {
        byte[] data = new byte[1];
        data[0] = !GameScreen.soundOn ? (byte) 0 : (byte) 1;
        GameScreen.saveRecord("BBTGOPTIONS", data);
    }

    /**
     * Per-frame update. The queued change is applied first, so this frame's input already goes to
     * the new scene. It always returns 0.
     */
    public final int step(int input) {
        if (pendingScene != -1) {
            if (pendingImmediate) {
                enterState(pendingScene);
            } else {
                sceneState = pendingScene;
            }
            pendingScene = -1;
        }
        // Every key event since the last frame is ORed into one mask, so several events in one
        // frame act as a single combined input.
        int pressed = 0;
        int keys;
        while ((keys = pollKey()) != -1) {
            pressed |= keys;
        }
        // Tests below compare pressed with fixed masks. (pressed & 16416) == 16416 needs both bit
        // 16384 and bit 32 set, while (pressed & 544) != 0 accepts either bit 512 or bit 32.
        switch (sceneState) {
            case stateMenu:
                // updateMenu returns -1 while the list is idle or still animating out, -2 for
                // back, and otherwise the index of the chosen item.
                switch (updateMenu(pressed)) {
                    case -2:
                        GameScreen.playSound(sndCancel, 1, 0);
                        setState(stateTitle, true);
                        break;
                    case 0:
                        setState(statePlayChoice, true);
                        break;
                    case 1:
                        setState(stateTables, true);
                        break;
                    case 2:
                        setState(stateOptions, true);
                        break;
                    case 3:
                        setState(stateHowToPlay, true);
                        break;
                    case 4:
                        setState(stateAbout, true);
                        break;
                    case 5:
                        midlet.exit();
                        break;
                    default:
                        break;
                }
                // frameTick scrolls the map drawn behind the menus, and wrapping at 790 loops it:
                // 789 + 1 becomes 0.
                frameTick++;
                if (frameTick >= 790) {
                    frameTick -= 790;
                }
                break;
            case stateOptions:
                switch (updateMenu(pressed)) {
                    case -2:
                        saveOptions();
                        GameScreen.playSound(sndCancel, 1, 0);
                        setState(stateMenu, true);
                        break;
                    case 0:
                        // Toggling re-enters the options scene, so enterState rebuilds the list
                        // and sets the first label to match the new sound state.
                        if (GameScreen.soundOn) {
                            GameScreen.soundOn = false;
                            GameScreen.stopSound();
                        } else {
                            GameScreen.soundOn = true;
                            GameScreen.playSound(sndTitleTheme, 1, 0);
                        }
                        setState(stateOptions, true);
                        break;
                    case 1:
                        saveOptions();
                        setState(stateMenu, true);
                        break;
                    default:
                        break;
                }
                frameTick++;
                if (frameTick >= 790) {
                    frameTick -= 790;
                }
                break;
            case stateHowToPlay:
                // These text pages have highlight off, so updateMenu returns -2 for both confirm
                // and back, and any result other than -1 leads back to the menu.
                int action = updateMenu(pressed);
                if (action != -1) {
                    setState(stateMenu, true);
                }
                frameTick++;
                if (frameTick >= 790) {
                    frameTick -= 790;
                }
                break;
            case stateAbout:
                action = updateMenu(pressed);
                if (action != -1) {
                    setState(stateMenu, true);
                }
                frameTick++;
                if (frameTick >= 790) {
                    frameTick -= 790;
                }
                break;
            case statePlayChoice:
                switch (updateMenu(pressed)) {
                    case -2:
                        GameScreen.playSound(sndCancel, 1, 0);
                        setState(stateMenu, true);
                        break;
                    case 0:
                        GameScreen.stopSound();
                        // Full run: the score is reset, confirmed is set, and levelIndex goes back
                        // to 0 before the player enters a name.
                        score = 0;
                        confirmed = 1;
                        levelIndex = 0;
                        setState(stateNameEntry, true);
                        break;
                    case 1:
                        GameScreen.stopSound();
                        // Practice: startChoice queues the banner, which loads the first level's
                        // map and then opens the picker.
                        startChoice(0);
                        break;
                    case 2:
                        setState(stateMenu, true);
                        break;
                    default:
                        break;
                }
                frameTick++;
                if (frameTick >= 790) {
                    frameTick -= 790;
                }
                break;
            case statePicker:
                // Cleared on every frame so that a level started from the picker runs as practice.
                confirmed = 0;
                if (pressed != -1) {
                    // Bit 16384 with bit 4 moves to the next level, up to index 4, and bit 16384
                    // with bit 2 moves to the previous one. Each move re-runs the banner so the
                    // preview map is reloaded for the new levelIndex.
                    if ((pressed & 16384) != 0 && (pressed & 4) != 0 && levelIndex < 4) {
                        levelIndex++;
                        startChoice(levelIndex);
                        behind = true;
                    } else if ((pressed & 16384) != 0 && (pressed & 2) != 0 && levelIndex > 0) {
                        levelIndex--;
                        startChoice(levelIndex);
                        behind = true;
                    } else if ((pressed & 544) != 0) {
                        // Confirm starts the zoom from the picker's preview window to the
                        // get-ready strip; scrollA counts that zoom down from 32.
                        GameScreen.playSound(sndConfirm, 1, 0);
                        scrollA = 32;
                        scrollB = 0;
                        speedA = 0;
                        setState(statePracticeZoom, true);
                    }
                }
                break;
            case stateIntroRelay:
                // One-frame relay: enterState for this scene sets scrollA to 16, and this case
                // queues the level intro.
                setState(stateLevelIntro, true);
                break;
            case stateLevelIntro:
                if (scrollActive != 0) {
                    // Once the intro is closing, scrollOffset shrinks by 10 percent per frame
                    // (320, 288, 259, 233, and so on), and the zoom starts when it reaches 16 or
                    // less.
                    if (scrollOffset > 16) {
                        scrollOffset = (scrollOffset * 90) / 100;
                    } else {
                        scrollA = 32;
                        setState(stateIntroZoom, true);
                    }
                } else if ((pressed & 16416) == 16416) {
                    scrollActive = 1;
                } else {
                    // Bits 16384 and 16 while scrollTarget is 0 slide the page up to 320, and
                    // pressed is cleared so updateMenu does not also act on that input. Bits 16384
                    // and 8 at the first item slide the page back.
                    if ((pressed & 16400) == 16400 && scrollTarget == 0) {
                        pressed = 0;
                        scrollTarget = 320;
                    }
                    if ((pressed & 16392) == 16392 && !canScrollUp()) {
                        scrollTarget = 0;
                    }
                    updateMenu(pressed);
                    // Eases scrollOffset a quarter of the way to scrollTarget each frame, giving
                    // 0, 80, 140, 185 on the way to 320.
                    scrollOffset -= (scrollOffset - scrollTarget) / 4;
                    // A confirm handled inside updateMenu sets transitionTick, which also starts
                    // closing the intro.
                    if (transitionTick != 0) {
                        scrollActive = 1;
                    }
                }
                break;
            case stateLevel:
                updateLevel(pressed);
                break;
            case stateNameEntry:
                // Target that puts the current letter under the centre: each letter is 16 pixels
                // wide, shifted left 8 bits into fixed point.
                int targetScroll = (letterIndex * 16) << 8;
                scrollPos += (targetScroll - scrollPos) / 4;
                // scrollA is the wave phase, stepped by 6 in a 0 to 255 range, and scrollB is the
                // wave height, falling one per frame from 64 to 0. speedA shrinks to 85 percent
                // each frame and lowers the strip by speedA >> 7 pixels, 128 at the start.
                scrollA += 6;
                scrollA &= 255;
                if (scrollB > 0) {
                    scrollB--;
                }
                speedA = (speedA * 170) / 200;
                // Bit 4 steps the counter down and bit 2 steps it up. The counter is not wrapped,
                // because every use of it is taken modulo the alphabet length.
                if (pressed != -1 && (pressed & 16384) != 0) {
                    if ((pressed & 4) != 0) {
                        letterIndex--;
                    }
                    if ((pressed & 2) != 0) {
                        letterIndex++;
                    }
                    if ((pressed & 32) != 0 && playerName.length() < 5) {
                        // Picks the letter that render draws near the centre. render puts letter j
                        // in slot (letterIndex + j) % 26, and slot 5 is the middle one, so the
                        // pick is j = (5 - letterIndex) mod 26, which 52005 - letterIndex keeps
                        // positive. The start value 26005 gives 26000 % 26 = 0, the first letter.
                        int alphaOffset = (52005 - letterIndex) % alphabet.length();
                        playerName = new StringBuffer().append(playerName).append(alphabet.charAt(alphaOffset)).toString();
                    }
                    // Confirm and delete act only once the name has at least one letter; delete
                    // removes the last letter.
                    if (playerName.compareTo("") != 0) {
                        if ((pressed & 256) != 0) {
                            GameScreen.playSound(sndConfirm, 1, 0);
                            setState(stateNameSlide, true);
                        }
                        if ((pressed & 512) != 0) {
                            GameScreen.playSound(sndCancel, 1, 0);
                            playerName = playerName.substring(0, playerName.length() - 1);
                        }
                    }
                }
                break;
            case stateTables:
                frameTick++;
                if (frameTick >= 790) {
                    frameTick -= 790;
                }
                if (pressed != -1 && (pressed & 16384) != 0) {
                    // Bit 2 moves to the previous table and bit 4 to the next, within 0 to
                    // HighScores.rowCount - 1; bit 256 returns to the menu.
                    if ((pressed & 2) != 0 && selectedIndex > 0) {
                        selectedIndex--;
                    }
                    if ((pressed & 4) != 0 && selectedIndex < HighScores.rowCount - 1) {
                        selectedIndex++;
                    }
                    if ((pressed & 256) != 0) {
                        GameScreen.playSound(sndCancel, 1, 0);
                        setState(stateMenu, true);
                    }
                }
                break;
            case stateTitle:
                // frameTick is pinned so the map behind the title stays still. The title waits 50
                // frames before accepting a key, runs a collection at frame 10, and goes to the
                // menu on its own after 200 frames.
                frameTick = 310;
                if (frameCount > 50 && pressed != -1 && (pressed & 16384) != 0) {
                    setState(stateMenu, true);
                }
                if (frameCount == 10) {
                    System.gc();
                }
                if (frameCount > 200) {
                    setState(stateMenu, true);
                }
                break;
            case stateCloseBand:
                // speedA centres the band vertically on screens taller than 128 pixels. scrollB is
                // the band height, shrinking by one per frame from the value that enterState
                // copied out of scrollD.
                speedA = (GameScreen.screenHeight - 128) / 2 - 32;
                scrollB--;
                if (scrollB <= 0) {
                    setState(stateCloseLine, true);
                }
                break;
            case stateCloseLine:
                // The remaining line collapses over 16 frames before the title returns.
                scrollA++;
                if (scrollA >= 16) {
                    setState(stateTitle, true);
                }
                break;
            case statePracticeZoom:
                // Zoom out of the picker: speedA grows by one each frame, so scrollB accelerates
                // the picker labels off screen while scrollA counts down the 32-frame box
                // animation.
                scrollB += speedA;
                speedA++;
                scrollA--;
                if (scrollA <= 0) {
                    setState(stateGetReady, true);
                }
                break;
            case stateGetReady:
                // 16 frames of the strip closing, then play starts; entering this scene already
                // loaded the level assets.
                scrollA--;
                if (scrollA <= 0) {
                    setState(stateLevel, true);
                }
                break;
            case stateOpeningFade:
                // A 32-frame fade, after which the title is set without its entry hook, because
                // entering this scene already loaded the title map and started the theme.
                scrollA++;
                if (scrollA >= 32) {
                    setState(stateTitle, false);
                }
                break;
            case stateIntroZoom:
                // updateMenu(0) keeps the instruction list animating without input while the box
                // shrinks.
                updateMenu(0);
                scrollB += speedA;
                speedA++;
                scrollA--;
                if (scrollA <= 0) {
                    setState(stateGetReady, true);
                }
                break;
            case stateNameSlide:
                // Name entry slides away over 16 frames. scrollD is zeroed so the level banner
                // starts at the strip's normal height.
                scrollA--;
                speedA++;
                scrollB += speedA;
                if (scrollA <= 0) {
                    scrollD = 0;
                    setState(stateLevelBanner, true);
                }
                break;
            case stateLevelBanner:
                // The banner holds for 15 frames before its 32-frame expansion, and render paints
                // nothing for this scene until then.
                if (frameCount >= 15) {
                    scrollA--;
                    if (scrollA <= 0) {
                        setState(stateIntroRelay, true);
                    }
                }
                break;
            case stateNextLevel:
                // Reached only through an immediate change, so enterState has already unloaded the
                // finished level with the old levelIndex; only now is the index advanced. scrollD
                // = 40 starts the banner 40 pixels lower.
                levelIndex++;
                scrollD = 40;
                setState(stateLevelBanner, true);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Queues the banner scene for a level preview. It sets pendingScene directly, so
     * pendingImmediate stays as the last setState call left it. The banner's painter advances
     * subTick and opens the picker after three paints.
     */
    private final void startChoice(int choice) {
        subTick = 0;
        choiceIndex = choice;
        behind = false;
        pendingScene = stateBanner;
    }

    /**
     * Paints the current scene. Most fill and rectangle calls here halve their positions and
     * sizes, and the banner scene queues its successor from inside this method.
     */
    public final void render(Graphics g) {
        switch (sceneState) {
            case stateMenu:
                paintSky(g, 0);
                levelMap.draw(g, 0, -frameTick, 86);
                g.setClip(0, 8, GameScreen.screenWidth / 2, (GameScreen.screenHeight - 26) / 2);
                paintList(g);
                g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                bodyFont.drawText(g, texts[36], GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, true);
                break;
            case stateOptions:
                g.setColor(255, 255, 255);
                paintSky(g, 0);
                levelMap.draw(g, 0, -frameTick, 86);
                paintList(g);
                bodyFont.drawText(g, texts[36], GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, true);
                break;
            case stateHowToPlay:
                g.setColor(255, 255, 255);
                paintSky(g, 0);
                levelMap.draw(g, 0, -frameTick, 86);
                paintList(g);
                break;
            case stateAbout:
                g.setColor(255, 255, 255);
                paintSky(g, 0);
                levelMap.draw(g, 0, -frameTick, 86);
                paintList(g);
                break;
            case statePlayChoice:
                g.setColor(255, 255, 255);
                paintSky(g, 0);
                levelMap.draw(g, 0, -frameTick, 86);
                paintList(g);
                bodyFont.drawText(g, texts[36], GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, true);
                break;
            case statePicker: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                // Preview window: the level map is drawn clipped into a small box, shifted by
                // tileOffsetX and tileOffsetY for levelIndex, with mapX centring a layout 176
                // pixels wide on the actual screen width.
                int startY = -20;
                int endY = 20;
                int mapX = (176 - GameScreen.screenWidth) / 2;
                g.setClip((GameScreen.screenWidth / 2 - 28) / 2, endY / 2, 29, (endY + 40) / 2);
                paintSky(g, -startY);
                levelMap.draw(g, 0, tileOffsetX[levelIndex] - mapX, endY + tileOffsetY[levelIndex]);
                g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                g.setColor(255, 255, 255);
                g.drawRect((GameScreen.screenWidth / 2 - 30) / 2, (endY - 2) / 2, 30, (endY + 43) / 2);
                titleFont.drawText(g, levelNames[levelIndex], GameScreen.screenWidth / 2, 4, true);
                int bounce;
                // Triangle wave from frameCount that rises from 0 to 15 over 16 frames and then
                // falls back; frame 20 gives 15 - 4 = 11. The arrows sway by this amount.
                if ((frameCount & 31) >= 16) {
                    bounce = 15 - (frameCount & 15);
                } else {
                    bounce = frameCount & 15;
                }
                // Arrows appear only where the picker can still move: left above index 0 and right
                // below index 4.
                if (levelIndex > 0) {
                    arrowSprites.draw(g, 0, 24 - bounce, GameScreen.screenHeight - 48);
                }
                if (levelIndex < 4) {
                    arrowSprites.draw(g, 1, GameScreen.screenWidth - 24 - arrowSprites.width + bounce, GameScreen.screenHeight - 48);
                }
                g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                int titleY = 86;
                int infoY = 102;
                titleFont.drawText(g, texts[42], GameScreen.screenWidth / 2, titleY, true);
                // Best entry in the level's table. Names in table 6 carry one extra trailing
                // character, which is cut off for display.
                String highName = levelTable.names[levelIndex][0];
                if (levelIndex == 6) {
                    highName = highName.substring(0, highName.length() - 1);
                }
                // tableFormats picks each table's format. 0 and 4 store 300000 minus the value
                // so smaller times rank higher, and this undoes that before formatting.
                if (HighScores.tableFormats[levelIndex] == 0) {
                    String prefix = new StringBuffer().append(formatTime(300000 - levelTable.scores[levelIndex][0])).append(" - ").append(highName).toString();
                    titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, infoY, true);
                }
                if (HighScores.tableFormats[levelIndex] == 1) {
                    String prefix = new StringBuffer().append(formatDistance(levelTable.scores[levelIndex][0])).append(" - ").append(highName).toString();
                    titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, infoY, true);
                }
                if (HighScores.tableFormats[levelIndex] == 2) {
                    String prefix = new StringBuffer().append(formatDistance(levelTable.scores[levelIndex][0])).append(" - ").append(highName).toString();
                    titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, infoY, true);
                }
                if (HighScores.tableFormats[levelIndex] == 3) {
                    String prefix = new StringBuffer().append(formatInt(levelTable.scores[levelIndex][0])).append(" - ").append(highName).toString();
                    titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, infoY, true);
                }
                if (HighScores.tableFormats[levelIndex] == 4) {
                    String prefix = new StringBuffer().append(formatInt(300000 - levelTable.scores[levelIndex][0])).append(" - ").append(highName).toString();
                    titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, infoY, true);
                }
                g.setColor(255, 255, 255);
                // White footer with texts[29] blinking: it is shown while bit 16 of frameCount is
                // clear, so 16 frames on and 16 off.
                g.fillRect(0, (GameScreen.screenHeight - 12) / 2, GameScreen.screenWidth / 2, (GameScreen.screenHeight - 2) / 2);
                if ((frameCount & 16) == 0) {
                    bodyFont.drawText(g, texts[29], GameScreen.screenWidth / 2, GameScreen.screenHeight - 13, true);
                }
                break;
            }
            case stateLevelIntro: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                // Same window as the picker, but everything above the list moves up by
                // scrollOffset >> 2, so a scrollOffset of 320 lifts it by 80 pixels and leaves the
                // screen to the instruction list.
                int startY = -20;
                int endY = 20;
                int mapX = (176 - GameScreen.screenWidth) / 2;
                g.setClip(5, (endY - (scrollOffset >> 2)) / 2, (GameScreen.screenWidth - 20) / 2, 40);
                paintSky(g, -startY + (scrollOffset >> 2));
                try {
                    levelMap.draw(g, 0, 0 - mapX, endY - (scrollOffset >> 2));
                } catch (Exception e) {
                    // no-op
                }
                g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                g.setColor(255, 255, 255);
                g.drawRect(4, (endY - 2 - (scrollOffset >> 2)) / 2, (GameScreen.screenWidth - 17) / 2, 41);
                titleFont.drawText(g, levelNames[levelIndex], GameScreen.screenWidth / 2, 12 - (scrollOffset >> 2), true);
                g.setClip(0, (104 - (scrollOffset >> 2)) / 2, GameScreen.screenWidth / 2, 500);
                paintList(g);
                int bounce;
                if ((frameCount & 31) >= 16) {
                    bounce = 15 - (frameCount & 15);
                } else {
                    bounce = frameCount & 15;
                }
                // Arrows show whether the selection can move further up or down the list.
                if (canScrollUp()) {
                    arrowSprites.draw(g, 2, GameScreen.screenWidth - arrowSprites.width, GameScreen.screenHeight - 70 - bounce);
                }
                if (canScrollDown()) {
                    arrowSprites.draw(g, 3, GameScreen.screenWidth - arrowSprites.width, GameScreen.screenHeight - 42 + bounce);
                }
                g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                g.setColor(255, 255, 255);
                g.fillRect(0, (GameScreen.screenHeight - 12) / 2, GameScreen.screenWidth / 2, (GameScreen.screenHeight - 2) / 2);
                if ((frameCount & 16) == 0) {
                    bodyFont.drawText(g, texts[29], GameScreen.screenWidth / 2, GameScreen.screenHeight - 12, true);
                }
                break;
            }
            case stateLevel:
                paintLevelScreen(g);
                break;
            case stateNameEntry: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                titleFont.drawText(g, texts[44], GameScreen.screenWidth / 2, 12, true);
                bodyFont.drawText(g, texts[45], GameScreen.screenWidth / 2, 30, true);
                // baseY moves the whole name entry layout up 15 pixels. The arrows bounce on the
                // same triangle wave as the picker's.
                int baseY = -15;
                int bounce;
                if ((frameCount & 31) >= 16) {
                    bounce = 15 - (frameCount & 15);
                } else {
                    bounce = frameCount & 15;
                }
                arrowSprites.draw(g, 2, (GameScreen.screenWidth - arrowSprites.width) / 2, 104 - bounce + baseY);
                arrowSprites.draw(g, 3, (GameScreen.screenWidth - arrowSprites.width) / 2, 52 + bounce + baseY);
                int mapOffsetX = (176 - GameScreen.screenWidth) / 2;
                int alphaCount = alphabet.length();
                // Only letters whose x lies between -8 and the screen width are drawn. Each gets a
                // vertical wave whose phase is spread evenly over the 0 to 255 range, scaled by
                // scrollB, plus the speedA drop.
                for (int j = 0; j < alphaCount; j++) {
                    char[] chars = new char[1];
                    chars[0] = alphabet.charAt(j);
                    String glyph = new String(chars);
                    // Letter j sits at ((letterIndex + j) % 26) * 16 + 3 pixels. With letterIndex
                    // 26005, j = 0 lands at 83 before the screen offset, the middle of a layout
                    // 176 pixels wide.
                    int letterX = 3 + ((scrollPos >> 8) + j * 16) % (alphaCount * 16) - mapOffsetX;
                    if (letterX > -8 && letterX < GameScreen.screenWidth) {
                        int waveOffset = GameScreen.sin(scrollA + j * 256 / alphaCount) * scrollB >> 8;
                        int wavePart = speedA >> 7;
                        titleFont.drawTextAt(g, glyph, letterX, baseY + 80 + waveOffset + wavePart);
                    }
                }
                // baseY is applied three times, so the name sits at y 90.
                titleFont.drawText(g, playerName, GameScreen.screenWidth / 2, 135 + baseY + baseY + baseY, true);
                // The confirm and delete hints appear only when there is a name to confirm or
                // shorten.
                if (playerName.compareTo("") != 0) {
                    titleFont.drawText(g, texts[32], 8, GameScreen.screenHeight - 16, false);
                    titleFont.drawText(g, texts[58], GameScreen.screenWidth - 8 - titleFont.measure(texts[58]), GameScreen.screenHeight - 16, false);
                }
                break;
            }
            case stateTables: {
                paintSky(g, 0);
                levelMap.draw(g, 0, -frameTick, 86);
                // Five rows of the selected table, 16 pixels apart from y 25, each formatted the
                // way its table stores scores.
                int boxY = 2;
                int textYMenu = 25;
                g.setColor(64, 96, 128);
                g.fillRect(7, 5, (GameScreen.screenWidth - 30) / 2, 47);
                g.setColor(255, 255, 255);
                g.drawRect(7, 5, (GameScreen.screenWidth - 30) / 2, 47);
                titleFont.drawText(g, levelNames[selectedIndex], GameScreen.screenWidth / 2, 4, true);
                for (int i = 0; i < 5; i++) {
                    String name = levelTable.names[selectedIndex][i];
                    if (selectedIndex == 6) {
                        name = name.substring(0, name.length() - 1);
                    }
                    if (HighScores.tableFormats[selectedIndex] == 0) {
                        String prefix = new StringBuffer().append(formatTime(300000 - levelTable.scores[selectedIndex][i])).append(" - ").append(name).toString();
                        titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, textYMenu + i * 16, true);
                    }
                    if (HighScores.tableFormats[selectedIndex] == 1) {
                        String prefix = new StringBuffer().append(formatDistance(levelTable.scores[selectedIndex][i])).append(" - ").append(name).toString();
                        titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, textYMenu + i * 16, true);
                    }
                    if (HighScores.tableFormats[selectedIndex] == 2) {
                        String prefix = new StringBuffer().append(formatDistance(levelTable.scores[selectedIndex][i])).append(" - ").append(name).toString();
                        titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, textYMenu + i * 16, true);
                    }
                    if (HighScores.tableFormats[selectedIndex] == 3) {
                        String prefix = new StringBuffer().append(formatInt(levelTable.scores[selectedIndex][i])).append(" - ").append(name).toString();
                        titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, textYMenu + i * 16, true);
                    }
                    if (HighScores.tableFormats[selectedIndex] == 4) {
                        String prefix = new StringBuffer().append(formatInt(300000 - levelTable.scores[selectedIndex][i])).append(" - ").append(name).toString();
                        titleFont.drawText(g, prefix, GameScreen.screenWidth / 2, textYMenu + i * 16, true);
                    }
                }
                int arrowOffset;
                if ((frameCount & 31) >= 16) {
                    arrowOffset = 15 - (frameCount & 15);
                } else {
                    arrowOffset = frameCount & 15;
                }
                if (selectedIndex != 0) {
                    titleFont.drawText(g, "<", 4 + arrowOffset, 104, false);
                }
                // The < and > markers show whether a previous or next table exists.
                if (selectedIndex != HighScores.rowCount - 1) {
                    titleFont.drawText(g, ">", GameScreen.screenWidth - 10 - 4 - arrowOffset, 104, false);
                }
                titleFont.drawText(g, texts[33], 10, GameScreen.screenHeight - 14, false);
                break;
            }
            case stateTitle:
                paintSky(g, 0);
                levelMap.draw(g, 0, -frameTick, 86);
                titleFont.drawText(g, texts[34], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 40, true);
                titleFont.drawText(g, texts[35], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 15, true);
                bodyFont.drawText(g, texts[36], GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, true);
                break;
            case stateCloseBand:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                // The band tints from white as scrollB grows, e.g. scrollB 20 gives (175, 215,
                // 235). Its text spacing goes from 0 at 20 to 64 at 0, so the letters spread apart
                // as the band closes.
                g.setColor(255 - (scrollB << 2), 255 - (scrollB << 1), 255 - scrollB);
                g.fillRect(0, (80 + speedA - (scrollB >> 1)) / 2, GameScreen.screenWidth / 2, scrollB / 2);
                g.setClip(0, (80 + speedA - (scrollB >> 1)) / 2, GameScreen.screenWidth / 2, scrollB / 2);
                bodyFont.letterSpacing = lerp(0, 64, scrollB, 20);
                bodyFont.drawText(g, texts[43], GameScreen.screenWidth / 2, 83 + speedA - 8, true);
                bodyFont.letterSpacing = 2;
                g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                g.setColor(16777215);
                g.drawLine(0, (80 + speedA - (scrollB >> 1)) / 2, GameScreen.screenWidth / 2, (80 + speedA - (scrollB >> 1)) / 2);
                g.drawLine(0, (80 + speedA + (scrollB >> 1)) / 2, GameScreen.screenWidth / 2, (80 + speedA + (scrollB >> 1)) / 2);
                break;
            case stateCloseLine: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                // lineInset grows from 2 at scrollA 0 to half the screen width at 16, shrinking
                // the line toward the centre.
                int lineInset = lerp(GameScreen.screenWidth / 2, 2, scrollA, 16);
                g.setColor(255, 255, 255);
                g.drawLine(lineInset / 2, (80 + speedA - (scrollB >> 1)) / 2, (GameScreen.screenWidth - lineInset) / 2, (80 + speedA - (scrollB >> 1)) / 2);
                break;
            }
            case statePracticeZoom: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                // At scrollA 32 the box matches the picker preview: 58 pixels in from each side, y
                // 18 to 63. At 0 it is the thin strip around screenHeight / 4. The fill goes from
                // black to (128, 192, 255), and the strip text's spacing closes from 64 to 0.
                int left = lerp(58, -8, scrollA, 32);
                int right = lerp(GameScreen.screenWidth - 58, GameScreen.screenWidth + 8, scrollA, 32);
                int top = lerp(18, GameScreen.screenHeight / 4 - 8, scrollA, 32);
                int bottom = lerp(63, GameScreen.screenHeight / 4 + 8, scrollA, 32);
                fillGradient(g, 0, 0, 0, 128, 192, 255, scrollA, 32);
                g.fillRect(left / 2, top / 2, (right - left) / 2, (bottom - top) / 2);
                g.setColor(255, 255, 255);
                g.drawRect(left / 2, top / 2, (right - left) / 2, (bottom - top) / 2);
                g.setClip(left / 2, top / 2, (right - left) / 2, (bottom - top) / 2);
                bodyFont.letterSpacing = lerp(64, 0, scrollA, 32);
                bodyFont.drawText(g, texts[43], GameScreen.screenWidth / 2, GameScreen.screenHeight / 4 - 7, true);
                bodyFont.letterSpacing = 2;
                // As scrollB accelerates, it pushes the picker's name, arrows and best-score lines
                // off screen in different directions.
                titleFont.drawText(g, levelNames[levelIndex], GameScreen.screenWidth / 2, GameScreen.screenHeight - 48 + scrollB, true);
                int bounce;
                if ((frameCount & 31) >= 16) {
                    bounce = 15 - (frameCount & 15);
                } else {
                    bounce = frameCount & 15;
                }
                if (levelIndex > 0) {
                    arrowSprites.draw(g, 0, 24 - bounce - scrollB, GameScreen.screenHeight - 48);
                }
                if (levelIndex < 5) {
                    arrowSprites.draw(g, 1, GameScreen.screenWidth - 24 - arrowSprites.width + bounce + scrollB, GameScreen.screenHeight - 48);
                }
                g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                titleFont.drawText(g, texts[42], GameScreen.screenWidth / 2 - scrollB, 90, true);
                // The best entry is shown as the picker shows it: the practice levels' tables hold
                // plain numbers, those of 0 and 1 stored as 300000 minus the value.
                int best = levelTable.scores[levelIndex][0];
                titleFont.drawText(g, formatInt(HighScores.tableFormats[levelIndex] == 4 ? 300000 - best : best), GameScreen.screenWidth / 2 + scrollB, 108, true);
                titleFont.drawText(g, new StringBuffer().append(texts[40]).append(levelTable.names[levelIndex][0]).toString(), GameScreen.screenWidth / 2, 124 + scrollB, true);
                g.setColor(255, 255, 255);
                g.fillRect(0, (GameScreen.screenHeight - 12 + scrollB) / 2, GameScreen.screenWidth / 2, (GameScreen.screenHeight - 2) / 2);
                break;
            }
            case stateGetReady: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                // Over 16 frames the strip collapses from the full width at scrollA 16 to a point
                // at the centre at scrollA 0, fading from (128, 192, 255) to black. scrollD,
                // zeroed on entry, is its vertical offset.
                int left = lerp(-1, GameScreen.screenWidth / 2, scrollA, 16);
                int right = lerp(GameScreen.screenWidth + 1, GameScreen.screenWidth / 2, scrollA, 16);
                int top = lerp(GameScreen.screenHeight / 4 - 8, GameScreen.screenHeight / 4, scrollA, 16);
                int bottom = lerp(GameScreen.screenHeight / 4 + 8, GameScreen.screenHeight / 4, scrollA, 16);
                fillGradient(g, 128, 192, 255, 0, 0, 0, scrollA, 16);
                g.fillRect(left / 2, (top + scrollD) / 2, (right - left) / 2, (bottom - top) / 2);
                g.setColor(255, 255, 255);
                g.drawRect(left / 2, (top + scrollD) / 2, (right - left) / 2, (bottom - top) / 2);
                g.setClip(left / 2, (top + scrollD) / 2, (right - left) / 2, (bottom - top) / 2);
                bodyFont.letterSpacing = lerp(0, 64, scrollA, 16);
                bodyFont.drawText(g, texts[43], GameScreen.screenWidth / 2, GameScreen.screenHeight / 4 - 8 + scrollD, true);
                bodyFont.letterSpacing = 2;
                break;
            }
            case stateOpeningFade:
                // White at scrollA 0 and black at 32, so the screen fades from white to black as
                // step counts up.
                fillGradient(g, 0, 0, 0, 255, 255, 255, scrollA, 32);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                break;
            case stateBanner:
                // Strip with texts[43] across the middle of the screen. This scene has no logic in
                // step: each paint advances subTick, and from the third paint on it loads the map
                // for levelIndex and queues the picker without the picker's entry hook, since the
                // map is already loaded.
                g.setColor(128, 192, 255);
                g.fillRect(-1, (GameScreen.screenHeight / 2 - 8 - 6) / 2, (GameScreen.screenWidth + 2) / 2, 8);
                g.setColor(255, 255, 255);
                g.drawRect(-1, (GameScreen.screenHeight / 2 - 8 - 6) / 2, (GameScreen.screenWidth + 2) / 2, 8);
                g.setClip(-2, GameScreen.screenHeight / 2 - 8 - 6, GameScreen.screenWidth + 2, 16);
                bodyFont.drawText(g, texts[43], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 6 - 6, true);
                subTick++;
                if (subTick >= 3) {
                    switch (choiceIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            loadLevelMap();
                            resetFrameClock();
                            setState(statePicker, false);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case stateIntroZoom: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                // Reverse of the level banner. At scrollA 32 the box matches the intro panel (8 to
                // screenWidth - 17, y 18 to 103), and at 0 it is the strip. The list keeps drawing
                // below, and scrollB pushes its arrows away.
                int left = lerp(8, -8, scrollA, 32);
                int right = lerp(GameScreen.screenWidth - 17, GameScreen.screenWidth + 8, scrollA, 32);
                int top = lerp(18, GameScreen.screenHeight / 4 - 8, scrollA, 32);
                int bottom = lerp(103, GameScreen.screenHeight / 4 + 8, scrollA, 32);
                fillGradient(g, 0, 0, 0, 128, 192, 255, scrollA, 32);
                g.fillRect(left / 2, top / 2, (right - left) / 2, (bottom - top) / 2);
                g.setColor(255, 255, 255);
                g.drawRect(left / 2, top / 2, (right - left) / 2, (bottom - top) / 2);
                g.setClip(left / 2, top / 2, (right - left) / 2, (bottom - top) / 2);
                bodyFont.letterSpacing = lerp(64, 0, scrollA, 32);
                bodyFont.drawText(g, texts[43], GameScreen.screenWidth / 2, GameScreen.screenHeight / 4 - 7, true);
                bodyFont.letterSpacing = 2;
                g.setClip(0, 62, GameScreen.screenWidth / 2, (GameScreen.screenHeight - 124 - 16) / 2);
                paintList(g);
                if (canScrollUp()) {
                    arrowSprites.draw(g, 2, GameScreen.screenWidth - arrowSprites.width, GameScreen.screenHeight - 70 - scrollB);
                }
                if (canScrollDown()) {
                    arrowSprites.draw(g, 3, GameScreen.screenWidth - arrowSprites.width, GameScreen.screenHeight - 42 + scrollB);
                }
                g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                g.setColor(255, 255, 255);
                g.fillRect(0, (GameScreen.screenHeight - 12 + (16 - scrollA / 2)) / 2, GameScreen.screenWidth / 2, (GameScreen.screenHeight - 2) / 2);
                break;
            }
            case stateNameSlide: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                // The name entry parts slide off by scrollB while the strip opens from a line at
                // screenHeight / 4 to 16 pixels tall and its text spacing closes from 64 to 0.
                titleFont.drawText(g, texts[44], GameScreen.screenWidth / 2, 12 - scrollB, true);
                bodyFont.drawText(g, texts[45], GameScreen.screenWidth / 2, 30 - scrollB, true);
                int bounce;
                if ((frameCount & 31) >= 16) {
                    bounce = 15 - (frameCount & 15);
                } else {
                    bounce = frameCount & 15;
                }
                arrowSprites.draw(g, 2, (GameScreen.screenWidth - arrowSprites.width) / 2 - scrollB, 104 - bounce + (16 - scrollA));
                arrowSprites.draw(g, 3, (GameScreen.screenWidth - arrowSprites.width) / 2 + scrollB, 52 + bounce - (16 - scrollA));
                int left = -8;
                int right = GameScreen.screenWidth + 8;
                int top = lerp(GameScreen.screenHeight / 4, GameScreen.screenHeight / 4 - 8, scrollA, 16);
                int bottom = lerp(GameScreen.screenHeight / 4, GameScreen.screenHeight / 4 + 8, scrollA, 16);
                fillGradient(g, 0, 0, 0, 128, 192, 255, scrollA, 16);
                g.fillRect(left, top, right - left, bottom - top);
                g.setColor(255, 255, 255);
                g.drawRect(left, top, right - left, bottom - top);
                g.setClip(left, top, right - left, bottom - top);
                bodyFont.letterSpacing = lerp(64, 0, scrollA, 16);
                bodyFont.drawText(g, texts[43], GameScreen.screenWidth / 2, GameScreen.screenHeight / 4 - 8, true);
                bodyFont.letterSpacing = 2;
                g.setClip(0, bottom, GameScreen.screenWidth, GameScreen.screenHeight - bottom);
                int totalWidth = alphabet.length();
                for (int k = 0; k < totalWidth; k++) {
                    char[] chars = new char[1];
                    chars[0] = alphabet.charAt(k);
                    String s = new String(chars);
                    int phaseX = 3 + ((scrollPos >> 8) + k * 16) % (totalWidth * 16);
                    int waveOffset = GameScreen.sin(scrollA + k * 256 / totalWidth) * scrollB / 3 >> 8;
                    titleFont.drawTextAt(g, s, phaseX - scrollB, 80 + waveOffset - scrollB);
                }
                bodyFont.drawText(g, playerName, GameScreen.screenWidth / 2, 130 + scrollB, true);
                g.fillRect(0, GameScreen.screenHeight - 12 + (16 - scrollA), GameScreen.screenWidth, GameScreen.screenHeight - 2);
                break;
            }
            case stateLevelBanner:
                if (frameCount >= 15) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                    // After 15 frames, the strip at screenHeight / 4, lowered by scrollD (40 when
                    // moving on from a level), widens into the intro panel. At scrollA 32 it is
                    // the strip; at 0 it is the box from 8 to screenWidth - 8, y 18 to 103.
                    int left = lerp(-8, 8, scrollA, 32);
                    int right = lerp(GameScreen.screenWidth + 8, GameScreen.screenWidth - 8, scrollA, 32);
                    int top = lerp(GameScreen.screenHeight / 4 - 8 + scrollD, 18, scrollA, 32);
                    int bottom = lerp(GameScreen.screenHeight / 4 + 8 + scrollD, 103, scrollA, 32);
                    fillGradient(g, 128, 192, 255, 0, 0, 0, scrollA, 32);
                    g.fillRect(left / 2, top / 2, (right - left) / 2, (bottom - top) / 2);
                    g.setColor(255, 255, 255);
                    g.drawRect(left / 2, top / 2, (right - left) / 2, (bottom - top) / 2);
                    g.setClip(left / 2, top / 2, (right - left) / 2, (bottom - top) / 2);
                    bodyFont.letterSpacing = lerp(0, 64, scrollA, 32);
                    bodyFont.drawText(g, texts[43], GameScreen.screenWidth / 2, GameScreen.screenHeight / 4 - 8 + scrollD, true);
                    bodyFont.letterSpacing = 2;
                }
                break;
            default:
                break;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 64, 128, 1);
    }

    /**
     * Queues a scene change for the next step instead of switching now, so the current step and
     * render finish with the old scene's assets still in place.
     */
    private void setState(int state, boolean immediate) {
        behind = false;
        pendingScene = state;
        pendingImmediate = immediate;
    }

    /**
     * Runs a queued immediate change: frees what the outgoing scene loaded, clears the intro
     * scroll fields, switches sceneState and sets up the incoming scene.
     */
    private void enterState(int state) {
        switch (sceneState) {
            case stateLevelIntro:
                // The intro and the practice zoom are left for scenes that draw neither the map
                // nor the sky image, so both are released here; loadLevelAssets builds the sky
                // image again.
                releaseBackground();
                levelMap = null;
                break;
            case stateLevel:
                // Must run while levelIndex still names the level being left, because
                // unloadLevelAssets chooses which arrays to free by it.
                unloadLevelAssets();
                break;
            case statePracticeZoom:
                releaseBackground();
                levelMap = null;
                break;
            default:
                break;
        }
        // Cleared on every change so that paintList and the level intro start unscrolled.
        scrollOffset = 0;
        scrollTarget = 0;
        scrollActive = 0;
        sceneState = state;
        switch (sceneState) {
            case stateMenu:
                // Arrow sprites are loaded on each menu entry and are still in place for the
                // picker, intro and name entry scenes that follow.
                arrowSprites = SpriteSet.create("/arrows.bin", 0, null);
                initMenu(titleFont, 0, 16, GameScreen.screenWidth, GameScreen.screenHeight - 48, 35071, 8956671, menuItems, true, 1);
                break;
            case stateOptions:
                initMenu(titleFont, 0, 16, GameScreen.screenWidth, GameScreen.screenHeight - 48, 35071, 8956671, confirmItems, true, 1);
                if (GameScreen.soundOn) {
                    // initMenu keeps a reference to confirmItems, so setting the label after it
                    // still changes what paintList shows.
                    confirmItems[0] = texts[7];
                } else {
                    confirmItems[0] = texts[8];
                }
                break;
            case stateHowToPlay:
                initMenu(titleFont, 0, 16, GameScreen.screenWidth, GameScreen.screenHeight - 48, 35071, 8956671, titleFont.wrap(texts[21], GameScreen.screenWidth), false, 4);
                // initMenu has just set selectedItem to 0; setting it here starts the text page at
                // item 3.
                selectedItem = 3;
                break;
            case stateAbout:
                initMenu(titleFont, 0, 16, GameScreen.screenWidth, GameScreen.screenHeight - 48, 35071, 8956671, titleFont.wrap(texts[20], GameScreen.screenWidth), false, 4);
                selectedItem = 3;
                break;
            case statePlayChoice:
                initMenu(titleFont, 0, 16, GameScreen.screenWidth, GameScreen.screenHeight - 48, 35071, 8956671, choiceItems, true, 1);
                break;
            case statePicker:
                loadLevelMap();
                resetFrameClock();
                break;
            case stateIntroRelay:
                scrollA = 16;
                break;
            case stateLevel:
                pausedFlag = false;
                frameCount = 0;
                break;
            case stateNameEntry:
                scrollA = 0;
                scrollB = 64;
                speedA = 16384;
                scrollPos = 0;
                // Starting far from zero keeps letterIndex * 16 and 52005 - letterIndex positive
                // through about 26000 moves either way. scrollPos is set straight to its target so
                // the strip does not ease in sideways.
                letterIndex = 26005;
                scrollPos = letterIndex * 16 << 8;
                break;
            case stateTables:
                selectedIndex = 0;
                break;
            case stateTitle:
                // Same setup as the opening fade, so either way in leaves the title map, the sky
                // image and the theme ready.
                frameTick = 310;
                levelIndex = 0;
                frameCount = 0;
                levelMap = SpriteSet.create("/titel_map.bin", 0, null);
                buildBackground();
                resetFrameClock();
                GameScreen.playSound(sndTitleTheme, 1, 0);
                break;
            case stateCloseBand:
                // The band closes from wherever the caller left it. Setting this scene again only
                // re-queues it; the queued change then runs this hook a second time.
                scrollB = scrollD;
                setState(stateCloseBand, true);
                break;
            case stateCloseLine:
                scrollA = 0;
                break;
            case stateGetReady:
                // scrollA 16 drives the get-ready collapse. loadLevelAssets zeroes frameCount and
                // sets sceneId to 9, so the level's first update runs its reset phase.
                scrollA = 16;
                scrollD = 0;
                loadLevelAssets();
                resetFrameClock();
                break;
            case stateOpeningFade:
                frameTick = 310;
                levelIndex = 0;
                frameCount = 0;
                levelMap = SpriteSet.create("/titel_map.bin", 0, null);
                buildBackground();
                resetFrameClock();
                GameScreen.playSound(sndTitleTheme, 1, 0);
                break;
            case stateIntroZoom:
                scrollA = 32;
                break;
            case stateNameSlide:
                scrollA = 16;
                break;
            case stateLevelBanner: {
                frameCount = 0;
                scrollA = 32;
                // Loads the preview map for the new level, then builds the scrolling instruction
                // list from texts[23 + levelIndex], 16 pixels in from each side and starting 140
                // pixels down.
                loadLevelMap();
                int panelOffset = 20;
                switch (levelIndex) {
                    case 0:
                        initMenu(bodyFont, 16, 120 + panelOffset, GameScreen.screenWidth - 32, GameScreen.screenHeight - 48 - 120, 35071, 8956671,
                                bodyFont.wrap(texts[23], GameScreen.screenWidth - 32), false, 4);
                        break;
                    case 1:
                        initMenu(bodyFont, 16, 120 + panelOffset, GameScreen.screenWidth - 32, GameScreen.screenHeight - 48 - 120, 35071, 8956671,
                                bodyFont.wrap(texts[24], GameScreen.screenWidth - 32), false, 4);
                        break;
                    case 2:
                        initMenu(bodyFont, 16, 120 + panelOffset, GameScreen.screenWidth - 32, GameScreen.screenHeight - 48 - 120, 35071, 8956671,
                                bodyFont.wrap(texts[25], GameScreen.screenWidth - 32), false, 4);
                        break;
                    case 3:
                        initMenu(bodyFont, 16, 120 + panelOffset, GameScreen.screenWidth - 32, GameScreen.screenHeight - 48 - 120, 35071, 8956671,
                                bodyFont.wrap(texts[26], GameScreen.screenWidth - 32), false, 4);
                        break;
                    case 4:
                        initMenu(bodyFont, 16, 120 + panelOffset, GameScreen.screenWidth - 32, GameScreen.screenHeight - 48 - 120, 35071, 8956671,
                                bodyFont.wrap(texts[27], GameScreen.screenWidth - 32), false, 4);
                        break;
                    case 5:
                        initMenu(bodyFont, 16, 120 + panelOffset, GameScreen.screenWidth - 32, GameScreen.screenHeight - 48 - 120, 35071, 8956671,
                                bodyFont.wrap(texts[28], GameScreen.screenWidth - 32), false, 4);
                        break;
                    default:
                        break;
                }
                resetFrameClock();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the preview map for levelIndex 0 to 5; any other index keeps the current map. The sky
     * image is rebuilt either way, because its tiles also depend on levelIndex.
     */
    private void loadLevelMap() {
        switch (levelIndex) {
            case 0:
                levelMap = SpriteSet.create("/sli_map.bin", 0, null);
                break;
            case 1:
                levelMap = SpriteSet.create("/cri_map.bin", 0, null);
                break;
            case 2:
                levelMap = SpriteSet.create("/ppi_map.bin", 0, null);
                break;
            case 3:
                levelMap = SpriteSet.create("/ssi_map.bin", 0, null);
                break;
            case 4:
                levelMap = SpriteSet.create("/msi_map.bin", 0, null);
                break;
            case 5:
                levelMap = SpriteSet.create("/gei_map.bin", 0, null);
                break;
            default:
                break;
        }
        buildBackground();
    }

    /**
     * Sets a colour t/total of the way from the second colour to the first: t == total gives (r1,
     * g1, b1) and t == 0 gives (r2, g2, b2). Black to white with t 8 of 32 gives (0 * 8 + 255 *
     * 24) / 32 = 191 per channel.
     */
    private void fillGradient(Graphics g, int r1, int g1, int b1, int r2, int g2, int b2, int t, int total) {
        int invT = total - t;
        int r = (r1 * t + r2 * invT) / total;
        int gg = (g1 * t + g2 * invT) / total;
        int b = (b1 * t + b2 * invT) / total;
        g.setColor(r, gg, b);
    }

    /**
     * Same weighting as fillGradient: returns start when t equals total and end when t is 0.
     * lerp(0, 64, 5, 20) = 960 / 20 = 48. Integer division truncates, and total must not be 0.
     */
    private int lerp(int start, int end, int t, int total) {
        return (start * t + end * (total - t)) / total;
    }

    /**
     * Sets up the shared list. Items are stacked 18 pixels apart from y and centred in the given
     * width, and each starts 800 + 300 * i pixels to the right, so the list slides in with later
     * items trailing. With highlight true one key moves one item; with false the list is a text
     * page that moves pageSize items.
     */
    public final void initMenu(BitmapFont font, int x, int y, int width, int height, int textColor, int bgColor, String[] items, boolean highlight, int pageSize) {
        itemFont = font;
        itemTextColor = textColor;
        itemBgColor = bgColor;
        this.pageSize = pageSize;
        scrollEnabled = true;
        viewHeight = height;
        itemCenterX = new int[items.length];
        itemY = new int[items.length];
        itemPhase = new int[items.length];
        itemLabels = items;
        int currentY = y;
        for (int i = 0; i < items.length; i++) {
            itemCenterX[i] = x + width / 2;
            itemY[i] = currentY;
            itemPhase[i] = 800 + i * 300;
            currentY += 18;
        }
        transitionTick = 0;
        selectedItem = 0;
        flashIndex = 0;
        scrollPixels = 0;
        highlightEnabled = highlight;
    }

    /**
     * Draws every item shifted by its slide phase, with the highlight bar behind the selected
     * item. Text is skipped when it falls outside -16 to screenHeight after the list scroll and
     * the intro's scrollOffset >> 2.
     */
    public final void paintList(Graphics g) {
        for (int i = 0; i < itemLabels.length; i++) {
            int drawY = itemY[i] + 2 - scrollPixels;
            if (highlightEnabled && i == selectedItem) {
                g.setColor(flashColors[flashIndex]);
                g.fillRect(0, drawY / 2, GameScreen.screenWidth / 2, 7);
            }
            drawY += 2;
            int adjustedY = drawY - (scrollOffset >> 2);
            if (adjustedY > -16 && adjustedY < GameScreen.screenHeight) {
                itemFont.drawText(g, itemLabels[i], itemCenterX[i] + itemPhase[i], adjustedY, true);
            }
        }
    }

    /**
     * True while the selection is above the last item.
     */
    public final boolean canScrollDown() {
        return selectedItem < itemLabels.length - 1;
    }

    /**
     * True while the selection is past item 0; the -2 left by back counts as false.
     */
    public final boolean canScrollUp() {
        return selectedItem > 0;
    }

    /**
     * Advances the list by one frame. While transitionTick is 0 the list is idle: items slide in,
     * keys move the selection, and confirm or back starts the exit. Once the exit has started, the
     * unselected items slide away and the result is returned 50 calls later, and again on every
     * call after that.
     */
    public final int updateMenu(int keys) {
        if (transitionTick == 0) {
            flashIndex++;
            flashIndex &= 31;
            for (int i = 0; i < itemLabels.length; i++) {
                // Each item moves a sixth of its remaining offset per frame, at least one pixel,
                // so it lands exactly on 0: 800, 667, 556 and so on.
                int speed = itemPhase[i] / 6;
                if (speed == 0 && itemPhase[i] > 0) {
                    speed = 1;
                }
                if (speed == 0 && itemPhase[i] < 0) {
                    speed = -1;
                }
                itemPhase[i] -= speed;
            }
            if (keys != -1 && (keys & 16384) != 0) {
                // Bit 8 moves up and bit 16 down, by one item in highlight mode or by pageSize on
                // text pages, clamped to the ends of the list.
                if ((keys & 8) != 0) {
                    flashIndex = 0;
                    if (highlightEnabled) {
                        selectedItem--;
                    } else {
                        selectedItem -= pageSize;
                    }
                    if (selectedItem < 0) {
                        selectedItem = 0;
                    }
                }
                if ((keys & 16) != 0) {
                    flashIndex = 0;
                    if (highlightEnabled) {
                        selectedItem++;
                    } else {
                        selectedItem += pageSize;
                    }
                    if (selectedItem > itemLabels.length - 1) {
                        selectedItem = itemLabels.length - 1;
                    }
                }
                // Bit 512 or bit 32 confirms: highlight lists return the selected index, while
                // text pages return -2 in the same way as back on bit 256.
                if ((keys & 544) != 0) {
                    transitionTick = 1;
                    if (!highlightEnabled) {
                        selectedItem = -2;
                    }
                }
                if ((keys & 256) != 0) {
                    transitionTick = 1;
                    selectedItem = -2;
                }
            }
            if (scrollEnabled && transitionTick == 0) {
                // The list scroll eases 1/16 of the way toward centring the selection
                // (selectedItem * 18 - viewHeight / 2) and never goes below 0.
                scrollPixels += ((selectedItem * 18 - viewHeight / 2) - scrollPixels) / 16;
                if (scrollPixels < 0) {
                    scrollPixels = 0;
                    return -1;
                }
            }
            return -1;
        }
        flashIndex = 0;
        // Exit animation: items other than the chosen one speed away to the left. From 0 an item
        // starts at -4 - 2 * i and then grows by about a sixth per frame; item 1 goes 0, -6, -7,
        // -8.
        for (int i = 0; i < itemLabels.length; i++) {
            if (i != selectedItem) {
                int speed = itemPhase[i] / 6;
                if (speed == 0) {
                    speed = -4 - i * 2;
                }
                itemPhase[i] += speed;
            }
        }
        transitionTick++;
        // transitionTick is 1 after the confirming call, so the result comes out on the 50th call
        // after it.
        if (transitionTick > 50) {
            return selectedItem;
        }
        return -1;
    }

    /**
     * Allocates the 38-slot pose cache once, then loads the poses each level uses. Levels 0 and 4
     * share the grabbing poses and levels 3 and 5 share the jumping poses.
     */
    private void loadGuySprites(int level) {
        if (guySprites == null) {
            guySprites = new SpriteSet[38];
        }
        // The shadow and palette are reloaded for each level; the palette must be in place before
        // loadPoseSprites builds sprites with it.
        shadowSprite = SpriteSet.create("/playershadow.bin", 0, null);
        guyPalette = GameScreen.readResource("/guy.pal");
        switch (level) {
            case 0:
                loadPoseSprites(grabPoses);
                break;
            case 1:
                loadPoseSprites(chickenPoses);
                break;
            case 2:
                loadPoseSprites(planePoses);
                break;
            case 3:
                loadPoseSprites(jumpPoses);
                break;
            case 4:
                loadPoseSprites(grabPoses);
                break;
            case 5:
                loadPoseSprites(jumpPoses);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the pose and gives a placeholder position; the level's reset case, which runs after
     * this in the same update, sets the real start position.
     */
    private void resetAnim(int level) {
        animIndex = 0;
        animPose = 0;
        animX = 10;
        animY = 10;
    }

    /**
     * Drops every pose and the cache array itself, so loadGuySprites allocates a new cache next
     * time.
     */
    private void unloadGuySprites() {
        for (int i = 1; i < 38; i++) {
            guySprites[i] = null;
        }
        guySprites = null;
        shadowSprite = null;
        guyPalette = null;
    }

    /**
     * One forward pass over slots 1 to 37, with j pointing at the next wanted id: a slot equal to
     * poseIds[j] is kept or loaded, and any other slot is freed. Shared poses already loaded are
     * not read again. After the last id j returns to 0, and since poseIds[0] is the smallest id,
     * no later slot matches.
     */
    private void loadPoseSprites(byte[] poseIds) {
        int j = 0;
        System.gc();
        for (int i = 1; i < 38; i++) {
            if (poseIds[j] == i) {
                if (guySprites[i] == null) {
                    // Resource name from the slot number: slot 5 reads /guy0004.bin and slot 12
                    // reads /guy0011.bin, with an extra 0 padding ids below 10.
                    guySprites[i] = new SpriteSet("/guy00" + (i < 11 ? "0" : "") + (i - 1) + ".bin", 0, guyPalette, null);
                }
                j++;
                if (j >= poseIds.length) {
                    j = 0;
                }
            } else {
                guySprites[i] = null;
            }
        }
        System.gc();
    }

    private final void setAnimPose(int pose) {
        animPose = pose;
    }

    private final void setAnimFrame(int index) {
        animIndex = index;
    }

    /**
     * Draws the player as several sprites layered around the 8.8 position, converted to screen
     * pixels against the camera. The pose picks the parts. Animated poses use frame = animIndex %
     * 6 and bob their parts by frameNudge, offset by one and three frames so the parts move out of
     * step.
     */
    private final void paintGuy(Graphics g) {
        int[] frameNudge = new int[] {-1, 0, 1, 1, 0, -1};
        int screenX = animX - cameraX >> 8;
        int screenY = animY - cameraY >> 8;
        if (hasGround == 1) {
            shadowSprite.draw(g, 0, screenX + 16, groundY - (cameraY >> 8));
        }
        int frame;
        switch (animPose) {
            case 0:
                guySprites[25].draw(g, 0, screenX + 9, screenY);
                guySprites[23].draw(g, 0, screenX, screenY);
                guySprites[10].draw(g, 0, screenX, screenY - 6);
                guySprites[29].draw(g, 0, screenX - 7, screenY + 2);
                break;
            case 1:
                frame = animIndex % 6;
                guySprites[26].draw(g, 0, screenX + 14, screenY - 1 + frameNudge[frame]);
                guySprites[4 + frame].draw(g, 0, screenX, screenY);
                guySprites[10].draw(g, 0, screenX + 3, screenY - 4 + frameNudge[(frame + 1) % 6]);
                guySprites[29].draw(g, 0, screenX - 3, screenY + 5 + frameNudge[(frame + 3) % 6]);
                break;
            case 2:
                frame = animIndex % 6;
                guySprites[27].draw(g, 0, screenX + 17, screenY + frameNudge[frame]);
                guySprites[4 + frame].draw(g, 0, screenX, screenY);
                guySprites[10].draw(g, 0, screenX + 3, screenY - 4 + frameNudge[(frame + 1) % 6]);
                guySprites[29].draw(g, 0, screenX - 3, screenY + 5 + frameNudge[(frame + 3) % 6]);
                break;
            case 3:
                frame = animIndex % 6;
                guySprites[28].draw(g, 0, screenX + 16, screenY + 2 + frameNudge[frame]);
                guySprites[4 + frame].draw(g, 0, screenX, screenY);
                guySprites[10].draw(g, 0, screenX + 3, screenY - 4 + frameNudge[(frame + 1) % 6]);
                guySprites[29].draw(g, 0, screenX - 3, screenY + 5 + frameNudge[(frame + 3) % 6]);
                break;
            case 4:
                guySprites[23].draw(g, 0, screenX, screenY);
                guySprites[24].draw(g, 0, screenX, screenY);
                guySprites[10].draw(g, 0, screenX, screenY - 6);
                break;
            case 5:
                frame = animIndex % 6;
                guySprites[4 + frame].draw(g, 0, screenX, screenY);
                if (frame < 3) {
                    guySprites[12].draw(g, 0, screenX + 3, screenY - 4 + frameNudge[(frame + 1) % 6]);
                } else {
                    guySprites[10].draw(g, 0, screenX + 3, screenY - 4 + frameNudge[(frame + 1) % 6]);
                }
                // This part plays slots 31, 32, 33, 34, 33, 32 over frames 0 to 5, swinging
                // forward and back.
                if (frame < 3) {
                    guySprites[31 + frame].draw(g, 0, screenX, screenY + 2);
                } else {
                    guySprites[31 + (6 - frame)].draw(g, 0, screenX, screenY + 2);
                }
                break;
            case 6:
                frame = animIndex % 6;
                guySprites[4 + frame].draw(g, 0, screenX, screenY);
                if (frame < 3) {
                    guySprites[12].draw(g, 0, screenX + 3, screenY - 4 + frameNudge[(frame + 1) % 6]);
                } else {
                    guySprites[10].draw(g, 0, screenX + 3, screenY - 4 + frameNudge[(frame + 1) % 6]);
                }
                guySprites[36].draw(g, 0, screenX, screenY + 2);
                break;
            case 7:
                guySprites[20].draw(g, 0, screenX, screenY);
                break;
            case 8:
                guySprites[18].draw(g, 0, screenX, screenY + 3);
                break;
            case 9:
                guySprites[18].draw(g, 0, screenX, screenY + 3);
                break;
            case 10:
                guySprites[23].draw(g, 0, screenX, screenY);
                guySprites[25].draw(g, 0, screenX + 10, screenY);
                guySprites[10].draw(g, 0, screenX, screenY - 6);
                guySprites[21].draw(g, 0, screenX - 12, screenY - 5);
                break;
            case 11:
                frame = animIndex % 6;
                guySprites[4 + frame].draw(g, 0, screenX, screenY);
                guySprites[25].draw(g, 0, screenX + 13, screenY + 2);
                guySprites[10].draw(g, 0, screenX + 3, screenY - 5 + frameNudge[(frame + 1) % 6]);
                guySprites[21].draw(g, 0, screenX - 8, screenY - 3);
                break;
            case 12:
                guySprites[22].draw(g, 0, screenX + 13, screenY + 2);
                break;
            case 13:
                guySprites[23].draw(g, 0, screenX, screenY);
                guySprites[25].draw(g, 0, screenX + 10, screenY);
                guySprites[11].draw(g, 0, screenX - 1, screenY - 5);
                guySprites[21].draw(g, 0, screenX - 12, screenY - 5);
                break;
            case 14:
                guySprites[23].draw(g, 0, screenX, screenY);
                guySprites[24].draw(g, 0, screenX, screenY);
                guySprites[11].draw(g, 0, screenX - 1, screenY - 5);
                break;
            case 15:
                guySprites[23].draw(g, 0, screenX + 1, screenY + 10);
                guySprites[30].draw(g, 0, screenX - 2, screenY + 2);
                break;
            case 16:
            case 21:
                guySprites[23].draw(g, 0, screenX, screenY);
                guySprites[24].draw(g, 0, screenX, screenY);
                guySprites[10].draw(g, 0, screenX, screenY - 6);
                break;
            case 17:
            case 22:
                frame = animIndex % 6;
                guySprites[4 + frame].draw(g, 0, screenX, screenY);
                guySprites[10].draw(g, 0, screenX + 3, screenY - 4 + frameNudge[(frame + 1) % 6]);
                if (frame < 3) {
                    guySprites[31 + frame].draw(g, 0, screenX, screenY + 2);
                } else {
                    guySprites[31 + (6 - frame)].draw(g, 0, screenX, screenY + 2);
                }
                break;
            case 18:
            case 23:
                // Exact animIndex values choose the frame for these poses; index 3 and any value
                // above 4 draw nothing.
                switch (animIndex) {
                    case 0:
                        guySprites[1].draw(g, 0, screenX - 1, screenY + 5);
                        guySprites[30].draw(g, 0, screenX, screenY);
                        break;
                    case 1:
                        guySprites[2].draw(g, 0, screenX, screenY);
                        break;
                    case 2:
                        guySprites[3].draw(g, 0, screenX, screenY);
                        break;
                    case 4:
                        guySprites[37].draw(g, 0, screenX, screenY);
                        break;
                    default:
                        break;
                }
                break;
            case 19:
            case 24:
                guySprites[23].draw(g, 0, screenX, screenY);
                guySprites[24].draw(g, 0, screenX, screenY);
                guySprites[11].draw(g, 0, screenX - 1, screenY - 5);
                break;
            case 20:
                guySprites[23].draw(g, 0, screenX + 1, screenY + 10);
                guySprites[30].draw(g, 0, screenX - 2, screenY + 2);
                break;
            case 25:
                frame = animIndex % 6;
                guySprites[4 + frame].draw(g, 0, screenX, screenY);
                guySprites[30].draw(g, 0, screenX + 0, screenY - 4);
                break;
            case 26:
                guySprites[23].draw(g, 0, screenX + 1, screenY + 10);
                guySprites[30].draw(g, 0, screenX - 2, screenY + 2);
                guySprites[13].draw(g, 0, screenX + 0, screenY + 0);
                break;
            case 27:
                guySprites[23].draw(g, 0, screenX, screenY);
                guySprites[10].draw(g, 0, screenX, screenY - 6);
                // flashTimer >> 2 lowers this part for a few frames after a catch; 9 gives 2
                // pixels.
                guySprites[35].draw(g, 0, screenX + 5, screenY + (flashTimer >> 2));
                break;
            case 28:
                frame = animIndex % 6;
                guySprites[4 + frame].draw(g, 0, screenX, screenY);
                guySprites[10].draw(g, 0, screenX + 3, screenY - 4 + frameNudge[(frame + 1) % 6]);
                guySprites[35].draw(g, 0, screenX + 8, screenY + 2 + frameNudge[(frame + 3) % 6] + (flashTimer >> 2));
                break;
            case 29:
                guySprites[23].draw(g, 0, screenX + 1, screenY + 10);
                guySprites[30].draw(g, 0, screenX - 2, screenY + 2);
                break;
            case 30:
                guySprites[23].draw(g, 0, screenX, screenY);
                guySprites[24].draw(g, 0, screenX, screenY);
                guySprites[11].draw(g, 0, screenX - 1, screenY - 5);
                break;
            default:
                break;
        }
    }

    /**
     * Start of each attempt: the slowest cycle of 1000, the cursor at 0 and no flash.
     */
    private void resetTapState() {
        tapSpeed = 9;
        tapCount = 0;
        tapResult = 0;
        tapMaxPower = 1000;
        tapHeat = 0;
        tapPower = 0;
        tapLock = 0;
    }

    private void loadTapBar() {
        barSprite = SpriteSet.create("/tapbar.bin", 0, null);
    }

    private void unloadTapBar() {
        barSprite = null;
    }

    /**
     * One frame of the rhythm bar. A tap on bits 16384 and 32 together is scored by how close the
     * cursor is to the middle of the cycle, and it shortens or lengthens the cycle. Letting the
     * cursor run past the end lengthens the cycle by a quarter. A shorter cycle means faster
     * running, and the cycle ends each call between 350 and 850.
     */
    private void updateTap(int keys) {
        boolean consumed = false;
        // A positive change on the previous frame starts the flash: tapCount takes its size and
        // tapResult restarts the pulse. tapCount then fades by 4 per frame.
        if (tapTick > 0) {
            tapCount = tapTick;
            tapResult = 0;
        }
        tapCount -= 4;
        tapResult++;
        if (tapCount < 0) {
            tapCount = 0;
        }
        tapTick = -1;
        if (tapLock == 0 && (keys & 16416) == 16416) {
            // mapped is the cursor's distance from the nearer end of the cycle, largest at the
            // middle, and power runs from -2500 at an end to +850 at the middle. Cycle 1000 with
            // the cursor at 250 gives 250 * 3350 / 500 - 2500 = -825.
            int mapped = tapPower;
            if (mapped > tapMaxPower / 2) {
                mapped = tapMaxPower / 2 + (tapMaxPower / 2 - mapped);
            }
            int power = mapped * 3350 / (tapMaxPower / 2) - 2500;
            if (power > 850) {
                power = 850;
            }
            if (power < -2500) {
                power = -2500;
            }
            if (power > 450) {
                GameScreen.playSound(sndRhythmGood, 1, 0);
            }
            if (power < -1700) {
                GameScreen.playSound(sndRhythmBad, 1, 0);
            }
            // delta is power / 10, so a tap in the middle shortens the cycle by 85 and a tap at an
            // end lengthens it by 250. The cursor then restarts at 0.
            int delta = (power * 1000) / 10000;
            tapMaxPower -= delta;
            if (tapMaxPower < 350) {
                tapMaxPower = 350;
            }
            if (tapMaxPower > 1000) {
                tapMaxPower = 1000;
            }
            tapLock = 1;
            tapTick = delta;
            tapPower = 0;
            tapLock = 0;
            consumed = true;
        }
        if (!consumed) {
            tapPower += tapSpeed;
        }
        // Missed cycle: the cursor wraps and the cycle grows by a quarter, so 600 becomes 750.
        if (tapPower > tapMaxPower) {
            tapPower -= tapMaxPower;
            if (tapLock == 0) {
                int delta = (-2500 * tapMaxPower) / 10000;
                tapMaxPower -= delta;
                tapTick = delta;
                if (tapMaxPower < 350) {
                    tapMaxPower = 350;
                }
                if (tapMaxPower > 1000) {
                    tapMaxPower = 1000;
                }
            }
            tapLock = 0;
        }
        // Caps the cycle at 850 whichever branch ran, so the run speed 1000 - tapMaxPower stays at
        // least 150 per frame.
        if (tapMaxPower > 850) {
            tapMaxPower = 850;
        }
    }

    /**
     * Bar centred near the bottom, with a one-pixel cursor at tapPower scaled to the bar width.
     * After a tap that shortened the cycle, an outline grows by tapResult / 4 and fades from
     * white, at tapCount 32 or more, to (111, 176, 76) at 0.
     */
    private void paintTapBar(Graphics g) {
        int left = GameScreen.screenWidth / 2 - barSprite.width / 2;
        if (tapCount > 0) {
            int pulse = tapResult / 4;
            int intensity = tapCount;
            if (intensity > 32) {
                intensity = 32;
            }
            int colorR = (255 * intensity + 111 * (32 - intensity)) / 32;
            int colorG = (255 * intensity + 176 * (32 - intensity)) / 32;
            int colorB = (255 * intensity + 76 * (32 - intensity)) / 32;
            if (colorR > 255) {
                colorR = 255;
            }
            if (colorG > 255) {
                colorG = 255;
            }
            if (colorB > 255) {
                colorB = 255;
            }
            g.setColor(colorR, colorG, colorB);
            g.drawRect((left - pulse) / 2, (GameScreen.screenHeight - 18 - pulse) / 2, (barSprite.width + pulse * 2) / 2, (barSprite.height + pulse * 2) / 2);
        }
        barSprite.draw(g, 0, left, GameScreen.screenHeight - 18);
        // Cursor offset scaled to the bar: tapPower 300 in a cycle of 600 on a 100-pixel bar gives
        // 50. The zero check keeps the divisor at least 1.
        int cursorX = tapPower * barSprite.width / (tapMaxPower == 0 ? 1 : tapMaxPower);
        g.setColor(0, 0, 0);
        g.fillRect((left + cursorX) / 2, (GameScreen.screenHeight - 18) / 2, 1, 5);
    }

    /**
     * Loads the shared overlay sprites, the sky image, the tap bar and the poses, then the level's
     * own assets. sceneId 9 with frameCount 0 makes updateLevel run the reset phase until
     * frameCount reaches 2.
     */
    private void loadLevelAssets() {
        frameCount = 0;
        sceneId = 9;
        angleSprite = SpriteSet.create("/angle.bin", 0, null);
        indicator1 = SpriteSet.create("/indicator1.bin", 0, null);
        indicator2 = SpriteSet.create("/indicator2.bin", 0, null);
        levelIndicator = SpriteSet.create("/levelindicator.bin", 0, null);
        logoSprite = SpriteSet.create("/bblogo.bin", 0, null);
        buildBackground();
        loadTapBar();
        loadGuySprites(levelIndex);
        switch (levelIndex) {
            case 0:
                loadRainAssets();
                break;
            case 1:
                loadChickenAssets();
                break;
            case 2:
                loadPlaneAssets();
                break;
            case 3:
                loadSplashAssets();
                break;
            case 4:
                loadSquashAssets();
                break;
            case 5:
                loadFruitAssets();
                break;
            default:
                break;
        }
        setAnimFrame(0);
    }

    /**
     * Mirror of loadLevelAssets. It chooses the level arrays to free by levelIndex, which
     * therefore still has to name the level that was loaded.
     */
    private void unloadLevelAssets() {
        unloadGuySprites();
        unloadTapBar();
        releaseBackground();
        switch (levelIndex) {
            case 0:
                unloadRainAssets();
                break;
            case 1:
                unloadChickenAssets();
                break;
            case 2:
                unloadPlaneAssets();
                break;
            case 3:
                unloadSplashAssets();
                break;
            case 4:
                unloadSquashAssets();
                break;
            case 5:
                unloadFruitAssets();
                break;
            default:
                break;
        }
        angleSprite = null;
        indicator1 = null;
        indicator2 = null;
        levelIndicator = null;
        logoSprite = null;
    }

    /**
     * Renders one row of sky tiles into backBuffer once, so paintSky can blit the image instead of
     * drawing tiles every frame. Levels 0 and 4 use the second tile set, and the tile sprite is
     * dropped once the image is built.
     */
    private void buildBackground() {
        if (levelIndex != 4 && levelIndex != 0) {
            grassTile = SpriteSet.create("/graslucht.bin", 4, null);
        } else {
            grassTile = SpriteSet.create("/grasluchtnacht.bin", 4, null);
        }
        // paintSky draws this image twice, side by side.
        backBuffer = Image.createImage(GameScreen.screenWidth / 2 / 2, GameScreen.screenHeight / 2);
        Graphics bufferGraphics = backBuffer.getGraphics();
        for (int x = 0; x < GameScreen.screenWidth / 2; x += grassTile.width) {
            grassTile.draw(bufferGraphics, 0, x, (GameScreen.screenHeight / 2 - grassTile.height) / 2);
        }
        grassTile = null;
    }

    private void releaseBackground() {
        backBuffer = null;
        grassTile = null;
    }

    /**
     * Shared level frame. Outside the results it handles pause and quit; the camera follows the
     * player unless a level has locked it; the common logic for sceneId runs; and then the level's
     * own update runs for the same frame, including during the reset phase.
     */
    private void updateLevel(int keys) {
        if (sceneId != 8) {
            if (pausedFlag) {
                // While paused, bits 16384 and 512 quit to the close band and bits 16384 and 256
                // resume. While running, either combination pauses, as does the inherited paused
                // flag.
                if ((keys & 16896) == 16896) {
                    GameScreen.playSound(sndCancel, 1, 0);
                    scrollD = 16;
                    setState(stateCloseBand, true);
                    return;
                }
                if ((keys & 16640) == 16640) {
                    GameScreen.playSound(sndConfirm, 1, 0);
                    pausedFlag = false;
                }
            } else {
                if ((keys & 16896) == 16896) {
                    GameScreen.playSound(sndConfirm, 1, 0);
                    pausedFlag = true;
                }
                if ((keys & 16640) == 16640) {
                    GameScreen.playSound(sndConfirm, 1, 0);
                    pausedFlag = true;
                }
                if (paused) {
                    pausedFlag = true;
                }
            }
            if (pausedFlag) {
                // Steps frameCount back by one on each paused frame before returning.
                frameCount--;
                return;
            }
        }
        if (!cameraLocked) {
            // Eases the camera a quarter of the way per frame so the player sits (screenWidth -
            // 120) / 2 pixels from the left and half the screen height down, all in 8.8 fixed
            // point.
            int targetCamX = ((GameScreen.screenWidth - 120) / 2) << 8;
            int targetCamY = ((GameScreen.screenHeight - 0) / 2) << 8;
            cameraX -= (cameraX - (animX - targetCamX)) / 4;
            cameraY -= (cameraY - (animY - targetCamY)) / 4;
        }
        // The reset phase lasts until frameCount reaches 2, and then the intro texts begin.
        if (sceneId == 9 && frameCount == 2) {
            sceneId = 0;
        }
        switch (sceneId) {
            case 0:
                // The two intro phases last 100 frames each, and the top bar slides in during the
                // first.
                if (fadeTimer > 0) {
                    fadeTimer--;
                }
                if (frameCount > 100) {
                    frameCount = 0;
                    sceneId = 1;
                }
                break;
            case 1:
                if (frameCount > 100) {
                    frameCount = 0;
                    sceneId = 2;
                }
                break;
            case 2:
                // distance counts play frames. With a time limit set, passing it ends the run as a
                // timeout, and levels with autoScroll take their running speed from the tap bar.
                distance++;
                if (timeLimit > 0 && distance > timeLimit) {
                    frameCount = 0;
                    sceneId = 6;
                    GameScreen.playSound(sndFailed, 1, 0);
                    break;
                }
                if (autoScroll) {
                    updateTap(keys);
                }
                break;
            case 3:
                // Aiming: the launch fires on bits 16384 and 1024, or after 90 frames.
                if ((keys & 17408) == 17408) {
                    sceneId = 4;
                    GameScreen.playSound(sndConfirmAlt, 1, 0);
                }
                dropTimer++;
                if (dropTimer > 90) {
                    sceneId = 4;
                    GameScreen.playSound(sndConfirmAlt, 1, 0);
                }
                // The angle is dropTimer >> 1, and adding 64, a quarter of the 0 to 255 range used
                // for angles, turns spawnSpeedX into the cosine. Speed is (1000 - tapMaxPower +
                // 250) / 8, from 50 at cycle 850 to 112 at 350, so faster running throws farther.
                // The object starts 20 pixels ahead of the player.
                if (sceneId == 4) {
                    spawnSpeedX = GameScreen.sin((dropTimer >> 1) + 64);
                    spawnSpeedY = -GameScreen.sin(dropTimer >> 1);
                    velocityX = GameScreen.fixedMul(spawnSpeedX, (1000 - tapMaxPower + 250) / 8);
                    velocityY = GameScreen.fixedMul(spawnSpeedY, (1000 - tapMaxPower + 250) / 8);
                    velocityX <<= 3;
                    velocityY <<= 3;
                    posX = animX + 5120;
                    posY = animY;
                }
                break;
            case 5:
                // After an outcome the message holds for at least 50 frames; bits 16384 and 32
                // then open the results with every counter reset.
                if (frameCount > 50 && (keys & 16416) == 16416) {
                    fadeTimer = 50;
                    scrollA = 0;
                    scrollB = 0;
                    speedA = 0;
                    resultsSlide = 0;
                    scrollD = 0;
                    shownScore = 0;
                    shownBonus = 0;
                    shownResult = 0;
                    subState = 0;
                    sceneId = 8;
                }
                break;
            case 6:
                if (frameCount > 50 && (keys & 16416) == 16416) {
                    fadeTimer = 50;
                    scrollA = 0;
                    scrollB = 0;
                    speedA = 0;
                    resultsSlide = 0;
                    scrollD = 0;
                    shownScore = 0;
                    shownBonus = 0;
                    shownResult = 0;
                    subState = 0;
                    sceneId = 8;
                }
                break;
            case 7:
                if (frameCount > 50 && (keys & 16416) == 16416) {
                    fadeTimer = 50;
                    scrollA = 0;
                    scrollB = 0;
                    speedA = 0;
                    resultsSlide = 0;
                    scrollD = 0;
                    shownScore = 0;
                    shownBonus = 0;
                    shownResult = 0;
                    subState = 0;
                    sceneId = 8;
                }
                break;
            case 8:
                switch (subState) {
                    case 0:
                        // The result counts up by 10 per frame, and submission waits until it has
                        // reached distance.
                        if (shownResult < distance) {
                            shownResult += 10;
                            if (shownResult > distance) {
                                shownResult = distance;
                            }
                            break;
                        }
                        // Only full runs (confirmed == 1) submit. Levels 0 and 1 store 300000 −
                        // reward so a lower value ranks higher in the table; their gain to the
                        // total is worked out from the reward itself.
                        if (confirmed == 1) {
                            int raw;
                            if (levelIndex != 0 && levelIndex != 1) {
                                raw = reward;
                            } else {
                                raw = 300000 - reward;
                            }
                            if (levelTable.qualifies(levelIndex, raw)) {
                                rank = levelTable.addScore(levelIndex, playerName, raw);
                                switch (levelIndex) {
                                    case 0: {
                                        int timeScore = reward;
                                        if (timeScore > 3600) {
                                            timeScore = 3600;
                                        }
                                        if (timeScore < 600) {
                                            timeScore = 600;
                                        }
                                        // Level 0 gain from the clamped reward: 600 gives 100 and
                                        // 3600 gives 0; 1200 gives 120 - 40 = 80.
                                        int scoreGain = 120 - timeScore / 30;
                                        score += scoreGain;
                                        break;
                                    }
                                    case 1: {
                                        int distanceScore = reward;
                                        if (distanceScore > 120) {
                                            distanceScore = 120;
                                        }
                                        if (distanceScore < 15) {
                                            distanceScore = 15;
                                        }
                                        // Level 1 gain: reward 15 gives (40 - 5) * 4 = 140, 120
                                        // gives 0, and 60 gives 80.
                                        int gain2 = 40 - distanceScore / 3;
                                        score += gain2 * 4;
                                        break;
                                    }
                                    default:
                                        // The other levels add the stored value, which is the
                                        // reward itself.
                                        score += raw;
                                        break;
                                }
                            } else {
                                rank = -1;
                            }
                        } else {
                            rank = -1;
                        }
                        subState = 1;
                        break;
                    case 1:
                        // The bonus counts up by one per frame to rewardBase.
                        if (shownBonus < rewardBase) {
                            shownBonus++;
                        } else {
                            subState = 2;
                        }
                        break;
                    case 2:
                        if (shownScore < reward) {
                            // The score counts up by 11 while it is more than 20 short of reward,
                            // then by 1: toward 50 it goes 11, 22, 33, 34 and on to 50.
                            if (shownScore + 20 < reward) {
                                shownScore += 10;
                            }
                            shownScore++;
                        } else {
                            subState = 3;
                        }
                        break;
                    case 3:
                        // Full run: quit on bits 16384 and 512 leads to the title, while confirm
                        // moves on, and after the last level it first submits the total. Practice:
                        // quit leaves and confirm replays the level.
                        if (confirmed == 1) {
                            if ((keys & 16896) == 16896) {
                                GameScreen.playSound(sndCancel, 1, 0);
                                // Quitting ends the full run, so the exit below goes to the
                                // title; levelIndex still names the played level for its unload.
                                confirmed = 0;
                                subState = 4;
                                break;
                            }
                            if ((keys & 16416) != 16416 && (keys & 16640) != 16640) {
                                break;
                            }
                            GameScreen.playSound(sndConfirm, 1, 0);
                            if (levelIndex == 5) {
                                if (confirmed == 1) {
                                    if (levelTable.qualifies(6, score)) {
                                        String title = playerName;
                                        // The total is stored under the name padded to five
                                        // characters with one extra character appended. Table 6
                                        // display strips the last character again.
                                        String totalTitle = new StringBuffer().append(title).append("     ".substring(title.length())).append("2").toString();
                                        rank = levelTable.addScore(6, totalTitle, score);
                                    } else {
                                        rank = -1;
                                    }
                                } else {
                                    rank = -1;
                                }
                                subState = 7;
                                break;
                            }
                            subState = 4;
                            break;
                        }
                        if ((keys & 16896) == 16896) {
                            GameScreen.playSound(sndCancel, 1, 0);
                            subState = 4;
                            break;
                        }
                        if ((keys & 16416) == 16416) {
                            GameScreen.playSound(sndConfirm, 1, 0);
                            subState = 5;
                            break;
                        }
                        if ((keys & 16640) == 16640) {
                            GameScreen.playSound(sndConfirm, 1, 0);
                            subState = 5;
                        }
                        break;
                    case 4:
                    case 8:
                        // Exit slide: speedA accelerates the text sideways through scrollA, and
                        // scrollB grows the band to 40 while frameCount is held at 0. 30 frames
                        // later the scene changes, with scrollD = scrollB >> 1 = 20 handing the
                        // band height to the close band.
                        speedA += 64;
                        scrollA += speedA;
                        if (scrollB < 40) {
                            scrollB++;
                            frameCount = 0;
                        } else if (frameCount > 30) {
                            if (confirmed == 1) {
                                scrollD = scrollB >> 1;
                                if (levelIndex == 5) {
                                    setState(stateCloseBand, true);
                                } else {
                                    setState(stateNextLevel, true);
                                }
                                return;
                            }
                            scrollD = scrollB >> 1;
                            setState(stateCloseBand, true);
                            return;
                        }
                        break;
                    case 5:
                        // Replay: the text drops away through resultsSlide while scrollD rises to
                        // 30. Substate 6 then lowers scrollD by 2 per frame, and the level
                        // restarts at its reset phase.
                        speedA += 64;
                        resultsSlide += speedA;
                        if (scrollD < 30) {
                            scrollD++;
                        } else {
                            subState = 6;
                        }
                        break;
                    case 6:
                        scrollD -= 2;
                        if (scrollD < 0) {
                            scrollD = 0;
                            sceneId = 9;
                            frameCount = 0;
                        }
                        break;
                    case 7:
                        if ((keys & 16416) == 16416) {
                            GameScreen.playSound(sndConfirm, 1, 0);
                            subState = 8;
                        } else if ((keys & 16640) == 16640) {
                            GameScreen.playSound(sndConfirm, 1, 0);
                            subState = 8;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                // Reset phase, run on each frame until frameCount reaches 2: clears the run
                // counters, the camera and the tap bar.
                distance = 0;
                cameraX = 0;
                cameraY = 0;
                fadeTimer = 50;
                dropTimer = 0;
                cameraLocked = false;
                resetTapState();
                resetAnim(levelIndex);
                break;
            default:
                break;
        }
        // Dispatch after the shared logic, so a level sees the sceneId this frame ended on and may
        // change it again.
        switch (levelIndex) {
            case 0:
                updateRainLevel(keys);
                break;
            case 1:
                updateChicken(keys);
                break;
            case 2:
                updatePlane(keys);
                break;
            case 3:
                updateSplash(keys);
                break;
            case 4:
                updateSquash(keys);
                break;
            case 5:
                updateFruit(keys);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the sky image shifted up by offset / 2 and fills the uncovered area: sky colour above
     * when offset is negative, ground colour below when it is positive. Level 4 has its own pair
     * of colours.
     */
    private void paintSky(Graphics g, int offset) {
        if (offset < 0) {
            if (levelIndex == 4) {
                g.setColor(55, 133, 166);
            } else {
                g.setColor(116, 170, 196);
            }
            g.fillRect(0, 0, GameScreen.screenWidth / 2, -offset / 2);
        }
        if (offset > 0) {
            if (levelIndex == 4) {
                g.setColor(156, 202, 108);
            } else {
                g.setColor(155, 203, 108);
            }
            g.fillRect(0, (GameScreen.screenHeight - offset) / 2, GameScreen.screenWidth / 2, offset / 2);
        }
        g.drawImage(backBuffer, 0, -offset / 2, 20);
        g.drawImage(backBuffer, GameScreen.screenWidth / 2 / 2, -offset / 2, 20);
    }

    /**
     * Paints the level: either the pause page or a black reset frame, or else the sky, the stars
     * on level 4, the level's own scene, the phase overlay, the top bar and the progress bar.
     */
    private void paintLevelScreen(Graphics g) {
        if (pausedFlag) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
            titleFont.drawText(g, levelNames[levelIndex], GameScreen.screenWidth / 2, 18, true);
            titleFont.drawText(g, texts[61], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, true);
            titleFont.drawText(g, texts[48], 8, GameScreen.screenHeight - 20, false);
            titleFont.drawText(g, texts[59], GameScreen.screenWidth - 8 - titleFont.measure(texts[59]), GameScreen.screenHeight - 20, false);
            return;
        }
        if (sceneId == 9) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
            return;
        }
        // The sky follows the camera's vertical position, 12 pixels higher.
        int skyOffset = cameraY >> 8;
        skyOffset -= 12;
        paintSky(g, skyOffset);
        if (levelIndex == 4) {
            paintStars(g);
        }
        switch (levelIndex) {
            case 0:
                paintRainLevel(g);
                break;
            case 1:
                paintChicken(g);
                break;
            case 2:
                paintPlane(g);
                break;
            case 3:
                paintSplash(g);
                break;
            case 4:
                paintSquash(g);
                break;
            case 5:
                paintFruit(g);
                break;
            default:
                break;
        }
        switch (sceneId) {
            case 0:
                titleFont.drawText(g, texts[15], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, true);
                break;
            case 1:
                titleFont.drawText(g, texts[16], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, true);
                break;
            case 2:
                // The start text shows for the first 50 play frames.
                if (frameCount < 50) {
                    titleFont.drawText(g, texts[17], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, true);
                }
                if (autoScroll) {
                    paintTapBar(g);
                }
                break;
            case 3: {
                // Aim needle built from the same angle as the launch, each sine value divided by 9
                // for its length.
                int anchorX = GameScreen.screenWidth / 2;
                int anchorY = GameScreen.screenHeight / 2 + 40;
                int sinVal = GameScreen.sin((dropTimer >> 1) + 64);
                int cosVal = -GameScreen.sin(dropTimer >> 1);
                int aimX = sinVal / 9;
                int aimY = cosVal / 9;
                angleSprite.draw(g, 0, anchorX, anchorY - 30);
                g.setColor(255, 0, 0);
                g.drawLine(anchorX / 2, anchorY / 2, (anchorX + aimX) / 2, (anchorY + aimY) / 2);
                break;
            }
            case 5:
                if (levelIndex == 1) {
                    titleFont.drawText(g, texts[19], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 20, true);
                    break;
                }
                titleFont.drawText(g, texts[19], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, true);
                break;
            case 6:
                titleFont.drawText(g, texts[18], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, true);
                break;
            case 7:
                titleFont.drawText(g, texts[22], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, true);
                break;
            case 8: {
                // topPad centres the 128-pixel results layout on taller screens.
                int topPad = (GameScreen.screenHeight - 128) / 2;
                if (topPad < 0) {
                    topPad = 0;
                }
                // Hides the progress bar while results are shown.
                showLevelBar = false;
                if (subState == 6) {
                    // Full-screen fill during substate 6: grey 191 at scrollD 30, darkening to
                    // black as scrollD falls to 0.
                    fillGradient(g, 255, 255, 255, 0, 0, 0, scrollD, 40);
                    g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                    break;
                }
                // Background: the inner lerps give (18, 85, 97) at scrollD 0 and white at 40, and
                // the outer blend darkens that colour to black as scrollB reaches 40 during the
                // exit.
                fillGradient(g, 0, 0, 0, lerp(255, 18, scrollD, 40), lerp(255, 85, scrollD, 40),
                        lerp(255, 97, scrollD, 40), scrollB, 40);
                g.fillRect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                if (subState != 7 && subState != 8) {
                    g.setClip(0, 0, GameScreen.screenWidth / 2, (80 + topPad) / 2);
                    int slideY = resultsSlide >> 8;
                    titleFont.drawText(g, texts[49], GameScreen.screenWidth / 2 + (scrollA >> 8), 8 + slideY, true);
                    // The heading and format follow resultKind, and the lines below it appear one
                    // substate at a time.
                    switch (resultKind) {
                        case 0:
                            titleFont.drawText(g, texts[52], GameScreen.screenWidth / 2 + (scrollA >> 8), 20 + topPad + slideY, true);
                            drawTime(g, GameScreen.screenWidth / 2 + (scrollA >> 8), 35 + topPad + slideY, shownResult);
                            break;
                        case 1:
                            titleFont.drawText(g, texts[50], GameScreen.screenWidth / 2 + (scrollA >> 8), 20 + topPad + slideY, true);
                            drawDistance(g, GameScreen.screenWidth / 2 + (scrollA >> 8), 35 + topPad + slideY, shownResult);
                            break;
                        case 2:
                            titleFont.drawText(g, texts[53], GameScreen.screenWidth / 2 + (scrollA >> 8), 20 + topPad + slideY, true);
                            drawScore(g, GameScreen.screenWidth / 2 + (scrollA >> 8), 35 + topPad + slideY, shownResult);
                            break;
                        case 3:
                            titleFont.drawText(g, texts[51], GameScreen.screenWidth / 2 + (scrollA >> 8), 20 + topPad + slideY, true);
                            drawDistance(g, GameScreen.screenWidth / 2 + (scrollA >> 8), 35 + topPad + slideY, shownResult);
                            break;
                        default:
                            break;
                    }
                    if (subState == 0) {
                        break;
                    }
                    titleFont.drawText(g, texts[54], GameScreen.screenWidth / 2 + (scrollA >> 8), 50 + topPad + slideY, true);
                    titleFont.drawText(g,
                            new StringBuffer().append(shownBonus).append(" * ").append(multiplier).append(" = ")
                                    .append(shownBonus * multiplier).toString(), GameScreen.screenWidth / 2 + (scrollA >> 8), 65 + topPad + slideY, true);
                    if (subState == 1) {
                        break;
                    }
                    titleFont.drawText(g, "+", GameScreen.screenWidth - 15 + (scrollA >> 8), 65 + topPad + slideY, true);
                    // Band across the results at y 80 + topPad, scrollB / 2 tall, tinting from
                    // white toward (175, 215, 235) as it grows to 20.
                    int band = scrollB >> 1;
                    g.setColor(255 - (band << 2), 255 - (band << 1), 255 - band);
                    g.fillRect(0, (80 + topPad - (band << 1)) / 2, GameScreen.screenWidth / 2, band / 2);
                    g.setClip(0, (80 + topPad - (band << 1)) / 2, GameScreen.screenWidth / 2, band / 2);
                    bodyFont.drawText(g, texts[43], GameScreen.screenWidth / 2, 83 + topPad - (band << 1), true);
                    g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                    g.setColor(16777215);
                    g.drawLine(0, (80 + topPad - (band << 1)) / 2, GameScreen.screenWidth / 2, (80 + topPad - (band << 1)) / 2);
                    g.drawLine(0, (80 + topPad - band) / 2, GameScreen.screenWidth / 2, (80 + topPad - band) / 2);
                    // The new rank blinks, numbered from 1.
                    if (rank != -1 && (frameCount & 16) == 0) {
                        bodyFont.drawText(g, new StringBuffer().append(texts[47]).append(rank + 1).toString(),
                                GameScreen.screenWidth / 2 - (scrollA >> 8), 101 + topPad - slideY, true);
                    }
                    g.setClip(0, (80 + topPad) / 2, GameScreen.screenWidth / 2, (GameScreen.screenHeight - (80 + topPad)) / 2);
                    titleFont.drawText(g, new StringBuffer().append(texts[53]).append(" ").append(shownScore).toString(),
                            GameScreen.screenWidth / 2 - (scrollA >> 8), 85 + topPad - slideY, true);
                    // Button hints blink at substate 3, with different texts for a full run and
                    // for practice.
                    if (subState == 3 && (frameCount & 16) != 0) {
                        if (confirmed == 1) {
                            titleFont.drawText(g, texts[55], 8, GameScreen.screenHeight - 16, false);
                            titleFont.drawText(g, texts[59], GameScreen.screenWidth - 8 - titleFont.measure(texts[59]), GameScreen.screenHeight - 16, false);
                            break;
                        }
                        titleFont.drawText(g, texts[56], 8, GameScreen.screenHeight - 16, false);
                        titleFont.drawText(g, texts[60], GameScreen.screenWidth - 8 - titleFont.measure(texts[60]), GameScreen.screenHeight - 16, false);
                    }
                    break;
                }
                // Substates 7 and 8 show the full run's total score and its rank in the total
                // table, or texts[57] when it did not place.
                g.setClip(0, 0, GameScreen.screenWidth / 2, (80 + topPad) / 2);
                int slideY = resultsSlide >> 8;
                titleFont.drawText(g, texts[46], GameScreen.screenWidth / 2 + (scrollA >> 8), 22 + topPad + slideY, true);
                drawScore(g, GameScreen.screenWidth / 2 + (scrollA >> 8), 40 + topPad + slideY, score);
                int band = scrollB >> 1;
                g.setColor(255 - (band << 2), 255 - (band << 1), 255 - band);
                g.fillRect(0, (80 + topPad - (band << 1)) / 2, GameScreen.screenWidth / 2, band / 2);
                g.setClip(0, (80 + topPad - (band << 1)) / 2, GameScreen.screenWidth / 2, band / 2);
                bodyFont.drawText(g, texts[43], GameScreen.screenWidth / 2, 83 + topPad - (band << 1), true);
                g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                g.setColor(16777215);
                g.drawLine(0, (80 + topPad - (band << 1)) / 2, GameScreen.screenWidth / 2, (80 + topPad - (band << 1)) / 2);
                g.drawLine(0, (80 + topPad - band) / 2, GameScreen.screenWidth / 2, (80 + topPad - band) / 2);
                g.setClip(0, (80 + topPad) / 2, GameScreen.screenWidth / 2, (GameScreen.screenHeight - (80 + topPad)) / 2);
                if (rank != -1) {
                    titleFont.drawText(g, new StringBuffer().append(texts[47]).append(rank + 1).toString(),
                            GameScreen.screenWidth / 2 - (scrollA >> 8), 95 + topPad - slideY, true);
                } else {
                    titleFont.drawText(g, texts[57], GameScreen.screenWidth / 2 - (scrollA >> 8), 95 + topPad - slideY, true);
                }
                if (subState == 7 && (frameCount & 16) != 0) {
                    titleFont.drawText(g, texts[48], GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, true);
                }
                break;
            }
            default:
                break;
        }
        // Top bar with the level name and logo; fadeTimer >> 1 lifts it out of view at the start,
        // by up to 25 pixels.
        int barShift = fadeTimer >> 1;
        g.setColor(247, 247, 247);
        g.fillRect(0, (1 - barShift) / 2, (GameScreen.screenWidth - 2) / 2, 8);
        g.setColor(0, 0, 0);
        g.drawRect(0, (0 - barShift) / 2, (GameScreen.screenWidth - 1) / 2, 8);
        g.setColor(192, 192, 192);
        g.drawRect(0, (1 - barShift) / 2, (GameScreen.screenWidth - 3) / 2, 7);
        bodyFont.drawTextAt(g, levelNames[levelIndex], GameScreen.screenWidth - bodyFont.measure(levelNames[levelIndex]) - 8, 4 - barShift);
        logoSprite.draw(g, 0, 6, 3 - barShift);
        // Progress bar: indicator1 marks progressX and indicator2 marks progressY, both scaled
        // from 0..levelLength onto the bar width, so 403 of 2000 on a 100-pixel bar sits 20 pixels
        // in. Negative values are drawn at the start of the bar.
        if (showLevelBar) {
            int barWidth = levelIndicator.width;
            int barLeft = (GameScreen.screenWidth - barWidth) / 2;
            levelIndicator.draw(g, 0, barLeft, 30);
            int offsetX = progressX;
            if (progressX < 0) {
                offsetX = 0;
            }
            int usedX = offsetX * barWidth / levelLength;
            int offsetY = progressY;
            if (progressY < 0) {
                offsetY = 0;
            }
            int usedY = offsetY * barWidth / levelLength;
            indicator1.draw(g, 0, barLeft + usedX + 2, 36);
            indicator2.draw(g, 0, barLeft + usedY + 2, 40);
        }
    }

    private void emitEffect(int x, int y) {
    }

    private void drawTime(Graphics g, int x, int y, int frames) {
        String timeText = formatTime(frames);
        titleFont.drawText(g, timeText, x, y, true);
    }

    /**
     * Divides frames by 30 to get seconds and shows minutes:seconds with the seconds zero-padded;
     * 1850 frames give 61 seconds, shown as "1:01".
     */
    private String formatTime(int frames) {
        int seconds = frames / 30;
        String result;
        if (seconds % 60 < 10) {
            result = new StringBuffer().append(seconds / 60).append(":0").append(seconds % 60).toString();
        } else {
            result = new StringBuffer().append(seconds / 60).append(":").append(seconds % 60).toString();
        }
        return result;
    }

    private void drawDistance(Graphics g, int x, int y, int value) {
        String text = formatDistance(value);
        titleFont.drawText(g, text, x, y, true);
    }

    /**
     * Halves the value and shows it as hundredths with two decimals and an m suffix: 1234 gives
     * 617, shown as "6.17m", and 210 gives "1.05m". Negative values show as "0.00m".
     */
    private String formatDistance(int value) {
        if (value < 0) {
            value = 0;
        }
        int units = value / 2;
        String result;
        if (units % 100 < 10) {
            result = new StringBuffer().append(units / 100).append(".0").append(units % 100).append("m").toString();
        } else {
            result = new StringBuffer().append(units / 100).append(".").append(units % 100).append("m").toString();
        }
        return result;
    }

    private void drawScore(Graphics g, int x, int y, int score) {
        String scoreText = formatInt(score);
        titleFont.drawText(g, scoreText, x, y, true);
    }

    private String formatInt(int value) {
        return String.valueOf(value);
    }

    /**
     * Arrays for 16 line positions, 32 streaks and 64 thrown pieces; the level's reset case fills
     * them.
     */
    private void loadRainAssets() {
        lanes = new byte[16];
        clothesSprite = SpriteSet.create("/kleren.bin", 0, null);
        mapSprite = SpriteSet.create("/sl_map.bin", 0, null);
        particleX = new short[32];
        particleY = new short[32];
        particleVX = new short[32];
        particleVY = new short[32];
        ropeX = new int[64];
        ropeY = new int[64];
        ropeVX = new int[64];
        ropeVY = new int[64];
    }

    private void unloadRainAssets() {
        particleX = null;
        particleY = null;
        particleVX = null;
        particleVY = null;
        lanes = null;
        clothesSprite = null;
        ropeX = null;
        ropeY = null;
        ropeVX = null;
        ropeVY = null;
        mapSprite = null;
    }

    /**
     * Rain level (0): the player runs along a line of hanging items and takes one by pressing bits
     * 16384 and 1024 beside it. The reward adds 5 per item left to the seconds taken.
     */
    private void updateRainLevel(int keys) {
        switch (sceneId) {
            case 0:
                cameraLocked = false;
                animateRain();
                break;
            case 1:
                animateRain();
                break;
            case 2:
                animateRain();
                // animIndex advances one frame per 4 pixels of running.
                setAnimFrame(animX >> 10);
                animX += 1000 - tapMaxPower;
                progressY = animX >> 8;
                // A grab is allowed only when no grab is in flight. The player's x + 35 must be
                // within 20 pixels of a line centre at 120 + 80 * i, and the loop stops at the
                // first line not yet passed whether or not it still holds an item.
                if (flightTimer == 0 && (keys & 17408) == 17408) {
                    flightTimer = 20;
                    dropIndex = 0;
                    for (int i = 0; i < 16 && (animX >> 8) + 35 >= i * 80 + 120 - 20; i++) {
                        if ((animX >> 8) + 35 < i * 80 + 120 + 20) {
                            if (lanes[i] != 0) {
                                // dropIndex keeps the taken item's id plus one, which paint uses
                                // as the next sprite frame. Two pieces are thrown from the line's
                                // ends at 52 pixels high with random spread into the 64-slot ring.
                                dropIndex = lanes[i] + 1;
                                lanes[i] = 0;
                                ropeX[ropeIndex] = i * 80 + 120 - 6 << 8;
                                ropeX[ropeIndex + 1] = i * 80 + 120 + 15 << 8;
                                ropeY[ropeIndex] = 13312;
                                ropeY[ropeIndex + 1] = 13312;
                                ropeVX[ropeIndex] = (nextRandom() & 511) - 256;
                                ropeVX[ropeIndex + 1] = (nextRandom() & 511) - 256;
                                ropeVY[ropeIndex] = -256 - (nextRandom() & 127);
                                ropeVY[ropeIndex + 1] = -256 - (nextRandom() & 127);
                                ropeIndex += 2;
                                ropeIndex &= 63;
                                GameScreen.playSound(sndClothesLines, 1, 0);
                            }
                            break;
                        }
                    }
                }
                if (flightTimer > 0) {
                    flightTimer--;
                }
                // Pose 2 for the first 5 frames of a grab, pose 3 for the rest, and pose 1 while
                // just running.
                if (flightTimer == 0) {
                    setAnimPose(1);
                } else if (flightTimer > 15) {
                    setAnimPose(2);
                } else {
                    setAnimPose(3);
                }
                // Finish at 1400 pixels: rewardBase counts the items still hanging, and reward is
                // the seconds plus 5 for each; 900 frames with 2 left give 30 + 10 = 40.
                if (animX >> 8 > 1400) {
                    sceneId = 5;
                    frameCount = 0;
                    GameScreen.playSound(sndSucceeded, 1, 0);
                    rewardBase = 0;
                    for (int i = 0; i < 16; i++) {
                        if (lanes[i] != 0) {
                            rewardBase++;
                        }
                    }
                    multiplier = 5;
                    reward = distance / 30 + rewardBase * multiplier;
                }
                break;
            case 5:
                animateRain();
                cameraLocked = true;
                setAnimFrame(animX >> 10);
                setAnimPose(1);
                // After finishing, the camera stops and the player walks on diagonally, with the
                // shadow's ground line following him.
                animX += 256;
                animY += 128;
                groundY = (animY >> 8) + 53;
                break;
            case 6:
                animateRain();
                setAnimPose(0);
                break;
            case 9:
                for (int i = 0; i < 16; i++) {
                    // Items cycle through 1, 3, 5 along the 16 lines.
                    lanes[i] = (byte) (i % 3 * 2 + 1);
                }
                resultKind = 0;
                animX = 512;
                animY = 20480;
                groundY = 133;
                hasGround = 1;
                autoScroll = true;
                showLevelBar = true;
                progressX = 30000;
                progressY = 0;
                levelLength = 1670;
                flightTimer = 0;
                dropIndex = 0;
                setAnimPose(0);
                // Streaks start at random spots and move v pixels left and 2v down each frame,
                // with v from 1 to 4.
                for (int i = 0; i < 32; i++) {
                    particleX[i] = (short) (nextRandom() & 255);
                    particleY[i] = (short) (nextRandom() & 255);
                    short vel = (short) ((nextRandom() & 3) + 1);
                    particleVX[i] = (short) -vel;
                    particleVY[i] = (short) (vel << 1);
                }
                for (int i = 0; i < 64; i++) {
                    // Pieces start 200 pixels left of the map, out of view.
                    ropeX[i] = -51200;
                    ropeY[i] = 0;
                    ropeVX[i] = 0;
                    ropeVY[i] = 0;
                }
                ropeIndex = 0;
                timeLimit = 1800;
                break;
            default:
                break;
        }
        // Thrown pieces fall with gravity 24 until they reach 110 pixels, then bounce at half
        // speed while faster than 200, and stop after that. This runs in every phase.
        for (int i = 0; i < 64; i++) {
            if (ropeY[i] >> 8 < 110) {
                ropeX[i] += ropeVX[i];
                ropeY[i] += ropeVY[i];
                ropeVY[i] += 24;
            } else if (ropeVY[i] > 200) {
                ropeY[i] -= ropeVY[i];
                ropeVY[i] >>= 1;
                ropeVY[i] = -ropeVY[i];
            } else {
                ropeVY[i] = 0;
            }
        }
    }

    private void paintRainLevel(Graphics g) {
        if (sceneId == 8) {
            return;
        }
        mapSprite.drawMap(g, 0, -20 - (cameraX >> 8), 100 - (cameraY >> 8), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Hanging items are drawn at their line positions using frame item - 1.
        for (int i = 0; i < 16; i++) {
            byte item = lanes[i];
            if (item != 0) {
                clothesSprite.draw(g, item - 1, 120 + 80 * i - (cameraX >> 8), 60 - (cameraY >> 8));
            }
        }
        g.setClip(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
        for (int i = 0; i < 64; i++) {
            // Pieces alternate between frames 6 and 7 by slot parity.
            clothesSprite.draw(g, 6 + (i & 1), ropeX[i] - cameraX >> 8, ropeY[i] - cameraY >> 8);
        }
        paintGuy(g);
        // The taken item is shown ahead of the player for the first 10 frames of a grab and lower
        // down after that.
        if (flightTimer > 0 && dropIndex != 0) {
            if (flightTimer > 10) {
                clothesSprite.draw(g, dropIndex - 1, (animX >> 8) - (cameraX >> 8) + 44, (animY >> 8) - (cameraY >> 8) - 16);
            } else {
                clothesSprite.draw(g, dropIndex - 1, (animX >> 8) - (cameraX >> 8) + 24, (animY >> 8) - (cameraY >> 8) + 7);
            }
        }
        paintRain(g);
        drawTime(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - 33, distance);
    }

    private void animateRain() {
        // Moves the 32 streaks and wraps them into 0 to 255 with a mask.
        for (int i = 0; i < 32; i++) {
            particleX[i] += particleVX[i];
            particleY[i] += particleVY[i];
            particleX[i] &= 255;
            particleY[i] &= 255;
        }
    }

    private void paintRain(Graphics g) {
        g.setColor(2130175);
        for (int i = 0; i < 32; i++) {
            g.drawLine(particleX[i] / 2, particleY[i] / 2, (particleX[i] + particleVX[i]) / 2, (particleY[i] + particleVY[i]) / 2);
        }
    }

    private void loadChickenAssets() {
        chickenSprite = SpriteSet.create("/kip.bin", 0, null);
        chickenShadow = SpriteSet.create("/chickenshadow.bin", 0, null);
        chickenMap = SpriteSet.create("/cr_map.bin", 0, null);
        eggActive = new int[16];
        eggX = new int[16];
        eggY = new int[16];
        eggAnim = new int[16];
    }

    private void unloadChickenAssets() {
        chickenSprite = null;
        chickenShadow = null;
        chickenMap = null;
    }

    /**
     * Chicken level (1): the chicken waits until the player is within 44 pixels, then hops away at
     * about 1.8 pixels per frame. Closing to 40 pixels before the 900-frame limit ends the level.
     * The reward is frames / 3, plus 10 on a timeout.
     */
    private void updateChicken(int keys) {
        switch (sceneId) {
            case 0:
                setAnimPose(4);
                cameraLocked = false;
                break;
            case 2:
                setAnimFrame(animX >> 10);
                animX += 1000 - tapMaxPower;
                // progressX marks the chicken and progressY the player on the progress bar.
                progressX = chickenX >> 8;
                progressY = animX >> 8;
                break;
            case 5:
                setAnimFrame(animX >> 10);
                setAnimPose(7);
                break;
            case 6:
                chickenPhase = 3;
                rewardBase = 1;
                multiplier = 10;
                // Timeout: the chicken settles and the result is time / 3 + 10; the player's pose
                // changes after 20 frames.
                reward = distance / 3 + rewardBase * multiplier;
                if (frameCount < 20) {
                    setAnimPose(8);
                } else {
                    setAnimPose(9);
                }
                break;
            case 9:
                animX = 512;
                animY = 20480;
                groundY = 133;
                hasGround = 1;
                autoScroll = true;
                resultKind = 0;
                chickenX = 18944;
                chickenY = 28160;
                showLevelBar = true;
                progressX = chickenX >> 8;
                progressY = 0;
                levelLength = 2420;
                chickenAnim = 0;
                chickenPhase = 0;
                setAnimPose(4);
                eggIndex = 0;
                for (int i = 0; i < 16; i++) {
                    eggActive[i] = 0;
                }
                timeLimit = 900;
                break;
            default:
                break;
        }
        switch (chickenPhase) {
            case 0:
                if (sceneId == 2) {
                    setAnimPose(5);
                }
                // 11264 is 44 pixels in 8.8 fixed point.
                if (chickenX < animX + 11264) {
                    chickenPhase = 1;
                    chickenVY = 0;
                }
                break;
            case 1:
                // Pose 6 while within 80 pixels of the chicken, pose 5 when farther away.
                if (chickenX < animX + 20480) {
                    setAnimPose(6);
                } else {
                    setAnimPose(5);
                }
                // Caught at 40 pixels; after that the chicken is held 40 pixels ahead of the
                // player.
                if (chickenX < animX + 10240) {
                    chickenPhase = 2;
                    sceneId = 5;
                    frameCount = 0;
                    GameScreen.playSound(sndSucceeded, 1, 0);
                    rewardBase = 0;
                    multiplier = 10;
                    reward = distance / 3 + rewardBase * multiplier;
                    break;
                }
                chickenX += 464;
                chickenY += chickenVY;
                // Rising loses 40 of speed per frame, while falling gains only 10. While rising,
                // an egg drops every 2 to 9 frames into the next ring slot, and its wobble phase
                // starts at 32 or 144 by the parity of the countdown.
                if (chickenVY < 0) {
                    chickenVY += 40;
                    eggCountdown--;
                    if (eggCountdown < 0) {
                        eggCountdown = (nextRandom() & 7) + 2;
                        eggIndex++;
                        eggIndex &= 15;
                        int egg = eggIndex;
                        eggActive[egg] = 1;
                        eggX[egg] = chickenX;
                        eggY[egg] = chickenY;
                        if ((eggCountdown & 1) != 0) {
                            eggAnim[egg] = 32;
                            break;
                        }
                        eggAnim[egg] = 144;
                        break;
                    }
                } else {
                    chickenVY += 10;
                }
                // Ground at 110 pixels: each landing plays a sound and starts a new hop with a
                // random upward speed of 0 to 1023.
                if (chickenY > 28160) {
                    GameScreen.playSound(sndChicken, 1, 0);
                    emitEffect(chickenX + 512, chickenY + 4352);
                    chickenVY = -(nextRandom() & 1023);
                    chickenY = 28160;
                }
                break;
            case 2:
                chickenX = animX + 10240;
                chickenY = animY - 1792;
                break;
            case 3:
                chickenVY += 10;
                chickenY += chickenVY;
                if (chickenY > 28160) {
                    chickenVY = 0;
                    chickenY = 28160;
                }
                break;
            default:
                break;
        }
        for (int i = 0; i < 16; i++) {
            // Eggs fall half a pixel per frame and stop at 124 pixels, turning as they go.
            if (eggActive[i] == 1 && eggY[i] < 31744) {
                eggAnim[i] += 8;
                eggY[i] += 128;
            }
        }
    }

    private void paintChicken(Graphics g) {
        if (sceneId == 8) {
            return;
        }
        chickenMap.drawMap(g, 0, -20 - (cameraX >> 8), 108 - (cameraY >> 8), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int screenX = chickenX - cameraX >> 8;
        int screenY = chickenY - cameraY >> 8;
        chickenShadow.draw(g, 0, screenX - 2, groundY - (cameraY >> 8));
        // Chicken frames: while rising it flaps between frames 1 and 2 every 2 frames, while
        // falling every 8, and after the timeout it stands once it is near the ground.
        switch (chickenPhase) {
            case 0:
                chickenSprite.draw(g, 0, screenX, screenY);
                break;
            case 1:
                if (chickenVY < 0) {
                    chickenAnim++;
                    chickenAnim &= 3;
                    chickenSprite.draw(g, 1 + (chickenAnim >> 1), screenX, screenY);
                    break;
                }
                chickenAnim++;
                chickenAnim &= 15;
                chickenSprite.draw(g, 1 + (chickenAnim >> 3), screenX, screenY);
                break;
            case 2:
                chickenSprite.draw(g, 0, screenX, screenY);
                break;
            case 3:
                chickenAnim++;
                chickenAnim &= 31;
                if (chickenY > 27648) {
                    chickenSprite.draw(g, 0, screenX, screenY);
                    break;
                }
                chickenSprite.draw(g, 1 + (chickenAnim >> 4), screenX, screenY);
                break;
            default:
                break;
        }
        paintGuy(g);
        for (int i = 0; i < 16; i++) {
            if (eggActive[i] == 1) {
                int sinX = GameScreen.sin(eggAnim[i] - 32 & 255);
                int sinY = GameScreen.sin(eggAnim[i] << 1 & 255);
                chickenSprite.draw(g, 3, (eggX[i] - cameraX >> 8) + (sinX >> 5), (eggY[i] - cameraY >> 8) + (sinY >> 7));
            }
        }
        drawTime(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - 33, distance);
    }

    private void loadPlaneAssets() {
        planeSprite = SpriteSet.create("/planefly.bin", 0, null);
        planeShadow = SpriteSet.create("/planefly.bin", 1, null);
        planeMap = SpriteSet.create("/pp_map.bin", 0, null);
    }

    private void unloadPlaneAssets() {
        planeSprite = null;
        planeShadow = null;
        planeMap = null;
    }

    /**
     * Plane level (2): the player runs up and throws before 403 pixels. The plane flies under
     * gravity, is turned back by a wall region, and scores by how far past 433 pixels it lands.
     */
    private void updatePlane(int keys) {
        switch (sceneId) {
            case 0:
                resultKind = 1;
                planeState = 0;
                setAnimPose(10);
                cameraLocked = false;
                break;
            case 2:
                setAnimPose(11);
                setAnimFrame(animX >> 10);
                animX += 1000 - tapMaxPower;
                progressY = animX >> 8;
                // Running past 403 pixels without throwing fails with no reward.
                if (animX >> 8 > 403) {
                    rewardBase = 0;
                    multiplier = 0;
                    setAnimPose(13);
                    sceneId = 7;
                    GameScreen.playSound(sndFailed, 1, 0);
                    break;
                }
                if ((keys & 17408) == 17408) {
                    sceneId = 3;
                }
                break;
            case 4: {
                setAnimPose(12);
                // Flight: gravity adds 3 per frame to velocityY. The drawn position adds a sine
                // sway on x and two cosine bobs on y, and the camera follows the plane instead of
                // the player.
                planeAnim++;
                planeAnim &= 31;
                posX += velocityX;
                posY += velocityY;
                velocityY += 3;
                progressY = posX >> 8;
                swayAngle++;
                swayAngle &= 255;
                bobAngle += 2;
                bobAngle &= 255;
                planeAbsX = posX;
                planeAbsY = posY;
                planeAbsX += GameScreen.sin(swayAngle) << 5;
                planeAbsY += GameScreen.cos(swayAngle) << 2;
                planeAbsY += GameScreen.cos(bobAngle) << 4;
                cameraLocked = true;
                int camOffX = ((GameScreen.screenWidth - 60) / 2) << 8;
                int camOffY = ((GameScreen.screenHeight - 0) / 2) << 8;
                cameraX -= (cameraX - (planeAbsX - camOffX)) / 4;
                cameraY -= (cameraY - (planeAbsY - camOffY)) / 4;
                // Lands once it is 50 pixels below the player's height: landing short of 433
                // pixels fails, and anything farther succeeds.
                if (planeAbsY > animY + 12800) {
                    frameCount = 0;
                    if ((planeAbsX >> 8) - 433 < 0) {
                        planeState = 2;
                        setAnimPose(14);
                        sceneId = 7;
                        emitEffect(planeAbsX, planeAbsY);
                        GameScreen.playSound(sndFailed, 1, 0);
                        break;
                    }
                    planeState = 1;
                    sceneId = 5;
                    emitEffect(planeAbsX, planeAbsY);
                    GameScreen.playSound(sndSucceeded, 1, 0);
                    break;
                }
                // Between 463 and 493 pixels, with y past 40, the plane is turned back. Only a
                // rightward velocity is negated, so it does not flip again while inside the
                // region.
                if (planeAbsX >> 8 > 463 && planeAbsX >> 8 < 493 && planeAbsY >> 8 > 40) {
                    if (velocityX > 0) {
                        velocityX = -velocityX;
                    }
                    emitEffect(planeAbsX, planeAbsY);
                    GameScreen.playSound(sndPlaneHit, 1, 0);
                }
                break;
            }
            case 5:
                setAnimFrame(animX >> 10);
                rewardBase = 0;
                multiplier = 0;
                // Distance is the pixels past 433, floored at 0, and the reward is half of it.
                distance = (planeAbsX >> 8) - 433;
                if (distance < 0) {
                    distance = 0;
                }
                reward = distance / 2 + rewardBase * multiplier;
                break;
            case 6:
                rewardBase = 0;
                multiplier = 0;
                reward = rewardBase * multiplier;
                distance = 0;
                setAnimPose(13);
                break;
            case 7:
                rewardBase = 0;
                multiplier = 0;
                reward = rewardBase * multiplier;
                distance = 0;
                break;
            case 9:
                animX = 512;
                animY = 20480;
                resultKind = 1;
                groundY = 133;
                hasGround = 1;
                autoScroll = true;
                planeAnim = 0;
                swayAngle = 0;
                bobAngle = 0;
                planeAbsX = 0;
                planeAbsY = 0;
                showLevelBar = true;
                progressX = 403;
                progressY = 0;
                levelLength = 2000;
                hintAlpha = 0;
                planeState = 0;
                setAnimPose(10);
                timeLimit = 1800;
                break;
            default:
                break;
        }
        // hintAlpha grows by 2 per frame up to 60 while the player is off screen and shrinks back
        // while he is visible.
        if (animX - cameraX >> 8 >= -50 && animX - cameraX >> 8 <= GameScreen.screenWidth) {
            if (hintAlpha > 0) {
                hintAlpha -= 2;
            }
        } else if (hintAlpha < 60) {
            hintAlpha += 2;
        }
    }

    private void paintPlane(Graphics g) {
        int[] planeFrames = new int[] {0, 1, 2, 1};
        if (sceneId == 8) {
            return;
        }
        planeMap.drawMap(g, 0, -20 - (cameraX >> 8), 78 - (cameraY >> 8), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        paintGuy(g);
        if (sceneId == 4) {
            if (velocityX > 0) {
                // planeFrames cycles 0, 1, 2, 1, one step per 8 ticks of planeAnim; the second
                // sprite set is used while flying left.
                planeSprite.draw(g, planeFrames[planeAnim >> 3], planeAbsX - cameraX >> 8, planeAbsY - cameraY >> 8);
            } else {
                planeShadow.draw(g, planeFrames[planeAnim >> 3], planeAbsX - cameraX >> 8, planeAbsY - cameraY >> 8);
            }
        }
        if (sceneId == 5 || sceneId == 6 || sceneId == 7) {
            if (velocityX > 0) {
                planeSprite.draw(g, 3, planeAbsX - cameraX >> 8, planeAbsY - cameraY >> 8);
            } else {
                planeShadow.draw(g, 3, planeAbsX - cameraX >> 8, planeAbsY - cameraY >> 8);
            }
        }
        // Inset box hintAlpha / 2 pixels wide that shows the player's pose sequence for
        // planeState, one pose per 8 frames. The progress bar is hidden while the box is shown.
        if (hintAlpha > 0) {
            showLevelBar = false;
            int size = hintAlpha >> 1;
            g.setColor(0, 0, 0);
            g.fillRect(GameScreen.screenWidth - 24 - (size >> 1), 36 - (size >> 1), size, size);
            g.setColor(255, 255, 255);
            g.drawRect(GameScreen.screenWidth - 24 - (size >> 1), 36 - (size >> 1), size, size);
            int[] seqA = new int[] {10, 10, 10, 10};
            int[] seqB = new int[] {14, 14, 14, 13};
            int[] seqC = new int[] {11, 11, 11, 11};
            int tick = frameCount >> 3;
            if (size > 1) {
                size--;
                g.setClip(GameScreen.screenWidth - 24 - (size >> 1), 36 - (size >> 1), size, size);
                int[] seq = seqA;
                switch (planeState) {
                    case 0:
                        seq = seqA;
                        break;
                    case 1:
                        seq = seqB;
                        break;
                    case 2:
                        seq = seqC;
                        break;
                    default:
                        break;
                }
                guySprites[seq[tick & 3]].draw(g, 0, GameScreen.screenWidth - 58, 12);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }
        drawDistance(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - 33, (planeAbsX >> 8) - 433);
    }

    private void loadSplashAssets() {
        splashMap = SpriteSet.create("/ss_map.bin", 0, null);
        dropSprite = SpriteSet.create("/druppels.bin", 0, null);
        dropSpriteAlt = SpriteSet.create("/druppels.bin", 1, null);
        waterSprite = SpriteSet.create("/water.bin", 4, null);
        dropX = new int[256];
        dropY = new int[256];
        dropVX = new int[256];
        dropVY = new int[256];
        dropDelay = new int[256];
    }

    private void unloadSplashAssets() {
        splashMap = null;
        dropSprite = null;
        dropSpriteAlt = null;
        waterSprite = null;
        dropX = null;
        dropY = null;
        dropVX = null;
        dropVY = null;
        dropDelay = null;
    }

    /**
     * Level 3: run, throw on bits 16384 and 1024 before 374 pixels, jump onto the trampoline
     * between 388 and 430 pixels, bounce, and splash down. The reward is the number of drops that
     * land.
     */
    private void updateSplash(int keys) {
        switch (sceneId) {
            case 0:
                resultKind = 2;
                setAnimPose(16);
                cameraLocked = false;
                splashActive = 0;
                dropsStarted = 0;
                dropsHit = 0;
                break;
            case 2:
                setAnimPose(17);
                setAnimFrame(animX >> 10);
                animX += 1000 - tapMaxPower;
                progressY = animX >> 8;
                if (animX >> 8 > 374) {
                    rewardBase = 1;
                    multiplier = 10;
                    setAnimPose(19);
                    sceneId = 7;
                    GameScreen.playSound(sndFailed, 1, 0);
                    break;
                }
                if ((keys & 17408) == 17408) {
                    sceneId = 3;
                }
                break;
            case 3:
                dropPhase = 0;
                splashSavedVX = 0;
                splashSavedVY = 0;
                setAnimPose(18);
                setAnimFrame(2);
                break;
            case 4:
                switch (dropPhase) {
                    case 0:
                        // On the first flight frame, the aim's cosine times 1.5 becomes the
                        // horizontal speed, and the jump starts at an upward speed of 400.
                        if (splashSavedVX == 0) {
                            splashSavedVX = velocityX;
                            splashSavedVY = velocityY;
                            velocityX = spawnSpeedX * 3;
                            velocityX >>= 1;
                            velocityY = -400;
                            setAnimPose(18);
                            setAnimFrame(0);
                            emitEffect(posX + 768, posY + 11520);
                        }
                        animX += velocityX;
                        animY += velocityY;
                        velocityY += 11;
                        progressY = animX >> 8;
                        // The ground line is raised to 123 over the trampoline so the shadow sits
                        // on it.
                        if (animX >> 8 > 388 && animX >> 8 < 430) {
                            groundY = 123;
                        } else {
                            groundY = 133;
                        }
                        // Touchdown past 70 pixels while falling must land on the trampoline,
                        // between 388 and 430 pixels; either side fails.
                        if (animY >> 8 > 70 && velocityY > 0) {
                            if (animX >> 8 < 388) {
                                emitEffect(animX + 5120, animY + 14080);
                                rewardBase = 1;
                                multiplier = 10;
                                setAnimPose(19);
                                sceneId = 7;
                                GameScreen.playSound(sndFailed, 1, 0);
                                break;
                            }
                            if (animX >> 8 > 430) {
                                emitEffect(animX + 5120, animY + 14080);
                                rewardBase = 1;
                                multiplier = 10;
                                setAnimPose(19);
                                sceneId = 7;
                                GameScreen.playSound(sndFailed, 1, 0);
                                break;
                            }
                            dropPhase = 1;
                            // weight runs from 128 at either edge to 256 at dist 21, and bounce =
                            // weight * (power - 50) / 256 + 50. At the fastest cycle, with power
                            // 112, the middle gives 112 and an edge gives 81.
                            int power = (1000 - tapMaxPower + 250) / 8;
                            int dist = (animX >> 8) - 388;
                            int state = 0;
                            int step = 42;
                            int bounce;
                            // bounce strength peaks at the middle of the trampoline
                            if (dist < step / 2) {
                                int weight = (256 * dist + 128 * (step / 2 - dist)) / (step / 2);
                                power -= 50;
                                bounce = weight * power >> 8;
                                bounce += 50;
                            } else {
                                int weight = (128 * (dist - step / 2) + 256 * (step - dist)) / (step / 2);
                                power -= 50;
                                bounce = weight * power >> 8;
                                bounce += 50;
                            }
                            emitEffect(animX + 5120, animY + 11520);
                            // Stronger bounces go higher and less far: the horizontal factor is
                            // 162 - bounce and the vertical factor is bounce, each passed through
                            // fixedMul and then multiplied by 8.
                            velocityX = GameScreen.fixedMul(80, 162 - bounce);
                            velocityY = GameScreen.fixedMul(300, bounce);
                            velocityX <<= 3;
                            velocityY <<= 3;
                            velocityY = -velocityY;
                            // bounce also sets the splash height in pixels and the number of
                            // drops.
                            dropCount = bounce;
                            GameScreen.playSound(sndTrampoline, 1, 0);
                        }
                        break;
                    case 1:
                        animX += velocityX;
                        animY += velocityY;
                        velocityY += 11;
                        progressY = animX >> 8;
                        if (velocityY > 0) {
                            setAnimFrame(4);
                        } else {
                            setAnimFrame(1);
                        }
                        if (animX >> 8 > 388 && animX >> 8 < 430) {
                            groundY = 123;
                        } else {
                            groundY = 133;
                        }
                        // Below 90 pixels while falling, the splash starts, and the water column
                        // rises 8 pixels per frame up to dropCount.
                        if (animY >> 8 > 90 && velocityY > 0) {
                            splashActive = 1;
                            waterRise = 0;
                            splashTimer = 32;
                            waterBase = 22528;
                            dropPhase = 2;
                            GameScreen.playSound(sndSplash, 1, 0);
                        }
                        break;
                    case 2:
                        // Floating: y bobs around 88 pixels by twice a sine of wavePhase.
                        animY = waterBase + (GameScreen.sin(wavePhase) << 1);
                        wavePhase += 2;
                        wavePhase &= 255;
                        break;
                    default:
                        break;
                }
                if (splashActive == 1) {
                    // When the column reaches full height, dropCount drops start at its top with
                    // random sideways speed and an upward speed of 512 to 1023.
                    if (waterRise < dropCount) {
                        waterRise += 8;
                        if (waterRise >= dropCount) {
                            dropsStarted = 1;
                            for (int d = 0; d < dropCount; d++) {
                                dropX[d] = animX + 6144;
                                dropY[d] = 130 - dropCount << 8;
                                dropVX[d] = (nextRandom() & 511) - 255;
                                dropVY[d] = -(nextRandom() & 511) - 512;
                                dropDelay[d] = 0;
                            }
                        }
                    } else if (splashTimer > 0) {
                        splashTimer--;
                    }
                    // Drops fall with gravity 30. A drop reaching screen y 108 counts once and
                    // waits 23 frames, after which its delay rests at 1 and it no longer counts as
                    // moving. When no drop moves, the level succeeds.
                    if (dropsStarted == 1) {
                        int moving = 0;
                        for (int d = 0; d < dropCount; d++) {
                            if (dropDelay[d] == 0) {
                                moving = 1;
                                dropX[d] += dropVX[d];
                                dropY[d] += dropVY[d];
                                dropVY[d] += 30;
                                if (dropY[d] - cameraY >> 8 >= 108) {
                                    dropDelay[d] = 23;
                                    dropsHit++;
                                }
                            } else {
                                dropDelay[d]--;
                                if (dropDelay[d] == 0) {
                                    dropDelay[d] = 1;
                                } else {
                                    moving = 1;
                                }
                            }
                        }
                        if (moving == 0) {
                            GameScreen.playSound(sndSucceeded, 1, 0);
                            sceneId = 5;
                            frameCount = 0;
                        }
                    }
                }
                break;
            case 5:
                cameraLocked = true;
                setAnimPose(20);
                setAnimFrame(0);
                animY = waterBase + (GameScreen.sin(wavePhase) << 1);
                wavePhase += 2;
                wavePhase &= 255;
                rewardBase = 0;
                multiplier = 10;
                distance = 0;
                // The reward is the number of drops landed, and distance is zeroed for the results
                // count-up.
                reward = dropsHit + rewardBase * multiplier;
                break;
            case 6:
                rewardBase = 1;
                multiplier = 10;
                reward = rewardBase * multiplier;
                distance = 0;
                setAnimPose(19);
                break;
            case 7:
                // After a failure in the air the player keeps falling until 80 pixels and is then
                // placed on that line.
                if (animY >> 8 < 80 && velocityY > 0) {
                    animX += velocityX;
                    animY += velocityY;
                    velocityY += 11;
                    if (animY >> 8 > 80) {
                        animY = 20480;
                    }
                }
                rewardBase = 1;
                multiplier = 10;
                reward = rewardBase * multiplier;
                distance = 0;
                setAnimPose(19);
                break;
            case 9:
                animX = 512;
                animY = 20480;
                groundY = 133;
                hasGround = 1;
                autoScroll = true;
                resultKind = 2;
                wavePhase = 0;
                showLevelBar = true;
                progressX = 388;
                progressY = 0;
                levelLength = 640;
                setAnimPose(16);
                timeLimit = 1800;
                break;
            default:
                break;
        }
    }

    private void paintSplash(Graphics g) {
        int[] planeFrames = new int[] {0, 1, 2, 1};
        if (sceneId == 8) {
            return;
        }
        splashMap.drawMap(g, 0, -20 - (cameraX >> 8), 74 - (cameraY >> 8), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // While falling after the bounce or while floating, the player is clipped at 76 pixels on
        // screen, so the part below the water line is hidden.
        if ((sceneId == 4 || sceneId == 5) && (dropPhase == 1 || dropPhase == 2) && velocityY > 0) {
            int clipHeight = 76 - (cameraY >> 8);
            g.setClip(0, 0, GameScreen.screenWidth, clipHeight);
        }
        paintGuy(g);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (splashActive == 1) {
            int clipHeight = 76 - (cameraY >> 8);
            int sx = (animX >> 8) - (cameraX >> 8) + 24;
            // The water column is drawn as 8-pixel tiles from its top and clipped to a strip that
            // narrows as splashTimer counts down from 32 to 0.
            g.setClip((sx + 8 - (splashTimer >> 3)) / 2, 0, splashTimer >> 2, clipHeight);
            if (splashTimer > 0) {
                for (int y = 130 - waterRise; y < 130; y += 8) {
                    waterSprite.draw(g, 0, sx, y - (cameraY >> 8));
                }
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (dropsStarted == 1) {
                for (int i = 0; i < dropCount; i++) {
                    int size = 0;
                    if (dropDelay[i] > 0) {
                        int frame;
                        if (5 - (dropDelay[i] >> 3) < 3) {
                            frame = 0;
                        } else {
                            frame = 1;
                        }
                        dropSprite.draw(g, frame, dropX[i] - cameraX >> 8, dropY[i] - cameraY >> 8);
                    } else {
                        if (dropVY[i] > 0) {
                            size = 1;
                        }
                        if (dropVY[i] > 512) {
                            size = 2;
                        }
                        int frame;
                        if (size < 3) {
                            frame = 0;
                        } else {
                            frame = 1;
                        }
                        // Drops moving right use the second sprite set.
                        if (dropVX[i] > 0) {
                            dropSpriteAlt.draw(g, frame, dropX[i] - cameraX >> 8, dropY[i] - cameraY >> 8);
                        } else {
                            dropSprite.draw(g, frame, dropX[i] - cameraX >> 8, dropY[i] - cameraY >> 8);
                        }
                    }
                }
            }
        }
        drawScore(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - 33, dropsHit);
    }

    private void loadFruitAssets() {
        fruitMap = SpriteSet.create("/ge_map.bin", 0, null);
    }

    private void unloadFruitAssets() {
        fruitMap = null;
    }

    /**
     * Level 5: the same run, throw and trampoline bounce as level 3, but with twice the horizontal
     * factor. The flight's best height is the result. Hitting a wall at 500 to 510 pixels low
     * enough fails, and a clean landing rolls the player off screen.
     */
    private void updateFruit(int keys) {
        switch (sceneId) {
            case 0:
                resultKind = 3;
                setAnimPose(21);
                cameraLocked = false;
                break;
            case 2:
                setAnimPose(22);
                setAnimFrame(animX >> 10);
                animX += 1000 - tapMaxPower;
                progressY = animX >> 8;
                if (animX >> 8 > 374) {
                    rewardBase = 1;
                    multiplier = 10;
                    setAnimPose(24);
                    sceneId = 7;
                    GameScreen.playSound(sndFailed, 1, 0);
                    break;
                }
                if ((keys & 17408) == 17408) {
                    sceneId = 3;
                }
                break;
            case 3:
                fruitState = 0;
                fruitSavedVX = 0;
                fruitSavedVY = 0;
                setAnimPose(23);
                setAnimFrame(2);
                break;
            case 4:
                switch (fruitState) {
                    case 0:
                        if (fruitSavedVX == 0) {
                            fruitSavedVX = velocityX;
                            fruitSavedVY = velocityY;
                            velocityX = spawnSpeedX * 3;
                            velocityX >>= 1;
                            emitEffect(posX + 768, posY + 11520);
                            velocityY = -400;
                            setAnimPose(23);
                            setAnimFrame(0);
                        }
                        animX += velocityX;
                        animY += velocityY;
                        velocityY += 11;
                        progressY = animX >> 8;
                        if (animX >> 8 > 388 && animX >> 8 < 430) {
                            groundY = 123;
                        } else {
                            groundY = 133;
                        }
                        if (animY >> 8 > 70 && velocityY > 0) {
                            if (animX >> 8 < 388) {
                                emitEffect(animX + 5120, animY + 14080);
                                rewardBase = 1;
                                multiplier = 10;
                                setAnimPose(24);
                                sceneId = 7;
                                GameScreen.playSound(sndFailed, 1, 0);
                            } else if (animX >> 8 > 430) {
                                emitEffect(animX + 5120, animY + 14080);
                                rewardBase = 1;
                                multiplier = 10;
                                setAnimPose(24);
                                sceneId = 7;
                                GameScreen.playSound(sndFailed, 1, 0);
                            } else {
                                fruitState = 1;
                                int power = (1000 - tapMaxPower + 250) / 8;
                                int dist = (animX >> 8) - 388;
                                int state = 0;
                                int step = 42;
                                int bounce;
                                // bounce strength peaks at the middle of the trampoline
                                if (dist < step / 2) {
                                    int weight = (256 * dist + 128 * (step / 2 - dist)) / (step / 2);
                                    power -= 50;
                                    bounce = weight * power >> 8;
                                    bounce += 50;
                                } else {
                                    int weight = (128 * (dist - step / 2) + 256 * (step - dist)) / (step / 2);
                                    power -= 50;
                                    bounce = weight * power >> 8;
                                    bounce += 50;
                                }
                                emitEffect(animX + 5120, animY + 11520);
                                velocityX = GameScreen.fixedMul(160, 162 - bounce);
                                velocityY = GameScreen.fixedMul(300, bounce);
                                velocityX <<= 3;
                                velocityY <<= 3;
                                velocityY = -velocityY;
                                maxHeightScore = bounce;
                                GameScreen.playSound(sndTrampoline, 1, 0);
                            }
                        }
                        return;
                    case 1: {
                        animX += velocityX;
                        animY += velocityY;
                        velocityY += 11;
                        progressY = animX >> 8;
                        if (animX >> 8 > 388 && animX >> 8 < 430) {
                            groundY = 123;
                        } else {
                            groundY = 133;
                        }
                        // Height above y 90 (23040 in 8.8), in 8.8 divided by 20.
                        int peak = (23040 - animY) / 20;
                        // At y 8 pixels (2048) the height value is (23040 - 2048) / 20 = 1049.
                        if (peak > maxHeightScore) {
                            maxHeightScore = peak;
                        }
                        if (velocityY > -100 && velocityY < 100) {
                            setAnimFrame(2);
                        } else {
                            setAnimFrame(1);
                        }
                        // The wall between 500 and 510 pixels stops a player less than 70 pixels
                        // above y 90. He is set back to 500 pixels with speed -128, which later
                        // marks his landing as a failure.
                        if (animX >> 8 > 500 && animX >> 8 < 510 && 90 - (animY >> 8) < 70) {
                            setAnimPose(26);
                            setAnimFrame(0);
                            velocityX = -128;
                            animX = 128000;
                            emitEffect(animX + 3840, animY + 7680);
                        }
                        // Landing past 80 pixels: after the wall it fails; otherwise the player
                        // hops into the roll.
                        if (animY >> 8 > 80 && velocityY > 0) {
                            if (velocityX == -128) {
                                emitEffect(animX + 5120, animY + 11520);
                                rewardBase = 1;
                                multiplier = 10;
                                setAnimPose(24);
                                sceneId = 7;
                                GameScreen.playSound(sndFailed, 1, 0);
                            } else {
                                emitEffect(animX + 5120, animY + 11520);
                                fruitState = 2;
                                velocityY = -100;
                            }
                        }
                        return;
                    }
                    case 2:
                        cameraLocked = true;
                        animX += velocityX;
                        animY += velocityY;
                        velocityY += 11;
                        progressY = animX >> 8;
                        setAnimPose(25);
                        setAnimFrame(animX >> 10);
                        // Rolling stays on the ground at 80 pixels and succeeds once the player
                        // leaves the right edge of the screen.
                        if (animY >> 8 > 80 && velocityY > 0) {
                            animY = 20480;
                            velocityY = 0;
                        }
                        if (animX - cameraX >> 8 > GameScreen.screenWidth) {
                            GameScreen.playSound(sndSucceeded, 1, 0);
                            sceneId = 5;
                            frameCount = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                setAnimPose(25);
                setAnimFrame(animX >> 10);
                rewardBase = 0;
                multiplier = 10;
                // The reward is half the best height, and distance takes the height so the results
                // show it; 1049 gives a reward of 524 and shows as "5.24m".
                distance = maxHeightScore;
                reward = maxHeightScore / 2 + rewardBase * multiplier;
                break;
            case 6:
                rewardBase = 1;
                multiplier = 10;
                maxHeightScore = 0;
                reward = rewardBase * multiplier;
                distance = 0;
                setAnimPose(24);
                break;
            case 7:
                if (animY >> 8 < 80 && velocityY > 0) {
                    animX += velocityX;
                    animY += velocityY;
                    velocityY += 11;
                    if (animY >> 8 > 80) {
                        animY = 20480;
                    }
                }
                rewardBase = 1;
                multiplier = 10;
                maxHeightScore = 0;
                reward = maxHeightScore / 2 + rewardBase * multiplier;
                distance = 0;
                setAnimPose(24);
                break;
            case 9:
                animX = 512;
                animY = 20480;
                hasGround = 1;
                groundY = 133;
                autoScroll = true;
                resultKind = 3;
                showLevelBar = true;
                progressX = 388;
                progressY = 0;
                levelLength = 580;
                setAnimPose(21);
                timeLimit = 1800;
                break;
            default:
                break;
        }
    }

    private void paintFruit(Graphics g) {
        int[] planeFrames = new int[] {0, 1, 2, 1};
        if (sceneId == 8) {
            return;
        }
        fruitMap.drawMap(g, 0, -20 - (cameraX >> 8), 74 - (cameraY >> 8), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        paintGuy(g);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawDistance(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - 33, maxHeightScore);
    }

    private void loadSquashAssets() {
        fruitSprite = SpriteSet.create("/fruit.bin", 0, null);
        squashMap = SpriteSet.create("/ms_map.bin", 0, null);
        squashBeat = 0;
        starX = new int[maxStars];
        starY = new int[maxStars];
        starBase = new int[maxStars];
        starRange = new int[maxStars];
        squashActive = new int[maxSquash];
        squashLane = new int[maxSquash];
        squashColumn = new int[maxSquash];
        squashY = new int[maxSquash];
        squashVY = new int[maxSquash];
    }

    private void unloadSquashAssets() {
        fruitSprite = null;
        squashMap = null;
        starX = null;
        starY = null;
        starBase = null;
        starRange = null;
        squashActive = null;
        squashLane = null;
        squashColumn = null;
        squashY = null;
        squashVY = null;
    }

    /**
     * Squash level (4): no tap bar and no time limit. The player moves between three lanes and
     * catches fruit that rise and fall in three columns. A fruit falling past 120 pixels ends the
     * level, and the result is the number caught.
     */
    private void updateSquash(int keys) {
        switch (sceneId) {
            case 0:
                setAnimPose(27);
                cameraLocked = false;
                break;
            case 2: {
                if (flashTimer > 0) {
                    flashTimer--;
                }
                // Bits 16384 and 2 move one lane left and bits 16384 and 4 one lane right, within
                // 0 to 2.
                if ((keys & 16386) == 16386 && laneIndex > 0) {
                    laneIndex--;
                }
                if ((keys & 16388) == 16388 && laneIndex < 2) {
                    laneIndex++;
                }
                // The player eases an eighth of the way to x = 80 + 40 * lane pixels, and under a
                // quarter pixel per frame he counts as standing.
                int speed = ((80 + laneIndex * 40 << 8) - animX) / 8;
                animX += speed;
                if (speed < 64 && speed > -64) {
                    setAnimPose(27);
                } else {
                    setAnimPose(28);
                    setAnimFrame(animX >> 10);
                }
                spawnTimer--;
                // Spawn gaps follow an 8-step pattern, shortened over time by (10000 − frameCount)
                // / 10000 with a floor of 100. Example: 100 at frameCount 5000 becomes 50. A gap
                // scaled down to 0 spawns again on the next frame.
                if (spawnTimer <= 0) {
                    spawnTimer = spawnDelays[squashBeat];
                    squashBeat++;
                    squashBeat &= 7;
                    int t = 10000 - frameCount;
                    if (t < 100) {
                        t = 100;
                    }
                    spawnTimer *= t;
                    spawnTimer /= 10000;
                    // Takes the first free slot of 24; when all are in use, no fruit spawns this
                    // time. A fruit starts at 130 pixels, moving up at 800, in a random column and
                    // with sprite frame 0, 2 or 4.
                    for (int i = 0; i < maxSquash; i++) {
                        if (squashActive[i] == 0) {
                            squashColumn[i] = nextRandom() % 3;
                            squashVY[i] = -800;
                            squashActive[i] = 1;
                            squashY[i] = 33280;
                            squashLane[i] = nextRandom() % 3 * 2;
                            break;
                        }
                    }
                }
                break;
            }
            case 5:
                rewardBase = 0;
                multiplier = 10;
                distance = squashScore;
                // Both the reward and the results count-up use the catch count.
                reward = squashScore + rewardBase * multiplier;
                setAnimFrame(animX >> 10);
                setAnimPose(29);
                break;
            case 7: {
                // After the failing fruit, the player slides quickly, half the way per frame, to
                // 18 pixels right of his lane.
                int speed = ((80 + laneIndex * 40 << 8) + 4608 - animX) / 2;
                animX += speed;
                if (speed < 64 && speed > -64) {
                    setAnimPose(27);
                } else {
                    setAnimPose(28);
                    setAnimFrame(animX >> 10);
                }
                if (flashTimer > 0) {
                    flashTimer--;
                }
                rewardBase = 0;
                multiplier = 10;
                distance = squashScore;
                reward = squashScore + rewardBase * multiplier;
                setAnimPose(30);
                break;
            }
            case 9:
                animX = 512;
                animY = 20480;
                groundY = 133;
                hasGround = 1;
                autoScroll = false;
                squashScore = 0;
                showLevelBar = false;
                resultKind = 2;
                setAnimPose(27);
                for (int i = 0; i < maxStars; i++) {
                    // Stars get a random x from 0 to 511, a y below 90, a base shade and a flicker
                    // range. The range is forced to at least 1 because paintStars takes a random
                    // value modulo it.
                    starX[i] = nextRandom() & 511;
                    starY[i] = nextRandom() % 90;
                    starBase[i] = nextRandom() & 127;
                    starRange[i] = nextRandom() & 127;
                    if (starRange[i] == 0) {
                        starRange[i] = 1;
                    }
                }
                spawnTimer = 100;
                for (int i = 0; i < maxSquash; i++) {
                    squashActive[i] = 0;
                }
                flashTimer = 0;
                timeLimit = 0;
                break;
            default:
                break;
        }
        // Fruits with bit 0 of squashLane clear move with gravity 10. While playing, a fruit
        // crossing 80 pixels on the way down in the player's column is caught; after the failure,
        // crossing 72 pixels there marks it squashed. Passing 120 pixels while playing squashes
        // it, fails the level and ends this frame's update.
        for (int i = 0; i < maxSquash; i++) {
            if (squashActive[i] == 1 && (squashLane[i] & 1) == 0) {
                squashY[i] += squashVY[i];
                squashVY[i] += 10;
                if (squashVY[i] > 0) {
                    if (sceneId == 2) {
                        if (squashY[i] >> 8 > 80 && squashY[i] - squashVY[i] >> 8 <= 80 && laneIndex == squashColumn[i]) {
                            emitEffect(animX + 9728, animY + 2560);
                            squashScore++;
                            squashActive[i] = 0;
                            flashTimer = 9;
                        }
                    } else if (squashY[i] >> 8 > 72 && squashY[i] - squashVY[i] >> 8 <= 72 && laneIndex == squashColumn[i]) {
                        squashLane[i] |= 1;
                    }
                    if (squashY[i] >> 8 > 120 && sceneId == 2) {
                        squashLane[i] |= 1;
                        sceneId = 7;
                        GameScreen.playSound(sndFruitSquash, 1, 0);
                        frameCount = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Each star gets a fresh random shade within its range on every paint, and the field scrolls
     * at a quarter of the camera's pixel speed.
     */
    private void paintStars(Graphics g) {
        for (int i = 0; i < maxStars; i++) {
            int shade = starBase[i] + nextRandom() % starRange[i];
            g.setColor(shade, shade, shade);
            g.fillRect(starX[i] - (cameraX >> 10), starY[i], 1, 1);
        }
    }

    private void paintSquash(Graphics g) {
        if (sceneId == 8) {
            return;
        }
        squashMap.drawMap(g, 0, -20 - (cameraX >> 8), 78 - (cameraY >> 8), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        paintGuy(g);
        // Rising fruits are clipped at the ledge 85 pixels down, while falling ones are drawn in
        // full. Fruit columns sit at 121 + 40 * column pixels, 41 pixels right of the matching
        // player lane.
        int y = 85 - (cameraY >> 8);
        g.setClip(0, 0, GameScreen.screenWidth, y / 2);
        for (int i = 0; i < maxSquash; i++) {
            if (squashActive[i] == 1 && squashVY[i] < 0) {
                int fruitX = 121 + squashColumn[i] * 40 << 8;
                fruitSprite.draw(g, squashLane[i], fruitX - cameraX >> 8, squashY[i] - cameraY >> 8);
            }
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int i = 0; i < maxSquash; i++) {
            if (squashActive[i] == 1 && squashVY[i] >= 0) {
                int fruitX = 121 + squashColumn[i] * 40 << 8;
                fruitSprite.draw(g, squashLane[i], fruitX - cameraX >> 8, squashY[i] - cameraY >> 8);
            }
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawScore(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - 33, squashScore);
    }

}
