/*
 * Runs a 128×128 scrolling shooter on a MIDP handset as one static state machine. runGameLoop
 * steps through loading, the main menu carousel, level setup, the in-level frame loop, story text
 * and high-score name entry, and paint draws whichever screen screenState selects. Each
 * interactive loop polls Platform input, updates shared static fields, requests a repaint and
 * sleeps so it holds about fps frames per second. Gameplay keeps actors in fixed pools reused by
 * their flags, stores positions in 16.16 fixed point, and drives enemy waves from a byte script
 * tied to the map scroll. Strings, fonts and data come from a packed resource set split across
 * part files, and options, a resume counter and the score table persist in one byte array.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state is static, so the single instance matters only as the Runnable given to helper threads
 * and as the receiver of runGameLoop and paint. paint and the loops share fields with no locking,
 * and each loop writes its state before it requests a repaint.
 */
public class GameState implements Runnable {

    /**
     * Returns a random number in offset..offset+mask. mask should be 2^n-1 for an even spread:
     * randomMasked(15, -7) gives -7 to 8, and randomMasked(63, 0) gives a colour shade of 0 to 63.
     */
    public static final int randomMasked(int mask, int offset) {
        return (Math.abs(random.nextInt()) & mask) + offset;
    }

    /**
     * Returns a random number from offset to offset+range-1 by remainder. For example,
     * randomRange(50, 5) gives 5 to 54, which spawnPickup uses as a pixel row.
     */
    public static final int randomRange(int range, int offset) {
        return Math.abs(random.nextInt()) % range + offset;
    }
    /**
     * Frames of shake still to run. While it is non-zero, paintGame stops after the map,
     * runLevelLoop skips collisions, and the frame limiter does not sleep.
     */
    private static int shakeTimer = 0;
    /**
     * Table loaded from the "sin" resource. drawWaveBackground masks every index with 0xff and
     * shifts each product right by 15, so entries act as fractions of 32768.
     */
    public static short[] sineTable;
    /**
     * Selects what paint draws: 0 image 37 on white, 1 wave background, 2 main menu, 3 level, 4
     * story text, 5 score entry.
     */
    private static int screenState;
    /**
     * Next step of runGameLoop: 0 load, 1 play the level, 2 main menu, 3 set up a level, 4 set up
     * the menu, 5 story text, 6 score entry.
     */
    private static int loopState;
    private static int timerCount;
    public static Random random = new Random();
    /**
     * While true, the thread started by initGame, startLevel or initMenu repaints every 250 ms.
     * Each of those methods sets it false when its loading ends, so the thread stops after its
     * next sleep.
     */
    public static boolean running;
    private static boolean animating;
    private static String titleText;
    private static int titleX;
    private static int titleY;
    private static int saveSlots = 2;
    public static int frameTick;
    /**
     * With this set, every loop sleeps out the rest of a 1000 / fps ms frame budget, which is 100
     * ms at the default fps of 10.
     */
    private static boolean throttleFrames = true;
    private static int fps = 10;
    public static int currentFps;
    private static boolean gameRunning;
    /**
     * Outcome of the level loop or score entry, read by runGameLoop: 1 quit to the menu, 2 game
     * over or leave score entry to the menu, 3 level complete, 6 resume from the saved world and
     * level.
     */
    public static int pendingAction;
    public static int menuCursor;
    public static boolean inputActive;
    static boolean optionsChanged;
    /**
     * Player movement per frame in 16.16 fixed point. 458752 is 7 << 16, so the player moves 7
     * pixels per frame.
     */
    private static int steerStep = 458752;
    private static boolean bossStage;
    public static Actor player;
    /**
     * Bit set read by runLevelLoop and checkCollisions. Bit 1 accepts movement and fire input, bit
     * 2 lets enemies, shots and the beam hurt the player, and bit 4 collects pickups. The values
     * used are 0 dying, 5 respawning, 7 normal and 12 flying out after the level.
     */
    public static int playerState;
    public static boolean pendingBonus;
    /**
     * Counts frames down in playerState 0, from 10, and in playerState 5, from 30. When it reaches
     * zero, updatePlayerState moves on to the next state.
     */
    public static int stateTimer;
    private static boolean firing;
    private static boolean autoFire;
    private static int burstCount;
    private static int burstTimer;
    /**
     * Enemy indexes held by the lightning power, with -1 marking a free entry. grabbedCount must
     * equal the number of entries that are not -1. Each held enemy carries flag 0x400, which stops
     * it from being grabbed twice.
     */
    public static int[] grabbedSlots;
    public static int grabbedCount;
    private static int hitCounter;
    /**
     * Frames left of a lightning discharge. While it is non-zero, runLevelLoop calls damageTargets
     * every frame and paintGame draws the bolts.
     */
    private static int dischargeTimer;
    public static int effectTimer;
    public static int lastCombo;
    public static int comboTimer;
    public static int maxCombo;
    public static int killCount;
    public static int totalEnemies;
    public static int bulletsUsed;
    public static int collisionCount;
    /**
     * Power-up bits. Bits 1 and 2 choose the double or triple shot in fireBullets, and
     * checkPickups keeps them exclusive. Bit 4 lets the player grab enemies for the lightning. Bit
     * 8 ignores contact and shot damage until effectTimer runs out.
     */
    public static int powerFlags;
    public static int health;
    public static int hitFlashTimer;
    private static byte steerX;
    private static byte steerY;
    public static boolean leaveRequested;
    public static int levelNumber;
    public static int worldNumber;
    private static long frameTimeMs;
    static boolean initialized;
    public static Actor[] bullets;
    public static Actor[] pickups;
    public static Actor[] enemies;
    public static Actor[] particles;
    public static Actor[] backgroundSprites;
    public static Actor[] enemyBullets;
    private static ScriptRunner[] scriptRunners;
    private static int activeCount;
    public static int score;
    public static int livesLeft;
    public static int highScore;
    public static int scoreSlotCount = 8;
    /**
     * Bytes persisted as record 1. Entries [1] to [6] are option toggles: [2] sound, [4]
     * vibration, [6] a second fire key. [8] is a resume counter capped at 3 by pickups, [9] and
     * [10] are the saved world and level, and eight 7-byte score slots start at byte 11, so the
     * array needs at least 67 bytes.
     */
    public static byte[] saveBytes;
    private static boolean resourcesLoaded = false;
    private static int sineIndex = 0;
    private static int waveRadius = 4;
    /**
     * The x,y pairs of the four corners of the rotating square drawn by drawWaveBackground.
     */
    private static int[] wavePoints = new int[8];
    private static boolean drawOverlay;
    private static int scrollOffset;
    private static Vector lines;
    private static int listTop;
    private static int listStartY;
    private static int listEndY;
    private static int selectedSlot;
    private static int charIndex;
    private static int cursorPos;
    /**
     * The alphabet index of each of the three name characters during score entry.
     */
    private static int[] nameCharIndices;
    private static boolean confirmFocus;
    private static boolean selectionDone;
    private static boolean introPlayed;
    private static int spriteScale = 1;
    private static int slideDirection;
    private static int slideOffset;
    private static int carouselIndex;
    private static int subState;
    private static int subSelection;
    private static int selectedRow;
    /**
     * Marks which rows 0..7 handleOptionInput may select and paintOptionRows draws. Rows 0 and 7
     * are the pause menu's resume and quit actions, and only openPauseMenu enables them.
     */
    private static boolean[] rowEnabled = new boolean[8];
    /**
     * Negative half widths of the seven footer titles. Adding 64 centers each title on screen.
     */
    private static int[] rowOffsets = new int[7];
    private static Vector menuItems;
    private static Vector creditItems;
    private static String statusText;
    private static int menuScroll;
    private static int creditsScroll;
    private static boolean scrollable;
    private static int headerY;
    private static int footerHeight;
    private static int footerY;
    /**
     * String ids of the seven carousel page titles, indexed by carouselIndex.
     */
    private static final int[] rowLabelIds = {7, 8, 13, 26, 12, 39, 42};
    private static int scriptPos;
    private static int scriptTime;
    /**
     * Level script bytes: one-byte opcodes with inline operands. scriptPos is the read position,
     * and scriptTime advances one 16.16 unit per frame.
     */
    private static byte[] script;
    /**
     * Two on-screen message slots hold their remaining frames here. messageLines holds two lines
     * per slot, at 2i and 2i+1.
     */
    private static int[] messageTimers = new int[2];
    private static String[] messageLines = new String[4];
    /**
     * Boss parts still alive. When damageEnemy brings this to zero, it destroys the whole boss.
     */
    public static int bossPartsLeft;
    /**
     * Counts living boss minions that carry flag 0x10000. damageEnemy uses its value to choose
     * pickup drops.
     */
    public static int minionCount;
    public static Actor boss;
    public static Actor[] bossParts;
    /**
     * Beam strength. Any non-zero value makes paintGame draw a beam from the boss, and values
     * above 100 let checkBossBeam hurt the player.
     */
    public static int bossCharge;
    public static int bossMaxHp;
    private static int bonusAmount;
    /**
     * Cleared by pause. The loops keep polling and throttling but skip game steps and repaints
     * until resume sets it again.
     */
    public static boolean paintEnabled = true;
    /**
     * Resource index read by loadResourceIndex. Each entry has a name, a byte size, a part-file
     * number and a byte offset within that part.
     */
    private static String[] resourceNames;
    private static String resourcePrefix;
    private static int[] resourceSizes;
    private static byte[] resourceParts;
    private static int[] resourceOffsets;
    private static int resourceCount;
    private static InputStream resourceStream;
    /**
     * Read cursor of the open resource: the byte position inside the current part file, which
     * readByte compares against partSize.
     */
    private static int streamPosition;
    private static int currentResource;
    private static int currentPart;
    private static int partSize;
    /**
     * String table. textData starts with a 2-byte count and a table of 2-byte start offsets, then
     * holds one byte per character, each indexing textChars.
     */
    private static byte[] textData;
    private static char[] textChars;
    public static int textCount;
    private static boolean textReady;
    /**
     * Per-font tables for fonts 0 and 1: the glyph frame for each character code minus
     * glyphFirstChar (-1 for none), the fixed advance, the line height, the first code and the
     * image slot.
     */
    private static short[][] glyphMaps = new short[2][];
    private static byte[] glyphWidths = new byte[2];
    private static byte[] glyphHeights = new byte[2];
    private static byte[] glyphFirstChar = new byte[2];
    private static byte[] glyphImages = new byte[2];

    /**
     * Makes runGameLoop begin at the loading step.
     */
    public GameState() {
        loopState = 0;
    }

    /**
     * Runs the screens one after another until gameRunning is cleared. Each case sets screenState
     * for paint, then calls a blocking loop or setup routine. The next state comes from
     * pendingAction, carouselIndex, leaveRequested, worldNumber and levelNumber.
     */
    public void runGameLoop() {
        gameRunning = true;
        while (true) {
            if (!gameRunning) {
                return;
            }
            switch (loopState) {
                case 0:
                    screenState = 0;
                    drawOverlay = true;

                    // Image 37 is painted only on screen 0 during initGame, so its slot is
                    // released as soon as loading ends.
                    initGame();
                    resourcesLoaded = false;
                    Renderer.freeImage(37);
                    loopState = 4;
                    continue;
                case 1:
                    screenState = 3;

                    runLevelLoop();
                    // Progress is saved as the world and level just played, before they advance.
                    // World 3 is never stored, so a resume restarts a world below 3.
                    if (worldNumber != 3) {
                        saveBytes[9] = (byte) worldNumber;
                        saveBytes[10] = (byte) levelNumber;
                        saveGameData();
                    }

                    switch (pendingAction) {
                        case 1:
                            loopState = 4;
                            continue;
                        case 2:
                            loopState = 6;
                            continue;
                        case 3:
                            // Each world has three levels. After level 2 the world advances, world
                            // 1 is skipped, and the new world's story text comes first. For
                            // example, finishing world 0 level 2 leads through state 5 to world 2
                            // level 0.
                            levelNumber++;
                            if (levelNumber == 3) {
                                levelNumber = 0;
                                worldNumber++;
                                if (worldNumber == 1) {
                                    worldNumber++;
                                }
                                loopState = 5;
                                continue;
                            } else {
                                loopState = 3;
                                continue;
                            }
                    }
                    continue;
                case 2:
                    screenState = 2;

                    runMainMenu();
                    System.gc();
                    freeMenuImages();
                    System.gc();
                    // Page 6 is the exit page, so leaving the menu there ends runGameLoop.
                    if (carouselIndex == 6) {
                        gameRunning = false;
                        continue;
                    }

                    // Both a new game and a resume reset score, lives and powers. A start at level
                    // 0 shows that world's story text before the level.
                    resetGameState();
                    if (leaveRequested) {
                        if (levelNumber == 0) {
                            loopState = 5;
                            continue;
                        }
                        loopState = 3;
                        continue;
                    }
                    loopState = 3;
                    continue;
                case 3:
                    screenState = 1;

                    drawOverlay = true;
                    startLevel();
                    loopState = 1;
                    continue;
                case 4:
                    screenState = 1;
                    drawOverlay = true;

                    initMenu();
                    loopState = 2;
                    continue;
                case 5:
                    screenState = 4;
                    drawOverlay = false;

                    runTextScroller();
                    // For world 3 the text (id 51) follows the last level, so it leads to score
                    // entry instead of another level.
                    if (worldNumber == 3) {
                        loopState = 6;
                        continue;
                    }
                    loopState = 3;
                    continue;
                case 6:
                    screenState = 5;

                    // Clearing the resume counter here means score entry offers no resume after
                    // world 3.
                    if (worldNumber == 3) {
                        saveBytes[8] = 0;
                    }
                    saveGameData();
                    runNameEntry();
                    // The player chose to spend a resume. Reload the saved world and level, reset
                    // score and lives, and replay from there.
                    if (pendingAction == 6) {
                        worldNumber = saveBytes[9];
                        levelNumber = saveBytes[10];
                        resetGameState();
                        if (levelNumber == 0) {
                            loopState = 5;
                            continue;
                        }
                        loopState = 3;
                        continue;
                    }
                    loopState = 4;

            }
        }
    }

