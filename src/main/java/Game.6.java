import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    private static int screenScale;
    static int activeState;
    static final int[] carTypes;
    static final int[] rivalCarTypes;
    private static int boostTimer;
    private static int cameraY2;
    private static int selectedCar;
    static int currentRunDifficulty;
    private static int jumpItemType;
    private static int mode;
    private static SpriteSheet vehicles33;
    private static SpriteSheet uiSheet;
    private static Actor vehicles30;
    private static Actor vehicles31a;
    private static Actor vehicles30b;
    private static SpriteSheet vehicles30a;
    static Actor fireCircles;
    static int racerCount;
    static Actor propeller;
    private static Actor propellerA;
    static Actor[] propellerC;
    private static Actor circle2;
    private static SpriteSheet vehicleEvent2;
    private static Actor racProgressCurrent;
    private static SpriteSheet hdSheetB;
    static Actor propellerD;
    static Actor speedPointers;
    static Actor[] protractorArr;
    private static Actor protractorsOne;
    private static Actor protractorsTwo;
    private static Actor protractorsThree;
    private static Actor[] speedPointerArr;
    private static Actor propellerE;
    private static Actor propellerB;
    private static Actor propellerG;
    private static SpriteSheet vehicles34;
    private static SpriteSheet vehicles36a;
    static Actor effectA;
    static Actor effectD;
    static Actor effectC;
    static Actor effectB;
    static Actor[] vehicleA;
    static Actor[] vehicles34a;
    private static SpriteSheet vehicles39;
    private static SpriteSheet tireImages;
    static Actor racProgressFull;
    private static SpriteSheet[] loadedSheets;
    private static Actor[] loadedActors;
    static boolean[] runEndFlags;
    static int[] audioDelay;
    static boolean paused;
    static int[][] levelSettings;
    static final int[][] presetTable;
    static final int[][] configTable;
    static int[][] racerCars;
    private static int[][] racerSkins;
    static final int[][] constantTable;
    static int counter;
    static int hurdleType;
    static int timer;
    static int progress;
    private static int hurdleConfigInt;
    private static int tickCount;
    static int score;
    static int bonusScore;
    private static Image[] backgroundImages;
    private static Image imageBg;
    static Actor[] particles;
    static int layerCount;
    static int layerCursor;
    private static SpriteSheet bonusSheet;
    private static Actor bonusActor;
    static int boostedTopSpeed;
    private static int normalTopSpeed;
    static int menuIndex;
    static String text;
    static Graphics graphics;
    static byte[] dataBuffer;
    private static SpriteSheet vehicles38a;
    private static SpriteSheet rivalSheet;
    static SpriteSheet building4;
    static Actor noob;
    static Actor rival;
    static int offset;
    private static Image rdImage;
    private static int closestTrainDz;
    static boolean raceFinished;
    static int[] eventCounters;
    static int elapsed;
    static int topSpeed;
    private static int effectEvent;
    private static long gameAge;
    static int travelled;
    private static int currentTopSpeed;
    private static int targetTopSpeed;
    private static int backCharge;
    private static boolean drawBorder;
    private static byte[][] levelLayer3;
    private static Image[][] levelLayer;
    private static int pendingEvent;
    private static int vHalt;
    private static int track;
    private static int offsetX;
    private static int offsetY;
    static boolean started;
    static int loadStep;
    private static int frameCounter;
    static int centerX;
    private static int viewDistance;
    private static int stepTimer;
    private static int cameraPhase;
    private static int cameraX;
    private static int cameraSegment;
    private static int cameraOffset;
    private static int cameraZ;
    private static int cameraY;
    static int oscTimer;
    static int oscPhase;
    static int propElevation;
    static int[] stageInfo;
    private static int[] searchSortTable;
    private static Image[] levelSrcImg;
    private static Image buildRoadWallsImage;
    private static Image straightRoadsImage;
    private static int countB;
    private static int checkpointDistance;
    private static int steerAngle;
    private static Image[][] buildRoadWallsImg;
    static byte trackW;
    private static short[] buildRoadWallsImgW;
    static int levelLaneW;
    private static int levelLaneC;
    static int trackMask;
    static int[] levelIndex;
    static int[] levelIndex2;
    static byte[] levelIndex3;
    private static int mirrorFlag;
    private static int racerSlots;
    private static byte[] event;
    private static short[][][] eventData;
    static short[][] eventPropertlID;
    private static int[] eventD;
    private static int[][] eventRange;
    private static byte[] eventType;
    private static short[][] juntionType;
    private static short[][] juntionState;
    static short[] trafficExpand;
    static short[] trafficExpandFour;
    static short[] trafficLevel_c;
    static short[] trafficLevelFour;
    static short[] buildLevelExpand;
    static short[] buildLevel;
    private static int[] roadBonusIds;
    private static int[] sideObjectIds;
    private static byte[] buildLevelExpandType;
    private static short[] buildLevelEntryIndex;
    private static short[] levelWidth;
    private static int[] searchSortKey;
    static int[] buildResultFour;
    static int[] buildResultFourB;
    static int[] buildResultFourC;
    static int[] sortedOrder;
    static int[] sortedDepth;
    static int[] sortedLane;
    private static int[] racerSegments;
    private static int[] racerLanes;
    private static int[] racerOffsets;
    private static int[] racerHeights;
    private static short[] spriteWidths;
    private static short[] spriteHeights;
    private static Actor[][] queuedActors;
    private static short[] queuedCounts;
    private static Actor[][] queuedShadows;
    private static int[] projectedX;
    private static int[] projectedY;
    private static int[] projectedScale;
    private static int[] vehicleDepartLevel;
    private static short[] vehicleSpeedLevel;
    private static short[] vehicleMaxSpeedLevel;
    private static int[] lampPostColor;
    private static int[] lampPostColorB;
    private static int[] lampPostColorC;
    private static Actor vehicleB;
    static Actor[] opponents;
    static int effectIntensity;
    private static int wrecked;
    private static int recordHurdleAge;
    static boolean starting;
    static int levelState;
    private static int[][] levelLayer2;
    static int jumpTimer;
    private static int[] levelPalette;
    private static int[] straightRoadsIndex;
    private static int[] levelRoadIndex;
    private static int[] bushesIndex;
    static int activeDobsters;
    private static int[] bonusCounters;
    static byte[] options;
    static int selectedStage;
    private static long totalTime;
    private static long[] lapTimes;
    private static long[] bestLapTimes;
    private static long bestTime;
    static boolean active;
    private static byte[] carSkins;
    static int currentLevel;
    private static int[] levelMusic;
    private static int[] levelMusicAlt;
    private static DataInputStream dataStream;

    // Runs one step of the race loading sequence; returns true once the last step is done.
    private static boolean updateState() {
        int result = 0;
        int stage;
        // Race states 1 and 5 take the stage from currentLevel, and active forces stage 6. Levels
        // above 5 fold back by 6, so level 8 loads stage 2. Every other state uses stage 0.
        if (activeState != 1 && activeState != 5) {
            stage = 0;
        } else {
            stage = currentLevel;
            if (active) {
                stage = 6;
            } else if (stage > 5) {
                stage -= 6;
            }
        }
        switch (loadStep) {
            case 1:
                {
                    // -2 marks a free slot for the id collection in step 3. The guard allows
                    // sideObjectIds to be shorter than roadBonusIds.
                    for (int i = 0; i < roadBonusIds.length; i++) {
                        if (i < sideObjectIds.length) {
                            sideObjectIds[i] = -2;
                        }
                        roadBonusIds[i] = -2;
                    }
                    raceFinished = false;
                    elapsed = 0;
                    tickCount = 0;
                    score = 0;
                    bonusScore = 0;
                    jumpTimer = 3;
                    totalTime = 0L;
                    bestTime = 0L;
                    // Six lap slots are cleared, so both lap arrays must hold at least six
                    // entries.
                    for (int i = 0; i < 6; i++) {
                        lapTimes[i] = 0L;
                        bestLapTimes[i] = 0L;
                    }
                    for (int i = 0; i < bonusCounters.length; i++) {
                        bonusCounters[i] = 0;
                    }
                    Actor.frozen = false;
                    paused = false;
                    // Old caches, resources and sprite sheets are dropped and collected before
                    // anything for the new race is loaded.
                    clearCaches();
                    releaseResources();
                    System.gc();
                    releaseAll();
                    // Only the first seven sheet slots are cleared. Empty slots are skipped.
                    for (int i = 0; i < 7; i++) {
                        if (loadedSheets[i] != null) {
                            loadedSheets[i].release();
                            loadedSheets[i].images = null;
                            loadedSheets[i] = null;
                            loadedActors[i] = null;
                        }
                    }
                    backgroundImages = null;
                    System.gc();
                    // Outside race states, the difficulty comes from the selected car and its
                    // stored skin. Stage 6 uses skin 1 and hurdle config 1, and the other stages
                    // use 0.
                    if (activeState != 1 && activeState != 5) {
                        currentRunDifficulty = selectedCar;
                        mode = carSkins[selectedCar];
                    } else {
                        currentRunDifficulty = selectedStage;
                        if (selectedStage == 6) {
                            mode = 1;
                            hurdleConfigInt = 1;
                        } else {
                            mode = 0;
                            hurdleConfigInt = 0;
                        }
                    }
                    // State 5 reads column 4 of the stage settings and other states read column 2,
                    // halved by the shift. A setting of 5 gives hurdle type 2.
                    hurdleType = levelSettings[selectedStage][activeState == 5 ? 4 : 2] >> 1;
                    saveOrLoadRecord(true);
                    offsetY = 0;
                    started = false;
                    // audioDelay is cleared using runEndFlags' length, so it must be at least as
                    // long.
                    for (int i = 0; i < runEndFlags.length; i++) {
                        runEndFlags[i] = false;
                        audioDelay[i] = 0;
                    }
                    break;
                }
            case 2:
                // Fresh per-race work arrays, sized for eight entries, or nine where one more
                // entry is held. racerCount must fit within these sizes.
                searchSortKey = new int[8];
                buildResultFour = new int[9];
                buildResultFourB = new int[9];
                buildResultFourC = new int[9];
                sortedOrder = new int[8];
                sortedDepth = new int[8];
                sortedLane = new int[8];
                racerSegments = new int[9];
                racerLanes = new int[8];
                racerOffsets = new int[9];
                racerHeights = new int[9];
                spriteWidths = new short[8];
                spriteHeights = new short[8];
                queuedActors = new Actor[8][10];
                queuedCounts = new short[8];
                queuedShadows = new Actor[8][10];
                projectedX = new int[9];
                projectedY = new int[9];
                projectedScale = new int[9];
                // These countdowns drop by one per race load, not per frame, and stop at zero.
                if (boostTimer > 0) {
                    boostTimer--;
                }
                if (cameraY2 > 0) {
                    cameraY2--;
                }
                centerX = 120;
                viewDistance = 1460;
                steerAngle = 0;
                closestTrainDz = -1;
                break;
            case 3:
                {
                    int chunk = stage;
                    int read = 0;
                    int pos = 0;
                    int len = 0;
                    try {
                        loadResourceIndex("/trp");
                        seekChunk(chunk);
                        for (int i = 0; i < levelPalette.length; i++) {
                            // Packs three unsigned bytes into an opaque ARGB colour. For example,
                            // 0x12, 0x34 and 0x56 give 0xFF123456.
                            levelPalette[i] = 0xff000000 | dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8
                                    | dataStream.readUnsignedByte();
                        }
                        for (int i = 0; i < stageInfo.length; i++) {
                            stageInfo[i] = dataStream.readShort();
                        }
                        trackW = 3;
                        trackMask = 3;
                        // Integer division truncates. A stageInfo[8] of 90 gives (180)/3 = 60, and
                        // 91 gives 182/3 = 60 as well.
                        levelLaneW = (stageInfo[8] << 1) / trackW;
                        levelLaneC = 0;
                        // Counts the set bits of trackMask within the trackW lanes. Mask 3 over
                        // width 3 gives 2.
                        for (int i = 0; i < trackW; i++) {
                            if ((trackMask >> i & 1) == 1) {
                                levelLaneC++;
                            }
                        }
                        mirrorFlag = 0;
                        if (0 == 255) {
                            mirrorFlag = -1;
                        }
                        if (stageInfo[20] > 0) {
                            // Junction tables are only rebuilt when the stage has junctions. With
                            // a count of zero they are left as they were.
                            juntionType = new short[stageInfo[20]][];
                            juntionState = new short[stageInfo[20]][];
                            for (int i = 0; i < stageInfo[20]; i++) {
                                juntionType[i] = new short[2];
                                juntionType[i][0] = 0;
                                juntionType[i][1] = 0;
                                juntionState[i] = new short[3];
                                juntionState[i][0] = 0;
                                juntionState[i][1] = 0;
                                juntionState[i][2] = 0;
                            }
                        }
                        // Each event record holds: a point-count byte, then two shorts per point,
                        // then an entry-count byte, then per entry a kind byte and its payload.
                        // Kind 0 has three bytes, kind 1 four shorts, kind 2 six shorts, kind 3
                        // four shorts. Any other kind leaves the entry null and reads no payload.
                        if (stageInfo[15] > 0) {
                            event = new byte[stageInfo[15]];
                            eventData = new short[stageInfo[15]][][];
                            eventPropertlID = new short[stageInfo[15]][];
                            for (int i = 0; i < stageInfo[15]; i++) {
                                byte pointCount;
                                // A point count of zero or less reads nothing and leaves
                                // eventPropertlID[i] null.
                                if ((pointCount = dataStream.readByte()) > 0) {
                                    eventPropertlID[i] = new short[pointCount << 1];
                                    for (int j = 0; j < eventPropertlID[i].length; j++) {
                                        eventPropertlID[i][j] = dataStream.readShort();
                                    }
                                }
                                event[i] = dataStream.readByte();
                                // A negative entry count throws NegativeArraySizeException, which
                                // the catch below prints; loading then goes on to step 4.
                                eventData[i] = new short[event[i]][];
                                for (int j = 0; j < event[i]; j++) {
                                    byte kind;
                                    if ((kind = dataStream.readByte()) == 0) {
                                        eventData[i][j] = new short[4];
                                        // The kind is kept as element 0 of each entry. Kind 0
                                        // bytes are stored sign-extended.
                                        eventData[i][j][0] = (short) kind;
                                        eventData[i][j][1] = (short) dataStream.readByte();
                                        eventData[i][j][2] = (short) dataStream.readByte();
                                        eventData[i][j][3] = (short) dataStream.readByte();
                                    } else if (kind == 1) {
                                        eventData[i][j] = new short[5];
                                        eventData[i][j][0] = (short) kind;
                                        eventData[i][j][1] = dataStream.readShort();
                                        eventData[i][j][2] = dataStream.readShort();
                                        eventData[i][j][3] = dataStream.readShort();
                                        eventData[i][j][4] = dataStream.readShort();
                                    } else if (kind == 2) {
                                        eventData[i][j] = new short[7];
                                        eventData[i][j][0] = (short) kind;
                                        eventData[i][j][1] = dataStream.readShort();
                                        eventData[i][j][2] = dataStream.readShort();
                                        eventData[i][j][3] = dataStream.readShort();
                                        eventData[i][j][4] = dataStream.readShort();
                                        eventData[i][j][5] = dataStream.readShort();
                                        eventData[i][j][6] = dataStream.readShort();
                                    } else if (kind == 3) {
                                        eventData[i][j] = new short[5];
                                        eventData[i][j][0] = (short) kind;
                                        eventData[i][j][1] = dataStream.readShort();
                                        eventData[i][j][2] = dataStream.readShort();
                                        eventData[i][j][3] = dataStream.readShort();
                                        eventData[i][j][4] = dataStream.readShort();
                                    }
                                }
                            }
                        }
                        if (stageInfo[16] > 0) {
                            eventD = new int[stageInfo[15]];
                            eventType = new byte[stageInfo[15]];
                            eventRange = new int[stageInfo[15]][2];
                        }
                        buildLevelExpand = new short[stageInfo[18]];
                        // racerData gets racerCount + 1 rows, and racerSlots is set to racerCount
                        // in the same expression.
                        Actor.racerData = new int[(racerSlots = racerCount) + 1][];
                        for (int i = 0; i < racerSlots + 1; i++) {
                            Actor.racerData[i] = new int[3];
                        }
                        for (int i = 0; i < racerSlots + 1; i++) {
                            // The first three rows get 30 and the rest 20, scaled by
                            // screenScale/128. With screenScale 256 this gives 60 and 40. Column 2
                            // holds the row's own index.
                            Actor.racerData[i][1] = (i < 3 ? 30 : 20) * screenScale >> 7;
                            Actor.racerData[i][0] = Actor.racerData[i][1];
                            Actor.racerData[i][2] = i;
                        }
                        // The reads from here to the traffic table must keep the file's order:
                        // index shorts, second index shorts, index bytes, entry-index shorts,
                        // expand-type bytes, the vehicle block, widths, bonus pairs, then traffic
                        // quads.
                        levelIndex = new int[stageInfo[18]];
                        levelIndex2 = new int[stageInfo[18]];
                        levelIndex3 = new byte[stageInfo[18]];
                        for (int i = 0; i < stageInfo[18]; i++) {
                            levelIndex[i] = dataStream.readShort();
                        }
                        for (int i = 0; i < stageInfo[18]; i++) {
                            levelIndex2[i] = dataStream.readShort();
                        }
                        for (int i = 0; i < stageInfo[18]; i++) {
                            levelIndex3[i] = dataStream.readByte();
                        }
                        buildLevel = new short[stageInfo[18]];
                        buildLevelEntryIndex = new short[stageInfo[18]];
                        levelWidth = new short[stageInfo[18]];
                        for (int i = 0; i < stageInfo[18]; i++) {
                            buildLevelEntryIndex[i] = dataStream.readShort();
                        }
                        buildLevelExpandType = new byte[stageInfo[18]];
                        for (int i = 0; i < stageInfo[18]; i++) {
                            buildLevelExpandType[i] = dataStream.readByte();
                        }
                        if (stageInfo[14] != 0) {
                            vehicleDepartLevel = new int[stageInfo[14]];
                            vehicleSpeedLevel = new short[stageInfo[14]];
                            vehicleMaxSpeedLevel = new short[stageInfo[14]];
                            for (int i = 0; i < stageInfo[14]; i++) {
                                // Masking with 0xff is needed because readByte is signed.
                                // Unmasked, a byte of 0x80 or more would sign-extend over the
                                // higher colour bits.
                                vehicleDepartLevel[i] = 0xff000000 | (dataStream.readByte() & 0xff) << 16
                                        | (dataStream.readByte() & 0xff) << 8 | dataStream.readByte() & 0xff;
                                vehicleSpeedLevel[i] = dataStream.readShort();
                                vehicleMaxSpeedLevel[i] = dataStream.readShort();
                            }
                        } else {
                            vehicleDepartLevel = null;
                            vehicleSpeedLevel = null;
                            vehicleMaxSpeedLevel = null;
                        }
                        for (int i = 0; i < stageInfo[18]; i++) {
                            levelWidth[i] = dataStream.readShort();
                        }
                        // Collect the distinct road bonus ids; -2 marks a free slot.
                        for (int i = 0; i < stageInfo[18]; i++) {
                            buildLevel[i] = (short) dataStream.readByte();
                            buildLevelExpand[i] = dataStream.readShort();
                            if (buildLevel[i] != -1) {
                                for (int j = 0; j < roadBonusIds.length && roadBonusIds[j] != buildLevel[i]; j++) {
                                    if (roadBonusIds[j] == -2) {
                                        roadBonusIds[j] = buildLevel[i];
                                        break;
                                    }
                                }
                            }
                        }
                        trafficExpand = new short[stageInfo[18]];
                        trafficExpandFour = new short[stageInfo[18]];
                        trafficLevel_c = new short[stageInfo[18]];
                        trafficLevelFour = new short[stageInfo[18]];
                        for (int i = 0; i < stageInfo[18]; i++) {
                            trafficExpand[i] = (short) dataStream.readByte();
                            // Fixed offsets are applied at load. A stored 250 becomes 50 here, and
                            // a stored 0 becomes 100 in the fourth field.
                            trafficExpandFour[i] = (short) (dataStream.readShort() - 200);
                            trafficLevel_c[i] = (short) dataStream.readByte();
                            trafficLevelFour[i] = (short) (dataStream.readShort() + 100);
                            if (trafficExpand[i] != -1) {
                                // Side object ids are deduplicated the same way as road bonus ids,
                                // with -1 meaning none.
                                for (int j = 0; j < sideObjectIds.length && sideObjectIds[j] != trafficExpand[i]; j++) {
                                    if (sideObjectIds[j] == -2) {
                                        sideObjectIds[j] = trafficExpand[i];
                                        break;
                                    }
                                }
                            }
                        }
                        // Layer tables get 100 slots plus one per junction.
                        levelLayer = new Image[100 + stageInfo[20]][];
                        levelLayer2 = new int[100 + stageInfo[20]][];
                        levelLayer3 = new byte[100 + stageInfo[20]][];

                        layerCount = 0;
                        layerCursor = 0;

                        lampPostColor = new int[4];
                        lampPostColor[0] = 660;
                        lampPostColor[1] = 660;
                        lampPostColor[2] = 655;
                        lampPostColor[3] = 650;

                        lampPostColorB = new int[4];
                        lampPostColorB[0] = 120;
                        lampPostColorB[1] = 120;
                        lampPostColorB[2] = 130;
                        lampPostColorB[3] = 130;

                        lampPostColorC = new int[4];
                        lampPostColorC[0] = 0;
                        lampPostColorC[1] = 0;
                        lampPostColorC[2] = 10;
                        lampPostColorC[3] = 20;
                        closeResource();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            case 4:

                bonusSheet = new SpriteSheet();
                bonusSheet.load("/bn");
                bonusSheet.tiled = true;
                bonusSheet.select(0, 0);
                bonusActor = new Actor(18, -1, bonusSheet, true);
                for (int i = 0; i < sideObjectIds.length; i++) {
                    loadSpriteFrames(bonusActor, -8 + sideObjectIds[i]);
                }
                // Slots fill from the start, so the first free slot ends the list of road bonus
                // ids.
                for (int i = 0; i < roadBonusIds.length && roadBonusIds[i] != -2; i++) {
                    System.out.println("s_roadBounsID[j1]=" + roadBonusIds[i]);
                    loadSpriteFrames(bonusActor, roadBonusIds[i]);
                }
                // Bonus frame 11 is always loaded, and frame 4 only when active is set.
                loadSpriteFrames(bonusActor, 11);
                if (active) {
                    loadSpriteFrames(bonusActor, 4);
                }
                for (int i = 0; i < 32; i++) {
                    particles[i] = new Actor(5, 18, 0, null, true);
                }
                if (bonusSheet != null) {
                    bonusSheet.release();
                    bonusSheet = null;
                    bonusActor = null;
                }
                fillBuffer(6);

                break;
            case 5:

                // Outside race states, racer cars and skins come from the row chosen by
                // options[7]; in races they come from currentLevel's row. Cars with an id of 6 or
                // less use the car id as their skin. Racer entries start at slot 8.
                if (activeState != 1 && activeState != 5) {
                    for (int i = 0; i < racerCount; i++) {
                        int car = racerCars[options[7]][i];

                        buildRacButton(i + 8, racerSkins[options[7]][i], car);
                    }
                } else {

                    for (int i = 0; i < racerCount; i++) {
                        int skin = racerSkins[currentLevel][i];
                        if (racerCars[currentLevel][i] <= 6) {
                            skin = racerCars[currentLevel][i];
                        }

                        buildRacButton(i + 8, skin, racerCars[currentLevel][i]);
                    }
                }
                break;

            case 6:
                try {
                    loadResourceIndex("/rbp");
                    byte[] abyte0 = readChunk(levelRoadIndex[stage]);
                    buildRoadWallsImage = Image.createImage(abyte0, 0, abyte0.length);
                    closeResource();

                    buildRoadWallsImage.getHeight();

                    loadResourceIndex("/rsp");
                    byte[] roadsp = readChunk(straightRoadsIndex[stage]);
                    straightRoadsImage = Image.createImage(roadsp, 0, roadsp.length);
                    straightRoadsImage.getHeight();
                    closeResource();

                } catch (Exception exception) {
                    Object none = null;
                    exception.printStackTrace();
                }
                // These are scratch tables for steps 7 and 8. searchSortTable is dropped again in
                // step 9. Each side has 73 wall images.
                searchSortTable = new int[1408];
                levelSrcImg = new Image[2];
                buildRoadWallsImg = new Image[2][73];

                frameCounter = 0;

                break;
            case 7:

                loadResourceIndex("/rp");
                for (int i = 0; i < 2; i++) {
                    // Each stage has two bush images, read from chunks 2n and 2n+1.
                    byte[] asprite = readChunk(bushesIndex[stage] * 2 + i);
                    levelSrcImg[i] = Image.createImage(asprite, 0, asprite.length);
                    System.gc();
                }

                closeResource();

                break;
            case 8:
                buildGradientImages();
                break;
            case 9:
                buildRoadWallsImgW = new short[73];
                for (int i = 0; i < 73; i++) {
                    if (buildRoadWallsImg[0][i] != null) {
                        // Width per lane is the image width divided by trackW. Missing images
                        // leave the width at 0.
                        buildRoadWallsImgW[i] = (short) (buildRoadWallsImg[0][i].getWidth() / trackW);
                    }
                }

                searchSortTable = null;

                try {
                    loadResourceIndex("/trprv");

                    // Levels above 5 map down by 6, matching the stage fold above. Level 7 uses
                    // preview 1.
                    int previewIndex = currentLevel > 5 ? currentLevel - 5 - 1 : currentLevel;
                    int pos = 0;
                    byte[] abyte0 = readChunk(previewIndex);
                    rdImage = Image.createImage(abyte0, 0, abyte0.length);
                    closeResource();
                } catch (Exception exception) {
                    Object none = null;
                    exception.printStackTrace();
                }
                System.gc();
                break;
            case 10:
                vehicles34 = new SpriteSheet();
                vehicles34.load("/prop");
                vehicles34.select(0, 0);
                propeller = new Actor(-1, 20, 0, vehicles34, true);
                propellerA = new Actor(-1, 20, 9, vehicles34, true);

                for (int i = 0; i < racerCount; i++) {
                    propellerC[i] = new Actor(-1, 20, 0, vehicles34, true);
                }
                propellerD = new Actor(-1, 20, 0, vehicles34, true);
                propellerE = new Actor(-1, 20, 0, vehicles34, true);
                propellerG = new Actor(-1, 20, 0, vehicles34, true);
                propellerB = new Actor(-1, 20, 20, vehicles34, true);

                vehicles39 = new SpriteSheet();
                vehicles39.load("/efa");
                vehicles39.select(0, 0);
                effectA = new Actor(-1, 19, -1, vehicles39, true);
                effectB = new Actor(-1, 19, -1, vehicles39, true);
                effectC = new Actor(-1, 19, -1, vehicles39, true);
                effectD = new Actor(-1, 19, -1, vehicles39, true);

                for (int i = 0; i < racerCount; i++) {
                    vehicleA[i] = new Actor(-1, 19, -1, vehicles39, true);
                    vehicles34a[i] = new Actor(-1, 19, -1, vehicles39, true);
                }
                break;
            case 11:
                vehicles33 = new SpriteSheet();
                vehicles33.load("/cd0");
                vehicles33.select(0, 0);
                uiSheet = new SpriteSheet();
                uiSheet.load("/ui");
                uiSheet.select(0, 0);

                vehicles31a = new Actor(14, 0, uiSheet, true);
                vehicles30 = new Actor(13, 0, vehicles33, false);
                vehicles30.setPosition(120, 160);
                break;
            case 12:
                vehicles30a = new SpriteSheet();
                vehicles30a.load("/xfc");
                vehicles30a.select(0, 0);

                fireCircles = new Actor(-1, 16, -1, vehicles30a, true);
                vehicles30b = new Actor(-1, 16, -1, vehicles30a, true);
                break;
            case 13:
                // Difficulty 6 loads graphics set 3 and also sets the rival set to 3. jumpItemType
                // is only changed here.
                if (currentRunDifficulty == 6) {
                    currentRunDifficulty = 3;
                    jumpItemType = 3;
                }

                building4 = new SpriteSheet();
                building4.load("/grac" + currentRunDifficulty);
                building4.selectSkin(mode);
                rivalSheet = new SpriteSheet();
                rivalSheet.load("/grac" + jumpItemType);
                rivalSheet.select(hurdleConfigInt, 0);

                break;
            case 14:

                vehicles38a = new SpriteSheet();
                vehicles38a.load("/rac" + currentRunDifficulty);
                vehicles38a.frameDurations = new int[5];
                vehicles38a.frameDurations[0] = 0;
                vehicles38a.frameDurations[1] = 0;
                vehicles38a.frameDurations[2] = 0;
                vehicles38a.frameDurations[3] = 0;
                vehicles38a.frameDurations[4] = 0;
                vehicles38a.looping = true;

                vehicles38a.select(mode, 0);

                break;
            case 15:
                // building4 is loaded in step 13 only to be released here, so step 13 must run
                // before this one.
                if (building4 != null) {
                    building4.release();
                    building4.images = null;
                    building4 = null;
                }

                noob = new Actor(1, carTypes[currentRunDifficulty], 0, vehicles38a, true);

                rival = new Actor(1, rivalCarTypes[jumpItemType], 1, rivalSheet, true);

                initActor(currentRunDifficulty, noob);
                // The player starts four segments before the end, at offset 1023, the last unit of
                // a 1024-unit segment. The previous position and lane are set equal to the current
                // ones.
                noob.x = stageInfo[18] - 4;
                noob.segmentOffset = 1023;

                noob.lane = 0;
                activeDobsters = 0;
                noob.y = noob.x;
                noob.prevSegmentOffset = noob.segmentOffset;
                noob.prevLane = noob.lane;
                noob.speed = 0;
                Actor.trackingMode = 1;
                noob.controlled = true;

                break;
            case 16:
                vehicleB = new Actor(2, carTypes[currentRunDifficulty], 0, vehicles38a, true);
                vehicleB.copyFrom(noob);
                // Copies of the player have stats[9] halved. For example, 40 becomes 20.
                vehicleB.stats[9] >>= 1;

                for (int i = 0; i < racerCount; i++) {
                    // Only even-index opponents get a grid row, as i / 2: opponents 0, 2 and 4 get
                    // rows 0, 1 and 2.
                    if (i % 2 == 0) {
                        opponents[i].gridRow = i / 2;
                    }
                    opponents[i].copyFrom(noob);
                    opponents[i].stats[9] >>= 1;
                }

                System.gc();

                frameCounter = 0;
                break;
            case 17:
                initActors();
                break;

            case 18:
                try {
                    loadResourceIndex("/hd");
                    byte[] datas;
                    imageBg = Image.createImage(datas = readChunk(selectedStage), 0, datas.length);
                    closeResource();
                } catch (Exception exception) {
                    System.out.println("123123");
                }
                break;
            case 19:
                vehicleEvent2 = new SpriteSheet();
                vehicleEvent2.load("/hdp");
                vehicleEvent2.select(0, 0);
                circle2 = new Actor(-1, 24, -1, vehicleEvent2, true);

                hdSheetB = new SpriteSheet();
                hdSheetB.load("/hdp2");
                hdSheetB.select(0, 0);

                racProgressCurrent = new Actor(-1, 25, -1, hdSheetB, true);
                break;
            case 20:
                int bus = selectedStage;
                // Stage 6 shares stage 3's image set. The actor type is the set number plus 27.
                if (selectedStage == 6) {
                    bus = 3;
                }
                tireImages = new SpriteSheet();

                tireImages.load("/SL" + bus);

                tireImages.select(mode, 0);

                racProgressFull = new Actor(-1, bus + 27, 0, tireImages, true);
                break;

            case 21:
                vehicles36a = new SpriteSheet();
                vehicles36a.load("/pin");
                vehicles36a.select(0, 100);

                speedPointers = new Actor(-1, 21, -1, vehicles36a, true);
                protractorsTwo = new Actor(-1, 21, 2, vehicles36a, true);
                protractorsOne = new Actor(-1, 21, 1, vehicles36a, true);
                for (int i = 0; i < racerCount; i++) {
                    // Each racer's pointer uses frame i + 6.
                    speedPointerArr[i] = new Actor(-1, 21, i + 6, vehicles36a, true);
                }

                protractorsThree = new Actor(-1, 21, 11, vehicles36a, true);

                protractorArr = new Actor[3];

                for (int i = 0; i < 3; i++) {
                    protractorArr[i] = new Actor(-1, 21, 13, vehicles36a, true);
                }
                break;

            case 25:
                System.gc();
                break;
            case 26:
                cameraPhase = 0;
                cameraX = 0;
                cameraSegment = noob.x;
                cameraOffset = noob.segmentOffset - 600;
                cameraZ = noob.z;
                cameraY = 0;
                oscTimer = 0;
                oscPhase = 0;
                // Camera starts 600 units behind the player, wrapping to the previous segment.
                if (cameraOffset < 0) {
                    cameraOffset += 1024;
                    if (--cameraSegment < 0)
                        cameraSegment += stageInfo[18];
                }
                countB = 0;
                checkpointDistance = 0;
                propElevation = 160;
                effectIntensity = -1;
                // boostTimer has already been decremented once in step 2, so a timer of 1 has run
                // out by this point and the normal top speed is used.
                topSpeed = boostTimer > 0 ? boostedTopSpeed : normalTopSpeed;
                wrecked = 0;
                recordHurdleAge = 0;
                starting = false;
                cameraZ = noob.z;
                effectEvent = 0;
                Actor.resetFrame();
                initRandomTable();
                gameAge = 0L;
                // State 5 starts in level state 3, and all other states in 5.
                levelState = activeState == 5 ? 3 : 5;
                for (int i = 0; i < eventCounters.length; i++) {
                    eventCounters[i] = 0;
                }
                drawBorder = false;
                backCharge = 0;
                pendingEvent = -1;
                vHalt = 0;
                track = 0;
                break;
            case 27:
                countB = 0;
                checkpointDistance = 0;

                Actor.resetPositions();

                offsetX = 0;
                offsetY = 0;
                travelled = 0;
                // Current and target top speed start equal, so the race begins with no speed
                // change pending.
                targetTopSpeed = currentTopSpeed = topSpeed;
                stepTimer = 0;
                break;
            case 28:

                loadSound(levelMusic[stage]);
                playMidi(levelMusic[stage], -1);
                loadSound(5);
                loadSound(6);

                return true;
            default:
                break;
        }

        loadStep++;
        return false;
    }

}
