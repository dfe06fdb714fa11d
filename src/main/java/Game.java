import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    private static int bankCount;
    private static short[][] cueTable;
    private static int idleTicks;
    private static int pauseTimer;
    static int activeState;
    /**
     * final fixes only the array reference; its elements can still be overwritten at any time. The
     * same holds for angleTable, bonusTable, dropTable and heights.
     */
    static final int[] palette;
    static final int[] angleTable;
    private static int boostTimer;
    private static int cameraY2;
    private static int level;
    static int difficultyLevel;
    private static int gradeIndex;
    private static int gradeFrame;
    private static int[][] bestDepths;
    private static SpriteSheet cd0Sheet;
    private static SpriteSheet spriteSheetB;
    private static SpriteSheet raceSheet;
    private static SpriteSheet hudSheet;
    private static SpriteSheet bitmapFont;
    private static Actor cd0Sprite;
    private static Actor menuSprite;
    private static Actor markerSprite;
    private static Actor dialogBox;
    private static Actor shadowSprite;
    private static SpriteSheet effectSheet;
    static Actor currentFrame;
    private static Font labelFont;
    static int frame;
    static Actor propSprite;
    private static Actor endSprite;
    static Actor[] actors2;
    private static Actor bossEntity;
    private static SpriteSheet hdSheet;
    private static Actor banner;
    private static SpriteSheet hdSheetB;
    static Actor bgFrame;
    static Actor fgFrame;
    static Actor[] childEntities;
    private static Actor flashEffect;
    private static Actor dialogEntity;
    private static Actor burstEffect;
    private static Actor bulletSprite;
    private static SpriteSheet fontSheet;
    private static Actor[] animFrames;
    private static Actor itemIcon;
    private static Actor selector;
    private static Actor popup;
    private static SpriteSheet bgLayerA;
    private static SpriteSheet bgLayerB;
    static Actor cursorSprite;
    static Actor cursorFrame;
    static Actor bannerSprite;
    static Actor downEntity;
    static Actor[] allies;
    static Actor[] effectSprites;
    private static SpriteSheet bgLayerC;
    private static Actor backdropSprite;
    private static Actor cancelButton;
    private static SpriteSheet flashSheet;
    private static Actor cameraEntity;
    private static SpriteSheet loaderSheet;
    private static SpriteSheet glowSheet;
    static Actor background;
    private static SpriteSheet[] colorSheets;
    private static Actor[] buttons;
    static boolean[] flags2;
    static int[] frameIndexes;
    static boolean paused;
    private static int lastKey;
    private static int[] damageTable;
    private static int[][] hitBoxes;
    private static int[] counters;
    static int[][] levelData;
    private static int[][] baseStats;
    private static int[][] costTable;
    private static int[] thresholds;
    static final int[] bonusTable;
    private static int[] bonusCaps;
    /**
     * For a final two-dimensional table, only the outer reference is fixed. Both a whole row and
     * any element within a row can still be replaced, and this applies to levelLayout and
     * difficultyTable too.
     */
    static final int[][] levelData2;
    static final int[][] levelLayout;
    static int[][] cellState;
    private static int[][] levelTimers;
    static final int[][] difficultyTable;
    static int roadFrameW;
    static int cameraY;
    static int distance;
    private static int bonusValue;
    static int baseCount;
    private static int ammoValue;
    private static int coinValue;
    static int gold;
    static int cycleCounter;
    private static Image[] imageCache;
    private static Image backdrop;
    private static SpriteSheet selectSheet;
    private static Actor selectFrame;
    private static Actor selpSideSprite;
    private static Actor confirmSprite;
    private static boolean soundOn;
    static Actor[] allFrames;
    static int cameraAngle;
    static int messageCount;
    private static SpriteSheet panelLayer;
    private static Actor panelSprite;
    private static byte[] audioBuffer;
    private static int[] audioOffsets;
    static int screenWidth;
    private static int audioChannel;
    private static int[] audioLengths;
    static int fadeLevel;
    static int animFrame;
    static int flashLevel;
    private static Font smallFont;
    private static long elapsedTime;
    static String statusText;
    static Graphics graphics;
    private static long frameStart;
    /**
     * Java bytes are signed, so a stored value from 128 to 255 reads back as negative. Reading it
     * as 0 to 255 needs a mask with 0xFF, and this holds for every byte array here.
     */
    static byte[] dataBytes;
    private static byte[] inputBuffer;
    private static boolean hidden;
    private static long nowMillis;
    private static boolean loadedFlag;
    private static long[] frameTimes;
    static int spareInt;
    private static int frameDelta2;
    private static long startTime;
    private static long endTime;
    private static boolean dirty;
    private static SpriteSheet racSheet;
    private static SpriteSheet gradSheet;
    static SpriteSheet actorSheet;
    private static SpriteSheet enemySheet;
    private static SpriteSheet gracLayer;
    static Actor playerSprite;
    static Actor hudBarEntity;
    private static int currentMidi;
    private static int currentLoops;
    static int screenState;
    private static int cursorColumn;
    private static int animTick;
    /**
     * A byte field holds -128 to 127. Arithmetic on it is done in int, and casting the result back
     * to byte wraps silently, so 127 + 1 stored back becomes -128. drawMode, difficultyCode, bitsA
     * and bitsB share this limit.
     */
    private static byte introStep;
    private static boolean stateChanged;
    private static boolean fastTick;
    private static boolean needsReset;
    private static boolean needsInit;
    static int frameDelta;
    private static String infoText;
    private static Image backImage;
    private static Image backgroundImage;
    private static int[] counters2;
    private static boolean initDone;
    private static boolean[] menuChanged;
    private static int activeSkill;
    static boolean hasSaveData;
    static int[] savedSlots;
    private static boolean fastMode;
    private static int choice;
    private static int coins;
    private static byte[] buffer;
    static int rowCount;
    static int laneIndex;
    private static int packetIndex;
    private static long idleTime;
    static int tickValue;
    private static int dyStart;
    private static int columnCount;
    private static int bannerTimer;
    private static boolean drawBorder;
    private static Image borderImage;
    private static boolean blinkFlag;
    private static int[] blinkTimes;
    private static byte[][] byteTiles;
    private static Image[][] frameImages3;
    private static int cooldown;
    private static int fireTimer;
    private static int frameLimit;
    static int fadeTimer;
    private static int shakeCooldown;
    private static int slideTimer;
    static boolean overlayShown;
    static int airborne;
    private static int frameDepth;
    static int climbing;
    private static int cameraHeight;
    private static int depthCount;
    private static int cameraPhase;
    private static int cameraX;
    private static int attackTimer;
    private static int angleDelta;
    private static int cameraLateral;
    private static int columnHeight;
    private static int smoothY;
    static int stepCounter;
    static int waveCounter;
    static int bounceTimer;
    static int horizonLine;
    static int[] configValues;
    private static int[] pixelBuffer;
    private static Image[] frameImages;
    private static Image bannerImage;
    private static Image groundLayer;
    private static int groundOffset;
    private static int deathCount;
    private static int groundScroll;
    private static Image[][] frameImages2;
    static byte drawMode;
    private static short[] frameIndex;
    static int itemCount;
    private static int spanCount;
    static int layerMask;
    static int[] offsetTable;
    static int[] scaleTable;
    static byte[] typeTable;
    private static int tileCount;
    private static int trackCount;
    private static byte[] trackBytes;
    private static short[][][] animFrames2;
    static short[][] animTable;
    private static int[] segmentOffsets;
    private static int[][] segmentData;
    private static byte[] segmentTypes;
    private static short[][] shapeTable;
    private static short[][] outlineTable;
    /**
     * The road arrays hold shorts, so each entry is limited to -32768 to 32767. Storing a larger
     * int needs a cast that keeps only the low 16 bits, so 40000 is stored as -25536.
     */
    static short[] roadX;
    static short[] roadY;
    static short[] roadWidth;
    static short[] roadCurve;
    static short[] roadColor;
    static short[] roadDepth;
    private static int[] intTableA;
    private static int[] intTableB;
    private static byte[] byteTable;
    private static short[] objectX;
    private static short[] objectY;
    private static int[] objectTypes;
    static int[] laneOffsets;
    static int[] atkValues;
    static int[] spawnTable;
    static int[] spawnTimes;
    static int[] spawnLanes;
    static int[] spawnKinds;
    private static int[] clipTop;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] layerIds;
    private static short[] drawCount;
    private static Actor[][] drawables;
    private static short[] enemyCounts;
    private static Actor[][] enemySprites;
    private static int gridRows;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static int[] evColors;
    private static short[] bonusA;
    private static short[] bonusB;
    private static int[] cooldowns;
    private static int[] ammo;
    private static int[] spawnDelays;
    private static Actor guardSprite;
    private static Actor menuIcon;
    static Actor[] actors;
    static int[] queueTimes;
    static int[] panTable;
    static int iconOffset;
    private static int scrollCounter;
    private static int bonusCounter;
    static boolean finished;
    static int lastDistance;
    private static int[][] mixGrid;
    private static int mixIndex;
    private static boolean loaded;
    private static Image mixImage;
    private static int[][] trackGrid;
    private static byte[] collisionData;
    private static short[] mixShorts;
    private static short mixShortValue;
    private static byte[] mixBytesB;
    private static byte[] mixBytesC;
    private static short[] mixShortsB;
    private static byte[] graphicCounts;
    private static short[] graphicOffsets;
    private static short[] graphicBase;
    private static SpriteSheet conversionSheet;
    private static boolean introDone;
    static final int[] dropTable;
    static int paletteStart;
    static int paletteEnd;
    private static int[][] hitBoxes2;
    private static int[] attackRange;
    static final int[] heights;
    private static int[] hitPoints;
    private static int[] attack;
    private static int[] defense;
    private static int[] paletteTableD;
    private static int[] paletteTableE;
    private static int[] damageBonus;
    private static int[] armorBonus;
    private static int[] dodgeBonus;
    private static int[] critBonus;
    private static int[] colorPalette;
    private static int[] shadeTable;
    private static int[] tintTable;
    private static int[] glowTable;
    private static int camTargetX;
    private static int camTimer;
    private static int camTargetY;
    private static int camTargetZ;
    private static int camActive;
    private static int camDuration;
    private static int dialogState;
    private static int dialogTimer;
    static int fadeFrames;
    private static int animFrame2;
    static int menuCount;
    private static String[] classLabels;
    private static String[] labelsB;
    private static int[] labelWidths;
    static int attackerIndex;
    static int cursorCol;
    static int focusIndex;
    static int activeTab;
    private static String[] labelsC;
    private static int[] backgroundIds;
    private static int[] labelOffsetsB;
    private static int[] labelOffsetsC;
    private static int[][] groupMembers;
    static byte[] unlockedFlags;
    private static boolean fullRedraw;
    private static boolean autoSave;
    private static int labelTimer;
    static int flags;
    private static int eventCode;
    static long deadline;
    static boolean blinkOn;
    private static boolean labelFlag;
    private static int hoverSlot;
    static int selectedIndex;
    private static int fastForward;
    private static int labelCursor;
    private static int labelLimit;
    private static int[] frameBuffer;
    private static int elapsed;
    private static byte difficultyCode;
    private static int combo;
    private static int deathPhase;
    private static long bonusValue2;
    private static long[] bestTimes;
    private static long[] lapTimes;
    private static long elapsedMs;
    private static boolean firstRun;
    private static int labelIndex;
    static boolean active;
    static int tutorialTimer;
    static int targetIndex;
    static int pursuing;
    private static byte bitsA;
    private static byte bitsB;
    private static short unlockMask;
    private static int buttonOffset;
    private static byte[] saveBytes;
    private static int labelDelay;
    static int currentLevel;
    private static int[] playOrder;
    private static int[] altOrder;
    private static byte[][] dataBlocks;
    /**
     * A Player keeps its media resources until it is closed. Replacing this reference without
     * closing the previous Player does not release them.
     */
    private static Player midiPlayer;
    private static DataInputStream dataStream;
    private static int[] chunkSizes;
    private static long bytesRead;
    private static int chunkCount;
    private static String currentResource;
    /**
     * java.util.Random is deterministic for a given seed, so two instances built with the same
     * seed produce the same sequence.
     */
    private static Random random;
    static short[] convTable;
    private static int flipFlag;
}
