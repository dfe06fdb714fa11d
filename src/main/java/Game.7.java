import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int activeState;
    static final int[] palette;
    static final int[] angleTable;
    private static SpriteSheet overlaySheet;
    private static Actor overlaySprite;
    private static Actor effectSprite;
    private static SpriteSheet effectSheet;
    static Actor currentFrame;
    static int frame;
    private static SpriteSheet bgLayerA;
    private static SpriteSheet bgLayerB;
    static Actor cursorSprite;
    static Actor downEntity;
    static Actor[] allies;
    private static SpriteSheet bgLayerC;
    private static SpriteSheet glowSheet;
    private static SpriteSheet panelLayer;
    private static Actor panelSprite;
    static int animFrame;
    static Graphics graphics;
    private static SpriteSheet racSheet;
    private static SpriteSheet gradSheet;
    static SpriteSheet actorSheet;
    private static SpriteSheet enemySheet;
    private static SpriteSheet gracLayer;
    static Actor playerSprite;
    private static Image borderImage;
    private static byte[][] byteTiles;
    private static Image[][] frameImages3;
    private static Image bannerImage;
    private static Image groundLayer;
    private static Image[][] frameImages2;
    private static short[] frameIndex;
    static int[] stageData;
    static int[] stageParams;
    static byte[] stageFlags;
    private static byte[] tileFlags;
    private static short[][][] animFrames2;
    static short[][] animTable;
    private static int[] tileValues;
    private static int[][] tileGrid;
    private static byte[] tileTypes;
    private static short[][] upperRows;
    private static short[][] lowerRows;
    static short[] pathXs;
    static short[] pathYs;
    private static byte[] byteTable;
    private static int[] entityIds;
    static int[] posXs;
    static int[] atkValues;
    static int[] posYs;
    static int[] speeds;
    static int[] healthValues;
    static int[] stateValues;
    private static int[] clipTop;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] drawOrder;
    private static short[] drawCount;
    private static Actor[][] drawables;
    private static short[] drawLayers;
    private static Actor[][] enemySprites;
    private static int[] spawnTimes;
    private static int[] spawnXs;
    private static int[] spawnYs;
    private static int[] evColors;
    private static short[] bonusA;
    private static short[] bonusB;
    private static int[] cooldowns;
    private static int[] ammo;
    private static int[] reloadTimes;
    private static Actor guardSprite;
    private static Actor menuIcon;
    static Actor[] actors;
    private static int[][] framePixels;
    private static int camTargetX;
    private static int camTimer;
    private static int camTargetY;
    private static int camTargetZ;
    private static int camActive;
    private static int camDuration;
    private static int dialogState;
    private static int dialogTimer;
    static int effectStage;
    private static int[] altOrder;
    private static byte[][] dataBlocks;
    private static int flipFlag;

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
            Actor actorRef = actor;
            int id = rowOffset + 18 + k;
            int[] bounds = new int[4];
            // bounds come back as {left, top, width, height} relative to the sprite origin.
            actorRef.computeBounds(bounds, frameIdx, 0, 0, 0);
            int offX = bounds[0];
            int offY = bounds[1];
            int bw = bounds[2];
            int bh = bounds[3];
            // Clipping is switched off before rendering into the off-screen buffer.
            actorRef.useClip = false;
            framePixels[id] = new int[bw * bh];
            // Shifting by -offX and -offY puts the frame's top-left bound at buffer index 0.
            actorRef.fillPixelsAt(framePixels[id], -offX, -offY, bw, frameIdx);
            // Bounds are stored as signed bytes, so values outside -128..127 wrap when cast.
            byteTiles[id] = new byte[4];
            byteTiles[id][0] = (byte) offX;
            byteTiles[id][1] = (byte) offY;
            byteTiles[id][2] = (byte) bw;
            byteTiles[id][3] = (byte) bh;
            // Each frame allocates its own buffer, so collecting between frames keeps peak heap
            // lower.
            System.gc();
            System.out.println(new StringBuffer().append(" id=").append(rowOffset + 18 + k).toString());
        }
    }

    // Builds the actor for the given slot and, except for slot 12, pre-renders it
    // together with its matching "/grac" sprite into one pixel buffer.
    private static void buildRacButton(int slot, int racId, int kind) {
        // With racId or kind equal to -1 nothing is built and the slot keeps its previous
        // contents.
        if (racId != -1 && kind != -1) {
            int sheetKind = kind;
            int tint = 0;
            flipFlag = 0;
            // Kinds 0 to 5 use their own "/grac" sheet with tint 0. Kinds 7 to 14 reuse sheets 0
            // to 4, mostly with tint 1. Kind 12 matches kind 0. Kind 6 reuses sheet 3, forces
            // racId to 3 and sets the variant flag. Any other kind uses its own value as the sheet
            // number.
            switch (sheetKind) {
                case 0:
                    sheetKind = 0;
                    tint = 0;
                    break;
                case 1:
                    sheetKind = 1;
                    tint = 0;
                    break;
                case 2:
                    sheetKind = 2;
                    tint = 0;
                    break;
                case 3:
                    sheetKind = 3;
                    tint = 0;
                    break;
                case 4:
                    sheetKind = 4;
                    tint = 0;
                    break;
                case 5:
                    sheetKind = 5;
                    tint = 0;
                    break;
                case 6:
                    sheetKind = 3;
                    tint = 0;
                    flipFlag = 1;
                    racId = 3;
                    break;
                case 7:
                    sheetKind = 0;
                    tint = 1;
                    break;
                case 8:
                    sheetKind = 3;
                    tint = 1;
                    break;
                case 9:
                    sheetKind = 1;
                    tint = 1;
                    break;
                case 10:
                    sheetKind = 4;
                    tint = 1;
                    break;
                case 11:
                    sheetKind = 2;
                    tint = 1;
                    break;
                case 12:
                    sheetKind = 0;
                    tint = 0;
                    break;
                case 13:
                    sheetKind = 1;
                    tint = 1;
                    break;
                case 14:
                    sheetKind = 4;
                    tint = 1;
                    break;
                default:
                    break;
            }
            (enemySheet = new SpriteSheet()).load(new StringBuffer().append("/rac").append(racId).toString());
            enemySheet.prepared = true;
            enemySheet.applyVariant(flipFlag, 0);
            (gracLayer = new SpriteSheet()).load(new StringBuffer().append("/grac").append(sheetKind).toString());
            gracLayer.prepared = true;
            gracLayer.applyVariant(flipFlag, 0);
            // angleTable and palette are indexed by sheetKind and racId, so both must be valid
            // indices into those tables.
            menuIcon = new Actor(2, angleTable[sheetKind], 0, gracLayer, true);
            // Slots start at 8; slot 8 maps to actors[0], so a slot below 8 fails here.
            actors[slot - 8] = new Actor(2, palette[racId], 0, enemySheet, true);
            actors[slot - 8].drawFrame = slot;
            if (slot - 8 == 0) {
                // Only the first slot offsets its shadowSize by 156.
                actors[slot - 8].shadowSize = kind + 156;
            } else {
                actors[slot - 8].shadowSize = kind;
            }
            actors[slot - 8].targetColumn = 0;
            if (slot - 8 == 4) {
                // Slot 12 draws with frame 10 and is the one slot that gets no pre-rendered
                // buffer.
                actors[slot - 8].drawFrame = slot - 2;
            }
            if (slot - 8 != 4) {
                Actor slotActor = actors[slot - 8];
                Actor menu = menuIcon;
                int menuTint = tint;
                int zero = 0;
                Actor menuActor = menu;
                Actor slotActor2 = slotActor;
                int slotId = slot;
                int[] bounds = new int[4];
                int[] menuBounds = new int[4];
                slotActor2.computeBounds(bounds, 0, 0, 0, 0);
                // tint is used as the frame number of the "/grac" sprite, so it selects frame 0 or
                // 1.
                menuActor.computeBounds(menuBounds, menuTint, 0, 0, 0);
                // The buffer is as wide as the wider of the two sprites and as tall as both
                // stacked. For example, bounds {-10,-20,20,30} and {-12,-5,24,10} give min -12,
                // minY -20, maxW 24, totalH 40, so 960 ints.
                int min = Math.min(bounds[0], menuBounds[0]);
                int minY = Math.min(bounds[1], menuBounds[1]);
                int maxW = Math.max(bounds[2], menuBounds[2]);
                int totalH = bounds[3] + menuBounds[3];
                slotActor2.useClip = false;
                framePixels[slotId] = new int[maxW * totalH];
                // The slot sprite goes on top, and the last argument passes how far its top sits
                // from the "/grac" sprite's top.
                slotActor2.fillPixels(framePixels[slotId], -min, -bounds[1], maxW, bounds[1] - menuBounds[1], 0);
                menuActor.fillPixelsAt(framePixels[slotId], -min, -minY, maxW, menuTint);
                byteTiles[slotId] = new byte[4];
                byteTiles[slotId][0] = (byte) min;
                byteTiles[slotId][1] = (byte) minY;
                byteTiles[slotId][2] = (byte) maxW;
                byteTiles[slotId][3] = (byte) totalH;
                System.gc();
            }
            // After this point only framePixels and byteTiles hold the rendered image, because the
            // sprite frames and both sheets are dropped.
            if (actors[slot - 8] != null) {
                actors[slot - 8].images.frames = null;
            }
            if (menuIcon != null) {
                menuIcon.images.frames = null;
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
        effectStage = 0;
        stopMidi();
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
        if (null != bgLayerC) {
            bgLayerC.release();
            bgLayerC.data = null;
            bgLayerC = null;
        }
        if (null != bgLayerA) {
            bgLayerA.release();
            bgLayerA.data = null;
            bgLayerA = null;
        }
        if (null != bgLayerB) {
            bgLayerB.release();
            bgLayerB.data = null;
            bgLayerB = null;
        }
        if (null != racSheet) {
            racSheet.release();
            racSheet.data = null;
            racSheet = null;
        }
        if (null != gradSheet) {
            gradSheet.release();
            gradSheet.data = null;
            gradSheet = null;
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
        if (null != currentFrame) {
            currentFrame.dispose();
            currentFrame = null;
        }
        if (null != overlaySprite) {
            overlaySprite.dispose();
            overlaySprite = null;
        }
        if (null != overlaySheet) {
            overlaySheet.release();
            overlaySheet.data = null;
            overlaySheet = null;
        }
        if (panelLayer != null) {
            panelLayer.release();
            panelLayer = null;
            panelSprite = null;
        }
        if (null != effectSprite) {
            effectSprite.dispose();
            effectSprite = null;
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
        // Only the first frame entries are visited, and actors itself stays allocated; only their
        // image frames are dropped.
        for (int i = 0; i < frame; i++) {
            if (actors[i] != null) {
                actors[i].images.frames = null;
            }
        }
        if (null != gracLayer) {
            gracLayer.release();
            gracLayer.data = null;
            gracLayer = null;
        }
        entityIds = null;
        posXs = null;
        atkValues = null;
        posYs = null;
        speeds = null;
        healthValues = null;
        stateValues = null;
        clipTop = null;
        clipBottom = null;
        clipLeft = null;
        clipWidth = null;
        drawOrder = null;
        drawCount = null;
        drawLayers = null;
        if (drawables != null) {
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = null;
            }
            drawables = null;
        }
        spawnTimes = null;
        spawnXs = null;
        spawnYs = null;
        bannerImage = null;
        groundLayer = null;
        stageData = null;
        stageParams = null;
        stageFlags = null;
        evColors = null;
        bonusA = null;
        bonusB = null;
        frameIndex = null;
        if (upperRows != null) {
            for (int i = 0; i < upperRows.length; i++) {
                upperRows[i] = null;
            }
            upperRows = null;
        }
        if (lowerRows != null) {
            for (int i = 0; i < lowerRows.length; i++) {
                lowerRows[i] = null;
            }
            lowerRows = null;
        }
        pathXs = null;
        pathYs = null;
        byteTable = null;
        if (frameImages2 != null) {
            for (int i = 0; i < frameImages2.length; i++) {
                if (frameImages2[i] != null) {
                    for (int j = 0; j < frameImages2[i].length; j++) {
                        frameImages2[i][j] = null;
                    }
                }
                frameImages2[i] = null;
            }
            frameImages2 = null;
        }
        tileFlags = null;
        animTable = null;
        if (animFrames2 != null) {
            for (int i = 0; i < animFrames2.length; i++) {
                if (animFrames2[i] != null) {
                    for (int j = 0; j < animFrames2[i].length; j++) {
                        animFrames2[i][j] = null;
                    }
                    animFrames2[i] = null;
                }
            }
            animFrames2 = null;
        }
        cooldowns = null;
        ammo = null;
        reloadTimes = null;
        if (null != playerSprite) {
            playerSprite.dispose();
            playerSprite = null;
        }
        if (guardSprite != null) {
            guardSprite.dispose();
            guardSprite = null;
        }
        // Actor.laneTable is shared state, so it is cleared here along with the stage data.
        if (Actor.laneTable != null) {
            for (int i = 0; i < Actor.laneTable.length; i++) {
                Actor.laneTable[i] = null;
            }
            Actor.laneTable = null;
        }
        if (byteTiles != null) {
            for (int i = 0; i < byteTiles.length; i++) {
                byteTiles[i] = null;
            }
            byteTiles = null;
        }
        if (frameImages3 != null) {
            for (int i = 0; i < frameImages3.length; i++) {
                frameImages3[i] = null;
            }
            frameImages3 = null;
        }
        if (framePixels != null) {
            for (int i = 0; i < framePixels.length; i++) {
                framePixels[i] = null;
            }
            framePixels = null;
        }
        tileValues = null;
        tileTypes = null;
        tileGrid = null;
        System.gc();
    }

    static void setCamera(int targetX, int targetY, int targetZ, int duration) {
        // A new target is taken when no move is running or when its duration is at least the
        // current one. A shorter request during a move is ignored.
        if (camTimer <= 0 || camDuration <= duration) {
            camTargetX = targetX;
            camTargetY = targetY;
            camTargetZ = targetZ;
            camDuration = duration;
            camActive = 1;
            camTimer = targetX;
        }
    }

    // Moves the graphics origin to (x, y) and updates the visible area of the view sprites.
    private static void moveView(int x, int y) {
        graphics.translate(x - dialogState, y - dialogTimer);
        dialogState = x;
        dialogTimer = y;
        // The visible height shrinks as the origin moves down. At translateY 20, the area is 250
        // high starting at y 50.
        playerSprite.setVisibleArea(0, 50, 240, 270 - graphics.getTranslateY());
        currentFrame.setVisibleArea(0, 50, 240, 270 - graphics.getTranslateY());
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
        graphics.setClip(x - dialogState, y - dialogTimer, w, h);
    }

    /**
     * Intersects with the current clip rather than replacing it.
     */
    private static void addClipRect(int x, int y, int w, int h) {
        graphics.clipRect(x - dialogState, y - dialogTimer, w, h);
    }
}
