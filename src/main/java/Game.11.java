import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{
    static int gameMode;
    static final int[] baseValues;
    static final int[] baseOffsets;
    private static int chosenHero;
    private static int[][] bestDepths;
    private static Actor resultActor;
    private static Actor cursorActor;
    static Actor headerActor;
    static int enemyCount;
    static Actor propActor;
    static Actor[] sceneActors;
    static Actor sceneActor;
    private static Actor reActor;
    private static SpriteSheet reSheet;
    private static SpriteSheet propSheet;
    static Actor overlayActor;
    static Actor[] hudActors;
    static Actor[] effectActors;
    private static Actor backdropActor;
    static Actor markerActor;
    private static SpriteSheet[] heroSheets;
    private static Actor[] heroActors;
    static boolean[] bgFlags;
    static int[] bgPos;
    private static int[] upgradeLevels;
    static int[][] heroStats;
    private static int[][] baseStats;
    private static int[][] heroPrices;
    private static int[] upgradeCosts;
    static final int[] defaultStats;
    static final int[][] positionsX;
    static final int[][] positionsY;
    static int[][] stageSlots;
    static final int[][] stageTable;
    static int stateTimer;
    static int stateParam;
    static int stateFlags;
    private static int targetEnemy;
    static int selectionPhase;
    static int frameCount;
    private static Image[] transitionImages;
    private static SpriteSheet selpSheet;
    private static Actor frameActor;
    private static Actor linesActor;
    private static Actor confirmActor;
    private static boolean forceAdvance;
    static Actor[] obstacles;
    static int cameraOffset;
    static Graphics _g;
    static byte[] recordBuffer;
    static Actor _player;
    static int screenState;
    private static int previousState;
    private static int returnState;
    private static boolean _stateChanged;
    static int frameTime;
    private static Image backgroundImage;
    private static int raceResult;
    static boolean raceOver;
    static int[] raceStats;
    private static int gold;
    static int raceGold;
    static int displayTarget;
    private static int cooldown;
    private static long resultTimer;
    static int hudFlags;
    private static int displayGoal;
    private static int displayValue;
    private static int bannerTimer;
    private static int refillCounter;
    private static int bonusSlot;
    private static int bonusTimer;
    private static int introTimer;
    private static int slowMotionTimer;
    static boolean slowMotion;
    static int viewOffsetY;
    private static int viewOffsetX;
    private static int cameraPull;
    private static int cameraAngle;
    private static int cameraHeight;
    private static int cameraColumn;
    private static int cameraSubPos;
    private static int cameraLateral;
    private static int horizonShift;
    private static int smoothedAirTime;
    static int trackOffset;
    static int viewBlendTimer;
    static int horizonY;
    static int[] trackConfig;
    private static int parallaxNear;
    private static int parallaxFar;
    static int[] columnAngles;
    static int[] columnHeights;
    private static int[] stateViewX;
    private static int[] stateViewY;
    static Actor[] enemies;
    static int playerRank;
    static int finalPhase;
    static final int[] bonusValues;
    private static int shakeDuration;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeSign;
    private static int shakeStrength;
    static byte[] menuIndex;
    private static boolean confirmYes;
    private static int upgradeStep;
    static int selectedHero;
    private static int newHeroNotice;
    private static int recordStage;
    private static int[] overlayBuffer;
    private static int loadStep;
    private static byte advancedMode;
    private static int resultStep;
    private static long raceTime;
    private static long[] lapTimes;
    private static long[] lapStarts;
    private static long pausedTime;
    private static short unlockedHeroes;
    static int currentStage;
    private static byte[][] soundData;
    static short[] sineTable;

    private static void handleMenuInput() {
        if (newHeroNotice != 0) {
            setState(53);
        }
        if (upgradeStep == -1) {
            int selection = cycleSelection(17, 7, 2, 1, 5);
            selectedHero = menuIndex[17];
            if (selection == -1 || isKeyJustPressed(13)) {
                // Bit n of unlockedHeroes marks hero n as unlocked, and locked heroes cannot be
                // upgraded.
                if ((unlockedHeroes & (1 << menuIndex[17])) == 0) {
                    setState(53);
                    return;
                }
                // stats already at maximum
                if (gameMode != 5 && heroStats[selectedHero][0] == 10 && heroStats[selectedHero][1] == 10) {
                    setState(53);
                    return;
                }
                // In mode 5, only stat 3 is tested against the cap.
                if (gameMode == 5 && heroStats[selectedHero][3] == 10) {
                    setState(53);
                    return;
                }
                // upgradeStep -1 means the list is being browsed. 0 shows the yes/no prompt
                // handled in the else branch.
                upgradeStep = 0;
                return;
            }
            if (isKeyJustPressed(14)) {
                returnState = screenState;
                setState(41);
                // The effect is loaded only if slot 0 is still empty.
                if (soundData[0] == null) {
                    loadSoundEffect(0);
                }
                playMidi(0, -1);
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
                    upgradeStep = -1;

                    // Gold is checked before anything is deducted, and the cost is looked up from
                    // the level before the increment.
                    if (gameMode == 5 && gold < upgradeCosts[upgradeLevels[selectedHero] / 10]) {
                        setState(53);
                        return;
                    }
                    if (gameMode != 5 && gold < upgradeCosts[upgradeLevels[selectedHero] % 10]) {
                        setState(53);
                        return;
                    }

                    // tens digit holds the level for mode 5, units digit for the others
                    if (gameMode == 5) {
                        gold -= upgradeCosts[upgradeLevels[selectedHero] / 10];
                        upgradeLevels[selectedHero] += 10;
                    } else {
                        gold -= upgradeCosts[upgradeLevels[selectedHero] % 10];
                        upgradeLevels[selectedHero]++;
                    }
                    // Each digit is capped at 8, so upgradeCosts is only indexed 0 to 8. For
                    // example, 85 in mode 5 becomes 95, and the tens digit is cut back to give 85.
                    // Outside mode 5, 38 becomes 39 and is cut back to 38.
                    if (upgradeLevels[selectedHero] / 10 > 8) {
                        int units = upgradeLevels[selectedHero] % 10;
                        upgradeLevels[selectedHero] = units + 80;
                    } else if (upgradeLevels[selectedHero] % 10 > 8) {
                        int tens = upgradeLevels[selectedHero] / 10;
                        upgradeLevels[selectedHero] = 8 + tens * 10;
                    }

                    // Mode 5 recomputes stats 2 to 4 from the tens digit, and other modes
                    // recompute stats 0 to 2 from the units digit. Stat 2 lies in both ranges, so
                    // it follows whichever digit the latest upgrade used.
                    for (int i = gameMode == 5 ? 2 : 0; i < (gameMode == 5 ? 5 : 3); i++) {
                        if (gameMode == 5) {
                            heroStats[selectedHero][i] = baseStats[selectedHero][i] + upgradeLevels[selectedHero] / 10;
                        } else {
                            heroStats[selectedHero][i] = baseStats[selectedHero][i] + upgradeLevels[selectedHero] % 10;
                        }
                        // apply max line stats.
                        if (heroStats[selectedHero][i] > 10) {
                            heroStats[selectedHero][i] = 10;
                        }
                    }
                    // apply max line stats.
                    if (heroStats[selectedHero][2] > 8) {
                        heroStats[selectedHero][2] = 8;
                    }
                    if (heroStats[selectedHero][4] > 8) {
                        heroStats[selectedHero][4] = 8;
                    }
                } else {
                    upgradeStep = -1;
                    clearKeys();
                }
                // Runs after a purchase or a declined prompt. The paths that lack gold return
                // before reaching it.
                saveOrLoadRecord(true);
                return;
            }
            if (isKeyJustPressed(14)) {
                upgradeStep = -1;
            }
        }
    }

    private static void paintUpgrades() {
        paintHeader();
        paintStatBars();

        for (int i = 0; i < 7; i++) {
            frameActor.paintAt(_g, 120, 160 + i * 19, i + 1);
            if (i == menuIndex[17]) {
                frameActor.paintAt(_g, 120, 160 + i * 19, 15);
            }
            if (i == selectedHero && upgradeStep != -1) {
                frameActor.paintAt(_g, 120, 160 + i * 19, i + 8);
            }
        }

        if ((unlockedHeroes & (1 << menuIndex[17])) > 0) {
            if (upgradeStep == -1) {
                frameActor.paintAt(_g, 120, 160, (gameMode == 5 ? 29 : 22) + menuIndex[17]);
            } else {
                frameActor.paintAt(_g, 117, 160, 71);
                frameActor.paintAt(_g, -10, 160, gameMode == 5 ? 48 : 49);
                // The shown cost uses the same digit as the handler, so it matches what a
                // confirmed upgrade deducts.
                drawNumber(frameActor, 159, 271, 10, upgradeCosts[gameMode == 5 ? upgradeLevels[selectedHero] / 10 : upgradeLevels[selectedHero] % 10], 36);
                if (!confirmYes) {
                    frameActor.paintAt(_g, 220, 304, 104);
                } else {
                    frameActor.paintAt(_g, 220, 304, 105);
                }
            }
        } else {
            frameActor.paintAt(_g, 120, 160, 70);
        }
        drawSoftKeys(4, 3);
    }

    private static void fillBuffer(int col) {
        overlayBuffer = null;
        overlayBuffer = new int[7680];
        // col must be 0 to 7. The buffer is reallocated on every call, and every entry gets the
        // same value.
        int[] colors = {0, 117440512, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
        for (int i = 0; i < overlayBuffer.length; i++) {
            overlayBuffer[i] = colors[col];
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
                for (int j = 0; j < heroActors.length; j++) {
                    heroActors[j].playAnim(0);
                }
                setState(34);
            }
        } else {
            if ((unlockedHeroes & (1 << menuIndex[17])) == 0) {
                setState(53);
                return;
            }

            // Together with the next check, this lets only a hero whose price entry is exactly 0
            // get past this point.
            if (gold < heroPrices[menuIndex[17]][0]) {
                setState(53);
                return;
            }

            if (heroPrices[menuIndex[17]][0] != 0) {
                setState(53);
                return;
            }

            if (selectedHero == -1 && heroPrices[menuIndex[17]][0] == 0) {
                chosenHero = selectedHero = menuIndex[17];
                selectionPhase = 0;
                setState(53);

                // 11 is not -1, so in mode 5 the companion branch below never finds a free slot.
                if (gameMode == 5) {
                    stageSlots[currentStage][1] = 11;
                    stageSlots[currentStage][3] = 11;
                    return;
                }
            } else {
                // A hero who is already leading or already in slot 1 cannot be picked again. Slot
                // 3 is guarded in the branch below.
                if (selectedHero == menuIndex[17] || stageSlots[currentStage][1] == menuIndex[17]) {
                    setState(53);
                    return;
                }

                // fill the first free companion slot
                if (selectedHero != -1 && (stageSlots[currentStage][1] == -1 || stageSlots[currentStage][3] == -1)) {
                    // Slot 1 is filled first and the screen stays open. Filling slot 3 leaves for
                    // state 53.
                    if (stageSlots[currentStage][1] == -1) {
                        if (menuIndex[17] != selectedHero) {
                            stageSlots[currentStage][1] = menuIndex[17];
                            return;
                        }
                    } else if (menuIndex[17] != selectedHero && menuIndex[17] != stageSlots[currentStage][1]) {
                        stageSlots[currentStage][3] = menuIndex[17];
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
            frameActor.paintAt(_g, 120, 160 + i * 19, i + 1);
            if (i == menuIndex[17]) {
                frameActor.paintAt(_g, 120, 160 + i * 19, 15);
            }
            // Rows are 19 pixels apart. The leader and both companion slots are marked.
            if (i == selectedHero || i == stageSlots[currentStage][1] || i == stageSlots[currentStage][3]) {
                frameActor.paintAt(_g, 120, 160 + i * 19, i + 8);
            }
        }
        if ((unlockedHeroes & (1 << menuIndex[17])) > 0) {
            frameActor.paintAt(_g, 120, 160, (gameMode == 5 ? 29 : 22) + menuIndex[17]);
            drawNumber(frameActor, 198, 44, 9, heroPrices[menuIndex[17]][0], 36);
        } else {
            frameActor.paintAt(_g, 120, 160, 70);
        }
        drawSoftKeys(4, 3);
    }

    private static void paintStatBars() {
        if ((unlockedHeroes & (1 << menuIndex[17])) > 0) {
            placeSprite(heroActors[menuIndex[17]], 170, 175, false);
            // Mode 5 shows stats 3 and 4, and other modes show stats 0 to 2, each on its own row
            // 20 pixels apart.
            for (int i = gameMode == 5 ? 3 : 0; i < (gameMode == 5 ? 5 : 3); i++) {
                // full pips for each pair of points, a half pip for an odd one
                if (gameMode == 5) {
                    // For example, a stat of 7 gives full pips at x 66, 78 and 90 and a half pip
                    // at 102.
                    for (int j = 0; j < heroStats[menuIndex[17]][i] >> 1; j++) {
                        frameActor.paintAt(_g, 169 + j * 12 - 103, 222 + (gameMode == 5 ? i - 3 : i) * 20 + 3, 107);
                    }
                    if (heroStats[menuIndex[17]][i] % 2 != 0) {
                        frameActor.paintAt(_g, 169 + (heroStats[menuIndex[17]][i] >> 1) * 12 - 103, 222 + (gameMode == 5 ? i - 3 : i) * 20 + 3, 108);
                    }
                } else {
                    for (int j = 0; j < heroStats[menuIndex[17]][i] >> 1; j++) {
                        frameActor.paintAt(_g, 169 + j * 12 - 103, 222 + (gameMode == 5 ? i - 3 : i) * 20 + 3, 107);
                    }
                    if (heroStats[menuIndex[17]][i] % 2 != 0) {
                        frameActor.paintAt(_g, 169 + (heroStats[menuIndex[17]][i] >> 1) * 12 - 103, 222 + (gameMode == 5 ? i - 3 : i) * 20 + 3, 108);
                    }
                }
            }
        } else {
            frameActor.paintAt(_g, 120, 160, 70);
        }

        if (screenState == 44 || screenState == 49) {
            if (selectedHero != -1 && heroActors[selectedHero].animIndex != 1) {
                heroActors[selectedHero].playAnim(1);
            }

            // Visits slots 1 and 3, the two companion slots.
            for (int i = 1; i < 4; i += 2) {
                if (stageSlots[currentStage][i] != -1 && heroActors[stageSlots[currentStage][i]].animIndex != 1) {
                    heroActors[stageSlots[currentStage][i]].playAnim(1);
                }
            }
        }
    }

    private static void paintHeader() {
        paintBackdrop();

        int xx = 0;
        frameActor.paintAt(_g, 120, 160, 46);
        switch (screenState) {
            case 34:
            case 42:
            case 54:
                xx = 116;
                break;
            case 44:
            case 55:
                xx = 0;
                break;
            case 53:
                // State 53 takes the header of the screen it was entered from.
                xx = previousState != 44 && previousState != 55 ? 116 : 0;
                break;
            default:
                break;
        }

        frameActor.paintAt(_g, 120, 160, xx);

        drawNumber(frameActor, 200, 23, 8, gold, 36);
    }

    private static void paintBackdrop() {
        backdropActor.paintAt(_g, 120, 160, 16);
        frameActor.paintAt(_g, 120, 160, 21);
    }

    /**
     * Runs one step per call, so loading is spread over several frames. Returns true while steps
     * remain, and false after step 5, when it switches to state 47. loadStep must be 0 before the
     * first call.
     */
    private static boolean loadStage() {
        switch (loadStep) {
            case 0:
                releaseAll();
                backgroundImage = null;
                for (int i = 0; i < 4; i++) {
                    bgFlags[i] = false;
                    bgPos[i] = 0;
                }
                System.gc();
                break;
            case 1:
                selpSheet = new SpriteSheet();
                selpSheet.load("/selp");
                selpSheet.loadFrames(0, 0);
                frameActor = new Actor(-1, 15, 0, selpSheet, true);
                new Actor(-1, 15, 1, selpSheet, true);
                confirmActor = new Actor(-1, 15, 2, selpSheet, true);
                linesActor = new Actor(-1, 15, 3, selpSheet, true);
                break;
            case 2:
                reSheet = new SpriteSheet();
                reSheet.load("/re");
                reSheet.loadFrames(0, 0);
                reActor = new Actor(-1, 26, 0, reSheet, true);
                break;
            case 3:
                propSheet = new SpriteSheet();
                propSheet.load("/prop");
                propSheet.loadFrames(0, 0);
                propActor = new Actor(-1, 20, 0, propSheet, true);
                break;
            case 4:
                transitionImages = new Image[7];
                try {
                    loadResourceIndex("/trsp");
                    for (int i = 0; i < transitionImages.length; i++) {
                        byte[] ddaa = readChunk(i);
                        transitionImages[i] = Image.createImage(ddaa, 0, ddaa.length);
                    }
                    closeResource();
                } catch (Exception ex) {
                    System.out.println("123123");
                }

                fillBuffer(6);
                System.gc();
                break;

            case 5:
                heroSheets = new SpriteSheet[7];
                heroActors = new Actor[7];
                for (int i = 0; i < heroActors.length; i++) {
                    heroSheets[i] = new SpriteSheet();
                    heroSheets[i].load("/UC" + i);
                    heroSheets[i].loadFrames(0, 0);
                    // Current default animation
                    heroSheets[i].loadFrames(0, 10);
                    heroActors[i] = new Actor(-1, i + 33, 0, heroSheets[i], true);
                }

                // The stage advances only on a win or a forced advance, and never past 9.
                if ((raceResult == 1 || forceAdvance) && currentStage < 9) {
                    currentStage++;
                    if (gameMode == 5) {
                        advancedMode = 5;
                    } else if (gameMode == 1) {
                        advancedMode = 1;
                    }
                }

                saveOrLoadRecord(true);
                // Records the deepest stage reached for each mode and menu option 23.
                if (currentStage > bestDepths[gameMode][menuIndex[23]]) {
                    bestDepths[gameMode][menuIndex[23]] = currentStage;
                    recordStage = currentStage;
                }

                // every second stage unlocks another hero
                if (currentStage % 2 == 1 && menuIndex[23] == 0) {
                    if ((unlockedHeroes & (1 << currentStage / 2 + 3)) == 0) {
                        newHeroNotice = currentStage / 2 + 3;
                    }
                    unlockedHeroes |= 1 << currentStage / 2 + 3;
                } else if (menuIndex[23] == 1 && bestDepths[gameMode][1] == 5) {
                    newHeroNotice = 6;
                    unlockedHeroes |= 0x40;
                }
                saveOrLoadRecord(true);
                break;

            default:
                break;
        }

        if (++loadStep > 5) {
            setState(47);
            return false;
        }

        return true;
    }

    private static void paintOptions() {
        paintBackdrop();

        placeSprite(reActor, 40, 160, false);

        placeSprite(linesActor, 120, 160, false);
        // Stripes are drawn only after the line animation has finished.
        if (linesActor.finished) {
            for (int i = 0; i < 2; i++) {
                _g.setClip(0, 0, 240, 320);
                drawStripe(_g, 60 + 2 * menuIndex[14] + i, 85, 23 + i * 15, 99, 20);
            }
        }

        drawOptionRow(160, 130, 0);
        drawOptionRow(160, 178, 0);
        drawOptionRow(160, 226, 0);

        // Rows sit 48 pixels apart, matching the option rows at 130, 178 and 226.
        cursorActor.paintAt(_g, 80, 130 + 48 * menuIndex[14], 7);

        frameActor.paintAt(_g, 120, 160, 84);
        frameActor.paintAt(_g, 120, 160, 81 + menuIndex[14]);
        drawSoftKeys(-1, 3);
    }

    private static void updateGame() {
        if (gameMode == 1) {
            // Mode 1 also ends when enemies 0, 2 and 4 are all at zero health.
            raceOver = _player.phase > finalPhase
                    || _player.health == 0
                    || enemies[0].health == 0 && enemies[2].health == 0 && enemies[4].health == 0;
        } else if (gameMode == 5) {
            raceOver = _player.phase > finalPhase;
        } else if (gameMode == 5 && targetEnemy != -1) {
            raceOver = _player.phase > finalPhase || enemies[targetEnemy].health == 0;
        } else {
            raceOver = _player.phase > finalPhase || _player.health == 0;
        }

        // Each tick advances a fixed 350 time units.
        frameTime = 350;

        // slow motion runs at a quarter of the normal step
        if (slowMotionTimer > 0) {
            // slowMotionTimer is reduced by the full 350, while the timers below see the quartered
            // step of 87.
            if ((slowMotionTimer -= frameTime) <= 0) {
                // _stateChanged stays true for the rest of this tick and is cleared at its end.
                // The early returns in result handling leave it set.
                _stateChanged = true;
                slowMotion = false;
            } else {
                frameTime /= 4;
                slowMotion = true;
            }
        }
        if (introTimer > 0 && (introTimer -= frameTime) <= 0) {
            _stateChanged = true;
        }
        // Refill
        if (refillCounter >= 0) {
            // Counts down to -1 and stops there.
            refillCounter--;
        }

        if (bonusTimer > 0 && (bonusTimer -= frameTime) <= 0) {
            int bonusIndex = 0;
            // This picks the first non-negative bonus value, falling back to the last entry when
            // all are negative.
            for (; 0 > bonusValues[bonusIndex] && bonusIndex < bonusValues.length - 1; bonusIndex++) {}
            raceGold += bonusValues[bonusIndex];
            raceStats[13] += bonusValues[bonusIndex];
            hudFlags |= 0x40;
            bonusSlot = 0;
        }

        // The cooldown is frozen during slow motion.
        if (!slowMotion && cooldown > 0) {
            cooldown -= frameTime;
        }

        if (cameraPull > 0) {
            // At a step of 350 this removes 17 per tick (200 * 350 >> 12), and it never goes below
            // 0.
            cameraPull = Math.max(cameraPull - (200 * frameTime >> 12), 0);
        }

        // Update player stuff
        int dt = frameTime;
        _player.update(dt);
        _player.updateFlight(dt);
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].updateAi(dt);
            enemies[i].updateFlight(dt);
        }

        // From stage 6 on, enemies 3 and 4 are not read, and -1 takes their place and sorts first.
        int[] positionKeys = {
                _player.positionKey,
                enemies[0].positionKey,
                enemies[1].positionKey,
                enemies[2].positionKey,
                currentStage > 5 ? -1 : enemies[3].positionKey,
                currentStage > 5 ? -1 : enemies[4].positionKey
        };

        // Ranks stay frozen once the race is over.
        if (!raceOver) {
            // Sort keys from least value to highest
            sortKeys(positionKeys);

            for (int i = 0; i < enemyCount; i++) {
                for (int j = 0; j < positionKeys.length; j++) {
                    if (positionKeys[j] == enemies[i].positionKey) {
                        // On equal keys, every actor takes the first matching index.
                        Actor.lineup[i][2] = j;
                        break;
                    }
                }
            }

            for (int i = 0; i < positionKeys.length; i++) {
                if (positionKeys[i] == _player.positionKey) {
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

        _player.scanEvents();

        // No collision is checked while the player is in ragdoll.
        if (!_player.ragdoll) {
            for (int j = 0; j < 32; j++) {
                if (obstacles[j].active) {
                    obstacles[j].canHitPlayer();
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemies[i].active) {
                            obstacles[j].collidesWith(enemies[i]);
                        }
                    }
                }
            }

            for (int j = 0; j < enemyCount; j++) {
                if (enemies[j].active) {
                    enemies[j].scanEvents();
                    enemies[j].canHitPlayer();
                    for (int i = 0; i < enemyCount; i++) {
                        if (i != j) {
                            enemies[j].collidesWith(enemies[i]);
                        }
                    }
                }
            }
        }

        // Background stuff
        horizonY = 160;
        horizonShift = 0;

        // This is fixed-point easing where 4096 is a weight of 1. A step of 350 closes 1750/4096
        // of the gap, about 43 percent, and a slow-motion step of 87 closes about 11 percent.
        smoothedAirTime += Math.min(Math.max(dt * 5, 0), 4096) * (_player.airTime - smoothedAirTime) >> 12;

        // camera trails the player; step back a column when it falls behind the column start
        cameraColumn = _player.column;
        // A column spans 1024 units, and the camera sits 600 plus cameraPull behind the player.
        // For example, a position of 300 with no pull gives -300, which becomes 724 in the
        // previous column. From column 0 it wraps to column trackConfig[18] - 1.
        if ((cameraSubPos = _player.subColumnPos - (600 + cameraPull)) < 0) {
            cameraSubPos += 1024;
            if (--cameraColumn < 0) {
                cameraColumn += trackConfig[18];
            }
            cameraAngle = (-(columnAngles[_player.column] * _player.subColumnPos) >> 10) + cameraOffset;
            // Indices are masked to a 2048-step wrap. 512 is a quarter of that, so 512 - a reads
            // the table a quarter turn out of phase.
            cameraLateral = _player.lateralPos
                    - (sineTable[512 - cameraAngle & 0x7ff] << 10 >> 12)
                    - (sineTable[512 - (cameraAngle + columnAngles[_player.column]) & 0x7ff] * _player.subColumnPos >> 12);
        } else {
            cameraAngle = (columnAngles[_player.column] * (1024 - _player.subColumnPos) >> 10) + cameraOffset;
            cameraLateral = _player.lateralPos - (sineTable[512 - cameraAngle & 0x7ff] * _player.subColumnPos >> 12);
        }

        // This uses the same easing with weight dt * 3, closing 1050/4096 of the gap per normal
        // step.
        cameraHeight += Math.min(Math.max(dt * 3, 0), 4096) * (columnHeights[cameraColumn] - cameraHeight) >> 12;
        int trackX = trackOffset + (columnAngles[_player.column] * _player.subColumnPos >> 10);

        // parallax scroll of the two background layers
        parallaxNear = 240 * ((trackX << 7) / (trackConfig[23] + 40) - (cameraOffset << 7) / (trackConfig[23] + 10) & 0x7ff) >> 11;
        parallaxFar = 240 * ((trackX << 7) / (trackConfig[24] + 40) - (cameraOffset << 7) / (trackConfig[24] + 10) & 0x7ff) >> 11;

        // The amplitude falls linearly with the remaining shake time, and the sign flips every
        // tick. Both the shake and its timer pause in slow motion.
        if (!slowMotion && shakeTimer > 0) {
            int amount = (shakeTimer * shakeStrength << 12) / shakeDuration;
            moveView((shakeX * amount >> 12) * shakeSign, (shakeY * amount >> 12) * shakeSign);
            shakeSign = -shakeSign;
            if ((shakeTimer -= dt) <= 0) {
                moveView(0, 0);
            }
        }

        renderScene();

        if (bannerTimer > 0) {
            bannerTimer -= frameTime;
            prepareRect();
            int slideX = 0;
            int slideY = 0;
            // In the last 4096 units, the banner slides right by up to 142 pixels. Above 12288, it
            // is raised 52 pixels for every 4096 units the timer is over that mark.
            if (bannerTimer < 4096) {
                slideX = (4096 - bannerTimer) * 142 / 4096;
            } else if (bannerTimer > 12288) {
                slideY = (bannerTimer - 12288) * 52 / 4096;
            }

            _g.setColor(0xffffff);

            fillClippedRect(slideX + 98, 38 - slideY, ((Image) null).getWidth() + 4, 64);
            fillClippedRect(slideX + 98, 38 - slideY + 60 + 4, 74, 12);
        }

        if (viewBlendTimer > 0) {
            if ((viewBlendTimer -= frameTime) < 0) {
                viewBlendTimer = 0;
            }

            int targetX = stateViewX[_player.state];
            // When the timer reaches 0, the offset lands exactly on the target for the player's
            // state.
            viewOffsetX = targetX + (viewOffsetX - targetX) * viewBlendTimer / 6144;

            int targetY = stateViewY[_player.state];
            viewOffsetY = targetY + (viewOffsetY - targetY) * viewBlendTimer / 6144;
        }

        if (raceOver) {
            // -1 marks an undecided result, and modes 1 and 5 decide it here.
            if (raceResult == -1) {
                if (gameMode == 1) {
                    if (enemies[0].health == 0 && enemies[2].health == 0 && enemies[4].health == 0) {
                        // Mode 1 counts as a win only when those three enemies are down and the
                        // player is still alive.
                        raceResult = _player.health != 0 ? 1 : 0;
                    } else {
                        raceResult = 0;
                    }
                } else if (gameMode == 5) {
                    raceResult = playerRank == 5 ? 1 : 0;
                }

                playMidi(raceResult == 1 ? 6 : 5, 1);

                resultActor.playAnim(raceResult == 1 ? 2 : 3);
                if (raceResult == 1) {
                    startGame();
                }
            }

            prepareRect();
            _g.setColor(0);

            // The result sequence waits until the player has stopped and the result animation has
            // finished.
            if (_player.speed == 0 && resultActor.finished) {
                if (resultTimer > 12288L || resultTimer > 32768L) {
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
                            drawBattle();
                            return;
                        case 2:
                            if (raceResult == 1) {
                                raceStats[16] = raceGold;
                            }
                            // Race gold is banked on a loss as well, while raceStats[16] is set
                            // only on a win.
                            gold += raceGold;
                            saveOrLoadRecord(true);
                            setState(27);
                            // Resets the loader so that loadStage starts again from step 0.
                            loadStep = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }

                // At 350 per tick, passing 12288 takes 36 ticks.
                resultTimer += (long) frameTime;
            }
        }

        // lap timing
        if (_player.phase <= finalPhase) {
            // 0 marks an unset start. Each of the five slots, indexed by phase % 5, is stamped
            // once, when the player is on column 0.
            if (_player.column == 0 && lapStarts[_player.phase % 5] == 0L) {
                lapStarts[_player.phase % 5] = System.currentTimeMillis() - pausedTime;
            }

            if (_player.phase > 0) {
                // Total time is measured from the start of phase 1, minus paused time.
                raceTime = System.currentTimeMillis() - lapStarts[1] - pausedTime;
                lapTimes[_player.phase % 5] = System.currentTimeMillis() - lapStarts[_player.phase % 5] - pausedTime;
            }
        }

        moveView(0, 0);

        if (introTimer <= 0) {
            if (slowMotion) {
                setClipRect(0, 0, 240, 320);
                fillColorRect(0, 0, 0, 240, 50);
                fillColorRect(0, 0, 295, 240, 25);
            } else {
                drawBattle();
            }
        }

        if (slowMotion && introTimer <= 0) {
            int diff;
            if ((diff = (displayGoal = displayTarget) - displayValue) > 0) {
                // This method sets slowMotion only while slowMotionTimer is still positive, so the
                // divisor is not zero. The value is then clamped at the goal.
                displayValue += frameTime * diff / slowMotionTimer;
            }
            if (displayValue > displayGoal) {
                displayValue = displayGoal;
            }
        }

        _stateChanged = false;
    }
}
