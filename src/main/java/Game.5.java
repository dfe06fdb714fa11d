import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

	static int activeState;
	static final int[] palette;
	static final int[] angleTable;
	static Actor currentFrame;
	static int frame;
	static Actor[] actors2;
	static Actor bgFrame;
	static Actor fgFrame;
	static Actor[] childEntities;
	private static SpriteSheet fontSheet;
	private static Actor[] animFrames;
	private static Actor itemIcon;
	private static Actor popup;
	private static SpriteSheet bgLayerA;
	static Actor cursorSprite;
	static Actor cursorFrame;
	static Actor bannerSprite;
	static Actor downEntity;
	static Actor[] allies;
	static Actor[] efaSpritesB;
	private static SpriteSheet bgLayerC;
	private static Actor backdropSprite;
	private static Actor cancelButton;
	private static SpriteSheet flashSheet;
	private static SpriteSheet[] colorSheets;
	private static Actor[] buttons;
	private static int[] counters;
	static int[][] levelData;
	private static int[][] baseStats;
	private static int[][] costTable;
	private static Image[] imageCache;
	private static SpriteSheet selectSheet;
	private static Actor selectFrame;
	private static Actor confirmSprite;
	static Actor[] allFrames;
	private static int[] audioLengths;
	static byte[] dataBytes;
	private static String infoText;
	private static Image backImage;
	private static int[] blinkTimes;
	static int airborne;
	private static int loadDelay;
	static int[] viewConfig;
	private static int[] pixelBuffer;
	private static Image[] frameImages;
	private static Image[][] frameImages2;
	static Actor[] actors;
	private static Image mixImage;
	private static int[] colorPalette;
	private static byte resetFlags;
	private static int labelDelay;
	private static int[] altOrder;
	private static byte[][] dataBlocks;

	// Expands each 64x22 source image into one-pixel-high rows of growing width,
	// tinted towards an edge color near the top and bottom limits.
	private static void buildGradientImages() {
		for (int sheet = 0; sheet < 2; sheet++) {
			frameImages[sheet].getRGB(pixelBuffer, 0, 64, 0, 0, 64, 22);
			// The source image is dropped once its pixels are copied, freeing memory before the
			// rows are built.
			frameImages[sheet] = null;
			System.gc();
			int[] pixels = pixelBuffer;
			Image[] frames = frameImages2[sheet];
			int colorA = colorPalette[2];
			int colorB = colorPalette[3];
			int limitLo = viewConfig[5];
			int limitHi = viewConfig[6];
			int span = viewConfig[4];
			int hiStart = limitHi;
			int loStart = limitLo;
			int loColor = colorB;
			int hiColor = colorA;
			int maxY = 600;
			int minY = 22;
			Image[] out = frames;
			int[] src = pixels;
			int outIndex = 0;
			// y takes 22, 30, ..., 598, so 73 images are written per sheet and blinkTimes must
			// hold at least 598 ints.
			for (int y = minY; y <= maxY; y += 8) {
				int t = 0;
				int edge = 0;
				if (y >= hiStart) {
					// t runs from 0 at limitHi towards 256 at maxY; the low branch mirrors this,
					// reaching 256 at minY.
					t = (y - hiStart << 8) / (maxY - hiStart);
					edge = hiColor;
				} else if (y <= loStart) {
					t = (y - loStart << 8) / (minY - loStart);
					edge = loColor;
				}
				// Picks which of the 22 source rows feeds this width; e.g. y 100 and span 10 give
				// 5376, phase 8.
				int offset = 256000 / y * 21 / span;
				int pad = 0;
				int phase = offset % 22;
				int[] row = blinkTimes;
				int mix = t;
				int tint = edge;
				int rows = 1;
				int phaseIdx = phase;
				int width = y;
				int[] rowBuf = row;
				int[] srcBuf = src;
				// This is 128 in 8.8 fixed point over the width, so the half-row walks the 64
				// source columns once and the mirrored write fills the other half.
				int step = 32768 / width;
				for (int r = 0; r < rows; r++) {
					int x0 = 0;
					int pos = (phaseIdx + r) % 22 * 64 << 8;
					int base = r * width;
					for (int x = 0; x < width >> 1; x++) {
						int px = srcBuf[pos >> 8];
						// At a row's last column the next pixel belongs to the following source
						// row, so no blend is done.
						if (((pos >> 8) + 1) % 64 != 0) {
							px = blendColor(srcBuf[(pos >> 8) + 1], px, pos & 0xFF);
						}
						int color = blendColor(tint, px, mix);
						rowBuf[base + x] = color;
						rowBuf[base + (width - x - 1)] = color;
						pos += step;
					}
				}
				out[outIndex++] = Image.createRGBImage(blinkTimes, y, 1, false);
			}
		}
	}

	// Blends two RGB colors; amount is 0..256 towards "from". Result is opaque.
	private static int blendColor(int from, int to, int amount) {
		int mask = 0xFF0000;
		int result = 0xFF000000;
		// The early returns hand back an input unchanged, alpha included.
		if (amount <= 0) {
			return to;
		}
		if (amount >= 256) {
			return from;
		}
		for (int channel = 0; channel < 3; channel++) {
			// Red times amount can pass the int sign bit; the bit pattern stays right, and the
			// mask drops the bits the arithmetic shift copies in. E.g. from 0xFF0000, to 0xFFFFFF,
			// amount 128 gives 0xFFFF7F7F.
			result |= (from & mask) * amount + (to & mask) * (256 - amount) >> 8 & mask;
			mask >>= 8;
		}
		return result;
	}

	/**
	 * Type 0 reads a signed byte, 1 a short, 2 an int, 3 an unsigned byte, anything else an
	 * unsigned short.
	 */
	private static int readValue(DataInputStream stream, int type) {
		try {
			if (type == 0) {
				return stream.readByte();
			} else if (type == 1) {
				return stream.readShort();
			} else if (type == 2) {
				return stream.readInt();
			} else if (type == 3) {
				return stream.readUnsignedByte();
			} else {
				return stream.readUnsignedShort();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	private static byte[] readBytes(DataInputStream stream, int length) {
		byte[] bytes = new byte[length];
		try {
			stream.read(bytes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bytes;
	}

	private static short[] readShorts(DataInputStream stream, int count) {
		short[] shorts = new short[count];
		try {
			for (int i = 0; i < count; i++) {
				shorts[i] = stream.readShort();
			}
		} catch (Exception ex) {
			// On failure the unread entries stay 0.
			ex.printStackTrace();
		}
		return shorts;
	}

	private static boolean loadLevelData(DataInputStream stream) {
		try {
			if (stream.available() <= 0) {
				return false;
			}
			int slot;

			// 255 ends the list; any other value indexes Actor's per-slot tables directly.
			if ((slot = readValue(stream, 3)) == 255) {
				return false;
			}
			int pad = 0;
			// Each frame rect is four shorts; a count of 3 reads 12 shorts.
			int shortBits = readValue(stream, 4);
			Actor.frameRects[slot] = readShorts(stream, shortBits << 2);
			int groupCount = readValue(stream, 3);
			Actor.partIndex[slot] = new short[groupCount + 1];
			int offset = 0;
			for (int index = 1; index <= groupCount; index++) {
				// partIndex holds running offsets from 0: group counts 2 and 3 give {0, 8, 20},
				// and 20 shorts are read.
				offset += readValue(stream, 3) << 2;
				Actor.partIndex[slot][index] = (short) offset;
			}
			Actor.partRects[slot] = readShorts(stream, offset);
			System.gc();
			int entryCount = readValue(stream, 3);
			Actor.moduleIndex[slot] = new short[entryCount + 1];
			int total = 0;
			for (int i = 1; i <= entryCount; i++) {
				total += readValue(stream, 3);
				Actor.moduleIndex[slot][i] = (short) total;
			}
			Actor.moduleIds[slot] = readBytes(stream, total);
			Actor.moduleFlags[slot] = readBytes(stream, total);
			// Two position bytes per module entry.
			Actor.modulePositions[slot] = readBytes(stream, total << 1);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	// The units digit of each counter raises the first three stats, the tens digit the last two.
	private static void updateStatValues() {
		for (int row = 0; row < levelData.length; row++) {
			for (int col = 0; col < 5; col++) {
				if (col < 3) {
					// Sums reaching 10 are capped at 10, and columns 2 and 4 are then held to 8.
					// E.g. base 7 with counter 25 gives 10, 10, 8, 9, 8.
					if (baseStats[row][col] + counters[row] % 10 >= 10) {
						levelData[row][col] = 10;
					} else {
						levelData[row][col] = baseStats[row][col] + counters[row] % 10;
					}
					if (levelData[row][2] > 8) {
						levelData[row][2] = 8;
					}
				} else {
					if (baseStats[row][col] + counters[row] / 10 >= 10) {
						levelData[row][col] = 10;
					} else {
						levelData[row][col] = baseStats[row][col] + counters[row] / 10;
					}
					if (levelData[row][4] > 8) {
						levelData[row][4] = 8;
					}
				}
			}
		}
	}

	// Performs one loading step; returns true once loading has finished.
	private static boolean stepState() {
		System.gc();
		switch (airborne) {
			case 1: {
					releaseAll();
					saveOrLoadRecord(true);
					loadDelay = 0;
					for (int idx = 0; idx < costTable.length; idx++) {
						// resetFlags is a byte; when its top bit is set, sign extension also sets
						// every bit from 8 up, so entries past index 7 are cleared too.
						if ((resetFlags & 1 << idx) != 0) {
							costTable[idx][0] = 0;
						}
					}
					break;
				}
			case 2:
				if (loadDelay < 12) {
					// Stepping back here and forward at the end holds this step for 12 calls,
					// counted by loadDelay.
					airborne--;
					loadDelay++;
				}
				break;
			case 3:
				fillBuffer(5);
				break;
			case 4:
				labelDelay = 0;
				break;
			case 5:
				updateStatValues();
				releaseResources();
				break;
			case 7:
				loadDelay = 0;
				break;
			case 9:
				if (loadDelay < 12) {
					airborne--;
					loadDelay++;
				} else {
					loadDelay = 0;
				}
				break;
			case 10:
				if (loadDelay < 12) {
					airborne--;
					loadDelay++;
				} else {
					loadDelay = 0;
				}
				break;
			case 11:
				for (int idx = 0; idx < audioLengths.length; idx++) {
					// Amount runs from 128 up, so entries go from a half blend to exactly
					// 0xFF0000, reached at index 128.
					audioLengths[idx] = blendColor(0xFF0000, 0xFFFFFF, idx + 128);
				}
				break;
			case 12:
				// Loaded once; later passes keep the existing sheet and actors.
				if (flashSheet == null) {
					(flashSheet = new SpriteSheet()).load("/OP");
					flashSheet.setup(0, 0);
					if (backdropSprite == null) {
						backdropSprite = new Actor(22, 0, flashSheet, true);
						cancelButton = new Actor(22, 1, flashSheet, true);
					}
				}
				break;
			case 13:
				(selectSheet = new SpriteSheet()).load("/selp");
				selectSheet.setup(0, 0);
				selectFrame = new Actor(-1, 15, 0, selectSheet, true);
				new Actor(-1, 15, 1, selectSheet, true);
				confirmSprite = new Actor(-1, 15, 2, selectSheet, true);
				break;
			case 15:
				colorSheets = new SpriteSheet[7];
				buttons = new Actor[7];
				for (int idx = 0; idx < buttons.length; idx++) {
					colorSheets[idx] = new SpriteSheet();
					colorSheets[idx].load("/UC" + idx);
					colorSheets[idx].setup(0, 0);
					buttons[idx] = new Actor(-1, idx + 33, 0, colorSheets[idx], true);
				}
				break;
			case 16:
				imageCache = new Image[6];
				try {
					loadResourceIndex("/trsp");
					for (int idx = 0; idx < 6; idx++) {
						byte[] chunk = readChunk(idx);
						imageCache[idx] = Image.createImage(chunk, 0, chunk.length);
					}
					closeResource();
				} catch (Exception ex) {
					System.out.println("123123");
				}
				break;
			case 19: {
					Math.max(Math.max(Math.max(0, 12), 7), 16);
					break;
				}
			case 22:
				loadSoundEffect(0);
				break;
			case 28:
				// The only exit; every other value, listed or not, moves on to the next step.
				return true;
			default:
				break;
		}
		airborne++;
		return false;
	}

	private static void releaseResources() {
		if (null != bgLayerA) {
			bgLayerA.release();
			bgLayerA.data = null;
			bgLayerA = null;
		}
		if (null != bgLayerC) {
			bgLayerC.release();
			bgLayerC.data = null;
			bgLayerC = null;
		}

		if (null != selectSheet) {
			selectSheet.release();
			selectSheet.data = null;
			selectSheet = null;
		}
		if (null != fontSheet) {
			fontSheet.release();
			fontSheet.data = null;
			fontSheet = null;
		}

		if (null != itemIcon) {
			itemIcon = null;
		}
		if (null != popup) {
			popup = null;
		}

		if (null != cursorSprite) {
			cursorSprite = null;
		}
		if (null != cursorFrame) {
			cursorFrame = null;
		}
		if (null != bannerSprite) {
			bannerSprite = null;
		}
		if (null != downEntity) {
			downEntity = null;
		}
		if (null != downEntity) {
			downEntity = null;
		}
		if (null != downEntity) {
			downEntity = null;
		}

		// allFrames sets the bound; entries of the other arrays past its length are left in place.
		for (int idx = 0; idx < allFrames.length; idx++) {
			if (null != allFrames[idx]) {
				allFrames[idx] = null;
			}
			if (idx < actors.length && null != actors[idx]) {
				actors[idx] = null;
			}
			if (idx < animFrames.length && null != animFrames[idx]) {
				animFrames[idx] = null;
			}
			if (idx < efaSpritesB.length && null != efaSpritesB[idx]) {
				efaSpritesB[idx] = null;
			}
			if (idx < allies.length && null != allies[idx]) {
				allies[idx] = null;
			}
			if (idx < actors2.length && null != actors2[idx]) {
				actors2[idx] = null;
			}
		}
	}

	static void clearCaches() {
		mixImage = null;
		backImage = null;
		infoText = null;
		dataBlocks[0] = null;
		System.gc();
	}
}
