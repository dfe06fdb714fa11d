import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Per spawnId, four shorts per module; getFrameBounds reads entries m * 4 + 2 and m * 4 + 3 as
     * the width and height of module m.
     */
    static short[][] moduleData;

    /**
     * Per spawnId, four shorts per frame part: module index, y offset, x offset and flag bits, in
     * that order, as paintFrame, paintSprite and renderToBuffer read them.
     */
    static short[][] frameParts;

    /**
     * Offsets into frameParts per frame; entry frameNo + 1 ends frame frameNo.
     */
    static short[][] frameStarts;

    /**
     * Per spawnId, the frame number shown at each animation step; it is read masked to 0..255 and
     * then indexes frameStarts.
     */
    static byte[][] frameIndices;

    /**
     * Per spawnId, the first step of each animation in frameIndices, frameDurations and
     * frameOffsets; entry animNo + 1 ends animation animNo, so the length is the difference, and a
     * zero length makes setFrame leave the frame as it is.
     */
    static short[][] animStarts;

    /**
     * Per spawnId, the ticks each step stays on screen, read masked to 0..255; a zero makes
     * advanceAnimation stop the animation on that step.
     */
    static byte[][] frameDurations;

    /**
     * Per spawnId, a signed x,y byte pair per animation step, added to every part's position when
     * the frame is drawn.
     */
    static byte[][] frameOffsets;

    /**
     * Row of the static tables this actor uses; -1 means no animation data, so setFrame only
     * stores the position and advanceAnimation does nothing.
     */
    int spawnId;

    public int animIndex;  //当前动画索引

    /**
     * Step within the current animation, from 0 to its length minus 1; setFrame wraps larger
     * values with a modulo, and kind 5 painting adds it to a frame number.
     */
    private int frameStep;   //帧步长

    /**
     * Frame number loaded from frameIndices for the current step; paintSprite draws this frame
     * through frameStarts.
     */
    int frame;               //图片帧的索引

    /**
     * Ticks left on the current step; advanceAnimation takes one per call and moves on when none
     * are left.
     */
    private int frameTicks;  //帧持续时间

    /**
     * Loaded from frameOffsets on every step change, together with frameOffsetY; all drawing paths
     * add both to the draw origin.
     */
    private byte frameOffsetX;  //x位置偏移

    private byte frameOffsetY;  //y位置偏移

    /**
     * When false, advanceAnimation stops at the last step and sets finished instead of wrapping to
     * step 0.
     */
    private boolean looping = true;

    /**
     * When set, finishing an animation turns looping back on, so the next animation started on
     * this actor loops again.
     */
    private boolean holdLast = true;

    /**
     * Set when a non-looping animation ends and cleared by setFrame; update, updateAI and
     * drawHitEffects poll it to learn that an effect has run out.
     */
    public boolean finished;

    private int fallCount;

    /**
     * Item kind being performed, -1 when idle; performAction sets it and it is cleared once the
     * matching effect animation has finished.
     */
    private int actionType = -1;  //动作类型

    /**
     * Screen origin used by paintSprite; setFrame and setPosition store it, cut to a short.
     */
    private short posX;

    private short posY;

    /**
     * Set by bindSheet; every drawing path skips module drawing while it is false.
     */
    private boolean hasImages;

    private boolean imagesDirty;

    /**
     * Sheet with module sizes and pixels; renderToBuffer returns at once when it is absent.
     */
    SpriteSheet images;

    /**
     * Role of the actor as the code tests it: 1 gets key input, camera, tilt and bob handling; 2
     * dies with a racerTable update and draws a health bar; 5 is a roadside item or hazard handled
     * in collide; 7 only tests overlap; paint draws by this value and falls back to paintSprite
     * for any other, such as the -1 of the first constructor.
     */
    private int kind;

    /**
     * Inactive actors are skipped by updateAI and checkPassed; scanEvents reuses the first
     * inactive entry of Game.obstacles for each spawn.
     */
    boolean active;

    boolean boosting;

    /**
     * Index of this actor in Game.actors and in the per-slot effect arrays such as actionEffects
     * and targetEffects; resetState sets -1, or 2 for the player, and placeRacers sets each
     * racer's array index.
     */
    int slot;

    /**
     * Twelve shorts: entry 0 divides the steering step, entry 1 the steering decay, entries 6 +
     * steerLevel and 6 - steerLevel give the left and right half widths, and entry 9 the forward
     * depth used by collide.
     */
    short[] bounds;

    /**
     * Fraction of the gap to targetSpeed closed per 4096 ticks, itself scaled by 4096;
     * toggleQuickAccel swaps it while quickAccel is on.
     */
    int accelRate;

    /**
     * Speed lost per 4096 ticks while targetSpeed is 0.
     */
    int brakeRate;

    //速度:0无速度，1基本行驶
    int[] stateSpeeds;

    /**
     * Ascending speed steps; update moves the shared thresholdIndex along them to follow the
     * player's speed.
     */
    int[] speedThresholds;

    /**
     * 0 stopped, 1 cruising, 2 and 3 boost levels from setState (pursuit also uses 3); it indexes
     * stateSpeeds to pick targetSpeed.
     */
    int state;

    /**
     * Forward speed; stepPhysics turns it into moveStep at 40 speed units per track unit per 4096
     * ticks.
     */
    int speed;

    /**
     * Speed that stepPhysics eases towards; 0 makes it brake instead. Kind 3 actors use its sign
     * to choose between two frames.
     */
    private int targetSpeed;

    /**
     * Change made by the easing or braking of the last stepPhysics call, without the fixed push;
     * update compares it with speed to spot a band change.
     */
    private int speedDelta;

    /**
     * Forward distance of the last step in track units, 1024 per column; collide compares the two
     * actors' values.
     */
    private int moveStep;

    /**
     * Body tilt kept within ±190; steering input pushes it, and stepPhysics adds tilt * 4 / 14 to
     * the sideways step.
     */
    private int tilt;

    /**
     * Value the camera angle eases towards; it closes half its gap to tilt each tick that steering
     * does not push it, and it also biases the steering step unless banking.
     */
    private int tiltTarget;

    /**
     * Its meaning depends on the role: for racers it is the size of the steering input and scales
     * the steer level and pose bands; scanEvents stores the spawning column in it for obstacles,
     * and collide stores the negative distance to the other actor in kind 5 actors.
     */
    int knockback;

    /**
     * Kept within ±2500 by stepPhysics; it drives the sideways step and the choice of steer level
     * and pose.
     */
    private int steerAngle;   //转向角度

    /**
     * -2..2 with 0 straight; it shifts which bounds entries give the left and right half widths in
     * stepPhysics, collide and scanEvents.
     */
    int steerLevel;

    /**
     * Steering pose 0..8 with 4 straight, 9 when stopped or slow in state 0, 10 while using an
     * item; drawBody plays the value as an animation on the player sprites.
     */
    private int poseIndex = 4;

    /**
     * Pose of the previous tick; a pose is held while the angle stays within its lower stay band.
     */
    private int prevPoseIndex;

    /**
     * Pose last handed to the player sprites; drawBody restarts the animation only when poseIndex
     * differs from it.
     */
    private int displayedPose = 3;

    /**
     * Steer level of the previous tick, used for the same hysteresis as prevPoseIndex.
     */
    private int prevSteerLevel;

    /**
     * Column on the current row, 0 up to configValues[18] - 1 after moveAlongTrack.
     */
    int column;

    /**
     * Column at the start of the last stepPhysics call; scanEvents walks forward from it to
     * column.
     */
    int prevColumn;

    /**
     * Sideways position with 0 at the road centre; leftLimit is negative and rightLimit positive,
     * and update clamps the player to ±configValues[8].
     */
    int lateralPos;

    /**
     * Sideways position before the last step; collide uses the pair to sweep the other actor's
     * side extent.
     */
    private int prevLateralPos;

    /**
     * Position inside the column, 0..1023 after moveAlongTrack.
     */
    int subColumnPos;

    int prevSubPos;

    /**
     * Height above the road; 0 means grounded, which is what enables curve drift, normal ground
     * steering and wall scraping.
     */
    int altitude;

    /**
     * Highest altitude of the current jump; the landing shake in update grows with it.
     */
    private int maxAltitude;

    /**
     * Rows travelled; moveAlongTrack adds one each time column wraps forward to 0 and takes one
     * when it wraps backward.
     */
    int row;

    int prevRow;

    int screenX;              //角色在窗口中的水平位置

    int screenY;              //角色在窗口中的垂直位置

    /**
     * Projection scale from projectToScreen, capped at 3500; paint and the effect code pick
     * smaller label, marker and hit variants below 2000 and again below 800.
     */
    private int screenScale;

    /**
     * Slope of the column after the last move; collide overwrites it on kind 5 actors with the
     * other actor's sideways offset.
     */
    private int slope;

    /**
     * Event code of an obstacle spawned by scanEvents, -1 for roadside scenery; collide switches
     * on it.
     */
    private int eventType;

    /**
     * Vertical speed scaled by 4096; gravity takes dt * 2200 from it each step in the air.
     */
    private int airVelocity;

    /**
     * True for the step on which the actor touched down, whether it then stays down or bounces.
     */
    private boolean landed;

    /**
     * 0 inside the road, 1 partly beyond an edge, 2 entirely beyond it, as set by stepPhysics.
     */
    private int wallContact;

    /**
     * 1 for the left edge, 2 for the right; set only when an edge is crossed, so it keeps the last
     * side.
     */
    private int wallSide;

    /**
     * While set, stepPhysics leaves speed and steering alone, collide ignores the actor, and
     * checkPassed retires most kinds.
     */
    boolean knockedBack;

    /**
     * Ticks left of a hit reaction; updateKnock counts it down and clears knockedBack when it runs
     * out.
     */
    int knockTimer;

    /**
     * Set on death by takeDamage; the actor then paints through drawTumble and no longer takes key
     * steering.
     */
    boolean ragdoll;

    /**
     * Steering target that updateAI hands to stepPhysics: ±4061 for ordinary steering, ±20 at the
     * road edges, ±102400000 when fleeing.
     */
    private int aiSteer = 0;

    /**
     * Behaviour chosen by decideAI: 0 undecided, 1 steer towards the reference actor, 2 steer away
     * from the player, 3 straight, 4 speed up, 5 slow down, 6 catch up.
     */
    private int aiMode = 0;

    /**
     * Shared by all actors; only tickBob and the player's resetState write it.
     */
    private static int bobOffset;

    /**
     * Ticks until the bob is rerolled; tickBob refills it and resetState starts it at 1228 for the
     * player.
     */
    private static int bobTimer;

    private static int bonusTimer;

    /**
     * Part of the player's speed that does not move it; being static, rivals' stepPhysics calls
     * subtract the player's last value too.
     */
    private static int slipOffset;

    /**
     * Status animation waiting to be shown on Game.statusEffect, -1 after clearPending.
     */
    private static int pendingType;

    /**
     * Ticks the pending effect has run; paint seeks its frame by pendingCount / pendingLimit.
     */
    private static int pendingCount;

    /**
     * Length of the pending effect in ticks.
     */
    private static int pendingLimit;

    private static boolean pendingFlag;

    /**
     * Lower numbers win: setPending replaces the current effect only when none is pending or the
     * new priority number is smaller.
     */
    private static int pendingPriority;

    /**
     * Index into speedThresholds, held at 1 or more by update; static, so one value serves all
     * actors.
     */
    static int thresholdIndex;

    /**
     * 11 or 13 while the player holds full steer on the ground, -1 otherwise.
     */
    static int animCommand;

    /**
     * Ticks spent with animCommand set; reset whenever full steer is reached.
     */
    private static int fullSteerTime;

    /**
     * Rows per slot: updateAI and performAction use entry 2 as the difficulty column and to rank
     * targets, takeDamage zeroes entry 2 when a kind 2 actor dies, and placeRacers copies entry 1
     * into entry 0.
     */
    static int[][] racerTable;

    /**
     * Added to the difficulty value before the pace shift in updateAI, so each unit is worth 2048
     * of target speed.
     */
    private int paceOffset = 0;

    /**
     * Side of the actor; placeRacers puts alternate racers in team 1, and targeting, team damage
     * and messages compare it.
     */
    private int team = 0;

    /**
     * Offset added to frame 22 for the marker drawn over a nearby kind 2 actor.
     */
    int markerIcon = 0;

    /**
     * 0 none, 1 draining through tickDrain, 2 the player is pursuing targetIndex; takeDamage
     * ignores the actor while it is 2.
     */
    private int effectState = 0;

    /**
     * Countdown for tickDrain; performAction starts it at 40.
     */
    private int drainTimer = 0;

    /**
     * Game.actors index the player pursues while effectState is 2.
     */
    private int targetIndex = 0;

    /**
     * Set once the pursuit reaches its target; drawTargetLabel then plays the finishing effect and
     * matches the target's speed.
     */
    private boolean targetCaught = false;

    /**
     * Player banking: started by keys 7 and 8 near the tilt limit, it changes the sideways motion
     * in stepPhysics and the pose in update.
     */
    static boolean banking = false;

    /**
     * Cell index row * configValues[18] + column where banking began; update ends banking more
     * than seven cells later.
     */
    private static int bankCell = 0;

    /**
     * Sideways drift of the last stepPhysics call that applied a curve; reactToHit and collide add
     * it to steerAngle when judging pushes, and banking takes it back off.
     */
    private static int inertia;

    /**
     * Steering input of the last update before it was scaled to ±4061; its sign decides which way
     * tilt moves.
     */
    private static int rawSteerInput;

    private static int laneTimer;

    private static int highSpeedTimer;

    /**
     * Ticks of boost left after setState; pursuit holds it until the target is caught.
     */
    static int boostTimer;

    /**
     * Timed status: a value n lasts n seconds from hitTime, so 3 lasts 3000 ms. 2 blocks the
     * player's steering, 3 stops the player and slows rivals, 4 speeds rivals up, 5 reverses the
     * player's steering, and the player shows a down overlay for values other than 0, 1 and 2.
     */
    private int hitState = 0;

    /**
     * System time in milliseconds when hitState was set.
     */
    private long hitTime = 0;

    /**
     * Item kind held, -1 for none; rollPickup fills it, update or decideAI spends it, and the
     * player's item bar stores it as 8 + kind.
     */
    int attackKind = -1;

    /**
     * Shield points: while above 0, takeDamage takes positive damage from them instead of health.
     */
    int guard = 0;

    /**
     * Frame of the shield label drawn by drawTargetLabel.
     */
    private int guardFrame = 0;

    /**
     * Guard handed out by item kinds 1 and 6.
     */
    private static int defaultGuard = 40;

    /**
     * Set by the player's running attack; updateAI steers the actor away from the player until it
     * sits on ±950.
     */
    private boolean fleeing = false;

    private boolean hasMarked = false;

    /**
     * Marked as pursuit target; updateAI slows it until the player is within 150 and then holds it
     * 1000 below the player's speed.
     */
    private boolean targeted = false;

    int attackMode = 0;

    int hitMode = 0;

    int lastSteppedColumn = -1;

    /**
     * A hit effect is running; drawHitEffects settles accumulatedDamage when it ends.
     */
    private boolean hitPending = false;

    private static int[] flagCounts = new int[10];

    /**
     * Set while toggleQuickAccel has swapped accelRate; update turns it off once speed reaches
     * targetSpeed.
     */
    boolean quickAccel = false;

    /**
     * Index chosen by chooseTarget, -1 meaning the player.
     */
    private int targetActor = 0;

    /**
     * Slot picked for the pursuit message; -1 means the player.
     */
    private int chosenTarget = 0;

    private static int spareCounter = 0;

    /**
     * Damage held back while a hit effect plays near the player; drawHitEffects applies it.
     */
    private int accumulatedDamage = 0;

    /**
     * Amount shown by every active popup, positive for damage and negative for healing; each
     * takeDamage call overwrites it for all of them.
     */
    private int popupValue = 0;

    /**
     * Index into Game.rivalMarkers.
     */
    public int rank = 0;

    /**
     * Slot aimed at by items 10 and 3, -1 for none; paint draws a lock effect over that rival.
     */
    private static int lockedTarget = -1;

    /**
     * Per slot, 1 when item 7 of hero 2 has locked that actor, -1 otherwise.
     */
    private static int[] actorLocked = {-1, -1, -1, -1, -1};

    /**
     * Hop countdown; see applyHop.
     */
    private int hopTimer = 0;

    private int hopStep = 5;

    /**
     * Timer value at which the hop starts to rise.
     */
    private int hopStart = 50;

    private boolean hopped = false;

    /**
     * Calls since the rise began; it also reduces each change of hopStep.
     */
    private int hopCount = 0;

    /**
     * Smaller, lower hop used after bumps from events 24 to 26.
     */
    private boolean smallHop = false;

    /**
     * Spark trail of the player; each nonzero entry is a progress value that drawBody advances by
     * 8 per draw.
     */
    private static int[] hitSparks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Progress of up to six popups, 0 meaning free.
     */
    private int[] damagePopups = {0, 0, 0, 0, 0, 0};

    /**
     * Frame that paint draws for kind 2.
     */
    int drawFrame = 0;

    /**
     * When set, paintFrame and paintSprite clip every module to clipRect instead of the module's
     * own box.
     */
    boolean useClip = false;

    private int[] clipRect = new int[4];

    /**
     * 0 means dead; takeDamage then ignores the actor.
     */
    int health = 200;

    int lastDamage = 0;

    int hurtTimer = 0;

    /**
     * Counted down in updateAI; odd values change the colour argument of the rival's sprite.
     */
    private int flashTimer = 0;

    /**
     * Healing stops here, and paint divides by it for the health bar.
     */
    int maxHealth = 0;

    /**
     * Team 0 rivals measure their distance against this actor; it is rerolled while aiMode is 0
     * and while it points at a dead actor.
     */
    private int helperIndex = 0;

    /**
     * encodePosition of row, column and subColumnPos: one number that grows along the track.
     */
    int positionKey = 0;

    /**
     * Column past the last row at which a finished rival stops; 0 until chosen.
     */
    int targetColumn;

    /**
     * Ticks an AI item has been held, reset when it is used.
     */
    private int itemHeldTicks = 0;

    /**
     * 1 for obstacles spawned by scanEvents, which projectToScreen draws larger.
     */
    private int sizeBoost = 0;

    public Actor() {
    }

    /**
     * Animation-only actor with kind -1, so paint falls through to paintSprite; looping is stored
     * after playAnim, which does not read it.
     */
    public Actor(int id,
                 int animNo,
                 SpriteSheet images,
                 boolean looping) {
        this.kind = -1;
        spawnId = id;
        if (animNo >= 0) {
            playAnim(animNo);
        }
        this.looping = looping;
        bindSheet(images);
    }

    /**
     * Racer or prop; kind is cut to a byte, and only kinds above 0 get the four-entry stateSpeeds
     * array that resetState and update read.
     */
    public Actor(int kind,
                 int spawnId,
                 int animNo,
                 SpriteSheet images,
                 boolean looping) {
        this.kind = (byte) kind;
        if (kind > 0) {
            stateSpeeds = new int[4];
        }
        this.spawnId = spawnId;
        if (animNo >= 0) {
            playAnim(animNo);
        }
        this.looping = true;
        bindSheet(images);
    }

    private void bindSheet(SpriteSheet images) {
        hasImages = true;
        imagesDirty = false;
        this.images = images;
    }

    /**
     * Drops the speed table, bounds and sheet and asks for a collection; resetState, copyFrom and
     * paint need these again, so they must be set before the actor is reused.
     */
    final void release() {
        stateSpeeds = null;
        bounds = null;
        images = null;
        System.gc();
    }

    /**
     * Copies other's driving setup: resetState first, which needs this actor's stateSpeeds, then
     * the rates, the four stateSpeeds into the existing array, and fresh copies of speedThresholds
     * and the twelve bounds entries.
     */
    final void copyFrom(Actor other) {
        resetState(0, 0, 0, 0);
        brakeRate = other.brakeRate;
        accelRate = other.accelRate;
        for (int i = 0; i < 4; i++) {
            stateSpeeds[i] = other.stateSpeeds[i];
        }
        speedThresholds = new int[other.speedThresholds.length];
        for (int i = 0; i < other.speedThresholds.length; i++) {
            speedThresholds[i] = other.speedThresholds[i];
        }
        bounds = new short[12];
        for (int i = 0; i < 12; i++) {
            bounds[i] = other.bounds[i];
        }
        knockback = other.knockback;
    }

    // distance has 10 fractional bits per column
    private void moveAlongTrack(int distance) {
        int offset = 0 << 12;
        if (subColumnPos + distance < 1024) {
            tilt += offset;
            tiltTarget += offset;
            Game.cameraAngle += offset;
        } else {
            int deltaTrackPos = distance - (1024 - subColumnPos);
            int curveToColumnEnd = ((Game.columnCurves[column] * (1024 - subColumnPos)) / 1024) * 0;
            tilt += curveToColumnEnd;
            tiltTarget += curveToColumnEnd;
            Game.cameraAngle += curveToColumnEnd;
            int remaining = deltaTrackPos;
            int col = column;
            while (remaining > 1024) {
                col++;
                if (col == 200) {
                    col = 0;
                }
                int passedCurve = 0;
                tilt += passedCurve;
                tiltTarget += passedCurve;
                Game.cameraAngle += passedCurve;
                remaining -= 1024;
            }
            if (remaining > 0) {
                col++;
                if (col == 200) {
                    col = 0;
                }
                int curveIntoColumn = (Game.columnCurves[col] * remaining / 1024) * 0;
                tilt += curveIntoColumn;
                tiltTarget += curveIntoColumn;
                Game.cameraAngle += curveIntoColumn;
            }
        }
        // tilt, tiltTarget and the shared camera angle are held within ±190.
        if (tilt > 190) {
            tilt = 190;
        } else if (tilt < -190) {
            tilt = -190;
        }
        if (tiltTarget > 190) {
            tiltTarget = 190;
        } else if (tiltTarget < -190) {
            tiltTarget = -190;
        }
        if (Game.cameraAngle > 190) {
            Game.cameraAngle = 190;
        } else if (Game.cameraAngle < -190) {
            Game.cameraAngle = -190;
        }
        // Normalises subColumnPos into 0..1023 and carries whole columns. Example: 900 + 300 =
        // 1200 moves one column on and leaves 176. Passing column configValues[18] starts the next
        // row at column 0, and for the player counts a lap.
        subColumnPos += distance;
        while (subColumnPos >= 1024) {
            // Only the player adds up the curve and slope of each column it leaves; the backward
            // loop takes them off again.
            if (kind == 1) {
                Game.curveTotal += Game.columnCurves[column];
                Game.slopeTotal += Game.columnSlopes[column];
            }
            subColumnPos -= 1024;
            column++;
            if (column == Game.configValues[18]) {
                row++;
                column = 0;
                if (this == Game.playerSprite) {
                    Game.cycleCounter++;
                }
            }
        }
        // A negative distance moves back. Going below column 0 wraps to the last column of the
        // previous row.
        while (subColumnPos < 0) {
            if (kind == 1) {
                Game.curveTotal -= Game.columnCurves[column];
                Game.slopeTotal -= Game.columnSlopes[column];
            }
            subColumnPos += 1024;
            column--;
            if (column < 0) {
                column = Game.configValues[18] - 1;
                row--;
            }
        }
    }

    /**
     * Places the actor distance ahead of the given cell at lateral 200. Previous positions are
     * stored after the move, so the first sweep sees no motion. Needs stateSpeeds. For the player
     * it also resets the bob and takes slot 2.
     */
    final void resetState(int row,
                          int column,
                          int subColumnPos,
                          int distance) {
        lateralPos = 200;
        prevLateralPos = lateralPos;
        tilt = 0;
        this.row = row;
        this.column = column;
        this.subColumnPos = subColumnPos;
        moveAlongTrack(distance);
        prevRow = this.row;
        prevSubPos = this.subColumnPos;
        prevColumn = this.column;
        altitude = 0;
        airVelocity = 0;
        slope = 0;
        eventType = 0;
        speed = 0;
        speedDelta = 0;
        moveStep = 0;
        state = 1;
        // Starts in state 1 from standstill, so the first steps ease up towards stateSpeeds[1].
        targetSpeed = stateSpeeds[state];
        knockedBack = false;
        knockTimer = 0;
        ragdoll = false;
        steerAngle = 0;
        steerLevel = 0;
        poseIndex = 9;
        prevSteerLevel = steerLevel;
        prevPoseIndex = poseIndex;
        slot = -1;
        if (kind == 1) {
            bobOffset = 0;
            bobTimer = 1228;
            slot = 2;
        }
        wallContact = 0;
    }

    /**
     * Clip for every module until clearClipRect; drawTargetLabel sets a 1 by 1 rect to hide the
     * player overlay.
     */
    final void setClipRect(int x,
                           int y,
                           int width,
                           int height) {
        useClip = true;
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = width;
        clipRect[3] = height;
    }

    /**
     * Turns the fixed clip off and resets the stored rect to the full 240 by 320 screen.
     */
    final void clearClipRect() {
        useClip = false;
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = 240;
        clipRect[3] = 320;
    }

    /**
     * Restarts animNo at step 0 at the current position.
     */
    public final void playAnim(int animNo) {
        setFrame(animNo, 0, posX, posY);
    }

    /**
     * Loads step frameStep of animation animIndex; the step wraps by the length, so step 6 of a
     * four-step animation shows step 2.
     */
    private void setFrame(int animIndex,
                          int frameStep,
                          int posX,
                          int posY) {
        this.posX = (short) posX;
        this.posY = (short) posY;
        // Without animation data only the position changes.
        if (spawnId == -1) {
            return;
        }
        short start = animStarts[spawnId][animIndex];
        int length = animStarts[spawnId][animIndex + 1] - start;
        // An empty animation leaves the current frame, animIndex and finished untouched.
        if (length == 0) {
            return;
        }
        int step = frameStep % length;
        frame = frameIndices[spawnId][start + step] & 255;
        frameTicks = frameDurations[spawnId][start + step] & 255;
        // Offsets are stored as an x,y pair per frame. The shift binds after the addition, so the
        // index is (start + step) * 2.
        frameOffsetX = frameOffsets[spawnId][start + step << 1];
        frameOffsetY = frameOffsets[spawnId][(start + step << 1) + 1];
        this.frameStep = step;
        this.animIndex = animIndex;
        finished = false;
    }

    public final void setPosition(int x,
                                  int y) {
        posX = (short) x;
        posY = (short) y;
    }

    /**
     * Hit reaction by direction: 1 and 2 push sideways, 0 is a knockout, 4 only sets knockedBack,
     * and any other value reacts like a left push for the player. Every direction sets knockedBack
     * and clears ragdoll.
     */
    private void reactToHit(int dir) {
        knockedBack = true;
        ragdoll = false;
        if (dir == 1) {
            if (kind == 1) {
                // Direction 1 raises steerAngle so that it plus the drift is at least 50; the
                // player also gets effect 7 and a shake, and other actors take steer level -1.
                if (steerAngle + inertia < 50) {
                    steerAngle = 50 - inertia;
                }
                setPending(7, 819, false, 10);
                Game.startShake(1638, 1, 0, 2);
            } else {
                if (steerAngle + inertia < 50) {
                    steerAngle = 50 - inertia;
                }
                steerLevel = -1;
            }
            knockTimer = 1638;
            return;
        }
        // Mirror of direction 1: steering at most -50 with effect 8 for the player and steer level
        // 1 for others.
        if (dir == 2) {
            if (kind == 1) {
                if (steerAngle + inertia > -50) {
                    steerAngle = -50 - inertia;
                }
                setPending(8, 819, false, 10);
                Game.startShake(1638, 1, 0, 2);
            } else {
                if (steerAngle + inertia > -50) {
                    steerAngle = -50 - inertia;
                }
                steerLevel = 1;
            }
            knockTimer = 1638;
            return;
        }
        // Knockout: over 12288 ticks the angle carries the actor to the mirror of its sideways
        // position; lateralPos 300 gives -(600 << 12) / 12288 = -200, which moves 600 in all.
        if (dir == 0) {
            knockTimer = 12288;
            steerAngle = (-(lateralPos << 1) << 12) / knockTimer;
            if (altitude == 0) {
                // A grounded actor is thrown upward at a random speed.
                airVelocity = Game.randomRange(600, 1000) << 12;
                altitude = 1;
            }
            // The player falls back to cruising and loses its boost; other actors start slow
            // motion.
            if (kind == 1) {
                state = 1;
                Game.cameraEaseTimer = 6144;
                boostTimer = 0;
                Game.startShake(1638, 0, 1, 4);
            } else {
                Game.startSlowMotion();
            }
            return;
        }
        if (dir == 4) {
            return;
        } else {
            // Other directions steer the player to at most -50 with effect 15 and a shake; other
            // actors only get the timer.
            if (kind == 1) {
                if (steerAngle + inertia > -50) {
                    steerAngle = -50 - inertia;
                }
                setPending(15, 819, false, 10);
                Game.startShake(1638, 1, 0, 2);
            }
            knockTimer = 1638;
        }
    }

    /**
     * Public entry that steps the animation by one tick.
     */
    public final void updateAnimation() {
        advanceAnimation();
    }

    /**
     * Queues status effect type for limit ticks; pendingFlag is always stored false, so
     * tickPending clears the effect once it runs past limit.
     */
    static void setPending(int type,
                           int limit,
                           boolean flag,
                           int priority) {
        if (pendingType == -1 || pendingPriority > priority) {
            pendingType = type;
            pendingCount = 0;
            pendingLimit = limit;
            pendingFlag = false;
            pendingPriority = priority;
        }
    }

    /**
     * Shows the step at progress num / den of animation index on actor and paints it there; length
     * 10 with num 2048 and den 4096 shows step 5. Returns true when progress reaches the end and
     * the last step is held; a null actor paints nothing and returns false.
     */
    private static boolean seekFrame(Actor actor,
                                     int index,
                                     int posX,
                                     int posY,
                                     int num,
                                     int den) {
        boolean reachedEnd = false;
        if (null == actor) {
            return false;
        }
        int animIndex = index;
        short start = animStarts[actor.spawnId][animIndex];
        int length = animStarts[actor.spawnId][animIndex + 1] - start;
        int step;
        if ((step = num * length / den) > length - 1) {
            step = length - 1;
            reachedEnd = true;
        }
        actor.playAnim(index);
        actor.setFrame(index, step, posX, posY);
        actor.paint(Game.graphics);
        return reachedEnd;
    }

    /**
     * Advances the pending effect by ticks; past its limit it wraps when pendingFlag is set and is
     * cleared otherwise.
     */
    static void tickPending(int ticks) {
        if (pendingType >= 0
                && (pendingCount += ticks) > pendingLimit) {
            if (pendingFlag) {
                pendingCount -= pendingLimit;
            } else {
                clearPending();
            }
        }
    }

    /**
     * One step of dt ticks: speed easing, steering towards steerTarget, optional curve drift, the
     * sideways step, the forward move, jump and landing, then the wall test.
     */
    private void stepPhysics(int dt,
                             int steerTarget,
                             boolean applyCurve) {
        // The previous position is stored first so that collide and scanEvents can sweep from it.
        prevLateralPos = lateralPos;
        prevSubPos = subColumnPos;
        prevColumn = column;
        prevRow = row;
        int oldSpeed = speed;
        if (!knockedBack) {
            if (targetSpeed == 0) {
                // With no target speed the actor brakes by brakeRate per 4096 ticks and stops at zero.
                speedDelta = -(brakeRate * dt >> 12);
                speed += speedDelta;
                if (speed < 0) {
                    speed = 0;
                }
            } else {
                int rate = accelRate;
                speedDelta = speed;
                // Closes a fraction of the gap to targetSpeed equal to dt * accelRate / 4096,
                // clamped to 0..1. Example: dt 4096 and accelRate 1024 close a quarter of the gap.
                // speedDelta keeps only this eased change; the fixed push of 2000 per 4096 ticks
                // is added after it.
                speed += Math.min(Math.max(dt * rate >> 12, 0), 4096) * (targetSpeed - speed) >> 12;
                speedDelta = speed - speedDelta;
                speed += dt * 2000 >> 12;
            }
            // With no steering target the angle decays towards 0 by dt * (knockback + |tiltTarget|
            // * 15) / bounds[1], and snaps to 0 when that step is at least the remaining angle.
            if (steerTarget == 0) {
                int decay;
                if (Math.abs(decay = dt * (knockback + Math.abs(tiltTarget) * 15) / bounds[1]) >= Math.abs(steerAngle)) {
                    steerAngle = 0;
                } else if (steerAngle < 0) {
                    steerAngle += decay;
                } else if (steerAngle > 0) {
                    steerAngle -= decay;
                }
            } else {
                // Steering moves the angle by dt times the gap, plus a tilt bias unless banking,
                // over bounds[0]; a step that rounds to 0 becomes ±1 so the angle still moves, and
                // the step doubles in the air.
                int step = dt * (steerTarget - steerAngle + (banking ? 0 : tiltTarget * 15)) / bounds[0];
                if (steerAngle != steerTarget && step == 0) {
                    step = steerTarget >= 0 ? 1 : -1;
                }
                if (altitude != 0) {
                    step <<= 1;
                }
                steerAngle += step;
                if (steerAngle > 2500) {
                    steerAngle = 2500;
                } else if (steerAngle < -2500) {
                    steerAngle = -2500;
                }
            }
        }
        // Only the player sets slipOffset, which halves the speed above 261688; at 300000 the
        // excess is 38312, of which 19156 is taken off.
        if (kind == 1) {
            if (oldSpeed > 261688) {
                slipOffset = oldSpeed - 261688 - (oldSpeed - 261688 >> 1);
            } else {
                slipOffset = 0;
            }
        }
        int effectiveSpeed = oldSpeed - slipOffset;
        if (applyCurve) {
            // Curve drift: the column curve times 4096 / 91, times a speed factor that equals 950
            // at speed 91022. A curve of 91 at that speed drifts 950 per 4096 ticks, and the same
            // drift is kept in inertia.
            int curve = (Game.columnCurves[column] << 12) / 91;
            int factor = (effectiveSpeed << 12) / 91022 * 950 >> 12;
            int drift = factor * curve >> 12;
            lateralPos += drift * dt >> 12;
            inertia = drift;
        }
        if (speed != 0) {
            // Sideways shift: tilt * 4 / 14 plus steerAngle * dt / 4096; tilt 70 with no steering
            // gives 20.
            int shift = (tilt << 2) / 14 + (steerAngle * dt >> 12);
            int lateralStep;
            // Ordinary steering moves two thirds of shift, so shift 30 gives 20. Targets beyond
            // ±100000, as set by fleeing, move twice shift.
            if (steerTarget < 100000 && steerTarget > -100000) {
                lateralStep = (shift << 2) / 6;
            } else {
                lateralStep = shift << 1;
            }
            // On the ground a banking player undoes the drift, takes half the steer angle and a
            // fixed ±1500 by tilt sign per 8192 ticks; in the air only half the steer angle moves
            // it, without tilt.
            if (altitude == 0) {
                if (kind == 1 && banking) {
                    lateralPos -= inertia * dt >> 12;
                    lateralPos += steerAngle * dt >> 13;
                    lateralPos += (tilt < 0 ? -1500 : 1500) * dt >> 13;
                } else {
                    lateralPos += lateralStep;
                }
            } else {
                lateralPos += (steerAngle >> 1) * dt >> 12;
            }
        }
        // Forward distance: effective speed times dt / 4096, over 40; 40960 at dt 4096 gives 1024,
        // one column.
        moveStep = (effectiveSpeed * dt >> 12) / 40;
        // The slope before the move decides whether the actor takes off.
        int oldSlope = Game.columnSlopes[column];
        moveAlongTrack(moveStep);
        slope = Game.columnSlopes[column];
        landed = false;
        if (altitude == 0) {
            // Leaving a column whose slope is more than 22 above the new one launches a jump: the
            // old slope's convTable value times moveStep / dt becomes the upward speed, and the
            // first rise is lowered by the new slope over the distance already into the column.
            if (oldSlope - slope > 22) {
                airVelocity = Game.convTable[512 - oldSlope & 0x7ff] * moveStep / dt;
                altitude = (airVelocity >> 12) * dt >> 12;
                altitude -= Game.convTable[512 - slope & 0x7ff] * subColumnPos >> 12;
                maxAltitude = altitude;
            }
        } else {
            // In the air the height follows airVelocity less the slope's rise over the step, and
            // the peak is tracked for the landing.
            altitude += (airVelocity >> 12) * dt >> 12;
            altitude -= Game.convTable[512 - slope & 0x7ff] * moveStep >> 12;
            if (altitude > maxAltitude) {
                maxAltitude = altitude;
            }
            airVelocity -= dt * 2200;
            // On touching down, falling faster than 4915200 bounces back at a quarter of the speed
            // when tumbling and moving, or a third on a flat column; otherwise the actor lands and
            // stops at 0.
            if (altitude <= 0) {
                landed = true;
                if (ragdoll && speed > 0 && airVelocity < -4915200) {
                    airVelocity = -airVelocity / 4;
                    altitude = 1;
                } else if (airVelocity < -4915200 && slope == 0) {
                    airVelocity = -(airVelocity / 3);
                    altitude = 1;
                } else {
                    airVelocity = 0;
                    altitude = 0;
                }
            }
        }
        // Wall test with the steer-dependent half widths: lateralPos -850 with half widths of 100
        // against leftLimit -900 gives left -950 and right -750, so wallContact 1; if both sides
        // cross, the right check runs last and sets wallSide 2.
        wallContact = 0;
        int left = lateralPos - bounds[6 + steerLevel];
        int right = lateralPos + bounds[6 - steerLevel];
        int leftEdge = leftLimit();
        if (left < leftEdge) {
            wallSide = 1;
            if (right < leftEdge) {
                wallContact = 2;
            } else {
                wallContact = 1;
            }
        }
        int rightEdge = rightLimit();
        if (right > rightEdge) {
            wallSide = 2;
            if (left > rightEdge) {
                wallContact = 2;
                return;
            }
            wallContact = 1;
        }
    }

    /**
     * Switches the quick start on with rate as the new accelRate, or back to the hero's base rate,
     * both through Game.toSubpixel with 8, and queues effect 14 either way.
     */
    private void toggleQuickAccel(int rate,
                            boolean wasQuickAccel) {
        if (!quickAccel) {
            quickAccel = true;
            accelRate = Game.toSubpixel(rate, 8);
        } else {
            quickAccel = false;
            accelRate = Game.toSubpixel(Game.accelRates[Game.playerHero], 8);
        }
        setPending(14, 4096, false, 10);
    }

    /* 左边界 */
    private int leftLimit() {
        // Half-width configValues[8], less a margin of 100, narrowed by the lane count in bits 2-3 of
        // the column flags. Example: half-width 1000 and two lanes of 200 give -500.
        return -Game.configValues[8] + 100 + (((Game.typeTable[column] >> 2) & 3) * Game.laneWidth);
    }

    /* 右边界 */
    private int rightLimit() {
        // Mirror of leftLimit with the lane count from bits 4-5; half-width 1000 and one lane of
        // 200 give 700.
        return (Game.configValues[8] - 100) - (((Game.typeTable[column] >> 4) & 3) * Game.laneWidth);
    }

    /**
     * Enters boost level boostState: camera ease, a shake chosen by the level, 14336 ticks of
     * boost, one unit of 1024 taken from the boost meter, and a bit set in tickValue.
     */
    private void setState(int boostState) {
        state = boostState;
        Game.cameraEaseTimer = 6144;
        if (state == 2)
            Game.startShake(6144, 0, 1, 2);
        else
            Game.startShake(6144, 0, 1, 3);
        boostTimer = 14336;
        Game.boostMeter -= 1024;
        Game.tickValue |= 524288;
    }

    /**
     * pendingType -1 lets the next setPending through whatever its priority.
     */
    static void clearPending() {
        pendingType = -1;
        pendingCount = 0;
        pendingPriority = 100;
    }

    /**
     * Per-tick upkeep for actors other than the player: the previous position is set to the
     * current one and steering dropped, and the actor is deactivated once more than one column
     * (1024) behind the player.
     */
    final void checkPassed() {
        if (!active) {
            return;
        }
        // Events 9 and 24 to 26 stay in play after being touched, so only distance retires them.
        if (eventType == 9 || eventType == 24
                || eventType == 25 || eventType == 26) {
            prevSubPos = subColumnPos;
            prevColumn = column;
            prevLateralPos = lateralPos;
            prevRow = row;
            steerAngle = 0;
            if (distanceTo(Game.playerSprite) < -1024) {
                active = false;
                return;
            }
            return;
        }
        // Any other actor that has been hit leaves play at once.
        if (knockedBack) {
            active = false;
            return;
        }
        prevSubPos = subColumnPos;
        prevColumn = column;
        prevLateralPos = lateralPos;
        prevRow = row;
        steerAngle = 0;
        if (distanceTo(Game.playerSprite) < -1024) {
            active = false;
        }
    }

    static void clearFlags() {
        for (int i = 0; i < 10; i++) {
            flagCounts[i] = 0;
        }
    }

    /**
     * Signed track distance to actor, positive when this actor is ahead.
     */
    private int distanceTo(Actor actor) {

        return positionDelta(row, column, subColumnPos,
                actor.row,
                actor.column,
                actor.subColumnPos);
    }

    /**
     * Track distance from the second position to the first in sub-steps. Only the sign of the row
     * gap counts, so rows more than one apart still add a single row of columns. With 200 columns,
     * row 2, column 3, sub 100 against row 1, column 198, sub 900 gives columnDelta 5 and 5120 +
     * 100 - 900 = 4320.
     */
    private static int positionDelta(int fRow,
                                     int fColumn,
                                     int fSubColumn,
                                     int row,
                                     int column,
                                     int subColumn) {
        int rowSign = 0;
        if (fRow - row > 0) {
            rowSign = 1;
        } else if (fRow - row == 0) {
            rowSign = 0;
        } else {
            rowSign = -1;
        }
        int columnDelta = (fColumn - column) + (rowSign * Game.configValues[18]);
        return ((columnDelta << 10) + fSubColumn) - subColumn;
    }

    /**
     * One number per track position; with 200 columns, row 1, column 5, sub 10 gives (205 << 10) +
     * 10 = 209930.
     */
    private static int encodePosition(int row,
                                      int column,
                                      int subpos) {
        return ((column + (row * Game.configValues[18])) << 10) + subpos;
    }

    /**
     * Player tick: input, tutorial, items, boost and pursuit, then physics, wall scraping, steer
     * level and pose, landing, speed bands, camera and bob.
     */
    final void update(int dt) {
        // Last tick's steer level and pose feed the hysteresis further down.
        prevSteerLevel = steerLevel;
        prevPoseIndex = poseIndex;
        positionKey = encodePosition(row, column, subColumnPos);
        tickPending(dt);
        if (bonusTimer > 0) {
            bonusTimer -= dt;
        }
        // After the race the player coasts in state 0 with knockouts, steering and pending effects
        // cleared and no curve drift.
        if (Game.raceOver) {
            state = 0;
            targetSpeed = stateSpeeds[state];
            if (lateralPos >= Game.configValues[8]) {
                lateralPos = Game.configValues[8];
            } else if (lateralPos <= -Game.configValues[8]) {
                lateralPos = -Game.configValues[8];
            }
            knockTimer = 0;
            ragdoll = false;
            knockedBack = false;
            steerAngle = 0;
            animCommand = -1;
            stepPhysics(dt, 0, false);
            steerLevel = 0;
            poseIndex = 9;
            clearPending();
            Game.tickValue |= 65536;
        } else {
            // Grounded is judged before moving; in the air steerInput starts from steerAngle plus
            // a sixteenth of it per 4096 ticks, on the ground from 0.
            boolean wasGrounded = altitude == 0;
            //更新角度
            int steerInput = wasGrounded ? 0 : (steerAngle + ((((steerAngle) >> 4)) * (dt) >> 12));
            boolean itemKey = false;
            if (Game.keyStates[5] == 1) {
                itemKey = true;
            }
            // Tutorial script: most steps wait for the player to reach a cell row * 200 + column
            // (step 0 fires at row 1, column 1) or act at once, and hand the step change to
            // Game.handleEvent.
            if (Game.tutorialMode) {
                //教学模式逻辑
                System.out.println("TutorModeProgress   " + Game.tutorialStep);
                switch (Game.tutorialStep) {

                    case 0:
                        if ((this.row * 200 + this.column) == 201) {
                            Game.handleEvent(100);
                        }
                        break;
                    case 1:
                        Game.handleEvent(101);
                        break;
                    case 2:
                        Game.handleEvent(102);
                        break;
                    case 3:
                        Game.handleEvent(103);
                        break;
                    case 4:
                        if ((this.row * 200 + this.column) == Game.tutorialMark) {
                            Game.handleEvent(105);
                        }
                        break;
                    case 5:
                        if ((this.row * 200 + this.column) == Game.tutorialMark + 10) {
                            Game.handleEvent(106);
                        }
                        break;
                    case 6:
                        if (Game.tutorialMark == (this.row * 200 + this.column)) {
                            Game.handleEvent(107);
                        }
                        break;
                    case 7:
                        if (Game.pursuing == 1) {
                            itemKey = false;
                        } else {
                            if (Game.tutorialMark == (this.row * 200 + this.column)) {
                                Game.handleEvent(108);
                            }
                        }
                        break;
                    // Step 8 gives item 13 into the first slot twenty cells after the mark and
                    // arms step 9 one cell ahead.
                    case 8:
                        if ((this.row * 200 + this.column) == Game.tutorialMark + 20) {
                            Game.itemSlots[0] = 13;
                            Game.tutorialStep = 9;
                            Game.tutorialMark = (this.row * 200 + this.column) + 1;
                        }
                        break;
                    case 9:
                        if (Game.tutorialMark == (this.row * 200 + this.column)) {
                            Game.handleEvent(110);
                        }
                        break;
                    case 10:
                        Game.pursuing = 0;
                        if ((Game.tutorialMark - 1) == (this.row * 200 + this.column)) {
                            Game.handleEvent(112);
                        }
                        break;
                    case 11:
                        if ((Game.tutorialMark - 1) == (this.row * 200 + this.column)) {
                            Game.itemSlots[0] = 11;
                            Game.itemSlots[1] = 15;
                            itemKey = false;
                        } else {
                            if (Game.tutorialMark == (this.row * 200 + this.column)) {
                                Game.handleEvent(113);
                            }
                        }
                        break;
                    // Step 12 turns the item key into an event while the cursor is off slot 1 and
                    // slot 1 holds an item.
                    case 12:
                        if (itemKey && Game.itemCursor != 1 && Game.itemSlots[1] != 0) {
                            Game.handleEvent(111);
                            itemKey = false;
                        }
                        if ((Game.tutorialMark - 1) == (this.row * 200 + this.column)) {
                            Game.handleEvent(114);
                        }
                        break;
                    case 13:
                        if (Game.tutorialMark == (this.row * 200 + this.column)) {
                            Game.handleEvent(115);
                        }
                        break;
                    case 14:
                        if (Game.tutorialMark == (this.row * 200 + this.column)) {
                            Game.handleEvent(116);
                        }
                        break;
                    // Step 15 ends the tutorial when screenState is 35: a replay restarts it,
                    // otherwise the game saves and switches state; both clear the first item and
                    // the boost refill.
                    case 15:
                        if (Game.screenState == 35) {
                            if (Game.tutorialReplay) {
                                Game.tutorialMode = true;
                                Game.setState(26);
                                Game.tutorialStep = 0;
                            } else {
                                Game.tutorialMode = false;
                                Game.setStateWithSub(8, 12);
                                Game.stopMusic();
                                Game.saveOrLoadRecord(true);
                            }
                            Game.itemShown[0] = false;
                            Game.itemSlots[0] = 0;
                            Game.boostRefill = 0;
                            System.gc();
                        }
                        break;
                    default:
                        break;
                }
                // While pursuing is 1 the item key is ignored.
                if (Game.pursuing == 1) {
                    itemKey = false;
                }
            }
            // A timed hitState ends once more than hitState seconds have passed since hitTime,
            // with Game.deadline taken off the clock; when hitState 3 ends this way the player
            // cruises again and quickAccel toggles.
            if (hitState > 0) {
                boolean resumeAfter = false;
                if (hitState == 3) {
                    resumeAfter = true;
                }
                hitState = System.currentTimeMillis() - Game.deadline - hitTime > hitState * 1000 ? 0 : hitState;
                if (resumeAfter && hitState == 0) {
                    state = 1;
                    toggleQuickAccel(280, quickAccel);
                }
            }
            // deadline only applies while a hitState is running.
            if (hitState <= 0) {
                Game.deadline = 0L;
            }
            // Keys 3 and 4 steer by ±knockback and end banking; keys 7 and 8 steer the same way
            // and start banking when tilt is past -119 or 118, remembering the cell. hitState 5
            // reverses every direction.
            if (!ragdoll) {
                if (Game.keyStates[3] > 0) {
                    if (hitState == 5) {
                        steerInput = knockback;
                    } else {
                        steerInput = -knockback;
                    }
                    banking = false;
                } else if (Game.keyStates[4] > 0) {
                    if (hitState == 5) {
                        steerInput = -knockback;
                    } else {
                        steerInput = knockback;
                    }
                    banking = false;
                } else if (Game.keyStates[7] > 0) {
                    if (hitState == 5) {
                        steerInput = knockback;
                    } else {
                        steerInput = -knockback;
                    }
                    if (tilt < -119) {
                        banking = true;
                        bankCell = row * Game.configValues[18] + column;
                    }
                } else if (Game.keyStates[8] > 0) {
                    if (hitState == 5) {
                        steerInput = -knockback;
                    } else {
                        steerInput = knockback;
                    }
                    if (tilt > 118) {
                        banking = true;
                        bankCell = row * Game.configValues[18] + column;
                    }
                }

                // keyStates[2] below 0 returns to cruising; above 0 it stops outside the tutorial
                // and cancels any boost.
                if (Game.keyStates[2] < 0) {
                    state = 1;
                } else if (Game.keyStates[2] > 0) {
                    if (!Game.tutorialMode && state != 0) {
                        if (state > 1) {
                            boostTimer = 0;
                        }
                        state = 0;
                        Game.cameraEaseTimer = 6144;
                    }
                } else if (Game.isKeyJustPressed(1)) {
                    // Key 1 moves the cursor to the next shown slot, back to 0 past the end or at
                    // a hidden slot.
                    if (Game.itemCursor >= 0) {
                        Game.progressFlags |= 2097152;
                        ++Game.itemCursor;
                        if (Game.itemCursor == Game.itemShown.length) {
                            Game.itemCursor = 0;
                        } else if (!Game.itemShown[Game.itemCursor]) {
                            Game.itemCursor = 0;
                        }
                    }
                } else if (!Game.finished && itemKey
                        && (Game.itemShown[0] || Game.itemShown[1] || Game.itemShown[2] || Game.itemShown[3])) {
                    //攻击键
                    Game.progressFlags |= 1048576;
                    // The slot value less 8 is the item kind, since rollPickup stores 8 + kind;
                    // kinds without a case still reset the cursor below.
                    attackKind = Game.itemSlots[Game.itemCursor] - 8;
                    switch (attackKind) {
                        case 0:
                            performAction(0, 18, Game.playerActionEffect);
                            break;
                        case 1:
                            performAction(1, 13, Game.playerActionEffect);
                            break;
                        case 3:
                            performAction(3, 6, Game.playerActionEffect);
                            break;
                        case 5:
                            performAction(5, 11, Game.playerActionEffect);
                            break;
                        case 4:
                            performAction(4, 1, Game.playerActionEffect);
                            break;
                        case 6:
                            performAction(6, 10, Game.playerActionEffect);
                            break;
                        case 10:
                            performAction(10, 12, Game.playerActionEffect);
                            break;
                        case 9:
                            performAction(9, 9, Game.playerActionEffect);
                            break;
                        case 7:
                            performAction(7, 10, Game.playerActionEffect);
                            break;
                        case 8:
                            performAction(8, 3, Game.playerActionEffect);
                            break;
                        default:
                            break;
                    }
                    // The cursor goes back to slot 0, or to -1 with every slot cleared once slot 0
                    // shows nothing.
                    Game.itemCursor = (!Game.itemShown[0] ? -1 : 0);
                    if (Game.itemCursor == -1) {
                        for (int i = 0; i < Game.itemSlots.length; i++) {
                            Game.itemSlots[i] = 0;
                        }
                    }
                    // In game mode 4 the attacking kinds 3, 7, 9 and 10 count towards menuCount.
                    if (Game.gameMode == 4 && (attackKind == 3 || attackKind == 7 || attackKind == 9 || attackKind == 10)) {
                        Game.menuCount++;
                    }
                    Game.flashLevel++;
                    Game.startTransition();
                    // Tutorial steps 7, 10 and 12 put the next mark 13, 16 or 20 cells ahead and
                    // set pursuing to 2.
                    if (Game.tutorialMode && (Game.tutorialStep == 7 || Game.tutorialStep == 10 || Game.tutorialStep == 12)) {
                        int ahead = 13;
                        if (Game.tutorialStep == 10) {
                            ahead = 16;
                        } else if (Game.tutorialStep == 12) {
                            ahead = 20;
                        }
                        Game.tutorialMark = (this.row * 200 + this.column) + ahead;
                        Game.pursuing = 2;
                    }
                }

                updateTargetLocks();
                // A full unit of boost meter raises the state one boost level, up to 3; setState
                // spends the unit.
                if (Game.boostMeter >= 1024) {
                    if (state < 2) {
                        setState(2);
                    } else if (state == 2) {
                        setState(3);
                    }
                }
                // hitState 2 cancels steering and 3 stops a moving player.
                if (hitState == 2) {
                    steerInput = 0;
                } else if (hitState == 3) {
                    if (speed != 0) {
                        state = 0;
                    }
                }
                // A player at standstill in state 0 goes back to cruising unless the race is over.
                if (speed == 0) {
                    if (state == 0 && !Game.raceOver) {
                        state = 1;
                    }
                }
                // When the item effect ends (the action effect finishes, or the hero effect does
                // for animations 10 and 11 and for kinds 9 and 10), the overlay clip, hero effect,
                // pose and every actor's marks are reset, and a caught pursuit also ends the
                // drain.
                if (actionType != -1) {
                    if (Game.playerActionEffect.finished
                            || (Game.playerActionEffect.animIndex == 10 && Game.heroEffect.finished)
                            || (Game.playerActionEffect.animIndex == 11 && Game.heroEffect.finished)
                            || ((actionType == 9 || actionType == 10) && Game.heroEffect.finished)) {
                        Game.playerOverlay.clearClipRect();
                        Game.heroEffect.playAnim(0);
                        actionType = -1;
                        poseIndex = 4;
                        if (targetCaught) {
                            effectState = 0;
                        }
                        targetCaught = false;
                        for (int k = 0; k < Game.racerCount; k++) {
                            Game.actors[k].hasMarked = false;
                            Game.actors[k].targeted = false;
                        }
                    }
                }
                tickDrain();
                // Pursuit steers by ±10 towards the target until within 200, then locks to its
                // lane. The state stays 3 until targetCaught is set.
                if (Game.playerSprite.effectState == 2) {
                    Actor target = Game.actors[targetIndex];
                    int diffX;
                    int chaseSteer;
                    if ((diffX = (this.lateralPos - target.lateralPos)) < -200) {
                        chaseSteer = 10;
                    } else if (diffX > 200) {
                        chaseSteer = -10;
                    } else {
                        this.lateralPos = target.lateralPos;
                        chaseSteer = 0;
                    }
                    steerInput = chaseSteer;
                    state = 3;
                    if (targetCaught) {
                        state = 1;
                    }
                }
                // Banking ends more than seven cells after it began, or when stopped.
                if (row * Game.configValues[18] + column - bankCell > 7 || state == 0) {
                    banking = false;
                }
                // For character 0, a running attack marks as fleeing every actor less than 1000
                // behind the player and within 500 sideways. Team 1 actors among them lose 60.
                if (Game.heroEffect.frameStep > 0 && (!Game.heroEffect.finished) && Game.selectedIndex == 0) {
                    for (int i = 0; i < Game.racerCount; i++) {
                        int aheadOfOther;
                        if ((aheadOfOther = positionDelta(row, column, subColumnPos,
                                Game.actors[i].prevRow,
                                Game.actors[i].prevColumn,
                                Game.actors[i].prevSubPos)) < 1000
                                && aheadOfOther > 0
                                && Math.abs(lateralPos - Game.actors[i].lateralPos) < 500) {
                            Game.actors[i].fleeing = true;
                            if (Game.actors[i].team == 1) {
                                Game.actors[i].takeDamage(60);
                            }
                        }
                    }
                }
            }
            // Tilt moves unless banking hard against ±190. Steering above speed 5688 pushes tilt
            // and tiltTarget by dt * 998 / 8192 in its direction, 499 per 4096 ticks, within ±190;
            // otherwise tiltTarget closes half its gap to tilt.
            if (!banking || Math.abs(tilt) != 190) {
                int tiltStep = dt * 998 >> 12 >> 1;
                int trimSign = 0;
                if (rawSteerInput != 0) {
                    trimSign = rawSteerInput > 0 ? 1 : -1;
                }
                int tiltChange;
                if ((tiltChange = trimSign * tiltStep) != 0
                        && speed > 5688) {
                    tilt += tiltChange;
                    tiltTarget += tiltChange;
                    if (tilt < -190) {
                        tilt = -190;
                    }
                    if (tiltTarget < -190) {
                        tiltTarget = -190;
                    }
                    if (tilt > 190) {
                        tilt = 190;
                    }
                    if (tiltTarget > 190) {
                        tiltTarget = 190;
                    }
                } else {
                    int tiltGap;
                    tiltTarget += (tiltGap = tilt - tiltTarget) >> 1;
                }
            }
            // While boosting, pursuit holds the timer until the player is less than 500 behind the
            // target, then ends the boost and hits the target for the hero's bonus plus 20;
            // without pursuit the timer runs down.
            if (boostTimer > 0) {
                int points = Game.bonusTable[Game.heroStats[Game.selectedIndex][0]];
                if (Game.playerSprite.effectState == 2) {
                    int aheadOfTarget;
                    if ((aheadOfTarget = (positionDelta(row, column, subColumnPos,
                            Game.actors[targetIndex].prevRow,
                            Game.actors[targetIndex].prevColumn,
                            Game.actors[targetIndex].prevSubPos))) > -500) {
                        System.out.println("\u8ffd\u6740\u53d6\u6d88");
                        boostTimer = 0;
                        state = 1;
                        targetCaught = true;
                        hitActor(targetIndex, points + 20, 3, 42);
                        Game.damageDealt += points + 20;
                    }
                } else {
                    boostTimer -= dt;
                }
            } else {
                // Once boost runs out, a full meter loses two units, 3072 becoming 1024; otherwise
                // the player drops back to cruising unless stopped.
                if (Game.boostMeter >= 1024) {
                    Game.boostMeter = (Game.boostMeter -= 1024) - 1024;
                    Game.tickValue |= 524288;
                } else {
                    if (state != 0) {
                        state = 1;
                    }
                    Game.cameraEaseTimer = 6144;
                }
            }

            // In the air targetSpeed is the current speed, so the player neither eases up nor
            // brakes; a state beyond stateSpeeds gives 0.
            if (state < stateSpeeds.length) {
                targetSpeed = wasGrounded ? stateSpeeds[state] : speed;
            } else {
                targetSpeed = 0;
            }
            // Touching a wall on the ground lowers the target: boost to three quarters, cruising
            // to seven eighths of its speed, so 80000 becomes 70000.
            if (wallContact != 0 && state != 0 && wasGrounded) {
                if (state >= 2) {
                    targetSpeed = targetSpeed * 3 >> 2;
                } else {
                    targetSpeed = stateSpeeds[state] * 7 >> 3;
                }
            }
            if (quickAccel && speed >= targetSpeed) {
                toggleQuickAccel(0, quickAccel);
            }
            // Standing still while meant to move queues effect 14.
            if (state > 0 && speed == 0) {
                setPending(14, 4096, false, 10);
            }
            // rawSteerInput keeps the raw input for tilting. Physics gets ±4061, except in pursuit,
            // where the ±10 is passed as it is.
            rawSteerInput = steerInput;
            if (Game.playerSprite.effectState != 2 && steerInput != 0) {
                steerInput = steerInput > 0 ? 4061 : -4061;
            }
            // Curve drift applies only when grounded before the step and not tumbling.
            stepPhysics(dt, steerInput, wasGrounded && !ragdoll);
            boolean grounded = altitude == 0;
            // Scraping a wall cuts speed to four fifths unless boosting, and queues effect 13 when
            // fully out, or 12 or 11 for the left or right edge, ending banking.
            if (!Game.tutorialMode && speed > 0 && grounded) {
                if (wallContact == 2) {
                    if (state < 2) {
                        speed = (speed << 2) / 5;
                    }
                    setPending(13, 2048, false, 10);
                } else if (wallContact == 1) {
                    if (state < 2) {
                        speed = (speed << 2) / 5;
                    }

                    setPending(wallSide == 1 ? 12 : 11, 2048, false, 10);
                    banking = false;
                }
            }
            // Steer level with hysteresis scaled by knockback / 1024: with knockback 1024 level 1
            // starts at an angle of 50 and holds down to 40, level 2 starts at 350 and holds to
            // 300. Inside every band the level steps one towards 0 per tick.
            if (state != 0 || speed >= 28444) {
                int angle = steerAngle;
                int enterLevel1 = knockback * 50 >> 10;
                int enterLevel2 = knockback * 350 >> 10;
                int stayLevel1 = knockback * 40 >> 10;
                int stayLevel2 = knockback * 300 >> 10;
                if (angle <= -(enterLevel2) ||
                        (angle <= -(stayLevel2) && prevSteerLevel == -2)) {
                    steerLevel = -2;
                } else if (angle >= (enterLevel2) ||
                        (angle >= (stayLevel2) && prevSteerLevel == 2)) {
                    steerLevel = 2;
                } else if (angle <= -(enterLevel1) ||
                        (angle <= -(stayLevel1) && prevSteerLevel == -1)) {
                    steerLevel = -1;
                } else if (angle >= (enterLevel1) || (angle >= (stayLevel1) && prevSteerLevel == 1)) {
                    steerLevel = 1;
                } else if (steerLevel > 0) {
                    steerLevel--;
                } else if (steerLevel < 0) {
                    steerLevel++;
                }
                // Pose bands work the same way: with knockback 1024 poses 3 and 5 start at 50, 2
                // and 6 at 170, 1 and 7 at 350, 0 and 8 at 700, holding down to 40, 140, 300 and
                // 600. Otherwise the pose steps one towards 4, and 9 jumps to 4.
                int enterPoseBand1 = knockback * 50 >> 10;
                int enterPoseBand2 = knockback * 170 >> 10;
                int enterPoseBand3 = knockback * 350 >> 10;
                int enterPoseBand4 = knockback * 700 >> 10;
                int stayPoseBand1 = knockback * 40 >> 10;
                int stayPoseBand2 = knockback * 140 >> 10;
                int stayPoseBand3 = knockback * 300 >> 10;
                int stayPoseBand4 = knockback * 600 >> 10;
                if (angle <= -(enterPoseBand4) ||
                        (angle <= -(stayPoseBand4) && prevPoseIndex == 0)) {
                    poseIndex = 0;
                } else if (angle >= (enterPoseBand4) ||
                        (angle >= (stayPoseBand4) && prevPoseIndex == 8)) {
                    poseIndex = 8;
                } else if (angle <= -(enterPoseBand3) ||
                        (angle <= -(stayPoseBand3) && prevPoseIndex == 1)) {
                    poseIndex = 1;
                } else if (angle >= (enterPoseBand3) ||
                        (angle >= (stayPoseBand3) && prevPoseIndex == 7)) {
                    poseIndex = 7;
                } else if (angle <= -(enterPoseBand2) ||
                        (angle <= -(stayPoseBand2) && prevPoseIndex == 2)) {
                    poseIndex = 2;
                } else if (angle >= (enterPoseBand2) ||
                        (angle >= (stayPoseBand2) && prevPoseIndex == 6)) {
                    poseIndex = 6;
                } else if (angle <= -(enterPoseBand1) ||
                        (angle <= -(stayPoseBand1) && prevPoseIndex == 3)) {
                    poseIndex = 3;
                } else if (angle >= (enterPoseBand1) ||
                        (angle >= (stayPoseBand1) && prevPoseIndex == 5)) {
                    poseIndex = 5;
                } else if (poseIndex > 4 && poseIndex < 9) {
                    poseIndex--;
                } else if (poseIndex < 4) {
                    poseIndex++;
                } else if (poseIndex == 9) {
                    poseIndex = 4;
                }
            } else {
                // Standing in state 0 below speed 28444 shows the stopped pose.
                steerLevel = 0;
                poseIndex = 9;
            }
            // Banking shows pose 1 or 7 by the side of the tilt.
            if (banking) {
                poseIndex = tilt < 0 ? 1 : 7;
            }
            // On landing a tumbling player gets effect 16 once down or 15 while still bouncing;
            // otherwise a shake and effect 6.
            if (landed) {
                if (ragdoll) {
                    if (altitude == 0) {
                        setPending(16, 6144, false, 0);
                    } else {
                        setPending(15, 2457, false, 1);
                    }
                } else {
                    int landScale;
                    // The landing shake grows with the peak height and is full from 300 up.
                    // Example: height 150 gives landScale 2048, a shake time of 1638 and strength 3.
                    if ((landScale = (maxAltitude << 12) / 300) > 4096) {
                        landScale = 4096;
                    }
                    Game.startShake(819 + (((landScale) * 1638) >> 12), 0, 1, landScale * 6 >> 12);
                    setPending(6, 2048, false, 10);
                }
            }
            // A bit of tickValue is set when speed / 2048 changes over the step; 4000 gives 1 and
            // 4100 gives 2.
            if (speed << 1 >> 12 != ((speed - speedDelta) << 1 >> 12)) {
                Game.tickValue |= 65536;
            }
            if (lateralPos >= Game.configValues[8]) {
                lateralPos = Game.configValues[8];
            } else if (lateralPos <= -Game.configValues[8]) {
                lateralPos = -Game.configValues[8];
            }
            // thresholdIndex climbs while speed is above the next threshold and drops while below
            // the one before, staying at 1 or more.
            while (thresholdIndex < speedThresholds.length - 1
                    && speed > speedThresholds[thresholdIndex]) {
                ++thresholdIndex;
            }
            while (thresholdIndex > 1
                    && speed < speedThresholds[thresholdIndex - 1]) {
                --thresholdIndex;
            }
            // The camera closes a quarter of its gap to tiltTarget and stops there rather than
            // pass it.
            Game.prevCameraAngle = Game.cameraAngle;
            int cameraGap = tiltTarget - Game.cameraAngle;
            Game.cameraAngle += cameraGap >> 2;
            if ((cameraGap > 0 && Game.cameraAngle > tiltTarget) || (cameraGap < 0 && Game.cameraAngle < tiltTarget)) {
                Game.cameraAngle = tiltTarget;
            }
            if (speed > 0) {
                if (speed > 227555
                        && (highSpeedTimer -= dt) < 0) {
                    highSpeedTimer += 4096;
                }
                int fromLeftEdge = lateralPos + Game.configValues[8];
                int lane;
                // Division truncates towards zero, so negative offsets take one off: -50 with lane
                // width 200 gives lane -1.
                if (fromLeftEdge < 0) {
                    lane = fromLeftEdge / Game.laneWidth - 1;
                } else {
                    lane = fromLeftEdge / Game.laneWidth;
                }
                if (lane < Game.laneCount && lane >= 0
                        && ((Game.laneMask >> Game.laneCount - lane - 1) & 1) == 0
                        && (laneTimer -= dt) < 0) {
                    laneTimer += 4096;
                }
                // The bob only runs while moving.
                tickBob(dt);
            }
            // On the ground, reaching full steer sets animCommand 11 for left or 13 for right and
            // restarts fullSteerTime, and leaving it clears animCommand; in the air it is cleared.
            if (grounded) {
                if (prevSteerLevel != steerLevel || landed) {
                    if (Math.abs(steerLevel) == 2) {
                        animCommand = steerLevel < 0 ? 11 : 13;
                        fullSteerTime = 0;
                    } else if (Math.abs(prevSteerLevel) == 2) {
                        animCommand = -1;
                        if (fullSteerTime > 4096) {

                        }
                    }
                }
            } else if (animCommand >= 0) {
                animCommand = -1;
            }
            if (animCommand >= 0) {
                fullSteerTime += dt;
            }
        }

    }

    /**
     * Damage over time while effectState is above 0. At timer values 30, 20 and 10 the actor
     * loses 20, and at 1 the state ends. So a timer of 40 deals 60 in all.
     */
    private void tickDrain() {
        if (effectState > 0) {
            if (drainTimer <= 30) {
                if (drainTimer % 10 == 0) {
                    takeDamage(20);
                } else if (drainTimer == 1) {
                    effectState = 0;
                }
            }
            --drainTimer;
        }
    }

    /**
     * Uses an item. itemKind is the item kind. effectAnim is the effect animation, and for kinds 1 and 6
     * also the guard label frame. effectActor is the effect actor to animate.
     */
    private void performAction(int itemKind,
                               int effectAnim,
                               Actor effectActor) {
        int dmg = 0;
        // The player shows pose 10 for every item except the guards 1 and 6.
        if (itemKind != 1 && itemKind != 6 && kind == 1) {
            poseIndex = 10;
        }
        // The player adds its hero's bonus as extra damage, and the used slot is removed by
        // shifting later items down: four slots [A, B, C, 0] with cursor 0 become [B, C, 0, 0]
        // with slots 2 and 3 hidden.
        if (kind == 1) {
            dmg = Game.bonusTable[Game.heroStats[Game.selectedIndex][0]];
            for (int itemSlot = Game.itemCursor; itemSlot < Game.itemSlotCount - 1; itemSlot++) {
                if (Game.itemSlots[itemSlot + 1] == 0) {
                    Game.itemShown[itemSlot] = false;
                    Game.itemSlots[itemSlot] = 0;
                    break;
                }
                Game.itemSlots[itemSlot] = Game.itemSlots[itemSlot + 1];
            }
            Game.itemSlots[Game.itemSlotCount - 1] = 0;
            Game.itemShown[Game.itemSlotCount - 1] = false;
        }
        // targetActor comes from chooseTarget; several kinds below replace it.
        actionType = itemKind;
        targetActor = chooseTarget();
        // Cut-in target from racerTable column 2, chosen by mode, stage, team and difficulty. -1
        // means the player, as in hitActor.
        chosenTarget = Game.gameMode == 1 && Game.currentLevel > 5
                ? (team == 1
                ? (Game.playerRank != 5 && (Game.playerRank <= racerTable[0][2] || Game.playerRank <= racerTable[2][2])
                ? (racerTable[0][2] > racerTable[2][2] ? 0 : 2) : -1)
                : 1)
                : (team == 1
                ? (Game.playerRank != 5 && (Game.playerRank <= racerTable[1][2] || Game.playerRank <= racerTable[3][2])
                ? (racerTable[1][2] > racerTable[3][2] ? 1 : 3)
                : (Game.currentLevel == 0 && Game.randomRange(0, 100) > 60 && Game.actors[1].health > 0 ? 1 : -1))
                : (racerTable[0][2] > racerTable[2][2] && racerTable[0][2] > racerTable[4][2] ? 0
                : (racerTable[2][2] > racerTable[4][2] ? 2 : 4)));
        switch (actionType) {

            // Kind 0 hits a random even slot, retrying while it is dead, when currentLevel is 5 or
            // less, slot 1 otherwise, and turns this column into event 11 at the current sideways
            // spot.
            case 0:
                if (Game.currentLevel <= 5) {
                    targetActor = Game.randomRange(0, 3) << 1;
                    while (Game.actors[targetActor].health == 0) {
                        targetActor = Game.randomRange(0, 3) << 1;
                    }
                } else {
                    targetActor = 1;
                }
                if (kind == 1) {
                    Game.actors[targetActor].takeDamage(10);
                }
                Game.columnEvents[column] = 11;
                Game.eventPositions[column] = (short) lateralPos;
                break;
            // Kind 10 hits the player when chosen; otherwise team 0 targets take 20 and team 1
            // targets the bonus plus 20, a rival that picked its own slot hits the player instead,
            // and hero 4 uses label 48.
            case 10:
                if (kind == 1) {
                    Game.heroEffect.playAnim(0);
                }
                if (targetActor == -1) {
                    hitActor(-1, 20, 3, 13);
                    playItemBanner(13 + Game.stageRacers[Game.currentLevel][slot]);
                } else {
                    playItemBanner(actionType);
                    if (Game.actors[targetActor].team == 0) {
                        hitActor(targetActor, 20, 3, 13);
                    } else {
                        if (kind != 1) {
                            if (targetActor == slot) {
                                System.out.println("\u79fb\u82b1\u63a5\u67282\uff01\uff01\uff01");
                                targetActor = -1;
                            }
                        }
                        if (Game.selectedIndex == 4) {
                            hitActor(targetActor, dmg + 20, 3, 48);
                        } else {
                            hitActor(targetActor, dmg + 20, 3, 13);
                        }
                    }
                }
                break;
            // Kind 3 works like kind 10 with effect label 6.
            case 3:
                if (targetActor == -1) {
                    hitActor(-1, 20, 3, 6);
                    playItemBanner(13 + Game.stageRacers[Game.currentLevel][slot]);
                } else {
                    playItemBanner(actionType);
                    if (Game.actors[targetActor].team == 0) {
                        hitActor(targetActor, 20, 3, 6);
                    } else {
                        if (kind != 1) {
                            if (targetActor == slot) {
                                System.out.println("\u79fb\u82b1\u63a5\u67281\uff01\uff01\uff01");
                                targetActor = -1;
                            }
                        }
                        hitActor(targetActor, dmg + 20, 3, 6);
                    }
                }
                break;
            // Kind 9 starts a drain of 40 on the player when chosen, or on slots 0, 2 and 4 (all
            // five in mode 5) with a hit effect on each.
            case 9:
                if (kind == 1) {
                    Game.heroEffect.playAnim(3);
                }
                if (targetActor == -1) {
                    Game.playerSprite.effectState = 1;
                    Game.playerSprite.drainTimer = 40;
                    hitActor(-1, 0, 3, 13);
                    playItemBanner(13 + Game.stageRacers[Game.currentLevel][slot]);
                } else {
                    for (int i = 0; i < 5; i += Game.gameMode == 5 ? 1 : 2) {
                        Game.actors[i].effectState = 1;
                        Game.actors[i].drainTimer = 40;
                        playItemBanner(actionType);
                        if (Game.actors[i].team == 0) {
                            hitActor(i, 0, 3, 45);
                        } else {
                            hitActor(i, dmg + 0, 3, Game.selectedIndex != 3 && Game.selectedIndex != 6 ? 39 : 45);
                        }
                    }
                }
                break;
            // Kind 8 heals this actor and every team 0 actor by 10; kind 4 heals only this actor,
            // by 25.
            case 8:
                takeDamage(-10);
                for (int i = 0; i < Game.racerCount; i++) {
                    if (Game.actors[i].team == 0) {
                        Game.actors[i].takeDamage(-10);
                    }
                }
                break;
            // Kind 1 gives this actor guard; kind 6 also gives it to every team 0 actor outside
            // mode 5 and starts their action effects.
            case 1:
                guard = defaultGuard;
                guardFrame = effectAnim;
                break;
            case 4:
                takeDamage(-25);
                break;
            case 6:
                guard = defaultGuard;
                guardFrame = effectAnim;
                if (Game.gameMode != 5) {
                    for (int i = 0; i < Game.racerCount; i++) {
                        if (Game.actors[i].team == 0) {
                            Game.actors[i].guard = defaultGuard;
                            Game.actors[i].guardFrame = effectAnim;
                            Game.actors[i].actionType = itemKind;
                            Game.actionEffects[i].playAnim(0);
                        }
                    }
                }
                break;
            // Kind 5: the player hits the even slots for 10 when currentLevel is 5 or less, slot 1
            // otherwise, drops event 10 here and checks pursuit range; a rival starts its own
            // hitState 4, which lasts four seconds.
            case 5:
                if (kind == 1) {
                    if (Game.currentLevel <= 5) {
                        Game.actors[0].takeDamage(10);
                        Game.actors[2].takeDamage(10);
                        Game.actors[4].takeDamage(10);
                    } else {
                        Game.actors[1].takeDamage(10);
                    }
                }
                Game.columnEvents[column] = 10;
                Game.eventPositions[column] = (short) lateralPos;

                if (kind == 1) {
                    Game.heroEffect.playAnim(1);
                    checkHitRange();
                } else {
                    hitState = 4;
                    hitTime = System.currentTimeMillis();
                }
                break;
            // Kind 7: the player's effect depends on the hero, and hero 6 goes on into kind 9; a
            // rival hits the player for 20 when within 1000 either way.
            case 7:
                if (kind == 1) {
                    switch (Game.selectedIndex) {
                        case 6:
                            Game.heroEffect.playAnim(3);
                            performAction(9, 0, Game.actionEffects[slot]);
                            break;
                        default:
                            Game.heroEffect.playAnim(0);
                            checkHitRange();
                            break;
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            Game.heroEffect.playAnim(3);
                            checkHitRange();
                            break;
                    }
                } else {
                    int aheadOfPlayer;
                    if ((aheadOfPlayer = (positionDelta(row, column, subColumnPos,
                            Game.playerSprite.prevRow,
                            Game.playerSprite.prevColumn,
                            Game.playerSprite.prevSubPos))) > -1000 && aheadOfPlayer < 1000) {
                        hitActor(-1, 20, 3, 6);
                        playItemBanner(13 + Game.stageRacers[Game.currentLevel][slot]);
                    }
                }
                break;
            default:
                break;
        }
        // Kinds 1, 6 and 10 play the effect from animation 0; all others use effectAnim.
        if (itemKind == 1 || itemKind == 6 || itemKind == 10) {
            effectActor.playAnim(0);
        } else {
            effectActor.playAnim(effectAnim);
        }
        // Messages only for kinds 10, 3 and 9: a rival's knockout message when one is pending, the
        // player's line naming the target (15 for kind 9), or a line naming this rival when it hit
        // the player.
        if (actionType == 10 || actionType == 3 || actionType == 9) {
            if (Game.messageKind == 4 && kind != 1) {
                Game.messageAction = actionType;
                Game.addMessage(Game.messageKind);
            } else if (kind == 1) {
                Game.messageAction = actionType;
                if (actionType == 7) {
                    Game.messageTarget = chosenTarget;
                } else {
                    Game.messageTarget = targetActor;
                    if (actionType == 9) {
                        Game.messageTarget = 15;
                    }
                }
                Game.messageKind = 1;
                Game.addMessage(1);
            } else if (actionType != 5 && actionType != 0) {
                Game.messageAction = actionType;
                if (targetActor == -1) {
                    Game.messageKind = 2;
                    Game.messageTarget = slot;
                    Game.addMessage(Game.messageKind);
                }
            }
        }
    }

    /**
     * Decides whether a player's item starts a pursuit: unless more than 6500 behind the target or
     * at rank 5 it sets effectState 2, and items 7 and 5 mark the target. The player's boost meter
     * is raised to boostRefill either way; in mode 5 only that raise happens, for any actor.
     */
    private void checkHitRange() {
        int dPos;
        if (Game.gameMode != 5) {
            if (targetActor == -1) {
                dPos = positionDelta(row, column, subColumnPos,
                        Game.playerSprite.prevRow,
                        Game.playerSprite.prevColumn,
                        Game.playerSprite.prevSubPos);
            } else {
                dPos = positionDelta(row, column, subColumnPos,
                        Game.actors[targetActor].prevRow,
                        Game.actors[targetActor].prevColumn,
                        Game.actors[targetActor].prevSubPos);
            }
            if (kind == 1) {
                if (dPos < -6500 || Game.playerRank == 5) {
                    if (Game.boostMeter < Game.boostRefill) {
                        Game.boostMeter = Game.boostRefill;
                        Game.tickValue |= 524288;
                    }
                } else {
                    Game.playerSprite.effectState = 2;
                    targetIndex = targetActor;
                    if (actionType == 7 || actionType == 5) {
                        Game.actors[targetIndex].targeted = true;
                    }
                    if (Game.boostMeter < Game.boostRefill) {
                        Game.boostMeter = Game.boostRefill;
                        Game.tickValue |= 524288;
                    }
                }
            }
        } else if (Game.boostMeter < Game.boostRefill) {
            Game.boostMeter = Game.boostRefill;
            Game.tickValue |= 524288;
        }
    }

    /**
     * Plays banner animation 6 for keys 3, 7 and 9 and 13 for key 10; any other key shows nothing.
     */
    private static void playItemBanner(int key) {
        switch (key) {
            case 3:
            case 7:
            case 9:
                Game.bannerSprite.playAnim(6);
                break;
            case 10:
                Game.bannerSprite.playAnim(13);
                break;
            default:
                break;
        }
    }

    /**
     * targetIdx -1 hits the player. hitAnim and labelAnim pick the hit and label animations. Damage
     * is applied at once only to actors outside -500..6500 of the player. Nearer actors accumulate
     * it, and drawHitEffects applies it when the effect ends.
     */
    private void hitActor(int targetIdx,
                          int damage,
                          int hitAnim,
                          int labelAnim) {
        int effectType = 0;

        // The player's hits count towards damageDealt.
        if (kind == 1) {
            Game.damageDealt += damage;
        }
        // A hit on the player only queues: the damage waits in accumulatedDamage for
        // drawHitEffects and a popup takes the first free slot.
        if (targetIdx == -1) {
            Game.playerSprite.accumulatedDamage += damage;
            Game.playerSprite.hitPending = true;
            Game.playerHitEffect.playAnim(hitAnim);
            Game.playerSpark.playAnim(labelAnim);
            for (int i = 0; i < Game.playerSprite.damagePopups.length; i++) {
                if (Game.playerSprite.damagePopups[i] == 0) {
                    Game.playerSprite.damagePopups[i] = 1;
                    return;
                }
            }
        } else {
            effectType = 0;
            // A hit that would take a living target below 0 while this actor has no guard sets a
            // knockout message, kind 4 for an opponent; otherwise messageKind is -1.
            if (guard < 1 && Game.actors[targetIdx].health - damage < 0 && Game.actors[targetIdx].health > 0) {
                Game.messageTarget = targetIdx;
                Game.attackerIndex = slot;
                if (Game.actors[targetIdx].team != team) {
                    Game.messageKind = 4;
                } else {
                    Game.messageKind = -1;
                }
            } else {
                Game.messageKind = -1;
            }
            // Targets drawn below scale 2000 use the variant two animations further on.
            if (Game.actors[targetIdx].screenScale < 2000) {
                effectType = 2;
            }
            Game.actors[targetIdx].hitPending = true;
            //播放角色受到的伤害效果
            Game.targetEffects[targetIdx].playAnim(hitAnim + effectType);
            // Label 14 is played as is, and 42 becomes the hero's own label animation.
            if (labelAnim == 14) {
                Game.effectSprites[targetIdx].playAnim(labelAnim);
            } else if (labelAnim == 42) {
                switch (Game.selectedIndex) {
                    case 0:
                        Game.effectSprites[targetIdx].playAnim(75);
                        break;

                    case 1:
                        Game.effectSprites[targetIdx].playAnim(51);
                        break;

                    case 2:
                        Game.effectSprites[targetIdx].playAnim(57);
                        break;

                    case 3:
                        Game.effectSprites[targetIdx].playAnim(63);
                        break;

                    case 4:
                        Game.effectSprites[targetIdx].playAnim(39);
                        break;

                    case 5:
                        Game.effectSprites[targetIdx].playAnim(69);
                        break;

                    default:
                        break;
                }
            } else {
                Game.effectSprites[targetIdx].playAnim(labelAnim + effectType);
            }
            int aheadOfPlayer;
            if ((aheadOfPlayer = positionDelta(Game.actors[targetIdx].row,
                    Game.actors[targetIdx].column,
                    Game.actors[targetIdx].subColumnPos,
                    Game.playerSprite.prevRow,
                    Game.playerSprite.prevColumn,
                    Game.playerSprite.prevSubPos)) < -500
                    || aheadOfPlayer > 6500) {
                Game.actors[targetIdx].takeDamage(damage);
                Game.actors[targetIdx].hitState = 3;
                Game.actors[targetIdx].hitTime = System.currentTimeMillis();
                Game.actors[targetIdx].hitPending = false;
            } else {
                Game.actors[targetIdx].accumulatedDamage += damage;
            }
        }
    }


    /**
     * Picks an item target. With five racers it takes the opponent nearest ahead: distances are
     * positive for actors ahead, dead or same-team ones count -1, and the sorted entry just past
     * all the zero or negative ones wins. [-1, 300, -1, 800, -200] has three such entries, so
     * sorted index 3 gives 300, slot 1. -1 stands for the player.
     */
    private int chooseTarget() {
        int targetIdx = 0;
        int outOfRange = 0;
        for (int i = 0; i < Game.racerCount; i++) {
            Game.sortedDistances[i] = 0;
            Game.targetDistances[i] = 0;
        }
        if (Game.racerCount == 5) {
            for (int i = 0; i < Game.racerCount; i++) {
                if (Game.actors[i].health > 0 && (Game.gameMode == 5 || Game.actors[i].team != team)) {
                    Game.targetDistances[i] = -distanceTo(Game.actors[i]);
                    outOfRange += Game.targetDistances[i] <= 0 ? 1 : 0;
                } else {
                    Game.targetDistances[i] = -1;
                    outOfRange++;
                }
                Game.sortedDistances[i] = Game.targetDistances[i];
            }
            if (outOfRange > Game.racerCount - 1) {
                outOfRange = Game.racerCount - 1;
            }
            Game.sortAscending(Game.sortedDistances);
            for (int i = 0; i < Game.racerCount; i++) {
                if (Game.targetDistances[i] == Game.sortedDistances[outOfRange]) {
                    if (!(kind == 1 && Game.targetDistances[i] == -1)
                            && team != Game.actors[i].team) {
                        targetIdx = i;
                        return targetIdx;
                    }
                    break;
                }
            }
            // Fallback: mode 5 picks a random other slot, mapping -1 to 1 for the player; team 0
            // and the player take the first living opponent; team 1 rivals pick the player.
            for (int i = 0; i < Game.racerCount; i++) {
                targetIdx = i;
                if (Game.gameMode == 5) {
                    int randomSlot = Game.randomRange(-1, 5);
                    while (randomSlot == slot) {
                        randomSlot = Game.randomRange(-1, 5);
                    }
                    if (randomSlot == -1 && kind == 1) {
                        randomSlot = 1;
                    }
                    targetIdx = randomSlot;
                    return targetIdx;
                } else if (team == 0 || kind == 1) {
                    if (Game.actors[i].team != team && Game.actors[i].health > 0) {
                        return targetIdx;
                    }
                } else {
                    targetIdx = -1;
                    return targetIdx;
                }
            }
            return 0;
        } else if (team == 0) {
            // Without five racers team 0 aims at slot 1.
            targetIdx = 1;
            return targetIdx;
        }
        // Others roll, and a roll of 1 or a dead slot means the player.
        targetIdx = Game.randomRange(0, 3);
        if (targetIdx == 1) {
            targetIdx = -1;
            return targetIdx;
        }
        if (Game.actors[targetIdx].health == 0) {
            targetIdx = -1;
            return targetIdx;
        }
        return targetIdx;
    }

    /**
     * When bobTimer runs out the bob is rerolled and the timer refilled by 1228 ticks when
     * straight, 819 at steer level 1 and 409 at level 2, less the overshoot; -100 at level 2
     * becomes 309.
     */
    final void tickBob(int deltaTime) {
        if ((bobTimer -= deltaTime) <= 0) {
            bobOffset = Game.randomRange(-1, 2);
            int overshoot;
            int ticks;
            if (steerLevel == 0) {
                overshoot = bobTimer;
                ticks = 1228;
            } else {
                overshoot = bobTimer;
                ticks = Math.abs(steerLevel) == 1 ? 819 : 409;
            }
            bobTimer = overshoot + ticks;
        }
    }

    /**
     * Draws by kind at the position set by projectToScreen; any exception while drawing just ends
     * the paint.
     */
    public final void paint(Graphics g) {
        try {
            switch (kind) {
                case 1: {
                    //主角绘制
                    int x = screenX;
                    // bobOffset adds the bob from tickBob.
                    int y = screenY + bobOffset;
                    if (ragdoll) {
                        drawTumble(x, y);
                    } else {
                        drawBody(x, y);
                        int boostFlags = 0;
                        if (state > 1) {
                            boostFlags = 2;
                        }
                        drawStatus(boostFlags);
                    }
                    // The pending status effect shows in the air or when not boosting.
                    if (altitude != 0 || state <= 1) {
                        if (pendingType >= 0) {
                            seekFrame(Game.statusEffect, pendingType, x, y, pendingCount, pendingLimit);
                        }
                    }
                    return;
                }
                // Rival: a tumbling rival is marked dead and shows status animation 19 over the
                // first 819 ticks of its knock; otherwise body with hop, item label, hit effects,
                // lock marker, popups, rank marker, boost flames and a health bar or arrow.
                case 2: {
                    int ex = screenX;
                    int ey = screenY;
                    int scale = screenScale;
                    if (health == 0) {
                        active = false;
                    }
                    if (ragdoll) {
                        drawTumble(ex, ey);
                        health = 0;
                        active = false;
                        if (knockTimer > 11469) {
                            seekFrame(Game.statusEffect, 19, ex, ey, 12288 - knockTimer, 819);
                            return;
                        }
                    } else {
                        int frameNo = drawFrame;
                        int flip;
                        if (scale < 4096) {
                            flip = 0;
                        } else {
                            flip = steerLevel < 0 ? 0 : 1;
                        }
                        int bodyY = ey;
                        int hopHeight = smallHop ? 6 : 10;
                        if (guard == 0) {
                            bodyY = applyHop(bodyY, hopHeight);
                        }
                        // Odd flashTimer values pass -65536 as the colour argument instead of 0,
                        // alternating as updateAI counts the timer down.
                        Game.drawScaledSprite(frameNo, scale, ex, bodyY, flip, flashTimer % 2 == 1 ? -65536 : 0);
                        Game.graphics.setClip(0, 0, 240, 320);
                        if (actionType != -1) {
                            drawTargetLabel(Game.actionEffects[slot], ex, bodyY);
                        }
                        drawHitEffects(Game.actors[slot], Game.targetEffects[slot], Game.effectSprites[slot], ex, ey);
                        // A lock from updateTargetLocks shows target effect 3, or 5 below scale
                        // 2000, restarting it only when another animation is playing.
                        if (lockedTarget == slot || actorLocked[slot] == 1) {
                            int effectOffset = 0;
                            if (Game.actors[slot].screenScale < 2000) {
                                effectOffset = 2;
                            }
                            if (Game.targetEffects[slot].animIndex != effectOffset + 3) {
                                Game.targetEffects[slot].playAnim(effectOffset + 3);
                            }
                            Game.placeSprite(Game.targetEffects[slot], ex, ey, true);
                        }
                        drawDamagePopups(ex, bodyY);
                        if (Game.gameMode == 1) {
                            if (team == 1) {
                                if (screenScale >= 800 && screenScale < 2000) {
                                    Game.placeSprite(Game.rivalMarkers[rank], ex, bodyY + 20, false);
                                } else if (screenScale < 800) {
                                    Game.placeSprite(Game.rivalMarkers[rank], ex, bodyY + 20, false);
                                } else {
                                    Game.placeSprite(Game.rivalMarkers[rank], ex, bodyY, false);
                                }
                            }
                        }
                        int statusFlags = 0;
                        if (hitState == 4) {
                            statusFlags = 2;
                        }
                        drawStatus(statusFlags);
                        // Ahead of the player or less than 300 behind, a kind 2 actor shows its
                        // marker and, outside mode 5, a health bar 52 pixels wide at full health,
                        // so 100 of 200 gives 26. Further behind, a triangle at the bottom edge
                        // points it out.
                        if (!Game.raceOver && slot >= 0) {
                            int markerX = ex;
                            int dist = distanceTo(Game.playerSprite);
                            Game.graphics.setColor(kind == 2 ? 16711680 : 255);
                            if (dist > -300) {
                                if (kind == 2) {
                                    Game.fgFrame.paintFrame(Game.graphics, markerX, ey + (scale * -92 >> 12), 112, 5);
                                    Game.fgFrame.paintFrame(Game.graphics, markerX, ey + (scale * -92 >> 12), markerIcon + 22, 7);
                                    if (Game.gameMode != 5) {
                                        Game.graphics.setClip(0, 0, 240, 320);
                                        Game.graphics.setColor(16711680);
                                        Game.graphics.fillRect(markerX - 26, ey + (scale * -92 >> 12) + 5, 52 * health / maxHealth, 3);
                                        return;
                                    }
                                }
                            } else {
                                if (scale > 8192) {
                                    markerX = (markerX << 13) / scale;
                                }
                                Game.fillTriangle(markerX, 320, markerX + 6, 314, markerX - 6, 314);
                            }
                        }
                    }
                    return;
                }
                // Kind 3 shows frame 0 for a negative targetSpeed and frame 1 otherwise.
                case 3: {
                    int spriteX = screenX;
                    int spriteY = screenY;
                    int spriteScale = this.screenScale;
                    if (targetSpeed < 0) {
                        Game.drawScaledSprite(0, spriteScale, spriteX, spriteY, 0, 0);
                        return;
                    }
                    Game.drawScaledSprite(1, spriteScale, spriteX, spriteY, 0, 0);
                    return;
                }
                // Kind 5 draws frame 18 plus the animation's offset from the spawn's first
                // animation plus the step, then advances: start 6, first start 0 and step 2 give
                // frame 26.
                case 5: {
                    int animX = this.screenX;
                    int animY = this.screenY;
                    int animScale = this.screenScale;
                    short firstStart = animStarts[this.spawnId][0];
                    Game.drawScaledSprite(
                            animStarts[this.spawnId][this.animIndex] - firstStart + 18 + this.frameStep,
                            animScale, animX, animY, 0, 0);
                    this.advanceAnimation();
                    return;
                }
                default:
                    paintSprite(g, false);
                    break;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Boost flames when bit 2 of flags is set: frames 76 and 72, or 78 and 74 in state 2, each
     * alternating by the frame counter's low bit. Rivals first take state 2 above scale 800 and 3
     * otherwise.
     */
    private void drawStatus(int flags) {
        if ((flags & 2) != 0) {
            if (kind != 1) {
                if (screenScale > 800) {
                    state = 2;
                } else {
                    state = 3;
                }
            }
            int aframe1 = 76;
            int aframe2 = 72;
            if (state == 2) {
                aframe1 = 78;
                aframe2 = 74;
            }
            aframe1 += Game.frameCounter & 1;
            aframe2 += Game.frameCounter & 1;
            Game.statusEffect.paintAt(Game.graphics, this.screenX, this.screenY, aframe1);
            Game.statusEffect.paintAt(Game.graphics, this.screenX, this.screenY, aframe2);
        }
    }

    /**
     * Draws the player: pose animation, hop, overlay and item effect, hit effects, spark trail,
     * popups, skid lines while banking and a badge on screenState 38.
     */
    private void drawBody(int x,
                          int y) {
        if (Game.playerActionEffect.animIndex == 10 && actionType != -1) {
            poseIndex = 4;
        }
        // The pose animation restarts only on a change, so it can run through its frames.
        if (displayedPose != poseIndex) {
            displayedPose = poseIndex;
            Game.playerSprite.playAnim(displayedPose);
            Game.playerOverlay.playAnim(displayedPose);
        }

        Game.graphics.setClip(0, 0, 240, 320);
        int bodyY = y;
        if (guard == 0) {
            bodyY = applyHop(bodyY, 12);
        }
        Game.placeSprite(Game.playerSprite,
                (short) x,
                (short) bodyY, true);
        if (kind == 1 && (actionType == 7 || actionType == 5)) {
            Game.placeSprite(Game.playerOverlay,
                    (short) x,
                    (short) bodyY, true);
            drawTargetLabel(Game.playerActionEffect, x, bodyY);
        } else {
            Game.placeSprite(Game.playerOverlay,
                    (short) x,
                    (short) bodyY, true);
            drawTargetLabel(Game.playerActionEffect, x, bodyY);
        }
        drawHitEffects(Game.playerSprite, Game.playerHitEffect, Game.playerSpark, x, y);
        int sparkX = x;
        int sparkY = y;
        // Sparks above 20 drift left and down, smaller ones rise; frames 96, 97 and 98 follow the
        // progress, and each entry gains 8 per draw until cleared past 60, so a spark started at 1
        // lasts eight draws.
        for (int i = 0; i < hitSparks.length; i++) {
            if (hitSparks[i] != 0) {
                int movex = sparkX;
                int movey = sparkY;
                int sparkFrame = 96;
                if (hitSparks[i] > 25 && hitSparks[i] < 40) {
                    sparkFrame = 97;
                } else if (hitSparks[i] >= 40) {
                    sparkFrame = 98;
                }
                Game.playerSpark.paintFrame(Game.graphics, hitSparks[i] > 20 ? movex - hitSparks[i] : movex,
                        hitSparks[i] > 20 ? movey + hitSparks[i] - 20 : movey - hitSparks[i],
                        sparkFrame, 7);
                hitSparks[i] += 8;
                if (hitSparks[i] > 60) {
                    hitSparks[i] = 0;
                }
            }
        }
        drawDamagePopups(x, y);
        if (altitude == 0) {
            Graphics g = Game.graphics;
            // Skid lines slant by steerAngle * animFrame >> 18.
            int steerOffset = -(((this.steerAngle) * (Game.animFrame)) >> 18);
            g.setColor(68, 68, 34);
            if (banking && !Game.raceOver) {
                for (int k = 0; k < 10; k++) {
                    g.drawLine((k + 116), 300, (k + 116 + steerOffset), 320);
                    if (k < 8) {
                        g.drawLine((k + 134), 296, (k + 138 + steerOffset), 320);
                    }
                    if (k < 4) {
                        g.drawLine((k + 102), 293, (k + 98 + steerOffset), 320);
                    }
                }
            }
        }
        if (Game.screenState == 38) {
            Game.fgFrame.paintFrame(Game.graphics,
                    x,
                    y - 70, 112, 4);
            Game.fgFrame.paintFrame(Game.graphics,
                    x,
                    y - 70, 22 + Game.selectedIndex, 7);
        }
    }

    /**
     * Aim markers for the item under the cursor: none without items, the chosen target for items
     * 10 and 3, every actor within 1000 for item 7 with hero 2, and none for anything else.
     */
    private void updateTargetLocks() {
        int aheadOfActor;
        if (!Game.itemShown[0] && !Game.itemShown[1] && !Game.itemShown[2] && !Game.itemShown[3]) {
            for (int i = 0; i < Game.racerCount; i++) {
                actorLocked[i] = -1;
            }
            lockedTarget = -1;
        } else {
            if (Game.itemSlots[Game.itemCursor] - 8 == 10 || Game.itemSlots[Game.itemCursor] - 8 == 3) {
                targetActor = chooseTarget();
                lockedTarget = targetActor;
                return;
            }
            if (Game.itemSlots[Game.itemCursor] - 8 != 7 || Game.selectedIndex != 2) {
                lockedTarget = -1;
                return;
            }
            for (int i = 0; i < Game.racerCount; i++) {
                if ((aheadOfActor = (positionDelta(row, column, subColumnPos,
                        Game.actors[i].prevRow,
                        Game.actors[i].prevColumn,
                        Game.actors[i].prevSubPos))) > -1000 && (aheadOfActor < 1000)) {
                    actorLocked[i] = 1;
                } else {
                    actorLocked[i] = -1;
                }
            }
        }
    }

    /**
     * Each popup value doubles while it is at most 30, then steps by 1 up to 40, then by 10, and
     * clears once past 90. Sequence: 1, 2, 4, 8, 16, 32, 33 ... 40, 50 ... 100, 0. Past 30 the
     * text stops moving sideways, and past 50 it switches digit frames. A positive popupValue
     * shows damage; a negative one shows healing.
     */
    private void drawDamagePopups(int x,
                                  int y) {
        for (int i = 0; i < damagePopups.length; i++) {
            if (damagePopups[i] != 0) {
                // Damage uses digit frames 79 or 101 and icon 89 or 111, healing 68 or 90 and 78
                // or 100; the text goes left of the actor when lateralPos is above 0 and right
                // otherwise.
                if (popupValue > 0) {
                    Game.drawNumber(Game.fgFrame,
                            lateralPos > 0 ? (damagePopups[i] > 30 ? x - 30 : x - damagePopups[i]) :
                                    (damagePopups[i] > 30 ? x + 30 : x + damagePopups[i]),
                            y - damagePopups[i], damagePopups[i] > 50 ? 15 : 10,
                            popupValue,
                            (damagePopups[i] > 50 ? 101 : 79));
                    Game.fgFrame.paintAt(Game.graphics,
                            lateralPos > 0 ? (damagePopups[i] > 30 ? x - 42 : x - damagePopups[i] - 10) :
                                    (damagePopups[i] > 30 ? x + 16 : x + damagePopups[i] - 12),
                            y - damagePopups[i],
                            damagePopups[i] > 50 ? 111 : 89);
                } else if (popupValue < 0) {
                    Game.drawNumber(Game.fgFrame,
                            lateralPos > 0 ? (damagePopups[i] > 30 ? x - 30 : x - damagePopups[i]) :
                                    (damagePopups[i] > 30 ? x + 30 : x + damagePopups[i]),
                            y - damagePopups[i], damagePopups[i] > 50 ? 15 : 10,
                            -popupValue,
                            (damagePopups[i] > 50 ? 90 : 68));
                    Game.fgFrame.paintAt(Game.graphics,
                            lateralPos > 0 ? (damagePopups[i] > 30 ? x - 42 : x - damagePopups[i] - 10) :
                                    (damagePopups[i] > 30 ? x + 16 : x + damagePopups[i] - 12),
                            y - damagePopups[i],
                            damagePopups[i] > 50 ? 100 : 78);
                }
                if (damagePopups[i] <= 30) {
                    damagePopups[i] = damagePopups[i] << 1;
                } else if (damagePopups[i] > 90) {
                    damagePopups[i] = 0;
                } else if (damagePopups[i] >= 40) {
                    damagePopups[i] += 10;
                } else {
                    damagePopups[i]++;
                }
            }
        }
    }

    /**
     * Bounce offset for a hit actor. While hopTimer is above hopStart it only counts down.
     * After that the sprite rises by hopTimer + k * hopStep, where k is 5, or 3 when fast.
     * hopStep grows by hopHeight - k * hopCount until it reaches 4 * hopHeight (2 * hopHeight when fast), then
     * shrinks. The seventh call for the player, or the sixth for others, shakes the screen.
     * Everything resets once the timer is 0.
     */
    private int applyHop(int y,
                           int hopHeight) {
        if (hopTimer > 0
                && hopTimer + (smallHop ? 3 : 5) * hopStep > 0) {
            if (hopTimer > hopStart) {
                hopTimer--;
                hopCount = 0;
            } else {
                y -= hopTimer + (smallHop ? 3 : 5) * hopStep;
                if (hopStep < hopHeight << 2
                        && hopTimer == hopStart) {
                    hopStep += hopHeight - (smallHop ? 3 : 5) * hopCount;
                    if (hopStep == hopHeight * (smallHop ? 2 : 4)) {
                        hopTimer = hopStart - 1;
                    }
                } else if (hopTimer == hopStart - 1) {
                    hopStep -= hopHeight - (smallHop ? 3 : 5) * hopCount;
                }
                ++hopCount;
                if (hopCount == 7 && kind == 1 || hopCount == 6 && kind != 1) {
                    Game.startShake(1638, 0, 3, 4);
                }
            }
        } else {
            hopTimer = 0;
            hopStep = 0;
            smallHop = false;
        }
        return y;
    }

    /**
     * Draws the guard label, smaller for far rivals, then the item effect. Guards, and rival kinds
     * 0 and 5, show no effect. Effects 10 and 11 after a catch show the hero effect, set the
     * target to the player's speed (1000 below for 10) and hide the overlay with a 1 by 1 clip;
     * the player's kind 9 shows the hero effect as well.
     */
    private void drawTargetLabel(Actor effectActor,
                                 int x,
                                 int y) {
        if (guard > 0) {
            int sizeOffset = 0;
            if (kind != 1) {
                if (screenScale > 800 && screenScale < 2000) {
                    sizeOffset = 1;
                } else if (screenScale < 800) {
                    sizeOffset = 2;
                }
            }
            effectActor.paintFrame(Game.graphics, (short) x, (short) y, guardFrame + sizeOffset, 6);
        }
        Game.graphics.setClip(0, 0, 240, 320);
        if (actionType != -1) {
            if (actionType == 1 || actionType == 6) {
                Game.playerOverlay.clearClipRect();
                return;
            }
            if (kind != 1 && (actionType == 0 || actionType == 5)) {
                Game.playerOverlay.clearClipRect();
                return;
            }
            if (effectActor.animIndex == 10) {
                if (Game.playerSprite.targetCaught) {
                    Game.placeSprite(Game.heroEffect, (short) x, (short) y, true);
                    Game.actors[targetIndex].speed = Game.playerSprite.speed - 1000;
                    Game.playerOverlay.setClipRect(0, 0, 1, 1);
                    return;
                }
            } else if (effectActor.animIndex == 11) {
                if (Game.playerSprite.targetCaught) {
                    Game.placeSprite(Game.heroEffect, (short) x, (short) y, true);
                    Game.actors[targetIndex].speed = Game.playerSprite.speed;
                    Game.playerOverlay.setClipRect(0, 0, 1, 1);
                    return;
                }
            } else {
                if (actionType == 9 && kind == 1) {
                    Game.placeSprite(Game.heroEffect, (short) x, (short) y, true);
                    Game.playerOverlay.setClipRect(0, 0, 1, 1);
                    return;
                }
                Game.playerOverlay.clearClipRect();
                Game.placeSprite(effectActor, (short) x, (short) y, true);
            }
        }
    }

    /**
     * For the player in a hitState other than 0, 1 and 2 only the down overlay shows. Otherwise,
     * once the effect ends, this actor's guard takes the held damage, or else the spark shows and
     * starts a hop, a shorter one from label 36. The held damage lands when the spark finishes or
     * the actor is more than 500 behind or 6500 ahead of the player, followed by hitState 3.
     */
    private void drawHitEffects(Actor actorHit,
                                Actor actorEffect,
                                Actor actorSpark,
                                int x,
                                int y) {
        if (Game.playerSprite.hitState != 0 && Game.playerSprite.hitState != 2 && Game.playerSprite.hitState != 1 && actorHit == Game.playerSprite) {
            Game.placeSprite(Game.downEntity, (short) x, (short) y, true);
            return;
        }
        if (actorHit.hitPending) {
            if (!actorEffect.finished) {
                Game.placeSprite(actorEffect, (short) x, (short) y, true);
            } else if (guard > 0) {
                guard -= accumulatedDamage;
                actorHit.hitPending = false;
                hopped = false;
            } else {
                guard = 0;
                Game.placeSprite(actorSpark, (short) x, (short) y, true);
                if (hopTimer == 0 && !hopped && (actorSpark.animIndex < 13 || actorSpark.animIndex >= 36)) {
                    hopTimer = hopStart + 15;
                    if (actorSpark.animIndex >= 36) {
                        hopTimer = hopStart + 1;
                    }
                    hopped = true;
                }
            }
            int aheadOfPlayer = positionDelta(actorHit.row, actorHit.column, actorHit.subColumnPos,
                    Game.playerSprite.prevRow,
                    Game.playerSprite.prevColumn,
                    Game.playerSprite.prevSubPos);
            if (actorSpark.finished || aheadOfPlayer < -500 || aheadOfPlayer > 6500) {
                System.out.println("actorPlayer " + actorHit.slot + "   m_lifeReduce " + accumulatedDamage);
                actorHit.takeDamage(accumulatedDamage);
                accumulatedDamage = 0;
                actorHit.hitPending = false;
                actorHit.hitState = 3;
                actorHit.hitTime = System.currentTimeMillis();
                hopped = false;
                Game.tickValue |= 6;
            }
        }
    }

    /**
     * Tumble phases by knockTimer: above 10752 and below 6144 the player draws its body and others
     * draw nothing; in between a tumble animation runs across 4608 ticks, so 8448 is half way.
     */
    private void drawTumble(int x,
                            int y) {
        int animIdx;
        boolean bodyPhase = true;
        if (knockTimer > 10752) {
            if (lateralPos < 0) {
                animIdx = 4;
            } else {
                animIdx = 0;
            }
        } else if (knockTimer > 6144) {
            animIdx = lateralPos < 0 ? 0 : 1;
            bodyPhase = false;
        } else if (lateralPos < 0) {
            animIdx = 6;
        } else {
            animIdx = 7;
        }

        if (bodyPhase) {
            if (kind == 1) {
                drawBody(x, y);
                return;
            }
            if (animIdx == 6 || animIdx == 0) {
                return;
            }
        } else {
            seekFrame(Game.statusEffect, animIdx, x, y, 10752 - knockTimer, 4608);
        }
    }

    /**
     * Lines racers up ahead of the player: slot i starts (5120 - i * 1000) / 2 sub-steps ahead,
     * 2560 for slot 0 down to 560 for slot 4, alternately 280 left and right. In the tutorial even
     * slots start 19860, 13240 and 6620 ahead and odd ones 105120. Even slots join team 1 with
     * five racers, odd ones otherwise, and every racer in mode 5.
     */
    static void placeRacers() {
        for (int i = 0; i < Game.racerCount; i++) {
            Game.actors[i].resetState(Game.playerSprite.row, Game.playerSprite.column, Game.playerSprite.subColumnPos, 5120 - i * 1000 >> 1);
            if (Game.tutorialMode) {
                if (i % 2 == 0) {
                    Game.actors[i].resetState(Game.playerSprite.row, Game.playerSprite.column, Game.playerSprite.subColumnPos, 6620 * (3 - i / 2));
                } else {
                    Game.actors[i].resetState(Game.playerSprite.row, Game.playerSprite.column, Game.playerSprite.subColumnPos, 105120);
                }
            }
            Game.actors[i].slot = i;
            Game.actors[i].active = true;
            Game.actors[i].lateralPos = 280 * (i % 2 == 0 ? -1 : 1);
            Game.actors[i].speed = 0;
            Actor actor = Game.actors[i];
            racerTable[actor.slot][0] = racerTable[actor.slot][1];
            if (i % 2 == (Game.racerCount == 5 ? 0 : 1)) {
                Game.actors[i].team = 1;
            }
            if (Game.gameMode == 5) {
                Game.actors[i].team = 1;
            }
        }
    }

    /**
     * One animation tick: count the step down, then move on, wrapping or finishing at the end.
     */
    private void advanceAnimation() {
        if (spawnId != -1 && !finished) {
            frameTicks--;
            if (frameTicks > 0) {
                return;
            }
            frameStep++;
            short start = animStarts[spawnId][animIndex];
            int length = animStarts[spawnId][animIndex + 1] - start;
            if (frameStep >= length) {
                if (!looping) {
                    finished = true;
                    if (holdLast) {
                        looping = true;
                    }
                    return;
                }
                frameStep = 0;
            }
            frame = frameIndices[spawnId][start + frameStep] & 0xff;
            frameTicks = frameDurations[spawnId][start + frameStep] & 0xff;
            // a zero duration marks a frame that stops the animation
            if (frameTicks == 0) {
                looping = false;
                holdLast = true;
            }
            frameOffsetX = frameOffsets[spawnId][start + frameStep << 1];
            frameOffsetY = frameOffsets[spawnId][(start + frameStep << 1) + 1];
        }
    }

    /**
     * Bounding box of frame frameNo's parts as x, y, width, height; the union starts from an empty
     * box at the origin, so the origin is always inside. One 16 by 16 part at x -10, y -20 gives
     * -10, -20, 16, 20, and a frame without parts gives all zeros.
     */
    public final void getFrameBounds(int[] rect, int frameNo, int x, int y, int transform) {
        short start = frameStarts[spawnId][frameNo];
        int count = frameStarts[spawnId][frameNo + 1] - start >> 2;
        rect[3] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[0] = 0;
        if (count <= 0) {
            return;
        }
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        for (int part = 0; part < count; part++) {
            short[] parts = frameParts[spawnId];
            int offset = frameStarts[spawnId][frameNo] + (part << 2);
            short module = parts[offset];
            short[] modules = moduleData[spawnId];
            rect[0] = parts[offset + 2];
            rect[1] = parts[offset + 1];
            int moduleOffset = module << 2;
            rect[2] = modules[moduleOffset + 2];
            rect[3] = modules[moduleOffset + 3];
            int minX = Math.min(left, rect[0]);
            int minY = Math.min(top, rect[1]);
            int newWidth = Math.max(left + width, rect[0] + rect[2]) - minX;
            int newHeight = Math.max(top + height, rect[1] + rect[3]) - minY;
            left = minX;
            top = minY;
            width = newWidth;
            height = newHeight;
        }
        rect[0] = left + 0;
        rect[1] = top + 0;
        rect[2] = width;
        rect[3] = height;
    }

    /**
     * Same as paintFrame with palette 0.
     */
    public final void paintAt(Graphics graphics, int x, int y, int frameNo) {
        paintFrame(graphics, x, y, frameNo, 0);
    }

    /**
     * Draws frame frameNo at x, y plus the frame offset with the given palette. Flag values 1, 2
     * and 3 map to transforms 2, 1 and 3 and anything else to 0; value 4 swaps the clip's width
     * and height, and each module is clipped to its own box unless useClip is on.
     */
    public final void paintFrame(Graphics graphics, int x, int y, int frameNo, int palette) {
        SpriteSheet sheet = null;
        if (hasImages) {
            sheet = images;
        }
        int moduleWidth = 0;
        int moduleHeight = 0;
        short[] parts = frameParts[spawnId];
        short start = frameStarts[spawnId][frameNo];
        short end = frameStarts[spawnId][frameNo + 1];
        for (int p = start; p < end; p += 4) {
            int module = parts[p] & 0xff;
            int flags = parts[p + 3] & 0xff;
            if (hasImages) {
                int sizeOffset = module << 1;
                moduleWidth = sheet.moduleSizes[sizeOffset] & 0xff;
                moduleHeight = sheet.moduleSizes[sizeOffset + 1] & 0xff;
            }
            int baseX = x + frameOffsetX;
            int baseY = y + frameOffsetY;
            int drawX = baseX + parts[p + 2];
            int drawY = baseY + parts[p + 1];
            int clipWidth;
            int clipHeight;
            if ((flags & 4) != 0) {
                clipWidth = moduleHeight;
                clipHeight = moduleWidth;
            } else {
                clipWidth = moduleWidth;
                clipHeight = moduleHeight;
            }
            int transform;
            switch (flags) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }
            if (hasImages) {
                if (useClip) {
                    graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else {
                    graphics.setClip(drawX, drawY, clipWidth, clipHeight);
                }
                sheet.drawModuleWithPalette(graphics, module, drawX, drawY, transform, palette);
            }
        }
    }

    /**
     * Copies frame frameNo into a pixel buffer with no row offset.
     */
    final void renderFrameToBuffer(int[] buffer, int x, int y, int stride, int frameNo) {
        renderToBuffer(buffer, x, y, stride, 0, frameNo);
    }

    /**
     * Copies the modules of frameNo into buffer at stride pixels per row. Flag 1 copies each row
     * right to left with every pixel; other flags copy left to right from the sheet's current
     * palette, skip zero pixels and shift rows by rowOffset.
     */
    final void renderToBuffer(int[] buffer, int x, int y, int stride, int rowOffset, int frameNo) {
        SpriteSheet sheet = null;
        if (hasImages) {
            sheet = images;
        }
        if (sheet == null) {
            return;
        }
        short[] parts = frameParts[spawnId];
        short start = frameStarts[spawnId][frameNo];
        short end = frameStarts[spawnId][frameNo + 1];
        for (int p = start; p < end; p += 4) {
            int module = parts[p] & 0xff;
            int flags = parts[p + 3] & 0xff;
            int baseX = x + frameOffsetX;
            int baseY = y + frameOffsetY;
            int drawX = baseX + parts[p + 2];
            int drawY = baseY + parts[p + 1];
            int transform;
            switch (flags) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }
            if (transform == 2) {
                // mirrored copy
                for (int line = drawY; line < drawY + sheet.moduleHeight(module); line++) {
                    int target = line * stride + drawX + sheet.moduleWidth(module) - 1;
                    int source = (line - drawY) * sheet.moduleWidth(module);
                    for (int pixel = 0; pixel < sheet.moduleWidth(module); pixel++) {
                        buffer[target] = images.pixels[module][source];
                        target--;
                        source++;
                    }
                }
            } else {
                for (int line = drawY; line < drawY + sheet.moduleHeight(module); line++) {
                    int target = (line + rowOffset) * stride + drawX;
                    int source = (line - drawY) * sheet.moduleWidth(module);
                    for (int pixel = 0; pixel < sheet.moduleWidth(module); pixel++) {
                        // zero pixels are transparent
                        if (sheet.pixels[module + sheet.moduleCount * sheet.paletteIndex][source] == 0) {
                            target++;
                            source++;
                        } else {
                            buffer[target] = sheet.pixels[module + sheet.moduleCount * sheet.paletteIndex][source];
                            target++;
                            source++;
                        }
                    }
                }
                // Modules outside 11..16 drop their palette pixels after this copy, so each can be
                // copied only once.
                if (module < 11 || module > 16) {
                    sheet.pixels[module + sheet.moduleCount * sheet.paletteIndex] = null;
                }
            }
        }
    }

    final boolean collidesWithPlayer() {
        return collide(Game.playerSprite);
    }

    /**
     * Swept overlap between this actor and other, then the response. Nothing collides while this
     * actor is knocked back, after the race, or with more than 100 of height between them.
     */
    final boolean collide(Actor other) {
        if (knockedBack) {
            return false;
        }
        if (Game.raceOver) {
            return false;
        }
        if (Math.abs(altitude - other.altitude) > 100) {
            return false;
        }
        short halfLeft;
        short halfRight;
        short depth;
        // Kind 5 items use a fixed 150 each side and 200 deep.
        if (kind == 5) {
            halfLeft = 150;
            halfRight = 150;
            depth = 200;
        } else {
            halfLeft = bounds[6 + steerLevel];
            halfRight = bounds[6 - steerLevel];
            depth = bounds[9];
        }
        short otherLeft = other.bounds[6 + other.steerLevel];
        short otherRight = other.bounds[6 - other.steerLevel];
        short otherDepth = other.bounds[9];
        int dist = distanceTo(other);
        int prevDist = positionDelta(prevRow, prevColumn, prevSubPos, other.prevRow, other.prevColumn, other.prevSubPos);
        int nearest;
        int farthest;
        // The forward test uses the span of the distance over the last step plus this actor's
        // depth, so a pass made between two steps still meets other's depth.
        if (prevDist > dist) {
            nearest = dist;
            farthest = prevDist + depth;
        } else {
            nearest = prevDist;
            farthest = dist + depth;
        }
        if (otherDepth >= nearest && farthest >= 0) {
            int left = lateralPos - halfLeft;
            int right = lateralPos + halfRight;
            int otherMin;
            int otherMax;
            // other's side extent covers both its old and new positions.
            if (other.lateralPos < other.prevLateralPos) {
                otherMin = other.lateralPos - otherLeft;
                otherMax = other.prevLateralPos + otherRight;
            } else {
                otherMin = other.prevLateralPos - otherLeft;
                otherMax = other.lateralPos + otherRight;
            }
            if (otherMax >= left && right >= otherMin) {
                // Kind 7 is a pure overlap test. Kind 5 is a roadside item or hazard, and its
                // eventType decides what happens to other.
                if (kind == 7) {
                    return true;
                }
                // Touching the player uses up event 9; any other event below 20 is used up on
                // contact.
                if (kind == 5) {
                    if (other.kind == 1 && eventType == 9) {
                        knockedBack = true;
                    } else if (eventType != 9 && eventType < 20) {
                        knockedBack = true;
                    }
                    if (other.kind == 1) {
                        Game.downEntity.playAnim(0);
                    }
                    switch (eventType) {
                        // Event 0 pays the player gold and a stat bonus and starts a spark.
                        case 0:
                            if (other.kind == 1) {
                                Game.raceGold += Game.dropTable[1];
                                Game.raceStats[13] += Game.dropTable[6];
                                Game.tickValue |= 0x40;
                                for (int i = 0; i < hitSparks.length; i++) {
                                    if (hitSparks[i] == 0) {
                                        hitSparks[i] = 1;
                                        break;
                                    }
                                }
                            }
                            break;
                        // Events 1 and 3 take a guard point, or else start hitState 5, which
                        // reverses the player's steering.
                        case 1:
                        case 3:
                            if (other.guard > 0) {
                                other.guard--;
                                break;
                            }
                            other.hitState = 5;
                            other.hitTime = System.currentTimeMillis();
                            if (other.kind == 1) {
                                Game.downEntity.playAnim(11);
                            }
                            if (other.kind == 1) {
                                Game.handleEvent(3);
                            }
                            break;
                        // Pickups roll an item for other and vanish; 4 and 32 to 36 also add a
                        // stat bonus.
                        case 4:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                            Game.raceStats[13] += Game.dropTable[4];
                            Game.tickValue |= 0x40;
                            rollPickup(other);
                            active = false;
                            break;
                        case 6:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                            rollPickup(other);
                            active = false;
                            break;
                        // Event 8 puts an unguarded player into hitState 7 and halves its gold.
                        case 8:
                            if (other.guard <= 0) {
                                if (other.kind == 1) {
                                    other.hitState = 7;
                                    other.hitTime = System.currentTimeMillis();
                                    Game.raceGold /= 2;
                                }
                                if (other.kind == 1) {
                                    Game.handleEvent(8);
                                }
                            }
                            break;
                        // Event 9 raises the player's boost meter to boostRefill and gives a rival
                        // hitState 4.
                        case 9:
                            if (other.kind == 1) {
                                if (Game.boostMeter < Game.boostRefill) {
                                    Game.boostMeter = Game.boostRefill;
                                    Game.tickValue |= 0x80000;
                                }
                                break;
                            }
                            other.hitState = 4;
                            other.hitTime = System.currentTimeMillis();
                            break;
                        // Event 11 takes 10 guard, or hits the player for 20 through hitActor, or
                        // costs a rival 20.
                        case 11:
                            if (other.guard > 0) {
                                other.guard -= 10;
                                break;
                            }
                            if (other.kind == 1) {
                                hitActor(-1, 20, 33, 36);
                                break;
                            }
                            other.takeDamage(20);
                            break;
                        // Events 24 to 26 throw the player to height 1300 at speed 1000 or more
                        // and give rivals a small hop.
                        case 24:
                        case 25:
                        case 26:
                            if (other.kind == 1) {
                                other.altitude = 1300;
                                if (other.speed < 1000) {
                                    other.speed = 1000;
                                }
                                break;
                            }
                            if (other.kind != 1 && other.hopTimer == 0 && !other.hopped) {
                                other.smallHop = true;
                                other.hopTimer = other.hopStart;
                                other.hopped = true;
                            }
                            break;
                        // Event 37 gives an unguarded actor hitState 5 and 20 damage for the
                        // player, or 10 for a rival, which also removes the item.
                        case 37:
                            if (other.guard <= 0) {
                                other.hitState = 5;
                                other.hitTime = System.currentTimeMillis();
                                if (other.kind == 1) {
                                    other.takeDamage(20);
                                    Game.downEntity.playAnim(11);
                                } else {
                                    other.takeDamage(10);
                                    active = false;
                                    System.out.println("\u654c\u4eba\u6389\u4e8610\u8840");
                                }
                            }
                            if (other.kind == 1) {
                                Game.handleEvent(37);
                            }
                            break;
                        default:
                            break;
                    }
                    // The item keeps other's sideways offset and the negative distance in slope
                    // and knockback.
                    slope = other.lateralPos - lateralPos;
                    knockback = -distanceTo(other);
                    return true;
                }
                // Racer contact: the relative motion over the last step splits into sideways and
                // forward shares of 4096; dx 3 and dv 4 give 1474 and 2621.
                int lateralMove = lateralPos - prevLateralPos;
                int forwardMove = this.moveStep;
                int otherLateralMove = other.lateralPos - other.prevLateralPos;
                int otherForwardMove = other.moveStep;
                int dx = lateralMove - otherLateralMove;
                int dv = forwardMove - otherForwardMove;
                int lenSq;
                // No relative motion counts as a straight forward bump.
                if ((lenSq = dx * dx + dv * dv) == 0) {
                    dv = 1;
                    lenSq = 1;
                }
                int lateralShare = (dx * dx << 12) / lenSq;
                int forwardShare = (dv * dv << 12) / lenSq;
                // Sideways push: half the steer difference weighted by the sideways share, at
                // least 500, signed by dx.
                int steerDiff = Math.abs(steerAngle - (other.steerAngle + inertia)) * lateralShare >> 12;
                int steerPush;
                if ((steerPush = steerDiff << 11 >> 12) < 500) {
                    steerPush = 500;
                }
                if (dx < 0) {
                    steerPush = -steerPush;
                }
                // Forward push: the speed difference weighted by the forward share, at least 11377
                // when there is forward motion, and no lower than -79644 after its sign; this
                // actor loses what other gains, and on a negative push that leaves other faster,
                // this actor is set 30720 above it.
                int speedDiff = Math.abs(speed - other.speed) * forwardShare >> 12;
                int speedPush = speedDiff << 12 >> 12;
                if (dv != 0 && speedPush < 11377) {
                    speedPush = 11377;
                }
                if (dv < 0) {
                    speedPush = -speedPush;
                }
                if (speedPush < -79644) {
                    speedPush = -79644;
                }
                steerAngle -= steerPush;
                other.steerAngle += steerPush;
                speed -= speedPush;
                other.speed += speedPush;
                if (speedPush < 0 && other.speed > speed) {
                    speed = other.speed + 30720;
                }
                // A mostly forward contact (forward share above a quarter) separates along the
                // track; otherwise a forward overlap puts this actor beside other and counts as a
                // side hit.
                boolean sideHit = false;
                if (forwardShare > 1024) {
                    if (lateralPos + halfRight > other.lateralPos - otherLeft && lateralPos - halfLeft < other.lateralPos + otherRight) {
                        if (prevDist > 0 && dist < otherDepth) {
                            moveAlongTrack(otherDepth - dist);
                        } else if (prevDist < 0 && dist > 0) {
                            moveAlongTrack(-dist);
                        }
                    }
                } else if (dist >= 0 && dist <= otherDepth) {
                    if (prevLateralPos < other.prevLateralPos) {
                        lateralPos = other.lateralPos - otherLeft - halfRight;
                    } else {
                        lateralPos = other.lateralPos + otherRight + halfLeft;
                    }
                    sideHit = true;
                }
                // Contact between opponents costs this actor 10, counted as player damage when
                // other is the player, and resets targets.
                if (team != other.team) {
                    if (other.kind == 1) {
                        other.targetActor = -1;
                    } else if (kind == 1) {
                        targetActor = -1;
                    } else {
                        targetActor = 1;
                    }
                    takeDamage(10);
                    if (other.kind == 1) {
                        Game.damageDealt += 10;
                    }
                }
                // The actor on the left gets 0 if dead, 2 on a side hit and 3 otherwise, while
                // other gets 1; on the right it is mirrored.
                if (lateralPos < other.lateralPos) {
                    if (health <= 0) {
                        reactToHit(0);
                    } else if (sideHit) {
                        reactToHit(2);
                    } else {
                        reactToHit(3);
                    }
                    other.reactToHit(1);
                } else {
                    if (health <= 0) {
                        reactToHit(0);
                    } else if (sideHit) {
                        reactToHit(1);
                    } else {
                        reactToHit(3);
                    }
                    other.reactToHit(2);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Rolls an item for actor from bands of the roll, then maps it through a remap table of from,
     * to pairs.
     */
    private void rollPickup(Actor actor) {
        int roll;
        if ((roll = Game.randomRange(0, 100)) > 0 && roll <= 7) {
            actor.attackKind = 0;
        } else if (roll > 7 && roll <= 20) {
            actor.attackKind = 3;
        } else if (roll > 20 && roll <= 31) {
            actor.attackKind = 10;
        } else if (roll > 31 && roll <= 36) {
            actor.attackKind = 10;
        } else if (roll > 36 && roll <= 44) {
            actor.attackKind = 1;
        } else if (roll > 44 && roll <= 48) {
            actor.attackKind = 6;
        } else if (roll > 48 && roll <= 54) {
            actor.attackKind = 4;
        } else if (roll > 54 && roll <= 60) {
            actor.attackKind = 8;
        } else if (roll > 60 && roll <= 80) {
            actor.attackKind = 5;
        } else if (roll > 80 && roll <= 100) {
            actor.attackKind = 7;
        }
        // The player uses its hero's remap (the leader table at rank 5), has kinds 8 and 4 turned
        // into 0 in mode 5, gets fixed items at tutorial steps 5 and 8, and stores the item in the
        // first free slot.
        int[] remap = Game.itemRemaps[7];
        if (actor.kind == 1) {
            int[] playerRemap = Game.itemRemaps[Game.selectedIndex];
            if (Game.playerRank == 5) {
                playerRemap = Game.leaderItemRemaps[Game.selectedIndex];
            }
            for (int i = 0; i < playerRemap.length; i += 2) {
                if (actor.attackKind == playerRemap[i]) {
                    actor.attackKind = playerRemap[i + 1];
                }
            }
            if (Game.gameMode == 5) {
                if (actor.attackKind != 8 && actor.attackKind != 4) {
                    System.out.println("" + actor.attackKind + "\u6ca1\u6362");
                } else {
                    actor.attackKind = 0;
                    System.out.println("\u6362\u4e86");
                }
            }
            if (Game.tutorialMode) {
                if (Game.tutorialStep == 5) {
                    actor.attackKind = 3;
                    Game.tutorialStep = 6;
                    Game.tutorialMark = row * 200 + column + 4;
                } else if (Game.tutorialStep == 8) {
                    actor.attackKind = 5;
                    Game.tutorialStep = 9;
                    Game.tutorialMark = row * 200 + column + 11;
                }
            }
            Game.propSprite.playAnim(10);
            // The player's item goes into the first empty slot as 8 + kind; with no slot empty it
            // is lost. itemBarFull follows the last slot's flag.
            for (int i = 0; i < Game.itemSlotCount; i++) {
                if (Game.itemSlots[i] == 0) {
                    Game.itemSlots[i] = 8 + Game.playerSprite.attackKind;
                    break;
                }
            }
            if (Game.itemShown[Game.itemSlotCount - 1]) {
                Game.itemBarFull = true;
                return;
            }
            Game.itemBarFull = false;
            return;
        }
        // Rivals get nothing in the tutorial and use remap table 7 otherwise.
        if (Game.tutorialMode) {
            actor.attackKind = -1;
            return;
        }
        for (int i = 0; i < remap.length; i += 2) {
            if (actor.attackKind == remap[i]) {
                actor.attackKind = remap[i + 1];
            }
        }
    }

    /**
     * Per-tick rival update: pace from difficultyTable and racerTable, timed hit states, finish handling,
     * item rolls, AI decisions and fleeing, then physics.
     */
    final void updateAI(int dt) {
        if (!active) {
            return;
        }
        // After the race rivals match the player's speed and drive straight.
        if (Game.raceOver) {
            speed = targetSpeed = Game.playerSprite.speed;
            steerAngle = 0;
            stepPhysics(dt, 0, false);
            steerLevel = 0;
            poseIndex = 4;
            return;
        }
        // playerDist is positive when this rival is ahead of the player.
        int playerDist = positionDelta(row, column, subColumnPos, Game.playerSprite.prevRow, Game.playerSprite.prevColumn, Game.playerSprite.prevSubPos);
        // Helper: slot 1 with three racers, otherwise a random even slot while undecided; team 0
        // rerolls it until it points at a living actor, as long as any even slot lives.
        if (aiMode == 0 && Game.racerCount == 3) {
            helperIndex = 1;
        } else if (aiMode == 0) {
            helperIndex = Game.randomRange(0, 3) << 1;
        }
        if (Game.actors[0].health > 0 || Game.actors[2].health > 0 || Game.actors[4].health > 0) {
            while (team == 0 && Game.actors[helperIndex].health <= 0 && !Game.raceOver) {
                helperIndex = Game.randomRange(0, 3) << 1;
            }
        }
        int helperDist = positionDelta(row, column, subColumnPos,
                Game.actors[helperIndex].prevRow, Game.actors[helperIndex].prevColumn, Game.actors[helperIndex].prevSubPos);
        positionKey = encodePosition(row, column, subColumnPos);
        int targetPace = 0;
        int hardBonus = 0;
        if (Game.menuCursors[23] != 0) {
            hardBonus = 2;
        }
        if (Game.gameMode == 5) {
            switch (Game.currentLevel) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // The whole sum is shifted by 11. Example: difficultyTable 60, stage 2, no bonus and
                    // paceOffset 0 give (60 + 8 - 7) << 11 = 124928.
                    targetPace = Game.difficultyTable[slot][racerTable[slot][2]] + (Game.currentLevel + hardBonus << 2) - 7 + paceOffset << 11;
                    break;
                default:
                    break;
            }
        } else {
            // Example outside mode 5: difficultyTable 60 and paceOffset 0 give 53 << 11 = 108544.
            targetPace = Game.difficultyTable[slot][racerTable[slot][2]] - 7 + paceOffset << 11;
            if (Game.tutorialMode) {
                targetPace = 52 + paceOffset << 11;
            }
        }
        if (health == 0) {
            hitState = 0;
            targetPace = 0;
        }
        // Timed hitStates: 3 holds pace -70 and 4 pace +30 until hitState seconds have passed, and
        // column 100 ends either early.
        if (hitState > 0) {
            boolean timed = false;
            if (hitState == 3) {
                timed = true;
                paceOffset = -70;
            } else if (hitState == 4) {
                timed = true;
                paceOffset = 30;
            }
            hitState = System.currentTimeMillis() - hitTime > hitState * 1000 ? 0 : hitState;
            if (timed && hitState == 0) {
                paceOffset = 0;
            }
            if (column == 100) {
                hitState = 0;
                paceOffset = 0;
            }
        }
        // Past the last lap a rival announces its finish once if it still had pace, picks a
        // stopping column, and stops updating when it reaches it.
        if (row > Game.lapCount) {
            if (targetColumn == 0) {
                if (targetPace != 0) {
                    Game.messageKind = 0;
                    Game.messageTarget = slot;
                    Game.addMessage(Game.messageKind);
                }
                targetColumn = Game.randomRange(2, 5);
            }
            if (targetColumn == column) {
                knockTimer = 0;
                return;
            }
        }
        tickDrain();
        // Item rolls happen at columns 15, 65, 115 and 165 with menuCursors[23] at 0 (when over
        // 6500 ahead, or behind a player at rank 5), or at 40, 90, 140 and 190 for team 1 with it
        // at 1, inside a band of subColumnPos set by slot; slot 2 rolls between 400 and 600.
        if (Game.menuCursors[23] == 0) {
            if ((playerDist < -100 && Game.playerRank == 5 || playerDist > 6500)
                    && (column == 15 || column == 65 || column == 115 || column == 165)
                    && subColumnPos > slot * 200 && subColumnPos < 200 + slot * 200) {
                rollPickup(this);
            }
        } else if (Game.menuCursors[23] == 1 && team == 1
                && (column == 40 || column == 90 || column == 140 || column == 190)
                && subColumnPos > slot * 200 && subColumnPos < 150 + slot * 200) {
            rollPickup(this);
        }
        if (!knockedBack) {
            targetSpeed = targetPace;
        }
        // Team 1 reacts to the player with weight 2 and team 0 to its helper with weight 3, which
        // makes the first random choice in decideAI more likely.
        if (team == 1) {
            decideAI(playerDist, 2);
        } else {
            decideAI(helperDist, 3);
        }
        // Fleeing steers hard away from the player, which stepPhysics turns into a double sideways
        // step, until the rival sits exactly on ±950.
        if (fleeing) {
            if (lateralPos < Game.playerSprite.lateralPos) {
                aiSteer = -102400000;
            } else if (lateralPos > Game.playerSprite.lateralPos) {
                aiSteer = 102400000;
            }
            if (lateralPos == 950 || lateralPos == -950) {
                fleeing = false;
            }
        }
        if (targeted) {
            if (playerDist > 150) {
                paceOffset = -15;
            } else {
                speed = Game.playerSprite.speed - 1000;
                paceOffset = 0;
            }
        }
        if (actionType != -1 && Game.actionEffects[slot].finished) {
            actionType = -1;
        }
        // Rivals move without curve drift.
        stepPhysics(dt, aiSteer, false);
        if (flashTimer > 0) {
            flashTimer--;
        }
    }

    /**
     * Chooses aiMode and steering from distance, this actor's lead over its reference actor, and
     * weight.
     */
    private void decideAI(int distance, int weight) {
        // The mode resets to 0 within 200 or at 300 to 700 ahead, jumps to 6 beyond 10000 behind
        // and to 5 beyond 10000 ahead; other distances keep the last mode.
        if (distance > -200 && distance < 200 || distance > 300 && distance < 700) {
            aiMode = 0;
        } else if (distance < -10000) {
            aiMode = 6;
        } else if (distance > 10000) {
            aiMode = 5;
        }
        // Past ±950 the rival is put back on 950 and steered back in by 20.
        if (lateralPos > 950) {
            if (lateralPos > 950) {
                lateralPos = 950;
            }
            aiSteer = -20;
        } else if (lateralPos < -950) {
            if (lateralPos < -950) {
                lateralPos = -950;
            }
            aiSteer = 20;
        }
        // From 0, a rival 0 to 300 ahead may pick 1, 2 or 3, 300 to 2000 ahead 5, 4 or 3, and over
        // 6000 behind 4 or 3; some rolls leave it at 0.
        if (distance < 300 && distance > 0 && aiMode == 0) {
            if (Game.randomRange(0, weight * 60) > 80) {
                aiMode = 1;
            } else if (Game.randomRange(0, 60) <= 30) {
                if (Game.randomRange(0, 60) > 5) {
                    aiMode = 2;
                }
            } else {
                aiMode = 3;
            }
        } else if (distance < 2000 && distance > 300 && aiMode == 0) {
            if (Game.randomRange(0, weight * 60) > (Game.gameMode == 5 ? 90 : 65)) {
                aiMode = 5;
            } else if (Game.randomRange(0, 60) <= 30) {
                if (Game.randomRange(0, 60) > 5) {
                    aiMode = 4;
                }
            } else {
                aiMode = 3;
            }
        } else if (distance < -6000 && aiMode == 0) {
            if (Game.randomRange(0, weight * 60) > 40) {
                aiMode = 4;
            } else {
                aiMode = 3;
            }
        }
        // During the player's pursuit team 0 dodges with 2 and team 1 goes straight with 3; mode 5
        // games raise anything below 3 to 3, and the tutorial starts from 3.
        if (Game.playerSprite.effectState == 2) {
            if (team == 0) {
                aiMode = 2;
            } else {
                aiMode = 3;
            }
        }
        if (Game.gameMode == 5 && aiMode < 3) {
            aiMode = 3;
        }
        // Tutorial script: slot 4 at steps 6-7 and slot 0 at steps 10-12 pace themselves by
        // distance to the player; slot 4 at steps 9-10 dodges or speeds up and sets pursuing.
        if (Game.tutorialMode) {
            aiMode = 3;
            if ((Game.tutorialStep != 6 && Game.tutorialStep != 7 || Game.actors[4] != this)
                    && (Game.tutorialStep != 10 && Game.tutorialStep != 11 && Game.tutorialStep != 12 || Game.actors[0] != this)) {
                if ((Game.tutorialStep == 9 || Game.tutorialStep == 10) && Game.actors[4] == this) {
                    if (distance < -100 && lateralPos < Game.playerSprite.lateralPos + 200 && lateralPos > Game.playerSprite.lateralPos - 200) {
                        aiMode = 2;
                        Game.pursuing = 1;
                        System.out.println("\u8eb2\u907f");
                    } else if (distance < 1000) {
                        System.out.println("\u6559\u5b66\u52a0\u901f");
                        Game.pursuing = 1;
                        aiMode = 4;
                    }
                }
            } else if (distance > 5000) {
                paceOffset = -70;
                Game.pursuing = 1;
            } else if (distance > 3333 && Game.pursuing != 2) {
                Game.pursuing = 0;
                paceOffset = -20;
            } else if (Game.tutorialStep == 6 || Game.tutorialStep == 7) {
                aiMode = 2;
            }
        }
        // A held item is used with a 40 percent chance per call, with smaller label variants for
        // far rivals.
        if (attackKind != -1 && health != 0) {
            if (Game.randomRange(0, 100) < 40) {
                int sizeOffset = 0;
                if (screenScale > 800 && screenScale < 2000) {
                    sizeOffset = 1;
                } else if (screenScale < 800) {
                    sizeOffset = 2;
                }
                switch (attackKind) {
                    case 0:
                        performAction(0, 18, Game.actionEffects[slot]);
                        break;
                    case 1:
                        performAction(1, 13, Game.actionEffects[slot]);
                        break;
                    case 3:
                        performAction(3, sizeOffset + 6, Game.actionEffects[slot]);
                        break;
                    case 4:
                        performAction(4, sizeOffset + 1, Game.actionEffects[slot]);
                        break;
                    case 5:
                        performAction(5, 19, Game.actionEffects[slot]);
                        break;
                    case 6:
                        performAction(6, 10, Game.actionEffects[slot]);
                        break;
                    case 7:
                        performAction(7, sizeOffset + 6, Game.actionEffects[slot]);
                        break;
                    case 8:
                        performAction(8, sizeOffset + 3, Game.actionEffects[slot]);
                        break;
                    case 9:
                        performAction(9, 0, Game.actionEffects[slot]);
                        break;
                    case 10:
                        performAction(10, 12, Game.actionEffects[slot]);
                        break;
                    default:
                        break;
                }
                attackKind = -1;
                itemHeldTicks = 0;
            }
            itemHeldTicks++;
        }
        // 1 steers towards the reference actor, 2 away from the player, 3 straight with pace reset
        // unless in a timed state; 4 adds 25 + 2 * (4 - racerTable entry), so entry 2 gives 29, 5
        // uses -10 less that amount (0 in mode 5), and 6 uses 50, or a stage-based value in mode
        // 5.
        switch (aiMode) {
            case 1:
                if (lateralPos < (team == 1 ? Game.playerSprite.lateralPos : Game.actors[helperIndex].lateralPos)) {
                    aiSteer = 4061;
                    return;
                }
                if (lateralPos > (team == 1 ? Game.playerSprite.lateralPos : Game.actors[helperIndex].lateralPos)) {
                    aiSteer = -4061;
                    return;
                }
                aiSteer = 0;
                return;
            case 2:
                if (lateralPos < Game.playerSprite.lateralPos) {
                    aiSteer = -4061;
                    return;
                }
                if (lateralPos > Game.playerSprite.lateralPos) {
                    aiSteer = 4061;
                    return;
                }
                break;
            case 3:
                if (paceOffset != -70 && hitState != 4) {
                    paceOffset = 0;
                }
                aiSteer = 0;
                return;
            case 4:
                if (Game.gameMode == 5) {
                    paceOffset = 25 + 2 * (4 - racerTable[slot][2]);
                    return;
                }
                paceOffset = 25 + 2 * (4 - racerTable[slot][2]);
                return;
            case 5:
                paceOffset = -10 - 2 * (4 - racerTable[slot][2]);
                if (Game.gameMode == 5) {
                    paceOffset = 0;
                    return;
                }
                break;
            case 6:
                if (Game.gameMode == 5) {
                    if (Game.menuCursors[23] == 1) {
                        paceOffset = 25 + (Game.currentLevel + 6) / 2 * 5;
                        return;
                    }
                    paceOffset = 25 + Game.currentLevel / 2 * 5;
                    if (Game.currentLevel < 2) {
                        paceOffset = 30;
                        return;
                    }
                    break;
                }
                paceOffset = 50;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current frame at posX, posY. Parts with value 4 in their flags move their origin
     * by the module height when value 1 is clear and by the width when value 2 is set; with
     * keepClip the existing clip stays unless useClip is on.
     */
    public final void paintSprite(Graphics graphics, boolean keepClip) {
        short baseX = this.posX;
        short baseY = this.posY;
        SpriteSheet sheet = null;
        if (hasImages) {
            sheet = images;
        }
        int moduleWidth = 0;
        int moduleHeight = 0;
        short[] parts = frameParts[spawnId];
        short start = frameStarts[spawnId][frame];
        short end = frameStarts[spawnId][frame + 1];
        for (int p = start; p < end; p += 4) {
            int module = parts[p] & 0xff;
            int flags = parts[p + 3] & 0xff;
            if (hasImages) {
                int sizeOffset = module << 1;
                moduleWidth = sheet.moduleSizes[sizeOffset] & 0xff;
                moduleHeight = sheet.moduleSizes[sizeOffset + 1] & 0xff;
            }
            int originX = baseX + frameOffsetX;
            int originY = baseY + frameOffsetY;
            int drawX = originX + parts[p + 2];
            int drawY = originY + parts[p + 1];
            int clipWidth;
            int clipHeight;
            if ((flags & 4) != 0) {
                if ((flags & 1) == 0) {
                    drawX -= moduleHeight;
                }
                if ((flags & 2) != 0) {
                    drawY -= moduleWidth;
                }
                clipWidth = moduleHeight;
                clipHeight = moduleWidth;
            } else {
                clipWidth = moduleWidth;
                clipHeight = moduleHeight;
            }
            int transform;
            switch (flags) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }
            if (hasImages) {
                if (keepClip) {
                    if (useClip) {
                        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    }
                } else if (useClip) {
                    graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else {
                    graphics.setClip(drawX, drawY, clipWidth, clipHeight);
                }
                sheet.drawModule(graphics, module, drawX, drawY, transform);
            }
        }
    }

    /**
     * A tumbling player sheds speed and steering by min(dt * 1.5, 4096) / 4096 per call, so dt
     * 2048 removes three quarters, and switches to state 39 once slow, straight, grounded and
     * timed out. A tumbling rival keeps 28/32 of the player's speed and recovers once a column
     * behind, kind 2 then leaving play.
     */
    final void updateKnock(int dt) {
        if (ragdoll) {
            if (knockTimer > dt) {
                knockTimer -= dt;
            } else {
                knockTimer = 0;
            }
            if (kind == 1) {
                speed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
                steerAngle += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - steerAngle) >> 12;
                if (speed < 11377 && Math.abs(steerAngle) < 50 && altitude == 0 && knockTimer == 0) {
                    Game.fadeTimer = 400;
                    Game.setStateWithSub(39, 35);
                    return;
                }
            } else {
                speed = Game.playerSprite.speed * 28 >> 5;
                if (speed < 0) {
                    speed = 0;
                }
                if (distanceTo(Game.playerSprite) < -1024) {
                    knockedBack = false;
                    ragdoll = false;
                    if (kind == 2) {
                        active = false;
                        return;
                    }
                }
            }
        } else if (knockTimer > 0) {
            // Outside tumbling the knock runs out, giving other actors back a straight pose.
            knockTimer -= dt;
            if (knockTimer <= 0) {
                knockedBack = false;
                if (kind != 1) {
                    steerLevel = 0;
                    poseIndex = 4;
                }
            }
        }
    }

    /**
     * Handles every column passed since the last step, wrapping at configValues[18]. Only the
     * player reacts: solid shapes, roadside spawns, obstacle spawns, hazards and checkpoints.
     * Afterwards a player against a walled edge is put back inside and bounced.
     */
    final void scanEvents() {
        if (ragdoll) {
            return;
        }
        short halfWidthLeft = bounds[6 + steerLevel];
        short halfWidthRight = bounds[6 - steerLevel];
        int left = lateralPos - halfWidthLeft;
        int right = lateralPos + halfWidthRight;
        int col = prevColumn;
        while (col != column) {
            col = (col + 1) % Game.configValues[18];
            short evt;
            // The bits of 61440 give the event type; for type 12288 the low 11 bits index
            // shapeSpans and bit 2048 mirrors the shape.
            int mode = (evt = Game.columnEvents[col]) & 61440;
            if (kind == 1) {
                if (mode == 12288) {
                    System.out.println("F3D!!!!");
                    short[] poly;
                    if ((poly = Game.shapeSpans[evt & 2047]) == null) {
                        return;
                    }
                    int mirrored = evt & 2048;
                    int evLen = poly.length;
                    // Each span pair is a right then a left edge, negated and swapped when
                    // mirrored; an overlap within 100 of either edge pushes the player out
                    // sideways with a side reaction.
                    for (int i = 0; i < evLen; i += 2) {
                        int eventRight = poly[i];
                        int eventLeft = poly[i + 1];
                        if (mirrored != 0) {
                            int temp = eventRight;
                            eventRight = -eventLeft;
                            eventLeft = -temp;
                        }
                        int overlapLeft = eventLeft - left;
                        int overlapRight = right - eventRight;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft < 100) {
                                lateralPos = eventLeft + halfWidthLeft;
                                prevLateralPos = lateralPos;
                                reactToHit(1);
                            } else if (overlapRight < 100) {
                                lateralPos = eventRight - halfWidthRight;
                                prevLateralPos = lateralPos;
                                reactToHit(2);
                            } else {
                                moveAlongTrack(-subColumnPos + ((column - col) << 10));
                            }
                        }
                    }
                }
                short evType = Game.columnEvents[col];
                short leftSpawn = Game.leftSpawnIds[col];
                short rightSpawn = Game.rightSpawnIds[col];
                // Roadside scenery spawns 20 columns ahead in the first free of 32 obstacle slots,
                // except within 50 columns of the row's end once on the last lap; it plays
                // animation spawn - 8 and has eventType -1.
                if (leftSpawn >= 0 && (row < Game.lapCount || col + 50 < Game.configValues[18])) {
                    int leftWallPos = Game.leftSpawnOffsets[col] - Game.configValues[8];
                    for (int i = 0; i < 32; i++) {
                        if (!Game.obstacles[i].active) {
                            Actor leftObstacle;
                            (leftObstacle = Game.obstacles[i]).active = true;
                            leftObstacle.knockedBack = false;
                            leftObstacle.column = col + 20;
                            leftObstacle.row = row;
                            if (leftObstacle.column >= Game.configValues[18]) {
                                leftObstacle.column -= Game.configValues[18];
                                ++leftObstacle.row;
                            }
                            leftObstacle.subColumnPos = 0;
                            leftObstacle.lateralPos = leftWallPos;
                            leftObstacle.altitude = 100;
                            leftObstacle.prevColumn = leftObstacle.column;
                            leftObstacle.prevSubPos = leftObstacle.subColumnPos;
                            leftObstacle.prevLateralPos = leftObstacle.lateralPos;
                            leftObstacle.prevRow = leftObstacle.row;
                            leftObstacle.playAnim(leftSpawn + 12 - 20);
                            leftObstacle.eventType = -1;
                            leftObstacle.knockback = col;
                            leftObstacle.sizeBoost = 1;
                            break;
                        }
                    }
                }
                if (rightSpawn >= 0 && (row < Game.lapCount || col + 50 < Game.configValues[18])) {
                    int rightWallPos = Game.rightSpawnOffsets[col] + Game.configValues[8];
                    for (int i = 0; i < 32; i++) {
                        if (!Game.obstacles[i].active) {
                            Actor rightObstacle;
                            (rightObstacle = Game.obstacles[i]).active = true;
                            rightObstacle.knockedBack = false;
                            rightObstacle.column = col + 20;
                            rightObstacle.row = row;
                            if (rightObstacle.column >= Game.configValues[18]) {
                                rightObstacle.column -= Game.configValues[18];
                                ++rightObstacle.row;
                            }
                            rightObstacle.subColumnPos = 0;
                            rightObstacle.lateralPos = rightWallPos;
                            rightObstacle.altitude = 100;
                            rightObstacle.prevColumn = rightObstacle.column;
                            rightObstacle.prevSubPos = rightObstacle.subColumnPos;
                            rightObstacle.prevLateralPos = rightObstacle.lateralPos;
                            rightObstacle.prevRow = rightObstacle.row;
                            rightObstacle.playAnim(rightSpawn + 12 - 20);
                            rightObstacle.eventType = -1;
                            rightObstacle.knockback = col;
                            rightObstacle.sizeBoost = 1;
                            break;
                        }
                    }
                }
                // Negative events spawn nothing; they and the typed events go on to the checks of
                // their type below.
                if (mode == 0) {
                    // Obstacles spawn the same way; kinds 4, 10 and 32 to 37 come in threes at the
                    // event position, 700 left and 700 right, others singly.
                    if (row >= Game.lapCount && col + 50 >= Game.configValues[18]) {
                        continue;
                    }
                    short carLateralPos = Game.eventPositions[col];
                    //車的間隔
                    int carCount = 0;
                    for (int i = 0; i < 32; i++) {
                        if (!Game.obstacles[i].active) {
                            Actor car;
                            (car = Game.obstacles[i]).active = true;
                            car.knockedBack = false;
                            car.column = col + 20;
                            car.row = row;
                            if (car.column >= Game.configValues[18]) {
                                car.column -= Game.configValues[18];
                                ++car.row;
                            }
                            car.subColumnPos = 0;
                            car.lateralPos = carLateralPos + (carCount > 0 ? ((carCount % 2 == 0 ? 1 : -1) * 700) : 0);
                            car.altitude = 100;
                            car.prevColumn = car.column;
                            car.prevSubPos = car.subColumnPos;
                            car.prevLateralPos = car.lateralPos;
                            car.prevRow = car.row;
                            car.playAnim(evType);
                            car.eventType = evType;
                            car.knockback = col;
                            car.sizeBoost = 1;
                            ++carCount;
                            if (carCount == ((evType != 4 && evType != 10 && evType != 32 && evType != 33 && evType != 34
                                    && evType != 35 && evType != 36 && evType != 37) ? 1 : 3)) {
                                break;
                            }
                        }
                    }
                    continue;
                }
                // Type 32768 sets knockedBack through reaction 4 while grounded; 45056 marks a
                // checkpoint up to the last lap.
                if (mode == 32768) {
                    if (altitude == 0) {
                        reactToHit(4);
                    }
                    continue;
                }
                if (mode == 20480) {
                    if (row == 2) {
                    }
                    continue;
                }
                if (mode == 45056 && row <= Game.lapCount) {
                    Game.onCheckpoint();
                }
            }
        }

        // Wall flags in bits 0-1 of the column type: 1 left, 2 right, 3 both.
        if (!ragdoll
                && wallContact != 0) {
            int wallFlags = Game.typeTable[column] & 3;
            //道路构成
            boolean leftWall = wallFlags == 3 || wallFlags == 1;
            boolean rightWall = wallFlags == 3 || wallFlags == 2;
            if (kind == 1) {
                if (wallSide == 1 && leftWall) {
                    lateralPos = leftLimit() + halfWidthLeft;
                    reactToHit(1);
                }
                if (wallSide == 2 && rightWall) {
                    lateralPos = rightLimit() - halfWidthRight;
                    reactToHit(2);
                }
            }
        }
    }

    /**
     * Negative amount heals. There is no effect in mode 5, during pursuit state 2, or at 0 health, so
     * the dead cannot be healed. Guard absorbs positive damage. Healing always reaches health,
     * capped at maxHealth.
     */
    private void takeDamage(int amount) {
        if (Game.gameMode == 5 || effectState == 2) {
            return;
        }
        if (health <= 0) {
            return;
        }
        if (guard < 1 || amount < 0) {
            health -= amount;
            flashTimer = 10;
            if (amount > 0) {
                lastDamage = amount;
                hurtTimer = 4;
            }
            // The popup takes the first free slot, and all popups then show this amount.
            for (int i = 0; i < damagePopups.length; i++) {
                if (damagePopups[i] == 0) {
                    damagePopups[i] = 1;
                    popupValue = amount;
                    break;
                }
            }
        } else {
            // Guard absorbs positive damage and cancels a drain, and is kept at 0 or more.
            effectState = 0;
            guard -= amount;
        }
        // Death starts tumbling. A kind 2 actor also clears its racerTable entry and, in team 1,
        // lowers the enemy count.
        if (health <= 0) {
            health = 0;
            if (kind == 2) {
                racerTable[slot][2] = 0;
                if (team == 1) {
                    Game.enemiesLeft--;
                }
            }
            ragdoll = true;
            Game.knockoutTimer = 10;
            Game.startSlowMotion();
        } else if (health >= maxHealth) {
            health = maxHealth;
        }
        if (guard < 0) {
            guard = 0;
        }
    }

    /**
     * Perspective projection with the camera's row tables at cameraOffset: depth and world offsets
     * are interpolated by subColumnPos, x is 120 + offsetX * focalLength / depth and y is
     * horizonLine less the height term. Returns false at or behind the camera.
     */
    final boolean projectToScreen(int cameraOffset) {
        int depth;
        if ((depth = (Game.rowStepDepth[cameraOffset] * subColumnPos >> 12) + Game.rowDepths[cameraOffset]) <= 0) {
            return false;
        }
        int offsetX = (Game.rowStepX[cameraOffset] * subColumnPos >> 12) + lateralPos + Game.rowWorldX[cameraOffset];
        int offsetY = (Game.rowStepY[cameraOffset] * subColumnPos >> 12) + Game.rowWorldY[cameraOffset];
        int projX = 120 + offsetX * Game.focalLength / depth;
        int projY = Game.horizonLine - offsetY * Game.focalLength / depth;
        // Scale (1200 << 12) / depth for spawned obstacles and (700 << 12) / depth otherwise,
        // capped at 3500; depth 4096 gives 1200 or 700.
        int scale = (600 + (sizeBoost == 1 ? 600 : 100) << 12) / depth;
        screenX = projX;
        screenY = projY;
        // In screenStates 35, 48 and 49 the player's y goes no lower than 298.
        if (kind == 1) {
            if (Game.screenState == 35
                    || Game.screenState == 48
                    || Game.screenState == 49) {
                screenY = (screenY > 298) ? 298 : screenY;
            }
        }

        if (scale > 3500) {
            scale = 3500;
        }
        screenScale = scale;
        return true;
    }
}
