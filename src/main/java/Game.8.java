import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int activeState;

    private static Actor menuSprite;
    private static Actor dialogBox;
    static Actor currentFrame;
    private static Font labelFont;
    static int frame;
    private static Actor bossEntity;
    private static Actor banner;

    static Actor fgFrame;
    private static Actor flashEffect;

    private static Actor burstEffect;

    private static Actor[] animFrames;
    static Actor[] efaSpritesB;

    static int[][] cellState;

    private static Image backdrop;

    private static long elapsedTime;

    static Graphics graphics;


    static int rowIndex;

    static Actor playerSprite;

    static int screenState;

    private static boolean stateChanged;

    private static int activeSkill;

    static boolean hasSaveData;

    private static boolean fastMode;

    static int countA;
    static int lane;

    private static int dyStart;

    private static int columnCount;

    static Actor[] actors;

    static int iconOffset;

    private static int fadeTrigger;

    static int lastDistance;

    static int paletteStart;

    static int resultType;

    private static int[][] hitBoxes2;

    static int fadeFrames;
    private static int animFrame2;
    private static String[] classLabels;
    private static String[] labelsB;
    private static int[] messageTimers;

    static int attackerIndex;
    static int cursorCol;
    static int focusIndex;
    private static String[] labelsC;

    static int selectedIndex;

    private static int deathPhase;

    private static long bonusValue2;
    private static long[] bestTimes;


    static int effectStage;
    static final int[] angleTable;
    static int difficultyLevel;
    static int currentLevel;

    static boolean active;


    private static void drawBattle() {
        Game.moveView( 0, 0 );
        Game.setClipRect( 0, 0, 240, 320 );
        // Runs once per state change because the flag is cleared here. fadeFrames is also reset to
        // 0 at the end of every call.
        if ( Game.stateChanged ) {
            Game.fadeFrames = 6;
            Game.columnCount = Game.dyStart = Game.lane;
            Game.stateChanged = false;
        }
        if ( Game.fadeTrigger == 1 || Game.fadeTrigger == 2 || Game.deathPhase == 1 ) {
            Game.fadeFrames = 6;
        }
        if ( Game.activeState == 5 ) {
            Game.fgFrame.paintAt( Game.graphics, 125, 136, 113 );
            final int[] array = { 0, 0, 0, 0, 0, 0 };
            // Selections 1 and 2 swap their banner frames; every other index maps to itself. Slot
            // 0 holds the selection and slots 1..5 the cells, so a cellState row may hold at most
            // five entries.
            switch ( Game.selectedIndex ) {
                case 0: {
                    array[0] = 0;
                    break;
                }
                case 1: {
                    array[0] = 2;
                    break;
                }
                case 2: {
                    array[0] = 1;
                    break;
                }
                case 3: {
                    array[0] = 3;
                    break;
                }
                case 4: {
                    array[0] = 4;
                    break;
                }
                case 5: {
                    array[0] = 5;
                    break;
                }
                case 6: {
                    array[0] = 6;
                    break;
                }
            }
            for ( int i = 0; i < Game.cellState[Game.currentLevel].length; ++i ) {
                int n = 0;
                // Cell values without a case leave frame 0 in their slot.
                switch ( Game.cellState[Game.currentLevel][i] ) {
                    case 3: {
                        n = 18;
                        break;
                    }
                    case 7: {
                        n = 13;
                        break;
                    }
                    case 8: {
                        n = 14;
                        break;
                    }
                    case 9: {
                        n = 15;
                        break;
                    }
                    case 10: {
                        n = 16;
                        break;
                    }
                    case 11: {
                        n = 17;
                        break;
                    }
                    case 4: {
                        n = 19;
                        break;
                    }
                    case 5: {
                        n = 20;
                        break;
                    }
                }
                array[i + 1] = n;
            }
            for ( int j = 0; j < Game.cellState[Game.currentLevel].length; ++j ) {
                if ( Game.screenState == 35 ) {
                    Game.banner.paintAt( Game.graphics, 148, 0, array[5] );
                    Game.banner.paintAt( Game.graphics, j * 38 - 42, 0, array[j] );
                    Game.fgFrame.paintAt( Game.graphics, 30 + j * 38 + 38, 60, 13 - Actor.laneTable[j][2] );
                }
            }
            final Actor playerSprite = Game.playerSprite;
            int n2;
            // speed holds 12 fractional bits. Whole speeds 0..40 map to gauge frames 0..10 in
            // steps of four, 41..65 and any negative speed map to 11, and anything above 65 maps
            // to 12, all offset by 117.
            if ( ( n2 = ( playerSprite.speed >> 12 ) ) <= 40 && n2 >= 0 ) {
                n2 >>= 2;
            }
            else if ( n2 <= 65 ) {
                n2 = 11;
            }
            else {
                n2 = 12;
            }
            Game.fgFrame.paintAt( Game.graphics, 112, 135, n2 + 117 );
        }
        else {
            // Start points of the bars, one per actor slot. These tables hold five entries, so at
            // most five actors can be drawn here.
            final int[] array2 = { 227, 40, 227, 40, 227 };
            final int[] array4 = { 13, 34, 33, 53, 51 };
            for ( int k = 0; k < Game.frame; ++k ) {
                if ( Game.actors[k].health > Game.actors[k].maxHealth >> 1 ) {
                    if ( Game.actors[k].lastDamage > 0 ) {
                        Game.graphics.setColor( 16711680 );
                        // Upper half of the bar: the red trail covers the damage that fell within
                        // the top half, scaled so half of maxHealth is 77 pixels. With maxHealth
                        // 200, health 150 and lastDamage 20 the trail is 77*(170-100)/100 = 53
                        // pixels.
                        final int n8 = 77 * ( Game.actors[k].health + Game.actors[k].lastDamage - ( Game.actors[k].maxHealth >> 1 ) ) / ( Game.actors[k].maxHealth >> 1 );
                        for ( int l = 0; l < n8; ++l ) {
                            // Odd slots grow their bar to the right and even slots to the left.
                            Game.graphics.drawLine( array2[k] + ( ( k % 2 == 1 ) ? l : ( -l ) ), array4[k], array2[k] + ( ( k % 2 == 1 ) ? l : ( -l ) ), array4[k] + 11 );
                        }
                    }
                    final int n10 = ( k % 2 == 1 ) ? ( -77 * ( Game.actors[k].maxHealth - Game.actors[k].health ) / ( Game.actors[k].maxHealth >> 1 ) ) : (
                            77 * ( Game.actors[k].maxHealth - Game.actors[k].health ) / ( Game.actors[k].maxHealth >> 1 ) );
                    Game.fgFrame.paintAt( Game.graphics, 115, 134, 58 + ( k << 1 ) );
                    Game.fgFrame.paintAt( Game.graphics, n10 + 120 - 5, 134, 57 + ( k << 1 ) );
                }
                else {
                    if ( Game.actors[k].lastDamage > 0 ) {
                        int n11;
                        // Lower half: health plus recent damage is capped at half of maxHealth, so
                        // the trail never runs past this half's 77 pixels.
                        if ( ( n11 = Game.actors[k].health + Game.actors[k].lastDamage ) > Game.actors[k].maxHealth >> 1 ) {
                            n11 = Game.actors[k].maxHealth >> 1;
                        }
                        Game.graphics.setColor( 16711680 );
                        final int n12 = n11 * 77 / ( Game.actors[k].maxHealth >> 1 );
                        for ( int n13 = 0; n13 < n12; ++n13 ) {
                            Game.graphics.drawLine( array2[k] + ( ( k % 2 == 1 ) ? n13 : ( -n13 ) ), array4[k], array2[k] + ( ( k % 2 == 1 ) ? n13 : ( -n13 ) ), array4[k] + 11 );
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
                    final Actor[] actors = Game.actors;
                    final int n14 = k;
                    --actors[n14].lastDamage;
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
                    final int n15 = 77 * ( Game.playerSprite.health + Game.playerSprite.lastDamage - ( Game.playerSprite.maxHealth >> 1 ) ) / ( Game.playerSprite.maxHealth >> 1 );
                    for ( int n16 = 0; n16 < n15; ++n16 ) {
                        Game.graphics.drawLine( n16 + 42, 13, n16 + 42, 24 );
                    }
                }
                Game.fgFrame.paintAt( Game.graphics, 120 - 77 * ( Game.playerSprite.maxHealth - Game.playerSprite.health ) / ( Game.playerSprite.maxHealth >> 1 ) - 5, 134, 55 );
            }
            else {
                if ( Game.playerSprite.lastDamage > 0 ) {
                    int n17;
                    if ( ( n17 = Game.playerSprite.health + Game.playerSprite.lastDamage ) > Game.playerSprite.maxHealth >> 1 ) {
                        n17 = Game.playerSprite.maxHealth >> 1;
                    }
                    Game.graphics.setColor( 16711680 );
                    final int n18 = n17 * 77 / ( Game.playerSprite.maxHealth >> 1 );
                    for ( int n19 = 0; n19 < n18; ++n19 ) {
                        Game.graphics.drawLine( n19 + 42, 13, n19 + 42, 24 );
                    }
                }
                Game.fgFrame.paintAt( Game.graphics, 120 - 77 * ( ( Game.playerSprite.maxHealth >> 1 ) - Game.playerSprite.health ) / ( Game.playerSprite.maxHealth >> 1 ) - 5, 134, 56 );
            }
            if ( Game.playerSprite.hurtTimer > 0 ) {
                final Actor playerSprite3 = Game.playerSprite;
                --playerSprite3.hurtTimer;
            }
            else if ( Game.playerSprite.lastDamage > 0 ) {
                final Actor playerSprite4 = Game.playerSprite;
                --playerSprite4.lastDamage;
            }
            else {
                Game.playerSprite.lastDamage = 0;
            }
            // Header band: the backdrop and portraits are clipped to the top 65 pixels, and the
            // full-screen clip is restored afterwards.
            Game.graphics.setClip( 0, 0, 240, 65 );
            // Anchor 20 is TOP|LEFT.
            Game.graphics.drawImage( Game.backdrop, -5, 1, 20 );
            Game.fgFrame.paintAt( Game.graphics, 115, 134, 54 );
            Game.bossEntity.paintAt( Game.graphics, 109, 8, 7 + Game.currentLevel );
            Game.bossEntity.paintAt( Game.graphics, 127, 11, 0 + Game.cellState[Game.currentLevel][1] );
            Game.bossEntity.paintAt( Game.graphics, 127, 26, 0 + Game.cellState[Game.currentLevel][3] );
        }
        Game.graphics.setClip( 0, 0, 240, 320 );
        for ( int n20 = 0; n20 < Game.frame; ++n20 ) {
            // A dead actor keeps playing its death animation at screen centre. Once the animation
            // finishes, the actor is flagged inactive.
            if ( Game.actors[n20].health <= 0 ) {
                Game.placeSprite( Game.animFrames[n20], 120, 160, false );
            }
            if ( Game.animFrames[n20].finished && Game.actors[n20].active ) {
                Game.actors[n20].active = false;
            }
        }
        // The row marker shows only for rows 1..lastDistance. Its frame base is 19 in state 5 and
        // 14 otherwise.
        if ( Game.playerSprite.row > 0 && Game.playerSprite.row < Game.lastDistance + 1 ) {
            Game.fgFrame.paintAt( Game.graphics, 215, 80, ( ( Game.activeState == 5 ) ? 19 : 14 ) + Game.playerSprite.row - 1 );
        }
        if ( Game.screenState == 35 ) {
            Game.fgFrame.paintAt( Game.graphics, 31, 258, 7 - Game.iconOffset );
        }
        if ( Game.activeState == 5 ) {
            if ( Game.playerSprite.row > 1 && Game.playerSprite.column < 5 ) {
                // The best time blinks by showing only on frames where elapsedTime is a multiple
                // of three. Rows past the fifth reuse bestTimes entries modulo five.
                if ( Game.elapsedTime % 3L == 0L ) {
                    drawNumber( (int) Game.bestTimes[( Game.playerSprite.row - 1 ) % 5], Game.fgFrame, 101, 116, 192, 160, 13 );
                }
            }
            else {
                drawNumber( (int) Game.bonusValue2, Game.fgFrame, 68, 115, 225, 106, 10 );
            }
        }
        Game.fgFrame.paintAt( Game.graphics, 31, 281, 1 );
        drawValue( Game.fgFrame, 37, 296, 7, Game.countA, 34 );
        if ( !Game.active ) {
            int n21 = -1;
            for ( int n22 = 0; n22 < Game.frame; ++n22 ) {
                if ( Game.actors[n22].health == 0 && !Game.animFrames[n22].finished ) {
                    n21 = n22;
                    break;
                }
            }
            // paletteStart counts down the frames of the result box while some actor sits at
            // exactly zero health with an unfinished death animation. Otherwise it drops to 0.
            if ( Game.paletteStart >= 0 && n21 != -1 ) {
                Game.dialogBox.paintFrame( Game.graphics, 120, 160, 8, 6 );
                if ( Game.resultType == 2 ) {
                    Game.fgFrame.paintAt( Game.graphics, 120, 160, 173 );
                }
                else if ( Game.resultType == 1 ) {
                    Game.fgFrame.paintAt( Game.graphics, 120, 160, 174 );
                }
                else if ( Game.activeSkill == 1 ) {
                    Game.fgFrame.paintAt( Game.graphics, 120, 160, 175 );
                }
                else {
                    Game.fgFrame.paintAt( Game.graphics, 120, 160, 172 );
                }
                --Game.paletteStart;
            }
            else {
                Game.paletteStart = 0;
            }
        }
        // The menu sprite waits until the result box countdown has run out.
        if ( Game.hasSaveData && Game.paletteStart <= 0 ) {
            Game.placeSprite( Game.menuSprite, 120, 160, false );
        }
        // Messages are clipped to the band from y 104 to 264, with rows 20 pixels apart starting
        // at y 111.
        Game.graphics.setClip( 0, 104, 240, 160 );
        for ( int n23 = 0; n23 < Game.messageTimers.length; ++n23 ) {
            // A message stays on screen while its timer runs from 1 to 59, advancing once per
            // frame; after that the slot is freed.
            if ( Game.messageTimers[n23] < 60 && Game.messageTimers[n23] > 0 ) {
                // Messages containing that character are drawn in red (0xFF0000); all others use
                // the second colour.
                drawOutlinedText( ( Game.labelsC[n23].indexOf( "\u521b" ) != -1 ) ? 16711680 : 5177529, 16777215, Game.labelsC[n23], 120, 111 + n23 * 20, 17 );
                ++Game.messageTimers[n23];
            }
            else {
                Game.messageTimers[n23] = 0;
            }
        }
        final int n24 = Game.playerSprite.speed;
        int n25;
        if ( n24 == 0 ) {
            n25 = 0;
        }
        else {
            int n26;
            // Animation period scales with speed: 3.6x in fast mode, 2.2x otherwise. With speed
            // 10<<12 in normal mode, n25 = 40960*22/10 >> 12 = 22, so the cycle is 352 divided by
            // the difficulty's fourth hitBoxes2 value.
            if ( Game.fastMode ) {
                n26 = n24 * 36 / 10 >> 12;
            }
            else {
                n26 = n24 * 22 / 10 >> 12;
            }
            n25 = n26;
        }
        // The fourth hitBoxes2 value of the current difficulty must be non-zero, or this division
        // throws ArithmeticException.
        final int n27 = ( n25 << 4 ) / Game.hitBoxes2[Game.difficultyLevel][3];
        if ( ++Game.animFrame2 > n27 ) {
            Game.animFrame2 = 0;
        }
        if ( Game.screenState == 35 && !Game.hasSaveData ) {
            Game.fgFrame.paintAt( Game.graphics, 0, 320, 67 );
        }
        if ( Game.active ) {
            if ( Game.effectStage >= 1 && Game.effectStage <= 3 ) {
                // Two-pixel jitter on alternate frames: stages 1 and 2 shake horizontally, stage 3
                // shakes vertically.
                Game.flashEffect.paintAt( Game.graphics, 120 + ( ( Game.elapsedTime % 2L == 0L && Game.effectStage < 3 ) ? 0 : -2 ), 160 + ( ( Game.elapsedTime % 2L == 0L && Game.effectStage == 3 ) ? 0 : -2 ), 168 + Game.effectStage );
            }
            else if ( Game.effectStage >= 4 ) {
                Game.placeSprite( Game.burstEffect, 120, 160, false );
            }
        }
        Game.fadeFrames = 0;
    }

    // 以 分:秒:毫秒 格式绘制时间
    private static void drawNumber( final int n, final Actor sprite, final int n2, final int n3, final int n4, final int n5, final int n6 ) {
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        // n is in milliseconds: 65432 gives 1 minute, 5 seconds and 432 ms. Digits are
        // right-aligned at n4, each n6 wide, with separator frame n3 between fields.
        final int n10 = n % 1000;
        final int n11 = n / 1000 % 60;
        final int n12 = n / 1000 / 60;
        // Milliseconds are zero-padded to three digits; seconds and minutes are padded to two.
        if ( n10 < 100 ) {
            drawNumberAligned( sprite, n4 - ( n6 << 1 ), n5, n6, 0, n2, 1 );
            if ( n10 < 10 ) {
                drawNumberAligned( sprite, n4 - n6, n5, n6, 0, n2, 1 );
            }
        }
        drawNumberAligned( sprite, n4, n5, n6, n10, n2, 1 );
        sprite.paintAt( Game.graphics, n4 - n6 * 2 - 7, n5, n3 );
        if ( n11 < 10 ) {
            drawNumberAligned( sprite, n4 - n6 * 4 - 5, n5, n6, 0, n2, 1 );
        }
        drawNumberAligned( sprite, n4 - n6 * 3 - 5, n5, n6, n11, n2, 1 );
        sprite.paintAt( Game.graphics, n4 - n6 * 5 - 2, n5, n3 );
        if ( n12 < 10 ) {
            drawNumberAligned( sprite, n4 - n6 * 7, n5, n6, 0, n2, 1 );
        }
        drawNumberAligned( sprite, n4 - n6 * 6, n5, n6, n12, n2, 1 );
    }

    /**
     * Fills the first idle slot. If every slot is busy, the last slot is restarted with the new
     * text.
     */
    static void addMessage( final int n ) {
        for ( int i = 0; i < Game.messageTimers.length; ++i ) {
            if ( Game.messageTimers[i] != 0 ) {
                if ( i == Game.messageTimers.length - 1 ) {
                    Game.messageTimers[i] = 1;
                    buildMessage( n, i );
                    break;
                }
            }
            else {
                buildMessage( n, i );
                // A message identical to the previous slot's text is written but left with timer
                // 0, so consecutive duplicates are shown once.
                if ( i > 0 && Game.labelsC[i].equals( Game.labelsC[i - 1] ) ) {
                    break;
                }
                Game.messageTimers[i] = 1;
                break;
            }
        }
    }

    /**
     * n selects the message kind: 2 the player was struck or guarded, 1 the player struck a
     * target, 4 one target struck another, 0 and 3 a target finished.
     */
    private static void buildMessage( final int n, final int n2 ) {
        switch ( n ) {
            case 2: {
                // guardTimer below 1 means the hit landed; otherwise the attack was guarded.
                if ( Game.playerSprite.guardTimer < 1 ) {
                    Game.labelsC[n2] = "你被" + Game.classLabels[Game.cellState[Game.currentLevel][Game.cursorCol]] + "的" + Game.labelsB[Game.focusIndex] + "击中了";
                    break;
                }
                Game.labelsC[n2] = "你防御了" + Game.classLabels[Game.cellState[Game.currentLevel][Game.cursorCol]] + "的攻击";
                break;
            }
            case 1: {
                // cursorCol 15 marks an attack on all targets. Selections 6 and 4 use fixed skill
                // names instead of labelsB.
                if ( Game.cursorCol == 15 ) {
                    Object unusedRef = null;
                    String skillName;
                    if ( Game.selectedIndex == 6 ) {
                        skillName = "光明风暴";
                    }
                    else if ( Game.selectedIndex == 4 ) {
                        skillName = "暗潮";
                    }
                    else {
                        skillName = Game.labelsB[Game.focusIndex];
                    }
                    Game.labelsC[n2] = "你用" + skillName + "攻击了全体";
                    break;
                }
                Game.labelsC[n2] = Game.classLabels[Game.cellState[Game.currentLevel][Game.cursorCol]] + "被你的" + Game.labelsB[Game.focusIndex] + "击中了";
                break;
            }
            case 4: {
                if ( Game.actors[Game.cursorCol].health <= 0 ) {
                    Game.messageTimers[n2] = 0;
                    break;
                }
                Game.labelsC[n2] = Game.classLabels[Game.cellState[Game.currentLevel][Game.cursorCol]] + "被" + Game.classLabels[Game.cellState[Game.currentLevel][Game.attackerIndex]] + "造成重创!";
                break;
            }
            case 3:
            case 0: {
                Game.labelsC[n2] = Game.classLabels[Game.cellState[Game.currentLevel][Game.cursorCol]] + "到达终点";
                break;
            }
        }
    }

    private static void drawOutlinedText( final int color, final int color2, final String s, final int n, final int n2, final int n3 ) {
        // Outline: the text is drawn in color2 one pixel left, right, up and down, then in color
        // on top. Anchor 17 is HCENTER|TOP, centred on x 120.
        Game.graphics.setFont( Game.labelFont );
        Game.graphics.setColor( color2 );
        Game.graphics.drawString( s, 119, n2, 17 );
        Game.graphics.drawString( s, 121, n2, 17 );
        Game.graphics.drawString( s, 120, n2 - 1, 17 );
        Game.graphics.drawString( s, 120, n2 + 1, 17 );
        Game.graphics.setColor( color );
        Game.graphics.drawString( s, 120, n2, 17 );
    }
}
