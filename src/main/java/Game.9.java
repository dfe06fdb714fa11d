import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and shared by every method of this canvas.
 */
public final class Game extends Canvas implements Runnable {
    static int state;
    static final int[] palette;
    static Actor menuSprite;
    static int rivalCount;
    static Actor messageSprite;
    private static Actor hintSprite;
    private static Actor hintSprite2;
    private static Actor itemIcons;
    private static Actor itemCursor;
    private static Actor noticeSprite;
    static Actor[] effectSprites;
    static Actor extraSprite;
    static boolean[] itemShown;
    static int[] items;
    static boolean paused;
    private static int noticeId;
    static int selectedItem;
    static int itemCount;
    static Actor[] backgroundSprites;
    static Graphics graphics;
    static int frameCounter;
    static Actor player;
    static int gameMode;
    private static Image hudImage;
    static int focalLength;
    private static int cameraHeight;
    private static int spriteDistance;
    private static int curveAngle;
    private static int slopeBase;
    private static int startSegment;
    private static int startDepth;
    private static int lateralOffset;
    private static int heightOffset;
    static int horizonLine;
    static int[] config;
    private static Image skyImage;
    private static Image skylineImage;
    private static int skyScroll;
    private static int skylineScroll;
    private static Image[][] roadStrips;
    static byte laneCount;
    private static short[] laneWidths;
    static int[] curveTable;
    static int[] slopeTable;
    static byte[] segmentLanes;
    private static byte[] shapePartCounts;
    private static short[][][] shapes;
    private static int[] borderWidths;
    private static int[][] borderColors;
    private static byte[] borderSides;
    static short[] segmentSprites;
    private static byte[] segmentFlags;
    private static short[] segmentShapes;
    private static short[] segmentWalls;
    private static int[] rowSegments;
    static int[] rowX;
    static int[] rowDepth;
    static int[] rowY;
    static int[] rowStepX;
    static int[] rowStepDepth;
    static int[] rowStepY;
    private static int[] rowScale;
    private static int[] rowClipBottom;
    private static int[] rowClipLeft;
    private static int[] rowClipWidth;
    private static short[] rowOverlayCount;
    private static short[] rowSpriteCount;
    private static Actor[][] rowSprites;
    private static short[] rowPropCount;
    private static int roadTop;
    private static int[] rowScreenX;
    private static int[] rowScreenY;
    private static int[] rowWidth;
    private static int[] wallColors;
    private static short[] wallWidths;
    private static short[] wallHeights;
    static Actor[] rivals;
    private static int[][] speedLines;
    private static int speedLineShift;
    private static int[] colors;
    private static int shakeOffset;
    private static int[] skyColors;
    private static int[] streakPoints;
    private static int[][] streakFrames;
    static int progressFlags;
    private static int awardId;
    static int course;
    static boolean hudHidden;
    static int skyColorIndex;
    static short[] sinTable;

