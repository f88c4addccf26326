/*
 * Runs a small-screen game on one GameCanvas: run drives a frame loop on its own thread, each
 * frame calls repaintNow, and paint turns key events into per-frame pressed and released masks
 * before dispatching on gameState to an update method that both advances and draws that screen.
 * All state lives in static fields shared by every method, so any method can change what the next
 * frame shows. Levels come from packed resource libraries read with openLib, getEntry and
 * closeLib, and loadLevel and precacheTiles turn them into tile images that scrollMap and
 * redrawTiles keep in a wrapping offscreen buffer. Actors are filed by layer in addActor, scripted
 * scenes run through runScript, and syncSettings persists settings and scores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas implements Runnable {

    /**
     * The single player actor, created once in loadResources and also stored in GameActor.player.
     * spawnLevelObjects files this same object again on every spawn rather than creating a new
     * one.
     */
    public static GameActor player;
    /**
     * Five string tables read through getText(table, index). Tables 0 and 1 are filled once in
     * initFirst, and table 3 is the per-level table loaded by loadLevel and dropped by
     * unloadLevel; loadTextTable refuses to overwrite a filled table, so table 3 must be freed
     * before the next level loads.
     */
    public static StringBuffer[][] textTable;
    /**
     * Four in-memory MIDI clips taken from library entries 4..7 by loadSounds. playSound rewinds a
     * stream and wraps it in a new Player on each call, so one stream can be replayed any number
     * of times.
     */
    public static ByteArrayInputStream[] soundStreams;
    /**
     * Sixteen actor slots that exist only while a script runs: startScript allocates them, script
     * opcodes name a slot with one byte, drawTaskActors draws them and endScript drops the array.
     * Slot 0 matters elsewhere: while it is filled the script can be skipped, and endScript moves
     * the player to its position.
     */
    public static GameActor[] taskArray;
    /**
     * Thirty-two script variables, set by opcode 46 and added to an animation number by opcode 27;
     * startScript allocates a fresh zeroed array each time.
     */
    public static int[] taskLocals;
    /**
     * Scripts of the current level: one leading byte, then entries of a 2-byte little-endian
     * length followed by that many opcode bytes. startScript finds a script by walking these
     * lengths.
     */
    public static byte[] scriptData;
    /**
     * Set by drawWorld when the camera's whole-unit position differs from lastCamX/lastCamY; it
     * makes that frame rebuild the draw list and scroll the map.
     */
    public static boolean cameraMoved;
    /**
     * One-shot request, handled at the end of the next updateGame frame, to black out the whole
     * screen and force a full HUD repaint.
     */
    public static boolean clearScreen;
    /**
     * Set whenever an actor is added or removed, so drawWorld rebuilds the draw list on the next
     * frame even when the camera stays put.
     */
    public static boolean drawListDirty;
    public static boolean newRecord;
    public static boolean showHints;
    public static boolean drawnInvincible;
    /**
     * Recomputed on each redraw of a demo page; it decides whether that page's script actors are
     * drawn and whether the locked-page text replaces the page text.
     */
    private static boolean demoUnlocked;
    /**
     * Forces scrollMap in drawWorld even when the camera has not moved. drawWorld clears it after
     * each use, and updatePauseMenu sets it on every pause frame.
     */
    public static boolean cameraDirty;
    /**
     * Makes the next scrollMap redraw all 14 by 13 buffer cells instead of only the strips that
     * scrolled into view. It is set after anything that paints over the map buffer or moves the
     * view by a jump, such as a spawn or the pause menu.
     */
    public static boolean redrawNeeded;
    public static boolean musicOn;
    /**
     * True from startScript to endScript. While set, updateActors runs the script instead of the
     * actors, drawWorld takes the camera from scriptCameraX/Y, drawing is narrowed to the band
     * between y 35 and 93 once the wipe is over, and drawScriptFrame replaces the HUD.
     */
    public static boolean inTask;
    public static boolean timingRequested;
    public static boolean vibrate;
    /**
     * Camera goal in 8.8 fixed-point world units, negated, so a target at posX 60000 gives a goal
     * near -60000. updateCamera sets it, and drawWorld clamps it to the map and eases camera.posX
     * toward it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Frames left in a script camera slide started by opcode 11. Each frame runScript moves
     * scriptCameraX/Y by 1/slideLeft of the remaining distance to slideTargetX/Y, which lands
     * exactly on the target on the last step.
     */
    public static int slideLeft;
    public static int slideTargetX;
    public static int slideTargetY;
    /**
     * Camera position used instead of cameraX/cameraY while a script runs; startScript seeds it
     * from the current camera with the fraction bits cleared.
     */
    public static int scriptCameraX;
    public static int scriptCameraY;
    /**
     * When set, updateCamera ignores the player and steps the camera goal 1024 units per frame
     * toward the negated cameraTargetX/Y.
     */
    public static boolean panMode;
    public static GameActor[] specialActors;
    /**
     * Key masks, as returned by mapKey, that must be pressed in this order while menu 1 or 5 is
     * shown, each within 2000 ms of the previous one, for handleMenuInput to toggle cheat mode.
     */
    private static int[] comboMasks;
    private static boolean cheatMode;
    /**
     * How far the key sequence has got in comboMasks; a wrong key or a pause longer than 2 seconds
     * puts it back to 0.
     */
    private static int comboIndex;
    private static long lastComboTime;
    /**
     * Per-level table from the level header that turns each byte of tileMap into a tileset tile
     * number. It is only needed until precacheTiles has built mapTiles, which then drops it.
     */
    public static short[] tileIndexes;
    /**
     * Actors of layer 0. Layer -1 goes to backActors, layers 1 and 2 to actors and layer 3 to
     * topActors; rebuildDrawList lists low, then layers 1 and 2, then top, so later lists draw
     * over earlier ones.
     */
    public static GameActor[] lowActors;
    public static GameActor[] topActors;
    /**
     * Actors of type 458754, kept apart from actors so runScript and endScript can set and clear
     * one flag on all of them. Removal swaps in the last entry, so order is not kept.
     */
    public static GameActor[] enemies;
    public static byte[] levelData;
    /**
     * When non-null, updateCamera follows this actor instead of the player.
     */
    public static GameActor focusActor;
    public static GameActor lastActor;
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * The Graphics handed to paint. paint sets it on entry and nulls it on exit, so every helper
     * that draws through it must be reached from the paint dispatch.
     */
    public static Graphics screenGraphics;
    /**
     * Graphics of frameImage. During play frameImage is the 140 by 130 wrapping map buffer from
     * createMapBuffer, while menu and text screens use a 128 by 160 screen copy from
     * createScreenBuffer; code that switches screens has to create the matching buffer before
     * drawing into it.
     */
    public static Graphics offscreenGraphics;
    public static int endingImage;
    public static int endingPage;
    /**
     * Per level: how many ending text pages updateEnding shows, and the index in text table 1 of
     * the first page.
     */
    public static final int[] endingPageCounts;
    public static final int[] endingTextBase;
    /**
     * Page cursor of paged screens (splash, about, instructions, demo) and its inclusive range;
     * drawPageCounter shows it counted from menuMin.
     */
    public static int menuIndex;
    public static int menuMax;
    public static int menuMin;
    public static Image frameImage;
    /**
     * Re-entry guard for paint.
     */
    public static boolean painting;
    /**
     * Copy of keysDown taken at the start of the previous paint; paint compares it with keysDown
     * to find keys that went down or up in between.
     */
    public static int keysHeld;
    /**
     * Key bits currently down. keyPressed and keyRepeated replace the whole value with one key's
     * bit rather than adding to it, and keyReleased or the end of paint clears bits.
     */
    public static int keysDown;
    /**
     * Frames during which key presses and repeats are ignored; run counts it down once per frame
     * and lockInput sets it.
     */
    public static int inputLockTimer;
    /**
     * Bits released before any frame saw them as held; paint removes them from keysDown only after
     * that frame has used them.
     */
    public static int keysToClear;
    /**
     * Bits that went down since the previous frame; update methods test these for one-shot actions
     * such as menu moves.
     */
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Root actor whose posX/posY hold the view position, negated, in 8.8 fixed-point world units.
     * It is stored as GameActor.rootActor and passed to the GameActor constructor for every level
     * object.
     */
    public static GameActor camera;
    /**
     * Per level file: number of briefing pages and the index of the first one in text table 1,
     * used by updateBriefing.
     */
    public static int[] briefingPageCounts;
    public static int[] briefingTextBase;
    public static int briefingPage;
    /**
     * Contents of the library opened by openLib: the entry count, the offset table and each
     * entry's bytes, null for empty or freed entries.
     */
    public static int entryCount;
    public static byte[][] entryData;
    public static int[] entryOffsets;
    public static String libName;
    /**
     * One byte per map cell from the /m library, decoded through tileIndexes; precacheTiles drops
     * it once mapTiles exists.
     */
    public static byte[] tileMap;
    /**
     * Per map cell, an index into tileImages and tileFlags chosen by precacheTiles.
     */
    public static short[] mapTiles;
    /**
     * Flag byte per tileset tile, loaded once from entry 12 in initFirst; precacheTiles copies the
     * values a level needs into tileFlags.
     */
    public static byte[] tileTypes;
    public static byte[] tileFlags;
    /**
     * The menus row being shown. Index 0 is the title, 1 to length-3 are the items, and the last
     * two are the left and right soft-key actions. The low 16 bits are a text and action id with
     * 36 meaning none; bit 0x10000 marks an item disabled (palette 2, skipped by the cursor,
     * ignored by handleMenuAction) and 0x20000 hides it.
     */
    public static int[] menuItems;
    /**
     * Items the cursor can land on, counted by openMenu; when 0 the cursor code is skipped
     * entirely.
     */
    public static int selectableCount;
    public static boolean menuHasTitle;
    public static int menuId;
    public static int menuSelection;
    /**
     * Items that take a line on screen, counted by openMenu and used to centre the menu.
     */
    public static int visibleItemCount;
    public static int[][] menus;
    /**
     * -1 until updateMessage first runs for the current message; that first run stamps the time
     * and draws the background pattern only once.
     */
    private static long messageStartTime;
    private static StringBuffer messageText;
    private static long messageDuration;
    /**
     * Per-attempt counters, reset by restartLevel with flag 2 and combined into the score by
     * updateResults.
     */
    public static int kills;
    /**
     * Best score of each of the seven levels, saved and loaded by syncSettings.
     */
    public static int[] levelScores;
    /**
     * Selected level, 0..6, also persisted; it indexes levelScores, scoreLow, scoreHigh and the
     * ending tables.
     */
    public static int level;
    /**
     * Counts play frames while no game over is shown; the results screen subtracts a tenth of it.
     */
    public static int timePenalty;
    public static int deaths;
    public static int levelScore;
    public static int bonuses;
    public static int alphaLevels;
    public static int cachedTileCount;
    public static long lastTapTime;
    public static int scriptCount;
    public static int loadedLevel;
    public static int scriptPos;
    public static int playerPlaced;
    /**
     * Double-tap tracker set by keyPressed: the pairs 1/2, 3/4 and 5/6 are the first and second
     * tap of three direction groups.
     */
    public static int tapState;
    /**
     * Flash animation of the energy bar in drawHud: old and new bar lengths and a countdown whose
     * odd values draw the highlight. The A fields below do the same for health.
     */
    public static int barStartB;
    public static int barTargetB;
    public static int barTimerB;
    /**
     * Incremented once per frame by run, used for blinking and icon animation, and saved and
     * restored with checkpoints.
     */
    public static int frameCounter;
    /**
     * Last view position handed to scrollMap, in positive world units at 16 per map tile;
     * drawMapView places the buffer image by its distance from the buffer origin.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Screen being run; paint dispatches on it each frame, and the value 0 ends the loop in run.
     */
    public static int gameState;
    public static int prevState;
    /**
     * State to enter when the current message ends; prevState keeps the state that was active when
     * the message appeared.
     */
    public static int returnState;
    public static int barStartA;
    public static int barTargetA;
    public static int barTimerA;
    /**
     * Text id in table 3 shown in a box over the bottom HUD, or -1. While set, map and sprite
     * drawing stop at y 113.
     */
    public static int bottomHintId;
    /**
     * Redraw request bits whose meaning depends on the screen, with -1 asking for everything.
     * drawScriptFrame uses bit 1 for the top bar and bit 2 for the bottom, updateMessage uses bit
     * 1 for the text band and bit 2 for clearing, and most menu screens treat any non-zero value
     * as redraw-all.
     */
    public static int redrawFlags;
    public static int playingSound;
    public static int mapCellCount;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * 0 while playing; 1 once the player is in state 9 and at rest, which shows the retry prompt
     * and stops both the pause key and the time count.
     */
    public static int gameOverState;
    /**
     * 0 idle, 1 darkening, 2 held dark, 3 lightening; drawHud steps it together with fadeLevel.
     */
    public static int focusMode;
    public static int fadeLevel;
    /**
     * Buffer column and row, in tiles, that hold map column mapOriginX and row mapOriginY. The
     * buffer wraps, so map column mapOriginX + 1 sits at buffer column (viewOffsetX + 1) % 14.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    /**
     * Icon last drawn in each of the three HUD slots; -1 forces that slot to redraw.
     */
    public static int[] slotIcons;
    /**
     * Bar lengths drawn last time, or -1 before the first draw so the first value does not start a
     * flash.
     */
    public static int lastBarB;
    public static int lastBarA;
    public static int progressDrawn;
    public static int lastHintId;
    /**
     * Bits naming HUD parts that drawHud repaints this frame: 1 the top panel, 2 the hint text,
     * 0x10000 the bottom panel, 0x20000 the health bar and 0x40000 the energy bar. -1 repaints all
     * and also blacks both bands; drawHud resets it to 0 at the end.
     */
    public static int hudDirty;
    /**
     * Multiplies the frame length in run; 1 gives 1000 / 14 = 71 ms per frame.
     */
    public static int speedFactor;
    /**
     * Number of the running script and the byte offsets where its opcodes start and end in
     * scriptData; scriptPos is the read position between them.
     */
    public static int scriptIndex;
    public static int scriptEnd;
    public static int scriptStart;
    /**
     * Wipe countdown set to 19 by startScript and lowered by 2 per frame in drawScriptFrame. The
     * script waits while it is 9 or more, and narrowing of the view only starts when it reaches 0.
     */
    public static int transitionTimer;
    /**
     * Frames left on a script wait started by opcode 42.
     */
    public static int waitTicks;
    public static int hintId;
    public static int hintTimer;
    /**
     * Number of levels that can be picked from the level list, kept within 1..7.
     */
    public static int unlockedLevels;
    /**
     * Start time of the current frame; waitUntil measures its delay from it.
     */
    public static long frameTime;
    /**
     * Map tile coordinates of the top-left cell held in the 14 by 13 buffer window.
     */
    public static int mapOriginX;
    public static int mapOriginY;
    /**
     * Frames of vertical camera shake left; drawWorld alternates the offset's sign and lowers it
     * each frame.
     */
    public static int shakeAmount;
    public static int specialCount;
    public static int targetCount;
    public static int lowCount;
    public static int topCount;
    public static int enemyCount;
    public static int actorCount;
    /**
     * Entries used in killedIds, the ids of level-spawned actors destroyed since the last spawn.
     */
    public static int killedCount;
    public static int backCount;
    /**
     * Level the checkpoint belongs to, -1 for none. restoreCheckpoint and unloadLevel keep
     * checkpoint data only while it equals level.
     */
    public static int savedLevel;
    public static int savedEntityCount;
    public static int savedKilledCount;
    public static int drawCount;
    public static GameActor[] actors;
    public static int lastCamX;
    public static int lastCamY;
    public static boolean ghostFlag;
    public static boolean hidden;
    /**
     * Level bits whose unlock demo page has already been shown; persisted by syncSettings.
     */
    public static int unlockBits;
    /**
     * Count of loadStep calls during loadResources, 0..34, or -1 when no loading screen is active.
     */
    public static int loadProgress;
    /**
     * Up to 96 ids recorded by destroyActor. saveCheckpoint copies them to savedKilledIds, which
     * addActor consults while a level loads so killed actors stay gone.
     */
    public static int[] killedIds;
    public static Random random = new Random();
    public static String versionKey = "MIDlet-Version";
    /**
     * Name of the record store holding settings and scores.
     */
    private static String recordStoreName = "POPWW";
    public static GameActor[] backActors;
    /**
     * Checkpoint copies of actor state from saveToArray; element 0 of each copy is compared with
     * actorId in restoreCheckpoint.
     */
    public static int[][] savedEntities;
    public static boolean checkpointFlip;
    /**
     * Command run with value 1 after each respawn, so whatever the checkpoint triggered is
     * triggered again.
     */
    public static int checkpointCommand;
    public static int savedFrameCount;
    /**
     * Respawn position in 8.8 fixed point; -1 for both means no checkpoint yet.
     */
    public static int checkpointX;
    public static int checkpointY;
    public static int[] savedKilledIds;
    /**
     * Per-level score thresholds: a score below scoreLow shows rating text 63, below scoreHigh
     * text 64, otherwise text 65 of table 1.
     */
    public static short[] scoreLow;
    public static short[] scoreHigh;
    public static Player[] players;
    public static SpriteFont[] panelSprites;
    public static SpriteFont[] tilesets;
    public static SpriteFont[] iconSprites;
    public static SpriteFont fontSprite;
    public static SpriteFont titleSprite;
    public static SpriteFont splashSprite;
    /**
     * Top of an 8-deep stack of gameState, menuId and menuSelection, filled by pushState and
     * emptied by popMenu; -1 when empty.
     */
    public static int stateStackTop;
    public static int[] savedMenus;
    public static int[] savedSelections;
    public static int[] savedStates;
    /**
     * Image per unique tile, indexed through mapTiles; the entry for a negative tile number stays
     * null and draws nothing.
     */
    public static Image[] tileImages;
    public static int unusedBarMax;
    /**
     * Frames until the task hint set by command 3 is cleared, counted down by runScript once the
     * wipe is over.
     */
    public static int hintTimeout;
    public static int taskHintId;
    public static int taskCursorX;
    public static GameView instance;
    /**
     * Scratch buffers for one 10 by 10 tile in createTileImage: palette indexes and their ARGB
     * colors.
     */
    public static byte[] tileRow;
    public static int[] tilePixels;
    /**
     * Frame counter of the current screen. Most update methods increment it first and draw their
     * static parts when it reaches 1, or 0 for screens entered with -1; setting it back makes the
     * next frame redraw.
     */
    public static int stateStep = 0;
    public static int spareCounter;
    /**
     * Temporary list of distinct tile ids used while precacheTiles builds images.
     */
    public static int[] uniqueTileIds;
    public static int spareValue;
    public static int spareIndex;
    /**
     * Actors drawn, updated and animated this frame, rebuilt by rebuildDrawList in drawing order.
     */
    public static GameActor[] drawList;
    /**
     * True only inside spawnLevelObjects; addActor then assigns ids and skips actors killed before
     * the checkpoint.
     */
    public static boolean loadingLevel;
    /**
     * Returned by getText for a missing table or index, so callers never receive null.
     */
    public static StringBuffer emptyText;
    public static long pendingTime;
    public static int hintRow;
    /**
     * Base entry number per level in the /m and /l libraries; the level's script, spawn and text
     * entries sit at base + 8, + 16 and + 24. Index 7 is the level drawn behind the menus.
     */
    public static byte[] levelFiles;
    /**
     * Next id handed out by addActor during loading; reset to 0 at the start of each spawn so ids
     * repeat.
     */
    public static int nextActorId;
    public static int gameMode;
    public static int comboAssist;
    public static int damageCounter;
    public static int hurtCounter;
    public static boolean playerActive;
    public static boolean frozen;
    public static boolean paused;

    static {
        hidden = false;
        ghostFlag = false;
        painting = false;
        comboMasks = new int[]{262144, 524288, 2, 8};
        comboIndex = 0;
        lastComboTime = 0L;
        cheatMode = false;
        gameOverState = 0;
        speedFactor = 1;
        focusActor = null;
        showHints = true;
        cameraDirty = true;
        drawListDirty = true;
        redrawFlags = -1;
        // Menu rows in the menuItems layout, 36 meaning empty. Row 1 is the main menu, row 5 the
        // pause menu, row 6 the exit confirmation whose item 22 ends the program and the only one
        // with a drawn title, and row 8 the startup sound prompt.
        menus = new int[][]{{36, 36, 34}, {36, 1, 2, 3, 4, 5, 6, 36, 30}, {1, 8, 7, 29, 30}, {2, 9, 11, 13, 29, 30},
                {4, 15, 16, 17, 29, 30}, {36, 19, 2, 17, 20, 34, 6, 29, 30}, {21, 22, 23, 29, 30},
                {37, 38, 39, 40, 41, 42, 43}, {24, 25, 26, 36, 30}};
        players = new Player[4];
        playingSound = -1;
        pendingTime = 0L;
        musicOn = false;
        vibrate = true;
        hintRow = -1;
        loadProgress = -1;
        progressDrawn = 0;
        // Eight slots for the state stack; the menu structure has to keep nesting within that
        // depth.
        savedStates = new int[8];
        savedMenus = new int[8];
        savedSelections = new int[8];
        stateStackTop = -1;
        menuMin = 0;
        menuMax = 1;
        levelScores = new int[7];
        scoreLow = new short[]{110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
        scoreHigh = new short[]{610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
        unlockedLevels = 1;
        level = 0;
        clearScreen = false;
        endingImage = 0;
        endingPage = 0;
        endingTextBase = new int[]{4, 7, 9, 9, 11, 11, 13};
        endingPageCounts = new int[]{3, 2, 0, 2, 0, 2, 3};
        briefingTextBase = new int[]{2, 7, 9, 9, 11, 11, 13};
        briefingPageCounts = new int[]{2, 3, 2, 0, 2, 0, 2};
        briefingPage = 0;
        hudDirty = -1;
        slotIcons = new int[]{0, 0, 0};
        unlockBits = 0;
        hintId = -1;
        lastHintId = -1;
        hintTimer = 0;
        lastBarA = -1;
        barTimerA = 0;
        lastBarB = -1;
        barTimerB = 0;
        drawnInvincible = false;
        fadeLevel = 0;
        focusMode = 0;
        bottomHintId = -1;
        tileTypes = null;
        mapWidth = 0;
        mapHeight = 0;
        mapCellCount = 0;
        tileIndexes = null;
        tileMap = null;
        mapTiles = null;
        tileFlags = null;
        loadedLevel = -1;
        levelFiles = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        savedLevel = -1;
        checkpointX = -1;
        checkpointY = -1;
        checkpointFlip = false;
        checkpointCommand = 0;
        // 96 matches the capacity of actors, so every level-spawned actor can be recorded once.
        killedIds = new int[96];
        savedKilledIds = new int[96];
        playerPlaced = 0;
        levelData = null;
        inTask = false;
        panMode = false;
        spareCounter = 0;
        spareValue = 0;
        spareIndex = 0;
        unusedBarMax = 0;
        viewX = 0;
        viewY = 0;
        mapOriginX = 0;
        mapOriginY = 0;
        viewOffsetX = 0;
        viewOffsetY = 0;
        redrawNeeded = false;
        frameImage = null;
        offscreenGraphics = null;
        tileRow = new byte[100];
        tilePixels = new int[100];
        shakeAmount = 0;
        lastCamX = -1;
        lastCamY = -1;
        cameraMoved = true;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysDown = 0;
        keysToClear = 0;
        inputLockTimer = 0;
        tapState = 0;
        lastTapTime = 0L;
        emptyText = new StringBuffer().append("no string");
        textTable = new StringBuffer[5][];
    }

    /**
     * super(false) keeps key events coming to keyPressed and the other handlers. The constructor
     * makes this canvas current and starts the thread whose run drives the whole game.
     */
    public GameView() {
        super(false);
        instance = this;
        Display.getDisplay(cMIDlet.midlet).setCurrent(this);
        new Thread(this).start();
    }

    public static void addActor(GameActor actor) {
        // While a level loads, ids follow spawn order, so the same level data produces the same
        // ids every time. An actor whose id was recorded as killed at the last checkpoint is not
        // filed at all. Actors added later get -1, and destroyActor does not record them.
        if (loadingLevel) {
            actor.actorId = nextActorId++;
            for (int i = 0; i < savedKilledCount; i++) {
                if (actor.actorId == savedKilledIds[i]) {
                    return;
                }
            }
        } else {
            actor.actorId = -1;
        }
        // Each list has a fixed capacity; an actor arriving at a full list is silently not filed
        // but drawListDirty is still set.
        if (actor.layer == -1) {
            if (backCount < 48) {
                backActors[backCount] = actor;
                backCount++;
            }
        } else if (actor.layer == 0) {
            if (lowCount < 48) {
                lowActors[lowCount] = actor;
                lowCount++;
            }
        } else if (actor.layer == 3) {
            if (topCount < 96) {
                topActors[topCount] = actor;
                topCount++;
            }
        } else if (actorCount < 96) {
            actors[actorCount] = actor;
            actorCount++;
            // enemies and specialActors have 96 slots, the same as actors, so the actorCount check
            // also keeps them in bounds.
            if (actor.type == 458754) {
                enemies[enemyCount] = actor;
                enemyCount++;
            }
            if (actor.type == 196621) {
                targetCount++;
            }
            if (actor.type == 10) {
                specialActors[specialCount] = actor;
                specialCount++;
            }
        }
        drawListDirty = true;
    }

    /**
     * Marks the current level as completed by setting its bit in GameActor.abilityFlags, saves,
     * and enters the ending screen. The level-to-bit mapping is the same one updateResults and
     * updateDemo use, so all three must change together. Any running script is ended first so the
     * player's script flags are restored.
     */
    private static void completeLevel(int value) {
        if (inTask) {
            endScript();
        }
        int bit = 0;
        switch (level) {
            case 0:
                bit = 32;
                break;
            case 1:
                bit = 1;
                break;
            case 2:
                bit = 64;
                break;
            case 3:
                bit = 256;
                break;
            case 4:
                bit = 4;
                break;
            case 5:
                bit = 8;
                break;
            default:
                break;
        }
        GameActor.abilityFlags |= bit;
        syncSettings(true);
        gameState = 18;
        // -1 so updateEnding's first increment brings stateStep to 0, which is when it sets up the
        // ending picture.
        stateStep = -1;
        // A duration of 0 shows the loading text for a single frame before state 18 resumes.
        showMessage(getText(1, 29), 0L, gameState);
    }

    /**
     * Copies a rectangle of frameImage to the screen by clipping to the target and drawing the
     * whole image at (imageX, imageY). During a finished script wipe the rectangle is cut to the
     * band from y 35 to 93, and with a bottom hint to above y 113. Example: y 30 and height 110 in
     * a script become y 35 and height 58.
     */
    public static void blitView(int x, int y, int width, int height, int imageX, int imageY) {
        if (inTask && transitionTimer == 0) {
            if (y + height < 35) {
                return;
            }
            if (y < 35) {
                height -= 35 - y;
                y = 35;
            }
            if (y > 93) {
                return;
            }
            if (y + height > 93) {
                height = 93 - y;
            }
        }
        if (bottomHintId >= 0) {
            if (y > 113) {
                return;
            }
            if (y + height > 113) {
                height = 113 - y;
            }
        }
        // Only reports the rectangle when it leaves the 128 by 110 view area starting at y 25;
        // drawing still proceeds.
        if (x < 0 || x + width > 128 || y < 25 || y + height > 135) {
            System.out.println(new StringBuffer().append("ERROR: BB_Copy2Screen(").append(x).append(", ").append(y)
                    .append(", ").append(width).append(", ").append(height).append(")").toString());
        }
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.drawImage(frameImage, imageX, imageY, 0);
    }

    /**
     * Blits the wrapping 140 by 130 map buffer to the 128 by 110 view at y 25. ox and oy are the
     * buffer pixels at the view's top-left: the buffer origin's tile offset times 10 plus the
     * view's distance from the map origin, scaled from 16 world units to 10 pixels per tile.
     */
    public static final void drawMapView() {
        int originX = viewOffsetX * 10;
        int originY = viewOffsetY * 10;
        int ox = viewOffsetX * 10 + (viewX - mapOriginX * 16) * 5 / 8;
        int oy = viewOffsetY * 10 + (viewY - mapOriginY * 16) * 5 / 8;
        if (ox > 140) {
            ox -= 140;
        }
        if (oy > 130) {
            oy -= 130;
        }
        if (ox < originX && ox + 128 > originX) {
            System.out.println(new StringBuffer().append("ERROR: ox=").append(ox).append(" < OX=").append(originX)
                    .append(", ox+DEF.SV_W=").append(ox + 128).append(" > OX").toString());
        }
        if (oy < originY && oy + 110 > originY) {
            System.out.println(new StringBuffer().append("ERROR: oy=").append(oy).append(" < OY=").append(originY)
                    .append(", oy+DEF.SV_H=").append(oy + 110).append(" > OY").toString());
        }
        // the offscreen map buffer wraps around; draw it in up to four parts
        int singleX = ox >= originX && ox > 12 ? 0 : 1;
        int singleY = oy >= originY && oy > 20 ? 0 : 1;
        if (singleX != 0) {
            if (singleY != 0) {
                blitView(0, 25, 128, 110, 0 - ox, 25 - oy);
            } else {
                int splitY = 130 - oy;
                blitView(0, 25, 128, splitY, 0 - ox, 25 - oy);
                blitView(0, 25 + splitY, 128, 110 - splitY, 0 - ox, 25 + splitY);
            }
        } else if (singleY != 0) {
            int splitX = 140 - ox;
            blitView(0, 25, splitX, 110, 0 - ox, 25 - oy);
            blitView(0 + splitX, 25, 128 - splitX, 110, 0 + splitX, 25 - oy);
        } else {
            int splitX = 140 - ox;
            int splitY = 130 - oy;
            blitView(0, 25, splitX, splitY, 0 - ox, 25 - oy);
            blitView(0 + splitX, 25, 128 - splitX, splitY, 0 + splitX, 25 - oy);
            blitView(0, 25 + splitY, splitX, 110 - splitY, 0 - ox, 25 + splitY);
            blitView(0 + splitX, 25 + splitY, 128 - splitX, 110 - splitY, 0 + splitX, 25 + splitY);
        }
    }

    /**
     * Draws map cells x..x+width-1 by y..y+height-1 into the wrapping buffer, clamped to the 14 by
     * 13 window at mapOriginX/Y. A cell lands at ((cell - origin + viewOffset) mod size) * 10
     * pixels; with mapOriginX 20 and viewOffsetX 10, column 23 goes to pixel 130 and column 24
     * wraps to 0.
     */
    public static final void redrawTiles(int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;
        if (x < mapOriginX) {
            x = mapOriginX;
        }
        if (right > mapOriginX + 14) {
            right = mapOriginX + 14;
        }
        if (y < mapOriginY) {
            y = mapOriginY;
        }
        if (bottom > mapOriginY + 13) {
            bottom = mapOriginY + 13;
        }
        if (x < right && y < bottom) {
            // The clip must cover the whole buffer because the cells may be spread over both sides
            // of the wrap.
            offscreenGraphics.setClip(0, 0, 140, 130);
            int rowStart = y * mapWidth;
            int startPx = (x + (viewOffsetX - mapOriginX)) % 14 * 10;
            int startPy = (y + (viewOffsetY - mapOriginY)) % 13 * 10;
            // A single column or a single row, as scrollMap asks for after small scrolls, takes a
            // one-dimensional loop; anything else walks the block column by column.
            if (width == 1) {
                int py = startPy;
                for (int row = y; row < bottom; row++) {
                    if (py >= 130) {
                        py -= 130;
                    }
                    drawTile(offscreenGraphics, x + rowStart, startPx, py);
                    rowStart += mapWidth;
                    py += 10;
                }
                return;
            }
            if (height == 1) {
                int px = startPx;
                for (int col = x; col < right; col++) {
                    if (px >= 140) {
                        px -= 140;
                    }
                    drawTile(offscreenGraphics, col + rowStart, px, startPy);
                    px += 10;
                }
                return;
            }
            int px = startPx;
            for (int col = x; col < right; col++) {
                if (px >= 140) {
                    px -= 140;
                }
                int cell = rowStart;
                int py = startPy;
                for (int row = y; row < bottom; row++) {
                    if (py >= 130) {
                        py -= 130;
                    }
                    drawTile(offscreenGraphics, col + cell, px, py);
                    cell += mapWidth;
                    py += 10;
                }
                px += 10;
            }
            return;
        }
    }

    /**
     * Moves the buffer window to follow the view at (newViewX, newViewY) in world units, redrawing
     * only the tile strips that scrolled in. Horizontally the view may sit 0..16 units past the
     * window origin and vertically 0..32, which with the 140 by 130 buffer leaves room for the 128
     * by 110 view plus its sub-tile offset.
     */
    public static void scrollMap(int newViewX, int newViewY) {
        boolean redrawAll = redrawNeeded;
        if (!redrawAll) {
            int dx = newViewX - mapOriginX * 16;
            if (dx < 0) {
                // Rounded up: dx -1 moves the origin one column left and dx -17 moves it two,
                // leaving the view 0..15 units inside.
                int cols = (-dx + 15) / 16;
                if (cols >= 14) {
                    redrawAll = true;
                } else {
                    mapOriginX -= cols;
                    viewOffsetX -= cols;
                    if (viewOffsetX < 0) {
                        viewOffsetX += 14;
                    }
                    redrawTiles(mapOriginX, mapOriginY, cols, 13);
                }
            } else if (dx > 16) {
                // Example: mapOriginX 10 and newViewX 200 give dx 40 and cols 2, so the origin
                // becomes 12 with the view 8 units in, and map columns 24 and 25 are drawn into
                // the buffer slots just vacated.
                int cols = (dx - 1) / 16;
                if (cols >= 14) {
                    redrawAll = true;
                } else {
                    mapOriginX += cols;
                    viewOffsetX += cols;
                    if (viewOffsetX >= 14) {
                        viewOffsetX -= 14;
                    }
                    // The new columns are the last cols of the moved window, drawn over the buffer
                    // columns that held the columns scrolled off the left.
                    redrawTiles(mapOriginX + 14 - cols, mapOriginY, cols, 13);
                }
            }
        }
        if (!redrawAll) {
            int dy = newViewY - mapOriginY * 16;
            if (dy < 0) {
                int rows = (-dy + 15) / 16;
                if (rows >= 13) {
                    redrawAll = true;
                } else {
                    mapOriginY -= rows;
                    viewOffsetY -= rows;
                    if (viewOffsetY < 0) {
                        viewOffsetY += 13;
                    }
                    redrawTiles(mapOriginX, mapOriginY, 14, rows);
                }
            } else if (dy > 32) {
                // Subtracting 17 keeps the view at most 32 units below the row origin: dy 50 moves
                // 2 rows and leaves 18, dy 33 moves 1 and leaves 17.
                int rows = (dy - 17) / 16;
                if (rows >= 13) {
                    redrawAll = true;
                } else {
                    mapOriginY += rows;
                    viewOffsetY += rows;
                    if (viewOffsetY >= 13) {
                        viewOffsetY -= 13;
                    }
                    redrawTiles(mapOriginX, mapOriginY + 13 - rows, 14, rows);
                }
            }
        }
        // A full redraw puts the origin at the view's tile and resets the buffer offsets, then
        // clamps the window so it does not run past the map's right or bottom edge, carrying the
        // excess in viewOffsetX/Y.
        if (redrawAll) {
            mapOriginX = newViewX / 16;
            mapOriginY = newViewY / 16;
            viewOffsetX = 0;
            viewOffsetY = 0;
            if (mapOriginX > mapWidth - 14) {
                viewOffsetX = mapOriginX - (mapWidth - 14);
                mapOriginX = mapWidth - 14;
            }
            if (mapOriginY > mapHeight - 13) {
                viewOffsetY = mapOriginY - (mapHeight - 13);
                mapOriginY = mapHeight - 13;
            }
            redrawTiles(mapOriginX, mapOriginY, 14, 13);
        }
        redrawNeeded = false;
        viewX = newViewX;
        viewY = newViewY;
    }

    /**
     * Builds a 10 by 10 opaque image for one tile from the 100 palette-index bytes at the tile's
     * offset in tileset 0, colored through palette 0.
     */
    private static Image createTileImage(int tile, int palette) {
        int offset = tilesets[0].pixelOffsets[tile] & 0xffff;
        System.arraycopy(tilesets[0].pixelData, offset, tileRow, 0, 100);
        if (loadedLevel != 7) {
            int i = 0;
            while (i < 100) {
                tilePixels[i] = tilesets[0].palettes[0][tileRow[i++] & 0xff];
            }
        } else {
            // the menu background level is drawn tinted
            for (int i = 0; i < 100; i++) {
                int color = tilesets[0].palettes[0][tileRow[i] & 0xff];
                int gray = (((color & 0xff0000) >> 16) + ((color & 0xff00) >> 8) + (color & 0xff)) / 3;
                // Keeps the top byte and puts the channel average into red only. Example: 0x336699
                // averages (51 + 102 + 153) / 3 = 102 and becomes 0x660000.
                tilePixels[i] = color & ~0xffffff | gray << 16;
            }
        }
        return Image.createRGBImage(tilePixels, 10, 10, false);
    }

    /**
     * Opens a menu on top of the current screen; popMenu later returns to the screen saved here.
     */
    private static void pushMenu(int menu, int selection) {
        pushState();
        openMenu(menu, selection);
    }

    /**
     * Creates the level's actors from levelData. Each record is a count byte followed by that many
     * 16-bit little-endian signed values: kind, x, y, then parameters. Positions are scaled by 8/5
     * into world units, so x 100 becomes 160. Kind 0 places the player; other kinds map to an
     * actor type and variant.
     */
    public static void spawnLevelObjects() {
        nextActorId = 0;
        loadingLevel = true;
        int pos = 0;
        int[] values = new int[17];
        int[] params = new int[14];
        byte[] data = levelData;
        playerPlaced = 0;
        int spawned = 0;
        while (pos < data.length) {
            for (int i = 0; i < 17; i++) {
                values[i] = 0;
            }
            int valueCount = data[pos++] & 0xff;
            for (int i = 0; i < valueCount; i++) {
                // The cast sign-extends, so bytes FF FF read as -1 and a record can carry negative
                // parameters.
                values[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int kind = values[0];
            int x = values[1] * 8 / 5;
            int y = values[2] * 8 / 5;
            for (int i = 0; i < 14; i++) {
                params[i] = values[i + 3];
            }
            int type = -1;
            int variant = -1;
            switch (kind) {
                case 0:
                    playerPlaced = 1;
                    // The first spawn of a level has no checkpoint, so the player's spawn position
                    // becomes the checkpoint; later respawns start from the saved checkpoint
                    // instead.
                    if (checkpointX == -1 && checkpointY == -1) {
                        checkpointX = x << 8;
                        checkpointY = y << 8;
                        checkpointFlip = params[0] != 0;
                    }
                    addActor(player);
                    player.spawnAt(checkpointX, checkpointY, checkpointFlip);
                    // Setting camera.posX/Y straight to the new goal places the view at once
                    // instead of letting drawWorld ease toward it across the level.
                    updateCamera();
                    camera.posX = cameraX;
                    camera.posY = cameraY;
                    redrawNeeded = true;
                    break;
                case 1:
                    type = 458754;
                    variant = 0;
                    break;
                case 4:
                    type = 5;
                    variant = -1;
                    break;
                case 6:
                    type = 6;
                    variant = 2;
                    break;
                case 7:
                    type = 131080;
                    variant = 3;
                    break;
                case 8:
                    type = 9;
                    variant = 8;
                    break;
                case 9:
                    type = 10;
                    variant = 7;
                    break;
                case 10:
                    type = 11;
                    variant = -1;
                    break;
                case 11:
                    type = 524304;
                    variant = -1;
                    break;
                case 12:
                    type = 524305;
                    variant = -1;
                    break;
                case 13:
                    type = 524306;
                    variant = 6;
                    break;
                case 14:
                    type = 19;
                    variant = 6;
                    break;
                case 15:
                    type = 196621;
                    variant = 14;
                    break;
                case 16:
                    type = 15;
                    variant = 13;
                    break;
                case 17:
                    {
                        int marker = params[0];
                        break;
                    }
                default:
                    break;
            }
            if (type >= 0) {
                new GameActor(type, variant, camera, x, y, params);
            }
        }
        loadingLevel = false;
        // Runs after all actors exist and have ids, so saved state can be matched to them; the
        // checkpoint command then reruns with value 1 on the restored actors.
        restoreCheckpoint();
        if (checkpointCommand != 0) {
            runCommand(checkpointCommand, 1);
        }
        System.gc();
    }

    /**
     * Blocks new key events for the given number of frames and forgets current key state, so a key
     * still held from the previous screen does not register as a fresh press when the lock ends.
     */
    public static void lockInput(int frames) {
        inputLockTimer = frames;
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * Performs the menu action in the low 16 bits. Items carrying 0x10000 are disabled and do
     * nothing. Most actions push the current state so Back returns to it; toggles rewrite
     * settings, save them and set stateStep to 0 so the menu is redrawn with the new label.
     */
    private static void handleMenuAction(int action) {
        if ((action & 0x10000) != 0) {
            return;
        }
        switch (action & 0xffff) {
            case 0:
                pushMenu(1, 1);
                break;
            case 1:
                // The level-select item (row 2, index 2) is disabled until a second level is
                // unlocked.
                if (unlockedLevels <= 1) {
                    menus[2][2] |= 0x10000;
                } else {
                    menus[2][2] &= ~0x10000;
                }
                pushMenu(2, 1);
                break;
            case 2:
                pushMenu(3, 1);
                break;
            case 3:
                pushState();
                gameState = 7;
                break;
            case 4:
                pushMenu(4, 1);
                break;
            case 5:
                pushState();
                gameState = 10;
                menuMin = 0;
                menuMax = 5;
                menuIndex = 0;
                redrawFlags = 1;
                break;
            case 6:
                pushMenu(6, 2);
                break;
            case 7:
                pushState();
                gameState = 12;
                break;
            case 8:
                pushState();
                gameState = 15;
                break;
            case 9:
                musicOn = !musicOn;
                if (!musicOn) {
                    stopSound();
                }
                syncSettings(true);
                stateStep = 0;
                break;
            case 11:
                vibrate = !vibrate;
                if (vibrate) {
                    playSound(-1);
                }
                syncSettings(true);
                stateStep = 0;
                break;
            case 13:
                showHints = !showHints;
                syncSettings(true);
                stateStep = 0;
                break;
            case 15:
                pushState();
                openDemo(0, -1);
                break;
            case 16:
                pushState();
                openDemo(1, -1);
                break;
            case 17:
                // The pause menu runs on the map buffer, while instructions need the full-screen
                // buffer; updateInstructions creates the map buffer again on the way back.
                if (gameState == 17) {
                    createScreenBuffer();
                }
                pushState();
                gameState = 9;
                menuMin = 0;
                menuMax = 2;
                menuIndex = 0;
                break;
            case 19:
                lockInput(10);
                hudDirty = -1;
                popMenu();
                break;
            case 20:
                lockInput(10);
                popMenu();
                // 255 sets all restartLevel flags: checkpoint and actors cleared, objects
                // respawned with counters reset, then play restarted with music.
                restartLevel(255);
                break;
            case 22:
                gameState = 0;
                break;
            case 23:
            case 29:
                popMenu();
                break;
            case 25:
                musicOn = true;
                if (!musicOn) {
                    stopSound();
                }
                syncSettings(true);
                playSound(0);
                gameState = 5;
                redrawFlags = -1;
                stateStep = 0;
                lockInput(10);
                break;
            case 26:
                musicOn = false;
                syncSettings(true);
                gameState = 5;
                redrawFlags = -1;
                stateStep = 0;
                lockInput(10);
                break;
            case 30:
                // Action 30 runs whichever item the cursor is on, so a soft key labelled 30
                // behaves like pressing select.
                if (selectableCount > 0) {
                    handleMenuAction(menuItems[menuSelection]);
                }
                break;
            case 34:
                lockInput(10);
                unloadLevel();
                createScreenBuffer();
                // Pops every pushed screen until the main menu (state 6, menu 1) is back on top.
                while (gameState != 6 || menuId != 1) {
                    popMenu();
                }
                showMessage(getText(1, 29), 0L, gameState);
                break;
            default:
                break;
        }
    }

    /**
     * Draws soft-key labels from text table 0 at the bottom corners; 36 means no label on that
     * side.
     */
    private static void drawSoftKeys(Graphics graphics, int left, int right) {
        if (left != 36) {
            fontSprite.setPalette(0);
            fontSprite.drawText(graphics, getText(0, left), 2, 159, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != 36) {
            fontSprite.setPalette(0);
            fontSprite.drawText(graphics, getText(0, right), 126, 159, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws the menu backdrop from level 7, loading it if another level is loaded, then blacks out
     * the top 49 and bottom 15 pixels and adds the logo when asked. Loading the backdrop unloads
     * the current level and clears all actors, so it is only used outside play.
     */
    private static void drawMenuBackground(Graphics graphics, boolean withLogo) {
        if (loadedLevel != 7) {
            unloadLevel();
            loadLevel(7);
        }
        if (loadedLevel == 7) {
            for (int row = 0; row < mapHeight; row++) {
                int cell = row * mapWidth;
                int y = row * 10;
                // Twenty-two 10-pixel columns overflow the 128-pixel screen; drawTile swallows
                // errors from cells outside the map.
                for (int col = 0; col < 22; col++) {
                    drawTile(graphics, cell, col * 10, y + 7);
                    cell++;
                }
            }
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 49);
        graphics.fillRect(0, 145, 128, 15);
        if (panelSprites != null && withLogo) {
            panelSprites[0].drawFrame(graphics, 0, 64, 4, 0, 0, 0);
        }
    }

    /**
     * Fills a horizontal band from top to bottom with edge lines, used behind timed message text.
     */
    private static void drawMessageBand(int top, int bottom) {
        screenGraphics.setColor(-61167);
        screenGraphics.fillRect(0, top, 128, bottom - top);
        screenGraphics.setColor(-16777216);
        screenGraphics.drawLine(0, top, 128, top);
        screenGraphics.drawLine(0, bottom, 128, bottom);
    }

    /**
     * Draws the decorative top and bottom frame pieces; it does nothing until panelSprites[2] is
     * loaded, which lets the loading screen call it early.
     */
    public static final void drawFrameBars(Graphics graphics, int top, int bottom) {
        if (panelSprites[2] == null) {
            return;
        }
        panelSprites[2].drawFrame(graphics, 0, 64, top, 0, 0, 0);
        panelSprites[2].drawFrame(graphics, 2, 64, top + 11, 0, 0, 0);
        panelSprites[2].drawFrame(graphics, 1, 64, bottom, 0, 0, 0);
        panelSprites[2].drawFrame(graphics, 2, 64, bottom - 11, 0, 0, 0);
    }

    /**
     * Shows the page counter between two arrow icons. Example: menuMin 7, menuMax 12 and menuIndex
     * 9 show 3 / 6.
     */
    private static void drawPageCounter() {
        iconSprites[6].drawFrame(offscreenGraphics, 4, 44, 154, 0, 0, 0);
        iconSprites[6].drawFrame(offscreenGraphics, 0, 84, 154, 0, 0, 0);
        fontSprite.setPalette(0);
        fontSprite.drawString(offscreenGraphics, new StringBuffer().append("").append(menuIndex - menuMin + 1).append(" / ")
                .append(menuMax - menuMin + 1).toString(), 64, 159, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws a label at the left and its point value right-aligned at x 113 on the same row.
     */
    private static void drawScoreLine(Graphics graphics, int y, StringBuffer label, int points) {
        fontSprite.drawText(graphics, label, 15, y, Graphics.TOP | Graphics.LEFT);
        fontSprite.drawString(graphics, new StringBuffer().append("").append(points).toString(), 113, y,
                Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws the cached image of one map cell. Any failure, such as an out-of-range cell or a null
     * image for an empty tile, is swallowed so that cell is simply left as it was.
     */
    private static void drawTile(Graphics graphics, int cell, int x, int y) {
        try {
            short index = mapTiles[cell];
            graphics.drawImage(tileImages[index], x, y, 0);
        } catch (Exception e) {}
    }

    /**
     * Switches cheat mode. Turning it on sets every ability and unlock bit and opens all seven
     * levels, then saves; turning it off resets those fields in memory, and only the enabling
     * branch calls syncSettings.
     */
    private static void toggleCheats() {
        if (cheatMode) {
            cheatMode = false;
            GameActor.abilityFlags = 0;
            unlockBits = 0;
            unlockedLevels = 1;
            return;
        }
        cheatMode = true;
        GameActor.abilityFlags = 65535;
        unlockBits = 65535;
        unlockedLevels = 7;
        syncSettings(true);
    }

    public static final void clearSoftKeyBar(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 145, 128, 15);
    }

    /**
     * Returns the tileFlags byte of the map cell at (x, y), 0 for a cell whose mapTiles index is
     * negative, and -1 outside the map.
     */
    public static int tileAt(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            short index = mapTiles[x + y * mapWidth];
            if (index < 0) {
                return 0;
            }
            return tileFlags[index];
        }
        return -1;
    }

    /**
     * Reads a little-endian 32-bit value; pos is a local copy, so the caller advances its own
     * position by 4.
     */
    private static int readInt(byte[] data, int pos) {
        return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 24;
    }

    /**
     * Returns the label for a menu item; the three toggle items show their own text when on and
     * the next text when off, e.g. item 9 shows text 9 with music on and text 10 with it off.
     */
    public static StringBuffer menuText(int item) {
        if (item == 9) {
            return getText(0, musicOn ? item : item + 1);
        }
        if (item == 11) {
            return getText(0, vibrate ? item : item + 1);
        }
        if (item == 13) {
            return getText(0, showHints ? item : item + 1);
        }
        return getText(0, item);
    }

    /**
     * Little-endian 16-bit read that sign-extends, so a stored 0xFFFF comes back as -1, which
     * still has every bit set.
     */
    private static short readShort(byte[] data, int pos) {
        return (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
    }

    private static void closeLib() {
        libName = null;
        entryOffsets = null;
        entryData = null;
        entryCount = 0;
    }

    /**
     * Drops one entry's bytes after its data has been parsed, to free memory while the rest of the
     * library stays open.
     */
    private static void freeEntry(int index) {
        if (index >= 0 && index < entryCount - 1 && entryData != null) {
            entryData[index] = null;
            return;
        }
    }

    /**
     * Entry i spans offsets i to i+1, so with entryCount offsets only entries 0..entryCount-2
     * exist; entryCount 5 gives entries 0..3. Empty entries and indexes outside that range return
     * null.
     */
    private static byte[] getEntry(int index) {
        if (index >= 0 && index < entryCount - 1) {
            if (entryOffsets[index + 1] - entryOffsets[index] == 0) {
                return null;
            }
            return entryData[index];
        }
        return null;
    }

    /**
     * Reads a whole library resource into memory. Layout: a 16-bit little-endian entry count, that
     * many 32-bit little-endian offsets, then the entries' bytes back to back. Sizes come from
     * offset differences and the bytes are read in order without seeking. Any failure, including a
     * missing resource, is reported through ErrorOverlay and returns false.
     */
    private static boolean openLib(String name) {
        closeLib();
        libName = name;
        try {
            System.gc();
            InputStream in = "a".getClass().getResourceAsStream(name);
            System.gc();
            entryCount = in.read() & 0xff;
            entryCount += (in.read() & 0xff) << 8;
            entryOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = in.read() & 0xff;
                entryOffsets[i] += (in.read() & 0xff) << 8;
                entryOffsets[i] += (in.read() & 0xff) << 16;
                entryOffsets[i] += (in.read() & 0xff) << 24;
            }
            entryData = new byte[entryCount][];
            for (int i = 0; i < entryCount - 1; i++) {
                int size = entryOffsets[i + 1] - entryOffsets[i];
                if (size > 0) {
                    entryData[i] = new byte[size];
                    new DataInputStream(in).readFully(entryData[i]);
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            ErrorOverlay.setError(e, new StringBuffer().append("Lib_Open(").append(name).append(")").toString());
            return false;
        }
    }

    /**
     * Loads the shared sprites on the game thread while the loading screen is up. Each loadStep
     * advances loadProgress and repaints; there are 34 calls in all, matching the divisor in
     * drawLoadingProgress. The logo (entry 0) and frame pieces (entry 2) are loaded first so the
     * loading screen can show them.
     */
    private void loadResources() {
        syncSettings(false);
        System.gc();
        loadProgress = 0;
        openLib("/s0");
        panelSprites = new SpriteFont[4];
        panelSprites[0] = new SpriteFont();
        panelSprites[0].load(getEntry(0), 0);
        freeEntry(0);
        redrawFlags = -1;
        loadStep();
        panelSprites[2] = new SpriteFont();
        panelSprites[2].load(getEntry(2), 0);
        freeEntry(2);
        redrawFlags = -1;
        loadStep();
        panelSprites[1] = new SpriteFont();
        panelSprites[1].load(getEntry(1), 0);
        freeEntry(1);
        loadStep();
        closeLib();
        loadStep();
        panelSprites[1].createImages(0, 0, -1, -1);
        openLib("/s2");
        iconSprites = new SpriteFont[15];
        for (int i = 0; i < 15; i++) {
            iconSprites[i] = new SpriteFont();
            iconSprites[i].load(getEntry(i), 0);
            freeEntry(i);
            loadStep();
        }
        // Library entries 15..17 are alternate palettes for the first icon sprite; they are kept
        // as raw bytes until the library is closed and used below.
        byte[][] palettes = new byte[3][];
        for (int i = 0; i < 3; i++) {
            palettes[i] = getEntry(15 + i);
        }
        closeLib();
        SpriteFont sprite = iconSprites[0];
        // Four image sheets: sheet 0 in the sprite's own colors and sheets 1..3 in the three extra
        // palettes; the raw pixel data is then released.
        sprite.sheetCount = 4;
        sprite.createImages(0, 0, -1, -1);
        for (int i = 0; i < 3; i++) {
            sprite.createImages(i + 1, 0, -1, 0);
            sprite.loadPalette(i + 1, 0, palettes[i]);
        }
        sprite.pixelData = null;
        sprite.pixelOffsets = null;
        sprite.palettes = null;
        System.gc();
        loadStep();
        for (int i = 1; i < 15; i++) {
            loadStep();
            iconSprites[i].createImages(0, 0, -1, -1);
            iconSprites[i].pixelData = null;
            iconSprites[i].pixelOffsets = null;
            iconSprites[i].palettes = null;
        }
        // Actor lists are allocated once here with their fixed capacities; addActor, clearActors
        // and rebuildDrawList rely on these sizes.
        backActors = new GameActor[48];
        lowActors = new GameActor[48];
        actors = new GameActor[96];
        topActors = new GameActor[96];
        enemies = new GameActor[96];
        specialActors = new GameActor[96];
        drawList = new GameActor[96];
        camera = new GameActor();
        GameActor.rootActor = camera;
        player = new GameActor(262145, 0, camera, 0, 0, null);
        GameActor.player = player;
        // Clears every list and sets loadedLevel to -1 so the menu backdrop is loaded fresh later.
        unloadLevel();
        loadProgress = -1;
        frameTime = System.currentTimeMillis();
        System.gc();
        // frameTime was just set, so this holds the finished loading screen for a full second.
        waitUntil(1000L);
    }

    /**
     * Loads one level: tile map from /m, then header, scripts, spawn records and text table 3 from
     * /l at the entry offsets in levelFiles, then tileset 0 and the tile image cache. The header
     * holds width, height, a count and that many 16-bit tile numbers. The caller must have
     * unloaded the previous level, because text table 3 is not replaced while filled.
     */
    private static void loadLevel(int levelIndex) {
        loadedLevel = levelIndex;
        System.gc();
        openLib("/m");
        tileMap = getEntry(levelFiles[levelIndex]);
        closeLib();
        openLib("/l");
        byte[] header = getEntry(levelFiles[levelIndex]);
        scriptData = getEntry(levelFiles[levelIndex] + 8);
        levelData = getEntry(levelFiles[levelIndex] + 16);
        loadTextTable(3, getEntry(levelFiles[levelIndex] + 24), null);
        closeLib();
        try {
            mapWidth = header[0] & 0xff;
            mapHeight = header[1] & 0xff;
            mapCellCount = mapWidth * mapHeight;
            int count = header[2] & 0xff;
            tileIndexes = new short[count];
            int pos = 3;
            for (int i = 0; i < count; i++) {
                tileIndexes[i] = (short) ((header[pos++] & 0xff) + ((header[pos++] & 0xff) << 8));
            }
            System.gc();
        } catch (Exception e) {
            ErrorOverlay.setError(e, "conv tables");
        }
        // The camera starts at the map's top-left; spawning the player moves it later.
        camera.posX = 0;
        camera.posY = 0;
        tilesets = new SpriteFont[2];
        loadTileset(0);
        precacheTiles();
    }

    /**
     * Reads sound entries 4..7 from whichever library is open; initFirst calls it while /d1 is
     * open.
     */
    public static void loadSounds() {
        soundStreams = new ByteArrayInputStream[4];
        for (int i = 0; i < 4; i++) {
            try {
                byte[] data = getEntry(4 + i);
                soundStreams[i] = new ByteArrayInputStream(data);
            } catch (Exception e) {
                ErrorOverlay.setError(e, new StringBuffer().append("LoadSound(").append(i).append(")").toString());
            }
        }
    }

    private static void loadTileset(int index) {
        try {
            openLib(new StringBuffer().append("/").append(index).toString());
            tilesets[index] = new SpriteFont();
            tilesets[index].load(getEntry(0), 0);
            closeLib();
        } catch (Exception e) {
            ErrorOverlay.setError(e, new StringBuffer().append("LoadTilesetSK()").append(index).toString());
        }
    }

    /**
     * Requests a paint and waits until the pending paint has been served, so each frame's update
     * and drawing finish before the game thread continues.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the top and bottom HUD bands, repainting only parts marked in hudDirty or changed
     * since the last frame. Bars are 92 pixels long for values 0..100, so health 50 draws 46
     * pixels from x 26.
     */
    private static void drawHud() {
        if (hintTimer > 0) {
            hintTimer--;
        } else {
            hintId = -1;
        }
        if (hudDirty == -1) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 128, 25);
            screenGraphics.fillRect(0, 145, 128, 15);
        }
        if (lastHintId != hintId) {
            hudDirty |= 3;
        }
        int healthBar = player.health * 92 / 100;
        if (healthBar < 0) {
            healthBar = 0;
        }
        if (healthBar > 92) {
            healthBar = 92;
        }
        if (lastBarA != healthBar) {
            hudDirty |= 0x20000;
            if (lastBarA >= 0) {
                // The count restarts at 5 or 6 depending on its parity and is lowered once below
                // in the same call, so the highlight keeps alternating. From 0 it goes to 6 then
                // 5, drawn on 5, 3 and 1: three flashes.
                if ((barTimerA & 1) != 0) {
                    barTimerA = 5;
                } else {
                    barTimerA = 6;
                }
                barStartA = lastBarA;
                barTargetA = healthBar;
            }
        }
        if (barTimerA > 0) {
            barTimerA--;
            hudDirty |= 0x20000;
        }
        int energyBar = player.stateData[5] * 92 / 100;
        if (energyBar < 0) {
            energyBar = 0;
        }
        if (energyBar > 92) {
            energyBar = 92;
        }
        if (lastBarB != energyBar) {
            hudDirty |= 0x40000;
            // The energy bar flashes only for jumps of more than 4 pixels, so steady small changes
            // just redraw the bar.
            if (lastBarB >= 0 && Math.abs(lastBarB - energyBar) > 4) {
                if ((barTimerB & 1) != 0) {
                    barTimerB = 5;
                } else {
                    barTimerB = 6;
                }
                barStartB = lastBarB;
                barTargetB = energyBar;
            }
        }
        if (barTimerB > 0) {
            barTimerB--;
            hudDirty |= 0x40000;
        }
        if (drawnInvincible != GameActor.invincible) {
            hudDirty |= 0x80000;
        }
        screenGraphics.setClip(0, 0, 128, 160);
        // focusMode 1 darkens one step per frame up to 4 and then holds as mode 2. Mode 3 lightens
        // back to 0 and forces a full HUD repaint. Each step adds 3 pixels of black at the top of
        // the view and at the bottom, and the bottom strip is left out while a bottom hint is
        // shown.
        if (focusMode != 0) {
            if (focusMode == 1) {
                fadeLevel++;
                if (fadeLevel >= 4) {
                    focusMode = 2;
                }
            }
            if (focusMode == 3) {
                fadeLevel--;
                if (fadeLevel <= 0) {
                    focusMode = 0;
                    hudDirty |= 0xffff0000;
                }
            }
            if (fadeLevel > 0) {
                int barHeight = fadeLevel * 3;
                int bottomY = 135 - barHeight;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 25, 128, barHeight);
                if (bottomHintId >= 0) {
                    barHeight = 113 - bottomY;
                }
                if (barHeight > 0) {
                    screenGraphics.fillRect(0, bottomY, 128, barHeight);
                }
            }
        }
        SpriteFont panel = panelSprites[1];
        if ((hudDirty & 1) != 0) {
            panel.drawFrame(screenGraphics, 1, 64, 15, 0, 0, 0);
        }
        for (int slot = 0; slot < 3; slot++) {
            int item = 0;
            // Only slots up to GameActor.actionIndex are read. endScript sets it to -1, which
            // leaves all three slots empty.
            if (GameActor.actionIndex >= slot) {
                item = GameActor.comboInputs[slot];
            }
            if ((hudDirty & 1) != 0) {
                slotIcons[slot] = -1;
            }
            if (item != slotIcons[slot]) {
                panel.drawSprite(screenGraphics, 1, 3 + slot * 11, 15, 0);
                SpriteFont icons = iconSprites[6];
                switch (item) {
                    case 1:
                        {
                            // Item 1 animates frames 0, 1, 2, 1 from frameCounter, and setting
                            // item to -1 keeps slotIcons from matching so the slot is redrawn
                            // every frame.
                            item = -1;
                            int frame = frameCounter % 4;
                            if (frame > 2) {
                                frame = 4 - frame;
                            }
                            iconSprites[12].drawFrame(screenGraphics, frame, 9 + slot * 11, 20, 0, 0, 0);
                            break;
                        }
                    case 2:
                        icons.drawFrame(screenGraphics, 2, 9 + slot * 11, 20, 0, 0, 0);
                        break;
                    case 4:
                        icons.drawFrame(screenGraphics, 4, 9 + slot * 11, 20, 0, 0, 0);
                        break;
                    case 5:
                        icons.drawFrame(screenGraphics, 8, 9 + slot * 11, 20, 0, 0, 0);
                        break;
                    case 6:
                        icons.drawFrame(screenGraphics, 0, 9 + slot * 11, 20, 0, 0, 0);
                        break;
                    case 8:
                        icons.drawFrame(screenGraphics, 6, 9 + slot * 11, 20, 0, 0, 0);
                        break;
                    case 9:
                        icons.drawFrame(screenGraphics, 3, 9 + slot * 11, 20, 0, 0, 0);
                        break;
                    case 10:
                        icons.drawFrame(screenGraphics, 1, 9 + slot * 11, 20, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                slotIcons[slot] = item;
            }
        }
        if ((hudDirty & 2) != 0) {
            // When the whole panel was just redrawn the text box is already clean; otherwise it is
            // refilled before new text is drawn.
            if ((hudDirty & 1) == 0) {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(79, 0, 40, 11);
            }
            if (hintId >= 0) {
                fontSprite.setPalette(0);
                fontSprite.drawText(screenGraphics, getText(1, 46 + hintId), 84, 15, Graphics.TOP | Graphics.HCENTER);
            }
            lastHintId = hintId;
        }
        // The panel overlay is drawn every frame, on top of the slots and hint.
        panel.drawFrame(screenGraphics, 0, 64, 15, 0, 0, 0);
        if (bottomHintId >= 0) {
            if ((hudDirty & 0x10000) != 0) {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(0, 113, 128, 32);
                screenGraphics.setColor(6112796);
                screenGraphics.drawLine(0, 114, 128, 114);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 113, 128, 113);
                fontSprite.setPalette(0);
                fontSprite.drawText(screenGraphics, getText(3, bottomHintId), 64, 129,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            if ((hudDirty & 0x10000) != 0) {
                panel.drawFrame(screenGraphics, 3, 64, 145, 0, 0, 0);
            }
            if ((hudDirty & 0x20000) != 0) {
                if (healthBar > 0) {
                    screenGraphics.setColor(12255232);
                    screenGraphics.drawLine(26, 137, 26 + healthBar, 137);
                    screenGraphics.setColor(16056320);
                    screenGraphics.drawLine(26, 138, 26 + healthBar, 138);
                }
                screenGraphics.setColor(5177344);
                screenGraphics.drawLine(26 + healthBar, 137, 118, 137);
                screenGraphics.setColor(8781824);
                screenGraphics.drawLine(26 + healthBar, 138, 118, 138);
                if (barTimerA % 2 == 1) {
                    screenGraphics.setColor(13421772);
                    screenGraphics.drawLine(26 + barStartA, 137, 26 + barTargetA + 0, 137);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(26 + barStartA, 138, 26 + barTargetA + 0, 138);
                }
                lastBarA = healthBar;
            }
            if ((hudDirty & 0x40000) != 0) {
                if (energyBar > 0) {
                    screenGraphics.setColor(47093);
                    screenGraphics.drawLine(26, 140, 26 + energyBar, 140);
                    screenGraphics.setColor(36027);
                    screenGraphics.drawLine(26, 141, 26 + energyBar, 141);
                }
                screenGraphics.setColor(18822);
                screenGraphics.drawLine(26 + energyBar, 140, 118, 140);
                screenGraphics.setColor(11087);
                screenGraphics.drawLine(26 + energyBar, 141, 118, 141);
                if (barTimerB % 2 == 1) {
                    screenGraphics.setColor(13421772);
                    screenGraphics.drawLine(26 + barStartB, 140, 26 + barTargetB + 0, 140);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(26 + barStartB, 141, 26 + barTargetB + 0, 141);
                }
                lastBarB = energyBar;
            }
            panel.drawFrame(screenGraphics, 2, 64, 145, 0, 0, 0);
        }
        hudDirty = 0;
    }

    private static void drawWorld() {
        // This is the lowest allowed camera value: the map width in pixels minus the 128-pixel
        // view, as 8.8 fixed point, scaled by 8/5 to world units. For mapWidth 30, (300 - 128) <<
        // 8 = 44032, and 44032 * 8 / 5 = 70451, so camera.posX stays within -70451..0.
        int minX = -(mapWidth * 10 - 128 << 8) * 8 / 5;
        int minY = -(mapHeight * 10 - 110 << 8) * 8 / 5;
        int previousX = camera.posX;
        int previousY = camera.posY;
        if (inTask) {
            camera.posX = scriptCameraX;
            camera.posY = scriptCameraY;
        } else {
            if (cameraX > 0) {
                cameraX = 0;
            }
            if (cameraX < minX) {
                cameraX = minX;
            }
            if (cameraY > 0) {
                cameraY = 0;
            }
            if (cameraY < minY) {
                cameraY = minY;
            }
            // Each frame the camera moves a quarter of the way to its goal: from 0 toward -4096 it
            // goes to -1024, then -1792.
            camera.posX = 3 * camera.posX + cameraX >> 2;
            camera.posY = 3 * camera.posY + cameraY >> 2;
            if (shakeAmount > 0) {
                // The offset alternates sign and shrinks: shakeAmount 3 gives -384, then +256,
                // then -128.
                camera.posY += shakeAmount % 2 == 0 ? shakeAmount << 7 : -(shakeAmount << 7);
                shakeAmount--;
            }
        }
        // snap the camera to whole map pixels
        camera.posX = camera.posX * 5 >> 3;
        camera.posX &= ~0xff;
        camera.posX = (camera.posX << 3) / 5;
        camera.posY = camera.posY * 5 >> 3;
        camera.posY &= ~0xff;
        camera.posY = (camera.posY << 3) / 5;
        // Clamped again because the snapping can round past the map edge.
        if (camera.posX > 0) {
            camera.posX = 0;
        }
        if (camera.posX < minX) {
            camera.posX = minX;
        }
        if (camera.posY > 0) {
            camera.posY = 0;
        }
        if (camera.posY < minY) {
            camera.posY = minY;
        }
        cameraMoved = camera.posX >> 8 != lastCamX || camera.posY >> 8 != lastCamY;
        if (cameraMoved) {
            lastCamX = camera.posX >> 8;
            lastCamY = camera.posY >> 8;
        }
        if (cameraMoved || drawListDirty) {
            rebuildDrawList();
        }
        if (cameraMoved || cameraDirty) {
            // scrollMap takes the positive view position, the negation of the camera's whole
            // units.
            scrollMap(-(camera.posX >> 8), -(camera.posY >> 8));
        }
        cameraDirty = false;
        drawMapView();
        int clipX = 0;
        int clipY = 25;
        int clipWidth = 128;
        int clipHeight = 110;
        // The same band limits as blitView, so sprites stay out of the letterbox bars and the
        // bottom hint box.
        if (inTask && transitionTimer == 0) {
            if (clipY < 35) {
                clipY = 35;
            }
            if (clipY + clipHeight > 93) {
                clipHeight = 93 - clipY;
            }
        }
        if (bottomHintId >= 0 && clipY + clipHeight > 113) {
            clipHeight = 113 - clipY;
        }
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        for (int i = 0; i < drawCount; i++) {
            drawList[i].draw(screenGraphics);
        }
        if (inTask) {
            drawTaskActors();
        }
    }

    /**
     * Lays out the current menu around centerY, 10 pixels per visible item, with a title line when
     * menuHasTitle is set. Items are drawn into offscreenGraphics: hidden ones take no line and
     * disabled ones use palette 2.
     */
    private static void drawMenu(Graphics graphics, int centerY) {
        graphics.setClip(0, 0, 128, 160);
        int height = visibleItemCount * 10;
        int top = centerY - height / 2;
        if ((menuItems[0] & 0xffff) != 36 && menuHasTitle) {
            height += 13;
            top += 7;
            fontSprite.setPalette(0);
            StringBuffer title = menuText(menuItems[0] & 0xffff);
            fontSprite.drawText(graphics, title, 64, top - 13, Graphics.TOP | Graphics.HCENTER);
            panelSprites[2].drawFrame(offscreenGraphics, 2, 64, top - 13 + 10 * fontSprite.countLines(title) + 1, 0, 0, 0);
        }
        top -= 7;
        fontSprite.setPalette(0);
        int line = 1;
        for (int item = 1; item <= menuItems.length - 3; item++) {
            int entry = menuItems[item];
            if ((entry & 0x20000) == 0) {
                if ((entry & 0x10000) != 0) {
                    fontSprite.setPalette(2);
                } else {
                    fontSprite.setPalette(0);
                }
                fontSprite.drawText(offscreenGraphics, menuText(entry & 0xffff), 64, top + line * 10,
                        Graphics.TOP | Graphics.HCENTER);
                line++;
            }
        }
    }

    /**
     * Draws the highlight bar and repeats the selected item's text on the live screen, using the
     * same layout as drawMenu. Hidden items above the cursor are subtracted so the bar lands on
     * the right line.
     */
    private static void drawMenuSelection(Graphics graphics, int centerY) {
        if (selectableCount <= 0) {
            return;
        }
        int height = visibleItemCount * 10;
        int top = centerY - height / 2 - 7;
        if ((menuItems[0] & 0xffff) != 36 && menuHasTitle) {
            height += 13;
            top += 7;
        }
        int line = menuSelection;
        for (int item = 1; item < menuSelection; item++) {
            if ((menuItems[item] & 0x20000) != 0) {
                line--;
            }
        }
        panelSprites[2].drawFrame(screenGraphics, 2, 64, top + line * 10 + 3, 0, 0, 0);
        panelSprites[2].drawFrame(screenGraphics, 2, 64, top + line * 10 + 5, 0, 0, 0);
        fontSprite.setPalette(0);
        fontSprite.drawText(screenGraphics, menuText(menuItems[menuSelection]), 64, top + line * 10,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the letterbox bars of a script scene. The wipe runs 19, 17, ... to 0: while at 10 or
     * more both bars are (25 - timer) * 8 tall, from 64 up to 112, covering the screen; below 10
     * they open back to the final 10-pixel top and 42-pixel bottom bars, leaving the band from y
     * 35 to 93.
     */
    public static void drawScriptFrame() {
        screenGraphics.setClip(0, 0, 128, 160);
        int topBar = 10;
        int bottomBar = 42;
        if (transitionTimer > 0) {
            transitionTimer -= 2;
            if (transitionTimer < 0) {
                transitionTimer = 0;
            }
            int size = (transitionTimer >= 10 ? 25 - transitionTimer : transitionTimer + 2) * 8;
            if (transitionTimer >= 10) {
                topBar = size;
                bottomBar = size;
            } else {
                if (size < topBar) {
                    topBar = size;
                }
                if (size > bottomBar) {
                    bottomBar = size;
                }
            }
            redrawFlags |= 1;
            redrawFlags |= 2;
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= ~1;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 25 + topBar);
            screenGraphics.setColor(-3407872);
            screenGraphics.drawLine(0, 24 + topBar, 128, 24 + topBar);
            screenGraphics.setColor(-8978432);
            screenGraphics.fillRect(0, 22 + topBar, 128, 2);
        }
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 135 - bottomBar, 128, bottomBar + 25);
            screenGraphics.setColor(-3407872);
            screenGraphics.drawLine(0, 24 + topBar, 128, 24 + topBar);
            screenGraphics.drawLine(0, 135 - bottomBar, 128, 135 - bottomBar);
            screenGraphics.setColor(-8978432);
            screenGraphics.fillRect(0, 136 - bottomBar, 128, 2);
            // The caret marks taskCursorX on the row above the hint text.
            if (taskHintId != -1) {
                fontSprite.setPalette(0);
                if (taskCursorX >= 0) {
                    fontSprite.drawText(screenGraphics, new StringBuffer().append("^"), taskCursorX, 96,
                            Graphics.TOP | Graphics.HCENTER);
                }
                fontSprite.setPalette(2);
                fontSprite.drawText(screenGraphics, getText(3, taskHintId), 64, 114,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // Soft key 33 is shown while slot 0 exists, because runScript lets the player skip the
        // scene only then.
        if (taskArray != null && taskArray[0] != null) {
            drawSoftKeys(screenGraphics, 36, 33);
        }
    }

    /**
     * Draws the script actors from slot 15 down to slot 0, so lower slots appear on top. Nothing
     * is drawn while the wipe still covers the screen.
     */
    public static void drawTaskActors() {
        if (transitionTimer >= 9) {
            return;
        }
        try {
            for (int i = 15; i >= 0; i--) {
                if (taskArray[i] != null) {
                    taskArray[i].draw(screenGraphics);
                }
            }
            return;
        } catch (Exception e) {
            ErrorOverlay.setError(e, "PaintLevel(4)");
        }
    }

    /**
     * Plays clip number sound when music is on, stopping whatever was playing first. Negative
     * numbers, used for menu moves and bonuses, play nothing, and failures are reported through
     * ErrorOverlay.
     */
    public static void playSound(int sound) {
        if (musicOn && sound >= 0) {
            try {
                stopSound();
                soundStreams[sound].reset();
                players[sound] = Manager.createPlayer(soundStreams[sound], "audio/midi");
                players[sound].start();
                playingSound = sound;
            } catch (Exception e) {
                ErrorOverlay.setError(e, new StringBuffer().append("PlaySound(").append(sound).append(")").toString());
            }
            return;
        }
    }

    /**
     * Returns to the screen saved by the last pushState and reopens its menu with the saved
     * selection. Callers must have pushed first: the stack index is not checked.
     */
    public static void popMenu() {
        gameState = savedStates[stateStackTop];
        openMenu(savedMenus[stateStackTop], savedSelections[stateStackTop]);
        stateStackTop--;
        stateStep = 0;
    }

    /**
     * Builds one image per distinct tile of the level and an index per cell. Tiles are counted and
     * ordered by use, at most 256 are kept for images, those are re-sorted by id, and each cell is
     * mapped to its id's position. Example: tiles 3, 7 and -1 sort to -1, 3, 7, so a tile-7 cell
     * gets index 2 and tile -1 a null image.
     */
    private static void precacheTiles() {
        short[] ids = new short[mapCellCount];
        short[] counts = new short[mapCellCount];
        int unique = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int cell = col + row * mapWidth;
                short tile = tileIndexes[tileMap[cell] & 0xff];
                int layer = 0;
                int found = -1;
                for (int i = 0; i < unique; i++) {
                    if (ids[i] == tile) {
                        found = i;
                        break;
                    }
                }
                if (found < 0) {
                    found = unique;
                    unique++;
                    ids[found] = tile;
                }
                counts[found]++;
            }
        }
        // most used tiles first
        for (int i = 0; i < unique; i++) {
            int best = i;
            for (int j = i; j < unique; j++) {
                if (counts[j] > counts[best]) {
                    best = j;
                }
            }
            if (best != i) {
                short count = counts[i];
                counts[i] = counts[best];
                counts[best] = count;
                short id = ids[i];
                ids[i] = ids[best];
                ids[best] = id;
            }
        }
        cachedTileCount = unique;
        int total = 0;
        for (int i = 0; i < unique; i++) {
            total += counts[i];
            int percent = counts[i] * 100 / mapCellCount;
            int totalPercent = total * 100 / mapCellCount;
            // The count stops at 256, so tiles beyond the 256 most used keep null images.
            if (i >= 256) {
                cachedTileCount = i;
                break;
            }
        }
        try {
            System.gc();
            uniqueTileIds = new int[unique];
            for (int i = 0; i < unique; i++) {
                uniqueTileIds[i] = ids[i];
            }
            System.gc();
            for (int i = 0; i < cachedTileCount; i++) {
                int smallest = i;
                for (int j = i; j < cachedTileCount; j++) {
                    if (uniqueTileIds[j] < uniqueTileIds[smallest]) {
                        smallest = j;
                    }
                }
                if (smallest != i) {
                    int id = uniqueTileIds[i];
                    uniqueTileIds[i] = uniqueTileIds[smallest];
                    uniqueTileIds[smallest] = id;
                }
            }
            tileImages = new Image[unique];
        } catch (Exception e) {
            ErrorOverlay.setError(e, "PrecacheTiles(1)");
        }
        try {
            mapTiles = new short[mapCellCount];
            tileFlags = new byte[unique];
            for (int cell = 0; cell < mapCellCount; cell++) {
                short tile = tileIndexes[tileMap[cell] & 0xff];
                // With 0 in the upper half the key equals the sign-extended tile number, which is
                // how ids were stored, so the search always finds a match.
                int key = tile | 0 << 16;
                int index = -1;
                int i = 0;
                while (i < unique) {
                    if (uniqueTileIds[i] != key) {
                        i++;
                        continue;
                    }
                    index = i;
                    if (tile >= 0) {
                        tileFlags[i] = tileTypes[tile];
                    }
                    break;
                }
                mapTiles[cell] = (short) index;
            }
            // The raw map and tile table are no longer needed once mapTiles exists.
            tileMap = null;
            tileIndexes = null;
            System.gc();
        } catch (Exception e) {
            ErrorOverlay.setError(e, "PrecacheTiles(2)");
        }
        try {
            for (int i = 0; i < cachedTileCount; i++) {
                short tile = (short) (uniqueTileIds[i] & 0xffff);
                short palette = (short) (uniqueTileIds[i] >> 16);
                if (tile < 0) {
                    tileImages[i] = null;
                } else {
                    if (palette < 0) {
                        palette = 0;
                    }
                    tileImages[i] = createTileImage(tile, palette);
                }
            }
            uniqueTileIds = null;
        } catch (Exception e) {
            ErrorOverlay.setError(e, "PrecacheTiles(3)");
        }
        // The tileset's pixel data is released; createTileImage cannot run again until loadTileset
        // reloads it.
        tilesets[0] = null;
        System.gc();
    }

    /**
     * Saves the current state, menu and selection on the stack and resets the selection to the
     * first item and stateStep to 0 for the screen about to open.
     */
    public static void pushState() {
        stateStackTop++;
        savedStates[stateStackTop] = gameState;
        savedMenus[stateStackTop] = menuId;
        savedSelections[stateStackTop] = menuSelection;
        menuSelection = 1;
        stateStep = 0;
    }

    /**
     * Settings and scores live in the first record of the store. Layout, little-endian: music,
     * hints and vibrate (1 byte each), GameActor.abilityFlags and unlockBits (2 bytes each),
     * unlockedLevels and level (1 byte each), then seven 4-byte scores. That is 37 bytes; the rest
     * of the 53 stay zero. Store errors are swallowed, and unlockedLevels is clamped to 1..7
     * either way.
     */
    private static void syncSettings(boolean save) {
        RecordStore store = null;
        try {
            // The store is created when missing, so the first save on a new device adds the
            // record.
            store = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[53];
                int pos = 0;
                data[pos++] = musicOn ? (byte) 1 : (byte) 0;
                data[pos++] = showHints ? (byte) 1 : (byte) 0;
                data[pos++] = vibrate ? (byte) 1 : (byte) 0;
                int end = writeShort(data, writeShort(data, pos, (short) GameActor.abilityFlags), (short) unlockBits);
                data[end++] = (byte) unlockedLevels;
                data[end++] = (byte) level;
                for (int i = 0; i < 7; i++) {
                    end = writeInt(data, end, levelScores[i]);
                }
                // Only the first record is used; saving overwrites it when it exists.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                byte[] record = store.getRecord(records.nextRecordId());
                int pos = 0;
                musicOn = record[pos++] != 0;
                showHints = record[pos++] != 0;
                vibrate = record[pos++] != 0;
                GameActor.abilityFlags = readShort(record, pos);
                pos += 2;
                unlockBits = readShort(record, pos);
                pos += 2;
                unlockedLevels = record[pos++] & 0xff;
                level = record[pos++] & 0xff;
                for (int i = 0; i < 7; i++) {
                    levelScores[i] = readInt(record, pos);
                    pos += 4;
                }
            }
            records.destroy();
        } catch (Exception e) {}
        if (unlockedLevels < 1) {
            unlockedLevels = 1;
        }
        if (unlockedLevels > 7) {
            unlockedLevels = 7;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Forgets the checkpoint, its saved actor state and the killed list, so the next spawn starts
     * the level from its beginning.
     */
    public static void resetCheckpoint() {
        checkpointX = -1;
        checkpointY = -1;
        checkpointFlip = false;
        checkpointCommand = 0;
        savedEntities = null;
        killedCount = 0;
        savedEntityCount = 0;
        savedKilledCount = 0;
    }

    /**
     * Removes every occurrence of actor from the first count entries, shifting later entries down
     * to keep order, and returns the new count. The i-- re-examines the entry moved into the freed
     * slot, so adjacent duplicates are removed too. Example: [a, b, c] without b becomes [a, c,
     * null] and returns 2.
     */
    public static int removeFromList(GameActor actor, GameActor[] list, int count) {
        for (int i = 0; i < count; i++) {
            if (list[i] == actor) {
                list[i] = null;
                for (int j = i + 1; j < count; j++) {
                    list[j - 1] = list[j];
                }
                count--;
                list[count] = null;
                i--;
            }
        }
        return count;
    }

    /**
     * Removes an actor from its layer list and side lists. Level-spawned actors (id not -1) are
     * recorded in killedIds so a checkpoint can keep them from respawning.
     */
    public static void destroyActor(GameActor actor) {
        if (actor == null) {
            return;
        }
        if (actor.actorId != -1 && killedCount < killedIds.length) {
            killedIds[killedCount++] = actor.actorId;
        }
        if (actor.layer == -1) {
            backCount = removeFromList(actor, backActors, backCount);
        } else if (actor.layer == 0) {
            lowCount = removeFromList(actor, lowActors, lowCount);
        } else if (actor.layer == 3) {
            topCount = removeFromList(actor, topActors, topCount);
        } else {
            if (actor.type == 458754) {
                for (int i = 0; i < enemyCount; i++) {
                    if (enemies[i] == actor) {
                        enemies[i] = enemies[enemyCount - 1];
                        enemies[enemyCount - 1] = null;
                        enemyCount--;
                        break;
                    }
                }
            }
            if (actor.type == 196621) {
                targetCount--;
            }
            if (actor.type == 10) {
                for (int i = 0; i < specialCount; i++) {
                    if (specialActors[i] == actor) {
                        specialActors[i] = specialActors[specialCount - 1];
                        specialActors[specialCount - 1] = null;
                        specialCount--;
                        break;
                    }
                }
            }
            actorCount = removeFromList(actor, actors, actorCount);
        }
        drawListDirty = true;
    }

    /**
     * Resets per-play view and HUD state to defaults so a new attempt starts with a full redraw
     * and no script, hint or fade.
     */
    private static void resetPlayState() {
        gameOverState = 0;
        speedFactor = 1;
        focusActor = null;
        fadeLevel = 0;
        focusMode = 0;
        hudDirty = -1;
        redrawNeeded = true;
        timingRequested = false;
        inTask = false;
        hintTimer = 0;
        hintId = -1;
        taskHintId = -1;
        bottomHintId = -1;
        panMode = false;
        cameraMoved = true;
        System.gc();
    }

    /**
     * Empties every actor list, draws nothing from the old level and resets play state; the
     * checkpoint is kept.
     */
    private static void clearActors() {
        for (int i = 0; i < 48; i++) {
            backActors[i] = null;
        }
        backCount = 0;
        for (int i = 0; i < 48; i++) {
            lowActors[i] = null;
        }
        lowCount = 0;
        for (int i = 0; i < 96; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        for (int i = 0; i < 96; i++) {
            topActors[i] = null;
        }
        topCount = 0;
        for (int i = 0; i < 96; i++) {
            enemies[i] = null;
        }
        enemyCount = 0;
        targetCount = 0;
        for (int i = 0; i < 96; i++) {
            specialActors[i] = null;
        }
        specialCount = 0;
        for (int i = 0; i < 96; i++) {
            drawList[i] = null;
        }
        drawCount = 0;
        drawListDirty = true;
        resetPlayState();
    }

    /**
     * Releases the current level's map, tiles, scripts, spawn data and text and clears all actors.
     * The checkpoint survives only when it belongs to the selected level, which is what lets a
     * reload of the same level resume.
     */
    private static void unloadLevel() {
        camera.posX = 0;
        camera.posY = 0;
        cameraX = 0;
        cameraY = 0;
        tileIndexes = null;
        tileMap = null;
        mapTiles = null;
        tileFlags = null;
        uniqueTileIds = null;
        tileImages = null;
        scriptData = null;
        levelData = null;
        freeTextTable(3);
        loadedLevel = -1;
        if (savedLevel != level) {
            resetCheckpoint();
        }
        System.gc();
        clearActors();
    }

    /**
     * Flag 1 resets the checkpoint and actors, flag 2 spawns objects and clears counters, flag 4
     * starts play on the map buffer with the level's music; callers combine them, e.g. 255 for
     * all.
     */
    private static void restartLevel(int flags) {
        if ((flags & 1) != 0) {
            resetCheckpoint();
            clearActors();
        }
        if ((flags & 2) != 0) {
            spawnLevelObjects();
            deaths = 0;
            kills = 0;
            bonuses = 0;
            timePenalty = 0;
        }
        if ((flags & 4) != 0) {
            lockInput(10);
            createMapBuffer();
            redrawNeeded = true;
            clearScreen = true;
            gameState = 16;
            switch (level) {
                case 0:
                case 1:
                case 2:
                case 6:
                    playSound(1);
                    break;
                default:
                    playSound(2);
                    break;
            }
        }
    }

    /**
     * Reapplies checkpoint data to freshly spawned actors: the killed list, each saved actor's
     * state matched by id, and the frame counter. It does nothing for another level's checkpoint
     * and must run after spawning, once ids exist.
     */
    public static void restoreCheckpoint() {
        if (savedLevel != level) {
            return;
        }
        for (int i = 0; i < savedKilledCount; i++) {
            killedIds[i] = savedKilledIds[i];
        }
        killedCount = savedKilledCount;
        for (int i = 0; i < actorCount; i++) {
            for (int j = 0; j < savedEntityCount; j++) {
                if (savedEntities[j][0] == actors[i].actorId) {
                    actors[i].loadFromArray(savedEntities[j]);
                }
            }
        }
        frameCounter = savedFrameCount;
    }

    /**
     * Takes the respawn point in world units and shifts it to 8.8 fixed point, then snapshots the
     * actors.
     */
    public static void setCheckpoint(int x, int y, boolean flip, int command) {
        checkpointX = x << 8;
        checkpointY = y << 8;
        checkpointFlip = flip;
        checkpointCommand = command;
        saveCheckpoint();
    }

    /**
     * Snapshots every actor in actors except types 458754, 10 and 262145, which respawn fresh,
     * plus the killed list and frame counter. Arrays are sized 96 like actors, so the copy cannot
     * overflow.
     */
    public static void saveCheckpoint() {
        savedLevel = level;
        savedEntityCount = 0;
        savedEntities = new int[96][];
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].type != 458754 && actors[i].type != 10 && actors[i].type != 262145) {
                savedEntities[savedEntityCount] = actors[i].saveToArray();
                savedEntityCount++;
            }
        }
        for (int i = 0; i < killedCount; i++) {
            savedKilledIds[i] = killedIds[i];
        }
        savedKilledCount = killedCount;
        savedFrameCount = frameCounter;
    }

    /**
     * Counts a bonus, worth 100 points on the results screen, and shows the hint for 30 frames.
     */
    public static void awardBonus(int hint) {
        bonuses++;
        playSound(-2);
        showHint(hint, 30);
    }

    /**
     * Writes value little-endian and returns the next free position, so calls can be chained as in
     * syncSettings.
     */
    private static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value & 0xff);
        data[pos++] = (byte) (value >>> 8 & 0xff);
        data[pos++] = (byte) (value >>> 16 & 0xff);
        data[pos++] = (byte) (value >>> 24 & 0xff);
        return pos;
    }

    /**
     * Makes menu row menu current and counts its visible and selectable items. The selection then
     * advances, wrapping to 1, until it sits on an item that is neither disabled nor hidden; this
     * is skipped when nothing is selectable, so the loop always ends.
     */
    private static void openMenu(int menu, int selection) {
        menuId = menu;
        menuSelection = selection;
        menuItems = menus[menu];
        visibleItemCount = 0;
        selectableCount = 0;
        menuHasTitle = false;
        // Menu 6 is the only menu that draws its title line.
        if (menuId == 6) {
            menuHasTitle = true;
        }
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) == 0) {
                visibleItemCount++;
                if ((menuItems[i] & 0x10000) == 0) {
                    selectableCount++;
                }
            }
        }
        if (selectableCount > 0) {
            while ((menuItems[menuSelection] & 0x30000) != 0) {
                menuSelection++;
                if (menuSelection > menuItems.length - 3) {
                    menuSelection = 1;
                }
            }
            return;
        }
    }

    private static int writeShort(byte[] data, int pos, short value) {
        data[pos++] = (byte) (value & 0xff);
        data[pos++] = (byte) (value >>> 8 & 0xff);
        return pos;
    }

    public static void showHint(int hint, int duration) {
        hintId = hint;
        hintTimer = duration;
    }

    /**
     * Shows a message and then enters nextState. A negative duration gives the message box (state
     * 21) that waits for confirmation; otherwise a timed message (state 20) that ends after
     * duration ms or a key press after one second, and a duration of 0 lasts one frame.
     */
    private static void showMessage(StringBuffer text, long duration, int nextState) {
        messageText = text;
        messageDuration = duration;
        messageStartTime = -1L;
        prevState = gameState;
        returnState = nextState;
        if (duration < 0L) {
            gameState = 21;
            redrawFlags = -1;
        } else {
            gameState = 20;
            redrawFlags = 1;
        }
    }

    /**
     * Opens the demo pages: group 0 covers pages 0..6 and group 1 pages 7..12, and a page other
     * than -1 limits the view to that single page, which updateResults uses after an unlock.
     * Outside the menu backdrop level, it unloads the level and loads only level 7's scripts.
     */
    private static void openDemo(int group, int page) {
        gameState = 8;
        if (loadedLevel != 7) {
            showMessage(getText(1, 29), 0L, gameState);
            unloadLevel();
            openLib("/l");
            scriptData = getEntry(levelFiles[7] + 8);
            closeLib();
            closeLib();
        }
        cameraX = 0;
        // -7680 is -30 << 8, a fixed vertical view for the demo scripts.
        cameraY = -7680;
        camera.posX = cameraX;
        camera.posY = cameraY;
        if (group == 0) {
            menuMin = 0;
            menuMax = 6;
        } else {
            menuMin = 7;
            menuMax = 12;
        }
        if (page != -1) {
            menuMin = page;
            menuMax = page;
        }
        menuIndex = menuMin;
        stateStep = 0;
        startScript(menuIndex);
    }

    public static void setBottomHint(int hint) {
        bottomHintId = hint;
        hudDirty |= 0xffff0000;
    }

    /**
     * Starts script number index from scriptData and sets up a fresh script context. The walk
     * skips the leading byte, then hops over each earlier script by its 2-byte length; scriptStart
     * and scriptEnd end up bounding the chosen script's opcodes. The wipe starts at 19 and the
     * camera from the current position.
     */
    public static void startScript(int index) {
        inTask = true;
        transitionTimer = 19;
        scriptIndex = 0;
        scriptStart = 1;
        scriptEnd = (scriptData[scriptStart] & 0xff) + ((scriptData[scriptStart + 1] & 0xff) << 8);
        while (scriptIndex < index) {
            scriptIndex++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = (scriptData[scriptStart] & 0xff) + ((scriptData[scriptStart + 1] & 0xff) << 8);
        }
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptCount = 0;
        waitTicks = 0;
        player.flags |= 0x20000000;
        scriptCameraX = camera.posX & ~0xff;
        scriptCameraY = camera.posY & ~0xff;
        slideTargetX = 0;
        slideTargetY = 0;
        slideLeft = 0;
        taskArray = new GameActor[16];
        taskLocals = new int[32];
        hudDirty = -1;
    }

    /**
     * Hides the bottom hint box and marks the bottom HUD for a full repaint.
     */
    public static void clearBottomHint() {
        bottomHintId = -1;
        clearSoftKeyBar(screenGraphics, -16777216);
        hudDirty |= 0xffff0000;
    }

    /**
     * Closes the current player and forgets it; safe to call when nothing is playing.
     */
    public static void stopSound() {
        if (playingSound < 0) {
            return;
        }
        try {
            if (players[playingSound] != null) {
                players[playingSound].close();
                players[playingSound] = null;
            }
        } catch (Exception e) {
            ErrorOverlay.setError(e, new StringBuffer().append("StopSound-1(").append(playingSound).append(")").toString());
        }
        playingSound = -1;
    }

    /**
     * Ends the running script and returns control to the player: it restores the player flags and
     * state changed for the scene, unfreezes enemies, and when slot 0 was used moves the player to
     * that actor's position 2048 units higher with its facing bit. Certain slot-0 animations
     * (48..50) leave the player in state 27 with timer 48.
     */
    public static void endScript() {
        if (!inTask) {
            return;
        }
        inTask = false;
        taskHintId = -1;
        GameActor.actionIndex = -1;
        player.flags |= 0x80000000;
        player.flags &= 0xdfffffff;
        player.flags &= ~0x800000;
        player.flags &= ~0x80000;
        player.state = 1;
        if ((player.flags & 0x40000) != 0) {
            player.setAnimation(32);
        } else {
            player.setAnimation(0);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].flags &= ~0x800000;
        }
        if (taskArray != null && taskArray[0] != null) {
            if ((taskArray[0].flags & 1) != 0) {
                player.flags |= 1;
            } else {
                player.flags &= ~1;
            }
            player.posX = taskArray[0].posX;
            player.posY = taskArray[0].posY - 2048;
            int anim = taskArray[0].animation;
            if (anim == 48 || anim == 49 || anim == 50) {
                player.flags |= 0x80000;
                player.state = 27;
                player.stateTimer = 48;
                player.stateData[7] = -1;
                player.stateData[6] = -1;
                player.stateData[11] = -1;
                player.stateData[12] = -1;
                player.setAnimation(player.stateTimer);
            }
        }
        taskArray = null;
        taskLocals = null;
    }

    /**
     * Returns string index from table, or emptyText when the table is out of range, not loaded, or
     * shorter than index.
     */
    public static final StringBuffer getText(int table, int index) {
        if (table >= 0 && table < 5 && textTable[table] != null) {
            if (index >= textTable[table].length) {
                return emptyText;
            }
            return textTable[table][index];
        }
        return emptyText;
    }

    /**
     * Fills a text table once; false if it is already filled or the input is missing. With
     * offsets: a 16-bit count, then count 16-bit end positions, each string running from the
     * previous end to its own end minus the terminator byte. Example: ends 6 and 10 give bytes
     * 0..4 and 6..8. Without offsets, splitText cuts at zero bytes.
     */
    public static boolean loadTextTable(int table, byte[] data, byte[] offsets) {
        if (table >= 0 && table < 5 && data != null) {
            if (textTable[table] != null) {
                return false;
            }
            if (offsets != null) {
                int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
                textTable[table] = new StringBuffer[count];
                for (int i = 0; i < count; i++) {
                    int start = i == 0 ? 0 : (offsets[(i - 1) * 2 + 2] & 0xff) + ((offsets[(i - 1) * 2 + 3] & 0xff) << 8);
                    int length = (offsets[i * 2 + 2] & 0xff) + ((offsets[i * 2 + 3] & 0xff) << 8) - start - 1;
                    try {
                        textTable[table][i] = new StringBuffer(new String(data, start, length, "ISO8859-1"));
                    } catch (Exception e) {}
                }
                return true;
            }
            splitText(table, data);
            return true;
        }
        return false;
    }

    /**
     * Drops a table so it can be loaded again; false when it was already empty, and an exception
     * for a table number outside 0..4.
     */
    public static boolean freeTextTable(int table) {
        if (table >= 0 && table < 5) {
            if (textTable[table] == null) {
                return false;
            }
            textTable[table] = null;
            return true;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Splits data at each zero byte into strings decoded as ISO-8859-1; bytes after the last zero
     * are ignored. Example: "ab\0c\0" gives "ab" and "c".
     */
    public static void splitText(int table, byte[] data) {
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                count++;
            }
        }
        textTable[table] = new StringBuffer[count];
        int start = 0;
        int index = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                int length = i - start;
                try {
                    textTable[table][index++] = new StringBuffer(new String(data, start, length, "ISO8859-1"));
                } catch (Exception e) {}
                start = i + 1;
            }
        }
    }

    /**
     * Commands: 1 sets the task cursor x, 2 the hint timeout, 3 the task hint text. 100..199
     * trigger the actors of that group. 241/242 lower or raise health and 243/244 lower or raise
     * stateData[5], both kept within 0..100. 250 plays a sound, 251 starts a script, 255 completes the
     * level. 400..450 start script command - 400, and 500 completes the level.
     */
    public static void runCommand(int command, int value) {
        if (command == 1) {
            taskCursorX = value;
            redrawFlags |= 2;
        } else if (command == 2) {
            hintTimeout = value;
        } else if (command == 3) {
            taskHintId = value;
            redrawFlags |= 2;
        } else if (command >= 100 && command <= 199) {
            // Only actors and topActors are searched, so commands cannot reach layer -1 or 0
            // actors.
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].variant == command) {
                    actors[i].trigger(value);
                }
            }
            for (int i = 0; i < topCount; i++) {
                if (topActors[i].variant == command) {
                    topActors[i].trigger(value);
                }
            }
        } else if (command == 241) {
            player.health -= value;
            if (player.health < 0) {
                player.health = 0;
            }
        } else if (command == 242) {
            player.health += value;
            if (player.health > 100) {
                player.health = 100;
            }
        } else if (command == 243) {
            player.stateData[5] -= value;
            if (player.stateData[5] < 0) {
                player.stateData[5] = 0;
            }
        } else if (command == 244) {
            player.stateData[5] += value;
            if (player.stateData[5] > 100) {
                player.stateData[5] = 100;
            }
        } else if (command == 250) {
            playSound(value);
        } else if (command == 251) {
            startScript(value);
        } else if (command == 255) {
            completeLevel(value);
        }
        if (command >= 400 && command <= 450) {
            startScript(command - 400);
        }
        if (command == 500) {
            completeLevel(0);
        }
    }

    /**
     * Runs the paged about screen over pages menuMin..menuMax with text 66 + page. Stepping back
     * from the first page or forward from the last returns to the menu. Page 0 also shows the
     * application version property.
     */
    private static void updateAbout() {
        stateStep++;
        if ((keysPressed & 0x100000) != 0 || (keysPressed & 0x1010) != 0) {
            playSound(-2);
            menuIndex--;
            if (menuIndex < menuMin) {
                playSound(3);
                popMenu();
                redrawFlags = -1;
                return;
            }
            stateStep = 1;
        }
        if ((keysPressed & 0x2040) != 0 || (keysPressed & 0x200000) != 0 || (keysPressed & 0x4020) != 0) {
            menuIndex++;
            if (menuIndex > menuMax) {
                playSound(3);
                popMenu();
                redrawFlags = -1;
                menuIndex = menuMin;
                return;
            }
            stateStep = 1;
        }
        if (stateStep == 1) {
            offscreenGraphics.setClip(0, 0, 128, 160);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 128, 160);
            drawFrameBars(offscreenGraphics, 0, 160);
            fontSprite.setPalette(0);
            fontSprite.drawText(offscreenGraphics, getText(1, 66 + menuIndex), 64, 80,
                    Graphics.VCENTER | Graphics.HCENTER);
            if (menuIndex == 0) {
                fontSprite.drawString(offscreenGraphics, new StringBuffer().append("V")
                        .append(cMIDlet.midlet.getAppProperty(versionKey)).toString(), 64, 48,
                        Graphics.TOP | Graphics.HCENTER);
            }
            drawSoftKeys(offscreenGraphics, menuIndex == menuMin ? 6 : 29, menuIndex < menuMax ? 32 : 6);
            redrawFlags = 1;
        }
        if (redrawFlags != 0) {
            screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            redrawFlags = 0;
        }
    }

    /**
     * Sets the camera goal cameraX/cameraY from the followed actor or, in pan mode, moves it
     * toward the pan target. Example in pan mode: goal 0 and cameraTargetX 5000 step to -1024,
     * -2048, -3072, -4096, then snap to -5000.
     */
    public static void updateCamera() {
        if (panMode) {
            if (Math.abs(cameraX + cameraTargetX) > 1024) {
                if (cameraX < -cameraTargetX) {
                    cameraX += 1024;
                } else {
                    cameraX -= 1024;
                }
            } else {
                cameraX = -cameraTargetX;
            }
            if (Math.abs(cameraY + cameraTargetY) > 1024) {
                if (cameraY < -cameraTargetY) {
                    cameraY += 1024;
                } else {
                    cameraY -= 1024;
                }
            } else {
                cameraY = -cameraTargetY;
            }
            return;
        }
        GameActor target = player;
        if (focusActor != null) {
            target = focusActor;
        }
        // These goals depend on the target's facing, state flags and health, but the flip-screen
        // alignment below overwrites cameraX and cameraY.
        if (focusActor == null && ((target.flags & 0x80000) == 0 || GameActor.leftTarget == null || GameActor.rightTarget == null)) {
            cameraX = -target.posX + ((target.flags & 1) == 0 ? 17408 : 34816);
        } else {
            cameraX = -target.posX + 26112;
        }
        cameraY = -target.posY + 29952;
        if (focusActor == null && (target.flags & 0x20000) != 0) {
            cameraY -= 8192;
        }
        if (!panMode && player.health <= 0) {
            cameraX = -target.posX + 26112;
            cameraY -= 12288;
        }
        // flip-screen camera: align to whole screens
        cameraX = -target.posX;
        // 52224 is 204 << 8, one 128-pixel screen width in world units (128 * 8 / 5 = 204.8).
        // 45056 is 176 << 8, the 110-pixel height. Java's % keeps the sign of cameraX, so for
        // target.posX 60000: -60000 % 52224 = -7776, and cameraX becomes -60000 + 7776 - 256 =
        // -52480.
        cameraX -= cameraX % 52224 + 256;
        cameraY = -target.posY;
        cameraY -= cameraY % 45056;
    }

    /**
     * Runs the level list. The last pickable level is unlockedLevels - 1, so with 3 unlocked
     * levels 0..2 can be chosen and the others show text 44. Up and down wrap around; confirming
     * goes to the loading state with savedLevel -1, so the old checkpoint is dropped and the level
     * starts from its beginning.
     */
    private static void updateLevelSelect() {
        int first = 0;
        int last = 7;
        if (last > unlockedLevels - 1) {
            last = unlockedLevels - 1;
        }
        if (stateStep == 0) {
            if (level < first) {
                level = first;
            }
            if (level > last) {
                level = last;
            }
        }
        if ((keysPressed & 0x204020) != 0) {
            playSound(3);
            pushState();
            savedLevel = -1;
            gameState = 15;
            return;
        }
        if ((keysPressed & 0x100000) != 0) {
            playSound(3);
            popMenu();
            return;
        }
        if ((keysPressed & 0x404) != 0) {
            playSound(-2);
            level--;
            if (level < first) {
                level = last;
            }
        }
        if ((keysPressed & 0x900) != 0) {
            playSound(-2);
            level++;
            if (level > last) {
                level = first;
            }
        }
        stateStep++;
        if (stateStep == 1) {
            offscreenGraphics.setClip(0, 0, 128, 160);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 128, 160);
            drawMenuBackground(offscreenGraphics, true);
            drawFrameBars(offscreenGraphics, 35, 160);
            fontSprite.setPalette(0);
            for (int i = 0; i < 7; i++) {
                if (i + first > last) {
                    fontSprite.drawText(offscreenGraphics, getText(0, 44), 64, 65 + 9 * i,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    fontSprite.drawText(offscreenGraphics, getText(0, 37 + i), 64, 65 + 9 * i,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            drawSoftKeys(offscreenGraphics, 29, 30);
        }
        screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        panelSprites[2].drawFrame(screenGraphics, 2, 64, 65 + 9 * level + 3, 0, 0, 0);
        panelSprites[2].drawFrame(screenGraphics, 2, 64, 65 + 9 * level + 5, 0, 0, 0);
        fontSprite.drawText(screenGraphics, getText(0, 37 + level), 64, 65 + 9 * level,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Runs the paged instructions with text 53 + page, wrapping in both directions. Back restores
     * the map buffer when returning to the pause menu.
     */
    private static void updateInstructions() {
        stateStep++;
        if ((keysPressed & 0x100000) != 0) {
            playSound(3);
            popMenu();
            if (gameState == 17) {
                createMapBuffer();
            }
            redrawFlags = -1;
            return;
        }
        if ((keysPressed & 0x1010) != 0) {
            playSound(-2);
            menuIndex--;
            if (menuIndex < menuMin) {
                menuIndex = menuMax;
            }
            stateStep = 1;
        } else if ((keysPressed & 0x2040) != 0 || (keysPressed & 0x200000) != 0) {
            playSound(-2);
            menuIndex++;
            if (menuIndex > menuMax) {
                menuIndex = menuMin;
            }
            stateStep = 1;
        }
        if (stateStep == 1) {
            offscreenGraphics.setClip(0, 0, 128, 160);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 128, 160);
            panelSprites[2].drawFrame(offscreenGraphics, 0, 64, 0, 0, 0, 0);
            panelSprites[2].drawFrame(offscreenGraphics, 2, 64, 12, 0, 0, 0);
            panelSprites[2].drawFrame(offscreenGraphics, 2, 64, 148, 0, 0, 0);
            fontSprite.drawText(offscreenGraphics, getText(1, 53 + menuIndex), 64, 80,
                    Graphics.VCENTER | Graphics.HCENTER);
            drawPageCounter();
            drawSoftKeys(offscreenGraphics, 29, 32);
        }
        screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the startup splash: page 1 is a picture with text 45 beneath, any other page is text
     * 72 + page.
     */
    private static void drawSplash() {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 160);
        fontSprite.setPalette(0);
        if (menuIndex == 1) {
            splashSprite.drawFrame(screenGraphics, 0, 64, 100, 0, 0, 0);
            fontSprite.drawText(screenGraphics, getText(1, 45), 64, 112, Graphics.TOP | Graphics.HCENTER);
        } else {
            fontSprite.drawText(screenGraphics, getText(1, 72 + menuIndex), 64, 80,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Computes, stores and shows the level score on the first frame, then waits for confirmation.
     * Example: level 2, 10 kills, 3 bonuses, timePenalty 1200 and 1 death give 3000 + 500 + 300 -
     * 120 - 500 = 3180. A new best is saved and the next level is unlocked.
     */
    private static void updateResults() {
        stateStep++;
        if (stateStep == 0) {
            levelScore = 1000 * (1 + level) + 50 * kills + 100 * bonuses - timePenalty / 10 - 500 * deaths;
            if (levelScore < 0) {
                levelScore = 0;
            }
            newRecord = false;
            if (levelScore > levelScores[level]) {
                levelScores[level] = levelScore;
                newRecord = true;
                syncSettings(true);
            }
            if (unlockedLevels <= level + 1) {
                unlockedLevels = level + 2;
            }
            if (unlockedLevels > 7) {
                unlockedLevels = 7;
            }
            offscreenGraphics.setClip(0, 0, 128, 160);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 128, 160);
            drawFrameBars(offscreenGraphics, 0, 160);
            drawSoftKeys(offscreenGraphics, 36, 32);
            fontSprite.setPalette(0);
            fontSprite.drawText(offscreenGraphics, getText(1, 16), 64, 35, Graphics.TOP | Graphics.HCENTER);
            fontSprite.setPalette(0);
            drawScoreLine(offscreenGraphics, 55, getText(1, 17), 1000 * (1 + level));
            drawScoreLine(offscreenGraphics, 65, new StringBuffer().append(getText(1, 18)).append(kills), 50 * kills);
            drawScoreLine(offscreenGraphics, 75, new StringBuffer().append(getText(1, 19)).append(bonuses), 100 * bonuses);
            int seconds = timePenalty / 10;
            drawScoreLine(offscreenGraphics, 85,
                    new StringBuffer().append(getText(1, 20)).append(seconds).append(getText(1, 21)), -seconds);
            drawScoreLine(offscreenGraphics, 95, new StringBuffer().append(getText(1, 22)).append(deaths), -500 * deaths);
            drawScoreLine(offscreenGraphics, 105, getText(1, 23), levelScore);
            if (newRecord) {
                fontSprite.setPalette(0);
                fontSprite.drawText(offscreenGraphics, getText(1, 24), 64, 119, Graphics.TOP | Graphics.HCENTER);
            }
            int rating;
            if (levelScore < scoreLow[level]) {
                rating = 63;
            } else if (levelScore < scoreHigh[level]) {
                rating = 64;
            } else {
                rating = 65;
            }
            fontSprite.drawText(offscreenGraphics, getText(1, rating), 64, 128, Graphics.TOP | Graphics.HCENTER);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if ((keysPressed & 0x204020) != 0) {
            int bit = 0;
            int demoPage = 0;
            switch (level) {
                case 0:
                    bit = 32;
                    demoPage = 9;
                    break;
                case 1:
                    bit = 1;
                    demoPage = 8;
                    break;
                case 2:
                    bit = 64;
                    demoPage = 11;
                    break;
                case 3:
                    bit = 256;
                    demoPage = 7;
                    break;
                case 4:
                    bit = 4;
                    demoPage = 10;
                    break;
                case 5:
                    bit = 8;
                    demoPage = 12;
                    break;
                default:
                    break;
            }
            // The demo page for a level's bit appears only the first time; unlockBits then
            // remembers it was shown.
            if ((unlockBits & bit) != 0) {
                bit = 0;
            }
            unlockBits |= bit;
            syncSettings(true);
            if (bit != 0) {
                openDemo(1, demoPage);
            } else {
                // After the last level the stack is unwound to the main menu and a message box is
                // shown instead of loading another level.
                if (level == 6) {
                    while (menuId != 1) {
                        popMenu();
                    }
                    stateStep = -1;
                    savedLevel = -1;
                    showMessage(getText(1, 1), -1L, 6);
                    return;
                }
                level++;
                gameState = 15;
                stateStep = 0;
            }
        }
    }

    /**
     * Runs the demo pages: each page plays a script with the wipe skipped and the page's text
     * above it. In single-page mode, reached from the results screen, the right soft key moves on
     * to loading the next level; otherwise pages wrap and Back returns to the menu.
     */
    private static void updateDemo() {
        stateStep++;
        if (!inTask) {
            startScript(menuIndex);
        }
        if (menuMin == menuMax) {
            if ((keysPressed & 0x200000) != 0) {
                playSound(3);
                endScript();
                level++;
                gameState = 15;
                stateStep = 0;
                return;
            }
        } else {
            if ((keysPressed & 0x100000) != 0) {
                playSound(3);
                endScript();
                popMenu();
                return;
            }
            if ((keysPressed & 0x1010) != 0) {
                playSound(-2);
                endScript();
                menuIndex--;
                if (menuIndex < menuMin) {
                    menuIndex = menuMax;
                }
                startScript(menuIndex);
                stateStep = 1;
            } else if ((keysPressed & 0x2040) != 0 || (keysPressed & 0x200000) != 0) {
                playSound(-2);
                endScript();
                menuIndex++;
                if (menuIndex > menuMax) {
                    menuIndex = menuMin;
                }
                startScript(menuIndex);
                stateStep = 1;
            }
        }
        if (inTask) {
            transitionTimer = 0;
            runScript();
        }
        if (stateStep == 1) {
            demoUnlocked = true;
            drawMenuBackground(offscreenGraphics, false);
            if (menuIndex >= 0 && menuIndex < 7) {
                fontSprite.drawText(offscreenGraphics, getText(1, 56 + menuIndex), 64, 30,
                        Graphics.VCENTER | Graphics.HCENTER);
            } else if (menuIndex >= 7 && menuIndex <= 12) {
                int bit = 0;
                switch (menuIndex) {
                    case 7:
                        bit = 256;
                        break;
                    case 8:
                        bit = 1;
                        break;
                    case 9:
                        bit = 32;
                        break;
                    case 10:
                        bit = 4;
                        break;
                    case 11:
                        bit = 64;
                        break;
                    case 12:
                        bit = 8;
                        break;
                    default:
                        break;
                }
                // Pages 7..12 stay locked until GameActor.abilityFlags has their level's bit,
                // which is the same bit completeLevel sets.
                if ((GameActor.abilityFlags & bit) == 0) {
                    demoUnlocked = false;
                } else {
                    int page = menuIndex - 7;
                    fontSprite.setPalette(0);
                    fontSprite.drawText(offscreenGraphics, getText(1, 35 + page), 64, 30,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            if (!demoUnlocked) {
                fontSprite.setPalette(0);
                fontSprite.drawText(offscreenGraphics, getText(1, 41), 64, 30, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (menuMin == menuMax) {
                drawFrameBars(offscreenGraphics, 0, 160);
                fontSprite.setPalette(0);
                fontSprite.drawText(offscreenGraphics, getText(1, 42), 64, 60, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(offscreenGraphics, 36, 32);
            } else {
                panelSprites[2].drawFrame(offscreenGraphics, 0, 64, 0, 0, 0, 0);
                panelSprites[2].drawFrame(offscreenGraphics, 2, 64, 12, 0, 0, 0);
                panelSprites[2].drawFrame(offscreenGraphics, 2, 64, 148, 0, 0, 0);
                drawSoftKeys(offscreenGraphics, 29, 32);
                drawPageCounter();
            }
        }
        screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Script actors are drawn only below y 48, under the page text.
        screenGraphics.setClip(0, 48, 128, 112);
        if (inTask && demoUnlocked) {
            drawTaskActors();
            screenGraphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Lists the best score and rating of each of the seven levels; drawn once, then waits for
     * Back.
     */
    private static void updateHighScores() {
        stateStep++;
        if ((keysPressed & 0x100000) != 0) {
            playSound(3);
            popMenu();
            redrawFlags = -1;
            return;
        }
        if (stateStep == 1) {
            offscreenGraphics.setClip(0, 0, 128, 160);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 128, 160);
            drawFrameBars(offscreenGraphics, 0, 160);
            fontSprite.setPalette(1);
            fontSprite.drawText(offscreenGraphics, getText(0, 3), 64, 35, Graphics.TOP | Graphics.HCENTER);
            fontSprite.setPalette(0);
            for (int i = 0; i < 7; i++) {
                fontSprite.drawString(offscreenGraphics, new StringBuffer().append("L").append(i + 1).toString(), 3,
                        50 + i * 10, Graphics.TOP | Graphics.LEFT);
                fontSprite.drawString(offscreenGraphics, new StringBuffer().append("").append(levelScores[i]).toString(),
                        40, 50 + i * 10, Graphics.TOP | Graphics.RIGHT);
                int rating;
                if (levelScores[i] < scoreLow[i]) {
                    rating = 63;
                } else if (levelScores[i] < scoreHigh[i]) {
                    rating = 64;
                } else {
                    rating = 65;
                }
                fontSprite.setPalette(0);
                fontSprite.drawText(offscreenGraphics, getText(1, rating), 84, 50 + i * 10,
                        Graphics.TOP | Graphics.HCENTER);
            }
            drawSoftKeys(offscreenGraphics, 29, 36);
            redrawFlags = 1;
        }
        if (redrawFlags != 0) {
            screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            redrawFlags = 0;
        }
    }

    /**
     * One frame of play. Order matters: input shortcuts, then actor updates, which may leave state
     * 16 and end the frame, then camera, world, HUD or script frame, animation, and the game-over
     * prompt over the lower screen.
     */
    private static void updateGame() {
        if (cheatMode && gameOverState == 0 && (keysPressed & 0x40000) != 0) {
            player.health = 100;
            player.stateData[5] = 100;
            GameActor.invincible = true;
        }
        if (!inTask && gameOverState == 0 && (keysPressed & 0x200000) != 0) {
            playSound(3);
            pushState();
            gameState = 17;
            openMenu(5, 1);
            return;
        }
        if (cheatMode && (keysPressed & 0x20000) != 0) {
            completeLevel(0);
            return;
        }
        updateActors();
        if (gameState != 16) {
            return;
        }
        updateCamera();
        drawWorld();
        if (inTask) {
            drawScriptFrame();
        } else {
            drawHud();
            if (gameOverState == 0) {
                timePenalty++;
            }
        }
        postUpdateActors();
        if (clearScreen) {
            clearScreen = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            hudDirty = -1;
        }
        if (player.state == 9 && player.isAtRestPosition()) {
            gameOverState = 1;
        }
        if (gameOverState == 1) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 102, 128, 58);
            screenGraphics.setColor(7829367);
            screenGraphics.drawLine(0, 101, 128, 101);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 100, 128, 100);
            fontSprite.setPalette(0);
            fontSprite.drawText(screenGraphics, getText(1, 43), 64, 127, Graphics.VCENTER | Graphics.HCENTER);
            drawSoftKeys(screenGraphics, 34, 35);
            // Giving up unloads back to the main menu; retrying counts a death and respawns at the
            // kept checkpoint, since clearActors does not reset it.
            if ((keysPressed & 0x100000) != 0) {
                playSound(3);
                handleMenuAction(34);
            } else if ((keysPressed & 0x200000) != 0) {
                playSound(3);
                deaths++;
                lockInput(10);
                clearActors();
                spawnLevelObjects();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 102, 128, 58);
            }
        }
    }

    /**
     * Draws the pause menu over the frozen world. The menu panel is drawn into the map buffer, so
     * redrawNeeded forces a full map redraw when play resumes, and cameraDirty keeps scrollMap
     * running for that.
     */
    private static void updatePauseMenu() {
        stateStep++;
        cameraDirty = true;
        if (stateStep == 1 || redrawFlags != 0) {
            System.gc();
            if (redrawFlags != 0) {
                redrawFlags = 0;
                drawWorld();
                drawHud();
            }
            offscreenGraphics.setColor(7829367);
            offscreenGraphics.fillRect(19, 40, 90, 80);
            drawMenu(offscreenGraphics, 80);
            clearSoftKeyBar(screenGraphics, -16777216);
            drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            redrawNeeded = true;
            hudDirty = -1;
        }
        screenGraphics.setClip(19, 40, 90, 80);
        screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawMenuSelection(screenGraphics, 80);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(19, 40, 89, 79);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(20, 41, 87, 77);
        handleMenuInput();
    }

    /**
     * Runs the script instead of actors during a scene. Otherwise it clears the player's per-frame
     * input fields and updates each actor in drawList, so only listed actors are updated.
     */
    private static void updateActors() {
        if (inTask) {
            runScript();
            return;
        }
        player.stateData[0] = 0;
        player.flags &= ~0x100000;
        for (int i = 0; i < drawCount; i++) {
            drawList[i].updateByType();
        }
    }

    /**
     * Advances animation of each listed actor after the frame has been drawn.
     */
    private static void postUpdateActors() {
        for (int i = 0; i < drawCount; i++) {
            drawList[i].animate();
        }
    }

    /**
     * Shows the briefing pages of the loaded level before play starts. Page counts and texts are
     * indexed by the level's file number, and confirming past the last page starts play through
     * restartLevel(4).
     */
    private static void updateBriefing() {
        stateStep++;
        if (stateStep == 0) {
            briefingPage = 0;
            offscreenGraphics.setClip(0, 0, 128, 160);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 128, 160);
            drawFrameBars(offscreenGraphics, 0, 160);
            drawSoftKeys(offscreenGraphics, 36, 32);
        }
        if ((keysPressed & 0x204020) != 0) {
            briefingPage++;
            if (briefingPage >= briefingPageCounts[levelFiles[loadedLevel]]) {
                restartLevel(4);
                stateStep = -1;
                return;
            }
            stateStep = 1;
        }
        if (stateStep == 1 || redrawFlags != 0) {
            redrawFlags = 0;
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 20, 128, 120);
            fontSprite.setPalette(0);
            fontSprite.drawText(offscreenGraphics,
                    getText(1, briefingTextBase[levelFiles[loadedLevel]] + briefingPage), 64, 80,
                    Graphics.VCENTER | Graphics.HCENTER);
            screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loading sequence by frame: frame 1 unloads and draws the loading screen, frame 2 loads and
     * spawns the level (the screen is already visible during the slow work), and later frames
     * blink a prompt until any key is held. Level 0 then goes to the briefing; other levels start
     * play directly.
     */
    private static void updateLoading() {
        stateStep++;
        if (stateStep == 1) {
            unloadLevel();
            System.gc();
        }
        if (stateStep == 1 || redrawFlags != 0) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            fontSprite.setPalette(0);
            fontSprite.drawText(screenGraphics, getText(1, 27), 123, 155, Graphics.BOTTOM | Graphics.RIGHT);
            fontSprite.setPalette(0);
            fontSprite.drawText(screenGraphics, getText(0, 37 + level), 64, 92, Graphics.TOP | Graphics.HCENTER);
        }
        if (stateStep == 2) {
            frameTime = System.currentTimeMillis();
            stopSound();
            loadLevel(0 + level);
            restartLevel(2);
            syncSettings(true);
            lockInput(10);
        }
        if (stateStep > 2) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 146, 128, 14);
            if (stateStep % 8 > 4) {
                fontSprite.setPalette(0);
                fontSprite.drawText(screenGraphics, getText(1, 73), 64, 155, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (keysHeld != 0) {
                redrawFlags = 1;
                stateStep = -1;
                if (loadedLevel == 0) {
                    gameState = 23;
                } else {
                    restartLevel(4);
                }
            }
        }
    }

    /**
     * Draws the loading bar as 17 cells for 34 steps, two steps per cell; loadProgress 20 fills 10
     * cells. Only cells not yet lit are drawn, and bit 1 of redrawFlags repaints the whole screen
     * first.
     */
    private static void drawLoadingProgress() {
        int filled = 17 * loadProgress / 34;
        if (filled < 0) {
            filled = 0;
        }
        if (filled > 17) {
            filled = 17;
        }
        if (progressDrawn != filled) {
            redrawFlags |= 2;
        }
        if ((redrawFlags & 1) != 0) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            panelSprites[0].drawFrame(screenGraphics, 0, 64, 60, 0, 0, 0);
            drawFrameBars(screenGraphics, 0, 160);
            screenGraphics.setColor(7798784);
            screenGraphics.drawRect(20, 119, 87, 7);
            screenGraphics.setColor(3342336);
            for (int cell = 0; cell < 17; cell++) {
                screenGraphics.fillRect(22 + cell * 5, 121, 4, 4);
            }
            progressDrawn = 0;
        }
        if ((redrawFlags & 2) != 0) {
            screenGraphics.setClip(0, 80, 128, 20 * loadProgress / 34);
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(13369344);
            for (int cell = progressDrawn; cell < filled; cell++) {
                screenGraphics.fillRect(22 + cell * 5, 121, 4, 4);
            }
            progressDrawn = filled;
        }
        redrawFlags = 0;
    }

    /**
     * Draws the main menu and its backdrop into the screen buffer once, then copies it and draws
     * the selection each frame before handling input.
     */
    private static void updateMainMenu() {
        stateStep++;
        if (stateStep == 1) {
            System.gc();
            drawMenuBackground(offscreenGraphics, true);
            drawFrameBars(offscreenGraphics, 35, 160);
            drawMenu(offscreenGraphics, 96);
            drawSoftKeys(offscreenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
        }
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawMenuSelection(screenGraphics, 96);
        handleMenuInput();
    }

    /**
     * Shared menu input: up and down move the cursor past disabled and hidden items with wrapping,
     * the soft keys run the actions in the last two slots unless they are 36, and select runs the
     * highlighted item.
     */
    private static void handleMenuInput() {
        if (selectableCount > 0) {
            if ((keysPressed & 0x404) != 0) {
                playSound(-2);
                do {
                    menuSelection--;
                    if (menuSelection <= 0) {
                        menuSelection = menuItems.length - 3;
                    }
                } while ((menuItems[menuSelection] & 0x30000) != 0);
            } else if ((keysPressed & 0x900) != 0) {
                playSound(-2);
                do {
                    menuSelection++;
                    if (menuSelection > menuItems.length - 3) {
                        menuSelection = 1;
                    }
                } while ((menuItems[menuSelection] & 0x30000) != 0);
            }
        }
        if ((keysPressed & 0x100000) != 0) {
            if (menuItems[menuItems.length - 2] != 36) {
                playSound(3);
                handleMenuAction(menuItems[menuItems.length - 2]);
            }
        } else if ((keysPressed & 0x200000) != 0) {
            if (menuItems[menuItems.length - 1] != 36) {
                playSound(3);
                handleMenuAction(menuItems[menuItems.length - 1]);
            }
        } else if ((keysPressed & 0x4020) != 0 && selectableCount > 0) {
            playSound(3);
            handleMenuAction(menuItems[menuSelection]);
        }
        if (menuId == 1 || menuId == 5) {
            // a secret key sequence toggles cheat mode
            long now = System.currentTimeMillis();
            // A gap longer than 2 s restarts the sequence.
            if (now - lastComboTime > 2000L) {
                lastComboTime = now;
                comboIndex = 0;
            }
            if (keysPressed != 0) {
                if ((keysPressed & comboMasks[comboIndex]) != 0) {
                    lastComboTime = now;
                    comboIndex++;
                    if (comboIndex == comboMasks.length) {
                        comboIndex = 0;
                        toggleCheats();
                        if (cheatMode) {
                            showMessage(getText(1, 28), 3000L, gameState);
                        } else {
                            showMessage(getText(1, 25), 3000L, gameState);
                        }
                        // Reopening the menu refreshes counts and texts, since cheat mode changes
                        // which levels are open.
                        openMenu(menuId, 1);
                        stateStep = 0;
                    }
                } else {
                    lastComboTime = now;
                    comboIndex = 0;
                }
            }
        }
    }

    /**
     * Shows a timed message: a dithered pattern over the old screen on the first frame, then a
     * band with the text. It ends once messageDuration has passed, or on a key press after at
     * least one second.
     */
    private static void updateMessage() {
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }
        if (messageStartTime < 0L) {
            screenGraphics.setColor(11154227);
            for (int y = 0; y < 160; y += 2) {
                for (int x = 0; x < 128; x += 2) {
                    screenGraphics.drawLine(x, y, x + 1, y + 1);
                }
            }
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= ~1;
            fontSprite.measureText(messageText);
            drawMessageBand(80 - SpriteFont.blockHeight / 2 - 20, 80 + SpriteFont.blockHeight / 2 + 20);
            fontSprite.setPalette(0);
            fontSprite.drawText(screenGraphics, messageText, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
        }
        long now = System.currentTimeMillis();
        if (messageStartTime < 0L) {
            messageStartTime = now;
        }
        if (keysPressed != 0 && now - messageStartTime >= 1000L || now - messageStartTime >= messageDuration) {
            gameState = returnState;
            redrawFlags = -1;
        }
    }

    /**
     * Shows a full-screen message until the player confirms, then enters returnState.
     */
    private static void updateMessageBox() {
        if (redrawFlags != 0) {
            offscreenGraphics.setClip(0, 0, 128, 160);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 128, 160);
            drawFrameBars(offscreenGraphics, 0, 160);
            fontSprite.setPalette(0);
            fontSprite.drawText(offscreenGraphics, messageText, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
            drawSoftKeys(offscreenGraphics, 36, 32);
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if ((keysPressed & 0x204020) != 0) {
            playSound(3);
            gameState = returnState;
            redrawFlags = -1;
            stateStep = 0;
        }
    }

    /**
     * Lets every actor prepare for drawing, then lists those to draw this frame: low, layers 1 and
     * 2, then top. An actor is listed when it has flag 0x40000000 or is visible;
     * GameActor.leftTarget and rightTarget in layers 1 and 2 are listed regardless. Back actors
     * are prepared but not listed.
     */
    public static void rebuildDrawList() {
        drawListDirty = false;
        for (int i = 0; i < backCount; i++) {
            backActors[i].prepareDraw();
        }
        for (int i = 0; i < lowCount; i++) {
            lowActors[i].prepareDraw();
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].prepareDraw();
        }
        for (int i = 0; i < topCount; i++) {
            topActors[i].prepareDraw();
        }
        drawCount = 0;
        for (int i = 0; i < lowCount; i++) {
            if ((lowActors[i].flags & 0x40000000) != 0 || lowActors[i].hasVisibility(1)) {
                drawList[drawCount++] = lowActors[i];
            }
        }
        for (int layer = 1; layer <= 2; layer++) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].layer == layer) {
                    if ((actors[i].flags & 0x40000000) == 0 && !actors[i].hasVisibility(1)) {
                        GameActor actor = actors[i];
                        if (actor != GameActor.leftTarget) {
                            GameActor other = actors[i];
                            if (other != GameActor.rightTarget) {
                                continue;
                            }
                        }
                    }
                    drawList[drawCount++] = actors[i];
                }
            }
        }
        for (int i = 0; i < topCount; i++) {
            if ((topActors[i].flags & 0x40000000) != 0 || topActors[i].hasVisibility(1)) {
                drawList[drawCount++] = topActors[i];
            }
        }
    }

    /**
     * Press-start screen: the prompt blinks every 5 frames and any held key opens the main menu
     * with input locked briefly.
     */
    private static void updatePressStart() {
        if (redrawFlags != 0) {
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 78, 128, 50);
            offscreenGraphics.fillRect(0, 145, 128, 15);
            panelSprites[0].drawFrame(offscreenGraphics, 0, 64, 60, 0, 0, 0);
            drawFrameBars(offscreenGraphics, 0, 160);
            screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            redrawFlags = 0;
        }
        if (frameCounter / 5 % 2 == 0) {
            fontSprite.setPalette(0);
            fontSprite.drawText(screenGraphics, getText(1, 73), 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 120, 128, 8);
        }
        if (keysHeld != 0) {
            frameCounter = -1;
            gameState = 6;
            openMenu(1, 1);
            lockInput(10);
        }
    }

    /**
     * Advances the loading bar and repaints at once, since loadResources runs on the game thread
     * outside the normal frame loop.
     */
    public void loadStep() {
        if (loadProgress >= 0) {
            loadProgress++;
            repaintNow();
        }
    }

    /**
     * Shows the ending picture of the completed level with pages of text. Levels without a picture
     * skip straight to results. The picture's sprite is loaded from /s0 entry 3, drawn once into
     * the buffer and released.
     */
    private static void updateEnding() {
        stateStep++;
        if (stateStep == 0) {
            createScreenBuffer();
            endingImage = -1;
            if (level == 0 || level == 3 || level == 6) {
                endingImage = 0;
            }
            if (level == 1 || level == 5) {
                endingImage = 1;
            }
            if (endingImage < 0) {
                gameState = 19;
                stateStep = -1;
                return;
            }
            endingPage = 0;
            offscreenGraphics.setClip(0, 0, 128, 160);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 128, 160);
            drawFrameBars(offscreenGraphics, 0, 160);
            drawSoftKeys(offscreenGraphics, 36, 32);
            unloadLevel();
            openLib("/s0");
            panelSprites[3] = new SpriteFont();
            panelSprites[3].load(getEntry(3), 0);
            closeLib();
            panelSprites[3].drawFrame(offscreenGraphics, endingImage, 64, 65, 0, 0, 0);
            panelSprites[3] = null;
            System.gc();
        }
        if (stateStep == 1) {
            playSound(0);
        }
        if (keysPressed != 0) {
            endingPage++;
            if (endingPage >= endingPageCounts[level]) {
                gameState = 19;
                stateStep = -1;
                return;
            }
            stateStep = 1;
        }
        if (stateStep == 1 || redrawFlags != 0) {
            screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            fontSprite.setPalette(0);
            fontSprite.drawText(screenGraphics, getText(1, endingTextBase[level] + endingPage), 64, 143,
                    Graphics.BOTTOM | Graphics.HCENTER);
            redrawFlags = 0;
        }
    }

    /**
     * The sound prompt opened at startup: draws menu 8 with its question text once, then tracks
     * the selection; its items 25 and 26 set music on or off and go to the press-start screen.
     */
    private static void updateSoundPrompt() {
        stateStep++;
        if (stateStep == 1 || redrawFlags != 0) {
            redrawFlags = 0;
            offscreenGraphics.setClip(0, 0, 128, 160);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 128, 160);
            panelSprites[0].drawFrame(offscreenGraphics, 0, 64, 60, 0, 0, 0);
            drawFrameBars(offscreenGraphics, 0, 160);
            drawMenu(offscreenGraphics, 118);
            fontSprite.drawText(offscreenGraphics, getText(0, 24), 64, 100, Graphics.TOP | Graphics.HCENTER);
            drawSoftKeys(offscreenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
        }
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawMenuSelection(screenGraphics, 118);
        handleMenuInput();
    }

    /**
     * Runs one frame of the script interpreter. It freezes the player and enemies when the wipe
     * reaches 9, waits until the wipe is below 9, then moves the camera slide, animates task
     * actors and executes opcodes until a wait, a blocking opcode or the end. The script ends on
     * the first frame that starts at its end with no wait pending.
     */
    public static void runScript() {
        if (transitionTimer == 9) {
            player.flags &= 0x7fffffff;
            player.flags |= 0x800000;
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].flags |= 0x800000;
            }
        }
        if (transitionTimer >= 9) {
            return;
        }
        if (transitionTimer == 0 && hintTimeout > 0) {
            hintTimeout--;
            if (hintTimeout == 0) {
                taskHintId = -1;
                redrawFlags |= 2;
            }
        }
        if (scriptPos == scriptEnd && waitTicks == 0) {
            endScript();
            return;
        }
        // The key mapped to 0x200000 (code -7) or 0x20 (key 5) skips the scene, only while slot 0
        // is filled; the listed level and script pairs then complete the level.
        if ((keysHeld & 0x200020) != 0 && taskArray[0] != null) {
            endScript();
            if (level == 1 && scriptIndex == 0 || level == 3 && scriptIndex == 0 || level == 4 && scriptIndex == 2
                    || level == 9 && scriptIndex == 0) {
                runCommand(255, 0);
            }
            return;
        }
        if (slideLeft > 0) {
            // Example: from 0 toward -1000 over 4 steps gives -250, -500, -750, -1000.
            scriptCameraX = ((slideLeft - 1) * scriptCameraX + slideTargetX) / slideLeft;
            scriptCameraY = ((slideLeft - 1) * scriptCameraY + slideTargetY) / slideLeft;
            slideLeft--;
        }
        for (int i = 0; i < 16; i++) {
            GameActor actor = taskArray[i];
            if (actor != null && (actor.flags & 0x20000000) == 0) {
                if ((actor.flags & 0x8000000) != 0 && actor.isAtRestPosition()) {
                    actor.updateOffset();
                    actor.offsetX = 0;
                    actor.offsetY = 0;
                }
                actor.animate();
            }
        }
        while (true) {
            // A wait of n resumes after n frames: with n 3, the next three frames each lower it
            // and return, and the fourth runs the next opcode.
            if (waitTicks > 0) {
                waitTicks--;
                return;
            }
            if (scriptPos >= scriptEnd) {
                break;
            }
            int opStart = scriptPos;
            byte op = scriptData[scriptPos++];
            scriptCount++;
            switch (op) {
                case 11:
                    {
                        // Script coordinates use the same 8/5 scaling as spawn records.
                        int rawX = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
                        int rawY = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
                        int x = rawX * 8 / 5;
                        int y = rawY * 8 / 5;
                        int steps = scriptData[scriptPos++] & 0xff;
                        slideTargetX = -(x << 8);
                        slideTargetY = -(y << 8);
                        if (steps == 0) {
                            scriptCameraX = slideTargetX;
                            scriptCameraY = slideTargetY;
                        }
                        slideLeft = steps;
                        break;
                    }
                case 21:
                    {
                        int slot = scriptData[scriptPos++] & 0xff;
                        int type = scriptData[scriptPos++] & 0xff;
                        int variant = scriptData[scriptPos++] & 0xff;
                        int rawX = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
                        int rawY = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
                        int x = rawX * 8 / 5;
                        int y = rawY * 8 / 5;
                        int extra = scriptData[scriptPos++] & 0xff;
                        // Variant 0 actors also get flag 0x4000000.
                        taskArray[slot] = new GameActor(type, variant, x, y, extra);
                        if (variant == 0) {
                            taskArray[slot].flags |= 0x4000000;
                        }
                        break;
                    }
                case 22:
                    {
                        System.out.println("task delete used");
                        int slot = scriptData[scriptPos++] & 0xff;
                        taskArray[slot] = null;
                        break;
                    }
                case 23:
                    {
                        int slot = scriptData[scriptPos++] & 0xff;
                        int mask = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8)
                                + ((scriptData[scriptPos++] & 0xff) << 16) + ((scriptData[scriptPos++] & 0xff) << 24);
                        taskArray[slot].flags |= mask;
                        break;
                    }
                case 24:
                    {
                        int slot = scriptData[scriptPos++] & 0xff;
                        int mask = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8)
                                + ((scriptData[scriptPos++] & 0xff) << 16) + ((scriptData[scriptPos++] & 0xff) << 24);
                        taskArray[slot].flags &= ~mask;
                        break;
                    }
                case 25:
                    {
                        int slot = scriptData[scriptPos++] & 0xff;
                        int anim = scriptData[scriptPos++] & 0xff;
                        // 255 in either byte means -1; when both are -1 only the animation tick is
                        // reset.
                        if (anim == 255) {
                            anim = -1;
                        }
                        int next = scriptData[scriptPos++] & 0xff;
                        if (next == 255) {
                            next = -1;
                        }
                        if (anim < 0 && next < 0) {
                            taskArray[slot].animTick = 0;
                            break;
                        }
                        taskArray[slot].animation = anim;
                        taskArray[slot].animFrame = next;
                        taskArray[slot].animTick = -1;
                        break;
                    }
                case 26:
                    {
                        int slot = scriptData[scriptPos++] & 0xff;
                        int anim = scriptData[scriptPos++] & 0xff;
                        taskArray[slot].setAnimation(anim);
                        break;
                    }
                case 27:
                    {
                        int slot = scriptData[scriptPos++] & 0xff;
                        int anim = scriptData[scriptPos++] & 0xff;
                        int local = scriptData[scriptPos++] & 0xff;
                        taskArray[slot].setAnimation(anim + taskLocals[local]);
                        break;
                    }
                case 29:
                    {
                        int slot = scriptData[scriptPos++] & 0xff;
                        taskArray[slot].updateOffset();
                        break;
                    }
                case 30:
                    {
                        int slot = scriptData[scriptPos++] & 0xff;
                        int rawX = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
                        int rawY = (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
                        int x = rawX * 8 / 5;
                        int y = rawY * 8 / 5;
                        taskArray[slot].posX = x << 8;
                        taskArray[slot].posY = y << 8;
                        break;
                    }
                case 33:
                    {
                        int slot = scriptData[scriptPos++] & 0xff;
                        int anim = scriptData[scriptPos++] & 0xff;
                        taskArray[slot].stateTimer = anim;
                        break;
                    }
                case 41:
                    {
                        // wait until the actor is idle
                        int slot = scriptData[scriptPos++] & 0xff;
                        if (!taskArray[slot].isAtRestPosition()) {
                            // Rewinding to the opcode start repeats this check next frame; the
                            // count is undone so it counts the opcode once.
                            scriptPos = opStart;
                            scriptCount--;
                            return;
                        }
                        break;
                    }
                case 42:
                    waitTicks = scriptData[scriptPos++] & 0xff;
                    break;
                case 43:
                    // Both operands are single bytes, so this opcode reaches commands and values
                    // 0..255 only.
                    runCommand(scriptData[scriptPos++] & 0xff, scriptData[scriptPos++] & 0xff);
                    break;
                case 46:
                    {
                        int local = scriptData[scriptPos++] & 0xff;
                        int value = scriptData[scriptPos++] & 0xff;
                        taskLocals[local] = value;
                        break;
                    }
                default:
                    break;
            }
            // Returning after the last opcode leaves endScript to the next frame.
            if (scriptPos == scriptEnd) {
                return;
            }
        }
    }

    public static void stopShake(int value) {
        shakeAmount = 0;
    }

    /**
     * Busy-waits, yielding, until delay ms have passed since frameTime.
     */
    private static void waitUntil(long delay) {
        while (System.currentTimeMillis() - frameTime < delay) {
            Thread.yield();
        }
    }

    /**
     * Map buffer of 14 by 13 tiles at 10 pixels. The old image is dropped and collected first so
     * both buffers never occupy memory at once.
     */
    public static final void createMapBuffer() {
        frameImage = null;
        System.gc();
        frameImage = Image.createImage(140, 130);
        offscreenGraphics = frameImage.getGraphics();
    }

    public static final void createScreenBuffer() {
        frameImage = null;
        System.gc();
        frameImage = Image.createImage(128, 160);
        offscreenGraphics = frameImage.getGraphics();
    }

    /**
     * Stops sound and releases the display.
     */
    public void shutdown() {
        stopSound();
        Display.getDisplay(cMIDlet.midlet).setCurrent(null);
    }

    /**
     * Turns a key code into one bit: digits 0..9 give 1..512, codes -1..-7 give 1024 up to
     * 2097152, star 262144 and pound 131072; other keys give 0. Masks elsewhere combine bits, e.g.
     * 0x404 is key 2 or code -1, and 0x204020 is code -7, code -5 or key 5.
     */
    private static int mapKey(int keyCode) {
        if (keyCode == KEY_POUND) {
            return 131072;
        }
        switch (keyCode) {
            case -7:
                return 2097152;
            case -6:
                return 1048576;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * When the canvas is hidden during play, sound stops and the pause menu opens unless the
     * game-over prompt is up. All screens are flagged for a full redraw on return.
     */
    public void hideNotify() {
        hidden = true;
        redrawFlags = -1;
        hudDirty = -1;
        switch (gameState) {
            case 16:
                stopSound();
                if (gameOverState == 0) {
                    pushState();
                    gameState = 17;
                    openMenu(5, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads what the startup screens need from /d1: character map (0), title, splash and font
     * sprites (1..3), sounds (4..7), text tables 0 and 1 with their offsets (8..11) and tile flags
     * (12).
     */
    private static void initFirst() {
        try {
            createScreenBuffer();
            SpriteFont.flags[0] = 0;
            System.gc();
            alphaLevels = Display.getDisplay(cMIDlet.midlet).numAlphaLevels();
            openLib("/d1");
            SpriteFont.charMap = entryData[0];
            titleSprite = new SpriteFont();
            titleSprite.load(getEntry(1), 0);
            splashSprite = new SpriteFont();
            splashSprite.load(getEntry(2), 0);
            fontSprite = new SpriteFont();
            fontSprite.load(getEntry(3), 0);
            fontSprite.setLineGap(1);
            fontSprite.createImages(0, 0, -1, -1);
            loadSounds();
            loadTextTable(0, getEntry(8), getEntry(9));
            freeEntry(8);
            freeEntry(9);
            loadTextTable(1, getEntry(10), getEntry(11));
            freeEntry(10);
            freeEntry(11);
            tileTypes = getEntry(12);
            closeLib();
        } catch (Exception e) {
            ErrorOverlay.setError(e, "init_first");
        }
    }

    /**
     * Records the pressed key's bit unless input is locked. For three direction groups it also
     * tracks double taps: a second press of the same group within 500 ms moves tapState to the
     * group's second value; anything else restarts at the first.
     */
    public void keyPressed(int keyCode) {
        if (inputLockTimer > 0) {
            return;
        }
        keysDown = mapKey(keyCode);
        // track double taps per direction
        if ((keysDown & 0x404) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 1 && now - lastTapTime < 500L) {
                tapState = 2;
                lastTapTime = 0L;
            } else {
                tapState = 1;
                lastTapTime = now;
            }
        }
        if ((keysDown & 0x1010) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 3 && now - lastTapTime < 500L) {
                tapState = 4;
                lastTapTime = 0L;
            } else {
                tapState = 3;
                lastTapTime = now;
            }
        }
        if ((keysDown & 0x2040) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 5 && now - lastTapTime < 500L) {
                tapState = 6;
                lastTapTime = 0L;
            } else {
                tapState = 5;
                lastTapTime = now;
            }
        }
    }

    /**
     * A key already seen in a frame is cleared at once; a key pressed and released between two
     * frames is only queued, so that next frame still sees it once.
     */
    public void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if ((keysHeld & key) != 0) {
            keysDown &= ~key;
        } else {
            keysToClear |= key;
        }
    }

    /**
     * Repeats replace keysDown like a fresh press, and paint sees a new press only if the key was
     * not held the previous frame.
     */
    public void keyRepeated(int keyCode) {
        if (inputLockTimer > 0) {
            return;
        }
        keysDown = mapKey(keyCode);
    }

    /**
     * Runs one frame on the game thread's request. Example of the key edges: held 0 and down 4
     * give pressed 4; next frame held 4 and down 4 give pressed 0.
     */
    public void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        keysPressed = ~keysHeld & keysDown;
        keysReleased = keysHeld & ~keysDown;
        keysHeld = keysDown;
        if (hidden) {
            painting = false;
            return;
        }
        screenGraphics = graphics;
        screenGraphics.setClip(0, 0, 128, 160);
        switch (gameState) {
            case 1:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                titleSprite.drawFrame(screenGraphics, 0, 64, 80, 0, 0, 0);
                break;
            case 2:
                drawSplash();
                break;
            case 4:
                drawLoadingProgress();
                break;
            case 5:
                updatePressStart();
                break;
            case 6:
                updateMainMenu();
                break;
            case 7:
                updateHighScores();
                break;
            case 8:
                updateDemo();
                break;
            case 9:
                updateInstructions();
                break;
            case 10:
                updateAbout();
                break;
            case 12:
                updateLevelSelect();
                break;
            case 15:
                updateLoading();
                break;
            case 16:
                updateGame();
                break;
            case 17:
                updatePauseMenu();
                break;
            case 18:
                updateEnding();
                break;
            case 19:
                updateResults();
                break;
            case 20:
                updateMessage();
                break;
            case 21:
                updateMessageBox();
                break;
            case 23:
                updateBriefing();
                break;
            case 24:
                updateSoundPrompt();
                break;
            default:
                break;
        }
        ErrorOverlay.drawError(screenGraphics);
        // The soft-key bits are always cleared here, so each soft-key press acts for exactly one
        // frame even while held.
        keysToClear |= 0x100000;
        keysToClear |= 0x200000;
        keysDown &= ~keysToClear;
        keysToClear = 0;
        screenGraphics = null;
        painting = false;
    }

    public void suspend() {
        hidden = true;
    }

    /**
     * Startup on the game thread: builds the lookup table, loads first resources, shows the title
     * for 2 s, splash page 0 for 2 s and page 1 for 1 s, loads the rest behind the loading screen,
     * and finishes on the sound prompt.
     */
    public void startup() {
        new SpriteFont();
        // CRC-32 lookup table
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 8; bit > 0; bit--) {
                if ((value & 1) == 1) {
                    value = value >>> 1 ^ 0xedb88320;
                } else {
                    value >>>= 1;
                }
            }
            SpriteFont.crcTable[n] = value;
        }
        initFirst();
        gameState = 1;
        repaintNow();
        long titleStart = System.currentTimeMillis();
        while (System.currentTimeMillis() - titleStart < 2000L) {
            Thread.yield();
        }
        gameState = 2;
        titleSprite = null;
        menuIndex = 0;
        repaintNow();
        long splashStart = System.currentTimeMillis();
        while (System.currentTimeMillis() - splashStart < 2000L) {
            Thread.yield();
        }
        menuIndex = 1;
        repaintNow();
        long logoStart = System.currentTimeMillis();
        while (System.currentTimeMillis() - logoStart < 1000L) {
            Thread.yield();
        }
        System.currentTimeMillis();
        gameState = 4;
        loadResources();
        drawMenuBackground(offscreenGraphics, true);
        System.gc();
        // The main menu row is opened, then replaced by the sound prompt (state 24, menu 8), which
        // leads to press-start.
        gameState = 6;
        openMenu(0, 1);
        gameState = 24;
        stateStep = 0;
        openMenu(8, 1);
        lockInput(10);
        stopSound();
    }

    /**
     * Frame loop: each pass counts down input lock, repaints unless hidden, then spins until
     * speedFactor * 1000 / 14 ms have passed since the frame began. It stops when gameState
     * becomes 0, then saves and destroys the application.
     */
    public void run() {
        Thread.yield();
        startup();
        long lastFrame = System.currentTimeMillis();
        frameCounter = 0;
        while (gameState != 0) {
            long now = System.currentTimeMillis();
            // More than 3 s between frames outside a script is handled like the canvas being
            // hidden and shown again, which opens the pause menu in a running level.
            if (now - lastFrame > 3000L && !inTask) {
                long stalledAt = now;
                hideNotify();
                showNotify();
            }
            lastFrame = now;
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
            if (inputLockTimer > 0) {
                inputLockTimer--;
            }
            long frameStart = System.currentTimeMillis();
            if (timingRequested) {
                int elapsed = (int) (frameStart - frameTime);
                timingRequested = false;
            }
            frameTime = frameStart;
            if (!hidden) {
                repaintNow();
            }
            while (System.currentTimeMillis() - frameStart < speedFactor * 1000 / 14) {
                Thread.yield();
            }
            frameCounter++;
        }
        syncSettings(true);
        cMIDlet.midlet.destroyApp(true);
    }

    public void showNotify() {
        hidden = false;
    }

    public void resume() {
        if (hidden) {
            hidden = false;
            // Setting the canvas that is already current makes the host send it hideNotify.
            if (!isShown()) {
                Display.getDisplay(cMIDlet.midlet).setCurrent(this);
            }
        }
    }
}
