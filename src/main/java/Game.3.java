import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The whole game runs as a state machine held in static fields. Each paint call draws one frame
 * for the current screenState and moves to the next state through setState. Coordinates assume a
 * 240 x 320 screen with its centre at 120, 160.
 */
public final class Game extends Canvas implements Runnable {
    private static int helpPage;
    private static int resumeDelay;
    static int gameMode;
    static final int[] palette;
    static final int[] angleTable;
    private static int level;
    private static int gradeIndex;
    private static int[][] stageProgress;
    private static Actor menuBackground;
    static Actor currentFrame;
    static int frame;
    static Actor overlaySprite;
    private static Actor introSprite;
    static Actor[] sceneSprites;
    static Actor hudSprite;
    static Actor menuSprite;
    static Actor[] stageSprites;
    private static Actor arrowSprite;
    static Actor bulletSprite;
    static Actor backdropSprite;
    static Actor transitionSprite;
    static Actor[] effectSprites;
    private static Actor optionSprite;
    private static Actor logoSprite;
    static Actor background;
    private static Actor[] buttons;
    static boolean[] stageFlags;
    static int[] stageValues;
    static boolean paused;
    private static int[] itemCostCodes;
    static int[][] itemLevels;
    private static int[][] itemCosts;
    private static int[] priceTable;
    static final int[] bonusTable;
    static final int[][] levelLayout;
    static final int[][] levelData2;
    static int[][] cellState;
    static final int[][] difficultyTable;
    static int resultTime;
    static int resultCombo;
    static int resultHits;
    static int resultKills;
    static int resultBonus;
    private static Actor panelSprite;
    private static Actor cursorSprite;
    static Actor[] allFrames;
    static int messageCount;
    static int screenWidth;
    static int fadeLevel;
    private static int[] stateColors;
    static int viewX;
    static int viewY;
    static int viewDepth;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static boolean suspended;
    private static long nowMillis;
    private static boolean loadedFlag;
    private static long[] frameTimes;
    static int frameCount;
    private static int elapsedMillis;
    private static long lastFrameTime;
    private static long totalTime;
    private static boolean dirty;
    static Actor playerSprite;
    private static int resumeTrack;
    private static int resumeLoops;
    static int screenState;
    private static int returnState;
    private static int savedState;
    private static byte bootStep;
    private static boolean stateChanged;
    private static boolean resumed;
    private static boolean lastInputFlag;
    private static boolean inputFlag;
    static int frameDelta;
    private static Image backImage;
    private static int[] menuCursors;
    private static boolean confirmEnabled;
    private static boolean[] menuChanged;
    private static int stageResult;
    private static int soundSetting;
    private static int money;
    static int resultScore;
    private static boolean redrawTop;
    private static boolean redrawBottom;
    static int fadeTimer;
    static int loadProgress;
    private static int loadStep;
    private static int checkpointZ;
    static int livesLost;
    private static int pauseLock;
    private static Image titleImage;
    private static boolean bootHold;
    static byte[] menuIndex;
    private static boolean resourcesLoaded;
    private static int pausedState;
    private static int pauseTimer;
    static long pauseStart;
    private static boolean confirmYes;
    static int selectedItem;
    private static int lockedItem;
    private static int creditsScroll;
    private static int hintCount;
    private static int inputLock;
    private static long bestTime;
    private static int delayTimer;
    static boolean challengeMode;
    static int retryCount;
    private static byte hintFlags;
    private static byte clearedStages;
    private static short unlockMask;
    static int currentStage;
    private static int[] stageMusic;
    private static int[] stageLoops;
    private static byte[][] soundData;