    /**
     * Draws one frame into the shared graphics on a 240x320 screen. It projects 9 row edges ahead
     * of the camera, then draws the road near to far, shrinking a clip window as it goes, then the
     * sky. Walls, shapes and sprites are drawn far to near inside those windows, and the speed
     * effects, map markers and item icons go on top.
     */
    private static void renderScene() {
        int spanStart = 0;
        int stepDepth = 0;
        int spanEnd = 0;
        // config[8] is half the road width. Lateral positions are measured from the road centre.
        int roadWidth = config[8] << 1;
        int endX = 0;
        int endDepth = 0;
        int endY = 0;
        int segment = startSegment;
        int angle = curveAngle;
        int slope = slopeTable[segment] - slopeBase;
        int x = -lateralOffset;
        int depth = -startDepth;
        int baseY = -cameraHeight;
        // sinTable has 2048 steps per turn, so index 512 - a gives the cosine, and products are
        // shifted back by 12 bits. The player's altitude is raised by the cosine of its segment's
        // slope.
        int lift = player.altitude * sinTable[512 - (slopeTable[player.segment] - slopeBase) & 0x7ff] >> 12;
        if (player.segment != startSegment) {
            // When the player is on a later segment than the first row, a quarter of that
            // segment's slope cosine (1024 >> 12) is added as extra lift.
            lift += sinTable[512 - (slopeTable[startSegment] - slopeBase) & 0x7ff] << 10 >> 12;
        }
        int y = baseY - (lift + heightOffset);
        // project the road rows ahead of the camera onto the screen
        int row;
        for (row = 0; row < 8; row++) {
            rowOverlayCount[row] = 0;
            rowPropCount[row] = 0;
            rowSpriteCount[row] = 0;
            // Each row steps a quarter of the segment's direction vector (>> 2 below), so 8 rows
            // cover 2 segments' worth of steps.
            int stepX = -sinTable[512 - angle & 0x7ff];
            stepDepth = sinTable[slope & 0x7ff] * sinTable[slope & 0x7ff] >> 12;
            short stepY = sinTable[512 - slope & 0x7ff];
            rowSegments[row] = segment;
            rowX[row] = x;
            rowDepth[row] = depth;
            rowY[row] = y;
            rowStepX[row] = stepX;
            rowStepDepth[row] = stepDepth;
            rowStepY[row] = stepY;
            int prevX = x - config[8];
            int prevDepth = depth;
            int prevY = y;
            x += stepX >> 2;
            depth += stepDepth >> 2;
            y += stepY >> 2;
            endX = x - config[8];
            endDepth = depth;
            endY = y;
            rowWidth[row] = 0;
            rowScale[row] = 0;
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
                // excess plus a share of the excess that follows lateralOffset.
                if ((width = roadWidth * scale >> 12) < 22) {
                    screenX += width - 22 >> 1;
                    width = 22;
                } else if (width > 600) {
                    int excess = width - 600;
                    screenX += (excess >> 1) + excess * lateralOffset / (config[8] << 1);
                    width = 600;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = screenY;
                rowWidth[row] = width;
                rowScale[row] = scale;
            }
            segment++;
            // config[18] is the segment count, and the track wraps to segment 0. The angle builds
            // up each segment's curve, so the road bends as the rows advance.
            if (segment >= config[18]) {
                segment = 0;
            }
            angle += curveTable[segment];
            slope = slopeTable[segment] - slopeBase;
        }
        // Row 8 is the far edge of row 7. It counts as projected only if it lies beyond the near
        // plane and the road is still moving away. Otherwise its width stays 0 and row 7 is
        // skipped when drawing. The row arrays therefore need at least 9 entries.
        rowWidth[row] = 0;
        rowScale[row] = 0;
        if (endDepth >= 500 && stepDepth > 0) {
            int scale = (focalLength << 12) / endDepth;
            int screenY = horizonLine - (endY * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int width = roadWidth * scale >> 12;
            rowX[row] = x;
            rowDepth[row] = depth;
            rowY[row] = y;
            if (width < 22) {
                screenX += width - 22 >> 1;
                width = 22;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = screenY;
            rowWidth[row] = width;
            rowScale[row] = scale;
        }
        resetClip();
        int spanCount = 0;
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftBorder = 0;
        int rightBorder = 0;
        int inRun = 0;
        int leftSide = 0;
        int rightSide = 0;
        int seg = startSegment;
        roadTop = 320;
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
            if (rowWidth[rowIndex] != 0 && rowWidth[rowIndex + 1] != 0) {
                rowClipBottom[rowIndex] = clipBottom;
                rowClipLeft[rowIndex] = clipLeft;
                rowClipWidth[rowIndex] = clipWidth;
                int nearX = rowScreenX[rowIndex];
                int nearY = rowScreenY[rowIndex];
                int nearW = rowWidth[rowIndex];
                int farX = rowScreenX[rowIndex + 1];
                int farY = rowScreenY[rowIndex + 1];
                int farW = rowWidth[rowIndex + 1];
                // Bits 2-3 give the lanes cut from the left, and bits 4-5 the lanes cut from the
                // right, each 0 to 3.
                int leftLanes = segmentLanes[seg] >> 2 & 3;
                int rightLanes = segmentLanes[seg] >> 4 & 3;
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
                byte flags = segmentFlags[seg];
                // Rows are drawn only if they touch the area between y = 50 and the bottom of the
                // 320-pixel screen. Nothing is drawn above y = 50.
                if (nearY >= 50 && farY <= 320) {
                    int distance;
                    int fog;
                    // Fog is 0 up to depth config[7] and reaches 256 at depth 8192. With config[7]
                    // = 4096, depth 6144 gives (2048 << 8) / 4096 = 128, which is half.
                    if ((distance = rowDepth[rowIndex]) > config[7]) {
                        fog = (distance - config[7] << 8) / (8192 - config[7]);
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
                        int sideColor = (seg & 1) == 0 ? colors[16] : colors[17];
                        int color = blendColor(colors[4], sideColor, fog);
                        graphics.setColor(color);
                        int top = roadTop;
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
                                    rowClipWidth[rowIndex] += rowClipLeft[rowIndex] - to;
                                    rowClipLeft[rowIndex] = to;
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
                                    rowClipWidth[rowIndex] = inner - rowClipLeft[rowIndex];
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
                        rowClipBottom[rowIndex] = clipBottom;
                    } else if (nearY >= farY) {
                        int lineY = nearY;
                        // Scanlines at or below roadTop were already drawn by a nearer row, so
                        // drawing starts just above them.
                        if (nearY >= roadTop) {
                            lineY = roadTop - 1;
                        } else if (lineY >= 320) {
                            lineY = 49;
                        }
                        if (farY < 50) {
                            farY = 50;
                        }
                        // Nothing is drawn when the row has no scanlines left or its clip window
                        // has closed.
                        if (lineY >= farY && rowClipWidth[rowIndex] > 0) {
                            int baseColor = (seg & 1) == 0 ? colors[5] : colors[6];
                            int groundColor = blendColor(colors[3], baseColor, fog);
                            if ((flags & 0xc0) == 64) {
                                int border = flags & 0xf;
                                // The border colour alternates by segment parity, giving stripes.
                                int borderColor = borderColors[border][seg & 1];
                                int edgeColor = blendColor(colors[4], borderColor, fog);
                                int borderWidth = borderWidths[border];
                                int farScale = rowScale[rowIndex + 1];
                                // Border sides and starting positions are set only at the start of
                                // a run. Later rows continue from the far border of the row
                                // before.
                                if (inRun == 0) {
                                    leftSide = 0;
                                    rightSide = 0;
                                    byte sides = borderSides[border];
                                    int nearBorder = borderWidth * rowScale[rowIndex] >> 12;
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
                                int padding = 0;
                                int right = Math.min(edgeX, clipRight);
                                if (clipLeft < right) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(clipLeft, farY, right - clipLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int edgeX = Math.min(nearLeft + nearWidth, farLeft + farWidth) - 4;
                                int padding = 0;
                                int left = Math.max(edgeX, clipLeft);
                                if (clipRight > left) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(left, farY, clipRight - left, nearY - farY);
                                }
                            }
                            // fixed-point steps of the road edge and width per scanline
                            int dxStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int dwStep = (farW - nearW << 16) / (farY - nearY - 1);
                            // When lineY starts above nearY because rows below roadTop were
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
                                    int srcX = laneWidths[stripIndex] * leftLanes;
                                    int dstX = left + srcX;
                                    int drawWidth = width - (srcX + laneWidths[stripIndex] * rightLanes);
                                    int overLeft;
                                    // The strip is trimmed to this row's clip window so it never
                                    // covers roadside fills done by nearer rows.
                                    if ((overLeft = dstX - rowClipLeft[rowIndex]) < 0) {
                                        drawWidth += overLeft;
                                        srcX -= overLeft;
                                        dstX = rowClipLeft[rowIndex];
                                    }
                                    int overRight;
                                    if ((overRight = rowClipLeft[rowIndex] + rowClipWidth[rowIndex] - (dstX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (drawWidth > 0) {
                                        graphics.drawRegion(strips[stripIndex], srcX, 0, drawWidth, 1, 0, dstX, lineY, 20);
                                    }
                                    lineY--;
                                    xFixed -= dxStep;
                                    wFixed -= dwStep;
                                }
                                // roadTop records the highest road scanline drawn so far. Farther
                                // rows start above it, and the sky is filled only down to it.
                                roadTop = lineY + 1;
                            } else {
                                roadTop = farY;
                            }
                        }
                    }
                }
                // The segment advances even for skipped rows, so seg stays matched to rowSegments.
                if (++seg >= config[18]) {
                    seg = 0;
                }
                // Flag 0x20 ends the current run after this row.
                if ((flags & 0x20) != 0) {
                    inRun = 0;
                }
            } else if (++seg >= config[18]) {
                seg = 0;
            }
        }
        // Slot 8 keeps the final clip state after the last row.
        rowClipLeft[8] = clipLeft;
        rowClipWidth[8] = clipWidth;
        // sky and skyline above the road
        int skyX = skyScroll;
        int skylineX = skylineScroll;
        // The road pass runs first, so the sky is filled only down to roadTop.
        fillBand(skyColors[skyColorIndex], 0, 0, 240, roadTop);
        // Two copies 240 pixels apart cover the whole 240-pixel width for any scroll offset from 0
        // to 240.
        graphics.drawImage(skyImage, skyX, 0, 20);
        graphics.drawImage(skyImage, skyX - 240, 0, 20);
        // Anchor 36 is BOTTOM|LEFT, so the skyline sits on roadTop.
        graphics.drawImage(skylineImage, skylineX, roadTop, 36);
        graphics.drawImage(skylineImage, skylineX - 240, roadTop, 36);
        for (int index = 0; index < 32; index++) {
            enqueueSprite(backgroundSprites[index]);
        }
        // Rivals with a negative row are not queued.
        for (int index = 0; index < rivalCount; index++) {
            if (rivals[index].row >= 0) {
                enqueueSprite(rivals[index]);
            }
        }
        enqueueSprite(player);
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrev = 0;
        // The speed lines bend with the road, by one tenth of its sideways drift over the first 3
        // rows.
        speedLineShift = (rowX[3] - rowX[0]) / 10;
        // roadside walls, shapes and sprites from far to near
        for (int rowNo = 7; rowNo >= 0; rowNo--) {
            resetClip();
            // Each row's objects are clipped to the roadside window and crest line saved during
            // the road pass.
            addClipRect(rowClipLeft[rowNo] + shakeOffset, 50, rowClipWidth[rowNo] + shakeOffset, rowClipBottom[rowNo] - 50);
            int segId = rowSegments[rowNo];
            int worldX = rowX[rowNo];
            int worldDepth = rowDepth[rowNo];
            int worldY = rowY[rowNo];
            int scale = rowScale[rowNo];
            int fog;
            if (worldDepth > config[7]) {
                fog = (worldDepth - config[7] << 8) / (8192 - config[7]);
            } else {
                fog = 0;
            }
            byte flags;
            // Consecutive wall rows are joined. Each row fills the top band and both sides between
            // its own edges and the edges of the row before.
            if ((flags = segmentFlags[segId]) != 0 && (flags & 0xc0) == 192) {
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
                    right = (left = rowScreenX[rowNo]) + rowWidth[rowNo];
                    top = horizonLine - ((worldY + config[10]) * scale >> 12);
                }
                if (hasPrev != 0) {
                    int wallColor;
                    int topColor;
                    if ((segId & 1) == 0) {
                        wallColor = colors[11];
                        topColor = colors[13];
                    } else {
                        wallColor = colors[12];
                        topColor = colors[14];
                    }
                    if (fog > 0) {
                        wallColor = blendColor(colors[4], wallColor, fog);
                        topColor = blendColor(colors[4], topColor, fog);
                    }
                    int bottom = rowScreenY[rowNo + 1];
                    graphics.setColor(topColor);
                    fillClippedRect(left, top, right - left, prevTop - top);
                    graphics.setColor(wallColor);
                    fillClippedRect(left, prevTop, prevLeft - left, bottom - prevTop);
                    fillClippedRect(prevRight, prevTop, right - prevRight, bottom - prevTop);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrev = 1;
                if ((flags & 0x10) != 0) {
                    // The ledge width is config[12] / 1024 of the wall opening. config[11] /
                    // config[10] sets how far the roof rises above the wall top.
                    int ledge = (right - left) * config[12] >> 10;
                    int base = rowScreenY[rowNo];
                    int roofTop = top - (base - top) * config[11] / config[10];
                    int roofColor = colors[15];
                    if (fog > 0) {
                        roofColor = blendColor(colors[4], roofColor, fog);
                    }
                    graphics.setColor(roofColor);
                    fillClippedRect(left - ledge, roofTop, ledge, base - roofTop);
                    fillClippedRect(right, roofTop, ledge, base - roofTop);
                    fillClippedRect(left, roofTop, right - left, top - roofTop);
                    // After a roof the chain is broken, and the next wall row starts fresh.
                    hasPrev = 0;
                }
            }
            short shapeRef;
            // 0xFFFF means no shape. The high bit mirrors the shape across the road centre, and
            // the low 15 bits pick the shape.
            if (((shapeRef = segmentShapes[segId]) & 0xffff) != 65535 && worldDepth > 500 && rowNo != 0 && rowNo < 15) {
                int mirrored = (shapeRef & 0x8000) != 0 ? 1 : 0;
                int shapeId = shapeRef & 0x7fff;
                int shapeColor = 0;
                // parts: 0 = color, 1 = rectangle, 2 = triangle, 3 = line
                for (int part = 0; part < shapePartCounts[shapeId]; part++) {
                    short[] data;
                    if ((data = shapes[shapeId][part])[0] == 0) {
                        // A colour part stores red, green and blue in data[1] to data[3].
                        shapeColor = data[3] + (data[2] << 8) + (data[1] << 16);
                        if (fog != 0) {
                            shapeColor = blendColor(colors[4], shapeColor, fog);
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
                        fillClippedRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                    } else if (data[0] == 2) {
                        // In each y value the top two bits give a row offset relative to this row.
                        // The sign is kept, so it runs from -2 to 1. The low 13 bits give the
                        // height.
                        int rowA = rowNo + (data[2] >> 14);
                        int rowB = rowNo + (data[4] >> 14);
                        int rowC = rowNo + (data[6] >> 14);
                        if (rowA < 8 && rowB < 8 && rowC < 8) {
                            int scaleA = rowScale[rowA];
                            int scaleB = rowScale[rowB];
                            int scaleC = rowScale[rowC];
                            // A scale of 0 marks a row that was not projected, so the triangle is
                            // skipped.
                            if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                int yA = (data[2] & 0x1fff) + rowY[rowA];
                                int yB = (data[4] & 0x1fff) + rowY[rowB];
                                int yC = (data[6] & 0x1fff) + rowY[rowC];
                                int xA;
                                int xB;
                                int xC;
                                if (mirrored != 0) {
                                    xA = -data[1] + rowX[rowA];
                                    xB = -data[3] + rowX[rowB];
                                    xC = -data[5] + rowX[rowC];
                                } else {
                                    xA = data[1] + rowX[rowA];
                                    xB = data[3] + rowX[rowB];
                                    xC = data[5] + rowX[rowC];
                                }
                                int screenXA = 120 + (xA * scaleA >> 12);
                                int screenXB = 120 + (xB * scaleB >> 12);
                                int screenXC = 120 + (xC * scaleC >> 12);
                                int screenYA = horizonLine - (yA * scaleA >> 12);
                                int screenYB = horizonLine - (yB * scaleB >> 12);
                                int screenYC = horizonLine - (yC * scaleC >> 12);
                                graphics.setColor(shapeColor);
                                fillClippedTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                            }
                        }
                    } else if (data[0] == 3) {
                        int rowA = rowNo + (data[2] >> 14);
                        int rowB = rowNo + (data[4] >> 14);
                        if (rowA <= 8 && rowB <= 8) {
                            int scaleA = rowScale[rowA];
                            int scaleB = rowScale[rowB];
                            if (scaleA != 0 && scaleB != 0) {
                                int yA = (data[2] & 0x1fff) + rowY[rowA];
                                int yB = (data[4] & 0x1fff) + rowY[rowB];
                                int xA;
                                int xB;
                                if (mirrored != 0) {
                                    xA = -data[1] + rowX[rowA];
                                    xB = -data[3] + rowX[rowB];
                                } else {
                                    xA = data[1] + rowX[rowA];
                                    xB = data[3] + rowX[rowB];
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
            if ((wallRef = segmentWalls[segId]) != -1 && worldDepth > 500) {
                // This continue also skips painting the sprites queued for row 7.
                if (rowNo >= 7) {
                    continue;
                }
                int mirrored = (wallRef & 0x8000) != 0 ? 1 : 0;
                int wallId = wallRef & 0x7fff;
                // The wall's inner face sits config[13] beyond the road half-width. Mirroring puts
                // it on the left side at the same distance.
                int inner = config[8] + config[13];
                short wallWidth = wallWidths[wallId];
                if (mirrored != 0) {
                    inner = -inner - wallWidth;
                }
                int outer = inner + wallWidth;
                int innerX = 120 + ((worldX + inner) * scale >> 12);
                int outerX = 120 + ((worldX + outer) * scale >> 12);
                int topY = horizonLine - ((worldY + wallHeights[wallId]) * scale >> 12);
                int bottomY = horizonLine - (worldY * scale >> 12);
                int farScale = rowScale[rowNo + 1];
                int farWorldY = rowY[rowNo + 1];
                int farTop = horizonLine - ((farWorldY + wallHeights[wallId]) * farScale >> 12);
                int farBottom = horizonLine - (farWorldY * farScale >> 12);
                int frontColor = blendColor(wallColors[wallId], 0, config[25]);
                if (fog != 0) {
                    frontColor = blendColor(colors[4], frontColor, fog);
                }
                graphics.setColor(frontColor);
                fillClippedRect(innerX, topY, outerX - innerX, bottomY - topY);
                int farOuterX = 120 + ((rowX[rowNo + 1] + outer) * farScale >> 12);
                int farInnerX = 120 + ((rowX[rowNo + 1] + inner) * farScale >> 12);
                // If the far outer edge lies outside the near one, the outer side face shows and
                // is lightened by config[27]. Otherwise the inner side shows and is darkened by
                // config[26].
                if (farOuterX > outerX) {
                    int sideColor = blendColor(wallColors[wallId], 16777215, config[27]);
                    if (fog != 0) {
                        sideColor = blendColor(colors[4], sideColor, fog);
                    }
                    graphics.setColor(sideColor);
                    fillClippedTriangle(outerX, topY, farOuterX, farTop, outerX, bottomY);
                    fillClippedTriangle(farOuterX, farTop, outerX, bottomY, farOuterX, farBottom);
                } else {
                    int sideColor = blendColor(wallColors[wallId], 0, config[26]);
                    if (fog != 0) {
                        sideColor = blendColor(colors[4], sideColor, fog);
                    }
                    graphics.setColor(sideColor);
                    fillClippedTriangle(farInnerX, farTop, innerX, topY, farInnerX, farBottom);
                    fillClippedTriangle(innerX, topY, farInnerX, farBottom, innerX, bottomY);
                }
            }
            if (segmentSprites[segId] >= 0 && worldDepth > 500) {
                Math.min(4096, (600 + spriteDistance << 12) / worldDepth);
            }
            if (rowNo <= 12) {
                Actor[] rowList = rowSprites[rowNo];
                short count = rowSpriteCount[rowNo];
                // Rows are painted far to near, so sprites in nearer rows cover those behind them.
                for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
                    rowList[spriteIndex].paint(graphics);
                }
            }
        }
        resetClip();
        // speed lines and streaks while going fast
        if (player.boosting || player.speedLevel > 1) {
            resetClip();
            addClipRect(1, 51, 238, 268);
            for (int line = 0; line < 5; line++) {
                int dx = sinTable[512 - speedLines[line][0] & 0x7ff] << 4;
                int dy = sinTable[speedLines[line][0] & 0x7ff] << 4;
                int length = (60 + speedLines[line][1]) / 10;
                // The colour of each line depends on its angle. Angles from 624 to 1416 out of
                // 2048 use colors[7].
                if (speedLines[line][0] >= 624 && speedLines[line][0] <= 1416) {
                    graphics.setColor(colors[7]);
                } else {
                    graphics.setColor(colors[8]);
                }
                graphics.drawLine(120 + (dx * 20 >> 12), 170 + (dy * 20 >> 12), 120 + speedLineShift + (dx * length >> 12),
                        170 + (dy * length >> 12));
            }
            drawOverlay();
            if (player.speedLevel > 2) {
                // The streak pattern changes every 2 frames and repeats every 8.
                int frame = frameCounter >> 1 & 7;
                int[] points = streakFrames[frame];
                for (int pointIndex = 0; pointIndex < points.length; pointIndex++) {
                    int base = points[pointIndex] * 3;
                    int topX = streakPoints[base] + player.screenX - player.steer * 15;
                    int topY = streakPoints[base + 1] + player.screenY;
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
        if (!hudHidden) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(hudImage, 0, 70, 20);
            for (int index = 0; index < rivalCount; index++) {
                if (rivals[index].visible) {
                    // The player uses marker 0 and rivals use markers 1 and up.
                    drawMapMarker(rivals[index], index + 1);
                }
            }
            drawMapMarker(player, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // setColor uses only the low 24 bits, so this is white.
        graphics.setColor(268435455);
        if (!paused) {
            if (player.messageId != -1 && !messageSprite.finished) {
                drawAnimation(messageSprite, 120, 192, true);
            }
            if (messageSprite.finished) {
                // When the message ends, at most one waiting item slot is revealed per frame, and
                // the cursor goes back to slot 0.
                for (int slot = 0; slot < itemCount; slot++) {
                    if (items[slot] != 0 && !itemShown[slot]) {
                        itemShown[slot] = true;
                        selectedItem = 0;
                        break;
                    }
                }
            }
        }
        if (noticeId != -1 && !paused && messageSprite.finished) {
            drawAnimation(noticeSprite, 120, 192, true);
            if (noticeSprite.finished) {
                // The notice shows once and is cleared when its animation ends.
                noticeId = -1;
            }
        }
        // item icons; in mode 35 the first pickup of an item grants an award
        for (int slot = 0; slot < itemCount; slot++) {
            graphics.setClip(0, 0, 240, 320);
            if (itemShown[slot]) {
                int itemSlot = slot;
                // Each award bit is set once and saved at once. A plain break leaves the switch
                // and goes on to the sound and award screen. "break award" skips them when the bit
                // was already set.
                award: {
                    if (gameMode == 35) {
                        switch (items[itemSlot]) {
                            case 8:
                                if ((progressFlags & 1) == 0) {
                                    progressFlags |= 1;
                                    saveRecords(true);
                                    awardId = 140;
                                    break;
                                }
                                break award;
                            case 9:
                                if ((progressFlags & 2) == 0) {
                                    progressFlags |= 2;
                                    saveRecords(true);
                                    awardId = 160;
                                    break;
                                }
                                break award;
                            case 11:
                                if ((progressFlags & 8) == 0) {
                                    progressFlags |= 8;
                                    saveRecords(true);
                                    awardId = 170;
                                    break;
                                }
                                break award;
                            case 12:
                                if ((progressFlags & 0x10) == 0) {
                                    progressFlags |= 0x10;
                                    saveRecords(true);
                                    awardId = 150;
                                    break;
                                }
                                break award;
                            case 13:
                                // On courses 0 to 4 this item shares bit 0x4000, so it gives its
                                // award only once across those courses.
                                switch (course) {
                                    case 0:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveRecords(true);
                                            awardId = 175;
                                            break;
                                        }
                                        break award;
                                    case 1:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveRecords(true);
                                            awardId = 175;
                                            break;
                                        }
                                        break award;
                                    case 2:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveRecords(true);
                                            awardId = 175;
                                            break;
                                        }
                                        break award;
                                    case 3:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveRecords(true);
                                            awardId = 175;
                                            break;
                                        }
                                        break award;
                                    case 4:
                                        if ((progressFlags & 0x4000) == 0) {
                                            progressFlags |= 0x4000;
                                            saveRecords(true);
                                            awardId = 175;
                                            break;
                                        }
                                        break award;
                                    case 5:
                                        if ((progressFlags & 0x20) == 0) {
                                            progressFlags |= 0x20;
                                            saveRecords(true);
                                            awardId = 175;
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
                                    saveRecords(true);
                                    awardId = 165;
                                    break;
                                }
                                break award;
                            case 15:
                                switch (course) {
                                    case 0:
                                        if ((progressFlags & 0x1000) == 0) {
                                            progressFlags |= 0x1000;
                                            saveRecords(true);
                                            awardId = 180;
                                            break;
                                        }
                                        break award;
                                    case 1:
                                        if ((progressFlags & 0x2000) == 0) {
                                            progressFlags |= 0x2000;
                                            saveRecords(true);
                                            awardId = 190;
                                            break;
                                        }
                                        break award;
                                    case 2:
                                        if ((progressFlags & 0x8000) == 0) {
                                            progressFlags |= 0x8000;
                                            saveRecords(true);
                                            awardId = 185;
                                            break;
                                        }
                                        break award;
                                    case 3:
                                        if ((progressFlags & 0x1000) == 0) {
                                            progressFlags |= 0x1000;
                                            saveRecords(true);
                                            awardId = 180;
                                            break;
                                        }
                                        break award;
                                    case 4:
                                        if ((progressFlags & 0x1000) == 0) {
                                            progressFlags |= 0x1000;
                                            saveRecords(true);
                                            awardId = 180;
                                            break;
                                        }
                                        break award;
                                    case 5:
                                        if ((progressFlags & 0x40) == 0) {
                                            progressFlags |= 0x40;
                                            saveRecords(true);
                                            awardId = 205;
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
                                    saveRecords(true);
                                    awardId = 155;
                                    break;
                                }
                                break award;
                            case 17:
                                switch (course) {
                                    case 3:
                                        if ((progressFlags & 0x10000) == 0) {
                                            progressFlags |= 0x10000;
                                            saveRecords(true);
                                            awardId = 195;
                                            break;
                                        }
                                        break award;
                                    case 4:
                                        if ((progressFlags & 0x20000) == 0) {
                                            progressFlags |= 0x20000;
                                            saveRecords(true);
                                            awardId = 200;
                                            break;
                                        }
                                        break award;
                                    case 6:
                                        if ((progressFlags & 0x80) == 0) {
                                            progressFlags |= 0x80;
                                            saveRecords(true);
                                            awardId = 210;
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
                                    saveRecords(true);
                                    awardId = 145;
                                    break;
                                }
                                break award;
                            default:
                                break;
                        }
                        if (awardId != 0) {
                            playSound(49);
                            showAward();
                        }
                    }
                }
                // The award check above runs first, so a 7 is checked as an 8 on a later pass.
                if (items[slot] == 7) {
                    items[slot] = 8;
                }
                // Item icons are 37 pixels apart, and the frame number is 20 plus the item code.
                itemIcons.paintFrame(graphics, 218, 140 + slot * 37 + 12, 20 + items[slot]);
            }
        }
        if (selectedItem != -1 && items[selectedItem] != 0) {
            drawAnimation(itemCursor, 218, 140 + selectedItem * 37 + 12, false);
            // The hint keeps showing until progress bit 0x100000 is set.
            if ((progressFlags & 0x100000) == 0) {
                if (hintSprite.animation != 1) {
                    hintSprite.setAnimation(1);
                }
                drawAnimation(hintSprite, 180, 152, false);
            }
        }
        // The second hint shows while slot 1 holds an item and bit 0x200000 is clear.
        if (selectedItem != -1 && items[1] != 0 && (progressFlags & 0x200000) == 0) {
            drawAnimation(hintSprite2, 180, 189, false);
        }
        // Once the message has ended, the player's message is cleared, but only while slot 0 has
        // not yet been revealed.
        if (messageSprite.finished && !itemShown[0]) {
            player.messageId = -1;
        }
    }
}
