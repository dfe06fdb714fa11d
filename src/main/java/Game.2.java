import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class is both the canvas and the frame thread body. run paints at most once every 66 ms,
 * which is about 15 frames per second.
 */
public final class Game extends Canvas implements Runnable {
    private static int aItimer = 0;
    static int state = 0;
    static final int[] oddValues = new int[]{1, 3, 5, 7, 9, 11};
    static final int[] evenValues = new int[]{2, 4, 6, 8, 10, 12};
    private static int stepIndex = 0;
    private static int stepTimer = 0;
    private static int baseOffset = 0;
    static int displayOffset = 0;
    /**
     * This copies baseOffset once, at class load, so it starts at 0. Later changes to baseOffset
     * do not carry over.
     */
    private static int savedOffset = baseOffset;
    private static int scrollPos = 0;
    private static int[][] pointSlots = {new int[0], {0, 0}, new int[0], new int[0], new int[0], {0, 0}};
    static Actor mainActor;
    /**
     * These are the MIDP constants FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
     */
    private static Font smallFont = Font.getFont(64, 0, 8);
    /**
     * The arrays below are sized from slotCount when the class loads, so changing slotCount
     * afterwards does not resize them. The actors array uses a literal 5 and does not follow
     * slotCount at all.
     */
    static int slotCount = 5;
    static Actor[] actors = new Actor[5];
    private static Actor[] backActors = new Actor[slotCount];
    static Actor[] effectActors = new Actor[slotCount];
    static Actor[] itemActors = new Actor[slotCount];
    static boolean[] slotFlags = new boolean[]{false, false, false, false};
    static int[] slotValues = new int[]{0, 0, 0, 0};
    static boolean busy = false;
    private static int selectedIndex = -1;
    private static int[] costTable = {300, 250, 250, 450, 550, 650, 900, 100, 100, 100, 100, 100, 100};
    private static int[][] rangeTable = {{350, 0, 280, 0, 280}, {500, 0, 350, 0, 350}, {550, 0, 350, 0, 350}, {650, 0, 450, 0, 450}, {700, 0, 500, 0, 500}, {900, 0, 550, 0, 550}};
    private static int[] levelCounters = {0, 0, 0, 0, 0, 0, 0};
    /**
     * This starts with the same values as baseSizeTable but is a separate array, so writes here
     * leave baseSizeTable unchanged.
     */
    static int[][] sizeTable = {{3, 4, 4, 2, 4}, {5, 2, 4, 3, 2}, {3, 3, 4, 3, 2}, {4, 8, 6, 6, 4}, {6, 4, 8, 4, 6}, {6, 6, 8, 6, 6}, {8, 8, 8, 8, 8}};
    private static int[][] baseSizeTable = {{3, 4, 4, 2, 4}, {5, 2, 4, 3, 2}, {3, 3, 4, 3, 2}, {4, 8, 6, 6, 4}, {6, 4, 8, 4, 6}, {6, 6, 8, 6, 6}, {8, 8, 8, 8, 8}};
    private static int[][] bonusTable = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {100, 0, 0}, {1000, 0, 0}, {3000, 0, 0}, {10000, 0, 0}};
    private static int[] scoreSteps = {100, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000};
    /**
     * final fixes only the reference; elements can still be written. baseGrowthSteps keeps a
     * separate array with the same starting values.
     */
    static final int[] growthSteps = new int[]{0, 5, 10, 15, 20, 20, 20, 20, 20, 20, 20};
    private static int[] baseGrowthSteps = new int[]{0, 5, 10, 15, 20, 20, 20, 20, 20, 20, 20};
    /**
     * Rows are not all the same length: most hold 14 values, row 6 holds 18 and row 7 holds 12.
     * Every row has an even count.
     */
    static final int[][] pathTable = {{3, 10, 0, 10, 9, 10, 4, 10, 5, 7, 6, 1, 8, 7}, {10, 3, 0, 7, 9, 3, 4, 5, 1, 5, 6, 7, 8, 7}, {10, 7, 1, 3, 9, 3, 4, 0, 5, 0, 6, 0, 8, 7}, {10, 8, 0, 8, 7, 9, 1, 8, 5, 6, 4, 6, 3, 9}, {4, 10, 1, 9, 7, 9, 8, 10, 6, 10, 5, 10, 3, 9}, {0, 4, 1, 4, 9, 4, 8, 7, 6, 7, 10, 7, 3, 5}, {0, 9, 1, 9, 7, 9, 8, 9, 6, 9, 10, 9, 3, 9, 5, 9, 4, 9}, {7, 3, 6, 10, 8, 10, 9, 10, 0, 3, 4, 0}};
    /**
     * This table has seven rows against eight in pathTable, so row index 7, which is valid there,
     * is out of range here. Row lengths also differ between the two tables.
     */
    static final int[][] altPathTable = {{3, 10, 4, 10, 9, 1, 7, 1, 8, 1, 6, 1, 5, 0}, {10, 3, 4, 3, 9, 3, 7, 5, 8, 5, 6, 5, 1, 0}, {10, 3, 1, 3, 9, 3, 4, 0, 5, 0, 6, 0, 8, 0, 7, 0}, {10, 8, 7, 8, 4, 8, 1, 8, 5, 6, 9, 0, 3, 0}, {4, 0, 3, 0, 7, 0, 1, 0, 9, 0, 8, 10, 6, 10, 5, 10}, {7, 4, 1, 4, 9, 4, 8, 5, 6, 5, 10, 5, 3, 0}, {0, 9, 1, 9, 7, 9, 8, 9, 6, 9, 10, 9, 3, 9, 5, 9, 4, 9}};
    /**
     * Rows 6 to 8 hold three real entries padded with -1. comboLevels uses the same shape, so the
     * two tables must keep matching row counts and padding.
     */
    static int[][] comboTable = new int[][]{{7, 0, 11, 2, 11}, {10, 2, 11, 3, 11}, {11, 6, 11, 7, 11}, {10, 0, 11, 6, 11}, {9, 1, 11, 0, 11}, {10, 1, 11, 2, 11}, {1, 4, 0, -1, -1}, {0, 5, 2, -1, -1}, {1, 3, 2, -1, -1}};
    private static int[][] comboLevels = new int[][]{{0, 1, 2, 1, 2}, {0, 1, 2, 2, 2}, {1, 3, 2, 3, 2}, {0, 2, 2, 0, 2}, {0, 2, 2, 2, 2}, {0, 3, 2, 3, 2}, {4, 3, 4, -1, -1}, {4, 3, 4, -1, -1}, {4, 3, 4, -1, -1}};
    static final int[][] delayTable = new int[][]{{45, 40, 35, 30, 30, 30}, {45, 35, 35, 30, 30, 30}, {65, 59, 52, 45, 40, 35}, {52, 45, 40, 35, 35, 35}, {59, 52, 45, 40, 35, 35}};
    static int targetIndex = -1;
    static int targetCount = 0;
    static int targetTimer = 0;
    private static int lastTarget = -1;
    static int enemyCount = 0;
    private static int spawnTimer = 0;
    private static int spawnIndex = 0;
    static int scoreGain = 0;
    static int scoreTotal = 0;
    private static boolean spawning = false;
    static Actor[] spritePool = new Actor[32];
    private static byte[] smallBuffer = new byte[4];
    private static int[] speedLevels = new int[]{1024, 2560, 3072, 3584, 4096};
    static int speed;
    /**
     * The assignment inside this initializer also sets speed to speedLevels[0], so speed becomes
     * 1024 and quarterSpeed 1024 / 4 = 256. It only works because speedLevels is declared above;
     * moving this line higher would read a null array during class initialization.
     */
    private static int quarterSpeed = (speed = speedLevels[0]) / 4;
    private static int[] trackValues = new int[56];
    static int viewX = 0;
    static int viewY = 0;
    static int viewZ = 0;
    /**
     * These are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    private static Font systemFont = Font.getFont(0, 0, 8);
    private static long frameCount = 0L;
    static Graphics graphics = null;
    private static long frameStart;
    static byte[] saveData;
    private static byte[] saveBackup;
    private static boolean paused = false;
    private static boolean threadStarted = false;
    private static long[] trackTimes = new long[56];
    static int roundIndex = 0;
    private static int elapsed = 0;
    private static long resumeTime = System.currentTimeMillis();
    private static long pausedTime = 0L;
    private static boolean timerStopped = false;
    private static int musicId = 0;
    private static int musicLoop = -1;
    static int screen;
    private static int menuIndex;
    private static int subMenuIndex;
    private static boolean redrawAll;
    private static boolean redrawBackground;
    private static String message = null;
    private static int messageId = -1;
    private static int messagePage = 1;
    static int[] slotData = new int[28];
    /**
     * These start at -2, unlike the index fields that use -1 for none.
     */
    private static int[] choiceSlots = {-2, -2, -2, -2, -2, -2, -2};
    private static int[] pairSlots = {-2, -2};
    static Actor[] hudActors = new Actor[slotCount];
    static int[] hudX = new int[slotCount];
    static int[] hudY = new int[slotCount];
    private static int[][] points = new int[5][2];
    private static int pointCount = 0;
    private static short[] shortBuffer = new short[64];
    private static boolean bufferReady = false;
    /**
     * Sixteen ascending values, so prizeIndex must stay within 0 to 15.
     */
    static final int[] prizeValues = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    static int prizeIndex = 0;
    static int prizeTotal = 0;
    /**
     * Six rows, one per entry of the six-entry per-level arrays below. Each row rises from 0.
     */
    private static int[][] thresholds = new int[][]{{0, 40, 100, 170}, {0, 46, 100, 180}, {0, 50, 82, 200}, {0, 55, 95, 210}, {0, 60, 100, 230},
            {0, 65, 115, 240}};
    private static int[] limitTable = new int[]{30, 30, 40, 40, 50, 50};
    static final int[] startPositions = new int[]{80, 190, 128, 128, 160, 180};
    private static int[] minDistances = new int[]{300, 500, 500, 500, 500, 500};
    private static int[] maxDistances = new int[]{550, 850, 750, 750, 750, 750};
    private static int[] durations = new int[]{2000, 2000, 2000, 2000, 2000, 2000};
    private static int[] leftEdges = new int[]{86, 86, 86, 86, 86, 86};
    private static int[] topEdges = new int[]{75, 75, 75, 75, 75, 75};
    private static int[] markerStarts = new int[]{102, 102, 102, 102, 102, 102};
    private static int[] markerEnds = new int[]{178, 178, 178, 178, 178, 178};
    private static int[] finishMarks = new int[]{226, 226, 226, 226, 226, 226};
    private static int[] finishLines = new int[]{350, 350, 350, 350, 350, 350};
    private static int[] rankValues = new int[21];
    private static int[] firstOrder = new int[]{0, 1, 2, 3, 4, 5, 1, 1, 2, 0, 4, 1, 1, 0, 1, 0, 0, 0};
    private static int[] secondOrder = new int[]{0, 1, 2, 3, 4, 5, 1, 0, 1, 2, 4, 5, 1, 3, 1, 0, 0, 0};
    private static int[] thirdOrder = new int[]{0, 1, 2, 3, 4, 5, 1, 1, 2, 3, 4, 5, 0, 2, 3, 0, 0, 0};
    private static int cursorX = 0;
    private static int cursorY = 0;
    static int fadeSteps = 0;
    private static int cursorTimer = 0;
    static int cursorIndex = 0;
    /**
     * Fifteen entries. Entries 8 and 10 hold the same string, so a name does not map back to a
     * single index.
     */
    private static String[] characterNames = new String[]{"\u914b\u957f", "\u6cd5\u5e08", "\u77ee\u4eba", "\u9a91\u58eb", "\u6e38\u4fa0",
            "\u9b54\u5973", "\u971c\u53f9", "\u5deb\u5996", "\u708e\u9b54", "\u5929\u4f7f", "\u708e\u9b54",
            "\u5730\u7cbe", "\u53f8\u9a6c\u61ff", "\u5f90\u6643", "\u534e\u96c4"};
    /**
     * Eleven entries. Several are empty and several repeat the same string.
     */
    private static String[] itemNames = new String[]{"\u5730\u96f7", "", "", "\u6280\u80fd", "", "\u6280\u80fd", "", "\u6280\u80fd", "",
            "\u6280\u80fd", "\u6280\u80fd"};
    private static int[] itemCounts = new int[]{0, 0, 0, 0, 0};
    static int itemIndex = 0;
    static int itemTimer = 0;
    static int activeItem = -1;
    static int itemState = 0;
    private static String[] lines = new String[]{"", "", "", "", ""};
    private static int[] colors = new int[]{16700228, 4237536, 3121606, 11594218, 429535, 4930420};
    private static int[] widths = new int[]{52, 58, 75, 57, 74, 58, 42, 57, 55, 55, 65, 59};
    private static int[] offsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
    /**
     * Every value in these groups lies between 0 and 8.
     */
    private static int[][] groups = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    static byte[] byteFlags = new byte[24];
    private static boolean dialogOpen = false;
    private static boolean soundOn = true;
    private static int pausedScreen = 0;
    static int score = 0;
    private static int bestScore = 0;
    static long startTime = 0L;
    static boolean finished = false;
    private static boolean firstRun = true;
    private static int lastKey = -1;
    static int keyState = 0;
    private static int keyTimer = 0;
    private static int keyRepeat = 0;
    private static int keyCode = 0;
    private static int animFrame = 0;
    private static byte animStep = 0;
    private static int animX = 0;
    private static int animY = 0;
    private static long raceTime = 0L;
    private static long[] lapTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
    private static long[] bestLapTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
    private static long totalTime = 0L;
    private static boolean timing = true;
    private static int lapIndex = 0;
    static boolean visible = true;
    static int shakeX = 0;
    static int shakeY = 0;
    static int shakeTime = 0;
    private static byte minLevel = 1;
    private static byte maxLevel = 7;
    /**
     * 63 is binary 111111, the low six bits set.
     */
    private static short levelMask = 63;
    private static int barWidth = 130;
    private static byte[] unlocks = new byte[6];
    static int currentLevel = 0;
    /**
     * The values 1 to 4 repeat four times, giving 16 entries.
     */
    private static int[] cycle = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    private static int[] records = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static long lastRandom = 0L;
    /**
     * This uses the no-argument constructor, so the sequence differs from run to run.
     */
    private static Random random = new Random();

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
        saveData = new byte[15];
        saveBackup = new byte[15];
        setScreen(1);
        menuIndex = -1;
        subMenuIndex = -1;
        redrawAll = true;
    }

    /**
     * MIDP calls this when the canvas leaves the display.
     */
    public final void hideNotify() {
        // remember the screen to come back to, unless it is already a pause screen
        if (screen != 52 && screen != 40) {
            pausedScreen = screen;
        }
        clearKeys();
        // Setting this makes the run loop stop repainting until showNotify clears it.
        paused = true;
        applySoundState();
        stopPlayback();
        stopPlayback();
    }

    /**
     * MIDP calls this when the canvas returns to the display. It forces a full redraw and sets six
     * fade steps.
     */
    public final void showNotify() {
        // Screens 12 to 34, and every screen above 40 except 48, 49 and 53, come back on screen
        // 52. For example, screen 20 or 41 returns as 52, while 35 to 40 keep their screen. Screen
        // 52 itself also matches and is set again.
        if (screen > 11 && screen < 35 || screen > 40 && screen != 48 && screen != 49 && screen != 53) {
            setScreen(52);
        }
        if (screen == 40 || screen == 53 || screen == 38 || screen == 49 || screen == 2 || screen == 12 || screen == 13 || screen == 14 || screen == 15 || screen == 16) {
            playMusic(musicId, musicLoop);
        }
        redrawAll = true;
        clearKeys();
        redrawAll = true;
        redrawBackground = true;
        applySoundState();
        // The resume timestamp restarts when the canvas becomes visible again.
        resumeTime = System.currentTimeMillis();
        paused = false;
        fadeSteps = 6;
        if (screen == 40 || screen == 53 || screen == 38 || screen == 49 || screen == 2) {
            playMusic(musicId, musicLoop);
        }
    }

    static void a() {
        screen = -1;
    }

    public final void run() {
        // This removes any command listener and reasserts full-screen mode before the frame loop
        // starts.
        setCommandListener(null);
        setFullScreenMode(true);
        threadStarted = true;
        // The loop exits only when screen goes negative, as a() does by setting it to -1. The app
        // is then destroyed.
        while (screen >= 0) {
            frameStart = System.currentTimeMillis();
            // While paused the loop keeps running and waiting, but it neither repaints nor
            // advances frameCount. frameCount therefore counts only painted frames.
            if (!paused) {
                repaint();
                // serviceRepaints blocks until painting finishes, so drawing time counts against
                // the 66 ms frame. A frame that takes longer than that gets no extra wait.
                serviceRepaints();
                frameCount += 1L;
            }
            // busy-wait until 66 ms have passed since the frame started
            while (System.currentTimeMillis() - frameStart < 66L) {}
        }
        KART7.instance.destroyApp(true);
    }
}
