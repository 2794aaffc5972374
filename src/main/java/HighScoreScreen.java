/*
 * Runs the name-entry screen shown after a high score, and keeps the ten-entry score table in the
 * "highscore" record store. loadHighScores and saveHighScores move the static highScores and
 * highScoreNames arrays to and from the store, and insertScore places a new score in them. start
 * builds per-letter pixel data and particle arrays, and must run before update and render, which
 * are then called once per frame. update drives the state machine (1 fade in, 0 entry, 2 fade out,
 * 3 done) and moves the particles. render draws the picked letter as a cloud of 5-pixel squares
 * that fly into its glyph shape.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class HighScoreScreen {
	private static Sprite sprites;
	public static String[] highScoreNames;
	/**
	 * Kept in descending order; a slot holding 0 is treated as empty when the table is loaded.
	 */
	public static int[] highScores;
	public static int highScoreCount;
	
	private static final char[] LETTERS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#', '\u00A4' };
	private static int selectedIndex;
	/**
	 * Pixel shift of the letter strip from its resting place; each move adds or subtracts 20, and
	 * update eases it back to zero.
	 */
	private static int scrollOffset;
	public static String enteredName;
	private static int frameCounter;
	/**
	 * Input is read only while this is 1 or less.
	 */
	private static int inputCooldown;
	/**
	 * For each letter, the lit pixels of its 20x20 rendering, each packed as x << 8 | y.
	 */
	private static short[][] letterPixels;
	/**
	 * For each letter, its largest lit x and y, packed as x << 8 | y.
	 */
	private static short[] letterSizes;
	/**
	 * Particle positions, velocities and targets are pixels scaled by 1024, so they have 10
	 * fractional bits.
	 */
	private static int[] posX;
	private static int[] posY;
	private static int[] velX;
	private static int[] velY;
	private static int[] targetX;
	private static int[] targetY;
	/**
	 * Pixel index of the current letter given to each particle before the shuffle.
	 */
	private static byte[] shuffleOrder;
	/**
	 * The most lit pixels of any letter, so there are enough particles to cover every glyph.
	 */
	private static int pieceCount;
	private static int animTime;
	/**
	 * Vertical lift and lift velocity of each letter in the strip, scaled by 1024.
	 */
	private static int[] letterOffsets;
	private static int[] letterVelocities;
	public static int state;
	/**
	 * Goes up by 2 per frame in states 1 and 2, and the transition ends at 48, after 24 frames.
	 */
	private static int transitionProgress;

	public static void initHighScoreArrays() {
		highScores = new int[10];
		highScoreNames = new String[10];
	}

	/**
	 * Record 1 holds ten big-endian ints, and records 2 to 11 hold one name each as raw bytes, the
	 * layout that saveHighScores writes. Opening without create fails when no table was ever
	 * saved, and then every slot gets score 0 and the default name labels[0].
	 */
	public static void loadHighScores() {
		initHighScoreArrays();
		MainCanvas.toggleOverlay();
		
		highScoreCount = 0;
		try {
			GameEngine.recordStore = RecordStore.openRecordStore("highscore", false);
			MainCanvas.toggleOverlay();
		}
		catch (Exception e) {
			for (int i = 0; i < 10; i++) {
				highScores[i] = 0;
				highScoreNames[i] = GameEngine.labels[0];
			}
			
			GameEngine.overlayOn = false;
			return;
		}

		try {
			highScoreCount = 0;
			byte[] record = GameEngine.recordStore.getRecord(1);
			MainCanvas.toggleOverlay();
			ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
			DataInputStream dataIn = new DataInputStream(byteIn);

			for (int i = 0; i < 10; i++) {
				highScores[i] = dataIn.readInt();
				// Only nonzero scores are counted toward highScoreCount.
				if (highScores[i] != 0) {
					highScoreCount++;
				}
				MainCanvas.toggleOverlay();
			}

			dataIn.close();
			byteIn.close();

			for (int i = 0; i < 10; i++) {
				byte[] record1 = GameEngine.recordStore.getRecord(i + 2);
				highScoreNames[i] = new String(record1, 0, record1.length);
				MainCanvas.toggleOverlay();
			}
			
			GameEngine.recordStore.closeRecordStore();
		}
		catch (Exception e) {
			for (int i = 0; i < 10; i++) {
				if (highScoreNames[i] == null) {
					highScoreNames[i] = GameEngine.labels[0];
				}
			}
			GameScreen.closeStore(GameEngine.recordStore);
		}
		
		GameEngine.overlayOn = false;
	}

	/**
	 * The store is deleted and then recreated, so the new records get IDs 1 to 11 in write order,
	 * which matches what loadHighScores reads. The delete is tried only when the device lists at
	 * least one store, and a failed delete is ignored.
	 */
	public static void saveHighScores() {
		MainCanvas.toggleOverlay();
		if (RecordStore.listRecordStores() != null) {
			try {
				RecordStore.deleteRecordStore("highscore");
				MainCanvas.toggleOverlay();
			}
			catch (Exception e) {
			}
		}

		try {
			GameEngine.recordStore = RecordStore.openRecordStore("highscore", true);
			MainCanvas.toggleOverlay();
			// Ten 4-byte ints make up the 40-byte first record.
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream(40);
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			for (int i = 0; i < 10; i++) {
				dataOut.writeInt(highScores[i]);
			}
			MainCanvas.toggleOverlay();
			byte[] header = byteOut.toByteArray();
			GameEngine.recordStore.addRecord(header, 0, header.length);
			MainCanvas.toggleOverlay();
			dataOut.close();
			byteOut.close();
			
			for (int i = 0; i < 10; i++) {
				byte[] bytes = highScoreNames[i].getBytes();
				GameEngine.recordStore.addRecord(bytes, 0, bytes.length);
				MainCanvas.toggleOverlay();
			}
			
			GameEngine.recordStore.closeRecordStore();
		}
		catch (Exception ignored) {
			GameScreen.closeStore(GameEngine.recordStore);
		}
		
		GameEngine.overlayOn = false;
		
		MainCanvas.getInstance().repaintNow();
	}

	/**
	 * Scores of zero or less are ignored. Example: with scores 500, 300, 100 and a count of 3,
	 * inserting 300 stops the walk at slot 1. The old 300 and 100 shift down, giving 500, 300
	 * (new), 300, 100, and the count becomes 4.
	 */
	public static void insertScore(int score, String name) {
		if (score <= 0) {
			return;
		}
		int position = highScoreCount;
		if (highScoreCount > 0) {
			// Walks up past every stored score that is not above the new one, so on a tie the new
			// score lands ahead of the older equal one.
			for (; position > 0 && score >= highScores[position - 1]; position--) {
			}
			// Moves the entries below the slot down by one; the entry in slot 9 falls off the
			// table.
			for (int i1 = 9; i1 > position; i1--) {
				highScores[i1] = highScores[i1 - 1];
				highScoreNames[i1] = highScoreNames[i1 - 1];
			}
		}
		else {
			position = 0;
		}
		// Reached only when the table is full and the new score is below all ten.
		if (position >= 10) {
			return;
		}
		highScores[position] = score;
		highScoreNames[position] = name;
		if (++highScoreCount > 10) {
			highScoreCount = 10;
		}
	}

	/**
	 * Sprite sheets are loaded only once and kept across calls. Each letter is drawn white on
	 * black into the top-left 20x20 of backBuffer, and its lit pixels are read back, which makes
	 * the glyph shapes the particles gather into.
	 */
	public static void start() {
		GameEngine.screenMode = 0;
		MainCanvas.toggleOverlay();
		GameEngine.setMode(-1);
		try {
			if (GameEngine.menuBackground == null) {
				GameEngine.menuBackground = StreamUtil.loadSpriteSheet("/menu_background.s2");
			}
			if (sprites == null) {
				sprites = StreamUtil.loadSpriteSheet("/highscore.s2");
			}
		}
		catch (IOException ignored) {
		}
		

		enteredName = "";
		frameCounter = 0;
		selectedIndex = 0;
		scrollOffset = 0;
		inputCooldown = 0;
		letterOffsets = new int[LETTERS.length];
		letterVelocities = new int[LETTERS.length];
		for (int i = 0; i < LETTERS.length; i++) {
			letterOffsets[i] = 0;
			letterVelocities[i] = 0;
		}
		letterPixels = new short[LETTERS.length][];
		letterSizes = new short[LETTERS.length];
		pieceCount = 1;
		// One 20x20 frame of ARGB pixels, stored row by row.
		int[] pixels = new int[400];
		if (GameEngine.backBuffer == null) {
			GameEngine.backBuffer = Image.createImage(20, 20);
		}
		Graphics graphics = GameEngine.backBuffer.getGraphics();
		for (int i = 0; i < LETTERS.length; i++) {
			int maxX = 1;
			int maxY = 1;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 20, 20);
			graphics.setColor(0xFFFFFF);
			if (LETTERS[i] == '#' || LETTERS[i] == '\u00A4') {
				int frame = (LETTERS[i] == '#') ? 1 : 2;
				sprites.draw(graphics, 0, 0, frame, false);
			}
			else {
				graphics.drawString("" + LETTERS[i], 0, 0, 0);
			}
			GameEngine.backBuffer.getRGB(pixels, 0, 20, 0, 0, 20, 20);
			int count = 0;
			int index = 0;
			for (int n = 0; n < 400; n++) {
				// The alpha byte is masked off, so any pixel that is not black counts as lit.
				if ((pixels[index++] & 0xFFFFFF) != 0) {
					count++;
				}
			}
			if(count > pieceCount) {
				pieceCount = count;
			}
			// The second pass fills the array in row order, so its size matches the count from the
			// first pass.
			letterPixels[i] = new short[count];
			int fill = 0;
			int pixel = 0;
			for (int y = 0; y < 20; y++) {
				for (int x = 0; x < 20; x++) {
					if ((pixels[pixel++] & 0xFFFFFF) != 0) {
						letterPixels[i][fill++] = (short)(x << 8 | y);
						if (x > maxX) {
							maxX = x;
						}
						if (y > maxY) {
							maxY = y;
						}
					}
				}
			}
			letterSizes[i] = (short) (maxX << 8 | maxY);
		}
		posX = new int[pieceCount];
		posY = new int[pieceCount];
		targetY = new int[pieceCount];
		targetX = new int[pieceCount];
		velX = new int[pieceCount];
		velY = new int[pieceCount];
		shuffleOrder = new byte[pieceCount];
		for (int i = 0; i < pieceCount; i++) {
			// Every particle starts at the screen centre in fixed point, with a velocity of
			// randomInt(24) - 12 on each axis.
			posX[i] = MainCanvas.screenWidth / 2 << 10;
			posY[i] = MainCanvas.screenHeight / 2 << 10;
			velX[i] = GameEngine.randomInt(24) - 12;
			velY[i] = GameEngine.randomInt(24) - 12;
		}
		animTime = 0;
		shuffleTargets();

		GameEngine.screenMode = 10;
		GameEngine.overlayOn = false;
		setState(1);
	}

	/**
	 * Relaunches the bounce of the selected letter, then gives each particle a target pixel of
	 * that letter, scaled 5 times and centred on screen. When there are more particles than the
	 * glyph has pixels, the first ones map to pixels 0, 1, 2 and so on, and the rest map to random
	 * pixels, so every pixel is covered and some are shared.
	 */
	private static void shuffleTargets() {
		letterOffsets[selectedIndex] = 0;
		letterVelocities[selectedIndex] = 6144;
		int width = letterSizes[selectedIndex] >> 8 & 0xFF;
		int height = letterSizes[selectedIndex] & 0xFF;
		// Example: for a letter 10 pixels wide on a 176-pixel screen, startX is (176 - 50) / 2 =
		// 63, so glyph x = 3 gets a target of (3 * 5 + 63) << 10, which is pixel 78.
		int startX = (MainCanvas.screenWidth - width * 5) / 2;
		int startY = (MainCanvas.screenHeight - height * 5) / 2;
		for (int n = 0; n < pieceCount; n++) {
			shuffleOrder[n] = (byte) (n < letterPixels[selectedIndex].length ? n : GameEngine.randomInt(letterPixels[selectedIndex].length));
		}
		for (int n = pieceCount - 1; n >= 0; n--) {
			// A Fisher-Yates pass from the end: the pick is taken out and the last unused entry is
			// moved into its place. Slot n is never read again, so nothing is written back to it.
			int pick = GameEngine.randomInt(n + 1);
			byte tmp = shuffleOrder[pick];
			shuffleOrder[pick] = shuffleOrder[n];
			targetX[n] = (letterPixels[selectedIndex][tmp] >> 8 & 0xFF);
			targetY[n] = (letterPixels[selectedIndex][tmp] & 0xFF);
			targetX[n] = targetX[n] * 5 + startX << 10;
			targetY[n] = targetY[n] * 5 + startY << 10;
		}
	}

	/**
	 * States 1 and 2 restart the transition and draw the current scene into backBuffer first, so
	 * the first transition frame has an image to show.
	 */
	private static void setState(int newState) {
		state = newState;
		switch (newState) {
		case 1:
		case 2:
			transitionProgress = 0;
			if (GameEngine.backBuffer != null) {
				render(GameEngine.backBuffer.getGraphics());
			}
			break;
		case 3:
			GameEngine.screenMode = 0;
			return;
		default:
			break;
		}
	}

	public static void update() {
		switch (state) {
		case 1:
			// With no break, the fade-in keeps running entry, animation and input while progress
			// climbs to 48.
			if ((transitionProgress += 2 ) >= 48) {
				setState(0);
			}
		case 0:
			for (int i = 0; i < LETTERS.length; i++) {
				if (selectedIndex == i || letterOffsets[i] != 0 || letterVelocities[i] != 0) {
					// Each bouncing letter loses 1024 of upward speed per frame. When it lands,
					// the selected letter relaunches at 6144 and the others rebound at a speed
					// from GameEngine.mul with 819, stopping once that falls below 200.
					letterVelocities[i] -= 1024;
					letterOffsets[i] += letterVelocities[i];
					if (letterOffsets[i] < 0) {
						letterOffsets[i] = 0;
						letterVelocities[i] = (selectedIndex == i) ? 6144 : GameEngine.mul(GameEngine.abs(letterVelocities[i]), 819);
						if (letterVelocities[i] < 200) {
							letterVelocities[i] = (i == selectedIndex) ? 6144 : 0;
						}
					}
				}
			}
			animTime += 16;
			int dx;
			int dy;
			for (int i = 0; i < pieceCount; i++) {
				dx = targetX[i] - posX[i] >> 10;
				dy = targetY[i] - posY[i] >> 10;
				int dist = GameEngine.sqrt(dx * dx + dy * dy);
				if(dist > 0) {
					int speed = dist > 32 ? 32 : dist;
					if (speed < 2) {
						speed = 2;
					}
					// The wanted step points at the target, at up to 12 pixels per frame, and
					// shrinks when the target is closer than 32 pixels. Example: dx 64, dy 0 and
					// dist 64 give (65536 / 64) * 12 * 32 / 32 = 12288, which is 12 pixels per
					// frame. At dist 8 this drops to 3072.
					int stepX = (dx << 10) / dist * 12 * speed / 32;
					int stepY = (dy << 10) / dist * 12 * speed / 32;
					// Each axis moves only 1024 (one pixel per frame) toward the wanted step, so
					// the particles ease in and may overshoot a little.
					if (velX[i] < stepX) {
						velX[i] += 1024;
					} else {
						velX[i] -= 1024;
					}
	
					if (velY[i] < stepY) {
						velY[i] += 1024;
					} else {
						velY[i] -= 1024;
					}
					// A particle snaps onto its target and stops only when it is within 2 pixels
					// and slower than 3 pixels per frame on both axes.
					if (dist < 2 && GameEngine.abs(velX[i]) < 3072 && GameEngine.abs(velY[i]) < 3072) {
						posX[i] = targetX[i];
						posY[i] = targetY[i];
						velX[i] = 0;
						velY[i] = 0;
					}
				}
			}
			for (int i = 0; i < pieceCount; i++) {
				posX[i] += velX[i];
				posY[i] += velY[i];
			}
			frameCounter++;
			if (inputCooldown <= 1) {
				// The ±20 limit on scrollOffset lets only one step wait for the strip to slide at
				// a time.
				if ((MainCanvas.keyMask & 4) != 0 && selectedIndex > 0 && scrollOffset > -20) {
					selectedIndex--;
					scrollOffset -= 20;
					shuffleTargets();
				}
				if ((MainCanvas.keyMask & 32) != 0 && selectedIndex < LETTERS.length - 1 && scrollOffset < 20) {
					selectedIndex++;
					scrollOffset += 20;
					shuffleTargets();
				}
				if((MainCanvas.keyMask & 1024) != 0) {
					if (enteredName.length() > 0) {
						enteredName = enteredName.substring(0, enteredName.length() - 1);
					}
				}
				if ((MainCanvas.keyMask & 256) != 0 || (MainCanvas.keyMask & 512) != 0) {
					if (LETTERS[selectedIndex] == '#') {
						if (enteredName.length() > 0) {
							enteredName = enteredName.substring(0, enteredName.length() - 1);
						}
					}
					else if (LETTERS[selectedIndex] == '\u00A4') {
						if (enteredName.length() > 0) {
							setState(2);
						}
					}
					else if (enteredName.length() < 4) {
						enteredName = enteredName + LETTERS[selectedIndex];
					}
				}
			}
			// Trace of a held key: on the first frame the input acts and the cooldown goes to 4
			// and then drops to 3. The next two frames are skipped. From then on the count sits at
			// 1 and the input acts every frame until the key is released.
			if (MainCanvas.keyMask != 0 && inputCooldown == 0) {
				inputCooldown = 4;
			}
			if (MainCanvas.keyMask != 0 && inputCooldown == 1) {
				inputCooldown = 2;
			}
			if (inputCooldown > 0) {
				inputCooldown--;
			}
			if(scrollOffset < 0) {
				// The offset shrinks by a third of itself, at least 1 and at most 12 per frame.
				// Example: 20 goes to 14, 10, 7, 5, 4, 3, 2, 1 and then 0.
				scrollOffset += GameEngine.max(GameEngine.min(-scrollOffset / 3, 12), 1);
				return;
			}
			if(scrollOffset > 0) {
				scrollOffset -= GameEngine.max(GameEngine.min(scrollOffset / 3, 12), 1);
				return;
			}
			break;
		case 2:
			if ((transitionProgress += 2 ) >= 48) {
				setState(3);
				return;
			}
			break;
		case 3:
			break;
		}
	}

	/**
	 * In states 1 and 2 the scene is drawn into backBuffer, when it exists, and the fade or wipe
	 * then copies it to the given graphics; in state 3 nothing is drawn.
	 */
	public static void render(Graphics graphics) {
		if (state == 3) {
			return;
		}
		Graphics target = (state == 1 || state == 2)?(GameEngine.backBuffer != null ? GameEngine.backBuffer.getGraphics() : graphics):graphics;
		short tileW = GameEngine.menuBackground.bounds[2];
		short tileH = GameEngine.menuBackground.bounds[3];
		// Tiles are laid from the bottom-right corner, so any partial tiles fall on the top and
		// left edges.
		for (int y = MainCanvas.screenHeight - tileH; y > -tileH; y -= tileH) {
			for (int x = MainCanvas.screenWidth - tileW; x > -tileW; x -= tileW) {
				GameEngine.menuBackground.draw(target, x, y, 1, false);
			}
		}
		Graphics letterGraphics = target;
		int width = MainCanvas.screenWidth;
		// Letter i sits at the centre plus 20 * (i - selectedIndex) + scrollOffset. A move changes
		// selectedIndex and scrollOffset by the same 20 in opposite ways, so the strip first stays
		// put and then slides over.
		int x = MainCanvas.screenWidth / 2 - 20 * selectedIndex + scrollOffset;
		int baseY = MainCanvas.screenHeight - 8 - GameEngine.font.getHeight();
		letterGraphics.setColor(0xFFFFFF);
		int index = 0;
		for (; index < LETTERS.length && x <= width; x += 20, index++) {
			// Letters fully off the left edge are skipped, and the loop stops at the first letter
			// past the right edge.
			if(x < -20) {
				continue;
			}
			int charX = x - (GameEngine.font.charWidth(LETTERS[index]) / 2);
			int charY = baseY - (letterOffsets[index] >> 10);
			if (index == selectedIndex) {
				if (LETTERS[index] == '#' || LETTERS[index] == '\u00A4') {
					int frame = (LETTERS[index] == '#') ? 3 : 4;
					sprites.draw(letterGraphics, x - (sprites.bounds[2] / 2), charY + (GameEngine.font.getHeight() - sprites.bounds[3]) / 2, frame, false);
				}
				else {
					// The selected letter gets a black copy one pixel down and right as a shadow,
					// under the red one.
					letterGraphics.setColor(0);
					letterGraphics.drawString("" + LETTERS[index], charX + 1, charY + 1, 0);
					letterGraphics.setColor(0xDB311A);
					letterGraphics.drawString("" + LETTERS[index], charX, charY, 0);
				}
			}
			else {
				if (index == selectedIndex + 1) {
					letterGraphics.setColor(0xFFFFFF);
				}
				if (LETTERS[index] == '#' || LETTERS[index] == '\u00A4') {
					int frame = (LETTERS[index] == '#') ? 1 : 2;
					sprites.draw(letterGraphics, x - (sprites.bounds[2] / 2), charY + (GameEngine.font.getHeight() - sprites.bounds[3]) / 2, frame, false);
				} else {
					letterGraphics.drawString("" + LETTERS[index], charX, charY, 0);
				}
			}
		}
		renderParticles(target);
		Graphics textGraphics = target;
		String header = GameEngine.labels[3];
		textGraphics.setColor(0xDB311A);
		textGraphics.drawString(header, (MainCanvas.screenWidth - GameEngine.font.stringWidth(header)) / 2, 10, 0);
		int nameX = (MainCanvas.screenWidth - GameEngine.font.stringWidth(enteredName)) / 2;
		textGraphics.setColor(0xFFFFFF);
		textGraphics.drawString(enteredName, nameX, 40, 0);
		// The cursor blinks two frames on and two frames off.
		if (frameCounter % 4 < 2) {
			textGraphics.drawString("_", nameX + GameEngine.font.stringWidth(enteredName), 40, 0);
		}
		if (state == 1) {
			renderFade(graphics);
			return;
		}
		if (state == 2) {
			renderTransition(graphics);
		}
	}

	/**
	 * The screen is cleared to black, then backBuffer shows through in 12-pixel bands, each
	 * growing up from its lower edge. Lower bands start later by (y * 5 / 3) / 12. Example: at
	 * progress 12 the band at y = 0 is fully shown, while the band at y = 36 shows 12 - 5 = 7
	 * rows.
	 */
	private static void renderFade(Graphics graphics) {
		int width = MainCanvas.screenWidth;
		int height = MainCanvas.screenHeight;
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		int progress = GameEngine.abs(transitionProgress);
		for (int y = height - 12; y >= -12; y -= 12) {
			int i1;
			if ((i1 = progress - ((y * 5) / 3) / 12) >= 0) {
				if (i1 > 12) {
					i1 = 12;
				}
				graphics.setClip(0, (y + 12) - i1, width, i1);
				graphics.drawImage(GameEngine.backBuffer, 0, 0, 0);
			}
		}
		graphics.setClip(0, 0, width, height);
	}

	/**
	 * Works like renderFade in reverse: backBuffer is drawn in full, and black bands cover it on
	 * the same top-first schedule.
	 */
	private static void renderTransition(Graphics graphics) {
		int width = MainCanvas.screenWidth;
		int height = MainCanvas.screenHeight;
		graphics.drawImage(GameEngine.backBuffer, 0, 0, 0);
		graphics.setColor(0);
		int progress = GameEngine.abs(transitionProgress);
		for (int y = height - 12; y >= -12; y -= 12) {
			int i1;
			if ((i1 = progress - ((y * 5) / 3) / 12) >= 0) {
				if (i1 > 12) {
					i1 = 12;
				}
				graphics.fillRect(0, (y + 12) - i1, width, i1);
			}
		}
	}

	/**
	 * Each square is coloured by its distance from a point that moves around the centre, with the
	 * sine running 1.5 times as fast as the cosine. The colour goes from 0xDB311A (219, 49, 26) at
	 * distance 0 to (162, 147, 66) at a quarter of the screen diagonal or more. The 5x5 squares
	 * match the 5x glyph scale.
	 */
	private static void renderParticles(Graphics graphics) {
		int orbitX = MainCanvas.screenWidth / 3;
		int orbitY = MainCanvas.screenHeight / 3;
		int centerX = (GameEngine.sin(animTime * 3 / 2) * orbitX >> 10) + MainCanvas.screenWidth / 2;
		int centerY = (GameEngine.cos(animTime) * orbitY >> 10) + MainCanvas.screenHeight / 2;
		int quarterW = MainCanvas.screenWidth / 4;
		int quarterH = MainCanvas.screenHeight / 4;
		int maxDist = GameEngine.sqrt(quarterW * quarterW + quarterH * quarterH);
		for (int n = pieceCount - 1; n >= 0; n--) {
			int px = posX[n] >> 10;
			int py = posY[n] >> 10;
			int dx = centerX - px;
			int dy = centerY - py;
			int h1 = GameEngine.sqrt(dx * dx + dy * dy);
			if(h1 > maxDist) {
				h1 = maxDist;
			}
			graphics.setColor((219 + h1 * -57 / maxDist) << 16 | (49 + h1 * 98 / maxDist) << 8 | (26 + h1 * 40 / maxDist));
			graphics.fillRect(px, py, 5, 5);
		}
	}
}