    /**
     * Repaint pump for loading screens. It requests a repaint every 250 ms while running stays
     * true and painting is enabled.
     */
    public void run() {
        while (running) {
            if (paintEnabled) {
                Platform.repaintNow();
            }
            try {
                Thread.sleep(250);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Dispatches on screenState. Nothing is drawn before runGameLoop starts or while painting is
     * paused.
     */
    public void paint(Graphics graphics) {
        if (!paintEnabled) {
            return;
        }

        if (gameRunning) {
            switch (screenState) {
                case 0:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 128, 128);
                    // Centers image 37 once it is loaded. The shift applies after the subtraction,
                    // so an image 60 pixels wide lands at (128 - 60) >> 1 = 34.
                    if (resourcesLoaded) {
                        Renderer.drawSpriteFrame(graphics, 37, 128 - Renderer.getImageWidth(37) >> 1, 128 - Renderer.getImageHeight(37) >> 1, 0, true);
                    }
                    break;
                case 1:
                    drawWaveBackground(graphics);
                    break;
                case 2:
                    paintMainMenu(graphics);
                    break;
                case 3:
                    paintGame(graphics);
                    break;
                case 4:
                    paintTextScroller(graphics);
                    break;
                case 5:
                    paintScoreEntry(graphics);
            }
        }
    }

    /**
     * Loads everything the menus and levels share. The resource index comes first because every
     * later load looks names up in it. The Actor types, image 37, the sine table and the strings
     * follow, then the fonts, options and actor pools. A repaint thread keeps image 37 on screen
     * while this runs.
     */
    private void initGame() {
        Thread thread = new Thread(this);
        running = true;
        thread.start();

        timerCount = 0;
        Platform.warmUp();
        Renderer.allocateSprites(46);
        loadResourceIndex("res");
        Actor.loadTypes();
        Renderer.loadImage("mos", 37);
        resourcesLoaded = true;

        Platform.repaintNow();
        sineTable = loadShorts("sin");
        loadText("txt");

        try {
            Renderer.loadSpriteGrid("silk", 4, 8, 11);
            // Font 0 uses image 4 with an 8-pixel line height and a 6-pixel advance. Frame n draws
            // the n-th character of the string.
            defineFont(0, 4, 8, 8, 6, "!\"#\u00c7\u00d5%'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00a1_`lrud}{\u00c3\u00d4\u00dc\u00c4\u00d6\u2019\u00c9\u00d9\u00cc\u00d2\u00c8\u00c0\u00c1\u00d3\u00cd\u00d1\u00da\u00bf");
            // Font 1 copies every table of font 0, including its image slot, so both fonts draw
            // from image 4.
            Renderer.copySprite(4, 45);
            copyGlyphSet(0, 1);

            // Centers title string 4 for drawWaveBackground. For example, 10 characters at 6
            // pixels give x = (128 - 60) >> 1 = 34 and y = (128 - 8) >> 1 = 60.
            titleText = getString(4);
            titleX = 128 - measureText(0, titleText) >> 1;
            titleY = 128 - getLineHeight(0) >> 1;
            animating = true;

            Renderer.loadStrip("sbn", 13, 10);
            Platform.initSounds();
            // A stored record 1 takes priority over the bundled "opt" defaults. The chosen bytes
            // are applied at once to vibration, sound and setting 1.
            byte[] optionBytes = readRecord(1);
            if (optionBytes != null) {
                saveBytes = optionBytes;
            } else {
                saveBytes = loadBytes("opt");
            }
            Platform.setVibrationEnabled(saveBytes[4] == 1);
            Platform.setSoundEnabled(saveBytes[2] == 1);
            Platform.noOpSound(saveBytes[1]);
        } catch (Exception exception) {
        }
        // Pool sizes cap how many actors of each kind can exist at once. spawnActor returns null
        // when a pool is full.
        backgroundSprites = new Actor[16];
        bullets = new Actor[30];
        enemies = new Actor[30];
        enemyBullets = new Actor[48];
        pickups = new Actor[6];
        particles = new Actor[8];
        initPool(backgroundSprites);
        initPool(bullets);
        initPool(enemies);
        initPool(enemyBullets);
        initPool(pickups);
        initPool(particles);
        // Loading is over, so the repaint thread stops after its next sleep. initialized allows
        // paintGame to draw.
        running = false;
        initialized = true;
    }

    /**
     * Loads the images and strips a level draws into fixed Renderer slots. The extra strip depends
     * on the world, and world 3 skips slots 23, 31 and 36. freeLevelImages releases these slots
     * when the level ends.
     */
    private static void loadLevelImages() {
        Renderer.loadStrip("ps", 0, 9);
        Renderer.loadImage("se2", 26);
        Renderer.loadImage("me2", 29);
        if (worldNumber == 0) {
            Renderer.loadStrip("sc0", 19, 1);
        }

        if (worldNumber == 2) {
            Renderer.loadStrip("sc2", 21, 1);
        }
        Renderer.loadImage("be1", 33);
        if (worldNumber != 3) {
            Renderer.loadStrip("vse1", 23, 8);
            Renderer.loadImage("mbe1", 31);
            Renderer.loadSpriteGrid("eb", 36, 3, 2);
        }
        Renderer.loadStrip("pb", 9, 3);
        Renderer.loadStrip("exp0", 12, 8);
        Renderer.loadStrip("pu", 15, 13);
        Renderer.loadImage("t", 16);
        Renderer.loadImage("t2", 17);
    }

    /**
     * Releases the two header images in slots 10 and 11, which initMenu loaded, once the menu has
     * been left.
     */
    private static void freeMenuImages() {
        Renderer.freeImage(11);
        Renderer.freeImage(10);
    }

    /**
     * Releases every slot a level may use, including map slots 5 to 8, since startLevel loads the
     * map into slot 5 + worldNumber.
     */
    private static void freeLevelImages() {
        Renderer.freeImage(0);
        Renderer.freeImage(26);
        Renderer.freeImage(29);
        Renderer.freeImage(31);
        Renderer.freeImage(23);
        Renderer.freeImage(33);
        Renderer.freeImage(34);
        Renderer.freeImage(35);
        Renderer.freeImage(36);
        Renderer.freeImage(19);
        Renderer.freeImage(20);
        Renderer.freeImage(21);
        Renderer.freeImage(5);
        Renderer.freeImage(6);
        Renderer.freeImage(7);
        Renderer.freeImage(8);
        Renderer.freeImage(9);
        Renderer.freeImage(12);
        Renderer.freeImage(15);
        Renderer.freeImage(16);
        Renderer.freeImage(17);
    }

    /**
     * Draws a lightning-like line by midpoint displacement. Each level shifts the midpoint by a
     * random amount in -2*depth..2*depth-1 on both axes and recurses on the two halves. Depth 3
     * therefore draws 8 segments, and the first split moves by at most 6 pixels. Depth 0 draws a
     * straight line, which also avoids a remainder by zero.
     */
    public static void drawJaggedLine(Graphics graphics, int x1, int y1, int x2, int y2, int depth) {
        if (depth > 0) {
            int midX = (x1 + x2) / 2 + (Math.abs(random.nextInt()) % (depth * 4) - depth * 2);
            int midY = (y1 + y2) / 2 + (Math.abs(random.nextInt()) % (depth * 4) - depth * 2);
            drawJaggedLine(graphics, x1, y1, midX, midY, depth - 1);
            drawJaggedLine(graphics, midX, midY, x2, y2, depth - 1);
        } else {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Fills the background and, while animating, draws a rotating, growing square of jagged lines
     * in a random shade. The animation advances on every call, so it moves at the repaint rate.
     */
    static void drawWaveBackground(Graphics graphics) {
        graphics.setColor(40, 30, 85);

        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xffffff);

        if (animating) {
            int maxRadius = 90;
            int centerX = 64;
            int centerY = 64;
            int phase = sineIndex;
            for (int p = 0; p < 4; p++) {
                // Corners sit a quarter turn apart, 64 of 256 table steps. x reads the table at
                // the phase and y at phase + 64, each scaled by waveRadius and shifted right by
                // 15.
                wavePoints[p << 1] = centerX + (sineTable[phase] * waveRadius >> 15);
                wavePoints[(p << 1) + 1] = centerY + (sineTable[phase + 64 & 0xff] * waveRadius >> 15);
                phase += 64;
                phase &= 255;
            }

            int shade = randomMasked(63, 0);
            graphics.setColor(40 + shade, 30 + shade, 85 + shade);

            // Each call turns the square 4 steps and grows it 8 pixels. The drawn radius runs 4,
            // 12, ... 84, then 92 exceeds 90 and resets to 4, so one wave spans 11 frames.
            sineIndex += 4;
            sineIndex &= 255;
            waveRadius += 8;
            if (waveRadius > maxRadius) {
                waveRadius = 4;
            }
            drawJaggedLine(graphics, wavePoints[0], wavePoints[1], wavePoints[2], wavePoints[3], 3);
            drawJaggedLine(graphics, wavePoints[2], wavePoints[3], wavePoints[4], wavePoints[5], 3);
            drawJaggedLine(graphics, wavePoints[4], wavePoints[5], wavePoints[6], wavePoints[7], 3);
            drawJaggedLine(graphics, wavePoints[6], wavePoints[7], wavePoints[0], wavePoints[1], 3);

            // The title is drawn only while drawOverlay is set. paintMainMenu clears it on every
            // menu frame.
            if (drawOverlay) {
                drawGlyphs(graphics, 0, titleX, titleY, titleText);
            }
        }
    }

    /**
     * Shows the story lines for the current world (string 48 + worldNumber) until select is
     * pressed, moving one line per frame while up or down is held.
     */
    private static void runTextScroller() {
        int maxScroll;
        long nowTime;
        scrollOffset = 0;
        lines = getLines(48 + worldNumber);
        if (worldNumber == 3) {
            Platform.playSound(0);
        }
        listTop = 0;
        listStartY = listTop + 2;
        listEndY = 128 - getLineHeight(0) - 3;
        int lineHeight = getLineHeight(0);
        // The scroll range is the text height minus the visible band. For example, 20 lines of 8
        // pixels in the band from 2 to 117 give 160 - 115 = 45. A value of zero or less disables
        // scrolling and its arrows.
        maxScroll = lines.size() * lineHeight - (listEndY - listStartY);
        drawOverlay = true;
        boolean loop = true;
        long lastTime = System.currentTimeMillis();
        while (loop) {
            Platform.pollInput();
            if (paintEnabled) {
                frameTick++;
                Platform.repaintNow();
                if (Platform.wasPressed(Platform.KEY_SELECT)) {
                    loop = false;
                }
                if (maxScroll > 0) {
                    if (Platform.isHeld(Platform.KEY_DOWN)) {
                        scrollOffset += lineHeight;
                        if (scrollOffset > maxScroll) {
                            scrollOffset = maxScroll;
                        }
                    } else if (Platform.isHeld(Platform.KEY_UP)) {
                        scrollOffset -= lineHeight;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                    scrollable = true;
                } else {
                    scrollable = false;
                }
            }
            nowTime = System.currentTimeMillis();
            // Sleeps out the rest of the frame budget. frameTimeMs keeps the work time measured
            // before the sleep, and paintGame turns it into currentFps.
            long frameLimit = 1000 / fps;
            frameTimeMs = nowTime - lastTime;
            if (frameTimeMs < frameLimit && throttleFrames) {
                try {
                    Thread.sleep(frameLimit - frameTimeMs);
                } catch (Exception exception) {
                }
            }
            lastTime = System.currentTimeMillis();
        }
        drawOverlay = false;
    }

    /**
     * Draws only the lines that reach the screen. It then repaints the strips above listStartY and
     * below listEndY in the background colour, so scrolled text stays inside the band. Last come
     * the rule line and prompt string 91, which blinks on every other frame.
     */
    private static void paintTextScroller(Graphics graphics) {
        if (drawOverlay) {
            graphics.setColor(0x1b143a);
            graphics.fillRect(0, 0, 128, 128);

            int y = listStartY - scrollOffset;
            int lineHeight = getLineHeight(0);
            for (int i = 0; i < lines.size(); i++) {
                if (y > -lineHeight && y < 128) {
                    drawTextCentered(graphics, 0, y, (String) lines.elementAt(i));
                }
                y += lineHeight;
            }
            if (scrollable) {
                int arrowX = 128 - getCharWidth(0) - listTop - 2;
                int arrowY = listEndY - 12;
                drawGlyphs(graphics, 0, arrowX, arrowY, "u");
                arrowY += 5;
                drawGlyphs(graphics, 0, arrowX, arrowY, "d");
            }
            Platform.resetClip(graphics);
            graphics.setColor(0x1b143a);
            graphics.fillRect(0, 0, 128, listStartY);
            graphics.fillRect(0, listEndY, 128, 512);
            graphics.setColor(0x3a3a3a);
            int lineY = listEndY + 1;
            graphics.fillRect(0, lineY, 128, 1);
            if ((frameTick & 1) == 0) {
                drawTextCentered(graphics, 0, lineY + 1, getString(91));
            }

        }
    }

    /**
     * Inserts the score into the table if it beats a slot, then lets the player spell three
     * characters for it. Afterwards it offers to spend a resume, leaving pendingAction at 2 for
     * the menu or 6 to resume. It saves only when the table or the resume counter changed.
     */
    private static void runNameEntry() {
        boolean loop = true;
        Platform.playSound(0);
        screenState = 5;
        long lastTime = System.currentTimeMillis();
        selectedSlot = -1;

        // High-score table: 7 bytes per slot from offset 11 (3 name chars, then a little-endian score).
        for (int i = 0; i < scoreSlotCount; i++) {
            // Slots are kept in descending order, and the first slot with a lower score takes the
            // new one. Ties stay ahead of the new score, and a score no higher than slot 7's is
            // not entered. For example, with 900, 500 and 300 stored, a score of 600 takes slot 1.
            if (score <= getSlotScore(i)) {
                continue;
            }

            selectedSlot = i;
            int slotBase = selectedSlot * 7 + 11;

            if (selectedSlot != scoreSlotCount - 1) {
                // Shifts the lower slots down one place and drops the old slot 7. System.arraycopy
                // handles the overlapping ranges as if it copied through a temporary buffer.
                System.arraycopy(saveBytes, slotBase, saveBytes, slotBase + 7, 7 * (scoreSlotCount - 1 - selectedSlot));
            }

            // The name bytes keep the shifted-in name until entry completes. The score goes after
            // them in little-endian order.
            slotBase += 3;
            saveBytes[slotBase] = (byte) (score & 0xFF);
            saveBytes[slotBase + 1] = (byte) ((score >> 8) & 0xFF);
            saveBytes[slotBase + 2] = (byte) ((score >> 16) & 0xFF);
            saveBytes[slotBase + 3] = (byte) ((score >> 24) & 0xFF);
            break;
        }
        // Without a table place, editing is skipped and the screen goes straight to the resume
        // prompt.
        if (selectedSlot != -1) {
            if (nameCharIndices == null) {
                nameCharIndices = new int[3];
            }
            nameCharIndices[0] = 0;
            nameCharIndices[1] = 0;
            nameCharIndices[2] = 0;
            cursorPos = 0;
            charIndex = nameCharIndices[0];
            selectionDone = false;
        } else {
            selectionDone = true;
        }
        // The resume prompt starts with focus on its first choice.
        confirmFocus = true;
        int repeatTimer = 0;
        int stepDirection = 0;
        pendingAction = 2;
        // Must match the string paintScoreEntry draws from, since nameCharIndices index both.
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,0123456789 -+*!";
        while (loop) {
            Platform.pollInput();
            if (paintEnabled) {
                Platform.repaintNow();
                if (selectionDone) {
                    if (Platform.wasPressed(Platform.KEY_NEXT) || Platform.wasPressed(Platform.KEY_PREV)) {
                        confirmFocus = !confirmFocus;
                    }
                    if (Platform.wasPressed(Platform.KEY_SELECT)) {
                        // A resume is offered only while the counter is non-zero and the game did
                        // not end in world 3. Taking one spends one from the counter.
                        if (confirmFocus && saveBytes[8] != 0 && worldNumber != 3) {
                            pendingAction = 6;
                            saveBytes[8]--;
                        }
                        loop = false;
                    }
                } else if (selectedSlot != -1 && cursorPos != 3) {
                    // Key repeat: a fresh press steps one character at once and sets repeatTimer to
                    // 2. While the key stays held, repeatTimer counts down and each zero brings
                    // another step, so holding steps once every two frames. Releasing the key clears
                    // stepDirection.
                    if (Platform.wasPressed(Platform.KEY_UP)) {
                        repeatTimer = 0;
                        stepDirection = 1;
                    } else if (Platform.wasPressed(Platform.KEY_DOWN)) {
                        repeatTimer = 0;
                        stepDirection = -1;
                    } else if (stepDirection == 1 && Platform.isHeld(Platform.KEY_UP)) {
                        repeatTimer--;
                    } else if (stepDirection == -1 && Platform.isHeld(Platform.KEY_DOWN)) {
                        repeatTimer--;
                    } else {
                        repeatTimer = 0;
                        stepDirection = 0;
                    }
                    if (stepDirection != 0 && repeatTimer == 0) {
                        if (stepDirection == 1) {
                            charIndex++;
                            // The index wraps in both directions over the 43 characters.
                            if (charIndex == alphabet.length()) {
                                charIndex = 0;
                            }
                        } else if (stepDirection == -1) {
                            charIndex--;
                            if (charIndex == -1) {
                                charIndex = alphabet.length() - 1;
                            }
                        }
                        repeatTimer = 2;
                    }
                    nameCharIndices[cursorPos] = charIndex;
                    // The cursor moves only when no character scroll is in progress. Right stops
                    // at the last field, but select can move past it to 3.
                    if (stepDirection == 0) {
                        if (Platform.wasPressed(Platform.KEY_LEFT) && cursorPos != 0) {
                            cursorPos--;
                        } else if (Platform.wasPressed(Platform.KEY_RIGHT) && cursorPos != 2) {
                            cursorPos++;
                        } else if (Platform.wasPressed(Platform.KEY_SELECT) && cursorPos != 3) {
                            cursorPos++;
                        }
                        // Cursor 3 means all three fields are set. The characters are written into
                        // the slot's name bytes and editing ends.
                        if (cursorPos == 3) {
                            int nameBase = selectedSlot * 7 + 11;
                            saveBytes[nameBase] = (byte) alphabet.charAt(nameCharIndices[0]);
                            saveBytes[nameBase + 1] = (byte) alphabet.charAt(nameCharIndices[1]);
                            saveBytes[nameBase + 2] = (byte) alphabet.charAt(nameCharIndices[2]);
                            selectionDone = true;
                        } else {
                            charIndex = nameCharIndices[cursorPos];
                        }
                    }
                }
            }
            long nowTime = System.currentTimeMillis();
            long frameLimit = 1000 / fps;
            frameTimeMs = nowTime - lastTime;
            if (frameTimeMs < frameLimit && throttleFrames) {
                try {
                    Thread.sleep(frameLimit - frameTimeMs);
                } catch (Exception exception) {
                }
            }
            lastTime = System.currentTimeMillis();
        }
        // Saves only if the counter was spent or a new score was entered into the table.
        if (pendingAction == 6 || selectedSlot != -1) {
            saveGameData();
        }
    }

    /**
     * Writes the whole saveBytes array as record 1 of store "d".
     */
    private static void saveGameData() {
        writeRecord(1, saveBytes);
    }

    /**
     * Draws the heading and the score; while a name is being entered, the score alternates with
     * prompt 95 every 8 frames. Below come the edited table row with the current field highlighted
     * and, once editing is done, either the resume choice or a blinking prompt. It also advances
     * frameTick, which drives the blinking.
     */
    private void paintScoreEntry(Graphics graphics) {
        graphics.setColor(0x1b143a);
        graphics.fillRect(0, 0, 128, 128);
        int y = 0;
        int lineHeight = getLineHeight(0);
        drawTextCentered(graphics, 0, y, getString(93));
        int rowY = y + (lineHeight << 1);
        String scoreText = getString(98) + " " + score;
        int textBottom;
        if (selectedSlot != -1) {
            drawTextCentered(graphics, 0, rowY, getString(94));
            int promptY = rowY + lineHeight;
            if ((frameTick >> 3 & 1) == 0) {
                drawTextCentered(graphics, 0, promptY, getString(95));
            } else {
                drawTextCentered(graphics, 0, promptY, scoreText);
            }
            textBottom = drawWrappedText(graphics, 0, promptY + lineHeight * 2, lineHeight, getString(96));
        } else {
            int promptY = rowY + lineHeight;
            drawTextCentered(graphics, 0, promptY, scoreText);
            textBottom = promptY + lineHeight * 2 + lineHeight;
        }
        int charWidth = getCharWidth(0);
        // Centers an 18-character column: with a 6-pixel advance, x = (128 - 108) >> 1 = 10.
        int columnX = 128 - 18 * charWidth >> 1;
        if (selectedSlot != -1) {
            drawGlyphs(graphics, 0, columnX, textBottom, "------------------");
            textBottom += lineHeight;
            int slotStep = charWidth + 1;
            int rowStep = lineHeight + 2;
            // Only the row being edited is drawn between the two dashed rules. Fields up to the
            // cursor are shown, clamped to field 2 once the cursor has passed the last field.
            for (int slot = 0; slot < scoreSlotCount; slot++) {
                int slotScore = getSlotScore(slot);
                if (slot == selectedSlot) {
                    Platform.resetClip(graphics);
                    graphics.setColor(0, 0, 128);
                    graphics.fillRect(0, textBottom - 1, 128, lineHeight + 3);
                    drawGlyphs(graphics, 0, columnX, textBottom, Integer.toString(slot + 1));
                    int lastField = cursorPos;
                    if (lastField == 3) {
                        lastField = 2;
                    }
                    for (int field = 0; field <= lastField; field++) {
                        int fieldX = columnX + 3 * charWidth + field * slotStep;
                        if (field == cursorPos) {
                            Platform.resetClip(graphics);
                            // The field highlight pulses in brightness through frameTick & 63.
                            int flash = frameTick & 63;
                            graphics.setColor(flash, flash, 192 + flash);
                            graphics.fillRect(fieldX, textBottom - 1, charWidth + 1, lineHeight + 3);
                        }
                        drawGlyphs(graphics, 0, fieldX, textBottom, "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,0123456789 -+*!".substring(nameCharIndices[field], nameCharIndices[field] + 1));
                    }
                    drawTextRight(graphics, 0, columnX + 18 * charWidth, textBottom, Integer.toString(slotScore));
                    textBottom += rowStep;
                }
            }
            drawGlyphs(graphics, 0, columnX, textBottom, "------------------");
        }
        frameTick++;
        if (selectionDone) {
            // The resume text repeats the counter, using the same optional-label pattern as
            // buildStatusText.
            if (saveBytes[8] != 0 && worldNumber != 3) {
                int hintY = textBottom + lineHeight * 2;
                String prefix = "";
                String label = getString(9);
                if (label.length() != 0) {
                    prefix = label + " ";
                }
                int afterY = drawWrappedText(graphics, 0, hintY, lineHeight, prefix + saveBytes[8] + " " + getString(10));
                drawTextCentered(graphics, 0, afterY, getString(97));
                int choiceY = afterY + lineHeight;
                String choices;
                // Marker glyphs "r" and "l" surround whichever of strings 43 and 44 has focus.
                if (confirmFocus) {
                    choices = "r " + getString(43) + " l  -    " + getString(44) + "  ";
                } else {
                    choices = "  " + getString(43) + "    -  r " + getString(44) + " l";
                }
                drawTextCentered(graphics, 0, choiceY, choices);
            } else if ((frameTick >> 1 & 1) != 1) {
                drawTextCentered(graphics, 0, 128 - lineHeight * 2, getString(91));
            }
        }
    }

    /**
     * Fills a pool with Actor objects on first use, when a null first element marks the pool as
     * new. On later calls it resets every entry, so pools keep their size and objects across
     * levels.
     */
    private final void initPool(Actor[] pool) {
        if (pool[0] == null) {
            for (int i = 0; i < pool.length; i++) {
                pool[i] = new Actor();
            }
            return;
        }
        for (int i = 0; i < pool.length; i++) {
            pool[i].reset();
        }

    }

    /**
     * Prepares a level while a repaint thread runs. World 3 is the boss stage, with 100 map rows
     * and no map file. Other worlds load "map" + world + level, e.g. "map02". The player, actor
     * pools, script runners, wave scripts, level script and message slots follow.
     */
    private void startLevel() {
        Thread thread = new Thread(this);
        running = true;
        thread.start();
        System.gc();
        if (worldNumber == 3) {
            bossStage = true;
            Renderer.startRow = 100;
        } else {
            bossStage = false;
        }
        Platform.loadSprites();
        loadLevelImages();
        if (!bossStage) {
            byte[] mapBytes = loadBytes("map" + worldNumber + levelNumber);
            Renderer.loadMap(5 + worldNumber, 14, 14, mapBytes, 2, mapBytes[0], mapBytes[1], 8);
        }
        // The vertical scroll starts at its largest value and runLevelLoop counts it down to 0.
        // Rows are 22 pixels and 8 fit on screen, so 100 rows start at (100 - 8) * 22 = 2024
        // pixels, which takes 2024 frames at one pixel per frame.
        Renderer.scrollY = (Renderer.startRow - 8) * 22 << 16;
        // Starts at 617910, the value recenterCamera eases back to, which is the middle of the
        // 0..1235820 range kept by handleMovementInput.
        Renderer.scrollX = 617910;
        if (!bossStage) {
            Renderer.setCamera(-Renderer.scrollX, Renderer.scrollY);
            Renderer.prefillMap();
        }
        player = new Actor();
        player.activate(1, 0, 0);
        // x 7208960 is 110 << 16. updatePlayerState uses the same point for respawns and as the
        // fly-out target.
        player.x = 7208960;
        player.y = 10092530;
        player.setAnimation(1);
        playerState = 7;
        Platform.resetKeys();
        System.gc();
        initPool(backgroundSprites);
        initPool(bullets);
        initPool(enemies);
        initPool(enemyBullets);
        initPool(pickups);
        initPool(particles);
        // The eight script runners are created once and reset for later levels.
        if (scriptRunners == null) {
            scriptRunners = new ScriptRunner[8];
            for (int i = 0; i < scriptRunners.length; i++) {
                scriptRunners[i] = new ScriptRunner();
            }

        } else {
            for (int i = 0; i < scriptRunners.length; i++) {
                scriptRunners[i].stopScript();
            }

        }
        System.gc();
        // Wave scripts are loaded only once and kept for later levels.
        if (ScriptRunner.actBuffer == null) {
            ScriptRunner.loadScripts();
        }
        running = false;
        loadLevelScript();
        clearMessageTimers();
    }

    /**
     * Builds the menu content while a repaint thread runs: header images, the text list for page
     * 3, the credits with the app version, and the option rows. From the menu only rows 2 and 4
     * are enabled; openPauseMenu enables 0 and 7 later.
     */
    private void initMenu() {
        Thread thread = new Thread(this);
        running = true;
        thread.start();
        timerCount = 0;
        headerY = 0;
        footerHeight = 11;
        footerY = 128 - footerHeight;
        try {
            Renderer.loadImage("hawk", 11);
            Renderer.loadImage("logo", 10);
        } catch (Exception exception) {
        }
        // The page 3 list is string 27 followed by one line per control from Platform.keyMatrix,
        // with two trailing blank lines.
        menuItems = getLines(27);
        addMenuEntry(1, 13);
        addMenuEntry(28, 0);
        addMenuEntry(32, 1);
        addMenuEntry(34, 2);
        addMenuEntry(30, 3);
        addMenuEntry(35, 4);
        addMenuEntry(29, 5);
        addMenuEntry(33, 6);
        addMenuEntry(31, 7);
        addMenuEntry(36, 8);
        addMenuEntry(37, 9);
        addMenuEntry(-1, 10);
        addMenuEntry(-1, 11);
        addMenuEntry(38, 12);
        menuItems.addElement("");
        menuItems.addElement("");
        creditItems = getLines(40);
        buildStatusText();
        creditItems.addElement("");
        // The last credits line is string 41 followed by the MIDlet-Version application property.
        String versionLine = getString(41) + Platform.midlet.getAppProperty("MIDlet-Version");
        creditItems.addElement(versionLine);
        creditItems.addElement("");
        running = false;
        rowEnabled[1] = false;
        rowEnabled[2] = true;
        saveBytes[3] = 0;
        rowEnabled[4] = true;
        rowEnabled[0] = false;
        rowEnabled[7] = false;
        initialized = true;
        computeRowOffsets();
    }

    /**
     * Recomputes the footer title offsets and selects the first enabled row among 0..6, or -1 if
     * none is enabled. It must run again whenever rowEnabled changes.
     */
    private static void computeRowOffsets() {
        selectedRow = -1;
        for (int i = 0; i < 7; i++) {
            int width = measureText(1, getString(rowLabelIds[i]));
            rowOffsets[i] = -(width >> 1);
            if (selectedRow == -1 && rowEnabled[i]) {
                selectedRow = i;
            }
        }
    }

    /**
     * Appends the line for a control row of the current text set. When textId is not -1, a blank
     * line and heading textId come first. A row mapped to -1 in this text set is skipped entirely,
     * heading included.
     */
    private static void addMenuEntry(int textId, int row) {
        if (Platform.keyMatrix[Platform.textSet][row] != -1) {
            if (textId != -1) {
                menuItems.addElement("");
                menuItems.addElement(getString(textId));
            }
            menuItems.addElement(getString(Platform.keyMatrix[Platform.textSet][row]));
        }
    }

    /**
     * Runs the seven-page carousel until a game starts or exit is confirmed. Next and previous
     * slide pages 16 pixels per frame with wrap-around. Page input is handled only when no slide
     * is in progress.
     */
    private static void runMainMenu() {
        int scrollMax;
        int lineHeight;
        long nowTime;
        if (!introPlayed) {
            Platform.playSound(0);
            introPlayed = true;
        }
        Renderer.scrollY = 0;
        Renderer.scrollX = 0;
        boolean loop = true;
        leaveRequested = false;
        carouselIndex = 0;
        // When a resume is stored, the carousel opens on the resume page.
        if (saveBytes[8] != 0) {
            carouselIndex = 1;
        }
        slideDirection = 0;
        slideOffset = 0;
        subState = 0;
        menuScroll = 0;
        creditsScroll = 0;
        long lastTime = System.currentTimeMillis();
        while (loop) {
            Platform.pollInput();
            if (paintEnabled) {
                frameTick++;
                // Sliding forward: when the offset reaches 128, the next page becomes current and
                // the offset restarts at 0. At 16 per frame that happens on the eighth frame.
                if (slideDirection == -1) {
                    slideOffset += 16;
                    if (slideOffset >= 128) {
                        slideDirection = 0;
                        carouselIndex++;
                        if (carouselIndex == 7) {
                            carouselIndex = 0;
                        }
                        slideOffset = 0;
                    }
                } else if (slideDirection == 1) {
                    slideOffset -= 16;
                    if (slideOffset <= -128) {
                        slideDirection = 0;
                        carouselIndex--;
                        if (carouselIndex == -1) {
                            carouselIndex = 6;
                        }
                        slideOffset = 0;
                    }
                }
                if (slideDirection == 0) {
                    // While a yes/no prompt is open (subState non-zero), up and down flip
                    // subSelection between 0 and 1, and the carousel cannot slide.
                    if (subState != 0) {
                        if (Platform.wasPressed(Platform.KEY_UP)) {
                            subSelection++;
                        } else if (Platform.wasPressed(Platform.KEY_DOWN)) {
                            subSelection--;
                        }
                        subSelection &= 1;
                    } else {
                        if (Platform.isHeld(Platform.KEY_NEXT)) {
                            slideDirection = -1;
                        } else if (Platform.isHeld(Platform.KEY_PREV)) {
                            slideDirection = 1;
                        }
                        // Changed options are saved when a slide starts, so leaving the options
                        // page persists them.
                        if (slideDirection != 0 && optionsChanged) {
                            saveGameData();
                            optionsChanged = false;
                        }
                    }
                    if (slideDirection == 0) {
                        switch (carouselIndex) {
                            case 0:
                                if (Platform.wasPressed(Platform.KEY_SELECT)) {
                                    // Without a stored resume, a new game starts at once.
                                    // Otherwise the first select opens a prompt on the second
                                    // choice (1). Choosing the first (0) clears the counter,
                                    // saves, and starts world 0 level 0.
                                    if (saveBytes[8] == 0) {
                                        leaveRequested = true;
                                        worldNumber = 0;
                                        levelNumber = 0;
                                        loop = false;
                                        break;
                                    }
                                    if (subState == 0) {
                                        subState = 7;
                                        subSelection = 1;

                                        break;
                                    }
                                    if (subSelection == 0) {
                                        saveBytes[8] = 0;
                                        saveGameData();
                                        leaveRequested = true;
                                        worldNumber = 0;
                                        levelNumber = 0;
                                        loop = false;
                                        break;
                                    }
                                    subState = 0;

                                    break;
                                }
                                break;
                            case 1:
                                // Resuming spends one from the counter, saves at once and restarts
                                // at the stored world and level.
                                if (Platform.wasPressed(Platform.KEY_SELECT) && saveBytes[8] != 0) {
                                    saveBytes[8]--;
                                    saveGameData();
                                    leaveRequested = true;
                                    worldNumber = saveBytes[9];
                                    levelNumber = saveBytes[10];
                                    loop = false;

                                    break;
                                }
                                break;
                            case 2:
                                handleOptionInput();
                                break;
                            case 3:
                                lineHeight = getLineHeight(0);
                                // The scroll range is the list height minus the space between
                                // header and footer. For example, 30 lines of 8 pixels with an
                                // 11-pixel footer give 240 - 117 = 123.
                                scrollMax = menuItems.size() * lineHeight - (128 - headerY - footerHeight);
                                if (scrollMax > 0) {
                                    if (Platform.isHeld(Platform.KEY_DOWN)) {
                                        menuScroll += lineHeight;
                                        if (menuScroll > scrollMax) {
                                            menuScroll = scrollMax;
                                        }
                                    } else if (Platform.isHeld(Platform.KEY_UP)) {
                                        menuScroll -= lineHeight;
                                        if (menuScroll < 0) {
                                            menuScroll = 0;
                                        }
                                    }
                                    scrollable = true;
                                    break;
                                }
                                scrollable = false;

                                break;
                            case 5:
                                lineHeight = getLineHeight(0);
                                scrollMax = creditItems.size() * lineHeight - (128 - headerY - footerHeight);
                                if (scrollMax > 0) {
                                    if (Platform.isHeld(Platform.KEY_DOWN)) {
                                        // Credits move a fixed 8 pixels per frame, whatever the
                                        // line height.
                                        creditsScroll += 8;
                                        if (creditsScroll > scrollMax) {
                                            creditsScroll = scrollMax;
                                        }
                                    } else if (Platform.isHeld(Platform.KEY_UP)) {
                                        creditsScroll -= 8;
                                        if (creditsScroll < 0) {
                                            creditsScroll = 0;
                                        }
                                    }
                                    scrollable = true;
                                    break;
                                }
                                scrollable = false;

                                break;
                            case 6:
                                // Exit uses the same confirm pattern as page 0: the first select
                                // opens the prompt, choice 0 leaves the menu, and choice 1 closes
                                // the prompt.
                                if (Platform.wasPressed(Platform.KEY_SELECT)) {
                                    if (subState == 0) {
                                        subState = 42;
                                        subSelection = 1;

                                        break;
                                    }
                                    if (subSelection == 0) {
                                        loop = false;

                                        break;
                                    }
                                    subState = 0;

                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                Platform.repaintNow();
            }
            nowTime = System.currentTimeMillis();
            long frameLimit = 1000 / fps;
            frameTimeMs = nowTime - lastTime;
            if (frameTimeMs < frameLimit && throttleFrames) {
                try {
                    Thread.sleep(frameLimit - frameTimeMs);
                } catch (Exception exception) {
                }
            }
            lastTime = System.currentTimeMillis();
        }
        menuItems = null;
        creditItems = null;
        statusText = null;
    }

    /**
     * Moves the row cursor up or down with wrap-around over rows 0..7, skipping disabled rows, so
     * at least one row must be enabled. Select on row 0 or 7 returns that row for the caller to
     * act on; on rows 1..6 it flips saveBytes[row]. Returns -1 when no action row was chosen.
     */
    private static int handleOptionInput() {
        int dir = 0;
        if (Platform.wasPressed(Platform.KEY_UP)) {
            dir = -1;
        } else if (Platform.wasPressed(Platform.KEY_DOWN)) {
            dir = 1;
        }
        if (dir != 0) {
            do {
                selectedRow += dir;
                if (selectedRow == -1) {
                    selectedRow = 7;
                } else if (selectedRow == 8) {
                    selectedRow = 0;
                }
            } while (!rowEnabled[selectedRow]);
        }
        if (Platform.wasPressed(Platform.KEY_SELECT)) {
            if (selectedRow == 0 || selectedRow == 7) {
                return selectedRow;
            }
            // Incrementing and then masking keeps the byte at 0 or 1: 0 becomes 1, and 1 becomes 2
            // & 1 = 0.
            saveBytes[selectedRow]++;
            optionsChanged = true;
            saveBytes[selectedRow] &= 1;
            // Sound and vibration take effect at once; the other toggles are only read where they
            // are used, such as saveBytes[6] in handleFireInput.
            if (selectedRow == 2) {
                Platform.setSoundEnabled(saveBytes[2] == 1);
            }
            if (selectedRow == 4) {
                Platform.setVibrationEnabled(saveBytes[4] == 1);
            }
        }
        return -1;
    }

    /**
     * Clears drawOverlay every frame, so the wave background leaves out the title under the menu
     * pages.
     */
    private static void paintMainMenu(Graphics graphics) {
        drawOverlay = false;
        paintCarousel(graphics);
        paintOverlay(graphics);

    }

    /**
     * Draws the background and the current page, then the footer bar. The previous, current and
     * next titles sit at -128, 0 and +128 minus slideOffset, so they glide together during a
     * slide. Arrow glyphs at both ends change while sliding.
     */
    private static void paintCarousel(Graphics graphics) {
        drawWaveBackground(graphics);

        switch (carouselIndex) {
            case 0:
                paintSubMenu(graphics, headerY, footerY);
                break;
            case 1:
                paintStatusText(graphics, headerY, footerY);
                break;
            case 2:
                paintOptionRows(graphics, headerY + 10, footerY);
                break;
            case 3:
                paintMenuList(graphics, headerY);
                break;
            case 4:
                paintHighScoreTable(graphics, headerY + 10);
                break;
            case 5:
                paintCreditsList(graphics, headerY + 5);
                break;
            case 6:
                paintSubMenuPrompt(graphics, headerY, footerY);
                break;
            default:
                break;
        }
        Platform.resetClip(graphics);

        Platform.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, footerY, 128, footerHeight);
        graphics.setColor(0xff2f29);
        graphics.drawLine(0, footerY + 1, 128, footerY + 1);
        // Starts from the previous page with wrap-around, so the loop draws pages carouselIndex-1,
        // carouselIndex and carouselIndex+1.
        int page = carouselIndex - 1;
        if (page < 0) {
            page = 6;
        }
        for (int i = -1; i < 2; i++) {
            drawGlyphs(graphics, 1, i * 128 - slideOffset + rowOffsets[page] + 64, footerY + 2, getString(rowLabelIds[page]));
            page++;
            if (page == 7) {
                page = 0;
            }

        }
        Platform.resetClip(graphics);
        graphics.setColor(0);
        Platform.resetClip(graphics);
        // Blanks both ends of the footer before drawing the arrows, so sliding titles do not show
        // beneath them.
        graphics.fillRect(0, footerY + 2, 12, getLineHeight(0));
        if (slideDirection > 0) {
            drawGlyphs(graphics, 0, 2, footerY + 2, "{");
        } else {
            drawGlyphs(graphics, 0, 2, footerY + 2, "l");
        }
        int rightX = 119;
        graphics.setColor(0);
        Platform.resetClip(graphics);
        graphics.fillRect(rightX - 3, footerY + 2, 128, getLineHeight(0));
        if (slideDirection < 0) {
            drawGlyphs(graphics, 0, rightX, footerY + 2, "}");
        } else {
            drawGlyphs(graphics, 0, rightX, footerY + 2, "r");
        }
    }

    /**
     * Draws only the lines on screen, starting menuScroll pixels above top. Arrows appear only
     * when the list overflows.
     */
    private static void paintMenuList(Graphics graphics, int top) {
        int y = top - menuScroll;
        int lineHeight = getLineHeight(0);

        for (int i = 0; i < menuItems.size(); i++) {
            if (y > -lineHeight && y < 128) {
                drawTextCentered(graphics, 0, y, (String) menuItems.elementAt(i));
            }
            y += lineHeight;
        }
        if (scrollable) {
            int arrowY = footerY - getLineHeight(0) - 5;
            int arrowX = 128 - getCharWidth(0) - 2;
            drawGlyphs(graphics, 0, arrowX, arrowY, "u");
            arrowY += 5;
            drawGlyphs(graphics, 0, arrowX, arrowY, "d");
        }
    }

    /**
     * Works like paintMenuList but uses creditsScroll and the credits lines.
     */
    private static void paintCreditsList(Graphics graphics, int top) {
        int y = top - creditsScroll;
        int lineHeight = getLineHeight(0);

        for (int i = 0; i < creditItems.size(); i++) {
            if (y > -lineHeight && y < 128) {
                drawTextCentered(graphics, 0, y, (String) creditItems.elementAt(i));
            }
            y += lineHeight;
        }

        if (scrollable) {
            int arrowY = footerY - lineHeight - 5;
            int arrowX = 128 - getCharWidth(0) - 2;
            drawGlyphs(graphics, 0, arrowX, arrowY, "u");
            arrowY += 5;
            drawGlyphs(graphics, 0, arrowX, arrowY, "d");
        }
    }

    /**
     * Reads a slot's three name bytes as characters. Slot n starts at byte 11 + 7n.
     */
    private static String getSlotName(int slot) {
        int base = slot * 7 + 11;
        StringBuffer buffer = new StringBuffer(3);
        buffer.append((char) saveBytes[base]);
        buffer.append((char) saveBytes[base + 1]);
        buffer.append((char) saveBytes[base + 2]);
        return buffer.toString();
    }

    /**
     * Assembles the four score bytes that follow the name, in little-endian order. For example,
     * bytes 0x10, 0x27, 0, 0 give 10000.
     */
    private static int getSlotScore(int slot) {
        int slotBase = slot * 7 + 11 + 3;
        return (saveBytes[slotBase] & 0xFF)
                | ((saveBytes[slotBase + 1] & 0xFF) << 8)
                | ((saveBytes[slotBase + 2] & 0xFF) << 16)
                | ((saveBytes[slotBase + 3] & 0xFF) << 24);
    }

    /**
     * Draws all eight slots in font 1. The rank is at x 6, the name follows the rank after a gap
     * of image 45's frame width, and the score is right-aligned at 122. Rows are one line plus 2
     * pixels apart.
     */
    private static void paintHighScoreTable(Graphics graphics, int top) {
        int y = top;
        for (int slot = 0; slot < scoreSlotCount; slot++) {
            String name = getSlotName(slot);
            int slotScore = getSlotScore(slot);
            int rankWidth = drawGlyphs(graphics, 1, 6, y, Integer.toString(slot + 1));
            drawGlyphs(graphics, 1, rankWidth + Renderer.getFrameWidth(45), y, name);
            drawTextRight(graphics, 1, 122, y, Integer.toString(slotScore));
            y += getLineHeight(1) + 2;
        }

    }

    /**
     * Draws the enabled rows from top. Rows 1..6 show label string 13 + row above a value string:
     * 21 for 0, 20 for 1. Rows 0 and 7 show single labels 45 and 46. The selected row is wrapped
     * in brace glyphs.
     */
    private static void paintOptionRows(Graphics graphics, int top, int bottom) {
        int y = top;
        int lineHeight = getLineHeight(0);
        int enabledCount = 0;
        // Counts text lines: two for each option row and one for each action row. The pause menu's
        // rows 0, 2, 4 and 7 give 1 + 2 + 2 + 1 = 6, which keeps the wider spacing.
        for (int i = 0; i < 8; i++) {
            if (rowEnabled[i]) {
                enabledCount += 2;
                if (i == 0 || i == 7) {
                    enabledCount--;
                }
            }
        }
        int rowStep;
        // Above 8 lines, rows are spaced one line plus 5 pixels apart instead of two lines.
        if (enabledCount > 8) {
            rowStep = lineHeight + 5;
        } else {
            rowStep = lineHeight * 2;
        }
        for (int i = 0; i < 8; i++) {
            if (!rowEnabled[i]) {
                continue;
            }
            if (i != 0 && i != 7) {
                drawTextCentered(graphics, 0, y, getString(13 + i));
                y += lineHeight;
                String valueText = getString(21 - saveBytes[i]);
                if (selectedRow == i) {
                    valueText = "}" + valueText + "{";
                }
                drawTextCentered(graphics, 0, y, valueText);
            } else {
                String label;
                if (i == 0) {
                    label = getString(45);
                } else {
                    label = getString(46);
                }
                if (selectedRow == i) {
                    label = "}" + label + "{";
                }
                drawTextCentered(graphics, 0, y, label);
            }
            y += rowStep;
        }

        // Hint string 92 goes three lines above bottom, and is drawn only when the last row ends
        // at least 6 pixels above it.
        int hintY = bottom - 3 * lineHeight - 2;
        if (y + 6 < hintY) {
            drawWrappedText(graphics, 0, hintY, lineHeight, getString(92));
        }

    }

    /**
     * Page 0 shows the header images, then either the yes/no prompt or hint 92 four lines above
     * the footer.
     */
    private static void paintSubMenu(Graphics graphics, int top, int bottom) {
        paintHeaderBar(graphics, top);

        int lineHeight = getLineHeight(0);
        int y = bottom - 4 * lineHeight - 2;

        if (subState != 0) {
            paintYesNoButtons(graphics, y);
        } else {
            drawWrappedText(graphics, 0, y, lineHeight, getString(92));

        }
        paintHeaderBar(graphics, top);
    }

    /**
     * Page 6 uses the same layout as page 0, for the exit prompt.
     */
    private static void paintSubMenuPrompt(Graphics graphics, int top, int bottom) {
        paintHeaderBar(graphics, top);
        int lineHeight = getLineHeight(0);
        int y = bottom - 4 * lineHeight - 2;

        if (subState != 0) {
            paintYesNoButtons(graphics, y);
        } else {
            drawWrappedText(graphics, 0, y, lineHeight, getString(92));
        }
    }

    /**
     * Draws strings 43 and 44 one below the other, bracketing the one at subSelection. Each
     * drawWrappedText call returns the y for the next.
     */
    private static void paintYesNoButtons(Graphics graphics, int y) {
        int lineHeight = getLineHeight(0);

        for (int i = 0; i < 2; i++) {
            String label = getString(43 + i);
            if (i == subSelection) {
                label = "} " + label + " {";
            }
            y = drawWrappedText(graphics, 0, y, lineHeight, label);
        }
    }

    /**
     * Builds page 1's text. With no resume stored it is string 11; otherwise it is optional label
     * 9, the counter and string 10. An empty label adds no leading space.
     */
    private static void buildStatusText() {
        if (saveBytes[8] == 0) {
            statusText = getString(11);
        } else {
            String label = getString(9);
            String prefix = "";
            if (label.length() != 0) {
                prefix = label + " ";
            }
            statusText = prefix + saveBytes[8] + " " + getString(10);
        }
    }

    /**
     * Page 1 shows the header and the status text three lines above the footer.
     */
    private static void paintStatusText(Graphics graphics, int top, int bottom) {
        paintHeaderBar(graphics, top);
        int lineHeight = getLineHeight(0);
        drawWrappedText(graphics, 0, bottom - 3 * lineHeight - 2, lineHeight, statusText);
    }

    /**
     * Draws image 11 centered at top with image 10 centered directly below it.
     */
    private static void paintHeaderBar(Graphics graphics, int top) {
        int centerX = 128 - Renderer.getImageWidth(11) >> 1;
        int y = top;
        Renderer.drawSpriteFrame(graphics, 10, 128 - Renderer.getImageWidth(10) >> 1, y + Renderer.getImageHeight(11), 0, false);
        Renderer.drawSpriteFrame(graphics, 11, centerX, y, 0, false);
    }

    private static void paintOverlay(Graphics graphics) {
    }

    /**
     * Draws a level frame. The map or boss backdrop comes first, then the actors in layer order
     * with the world moved down 8 pixels. Next come the boss bar and status, and one overlay
     * chosen by state: pause rows, the level summary, or messages. Each call also runs down the
     * bit 8 timer and derives currentFps from the last frame's work time.
     */
    static void paintGame(Graphics graphics) {
        if (!initialized) {
            return;
        }
        frameTick++;

        Platform.resetClip(graphics);
        // The boss stage has no map and uses a flat dark fill instead.
        if (!bossStage) {
            Renderer.setCamera(-Renderer.scrollX, Renderer.scrollY);
            Platform.resetClip(graphics);
            Renderer.drawMap(graphics, shakeTimer != 0);
        } else {
            Platform.resetClip(graphics);
            graphics.setColor(0, 0, 32);
            graphics.fillRect(0, 0, 128, 128);
        }
        if (shakeTimer != 0) {
            return;
        }

        // World actors are drawn 8 pixels lower. Platform.setOffset gets the opposite shift, and
        // both are reversed after the particles.
        graphics.translate(0, 8);
        Platform.setOffset(0, -8);

        drawSprites(backgroundSprites, graphics);
        if (worldNumber == 3) {
            drawBossLayer(true, graphics);
        }
        drawSprites(pickups, graphics);
        drawSprites(bullets, graphics);
        // While a discharge runs, the bolt colour cycles over 8 frames from dark blue to white and
        // back.
        if (dischargeTimer != 0) {
            Platform.resetClip(graphics);
            switch (frameTick & 7) {
                case 0:
                case 7:
                    graphics.setColor(0, 79, 143);
                    break;
                case 1:
                case 6:
                    graphics.setColor(0, 129, 220);
                    break;
                case 2:
                case 5:
                    graphics.setColor(10, 252, 255);
                    break;
                case 3:
                case 4:
                    graphics.setColor(255, 255, 255);
                    break;
            }
            drawTargets(graphics);
        }
        player.draw(graphics);
        // Reads the player's screen position from Actor's shared fields right after its draw, for
        // the marker drawn later.
        int focusX = Actor.lastScreenX;
        int focusY = Actor.lastScreenY;
        // Bit 8 lasts effectTimer paints, so the 90 set by its pickup clears it after 90 drawn
        // frames.
        if ((powerFlags & 8) != 0) {
            effectTimer--;
            if (effectTimer == 0) {
                powerFlags &= ~8;
            }
        }
        drawSprites(enemyBullets, graphics);
        // A charging boss gets a beam from its screen position, with strength bossCharge.
        if (bossCharge != 0) {
            boss.computeScreenPos();
            Platform.drawTrail(graphics, Actor.screenX, Actor.screenY, bossCharge);
        }
        drawSprites(enemies, graphics);
        // While the player is alive and holds the grab power (bit 4), image 16 is drawn centered
        // 40 pixels above the player.
        if (playerState != 0) {
            if ((powerFlags & 4) != 0) {
                Renderer.drawSpriteFrame(graphics, 16, focusX - (Renderer.getFrameWidth(16) >> 1), focusY - 40 - (Renderer.getFrameHeight(16) >> 1), 0, false);
            }
        }
        drawSprites(particles, graphics);
        if (worldNumber == 3) {
            drawBossLayer(false, graphics);
        }
        graphics.translate(0, -8);

        Platform.setOffset(0, 8);
        if (boss != null) {
            drawBossHealth(graphics);
        }
        Platform.resetClip(graphics);
        Platform.drawHud(graphics);
        // The pause overlay shades the field, blinks title string 47, and reuses paintOptionRows
        // for the resume, option and quit rows.
        if (inputActive) {
            Platform.drawShade(graphics, 0, 8, 176, 184);
            int y = 8;
            y -= 4;
            if ((frameTick & 1) == 1) {
                drawTextCentered(graphics, 0, y, getString(47));
            }
            paintOptionRows(graphics, y + getCharWidth(0) * 2, footerY);
        } else if (pendingAction == 3) {
            paintLevelSummary(graphics);
        } else {
            // Without active messages, world 3 shows string 103, then bonusAmount and string 104.
            boolean hasMessages = drawMessages(graphics);
            if (worldNumber == 3 && !hasMessages) {
                int y = 16;
                String prefix = "";
                String label = getString(103);
                if (label.length() != 0) {
                    prefix = label + " ";
                }
                drawTextCentered(graphics, 0, y, prefix + bonusAmount + getString(104));
            }
        }
        Platform.resetClip(graphics);
        // A frame whose work took 40 ms shows 25. A 0 ms frame leaves 0, which avoids dividing by
        // zero.
        currentFps = 0;
        if (frameTimeMs != 0L) {
            currentFps = (int) (1000L / frameTimeMs);
        }
        paintHudExtras(graphics);
    }

    private static void paintHudExtras(Graphics graphics) {
    }

    /**
     * Shows the level results over a shade: kill percentage, bullets used, bullet hits, best
     * combo, score and a rank. A label of 15 or more characters pushes its value to the next line.
     */
    private static void paintLevelSummary(Graphics graphics) {
        int y;
        Platform.drawShade(graphics, 0, 8, 176, 184);
        y = 2;
        int leftX = 4;

        int lineHeight = getLineHeight(0) + 1;
        int rowStep = lineHeight + 4;
        if ((frameTick & 1) != 1) {
            if (levelNumber == 2) {
                drawTextCentered(graphics, 0, y, getString(76));
            } else {
                drawTextCentered(graphics, 0, y, getString(75));
            }
        }
        if ((frameTick >> 1 & 1) != 1) {
            drawTextCentered(graphics, 0, 128 - lineHeight - 1, getString(91));
        }
        int rowY = y + rowStep;
        int percent = 0;
        // The percentage is integer kills * 100 / total, or 0 when nothing was counted. For
        // example, 27 of 30 gives 90: rank 4, or rank 5 if the best combo also reached the full 5
        // grabs. Ranks 3, 2 and 1 need 75, 50 and 25 percent.
        if (totalEnemies != 0) {
            percent = killCount * 100 / totalEnemies;
        }
        int rank;
        if (percent >= 90 && maxCombo == 5) {
            rank = 5;
        } else if (percent >= 90) {
            rank = 4;
        } else if (percent >= 75) {
            rank = 3;
        } else if (percent >= 50) {
            rank = 2;
        } else if (percent >= 25) {
            rank = 1;
        } else {
            rank = 0;
        }
        int valueX = 128 - leftX;
        drawGlyphs(graphics, 0, leftX, rowY, getString(77));
        String percentText = Integer.toString(percent) + "%";
        int nextY;
        // A long kill label takes the compact layout, which leaves out the bullet and hit rows.
        if (getString(77).length() < 15) {
            drawTextRight(graphics, 0, valueX, rowY, percentText);
            nextY = rowY + lineHeight;
            if (getString(78).length() < 15) {
                drawGlyphs(graphics, 0, leftX, nextY, getString(78));
                drawTextRight(graphics, 0, valueX, nextY, Integer.toString(bulletsUsed));
                int thirdY = nextY + lineHeight;
                drawGlyphs(graphics, 0, leftX, thirdY, getString(79));
                drawTextRight(graphics, 0, valueX, thirdY, Integer.toString(collisionCount));
                nextY = thirdY + lineHeight;
            }
        } else {
            int pctY = rowY + lineHeight;
            drawTextRight(graphics, 0, valueX, pctY, percentText);
            nextY = pctY + lineHeight;
        }
        drawGlyphs(graphics, 0, leftX, nextY, getString(80));
        drawTextRight(graphics, 0, valueX, nextY, Integer.toString(maxCombo));
        int scoreY = nextY + rowStep;
        drawGlyphs(graphics, 0, leftX, scoreY, getString(81));
        drawTextRight(graphics, 0, valueX, scoreY, Integer.toString(score));
        int rankY = scoreY + rowStep;
        drawGlyphs(graphics, 0, leftX, rankY, getString(82));
        // The rank value moves down a line when its text and label together reach 18 characters.
        if (getString(83 + rank).length() + getString(82).length() >= 18) {
            rankY += lineHeight;
        }
        drawTextRight(graphics, 0, valueX, rankY, getString(83 + rank));
        int bottomY = rankY + rowStep;
        // After world 2 level 2, string 106 is added and pendingBonus is cleared.
        if (worldNumber == 2 && levelNumber == 2) {
            drawWrappedText(graphics, 0, bottomY, lineHeight, getString(106));
            pendingBonus = false;

        }
    }

    /**
     * Plays one level until quit, game over or acknowledged completion. Each frame it handles the
     * pause menu or completion, scrolls one pixel toward row 0, runs the script, and moves and
     * fires if playerState allows. It then advances player state and animation, updates the pools,
     * checks collisions, applies the lightning, repaints and throttles. On exit it frees the level
     * images, drops the boss and player and releases the map.
     */
    private static void runLevelLoop() {
        Platform.stopAllSounds();
        long lastTime = System.currentTimeMillis();
        boolean loop = true;
        if (worldNumber == 3) {
            // World 3 shows only its name; other worlds add the level, so level index 1 appears as
            // 2.
            showMessage(getString(53 + worldNumber), "", 20);
        } else {
            showMessage(getString(53 + worldNumber) + " - " + getString(52) + " " + (levelNumber + 1), "", 20);
        }
        pendingAction = 0;
        menuCursor = 0;
        System.gc();
        inputActive = false;
        while (loop) {
            Platform.pollInput();
            if (paintEnabled) {
                // While paused, input goes to the option rows. Choice 0 resumes and choice 7 quits
                // to the menu, and changed options are saved first.
                if (inputActive) {
                    int choice = handleOptionInput();
                    if (choice != -1) {
                        if (optionsChanged) {
                            saveGameData();
                            optionsChanged = false;
                        }
                        if (choice == 0) {
                            inputActive = false;
                        } else if (choice == 7) {
                            pendingAction = 1;
                            loop = false;
                        }
                    }
                    Platform.repaintNow();
                } else {
                    // Once the level is complete, only select matters, and it ends the loop with
                    // pendingAction still 3.
                    if (pendingAction == 3) {
                        if (Platform.wasPressed(Platform.KEY_SELECT)) {
                            loop = false;
                        }
                    } else if (Platform.wasPressed(Platform.KEY_MENU) && !inputActive) {
                        openPauseMenu();
                    }
                    // The scroll reaches row 0 once per level. On a world's last level this brings
                    // the boss; other levels start fly-out state 12.
                    if (Renderer.scrollY != 0) {
                        Renderer.scrollY -= 65536;
                        if (Renderer.scrollY <= 0) {
                            Renderer.scrollY = 0;
                            if (levelNumber == 2) {
                                spawnBoss();
                            } else {
                                playerState = 12;
                                hitFlashTimer = 0;
                            }
                        }
                    }
                    // Runs before the player moves, so waves due this frame appear before
                    // collisions are checked.
                    runLevelScript();
                    if ((playerState & 1) != 0) {
                        handleMovementInput();
                        recenterCamera();
                        handleFireInput();
                    } else {
                        steerX = 0;
                        steerY = 0;
                    }
                    // The completion screen freezes the player state.
                    if (pendingAction != 3) {
                        updatePlayerState();
                    }
                    // A game over set by updatePlayerState ends the loop at once, before this
                    // frame is drawn.
                    if (pendingAction == 2) {
                        break;
                    }
                    updatePlayerAnimation();
                    updateAll();
                    if (shakeTimer == 0) {
                        checkCollisions();
                    }
                    // When the last discharge frame passes, grabbed enemies are released only
                    // after the repaint request, so that frame still draws the bolts.
                    boolean targetsDone = false;
                    if (dischargeTimer != 0) {
                        dischargeTimer--;
                        if (dischargeTimer == 0) {
                            targetsDone = true;
                        }
                        damageTargets();
                    }
                    if (shakeTimer != 0) {
                        shakeTimer--;
                    }
                    Platform.repaintNow();
                    if (targetsDone) {
                        releaseTargets();
                    }
                }
            }
            // While shaking, the loop runs unthrottled; while paused it keeps throttling.
            if (shakeTimer == 0) {
                long nowTime = System.currentTimeMillis();
                long frameLimit = 1000 / fps;
                frameTimeMs = nowTime - lastTime;
                if (frameTimeMs < frameLimit && throttleFrames) {
                    try {
                        Thread.sleep(frameLimit - frameTimeMs);
                    } catch (Exception exception) {
                    }
                }
                lastTime = System.currentTimeMillis();
            }
        }
        // Frees the level images, forgets the boss and player, and releases the map in that order.
        freeLevelImages();
        clearBoss();
        player = null;
        Platform.freeSprites();
        Renderer.releaseMap();
    }

    /**
     * Enables the resume and quit rows 0 and 7 and recomputes the selection, which lands on row 0.
     */
    private static void openPauseMenu() {
        inputActive = true;
        rowEnabled[0] = true;
        rowEnabled[7] = true;
        computeRowOffsets();
    }

    /**
     * Places a pickup at a random x of 46..173 pixels, or at the middle x of 110 for kinds 0 and
     * 1, and a y of 5..54 pixels. Nothing is dropped if the pickup pool is full.
     */
    private static void spawnPickup(int kind) {
        int x = randomRange(128, 46) << 16;
        if (kind <= 1) {
            x = 7208960;
        }
        Actor pickup = spawnActor(pickups, 5, x, randomRange(50, 5) << 16);
        if (pickup != null) {
            pickup.setAnimation(kind);
        }
    }

    /**
     * Picks the frame index: 0, 1 or 2 for leaning left, level or right (1 + steerX). It adds 6 on
     * alternate frames while respawning or while bit 8 runs, or 3 on even frames while the hit
     * flash counts down.
     */
    private static void updatePlayerAnimation() {
        int frame = 1 + steerX;
        if (playerState == 5) {
            if ((stateTimer & 1) != 0) {
                frame += 6;
            }
        } else if ((powerFlags & 8) != 0) {
            if ((effectTimer & 1) == 1) {
                frame += 6;
            }
        } else if (hitFlashTimer > 0) {
            hitFlashTimer--;
            if ((frameTick & 1) == 0) {
                frame += 3;
            }
        }
        player.setAnimation(frame);
    }

    /**
     * Advances the player states. Dying (0) ends in a lost life and a respawn. Respawning (5)
     * returns to normal (7) after 30 frames. Flying out (12) completes the level.
     */
    private static void updatePlayerState() {
        if (playerState == 0) {
            // After the 10 frames set by killPlayer, a life is spent. With none left,
            // pendingAction 2 ends the level loop.
            stateTimer--;
            if (stateTimer == 0) {
                livesLeft--;
                if (livesLeft == 0) {
                    pendingAction = 2;
                    return;
                }
                // Respawn uses the level start point, with 30 frames of state 5 in which enemies
                // cannot hurt the player.
                player.x = 7208960;
                player.y = 10092530;
                player.setAnimation(1);
                playerState = 5;
                stateTimer = 30;
                String prefix = "";
                String label = getString(71);
                if (label.length() != 0) {
                    prefix = label + " ";
                }
                showMessage(prefix + livesLeft + getString(72), "", stateTimer);
                // Drop the lost power-ups again so they can be picked back up.
                if ((powerFlags & 1) != 0) {
                    spawnPickup(10);
                }
                if ((powerFlags & 2) != 0) {
                    spawnPickup(11);
                }
                if ((powerFlags & 4) != 0) {
                    spawnPickup(9);
                }
                if ((powerFlags & 8) != 0) {
                    spawnPickup(12);
                }
                // Powers are cleared after they are re-dropped, and health is restored to full.
                powerFlags = 0;
                health = 100;
            }
        } else if (playerState == 5) {
            stateTimer--;
            if (stateTimer == 0) {
                playerState = 7;
            }
        } else if (playerState == 12) {
            if (player.x < 7208960) {
                player.x += steerStep;
                if (player.x > 7208960) {
                    player.x = 7208960;
                } else {
                    steerX = 1;
                }
            } else {
                player.x -= steerStep;
                if (player.x < 7208960) {
                    player.x = 7208960;
                } else {
                    steerX = -1;
                }
            }
            player.y -= steerStep;
            if (player.y < -1441792) {
                pendingAction = 3;
                releaseTargets();
                powerFlags &= ~8;
                effectTimer = 0;
            }
        }
    }

    /**
     * Moves the player 7 pixels for each held direction, so keys can combine into diagonals. x is
     * clamped to 11..209 pixels, and y to a margin from its height at both ends of a 176-pixel
     * field.
     */
    private static void handleMovementInput() {
        int halfWidth = player.getWidth() >> 1;
        steerY = 0;
        steerX = 0;
        if (Platform.isHeld(Platform.KEY_LEFT)) {
            player.x -= steerStep;
            if (player.x < 720896) {
                player.x = 720896;
            }
            // When the sprite edge leaves the screen, the horizontal scroll follows by the
            // overshoot times 102985. handleMovementInput limits it to 0 on the left and 1235820
            // on the right.
            int screenX = Platform.toScreenX(player.x);
            if (screenX - halfWidth < 0) {
                Renderer.scrollX += (screenX - halfWidth) * 102985;
                if (Renderer.scrollX < 0) {
                    Renderer.scrollX = 0;
                }
            }
            steerX = -1;
        }
        if (Platform.isHeld(Platform.KEY_RIGHT)) {
            player.x += steerStep;
            if (player.x >= 13697024) {
                player.x = 13697024;
            }
            int screenX = Platform.toScreenX(player.x);
            if (screenX + halfWidth >= 128) {
                Renderer.scrollX += (screenX + halfWidth - 128) * 102985;
                if (Renderer.scrollX > 1235820) {
                    Renderer.scrollX = 1235820;
                }
            }
            steerX = 1;
        }
        if (Platform.isHeld(Platform.KEY_MOVE_UP)) {
            int minY = player.getHeight() * 102985 >> 1;
            player.y -= steerStep;
            if (player.y < minY) {
                player.y = minY;
            }
            steerY = 1;
        }
        if (Platform.isHeld(Platform.KEY_MOVE_DOWN)) {
            int margin = player.getHeight() * 102985 >> 1;
            player.y += steerStep;
            if (player.y >= 11534336 - margin) {
                player.y = 11534336 - margin;
            }
            steerY = -1;
        }
    }

    /**
     * Eases scrollX back toward 617910 by 4 pixels per frame unless the player steers away from
     * that side. When the player is not steering, the player is moved by the same 4 pixels in the
     * same direction.
     */
    private static void recenterCamera() {
        int centerX = 617910;
        if (Renderer.scrollX < centerX) {
            if (steerX == 0) {
                player.x += 262144;
            }
            if (steerX != -1) {
                Renderer.scrollX += 262144;
                if (Renderer.scrollX > centerX) {
                    Renderer.scrollX = centerX;
                }
            }
        } else if (Renderer.scrollX > centerX) {
            if (steerX == 0) {
                player.x -= 262144;
            }
            if (steerX != 1) {
                Renderer.scrollX -= 262144;
                if (Renderer.scrollX < centerX) {
                    Renderer.scrollX = centerX;
                }
            }
        }
    }

    /**
     * The fire key, or the second fire key when option 6 is on, toggles auto-fire. Turning it on
     * when idle starts a burst of three shots two frames apart. While auto-fire stays on, a new
     * burst follows a 2-frame gap. For example, shots land on frames 1, 3, 5, 8, 10, 12 and 15.
     * Turning it off lets the current burst finish.
     */
    private static void handleFireInput() {
        boolean toggled = false;
        if (Platform.wasPressed(Platform.KEY_FIRE)) {
            toggled = true;
        } else if (saveBytes[6] == 1 && Platform.wasPressed(Platform.KEY_ALT_FIRE)) {
            toggled = true;
        }
        if (toggled) {
            if (autoFire) {
                autoFire = false;
            } else {
                autoFire = true;
                if (!firing) {
                    burstCount = 3;
                    burstTimer = 1;
                    firing = true;
                }
            }
        }
        // burstTimer 1 makes the first shot come on the next frame.
        if (firing) {
            burstTimer--;
            if (burstTimer == 0) {
                if (burstCount == 0) {
                    firing = autoFire;
                    if (firing) {
                        burstCount = 3;
                        burstTimer = 1;
                    }
                } else {
                    fireBullets();
                    burstCount--;
                    burstTimer = 2;
                }
            }
        }
        // A discharge needs the grab power, at least one grabbed enemy, no discharge running, and
        // the special key held. It lasts 10 frames and scores 50 per grabbed enemy, so 4 grabs
        // give 200. A full 5 grabs also drops pickup kind 1.
        if ((powerFlags & 4) != 0 && grabbedCount != 0 && dischargeTimer == 0 && Platform.isHeld(Platform.KEY_SPECIAL)) {
            Platform.playSound(5);
            dischargeTimer = 10;
            hitCounter = 0;
            if (grabbedCount == 5) {
                spawnPickup(1);
            }
            lastCombo = grabbedCount;
            if (lastCombo > maxCombo) {
                maxCombo = lastCombo;
            }
            comboTimer = 50;
            score += 50 * lastCombo;
        }
    }

    /**
     * Spawns the shot pattern chosen by bits 1 and 2 of powerFlags: a single shot, two shots 10
     * pixels either side, or a centre shot plus two angled shots. Each shot spawns 6 pixels above
     * the player and adds to bulletsUsed only if the pool had room.
     */
    private static void fireBullets() {
        switch (powerFlags & 3) {
            case 0: {
                Actor bullet = spawnActor(bullets, 2, player.x, player.y - 411940);
                if (bullet != null) {
                    bullet.setAnimation(1);
                    bulletsUsed++;
                }
                break;
            }
            case 1: {
                int spread = 655360;
                Actor bullet = spawnActor(bullets, 2, player.x - spread, player.y - 411940);
                if (bullet != null) {
                    bullet.setAnimation(1);
                    bulletsUsed++;
                }
                Actor bullet2 = spawnActor(bullets, 2, player.x + spread, player.y - 411940);
                if (bullet2 != null) {
                    bullet2.setAnimation(1);
                    bulletsUsed++;
                }
                break;
            }
            // The angled side shots move sideways at a quarter of their speed and carry flag
            // 0x20000, which halves their damage in checkBulletHits. The third shot is tried only
            // if the second one spawned.
            case 2: {
                Actor bullet = spawnActor(bullets, 2, player.x, player.y - 411940);
                if (bullet != null) {
                    bullet.setAnimation(1);
                    bulletsUsed++;
                }
                Actor bullet2 = spawnActor(bullets, 2, player.x - 823880, player.y - 411940);
                if (bullet2 != null) {
                    bulletsUsed++;
                    bullet2.setAnimation(0);
                    bullet2.dx = bullet2.speed >> 2;
                    bullet2.flags |= 0x20000;
                    Actor bullet3 = spawnActor(bullets, 2, player.x + 823880, player.y - 411940);
                    if (bullet3 != null) {
                        bullet3.setAnimation(2);
                        bullet3.dx = -bullet3.speed >> 2;
                        bullet3.flags |= 0x20000;
                        bulletsUsed++;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Activates the first pool entry whose flags are 0 and returns it. Returns null when the pool
     * is missing or full, so callers must check.
     */
    public static final Actor spawnActor(Actor[] pool, int type, int x, int y) {
        if (pool == null) {
            return null;
        }
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].flags == 0) {
                pool[i].activate(type, x, y);
                return pool[i];
            }
        }
        return null;
    }

    /**
     * Starts the first inactive script runner with the given parameters. Returns null if all eight
     * are busy or startLevel has not created them.
     */
    public static final ScriptRunner startScriptRunner(int x, int y, int scriptIndex, int actorType, int loopCount, int loopDelay, int specialSpawn, int specialBehavior) {
        if (scriptRunners == null) {
            return null;
        }
        for (int i = 0; i < scriptRunners.length; i++) {
            if (!scriptRunners[i].running) {
                scriptRunners[i].startScript(x, y, scriptIndex, actorType, loopCount, loopDelay, specialSpawn, specialBehavior);
                return scriptRunners[i];
            }
        }
        return null;
    }

    /**
     * Drops the boss references and its charge so paintGame stops drawing its health bar and beam.
     */
    public static void clearBoss() {
        bossParts = null;
        boss = null;
        bossCharge = 0;
    }

    /**
     * Updates every live actor. Ones whose update returns false are freed, and for enemies
     * (untarget) they are also removed from the grab list so no stale index stays held.
     * activeCount sums the survivors.
     */
    private static final void updatePool(Actor[] pool, boolean untarget) {
        if (pool == null) {
            return;
        }
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].flags != 0) {
                if (!pool[i].update()) {
                    if (untarget) {
                        removeTarget(i);
                    }
                    pool[i].flags = 0;
                } else {
                    activeCount++;
                }
            }
        }
    }

    /**
     * Runs the script runners first, then every pool, and counts the live actors from zero.
     */
    private static final void updateAll() {
        if (scriptRunners != null) {
            for (int i = 0; i < scriptRunners.length; i++) {
                if (scriptRunners[i].running && !scriptRunners[i].runScript()) {
                    scriptRunners[i].running = false;
                }
            }
        }
        activeCount = 0;
        updatePool(bullets, false);
        updatePool(pickups, false);
        updatePool(enemies, true);
        updatePool(particles, false);
        updatePool(backgroundSprites, false);
        updatePool(enemyBullets, false);
    }

    /**
     * Draws every live actor in pool order, so a later slot draws over an earlier one. Returns how
     * many were drawn.
     */
    private static final int drawSprites(Actor[] pool, Graphics graphics) {
        if (pool == null) {
            return 0;
        }
        int drawn = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].flags != 0) {
                drawn++;
                pool[i].draw(graphics);
            }
        }
        return drawn;
    }

    /**
     * Checks collisions in 16.16 positions shifted down to whole pixels. Bullets against enemies
     * run first, then the checks allowed by the player state bits. World 3 uses updateBossStage
     * instead of the shot and lightning-target checks.
     */
    private static final void checkCollisions() {
        int px = player.x >> 16;
        int py = player.y >> 16;
        checkBulletHits();
        if ((playerState & 4) != 0) {
            checkPickups(px, py);
        }
        if ((playerState & 2) != 0 && bossCharge > 100) {
            checkBossBeam(px, py);
        }
        if ((playerState & 2) != 0) {
            checkEnemyCollisions(px, py);
        }
        if (worldNumber == 3) {
            updateBossStage();
        } else {
            if ((playerState & 2) != 0) {
                checkEnemyBullets(px, py);
            }
            if ((playerState & 2) != 0) {
                checkLightningTargets(px, py);
            }
        }
    }

    /**
     * Starts dying state 0 for 10 frames, drops grabs, zeroes health, and scatters 7 explosions
     * within -7..8 pixels of the player.
     */
    private static void killPlayer() {
        playerState = 0;
        stateTimer = 10;
        releaseTargets();
        dischargeTimer = 0;
        health = 0;
        Platform.vibrate(500);
        // Each explosion gets up to 7 extra frames of animDelay, so they do not all play at once.
        for (int i = 0; i < 7; i++) {
            Actor blast = spawnActor(particles, 3, player.x + (randomMasked(15, -7) << 16), player.y + (randomMasked(15, -7) << 16));
            if (blast != null) {
                blast.animDelay += randomMasked(7, 0);
            }
        }
    }

    /**
     * While the grab power is held and no discharge runs, enemies touching a point 64 pixels above
     * the player are grabbed. Enemies already held (0x400) or marked 0x2000 are skipped. Once five
     * are held, addTarget ignores more.
     */
    private static final void checkLightningTargets(int px, int py) {
        if (enemies == null) {
            return;
        }
        int count = enemies.length;
        if ((powerFlags & 4) != 0 && dischargeTimer == 0) {
            int targetX = px;
            int targetY = py - 64;
            int range = 4;
            for (int i = 0; i < count; i++) {
                if (enemies[i].flags != 0 && (enemies[i].flags & 0x2400) == 0 && overlaps(targetX, targetY, range, enemies[i])) {
                    addTarget(i);
                    Platform.playSound(4);
                }
            }
        }
    }

    /**
     * Below the boss, a player within radius + 4 pixels of its x loses 5 health per frame. Bit 8
     * makes the player immune.
     */
    private static final void checkBossBeam(int px, int py) {
        if (boss == null) {
            return;
        }
        if ((powerFlags & 8) != 0) {
            return;
        }
        if (py > boss.y >> 16) {
            if (Math.abs(px - (boss.x >> 16)) < player.radius + 4) {
                Platform.vibrate(50);
                health -= 5;
                if (health <= 0) {
                    killPlayer();
                }
                hitFlashTimer = 5;
            }
        }
    }

    /**
     * Touching an enemy without flag 0x1000 shakes the phone, spawns an explosion and costs the
     * health stored in typeTable[type * 5 + 4], unless bit 8 is set. Enemies without flag 0x8000
     * also take 8 damage. One hit starts a 10-frame flash.
     */
    private static final void checkEnemyCollisions(int px, int py) {
        if (enemies == null) {
            return;
        }
        int count = enemies.length;
        boolean hit = false;
        for (int i = 0; i < count; i++) {
            int flags = enemies[i].flags;
            if (flags != 0 && (flags & 0x1000) == 0 && overlaps(px, py, player.radius, enemies[i])) {
                Platform.vibrate(200);
                spawnActor(particles, 3, enemies[i].x, enemies[i].y);
                Platform.playSound(2);
                if ((powerFlags & 8) == 0) {
                    int base = enemies[i].type * 5;
                    health -= Actor.typeTable[base + 4];
                    hit = true;
                    if (health <= 0) {
                        killPlayer();
                    }
                }
                if ((flags & 0x8000) == 0) {
                    damageEnemy(i, 8);
                }
            }
        }
        if (hit) {
            hitFlashTimer = 10;
        }
    }

    /**
     * Touching an enemy bullet costs typeTable health unless bit 8 is set. The bullet is removed
     * either way, and any hit starts a 3-frame flash.
     */
    private static final void checkEnemyBullets(int px, int py) {
        if (enemyBullets == null) {
            return;
        }
        int count = enemyBullets.length;
        boolean hit = false;
        for (int i = 0; i < count; i++) {
            if (enemyBullets[i].flags != 0 && overlaps(px, py, player.radius, enemyBullets[i])) {
                if ((powerFlags & 8) == 0) {
                    Platform.vibrate(150);
                    int base = enemyBullets[i].type * 5;
                    health -= Actor.typeTable[base + 4];
                    hit = true;
                    Platform.playSound(2);
                    if (health <= 0) {
                        killPlayer();
                    }
                }
                enemyBullets[i].flags = 0;
            }
        }
        if (hit) {
            hitFlashTimer = 3;
        }
    }

    /**
     * Applies each touched pickup by its type, then removes it and plays sound 3. Lives stop at 9,
     * the resume counter at 3, and health at 100 (+40 each). Bits 1 and 2 replace each other, and
     * bit 8 restarts its 90-frame timer even while already set.
     */
    private static final void checkPickups(int px, int py) {
        if (pickups == null) {
            return;
        }
        int count = pickups.length;
        for (int i = 0; i < count; i++) {
            if (pickups[i].flags != 0 && overlaps(px, py, player.radius, pickups[i])) {
                switch (pickups[i].getPickupType()) {
                    case 0:
                        if (livesLeft < 9) {
                            livesLeft++;
                            showMessage(getString(69), getString(70), 20);
                        }
                        break;
                    case 1:
                        showMessage(getString(73), getString(74), 20);
                        score += 3000;
                        break;
                    case 2:
                        if (saveBytes[8] < 3) {
                            saveBytes[8]++;
                            showMessage(getString(67), getString(68), 20);
                        }
                        break;
                    case 3:
                        score += 500;
                        break;
                    case 4:
                        score += 750;
                        break;
                    case 5:
                        score += 1000;
                        break;
                    case 6:
                        score += 2500;
                        break;
                    case 7:
                        score += 5000;
                        break;
                    case 8:
                        if (health < 100) {
                            showMessage(getString(65), getString(66), 20);
                        }
                        health += 40;
                        if (health > 100) {
                            health = 100;
                        }
                        break;
                    case 9:
                        if ((powerFlags & 4) == 0) {
                            powerFlags |= 4;
                            showMessage(getString(57), getString(58), 20);
                        }
                        break;
                    case 10:
                        if ((powerFlags & 1) == 0) {
                            showMessage(getString(59), getString(60), 20);
                            powerFlags = powerFlags & ~2 | 1;
                        }
                        break;
                    case 11:
                        if ((powerFlags & 2) == 0) {
                            showMessage(getString(61), getString(62), 20);
                            powerFlags = powerFlags & ~1 | 2;
                        }
                        break;
                    case 12:
                        showMessage(getString(63), getString(64), 20);
                        powerFlags |= 8;
                        effectTimer = 90;
                        break;
                    default:
                        break;
                }
                pickups[i].flags = 0;
                Platform.playSound(3);
            }
        }
    }

    /**
     * Each bullet can damage every overlapping enemy in the same frame, then it is removed and
     * counted once in collisionCount. Enemies with flag 0x4000 ignore bullets. Side shots deal 1
     * damage and others 2.
     */
    private static final void checkBulletHits() {
        if (bullets != null && enemies != null) {
            int bulletCount = bullets.length;
            int enemyCount = enemies.length;
            for (int i = 0; i < bulletCount; i++) {
                if (bullets[i].flags != 0) {
                    int bx = bullets[i].x >> 16;
                    int by = bullets[i].y >> 16;
                    int radius = bullets[i].radius;
                    boolean hit = false;
                    for (int j = 0; j < enemyCount; j++) {
                        int flags = enemies[j].flags;
                        if (flags != 0 && (flags & 0x4000) == 0 && overlaps(bx, by, radius, enemies[j])) {
                            int damage;
                            if ((bullets[i].flags & 0x20000) != 0) {
                                damage = 1;
                            } else {
                                damage = 2;
                            }
                            damageEnemy(j, damage);
                            hit = true;
                        }
                    }
                    if (hit) {
                        collisionCount++;
                        bullets[i].flags = 0;
                    }
                }
            }
        }
    }

    /**
     * Circle test in whole pixels: it overlaps when the squared centre distance is below the
     * squared sum of radii. For example, dx 3 and dy 4 give 25, which is under (2 + 4)^2 = 36.
     */
    private static final boolean overlaps(int x, int y, int radius, Actor actor) {
        int dx = x - (actor.x >> 16);
        int dy = y - (actor.y >> 16);
        int distSq = dx * dx + dy * dy;
        int reach = radius + actor.radius;
        if (distSq < reach * reach) {
            return true;
        }
        return false;
    }

    /**
     * Subtracts damage and returns true if the enemy died. A kill counts, scores typeTable[type *
     * 5 + 2] * 25 (4 gives 100), drops the enemy's item, spawns an explosion and leaves the grab
     * list. Boss parts, counted minions and enemies that leave debris are then handled separately.
     */
    private static final boolean damageEnemy(int index, int damage) {
        enemies[index].hp -= damage;
        if (enemies[index].hp <= 0) {
            killCount++;
            int base = enemies[index].type * 5;
            score += Actor.typeTable[base + 2] * 25;
            if (enemies[index].dropItem != 0) {
                Actor drop = spawnActor(pickups, 5, enemies[index].x, enemies[index].y);
                if (drop != null) {
                    drop.setAnimation(enemies[index].dropItem - 1);
                }
            }
            Actor blast = spawnActor(particles, 3, enemies[index].x, enemies[index].y);
            if (blast != null) {
                blast.animDelay += randomMasked(3, 0);
            }
            removeTarget(index);
            // Boss parts (behavior 67) stay in the pool with hp 0 until the last one falls, which
            // destroys the boss.
            if (enemies[index].behavior == 67) {
                bossPartsLeft--;
                enemies[index].hp = 0;
                if (bossPartsLeft == 0) {
                    destroyBoss();
                } else {
                    enemies[index].markDestroyed();
                }
            } else if ((enemies[index].flags & 0x10000) != 0) {
                minionCount--;
                int dropKind = -1;
                switch (worldNumber) {
                    case 0:
                        if (minionCount == 0) {
                            dropKind = 12;
                        }
                        break;
                    case 1:
                        if (minionCount == 15) {
                            dropKind = 12;
                            break;
                        }
                        if (minionCount == 0) {
                            dropKind = 8;
                        }
                        break;
                    case 2:
                        if (minionCount == 30) {
                            dropKind = 12;
                            break;
                        }
                        if (minionCount == 0) {
                            dropKind = 8;
                        }
                        break;
                    default:
                        break;
                }
                if (dropKind != -1) {
                    Actor drop = spawnActor(pickups, 5, enemies[index].x, enemies[index].y);
                    if (drop != null) {
                        drop.setAnimation(dropKind);
                    }
                }
                enemies[index].flags = 0;
            } else {
                // Flag 0x800 leaves a background sprite of type 6 + worldNumber where the enemy
                // died.
                if ((enemies[index].flags & 0x800) != 0) {
                    spawnActor(backgroundSprites, 6 + worldNumber, enemies[index].x, enemies[index].y);
                }
                enemies[index].flags = 0;
            }
            Platform.playSound(2);
            return true;
        }
        return false;
    }

    /**
     * Resets score, lives (3), firing and powers for a new run, and empties the five grab slots.
     * highScore is taken from slot 0 of the stored table.
     */
    private static void resetGameState() {
        score = 0;
        livesLeft = 3;
        firing = false;
        autoFire = false;
        powerFlags = 0;
        grabbedSlots = new int[5];
        for (int i = 0; i < 5; i++) {
            grabbedSlots[i] = -1;
        }
        highScore = getSlotScore(0);
    }

    /**
     * Clears flag 0x400 on every held enemy so it can be grabbed again, and empties the list.
     */
    private static final void releaseTargets() {
        for (int i = 0; i < 5; i++) {
            if (grabbedSlots[i] != -1) {
                enemies[grabbedSlots[i]].flags &= ~0x400;
                grabbedSlots[i] = -1;
            }
        }
        grabbedCount = 0;
    }

    /**
     * Frees the grab slot holding this enemy index, if there is one. Only the first match is
     * freed, which is enough because addTarget never stores an index twice.
     */
    private static final void removeTarget(int index) {
        for (int i = 0; i < 5; i++) {
            if (grabbedSlots[i] == index) {
                grabbedSlots[i] = -1;
                grabbedCount--;
                return;
            }
        }
    }

    /**
     * Stores the enemy in the first free slot and marks it 0x400. A full list leaves the enemy
     * unmarked.
     */
    private static final void addTarget(int index) {
        for (int i = 0; i < 5; i++) {
            if (grabbedSlots[i] == -1) {
                grabbedSlots[i] = index;
                enemies[index].flags |= 0x400;
                grabbedCount++;
                return;
            }
        }
    }

    /**
     * Deals 1 damage per frame to each held enemy, and hitCounter counts the kills. Kills of 0x800
     * enemies whose counter is 0 are taken back out of killCount. When nothing is held, the
     * discharge stops early.
     */
    private static final void damageTargets() {
        for (int i = 0; i < 5; i++) {
            if (grabbedSlots[i] != -1) {
                boolean counts = true;
                if ((enemies[grabbedSlots[i]].flags & 0x800) != 0 && enemies[grabbedSlots[i]].counter == 0) {
                    counts = false;
                }
                if (damageEnemy(grabbedSlots[i], 1)) {
                    hitCounter++;
                    if (!counts) {
                        killCount--;
                    }
                }
            }
        }
        if (grabbedCount == 0) {
            dischargeTimer = 0;
        }
    }

    /**
     * Draws a depth-2 jagged bolt from the player's screen position to each held enemy, using
     * Actor's shared screen fields after each computeScreenPos.
     */
    private static final void drawTargets(Graphics graphics) {
        player.computeScreenPos();
        int originX = Actor.screenX;
        int originY = Actor.screenY;
        for (int i = 0; i < 5; i++) {
            if (grabbedSlots[i] != -1) {
                enemies[grabbedSlots[i]].computeScreenPos();
                drawJaggedLine(graphics, originX, originY, Actor.screenX, Actor.screenY, 2);
            }
        }
    }

    /**
     * Loads script "lev" + world + level, e.g. "lev21", and resets the per-level health and
     * statistics that paintLevelSummary reports.
     */
    private static void loadLevelScript() {
        script = loadBytes("lev" + worldNumber + levelNumber);
        scriptPos = 0;
        // The low 16 bits are zero and runLevelScript adds 65536 per frame, so its check passes on
        // every frame.
        scriptTime = 11534336;
        health = 100;
        maxCombo = 0;
        killCount = 0;
        totalEnemies = 0;
        bulletsUsed = 0;
        collisionCount = 0;
        hitFlashTimer = 0;
        grabbedCount = 0;
        comboTimer = 0;
        effectTimer = 0;
        pendingBonus = false;
    }

    /**
     * Runs script opcodes until a row marker not yet reached or the end opcode. The spawn
     * parameters are locals, so a row's commands must all sit after its marker and run within one
     * frame.
     */
    private static void runLevelScript() {
        int x = 0;
        int y = 0;
        byte actorType = 0;
        int rowY = 0;
        byte loopCount = 1;
        byte loopDelay = 0;
        byte specialSpawn = 0;
        byte specialBehavior = 0;
        scriptTime += 65536;
        if (script != null && (scriptTime & 0xffff) == 0) {
            boolean more = true;
            do {
                byte op = script[scriptPos];
                scriptPos++;
                switch (op) {
                    case 0:
                        // Row marker: wait until the map has scrolled to this row.
                        rowY = script[scriptPos] * 22;
                        // Markers must come in falling row order, because the scroll only
                        // decreases. For example, marker 10 means row 220 and waits until the
                        // scroll drops below 220 pixels. A marker not yet reached is rewound so it
                        // is read again next frame.
                        if (Renderer.scrollY >> 16 >= rowY) {
                            more = false;
                            scriptPos--;
                            break;
                        }
                        scriptPos++;
                        x = 0;
                        y = 0;
                        actorType = 0;
                        loopDelay = 0;
                        loopCount = 1;
                        specialSpawn = 0;
                        specialBehavior = 0;
                        break;
                    case 1:
                        // 16-bit little-endian value with a signed high byte, so 0xF6, 0xFF gives
                        // -10.
                        x = script[scriptPos] & 0xff | script[scriptPos + 1] << 8;
                        scriptPos += 2;
                        break;
                    case 2:
                        y = script[scriptPos] & 0xff | script[scriptPos + 1] << 8;
                        scriptPos += 2;
                        break;
                    case 3: {
                        byte kind = script[scriptPos];
                        scriptPos++;
                        // The spawn position is relative to the marker's row on screen: x pixels
                        // across, y pixels past the row, converted to 16.16. The special spawn
                        // settings apply to one spawn only.
                        startScriptRunner(x << 16, (rowY << 16) - Renderer.scrollY + (y << 16), kind, actorType, loopCount, loopDelay, specialSpawn, specialBehavior);
                        specialSpawn = 0;
                        specialBehavior = 0;
                        break;
                    }
                    case 4:
                        actorType = script[scriptPos];
                        scriptPos++;
                        break;
                    case 5:
                        // The end opcode rewinds onto itself, so every later frame stops at it at
                        // once.
                        scriptPos--;
                        more = false;
                        break;
                    case 6:
                        loopCount = script[scriptPos];
                        scriptPos++;
                        loopDelay = script[scriptPos];
                        scriptPos++;
                        break;
                    case 7:
                        specialSpawn = script[scriptPos];
                        scriptPos++;
                        specialBehavior = script[scriptPos];
                        scriptPos++;
                        break;
                    default:
                        break;
                }
            } while (more);
        }
    }

    private static void clearMessageTimers() {
        for (int i = 0; i < 2; i++) {
            messageTimers[i] = 0;
        }
    }

    /**
     * Puts a one- or two-line message in the first free slot for duration paints. With both slots
     * busy, the message is dropped.
     */
    private static void showMessage(String first, String second, int duration) {
        for (int i = 0; i < 2; i++) {
            if (messageTimers[i] == 0) {
                messageTimers[i] = duration;
                messageLines[i << 1] = first;
                messageLines[(i << 1) + 1] = second;
                break;
            }
        }
    }

    /**
     * Draws the active messages from y 16 down and counts their timers down, so duration is
     * measured in painted frames. It returns whether anything was shown; when a slot expires, the
     * surviving message moves to slot 0 and slot 1 is cleared.
     */
    private static boolean drawMessages(Graphics graphics) {
        boolean shown = false;
        int y = 16;
        boolean expired = false;
        for (int i = 0; i < 2; i++) {
            if (messageTimers[i] != 0) {
                messageTimers[i]--;
                if (messageTimers[i] == 0) {
                    expired = true;
                }
                drawTextCentered(graphics, 0, y, messageLines[i << 1]);
                y += getLineHeight(0);
                if (messageLines[(i << 1) + 1].length() != 0) {
                    drawTextCentered(graphics, 0, y, messageLines[(i << 1) + 1]);
                    y += getLineHeight(0);
                }
                shown = true;
            }
        }
        if (expired) {
            for (int i = 0; i < 2; i++) {
                if (messageTimers[i] == 0) {
                    for (int j = i; j < 2; j++) {
                        messageTimers[i] = messageTimers[j];
                        messageLines[i << 1] = messageLines[j << 1];
                        messageLines[(i << 1) + 1] = messageLines[(j << 1) + 1];
                    }
                    messageTimers[1] = 0;
                }
            }
        }
        return shown;
    }

    /**
     * Spawns the boss at (110, -60) pixels with three parts: two 25 pixels to either side and one
     * 14 pixels below. Each part has 75 + 50 * worldNumber hp, so world 2 gives 175 each and
     * bossMaxHp 525. Eight counted minions (behavior 68) start with phases 0, 32 ... 224.
     */
    private static void spawnBoss() {
        int variant = 0;
        showMessage(getString(99), getString(100), 20);
        int bossX = 110;
        int bossY = -60;
        boss = spawnActor(enemies, 22 + variant, bossX << 16, bossY << 16);
        if (boss != null) {
            bossParts = new Actor[3];
            bossPartsLeft = 3;
            bossCharge = 0;
            minionCount = 0;
            int partOffsetX = 25;
            int partOffsetY = -4;
            if (variant == 1) {
                partOffsetX = 27;
            } else if (variant == 2) {
                partOffsetX = 29;
                partOffsetY = -4;
            }
            bossParts[0] = spawnActor(enemies, 27, bossX - partOffsetX << 16, bossY + partOffsetY << 16);
            bossParts[1] = spawnActor(enemies, 27, bossX + partOffsetX << 16, bossY + partOffsetY << 16);
            bossParts[2] = spawnActor(enemies, 27, bossX - 1 << 16, bossY + 14 << 16);
            if (variant == 0) {
                int partHp = 75 + worldNumber * 50;
                bossParts[0].hp = (short) partHp;
                bossParts[1].hp = (short) partHp;
                bossParts[2].hp = (short) partHp;
                ScriptRunner.activeScript = null;
                for (int i = 0; i < 8; i++) {
                    Actor minion = spawnActor(enemies, 12, bossX - 40 << 16, bossY << 16);
                    if (minion != null) {
                        minion.behavior = 68;
                        minion.phase = (short) (i * 32);
                        minion.flags &= ~0x40;
                        minion.flags |= 0x10000;
                        minionCount++;
                        totalEnemies++;
                    }
                }
            } else if (variant == 1) {
                minionCount = 30;
            } else if (variant == 2) {
                minionCount = 60;
            }
            bossMaxHp = bossParts[0].hp + bossParts[1].hp + bossParts[2].hp;
        }
    }

    /**
     * Removes the parts, bursts 7 explosions around the boss, and sets state 99. Flags 0x7000 make
     * the boss ignore contact (0x1000), grabs (0x2000) and bullets (0x4000). Outside world 2,
     * pickup kind 0 is dropped.
     */
    private static void destroyBoss() {
        for (int i = 0; i < bossParts.length; i++) {
            bossParts[i].flags = 0;
        }
        for (int i = 0; i < 7; i++) {
            spawnBossExplosion();
        }
        boss.state = 99;
        boss.phase = 40;
        boss.flags |= 0x7000;
        if (worldNumber != 2) {
            spawnPickup(0);
        }
    }

    /**
     * Spawns one explosion within -16..15 pixels of the boss, with up to 3 frames of extra delay.
     */
    public static void spawnBossExplosion() {
        Actor blast = spawnActor(particles, 3, boss.x + (randomMasked(31, -16) << 16), boss.y + (randomMasked(31, -16) << 16));
        if (blast != null) {
            blast.animDelay += randomMasked(3, 0);
        }
    }

    /**
     * Draws the boss bar 88 pixels wide at y 10, filled in proportion to the hp of parts whose
     * type is still 27. For example, 300 of 675 hp fills 85 * 300 / 675 = 37 pixels. At least 1
     * pixel stays while any hp remains.
     */
    public static void drawBossHealth(Graphics graphics) {
        Platform.resetClip(graphics);
        int top = 10;
        int left = 20;
        int width = 128 - left - left;
        graphics.setColor(115, 115, 115);
        graphics.drawRect(left, top, width, 5);
        graphics.setColor(0);
        graphics.fillRect(left + 1, top + 1, width - 1, 4);
        int hpLeft = 0;
        for (int i = 0; i < 3; i++) {
            if (bossParts[i].type == 27) {
                hpLeft += bossParts[i].hp;
            }
        }
        int barWidth = (width - 3) * hpLeft / bossMaxHp;
        if (barWidth == 0 && hpLeft != 0) {
            barWidth = 1;
        }
        graphics.setColor(204, 71, 14);
        graphics.fillRect(left + 2, top + 2, barWidth, 2);
    }

    private static void drawBossLayer(boolean background, Graphics graphics) {
    }

    private static void updateBossStage() {
    }

    /**
     * Does nothing unless paused. Inside a level that is not yet complete, it opens the pause menu
     * so play does not continue at once.
     */
    public static void resume() {
        if (paintEnabled) {
            return;
        }
        paintEnabled = true;
        Platform.resetKeys();
        if (loopState == 1 && pendingAction != 3) {
            openPauseMenu();
        }
    }

    /**
     * Stops sound only if painting was still enabled, so a repeated pause does no more.
     */
    public static void pause() {
        if (paintEnabled) {
            Platform.stopAllSounds();
        }
        paintEnabled = false;
    }

    /**
     * Reads index file "/" + prefix + "hd": the entry count and part size, then a name, size, part
     * number and offset for each entry. If the file is missing or unreadable, the index is left
     * empty, and every later load fails with null.
     */
    public static void loadResourceIndex(String prefix) {
        try {
            InputStream stream = prefix.getClass().getResourceAsStream("/" + prefix + "hd");
            if (stream != null) {
                resourcePrefix = prefix;
                resourceCount = readNumber(stream);
                partSize = readNumber(stream);
                resourceNames = new String[resourceCount];
                resourceSizes = new int[resourceCount];
                resourceParts = new byte[resourceCount];
                resourceOffsets = new int[resourceCount];
                for (int i = 0; i < resourceCount; i++) {
                    resourceNames[i] = readLine(stream);
                    resourceSizes[i] = readNumber(stream);
                    resourceParts[i] = (byte) readNumber(stream);
                    resourceOffsets[i] = readNumber(stream);
                }
                stream.close();
            }
            System.gc();
        } catch (Exception exception) {
        }
    }

    // Reads a decimal number terminated by CR LF.
    private static int readNumber(InputStream stream) throws Exception {
        // For example, bytes '4', '2', CR, LF give 42. The byte after CR is read and discarded.
        int value = 0;
        int read;
        do {
            read = stream.read();
            if (read != 13) {
                value = value * 10 + read - 48;
            }
        } while (read != 13);
        stream.read();
        return value;
    }

    /**
     * Reads characters up to CR, then drops the following byte, matching readNumber's line ending.
     */
    public static String readLine(InputStream stream) throws Exception {
        String line = "";
        int read;
        do {
            read = stream.read();
            if (read != 13) {
                line = line + (char) read;
            }
        } while (read != 13);
        stream.read();
        return line;
    }

    /**
     * Linear search by exact name. Returns -1 when the name is unknown.
     */
    public static int findResource(String name) {
        for (int i = 0; i < resourceCount; i++) {
            if (resourceNames[i] != null && name.equals(resourceNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads a whole resource into a new array sized from the index. When a read returns nothing,
     * it continues in the next part file ("/res" + part). Returns null for an unknown name, a
     * failed allocation, or a missing part.
     */
    public static byte[] loadBytes(String name) {
        try {
            openResource(name);
            byte[] data;
            try {
                data = new byte[resourceSizes[currentResource]];
            } catch (Throwable throwable) {
                return null;
            }
            if (data == null) {
                return null;
            }
            int remaining = data.length;
            int offset = 0;
            // Uses bulk reads rather than readByte, so a part's end shows up as a short or empty
            // read instead of through partSize.
            while (remaining != 0) {
                int read = resourceStream.read(data, offset, remaining);
                if (read != -1 && read != 0) {
                    remaining -= read;
                    streamPosition += read;
                    offset += read;
                    continue;
                }
                // Continue with the next part file of the resource pack.
                closeResource();
                currentPart++;
                resourceStream = resourceNames.getClass().getResourceAsStream("/" + resourcePrefix + currentPart);
                if (resourceStream == null) {
                    return null;
                }
                streamPosition = 0;
            }
            closeResource();
            System.gc();
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads size / 2 little-endian shorts through readByte, so the data may span part files.
     */
    public static short[] loadShorts(String name) {
        try {
            openResource(name);
            short[] values = new short[resourceSizes[currentResource] >> 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = readShort();
            }
            closeResource();
            return values;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads size / 2 little-endian chars, e.g. the character table for strings.
     */
    public static char[] loadChars(String name) {
        try {
            openResource(name);
            char[] values = new char[resourceSizes[currentResource] >> 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = readChar();
            }
            closeResource();
            return values;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Opens the entry's part file and skips its offset one byte at a time, leaving streamPosition
     * at that offset. An unknown name throws, and the load methods turn that into null.
     */
    public static void openResource(String name) throws Exception {
        currentResource = findResource(name);
        if (currentResource == -1) {
            throw new Exception("File Not Found");
        }
        currentPart = resourceParts[currentResource];
        resourceStream = name.getClass().getResourceAsStream("/" + resourcePrefix + currentPart);
        if (resourceStream != null) {
            for (int i = 0; i < resourceOffsets[currentResource]; i++) {
                resourceStream.read();
            }
            streamPosition = resourceOffsets[currentResource];
        }
    }

    /**
     * Returns the next byte, moving to the next part file when the position reaches partSize. For
     * example, with partSize 1000 and a resource at offset 998, the third byte comes from position
     * 0 of the next part.
     */
    public static byte readByte() throws Exception {
        if (streamPosition != partSize) {
            streamPosition++;
            return (byte) resourceStream.read();
        }
        closeResource();
        try {
            currentPart++;
            resourceStream = resourceNames.getClass().getResourceAsStream("/" + resourcePrefix + currentPart);
            streamPosition = 0;
        } catch (Exception exception) {
        }
        return readByte();
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. Java evaluates the left readByte first, so the
     * low byte is read first.
     */
    public static short readShort() throws Exception {
        return (short) (readByte() & 0xff | readByte() << 8 & 0xff00);
    }

    public static char readChar() throws Exception {
        return (char) (readByte() & 0xff | readByte() << 8 & 0xff00);
    }

    /**
     * Closes and forgets the open stream, so a repeated call does nothing.
     */
    public static void closeResource() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
    }

    /**
     * Loads the string bytes and the character table "<name>chr". textCount comes from the first
     * two bytes, little-endian, and is the highest valid id.
     */
    public static boolean loadText(String name) {
        textReady = false;
        textData = loadBytes(name);
        textChars = loadChars(name + "chr");
        textCount = (textData[0] & 0xff) + ((textData[1] & 0xff) << 8);
        return true;
    }

    /**
     * Returns string id built from its byte range. Id 3, for example, takes its start from bytes
     * 6-7 and the next string's start from bytes 8-9, and the difference is its length. Id 0 or
     * any id beyond textCount gives an empty string.
     */
    public static String getString(int id) {
        if (id <= textCount && id != 0) {
            int index = id + id;
            int start = textData[index] & 0xff | (textData[index + 1] & 0xff) << 8;
            int length = (textData[index + 2] & 0xff | (textData[index + 3] & 0xff) << 8) - start;
            StringBuffer buffer = new StringBuffer(length);
            for (; length != 0; length--) {
                try {
                    buffer.append(textChars[textData[start] & 0xff]);
                } catch (Exception exception) {
                }
                start++;
            }
            return buffer.toString();
        }
        return "";
    }

    /**
     * Splits string id at newline characters into a Vector, keeping a final line even if it is
     * empty. The capacity is estimated from raw bytes equal to 10. Id 0 or any id beyond textCount
     * gives null.
     */
    public static Vector getLines(int id) {
        if (id <= textCount && id != 0) {
            int index = id + id;
            int start = textData[index] & 0xff | (textData[index + 1] & 0xff) << 8;
            int end = textData[index + 2] & 0xff | (textData[index + 3] & 0xff) << 8;
            int lineCount = 1;
            int pos = start;
            for (int remaining = end - start; remaining != 0; remaining--) {
                if ((textData[pos] & 0xff) == 10) {
                    lineCount++;
                }
                pos++;
            }
            Vector vector = new Vector(lineCount);
            StringBuffer buffer = new StringBuffer();
            for (int remaining = end - start; remaining != 0; remaining--) {
                try {
                    char c = textChars[textData[start] & 0xff];
                    if (c == '\n') {
                        vector.addElement(buffer.toString());
                        buffer = new StringBuffer();
                    } else {
                        buffer.append(c);
                    }
                } catch (Exception exception) {
                }
                start++;
            }
            vector.addElement(buffer.toString());
            return vector;
        }
        return null;
    }

    /**
     * Builds a direct lookup from character code to frame index over minChar..maxChar, with -1
     * where there is no glyph. Codes are narrowed to signed bytes here and in drawGlyphs, so
     * characters above 127 get negative codes and minChar may be negative. Both narrowings must
     * stay the same.
     */
    public static boolean defineFont(int font, int image, int frameWidth, int height, int advance, String chars) {
        glyphImages[font] = (byte) image;
        glyphHeights[font] = (byte) height;
        glyphWidths[font] = (byte) advance;
        int minChar = 9999;
        byte maxChar = 0;
        for (int i = 0; i < chars.length(); i++) {
            byte c = (byte) chars.charAt(i);
            if (c > maxChar) {
                maxChar = c;
            }
            if (c < minChar) {
                minChar = c;
            }
        }
        glyphFirstChar[font] = (byte) minChar;
        glyphMaps[font] = new short[maxChar - minChar + 1];
        for (int i = 0; i < glyphMaps[font].length; i++) {
            glyphMaps[font][i] = -1;
        }
        for (short i = 0; i < chars.length(); i++) {
            byte c = (byte) chars.charAt(i);
            glyphMaps[font][c - minChar] = i;
        }
        // The space character has no glyph.
        if (minChar <= 32) {
            glyphMaps[font][32 - minChar] = -1;
        }
        return true;
    }

    /**
     * Makes font to share the tables of font from, including the same glyph map array.
     */
    public static void copyGlyphSet(int from, int to) {
        glyphMaps[to] = glyphMaps[from];
        glyphWidths[to] = glyphWidths[from];
        glyphHeights[to] = glyphHeights[from];
        glyphFirstChar[to] = glyphFirstChar[from];
        glyphImages[to] = glyphImages[from];
    }

    /**
     * Draws each character's frame and advances by the fixed width even for unmapped characters,
     * returning the x after the text. For example, "AB" at x 10 with advance 6 returns 22.
     */
    public static int drawGlyphs(Graphics graphics, int font, int x, int y, String text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int glyph = (byte) text.charAt(i) - glyphFirstChar[font];
            if (glyph >= 0 && glyph < glyphMaps[font].length && glyphMaps[font][glyph] != -1) {
                Renderer.drawSpriteFrame(graphics, glyphImages[font], x, y, glyphMaps[font][glyph], false);
            }
            x += glyphWidths[font];
        }
        return x;
    }

    /**
     * Centers on the 128-pixel width: 5 characters of 6 pixels start at (128 - 30) >> 1 = 49.
     */
    public static int drawTextCentered(Graphics graphics, int font, int y, String text) {
        return drawGlyphs(graphics, font, 128 - measureText(font, text) >> 1, y, text);
    }

    /**
     * Draws the text one line per newline, each centered and lineStep below the previous one,
     * skipping lines off screen. Returns the y after the last line so callers can stack further
     * text.
     */
    public static int drawWrappedText(Graphics graphics, int font, int y, int lineStep, String text) {
        int length = text.length();
        int end;
        for (int start = 0; start < length - 1; start = end + 1) {
            for (end = start; end < length && text.charAt(end) != '\n'; end++) {
            }
            if (y > -glyphHeights[font] && y < 128) {
                drawTextCentered(graphics, font, y, text.substring(start, end));
            }
            y += lineStep;
        }
        return y;
    }

    /**
     * Right-aligns the text so its advance ends at right.
     */
    public static int drawTextRight(Graphics graphics, int font, int right, int y, String text) {
        return drawGlyphs(graphics, font, right - measureText(font, text), y, text);
    }

    /**
     * Fonts are fixed width, so the width is characters times advance: "SCORE" in font 0 is 30
     * pixels.
     */
    public static int measureText(int font, String text) {
        return text.length() * glyphWidths[font];
    }

    public static int getLineHeight(int font) {
        return glyphHeights[font];
    }

    public static int getCharWidth(int font) {
        return glyphWidths[font];
    }

    /**
     * Returns record recordId from store "d" without creating the store. Returns null when the
     * store or the record cannot be read.
     */
    public static byte[] readRecord(int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("d", false);
            byte[] record = store.getRecord(recordId);
            store.closeRecordStore();
            return record;
        } catch (RecordStoreException exception) {
            closeStore(store);
            return null;
        }
    }

    /**
     * Closes a store that a failed read or write left open, so that writeRecord can still delete
     * it.
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (RecordStoreException exception) {
        }
    }

    public static boolean writeRecord(int recordId, byte[] data) {
        // With recordId 1, any existing record fails the layout check. Each save therefore deletes
        // store "d", reopens it empty, and adds the data as record 1 on the next pass, since a new
        // store numbers its records from 1. It returns false only when the record store throws.
        int attempts = 3;
        while (attempts != 0) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("d", true);
                // An unexpected record layout is dropped and the store recreated.
                if (store.getNumRecords() != 0 && store.getNumRecords() != recordId - 1) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("d");
                    attempts--;
                    continue;
                }
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
                attempts = 0;
            } catch (RecordStoreException exception) {
                closeStore(store);
                return false;
            }
        }
        return true;
    }
}
