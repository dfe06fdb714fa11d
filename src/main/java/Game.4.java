import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas whose game, input, drawing and save state all live in static fields, so every instance
 * shares one set.
 */
public final class Game extends Canvas implements Runnable{

	private static short[][] texts;
	static int gameMode;
	static final int[] palette;
	static final int[] angleTable;
	private static int progress;
	private static int[][] recordPairs;
	private static SpriteSheet bitmapFont;
	static Actor propSprite;
	static int frame;
	static Actor currentFrame;
	static Actor[] actors;
	static Actor bgFrame;
	private static Actor cameraEntity;
	private static SpriteSheet loaderSheet;
	static boolean[] flags2;
	private static int[] savedValues;
	static int[][] levelData;
	private static int[] speedBonus;
	static int roadFrameW;
	private static int score;
	private static boolean soundOn;
	private static byte[] audioBuffer;
	private static int[] audioOffsets;
	static int screenWidth;
	private static int audioChannel;
	private static Font smallFont;
	static Graphics graphics;
	static byte[] dataBytes;
	private static byte[] inputBuffer;
	static int screenState;
	private static int cursorColumn;
	private static int animTick;
	private static byte introStep;
	private static boolean stateChanged;
	private static boolean needsInit;
	private static int[] counters2;
	private static boolean initDone;
	private static boolean[] menuChanged;
	private static int activeSkill;
	static boolean hasSaveData;
	static int[] savedSlots;
	private static boolean fastMode;
	private static int coins;
	private static byte[] buffer;
	private static int[] blinkTimes;
	private static byte[][] byteTiles;
	private static int transition;
	private static int slideTimer;
	static boolean flagAd;
	private static boolean loaded;
	private static int[][] spritePixels;
	private static boolean saving;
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
	static int flags;
	static int selectedLevel;
	private static int savedMode;
	static boolean bonusUnlocked;
	private static byte bitsA;
	private static byte bitsB;
	private static short unlockMask;
	private static byte[] optionBytes;
	static int savedIndex;
 
	/**
	 * Buttons count in inputBuffer: 0 is idle, a positive value is the number of updates held
	 * (capped at 126), and a negative value marks a release not yet seen by updateKeys. A press
	 * that arrives while the button is already held is ignored.
	 */
	protected final void keyPressed(final int n) {
		final byte keyToButton = keyToButton(n);
		if (Game.inputBuffer[keyToButton] > 0) {
			return;
		}
		// A release still pending from the last update is dropped here, so a quick re-press starts
		// again at 1.
		if (Game.inputBuffer[keyToButton] < 0) {
			Game.inputBuffer[keyToButton] = 0;
		}
		if (Game.inputBuffer[keyToButton] < 126) {
			final byte[] inputBuffer = Game.inputBuffer;
			final int n2 = keyToButton;
			++inputBuffer[n2];
		}
	}

	protected final void keyRepeated(final int n) {
	}

	/**
	 * Negating keeps the held count so that the next updateKeys can still see how long the button
	 * was down.
	 */
	protected final void keyReleased(final int n) {
		final byte keyToButton = keyToButton(n);
		if (Game.inputBuffer[keyToButton] <= 0) {
			return;
		}
		Game.inputBuffer[keyToButton] = (byte)(-Game.inputBuffer[keyToButton]);
	}

	/**
	 * These are the same regions as in pointerPressed, tested in the same order, so a later
	 * matching rectangle overrides an earlier one. Unlike pointerPressed, this method leaves
	 * roadFrameW and flags untouched.
	 */
	protected final void pointerReleased(final int n, final int n2) {
		int n3 = -1;
		// The strip below y 280 is split at x 120 into the two soft buttons, 13 and 14.
		if (n2 > 280) {
			if (n < 120) {
				n3 = 13;
			}
			else {
				n3 = 14;
			}
		}
		
		if (n > 195 && n2 > 115 && n < 222 && n2 < 136) {
			n3 = 6;
		}
		
		if (n > 100 && n2 > 195 && n < 140 && n2 < 225) {
			n3 = 5;
		}
		
		if (n > 166 && n2 > 170 && n < 194 && n2 < 200) {
			n3 = 1;
		}
		
		if (n > 206 && n2 > 138 && n < 230 && n2 < 165 && Game.flags2[ 0 ] ) {
			n3 = 5;
		}
		if (n > 206 && n2 > 177 && n < 230 && n2 < 201 && Game.flags2[ 1 ] ) {
			n3 = 5;
		}
		if (n > 206 && n2 > 214 && n < 230 && n2 < 238 && Game.flags2[ 2 ] ) {
			n3 = 5;
		}
		if (n > 206 && n2 > 251 && n < 232 && n2 < 275 && Game.flags2[ 3 ] ) {
			n3 = 5;
		}
		
		if (n3 < 0) {
			return;
		}
		if (Game.inputBuffer[n3] <= 0) {
			return;
		}
		Game.inputBuffer[n3] = (byte)(-Game.inputBuffer[n3]);
	}

