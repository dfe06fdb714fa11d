import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
    static int activeState;

    static final int[] palette;

    static final int[] angleTable;

    private static Actor menuSprite;

    private static Actor dialogBox;

    static Actor currentFrame;

    static int frame;

    static Actor propSprite;

    static Actor fgFrame;

    private static Actor flashEffect;

    private static Actor burstEffect;

    private static Actor itemIcon;

    private static Actor[] buttons;

    static boolean[] flags2;

    static int[] frameIndexes;

    static boolean paused;

    private static int[] counters;

    static int[][] levelData;

    private static int[][] costTable;

    private static int[] thresholds;

    static int[][] cellState;

    static Graphics graphics;

    static byte[] dataBytes;

    private static byte[] inputBuffer;

    static Actor playerSprite;

    static int screenState;

    private static int cursorColumn;

    private static int coins;

    private static int angleDelta;

    static int[] gameParams;

    static short[] tileMarks;

    private static int[] laneOrigin;

    private static short[] drawCount;

    private static Actor[][] drawables;

    static Actor[] actors;

    private static int[] labelOffsetsB;

    static byte[] selections;

    private static boolean autoSave;

    static int flags;

    private static int eventCode;

    static long deadline;

    static boolean blinkOn;

    static int selectedIndex;

    private static int fastForward;

    private static int[] frameBuffer;

    private static int combo;

    private static long elapsedMs;

    private static boolean firstRun;

    static boolean active;

    static int effectStage;

    static int labelSize;

    private static byte bitsB;

    private static short unlockMask;

    static int currentLevel;

    /**
     * 根据精灵所在列和当前关卡选出移动方向，并交给 placeSprite 绘制。
     * @param actor 要移动的精灵实例
     * @param pose  绘制帧的偏移（加上 157）
     */
    private static void steerSprite(Actor actor, int pose) {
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
                placeSprite(actor, pose, -1, 0);
                break;
            case 2:
                placeSprite(actor, pose, 1, 0);
                break;
            case 3:
                placeSprite(actor, pose, 0, 1);
                break;
            case 4:
                placeSprite(actor, pose, 0, -1);
                break;
            case 5:
                placeSprite(actor, pose, -1, 1);
                break;
            case 6:
                placeSprite(actor, pose, 1, -1);
                break;
            case 7:
                placeSprite(actor, pose, 1, 1);
                break;
            case 8:
                placeSprite(actor, pose, -1, -1);
                break;
        }
    }

    /**
     * 按关卡起点和移动方向更新精灵的屏幕坐标并绘制。
     * @param actor 要渲染的精灵实例
     * @param pose  绘制帧的偏移（加上 157）
     * @param dx    横向移动方向，-1、0 或 1
     * @param dy    纵向移动方向，-1、0 或 1
     */
    private static void placeSprite(Actor actor, int pose, int dx, int dy) {
        /** 关卡大于 5 时映射回从 0 开始的地形索引 */
        int level = currentLevel > 5 ? currentLevel - 5 - 1 : currentLevel; 

        /** 以关卡起点为基准，按列向左偏移 */
        if (actor.column == 0) {
            actor.screenX = labelOffsetsB[level * 2];
            actor.screenY = labelOffsetsB[level * 2 + 1];
        } else if (actor.column == 1) {
            actor.screenX = labelOffsetsB[level * 2] - 1;
            actor.screenY = labelOffsetsB[level * 2 + 1];
        } else if (actor.column == 2) {
            actor.screenX = labelOffsetsB[level * 2] - 2;
            actor.screenY = labelOffsetsB[level * 2 + 1];
        }

        /** 每列只移动一次 */
        if (dx > 0 && actor.lastAttackIndex < actor.column) {
            actor.screenX++;
        } else if (dx < 0 && actor.lastAttackIndex < actor.column) {
            actor.screenX--;
        }
        
        /** 同上 */
        if (dy > 0 && actor.lastAttackIndex < actor.column) {
            actor.screenY++;
        } else if (dy < 0 && actor.lastAttackIndex < actor.column) {
            actor.screenY--;
        }
        
        // Order matters here: the step above still compares against the previous pass's
        // lastAttackIndex, so column 0 normally gets no step. Only after that check is it reset to
        // -1, and the record below then sets it to 0. Column 1 therefore steps again.
        if (actor.column == 0) { 
            actor.lastAttackIndex = -1;
        }

        /** 记录已移动过的列 */
        if ((dx != 0 || dy != 0) && actor.lastAttackIndex < actor.column) {
            actor.lastAttackIndex = actor.column;
        }

        // The frame drawn is pose+157, offset 14 left and 21 down from the tracked position.
        fgFrame.paintAt(graphics, actor.screenX - 14, actor.screenY + 21, (pose + 157));
    }

    /**
     * 根据事件编号设置标志、提示文字和阶段。
     * @param key 事件编号
     */
    static void handleKey(int key) {
        switch (key) {
            case 1:
            case 3:
                // Bits 256, 1024 and 512 make these events fire once. A repeat returns before
                // eventCode is touched and before any state change.
                if ((flags & 256) != 0) {
                    return;
                }
                flags |= 256;
                deadline = System.currentTimeMillis();
                saveOrLoadRecord(true);
                eventCode = 215;
                break;
            case 11:
                if ((flags & 1024) != 0) {
                    return;
                }
                flags |= 1024;
                deadline = System.currentTimeMillis();
                saveOrLoadRecord(true);
                eventCode = 215;
                break;
            case 37:
                if ((flags & 512) != 0) {
                    return;
                }
                flags |= 512;
                saveOrLoadRecord(true);
                eventCode = 215;
                break;
            case 100:
                eventCode = 225;
                effectStage++;
                break;
                
            // If the dataBytes check fails, only a message is printed. eventCode keeps its earlier
            // value, so the state switch below still runs whenever that value is nonzero.
            case 101:
                if (dataBytes[3] > 0) {
                    effectStage++;
                } else {
                    System.out.println("画左箭头");
                }
                break;
                
            case 102:
                if (dataBytes[4] > 0) {
                    effectStage++;
                } else {
                    System.out.println("画右箭头");
                }
                break;
                
            case 103:
                if (dataBytes[2] > 0) {
                    effectStage++;
                    deadline = System.currentTimeMillis();
                    burstEffect.playAnim(11);
                    // labelSize packs row and column with a row stride of 200. For row 2, column
                    // 15 this gives 2*200+15+20 = 435.
                    labelSize = playerSprite.row * 200 + playerSprite.column + 20;
                    // tileMarks must be longer than the player's column plus 4.
                    tileMarks[playerSprite.column + 4] = 4;
                } else {
                    System.out.println("画下箭头");
                }
                break;
                
            case 105:
                eventCode = 230;
                effectStage++;
                break;
                
            // This case changes neither eventCode nor flags, so any leftover nonzero eventCode
            // still triggers the prompt state.
            case 106:
                effectStage--;
                labelSize = playerSprite.row * 200 + playerSprite.column + 20;
                tileMarks[playerSprite.column + 1] = 4;
                break;
                
            case 107:
                eventCode = 235;
                effectStage++;
                break;
                
            case 108:
                burstEffect.playAnim(11);
                tileMarks[playerSprite.column + 1] = 4;
                labelSize = playerSprite.row * 200 + playerSprite.column + 10;
                effectStage++;
                break;
                
            case 109:
                tileMarks[playerSprite.column + 1] = 4;
                break;
                
            case 110:
                eventCode = 240;
                effectStage++;
                break;
                
            case 111:
                eventCode = 245;
                break;
                
            case 112:
                burstEffect.playAnim(11);
                actors[4].health = 0;
                labelSize = playerSprite.row * 200 + playerSprite.column + 20;
                effectStage++;
                break;
                
            case 113:
                eventCode = 245;
                effectStage++;
                break;
                
            case 114:
                burstEffect.playAnim(12);
                labelSize = playerSprite.row * 200 + playerSprite.column + 4;
                effectStage++;
                break;
                
            case 115:
                labelSize = playerSprite.row * 200 + playerSprite.column + 1;
                eventCode = 250;
                effectStage++;
                break;
                
            case 116:
                eventCode = 255;
                effectStage++;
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
        int lane = actor.column - laneOrigin[0];

        // Wraps a lane behind the origin column forward by gameParams[18].
        if (lane < 0) {
            lane += gameParams[18];
        }

        // Lanes 0 to 6 are always considered, and lane 7 only for subColumnPos below angleDelta.
        // projectToScreen runs only once that test passes, because && stops early.
        if ((lane < 7 || lane == 7 && actor.subColumnPos < angleDelta) && actor.projectToScreen(lane)) {
            short count = drawCount[lane]; // 该列已入队数量
            Actor[] queue = drawables[lane]; // 该列队列

            int slot = 0;

            // When the lane's queue is full the actor is dropped for this pass. Otherwise it is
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
                drawCount[lane]++;
            }
        }
    }

    /**
     * 按键循环切换选择项。
     *
     * @param index    selections 中的下标
     * @param count    选择个数
     * @param leftKey  使选择加一的按键
     * @param rightKey 使选择减一的按键
     * @param extra    未使用
     * @return 当前选择，按下键 5 时返回 -1
     */
    private static int cycleSelection(int index, int count, int leftKey, int rightKey, int extra) {
        // A negative inputBuffer entry counts as a press. Pressing both keys in one call cancels
        // out. Adding count-1 keeps the result non-negative: with count 4, value 0 becomes 3.
        if (inputBuffer[leftKey] < 0) {
            // The value is stored as a byte, so count must not exceed 128 or selections go
            // negative.
            selections[index] = (byte) ((selections[index] + 1) % count);
        } 
        if (inputBuffer[rightKey] < 0) {
            selections[index] = (byte) ((selections[index] + count - 1) % count);
        } 
        // Key 5 returns -1 even after the selection has already been changed this call.
        if (inputBuffer[5] < 0) {
            return -1;
        }
        return selections[index];
    }

    /**
     * 在屏幕底部两侧绘制图标。
     *
     * @param right 右侧图标帧，负值不绘制
     * @param left  左侧图标帧，负值不绘制
     */
    private static void drawArrows(int right, int left) {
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
    private static void updateScreen() {
        switch (cursorColumn) {
            case 12:
                if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                    setState(cursorColumn);
                }
                break;
            case 34:
            case 54:
                if (isKeyJustPressed(5) || isKeyJustPressed(13) || isKeyJustPressed(14)) {
                    setState(cursorColumn);
                }
                break;
            case 42:
                // A pending fastForward takes priority over every other check. It is cleared only
                // when the screen is confirmed.
                if (fastForward != 0) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(cursorColumn);
                        fastForward = 0;
                    }
                } else if ((unlockMask & 1 << selections[17]) == 0) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(cursorColumn);
                    }
                } else if ((activeState != 5 && levelData[selectedIndex][0] == 10 && levelData[selectedIndex][1] == 10) || (activeState == 5 && levelData[selectedIndex][3] == 10)) {
                if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                    setState(cursorColumn);
                }
            } else if ((activeState == 5 && coins < thresholds[counters[selectedIndex] / 10]) || (activeState != 5 && coins < thresholds[counters[selectedIndex] % 10])) {
                if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                    setState(cursorColumn);
                }
            } else if (costTable[selections[17]][0] != 0 && (isKeyJustPressed(5) || isKeyJustPressed(13))) {
                setState(cursorColumn);
            }
            break;
            case 41:
                if (selections[14] == 2) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        // With selections[14] at 2, this returns straight away and skips the combo
                        // handling.
                        setStateWithSub(8, 12);
                    } else if (isKeyJustPressed(14)) {
                        setState(cursorColumn);
                    }
                    return;
                }
                if (isKeyJustPressed(13)) {
                    // The combo moves as follows. In state 5, 1 becomes 3 and any other value
                    // becomes 2. Outside state 5, 2 becomes 3 and any other value becomes 1. The
                    // record is saved and the screen re-entered either way.
                    if (activeState == 5 || combo == 2) {
                        if (activeState == 5 && combo != 1) {
                            combo = 2;
                        } else if (activeState == 5 && combo == 1 || activeState != 5 && combo == 2) {
                            combo = 3;
                        }
                    } else {
                        combo = 1;
                    }
                    saveOrLoadRecord(true);
                    setState(41);
                }
                break;
            case 44:
            case 55:
                if (fastForward != 0) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(cursorColumn);
                        fastForward = 0;
                    }
                } else if ((unlockMask & 1 << selections[17]) == 0) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(cursorColumn);
                    }
                } else if (coins < costTable[selections[17]][0]) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(cursorColumn);
                    }
                } else if (costTable[selections[17]][0] != 0) {
                    // Keys 3 and 4 only toggle autoSave. Confirming deducts the price only while
                    // it is set. It also zeroes the cost so later passes fall through to the
                    // selection branches, and sets the item's bit.
                    if (isKeyJustPressed(3) || isKeyJustPressed(4)) {
                        autoSave = !autoSave;
                    } else if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(cursorColumn);
                        if (autoSave) {
                            coins -= costTable[selections[17]][0];
                            costTable[selections[17]][0] = 0;
                            // The compound assignment narrows to byte, so for selections[17] of 8
                            // or more this sets no bit in bitsB.
                            bitsB |= 1 << selections[17];
                            saveOrLoadRecord(true);
                        }
                    } else if (isKeyJustPressed(14)) {
                        setState(cursorColumn);
                    }
                } else if (cellState[currentLevel][1] == -1) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(cursorColumn);
                    }
                } else if ((selectedIndex == selections[17] || cellState[currentLevel][1] == selections[17]) && activeState == 1) {
                    if (isKeyJustPressed(5) || isKeyJustPressed(13)) {
                        setState(cursorColumn);
                    }
                } else if (isKeyJustPressed(13)) {
                    setStateWithSub(9, 26);
                } else if (isKeyJustPressed(14)) {
                    selectedIndex = -1;
                    cellState[currentLevel][1] = -1;
                    cellState[currentLevel][3] = -1;
                    for (int i = 0; i < buttons.length; i++) {
                        buttons[i].playAnim(0);
                    }
                    setState(cursorColumn);
                }
                break;
        }
    }

    /**
     * 绘制高亮框。
     *
     * @param x     绘图 X 坐标
     * @param y     绘图 Y 坐标
     * @param frame 非 0 时先填充背景并使用帧 5，否则使用帧 6
     */
    private static void drawHighlight(int x, int y, int frame) {
        graphics.setColor(13434879); // 0xCCFFFF

        if (frame != 0) {
            // The fill box sits at x-79, y-28 and is 157 by 55. The clip stays set to it when
            // paintAt runs.
            graphics.setClip(x + 41 - 120, y + 132 - 160, 157, 55);
            graphics.fillRect(x + 41 - 120, y + 132 - 160, 157, 55);
        }

        dialogBox.paintAt(graphics, x + 4, y, (frame == 0 ? 6 : 5));
    }

    /**
     * 绘制带图标和五行文字的提示画面。
     */
    private static void drawMenu2() {
        graphics.setClip(0, 0, 240, 320);
        // Stages 7, 10 and 12 use menu frame 59, or 60 for stage 12. In those stages the flash
        // effect is drawn at x 120 instead of 130.
        if (effectStage == 7 || effectStage == 10 || effectStage == 12) {
            menuSprite.paintAt(graphics, 120, 160, (effectStage == 12 ? 60 : 59));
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

        if (effectStage == 7 || effectStage == 10 || effectStage == 12) {
            drawActor(flashEffect, 120, 110, false);
        } else if (effectStage == 15 && active) {
            // Keys 1 and 2 toggle between the two positions, at y 161 and y 190.
            if (isKeyJustPressed(1) || isKeyJustPressed(2)) {
                blinkOn = !blinkOn;
            }
            drawSpriteAt(87, blinkOn ? 161 : 190);
        } else {
            drawActor(flashEffect, 130, 110, false);
        }

        graphics.setClip(0, 0, 240, 320);
        // Event codes are spaced by 5, matching the five text lines read from eventCode to
        // eventCode+4. They are drawn 15 pixels apart, from y 125 to y 185.
        for (int i = 0; i < 5; i++) {
            drawGlyphLine(graphics, eventCode + i, 26, 125 + i * 15, 99, 20);
        }

        drawArrows(-1, 3);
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
}