    /**
     * paint does nothing until loadedFlag is set or while suspended. Otherwise it advances the
     * clocks, runs one frame of the current state and then updates the keys. Key handling is
     * skipped whenever the method returns early.
     */
    public final void paint(Graphics graphics) {
        Graphics canvasGraphics = graphics;
        if (loadedFlag && !suspended) {
            elapsedMillis = (int) ((nowMillis = System.currentTimeMillis()) - lastFrameTime);
            lastFrameTime = nowMillis;
            totalTime += (long) elapsedMillis;
            frameCount++;
            screenGraphics = canvasGraphics;
            // frame step in 12-bit fixed point; a constant step right after a resume
            if (resumed) {
                frameDelta = 273;
            } else {
                // frameDelta is seconds in 12-bit fixed point, so 4096 is one second; for example
                // 50 ms gives 50 * 4096 / 1000 = 204, and the 273 used after a resume is about 67
                // ms. elapsedMillis above 524287 would overflow the shift.
                frameDelta = (elapsedMillis << 12) / 1000;
            }
            // gameplay states open the pause menu
            if (screenState >= 35 && screenState < 40 && pauseLock != 1 && inputLock != 1 && (resumed || isKeyPressed(13))) {
                resetTiming();
                savedState = screenState;
                stopMusic();
                setState(28);
                clearKeys();
            }
            // frameTimes and stateColors are indexed by the state number, so both need an entry
            // for every state that is used, up to 55.
            frameTimes[screenState] += (long) elapsedMillis;
            stateColors[screenState] = 16777215;
            screenGraphics.setColor(stateColors[screenState]);
            System.out.println(new StringBuffer().append("s_gameState ").append(screenState).toString());
            switch (screenState) {
                case 0:
                    // Boot takes one step per frame: clear the screen, then sync the record. After
                    // that it waits for bootHold to clear before leaving.
                    if (bootStep == 0) {
                        fillScreen(0, 0, 0, 240, 320);
                        bootStep++;
                        break;
                    }
                    if (bootStep == 1) {
                        syncRecord(true);
                        bootStep++;
                        break;
                    }
                    if (!bootHold) {
                        setState(-1);
                    }
                    break;
                case 1:
                    // Resources load on one frame and the state switches on the next, so the load
                    // and the seven sound slots happen only once.
                    if (!resourcesLoaded) {
                        loadResources();
                        soundData = new byte[7][];
                        resourcesLoaded = true;
                        break;
                    }
                    setState(2);
                    break;
                case 2:
                    if (stateChanged) {
                        backImage = null;
                        stateChanged = false;
                        menuCursors[0] = 1;
                    }
                    fillScreen(16777215, 0, 0, 240, 320);
                    drawAnimation(logoSprite, 120, 160, false);
                    updateSplash();
                    break;
                case 5:
                    drawMenuBackground();
                    panelSprite.drawFrame(screenGraphics, 102, 135, 75);
                    panelSprite.drawFrame(screenGraphics, 102, 135, gameMode == 5 ? 73 : 74);
                    drawPanel(120, 106, 0);
                    drawPanel(120, 160, 0);
                    panelSprite.drawFrame(screenGraphics, 110, 108, 76);
                    panelSprite.drawFrame(screenGraphics, 110, 108, 77);
                    // Entry 1 of this two-entry menu stays locked until stageProgress for the mode
                    // reaches 6. Picking it while locked only logs and keeps the menu open.
                    if (menuIndex[23] == 0) {
                        panelSprite.drawFrame(screenGraphics, 110, 108, 79);
                    } else {
                        panelSprite.drawFrame(screenGraphics, 110, 108, 78);
                    }
                    drawCursor(37, menuIndex[23] == 0 ? 105 : 160);
                    if (stageProgress[gameMode][0] < 6) {
                        panelSprite.drawFrame(screenGraphics, 110, 108, 80);
                    }
                    drawSoftKeys(4, 3);
                    // updateMenuSelection returns -1 on a confirm, and keys 13 and 5 also count as
                    // a confirm. Any other result just keeps the menu open, or goes back on key
                    // 14.
                    if (updateMenuSelection(23, 2, 2, 1, 5) >= 0 && !isKeyPressed(13) && !isKeyPressed(5)) {
                        if (isKeyPressed(14)) {
                            setState(12);
                        }
                        break;
                    }
                    if (menuIndex[23] == 1 && stageProgress[gameMode][0] < 6) {
                        System.out.println("\u6ca1\u5f00\u542f!");
                        break;
                    }
                    setState(34);
                    break;
                case 6:
                    updateModeIntro();
                    break;
                case 8:
                    if (stateChanged) {
                        releaseResources();
                        System.gc();
                        loadProgress = 0;
                        stateChanged = false;
                    }
                    fillScreen(0, 0, 0, 240, 320);
                    drawLoadingBar(28);
                    if (isLoadFinished()) {
                        int track = 0;
                        playMusic(0, -1);
                        clearKeys();
                        savedState = 12;
                        setState(12);
                    }
                    break;
                case 9:
                    resumeDelay = 40;
                    releaseResources();
                    setState(savedState);
                    break;
                case 10:
                    {
                        if (stateChanged) {
                            stateChanged = false;
                            menuCursors[0] = soundSetting;
                        }
                        drawOptionBackground();
                        optionSprite.drawFrame(screenGraphics, 120, 90, 17);
                        if (menuCursors[0] == 0) {
                            optionSprite.drawFrame(screenGraphics, 120, 90, 18);
                        }
                        drawCursor(87, menuCursors[0] == 0 ? 159 : 190);
                        drawSoftKeys(-1, 3);
                        menuChanged[0] = false;
                        int cursorSlot = 1;
                        int itemCount = 2;
                        int upKey = 1;
                        int downKey = 2;
                        int confirmKey = 0;
                        int choice;
                        // A negative keyStates entry counts as a press here. A confirm yields
                        // choice 2 only when confirmEnabled is set, and the two entries wrap in
                        // both directions.
                        if (confirmEnabled && (keyStates[5] < 0 || keyStates[13] < 0)) {
                            choice = 2;
                        } else if (keyStates[1] < 0) {
                            if (menuCursors[0] == 0) {
                                menuCursors[0] = 1;
                            } else {
                                menuCursors[0] = menuCursors[0] - 1;
                            }
                            menuChanged[0] = true;
                            choice = menuCursors[0];
                        } else if (keyStates[2] < 0) {
                            if (menuCursors[0] == 1) {
                                menuCursors[0] = 0;
                            } else {
                                menuCursors[0] = menuCursors[0] + 1;
                            }
                            menuChanged[0] = true;
                            choice = menuCursors[0];
                        } else {
                            choice = -1;
                        }
                        if (choice == 2) {
                            // The cursor becomes the sound setting: 0 keeps music playing, and 1
                            // is the value that stops it in states 14 and 28.
                            soundSetting = menuCursors[0];
                            setState(11);
                            loadSound(0);
                            playMusic(0, -1);
                        }
                        break;
                    }
                case 11:
                    screenGraphics.setClip(0, 0, 240, 320);
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.drawImage(titleImage, 120, 160, 3);
                    setClipRect(0, 0, 240, 320);
                    // The prompt blinks on a 512 ms cycle and shows for the first 256 ms of each
                    // one.
                    if ((totalTime & 0x1ffL) <= 255L) {
                        drawText(16777215, 255, "\u6309\u4efb\u610f\u952e\u8fdb\u5165\u6e38\u620f", 120, 280, 17);
                    }
                    if (anyKeyPressed()) {
                        // soundData[0] is released here. State 47 reloads it if it is still null
                        // before playing music again.
                        setStateWithSub(8, 12);
                        stopMusic();
                        soundData[0] = null;
                    }
                    break;
                case 12:
                    drawMainMenu();
                    if (updateMenuSelection(10, 6, 2, 1, 5) >= 0 && !isKeyPressed(13) && !isKeyPressed(5)) {
                        break;
                    }
                    switch (menuIndex[10]) {
                        case 0:
                            // In challenge mode entries 0 and 1 skip initGameMode and the mode
                            // menu. Both start mode 1 with a fixed item and grade and go straight
                            // to loading.
                            if (challengeMode) {
                                gameMode = 1;
                                selectedItem = 1;
                                gradeIndex = 1;
                                cellState[currentStage][1] = 0;
                                cellState[currentStage][3] = 2;
                                menuIndex[17] = 1;
                                setStateWithSub(9, 26);
                                break;
                            }
                            gameMode = 1;
                            initGameMode();
                            setState(5);
                            break;
                        case 1:
                            if (challengeMode) {
                                gameMode = 1;
                                selectedItem = 1;
                                gradeIndex = 1;
                                cellState[currentStage][1] = 0;
                                cellState[currentStage][3] = 2;
                                menuIndex[17] = 1;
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
                        if (stateChanged && menuCursors[1] >= 2) {
                            menuCursors[1] = 0;
                        }
                        drawOptionBackground();
                        drawPanel(120, 160, 1);
                        // The frame number counts down from 12 as menuIndex[9] goes 0 to 1. An
                        // index change marks the state as changed so it redraws.
                        optionSprite.drawFrame(screenGraphics, 120, 160, 12 - menuIndex[9]);
                        drawSoftKeys(4, 3);
                        byte previous = menuIndex[9];
                        int selection = updateMenuSelection(9, 2, 4, 3, 5);
                        if (previous != menuIndex[9]) {
                            stateChanged = true;
                        }
                        if (selection >= 0 && !isKeyPressed(13) && !isKeyPressed(5)) {
                            if (isKeyPressed(14)) {
                                setState(12);
                            }
                            break;
                        }
                        if (menuIndex[9] == 1) {
                            setState(-1);
                            break;
                        }
                        setState(12);
                        break;
                    }
                case 14:
                    {
                        drawOptionBackground();
                        drawPanel(120, 160, 1);
                        drawSoftKeys(4, 3);
                        optionSprite.drawFrame(screenGraphics, 120, 160, 13 + menuIndex[11]);
                        byte previous = menuIndex[11];
                        int selection = updateMenuSelection(11, 2, 3, 4, 5);
                        if (previous != menuIndex[11]) {
                            stateChanged = true;
                        }
                        if (selection < 0 || isKeyPressed(13)) {
                            switch (menuIndex[11]) {
                                case 0:
                                    {
                                        soundSetting = 0;
                                        int track = 0;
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
                        if (isKeyPressed(14)) {
                            menuIndex[11] = (byte) (soundSetting == 0 ? 0 : 1);
                            setState(12);
                        }
                        break;
                    }
                case 15:
                    {
                        drawHelp();
                        if (isKeyPressed(14)) {
                            // Help returns to the pause menu when returnState is 28, and to the
                            // main menu otherwise.
                            if (returnState == 28) {
                                setState(28);
                            } else {
                                setState(12);
                            }
                        }
                        if (!isKeyPressed(13) && !isKeyPressed(5) && !isKeyPressed(5)) {
                            break;
                        }
                        int nextPage = helpPage + 1;
                        helpPage = 0;
                        break;
                    }
                case 16:
                    drawAbout();
                    if (isKeyPressed(14)) {
                        setState(12);
                    }
                    break;
                case 25:
                    // With soundSetting 0 the timer is set to frameDelta, so the subtraction below
                    // reaches 0 on this same frame. Otherwise the first frame that follows input
                    // waits 2048, half a second.
                    if (soundSetting > 0) {
                        if (stateChanged && lastInputFlag) {
                            stateChanged = false;
                            delayTimer = 2048;
                        }
                    } else {
                        delayTimer = frameDelta;
                    }
                    if ((delayTimer -= frameDelta) <= 0) {
                        loadStep = 0;
                        setStateWithSub(9, 26);
                    }
                    break;
                case 26:
                    // resources are loaded over several frames
                    if (stateChanged) {
                        if (resumed) {
                            loadStep = 0;
                        }
                        if (loadStep == 0) {
                            loadGameResources();
                            System.gc();
                            loadStep++;
                        }
                        if (loadStep == 1) {
                            loadStep++;
                            break;
                        }
                        if (loadStep == 2) {
                            loadStep++;
                            break;
                        }
                        if (loadStep == 3) {
                            loadStep++;
                            break;
                        }
                        if (loadStep == 4) {
                            loadStep++;
                            break;
                        }
                        loadStep = 0;
                        stateChanged = false;
                        loadProgress = 0;
                    }
                    // The bar is not drawn on frames that break out above. Play starts in state 38
                    // only once isGameLoaded reports true.
                    drawLoadingBar(28);
                    if (isGameLoaded()) {
                        loadProgress = 0;
                        setState(38);
                    }
                    break;
                case 27:
                    {
                        updateCredits();
                        break;
                    }
                case 28:
                    if (stateChanged) {
                        drawScene();
                        drawHud();
                        menuCursors[0] = 0;
                        menuChanged[0] = true;
                        stateChanged = false;
                        helpPage = 0;
                    }
                    setClipRect(0, 0, 240, 320);
                    menuBackground.drawFrame(screenGraphics, 120, 160, 0);
                    menuSprite.drawFrame(screenGraphics, 120, 160, 44);
                    if (soundSetting == 0 && menuIndex[12] == 3) {
                        menuSprite.drawFrame(screenGraphics, 120, 160, 52);
                    } else if (soundSetting == 1 && menuIndex[12] == 3) {
                        menuSprite.drawFrame(screenGraphics, 120, 160, 49);
                    }
                    setClipRect(0, 0, 240, 320);
                    drawCursor(50, 99 + menuIndex[12] * 19);
                    drawSoftKeys(-1, 3);
                    if (updateMenuSelection(12, 6, 2, 1, 5) >= 0 && !isKeyPressed(13)) {
                        break;
                    }
                    switch (menuIndex[12]) {
                        case 0:
                            {
                                setState(savedState);
                                clearKeys();
                                int musicIndex;
                                if (gameMode != 1 && gameMode != 5) {
                                    musicIndex = 0;
                                } else {
                                    // Stages 6 and above reuse the tracks of stages 0 to 5, for
                                    // example stage 8 plays stageMusic[2]. Challenge mode always
                                    // uses entry 6.
                                    musicIndex = currentStage > 5 ? currentStage - 6 : currentStage;
                                }
                                resetTiming();
                                if (challengeMode) {
                                    playMusic(stageMusic[6], -1);
                                    break;
                                }
                                playMusic(stageMusic[musicIndex], -1);
                                break;
                            }
                        // Entries 1, 4 and 5 go through the confirm screen 29, which reads
                        // menuIndex[12] to know what to do.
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
                        drawScene();
                        drawHud();
                        menuCursors[1] = 0;
                        menuChanged[1] = true;
                        stateChanged = false;
                    }
                    drawPanel(120, 130, 1);
                    setClipRect(0, 0, 240, 320);
                    drawMessage(screenGraphics, 4, 120, 120, 12, 3);
                    drawMessage(screenGraphics, 3, 120, 135, 12, 3);
                    drawCursor(70, 120 + menuIndex[13] * 15);
                    drawSoftKeys(-1, 3);
                    menuChanged[1] = false;
                    if (updateMenuSelection(13, 2, 2, 1, 5) >= 0 && !isKeyPressed(13)) {
                        break;
                    }
                    switch (menuIndex[13]) {
                        case 0:
                            stopMusic();
                            setState(28);
                            break;
                        case 1:
                            // A confirm acts on the pause entry that led here. Entry 1 restarts
                            // through loader 26 with retryCount reset, 4 opens the credits, and 5
                            // goes back to the main menu through the loading screen.
                            switch (menuIndex[12]) {
                                case 1:
                                    setState(26);
                                    retryCount = 0;
                                    break;
                                case 4:
                                    setState(27);
                                    creditsScroll = 0;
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
                    drawLoadingBar(28);
                    // loadProgress counts frames. Frame 1 collects garbage and frame 28 moves on
                    // to equip state 44, with the level stored in menuIndex[2].
                    switch (loadProgress) {
                        case 1:
                            System.gc();
                            break;
                        case 28:
                            menuIndex[2] = (byte) level;
                            setState(44);
                            break;
                        default:
                            break;
                    }
                    loadProgress++;
                    break;
                case 34:
                case 54:
                    {
                        drawStageSelect();
                        byte previous = menuIndex[7];
                        // six stages in two rows of three
                        if (isKeyPressed(4)) {
                            menuIndex[7] += menuIndex[7] + 3 <= 5 ? 3 : -3;
                        } else if (isKeyPressed(3)) {
                            menuIndex[7] += menuIndex[7] - 3 >= 0 ? -3 : 3;
                        } else if (isKeyPressed(2)) {
                            menuIndex[7] += menuIndex[7] + 1 <= 5 ? 1 : -5;
                        } else if (isKeyPressed(1)) {
                            menuIndex[7] += menuIndex[7] - 1 >= 0 ? -1 : 5;
                        }
                        if (menuIndex[7] != previous) {
                            stateChanged = true;
                        }
                        if (!isKeyPressed(13) && !isKeyPressed(5)) {
                            // State 54 is the same screen opened from the prepare menu, so going
                            // back returns to 41 rather than the main menu.
                            if (isKeyPressed(14)) {
                                loadProgress = 0;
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
                        if (menuIndex[7] <= stageProgress[gameMode][menuIndex[23]]) {
                            if (screenState == 54) {
                                setState(55);
                            } else {
                                setState(44);
                            }
                            currentStage = menuIndex[7];
                            // -1 in cellState and selectedItem marks that nothing has been chosen
                            // yet for this stage.
                            cellState[currentStage][1] = -1;
                            cellState[currentStage][3] = -1;
                            selectedItem = -1;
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
                        Graphics savedGraphics = screenGraphics;
                        screenGraphics.setColor(16777215);
                        screenGraphics.setClip(0, 50, 240, 270);
                        fillScreen(0, 50, 240, 270);
                        (screenGraphics = ((Image) null).getGraphics())
                                .translate(-(120 - ((Image) null).getWidth() / 2), -(320 - ((Image) null).getHeight()));
                        drawScene();
                        screenGraphics.translate(120 - ((Image) null).getWidth() / 2, 320 - ((Image) null).getHeight());
                        screenGraphics = savedGraphics;
                        redrawBottom = false;
                        redrawTop = false;
                        setState(35);
                        break;
                    }
                case 38:
                    updateReady();
                    break;
                case 39:
                    screenGraphics.setColor(0);
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // The screen stays black until fadeTimer, counted in frameDelta units, drops
                    // below 0. Then the player and all actors are reset and play returns to
                    // savedState.
                    if ((fadeTimer -= frameDelta) < 0) {
                        playerSprite.setPosition(playerSprite.spawnX, playerSprite.x, playerSprite.spawnY, 0);
                        // checkpointZ is read after setPosition so it holds the reset z.
                        checkpointZ = playerSprite.z;
                        playerSprite.stunned = false;
                        playerSprite.airborne = false;
                        playerSprite.stunTime = 0;
                        Actor.scrollX = 0;
                        Actor.focusIndex = -1;
                        Actor.resetAll();
                        setState(savedState);
                    }
                    break;
                case 41:
                    {
                        drawPrepareMenu();
                        if (stateChanged) {
                            stateChanged = false;
                            playMusic(0, -1);
                        }
                        if (gameMode == 5 && hintCount == 0 && menuIndex[23] == 0 && stageProgress[5][0] == 6) {
                            returnState = 41;
                            setState(53);
                        } else if (gameMode == 1 && hintCount == 0 && menuIndex[23] == 0 && stageProgress[1][0] == 6) {
                            returnState = 41;
                            setState(53);
                        }
                        // Bit 1 of hintFlags is set after a successful result on stage 1 while
                        // that stage's bit in clearedStages is still clear.
                        if (stageResult == 1 && currentStage < 6 && (clearedStages & 1 << currentStage) == 0 && currentStage == 1) {
                            hintFlags |= 2;
                        }
                        int selection = updateMenuSelection(14, 3, 2, 1, 5);
                        if (isKeyPressed(1) || isKeyPressed(2)) {
                            cursorSprite.setAnimation(3);
                            arrowSprite.setAnimation(0);
                        }
                        if (selection != -1 && !isKeyPressed(13) && !isKeyPressed(5)) {
                            break;
                        }
                        switch (menuIndex[14]) {
                            case 0:
                                selectedItem = -1;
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
                    updateItemSelect();
                    drawItemSelect();
                    break;
                case 44:
                case 55:
                    updateEquip();
                    drawEquip();
                    break;
                case 45:
                    screenGraphics.setColor(187, 102, 170);
                    screenGraphics.setClip(31, 81, 177, 150);
                    screenGraphics.fillRect(31, 81, 177, 150);
                    drawAnimation(null, 87, menuIndex[18] == 0 ? 159 : 190, false);
                    if (updateMenuSelection(18, 2, 2, 1, 5) == -1) {
                        confirmYes = menuIndex[18] == 0;
                        setState(returnState);
                        break;
                    }
                    if (isKeyPressed(14)) {
                        setState(returnState);
                    }
                    break;
                case 47:
                    drawMenuBackground();
                    // Animation 0 is for a success (stageResult 1) and 1 for anything else. It is
                    // set only when it differs, so a playing animation is not restarted each
                    // frame.
                    if (stageResult != 1 && menuBackground.animation != 1) {
                        menuBackground.setAnimation(1);
                    } else if (stageResult == 1 && menuBackground.animation != 0) {
                        menuBackground.setAnimation(0);
                    }
                    drawAnimation(menuBackground, 120, 160, false);
                    if (menuBackground.finished) {
                        if (gameMode == 5) {
                            menuBackground.drawFrame(screenGraphics, 110, 154, 58);
                        } else {
                            menuBackground.drawFrame(screenGraphics, 115, 154, 2);
                        }
                        drawNumber(panelSprite, 175, 112, 7, resultScore, 36);
                        int livesLeft;
                        // Lives shown are 6 minus livesLost, capped at 6. For example livesLost 2
                        // shows 4.
                        if ((livesLeft = 6 - livesLost) > 6) {
                            livesLeft = 6;
                        }
                        if (gameMode == 5) {
                            drawNumber(panelSprite, 175, 146, 7, livesLeft, 36);
                        } else {
                            drawNumber(panelSprite, 175, 146, 7, resultKills, 36);
                        }
                        if (gameMode == 5) {
                            drawTime((int) bestTime, panelSprite, 92, 106, 210, 183, 10);
                        } else {
                            drawNumber(panelSprite, 175, 178, 7, resultBonus, 36);
                        }
                        drawAnimation(buttons[selectedItem], 60, 190, false);
                    }
                    drawSoftKeys(-1, 3);
                    if (!isKeyPressed(13) && !isKeyPressed(5)) {
                        break;
                    }
                    savedState = screenState;
                    if (gameMode != 1 && gameMode != 5) {
                        setStateWithSub(8, 12);
                    } else if (currentStage < 9) {
                        syncRecord(false);
                        setState(41);
                        if (soundData[0] == null) {
                            loadSound(0);
                        }
                        playMusic(0, -1);
                    } else {
                        setStateWithSub(8, 12);
                    }
                    clearKeys();
                    break;
                case 48:
                    drawScene();
                    drawHud();
                    dimScreen();
                    menuCursors[0] = 0;
                    menuChanged[0] = true;
                    setCamera(1638, 1, 2, 4);
                    screenGraphics.setClip(0, 0, 240, 320);
                    drawAnimation(introSprite, 120, 160, true);
                    if (introSprite.finished) {
                        // The intro sprite is reset to animation 9 for its next use. stateChanged
                        // is set after setState(35) so it holds when state 35 runs.
                        introSprite.setAnimation(9);
                        setState(35);
                        stateChanged = true;
                    }
                    break;
                case 49:
                    drawPauseScreen();
                    if (!isKeyPressed(6) && !isKeyPressed(13) && !isKeyPressed(5)) {
                        break;
                    }
                    resetTiming();
                    setState(35);
                    pauseTimer = 0;
                    // A nonzero pauseStart holds when the pause began and is turned into the time
                    // spent paused.
                    if (pauseStart != 0L) {
                        pauseStart = System.currentTimeMillis() - pauseStart;
                    }
                    break;
                case 51:
                    drawScene();
                    drawHud();
                    dimScreen();
                    menuCursors[0] = 0;
                    menuChanged[0] = true;
                    drawAnimation(transitionSprite, 120, 160, true);
                    if (transitionSprite.finished) {
                        setState(35);
                    }
                    break;
                case 52:
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    drawText(16777215, 255, "\u6309\u4efb\u610f\u952e\u8fd4\u56de\u6e38\u620f", 120, 106, 17);
                    if (anyKeyPressed()) {
                        setState(pausedState);
                        // The interrupted track and loop count are restarted only when the pause
                        // menu was not the return target.
                        if (returnState != 28) {
                            playMusic(resumeTrack, resumeLoops);
                        }
                    }
                    break;
                case 53:
                    // The dimmed panel is drawn once on entry. Only the message on top of it is
                    // redrawn every frame.
                    if (stateChanged) {
                        dimScreen();
                        drawPanel(120, 160, 1);
                        stateChanged = false;
                    }
                    screenGraphics.setClip(0, 0, 240, 320);
                    switch (returnState) {
                        case 12:
                            drawMessage(screenGraphics, 59, 120, 160, 99, 3);
                            break;
                        case 34:
                        case 54:
                            drawMessage(screenGraphics, 57, 120, 160, 99, 3);
                            drawSoftKeys(-1, 3);
                            break;
                        case 41:
                            if (menuIndex[14] == 2) {
                                drawMessage(screenGraphics, 12, 120, 160, 99, 3);
                                drawSoftKeys(4, 3);
                                break;
                            }
                            if (gameMode == 5) {
                                drawMessage(screenGraphics, 67, 120, 160, 99, 3);
                            } else {
                                drawMessage(screenGraphics, 66, 120, 160, 99, 3);
                            }
                            drawSoftKeys(-1, 3);
                            break;
                        case 42:
                            // Checks run in order, and only the first that applies shows: locked
                            // item, unowned slot, both levels at 10 (or level 3 at 10 in mode 5),
                            // not enough money, then a cost still pending.
                            if (lockedItem != 0) {
                                drawMessage(screenGraphics, 54, 120, 160, 99, 3);
                                buttons[lockedItem].drawFrame(screenGraphics, 60, 130, 0);
                                drawSoftKeys(-1, 3);
                            } else if ((unlockMask & 1 << menuIndex[17]) == 0) {
                                drawMessage(screenGraphics, 56, 120, 160, 99, 3);
                            } else if (gameMode != 5 && itemLevels[selectedItem][0] == 10 && itemLevels[selectedItem][1] == 10 || gameMode == 5 && itemLevels[selectedItem][3] == 10) {
                                drawMessage(screenGraphics, 58, 120, 160, 99, 3);
                            } else if (gameMode == 5 && money < priceTable[itemCostCodes[selectedItem] / 10] || gameMode != 5 && money < priceTable[itemCostCodes[selectedItem] % 10]) {
                                drawMessage(screenGraphics, 52, 120, 160, 99, 3);
                            } else if (itemCosts[menuIndex[17]][0] != 0) {
                                drawMessage(screenGraphics, 68, 120, 160, 99, 3);
                            }
                            drawSoftKeys(-1, 3);
                            break;
                        case 44:
                        case 55:
                            if (lockedItem != 0) {
                                drawMessage(screenGraphics, 54, 120, 160, 99, 3);
                                buttons[lockedItem].drawFrame(screenGraphics, 60, 130, 0);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            if ((unlockMask & 1 << menuIndex[17]) == 0) {
                                drawMessage(screenGraphics, 56, 120, 160, 99, 3);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            if (money < itemCosts[menuIndex[17]][0]) {
                                drawMessage(screenGraphics, 52, 120, 160, 99, 3);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            if (itemCosts[menuIndex[17]][0] != 0) {
                                drawPanel(120, 160, 1);
                                screenGraphics.setClip(0, 0, 240, 320);
                                drawMessage(screenGraphics, 55, 120, 150, 99, 3);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            if (cellState[currentStage][1] == -1) {
                                drawMessage(screenGraphics, 49, 120, 160, 99, 3);
                                drawSoftKeys(-1, 3);
                                break;
                            }
                            // Outside mode 1, and in mode 1 when the slot is neither the selected
                            // nor the stored item, a two-line message with a confirm key is shown.
                            if (selectedItem != menuIndex[17] && cellState[currentStage][1] != menuIndex[17] || gameMode != 1) {
                                drawMessage(screenGraphics, 50, 120, 150, 99, 3);
                                drawMessage(screenGraphics, 51, 120, 170, 99, 3);
                                drawSoftKeys(4, 3);
                                break;
                            }
                            drawMessage(screenGraphics, 49, 120, 160, 99, 3);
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
            // resumed and inputFlag are cleared only after the whole frame has run. That way the
            // fixed step, the forced pause and the loader restart in state 26 each act on exactly
            // one frame. lastInputFlag carries the previous frame's value into state 25.
            resumed = false;
            lastInputFlag = inputFlag;
            inputFlag = false;
        }
    }
}