	/**
	 * Later matching rectangles override earlier ones, so the four right-hand slots win over the
	 * fire region they share button 5 with.
	 */
	protected final void pointerPressed(final int n, final int n2) {
		int n3 = -1;
		if (n2 > 280) {
			if (n < 120) {
				n3 = 13;
			}
			else {
				n3 = 14;
			}
		} 
		if (n > 195 && n2 > 115 && n < 222 && n2 < 136) {
			n3 = 6;
		} 
		if (n > 100 && n2 > 195 && n < 140 && n2 < 225) {
			n3 = 5;
		} 
		if (n > 166 && n2 > 170 && n < 194 && n2 < 200) {
			n3 = 1;
		} 
		// Slot 0 sets roadFrameW but, unlike slots 1 to 3, does not set flag 0x200000.
		if (n > 206 && n2 > 138 && n < 230 && n2 < 165 && Game.flags2[ 0 ] ) {
			n3 = 5;
			Game.roadFrameW = 0;			
		}
		if (n > 206 && n2 > 177 && n < 230 && n2 < 201 && Game.flags2[ 1 ] ) {
			n3 = 5;
			Game.roadFrameW = 1;	
			Game.flags |= 0x200000;
			// The slot is kept only while it is inside flags2 and its entry is set, otherwise it
			// falls back to slot 0.
			if( Game.roadFrameW == Game.flags2.length ) {
				Game.roadFrameW =  0;
			} else {
				if( ! Game.flags2[ Game.roadFrameW ] ) {
					Game.roadFrameW =  0;
				}
				
			}
		}
		if (n > 206 && n2 > 214 && n < 230 && n2 < 238 && Game.flags2[ 2 ] ) {
			n3 = 5;
			Game.roadFrameW = 2;	
			Game.flags |= 0x200000;
			if( Game.roadFrameW == Game.flags2.length ) {
				Game.roadFrameW =  0;
			} else {
				if( ! Game.flags2[ Game.roadFrameW ] ) {
					Game.roadFrameW =  0;
				}
				
			}
		}
		if (n > 206 && n2 > 251 && n < 232 && n2 < 275 && Game.flags2[ 3 ] ) {
			n3 = 5;
			Game.roadFrameW = 3;	
			Game.flags |= 0x200000;
			if( Game.roadFrameW == Game.flags2.length ) {
				Game.roadFrameW =  0;
			} else {
				if( ! Game.flags2[ Game.roadFrameW ] ) {
					Game.roadFrameW =  0;
				}
				
			}
		}		 
		if (n3 < 0) {
			return;
		}
		if (Game.inputBuffer[n3] > 0) {
			return;
		}
		if (Game.inputBuffer[n3] < 0) {
			Game.inputBuffer[n3] = 0;
		}
		if (Game.inputBuffer[n3] < 126) {
			final byte[] inputBuffer = Game.inputBuffer;
			final int n4 = n3;
			++inputBuffer[n4];
		}
	}

