import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable {
	private static int bankCount;
	private static short[][] cueTable;
	private static int idleTicks;
	static int activeState;
	static final int[] palette;
	static final int[] fti;
	private static int[][] bestDepths;
	private static SpriteSheet cd0Sheet;
	private static SpriteSheet raceSheet;
	private static SpriteSheet hudSheet;
	private static SpriteSheet bitmapFont;
	private static Actor cd0Sprite;
	private static Actor menuSprite;
	private static Actor entityC;
	private static Actor dialogBox;
	static Actor currentFrame;
	static int frame;
	static Actor propSprite;
	static Actor[] actors2;
	static Actor bgFrame;
	static Actor fgFrame;
	static Actor cursorFrame;
	static Actor[] allies;
	static Actor[] efaSpritesB;
	private static Actor backdropSprite;
	private static Actor cancelButton;
	private static SpriteSheet flashSheet;
	private static Actor cameraEntity;
	private static SpriteSheet loaderSheet;
	static Actor background;
	private static int[] damageTable;
	private static int[][] hitBoxes;
	static int[][] cellState;
	static int roadFrameW;
	static int cycleCounter;
	private static Image[] imageCache;
	private static Actor selectFrame;
	private static Actor confirmSprite;
	static Actor[] allFrames;
	static int cameraAngle;
	static int messageCount;
	static int screenWidth;
	static int fadeLevel;
	static int animFrame;
	static int flashLevel;
	static String statusText;
	static Graphics graphics;
	static byte[] dataBytes;
	static Actor playerSprite;
	private static int currentMidi;
	private static int currentLoops;
	static int screenState;
	private static int cursorColumn;
	private static byte introStep;
	private static boolean stateChanged;
	private static boolean needsReset;
	static int frameDelta;
	private static int[] counters2;
	private static boolean initDone;
	private static boolean[] menuChanged;
	private static int choice;
	static int eventFlags;
	static int airborne;
	private static int cameraHeight;
	static Actor[] actors;
	private static int phaseTimer;
	private static int phase;
	private static int[][] mixGrid;
	private static Image mixImage;
	private static byte[] collisionData;
	private static short[] mixShorts;
	private static short mixShortValue;
	private static byte[] mixBytesB;
	private static byte[] mixBytesC;
	private static short[] mixShortsB;
	private static byte[] graphicCounts;
	private static short[] graphicOffsets;
	private static short[] graphicBase;
	private static SpriteSheet conversionSheet;
	static byte[] options;
	static int selectedIndex;
	private static int labelCursor;
	private static byte difficultyCode;
	static boolean active;
	private static int buttonOffset;
	static int currentLevel;
	private static int[] altOrder;
	private static byte[][] dataBlocks;
	private static Player midiPlayer;
	private static DataInputStream dataStream;
	private static int[] chunkSizes;
	private static long bytesRead;
	private static int chunkCount;
	private static String currentResource;
	private static Random random;
	static short[] convTable;


	private static void updateGame2() {
		// Phase 1 waits for a key, so its timer is held at zero.
		if (phase != 1)
			phaseTimer += frameDelta;
		Actor.advanceAll(frameDelta);
		int i = 0; int j = 0;
		int k;
		switch (phase)
		{
		case 0:
			cameraHeight = 660;
			// This is 12-bit fixed point, where 4096 = 1.0. i falls from 4096 to 0 over 6144
			// ticks. At phaseTimer 3072, i = 2048, so the camera sits 1024 * 800 >> 12 = 200 above
			// 660.
			i = 4096 - (phaseTimer << 12) / 6144;
			k = i;
			// At phaseTimer 0 this adds the full 800, giving 1460.
			cameraHeight += (i * i >> 12) * 800 >> 12;

			cameraHeight = Math.max(660, cameraHeight);

			playerSprite.state = 0;
			if (phaseTimer > 6144) { phase++;
			} else if (phaseTimer > 6144) phase += 2;

			break;
		case 1:
			cameraHeight = 660;
			phaseTimer = 0;
			break;
		case 2:
			cameraHeight = 660;
			if (phaseTimer > 6144) { phaseTimer = 0; phase += 1;
			}
			break;
		case 3:
			cameraHeight = 660;
			if (phaseTimer > 2457) { phaseTimer = 0; phase += 1;
			}
			break;
		case 4:
			cameraHeight = 660;
			if (phaseTimer > 2457) { phaseTimer = 0; phase += 1;
			}
			break;
		case 5:
			cameraHeight = 660;
			if ((phaseTimer > 2457) && (cd0Sprite.finished)) { phaseTimer = 0; phase += 1;
			}
			break;
		case 6:
			playerSprite.state = 1;
			if (phaseTimer > 2457) { phaseTimer = 0; phase += 1;
			}
			break;
		case 7:
			playerSprite.speed = 0;
			Actor.clearFlags();
			setState(35);
			eventFlags |= 262144;
			break;
		}

		renderScene();

		updateKeys();

		if (phase == 1)
		{
			menuSprite.paintAt(graphics, 120, 160, 0);
			graphics.setClip(0, 0, 240, 320);
			if (active)
			{
				for (k=0;k<5;k++)
					drawGlyphLine(graphics, 220 + k, 26, 125 + k * 15, 99, 20);
			}
			else
			{
				if (activeState == 5) {
					drawGlyphLine(graphics, 265, 80, 135, 99, 20);
					drawGlyphLine(graphics, 268, 80, 182, 99, 20);
				} else {
					drawGlyphLine(graphics, 260, 85, 135, 99, 20);
					drawGlyphLine(graphics, 263, 85, 182, 99, 20);
				}
				fgFrame.paintAt(graphics, 111, 160, 53);
			}
			if ((isKeyJustPressed(13)) || (isKeyJustPressed(5))) phase += 1;
			drawArrows(-1, 3);
		}

		if (phase > 1)
		{
			resetClip();
			cd0Sprite.updateAnimation();
			cd0Sprite.paint(graphics);
			if (35 == screenState)
				cd0Sheet.update();
		}

		int m = playerSprite.speed;
		int fcode = playerSprite.speedThresholds[1];

		if ((dataBytes[5] <= 0) && (dataBytes[1] <= 0)) {
			// The blend factor frameDelta*3/4096 is capped at 1 so one step never overshoots. With
			// frameDelta 100, speed closes about 7% of the gap per call. Here it decays toward
			// zero.
			playerSprite.speed += -playerSprite.speed * Math.min(Math.max(frameDelta * 3, 0), 4096) >> 12;
		} else {
			if ((dataBytes[5] == 1) || (dataBytes[1] == 1))
				Actor.triggerEffect(14, 4096, false, 10);
			playerSprite.tickSpawn(frameDelta);
			// This uses the same blend, but aims at 150% of the second speed threshold.
			playerSprite.speed += Math.min(Math.max(frameDelta * 3, 0), 4096) * (fcode * 150 / 100 - playerSprite.speed) >> 12;
		}

		// Crossing the threshold upward sets 131072 and crossing it downward sets 262144, the same
		// bit phase 7 sets.
		if ((m < fcode) && (playerSprite.speed >= fcode)) {
			eventFlags |= 131072; } else {
			if ((m >= fcode) && (playerSprite.speed < fcode))
				eventFlags |= 262144;
		}
	}

	private static void drawMenu() {
		int i = 0;

		if (stateChanged) {
			idleTicks = 0;
			if (needsReset) {
				counters2[0] = 0; }
			menuChanged[0] = true;
			stateChanged = false;
			setClipRect(0, 0, 240, 320);
		}
		drawBackdrop();
		// Entries run in pages of 8 per idleTicks. At idleTicks 0, ids 24 to 33 are drawn.
		for (i = 0; i < 10; i++)
			if (25 + (idleTicks << 3) + i <= 34)
				drawGlyphLine(graphics, 24 + (idleTicks << 3) + i, 120, 47 + i * 15 + 30, 99, 3);
		drawArrows(4, -1);
	}

	private static void drawOptionsMenu() {
		int i = 0;

		if (stateChanged) {
			idleTicks = 0;
			if (needsReset) {
				counters2[0] = 0; }
			// When cursorColumn is 28, stateChanged stays set, so this setup repeats every frame.
			// In that case a solid fill replaces the backdrop.
			if (cursorColumn != 28) {
				stateChanged = false; }
			menuChanged[0] = true;
			setClipRect(0, 0, 240, 320);
		}

		if (cursorColumn == 28) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(3377237);
			graphics.fillRect(0, 0, 240, 320);
			addClipRect(0, 0, 240, 320);
		} else {
			drawBackdrop();
		}
		drawGlyphLine(graphics, 13, 120, 54, 99, 3);
		// At idleTicks 0, ids 14 to 22 are drawn below title 13.
		for (i = 0; i < 9; i++)
			if (14 + (idleTicks << 3) + i <= 22)
				drawGlyphLine(graphics, 14 + (idleTicks << 3) + i, 120, 49 + i * 15 + 30, 99, 3);
		drawArrows(4, -1);
	}

	private static void drawTeamScreen() {
		if (stateChanged)
		{
			for (int i = 0; i < 10; i++)
			{
				counters2[i] = 0;
				menuChanged[i] = false;
			}
			initDone = true;
			introStep = 0;
		}

		drawBackdrop();

		for (int i = 0; i < 6; i++)
		{
			backdropSprite.paintAt(graphics, 120, 160 + i * 30, 15);
			backdropSprite.paintAt(graphics, 120, 160 + i * 30, 2 + i);
			if (i == options[10])
				placeSprite(cancelButton, 120, 160 + i * 30, false);
		}
		graphics.setClip(0, 0, 240, 320);
		drawArrows(-1, 3);
	}

	private static void drawBackdrop()
	{
		graphics.setClip(0, 0, 240, 320);
		backdropSprite.paintAt(graphics, 120, 160, 16);
		setClipRect(0, 0, 240, 320);
	}

	private static void drawLoadingProgress(int steps) {
		int i = 0;
		drawBackdrop();
		if (airborne == 0) {
			buttonOffset = 130;
		}
		if (airborne == 1) {
			// This adds an even offset from 0 to 8.
			buttonOffset += (randomRange(0, 5) << 1);
		}
		if (airborne > 1) {
			for (i = 0; i < 2; i++)
				drawGlyphLine(graphics, buttonOffset + i, 26, 64 + i * 15, 99, 20);
		}
		// The bar spans 152 pixels over 28 steps, so airborne 14 gives 76.
		int barWidth = airborne * 152 / 28;

		entityC.paintAt(graphics, 120, 160, 0);
		// the bar's fill is clipped to the current progress
		entityC.setClipRect(43, 143, barWidth, 22);
		entityC.paintAt(graphics, 120, 160, 1);
		entityC.clearClipRect();
		entityC.paintAt(graphics, 120, 160, 2);
	}

	private static void drawVehicleSelect() {
		int[][] slotPositions = { { 39, 211 }, { 85, 211 }, { 39, 257 }, { 85, 257 }, { 131, 257 }, { 177, 257 } };
		int[] textIds = { 270, 280, 290, 300, 310, 320 };

		paintHeader();
		selectFrame.paintAt(graphics, 120, 160, 47);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(imageCache[options[7]], 143, 63, 20);
		for (int i = 0; i < 5; i++) {
			graphics.setColor(0);
			// Each vehicle has text ids spaced 10 apart. activeState 5 uses the second group of
			// five.
			drawGlyphLine(graphics, textIds[options[7]] + i + (activeState == 5 ? 5 : 0), 15, 72 + i * 15 - 30, 99, 20);
		}

		selectFrame.paintAt(graphics, 120, 160, 56 + options[7]);
		for (int i = 0; i < 6; i++)
		{
			selectFrame.paintAt(graphics, 120, 160, i + 50);
			// Frames 62 onward mark every slot up to the best depth for this state and
			// options[23].
			if (i <= bestDepths[activeState][options[23]])
				selectFrame.paintAt(graphics, 120, 160, i + 62);
		}

		selectFrame.paintAt(graphics, 120, 160, 56 + options[7]);
		if ((labelCursor != 0) && (labelCursor <= 5) && ((byte) activeState == difficultyCode) &&
			(confirmSprite.finished)) {
			labelCursor = 0;
		}
		drawArrows(4, 3);
	}

	private static void drawSpriteAt(int x, int y)
	{
		graphics.setClip(0, 0, 240, 320);
		dialogBox.paintAt(graphics, x, y, 7);
	}

	private static void loadResourceStep()
	{
		switch (introStep)
		{
		case 1:
			saveOrLoadRecord(false);
			break;
		case 2:
			try {
				// This stream stays open until step 4 closes it.
				dataStream = new DataInputStream("".getClass().getResourceAsStream("/1_conv"));
				if (convTable != null)
					convTable = null;
				convTable = new short[2048];
				for (int i = 0; i < 2048; i++)
					convTable[i] = dataStream.readShort();
			} catch (IOException iOException2) {
				iOException2.printStackTrace();
			}
			break;
		case 4:
			try {
				dataStream.close();
				dataStream = null;
			} catch (IOException iOException3) {
				iOException3.printStackTrace();
			}
			break;
		case 5:
			try {
				DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/cti"));
				// The layout is a bank count, then one unsigned length byte per bank, then every
				// bank's shorts in order.
				cueTable = new short[bankCount = stream.readShort()][];
				for (int i = 0; i < bankCount; i++) {
					cueTable[i] = new short[stream.readByte() & 0xFF];
				}
				for (int i = 0; i < bankCount; i++) {
					for (int j = 0; j < cueTable[i].length; j++) {
						cueTable[i][j] = stream.readShort();
					}
				}
				stream.close();
			} catch (IOException iOException4) {
			}
			break;
		case 6:
			bitmapFont = new SpriteSheet();
			bitmapFont.load("/ct");
			bitmapFont.setOrigin(0, 60);
			bitmapFont.setTint(-2031648, 0, 1);
			break;
		case 7:
			try {
				raceSheet = new SpriteSheet();
				raceSheet.load("/dl");
				raceSheet.setOrigin(0, 0);
				entityC = new Actor(0, -1, raceSheet, true);
				entityC.setClipRect(8, 0, 224, 320);
				entityC.playAnim(0);
			} catch (Exception localException2) {
				statusText = localException2.getMessage();
			}
			break;
		case 8:
			hudSheet = new SpriteSheet();
			hudSheet.load("/ht");
			hudSheet.setOrigin(0, 0);
			dialogBox = new Actor(17, -1, hudSheet, true);
			break;
		case 9:
			loadResourceIndex("/ssp");
			byte[] data;
			mixImage = Image.createImage(data = readChunk(0), 0, data.length);
			closeResource();
			break;
		case 10:
			flashSheet = new SpriteSheet();
			flashSheet.load("/OP");
			try {
				flashSheet.setOrigin(0, 0);
			} catch (Exception localException3) {
				statusText = localException3.getMessage();
			}
			backdropSprite = new Actor(22, 0, flashSheet, true);
			cancelButton = new Actor(22, 1, flashSheet, true);
		}

		// One loading step runs per call, and steps with no case only advance the counter. Past 13
		// it waits for cameraEntity to finish, then switches state and drops the loader sheet.
		if (introStep <= 13) {
			introStep += 1;
		}
		else if (cameraEntity.finished)
		{
			setState(10);
			loaderSheet.clear();
			loaderSheet.sheetImage = null;
			cameraEntity = null;
		}
		System.gc();
	}

	private static void loadStage2()
	{
		try {
			if (stateChanged) {
				airborne = 0;
				stateChanged = false;
			}
			fillBand(0, 0, 0, 240, 320);
			drawLoadingProgress(28);

			// One step runs per call. airborne counts the calls and also drives the progress bar
			// in drawLoadingProgress.
			switch (airborne)
			{
			case 0:
				clearCaches();
				releaseResources();
				System.gc();
				break;
			case 1:
				// Levels above 8 are treated as 8. Levels above 5 use 3 actors, the others use 5.
				if (currentLevel > 8) currentLevel = 8;
				if (currentLevel > 5) frame = 3; else
					frame = 5;
				break;
			case 2:
				conversionSheet = new SpriteSheet();
				conversionSheet.load("/cfp");
				conversionSheet.setOrigin(0, 100);
				conversionSheet.setTint(-1, 66069, 2);
				for (int i = 0; i < 64; i++) mixShorts[i] = -1;
				try {
					DataInputStream dataInputStream = null;

					dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/cf"));
					// The first byte is skipped, and the rest of the resource becomes
					// collisionData.
					dataInputStream.readByte(); int c_contentLen = dataInputStream.available();
					collisionData = new byte[c_contentLen];
					dataInputStream.readFully(collisionData);
					dataInputStream.close();

					dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/cfi"));
					// graphicBase[i] is where group i starts in graphicOffsets. Counts 2 and 3
					// give bases 0 and 2 and a total of 5.
					graphicCounts = new byte[mixShortValue = dataInputStream.readShort()];
					graphicBase = new short[mixShortValue];
					dataInputStream.readFully(graphicCounts);
					short total = 0;
					for (int i = 0; i < mixShortValue; i++) {
						graphicBase[i] = total;
						total = (short)(total + graphicCounts[i]);
					}
					graphicOffsets = new short[total];
					for (int i = 0; i < total; i++) {
						graphicOffsets[i] = dataInputStream.readShort();
					}
					dataInputStream.close();
				}
				catch (IOException localException)
				{
				}
				break;
			case 3:
				{
					DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
					short mixCount = dataInputStream.readShort();

					mixBytesB = new byte[mixCount];
					mixBytesC = new byte[mixCount];
					mixShortsB = new short[mixCount];
					for (int i = 0; i < mixCount; i++) {
						mixShortsB[i] = dataInputStream.readShort();
						mixBytesC[i] = dataInputStream.readByte();
						mixBytesB[i] = dataInputStream.readByte();
					}
					dataInputStream.close();
				}
				break;
			case 6:
				setState(4);
			}
			airborne += 1;
			statusText = ("" + airborne);
		}
		catch (IOException localIOException1)
		{
		}
	}

	private static void initActors() {
		playerSprite.health = damageTable[selectedIndex];
		playerSprite.maxHealth = playerSprite.health;
		if (currentLevel > 5) frame = 3; else
			frame = 5;
		for (int i = 0; i < frame; i++) {
			actors[i].health = hitBoxes[currentLevel][i];

			// Odd slots take health from damageTable via cellState, halved when options[23] is 1.
			// When active is set, every slot is overridden to 100.
			if (i % 2 == 1) {
				if (options[23] == 1)
					actors[i].health = (damageTable[cellState[currentLevel][i]] >> 1);
				else if (options[23] == 0) {
					actors[i].health = damageTable[cellState[currentLevel][i]];
				}
			}
			if (active) {
				actors[i].health = 100;
			}
			// This is set after all overrides so it matches the final health.
			actors[i].maxHealth = actors[i].health;
			System.out.println("s_actorTeammate[i].life_begin  " + actors[i].maxHealth);
		}

		System.out.println("s_actorPlayerCar.m_life " + playerSprite.health);
	}

	static void placeSprite(Actor sprite, int x, int y, boolean forceFront)
	{
		sprite.setPosition(x, y);
		sprite.updateAnimation();
		sprite.paintSprite(graphics, forceFront);
	}

	/**
	 * Column 0 is in [0, 2048) and column 1 is in [0, 50).
	 */
	private static void initRandomTable() {
		for (int i = 0; i < 5; i++)
		{
			mixGrid[i][0] = randomRange(0, 2048);
			mixGrid[i][1] = randomRange(0, 50);
		}
	}

	/**
	 * The bytes go to dataBlocks[index], the same slot playMusic reads.
	 */
	private static void loadSoundEffect(int index) {
		DataInputStream sndStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/sfx").append(index).toString()));
		try {
			dataBlocks[index] = new byte[sndStream.available()];
			sndStream.read(dataBlocks[index]);
			sndStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure is ignored, including there being no player.
	 */
	static void stopMusic()
	{
		try
		{
			midiPlayer.stop();
			midiPlayer.deallocate();
			midiPlayer.close();
			midiPlayer = null;
		}
		catch (Exception e)
		{
		}
	}

	private static void playMusic(int index, int loops)
	{
		// Negative loop counts become 100. When choice is 1, no music plays at all.
		if (loops < 0) loops = 100;
		if (choice == 1) return;
		try {
			if (midiPlayer != null) {
				// a running track of higher priority keeps playing
				if ((midiPlayer.getState() == 400) || (midiPlayer.getState() == 200)) {
					if (altOrder[index] < altOrder[0])
						return;
				}
				stopMusic();
			}
			ByteArrayInputStream bais = null;
			try {
				midiPlayer = Manager.createPlayer(bais = new ByteArrayInputStream(dataBlocks[index]), "audio/midi");
			}
			catch (Exception e)
			{
				return;
			}
			midiPlayer.prefetch();
			midiPlayer.setLoopCount(loops);
			midiPlayer.start();
			currentMidi = index;
			currentLoops = loops;
			bais.close();
			return;
		}
		catch (Exception e)
		{
		}
	}

	private static void loadResourceIndex(String name) {
		int i = 0;
		int offsetCur = 0;
		int c = 0;
		int abc = 0;
		bytesRead = 0L;
		try {
			chunkCount = (dataStream = new DataInputStream("".getClass().getResourceAsStream(name))).readUnsignedByte();
			bytesRead += 1L;

			c += 1;

			// Slot 0 holds the header length and slot i+1 the size of chunk i, so a prefix sum
			// gives each chunk's offset.
			chunkSizes = new int[chunkCount + 1];

			i = 0;
			// chunk sizes are stored as variable-length integers, 7 bits per byte
			while (i < chunkCount) {
				int n = 0; int byteValue = 0;
				offsetCur = 0;
				do {
					byteValue = dataStream.readUnsignedByte() & 0xFF;
					c++;
					bytesRead += 1L;
					// The low group comes first. Bytes 0x85 0x01 give 5 + (1 << 7) = 133.
					chunkSizes[(i + 1)] += (byteValue & 0x7F) << offsetCur++ * 7;
				}
				while ((byteValue & 0x80) != 0);
				i++;
			}
			chunkSizes[0] = c;
			currentResource = name;
		}
		catch (IOException ex) {
		}
	}

	/**
	 * Returns null for an index past the last chunk. bytesRead is advanced as if the whole chunk
	 * was read.
	 */
	private static byte[] readChunk(int index) {
		if (!seekChunk(index)) return null;
		int len;
		byte[] data = new byte[len = chunkSizes[(index + 1)]];
		try {
			dataStream.read(data);
			bytesRead += len;
		}
		catch (IOException ex) {
		}
		return data;
	}

	/**
	 * Chunk i starts at chunkSizes[0] + ... + chunkSizes[i]. With a 3-byte header and chunks of 10
	 * and 20 bytes, chunk 1 starts at offset 13. Indexes at or past chunkCount return false.
	 */
	private static boolean seekChunk(int index) {
		if (index >= chunkCount) return false;
		long t = 0L;
		for (int i = 0; i < index + 1; i++)
			t += chunkSizes[i];
		try {
			if (t - bytesRead >= 0L) {
				dataStream.skip(t - bytesRead);
				bytesRead += t - bytesRead;
			} else {
				closeResource();
				loadResourceIndex(currentResource);
				dataStream.skip(t);
				bytesRead = t;
			}
			return true;
		}
		catch (IOException ex)
		{
		}
		return false;
	}

	/**
	 * Clearing chunkCount makes later seekChunk calls return false until another index is loaded.
	 */
	private static void closeResource() {
		try {
			dataStream.close();
			dataStream = null;
			chunkCount = 0;
			chunkSizes = null;
			System.gc();
		}
		catch (IOException ex)
		{
		}
	}

	static void drawNumber(Actor spr, int x, int y, int frameWidth, int value, int firstFrame) {
		drawNumberAligned(spr, x, y, frameWidth, value, firstFrame, 0);
	}

	/**
	 * Negative values draw nothing, and each frame is digit + firstFrame. With align 0 the digits
	 * run rightward from x. Otherwise the last digit lands on x, so 305 at width 8 puts digits at
	 * x-16, x-8 and x.
	 */
	private static void drawNumberAligned(Actor spr, int x, int y, int frameWidth, int value, int firstFrame, int align) {
		String s = new StringBuffer().append("").append(value).toString();
		if (value < 0) return;
		for (int i = 0; i < s.length(); i++) {
			if (align == 0) {
				spr.paintAt(graphics, x + frameWidth * i, y, Character.digit(s.charAt(i), 10) + firstFrame);
			}
			else
				spr.paintAt(graphics, x - frameWidth * (s.length() - 1 - i), y, Character.digit(s.charAt(i), 10) + firstFrame);
		}
	}

	/**
	 * Shifting by 4 multiplies by 16. The second argument is ignored.
	 */
	static int toSubpixel(int value, int unused) { return value << 4; }

	/**
	 * Returns a value in [min, max), or max itself when the bounds are equal. randomRange(0, 5)
	 * gives 0 to 4.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int next = random.nextInt();
			int spare = 0;
			return min + Math.abs(next) % (max - min);
		}
		return max;
	}

	/**
	 * This is an in-place insertion sort. Equal elements keep their order, and arrays shorter than
	 * 2 are left untouched.
	 */
	public static void sortAscending(int[] a)
	{
		for (int i = 1; i < a.length; i++)
			for (int j = i; (j > 0) && (a[j] < a[(j - 1)]); j--) {
				int t = a[j];
				a[j] = a[(j - 1)];
				a[(j - 1)] = t;
			}
	}
}
