import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field is static, so all instances of this canvas share one game state, and a second
 * instance gets no separate values. Being Runnable, it can be passed to a Thread, which then calls
 * its run method.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Static fields without an initializer start as zero, false or null. Reference and array
     * fields stay null until assigned, and any use through them before that throws
     * NullPointerException.
     */
    private static int textCount = 0;
    private static short[][] textGlyphs;
    private static int textPage;
    private static int pauseTimer;
    static int gameMode = 0;
    /**
     * final fixes only the array reference; its elements can still be overwritten at any time. The
     * same holds for gracSpawnIds, bonusTable, dropTable and accelRates.
     */
    static final int[] racSpawnIds = new int[]{1, 3, 5, 7, 9, 11};
    static final int[] gracSpawnIds = new int[]{2, 4, 6, 8, 10, 12};
    private static int boostTimer = 0;
    private static int cameraY2 = 0;
    private static int lastHero = 0;
    static int playerHero = 0;
    /**
     * This copies lastHero once, at class load, so it starts at 0. Later changes to lastHero
     * do not carry over.
     */
    private static int gracIndex = lastHero;
    private static int skinIndex = 0;
    private static int[][] bestDepths = {new int[0], {0, 0}, new int[0], new int[0], new int[0], {0, 0}};
    private static SpriteSheet cd0Sheet;
    private static SpriteSheet uiSheet;
    private static SpriteSheet loadingBarSheet;
    private static SpriteSheet hudSheet;
    private static SpriteSheet bitmapFont;
    private static Actor cd0Sprite;
    private static Actor menuSprite;
    private static Actor loadingBar;
    private static Actor dialogBox;
    private static Actor boostOverlay;
    private static SpriteSheet effectSheet;
    static Actor statusEffect;
    private static Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The arrays below are sized from racerCount when the class loads, so changing racerCount
     * afterwards does not resize them. The actors array uses a literal 5 and does not follow
     * racerCount at all.
     */
    static int racerCount = 5;
    static Actor propSprite;
    private static Actor endSprite;
    static Actor[] actionEffects = new Actor[5];
    private static Actor hudPortrait;
    private static SpriteSheet hdpSheet;
    private static Actor banner;
    private static SpriteSheet hdp2Sheet;
    static Actor playerActionEffect;
    static Actor fgFrame;
    static Actor[] rivalMarkers;
    private static Actor flashEffect;
    private static Actor slotHint;
    private static Actor burstEffect;
    private static Actor bulletSprite;
    private static SpriteSheet reSheet;
    private static Actor[] knockoutAnims = new Actor[racerCount];
    private static Actor itemIcon;
    private static Actor selector;
    private static Actor popup;
    private static SpriteSheet propSheet;
    private static SpriteSheet pinSheet;
    static Actor playerHitEffect;
    static Actor playerSpark;
    static Actor bannerSprite;
    static Actor downEntity;
    static Actor[] targetEffects = new Actor[racerCount];
    static Actor[] effectSprites = new Actor[racerCount];
    private static SpriteSheet efaSheet;
    private static Actor backdropSprite;
    private static Actor menuCursor;
    private static SpriteSheet flashSheet;
    private static Actor logoSprite;
    private static SpriteSheet loaderSheet;
    private static SpriteSheet glowSheet;
    static Actor heroEffect;
    private static SpriteSheet[] portraitSheets;
    private static Actor[] portraits;
    static boolean[] itemShown = new boolean[]{false, false, false, false};
    static int[] itemSlots = new int[]{0, 0, 0, 0};
    static boolean itemBarFull = false;
    private static int lastKey = -1;
    private static int[] heroHealth = {300, 250, 250, 450, 550, 650, 900, 100, 100, 100, 100, 100, 100};
    private static int[][] racerHealth = {{350, 0, 280, 0, 280}, {500, 0, 350, 0, 350}, {550, 0, 350, 0, 350}, {650, 0, 450, 0, 450}, {700, 0, 500, 0, 500}, {900, 0, 550, 0, 550}};
    private static int[] upgradeLevels = {0, 0, 0, 0, 0, 0, 0};
    /**
     * This starts with the same values as baseStats but is a separate array, so writes here
     * leave baseStats unchanged.
     */
    static int[][] heroStats = {{3, 4, 4, 2, 4}, {5, 2, 4, 3, 2}, {3, 3, 4, 3, 2}, {4, 8, 6, 6, 4}, {6, 4, 8, 4, 6}, {6, 6, 8, 6, 6}, {8, 8, 8, 8, 8}};
    private static int[][] baseStats = {{3, 4, 4, 2, 4}, {5, 2, 4, 3, 2}, {3, 3, 4, 3, 2}, {4, 8, 6, 6, 4}, {6, 4, 8, 4, 6}, {6, 6, 8, 6, 6}, {8, 8, 8, 8, 8}};
    private static int[][] costTable = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {100, 0, 0}, {1000, 0, 0}, {3000, 0, 0}, {10000, 0, 0}};
    private static int[] upgradeCosts = {100, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000};
    /**
     * final fixes only the reference; elements can still be written. speedBonus keeps a
     * separate array with the same starting values.
     */
    static final int[] bonusTable = new int[]{0, 5, 10, 15, 20, 20, 20, 20, 20, 20, 20};
    private static int[] speedBonus = new int[]{0, 5, 10, 15, 20, 20, 20, 20, 20, 20, 20};
    /**
     * For a final two-dimensional table, only the outer reference is fixed. Both a whole row and
     * any element within a row can still be replaced, and this applies to leaderItemRemaps and
     * difficultyTable too.
     *
     * Rows are not all the same length: most hold 14 values, row 6 holds 18 and row 7 holds 12.
     * Every row has an even count.
     */
    static final int[][] itemRemaps = {{3, 10, 0, 10, 9, 10, 4, 10, 5, 7, 6, 1, 8, 7}, {10, 3, 0, 7, 9, 3, 4, 5, 1, 5, 6, 7, 8, 7}, {10, 7, 1, 3, 9, 3, 4, 0, 5, 0, 6, 0, 8, 7}, {10, 8, 0, 8, 7, 9, 1, 8, 5, 6, 4, 6, 3, 9}, {4, 10, 1, 9, 7, 9, 8, 10, 6, 10, 5, 10, 3, 9}, {0, 4, 1, 4, 9, 4, 8, 7, 6, 7, 10, 7, 3, 5}, {0, 9, 1, 9, 7, 9, 8, 9, 6, 9, 10, 9, 3, 9, 5, 9, 4, 9}, {7, 3, 6, 10, 8, 10, 9, 10, 0, 3, 4, 0}};
    /**
     * This table has seven rows against eight in itemRemaps, so row index 7, which is valid there,
     * is out of range here. Row lengths also differ between the two tables.
     */
    static final int[][] leaderItemRemaps = {{3, 10, 4, 10, 9, 1, 7, 1, 8, 1, 6, 1, 5, 0}, {10, 3, 4, 3, 9, 3, 7, 5, 8, 5, 6, 5, 1, 0}, {10, 3, 1, 3, 9, 3, 4, 0, 5, 0, 6, 0, 8, 0, 7, 0}, {10, 8, 7, 8, 4, 8, 1, 8, 5, 6, 9, 0, 3, 0}, {4, 0, 3, 0, 7, 0, 1, 0, 9, 0, 8, 10, 6, 10, 5, 10}, {7, 4, 1, 4, 9, 4, 8, 5, 6, 5, 10, 5, 3, 0}, {0, 9, 1, 9, 7, 9, 8, 9, 6, 9, 10, 9, 3, 9, 5, 9, 4, 9}};
    /**
     * Rows 6 to 8 hold three real entries padded with -1. stageRacIds uses the same shape, so the
     * two tables must keep matching row counts and padding.
     */
    static int[][] stageRacers = new int[][]{{7, 0, 11, 2, 11}, {10, 2, 11, 3, 11}, {11, 6, 11, 7, 11}, {10, 0, 11, 6, 11}, {9, 1, 11, 0, 11}, {10, 1, 11, 2, 11}, {1, 4, 0, -1, -1}, {0, 5, 2, -1, -1}, {1, 3, 2, -1, -1}};
    private static int[][] stageRacIds = new int[][]{{0, 1, 2, 1, 2}, {0, 1, 2, 2, 2}, {1, 3, 2, 3, 2}, {0, 2, 2, 0, 2}, {0, 2, 2, 2, 2}, {0, 3, 2, 3, 2}, {4, 3, 4, -1, -1}, {4, 3, 4, -1, -1}, {4, 3, 4, -1, -1}};
    static final int[][] difficultyTable = new int[][]{{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35}, {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
    static int itemCursor = -1;
    static int itemSlotCount = 0;
    static int boostMeter = 0;
    private static int bonusValue = -1;
    static int baseCount = 0;
    private static int gracSkin = 0;
    private static int coinValue = 0;
    static int damageDealt = 0;
    static int cycleCounter = 0;
    private static Image[] stagePreviews;
    private static Image backdrop;
    private static SpriteSheet selectSheet;
    private static Actor selectFrame;
    private static Actor selpSideSprite;
    private static Actor confirmSprite;
    private static boolean forceAdvance = false;
    static Actor[] obstacles = new Actor[32];
    static int cameraAngle;
    static int prevCameraAngle;
    private static SpriteSheet panelLayer;
    private static Actor panelSprite;
    private static byte[] audioBuffer = new byte[4];
    private static int[] topSpeeds = new int[]{1024, 2560, 3072, 3584, 4096};
    static int boostTopSpeed;
    /**
     * The assignment inside this initializer also sets speed to topSpeeds[0], so speed becomes
     * 1024 and normalTopSpeed 1024 / 4 = 256. It only works because topSpeeds is declared above;
     * moving this line higher would read a null array during class initialization.
     */
    private static int normalTopSpeed = (boostTopSpeed = topSpeeds[0]) / 4;
    private static int[] stateColors = new int[56];
    static int boostRefill = 0;
    static int animFrame = 0;
    static int flashLevel = 0;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static long elapsedTime = 0L;
    static String statusText;
    static Graphics graphics = null;
    private static long frameStart;
    /**
     * Java bytes are signed, so a stored value from 128 to 255 reads back as negative. Reading it
     * as 0 to 255 needs a mask with 0xFF, and this holds for every byte array here.
     */
    static byte[] keyStates;
    private static byte[] inputBuffer;
    private static boolean hidden = false;
    private static long nowMillis;
    private static boolean loadedFlag = false;
    private static long[] frameTimes = new long[56];
    static int frameCounter = 0;
    private static int frameMillis = 0;
    private static long startTime = System.currentTimeMillis();
    private static long totalMillis = 0L;
    private static boolean dirty = false;
    private static SpriteSheet racSheet;
    private static SpriteSheet gracSheet;
    static SpriteSheet actorSheet;
    private static SpriteSheet enemySheet;
    private static SpriteSheet gracLayer;
    static Actor playerSprite;
    static Actor playerOverlay;
    private static int currentMidi = 0;
    private static int currentLoops = -1;
    static int screenState;
    private static int previousState;
    private static int nextState;
    /**
     * A byte field holds -128 to 127. Arithmetic on it is done in int, and casting the result back
     * to byte wraps silently, so 127 + 1 stored back becomes -128. laneCount, advancedMode, bitsA
     * and ownedHeroes share this limit.
     */
    private static byte stateStep;
    private static boolean stateChanged;
    private static boolean resumed;
    private static boolean needsReset;
    private static boolean needsInit;
    static int frameDelta;
    private static String infoText = null;
    private static Image backImage;
    private static Image backgroundImage;
    private static int[] promptCursors;
    private static boolean initDone;
    private static boolean[] menuChanged;
    private static int raceResult = -1;
    static boolean raceOver;
    static int[] raceStats;
    private static boolean fastMode;
    private static int soundSetting = 1;
    private static int coins;
    private static byte[] buffer;
    static int raceGold;
    static int topSpeed;
    private static int packetIndex;
    private static long idleTime;
    static int tickValue;
    private static int targetTopSpeed;
    private static int currentTopSpeed;
    private static int bannerTimer;
    private static boolean drawBorder;
    private static Image borderImage;
    private static boolean blinkFlag;
    private static int[] scratchPixels;
    private static byte[][] spriteBounds;
    private static Image[][] frameImages3;
    private static int cooldown;
    private static int fireTimer;
    private static int bonusCountdown;
    static int fadeTimer;
    private static int shakeCooldown;
    private static int slowMotionTimer;
    static boolean slowMotion;
    static int loadStep;
    private static int waitFrames;
    static int focalLength;
    private static int cameraHeight;
    private static int cameraPull;
    private static int cameraPhase;
    private static int cameraPitch;
    private static int cameraColumn;
    private static int cameraSubPos;
    private static int cameraLateral;
    private static int columnHeight;
    private static int smoothY;
    static int curveTotal;
    static int cameraEaseTimer;
    static int slopeTotal;
    static int horizonLine;
    static int[] configValues = new int[28];
    private static int[] pixelBuffer;
    private static Image[] stripSources;
    private static Image skyImage;
    private static Image skylineImage;
    private static int skyScroll;
    private static int deathCount;
    private static int skylineScroll;
    private static Image[][] roadStrips;
    static byte laneCount;
    private static short[] stripLaneWidths;
    static int laneWidth;
    private static int spanCount;
    static int laneMask;
    static int[] columnCurves;
    static int[] columnSlopes;
    static byte[] typeTable;
    private static int tileCount;
    private static int trackCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeSpans;
    private static int[] borderWidths;
    private static int[][] borderColors;
    private static byte[] borderSides;
    private static short[][] shapeTable;
    private static short[][] outlineTable;
    /**
     * The road arrays hold shorts, so each entry is limited to -32768 to 32767. Storing a larger
     * int needs a cast that keeps only the low 16 bits, so 40000 is stored as -25536.
     */
    static short[] leftSpawnIds;
    static short[] leftSpawnOffsets;
    static short[] rightSpawnIds;
    static short[] rightSpawnOffsets;
    static short[] eventPositions;
    static short[] columnEvents;
    /**
     * These start at -2, unlike the index fields that use -1 for none.
     */
    private static int[] bonusIds = {-2, -2, -2, -2, -2, -2, -2};
    private static int[] sideObjectIds = {-2, -2};
    private static byte[] columnFlags;
    private static short[] columnShapes;
    private static short[] columnWalls;
    private static int[] rowColumns;
    static int[] rowWorldX;
    static int[] rowDepths;
    static int[] rowWorldY;
    static int[] rowStepX;
    static int[] rowStepDepth;
    static int[] rowStepY;
    private static int[] rowScales;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] layerIds;
    private static short[] drawCount;
    private static Actor[][] drawables;
    private static short[] enemyCounts;
    private static Actor[][] enemySprites;
    private static int roadTopY;
    private static int[] rowScreenX;
    private static int[] rowScreenY;
    private static int[] rowWidths;
    private static int[] wallColors;
    private static short[] wallWidths;
    private static short[] wallHeights;
    private static int[] cameraHeights;
    private static int[] focalLengths;
    private static int[] spawnDelays;
    private static Actor guardSprite;
    private static Actor menuIcon;
    static Actor[] actors = new Actor[racerCount];
    static int[] targetDistances = new int[racerCount];
    static int[] sortedDistances = new int[racerCount];
    static int playerRank;
    private static int introTimer;
    private static int introPhase;
    static boolean finished;
    static int lapCount;
    private static int[][] speedLines = new int[5][2];
    private static int speedLineSkew = 0;
    private static boolean loaded;
    private static Image titleImage;
    private static int[][] spritePixels;
    private static byte[] collisionData;
    private static short[] mixShorts = new short[64];
    private static short graphicGroupCount;
    private static byte[] mixBytesB;
    private static byte[] mixBytesC;
    private static short[] mixShortsB;
    private static byte[] graphicCounts;
    private static short[] graphicOffsets;
    private static short[] graphicBase;
    private static SpriteSheet conversionSheet;
    private static boolean recordBusy = false;
    /**
     * Sixteen ascending values, so knockoutTimer must stay within 0 to 15.
     */
    static final int[] dropTable = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    static int knockoutTimer = 0;
    static int enemiesLeft = 0;
    /**
     * Six rows, one per entry of the six-entry per-level arrays below. Each row rises from 0.
     */
    private static int[][] kartSpeeds = new int[][]{{0, 40, 100, 170}, {0, 46, 100, 180}, {0, 50, 82, 200}, {0, 55, 95, 210}, {0, 60, 100, 230},
            {0, 65, 115, 240}};
    private static int[] brakeRates = new int[]{30, 30, 40, 40, 50, 50};
    static final int[] accelRates = new int[]{80, 190, 128, 128, 160, 180};
    private static int[] steerDivisors = new int[]{300, 500, 500, 500, 500, 500};
    private static int[] steerDecayDivisors = new int[]{550, 850, 750, 750, 750, 750};
    private static int[] steerInputs = new int[]{2000, 2000, 2000, 2000, 2000, 2000};
    private static int[] paletteTableD = new int[]{86, 86, 86, 86, 86, 86};
    private static int[] paletteTableE = new int[]{75, 75, 75, 75, 75, 75};
    private static int[] damageBonus = new int[]{102, 102, 102, 102, 102, 102};
    private static int[] armorBonus = new int[]{178, 178, 178, 178, 178, 178};
    private static int[] dodgeBonus = new int[]{226, 226, 226, 226, 226, 226};
    private static int[] kartDepths = new int[]{350, 350, 350, 350, 350, 350};
    private static int[] colorPalette = new int[21];
    private static int[] skylineChunks = new int[]{0, 1, 2, 3, 4, 5, 1, 1, 2, 0, 4, 1, 1, 0, 1, 0, 0, 0};
    private static int[] skyChunks = new int[]{0, 1, 2, 3, 4, 5, 1, 0, 1, 2, 4, 5, 1, 3, 1, 0, 0, 0};
    private static int[] stripChunks = new int[]{0, 1, 2, 3, 4, 5, 1, 1, 2, 3, 4, 5, 0, 2, 3, 0, 0, 0};
    private static int shakeLength = 0;
    private static int shakeTimer = 0;
    private static int shakeX;
    private static int shakeY;
    private static int shakeSign;
    private static int shakeStrength;
    private static int viewX;
    private static int viewY;
    static int fadeFrames = 0;
    private static int animFrame2 = 0;
    static int menuCount = 0;
    /**
     * Fifteen entries. Entries 8 and 10 hold the same string, so a name does not map back to a
     * single index.
     */
    private static String[] classLabels = new String[]{"\u914b\u957f", "\u6cd5\u5e08", "\u77ee\u4eba", "\u9a91\u58eb", "\u6e38\u4fa0",
            "\u9b54\u5973", "\u971c\u53f9", "\u5deb\u5996", "\u708e\u9b54", "\u5929\u4f7f", "\u708e\u9b54",
            "\u5730\u7cbe", "\u53f8\u9a6c\u61ff", "\u5f90\u6643", "\u534e\u96c4"};
    /**
     * Eleven entries. Several are empty and several repeat the same string.
     */
    private static String[] actionNames = new String[]{"\u5730\u96f7", "", "", "\u6280\u80fd", "", "\u6280\u80fd", "", "\u6280\u80fd", "",
            "\u6280\u80fd", "\u6280\u80fd"};
    private static int[] messageTimers = new int[]{0, 0, 0, 0, 0};
    static int attackerIndex = 0;
    static int messageTarget = 0;
    static int messageAction = -1;
    static int messageKind = 0;
    private static String[] messageTexts = new String[]{"", "", "", "", ""};
    private static int[] skyColors = new int[]{16700228, 4237536, 3121606, 11594218, 429535, 4930420};
    private static int[] mapStartPoints = new int[]{52, 58, 75, 57, 74, 58, 42, 57, 55, 55, 65, 59};
    private static int[] streakPoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
    /**
     * Every value in these groups lies between 0 and 8.
     */
    private static int[][] streakPatterns = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    static byte[] menuCursors = new byte[24];
    private static boolean gameInitialized = false;
    private static boolean confirmYes = true;
    private static int pausedState = 0;
    static int progressFlags = 0;
    private static int eventCode = 0;
    static long deadline = 0L;
    static boolean tutorialReplay = false;
    private static boolean labelFlag = true;
    private static int hoverSlot = -1;
    static int selectedIndex = 0;
    private static int newHeroNotice = 0;
    private static int newRecordStage = 0;
    private static int labelLimit = 0;
    private static int[] frameBuffer;
    private static int resultLoadStep = 0;
    private static byte advancedMode = 0;
    private static int allClearedNotice = 0;
    private static int resultStep = 0;
    private static long raceTime = 0L;
    private static long[] lapDurations = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
    private static long[] lapStarts = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
    private static long elapsedMs = 0L;
    private static boolean firstRun = true;
    private static int delayTimer = 0;
    static boolean tutorialMode = true;
    static int tutorialStep = 0;
    static int tutorialMark = 0;
    static int pursuing = 0;
    private static byte bitsA = 1;
    private static byte ownedHeroes = 7;
    /**
     * 63 is binary 111111, the low six bits set.
     */
    private static short unlockMask = 63;
    private static int loadingTipId = 130;
    private static byte[] saveBytes = new byte[6];
    private static int labelDelay;
    static int currentLevel = 0;
    /**
     * The values 1 to 4 repeat four times, giving 16 entries.
     */
    private static int[] stageMusic = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    private static int[] musicPriority = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static byte[][] dataBlocks;
    /**
     * A Player keeps its media resources until it is closed. Replacing this reference without
     * closing the previous Player does not release them.
     */
    private static Player midiPlayer;
    private static DataInputStream dataStream;
    private static int[] chunkSizes;
    private static long bytesRead = 0L;
    private static int chunkCount;
    private static String currentResource;
    /**
     * java.util.Random is deterministic for a given seed, so two instances built with the same
     * seed produce the same sequence.
     *
     * This uses the no-argument constructor, so the sequence differs from run to run.
     */
    private static Random random = new Random();
    static short[] convTable;
    private static int sheetPalette;


    static {
        int[] startFlags = {0, 0, 1};
        int[][] levelStats = {{0, 140, 0, 3, 0, 100}, {0, 160, 50, 3, 0, 300}, {5, 180, 80, 3, 550, 400},
                {8, 200, 110, 4, 600, 600}, {10, 220, 145, 4, 750, 800}, {12, 240, 160, 4, 900, 1000},
                {12, 240, 160, 4, 900, 1000}};
        int[] stageTimes = {20, 15, 25, 20, 30, 30, 40, 45, 50, 55, 55, 60};
        int[] rowPattern = {0, 1, 1, 0, 2, 1, 2, 0, 1};
        int[] columnPattern = {1, 0, 0, 1, 2, 0, 2, 1, 0};
        int[] comboWeights = {2, 0, 2, 2, 2, 2, 1, 1, 1};
        int[][] turboDelays = {{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35},
                {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
        int[][] boostDelays = {{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35},
                {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
        int[][] driftDelays = {{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35},
                {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
        int[][] jumpDelays = {{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35},
                {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
        int[][] hitDelays = {{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35},
                {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
        int[][] spinDelays = {{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35},
                {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
        int[][] slowDelays = {{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35},
                {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
        int[][] shieldDelays = {{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35},
                {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
        int[] itemWeights = {10, 5, 50, 15, 15, 10, 40};
        int[] bonusSteps = {25, 0, 0, 30, 0, 60, 0, 90, 0, 70, 30};
        int[] speedOffsets = {0, -5, -10, -15, -20, 0, 10, 20, 30, 40, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80};
        int[] gearTable = {3, 2, 5, 3, 6, 4, 3, 4, 5, 5, 6, 6, 3, 4, 5, 6, 6, 6, 3, 4, 5, 6, 6, 6};
        int[] spriteSizes = {24, 24, 36, 36, 48};
        int[] timeLimits = {8000, 4000, 2000};
        int[] scoreGoals = {5000, 10000, 25000};
        int[] margins = {8, 6, 2, 6};
        int[][] levelSteps = {{0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60},
                {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}};
        int[] maxDurations = {2200, 2200, 2200, 2200, 2200, 2200};
        int[] rightEdges = {80, 80, 80, 80, 80, 80};
        int[] markerMids = {200, 200, 200, 200, 200, 200};
        int[] skyColors = {6407931, 8969467, 10350078, 11599871, 13434879};
        int[][] touchAreas = {{0, 276, 0, 306}, {0, 212, 0, 244}, {0, 127, 0, 172}, {-30, 0, 15, 0}, {64, 0, 104, 0},
                {140, 0, 180, 0}, {218, 0, 260, 0}, {240, 135, 240, 195}, {240, 233, 240, 269}, {240, 300, 240, 320}};
        int[][] altTouchAreas = {{0, 258, 0, 292}, {0, 178, 0, 221}, {0, 58, 0, 126}, {16, 0, 57, 0}, {104, 0, 142, 0},
                {182, 0, 224, 0}, {240, 55, 240, 115}, {240, 185, 240, 220}, {240, 256, 240, 289}};
        int[] prices = {0, 10000, 30000, 30000, 50000, 50000};
        int[] rewardSteps = {0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000,
                4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000};
        int[] textColors = {10923183, 16711680, 14147953, 630737, 511322};
        int[] iconX = {25, 440, 175, 86, 317};
        int[] iconY = {90, 110, 85, 93, 115};
        byte[] defaultCounts = {15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
        byte[] stageOrder = {4, 3, 5, 6, 6, 6, 4, 3, 5, 5, 6, 6, 2, 2, 3, 4, 5, 6, 2, 3, 5, 3, 6, 4};
    }

    Game() {
        setFullScreenMode(true);
        // Both save buffers are 15 bytes. The game opens on screen 1 with no menu entry selected.
        keyStates = new byte[15];
        inputBuffer = new byte[15];
        setState(1);
        previousState = -1;
        nextState = -1;
        stateChanged = true;
    }

    /**
     * MIDP calls this when the canvas leaves the display.
     */
    public final void hideNotify() {
        // remember the screen to come back to, unless it is already a pause screen
        if (screenState != 52 && screenState != 40) {
            pausedState = screenState;
        }
        clearKeys();
        // Setting this makes the run loop stop repainting until showNotify clears it.
        hidden = true;
        accumulateTime();
        stopMusic();
        stopMusic();
    }

    /**
     * MIDP calls this when the canvas returns to the display. It forces a full redraw and sets six
     * fade steps.
     */
    public final void showNotify() {
        // Screens 12 to 34 except help 15, and every screen above 40 except 48, 49 and 53, come
        // back on screen 52. For example, screen 20 or 41 returns as 52, while 35 to 40 keep their
        // screen. Help keeps its screen, so that it still returns to the pause menu it came from.
        // Screen 52 itself also matches and is set again.
        if (screenState > 11 && screenState < 35 && screenState != 15 || screenState > 40 && screenState != 48 && screenState != 49 && screenState != 53) {
            setState(52);
        }
        if (screenState == 40 || screenState == 53 || screenState == 38 || screenState == 49 || screenState == 2 || screenState == 12 || screenState == 13 || screenState == 14 || screenState == 15 || screenState == 16) {
            playMusic(currentMidi, currentLoops);
        }
        stateChanged = true;
        clearKeys();
        stateChanged = true;
        resumed = true;
        accumulateTime();
        // The resume timestamp restarts when the canvas becomes visible again.
        startTime = System.currentTimeMillis();
        hidden = false;
        fadeFrames = 6;
        if (screenState == 40 || screenState == 53 || screenState == 38 || screenState == 49 || screenState == 2) {
            playMusic(currentMidi, currentLoops);
        }
    }

    static void exitGame() {
        screenState = -1;
    }

    public final void run() {
        // This removes any command listener and reasserts full-screen mode before the frame loop
        // starts.
        setCommandListener(null);
        setFullScreenMode(true);
        loadedFlag = true;
        // The loop exits only when screen goes negative, as exitGame() does by setting it to -1. The app
        // is then destroyed.
        while (screenState >= 0) {
            frameStart = System.currentTimeMillis();
            // While paused the loop keeps running and waiting, but it neither repaints nor
            // advances elapsedTime. elapsedTime therefore counts only painted frames.
            if (!hidden) {
                repaint();
                // serviceRepaints blocks until painting finishes, so drawing time counts against
                // the 66 ms frame. A frame that takes longer than that gets no extra wait.
                serviceRepaints();
                elapsedTime += 1L;
            }
            // busy-wait until 66 ms have passed since the frame started
            while (System.currentTimeMillis() - frameStart < 66L) {}
        }
        KART7.instance.destroyApp(true);
    }

    /**
     * paint does nothing until loadedFlag is set or while suspended. Otherwise it advances the
     * clocks, runs one frame of the current state and then updates the keys. Key handling is
     * skipped whenever the method returns early.
     */
    public final void paint(Graphics graphics) {
        if (loadedFlag && !hidden) {
            frameMillis = (int) ((nowMillis = System.currentTimeMillis()) - startTime);
            startTime = nowMillis;
            totalMillis += frameMillis;
            frameCounter++;
            Game.graphics = graphics;
            // frame step in 12-bit fixed point; a constant step right after a resume
            if (resumed) {
                frameDelta = 273;
            } else {
                // frameDelta is seconds in 12-bit fixed point, so 4096 is one second; for example
                // 50 ms gives 50 * 4096 / 1000 = 204, and the 273 used after a resume is about 67
                // ms. frameMillis above 524287 would overflow the shift.
                frameDelta = (frameMillis << 12) / 1000;
            }
            // gameplay states open the pause menu
            if (screenState >= 35 && screenState < 40 && introPhase != 1 && resultStep != 1 && (resumed || isKeyJustPressed(13))) {
                accumulateTime();
                nextState = screenState;
                stopMusic();
                setState(28);
                clearKeys();
            }
            // frameTimes and stateColors are indexed by the state number, so both need an entry
            // for every state that is used, up to 55.
            frameTimes[screenState] += frameMillis;
            stateColors[screenState] = 16777215;
            Game.graphics.setColor(stateColors[screenState]);
            System.out.println("s_gameState " + screenState);
            switch (screenState) {
                case 0:
                    // Boot takes one step per frame: clear the screen, then sync the record. After
                    // that it waits for recordBusy to clear before leaving.
                    if (stateStep == 0) {
                        fillBand(0, 0, 0, 240, 320);
                        stateStep++;
                        break;
                    }
                    if (stateStep == 1) {
                        saveOrLoadRecord(true);
                        stateStep++;
                        break;
                    }
                    if (!recordBusy) {
                        setState(-1);
                    }
                    break;
                case 1:
                    // Resources load on one frame and the state switches on the next, so the load
                    // and the seven sound slots happen only once.
                    if (!gameInitialized) {
                        initGame();
                        dataBlocks = new byte[7][];
                        gameInitialized = true;
                        break;
                    }
                    setState(2);
                    break;
                case 2:
                    if (stateChanged) {
                        backImage = null;
                        stateChanged = false;
                        promptCursors[0] = 1;
                    }
                    fillBand(16777215, 0, 0, 240, 320);
                    placeSprite(logoSprite, 120, 160, false);
                    loadResourceStep();
                    break;
                case 5:
                    paintBackdrop();
                    selectFrame.paintAt(Game.graphics, 102, 135, 75);
                    selectFrame.paintAt(Game.graphics, 102, 135, gameMode == 5 ? 73 : 74);
                    drawHighlight(120, 106, 0);
                    drawHighlight(120, 160, 0);
                    selectFrame.paintAt(Game.graphics, 110, 108, 76);
                    selectFrame.paintAt(Game.graphics, 110, 108, 77);
                    // Entry 1 of this two-entry menu stays locked until bestDepths for the mode
                    // reaches 6. Picking it while locked only logs and keeps the menu open.
                    if (menuCursors[23] == 0) {
                        selectFrame.paintAt(Game.graphics, 110, 108, 79);
                    } else {
                        selectFrame.paintAt(Game.graphics, 110, 108, 78);
                    }
                    drawCursor(37, menuCursors[23] == 0 ? 105 : 160);
                    if (bestDepths[gameMode][0] < 6) {
                        selectFrame.paintAt(Game.graphics, 110, 108, 80);
                    }
                    drawSoftKeys(4, 3);
                    // cycleSelection returns -1 on a confirm, and keys 13 and 5 also count as
                    // a confirm. Any other result just keeps the menu open, or goes back on key
                    // 14.
                    if (cycleSelection(23, 2, 2, 1, 5) >= 0 && !isKeyJustPressed(13) && !isKeyJustPressed(5)) {
                        if (isKeyJustPressed(14)) {
                            setState(12);
                        }
                        break;
                    }
                    if (menuCursors[23] == 1 && bestDepths[gameMode][0] < 6) {
                        System.out.println("\u6ca1\u5f00\u542f!");
                        break;
                    }
                    setState(34);
                    break;
                case 6:
                    loadStage2();
                    break;
                case 8:
                    if (stateChanged) {
                        releaseResources();
                        System.gc();
                        loadStep = 0;
                        stateChanged = false;
                    }
                    fillBand(0, 0, 0, 240, 320);
                    drawLoadingProgress(28);
                    if (stepMenuLoad()) {
                        playMusic(0, -1);
                        clearKeys();
                        nextState = 12;
                        setState(12);
                    }
                    break;
                case 9:
                    pauseTimer = 40;
                    releaseResources();
                    setState(nextState);
                    break;
                case 10:
                    {
                        if (stateChanged) {
                            stateChanged = false;
                            promptCursors[0] = soundSetting;
                        }
                        drawBackdrop();
                        backdropSprite.paintAt(Game.graphics, 120, 90, 17);
                        if (promptCursors[0] == 0) {
                            backdropSprite.paintAt(Game.graphics, 120, 90, 18);
                        }
                        drawCursor(87, promptCursors[0] == 0 ? 159 : 190);
                        drawSoftKeys(-1, 3);
                        menuChanged[0] = false;
                        int menuResult;
                        // A negative keyStates entry counts as a press here. A confirm yields
                        // menuResult 2 only when initDone is set, and the two entries wrap in
                        // both directions.
                        if (initDone && (keyStates[5] < 0 || keyStates[13] < 0)) {
                            menuResult = 2;
                        } else if (keyStates[1] < 0) {
                            if (promptCursors[0] == 0) {
                                promptCursors[0] = 1;
                            } else {
                                promptCursors[0] = promptCursors[0] - 1;
                            }
                            menuChanged[0] = true;
                            menuResult = promptCursors[0];
                        } else if (keyStates[2] < 0) {
                            if (promptCursors[0] == 1) {
                                promptCursors[0] = 0;
                            } else {
                                promptCursors[0] = promptCursors[0] + 1;
                            }
                            menuChanged[0] = true;
                            menuResult = promptCursors[0];
                        } else {
                            menuResult = -1;
                        }
                        if (menuResult == 2) {
                            // The cursor becomes the sound setting: 0 keeps music playing, and 1
                            // is the value that stops it in states 14 and 28.
                            Game.soundSetting = promptCursors[0];
                            setState(11);
                            loadMusic(0);
                            playMusic(0, -1);
                        }
                        break;
                    }
                case 11:
                    Game.graphics.setClip(0, 0, 240, 320);
                    setClipRect(0, 0, 240, 320);
                    Game.graphics.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    setClipRect(0, 0, 240, 320);
                    // The prompt blinks on a 512 ms cycle and shows for the first 256 ms of each
                    // one.
                    if ((totalMillis & 0x1ffL) <= 255L) {
                        drawOutlinedText(16777215, 255, "\u6309\u4efb\u610f\u952e\u8fdb\u5165\u6e38\u620f", 120, 280, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (anyKeyReleased()) {
                        // dataBlocks[0] is released here. State 47 reloads it if it is still null
                        // before playing music again.
                        setStateWithSub(8, 12);
                        stopMusic();
                        dataBlocks[0] = null;
                    }
                    break;
                case 12:
                    drawMainMenu();
                    if (cycleSelection(10, 6, 2, 1, 5) >= 0 && !isKeyJustPressed(13) && !isKeyJustPressed(5)) {
                        break;
                    }
                    switch (menuCursors[10]) {
                        case 0:
                            // In challenge mode entries 0 and 1 skip initGameMode and the mode
                            // menu. Both start mode 1 with a fixed item and grade and go straight
                            // to loading.
                            if (tutorialMode) {
                                gameMode = 1;
                                selectedIndex = 1;
                                gracIndex = 1;
                                stageRacers[currentLevel][1] = 0;
                                stageRacers[currentLevel][3] = 2;
                                menuCursors[17] = 1;
                                setStateWithSub(9, 26);
                                break;
                            }
                            gameMode = 1;
                            initGameMode();
                            setState(5);
                            break;
                        case 1:
                            if (tutorialMode) {
                                gameMode = 1;
                                selectedIndex = 1;
                                gracIndex = 1;
                                stageRacers[currentLevel][1] = 0;
                                stageRacers[currentLevel][3] = 2;
                                menuCursors[17] = 1;
                                setStateWithSub(9, 26);
                                break;
                            }
                            gameMode = 5;
                            initGameMode();
                            setState(5);
                            break;
                        case 2:
                            setState(14);
                            break;
                        case 3:
                            setState(15);
                            break;
                        case 4:
                            setState(16);
                            break;
                        case 5:
                            setState(13);
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    {
                        // Only entries 0 and 1 exist here, so a cursor left at 2 or more by
                        // another menu is reset.
                        if (stateChanged && promptCursors[1] >= 2) {
                            promptCursors[1] = 0;
                        }
                        drawBackdrop();
                        drawHighlight(120, 160, 1);
                        // The frame number counts down from 12 as menuCursors[9] goes 0 to 1. An
                        // index change marks the state as changed so it redraws.
                        backdropSprite.paintAt(Game.graphics, 120, 160, 12 - menuCursors[9]);
                        drawSoftKeys(4, 3);
                        byte previous = menuCursors[9];
                        int selection = cycleSelection(9, 2, 4, 3, 5);
                        if (previous != menuCursors[9]) {
                            stateChanged = true;
                        }
                        if (selection >= 0 && !isKeyJustPressed(13) && !isKeyJustPressed(5)) {
                            if (isKeyJustPressed(14)) {
                                setState(12);
                            }
                            break;
                        }
                        if (menuCursors[9] == 1) {
                            setState(-1);
                            break;
                        }
                        setState(12);
                        break;
                    }
                case 14:
                    {
                        drawBackdrop();
                        drawHighlight(120, 160, 1);
                        drawSoftKeys(4, 3);
                        backdropSprite.paintAt(Game.graphics, 120, 160, 13 + menuCursors[11]);
                        byte previous = menuCursors[11];
                        int selection = cycleSelection(11, 2, 3, 4, 5);
                        if (previous != menuCursors[11]) {
                            stateChanged = true;
                        }
                        if (selection < 0 || isKeyJustPressed(13)) {
                            switch (menuCursors[11]) {
                                case 0:
                                    {
                                        soundSetting = 0;
                                        playMusic(0, -1);
                                        setState(12);
                                        break;
                                    }
                                case 1:
                                    soundSetting = 1;
                                    stopMusic();
                                    setState(12);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Going back restores the cursor to the current sound setting, so an
                        // unconfirmed move is dropped.
                        if (isKeyJustPressed(14)) {
                            menuCursors[11] = (byte) (soundSetting == 0 ? 0 : 1);
                            setState(12);
                        }
                        break;
                    }
                case 15:
                    {
                        drawHelpScreen();
                        if (isKeyJustPressed(14)) {
                            // Help returns to the pause menu when previousState is 28, and to the
                            // main menu otherwise.
                            if (previousState == 28) {
                                setState(28);
                            } else {
                                setState(12);
                            }
                        }
                        if (!isKeyJustPressed(13) && !isKeyJustPressed(5) && !isKeyJustPressed(5)) {
                            break;
                        }
                        textPage = 0;
                        break;
                    }
                case 16:
                    drawAboutScreen();
                    if (isKeyJustPressed(14)) {
                        setState(12);
                    }
                    break;
                case 25:
                    // With soundSetting 0 the timer is set to frameDelta, so the subtraction below
                    // reaches 0 on this same frame. Otherwise the first frame that follows input
                    // waits 2048, half a second.
                    if (soundSetting > 0) {
                        if (stateChanged && needsReset) {
                            stateChanged = false;
                            delayTimer = 2048;
                        }
                    } else {
                        delayTimer = frameDelta;
                    }
                    if ((delayTimer -= frameDelta) <= 0) {
                        waitFrames = 0;
                        setStateWithSub(9, 26);
                    }
                    break;
                case 26:
                    // resources are loaded over several frames
                    if (stateChanged) {
                        if (resumed) {
                            waitFrames = 0;
                        }
                        if (waitFrames == 0) {
                            resetBoostMeter();
                            System.gc();
                            waitFrames++;
                        }
                        if (waitFrames == 1) {
                            waitFrames++;
                            break;
                        }
                        if (waitFrames == 2) {
                            waitFrames++;
                            break;
                        }
                        if (waitFrames == 3) {
                            waitFrames++;
                            break;
                        }
                        if (waitFrames == 4) {
                            waitFrames++;
                            break;
                        }
                        waitFrames = 0;
                        stateChanged = false;
                        loadStep = 0;
                    }
                    // The bar is not drawn on frames that break out above. Play starts in state 38
                    // only once stepRaceLoad reports true.
                    drawLoadingProgress(28);
                    if (stepRaceLoad()) {
                        loadStep = 0;
                        setState(38);
                    }
                    break;
                case 27:
                    {
                        stepResultLoad();
                        break;
                    }
                case 28:
                    if (stateChanged) {
                        renderScene();
                        drawHud();
                        promptCursors[0] = 0;
                        menuChanged[0] = true;
                        stateChanged = false;
                        textPage = 0;
                    }
                    setClipRect(0, 0, 240, 320);
                    menuSprite.paintAt(Game.graphics, 120, 160, 0);
                    fgFrame.paintAt(Game.graphics, 120, 160, 44);
                    if (soundSetting == 0 && menuCursors[12] == 3) {
                        fgFrame.paintAt(Game.graphics, 120, 160, 52);
                    } else if (soundSetting == 1 && menuCursors[12] == 3) {
                        fgFrame.paintAt(Game.graphics, 120, 160, 49);
                    }
                    setClipRect(0, 0, 240, 320);
                    drawCursor(50, 99 + menuCursors[12] * 19);
                    drawSoftKeys(-1, 3);
                    if (cycleSelection(12, 6, 2, 1, 5) >= 0 && !isKeyJustPressed(13)) {
                        break;
                    }
                    switch (menuCursors[12]) {
                        case 0:
                            {
                                setState(nextState);
                                clearKeys();
                                int musicIndex;
                                if (gameMode != 1 && gameMode != 5) {
                                    musicIndex = 0;
                                } else {
                                    // Stages 6 and above reuse the tracks of stages 0 to 5, for
                                    // example stage 8 plays stageMusic[2]. Challenge mode always
                                    // uses entry 6.
                                    musicIndex = currentLevel > 5 ? currentLevel - 6 : currentLevel;
                                }
                                accumulateTime();
                                if (tutorialMode) {
                                    playMusic(stageMusic[6], -1);
                                    break;
                                }
                                playMusic(stageMusic[musicIndex], -1);
                                break;
                            }
                        // Entries 1, 4 and 5 go through the confirm screen 29, which reads
                        // menuCursors[12] to know what to do.
                        case 1:
                            setState(29);
                            break;
                        case 2:
                            setState(15);
                            break;
                        case 3:
                            // The sound setting toggles between 0 and 1, and music stops only when
                            // it becomes 1.
                            if ((soundSetting = (soundSetting + 1) % 2) == 1) {
                                stopMusic();
                            }
                            break;
                        case 4:
                            setState(29);
                            break;
                        case 5:
                            setState(29);
                            break;
                        default:
                            break;
                    }
                    break;
                case 29:
                    if (stateChanged) {
                        renderScene();
                        drawHud();
                        promptCursors[1] = 0;
                        menuChanged[1] = true;
                        stateChanged = false;
                    }
                    drawHighlight(120, 130, 1);
                    setClipRect(0, 0, 240, 320);
                    drawText(Game.graphics, 4, 120, 120, 12, 3);
                    drawText(Game.graphics, 3, 120, 135, 12, 3);
                    drawCursor(70, 120 + menuCursors[13] * 15);
                    drawSoftKeys(-1, 3);
                    menuChanged[1] = false;
                    if (cycleSelection(13, 2, 2, 1, 5) >= 0 && !isKeyJustPressed(13)) {
                        break;
                    }
                    switch (menuCursors[13]) {
                        case 0:
                            stopMusic();
                            setState(28);
                            break;
                        case 1:
                            // A confirm acts on the pause entry that led here. Entry 1 restarts
                            // through loader 26 with tutorialStep reset, 4 retires through the
                            // result loader 27 with resultLoadStep reset, and 5 goes back to the main menu
                            // through the loading screen.
                            switch (menuCursors[12]) {
                                case 1:
                                    setState(26);
                                    tutorialStep = 0;
                                    break;
                                case 4:
                                    setState(27);
                                    resultLoadStep = 0;
                                    break;
                                case 5:
                                    setStateWithSub(8, 12);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 33:
                    drawLoadingProgress(28);
                    // loadStep counts frames. Frame 1 collects garbage and frame 28 moves on
                    // to equip state 44, with lastHero stored in menuCursors[2].
                    switch (loadStep) {
                        case 1:
                            System.gc();
                            break;
                        case 28:
                            menuCursors[2] = (byte) lastHero;
                            setState(44);
                            break;
                        default:
                            break;
                    }
                    loadStep++;
                    break;
                case 34:
                case 54:
                    {
                        drawStageSelect();
                        byte previous = menuCursors[7];
                        // six stages in two rows of three
                        if (isKeyJustPressed(4)) {
                            menuCursors[7] += menuCursors[7] + 3 <= 5 ? 3 : -3;
                        } else if (isKeyJustPressed(3)) {
                            menuCursors[7] += menuCursors[7] - 3 >= 0 ? -3 : 3;
                        } else if (isKeyJustPressed(2)) {
                            menuCursors[7] += menuCursors[7] + 1 <= 5 ? 1 : -5;
                        } else if (isKeyJustPressed(1)) {
                            menuCursors[7] += menuCursors[7] - 1 >= 0 ? -1 : 5;
                        }
                        if (menuCursors[7] != previous) {
                            stateChanged = true;
                        }
                        if (!isKeyJustPressed(13) && !isKeyJustPressed(5)) {
                            // State 54 is the same screen opened from the prepare menu, so going
                            // back returns to 41 rather than the main menu.
                            if (isKeyJustPressed(14)) {
                                loadStep = 0;
                                stateChanged = true;
                                if (screenState == 54) {
                                    setState(41);
                                    break;
                                }
                                setState(12);
                            }
                            break;
                        }
                        // A stage is playable only up to the progress stored for this mode and
                        // entry. Anything higher shows message screen 53.
                        if (menuCursors[7] <= bestDepths[gameMode][menuCursors[23]]) {
                            if (screenState == 54) {
                                setState(55);
                            } else {
                                setState(44);
                            }
                            currentLevel = menuCursors[7];
                            // -1 in stageRacers and selectedIndex marks that nothing has been chosen
                            // yet for this stage.
                            stageRacers[currentLevel][1] = -1;
                            stageRacers[currentLevel][3] = -1;
                            selectedIndex = -1;
                            break;
                        }
                        setState(53);
                        break;
                    }
                case 35:
                    updateGame();
                    break;
                case 37:
                    {
                        Graphics savedGraphics = Game.graphics;
                        Game.graphics.setColor(16777215);
                        Game.graphics.setClip(0, 50, 240, 270);
                        fillRectClipped(0, 50, 240, 270);
                        (Game.graphics = ((Image) null).getGraphics())
                                .translate(-(120 - ((Image) null).getWidth() / 2), -(320 - ((Image) null).getHeight()));
                        renderScene();
                        Game.graphics.translate(120 - ((Image) null).getWidth() / 2, 320 - ((Image) null).getHeight());
                        Game.graphics = savedGraphics;
                        blinkFlag = false;
                        drawBorder = false;
                        setState(35);
                        break;
                    }
                case 38:
                    updateRaceIntro();
                    break;
                case 39:
                    Game.graphics.setColor(0);
                    setClipRect(0, 0, 240, 320);
                    Game.graphics.fillRect(0, 0, 240, 320);
                    // The screen stays black until fadeTimer, counted in frameDelta units, drops
                    // below 0. Then the player and all actors are reset and play returns to
                    // nextState.
                    if ((fadeTimer -= frameDelta) < 0) {
                        playerSprite.resetState(playerSprite.row, playerSprite.column, playerSprite.subColumnPos, 0);
                        // cameraHeight is read after setPosition so it holds the reset z.
                        cameraHeight = playerSprite.lateralPos;
                        playerSprite.ragdoll = false;
                        playerSprite.knockedBack = false;
                        playerSprite.knockTimer = 0;
                        Actor.boostTimer = 0;
                        Actor.animCommand = -1;
                        Actor.placeRacers();
                        setState(nextState);
                    }
                    break;
                case 41:
                    {
                        paintOptions();
                        if (stateChanged) {
                            stateChanged = false;
                            playMusic(0, -1);
                        }
                        if (gameMode == 5 && allClearedNotice == 0 && menuCursors[23] == 0 && bestDepths[5][0] == 6) {
                            previousState = 41;
                            setState(53);
                        } else if (gameMode == 1 && allClearedNotice == 0 && menuCursors[23] == 0 && bestDepths[1][0] == 6) {
                            previousState = 41;
                            setState(53);
                        }
                        // Bit 1 of bitsA is set after a successful result on stage 1 while
                        // that stage's bit in ownedHeroes is still clear.
                        if (raceResult == 1 && currentLevel < 6 && (ownedHeroes & 1 << currentLevel) == 0 && currentLevel == 1) {
                            bitsA |= 2;
                        }
                        int selection = cycleSelection(14, 3, 2, 1, 5);
                        if (isKeyJustPressed(1) || isKeyJustPressed(2)) {
                            selpSideSprite.playAnim(3);
                            flashEffect.playAnim(0);
                        }
                        if (selection != -1 && !isKeyJustPressed(13) && !isKeyJustPressed(5)) {
                            break;
                        }
                        switch (menuCursors[14]) {
                            case 0:
                                selectedIndex = -1;
                                setState(42);
                                break;
                            case 1:
                                setState(54);
                                break;
                            case 2:
                                setState(53);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 42:
                    handleMenuInput();
                    paintUpgrades();
                    break;
                case 44:
                case 55:
                    handleSelection();
                    paintSlots();
                    break;
                case 45:
                    Game.graphics.setColor(187, 102, 170);
                    Game.graphics.setClip(31, 81, 177, 150);
                    Game.graphics.fillRect(31, 81, 177, 150);
                    placeSprite(null, 87, menuCursors[18] == 0 ? 159 : 190, false);
                    if (cycleSelection(18, 2, 2, 1, 5) == -1) {
                        labelFlag = menuCursors[18] == 0;
                        setState(previousState);
                        break;
                    }
                    if (isKeyJustPressed(14)) {
                        setState(previousState);
                    }
                    break;
                case 47:
                    paintBackdrop();
                    // Animation 0 is for a success (raceResult 1) and 1 for anything else. It is
                    // set only when it differs, so a playing animation is not restarted each
                    // frame.
                    if (raceResult != 1 && menuSprite.animIndex != 1) {
                        menuSprite.playAnim(1);
                    } else if (raceResult == 1 && menuSprite.animIndex != 0) {
                        menuSprite.playAnim(0);
                    }
                    placeSprite(menuSprite, 120, 160, false);
                    if (menuSprite.finished) {
                        if (gameMode == 5) {
                            menuSprite.paintAt(Game.graphics, 110, 154, 58);
                        } else {
                            menuSprite.paintAt(Game.graphics, 115, 154, 2);
                        }
                        drawNumber(selectFrame, 175, 112, 7, raceGold, 36);
                        int place;
                        // The place shown is 6 minus the rank playerRank (5 is first), capped at 6
                        // while no rank is set. For example rank 3 shows 3.
                        if ((place = 6 - playerRank) > 6) {
                            place = 6;
                        }
                        if (gameMode == 5) {
                            drawNumber(selectFrame, 175, 146, 7, place, 36);
                        } else {
                            drawNumber(selectFrame, 175, 146, 7, baseCount, 36);
                        }
                        if (gameMode == 5) {
                            drawTime((int) raceTime, selectFrame, 92, 106, 210, 183, 10);
                        } else {
                            drawNumber(selectFrame, 175, 178, 7, damageDealt, 36);
                        }
                        placeSprite(portraits[selectedIndex], 60, 190, false);
                    }
                    drawSoftKeys(-1, 3);
                    if (!isKeyJustPressed(13) && !isKeyJustPressed(5)) {
                        break;
                    }
                    nextState = screenState;
                    if (gameMode != 1 && gameMode != 5) {
                        setStateWithSub(8, 12);
                    } else if (currentLevel < 9) {
                        saveOrLoadRecord(false);
                        setState(41);
                        if (dataBlocks[0] == null) {
                            loadMusic(0);
                        }
                        playMusic(0, -1);
                    } else {
                        setStateWithSub(8, 12);
                    }
                    clearKeys();
                    break;
                case 48:
                    renderScene();
                    drawHud();
                    drawBackground();
                    promptCursors[0] = 0;
                    menuChanged[0] = true;
                    startShake(1638, 1, 2, 4);
                    Game.graphics.setClip(0, 0, 240, 320);
                    placeSprite(endSprite, 120, 160, true);
                    if (endSprite.finished) {
                        // The intro sprite is reset to animation 9 for its next use. stateChanged
                        // is set after setState(35) so it holds when state 35 runs.
                        endSprite.playAnim(9);
                        setState(35);
                        stateChanged = true;
                    }
                    break;
                case 49:
                    drawTipScreen();
                    if (!isKeyJustPressed(6) && !isKeyJustPressed(13) && !isKeyJustPressed(5)) {
                        break;
                    }
                    accumulateTime();
                    setState(35);
                    eventCode = 0;
                    // A nonzero deadline holds when the pause began and is turned into the time
                    // spent paused.
                    if (deadline != 0L) {
                        deadline = System.currentTimeMillis() - deadline;
                    }
                    break;
                case 51:
                    renderScene();
                    drawHud();
                    drawBackground();
                    promptCursors[0] = 0;
                    menuChanged[0] = true;
                    placeSprite(bannerSprite, 120, 160, true);
                    if (bannerSprite.finished) {
                        setState(35);
                    }
                    break;
                case 52:
                    Game.graphics.setClip(0, 0, 240, 320);
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, 0, 240, 320);
                    drawOutlinedText(16777215, 255, "\u6309\u4efb\u610f\u952e\u8fd4\u56de\u6e38\u620f", 120, 106, Graphics.TOP | Graphics.HCENTER);
                    if (anyKeyReleased()) {
                        setState(pausedState);
                        // The interrupted track and loop count are restarted only when the pause
                        // menu was not the return target.
                        if (pausedState != 28) {
                            playMusic(currentMidi, currentLoops);
                        }
                    }
                    break;
                case 53:
                    // The dimmed panel is drawn once on entry. Only the message on top of it is
                    // redrawn every frame.
                    if (stateChanged) {
                        drawBackground();
                        drawHighlight(120, 160, 1);
                        stateChanged = false;
                    }
                    Game.graphics.setClip(0, 0, 240, 320);
                    switch (previousState) {
                        case 12:
                            drawText(Game.graphics, 59, 120, 160, 99, 3);
                            break;
                        case 34:
                        case 54:
                            drawText(Game.graphics, 57, 120, 160, 99, 3);
                            drawSoftKeys(-1, 3);
                            break;
                        case 41:
                            if (menuCursors[14] == 2) {
                                drawText(Game.graphics, 12, 120, 160, 99, 3);
                                drawSoftKeys(4, 3);
                                break;
                            }
                            if (gameMode == 5) {
                                drawText(Game.graphics, 67, 120, 160, 99, 3);
                            } else {
                                drawText(Game.graphics, 66, 120, 160, 99, 3);
                            }
                            drawSoftKeys(-1, 3);
                            break;
                        case 42:
                            // Checks run in order, and only the first that applies shows: locked
                            // item, unowned slot, both levels at 10 (or level 3 at 10 in mode 5),
                            // not enough money, then a cost still pending.
                            if (newHeroNotice != 0) {
                                drawText(Game.graphics, 54, 120, 160, 99, 3);
                                portraits[newHeroNotice].paintAt(Game.graphics, 60, 130, 0);
                                drawSoftKeys(-1, 3);
                            } else if ((unlockMask & 1 << menuCursors[17]) == 0) {
                                drawText(Game.graphics, 56, 120, 160, 99, 3);
                            } else if (gameMode != 5 && heroStats[selectedIndex][0] == 10 && heroStats[selectedIndex][1] == 10 || gameMode == 5 && heroStats[selectedIndex][3] == 10) {
                                drawText(Game.graphics, 58, 120, 160, 99, 3);
                            } else if (gameMode == 5 && coins < upgradeCosts[upgradeLevels[selectedIndex] / 10] || gameMode != 5 && coins < upgradeCosts[upgradeLevels[selectedIndex] % 10]) {
                                drawText(Game.graphics, 52, 120, 160, 99, 3);
                            } else if (costTable[menuCursors[17]][0] != 0) {
                                drawText(Game.graphics, 68, 120, 160, 99, 3);
                            }
                            drawSoftKeys(-1, 3);
                            break;
                        case 44:
                        case 55:
                            if (newHeroNotice != 0) {
                                drawText(Game.graphics, 54, 120, 160, 99, 3);
                                portraits[newHeroNotice].paintAt(Game.graphics, 60, 130, 0);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            if ((unlockMask & 1 << menuCursors[17]) == 0) {
                                drawText(Game.graphics, 56, 120, 160, 99, 3);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            if (coins < costTable[menuCursors[17]][0]) {
                                drawText(Game.graphics, 52, 120, 160, 99, 3);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            if (costTable[menuCursors[17]][0] != 0) {
                                drawHighlight(120, 160, 1);
                                Game.graphics.setClip(0, 0, 240, 320);
                                drawText(Game.graphics, 55, 120, 150, 99, 3);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            if (stageRacers[currentLevel][1] == -1) {
                                drawText(Game.graphics, 49, 120, 160, 99, 3);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            // Outside mode 1, and in mode 1 when the slot is neither the selected
                            // nor the stored item, a two-line message with a confirm key is shown.
                            if (selectedIndex != menuCursors[17] && stageRacers[currentLevel][1] != menuCursors[17] || gameMode != 1) {
                                drawText(Game.graphics, 50, 120, 150, 99, 3);
                                drawText(Game.graphics, 51, 120, 170, 99, 3);
                                drawSoftKeys(4, 3);
                                break;
                            }
                            drawText(Game.graphics, 49, 120, 160, 99, 3);
                            drawSoftKeys(-1, 3);
                            break;
                        default:
                            break;
                    }
                    updateMessage();
                    break;
                default:
                    break;
            }
            System.currentTimeMillis();
            if (keyStates[12] == 1) {
                dirty = false;
            }
            updateKeys();
            // resumed and needsInit are cleared only after the whole frame has run. That way the
            // fixed step, the forced pause and the loader restart in state 26 each act on exactly
            // one frame. needsReset carries the previous frame's value into state 25.
            resumed = false;
            needsReset = needsInit;
            needsInit = false;
        }
    }

 
	/**
	 * Buttons count in inputBuffer: 0 is idle, a positive value is the number of updates held
	 * (capped at 126), and a negative value marks a release not yet seen by updateKeys. A press
	 * that arrives while the button is already held is ignored.
	 */
	protected final void keyPressed(final int keyCode) {
		final byte button = keyToButton(keyCode);
		if (Game.inputBuffer[button] > 0) {
			return;
		}
		// A release still pending from the last update is dropped here, so a quick re-press starts
		// again at 1.
		if (Game.inputBuffer[button] < 0) {
			Game.inputBuffer[button] = 0;
		}
		if (Game.inputBuffer[button] < 126) {
			++Game.inputBuffer[button];
		}
	}

	protected final void keyRepeated(final int keyCode) {
	}

	/**
	 * Negating keeps the held count so that the next updateKeys can still see how long the button
	 * was down.
	 */
	protected final void keyReleased(final int keyCode) {
		final byte button = keyToButton(keyCode);
		if (Game.inputBuffer[button] <= 0) {
			return;
		}
		Game.inputBuffer[button] = (byte)(-Game.inputBuffer[button]);
	}

	/**
	 * These are the same regions as in pointerPressed, tested in the same order, so a later
	 * matching rectangle overrides an earlier one. Unlike pointerPressed, this method leaves
	 * itemCursor and progressFlags untouched.
	 */
	protected final void pointerReleased(final int x, final int y) {
		int button = -1;
		// The strip below y 280 is split at x 120 into the two soft buttons, 13 and 14.
		if (y > 280) {
			if (x < 120) {
				button = 13;
			}
			else {
				button = 14;
			}
		}
		
		if (x > 195 && y > 115 && x < 222 && y < 136) {
			button = 6;
		}
		
		if (x > 100 && y > 195 && x < 140 && y < 225) {
			button = 5;
		}
		
		if (x > 166 && y > 170 && x < 194 && y < 200) {
			button = 1;
		}
		
		if (x > 206 && y > 138 && x < 230 && y < 165 && Game.itemShown[ 0 ] ) {
			button = 5;
		}
		if (x > 206 && y > 177 && x < 230 && y < 201 && Game.itemShown[ 1 ] ) {
			button = 5;
		}
		if (x > 206 && y > 214 && x < 230 && y < 238 && Game.itemShown[ 2 ] ) {
			button = 5;
		}
		if (x > 206 && y > 251 && x < 232 && y < 275 && Game.itemShown[ 3 ] ) {
			button = 5;
		}
		
		if (button < 0) {
			return;
		}
		if (Game.inputBuffer[button] <= 0) {
			return;
		}
		Game.inputBuffer[button] = (byte)(-Game.inputBuffer[button]);
	}

	/**
	 * Later matching rectangles override earlier ones, so the four right-hand slots win over the
	 * fire region they share button 5 with.
	 */
	protected final void pointerPressed(final int x, final int y) {
		int button = -1;
		if (y > 280) {
			if (x < 120) {
				button = 13;
			}
			else {
				button = 14;
			}
		} 
		if (x > 195 && y > 115 && x < 222 && y < 136) {
			button = 6;
		} 
		if (x > 100 && y > 195 && x < 140 && y < 225) {
			button = 5;
		} 
		if (x > 166 && y > 170 && x < 194 && y < 200) {
			button = 1;
		} 
		// Slot 0 sets itemCursor but, unlike slots 1 to 3, does not set flag 0x200000.
		if (x > 206 && y > 138 && x < 230 && y < 165 && Game.itemShown[ 0 ] ) {
			button = 5;
			Game.itemCursor = 0;			
		}
		if (x > 206 && y > 177 && x < 230 && y < 201 && Game.itemShown[ 1 ] ) {
			button = 5;
			Game.itemCursor = 1;	
			Game.progressFlags |= 0x200000;
			// The slot is kept only while it is inside itemShown and its entry is set, otherwise it
			// falls back to slot 0.
			if( Game.itemCursor == Game.itemShown.length ) {
				Game.itemCursor =  0;
			} else {
				if( ! Game.itemShown[ Game.itemCursor ] ) {
					Game.itemCursor =  0;
				}
				
			}
		}
		if (x > 206 && y > 214 && x < 230 && y < 238 && Game.itemShown[ 2 ] ) {
			button = 5;
			Game.itemCursor = 2;	
			Game.progressFlags |= 0x200000;
			if( Game.itemCursor == Game.itemShown.length ) {
				Game.itemCursor =  0;
			} else {
				if( ! Game.itemShown[ Game.itemCursor ] ) {
					Game.itemCursor =  0;
				}
				
			}
		}
		if (x > 206 && y > 251 && x < 232 && y < 275 && Game.itemShown[ 3 ] ) {
			button = 5;
			Game.itemCursor = 3;	
			Game.progressFlags |= 0x200000;
			if( Game.itemCursor == Game.itemShown.length ) {
				Game.itemCursor =  0;
			} else {
				if( ! Game.itemShown[ Game.itemCursor ] ) {
					Game.itemCursor =  0;
				}
				
			}
		}		 
		if (button < 0) {
			return;
		}
		if (Game.inputBuffer[button] > 0) {
			return;
		}
		if (Game.inputBuffer[button] < 0) {
			Game.inputBuffer[button] = 0;
		}
		if (Game.inputBuffer[button] < 126) {
			++Game.inputBuffer[button];
		}
	}

	/**
	 * Math.abs makes negative device key codes map like positive ones. Digits 2, 8, 4, 6 and 5
	 * share buttons 1 to 5 with codes 1 to 5. Any unmapped code lands on button 0, which
	 * anyKeyReleased skips.
	 */
	private static byte keyToButton(final int keyCode) {
		switch (Math.abs(keyCode)) {
		case 1: {
			return 1;
		}
		case 3: {
			return 3;
		}
		case 4: {
			return 4;
		}
		case 2: {
			return 2;
		}
		case KEY_POUND: {
			return 12;
		}
		case KEY_STAR: {
			return 11;
		}
		case KEY_NUM0: {
			return 6;
		}
		case KEY_NUM1: {
			return 7;
		}
		case KEY_NUM2: {
			return 1;
		}
		case KEY_NUM3: {
			return 8;
		}
		case KEY_NUM4: {
			return 3;
		}
		case KEY_NUM5: {
			return 5;
		}
		case KEY_NUM6: {
			return 4;
		}
		case KEY_NUM7: {
			return 9;
		}
		case KEY_NUM8: {
			return 2;
		}
		case KEY_NUM9: {
			return 10;
		}
		case 6: {
			return 13;
		}
		case 7: {
			return 14;
		}
		case 5: {
			return 5;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Call once per frame. keyStates is the snapshot the game reads, and inputBuffer then moves
	 * on: a release clears to 0 and a held count grows by one. A new press therefore shows as
	 * exactly 1 in one snapshot only.
	 */
	private static void updateKeys() {
		for (int i = 0; i < 15; ++i) {
			Game.keyStates[i] = Game.inputBuffer[i];
			if (Game.inputBuffer[i] != 0) {
				if (Game.inputBuffer[i] < 0) {
					Game.inputBuffer[i] = 0;
				}
				else if (Game.inputBuffer[i] < 126) {
					++Game.inputBuffer[i];
					// the two soft keys are released automatically
					if (i >= 13) {
						Game.inputBuffer[i] = (byte)(-Game.inputBuffer[i]);
					}
				}
			}
		}
	}

	static void clearKeys() {
		for (int i = 0; i < 15; ++i) {
			Game.keyStates[i] = Game.inputBuffer[i] = 0;
		}
	}

	/**
	 * Returns true only when a button from 1 to 14 showed a negative value in the last snapshot.
	 */
	private static boolean anyKeyReleased() {
		for (int i = 1; i < 15; ++i) {
			if (Game.keyStates[i] < 0) {
				return true;
			}
		}
		return false;
	}

	static final boolean isKeyJustPressed(final int button) {
		return Game.keyStates[button] == 1;
	}

	/**
	 * Keys are cleared so that the press that changed state cannot also act in the new state.
	 * previousState keeps the previous state.
	 */
	static void setState(final int state) {
		clearKeys();
		previousState = screenState;
		screenState = state;
		stateStep = 0;
		stateChanged = true;
		needsInit = true;
		System.out.println("State:" + screenState);
	}

	static void setStateWithSub(final int state, final int nextState) {
		// nextState is set after setState, which leaves it untouched.
		setState(state);
		Game.nextState = nextState;
		System.out.println("State:" + screenState);
	}

	/**
	 * The record is loaded before anything else. If no record exists the load returns false and
	 * the fields keep their defaults. anim.bin is read entry by entry until loadAnimSlot returns
	 * false, into tables sized for at most 40 entries.
	 */
	private static void initGame() {
		saveOrLoadRecord(false);
		Actor.racerTable = null;
		slowMotionTimer = 0;
		slowMotion = false;
		raceResult = -1;
		raceOver = false;
		// Preallocated scratch pixel buffer for drawScaledSprite, which replaces it only when a
		// sprite needs more.
		scratchPixels = new int[10000];
		coins = 0;
		fastMode = true;
		buffer = new byte[28];
		for (int i = 0; i < buffer.length; ++i) {
			buffer[i] = 0;
		}
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
			Actor.moduleData = new short[40][];
			Actor.frameParts = new short[40][];
			Actor.frameStarts = new short[40][];
			Actor.animStarts = new short[40][];
			Actor.frameIndices = new byte[40][];
			Actor.frameDurations = new byte[40][];
			Actor.frameOffsets = new byte[40][];
			while (loadAnimSlot(dataInputStream)) {
			}
			dataInputStream.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		raceStats = new int[22];
		promptCursors = new int[10];
		menuChanged = new boolean[10];
		initDone = true;
		loaded = false;
		graphics.setFont(smallFont);
		(Game.loaderSheet = new SpriteSheet()).load("/LG");
		Game.loaderSheet.select(0, 0);
		logoSprite = new Actor(23, 0, Game.loaderSheet, true);
		loadResourceIndex("/ssp");
		final byte[] chunk = readChunk(3); 
		Image.createImage(chunk, 0, chunk.length);
		closeResource();
	}

	static void startTransition() {
		cooldown = 2;
	}

	/**
	 * scale is a 12-bit fixed-point scale where 4096 is 1.0, capped at 8192 (2x). For example, width
	 * 20 at 6144 draws 30 pixels wide. A scale of 0 gives zero size, so the loops, and the
	 * divisions by scale, never run. The clip is left set to the sprite rectangle, so callers that
	 * draw afterwards must reset it.
	 */
	static void drawScaledSprite(final int spriteId, int scale, final int posX, final int posY, final int flip, final int colorMask) {
		final boolean masked = colorMask != 0;
		final int[] pixels = Game.spritePixels[spriteId];
		if (scale > 8192) {
			scale = 8192;
		}
		final byte width = Game.spriteBounds[spriteId][2];
		final byte height = Game.spriteBounds[spriteId][3];
		final byte offsetX = Game.spriteBounds[spriteId][0];
		final byte offsetY = Game.spriteBounds[spriteId][1];
		final int scaledWidth = width * scale >> 12;
		final int scaledHeight = height * scale >> 12;
		final int scaledOffsetX = offsetX * scale >> 12;
		final int scaledOffsetY = offsetY * scale >> 12;
		if (scaledWidth >= 0 && scaledHeight >= 0) {
			if (Game.scratchPixels.length <= scaledWidth * scaledHeight) {
				Game.scratchPixels = null;
				System.gc();
				Game.scratchPixels = new int[scaledWidth * scaledHeight];
			}
			// bit 0 of flip mirrors horizontally, bit 1 vertically
			int startX;
			int stepX;
			if ((flip & 1) == 0) {
				startX = 0;
				stepX = 1;
			}
			else {
				startX = scaledWidth - 1;
				stepX = -1;
			}
			int startY;
			int stepY;
			if ((flip & 2) == 0) {
				startY = 0;
				stepY = 1;
			}
			else {
				startY = scaledHeight - 1;
				stepY = -1;
			}
			int row = startY;
			for (int y = 0; y < scaledHeight; ++y) {
				int column = startX;
				for (int x = 0; x < scaledWidth; ++x) {
					// Nearest-neighbour sampling taken from the centre outwards, clamped to the
					// source edges.
					int srcX = (x - (scaledWidth >> 1) << 12) / scale + (width >> 1);
					int srcY = (y - (scaledHeight >> 1) << 12) / scale + (height >> 1);
					if (srcX < 0) {
						srcX = 0;
					}
					if (srcX >= width) {
						srcX = width - 1;
					}
					if (srcY < 0) {
						srcY = 0;
					}
					if (srcY >= height) {
						srcY = height - 1;
					}
					if (masked) {
						// colorMask is ANDed with each ARGB pixel. 0 means no mask.
						Game.scratchPixels[column + row * scaledWidth] = pixels[srcX + srcY * width] & colorMask;
					}
					else {
						Game.scratchPixels[column + row * scaledWidth] = pixels[srcX + srcY * width];
					}
					column += stepX;
				}
				row += stepY;
			}
			final int drawX = posX + scaledOffsetX;
			final int drawY = posY + scaledOffsetY;
			Game.graphics.setClip(drawX, drawY, scaledWidth, scaledHeight);
			Game.graphics.drawRGB(Game.scratchPixels, 0, scaledWidth, drawX, drawY, scaledWidth, scaledHeight, true);
		}
	}

	/**
	 * Intersects the rectangle with the current clip before filling. A rectangle wholly outside
	 * the clip draws nothing.
	 */
	private static void fillRectClipped(int x, int y, int width, int height) {
		final int clipX = Game.graphics.getClipX();
		final int clipRight = clipX + Game.graphics.getClipWidth();
		final int clipY = Game.graphics.getClipY();
		final int clipBottom = clipY + Game.graphics.getClipHeight();
		if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
			if (x < clipX) {
				final int delta = clipX - x;
				x += delta;
				width -= delta;
			}
			if (x + width >= clipRight) {
				width -= x + width - clipRight;
			}
			if (y < clipY) {
				final int delta = clipY - y;
				y += delta;
				height -= delta;
			}
			if (y + height >= clipBottom) {
				height -= y + height - clipBottom;
			}
			Game.graphics.fillRect(x, y, width, height);
		}
	}

	static void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		Game.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * perLine is the number of characters per line, and 0 or less means one line of up to 1024. Bit 1
	 * of align raises the text by 6 pixels. Lines step 12 pixels whatever the font height.
	 */
	private static void drawText(final Graphics graphics, final int textId, final int anchorX, int lineY, int perLine, final int align) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		final int height = Game.bitmapFont.getHeight(0);
		final int length = Game.textGlyphs[textId].length;
		int x = 0;
		if ((align & 2) != 0) {
			lineY -= 6;
		}
		if (perLine <= 0) {
			perLine = 1024;
		}
		for (int i = 0; i < length; ++i) {
			if (i % perLine == 0) {
				// The centring width adds 1 pixel per character that x itself does not advance.
				int lineWidth = 0;
				for (int j = i; j < Math.min(length, i + perLine); ++j) {
					lineWidth += Game.bitmapFont.getCharWidth(Game.textGlyphs[textId][j]);
					++lineWidth;
				}
				// bit 0 of align centres each line on anchorX
				if ((align & 1) != 0) {
					x = anchorX - (lineWidth >> 1);
				}
				else {
					x = anchorX;
				}
			}
			final short c = Game.textGlyphs[textId][i];
			final int charWidth = Game.bitmapFont.getCharWidth(c);
			// Characters outside the clip are skipped but still advance x.
			if (lineY + height >= clipY && lineY <= clipY + clipHeight && x + charWidth >= clipX && x <= clipX + clipWidth) {
				Game.bitmapFont.drawChar(graphics, c, x, lineY, 0);
			}
			x += charWidth;
			if (perLine != 0 && (i + 1) % perLine == 0) {
				lineY += 12;
			}
		}
	}

	/**
	 * true saves and false loads. The data is one 40-byte record in store KART7, multi-byte values
	 * little-endian but for the unlock mask, whose high byte is byte 4 and low byte byte 5. The
	 * first of saveBytes is byte 21 and the others bytes 35 to 39. Returns false on a
	 * RecordStoreException, which includes loading when no record exists yet.
	 */
	static boolean saveOrLoadRecord(final boolean save) {
		RecordStore recordStore = null;
		RecordEnumeration enumeration = null;
		Game.recordBusy = true;
		final byte[] data = new byte[40];
		try {
			enumeration = (recordStore = RecordStore.openRecordStore("KART7", true)).enumerateRecords(null, null, false);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if (save) {
				System.out.println("\u5b58\u6863");
				data[1] = Game.bitsA;
				data[3] = Game.ownedHeroes;
				for (int i = 0; i < 2; ++i) {
					data[5 - i] = (byte)(Game.unlockMask >> (i << 3));
				}
				for (int i = 0; i < 4; ++i) {
					data[i + 6] = (byte)(Game.coins >> (i << 3));
				}
				for (int i = 0; i < 4; ++i) {
					data[i + 12] = (byte)(Game.bonusValue >> (i << 3));
				}
				for (int i = 0; i < 4; ++i) {
					data[i + 16] = (byte)(Game.progressFlags >> (i << 3));
				}
				data[20] = (byte)Game.lastHero;
				for (int i = 0; i < 6; ++i) {
					data[i == 0 ? 21 : i + 34] = Game.saveBytes[i];
				}
				data[11] = Game.forceAdvance ? (byte)1 : (byte)0;
				data[10] = (byte)Game.currentLevel;
				data[22] = (byte)Game.bestDepths[1][0];
				data[23] = (byte)Game.bestDepths[1][1];
				data[24] = (byte)Game.bestDepths[5][0];
				data[25] = (byte)Game.bestDepths[5][1];
				for (int i = 0; i < Game.upgradeLevels.length; ++i) {
					data[i + 25 + 1] = (byte)Game.upgradeLevels[i];
				}
				data[33] = (byte)Game.allClearedNotice;
				data[34] = (byte)(Game.tutorialMode ? 1 : 0);
				// The first existing record is overwritten, so the store never grows beyond one
				// record through this method.
				if (enumeration.hasNextElement()) {
					recordStore.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				}
				else {
					recordStore.addRecord(data, 0, data.length);
				}
			}
			else {
				System.out.println("\u8bfb\u6863");
				final byte[] record = recordStore.getRecord(enumeration.nextRecordId());
				Game.bitsA = record[1];
				Game.ownedHeroes = record[3];
				// A stored 0 in either byte is read back as 1.
				if (Game.bitsA == 0) {
					Game.bitsA = 1;
				}
				if (Game.ownedHeroes == 0) {
					Game.ownedHeroes = 1;
				}
				Game.unlockMask = 0;
				for (int i = 0; i < 2; ++i) {
					Game.unlockMask = (short)((Game.unlockMask << 8) + (record[4 + i] & 0xFF));
				}
				Game.coins = 0;
				for (int i = 0; i < 4; ++i) {
					Game.coins = (Game.coins << 8) + (record[9 - i] & 0xFF);
				}
				// Coins are clamped to 0..999999 and score only above, at 9999.
				if (Game.coins < 0) {
					Game.coins = 0;
				}
				if (Game.coins > 999999) {
					Game.coins = 999999;
				}
				// Four 8-bit shifts push any earlier value out of the 32-bit int, so score and
				// progressFlags need no reset before this loop.
				for (int i = 0; i < 4; ++i) {
					Game.bonusValue = (Game.bonusValue << 8) + (record[15 - i] & 0xFF);
				}
				if (Game.bonusValue > 9999) {
					Game.bonusValue = 9999;
				}
				for (int i = 0; i < 4; ++i) {
					Game.progressFlags = (Game.progressFlags << 8) + (record[19 - i] & 0xFF);
				}
				Game.lastHero = record[20];
				for (int i = 0; i < 6; ++i) {
					Game.saveBytes[i] = record[i == 0 ? 21 : i + 34];
				}
				Game.currentLevel = record[10];
				Game.forceAdvance = record[11] == 1;
				Game.bestDepths[1][0] = record[22];
				Game.bestDepths[1][1] = record[23];
				Game.bestDepths[5][0] = record[24];
				Game.bestDepths[5][1] = record[25];
				for (int i = 0; i < Game.upgradeLevels.length; ++i) {
					Game.upgradeLevels[i] = record[i + 25 + 1];
				}
				Game.allClearedNotice = record[33];
				Game.tutorialMode = record[34] == 1;
			}
		}
		catch (RecordStoreException ex) {
			return false;
		}
		finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				}
				catch (RecordStoreException ex) {
				}
			}
			System.gc();
			Game.recordBusy = false;
		}
		return true;
	}

	static void startSlowMotion() {
		slowMotionTimer = 12288;
		slowMotion = true;
		startShake(2457, 1, 2, 4);
	}

	/**
	 * Any exception is swallowed, which can leave the actor only partly set up.
	 */
	private static void initActor(final int car, final Actor actor) {
		try {
			actor.resetState(0, 0, 0, 0);
			actor.brakeRate = Game.brakeRates[car] << 12;
			actor.accelRate = Game.accelRates[car] << 4;
			for (int j = 0; j < 4; ++j) {
				// Slot 0 never gets the bonus. In mode 5, slots 1 to 3 add speedBonus chosen by
				// column 3 of the selected level's data.
				final int speed = (j != 0) ? (Game.kartSpeeds[car][j] + (Game.gameMode == 5 ? Game.speedBonus[Game.heroStats[Game.selectedIndex][3]] : 0)) : Game.kartSpeeds[car][j];
				actor.stateSpeeds[j] = speed << 11;
			}
			
			actor.speedThresholds = new int[8];
			actor.speedThresholds[0] = 0;
			for (int k = 0; k < 7; ++k) {
				// The thresholds are multiples of 50 in 12-bit fixed point, times 10/36. For the
				// first, (50<<12)*10/36 = 56888. The largest, 350, reaches 14336000 before the
				// division, which still fits in an int.
				actor.speedThresholds[k + 1] = ((k + 1) * 50 << 12) * 10 / 36;
			}
			
			actor.bounds = new short[12];
			actor.bounds[0] = (short)(Game.steerDivisors[car] * 10);
			actor.bounds[1] = (short)(Game.steerDecayDivisors[car] * 10);
			actor.bounds[2] = (short)(Game.steerInputs[car] * 100);
			actor.knockback = actor.bounds[2];
			actor.bounds[4] = (short)Game.paletteTableD[car];
			actor.bounds[5] = (short)Game.paletteTableE[car];
			actor.bounds[6] = (short)Game.damageBonus[car];
			actor.bounds[7] = (short)Game.armorBonus[car];
			actor.bounds[8] = (short)Game.dodgeBonus[car];
			actor.bounds[9] = (short)Game.kartDepths[car];
			actor.bounds[10] = 0;
			actor.bounds[11] = 0;
			Game.boostTopSpeed = Game.topSpeeds[Game.audioBuffer[3]];
			Game.normalTopSpeed = Game.boostTopSpeed / 4;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Expands each 64x22 source image into one-pixel-high rows of growing width,
	// tinted towards an edge color near the top and bottom limits.
	private static void buildGradientImages() {
		for (int sheet = 0; sheet < 2; sheet++) {
			stripSources[sheet].getRGB(pixelBuffer, 0, 64, 0, 0, 64, 22);
			// The source image is dropped once its pixels are copied, freeing memory before the
			// rows are built.
			stripSources[sheet] = null;
			System.gc();
			int[] pixels = pixelBuffer;
			Image[] frames = roadStrips[sheet];
			int colorA = colorPalette[2];
			int colorB = colorPalette[3];
			int limitLo = configValues[5];
			int limitHi = configValues[6];
			int span = configValues[4];
			int maxY = 600;
			int minY = 22;
			int outIndex = 0;
			// y takes 22, 30, ..., 598, so 73 images are written per sheet and scratchPixels must
			// hold at least 598 ints.
			for (int y = minY; y <= maxY; y += 8) {
				int t = 0;
				int edge = 0;
				if (y >= limitHi) {
					// t runs from 0 at limitHi towards 256 at maxY; the low branch mirrors this,
					// reaching 256 at minY.
					t = (y - limitHi << 8) / (maxY - limitHi);
					edge = colorA;
				} else if (y <= limitLo) {
					t = (y - limitLo << 8) / (minY - limitLo);
					edge = colorB;
				}
				// Picks which of the 22 source rows feeds this width; e.g. y 100 and span 10 give
				// 5376, phase 8.
				int offset = 256000 / y * 21 / span;
				int phase = offset % 22;
				int[] row = scratchPixels;
				int rows = 1;
				int width = y;
				// This is 128 in 8.8 fixed point over the width, so the half-row walks the 64
				// source columns once and the mirrored write fills the other half.
				int step = 32768 / width;
				for (int r = 0; r < rows; r++) {
					int pos = (phase + r) % 22 * 64 << 8;
					int base = r * width;
					for (int x = 0; x < width >> 1; x++) {
						int px = pixels[pos >> 8];
						// At a row's last column the next pixel belongs to the following source
						// row, so no blend is done.
						if (((pos >> 8) + 1) % 64 != 0) {
							px = blendColor(pixels[(pos >> 8) + 1], px, pos & 0xFF);
						}
						int color = blendColor(edge, px, t);
						row[base + x] = color;
						row[base + (width - x - 1)] = color;
						pos += step;
					}
				}
				frames[outIndex++] = Image.createRGBImage(scratchPixels, y, 1, false);
			}
		}
	}

	// Blends two RGB colors; amount is 0..256 towards "from". Result is opaque.
	private static int blendColor(int from, int to, int amount) {
		int mask = 0xFF0000;
		int result = 0xFF000000;
		// The early returns hand back an input unchanged, alpha included.
		if (amount <= 0) {
			return to;
		}
		if (amount >= 256) {
			return from;
		}
		for (int channel = 0; channel < 3; channel++) {
			// Red times amount can pass the int sign bit; the bit pattern stays right, and the
			// mask drops the bits the arithmetic shift copies in. E.g. from 0xFF0000, to 0xFFFFFF,
			// amount 128 gives 0xFFFF7F7F.
			result |= (from & mask) * amount + (to & mask) * (256 - amount) >> 8 & mask;
			mask >>= 8;
		}
		return result;
	}

	/**
	 * Type 0 reads a signed byte, 1 a short, 2 an int, 3 an unsigned byte, anything else an
	 * unsigned short.
	 */
	private static int readValue(DataInputStream stream, int type) {
		try {
			if (type == 0) {
				return stream.readByte();
			} else if (type == 1) {
				return stream.readShort();
			} else if (type == 2) {
				return stream.readInt();
			} else if (type == 3) {
				return stream.readUnsignedByte();
			} else {
				return stream.readUnsignedShort();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	private static byte[] readBytes(DataInputStream stream, int length) {
		byte[] bytes = new byte[length];
		try {
			stream.readFully(bytes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bytes;
	}

	private static short[] readShorts(DataInputStream stream, int count) {
		short[] shorts = new short[count];
		try {
			for (int i = 0; i < count; i++) {
				shorts[i] = stream.readShort();
			}
		} catch (Exception ex) {
			// On failure the unread entries stay 0.
			ex.printStackTrace();
		}
		return shorts;
	}

	private static boolean loadAnimSlot(DataInputStream stream) {
		try {
			if (stream.available() <= 0) {
				return false;
			}
			int slot;

			// 255 ends the list; any other value indexes Actor's per-slot tables directly.
			if ((slot = readValue(stream, 3)) == 255) {
				return false;
			}
			// Each frame rect is four shorts; a count of 3 reads 12 shorts.
			int moduleCount = readValue(stream, 4);
			Actor.moduleData[slot] = readShorts(stream, moduleCount << 2);
			int groupCount = readValue(stream, 3);
			Actor.frameStarts[slot] = new short[groupCount + 1];
			int offset = 0;
			for (int index = 1; index <= groupCount; index++) {
				// frameStarts holds running offsets from 0: group counts 2 and 3 give {0, 8, 20},
				// and 20 shorts are read.
				offset += readValue(stream, 3) << 2;
				Actor.frameStarts[slot][index] = (short) offset;
			}
			Actor.frameParts[slot] = readShorts(stream, offset);
			System.gc();
			int entryCount = readValue(stream, 3);
			Actor.animStarts[slot] = new short[entryCount + 1];
			int total = 0;
			for (int i = 1; i <= entryCount; i++) {
				total += readValue(stream, 3);
				Actor.animStarts[slot][i] = (short) total;
			}
			Actor.frameIndices[slot] = readBytes(stream, total);
			Actor.frameDurations[slot] = readBytes(stream, total);
			// Two position bytes per module entry.
			Actor.frameOffsets[slot] = readBytes(stream, total << 1);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	// The units digit of each counter raises the first three stats, the tens digit the last two.
	private static void updateStatValues() {
		for (int row = 0; row < heroStats.length; row++) {
			for (int col = 0; col < 5; col++) {
				if (col < 3) {
					// Sums reaching 10 are capped at 10, and columns 2 and 4 are then held to 8.
					// E.g. base 7 with counter 25 gives 10, 10, 8, 9, 8.
					if (baseStats[row][col] + upgradeLevels[row] % 10 >= 10) {
						heroStats[row][col] = 10;
					} else {
						heroStats[row][col] = baseStats[row][col] + upgradeLevels[row] % 10;
					}
					if (heroStats[row][2] > 8) {
						heroStats[row][2] = 8;
					}
				} else {
					if (baseStats[row][col] + upgradeLevels[row] / 10 >= 10) {
						heroStats[row][col] = 10;
					} else {
						heroStats[row][col] = baseStats[row][col] + upgradeLevels[row] / 10;
					}
					if (heroStats[row][4] > 8) {
						heroStats[row][4] = 8;
					}
				}
			}
		}
	}

	// Performs one loading step; returns true once loading has finished.
	private static boolean stepMenuLoad() {
		System.gc();
		switch (loadStep) {
			case 1: {
					releaseAll();
					saveOrLoadRecord(true);
					waitFrames = 0;
					for (int idx = 0; idx < costTable.length; idx++) {
						// ownedHeroes is a byte; when its top bit is set, sign extension also sets
						// every bit from 8 up, so entries past index 7 are cleared too.
						if ((ownedHeroes & 1 << idx) != 0) {
							costTable[idx][0] = 0;
						}
					}
					break;
				}
			case 2:
				if (waitFrames < 12) {
					// Stepping back here and forward at the end holds this step for 12 calls,
					// counted by waitFrames.
					loadStep--;
					waitFrames++;
				}
				break;
			case 3:
				fillBuffer(5);
				break;
			case 4:
				labelDelay = 0;
				break;
			case 5:
				updateStatValues();
				releaseResources();
				break;
			case 7:
				waitFrames = 0;
				break;
			case 9:
				if (waitFrames < 12) {
					loadStep--;
					waitFrames++;
				} else {
					waitFrames = 0;
				}
				break;
			case 10:
				if (waitFrames < 12) {
					loadStep--;
					waitFrames++;
				} else {
					waitFrames = 0;
				}
				break;
			case 11:
				for (int idx = 0; idx < stateColors.length; idx++) {
					// Amount runs from 128 up, so entries go from a half blend to exactly
					// 0xFF0000, reached at index 128.
					stateColors[idx] = blendColor(0xFF0000, 0xFFFFFF, idx + 128);
				}
				break;
			case 12:
				// Loaded once; later passes keep the existing sheet and actors.
				if (flashSheet == null) {
					(flashSheet = new SpriteSheet()).load("/OP");
					flashSheet.select(0, 0);
					if (backdropSprite == null) {
						backdropSprite = new Actor(22, 0, flashSheet, true);
						menuCursor = new Actor(22, 1, flashSheet, true);
					}
				}
				break;
			case 13:
				(selectSheet = new SpriteSheet()).load("/selp");
				selectSheet.select(0, 0);
				selectFrame = new Actor(-1, 15, 0, selectSheet, true);
				new Actor(-1, 15, 1, selectSheet, true);
				confirmSprite = new Actor(-1, 15, 2, selectSheet, true);
				break;
			case 15:
				portraitSheets = new SpriteSheet[7];
				portraits = new Actor[7];
				for (int idx = 0; idx < portraits.length; idx++) {
					portraitSheets[idx] = new SpriteSheet();
					portraitSheets[idx].load("/UC" + idx);
					portraitSheets[idx].select(0, 0);
					portraits[idx] = new Actor(-1, idx + 33, 0, portraitSheets[idx], true);
				}
				break;
			case 16:
				stagePreviews = new Image[6];
				try {
					loadResourceIndex("/trsp");
					for (int idx = 0; idx < 6; idx++) {
						byte[] chunk = readChunk(idx);
						stagePreviews[idx] = Image.createImage(chunk, 0, chunk.length);
					}
					closeResource();
				} catch (Exception ex) {
					System.out.println("123123");
				}
				break;
			case 19: {
					Math.max(Math.max(Math.max(0, 12), 7), 16);
					break;
				}
			case 22:
				loadMusic(0);
				break;
			case 28:
				// The only exit; every other value, listed or not, moves on to the next step.
				return true;
			default:
				break;
		}
		loadStep++;
		return false;
	}

	private static void releaseResources() {
		if (null != propSheet) {
			propSheet.release();
			propSheet.data = null;
			propSheet = null;
		}
		if (null != efaSheet) {
			efaSheet.release();
			efaSheet.data = null;
			efaSheet = null;
		}

		if (null != selectSheet) {
			selectSheet.release();
			selectSheet.data = null;
			selectSheet = null;
		}
		if (null != reSheet) {
			reSheet.release();
			reSheet.data = null;
			reSheet = null;
		}

		if (null != itemIcon) {
			itemIcon = null;
		}
		if (null != popup) {
			popup = null;
		}

		if (null != playerHitEffect) {
			playerHitEffect = null;
		}
		if (null != playerSpark) {
			playerSpark = null;
		}
		if (null != bannerSprite) {
			bannerSprite = null;
		}
		if (null != downEntity) {
			downEntity = null;
		}
		if (null != downEntity) {
			downEntity = null;
		}
		if (null != downEntity) {
			downEntity = null;
		}

		// obstacles sets the bound; entries of the other arrays past its length are left in place.
		for (int idx = 0; idx < obstacles.length; idx++) {
			if (null != obstacles[idx]) {
				obstacles[idx] = null;
			}
			if (idx < actors.length && null != actors[idx]) {
				actors[idx] = null;
			}
			if (idx < knockoutAnims.length && null != knockoutAnims[idx]) {
				knockoutAnims[idx] = null;
			}
			if (idx < effectSprites.length && null != effectSprites[idx]) {
				effectSprites[idx] = null;
			}
			if (idx < targetEffects.length && null != targetEffects[idx]) {
				targetEffects[idx] = null;
			}
			if (idx < actionEffects.length && null != actionEffects[idx]) {
				actionEffects[idx] = null;
			}
		}
	}

	static void clearCaches() {
		titleImage = null;
		backImage = null;
		infoText = null;
		dataBlocks[0] = null;
		System.gc();
	}

    // Runs one step of the race loading sequence; returns true once the last step is done.
    private static boolean stepRaceLoad() {
        int stage;
        // Race states 1 and 5 take the stage from currentLevel, and tutorialMode forces stage 6. Levels
        // above 5 fold back by 6, so level 8 loads stage 2. Every other state uses stage 0.
        if (gameMode != 1 && gameMode != 5) {
            stage = 0;
        } else {
            stage = currentLevel;
            if (tutorialMode) {
                stage = 6;
            } else if (stage > 5) {
                stage -= 6;
            }
        }
        switch (loadStep) {
            case 1:
                {
                    // -2 marks a free slot for the id collection in step 3. The guard allows
                    // sideObjectIds to be shorter than bonusIds.
                    for (int i = 0; i < bonusIds.length; i++) {
                        if (i < sideObjectIds.length) {
                            sideObjectIds[i] = -2;
                        }
                        bonusIds[i] = -2;
                    }
                    raceOver = false;
                    raceGold = 0;
                    coinValue = 0;
                    damageDealt = 0;
                    cycleCounter = 0;
                    enemiesLeft = 3;
                    raceTime = 0L;
                    elapsedMs = 0L;
                    // Six lap slots are cleared, so both lap arrays must hold at least six
                    // entries.
                    for (int i = 0; i < 6; i++) {
                        lapDurations[i] = 0L;
                        lapStarts[i] = 0L;
                    }
                    for (int i = 0; i < messageTimers.length; i++) {
                        messageTimers[i] = 0;
                    }
                    Actor.banking = false;
                    itemBarFull = false;
                    // Old caches, resources and sprite sheets are dropped and collected before
                    // anything for the new race is loaded.
                    clearCaches();
                    releaseResources();
                    System.gc();
                    releaseAll();
                    // Only the first seven sheet slots are cleared. Empty slots are skipped.
                    for (int i = 0; i < 7; i++) {
                        if (portraitSheets[i] != null) {
                            portraitSheets[i].release();
                            portraitSheets[i].data = null;
                            portraitSheets[i] = null;
                            portraits[i] = null;
                        }
                    }
                    stagePreviews = null;
                    System.gc();
                    // Outside race states, the difficulty comes from the selected car and its
                    // stored skin. Stage 6 uses skin 1 and hurdle config 1, and the other stages
                    // use 0.
                    if (gameMode != 1 && gameMode != 5) {
                        playerHero = lastHero;
                        skinIndex = saveBytes[lastHero];
                    } else {
                        playerHero = selectedIndex;
                        if (selectedIndex == 6) {
                            skinIndex = 1;
                            gracSkin = 1;
                        } else {
                            skinIndex = 0;
                            gracSkin = 0;
                        }
                    }
                    // State 5 reads column 4 of the stage settings and other states read column 2,
                    // halved by the shift. A setting of 5 gives hurdle type 2.
                    itemSlotCount = heroStats[selectedIndex][gameMode == 5 ? 4 : 2] >> 1;
                    saveOrLoadRecord(true);
                    slowMotionTimer = 0;
                    slowMotion = false;
                    // itemSlots is cleared using itemShown' length, so it must be at least as
                    // long.
                    for (int i = 0; i < itemShown.length; i++) {
                        itemShown[i] = false;
                        itemSlots[i] = 0;
                    }
                    break;
                }
            case 2:
                // Fresh per-race work arrays, sized for eight entries, or nine where one more
                // entry is held. racerCount must fit within these sizes.
                rowColumns = new int[8];
                rowWorldX = new int[9];
                rowDepths = new int[9];
                rowWorldY = new int[9];
                rowStepX = new int[8];
                rowStepDepth = new int[8];
                rowStepY = new int[8];
                rowScales = new int[9];
                clipBottom = new int[8];
                clipLeft = new int[9];
                clipWidth = new int[9];
                layerIds = new short[8];
                drawCount = new short[8];
                drawables = new Actor[8][10];
                enemyCounts = new short[8];
                enemySprites = new Actor[8][10];
                rowScreenX = new int[9];
                rowScreenY = new int[9];
                rowWidths = new int[9];
                // These countdowns drop by one per race load, not per frame, and stop at zero.
                if (boostTimer > 0) {
                    boostTimer--;
                }
                if (cameraY2 > 0) {
                    cameraY2--;
                }
                focalLength = 120;
                cameraHeight = 1460;
                skylineScroll = 0;
                raceResult = -1;
                break;
            case 3:
                {
                    int chunk = stage;
                    try {
                        loadResourceIndex("/trp");
                        seekChunk(chunk);
                        for (int i = 0; i < colorPalette.length; i++) {
                            // Packs three unsigned bytes into an opaque ARGB colour. For example,
                            // 0x12, 0x34 and 0x56 give 0xFF123456.
                            colorPalette[i] = 0xff000000 | dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8
                                    | dataStream.readUnsignedByte();
                        }
                        for (int i = 0; i < configValues.length; i++) {
                            configValues[i] = dataStream.readShort();
                        }
                        laneCount = 3;
                        laneMask = 3;
                        // Integer division truncates. A configValues[8] of 90 gives (180)/3 = 60, and
                        // 91 gives 182/3 = 60 as well.
                        laneWidth = (configValues[8] << 1) / laneCount;
                        spanCount = 0;
                        // Counts the set bits of laneMask within the laneCount lanes. Mask 3 over
                        // width 3 gives 2.
                        for (int i = 0; i < laneCount; i++) {
                            if ((laneMask >> i & 1) == 1) {
                                spanCount++;
                            }
                        }
                        tileCount = 0;
                        if (0 == 255) {
                            tileCount = -1;
                        }
                        if (configValues[20] > 0) {
                            // Junction tables are only rebuilt when the stage has junctions. With
                            // a count of zero they are left as they were.
                            shapeTable = new short[configValues[20]][];
                            outlineTable = new short[configValues[20]][];
                            for (int i = 0; i < configValues[20]; i++) {
                                shapeTable[i] = new short[2];
                                shapeTable[i][0] = 0;
                                shapeTable[i][1] = 0;
                                outlineTable[i] = new short[3];
                                outlineTable[i][0] = 0;
                                outlineTable[i][1] = 0;
                                outlineTable[i][2] = 0;
                            }
                        }
                        // Each event record holds: a point-count byte, then two shorts per point,
                        // then an entry-count byte, then per entry a kind byte and its payload.
                        // Kind 0 has three bytes, kind 1 four shorts, kind 2 six shorts, kind 3
                        // four shorts. Any other kind leaves the entry null and reads no payload.
                        if (configValues[15] > 0) {
                            shapePartCounts = new byte[configValues[15]];
                            shapeParts = new short[configValues[15]][][];
                            shapeSpans = new short[configValues[15]][];
                            for (int i = 0; i < configValues[15]; i++) {
                                byte pointCount;
                                // A point count of zero or less reads nothing and leaves
                                // shapeSpans[i] null.
                                if ((pointCount = dataStream.readByte()) > 0) {
                                    shapeSpans[i] = new short[pointCount << 1];
                                    for (int j = 0; j < shapeSpans[i].length; j++) {
                                        shapeSpans[i][j] = dataStream.readShort();
                                    }
                                }
                                shapePartCounts[i] = dataStream.readByte();
                                // A negative entry count throws NegativeArraySizeException, which
                                // the catch below prints; loading then goes on to step 4.
                                shapeParts[i] = new short[shapePartCounts[i]][];
                                for (int j = 0; j < shapePartCounts[i]; j++) {
                                    byte kind;
                                    if ((kind = dataStream.readByte()) == 0) {
                                        shapeParts[i][j] = new short[4];
                                        // The kind is kept as element 0 of each entry. Kind 0
                                        // bytes are stored sign-extended.
                                        shapeParts[i][j][0] = (short) kind;
                                        shapeParts[i][j][1] = (short) dataStream.readByte();
                                        shapeParts[i][j][2] = (short) dataStream.readByte();
                                        shapeParts[i][j][3] = (short) dataStream.readByte();
                                    } else if (kind == 1) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) kind;
                                        shapeParts[i][j][1] = dataStream.readShort();
                                        shapeParts[i][j][2] = dataStream.readShort();
                                        shapeParts[i][j][3] = dataStream.readShort();
                                        shapeParts[i][j][4] = dataStream.readShort();
                                    } else if (kind == 2) {
                                        shapeParts[i][j] = new short[7];
                                        shapeParts[i][j][0] = (short) kind;
                                        shapeParts[i][j][1] = dataStream.readShort();
                                        shapeParts[i][j][2] = dataStream.readShort();
                                        shapeParts[i][j][3] = dataStream.readShort();
                                        shapeParts[i][j][4] = dataStream.readShort();
                                        shapeParts[i][j][5] = dataStream.readShort();
                                        shapeParts[i][j][6] = dataStream.readShort();
                                    } else if (kind == 3) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) kind;
                                        shapeParts[i][j][1] = dataStream.readShort();
                                        shapeParts[i][j][2] = dataStream.readShort();
                                        shapeParts[i][j][3] = dataStream.readShort();
                                        shapeParts[i][j][4] = dataStream.readShort();
                                    }
                                }
                            }
                        }
                        if (configValues[16] > 0) {
                            borderWidths = new int[configValues[15]];
                            borderSides = new byte[configValues[15]];
                            borderColors = new int[configValues[15]][2];
                        }
                        eventPositions = new short[configValues[18]];
                        // racerTable gets racerCount + 1 rows, and trackCount is set to racerCount
                        // in the same expression.
                        Actor.racerTable = new int[(trackCount = racerCount) + 1][];
                        for (int i = 0; i < trackCount + 1; i++) {
                            Actor.racerTable[i] = new int[3];
                        }
                        for (int i = 0; i < trackCount + 1; i++) {
                            // The first three rows get 30 and the rest 20, scaled by
                            // textCount/128. With textCount 256 this gives 60 and 40. Column 2
                            // holds the row's own index.
                            Actor.racerTable[i][1] = (i < 3 ? 30 : 20) * textCount >> 7;
                            Actor.racerTable[i][0] = Actor.racerTable[i][1];
                            Actor.racerTable[i][2] = i;
                        }
                        // The reads from here to the traffic table must keep the file's order:
                        // index shorts, second index shorts, index bytes, entry-index shorts,
                        // expand-type bytes, the vehicle block, widths, bonus pairs, then traffic
                        // quads.
                        columnCurves = new int[configValues[18]];
                        columnSlopes = new int[configValues[18]];
                        typeTable = new byte[configValues[18]];
                        for (int i = 0; i < configValues[18]; i++) {
                            columnCurves[i] = dataStream.readShort();
                        }
                        for (int i = 0; i < configValues[18]; i++) {
                            columnSlopes[i] = dataStream.readShort();
                        }
                        for (int i = 0; i < configValues[18]; i++) {
                            typeTable[i] = dataStream.readByte();
                        }
                        columnEvents = new short[configValues[18]];
                        columnShapes = new short[configValues[18]];
                        columnWalls = new short[configValues[18]];
                        for (int i = 0; i < configValues[18]; i++) {
                            columnShapes[i] = dataStream.readShort();
                        }
                        columnFlags = new byte[configValues[18]];
                        for (int i = 0; i < configValues[18]; i++) {
                            columnFlags[i] = dataStream.readByte();
                        }
                        if (configValues[14] != 0) {
                            wallColors = new int[configValues[14]];
                            wallWidths = new short[configValues[14]];
                            wallHeights = new short[configValues[14]];
                            for (int i = 0; i < configValues[14]; i++) {
                                // Masking with 0xff is needed because readByte is signed.
                                // Unmasked, a byte of 0x80 or more would sign-extend over the
                                // higher colour bits.
                                wallColors[i] = 0xff000000 | (dataStream.readByte() & 0xff) << 16
                                        | (dataStream.readByte() & 0xff) << 8 | dataStream.readByte() & 0xff;
                                wallWidths[i] = dataStream.readShort();
                                wallHeights[i] = dataStream.readShort();
                            }
                        } else {
                            wallColors = null;
                            wallWidths = null;
                            wallHeights = null;
                        }
                        for (int i = 0; i < configValues[18]; i++) {
                            columnWalls[i] = dataStream.readShort();
                        }
                        // Collect the distinct road bonus ids; -2 marks a free slot.
                        for (int i = 0; i < configValues[18]; i++) {
                            columnEvents[i] = (short) dataStream.readByte();
                            eventPositions[i] = dataStream.readShort();
                            if (columnEvents[i] != -1) {
                                for (int j = 0; j < bonusIds.length && bonusIds[j] != columnEvents[i]; j++) {
                                    if (bonusIds[j] == -2) {
                                        bonusIds[j] = columnEvents[i];
                                        break;
                                    }
                                }
                            }
                        }
                        leftSpawnIds = new short[configValues[18]];
                        leftSpawnOffsets = new short[configValues[18]];
                        rightSpawnIds = new short[configValues[18]];
                        rightSpawnOffsets = new short[configValues[18]];
                        for (int i = 0; i < configValues[18]; i++) {
                            leftSpawnIds[i] = (short) dataStream.readByte();
                            // Fixed offsets are applied at load. A stored 250 becomes 50 here, and
                            // a stored 0 becomes 100 in the fourth field.
                            leftSpawnOffsets[i] = (short) (dataStream.readShort() - 200);
                            rightSpawnIds[i] = (short) dataStream.readByte();
                            rightSpawnOffsets[i] = (short) (dataStream.readShort() + 100);
                            if (leftSpawnIds[i] != -1) {
                                // Side object ids are deduplicated the same way as road bonus ids,
                                // with -1 meaning none.
                                for (int j = 0; j < sideObjectIds.length && sideObjectIds[j] != leftSpawnIds[i]; j++) {
                                    if (sideObjectIds[j] == -2) {
                                        sideObjectIds[j] = leftSpawnIds[i];
                                        break;
                                    }
                                }
                            }
                        }
                        // Layer tables get 100 slots plus one per junction.
                        frameImages3 = new Image[100 + configValues[20]][];
                        spritePixels = new int[100 + configValues[20]][];
                        spriteBounds = new byte[100 + configValues[20]][];

                        cameraAngle = 0;
                        prevCameraAngle = 0;

                        cameraHeights = new int[4];
                        cameraHeights[0] = 660;
                        cameraHeights[1] = 660;
                        cameraHeights[2] = 655;
                        cameraHeights[3] = 650;

                        focalLengths = new int[4];
                        focalLengths[0] = 120;
                        focalLengths[1] = 120;
                        focalLengths[2] = 130;
                        focalLengths[3] = 130;

                        spawnDelays = new int[4];
                        spawnDelays[0] = 0;
                        spawnDelays[1] = 0;
                        spawnDelays[2] = 10;
                        spawnDelays[3] = 20;
                        closeResource();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            case 4:

                panelLayer = new SpriteSheet();
                panelLayer.load("/bn");
                panelLayer.prepared = true;
                panelLayer.select(0, 0);
                panelSprite = new Actor(18, -1, panelLayer, true);
                for (int i = 0; i < sideObjectIds.length; i++) {
                    loadSpriteFrames(panelSprite, -8 + sideObjectIds[i]);
                }
                // Slots fill from the start, so the first free slot ends the list of road bonus
                // ids.
                for (int i = 0; i < bonusIds.length && bonusIds[i] != -2; i++) {
                    System.out.println("s_roadBounsID[j1]=" + bonusIds[i]);
                    loadSpriteFrames(panelSprite, bonusIds[i]);
                }
                // Bonus frame 11 is always loaded, and frame 4 only when tutorialMode is set.
                loadSpriteFrames(panelSprite, 11);
                if (tutorialMode) {
                    loadSpriteFrames(panelSprite, 4);
                }
                for (int i = 0; i < 32; i++) {
                    obstacles[i] = new Actor(5, 18, 0, null, true);
                }
                if (panelLayer != null) {
                    panelLayer.release();
                    panelLayer = null;
                    panelSprite = null;
                }
                fillBuffer(6);

                break;
            case 5:

                // Outside race states, racer cars and skins come from the row chosen by
                // options[7]; in races they come from currentLevel's row. Cars with an id of 6 or
                // less use the car id as their skin. Racer entries start at slot 8.
                if (gameMode != 1 && gameMode != 5) {
                    for (int i = 0; i < racerCount; i++) {
                        int car = stageRacers[menuCursors[7]][i];

                        buildRacer(i + 8, stageRacIds[menuCursors[7]][i], car);
                    }
                } else {

                    for (int i = 0; i < racerCount; i++) {
                        int skin = stageRacIds[currentLevel][i];
                        if (stageRacers[currentLevel][i] <= 6) {
                            skin = stageRacers[currentLevel][i];
                        }

                        buildRacer(i + 8, skin, stageRacers[currentLevel][i]);
                    }
                }
                break;

            case 6:
                try {
                    loadResourceIndex("/rbp");
                    byte[] imageBytes = readChunk(skyChunks[stage]);
                    skyImage = Image.createImage(imageBytes, 0, imageBytes.length);
                    closeResource();

                    skyImage.getHeight();

                    loadResourceIndex("/rsp");
                    byte[] groundBytes = readChunk(skylineChunks[stage]);
                    skylineImage = Image.createImage(groundBytes, 0, groundBytes.length);
                    skylineImage.getHeight();
                    closeResource();

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // These are scratch tables for steps 7 and 8. pixelBuffer is dropped again in
                // step 9. Each side has 73 wall images.
                pixelBuffer = new int[1408];
                stripSources = new Image[2];
                roadStrips = new Image[2][73];

                waitFrames = 0;

                break;
            case 7:

                loadResourceIndex("/rp");
                for (int i = 0; i < 2; i++) {
                    // Each stage has two bush images, read from chunks 2n and 2n+1.
                    byte[] frameBytes = readChunk(stripChunks[stage] * 2 + i);
                    stripSources[i] = Image.createImage(frameBytes, 0, frameBytes.length);
                    System.gc();
                }

                closeResource();

                break;
            case 8:
                buildGradientImages();
                break;
            case 9:
                stripLaneWidths = new short[73];
                for (int i = 0; i < 73; i++) {
                    if (roadStrips[0][i] != null) {
                        // Width per lane is the image width divided by laneCount. Missing images
                        // leave the width at 0.
                        stripLaneWidths[i] = (short) (roadStrips[0][i].getWidth() / laneCount);
                    }
                }

                pixelBuffer = null;

                try {
                    loadResourceIndex("/trprv");

                    // Levels above 5 map down by 6, matching the stage fold above. Level 7 uses
                    // preview 1.
                    int previewIndex = currentLevel > 5 ? currentLevel - 5 - 1 : currentLevel;
                    byte[] imageBytes = readChunk(previewIndex);
                    backgroundImage = Image.createImage(imageBytes, 0, imageBytes.length);
                    closeResource();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                System.gc();
                break;
            case 10:
                propSheet = new SpriteSheet();
                propSheet.load("/prop");
                propSheet.select(0, 0);
                propSprite = new Actor(-1, 20, 0, propSheet, true);
                endSprite = new Actor(-1, 20, 9, propSheet, true);

                for (int i = 0; i < racerCount; i++) {
                    actionEffects[i] = new Actor(-1, 20, 0, propSheet, true);
                }
                playerActionEffect = new Actor(-1, 20, 0, propSheet, true);
                itemIcon = new Actor(-1, 20, 0, propSheet, true);
                popup = new Actor(-1, 20, 0, propSheet, true);
                selector = new Actor(-1, 20, 20, propSheet, true);

                efaSheet = new SpriteSheet();
                efaSheet.load("/efa");
                efaSheet.select(0, 0);
                playerHitEffect = new Actor(-1, 19, -1, efaSheet, true);
                downEntity = new Actor(-1, 19, -1, efaSheet, true);
                bannerSprite = new Actor(-1, 19, -1, efaSheet, true);
                playerSpark = new Actor(-1, 19, -1, efaSheet, true);

                for (int i = 0; i < racerCount; i++) {
                    targetEffects[i] = new Actor(-1, 19, -1, efaSheet, true);
                    effectSprites[i] = new Actor(-1, 19, -1, efaSheet, true);
                }
                break;
            case 11:
                cd0Sheet = new SpriteSheet();
                cd0Sheet.load("/cd0");
                cd0Sheet.select(0, 0);
                uiSheet = new SpriteSheet();
                uiSheet.load("/ui");
                uiSheet.select(0, 0);

                menuSprite = new Actor(14, 0, uiSheet, true);
                cd0Sprite = new Actor(13, 0, cd0Sheet, false);
                cd0Sprite.setPosition(120, 160);
                break;
            case 12:
                effectSheet = new SpriteSheet();
                effectSheet.load("/xfc");
                effectSheet.select(0, 0);

                statusEffect = new Actor(-1, 16, -1, effectSheet, true);
                boostOverlay = new Actor(-1, 16, -1, effectSheet, true);
                break;
            case 13:
                // Difficulty 6 loads graphics set 3 and also sets the rival set to 3. gracIndex
                // is only changed here.
                if (playerHero == 6) {
                    playerHero = 3;
                    gracIndex = 3;
                }

                actorSheet = new SpriteSheet();
                actorSheet.load("/grac" + playerHero);
                actorSheet.selectSkin(skinIndex);
                gracSheet = new SpriteSheet();
                gracSheet.load("/grac" + gracIndex);
                gracSheet.select(gracSkin, 0);

                break;
            case 14:

                racSheet = new SpriteSheet();
                racSheet.load("/rac" + playerHero);
                racSheet.frameDurations = new int[5];
                racSheet.frameDurations[0] = 0;
                racSheet.frameDurations[1] = 0;
                racSheet.frameDurations[2] = 0;
                racSheet.frameDurations[3] = 0;
                racSheet.frameDurations[4] = 0;
                racSheet.prepared = true;

                racSheet.select(skinIndex, 0);

                break;
            case 15:
                // actorSheet is loaded in step 13 only to be released here, so step 13 must run
                // before this one.
                if (actorSheet != null) {
                    actorSheet.release();
                    actorSheet.data = null;
                    actorSheet = null;
                }

                playerSprite = new Actor(1, racSpawnIds[playerHero], 0, racSheet, true);

                playerOverlay = new Actor(1, gracSpawnIds[gracIndex], 1, gracSheet, true);

                initActor(playerHero, playerSprite);
                // The player starts four segments before the end, at offset 1023, the last unit of
                // a 1024-unit segment. The previous position and lane are set equal to the current
                // ones.
                playerSprite.column = configValues[18] - 4;
                playerSprite.subColumnPos = 1023;

                playerSprite.row = 0;
                fadeFrames = 0;
                playerSprite.prevColumn = playerSprite.column;
                playerSprite.prevSubPos = playerSprite.subColumnPos;
                playerSprite.prevRow = playerSprite.row;
                playerSprite.speed = 0;
                Actor.thresholdIndex = 1;
                playerSprite.active = true;

                break;
            case 16:
                guardSprite = new Actor(2, racSpawnIds[playerHero], 0, racSheet, true);
                guardSprite.copyFrom(playerSprite);
                // Copies of the player have stats[9] halved. For example, 40 becomes 20.
                guardSprite.bounds[9] >>= 1;

                for (int i = 0; i < racerCount; i++) {
                    // Only even-index opponents get a grid row, as i / 2: opponents 0, 2 and 4 get
                    // rows 0, 1 and 2.
                    if (i % 2 == 0) {
                        actors[i].markerIcon = i / 2;
                    }
                    actors[i].copyFrom(playerSprite);
                    actors[i].bounds[9] >>= 1;
                }

                System.gc();

                waitFrames = 0;
                break;
            case 17:
                initActors();
                break;

            case 18:
                try {
                    loadResourceIndex("/hd");
                    byte[] backdropBytes;
                    backdrop = Image.createImage(backdropBytes = readChunk(selectedIndex), 0, backdropBytes.length);
                    closeResource();
                } catch (Exception exception) {
                    System.out.println("123123");
                }
                break;
            case 19:
                hdpSheet = new SpriteSheet();
                hdpSheet.load("/hdp");
                hdpSheet.select(0, 0);
                hudPortrait = new Actor(-1, 24, -1, hdpSheet, true);

                hdp2Sheet = new SpriteSheet();
                hdp2Sheet.load("/hdp2");
                hdp2Sheet.select(0, 0);

                banner = new Actor(-1, 25, -1, hdp2Sheet, true);
                break;
            case 20:
                int imageSet = selectedIndex;
                // Stage 6 shares stage 3's image set. The actor type is the set number plus 27.
                if (selectedIndex == 6) {
                    imageSet = 3;
                }
                glowSheet = new SpriteSheet();

                glowSheet.load("/SL" + imageSet);

                glowSheet.select(skinIndex, 0);

                heroEffect = new Actor(-1, imageSet + 27, 0, glowSheet, true);
                break;

            case 21:
                pinSheet = new SpriteSheet();
                pinSheet.load("/pin");
                pinSheet.select(0, 100);

                fgFrame = new Actor(-1, 21, -1, pinSheet, true);
                slotHint = new Actor(-1, 21, 2, pinSheet, true);
                flashEffect = new Actor(-1, 21, 1, pinSheet, true);
                for (int i = 0; i < racerCount; i++) {
                    // Each racer's pointer uses frame i + 6.
                    knockoutAnims[i] = new Actor(-1, 21, i + 6, pinSheet, true);
                }

                burstEffect = new Actor(-1, 21, 11, pinSheet, true);

                rivalMarkers = new Actor[3];

                for (int i = 0; i < 3; i++) {
                    rivalMarkers[i] = new Actor(-1, 21, 13, pinSheet, true);
                }
                break;

            case 25:
                System.gc();
                break;
            case 26:
                cameraPhase = 0;
                cameraPitch = 0;
                cameraColumn = playerSprite.column;
                cameraSubPos = playerSprite.subColumnPos - 600;
                cameraLateral = playerSprite.lateralPos;
                columnHeight = 0;
                curveTotal = 0;
                cameraEaseTimer = 0;
                // Camera starts 600 units behind the player, wrapping to the previous segment.
                if (cameraSubPos < 0) {
                    cameraSubPos += 1024;
                    if (--cameraColumn < 0)
                        cameraColumn += configValues[18];
                }
                skyScroll = 0;
                deathCount = 0;
                slopeTotal = 160;
                playerRank = -1;
                // boostTimer has already been decremented once in step 2, so a timer of 1 has run
                // out by this point and the normal top speed is used.
                topSpeed = boostTimer > 0 ? boostTopSpeed : normalTopSpeed;
                introTimer = 0;
                introPhase = 0;
                finished = false;
                cameraLateral = playerSprite.lateralPos;
                packetIndex = 0;
                Actor.clearPending();
                initRandomTable();
                idleTime = 0L;
                // State 5 starts in level state 3, and all other states in 5.
                lapCount = gameMode == 5 ? 3 : 5;
                for (int i = 0; i < raceStats.length; i++) {
                    raceStats[i] = 0;
                }
                drawBorder = false;
                bannerTimer = 0;
                cooldown = -1;
                fireTimer = 0;
                bonusCountdown = 0;
                break;
            case 27:
                skyScroll = 0;
                deathCount = 0;

                Actor.placeRacers();

                shakeCooldown = 0;
                slowMotionTimer = 0;
                tickValue = 0;
                // Current and target top speed start equal, so the race begins with no speed
                // change pending.
                currentTopSpeed = targetTopSpeed = topSpeed;
                cameraPull = 0;
                break;
            case 28:

                loadMusic(stageMusic[stage]);
                playMusic(stageMusic[stage], -1);
                loadMusic(5);
                loadMusic(6);

                return true;
            default:
                break;
        }

        loadStep++;
        return false;
    }

    // Renders every frame of the given animation into its own pixel buffer and records its bounds.
    private static void loadSpriteFrames(Actor actor, int animNo) {
        actor.playAnim(animNo);
        // rowOffset is where the chosen animation starts within this spawn's frame list, so each
        // frame lands in a fixed slot. For example, with starts {0, 4, 9}, animation 1 fills slots
        // 22 to 26 (18 + 4 + k).
        short startFrame = Actor.animStarts[actor.spawnId][0];
        int rowOffset = Actor.animStarts[actor.spawnId][actor.animIndex] - startFrame;
        short startIndex = Actor.animStarts[actor.spawnId][actor.animIndex];
        int count = Actor.animStarts[actor.spawnId][actor.animIndex + 1] - startIndex;
        for (int k = 0; k < count; k++) {
            // Frame numbers are read as unsigned bytes, so indices 0 to 255 are possible.
            actor.frame = Actor.frameIndices[actor.spawnId][startIndex + k] & 0xff;
            int frameIdx = actor.frame;
            int id = rowOffset + 18 + k;
            int[] bounds = new int[4];
            // bounds come back as {left, top, width, height} relative to the sprite origin.
            actor.getFrameBounds(bounds, frameIdx, 0, 0, 0);
            int offX = bounds[0];
            int offY = bounds[1];
            int bw = bounds[2];
            int bh = bounds[3];
            // Clipping is switched off before rendering into the off-screen buffer.
            actor.useClip = false;
            spritePixels[id] = new int[bw * bh];
            // Shifting by -offX and -offY puts the frame's top-left bound at buffer index 0.
            actor.renderFrameToBuffer(spritePixels[id], -offX, -offY, bw, frameIdx);
            // Bounds are stored as signed bytes, so values outside -128..127 wrap when cast.
            spriteBounds[id] = new byte[4];
            spriteBounds[id][0] = (byte) offX;
            spriteBounds[id][1] = (byte) offY;
            spriteBounds[id][2] = (byte) bw;
            spriteBounds[id][3] = (byte) bh;
            // Each frame allocates its own buffer, so collecting between frames keeps peak heap
            // lower.
            System.gc();
            System.out.println(" id=" + (rowOffset + 18 + k));
        }
    }

    // Builds the actor for the given slot and, except for slot 12, pre-renders it
    // together with its matching "/grac" sprite into one pixel buffer.
    private static void buildRacer(int slot, int racId, int kind) {
        // With racId or kind equal to -1 nothing is built and the slot keeps its previous
        // contents.
        if (racId != -1 && kind != -1) {
            int sheetKind = kind;
            int gracFrame = 0;
            sheetPalette = 0;
            // Kinds 0 to 5 use their own "/grac" sheet with gracFrame 0. Kinds 7 to 14 reuse sheets 0
            // to 4, mostly with gracFrame 1. Kind 12 matches kind 0. Kind 6 reuses sheet 3, forces
            // racId to 3 and sets the variant flag. Any other kind uses its own value as the sheet
            // number.
            switch (sheetKind) {
                case 0:
                    sheetKind = 0;
                    gracFrame = 0;
                    break;
                case 1:
                    sheetKind = 1;
                    gracFrame = 0;
                    break;
                case 2:
                    sheetKind = 2;
                    gracFrame = 0;
                    break;
                case 3:
                    sheetKind = 3;
                    gracFrame = 0;
                    break;
                case 4:
                    sheetKind = 4;
                    gracFrame = 0;
                    break;
                case 5:
                    sheetKind = 5;
                    gracFrame = 0;
                    break;
                case 6:
                    sheetKind = 3;
                    gracFrame = 0;
                    sheetPalette = 1;
                    racId = 3;
                    break;
                case 7:
                    sheetKind = 0;
                    gracFrame = 1;
                    break;
                case 8:
                    sheetKind = 3;
                    gracFrame = 1;
                    break;
                case 9:
                    sheetKind = 1;
                    gracFrame = 1;
                    break;
                case 10:
                    sheetKind = 4;
                    gracFrame = 1;
                    break;
                case 11:
                    sheetKind = 2;
                    gracFrame = 1;
                    break;
                case 12:
                    sheetKind = 0;
                    gracFrame = 0;
                    break;
                case 13:
                    sheetKind = 1;
                    gracFrame = 1;
                    break;
                case 14:
                    sheetKind = 4;
                    gracFrame = 1;
                    break;
                default:
                    break;
            }
            (enemySheet = new SpriteSheet()).load("/rac" + racId);
            enemySheet.prepared = true;
            enemySheet.select(sheetPalette, 0);
            (gracLayer = new SpriteSheet()).load("/grac" + sheetKind);
            gracLayer.prepared = true;
            gracLayer.select(sheetPalette, 0);
            // gracSpawnIds and racSpawnIds are indexed by sheetKind and racId, so both must be valid
            // indices into those tables.
            menuIcon = new Actor(2, gracSpawnIds[sheetKind], 0, gracLayer, true);
            // Slots start at 8; slot 8 maps to actors[0], so a slot below 8 fails here.
            actors[slot - 8] = new Actor(2, racSpawnIds[racId], 0, enemySheet, true);
            actors[slot - 8].drawFrame = slot;
            if (slot - 8 == 0) {
                // Only the first slot offsets its markerIcon by 156.
                actors[slot - 8].markerIcon = kind + 156;
            } else {
                actors[slot - 8].markerIcon = kind;
            }
            actors[slot - 8].targetColumn = 0;
            if (slot - 8 == 4) {
                // Slot 12 draws with frame 10 and is the one slot that gets no pre-rendered
                // buffer.
                actors[slot - 8].drawFrame = slot - 2;
            }
            if (slot - 8 != 4) {
                Actor slotActor = actors[slot - 8];
                int[] bounds = new int[4];
                int[] menuBounds = new int[4];
                slotActor.getFrameBounds(bounds, 0, 0, 0, 0);
                // gracFrame is used as the frame number of the "/grac" sprite, so it selects frame 0 or
                // 1.
                menuIcon.getFrameBounds(menuBounds, gracFrame, 0, 0, 0);
                // The buffer is as wide as the wider of the two sprites and as tall as both
                // stacked. For example, bounds {-10,-20,20,30} and {-12,-5,24,10} give minX -12,
                // minY -20, maxW 24, totalH 40, so 960 ints.
                int minX = Math.min(bounds[0], menuBounds[0]);
                int minY = Math.min(bounds[1], menuBounds[1]);
                int maxW = Math.max(bounds[2], menuBounds[2]);
                int totalH = bounds[3] + menuBounds[3];
                slotActor.useClip = false;
                spritePixels[slot] = new int[maxW * totalH];
                // The slot sprite goes on top, and the last argument passes how far its top sits
                // from the "/grac" sprite's top.
                slotActor.renderToBuffer(spritePixels[slot], -minX, -bounds[1], maxW, bounds[1] - menuBounds[1], 0);
                menuIcon.renderFrameToBuffer(spritePixels[slot], -minX, -minY, maxW, gracFrame);
                spriteBounds[slot] = new byte[4];
                spriteBounds[slot][0] = (byte) minX;
                spriteBounds[slot][1] = (byte) minY;
                spriteBounds[slot][2] = (byte) maxW;
                spriteBounds[slot][3] = (byte) totalH;
                System.gc();
            }
            // After this point only spritePixels and spriteBounds hold the rendered image, because the
            // sprite frames and both sheets are dropped.
            if (actors[slot - 8] != null) {
                actors[slot - 8].images.data = null;
            }
            if (menuIcon != null) {
                menuIcon.images.data = null;
            }
            if (enemySheet != null) {
                enemySheet.release();
                enemySheet.data = null;
                enemySheet = null;
            }
            if (gracLayer != null) {
                gracLayer.release();
                gracLayer.data = null;
                gracLayer = null;
            }
            if (guardSprite != null) {
                guardSprite = null;
            }
            System.gc();
            return;
        }
    }

    /**
     * Releases every loaded sheet, sprite and per-stage table and stops MIDI playback, then forces
     * a collection. Each release is guarded, so calling this twice is harmless.
     */
    private static void releaseAll() {
        tutorialStep = 0;
        stopMusic();
        for (int i = 1; i <= 4; i++) {
            dataBlocks[i] = null;
        }
        dataBlocks[5] = null;
        dataBlocks[6] = null;
        borderImage = null;
        if (null != glowSheet) {
            glowSheet.release();
            glowSheet.data = null;
            glowSheet = null;
        }
        if (null != efaSheet) {
            efaSheet.release();
            efaSheet.data = null;
            efaSheet = null;
        }
        if (null != propSheet) {
            propSheet.release();
            propSheet.data = null;
            propSheet = null;
        }
        if (null != pinSheet) {
            pinSheet.release();
            pinSheet.data = null;
            pinSheet = null;
        }
        if (null != racSheet) {
            racSheet.release();
            racSheet.data = null;
            racSheet = null;
        }
        if (null != gracSheet) {
            gracSheet.release();
            gracSheet.data = null;
            gracSheet = null;
        }
        if (null != actorSheet) {
            actorSheet.release();
            actorSheet.data = null;
            actorSheet = null;
        }
        if (null != effectSheet) {
            effectSheet.release();
            effectSheet.data = null;
            effectSheet = null;
        }
        if (null != statusEffect) {
            statusEffect.release();
            statusEffect = null;
        }
        if (null != cd0Sprite) {
            cd0Sprite.release();
            cd0Sprite = null;
        }
        if (null != cd0Sheet) {
            cd0Sheet.release();
            cd0Sheet.data = null;
            cd0Sheet = null;
        }
        if (panelLayer != null) {
            panelLayer.release();
            panelLayer = null;
            panelSprite = null;
        }
        if (null != boostOverlay) {
            boostOverlay.release();
            boostOverlay = null;
        }
        if (null != enemySprites) {
            for (int i = 0; i < enemySprites.length; i++) {
                for (int j = 0; j < enemySprites[i].length; j++) {
                    enemySprites[i][j] = null;
                }
                enemySprites[i] = null;
            }
            enemySprites = null;
        }
        // Only the first racerCount entries are visited, and actors itself stays allocated; only their
        // image frames are dropped.
        for (int i = 0; i < racerCount; i++) {
            if (actors[i] != null) {
                actors[i].images.data = null;
            }
        }
        if (null != gracLayer) {
            gracLayer.release();
            gracLayer.data = null;
            gracLayer = null;
        }
        rowColumns = null;
        rowWorldX = null;
        rowDepths = null;
        rowWorldY = null;
        rowStepX = null;
        rowStepDepth = null;
        rowStepY = null;
        rowScales = null;
        clipBottom = null;
        clipLeft = null;
        clipWidth = null;
        layerIds = null;
        drawCount = null;
        enemyCounts = null;
        if (drawables != null) {
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = null;
            }
            drawables = null;
        }
        rowScreenX = null;
        rowScreenY = null;
        rowWidths = null;
        skyImage = null;
        skylineImage = null;
        columnCurves = null;
        columnSlopes = null;
        typeTable = null;
        wallColors = null;
        wallWidths = null;
        wallHeights = null;
        stripLaneWidths = null;
        if (shapeTable != null) {
            for (int i = 0; i < shapeTable.length; i++) {
                shapeTable[i] = null;
            }
            shapeTable = null;
        }
        if (outlineTable != null) {
            for (int i = 0; i < outlineTable.length; i++) {
                outlineTable[i] = null;
            }
            outlineTable = null;
        }
        leftSpawnIds = null;
        leftSpawnOffsets = null;
        columnFlags = null;
        if (roadStrips != null) {
            for (int i = 0; i < roadStrips.length; i++) {
                if (roadStrips[i] != null) {
                    for (int j = 0; j < roadStrips[i].length; j++) {
                        roadStrips[i][j] = null;
                    }
                }
                roadStrips[i] = null;
            }
            roadStrips = null;
        }
        shapePartCounts = null;
        shapeSpans = null;
        if (shapeParts != null) {
            for (int i = 0; i < shapeParts.length; i++) {
                if (shapeParts[i] != null) {
                    for (int j = 0; j < shapeParts[i].length; j++) {
                        shapeParts[i][j] = null;
                    }
                    shapeParts[i] = null;
                }
            }
            shapeParts = null;
        }
        cameraHeights = null;
        focalLengths = null;
        spawnDelays = null;
        if (null != playerSprite) {
            playerSprite.release();
            playerSprite = null;
        }
        if (guardSprite != null) {
            guardSprite.release();
            guardSprite = null;
        }
        // Actor.racerTable is shared state, so it is cleared here along with the stage data.
        if (Actor.racerTable != null) {
            for (int i = 0; i < Actor.racerTable.length; i++) {
                Actor.racerTable[i] = null;
            }
            Actor.racerTable = null;
        }
        if (spriteBounds != null) {
            for (int i = 0; i < spriteBounds.length; i++) {
                spriteBounds[i] = null;
            }
            spriteBounds = null;
        }
        if (frameImages3 != null) {
            for (int i = 0; i < frameImages3.length; i++) {
                frameImages3[i] = null;
            }
            frameImages3 = null;
        }
        if (spritePixels != null) {
            for (int i = 0; i < spritePixels.length; i++) {
                spritePixels[i] = null;
            }
            spritePixels = null;
        }
        borderWidths = null;
        borderSides = null;
        borderColors = null;
        System.gc();
    }

    static void startShake(int shakeTime, int shakeX, int shakeY, int strength) {
        // A new shake is taken when none is running or when its strength is at least the
        // current one. A weaker request during a shake is ignored.
        if (shakeTimer <= 0 || shakeStrength <= strength) {
            shakeLength = shakeTime;
            Game.shakeX = shakeX;
            Game.shakeY = shakeY;
            shakeStrength = strength;
            shakeSign = 1;
            shakeTimer = shakeTime;
        }
    }

    // Moves the graphics origin to (x, y) and updates the visible area of the view sprites.
    private static void moveView(int x, int y) {
        graphics.translate(x - viewX, y - viewY);
        viewX = x;
        viewY = y;
        // The visible height shrinks as the origin moves down. At translateY 20, the area is 250
        // high starting at y 50.
        playerSprite.setClipRect(0, 50, 240, 270 - graphics.getTranslateY());
        statusEffect.setClipRect(0, 50, 240, 270 - graphics.getTranslateY());
    }

    /**
     * Clip is restored to the 240x270 area starting at y 50, given in untranslated coordinates.
     */
    private static void resetClip() {
        setClipRect(0, 50, 240, 270);
    }

    /**
     * Coordinates are untranslated, and the stored origin is subtracted because setClip works in
     * translated space.
     */
    private static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x - viewX, y - viewY, w, h);
    }

    /**
     * Intersects with the current clip rather than replacing it.
     */
    private static void addClipRect(int x, int y, int w, int h) {
        graphics.clipRect(x - viewX, y - viewY, w, h);
    }

    private static void drawHud() {
        Game.moveView( 0, 0 );
        Game.setClipRect( 0, 0, 240, 320 );
        // Runs once per state change because the flag is cleared here. fadeFrames is also reset to
        // 0 at the end of every call.
        if ( Game.stateChanged ) {
            Game.fadeFrames = 6;
            Game.currentTopSpeed = Game.targetTopSpeed = Game.topSpeed;
            Game.stateChanged = false;
        }
        if ( Game.introPhase == 1 || Game.introPhase == 2 || Game.resultStep == 1 ) {
            Game.fadeFrames = 6;
        }
        if ( Game.gameMode == 5 ) {
            Game.fgFrame.paintAt( Game.graphics, 125, 136, 113 );
            final int[] bannerFrames = { 0, 0, 0, 0, 0, 0 };
            // Selections 1 and 2 swap their banner frames; every other index maps to itself. Slot
            // 0 holds the selection and slots 1..5 the cells, so a stageRacers row may hold at most
            // five entries.
            switch ( Game.selectedIndex ) {
                case 0: {
                    bannerFrames[0] = 0;
                    break;
                }
                case 1: {
                    bannerFrames[0] = 2;
                    break;
                }
                case 2: {
                    bannerFrames[0] = 1;
                    break;
                }
                case 3: {
                    bannerFrames[0] = 3;
                    break;
                }
                case 4: {
                    bannerFrames[0] = 4;
                    break;
                }
                case 5: {
                    bannerFrames[0] = 5;
                    break;
                }
                case 6: {
                    bannerFrames[0] = 6;
                    break;
                }
            }
            for ( int i = 0; i < Game.stageRacers[Game.currentLevel].length; ++i ) {
                int bannerFrame = 0;
                // Cell values without a case leave frame 0 in their slot.
                switch ( Game.stageRacers[Game.currentLevel][i] ) {
                    case 3: {
                        bannerFrame = 18;
                        break;
                    }
                    case 7: {
                        bannerFrame = 13;
                        break;
                    }
                    case 8: {
                        bannerFrame = 14;
                        break;
                    }
                    case 9: {
                        bannerFrame = 15;
                        break;
                    }
                    case 10: {
                        bannerFrame = 16;
                        break;
                    }
                    case 11: {
                        bannerFrame = 17;
                        break;
                    }
                    case 4: {
                        bannerFrame = 19;
                        break;
                    }
                    case 5: {
                        bannerFrame = 20;
                        break;
                    }
                }
                bannerFrames[i + 1] = bannerFrame;
            }
            for ( int j = 0; j < Game.stageRacers[Game.currentLevel].length; ++j ) {
                if ( Game.screenState == 35 ) {
                    Game.banner.paintAt( Game.graphics, 148, 0, bannerFrames[5] );
                    Game.banner.paintAt( Game.graphics, j * 38 - 42, 0, bannerFrames[j] );
                    Game.fgFrame.paintAt( Game.graphics, 30 + j * 38 + 38, 60, 13 - Actor.racerTable[j][2] );
                }
            }
            int speedGauge;
            // speed holds 12 fractional bits. Whole speeds 0..40 map to gauge frames 0..10 in
            // steps of four, 41..65 and any negative speed map to 11, and anything above 65 maps
            // to 12, all offset by 117.
            if ( ( speedGauge = ( Game.playerSprite.speed >> 12 ) ) <= 40 && speedGauge >= 0 ) {
                speedGauge >>= 2;
            }
            else if ( speedGauge <= 65 ) {
                speedGauge = 11;
            }
            else {
                speedGauge = 12;
            }
            Game.fgFrame.paintAt( Game.graphics, 112, 135, speedGauge + 117 );
        }
        else {
            // Start points of the bars, one per actor slot. These tables hold five entries, so at
            // most five actors can be drawn here.
            final int[] barX = { 227, 40, 227, 40, 227 };
            final int[] barY = { 13, 34, 33, 53, 51 };
            for ( int k = 0; k < Game.racerCount; ++k ) {
                if ( Game.actors[k].health > Game.actors[k].maxHealth >> 1 ) {
                    if ( Game.actors[k].lastDamage > 0 ) {
                        Game.graphics.setColor( 16711680 );
                        // Upper half of the bar: the red trail covers the damage that fell within
                        // the top half, scaled so half of maxHealth is 77 pixels. With maxHealth
                        // 200, health 150 and lastDamage 20 the trail is 77*(170-100)/100 = 53
                        // pixels.
                        final int upperTrail = 77 * ( Game.actors[k].health + Game.actors[k].lastDamage - ( Game.actors[k].maxHealth >> 1 ) ) / ( Game.actors[k].maxHealth >> 1 );
                        for ( int l = 0; l < upperTrail; ++l ) {
                            // Odd slots grow their bar to the right and even slots to the left.
                            Game.graphics.drawLine( barX[k] + ( ( k % 2 == 1 ) ? l : ( -l ) ), barY[k], barX[k] + ( ( k % 2 == 1 ) ? l : ( -l ) ), barY[k] + 11 );
                        }
                    }
                    final int barOffset = ( k % 2 == 1 ) ? ( -77 * ( Game.actors[k].maxHealth - Game.actors[k].health ) / ( Game.actors[k].maxHealth >> 1 ) ) : (
                            77 * ( Game.actors[k].maxHealth - Game.actors[k].health ) / ( Game.actors[k].maxHealth >> 1 ) );
                    Game.fgFrame.paintAt( Game.graphics, 115, 134, 58 + ( k << 1 ) );
                    Game.fgFrame.paintAt( Game.graphics, barOffset + 120 - 5, 134, 57 + ( k << 1 ) );
                }
                else {
                    if ( Game.actors[k].lastDamage > 0 ) {
                        int trailHealth;
                        // Lower half: health plus recent damage is capped at half of maxHealth, so
                        // the trail never runs past this half's 77 pixels.
                        if ( ( trailHealth = Game.actors[k].health + Game.actors[k].lastDamage ) > Game.actors[k].maxHealth >> 1 ) {
                            trailHealth = Game.actors[k].maxHealth >> 1;
                        }
                        Game.graphics.setColor( 16711680 );
                        final int lowerTrail = trailHealth * 77 / ( Game.actors[k].maxHealth >> 1 );
                        for ( int dx = 0; dx < lowerTrail; ++dx ) {
                            Game.graphics.drawLine( barX[k] + ( ( k % 2 == 1 ) ? dx : ( -dx ) ), barY[k], barX[k] + ( ( k % 2 == 1 ) ? dx : ( -dx ) ), barY[k] + 11 );
                        }
                    }
                    Game.fgFrame.paintAt( Game.graphics, 120 + ( ( k % 2 == 1 ) ? ( -77 * ( ( Game.actors[k].maxHealth >> 1 ) - Game.actors[k].health ) / ( Game.actors[k].maxHealth >> 1 ) ) : (
                            77 * ( ( Game.actors[k].maxHealth >> 1 ) - Game.actors[k].health ) / ( Game.actors[k].maxHealth >> 1 ) ) ) - 5, 134, 58 + ( k << 1 ) );
                }
                // The red trail holds while hurtTimer counts down, then shrinks by one damage
                // point per frame until lastDamage reaches zero. A negative lastDamage is reset to
                // zero.
                if ( Game.actors[k].hurtTimer > 0 ) {
                    --Game.actors[k].hurtTimer;
                }
                else if ( Game.actors[k].lastDamage > 0 ) {
                    --Game.actors[k].lastDamage;
                }
                else {
                    Game.actors[k].lastDamage = 0;
                }
            }
            if ( Game.playerSprite.health > Game.playerSprite.maxHealth >> 1 ) {
                Game.fgFrame.paintAt( Game.graphics, 115, 134, 56 );
                if ( Game.playerSprite.lastDamage > 0 ) {
                    Game.graphics.setColor( 16711680 );
                    //                                                                   当前血量+伤害量-最大血量的一半 /  最大血量的一半   x77
                    final int playerUpperTrail = 77 * ( Game.playerSprite.health + Game.playerSprite.lastDamage - ( Game.playerSprite.maxHealth >> 1 ) ) / ( Game.playerSprite.maxHealth >> 1 );
                    for ( int dx = 0; dx < playerUpperTrail; ++dx ) {
                        Game.graphics.drawLine( dx + 42, 13, dx + 42, 24 );
                    }
                }
                Game.fgFrame.paintAt( Game.graphics, 120 - 77 * ( Game.playerSprite.maxHealth - Game.playerSprite.health ) / ( Game.playerSprite.maxHealth >> 1 ) - 5, 134, 55 );
            }
            else {
                if ( Game.playerSprite.lastDamage > 0 ) {
                    int playerTrailHealth;
                    if ( ( playerTrailHealth = Game.playerSprite.health + Game.playerSprite.lastDamage ) > Game.playerSprite.maxHealth >> 1 ) {
                        playerTrailHealth = Game.playerSprite.maxHealth >> 1;
                    }
                    Game.graphics.setColor( 16711680 );
                    final int playerLowerTrail = playerTrailHealth * 77 / ( Game.playerSprite.maxHealth >> 1 );
                    for ( int dx = 0; dx < playerLowerTrail; ++dx ) {
                        Game.graphics.drawLine( dx + 42, 13, dx + 42, 24 );
                    }
                }
                Game.fgFrame.paintAt( Game.graphics, 120 - 77 * ( ( Game.playerSprite.maxHealth >> 1 ) - Game.playerSprite.health ) / ( Game.playerSprite.maxHealth >> 1 ) - 5, 134, 56 );
            }
            if ( Game.playerSprite.hurtTimer > 0 ) {
                --Game.playerSprite.hurtTimer;
            }
            else if ( Game.playerSprite.lastDamage > 0 ) {
                --Game.playerSprite.lastDamage;
            }
            else {
                Game.playerSprite.lastDamage = 0;
            }
            // Header band: the backdrop and portraits are clipped to the top 65 pixels, and the
            // full-screen clip is restored afterwards.
            Game.graphics.setClip( 0, 0, 240, 65 );
            // Anchor 20 is TOP|LEFT.
            Game.graphics.drawImage( Game.backdrop, -5, 1, Graphics.TOP | Graphics.LEFT );
            Game.fgFrame.paintAt( Game.graphics, 115, 134, 54 );
            Game.hudPortrait.paintAt( Game.graphics, 109, 8, 7 + Game.currentLevel );
            Game.hudPortrait.paintAt( Game.graphics, 127, 11, 0 + Game.stageRacers[Game.currentLevel][1] );
            Game.hudPortrait.paintAt( Game.graphics, 127, 26, 0 + Game.stageRacers[Game.currentLevel][3] );
        }
        Game.graphics.setClip( 0, 0, 240, 320 );
        for ( int i = 0; i < Game.racerCount; ++i ) {
            // A dead actor keeps playing its death animation at screen centre. Once the animation
            // finishes, the actor is flagged inactive.
            if ( Game.actors[i].health <= 0 ) {
                Game.placeSprite( Game.knockoutAnims[i], 120, 160, false );
            }
            if ( Game.knockoutAnims[i].finished && Game.actors[i].active ) {
                Game.actors[i].active = false;
            }
        }
        // The row marker shows only for rows 1..lapCount. Its frame base is 19 in state 5 and
        // 14 otherwise.
        if ( Game.playerSprite.row > 0 && Game.playerSprite.row < Game.lapCount + 1 ) {
            Game.fgFrame.paintAt( Game.graphics, 215, 80, ( ( Game.gameMode == 5 ) ? 19 : 14 ) + Game.playerSprite.row - 1 );
        }
        if ( Game.screenState == 35 ) {
            Game.fgFrame.paintAt( Game.graphics, 31, 258, 7 - Game.playerRank );
        }
        if ( Game.gameMode == 5 ) {
            if ( Game.playerSprite.row > 1 && Game.playerSprite.column < 5 ) {
                // The best time blinks by showing only on frames where elapsedTime is a multiple
                // of three. Rows past the fifth reuse lapDurations entries modulo five.
                if ( Game.elapsedTime % 3L == 0L ) {
                    drawTime( (int) Game.lapDurations[( Game.playerSprite.row - 1 ) % 5], Game.fgFrame, 101, 116, 192, 160, 13 );
                }
            }
            else {
                drawTime( (int) Game.raceTime, Game.fgFrame, 68, 115, 225, 106, 10 );
            }
        }
        Game.fgFrame.paintAt( Game.graphics, 31, 281, 1 );
        drawNumber( Game.fgFrame, 37, 296, 7, Game.raceGold, 34 );
        if ( !Game.tutorialMode ) {
            int dyingIndex = -1;
            for ( int i = 0; i < Game.racerCount; ++i ) {
                if ( Game.actors[i].health == 0 && !Game.knockoutAnims[i].finished ) {
                    dyingIndex = i;
                    break;
                }
            }
            // knockoutTimer counts down the frames of the result box while some actor sits at
            // exactly zero health with an unfinished death animation. Otherwise it drops to 0.
            if ( Game.knockoutTimer >= 0 && dyingIndex != -1 ) {
                Game.dialogBox.paintFrame( Game.graphics, 120, 160, 8, 6 );
                if ( Game.enemiesLeft == 2 ) {
                    Game.fgFrame.paintAt( Game.graphics, 120, 160, 173 );
                }
                else if ( Game.enemiesLeft == 1 ) {
                    Game.fgFrame.paintAt( Game.graphics, 120, 160, 174 );
                }
                else if ( Game.raceResult == 1 ) {
                    Game.fgFrame.paintAt( Game.graphics, 120, 160, 175 );
                }
                else {
                    Game.fgFrame.paintAt( Game.graphics, 120, 160, 172 );
                }
                --Game.knockoutTimer;
            }
            else {
                Game.knockoutTimer = 0;
            }
        }
        // The menu sprite waits until the result box countdown has run out.
        if ( Game.raceOver && Game.knockoutTimer <= 0 ) {
            Game.placeSprite( Game.menuSprite, 120, 160, false );
        }
        // Messages are clipped to the band from y 104 to 264, with rows 20 pixels apart starting
        // at y 111.
        Game.graphics.setClip( 0, 104, 240, 160 );
        for ( int slot = 0; slot < Game.messageTimers.length; ++slot ) {
            // A message stays on screen while its timer runs from 1 to 59, advancing once per
            // frame; after that the slot is freed.
            if ( Game.messageTimers[slot] < 60 && Game.messageTimers[slot] > 0 ) {
                // Messages containing that character are drawn in red (0xFF0000); all others use
                // the second colour.
                drawOutlinedText( ( Game.messageTexts[slot].indexOf( "\u521b" ) != -1 ) ? 16711680 : 5177529, 16777215, Game.messageTexts[slot], 120, 111 + slot * 20, Graphics.TOP | Graphics.HCENTER );
                ++Game.messageTimers[slot];
            }
            else {
                Game.messageTimers[slot] = 0;
            }
        }
        final int speed = Game.playerSprite.speed;
        int scaledSpeed;
        if ( speed == 0 ) {
            scaledSpeed = 0;
        }
        else {
            // Animation period scales with speed: 3.6x in fast mode, 2.2x otherwise. With speed
            // 10<<12 in normal mode, scaledSpeed = 40960*22/10 >> 12 = 22, so the cycle is 352 divided by
            // the difficulty's fourth kartSpeeds value.
            if ( Game.fastMode ) {
                scaledSpeed = speed * 36 / 10 >> 12;
            }
            else {
                scaledSpeed = speed * 22 / 10 >> 12;
            }
        }
        // The fourth kartSpeeds value of the current difficulty must be non-zero, or this division
        // throws ArithmeticException.
        final int animLimit = ( scaledSpeed << 4 ) / Game.kartSpeeds[Game.playerHero][3];
        if ( ++Game.animFrame2 > animLimit ) {
            Game.animFrame2 = 0;
        }
        if ( Game.screenState == 35 && !Game.raceOver ) {
            Game.fgFrame.paintAt( Game.graphics, 0, 320, 67 );
        }
        if ( Game.tutorialMode ) {
            if ( Game.tutorialStep >= 1 && Game.tutorialStep <= 3 ) {
                // Two-pixel jitter on alternate frames: stages 1 and 2 shake horizontally, stage 3
                // shakes vertically.
                Game.flashEffect.paintAt( Game.graphics, 120 + ( ( Game.elapsedTime % 2L == 0L && Game.tutorialStep < 3 ) ? 0 : -2 ), 160 + ( ( Game.elapsedTime % 2L == 0L && Game.tutorialStep == 3 ) ? 0 : -2 ), 168 + Game.tutorialStep );
            }
            else if ( Game.tutorialStep >= 4 ) {
                Game.placeSprite( Game.burstEffect, 120, 160, false );
            }
        }
        Game.fadeFrames = 0;
    }

    // 以 分:秒:毫秒 格式绘制时间
    private static void drawTime( final int timeMs, final Actor sprite, final int firstFrame, final int separatorFrame, final int x, final int y, final int frameWidth ) {
        // timeMs is in milliseconds: 65432 gives 1 minute, 5 seconds and 432 ms. Digits are
        // right-aligned at x, each frameWidth wide, with separator frame separatorFrame between fields.
        final int millis = timeMs % 1000;
        final int seconds = timeMs / 1000 % 60;
        final int minutes = timeMs / 1000 / 60;
        // Milliseconds are zero-padded to three digits; seconds and minutes are padded to two.
        if ( millis < 100 ) {
            drawNumberAligned( sprite, x - ( frameWidth << 1 ), y, frameWidth, 0, firstFrame, 1 );
            if ( millis < 10 ) {
                drawNumberAligned( sprite, x - frameWidth, y, frameWidth, 0, firstFrame, 1 );
            }
        }
        drawNumberAligned( sprite, x, y, frameWidth, millis, firstFrame, 1 );
        sprite.paintAt( Game.graphics, x - frameWidth * 2 - 7, y, separatorFrame );
        if ( seconds < 10 ) {
            drawNumberAligned( sprite, x - frameWidth * 4 - 5, y, frameWidth, 0, firstFrame, 1 );
        }
        drawNumberAligned( sprite, x - frameWidth * 3 - 5, y, frameWidth, seconds, firstFrame, 1 );
        sprite.paintAt( Game.graphics, x - frameWidth * 5 - 2, y, separatorFrame );
        if ( minutes < 10 ) {
            drawNumberAligned( sprite, x - frameWidth * 7, y, frameWidth, 0, firstFrame, 1 );
        }
        drawNumberAligned( sprite, x - frameWidth * 6, y, frameWidth, minutes, firstFrame, 1 );
    }

    /**
     * Fills the first idle slot. If every slot is busy, the last slot is restarted with the new
     * text.
     */
    static void addMessage( final int kind ) {
        for ( int i = 0; i < Game.messageTimers.length; ++i ) {
            if ( Game.messageTimers[i] != 0 ) {
                if ( i == Game.messageTimers.length - 1 ) {
                    Game.messageTimers[i] = 1;
                    buildMessage( kind, i );
                    break;
                }
            }
            else {
                Game.messageTimers[i] = 1;
                buildMessage( kind, i );
                // A message identical to the previous slot's text is written but left with timer
                // 0, so consecutive duplicates are shown once.
                if ( i > 0 && Game.messageTexts[i].equals( Game.messageTexts[i - 1] ) ) {
                    Game.messageTimers[i] = 0;
                }
                break;
            }
        }
    }

    /**
     * kind selects the message kind: 2 the player was struck or guarded, 1 the player struck a
     * target, 4 one target struck another, 0 and 3 a target finished.
     */
    private static void buildMessage( final int kind, final int slot ) {
        switch ( kind ) {
            case 2: {
                // guard below 1 means the hit landed; otherwise the attack was guarded.
                if ( Game.playerSprite.guard < 1 ) {
                    Game.messageTexts[slot] = "你被" + Game.classLabels[Game.stageRacers[Game.currentLevel][Game.messageTarget]] + "的" + Game.actionNames[Game.messageAction] + "击中了";
                    break;
                }
                Game.messageTexts[slot] = "你防御了" + Game.classLabels[Game.stageRacers[Game.currentLevel][Game.messageTarget]] + "的攻击";
                break;
            }
            case 1: {
                // messageTarget 15 marks an attack on all targets. Selections 6 and 4 use fixed skill
                // names instead of actionNames.
                if ( Game.messageTarget == 15 ) {
                    String skillName;
                    if ( Game.selectedIndex == 6 ) {
                        skillName = "光明风暴";
                    }
                    else if ( Game.selectedIndex == 4 ) {
                        skillName = "暗潮";
                    }
                    else {
                        skillName = Game.actionNames[Game.messageAction];
                    }
                    Game.messageTexts[slot] = "你用" + skillName + "攻击了全体";
                    break;
                }
                Game.messageTexts[slot] = Game.classLabels[Game.stageRacers[Game.currentLevel][Game.messageTarget]] + "被你的" + Game.actionNames[Game.messageAction] + "击中了";
                break;
            }
            case 4: {
                if ( Game.actors[Game.messageTarget].health <= 0 ) {
                    Game.messageTimers[slot] = 0;
                    break;
                }
                Game.messageTexts[slot] = Game.classLabels[Game.stageRacers[Game.currentLevel][Game.messageTarget]] + "被" + Game.classLabels[Game.stageRacers[Game.currentLevel][Game.attackerIndex]] + "造成重创!";
                break;
            }
            case 3:
            case 0: {
                Game.messageTexts[slot] = Game.classLabels[Game.stageRacers[Game.currentLevel][Game.messageTarget]] + "到达终点";
                break;
            }
        }
    }

    private static void drawOutlinedText( final int color, final int outlineColor, final String s, final int x, final int y, final int anchor ) {
        // Outline: the text is drawn in outlineColor one pixel left, right, up and down, then in color
        // on top, centred on x 120.
        Game.graphics.setFont( Game.labelFont );
        Game.graphics.setColor( outlineColor );
        Game.graphics.drawString( s, 119, y, Graphics.TOP | Graphics.HCENTER );
        Game.graphics.drawString( s, 121, y, Graphics.TOP | Graphics.HCENTER );
        Game.graphics.drawString( s, 120, y - 1, Graphics.TOP | Graphics.HCENTER );
        Game.graphics.drawString( s, 120, y + 1, Graphics.TOP | Graphics.HCENTER );
        Game.graphics.setColor( color );
        Game.graphics.drawString( s, 120, y, Graphics.TOP | Graphics.HCENTER );
    }

    /**
     * Draws one frame into the shared graphics on a 240x320 screen. It projects 9 row edges ahead
     * of the camera, then draws the road near to far, shrinking a clip window as it goes, then the
     * sky. Walls, shapes and sprites are drawn far to near inside those windows, and the speed
     * effects, map markers and item icons go on top.
     */
    private static void renderScene() {
        int stepDepth = 0;
        // config[8] is half the road width. Lateral positions are measured from the road centre.
        int roadWidth = configValues[8] << 1;
        int endX = 0;
        int endDepth = 0;
        int endY = 0;
        int segment = cameraColumn;
        int angle = cameraPhase;
        int slope = columnSlopes[segment] - cameraPitch;
        int x = -cameraLateral;
        int depth = -cameraSubPos;
        int baseY = -cameraHeight;
        // convTable is a cosine of 2048 steps per turn, so index 512 - a gives the sine, and
        // products are shifted back by 12 bits. The player's altitude is raised by the sine of its
        // segment's slope.
        int lift = playerSprite.altitude * convTable[512 - (columnSlopes[playerSprite.column] - cameraPitch) & 0x7ff] >> 12;
        if (playerSprite.column != cameraColumn) {
            // When the player is on a later segment than the first row, a quarter of that
            // segment's slope cosine (1024 >> 12) is added as extra lift.
            lift += convTable[512 - (columnSlopes[cameraColumn] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int y = baseY - (lift + smoothY);
        // project the road rows ahead of the camera onto the screen
        int row;
        for (row = 0; row < 8; row++) {
            layerIds[row] = 0;
            enemyCounts[row] = 0;
            drawCount[row] = 0;
            // Each row steps a quarter of the segment's direction vector (>> 2 below), so 8 rows
            // cover 2 segments' worth of steps.
            int stepX = -convTable[512 - angle & 0x7ff];
            stepDepth = convTable[slope & 0x7ff] * convTable[slope & 0x7ff] >> 12;
            short stepY = convTable[512 - slope & 0x7ff];
            rowColumns[row] = segment;
            rowWorldX[row] = x;
            rowDepths[row] = depth;
            rowWorldY[row] = y;
            rowStepX[row] = stepX;
            rowStepDepth[row] = stepDepth;
            rowStepY[row] = stepY;
            int prevX = x - configValues[8];
            int prevDepth = depth;
            int prevY = y;
            x += stepX >> 2;
            depth += stepDepth >> 2;
            y += stepY >> 2;
            endX = x - configValues[8];
            endDepth = depth;
            endY = y;
            rowWidths[row] = 0;
            rowScales[row] = 0;
            if (endDepth >= 500) {
                // clip the row against the near plane
                if (prevDepth < 500) {
                    // endDepth >= 500 > prevDepth here, so the divisor is positive. The near edge
                    // is moved along the row to exactly depth 500.
                    prevX = (endX - prevX) * (500 - prevDepth) / (endDepth - prevDepth) + prevX;
                    prevY = (endY - prevY) * (500 - prevDepth) / (endDepth - prevDepth) + prevY;
                    prevDepth = 500;
                }
                // Scale is focalLength / depth in 12-bit fixed point. With focalLength 250 and
                // depth 1000 it is 1024, or 0.25, so a point 400 units right of centre lands at
                // 120 + 100.
                int scale = (focalLength << 12) / prevDepth;
                int screenY = horizonLine - (prevY * scale >> 12);
                int screenX = 120 + (prevX * scale >> 12);
                int width;
                // The width is kept between 22 and 600 pixels. Narrow rows grow around their
                // centre: a width of 10 moves screenX 6 pixels left. Wide rows shift by half the
                // excess plus a share of the excess that follows cameraLateral.
                if ((width = roadWidth * scale >> 12) < 22) {
                    screenX += width - 22 >> 1;
                    width = 22;
                } else if (width > 600) {
                    int excess = width - 600;
                    screenX += (excess >> 1) + excess * cameraLateral / (configValues[8] << 1);
                    width = 600;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = screenY;
                rowWidths[row] = width;
                rowScales[row] = scale;
            }
            segment++;
            // config[18] is the segment count, and the track wraps to segment 0. The angle builds
            // up each segment's curve, so the road bends as the rows advance.
            if (segment >= configValues[18]) {
                segment = 0;
            }
            angle += columnCurves[segment];
            slope = columnSlopes[segment] - cameraPitch;
        }
        // Row 8 is the far edge of row 7. It counts as projected only if it lies beyond the near
        // plane and the road is still moving away. Otherwise its width stays 0 and row 7 is
        // skipped when drawing. The row arrays therefore need at least 9 entries.
        rowWidths[row] = 0;
        rowScales[row] = 0;
        if (endDepth >= 500 && stepDepth > 0) {
            int scale = (focalLength << 12) / endDepth;
            int screenY = horizonLine - (endY * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int width = roadWidth * scale >> 12;
            rowWorldX[row] = x;
            rowDepths[row] = depth;
            rowWorldY[row] = y;
            if (width < 22) {
                screenX += width - 22 >> 1;
                width = 22;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = screenY;
            rowWidths[row] = width;
            rowScales[row] = scale;
        }
        resetClip();
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftBorder = 0;
        int rightBorder = 0;
        int inRun = 0;
        int leftSide = 0;
        int rightSide = 0;
        int seg = cameraColumn;
        roadTopY = 320;
        int clipBottom = 320;
        int clipLeft = 0;
        int clipWidth = 240;
        int clipRight = 240;
        graphics.setColor(16711680);
        resetClip();
        // draw the road surface, its borders and the roadside from near to far
        for (int rowIndex = 0; rowIndex < 8; rowIndex++) {
            int leftDone = 0;
            int rightDone = 0;
            // A row is drawn only when both its near and far edges were projected. A width of 0
            // marks an edge that was not projected.
            if (rowWidths[rowIndex] != 0 && rowWidths[rowIndex + 1] != 0) {
                Game.clipBottom[rowIndex] = clipBottom;
                Game.clipLeft[rowIndex] = clipLeft;
                Game.clipWidth[rowIndex] = clipWidth;
                int nearX = rowScreenX[rowIndex];
                int nearY = rowScreenY[rowIndex];
                int nearW = rowWidths[rowIndex];
                int farX = rowScreenX[rowIndex + 1];
                int farY = rowScreenY[rowIndex + 1];
                int farW = rowWidths[rowIndex + 1];
                // Bits 2-3 give the lanes cut from the left, and bits 4-5 the lanes cut from the
                // right, each 0 to 3.
                int leftLanes = typeTable[seg] >> 2 & 3;
                int rightLanes = typeTable[seg] >> 4 & 3;
                int nearLeft;
                int farLeft;
                int nearWidth;
                int farWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    nearLeft = nearX;
                    farLeft = farX;
                    nearWidth = nearW;
                    farWidth = farW;
                } else if (leftLanes + rightLanes >= laneCount) {
                    nearLeft = nearX + (nearW >> 1);
                    farLeft = farX + (farW >> 1);
                    nearWidth = 0;
                    farWidth = 0;
                } else {
                    // Lane width uses integer division, so any remainder stays inside the drawn
                    // width.
                    int nearLane = nearW / laneCount;
                    int farLane = farW / laneCount;
                    int nearCut = nearLane * leftLanes;
                    int farCut = farLane * leftLanes;
                    nearLeft = nearX + nearCut;
                    nearWidth = nearW - (nearCut + nearLane * rightLanes);
                    farLeft = farX + farCut;
                    farWidth = farW - (farCut + farLane * rightLanes);
                }
                // A change in lane cuts starts a new run, so sides and borders are picked up again
                // from this row.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    inRun = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = columnFlags[seg];
                // Rows are drawn only if they touch the area between y = 50 and the bottom of the
                // 320-pixel screen. Nothing is drawn above y = 50.
                if (nearY >= 50 && farY <= 320) {
                    int distance;
                    int fog;
                    // Fog is 0 up to depth config[7] and reaches 256 at depth 8192. With config[7]
                    // = 4096, depth 6144 gives (2048 << 8) / 4096 = 128, which is half.
                    if ((distance = rowDepths[rowIndex]) > configValues[7]) {
                        fog = (distance - configValues[7] << 8) / (8192 - configValues[7]);
                    } else {
                        fog = 0;
                    }
                    // The top two flag bits choose the segment kind. 0x80 is a full roadside fill,
                    // 0x40 a border, and 0xC0 a wall handled in the object pass. For 0x80, bits 0
                    // and 1 choose the left and right sides.
                    if ((flags & 0xc0) == 128) {
                        if (inRun == 0) {
                            // Sides are latched only at the start of a run, so every row of a run
                            // uses the same sides.
                            leftSide = (flags & 1) != 0 ? 1 : 0;
                            rightSide = (flags & 2) != 0 ? 1 : 0;
                        }
                        int sideColor = (seg & 1) == 0 ? colorPalette[16] : colorPalette[17];
                        int color = blendColor(colorPalette[4], sideColor, fog);
                        graphics.setColor(color);
                        int top = roadTopY;
                        if (leftSide != 0) {
                            int from;
                            int to;
                            if (nearLeft < farLeft) {
                                from = nearLeft;
                                to = farLeft;
                            } else {
                                from = farLeft;
                                to = nearLeft;
                                // When the road edge moves left with distance, this row's clip
                                // window loses its left part up to the near edge, and its right
                                // edge stays where it was.
                                if (nearLeft > clipLeft) {
                                    Game.clipWidth[rowIndex] += Game.clipLeft[rowIndex] - to;
                                    Game.clipLeft[rowIndex] = to;
                                }
                            }
                            if (to > clipRight) {
                                to = clipRight;
                            }
                            if (to > clipLeft) {
                                // The first row and the first row of a run fill from the screen
                                // edge. Later rows only extend the fill already drawn.
                                if (inRun == 0 || rowIndex == 0) {
                                    from = 0;
                                }
                                if (from < clipLeft) {
                                    from = clipLeft;
                                }
                                graphics.fillRect(from, 50, to - from, top - 50);
                                // The clip window shrinks to the road edge, so farther rows and
                                // their objects stay inside it.
                                clipWidth += clipLeft - to;
                                clipLeft = to;
                            }
                            leftDone = 1;
                        }
                        if (rightSide != 0) {
                            int outer = nearLeft + nearWidth;
                            int inner;
                            if ((inner = farLeft + farWidth) > outer) {
                                int swap = outer;
                                outer = inner;
                                inner = swap;
                                if (swap < clipRight) {
                                    Game.clipWidth[rowIndex] = inner - Game.clipLeft[rowIndex];
                                }
                            }
                            if (inner < clipLeft) {
                                inner = clipLeft;
                            }
                            if (inner < clipRight) {
                                // As on the left, a new run fills right out to the screen edge at
                                // x = 240.
                                if (inRun == 0 || rowIndex == 0) {
                                    outer = 240;
                                }
                                if (outer > clipRight) {
                                    outer = clipRight;
                                }
                                graphics.fillRect(inner, 50, outer - inner, top - 50);
                                clipWidth = inner - clipLeft;
                            }
                            rightDone = 1;
                        }
                        inRun = 1;
                    }
                    // The sides above may have moved clipLeft or clipWidth, so clipRight is worked
                    // out again before the ground and strips use it.
                    clipRight = clipLeft + clipWidth;
                    // A near edge above the far edge means the road drops away behind a crest. The
                    // clip bottom is raised to the crest line, so objects behind it are hidden.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        Game.clipBottom[rowIndex] = clipBottom;
                    } else if (nearY >= farY) {
                        int lineY = nearY;
                        // Scanlines at or below roadTopY were already drawn by a nearer row, so
                        // drawing starts just above them.
                        if (nearY >= roadTopY) {
                            lineY = roadTopY - 1;
                        } else if (lineY >= 320) {
                            lineY = 49;
                        }
                        if (farY < 50) {
                            farY = 50;
                        }
                        // Nothing is drawn when the row has no scanlines left or its clip window
                        // has closed.
                        if (lineY >= farY && Game.clipWidth[rowIndex] > 0) {
                            int baseColor = (seg & 1) == 0 ? colorPalette[5] : colorPalette[6];
                            int groundColor = blendColor(colorPalette[3], baseColor, fog);
                            if ((flags & 0xc0) == 64) {
                                int border = flags & 0xf;
                                // The border colour alternates by segment parity, giving stripes.
                                int borderColor = borderColors[border][seg & 1];
                                int edgeColor = blendColor(colorPalette[4], borderColor, fog);
                                int borderWidth = borderWidths[border];
                                int farScale = rowScales[rowIndex + 1];
                                // Border sides and starting positions are set only at the start of
                                // a run. Later rows continue from the far border of the row
                                // before.
                                if (inRun == 0) {
                                    leftSide = 0;
                                    rightSide = 0;
                                    byte sides = borderSides[border];
                                    int nearBorder = borderWidth * rowScales[rowIndex] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftBorder = nearLeft - nearBorder;
                                        leftSide = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightBorder = nearLeft + nearWidth + nearBorder;
                                        rightSide = 1;
                                    }
                                    inRun = 1;
                                }
                                int farBorder = borderWidth * farScale >> 12;
                                int leftEnd = 0;
                                if (leftSide != 0) {
                                    int oldLeft = leftBorder;
                                    int newLeft;
                                    leftBorder = newLeft = farLeft - farBorder;
                                    int edge = edgeColor;
                                    int fill = groundColor;
                                    int minX = clipLeft;
                                    int yTop = farY;
                                    int yBottom = nearY;
                                    // The ground fill reaches 4 pixels into the road. The road
                                    // strips drawn afterwards cover it, so no gap shows at the
                                    // edge.
                                    int farEdge = farLeft + 4;
                                    int nearEdge = nearLeft + 4;
                                    int x1 = newLeft;
                                    int x2 = oldLeft;
                                    int yCut = yBottom;
                                    int xSplit;
                                    int ySplit;
                                    int xOuter;
                                    if (x1 > x2) {
                                        if (x2 < minX) {
                                            // The slanted border edge is cut where it crosses the
                                            // clip's left edge, using linear interpolation along
                                            // the row's height.
                                            yCut = yTop + (yBottom - yTop) * (minX - x1) / (x2 - x1) + 1;
                                            x2 = minX;
                                        }
                                        xSplit = x2;
                                        ySplit = yTop;
                                        xOuter = x1;
                                    } else {
                                        if (x1 < minX) {
                                            x1 = minX;
                                        }
                                        xSplit = x1;
                                        ySplit = yBottom;
                                        xOuter = x2;
                                    }
                                    int edgeMax;
                                    if ((edgeMax = Math.max(nearEdge, farEdge)) > minX) {
                                        if (edgeMax > xOuter) {
                                            graphics.setColor(fill);
                                            graphics.fillRect(xSplit, yTop, edgeMax - xSplit, yBottom - yTop);
                                        }
                                        graphics.setColor(edge);
                                        if (xOuter > minX) {
                                            graphics.fillTriangle(x2, yCut, x1, yTop, xSplit, ySplit);
                                        }
                                        if (xSplit > minX) {
                                            graphics.fillRect(minX, yTop, xSplit - minX, yBottom - yTop);
                                        }
                                    }
                                    leftDone = 1;
                                    leftEnd = Math.max(nearLeft, farLeft);
                                }
                                if (rightSide != 0) {
                                    int oldRight = rightBorder;
                                    int newRight;
                                    rightBorder = newRight = farLeft + farWidth + farBorder;
                                    int edge = edgeColor;
                                    int fill = groundColor;
                                    int maxX = clipRight;
                                    // The right-side ground fill never starts left of where the
                                    // left side ended. That value is 0 when no left border was
                                    // drawn.
                                    int leftLimit = leftEnd;
                                    int yTop = farY;
                                    int yBottom = nearY;
                                    int farEdge = farLeft + farWidth - 4;
                                    int nearEdge = nearLeft + nearWidth - 4;
                                    int x1 = newRight;
                                    int x2 = oldRight;
                                    int yCut = yBottom;
                                    int xSplit;
                                    int xOuter;
                                    int ySplit;
                                    if (x1 < x2) {
                                        if (x2 > maxX) {
                                            yCut = yTop + (yBottom - yTop) * (maxX - x1) / (x2 - x1) + 1;
                                            x2 = maxX;
                                        }
                                        xSplit = x2;
                                        xOuter = x1;
                                        ySplit = yTop;
                                    } else {
                                        if (x1 > maxX) {
                                            x1 = maxX;
                                        }
                                        xSplit = x1;
                                        xOuter = x2;
                                        ySplit = yBottom;
                                    }
                                    int edgeMin;
                                    if ((edgeMin = Math.min(nearEdge, farEdge)) < maxX) {
                                        if (edgeMin < xOuter) {
                                            graphics.setColor(fill);
                                            if (edgeMin < leftLimit) {
                                                edgeMin = leftLimit;
                                            }
                                            graphics.fillRect(edgeMin, yTop, xSplit - edgeMin, yBottom - yTop);
                                        }
                                        graphics.setColor(edge);
                                        if (xOuter < maxX) {
                                            graphics.fillTriangle(x2, yCut, x1, yTop, xSplit, ySplit);
                                        }
                                        if (xSplit < maxX) {
                                            graphics.fillRect(xSplit, yTop, maxX - xSplit, yBottom - yTop);
                                        }
                                    }
                                    rightDone = 1;
                                }
                            }
                            // With no side or border on the left, the plain ground colour fills
                            // from the clip edge to the road edge.
                            if (leftDone == 0) {
                                int edgeX = Math.max(nearLeft, farLeft) + 4;
                                int right = Math.min(edgeX, clipRight);
                                if (clipLeft < right) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(clipLeft, farY, right - clipLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int edgeX = Math.min(nearLeft + nearWidth, farLeft + farWidth) - 4;
                                int left = Math.max(edgeX, clipLeft);
                                if (clipRight > left) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(left, farY, clipRight - left, nearY - farY);
                                }
                            }
                            // fixed-point steps of the road edge and width per scanline
                            int dxStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int dwStep = (farW - nearW << 16) / (farY - nearY - 1);
                            // When lineY starts above nearY because rows below roadTopY were
                            // already drawn, this skips the edge ahead by that many scanlines so
                            // the rows still line up.
                            int xFixed = (nearX << 16) + (lineY - nearY) * dxStep;
                            int wFixed = (nearW << 16) + (lineY - nearY) * dwStep;
                            if (leftLanes + rightLanes < laneCount) {
                                Image[] strips = roadStrips[seg & 1];
                                while (lineY >= farY) {
                                    int extra;
                                    int lineWidth = extra = wFixed >> 16;
                                    extra -= 22;
                                    // There is one prebuilt strip for every 8 pixels of width,
                                    // starting at 22. A 46-pixel line uses strip (46 - 22) >> 3 =
                                    // 3. Widths under 22 would give a negative index, which is why
                                    // projection clamps the width to at least 22.
                                    int stripIndex = extra >> 3;
                                    int width = strips[stripIndex].getWidth();
                                    // The strip image is centred on the road line. Cut lanes are
                                    // then trimmed from both ends using that strip's lane width.
                                    int left = (xFixed >> 16) - (width - lineWidth >> 1);
                                    int srcX = stripLaneWidths[stripIndex] * leftLanes;
                                    int dstX = left + srcX;
                                    int drawWidth = width - (srcX + stripLaneWidths[stripIndex] * rightLanes);
                                    int overLeft;
                                    // The strip is trimmed to this row's clip window so it never
                                    // covers roadside fills done by nearer rows.
                                    if ((overLeft = dstX - Game.clipLeft[rowIndex]) < 0) {
                                        drawWidth += overLeft;
                                        srcX -= overLeft;
                                        dstX = Game.clipLeft[rowIndex];
                                    }
                                    int overRight;
                                    if ((overRight = Game.clipLeft[rowIndex] + Game.clipWidth[rowIndex] - (dstX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (drawWidth > 0) {
                                        graphics.drawRegion(strips[stripIndex], srcX, 0, drawWidth, 1, Sprite.TRANS_NONE, dstX, lineY, Graphics.TOP | Graphics.LEFT);
                                    }
                                    lineY--;
                                    xFixed -= dxStep;
                                    wFixed -= dwStep;
                                }
                                // roadTopY records the highest road scanline drawn so far. Farther
                                // rows start above it, and the sky is filled only down to it.
                                roadTopY = lineY + 1;
                            } else {
                                roadTopY = farY;
                            }
                        }
                    }
                }
                // The segment advances even for skipped rows, so seg stays matched to rowColumns.
                if (++seg >= configValues[18]) {
                    seg = 0;
                }
                // Flag 0x20 ends the current run after this row.
                if ((flags & 0x20) != 0) {
                    inRun = 0;
                }
            } else if (++seg >= configValues[18]) {
                seg = 0;
            }
        }
        // Slot 8 keeps the final clip state after the last row.
        Game.clipLeft[8] = clipLeft;
        Game.clipWidth[8] = clipWidth;
        // sky and skyline above the road
        int skyX = skyScroll;
        int skylineX = skylineScroll;
        // The road pass runs first, so the sky is filled only down to roadTopY.
        fillBand(skyColors[pursuing], 0, 0, 240, roadTopY);
        // Two copies 240 pixels apart cover the whole 240-pixel width for any scroll offset from 0
        // to 240.
        graphics.drawImage(skyImage, skyX, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(skyImage, skyX - 240, 0, Graphics.TOP | Graphics.LEFT);
        // Anchor 36 is BOTTOM|LEFT, so the skyline sits on roadTopY.
        graphics.drawImage(skylineImage, skylineX, roadTopY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(skylineImage, skylineX - 240, roadTopY, Graphics.BOTTOM | Graphics.LEFT);
        for (int index = 0; index < 32; index++) {
            enqueueSprite(obstacles[index]);
        }
        // Rivals with a negative row are not queued.
        for (int index = 0; index < racerCount; index++) {
            if (actors[index].row >= 0) {
                enqueueSprite(actors[index]);
            }
        }
        enqueueSprite(playerSprite);
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrev = 0;
        // The speed lines bend with the road, by one tenth of its sideways drift over the first 3
        // rows.
        speedLineSkew = (rowWorldX[3] - rowWorldX[0]) / 10;
        // roadside walls, shapes and sprites from far to near
        for (int rowNo = 7; rowNo >= 0; rowNo--) {
            resetClip();
            // Each row's objects are clipped to the roadside window and crest line saved during
            // the road pass.
            addClipRect(Game.clipLeft[rowNo] + viewX, 50, Game.clipWidth[rowNo] + viewX, Game.clipBottom[rowNo] - 50);
            int segId = rowColumns[rowNo];
            int worldX = rowWorldX[rowNo];
            int worldDepth = rowDepths[rowNo];
            int worldY = rowWorldY[rowNo];
            int scale = rowScales[rowNo];
            int fog;
            if (worldDepth > configValues[7]) {
                fog = (worldDepth - configValues[7] << 8) / (8192 - configValues[7]);
            } else {
                fog = 0;
            }
            byte flags;
            // Consecutive wall rows are joined. Each row fills the top band and both sides between
            // its own edges and the edges of the row before.
            if ((flags = columnFlags[segId]) != 0 && (flags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                // Row 0 is the nearest row, so its wall reaches the screen edges and the top of
                // the play area.
                if (rowNo == 0) {
                    left = 0;
                    right = 240;
                    top = 50;
                } else {
                    right = (left = rowScreenX[rowNo]) + rowWidths[rowNo];
                    top = horizonLine - ((worldY + configValues[10]) * scale >> 12);
                }
                if (hasPrev != 0) {
                    int wallColor;
                    int topColor;
                    if ((segId & 1) == 0) {
                        wallColor = colorPalette[11];
                        topColor = colorPalette[13];
                    } else {
                        wallColor = colorPalette[12];
                        topColor = colorPalette[14];
                    }
                    if (fog > 0) {
                        wallColor = blendColor(colorPalette[4], wallColor, fog);
                        topColor = blendColor(colorPalette[4], topColor, fog);
                    }
                    int bottom = rowScreenY[rowNo + 1];
                    graphics.setColor(topColor);
                    fillRectClipped(left, top, right - left, prevTop - top);
                    graphics.setColor(wallColor);
                    fillRectClipped(left, prevTop, prevLeft - left, bottom - prevTop);
                    fillRectClipped(prevRight, prevTop, right - prevRight, bottom - prevTop);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrev = 1;
                if ((flags & 0x10) != 0) {
                    // The ledge width is config[12] / 1024 of the wall opening. config[11] /
                    // config[10] sets how far the roof rises above the wall top.
                    int ledge = (right - left) * configValues[12] >> 10;
                    int base = rowScreenY[rowNo];
                    int roofTop = top - (base - top) * configValues[11] / configValues[10];
                    int roofColor = colorPalette[15];
                    if (fog > 0) {
                        roofColor = blendColor(colorPalette[4], roofColor, fog);
                    }
                    graphics.setColor(roofColor);
                    fillRectClipped(left - ledge, roofTop, ledge, base - roofTop);
                    fillRectClipped(right, roofTop, ledge, base - roofTop);
                    fillRectClipped(left, roofTop, right - left, top - roofTop);
                    // After a roof the chain is broken, and the next wall row starts fresh.
                    hasPrev = 0;
                }
            }
            short shapeRef;
            // 0xFFFF means no shape. The high bit mirrors the shape across the road centre, and
            // the low 15 bits pick the shape.
            if (((shapeRef = columnShapes[segId]) & 0xffff) != 65535 && worldDepth > 500 && rowNo != 0 && rowNo < 15) {
                int mirrored = (shapeRef & 0x8000) != 0 ? 1 : 0;
                int shapeId = shapeRef & 0x7fff;
                int shapeColor = 0;
                // parts: 0 = color, 1 = rectangle, 2 = triangle, 3 = line
                for (int part = 0; part < shapePartCounts[shapeId]; part++) {
                    short[] data;
                    if ((data = shapeParts[shapeId][part])[0] == 0) {
                        // A colour part stores red, green and blue in data[1] to data[3].
                        shapeColor = data[3] + (data[2] << 8) + (data[1] << 16);
                        if (fog != 0) {
                            shapeColor = blendColor(colorPalette[4], shapeColor, fog);
                        }
                    } else if (data[0] == 1) {
                        int rightX;
                        int leftX;
                        if (mirrored != 0) {
                            // Mirroring flips the x offset and keeps the rectangle to the left of
                            // its right edge.
                            leftX = (rightX = -data[1] + worldX) - data[3];
                        } else {
                            rightX = (leftX = data[1] + worldX) + data[3];
                        }
                        int bottomY;
                        int topY = (bottomY = data[2] + worldY) + data[4];
                        int screenLeft = 120 + (leftX * scale >> 12);
                        int screenRight = 120 + (rightX * scale >> 12);
                        int screenTop = horizonLine - (topY * scale >> 12);
                        int screenBottom = horizonLine - (bottomY * scale >> 12);
                        graphics.setColor(shapeColor);
                        fillRectClipped(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                    } else if (data[0] == 2) {
                        // In each y value the top two bits give a row offset relative to this row.
                        // The sign is kept, so it runs from -2 to 1. The low 13 bits give the
                        // height.
                        int rowA = rowNo + (data[2] >> 14);
                        int rowB = rowNo + (data[4] >> 14);
                        int rowC = rowNo + (data[6] >> 14);
                        if (rowA < 8 && rowB < 8 && rowC < 8) {
                            int scaleA = rowScales[rowA];
                            int scaleB = rowScales[rowB];
                            int scaleC = rowScales[rowC];
                            // A scale of 0 marks a row that was not projected, so the triangle is
                            // skipped.
                            if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                int yA = (data[2] & 0x1fff) + rowWorldY[rowA];
                                int yB = (data[4] & 0x1fff) + rowWorldY[rowB];
                                int yC = (data[6] & 0x1fff) + rowWorldY[rowC];
                                int xA;
                                int xB;
                                int xC;
                                if (mirrored != 0) {
                                    xA = -data[1] + rowWorldX[rowA];
                                    xB = -data[3] + rowWorldX[rowB];
                                    xC = -data[5] + rowWorldX[rowC];
                                } else {
                                    xA = data[1] + rowWorldX[rowA];
                                    xB = data[3] + rowWorldX[rowB];
                                    xC = data[5] + rowWorldX[rowC];
                                }
                                int screenXA = 120 + (xA * scaleA >> 12);
                                int screenXB = 120 + (xB * scaleB >> 12);
                                int screenXC = 120 + (xC * scaleC >> 12);
                                int screenYA = horizonLine - (yA * scaleA >> 12);
                                int screenYB = horizonLine - (yB * scaleB >> 12);
                                int screenYC = horizonLine - (yC * scaleC >> 12);
                                graphics.setColor(shapeColor);
                                fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                            }
                        }
                    } else if (data[0] == 3) {
                        int rowA = rowNo + (data[2] >> 14);
                        int rowB = rowNo + (data[4] >> 14);
                        if (rowA <= 8 && rowB <= 8) {
                            int scaleA = rowScales[rowA];
                            int scaleB = rowScales[rowB];
                            if (scaleA != 0 && scaleB != 0) {
                                int yA = (data[2] & 0x1fff) + rowWorldY[rowA];
                                int yB = (data[4] & 0x1fff) + rowWorldY[rowB];
                                int xA;
                                int xB;
                                if (mirrored != 0) {
                                    xA = -data[1] + rowWorldX[rowA];
                                    xB = -data[3] + rowWorldX[rowB];
                                } else {
                                    xA = data[1] + rowWorldX[rowA];
                                    xB = data[3] + rowWorldX[rowB];
                                }
                                int screenXA = 120 + (xA * scaleA >> 12);
                                int screenXB = 120 + (xB * scaleB >> 12);
                                int screenYA = horizonLine - (yA * scaleA >> 12);
                                int screenYB = horizonLine - (yB * scaleB >> 12);
                                graphics.setColor(shapeColor);
                                graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                            }
                        }
                    }
                }
            }
            short wallRef;
            if ((wallRef = columnWalls[segId]) != -1 && worldDepth > 500) {
                // This continue also skips painting the sprites queued for row 7.
                if (rowNo >= 7) {
                    continue;
                }
                int mirrored = (wallRef & 0x8000) != 0 ? 1 : 0;
                int wallId = wallRef & 0x7fff;
                // The wall's inner face sits config[13] beyond the road half-width. Mirroring puts
                // it on the left side at the same distance.
                int inner = configValues[8] + configValues[13];
                short wallWidth = wallWidths[wallId];
                if (mirrored != 0) {
                    inner = -inner - wallWidth;
                }
                int outer = inner + wallWidth;
                int innerX = 120 + ((worldX + inner) * scale >> 12);
                int outerX = 120 + ((worldX + outer) * scale >> 12);
                int topY = horizonLine - ((worldY + wallHeights[wallId]) * scale >> 12);
                int bottomY = horizonLine - (worldY * scale >> 12);
                int farScale = rowScales[rowNo + 1];
                int farWorldY = rowWorldY[rowNo + 1];
                int farTop = horizonLine - ((farWorldY + wallHeights[wallId]) * farScale >> 12);
                int farBottom = horizonLine - (farWorldY * farScale >> 12);
                int frontColor = blendColor(wallColors[wallId], 0, configValues[25]);
                if (fog != 0) {
                    frontColor = blendColor(colorPalette[4], frontColor, fog);
                }
                graphics.setColor(frontColor);
                fillRectClipped(innerX, topY, outerX - innerX, bottomY - topY);
                int farOuterX = 120 + ((rowWorldX[rowNo + 1] + outer) * farScale >> 12);
                int farInnerX = 120 + ((rowWorldX[rowNo + 1] + inner) * farScale >> 12);
                // If the far outer edge lies outside the near one, the outer side face shows and
                // is lightened by config[27]. Otherwise the inner side shows and is darkened by
                // config[26].
                if (farOuterX > outerX) {
                    int sideColor = blendColor(wallColors[wallId], 16777215, configValues[27]);
                    if (fog != 0) {
                        sideColor = blendColor(colorPalette[4], sideColor, fog);
                    }
                    graphics.setColor(sideColor);
                    fillTriangle(outerX, topY, farOuterX, farTop, outerX, bottomY);
                    fillTriangle(farOuterX, farTop, outerX, bottomY, farOuterX, farBottom);
                } else {
                    int sideColor = blendColor(wallColors[wallId], 0, configValues[26]);
                    if (fog != 0) {
                        sideColor = blendColor(colorPalette[4], sideColor, fog);
                    }
                    graphics.setColor(sideColor);
                    fillTriangle(farInnerX, farTop, innerX, topY, farInnerX, farBottom);
                    fillTriangle(innerX, topY, farInnerX, farBottom, innerX, bottomY);
                }
            }
            if (columnEvents[segId] >= 0 && worldDepth > 500) {
                Math.min(4096, (600 + cameraPull << 12) / worldDepth);
            }
            if (rowNo <= 12) {
                Actor[] rowList = drawables[rowNo];
                short count = drawCount[rowNo];
                // Rows are painted far to near, so sprites in nearer rows cover those behind them.
                for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
                    rowList[spriteIndex].paint(graphics);
                }
            }
        }
        resetClip();
        // speed lines and streaks while going fast
        if (playerSprite.boosting || playerSprite.state > 1) {
            resetClip();
            addClipRect(1, 51, 238, 268);
            for (int line = 0; line < 5; line++) {
                int dx = convTable[512 - speedLines[line][0] & 0x7ff] << 4;
                int dy = convTable[speedLines[line][0] & 0x7ff] << 4;
                int length = (60 + speedLines[line][1]) / 10;
                // The colour of each line depends on its angle. Angles from 624 to 1416 out of
                // 2048 use colors[7].
                if (speedLines[line][0] >= 624 && speedLines[line][0] <= 1416) {
                    graphics.setColor(colorPalette[7]);
                } else {
                    graphics.setColor(colorPalette[8]);
                }
                graphics.drawLine(120 + (dx * 20 >> 12), 170 + (dy * 20 >> 12), 120 + speedLineSkew + (dx * length >> 12),
                        170 + (dy * length >> 12));
            }
            drawOverlay();
            if (playerSprite.state > 2) {
                // The streak pattern changes every 2 frames and repeats every 8.
                int frame = frameCounter >> 1 & 7;
                int[] points = streakPatterns[frame];
                for (int pointIndex = 0; pointIndex < points.length; pointIndex++) {
                    int base = points[pointIndex] * 3;
                    int topX = streakPoints[base] + playerSprite.screenX - playerSprite.steerLevel * 15;
                    int topY = streakPoints[base + 1] + playerSprite.screenY;
                    int bottomY = 320 - streakPoints[base + 2];
                    int bottomX;
                    // Streaks run outward from the point (120, 125). A top point on that row would
                    // divide by zero, so the line is drawn straight down.
                    if (topY == 125) {
                        bottomX = topX;
                    } else {
                        // The bottom end lies on the line from (120, 125) through the top point.
                        // The slope is kept in 12-bit fixed point.
                        bottomX = 120 - ((120 - topX << 12) / (125 - topY) * (125 - bottomY) >> 12);
                    }
                    graphics.setColor(14600869);
                    graphics.drawLine(topX, topY, bottomX, bottomY);
                }
            }
        }
        if (!tutorialMode) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(backgroundImage, 0, 70, Graphics.TOP | Graphics.LEFT);
            for (int index = 0; index < racerCount; index++) {
                if (actors[index].active) {
                    // The player uses marker 0 and rivals use markers 1 and up.
                    drawMapMarker(actors[index], index + 1);
                }
            }
            drawMapMarker(playerSprite, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // setColor uses only the low 24 bits, so this is white.
        graphics.setColor(268435455);
        if (!itemBarFull) {
            if (playerSprite.attackKind != -1 && !propSprite.finished) {
                placeSprite(propSprite, 120, 192, true);
            }
            if (propSprite.finished) {
                // When the message ends, at most one waiting item slot is revealed per frame, and
                // the cursor goes back to slot 0.
                for (int slot = 0; slot < itemSlotCount; slot++) {
                    if (itemSlots[slot] != 0 && !itemShown[slot]) {
                        itemShown[slot] = true;
                        itemCursor = 0;
                        break;
                    }
                }
            }
        }
        if (lastKey != -1 && !itemBarFull && propSprite.finished) {
            placeSprite(popup, 120, 192, true);
            if (popup.finished) {
                // The notice shows once and is cleared when its animation ends.
                lastKey = -1;
            }
        }
        // item icons; in mode 35 the first pickup of an item grants an award
        for (int slot = 0; slot < itemSlotCount; slot++) {
            graphics.setClip(0, 0, 240, 320);
            if (itemShown[slot]) {
                int itemSlot = slot;
                // Each award bit is set once and saved at once. A plain break leaves the switch
                // and goes on to the sound and award screen. "break award" skips them when the bit
                // was already set.
                award: {
                    if (screenState == 35) {
                        switch (itemSlots[itemSlot]) {
                            case 8:
                                if ((progressFlags & 1) == 0) {
                                    progressFlags |= 1;
                                    saveOrLoadRecord(true);
                                    eventCode = 140;
                                    break;
                                }
                                break award;
                            case 9:
                                if ((progressFlags & 2) == 0) {
                                    progressFlags |= 2;
                                    saveOrLoadRecord(true);
                                    eventCode = 160;
                                    break;
                                }
                                break award;
                            case 11:
                                if ((progressFlags & 8) == 0) {
                                    progressFlags |= 8;
                                    saveOrLoadRecord(true);
                                    eventCode = 170;
                                    break;
                                }
                                break award;
                            case 12:
                                if ((progressFlags & 0x10) == 0) {
                                    progressFlags |= 0x10;
                                    saveOrLoadRecord(true);
                                    eventCode = 150;
                                    break;
                                }
                                break award;
                            case 13:
                                // On courses 0 to 4 this item shares bit 0x4000, so it gives its
                                // award only once across those courses.
                                switch (selectedIndex) {
                                    case 0:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveOrLoadRecord(true);
                                            eventCode = 175;
                                            break;
                                        }
                                        break award;
                                    case 1:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveOrLoadRecord(true);
                                            eventCode = 175;
                                            break;
                                        }
                                        break award;
                                    case 2:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveOrLoadRecord(true);
                                            eventCode = 175;
                                            break;
                                        }
                                        break award;
                                    case 3:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveOrLoadRecord(true);
                                            eventCode = 175;
                                            break;
                                        }
                                        break award;
                                    case 4:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveOrLoadRecord(true);
                                            eventCode = 175;
                                            break;
                                        }
                                        break award;
                                    case 5:
                                        if ((progressFlags & 0x20) == 0) {
                                            progressFlags |= 0x20;
                                            saveOrLoadRecord(true);
                                            eventCode = 175;
                                            break;
                                        }
                                        break award;
                                    default:
                                        break;
                                }
                                break;
                            case 14:
                                if ((progressFlags & 0x40000) == 0) {
                                    progressFlags |= 0x40000;
                                    saveOrLoadRecord(true);
                                    eventCode = 165;
                                    break;
                                }
                                break award;
                            case 15:
                                switch (selectedIndex) {
                                    case 0:
                                        if ((progressFlags & 0x1000) == 0) {
                                            progressFlags |= 0x1000;
                                            saveOrLoadRecord(true);
                                            eventCode = 180;
                                            break;
                                        }
                                        break award;
                                    case 1:
                                        if ((progressFlags & 0x2000) == 0) {
                                            progressFlags |= 0x2000;
                                            saveOrLoadRecord(true);
                                            eventCode = 190;
                                            break;
                                        }
                                        break award;
                                    case 2:
                                        if ((progressFlags & 0x8000) == 0) {
                                            progressFlags |= 0x8000;
                                            saveOrLoadRecord(true);
                                            eventCode = 185;
                                            break;
                                        }
                                        break award;
                                    case 3:
                                        if ((progressFlags & 0x1000) == 0) {
                                            progressFlags |= 0x1000;
                                            saveOrLoadRecord(true);
                                            eventCode = 180;
                                            break;
                                        }
                                        break award;
                                    case 4:
                                        if ((progressFlags & 0x1000) == 0) {
                                            progressFlags |= 0x1000;
                                            saveOrLoadRecord(true);
                                            eventCode = 180;
                                            break;
                                        }
                                        break award;
                                    case 5:
                                        if ((progressFlags & 0x40) == 0) {
                                            progressFlags |= 0x40;
                                            saveOrLoadRecord(true);
                                            eventCode = 205;
                                            break;
                                        }
                                        break award;
                                    default:
                                        break;
                                }
                                break;
                            case 16:
                                if ((progressFlags & 0x80000) == 0) {
                                    progressFlags |= 0x80000;
                                    saveOrLoadRecord(true);
                                    eventCode = 155;
                                    break;
                                }
                                break award;
                            case 17:
                                switch (selectedIndex) {
                                    case 3:
                                        if ((progressFlags & 0x10000) == 0) {
                                            progressFlags |= 0x10000;
                                            saveOrLoadRecord(true);
                                            eventCode = 195;
                                            break;
                                        }
                                        break award;
                                    case 4:
                                        if ((progressFlags & 0x20000) == 0) {
                                            progressFlags |= 0x20000;
                                            saveOrLoadRecord(true);
                                            eventCode = 200;
                                            break;
                                        }
                                        break award;
                                    case 6:
                                        if ((progressFlags & 0x80) == 0) {
                                            progressFlags |= 0x80;
                                            saveOrLoadRecord(true);
                                            eventCode = 210;
                                            break;
                                        }
                                        break award;
                                    default:
                                        break;
                                }
                                break;
                            case 18:
                                if ((progressFlags & 4) == 0) {
                                    progressFlags |= 4;
                                    saveOrLoadRecord(true);
                                    eventCode = 145;
                                    break;
                                }
                                break award;
                            default:
                                break;
                        }
                        if (eventCode != 0) {
                            setState(49);
                            accumulateTime();
                        }
                    }
                }
                // The award check above runs first, so a 7 is checked as an 8 on a later pass.
                if (itemSlots[slot] == 7) {
                    itemSlots[slot] = 8;
                }
                // Item icons are 37 pixels apart, and the frame number is 20 plus the item code.
                itemIcon.paintAt(graphics, 218, 140 + slot * 37 + 12, 20 + itemSlots[slot]);
            }
        }
        if (itemCursor != -1 && itemSlots[itemCursor] != 0) {
            placeSprite(selector, 218, 140 + itemCursor * 37 + 12, false);
            // The hint keeps showing until progress bit 0x100000 is set.
            if ((progressFlags & 0x100000) == 0) {
                if (endSprite.animIndex != 1) {
                    endSprite.playAnim(1);
                }
                placeSprite(endSprite, 180, 152, false);
            }
        }
        // The second hint shows while slot 1 holds an item and bit 0x200000 is clear.
        if (itemCursor != -1 && itemSlots[1] != 0 && (progressFlags & 0x200000) == 0) {
            placeSprite(slotHint, 180, 189, false);
        }
        // Once the message has ended, the player's message is cleared, but only while slot 0 has
        // not yet been revealed.
        if (propSprite.finished && !itemShown[0]) {
            playerSprite.attackKind = -1;
        }
    }

    /**
     * 根据精灵所在列和当前关卡选出移动方向，并交给 moveMapMarker 绘制。
     * @param actor 要移动的精灵实例
     * @param marker  绘制帧的偏移（加上 157）
     */
    private static void drawMapMarker(Actor actor, int marker) {
        /** 关卡大于 5 时映射回从 0 开始的地形索引 */
        int level = currentLevel > 5 ? currentLevel - 5 - 1 : currentLevel; 

        /** 方向编号，0 表示不移动 */
        int dir = 0; 

        // Ranges are half-open and the first match wins. A column that matches nothing, or lies
        // outside 0 to 199, leaves dir at 0 and nothing is drawn.
        switch (level) {
            case 0:
                if ((actor.column < 35 && actor.column >= 0) 
                || ((actor.column < 193) && (actor.column >= 178))) {
                    dir = 1;
                } else if ((actor.column < 117 && actor.column >= 88)
                || (actor.column < 153 && actor.column >= 138)) {
                    dir = 2;
                } else if (actor.column < 78 && actor.column >= 35) {
                    dir = 3;
                } else if ((actor.column < 138 && actor.column >= 130)
                || (actor.column < 167 && actor.column >= 153)) {
                    dir = 4;
                } else if (actor.column < 130 && actor.column >= 117) {
                    dir = 6;
                } else if (actor.column < 88 && actor.column >= 78) {
                    dir = 7;
                } else if ((actor.column < 200 && actor.column >= 193)
                || (actor.column < 178 && actor.column >= 167)) {
                    dir = 8;
                }
                break;
            case 1:
                if (actor.column < 47 && actor.column >= 0) {
                    dir = 1;
                } else if ((actor.column < 111 && actor.column >= 89)
                || (actor.column < 129 && actor.column >= 121)) {
                    dir = 2;
                } else if ((actor.column < 51 && actor.column >= 47)
                || (actor.column < 89 && actor.column >= 82)
                || (actor.column < 148 && actor.column >= 129)) {
                    dir = 3;
                } else if ((actor.column < 121 && actor.column >= 114)
                || (actor.column < 181 && actor.column >= 170)) {
                    dir = 4;
                } else if ((actor.column < 63 && actor.column >= 51)
                || (actor.column < 82 && actor.column >= 72)) {
                    dir = 5;
                } else if ((actor.column < 114 && actor.column >= 111)
                || (actor.column < 170 && actor.column >= 148)
                || (actor.column < 192 && actor.column >= 181)) {
                    dir = 6;
                } else if (actor.column < 72 && actor.column >= 63) {
                    dir = 7;
                } else if (actor.column < 200 && actor.column >= 192) {
                    dir = 8;
                }
                break;
            case 2:
                if ((actor.column < 29 && actor.column >= 0)
                || (actor.column < 96 && actor.column >= 79)) {
                    dir = 1;
                } else if (actor.column < 133 && actor.column >= 117) {
                    dir = 2;
                } else if (actor.column < 67 && actor.column >= 29) {
                    dir = 3;
                } else if (actor.column < 200 && actor.column >= 157) {
                    dir = 4;
                } else if (actor.column < 79 && actor.column >= 67) {
                    dir = 5;
                } else if (actor.column < 157 && actor.column >= 133) {
                    dir = 6;
                } else if (actor.column < 117 && actor.column >= 96) {
                    dir = 7;
                }
                break;
            case 3:
                if (actor.column < 11 && actor.column >= 0) {
                    dir = 1;
                } else if ((actor.column < 43 && actor.column >= 31)
                || (actor.column < 101 && actor.column >= 91)
                || (actor.column < 120 && actor.column >= 111)) {
                    dir = 2;
                } else if (actor.column < 91 && actor.column >= 49) {
                    dir = 3;
                } else if (actor.column < 171 && actor.column >= 120) {
                    dir = 4;
                } else if (actor.column < 25 && actor.column >= 11) {
                    dir = 5;
                } else if (actor.column < 157 && actor.column >= 133) {
                    dir = 6;
                } else if ((actor.column < 49 && actor.column >= 43)
                || (actor.column < 31 && actor.column >= 25)
                || (actor.column < 111 && actor.column >= 101)) {
                    dir = 7;
                } else if (actor.column < 200 && actor.column >= 171) {
                    dir = 8;
                }
                break;
            case 4:
                if ((actor.column < 24 && actor.column >= 0)
                || (actor.column < 194 && actor.column >= 185)) {
                    dir = 1;
                } else if ((actor.column < 58 && actor.column >= 52)
                || (actor.column < 100 && actor.column >= 92)
                || (actor.column < 145 && actor.column >= 113)) {
                    dir = 2;
                } else if (actor.column < 52 && actor.column >= 36) {
                    dir = 3;
                } else if ((actor.column < 113 && actor.column >= 100)
                || (actor.column < 157 && actor.column >= 145)) {
                    dir = 4;
                } else if (actor.column < 36 && actor.column >= 24) {
                    dir = 5;
                } else if (actor.column < 92 && actor.column >= 58) {
                    dir = 7;
                } else if ((actor.column < 200 && actor.column >= 194)
                || (actor.column < 185 && actor.column >= 157)) {
                    dir = 8;
                }
                break;
            case 5:
                if ((actor.column < 37 && actor.column >= 0)
                || (actor.column < 160 && actor.column >= 154)) {
                    dir = 1;
                } else if (actor.column < 113 && actor.column >= 87) {
                    dir = 2;
                } else if (actor.column < 76 && actor.column >= 46) {
                    dir = 3;
                } else if ((actor.column < 154 && actor.column >= 128)
                || (actor.column < 172 && actor.column >= 166)) {
                    dir = 4;
                } else if (actor.column < 46 && actor.column >= 37) {
                    dir = 5;
                } else if (actor.column < 187 && actor.column >= 172) {
                    dir = 6;
                } else if ((actor.column < 87 && actor.column >= 76)
                || (actor.column < 128 && actor.column >= 113)) {
                    dir = 7;
                } else if ((actor.column < 200 && actor.column >= 187)
                || (actor.column < 166 && actor.column >= 160)) {
                    dir = 8;
                }
                break;
        }

        /** 把方向编号换成 dx/dy */
        switch (dir) {
            // Directions 1 to 4 are straight moves and 5 to 8 are diagonals. A positive dy moves
            // down the screen.
            case 1:
                moveMapMarker(actor, marker, -1, 0);
                break;
            case 2:
                moveMapMarker(actor, marker, 1, 0);
                break;
            case 3:
                moveMapMarker(actor, marker, 0, 1);
                break;
            case 4:
                moveMapMarker(actor, marker, 0, -1);
                break;
            case 5:
                moveMapMarker(actor, marker, -1, 1);
                break;
            case 6:
                moveMapMarker(actor, marker, 1, -1);
                break;
            case 7:
                moveMapMarker(actor, marker, 1, 1);
                break;
            case 8:
                moveMapMarker(actor, marker, -1, -1);
                break;
        }
    }

    /**
     * 按关卡起点和移动方向更新精灵的屏幕坐标并绘制。
     * @param actor 要渲染的精灵实例
     * @param marker  绘制帧的偏移（加上 157）
     * @param dx    横向移动方向，-1、0 或 1
     * @param dy    纵向移动方向，-1、0 或 1
     */
    private static void moveMapMarker(Actor actor, int marker, int dx, int dy) {
        /** 关卡大于 5 时映射回从 0 开始的地形索引 */
        int level = currentLevel > 5 ? currentLevel - 5 - 1 : currentLevel; 

        /** 以关卡起点为基准，按列向左偏移 */
        if (actor.column == 0) {
            actor.screenX = mapStartPoints[level * 2];
            actor.screenY = mapStartPoints[level * 2 + 1];
        } else if (actor.column == 1) {
            actor.screenX = mapStartPoints[level * 2] - 1;
            actor.screenY = mapStartPoints[level * 2 + 1];
        } else if (actor.column == 2) {
            actor.screenX = mapStartPoints[level * 2] - 2;
            actor.screenY = mapStartPoints[level * 2 + 1];
        }

        /** 每列只移动一次 */
        if (dx > 0 && actor.lastSteppedColumn < actor.column) {
            actor.screenX++;
        } else if (dx < 0 && actor.lastSteppedColumn < actor.column) {
            actor.screenX--;
        }
        
        /** 同上 */
        if (dy > 0 && actor.lastSteppedColumn < actor.column) {
            actor.screenY++;
        } else if (dy < 0 && actor.lastSteppedColumn < actor.column) {
            actor.screenY--;
        }
        
        // Order matters here: the step above still compares against the previous pass's
        // lastSteppedColumn, so column 0 normally gets no step. Only after that check is it reset to
        // -1, and the record below then sets it to 0. Column 1 therefore steps again.
        if (actor.column == 0) { 
            actor.lastSteppedColumn = -1;
        }

        /** 记录已移动过的列 */
        if ((dx != 0 || dy != 0) && actor.lastSteppedColumn < actor.column) {
            actor.lastSteppedColumn = actor.column;
        }

        // The frame drawn is marker+157, offset 14 left and 21 down from the tracked position.
        fgFrame.paintAt(graphics, actor.screenX - 14, actor.screenY + 21, (marker + 157));
    }

    /**
     * 根据事件编号设置标志、提示文字和阶段。
     * @param event 事件编号
     */
    static void handleEvent(int event) {
        switch (event) {
            case 1:
            case 3:
                // Bits 256, 1024 and 512 make these events fire once. A repeat returns before
                // eventCode is touched and before any state change.
                if ((progressFlags & 256) != 0) {
                    return;
                }
                progressFlags |= 256;
                deadline = System.currentTimeMillis();
                saveOrLoadRecord(true);
                eventCode = 215;
                break;
            case 11:
                if ((progressFlags & 1024) != 0) {
                    return;
                }
                progressFlags |= 1024;
                deadline = System.currentTimeMillis();
                saveOrLoadRecord(true);
                eventCode = 215;
                break;
            case 37:
                if ((progressFlags & 512) != 0) {
                    return;
                }
                progressFlags |= 512;
                saveOrLoadRecord(true);
                eventCode = 215;
                break;
            case 100:
                eventCode = 225;
                tutorialStep++;
                break;
                
            // If the keyStates check fails, only a message is printed. eventCode keeps its earlier
            // value, so the state switch below still runs whenever that value is nonzero.
            case 101:
                if (keyStates[3] > 0) {
                    tutorialStep++;
                } else {
                    System.out.println("画左箭头");
                }
                break;
                
            case 102:
                if (keyStates[4] > 0) {
                    tutorialStep++;
                } else {
                    System.out.println("画右箭头");
                }
                break;
                
            case 103:
                if (keyStates[2] > 0) {
                    tutorialStep++;
                    deadline = System.currentTimeMillis();
                    burstEffect.playAnim(11);
                    // tutorialMark packs row and column with a row stride of 200. For row 2, column
                    // 15 this gives 2*200+15+20 = 435.
                    tutorialMark = playerSprite.row * 200 + playerSprite.column + 20;
                    // columnEvents must be longer than the player's column plus 4.
                    columnEvents[playerSprite.column + 4] = 4;
                } else {
                    System.out.println("画下箭头");
                }
                break;
                
            case 105:
                eventCode = 230;
                tutorialStep++;
                break;
                
            // This case changes neither eventCode nor progressFlags, so any leftover nonzero eventCode
            // still triggers the prompt state.
            case 106:
                tutorialStep--;
                tutorialMark = playerSprite.row * 200 + playerSprite.column + 20;
                columnEvents[playerSprite.column + 1] = 4;
                break;
                
            case 107:
                eventCode = 235;
                tutorialStep++;
                break;
                
            case 108:
                burstEffect.playAnim(11);
                columnEvents[playerSprite.column + 1] = 4;
                tutorialMark = playerSprite.row * 200 + playerSprite.column + 10;
                tutorialStep++;
                break;
                
            case 109:
                columnEvents[playerSprite.column + 1] = 4;
                break;
                
            case 110:
                eventCode = 240;
                tutorialStep++;
                break;
                
            case 111:
                eventCode = 245;
                break;
                
            case 112:
                burstEffect.playAnim(11);
                actors[4].health = 0;
                tutorialMark = playerSprite.row * 200 + playerSprite.column + 20;
                tutorialStep++;
                break;
                
            case 113:
                eventCode = 245;
                tutorialStep++;
                break;
                
            case 114:
                burstEffect.playAnim(12);
                tutorialMark = playerSprite.row * 200 + playerSprite.column + 4;
                tutorialStep++;
                break;
                
            case 115:
                tutorialMark = playerSprite.row * 200 + playerSprite.column + 1;
                eventCode = 250;
                tutorialStep++;
                break;
                
            case 116:
                eventCode = 255;
                tutorialStep++;
                break;
                
            // Unknown keys clear eventCode, so no prompt state follows.
            default:
                eventCode = 0;
                break;
        }
        
        // 有提示文字时切换到提示状态
        if (eventCode != 0) {
            setState(49);
            accumulateTime();
        }
    }

    /**
     * 累计已经过的时间。
     */
    private static void accumulateTime() {
        // elapsedMs is expected to hold a start timestamp here. After the subtraction it holds the
        // duration instead. This happens only when firstRun is set and screenState is above 2.
        if (firstRun && screenState > 2) {
            elapsedMs = System.currentTimeMillis() - elapsedMs;
        }
    }

    /**
     * 将演员按 subColumnPos 降序插入所在列的绘制队列。
     *
     * @param actor 要进行排队的实例
     */
    private static void enqueueSprite(Actor actor) {
        if (!actor.active) {
            return;
        }

        // 计算与起点列的差作为屏幕列索引
        int row = actor.column - rowColumns[0];

        // Wraps a row behind the origin column forward by configValues[18].
        if (row < 0) {
            row += configValues[18];
        }

        // Lanes 0 to 6 are always considered, and lane 7 only for subColumnPos below cameraSubPos.
        // projectToScreen runs only once that test passes, because && stops early.
        if ((row < 7 || row == 7 && actor.subColumnPos < cameraSubPos) && actor.projectToScreen(row)) {
            short count = drawCount[row]; // 该列已入队数量
            Actor[] queue = drawables[row]; // 该列队列

            int slot = 0;

            // When the row's queue is full the actor is dropped for this pass. Otherwise it is
            // insertion-sorted in descending subColumnPos. The search stops at the first smaller
            // entry, so equal values keep arrival order. Inserting 5 into [9,5,2] gives [9,5,5,2].
            if (count < queue.length) {
                for (; slot < count; slot++) {
                    if (queue[slot].subColumnPos < actor.subColumnPos) {
                        break;
                    }
                }

                for (int k = count; k > slot; k--) {
                    queue[k] = queue[k - 1]; 
                }

                queue[slot] = actor;
                drawCount[row]++;
            }
        }
    }

    /**
     * 按键循环切换选择项。
     *
     * @param index    menuCursors 中的下标
     * @param count    选择个数
     * @param nextKey  使选择加一的按键
     * @param prevKey 使选择减一的按键
     * @param extra    未使用
     * @return 当前选择，按下键 5 时返回 -1
     */
    private static int cycleSelection(int index, int count, int nextKey, int prevKey, int extra) {
        // A negative inputBuffer entry counts as a press. Pressing both keys in one call cancels
        // out. Adding count-1 keeps the result non-negative: with count 4, value 0 becomes 3.
        if (inputBuffer[nextKey] < 0) {
            // The value is stored as a byte, so count must not exceed 128 or menuCursors go
            // negative.
            menuCursors[index] = (byte) ((menuCursors[index] + 1) % count);
        } 
        if (inputBuffer[prevKey] < 0) {
            menuCursors[index] = (byte) ((menuCursors[index] + count - 1) % count);
        } 
        // Key 5 returns -1 even after the selection has already been changed this call.
        if (inputBuffer[5] < 0) {
            return -1;
        }
        return menuCursors[index];
    }

    /**
     * 在屏幕底部两侧绘制图标。
     *
     * @param right 右侧图标帧，负值不绘制
     * @param left  左侧图标帧，负值不绘制
     */
    private static void drawSoftKeys(int right, int left) {
        // Left and right are passed in reverse order. The icons sit at x 20 and x 220 near the
        // bottom of the 320-pixel screen.
        if (left >= 0) {
            dialogBox.paintAt(graphics, 20, 306, left);
        }
        if (right >= 0) {
            dialogBox.paintAt(graphics, 220, 306, right);
        }
    }

    /**
     * 填充整屏宽的色带区域。
     *
     * @param color  填充颜色
     * @param x      未使用
     * @param y      色带顶部
     * @param width  未使用
     * @param height 色带高度
     */
    private static void fillBand(int color, int x, int y, int width, int height) {
        graphics.setColor(color);

        // The band always spans the full 240-pixel width. The x and width arguments have no
        // effect.
        setClipRect(0, y, 240, height);
        graphics.fillRect(0, y, 240, height);
    }

    /**
     * 按当前状态处理按键并切换状态。
     */
    private static void updateMessage() {
        switch (previousState) {
            case 12:
                if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                    setState(previousState);
                }
                break;
            case 34:
            case 54:
                if (isKeyJustPressed(5) || isKeyJustPressed(13) || isKeyJustPressed(14)) {
                    setState(previousState);
                }
                break;
            case 42:
                // A pending newHeroNotice takes priority over every other check. It is cleared only
                // when the screen is confirmed.
                if (newHeroNotice != 0) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(previousState);
                        newHeroNotice = 0;
                    }
                } else if ((unlockMask & 1 << menuCursors[17]) == 0) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(previousState);
                    }
                } else if ((gameMode != 5 && heroStats[selectedIndex][0] == 10 && heroStats[selectedIndex][1] == 10) || (gameMode == 5 && heroStats[selectedIndex][3] == 10)) {
                if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                    setState(previousState);
                }
            } else if ((gameMode == 5 && coins < upgradeCosts[upgradeLevels[selectedIndex] / 10]) || (gameMode != 5 && coins < upgradeCosts[upgradeLevels[selectedIndex] % 10])) {
                if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                    setState(previousState);
                }
            } else if (costTable[menuCursors[17]][0] != 0 && (isKeyJustPressed(5) || isKeyJustPressed(13))) {
                setState(previousState);
            }
            break;
            case 41:
                if (menuCursors[14] == 2) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        // With menuCursors[14] at 2, this returns straight away and skips
                        // allClearedNotice.
                        setStateWithSub(8, 12);
                    } else if (isKeyJustPressed(14)) {
                        setState(previousState);
                    }
                    return;
                }
                if (isKeyJustPressed(13)) {
                    // allClearedNotice moves as follows. In state 5, 1 becomes 3 and any other value
                    // becomes 2. Outside state 5, 2 becomes 3 and any other value becomes 1. The
                    // record is saved and the screen re-entered either way.
                    if (gameMode == 5 || allClearedNotice == 2) {
                        if (gameMode == 5 && allClearedNotice != 1) {
                            allClearedNotice = 2;
                        } else if (gameMode == 5 && allClearedNotice == 1 || gameMode != 5 && allClearedNotice == 2) {
                            allClearedNotice = 3;
                        }
                    } else {
                        allClearedNotice = 1;
                    }
                    saveOrLoadRecord(true);
                    setState(41);
                }
                break;
            case 44:
            case 55:
                if (newHeroNotice != 0) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(previousState);
                        newHeroNotice = 0;
                    }
                } else if ((unlockMask & 1 << menuCursors[17]) == 0) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(previousState);
                    }
                } else if (coins < costTable[menuCursors[17]][0]) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(previousState);
                    }
                } else if (costTable[menuCursors[17]][0] != 0) {
                    // Keys 3 and 4 only toggle confirmYes. Confirming deducts the price only while
                    // it is set. It also zeroes the cost so later passes fall through to the
                    // selection branches, and sets the item's bit.
                    if (isKeyJustPressed(3) || isKeyJustPressed(4)) {
                        confirmYes = !confirmYes;
                    } else if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(previousState);
                        if (confirmYes) {
                            coins -= costTable[menuCursors[17]][0];
                            costTable[menuCursors[17]][0] = 0;
                            // The compound assignment narrows to byte, so for menuCursors[17] of 8
                            // or more this sets no bit in ownedHeroes.
                            ownedHeroes |= 1 << menuCursors[17];
                            saveOrLoadRecord(true);
                        }
                    } else if (isKeyJustPressed(14)) {
                        setState(previousState);
                    }
                } else if (stageRacers[currentLevel][1] == -1) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(previousState);
                    }
                } else if ((selectedIndex == menuCursors[17] || stageRacers[currentLevel][1] == menuCursors[17]) && gameMode == 1) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(previousState);
                    }
                } else if (isKeyJustPressed(13)) {
                    setStateWithSub(9, 26);
                } else if (isKeyJustPressed(14)) {
                    selectedIndex = -1;
                    stageRacers[currentLevel][1] = -1;
                    stageRacers[currentLevel][3] = -1;
                    for (int i = 0; i < portraits.length; i++) {
                        portraits[i].playAnim(0);
                    }
                    setState(previousState);
                }
                break;
        }
    }

    /**
     * 绘制高亮框。
     *
     * @param x     绘图 X 坐标
     * @param y     绘图 Y 坐标
     * @param filled 非 0 时先填充背景并使用帧 5，否则使用帧 6
     */
    private static void drawHighlight(int x, int y, int filled) {
        graphics.setColor(13434879); // 0xCCFFFF

        if (filled != 0) {
            // The fill box sits at x-79, y-28 and is 157 by 55. The clip stays set to it when
            // paintAt runs.
            graphics.setClip(x + 41 - 120, y + 132 - 160, 157, 55);
            graphics.fillRect(x + 41 - 120, y + 132 - 160, 157, 55);
        }

        dialogBox.paintAt(graphics, x + 4, y, (filled == 0 ? 6 : 5));
    }

    /**
     * 绘制带图标和五行文字的提示画面。
     */
    private static void drawTipScreen() {
        graphics.setClip(0, 0, 240, 320);
        // Stages 7, 10 and 12 use menu frame 59, or 60 for stage 12. In those stages the flash
        // effect is drawn at x 120 instead of 130.
        if (tutorialStep == 7 || tutorialStep == 10 || tutorialStep == 12) {
            menuSprite.paintAt(graphics, 120, 160, (tutorialStep == 12 ? 60 : 59));
        } else {
            menuSprite.paintAt(graphics, 120, 160, 0);
        }

        // The flash effect is forced back to animation 0 on every draw.
        if (flashEffect.animIndex != 0) {
            flashEffect.playAnim(0);
        }

        int icon = -1;
        switch (eventCode) {
            case 140:
                icon = 0;
                 break;
            case 145:
                icon = 10;
                break;
            case 150:
                icon = 4;
                break;
            case 155:
                icon = 8;
                break;
            case 160:
                icon = 1;
                break;
            case 165:
                icon = 6;
                break;
            case 170:
                icon = 3;
                break;
            case 175:
                icon = 5;
                break;
            case 180:
            case 185:
            case 190:
            case 205:
                icon = 7;
                break;
            case 195:
            case 200:
            case 210:
                icon = 9;
                break;
        }

        // Event codes outside this table draw no icon. Icon frames start at 28.
        if (icon != -1) {
            itemIcon.paintAt(graphics, 36, 125, icon + 28);
        }

        if (tutorialStep == 7 || tutorialStep == 10 || tutorialStep == 12) {
            placeSprite(flashEffect, 120, 110, false);
        } else if (tutorialStep == 15 && tutorialMode) {
            // Keys 1 and 2 toggle between the two positions, at y 161 and y 190.
            if (isKeyJustPressed(1) || isKeyJustPressed(2)) {
                tutorialReplay = !tutorialReplay;
            }
            drawCursor(87, tutorialReplay ? 161 : 190);
        } else {
            placeSprite(flashEffect, 130, 110, false);
        }

        graphics.setClip(0, 0, 240, 320);
        // Event codes are spaced by 5, matching the five text lines read from eventCode to
        // eventCode+4. They are drawn 15 pixels apart, from y 125 to y 185.
        for (int i = 0; i < 5; i++) {
            drawText(graphics, eventCode + i, 26, 125 + i * 15, 99, 20);
        }

        drawSoftKeys(-1, 3);
    }

    /**
     * 用 frameBuffer 平铺填满整个屏幕。
     */
    private static void drawBackground() {
        graphics.setClip(0, 0, 240, 320);
        // Ten strips of 32 rows cover the 320-pixel height. frameBuffer must hold at least 240*32
        // pixels, and its alpha is honoured.
        for (int y = 0; y < 10; y++) {
            graphics.drawRGB(frameBuffer, 0, 240, 0, y * 32, 240, 32, true);
        }
    }

    private static void handleMenuInput() {
        if (newHeroNotice != 0) {
            setState(53);
        }
        if (hoverSlot == -1) {
            int selection = cycleSelection(17, 7, 2, 1, 5);
            selectedIndex = menuCursors[17];
            if (selection == -1 || isKeyJustPressed(13)) {
                // Bit n of unlockMask marks hero n as unlocked, and locked heroes cannot be
                // upgraded.
                if ((unlockMask & (1 << menuCursors[17])) == 0) {
                    setState(53);
                    return;
                }
                // stats already at maximum
                if (gameMode != 5 && heroStats[selectedIndex][0] == 10 && heroStats[selectedIndex][1] == 10) {
                    setState(53);
                    return;
                }
                // In mode 5, only stat 3 is tested against the cap.
                if (gameMode == 5 && heroStats[selectedIndex][3] == 10) {
                    setState(53);
                    return;
                }
                // hoverSlot -1 means the list is being browsed. 0 shows the yes/no prompt
                // handled in the else branch.
                hoverSlot = 0;
                return;
            }
            if (isKeyJustPressed(14)) {
                nextState = screenState;
                setState(41);
                // The effect is loaded only if slot 0 is still empty.
                if (dataBlocks[0] == null) {
                    loadMusic(0);
                }
                playMusic(0, -1);
                clearKeys();
                return;
            }
        } else {
            // Either side key flips the yes/no choice.
            if (isKeyJustPressed(3) || isKeyJustPressed(4)) {
                if (confirmYes) {
                    confirmYes = false;
                    return;
                }
                confirmYes = true;
                return;
            }
            if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                if (confirmYes) {
                    clearKeys();
                    hoverSlot = -1;

                    // Gold is checked before anything is deducted, and the cost is looked up from
                    // the level before the increment.
                    if (gameMode == 5 && coins < upgradeCosts[upgradeLevels[selectedIndex] / 10]) {
                        setState(53);
                        return;
                    }
                    if (gameMode != 5 && coins < upgradeCosts[upgradeLevels[selectedIndex] % 10]) {
                        setState(53);
                        return;
                    }

                    // tens digit holds the level for mode 5, units digit for the others
                    if (gameMode == 5) {
                        coins -= upgradeCosts[upgradeLevels[selectedIndex] / 10];
                        upgradeLevels[selectedIndex] += 10;
                    } else {
                        coins -= upgradeCosts[upgradeLevels[selectedIndex] % 10];
                        upgradeLevels[selectedIndex]++;
                    }
                    // Each digit is capped at 8, so upgradeCosts is only indexed 0 to 8. For
                    // example, 85 in mode 5 becomes 95, and the tens digit is cut back to give 85.
                    // Outside mode 5, 38 becomes 39 and is cut back to 38.
                    if (upgradeLevels[selectedIndex] / 10 > 8) {
                        int units = upgradeLevels[selectedIndex] % 10;
                        upgradeLevels[selectedIndex] = units + 80;
                    } else if (upgradeLevels[selectedIndex] % 10 > 8) {
                        int tens = upgradeLevels[selectedIndex] / 10;
                        upgradeLevels[selectedIndex] = 8 + tens * 10;
                    }

                    // Mode 5 recomputes stats 2 to 4 from the tens digit, and other modes
                    // recompute stats 0 to 2 from the units digit. Stat 2 lies in both ranges, so
                    // it follows whichever digit the latest upgrade used.
                    for (int i = gameMode == 5 ? 2 : 0; i < (gameMode == 5 ? 5 : 3); i++) {
                        if (gameMode == 5) {
                            heroStats[selectedIndex][i] = baseStats[selectedIndex][i] + upgradeLevels[selectedIndex] / 10;
                        } else {
                            heroStats[selectedIndex][i] = baseStats[selectedIndex][i] + upgradeLevels[selectedIndex] % 10;
                        }
                        // apply max line stats.
                        if (heroStats[selectedIndex][i] > 10) {
                            heroStats[selectedIndex][i] = 10;
                        }
                    }
                    // apply max line stats.
                    if (heroStats[selectedIndex][2] > 8) {
                        heroStats[selectedIndex][2] = 8;
                    }
                    if (heroStats[selectedIndex][4] > 8) {
                        heroStats[selectedIndex][4] = 8;
                    }
                } else {
                    hoverSlot = -1;
                    clearKeys();
                }
                // Runs after a purchase or a declined prompt. The paths that lack gold return
                // before reaching it.
                saveOrLoadRecord(true);
                return;
            }
            if (isKeyJustPressed(14)) {
                hoverSlot = -1;
            }
        }
    }

    private static void paintUpgrades() {
        paintHeader();
        paintStatBars();

        for (int i = 0; i < 7; i++) {
            selectFrame.paintAt(graphics, 120, 160 + i * 19, i + 1);
            if (i == menuCursors[17]) {
                selectFrame.paintAt(graphics, 120, 160 + i * 19, 15);
            }
            if (i == selectedIndex && hoverSlot != -1) {
                selectFrame.paintAt(graphics, 120, 160 + i * 19, i + 8);
            }
        }

        if ((unlockMask & (1 << menuCursors[17])) > 0) {
            if (hoverSlot == -1) {
                selectFrame.paintAt(graphics, 120, 160, (gameMode == 5 ? 29 : 22) + menuCursors[17]);
            } else {
                selectFrame.paintAt(graphics, 117, 160, 71);
                selectFrame.paintAt(graphics, -10, 160, gameMode == 5 ? 48 : 49);
                // The shown cost uses the same digit as the handler, so it matches what a
                // confirmed upgrade deducts.
                drawNumber(selectFrame, 159, 271, 10, upgradeCosts[gameMode == 5 ? upgradeLevels[selectedIndex] / 10 : upgradeLevels[selectedIndex] % 10], 36);
                if (!confirmYes) {
                    selectFrame.paintAt(graphics, 220, 304, 104);
                } else {
                    selectFrame.paintAt(graphics, 220, 304, 105);
                }
            }
        } else {
            selectFrame.paintAt(graphics, 120, 160, 70);
        }
        drawSoftKeys(4, 3);
    }

    private static void fillBuffer(int col) {
        frameBuffer = null;
        frameBuffer = new int[7680];
        // col must be 0 to 7. The buffer is reallocated on every call, and every entry gets the
        // same value.
        int[] colors = {0, 117440512, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
        for (int i = 0; i < frameBuffer.length; i++) {
            frameBuffer[i] = colors[col];
        }
    }

    private static void handleSelection() {
        cycleSelection(17, 7, 2, 1, 5);
        if (newHeroNotice != 0) {
            setState(53);
        }

        if (!isKeyJustPressed(5) && !isKeyJustPressed(13)) {
            if (isKeyJustPressed(14)) {
                if (screenState == 55) {
                    setState(54);
                    return;
                }
                for (int j = 0; j < portraits.length; j++) {
                    portraits[j].playAnim(0);
                }
                setState(34);
            }
        } else {
            if ((unlockMask & (1 << menuCursors[17])) == 0) {
                setState(53);
                return;
            }

            // Together with the next check, this lets only a hero whose price entry is exactly 0
            // get past this point.
            if (coins < costTable[menuCursors[17]][0]) {
                setState(53);
                return;
            }

            if (costTable[menuCursors[17]][0] != 0) {
                setState(53);
                return;
            }

            if (selectedIndex == -1 && costTable[menuCursors[17]][0] == 0) {
                lastHero = selectedIndex = menuCursors[17];
                baseCount = 0;
                setState(53);

                // 11 is not -1, so in mode 5 the companion branch below never finds a free slot.
                if (gameMode == 5) {
                    stageRacers[currentLevel][1] = 11;
                    stageRacers[currentLevel][3] = 11;
                    return;
                }
            } else {
                // A hero who is already leading or already in slot 1 cannot be picked again. Slot
                // 3 is guarded in the branch below.
                if (selectedIndex == menuCursors[17] || stageRacers[currentLevel][1] == menuCursors[17]) {
                    setState(53);
                    return;
                }

                // fill the first free companion slot
                if (selectedIndex != -1 && (stageRacers[currentLevel][1] == -1 || stageRacers[currentLevel][3] == -1)) {
                    // Slot 1 is filled first and the screen stays open. Filling slot 3 leaves for
                    // state 53.
                    if (stageRacers[currentLevel][1] == -1) {
                        if (menuCursors[17] != selectedIndex) {
                            stageRacers[currentLevel][1] = menuCursors[17];
                            return;
                        }
                    } else if (menuCursors[17] != selectedIndex && menuCursors[17] != stageRacers[currentLevel][1]) {
                        stageRacers[currentLevel][3] = menuCursors[17];
                        setState(53);
                        return;
                    }
                }
            }
        }
    }

    private static void paintSlots() {
        paintHeader();
        paintStatBars();

        for (int i = 0; i < 7; i++) {
            selectFrame.paintAt(graphics, 120, 160 + i * 19, i + 1);
            if (i == menuCursors[17]) {
                selectFrame.paintAt(graphics, 120, 160 + i * 19, 15);
            }
            // Rows are 19 pixels apart. The leader and both companion slots are marked.
            if (i == selectedIndex || i == stageRacers[currentLevel][1] || i == stageRacers[currentLevel][3]) {
                selectFrame.paintAt(graphics, 120, 160 + i * 19, i + 8);
            }
        }
        if ((unlockMask & (1 << menuCursors[17])) > 0) {
            selectFrame.paintAt(graphics, 120, 160, (gameMode == 5 ? 29 : 22) + menuCursors[17]);
            drawNumber(selectFrame, 198, 44, 9, costTable[menuCursors[17]][0], 36);
        } else {
            selectFrame.paintAt(graphics, 120, 160, 70);
        }
        drawSoftKeys(4, 3);
    }

    private static void paintStatBars() {
        if ((unlockMask & (1 << menuCursors[17])) > 0) {
            placeSprite(portraits[menuCursors[17]], 170, 175, false);
            // Mode 5 shows stats 3 and 4, and other modes show stats 0 to 2, each on its own row
            // 20 pixels apart.
            for (int i = gameMode == 5 ? 3 : 0; i < (gameMode == 5 ? 5 : 3); i++) {
                // full pips for each pair of points, a half pip for an odd one
                if (gameMode == 5) {
                    // For example, a stat of 7 gives full pips at x 66, 78 and 90 and a half pip
                    // at 102.
                    for (int j = 0; j < heroStats[menuCursors[17]][i] >> 1; j++) {
                        selectFrame.paintAt(graphics, 169 + j * 12 - 103, 222 + (gameMode == 5 ? i - 3 : i) * 20 + 3, 107);
                    }
                    if (heroStats[menuCursors[17]][i] % 2 != 0) {
                        selectFrame.paintAt(graphics, 169 + (heroStats[menuCursors[17]][i] >> 1) * 12 - 103, 222 + (gameMode == 5 ? i - 3 : i) * 20 + 3, 108);
                    }
                } else {
                    for (int j = 0; j < heroStats[menuCursors[17]][i] >> 1; j++) {
                        selectFrame.paintAt(graphics, 169 + j * 12 - 103, 222 + (gameMode == 5 ? i - 3 : i) * 20 + 3, 107);
                    }
                    if (heroStats[menuCursors[17]][i] % 2 != 0) {
                        selectFrame.paintAt(graphics, 169 + (heroStats[menuCursors[17]][i] >> 1) * 12 - 103, 222 + (gameMode == 5 ? i - 3 : i) * 20 + 3, 108);
                    }
                }
            }
        } else {
            selectFrame.paintAt(graphics, 120, 160, 70);
        }

        if (screenState == 44 || screenState == 49) {
            if (selectedIndex != -1 && portraits[selectedIndex].animIndex != 1) {
                portraits[selectedIndex].playAnim(1);
            }

            // Visits slots 1 and 3, the two companion slots.
            for (int i = 1; i < 4; i += 2) {
                if (stageRacers[currentLevel][i] != -1 && portraits[stageRacers[currentLevel][i]].animIndex != 1) {
                    portraits[stageRacers[currentLevel][i]].playAnim(1);
                }
            }
        }
    }

    private static void paintHeader() {
        paintBackdrop();

        int headerFrame = 0;
        selectFrame.paintAt(graphics, 120, 160, 46);
        switch (screenState) {
            case 34:
            case 42:
            case 54:
                headerFrame = 116;
                break;
            case 44:
            case 55:
                headerFrame = 0;
                break;
            case 53:
                // State 53 takes the header of the screen it was entered from.
                headerFrame = previousState != 44 && previousState != 55 ? 116 : 0;
                break;
            default:
                break;
        }

        selectFrame.paintAt(graphics, 120, 160, headerFrame);

        drawNumber(selectFrame, 200, 23, 8, coins, 36);
    }

    private static void paintBackdrop() {
        backdropSprite.paintAt(graphics, 120, 160, 16);
        selectFrame.paintAt(graphics, 120, 160, 21);
    }

    /**
     * Runs one step per call, so loading is spread over several frames. Returns true while steps
     * remain, and false after step 5, when it switches to state 47. resultLoadStep must be 0 before the
     * first call.
     */
    private static boolean stepResultLoad() {
        switch (resultLoadStep) {
            case 0:
                releaseAll();
                backgroundImage = null;
                for (int i = 0; i < 4; i++) {
                    itemShown[i] = false;
                    itemSlots[i] = 0;
                }
                System.gc();
                break;
            case 1:
                selectSheet = new SpriteSheet();
                selectSheet.load("/selp");
                selectSheet.select(0, 0);
                selectFrame = new Actor(-1, 15, 0, selectSheet, true);
                new Actor(-1, 15, 1, selectSheet, true);
                confirmSprite = new Actor(-1, 15, 2, selectSheet, true);
                selpSideSprite = new Actor(-1, 15, 3, selectSheet, true);
                break;
            case 2:
                reSheet = new SpriteSheet();
                reSheet.load("/re");
                reSheet.select(0, 0);
                bulletSprite = new Actor(-1, 26, 0, reSheet, true);
                break;
            case 3:
                propSheet = new SpriteSheet();
                propSheet.load("/prop");
                propSheet.select(0, 0);
                propSprite = new Actor(-1, 20, 0, propSheet, true);
                break;
            case 4:
                stagePreviews = new Image[7];
                try {
                    loadResourceIndex("/trsp");
                    for (int i = 0; i < stagePreviews.length; i++) {
                        byte[] chunk = readChunk(i);
                        stagePreviews[i] = Image.createImage(chunk, 0, chunk.length);
                    }
                    closeResource();
                } catch (Exception ex) {
                    System.out.println("123123");
                }

                fillBuffer(6);
                System.gc();
                break;

            case 5:
                portraitSheets = new SpriteSheet[7];
                portraits = new Actor[7];
                for (int i = 0; i < portraits.length; i++) {
                    portraitSheets[i] = new SpriteSheet();
                    portraitSheets[i].load("/UC" + i);
                    portraitSheets[i].select(0, 0);
                    // Current default animation
                    portraitSheets[i].select(0, 10);
                    portraits[i] = new Actor(-1, i + 33, 0, portraitSheets[i], true);
                }

                // The stage advances only on a win or a forced advance, and never past 9.
                if ((raceResult == 1 || forceAdvance) && currentLevel < 9) {
                    currentLevel++;
                    if (gameMode == 5) {
                        advancedMode = 5;
                    } else if (gameMode == 1) {
                        advancedMode = 1;
                    }
                }

                saveOrLoadRecord(true);
                // Records the deepest stage reached for each mode and menu option 23.
                if (currentLevel > bestDepths[gameMode][menuCursors[23]]) {
                    bestDepths[gameMode][menuCursors[23]] = currentLevel;
                    newRecordStage = currentLevel;
                }

                // every second stage unlocks another hero
                if (currentLevel % 2 == 1 && menuCursors[23] == 0) {
                    if ((unlockMask & (1 << currentLevel / 2 + 3)) == 0) {
                        newHeroNotice = currentLevel / 2 + 3;
                    }
                    unlockMask |= 1 << currentLevel / 2 + 3;
                } else if (menuCursors[23] == 1 && bestDepths[gameMode][1] == 5) {
                    newHeroNotice = 6;
                    unlockMask |= 0x40;
                }
                saveOrLoadRecord(true);
                break;

            default:
                break;
        }

        if (++resultLoadStep > 5) {
            setState(47);
            return false;
        }

        return true;
    }

    private static void paintOptions() {
        paintBackdrop();

        placeSprite(bulletSprite, 40, 160, false);

        placeSprite(selpSideSprite, 120, 160, false);
        // Stripes are drawn only after the line animation has finished.
        if (selpSideSprite.finished) {
            for (int i = 0; i < 2; i++) {
                graphics.setClip(0, 0, 240, 320);
                drawText(graphics, 60 + 2 * menuCursors[14] + i, 85, 23 + i * 15, 99, 20);
            }
        }

        drawHighlight(160, 130, 0);
        drawHighlight(160, 178, 0);
        drawHighlight(160, 226, 0);

        // Rows sit 48 pixels apart, matching the option rows at 130, 178 and 226.
        dialogBox.paintAt(graphics, 80, 130 + 48 * menuCursors[14], 7);

        selectFrame.paintAt(graphics, 120, 160, 84);
        selectFrame.paintAt(graphics, 120, 160, 81 + menuCursors[14]);
        drawSoftKeys(-1, 3);
    }

    private static void updateGame() {
        if (gameMode == 1) {
            // Mode 1 also ends when enemies 0, 2 and 4 are all at zero health.
            raceOver = playerSprite.row > lapCount
                    || playerSprite.health == 0
                    || actors[0].health == 0 && actors[2].health == 0 && actors[4].health == 0;
        } else if (gameMode == 5) {
            raceOver = playerSprite.row > lapCount;
        } else if (gameMode == 5 && bonusValue != -1) {
            raceOver = playerSprite.row > lapCount || actors[bonusValue].health == 0;
        } else {
            raceOver = playerSprite.row > lapCount || playerSprite.health == 0;
        }

        // Each tick advances a fixed 350 time units.
        frameDelta = 350;

        // slow motion runs at a quarter of the normal step
        if (slowMotionTimer > 0) {
            // slowMotionTimer is reduced by the full 350, while the timers below see the quartered
            // step of 87.
            if ((slowMotionTimer -= frameDelta) <= 0) {
                // stateChanged stays true for the rest of this tick and is cleared at its end.
                // The early returns in result handling leave it set.
                stateChanged = true;
                slowMotion = false;
            } else {
                frameDelta /= 4;
                slowMotion = true;
            }
        }
        if (shakeCooldown > 0 && (shakeCooldown -= frameDelta) <= 0) {
            stateChanged = true;
        }
        // Refill
        if (cooldown >= 0) {
            // Counts down to -1 and stops there.
            cooldown--;
        }

        if (bonusCountdown > 0 && (bonusCountdown -= frameDelta) <= 0) {
            int bonusIndex = 0;
            // This picks the first non-negative bonus value, falling back to the last entry when
            // all are negative.
            for (; 0 > dropTable[bonusIndex] && bonusIndex < dropTable.length - 1; bonusIndex++) {}
            raceGold += dropTable[bonusIndex];
            raceStats[13] += dropTable[bonusIndex];
            tickValue |= 0x40;
            fireTimer = 0;
        }

        // The cooldown is frozen during slow motion.
        if (!slowMotion && packetIndex > 0) {
            packetIndex -= frameDelta;
        }

        if (cameraPull > 0) {
            // At a step of 350 this removes 17 per tick (200 * 350 >> 12), and it never goes below
            // 0.
            cameraPull = Math.max(cameraPull - (200 * frameDelta >> 12), 0);
        }

        // Update player stuff
        int dt = frameDelta;
        playerSprite.update(dt);
        playerSprite.updateKnock(dt);
        for (int i = 0; i < racerCount; i++) {
            actors[i].updateAI(dt);
            actors[i].updateKnock(dt);
        }

        // From stage 6 on, enemies 3 and 4 are not read, and -1 takes their place and sorts first.
        int[] positionKeys = {
                playerSprite.positionKey,
                actors[0].positionKey,
                actors[1].positionKey,
                actors[2].positionKey,
                currentLevel > 5 ? -1 : actors[3].positionKey,
                currentLevel > 5 ? -1 : actors[4].positionKey
        };

        // Ranks stay frozen once the race is over.
        if (!raceOver) {
            // Sort keys from least value to highest
            sortAscending(positionKeys);

            for (int i = 0; i < racerCount; i++) {
                for (int j = 0; j < positionKeys.length; j++) {
                    if (positionKeys[j] == actors[i].positionKey) {
                        // On equal keys, every actor takes the first matching index.
                        Actor.racerTable[i][2] = j;
                        break;
                    }
                }
            }

            for (int i = 0; i < positionKeys.length; i++) {
                if (positionKeys[i] == playerSprite.positionKey) {
                    // Keys sort in ascending order, so the actor with the largest key gets rank 5.
                    // Mode 5 counts rank 5 as the win.
                    playerRank = i;
                    break;
                }
            }
        }

        // Check collisions
        for (int j = 0; j < 32; j++) {
            obstacles[j].checkPassed();
        }

        playerSprite.scanEvents();

        // No collision is checked while the player is in ragdoll.
        if (!playerSprite.ragdoll) {
            for (int j = 0; j < 32; j++) {
                if (obstacles[j].active) {
                    obstacles[j].collidesWithPlayer();
                    for (int i = 0; i < racerCount; i++) {
                        if (actors[i].active) {
                            obstacles[j].collide(actors[i]);
                        }
                    }
                }
            }

            for (int j = 0; j < racerCount; j++) {
                if (actors[j].active) {
                    actors[j].scanEvents();
                    actors[j].collidesWithPlayer();
                    for (int i = 0; i < racerCount; i++) {
                        if (i != j) {
                            actors[j].collide(actors[i]);
                        }
                    }
                }
            }
        }

        // Background stuff
        horizonLine = 160;
        columnHeight = 0;

        // This is fixed-point easing where 4096 is a weight of 1. A step of 350 closes 1750/4096
        // of the gap, about 43 percent, and a slow-motion step of 87 closes about 11 percent.
        smoothY += Math.min(Math.max(dt * 5, 0), 4096) * (playerSprite.altitude - smoothY) >> 12;

        // camera trails the player; step back a column when it falls behind the column start
        cameraColumn = playerSprite.column;
        // A column spans 1024 units, and the camera sits 600 plus cameraPull behind the player.
        // For example, a position of 300 with no pull gives -300, which becomes 724 in the
        // previous column. From column 0 it wraps to column configValues[18] - 1.
        if ((cameraSubPos = playerSprite.subColumnPos - (600 + cameraPull)) < 0) {
            cameraSubPos += 1024;
            if (--cameraColumn < 0) {
                cameraColumn += configValues[18];
            }
            cameraPhase = (-(columnCurves[playerSprite.column] * playerSprite.subColumnPos) >> 10) + cameraAngle;
            // Indices are masked to a 2048-step wrap. 512 is a quarter of that, so 512 - a reads
            // the table a quarter turn out of phase.
            cameraLateral = playerSprite.lateralPos
                    - (convTable[512 - cameraPhase & 0x7ff] << 10 >> 12)
                    - (convTable[512 - (cameraPhase + columnCurves[playerSprite.column]) & 0x7ff] * playerSprite.subColumnPos >> 12);
        } else {
            cameraPhase = (columnCurves[playerSprite.column] * (1024 - playerSprite.subColumnPos) >> 10) + cameraAngle;
            cameraLateral = playerSprite.lateralPos - (convTable[512 - cameraPhase & 0x7ff] * playerSprite.subColumnPos >> 12);
        }

        // This uses the same easing with weight dt * 3, closing 1050/4096 of the gap per normal
        // step.
        cameraPitch += Math.min(Math.max(dt * 3, 0), 4096) * (columnSlopes[cameraColumn] - cameraPitch) >> 12;
        int curveAngle = curveTotal + (columnCurves[playerSprite.column] * playerSprite.subColumnPos >> 10);

        // parallax scroll of the two background layers
        skyScroll = 240 * ((curveAngle << 7) / (configValues[23] + 40) - (cameraAngle << 7) / (configValues[23] + 10) & 0x7ff) >> 11;
        skylineScroll = 240 * ((curveAngle << 7) / (configValues[24] + 40) - (cameraAngle << 7) / (configValues[24] + 10) & 0x7ff) >> 11;

        // The amplitude falls linearly with the remaining shake time, and the sign flips every
        // tick. Both the shake and its timer pause in slow motion.
        if (!slowMotion && shakeTimer > 0) {
            int amount = (shakeTimer * shakeStrength << 12) / shakeLength;
            moveView((shakeX * amount >> 12) * shakeSign, (shakeY * amount >> 12) * shakeSign);
            shakeSign = -shakeSign;
            if ((shakeTimer -= dt) <= 0) {
                moveView(0, 0);
            }
        }

        renderScene();

        if (bannerTimer > 0) {
            bannerTimer -= frameDelta;
            resetClip();
            int slideX = 0;
            int slideY = 0;
            // In the last 4096 units, the banner slides right by up to 142 pixels. Above 12288, it
            // is raised 52 pixels for every 4096 units the timer is over that mark.
            if (bannerTimer < 4096) {
                slideX = (4096 - bannerTimer) * 142 / 4096;
            } else if (bannerTimer > 12288) {
                slideY = (bannerTimer - 12288) * 52 / 4096;
            }

            graphics.setColor(0xffffff);

            fillRectClipped(slideX + 98, 38 - slideY, ((Image) null).getWidth() + 4, 64);
            fillRectClipped(slideX + 98, 38 - slideY + 60 + 4, 74, 12);
        }

        if (cameraEaseTimer > 0) {
            if ((cameraEaseTimer -= frameDelta) < 0) {
                cameraEaseTimer = 0;
            }

            int targetHeight = cameraHeights[playerSprite.state];
            // When the timer reaches 0, the offset lands exactly on the target for the player's
            // state.
            cameraHeight = targetHeight + (cameraHeight - targetHeight) * cameraEaseTimer / 6144;

            int targetFocalLength = focalLengths[playerSprite.state];
            focalLength = targetFocalLength + (focalLength - targetFocalLength) * cameraEaseTimer / 6144;
        }

        if (raceOver) {
            // -1 marks an undecided result, and modes 1 and 5 decide it here.
            if (raceResult == -1) {
                if (gameMode == 1) {
                    if (actors[0].health == 0 && actors[2].health == 0 && actors[4].health == 0) {
                        // Mode 1 counts as a win only when those three enemies are down and the
                        // player is still alive.
                        raceResult = playerSprite.health != 0 ? 1 : 0;
                    } else {
                        raceResult = 0;
                    }
                } else if (gameMode == 5) {
                    raceResult = playerRank == 5 ? 1 : 0;
                }

                playMusic(raceResult == 1 ? 6 : 5, 1);

                cd0Sprite.playAnim(raceResult == 1 ? 2 : 3);
                if (raceResult == 1) {
                    startSlowMotion();
                }
            }

            resetClip();
            graphics.setColor(0);

            // The result sequence waits until the player has stopped and the result animation has
            // finished.
            if (playerSprite.speed == 0 && cd0Sprite.finished) {
                if (idleTime > 12288L || idleTime > 32768L) {
                    switch (resultStep) {
                        case 0:
                            if (gameMode == 11 && raceResult == 1) {
                                resultStep++;
                                return;
                            }
                            // Only a mode 11 win goes through step 1, and everything else skips
                            // straight to step 2.
                            resultStep += 2;
                            return;
                        case 1:
                            drawHud();
                            return;
                        case 2:
                            if (raceResult == 1) {
                                raceStats[16] = raceGold;
                            }
                            // Race gold is banked on a loss as well, while raceStats[16] is set
                            // only on a win.
                            coins += raceGold;
                            saveOrLoadRecord(true);
                            setState(27);
                            // Resets the loader so that stepResultLoad starts again from step 0.
                            resultLoadStep = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }

                // At 350 per tick, passing 12288 takes 36 ticks.
                idleTime += frameDelta;
            }
        }

        // lap timing
        if (playerSprite.row <= lapCount) {
            // 0 marks an unset start. Each of the five slots, indexed by phase % 5, is stamped
            // once, when the player is on column 0.
            if (playerSprite.column == 0 && lapStarts[playerSprite.row % 5] == 0L) {
                lapStarts[playerSprite.row % 5] = System.currentTimeMillis() - elapsedMs;
            }

            if (playerSprite.row > 0) {
                // Total time is measured from the start of phase 1, minus paused time.
                raceTime = System.currentTimeMillis() - lapStarts[1] - elapsedMs;
                lapDurations[playerSprite.row % 5] = System.currentTimeMillis() - lapStarts[playerSprite.row % 5] - elapsedMs;
            }
        }

        moveView(0, 0);

        if (shakeCooldown <= 0) {
            if (slowMotion) {
                setClipRect(0, 0, 240, 320);
                fillBand(0, 0, 0, 240, 50);
                fillBand(0, 0, 295, 240, 25);
            } else {
                drawHud();
            }
        }

        if (slowMotion && shakeCooldown <= 0) {
            int diff;
            if ((diff = (targetTopSpeed = topSpeed) - currentTopSpeed) > 0) {
                // This method sets slowMotion only while slowMotionTimer is still positive, so the
                // divisor is not zero. The value is then clamped at the goal.
                currentTopSpeed += frameDelta * diff / slowMotionTimer;
            }
            if (currentTopSpeed > targetTopSpeed) {
                currentTopSpeed = targetTopSpeed;
            }
        }

        stateChanged = false;
    }

	private static void updateRaceIntro() {
		// Phase 1 waits for a key, so its timer is held at zero.
		if (introPhase != 1)
			introTimer += frameDelta;
		Actor.tickPending(frameDelta);
		int i = 0;
		int k;
		switch (introPhase)
		{
		case 0:
			cameraHeight = 660;
			// This is 12-bit fixed point, where 4096 = 1.0. i falls from 4096 to 0 over 6144
			// ticks. At introTimer 3072, i = 2048, so the camera sits 1024 * 800 >> 12 = 200 above
			// 660.
			i = 4096 - (introTimer << 12) / 6144;
			k = i;
			// At introTimer 0 this adds the full 800, giving 1460.
			cameraHeight += (i * i >> 12) * 800 >> 12;

			cameraHeight = Math.max(660, cameraHeight);

			playerSprite.state = 0;
			if (introTimer > 6144) { introPhase++;
			} else if (introTimer > 6144) introPhase += 2;

			break;
		case 1:
			cameraHeight = 660;
			introTimer = 0;
			break;
		case 2:
			cameraHeight = 660;
			if (introTimer > 6144) { introTimer = 0; introPhase += 1;
			}
			break;
		case 3:
			cameraHeight = 660;
			if (introTimer > 2457) { introTimer = 0; introPhase += 1;
			}
			break;
		case 4:
			cameraHeight = 660;
			if (introTimer > 2457) { introTimer = 0; introPhase += 1;
			}
			break;
		case 5:
			cameraHeight = 660;
			if ((introTimer > 2457) && (cd0Sprite.finished)) { introTimer = 0; introPhase += 1;
			}
			break;
		case 6:
			playerSprite.state = 1;
			if (introTimer > 2457) { introTimer = 0; introPhase += 1;
			}
			break;
		case 7:
			playerSprite.speed = 0;
			Actor.clearFlags();
			setState(35);
			tickValue |= 262144;
			break;
		}

		renderScene();

		updateKeys();

		if (introPhase == 1)
		{
			menuSprite.paintAt(graphics, 120, 160, 0);
			graphics.setClip(0, 0, 240, 320);
			if (tutorialMode)
			{
				for (k=0;k<5;k++)
					drawText(graphics, 220 + k, 26, 125 + k * 15, 99, 20);
			}
			else
			{
				if (gameMode == 5) {
					drawText(graphics, 265, 80, 135, 99, 20);
					drawText(graphics, 268, 80, 182, 99, 20);
				} else {
					drawText(graphics, 260, 85, 135, 99, 20);
					drawText(graphics, 263, 85, 182, 99, 20);
				}
				fgFrame.paintAt(graphics, 111, 160, 53);
			}
			if ((isKeyJustPressed(13)) || (isKeyJustPressed(5))) introPhase += 1;
			drawSoftKeys(-1, 3);
		}

		if (introPhase > 1)
		{
			resetClip();
			cd0Sprite.updateAnimation();
			cd0Sprite.paint(graphics);
			if (35 == screenState)
				cd0Sheet.update();
		}

		int prevSpeed = playerSprite.speed;
		int speedThreshold = playerSprite.speedThresholds[1];

		if ((keyStates[5] <= 0) && (keyStates[1] <= 0)) {
			// The blend factor frameDelta*3/4096 is capped at 1 so one step never overshoots. With
			// frameDelta 100, speed closes about 7% of the gap per call. Here it decays toward
			// zero.
			playerSprite.speed += -playerSprite.speed * Math.min(Math.max(frameDelta * 3, 0), 4096) >> 12;
		} else {
			if ((keyStates[5] == 1) || (keyStates[1] == 1))
				Actor.setPending(14, 4096, false, 10);
			playerSprite.tickBob(frameDelta);
			// This uses the same blend, but aims at 150% of the second speed threshold.
			playerSprite.speed += Math.min(Math.max(frameDelta * 3, 0), 4096) * (speedThreshold * 150 / 100 - playerSprite.speed) >> 12;
		}

		// Crossing the threshold upward sets 131072 and crossing it downward sets 262144, the same
		// bit phase 7 sets.
		if ((prevSpeed < speedThreshold) && (playerSprite.speed >= speedThreshold)) {
			tickValue |= 131072; } else {
			if ((prevSpeed >= speedThreshold) && (playerSprite.speed < speedThreshold))
				tickValue |= 262144;
		}
	}

	private static void drawAboutScreen() {
		int i = 0;

		if (stateChanged) {
			textPage = 0;
			if (needsReset) {
				promptCursors[0] = 0; }
			menuChanged[0] = true;
			stateChanged = false;
			setClipRect(0, 0, 240, 320);
		}
		drawBackdrop();
		// Entries run in pages of 8 per textPage. At textPage 0, ids 24 to 33 are drawn.
		for (i = 0; i < 10; i++)
			if (25 + (textPage << 3) + i <= 34)
				drawText(graphics, 24 + (textPage << 3) + i, 120, 47 + i * 15 + 30, 99, 3);
		drawSoftKeys(4, -1);
	}

	private static void drawHelpScreen() {
		int i = 0;

		if (stateChanged) {
			textPage = 0;
			if (needsReset) {
				promptCursors[0] = 0; }
			// When previousState is 28, stateChanged stays set, so this setup repeats every frame.
			// In that case a solid fill replaces the backdrop.
			if (previousState != 28) {
				stateChanged = false; }
			menuChanged[0] = true;
			setClipRect(0, 0, 240, 320);
		}

		if (previousState == 28) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(3377237);
			graphics.fillRect(0, 0, 240, 320);
			addClipRect(0, 0, 240, 320);
		} else {
			drawBackdrop();
		}
		drawText(graphics, 13, 120, 54, 99, 3);
		// At textPage 0, ids 14 to 22 are drawn below title 13.
		for (i = 0; i < 9; i++)
			if (14 + (textPage << 3) + i <= 22)
				drawText(graphics, 14 + (textPage << 3) + i, 120, 49 + i * 15 + 30, 99, 3);
		drawSoftKeys(4, -1);
	}

	private static void drawMainMenu() {
		if (stateChanged)
		{
			for (int i = 0; i < 10; i++)
			{
				promptCursors[i] = 0;
				menuChanged[i] = false;
			}
			initDone = true;
			stateStep = 0;
			stateChanged = false;
		}

		drawBackdrop();

		for (int i = 0; i < 6; i++)
		{
			backdropSprite.paintAt(graphics, 120, 160 + i * 30, 15);
			backdropSprite.paintAt(graphics, 120, 160 + i * 30, 2 + i);
			if (i == menuCursors[10])
				placeSprite(menuCursor, 120, 160 + i * 30, false);
		}
		graphics.setClip(0, 0, 240, 320);
		drawSoftKeys(-1, 3);
	}

	private static void drawBackdrop()
	{
		graphics.setClip(0, 0, 240, 320);
		backdropSprite.paintAt(graphics, 120, 160, 16);
		setClipRect(0, 0, 240, 320);
	}

	private static void drawLoadingProgress(int steps) {
		int i = 0;
		drawBackdrop();
		if (loadStep == 0) {
			loadingTipId = 130;
		}
		if (loadStep == 1) {
			// This adds an even offset from 0 to 8.
			loadingTipId += (randomRange(0, 5) << 1);
		}
		if (loadStep > 1) {
			for (i = 0; i < 2; i++)
				drawText(graphics, loadingTipId + i, 26, 64 + i * 15, 99, 20);
		}
		// The bar spans 152 pixels over 28 steps, so loadStep 14 gives 76.
		int barWidth = loadStep * 152 / 28;

		loadingBar.paintAt(graphics, 120, 160, 0);
		// the bar's fill is clipped to the current progress
		loadingBar.setClipRect(43, 143, barWidth, 22);
		loadingBar.paintAt(graphics, 120, 160, 1);
		loadingBar.clearClipRect();
		loadingBar.paintAt(graphics, 120, 160, 2);
	}

	private static void drawStageSelect() {
		int[] textIds = { 270, 280, 290, 300, 310, 320 };

		paintHeader();
		selectFrame.paintAt(graphics, 120, 160, 47);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(stagePreviews[menuCursors[7]], 143, 63, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 5; i++) {
			graphics.setColor(0);
			// Each vehicle has text ids spaced 10 apart. gameMode 5 uses the second group of
			// five.
			drawText(graphics, textIds[menuCursors[7]] + i + (gameMode == 5 ? 5 : 0), 15, 72 + i * 15 - 30, 99, 20);
		}

		selectFrame.paintAt(graphics, 120, 160, 56 + menuCursors[7]);
		for (int i = 0; i < 6; i++)
		{
			selectFrame.paintAt(graphics, 120, 160, i + 50);
			// Frames 62 onward mark every slot up to the best depth for this state and
			// options[23].
			if (i <= bestDepths[gameMode][menuCursors[23]])
				selectFrame.paintAt(graphics, 120, 160, i + 62);
		}

		selectFrame.paintAt(graphics, 120, 160, 56 + menuCursors[7]);
		if ((newRecordStage != 0) && (newRecordStage <= 5) && ((byte) gameMode == advancedMode) &&
			(confirmSprite.finished)) {
			newRecordStage = 0;
		}
		drawSoftKeys(4, 3);
	}

	private static void drawCursor(int x, int y)
	{
		graphics.setClip(0, 0, 240, 320);
		dialogBox.paintAt(graphics, x, y, 7);
	}

	private static void loadResourceStep()
	{
		switch (stateStep)
		{
		case 1:
			saveOrLoadRecord(false);
			break;
		case 2:
			try {
				// This stream stays open until step 4 closes it.
				dataStream = new DataInputStream("".getClass().getResourceAsStream("/1_conv"));
				if (convTable != null)
					convTable = null;
				convTable = new short[2048];
				for (int i = 0; i < 2048; i++)
					convTable[i] = dataStream.readShort();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			break;
		case 4:
			try {
				dataStream.close();
				dataStream = null;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			break;
		case 5:
			try {
				DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/cti"));
				// The layout is a bank count, then one unsigned length byte per bank, then every
				// bank's shorts in order.
				textGlyphs = new short[textCount = stream.readShort()][];
				for (int i = 0; i < textCount; i++) {
					textGlyphs[i] = new short[stream.readByte() & 0xFF];
				}
				for (int i = 0; i < textCount; i++) {
					for (int j = 0; j < textGlyphs[i].length; j++) {
						textGlyphs[i][j] = stream.readShort();
					}
				}
				stream.close();
			} catch (IOException ex) {
			}
			break;
		case 6:
			bitmapFont = new SpriteSheet();
			bitmapFont.load("/ct");
			bitmapFont.select(0, 60);
			bitmapFont.setTint(-2031648, 0, 1);
			break;
		case 7:
			try {
				loadingBarSheet = new SpriteSheet();
				loadingBarSheet.load("/dl");
				loadingBarSheet.select(0, 0);
				loadingBar = new Actor(0, -1, loadingBarSheet, true);
				loadingBar.setClipRect(8, 0, 224, 320);
				loadingBar.playAnim(0);
			} catch (Exception ex) {
				statusText = ex.getMessage();
			}
			break;
		case 8:
			hudSheet = new SpriteSheet();
			hudSheet.load("/ht");
			hudSheet.select(0, 0);
			dialogBox = new Actor(17, -1, hudSheet, true);
			break;
		case 9:
			loadResourceIndex("/ssp");
			byte[] data;
			titleImage = Image.createImage(data = readChunk(0), 0, data.length);
			closeResource();
			break;
		case 10:
			flashSheet = new SpriteSheet();
			flashSheet.load("/OP");
			try {
				flashSheet.select(0, 0);
			} catch (Exception ex) {
				statusText = ex.getMessage();
			}
			backdropSprite = new Actor(22, 0, flashSheet, true);
			menuCursor = new Actor(22, 1, flashSheet, true);
		}

		// One loading step runs per call, and steps with no case only advance the counter. Past 13
		// it waits for logoSprite to finish, then switches state and drops the loader sheet.
		if (stateStep <= 13) {
			stateStep += 1;
		}
		else if (logoSprite.finished)
		{
			setState(10);
			loaderSheet.release();
			loaderSheet.data = null;
			logoSprite = null;
		}
		System.gc();
	}

	private static void loadStage2()
	{
		try {
			if (stateChanged) {
				loadStep = 0;
				stateChanged = false;
			}
			fillBand(0, 0, 0, 240, 320);
			drawLoadingProgress(28);

			// One step runs per call. loadStep counts the calls and also drives the progress bar
			// in drawLoadingProgress.
			switch (loadStep)
			{
			case 0:
				clearCaches();
				releaseResources();
				System.gc();
				break;
			case 1:
				// Levels above 8 are treated as 8. Levels above 5 use 3 actors, the others use 5.
				if (currentLevel > 8) currentLevel = 8;
				if (currentLevel > 5) racerCount = 3; else
					racerCount = 5;
				break;
			case 2:
				conversionSheet = new SpriteSheet();
				conversionSheet.load("/cfp");
				conversionSheet.select(0, 100);
				conversionSheet.setTint(-1, 66069, 2);
				for (int i = 0; i < 64; i++) mixShorts[i] = -1;
				try {
					DataInputStream dataInputStream = null;

					dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/cf"));
					// The first byte is skipped, and the rest of the resource becomes
					// collisionData.
					dataInputStream.readByte(); int contentLength = dataInputStream.available();
					collisionData = new byte[contentLength];
					dataInputStream.readFully(collisionData);
					dataInputStream.close();

					dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/cfi"));
					// graphicBase[i] is where group i starts in graphicOffsets. Counts 2 and 3
					// give bases 0 and 2 and a total of 5.
					graphicCounts = new byte[graphicGroupCount = dataInputStream.readShort()];
					graphicBase = new short[graphicGroupCount];
					dataInputStream.readFully(graphicCounts);
					short total = 0;
					for (int i = 0; i < graphicGroupCount; i++) {
						graphicBase[i] = total;
						total = (short)(total + graphicCounts[i]);
					}
					graphicOffsets = new short[total];
					for (int i = 0; i < total; i++) {
						graphicOffsets[i] = dataInputStream.readShort();
					}
					dataInputStream.close();
				}
				catch (IOException ex)
				{
				}
				break;
			case 3:
				{
					DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
					short mixCount = dataInputStream.readShort();

					mixBytesB = new byte[mixCount];
					mixBytesC = new byte[mixCount];
					mixShortsB = new short[mixCount];
					for (int i = 0; i < mixCount; i++) {
						mixShortsB[i] = dataInputStream.readShort();
						mixBytesC[i] = dataInputStream.readByte();
						mixBytesB[i] = dataInputStream.readByte();
					}
					dataInputStream.close();
				}
				break;
			case 6:
				setState(4);
			}
			loadStep += 1;
			statusText = ("" + loadStep);
		}
		catch (IOException ex)
		{
		}
	}

	private static void initActors() {
		playerSprite.health = heroHealth[selectedIndex];
		playerSprite.maxHealth = playerSprite.health;
		if (currentLevel > 5) racerCount = 3; else
			racerCount = 5;
		for (int i = 0; i < racerCount; i++) {
			actors[i].health = racerHealth[currentLevel][i];

			// Odd slots take health from heroHealth via stageRacers, halved when options[23] is 1.
			// When tutorialMode is set, every slot is overridden to 100.
			if (i % 2 == 1) {
				if (menuCursors[23] == 1)
					actors[i].health = (heroHealth[stageRacers[currentLevel][i]] >> 1);
				else if (menuCursors[23] == 0) {
					actors[i].health = heroHealth[stageRacers[currentLevel][i]];
				}
			}
			if (tutorialMode) {
				actors[i].health = 100;
			}
			// This is set after all overrides so it matches the final health.
			actors[i].maxHealth = actors[i].health;
			System.out.println("s_actorTeammate[i].life_begin  " + actors[i].maxHealth);
		}

		System.out.println("s_actorPlayerCar.m_life " + playerSprite.health);
	}

	static void placeSprite(Actor sprite, int x, int y, boolean forceFront)
	{
		sprite.setPosition(x, y);
		sprite.updateAnimation();
		sprite.paintSprite(graphics, forceFront);
	}

	/**
	 * Column 0 is in [0, 2048) and column 1 is in [0, 50).
	 */
	private static void initRandomTable() {
		for (int i = 0; i < 5; i++)
		{
			speedLines[i][0] = randomRange(0, 2048);
			speedLines[i][1] = randomRange(0, 50);
		}
	}

	/**
	 * The bytes go to dataBlocks[index], the same slot playMusic reads.
	 */
	private static void loadMusic(int index) {
		DataInputStream sndStream = new DataInputStream("".getClass().getResourceAsStream("/sfx" + index));
		try {
			dataBlocks[index] = new byte[sndStream.available()];
			sndStream.readFully(dataBlocks[index]);
			sndStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure is ignored, including there being no player.
	 */
	static void stopMusic()
	{
		try
		{
			midiPlayer.stop();
			midiPlayer.deallocate();
			midiPlayer.close();
			midiPlayer = null;
		}
		catch (Exception e)
		{
		}
	}

	private static void playMusic(int index, int loops)
	{
		// Negative loop counts become 100. When soundSetting is 1, no music plays at all.
		if (loops < 0) loops = 100;
		if (soundSetting == 1) return;
		try {
			if (midiPlayer != null) {
				// a running track of higher priority keeps playing
				if ((midiPlayer.getState() == Player.STARTED) || (midiPlayer.getState() == Player.REALIZED)) {
					if (musicPriority[index] < musicPriority[currentMidi])
						return;
				}
				stopMusic();
			}
			ByteArrayInputStream bais = null;
			try {
				midiPlayer = Manager.createPlayer(bais = new ByteArrayInputStream(dataBlocks[index]), "audio/midi");
			}
			catch (Exception e)
			{
				return;
			}
			midiPlayer.prefetch();
			midiPlayer.setLoopCount(loops);
			midiPlayer.start();
			currentMidi = index;
			currentLoops = loops;
			bais.close();
			return;
		}
		catch (Exception e)
		{
		}
	}

	private static void loadResourceIndex(String name) {
		int i = 0;
		int groupIndex = 0;
		int headerLength = 0;
		bytesRead = 0L;
		try {
			chunkCount = (dataStream = new DataInputStream("".getClass().getResourceAsStream(name))).readUnsignedByte();
			bytesRead += 1L;

			headerLength += 1;

			// Slot 0 holds the header length and slot i+1 the size of chunk i, so a prefix sum
			// gives each chunk's offset.
			chunkSizes = new int[chunkCount + 1];

			i = 0;
			// chunk sizes are stored as variable-length integers, 7 bits per byte
			while (i < chunkCount) {
				int byteValue = 0;
				groupIndex = 0;
				do {
					byteValue = dataStream.readUnsignedByte() & 0xFF;
					headerLength++;
					bytesRead += 1L;
					// The low group comes first. Bytes 0x85 0x01 give 5 + (1 << 7) = 133.
					chunkSizes[(i + 1)] += (byteValue & 0x7F) << groupIndex++ * 7;
				}
				while ((byteValue & 0x80) != 0);
				i++;
			}
			chunkSizes[0] = headerLength;
			currentResource = name;
		}
		catch (IOException ex) {
		}
	}

	/**
	 * Returns null for an index past the last chunk. The whole chunk is read, and bytesRead
	 * advanced by its length.
	 */
	private static byte[] readChunk(int index) {
		if (!seekChunk(index)) return null;
		int len;
		byte[] data = new byte[len = chunkSizes[(index + 1)]];
		try {
			dataStream.readFully(data);
			bytesRead += len;
		}
		catch (IOException ex) {
		}
		return data;
	}

	/**
	 * Chunk i starts at chunkSizes[0] + ... + chunkSizes[i]. With a 3-byte header and chunks of 10
	 * and 20 bytes, chunk 1 starts at offset 13. Indexes at or past chunkCount return false.
	 */
	private static boolean seekChunk(int index) {
		if (index >= chunkCount) return false;
		long chunkStart = 0L;
		for (int i = 0; i < index + 1; i++)
			chunkStart += chunkSizes[i];
		try {
			if (chunkStart - bytesRead >= 0L) {
				dataStream.skip(chunkStart - bytesRead);
				bytesRead += chunkStart - bytesRead;
			} else {
				closeResource();
				loadResourceIndex(currentResource);
				dataStream.skip(chunkStart - bytesRead);
				bytesRead = chunkStart;
			}
			return true;
		}
		catch (IOException ex)
		{
		}
		return false;
	}

	/**
	 * Clearing chunkCount makes later seekChunk calls return false until another index is loaded.
	 */
	private static void closeResource() {
		try {
			dataStream.close();
			dataStream = null;
			chunkCount = 0;
			chunkSizes = null;
			System.gc();
		}
		catch (IOException ex)
		{
		}
	}

	static void drawNumber(Actor spr, int x, int y, int frameWidth, int value, int firstFrame) {
		drawNumberAligned(spr, x, y, frameWidth, value, firstFrame, 0);
	}

	/**
	 * Negative values draw nothing, and each frame is digit + firstFrame. With align 0 the digits
	 * run rightward from x. Otherwise the last digit lands on x, so 305 at width 8 puts digits at
	 * x-16, x-8 and x.
	 */
	private static void drawNumberAligned(Actor spr, int x, int y, int frameWidth, int value, int firstFrame, int align) {
		String s = "" + value;
		if (value < 0) return;
		for (int i = 0; i < s.length(); i++) {
			if (align == 0) {
				spr.paintAt(graphics, x + frameWidth * i, y, Character.digit(s.charAt(i), 10) + firstFrame);
			}
			else
				spr.paintAt(graphics, x - frameWidth * (s.length() - 1 - i), y, Character.digit(s.charAt(i), 10) + firstFrame);
		}
	}

	/**
	 * Shifting by 4 multiplies by 16. The second argument is ignored.
	 */
	static int toSubpixel(int value, int unused) { return value << 4; }

	/**
	 * Returns a value in [min, max), or max itself when the bounds are equal. randomRange(0, 5)
	 * gives 0 to 4.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int next = random.nextInt();
			return min + Math.abs(next) % (max - min);
		}
		return max;
	}

	/**
	 * This is an in-place insertion sort. Equal elements keep their order, and arrays shorter than
	 * 2 are left untouched.
	 */
	public static void sortAscending(int[] a)
	{
		for (int i = 1; i < a.length; i++)
			for (int j = i; (j > 0) && (a[j] < a[(j - 1)]); j--) {
				int t = a[j];
				a[j] = a[(j - 1)];
				a[(j - 1)] = t;
			}
	}

    /**
     * A race mode chosen from the main menu starts on its first difficulty and stage with no
     * leader picked.
     */
    private static void initGameMode() {
        menuCursors[23] = 0;
        menuCursors[7] = 0;
        selectedIndex = -1;
    }

    /**
     * First frame of the race loader. The boost meter starts empty, and a boost pickup or an
     * unusable chase item fills it to one boost level.
     */
    private static void resetBoostMeter() {
        boostMeter = 0;
        boostRefill = 1024;
    }

    /**
     * Boost overlay over the road, centred where the speed lines meet, inside the game-view clip.
     */
    private static void drawOverlay() {
        if (boostOverlay.animIndex != 2) {
            boostOverlay.playAnim(2);
        }
        placeSprite(boostOverlay, 120, 170, true);
    }

    /**
     * A checkpoint passed before the last lap starts the bonus countdown, which pays a bonus into
     * the race coins when it runs out (updateGame).
     */
    static void onCheckpoint() {
        if (bonusCountdown <= 0) {
            bonusCountdown = 4096;
        }
    }
}