	/**
	 * Math.abs makes negative device key codes map like positive ones. Digits 2, 8, 4, 6 and 5
	 * share buttons 1 to 5 with codes 1 to 5. Any unmapped code lands on button 0, which
	 * anyKeyHeld skips.
	 */
	private static byte keyToButton(final int n) {
		switch (Math.abs(n)) {
		case 1: {
			return 1;
		}
		case 3: {
			return 3;
		}
		case 4: {
			return 4;
		}
		case 2: {
			return 2;
		}
		case 35: {
			return 12;
		}
		case 42: {
			return 11;
		}
		case 48: {
			return 6;
		}
		case 49: {
			return 7;
		}
		case 50: {
			return 1;
		}
		case 51: {
			return 8;
		}
		case 52: {
			return 3;
		}
		case 53: {
			return 5;
		}
		case 54: {
			return 4;
		}
		case 55: {
			return 9;
		}
		case 56: {
			return 2;
		}
		case 57: {
			return 10;
		}
		case 6: {
			return 13;
		}
		case 7: {
			return 14;
		}
		case 5: {
			return 5;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Call once per frame. dataBytes is the snapshot the game reads, and inputBuffer then moves
	 * on: a release clears to 0 and a held count grows by one. A new press therefore shows as
	 * exactly 1 in one snapshot only.
	 */
	private static void updateKeys() {
		for (int i = 0; i < 15; ++i) {
			Game.dataBytes[i] = Game.inputBuffer[i];
			if (Game.inputBuffer[i] != 0) {
				if (Game.inputBuffer[i] < 0) {
					Game.inputBuffer[i] = 0;
				}
				else if (Game.inputBuffer[i] < 126) {
					++Game.inputBuffer[i];
					// the two soft keys are released automatically
					if (i >= 13) {
						final byte[] inputBuffer = Game.inputBuffer;
						final int n = i;
						inputBuffer[n] = (byte)(-inputBuffer[n]);
					}
				}
			}
		}
	}

	static void clearKeys() {
		for (int i = 0; i < 15; ++i) {
			Game.dataBytes[i] = Game.inputBuffer[i] = 0;
		}
	}

	/**
	 * Returns true only when a button from 1 to 14 showed a negative value in the last snapshot.
	 */
	private static boolean anyKeyHeld() {
		for (int i = 1; i < 15; ++i) {
			if (Game.dataBytes[i] < 0) {
				return true;
			}
		}
		return false;
	}

	static final boolean isKeyJustPressed(final int n) {
		return Game.dataBytes[n] == 1;
	}

	/**
	 * Keys are cleared so that the press that changed state cannot also act in the new state.
	 * cursorColumn keeps the previous state.
	 */
	static void setState(final int n) {
		clearKeys();
		cursorColumn = screenState;
		screenState = n;
		introStep = 0;
		stateChanged = true;
		needsInit = true;
		System.out.println("State:" + screenState);
	}

	static void setStateWithSub(final int n, final int n2) {
		// animTick is set after setState, which leaves it untouched.
		setState(n);
		animTick = n2;
		System.out.println("State:" + screenState);
	}

	/**
	 * The record is loaded before anything else. If no record exists the load returns false and
	 * the fields keep their defaults. anim.bin is read entry by entry until loadLevelData returns
	 * false, into tables sized for at most 40 entries.
	 */
	private static void initGame() {
		saveOrLoadRecord(false);
		Actor.laneTable = null;
		final boolean b = false;
		slideTimer = 0;
		flagAd = b;
		activeSkill = -1;
		hasSaveData = b;
		// Preallocated scratch pixel buffer for drawScaledSprite, which replaces it only when a
		// sprite needs more.
		blinkTimes = new int[10000];
		final int n = 0;
		coins = n;
		fastMode = true;
		buffer = new byte[28];
		for (int i = 0; i < buffer.length; ++i) {
			buffer[i] = 0;
		}
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
			Actor.maskData = new short[40][];
			Actor.vertexData = new short[40][];
			Actor.frameStarts = new short[40][];
			Actor.animStarts = new short[40][];
			Actor.frameIndices = new byte[40][];
			Actor.frameDurations = new byte[40][];
			Actor.frameOffsets = new byte[40][];
			while (loadLevelData(dataInputStream)) {
			}
			dataInputStream.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		savedSlots = new int[22];
		counters2 = new int[10];
		menuChanged = new boolean[10];
		initDone = true;
		loaded = false;
		graphics.setFont(smallFont);
		(Game.loaderSheet = new SpriteSheet()).load("/LG");
		Game.loaderSheet.setFrame(0, 0);
		cameraEntity = new Actor(23, 0, Game.loaderSheet, true);
		loadResourceIndex("/ssp");
		final byte[] readChunk = readChunk(3); 
		Image.createImage(readChunk, 0, readChunk.length);
		closeResource();
	}

	static void startTransition() {
		transition = 2;
	}

	/**
	 * n2 is a 12-bit fixed-point scale where 4096 is 1.0, capped at 8192 (2x). For example, width
	 * 20 at 6144 draws 30 pixels wide. A scale of 0 gives zero size, so the loops, and the
	 * divisions by n2, never run. The clip is left set to the sprite rectangle, so callers that
	 * draw afterwards must reset it.
	 */
	static void drawScaledSprite(final int n, int n2, final int n3, final int n4, final int n5, final int n6) {
		final boolean masked = n6 != 0;
		final int[] pixels = Game.spritePixels[n];
		if (n2 > 8192) {
			n2 = 8192;
		}
		final byte width = Game.byteTiles[n][2];
		final byte height = Game.byteTiles[n][3];
		final byte offsetX = Game.byteTiles[n][0];
		final byte offsetY = Game.byteTiles[n][1];
		final int scaledWidth = width * n2 >> 12;
		final int scaledHeight = height * n2 >> 12;
		final int scaledOffsetX = offsetX * n2 >> 12;
		final int scaledOffsetY = offsetY * n2 >> 12;
		if (scaledWidth >= 0 && scaledHeight >= 0) {
			if (Game.blinkTimes.length <= scaledWidth * scaledHeight) {
				Game.blinkTimes = null;
				System.gc();
				Game.blinkTimes = new int[scaledWidth * scaledHeight];
			}
			// bit 0 of n5 mirrors horizontally, bit 1 vertically
			int startX;
			int stepX;
			if ((n5 & 1) == 0) {
				startX = 0;
				stepX = 1;
			}
			else {
				startX = scaledWidth - 1;
				stepX = -1;
			}
			int startY;
			int stepY;
			if ((n5 & 2) == 0) {
				startY = 0;
				stepY = 1;
			}
			else {
				startY = scaledHeight - 1;
				stepY = -1;
			}
			int row = startY;
			for (int y = 0; y < scaledHeight; ++y) {
				int column = startX;
				for (int x = 0; x < scaledWidth; ++x) {
					// Nearest-neighbour sampling taken from the centre outwards, clamped to the
					// source edges.
					int srcX = (x - (scaledWidth >> 1) << 12) / n2 + (width >> 1);
					int srcY = (y - (scaledHeight >> 1) << 12) / n2 + (height >> 1);
					if (srcX < 0) {
						srcX = 0;
					}
					if (srcX >= width) {
						srcX = width - 1;
					}
					if (srcY < 0) {
						srcY = 0;
					}
					if (srcY >= height) {
						srcY = height - 1;
					}
					if (masked) {
						// n6 is ANDed with each ARGB pixel. 0 means no mask.
						Game.blinkTimes[column + row * scaledWidth] = pixels[srcX + srcY * width] & n6;
					}
					else {
						Game.blinkTimes[column + row * scaledWidth] = pixels[srcX + srcY * width];
					}
					column += stepX;
				}
				row += stepY;
			}
			final int drawX = n3 + scaledOffsetX;
			final int drawY = n4 + scaledOffsetY;
			Game.graphics.setClip(drawX, drawY, scaledWidth, scaledHeight);
			Game.graphics.drawRGB(Game.blinkTimes, 0, scaledWidth, drawX, drawY, scaledWidth, scaledHeight, true);
		}
	}

	/**
	 * Intersects the rectangle with the current clip before filling. A rectangle wholly outside
	 * the clip draws nothing.
	 */
	private static void fillRectClipped(int n, int n2, int n3, int n4) {
		final int clipX = Game.graphics.getClipX();
		final int clipRight = clipX + Game.graphics.getClipWidth();
		final int clipY = Game.graphics.getClipY();
		final int clipBottom = clipY + Game.graphics.getClipHeight();
		if (n < clipRight && n + n3 >= clipX && n2 < clipBottom && n2 + n4 >= clipY) {
			if (n < clipX) {
				final int delta = clipX - n;
				n += delta;
				n3 -= delta;
			}
			if (n + n3 >= clipRight) {
				n3 -= n + n3 - clipRight;
			}
			if (n2 < clipY) {
				final int delta = clipY - n2;
				n2 += delta;
				n4 -= delta;
			}
			if (n2 + n4 >= clipBottom) {
				n4 -= n2 + n4 - clipBottom;
			}
			Game.graphics.fillRect(n, n2, n3, n4);
		}
	}

	static void fillTriangle(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		Game.graphics.fillTriangle(n, n2, n3, n4, n5, n6);
	}

	/**
	 * n4 is the number of characters per line, and 0 or less means one line of up to 1024. Bit 1
	 * of n5 raises the text by 6 pixels. Lines step 12 pixels whatever the font height.
	 */
	private static void drawText(final Graphics graphics, final int n, final int n2, int n3, int n4, final int n5) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		final int height = Game.bitmapFont.getHeight(0);
		final int length = Game.texts[n].length;
		int x = 0;
		if ((n5 & 2) != 0) {
			n3 -= 6;
		}
		if (n4 <= 0) {
			n4 = 1024;
		}
		for (int i = 0; i < length; ++i) {
			if (i % n4 == 0) {
				// The centring width adds 1 pixel per character that x itself does not advance.
				int lineWidth = 0;
				for (int j = i; j < Math.min(length, i + n4); ++j) {
					lineWidth += Game.bitmapFont.getCharWidth(Game.texts[n][j]);
					++lineWidth;
				}
				// bit 0 of n5 centres each line on n2
				if ((n5 & 1) != 0) {
					x = n2 - (lineWidth >> 1);
				}
				else {
					x = n2;
				}
			}
			final short c = Game.texts[n][i];
			final int charWidth = Game.bitmapFont.getCharWidth(c);
			// Characters outside the clip are skipped but still advance x.
			if (n3 + height >= clipY && n3 <= clipY + clipHeight && x + charWidth >= clipX && x <= clipX + clipWidth) {
				Game.bitmapFont.drawChar(graphics, c, x, n3, 0);
			}
			x += charWidth;
			if (n4 != 0 && (i + 1) % n4 == 0) {
				n3 += 12;
			}
		}
	}

	/**
	 * true saves and false loads. The data is one 40-byte record in store KART7, multi-byte values
	 * little-endian. Returns false on a RecordStoreException, which includes loading when no
	 * record exists yet.
	 */
	static boolean saveOrLoadRecord(final boolean b) {
		RecordStore recordStore = null;
		RecordEnumeration enumeration = null;
		Game.saving = true;
		final byte[] data = new byte[40];
		try {
			enumeration = (recordStore = RecordStore.openRecordStore("KART7", true)).enumerateRecords(null, null, false);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if (b) {
				System.out.println("\u5b58\u6863");
				data[1] = Game.bitsA;
				data[3] = Game.bitsB;
				for (int i = 0; i < 2; ++i) {
					data[i + 5] = (byte)(Game.unlockMask >> (i << 3));
				}
				for (int i = 0; i < 4; ++i) {
					data[i + 6] = (byte)(Game.coins >> (i << 3));
				}
				for (int i = 0; i < 4; ++i) {
					data[i + 12] = (byte)(Game.score >> (i << 3));
				}
				for (int i = 0; i < 4; ++i) {
					data[i + 16] = (byte)(Game.flags >> (i << 3));
				}
				data[20] = (byte)Game.progress;
				for (int i = 0; i < 6; ++i) {
					data[i + 21] = Game.optionBytes[i];
				}
				data[11] = Game.soundOn ? (byte)1 : (byte)0;
				data[10] = (byte)Game.savedIndex;
				data[22] = (byte)Game.recordPairs[1][0];
				data[23] = (byte)Game.recordPairs[1][1];
				data[24] = (byte)Game.recordPairs[5][0];
				data[25] = (byte)Game.recordPairs[5][1];
				for (int i = 0; i < Game.savedValues.length; ++i) {
					data[i + 25 + 1] = (byte)Game.savedValues[i];
				}
				data[33] = (byte)Game.savedMode;
				data[34] = (byte)(Game.bonusUnlocked ? 1 : 0);
				// The first existing record is overwritten, so the store never grows beyond one
				// record through this method.
				if (enumeration.hasNextElement()) {
					recordStore.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				}
				else {
					recordStore.addRecord(data, 0, data.length);
				}
			}
			else {
				System.out.println("\u8bfb\u6863");
				final byte[] record = recordStore.getRecord(enumeration.nextRecordId());
				Game.bitsA = record[1];
				Game.bitsB = record[3];
				// A stored 0 in either byte is read back as 1.
				if (Game.bitsA == 0) {
					Game.bitsA = 1;
				}
				if (Game.bitsB == 0) {
					Game.bitsB = 1;
				}
				Game.unlockMask = 0;
				for (int i = 0; i < 2; ++i) {
					Game.unlockMask = (short)((Game.unlockMask << 8) + (record[6 - i] & 0xFF));
				}
				Game.coins = 0;
				for (int i = 0; i < 4; ++i) {
					Game.coins = (Game.coins << 8) + (record[9 - i] & 0xFF);
				}
				// Coins are clamped to 0..999999 and score only above, at 9999.
				if (Game.coins < 0) {
					Game.coins = 0;
				}
				if (Game.coins > 999999) {
					Game.coins = 999999;
				}
				// Four 8-bit shifts push any earlier value out of the 32-bit int, so score and
				// flags need no reset before this loop.
				for (int i = 0; i < 4; ++i) {
					Game.score = (Game.score << 8) + (record[15 - i] & 0xFF);
				}
				if (Game.score > 9999) {
					Game.score = 9999;
				}
				for (int i = 0; i < 4; ++i) {
					Game.flags = (Game.flags << 8) + (record[19 - i] & 0xFF);
				}
				Game.progress = record[20];
				for (int i = 0; i < 6; ++i) {
					Game.optionBytes[i] = record[i + 21];
				}
				Game.savedIndex = record[10];
				Game.soundOn = record[11] == 1;
				Game.recordPairs[1][0] = record[22];
				Game.recordPairs[1][1] = record[23];
				Game.recordPairs[5][0] = record[24];
				Game.recordPairs[5][1] = record[25];
				for (int i = 0; i < Game.savedValues.length; ++i) {
					Game.savedValues[i] = record[i + 25 + 1];
				}
				Game.savedMode = record[33];
				Game.bonusUnlocked = record[34] == 1;
			}
		}
		catch (RecordStoreException ex) {
			return false;
		}
		finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				}
				catch (RecordStoreException ex) {
				}
			}
			System.gc();
			Game.saving = false;
		}
		return true;
	}

	static void startSlide() {
		slideTimer = 12288;
		flagAd = true;
		startEffect(2457, 1, 2, 4);
	}

	/**
	 * Any exception is swallowed, which can leave the actor only partly set up.
	 */
	private static void initActor(final int n, final Actor actor) {
		try {
			actor.resetState(0, 0, 0, 0);
			actor.accel = Game.attackRange[n] << 12;
			final int n2 = Game.heights[n];
			final int n3 = 8;
			final int n4 = n2;
			actor.variant = n2 << 4;
			for (int j = 0; j < 4; ++j) {
				// Slot 0 never gets the bonus. In mode 5, slots 1 to 3 add speedBonus chosen by
				// column 3 of the selected level's data.
				final int speed = (j != 0) ? (Game.hitBoxes2[n][j] + (Game.gameMode == 5 ? Game.speedBonus[Game.levelData[Game.selectedLevel][3]] : 0)) : Game.hitBoxes2[n][j];
				actor.stateSpeeds[j] = speed << 11;
			}
			
			actor.speedThresholds = new int[8];
			actor.speedThresholds[0] = 0;
			for (int k = 0; k < 7; ++k) {
				// The thresholds are multiples of 50 in 12-bit fixed point, times 10/36. For the
				// first, (50<<12)*10/36 = 56888. The largest, 350, reaches 14336000 before the
				// division, which still fits in an int.
				actor.speedThresholds[k + 1] = ((k + 1) * 50 << 12) * 10 / 36;
			}
			
			actor.bounds = new short[12];
			actor.bounds[0] = (short)(Game.hitPoints[n] * 10);
			actor.bounds[1] = (short)(Game.attack[n] * 10);
			actor.bounds[2] = (short)(Game.defense[n] * 100);
			actor.knockback = actor.bounds[2];
			actor.bounds[4] = (short)Game.paletteTableD[n];
			actor.bounds[5] = (short)Game.paletteTableE[n];
			actor.bounds[6] = (short)Game.damageBonus[n];
			actor.bounds[7] = (short)Game.armorBonus[n];
			actor.bounds[8] = (short)Game.dodgeBonus[n];
			actor.bounds[9] = (short)Game.critBonus[n];
			final int n5 = 0;
			actor.bounds[10] = (short)0;
			actor.bounds[11] = (short)n5;
			Game.screenWidth = Game.audioOffsets[Game.audioBuffer[3]];
			Game.audioChannel = Game.screenWidth / 4;
		}
		catch (Exception ex) {
		}
	}
}
