import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Townsmen3 extends MIDlet implements CommandListener,
		ItemCommandListener {

	public static int tickCount;

	private String[] labels;

	private Vector idFlags;

	private Vector commands;

	public static byte[] langData;

	private GameScreen canvas;

	public int limit;

	public static boolean[] flags;

	public static SoundManager audio;

	private List menuList;

	// Tables below are read in this order from the resource "a"
	static byte[][] bitmapTable;

	static byte[] byteTable;

	static byte[][][] byteTable3D;

	static byte[] availability;

	static byte[] prices;

	static short[][] shortTable;

	static byte[][][] animBytes;

	static byte[][] frameBytes;

	static byte[][] frameIndex;

	static short[][][] costs;

	static byte[][][] effectTable;

	static byte[][] cooldownTable;

	static byte[][][] mapBytes;

	static byte[][][] mapLayers;

	static byte[] regionTaxX;

	static byte[] regionTaxY;

	static byte[] maxWealthA;

	static byte[] maxWealthB;

	static short[] posX;

	static short[] posY;

	static byte[] buildingPerTarget;

	static byte[] minCount;

	static byte[] maxCount;

	static byte[] buildingType;

	static byte[] spawnCodes;

	static byte[] hpBonus;

	static short[] baseHp;

	static byte[] buildingPosX;

	static byte[] buildingPosY;

	static short[] startConfig;

	static short[] spawnRegions;

	InputStream dataStream = null;

	// lines typed out so far, one character at a time
	private String[] shownLines;

	private String[] fullLines;

	private int charIndex;

	private int textX;

	private int textY;

	private int lineHeight;

	private boolean textComplete = true;

	private int lineCount;

	private int textOffsetY = 0;

	private int currentLine = 0;

	private int visibleLines = 0;

	private boolean textDirty = true;

	// [0]=x, [1]=y, [2]=width, [3]=height, [4]=text width
	public short[] frameRect = new short[6];

	private boolean reelStopped = false;

	private int slotCount;

	// image indices of the reel slots
	private int[] slots;

	// [0] and [1]: counts of the two sides in the fight
	public byte[] sideCounts = new byte[2];

	private int bubbleX;

	private int bubbleY;

	private int slotIndex;

	private int nextSlot;

	private int scrollPos;

	private int scrollY;

	private int stopSlot;

	private int baseSpeed;

	private int speed;

	private int loopsLeft;

	private int winner;

	private int countdown;

	private int blinkFrame;

	char[] textBuffer;

	char[] charBufferB;

	public Image[] images = new Image[64];

	public boolean[] imageLoaded = new boolean[64];

	public boolean imagesReady = false;

	private boolean[] spriteMarked = new boolean[55];

	byte[] spriteFrame = new byte[55];

	short[] spriteX = new short[55];

	short[] spriteY = new short[55];

	public static Font font;

	public static Font currentFont;

	public byte speedLevel = 50;

	public String[] codes = new String[5];

	public String playerName;

	public GameState currentState;

	String firstLabel;

	String secondLabel;

	public GameState[][] grid;

	int[] typeInfo = { 0, -1, 0, 1, 2, -1, 3, -1, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9,
			0, 10, 0, 11, 0, 12, 2, 13, 0, 14, 0, 15, 0, 25 };

	public int cursorX;

	public int cursorY;

	Vector villagers = new Vector();

	public void paintFrame(Graphics g) {

		this.spriteFrame[30] = 0;

		this.spriteX[30] = this.frameRect[0];

		this.spriteY[30] = this.frameRect[1];

		drawSprite(g, 30);

		for (int i = 0; i < this.frameRect[2]; i++) {

			g.setClip((this.frameRect[0] + 7) + i, this.frameRect[1], 1, 7);

			g.drawImage(images[45], (this.frameRect[0] + i) + 1, this.frameRect[1],
					Graphics.TOP | Graphics.LEFT);

			g.setClip((this.frameRect[0] + 7) + i, (this.frameRect[1] + this.frameRect[3]) + 7, 1, 7);

			g.drawImage(images[45], (this.frameRect[0] + 7) + i,
					(this.frameRect[1] + this.frameRect[3]) - 7, Graphics.TOP | Graphics.LEFT);

		}

		for (int i = 0; i < this.frameRect[3]; i++) {

			g.setClip(this.frameRect[0], (this.frameRect[1] + 7) + i, 7, 1);

			g.drawImage(images[45], this.frameRect[0], (this.frameRect[1] + i) + 1,
					Graphics.TOP | Graphics.LEFT);

			g.setClip((this.frameRect[0] + 7) + this.frameRect[2], (this.frameRect[1] + 7) + i, 7, 1);

			g.drawImage(images[45], (this.frameRect[0] + 7) + this.frameRect[2],
					(this.frameRect[1] + i) - 7 + 1, Graphics.TOP | Graphics.LEFT);

		}

		this.spriteFrame[30] = 3;

		this.spriteX[30] = this.frameRect[0];

		this.spriteY[30] = (short) ((this.frameRect[1] + this.frameRect[3]) + 7);

		drawSprite(g, 30);

		this.spriteFrame[30] = 1;

		this.spriteX[30] = (short) ((this.frameRect[0] + 7) + this.frameRect[2]);

		this.spriteY[30] = this.frameRect[1];

		drawSprite(g, 30);

		this.spriteFrame[30] = 2;

		this.spriteX[30] = (short) ((this.frameRect[0] + 7) + this.frameRect[2]);

		this.spriteY[30] = (short) ((this.frameRect[1] + this.frameRect[3]) + 7);

		drawSprite(g, 30);

		g.setColor(0xffffff);

		g.fillRect(this.frameRect[0] + 7, this.frameRect[1] + 7, this.frameRect[2], this.frameRect[3]);

		// Scroll arrows appear only when the text is fully shown and longer than the frame can
		// hold.
		if (this.textComplete && this.lineCount > this.visibleLines) {

			if (this.currentLine >= this.lineCount - 1) {

				drawArrows(g, 0);

			} else if (this.currentLine < this.visibleLines) {

				drawArrows(g, 1);

			} else {

				drawArrows(g, 2);

			}

		}

	}

	// kind: 0 = upper arrow, 1 = lower arrow, 2 = both
	private void drawArrows(Graphics g, int kind) {

		g.setColor(0);

		int x = ((this.frameRect[0] + 7) + 7) + this.frameRect[2] - 2;

		if (kind == 0 || kind == 2) {

			int y = (this.frameRect[1] + 7) + 3;

			for (int i = 0; i < 3; i++) {

				g.drawLine(x - 5 + i + 0, y - i + 0, x - 1 - i + 0, y - i + 0);

			}

		}

		if (kind == 1 || kind == 2) {

			int y = ((this.frameRect[1] + this.frameRect[3]) + 7) - 3;

			for (int i = 0; i < 3; i++) {

				g.drawLine(x - 5 + i + 0, y + i + 0, x - 1 - i + 0, y + i + 0);

			}

		}

	}

	private boolean advanceText() {

		if (this.fullLines == null || this.shownLines == null) {

			return false;

		}

		// Types one character per call and returns false once every line is shown.
		if (this.currentLine >= this.lineCount) {

			this.textComplete = true;

			return false;

		}

		if (this.charIndex == this.fullLines[this.currentLine].length()) {

			this.currentLine++;

			if (this.currentLine >= this.lineCount) {

				this.textComplete = true;

				this.textDirty = true;

				return false;

			}

			// The next line starts empty; it is only appended to while it is non-null.
			this.shownLines[this.currentLine] = new String();

			this.charIndex = 0;

		} else {

			char c = this.fullLines[this.currentLine].charAt(this.charIndex);

			if (this.shownLines[this.currentLine] != null) {

				this.shownLines[this.currentLine] = new StringBuffer().append(this.shownLines[this.currentLine])
						.append(c).toString();

				this.charIndex++;

			}

		}

		this.textDirty = true;

		return true;

	}

	public void drawTextLines(Graphics g, String[] text) {

		if (text == null) {

			return;

		}

		g.setFont(currentFont);

		g.setColor(0);

		// Clamps currentLine, which advanceText leaves one past the last line.
		if (this.currentLine == text.length) {

			this.currentLine = text.length - 1;

		}

		for (int i = 0; i < this.visibleLines; i++) {

			if (i >= text.length) {

				break;

			}

			// Draws upward from currentLine, so the newest line is lowest in the frame.
			if (this.currentLine - i >= 0) {

				int x = (this.frameRect[4] - measureTextWidth(text[this.currentLine - i],
						currentFont)) / 2;

				g
						.drawString(this.shownLines[this.currentLine - i], this.textX + x + 0,
								(this.textOffsetY + this.textY) - i * this.lineHeight, 0x14 | 0);

			}

		}

	}

	public void initTurn() {

		this.reelStopped = false;

		this.sideCounts[0] = 0;

		this.sideCounts[1] = 0;

		// A speedLevel above 70 makes the reel run at 15 pixels per tick instead of 6.
		if (this.speedLevel > 70) {

			this.baseSpeed = 15;

		} else {

			this.baseSpeed = 6;

		}

		this.speed = this.baseSpeed;

		this.winner = -1;

		Villager target = null;

		for (int i = 0; i < this.villagers.size(); i++) {

			// The last villager in state 3 whose target is the cursor tile is used; layoutBubble
			// and computeSlotCount need it to be non-null.
			if (this.grid[this.cursorY][this.cursorX] == ((Villager) this.villagers.elementAt(i)).target
					&& ((Villager) this.villagers.elementAt(i)).state == 3) {

				target = (Villager) this.villagers.elementAt(i);

			}

		}

		layoutBubble(target);

		this.slotIndex = 0;

		this.nextSlot = 1;

		this.stopSlot = -1;

		// The reel starts at slot 0, 10 pixels below the top of the bubble.
		this.scrollPos = this.bubbleY + 10;

		this.slotCount = computeSlotCount(target);

		buildSlots();

		this.loopsLeft = 1;

		this.blinkFrame = 0;

		this.countdown = 20;

	}

	// Places the bubble next to the cursor tile so that it stays on screen
	public void layoutBubble(Villager villager) {

		short a = 0;

		// Types 0, 2 and 3 leave the vertical offset a at 0; other types take the y offset of
		// their sprite through typeInfo.
		if (villager.target.type != 0 && villager.target.type != 2
				&& villager.target.type != 3) {

			int i = (villager.target.type * 2) + 1;

			a = spriteDefs[(this.typeInfo[i] * 5) + 4];

		}

		boolean moved = false;

		this.bubbleX = 91;

		this.bubbleY = 0;

		int tmp = tileToPixelX(this.cursorX, this.cursorY);

		int tmp2 = tileToPixelY(this.cursorY);

		// Screen is 240 by 299; the bubble is tried above the tile first, then below it, then to
		// the side.
		if (tmp2 + a > 58) {

			this.bubbleY = (tmp2 + a) - 58;

			moved = true;

		} else if (tmp2 + 36 + 58 < 299) {

			this.bubbleY = tmp2 + 36;

			moved = true;

		}

		if (moved) {

			if (tmp < 0) {

				this.bubbleX = tmp;

			} else if (240 - tmp - 68 < 0) {

				this.bubbleX = tmp - 0;

			} else {

				this.bubbleX = tmp + 5;

			}

		} else {

			if (tmp > 68) {

				this.bubbleX = tmp - 58;

				moved = true;

			}

			if (240 - tmp - 68 > 68) {

				this.bubbleX = tmp + 68;

				moved = true;

			}

			if (moved) {

				if (tmp2 + a < 0) {

					this.bubbleY = tmp2 - (tmp2 + a);

				} else {

					this.bubbleY = tmp2 + a;

				}

			}

		}

	}

	public void endTurnStep() {

		// 50 and 61 are the two images of the second side; the index is stepped back one slot
		// before scrollPos is moved.
		if (this.slots[this.stopSlot] == 50 || this.slots[this.stopSlot] == 61) {

			this.slotIndex--;

			if (this.nextSlot != 0) {

				this.nextSlot--;

			}

		}

		// When the second side has one piece left and the first side was hit, the reel is reset to
		// slot 0.
		if (this.slots[this.stopSlot] == 49 && this.sideCounts[1] == 1) {

			this.slotIndex = 0;

			this.nextSlot = 0;

		}

		// Moves scrollPos forward by the remaining slots, 30 pixels each.
		this.scrollPos += 30 * this.slotIndex;

		this.stopSlot = -1;

		this.speed = this.baseSpeed;

	}

	public int computeSlotCount(Villager villager) {

		// Types 10, 11 and 12 give level + 2 on the second side; other types draw 1 to 4 at
		// random.
		if (villager.target.type == 11 || villager.target.type == 12
				|| villager.target.type == 10) {

			this.sideCounts[1] = (byte) (villager.target.level + 2);

		} else {

			this.sideCounts[1] = (byte) randomInt(1, 4);

		}

		// The first side always gets at least one piece, origin level + 1.
		this.sideCounts[0] = (byte) (villager.origin.level + 1);

		return this.sideCounts[0] + this.sideCounts[1];

	}

	public boolean buildSlots() {

		int i;

		// slotCount must equal sideCounts[0] + sideCounts[1], or the second loop writes past the
		// end of the array.
		this.slots = new int[this.slotCount];

		// First-side slots come first, then second-side slots; altIcon on the cursor tile picks 61
		// over 50.
		for (i = 0; i < this.sideCounts[0]; i++) {

			this.slots[i] = 49;

		}

		for (int k = i; k < i + this.sideCounts[1]; k++) {

			if (this.grid[this.cursorY][this.cursorX].altIcon) {

				this.slots[k] = 61;

			} else {

				this.slots[k] = 50;

			}

		}

		// Returns false when one side has no pieces, which ends the fight.
		if (this.sideCounts[0] == 0 || this.sideCounts[1] == 0) {

			return false;

		}

		return true;

	}

	public boolean applyPick(int kind) {

		endTurnStep();

		// Returns false without changing the counts when either side is already empty; buildSlots
		// would also return false then.
		if (this.sideCounts[0] < 1 || this.sideCounts[1] < 1) {

			return false;

		}

		// 49 is a first-side slot and takes a piece from the second side; 50 and 61 take one from
		// the first side.
		if (kind == 49) {

			this.sideCounts[1]--;

			this.slotCount--;

			audio.play(19);

		} else if (kind == 50 || kind == 61) {

			this.sideCounts[0]--;

			this.slotCount--;

			audio.play(20);

		}

		return buildSlots();

	}

	public void updateAnimation() {

		if (this.reelStopped) {

			return;

		}

		if (this.countdown > -1) {

			this.countdown--;

		}

		this.scrollPos += this.speed;

		// scrollPos counts from bubbleY + 10 in 30-pixel slots; with bubbleY 0 and scrollPos 75,
		// slotIndex is 2 and scrollY is 25.
		this.slotIndex = (this.scrollPos - this.bubbleY - 10) / 30;

		this.scrollY = this.bubbleY + 10 + (this.scrollPos - this.bubbleY - 10) % 30;

		// Once nextSlot is 0 it is not moved forward again until the reel wraps.
		if (this.nextSlot != 0) {

			this.nextSlot = this.slotIndex + 1;

		}

		// On the last slot nextSlot drops to 0, so the preview wraps round to the first slot.
		if (this.slotIndex == this.slotCount - 1) {

			this.nextSlot = 0;

			if (this.stopSlot != -1) {

				this.speed = 3;

			}

		} else if (this.slotIndex == this.slotCount) {

			this.slotIndex = 0;

			this.nextSlot = this.slotIndex + 1;

			this.scrollPos = this.bubbleY + 10;

			if (this.loopsLeft > 0) {

				this.loopsLeft--;

			}

		}

		// The reel stops only when all three hold: the slow speed set on the last slot, the chosen
		// stop slot reached, and no loops left.
		if (this.speed == 3 && this.slotIndex == this.stopSlot && this.loopsLeft == 0) {

			this.reelStopped = true;

			this.scrollPos = this.bubbleY + 10;

			// Resolves the pick with the slot's image index; applyPick first calls endTurnStep,
			// which still needs stopSlot set.
			applyPick(this.slots[this.stopSlot]);

		}

	}

	public void checkTurnEnd() {

		if (isOutOfTiles()) {

			return;

		}

		// Skipped while a stop slot is chosen so that the reel can finish on it.
		if (this.stopSlot != -1) {

			return;

		}

		this.reelStopped = true;

		// Picks the winner at random, weighted by the first side's share of slots; with 3 against
		// 2 the first side wins when the draw is at most 3.
		if (randomInt(1, this.slotCount) <= this.sideCounts[0]) {

			this.sideCounts[0] = 1;

			this.sideCounts[1] = 0;

		} else {

			this.sideCounts[0] = 0;

			this.sideCounts[1] = 1;

		}

	}

	public boolean isOutOfTiles() {

		boolean out = false;

		// The side that still has pieces wins: winner is 1 when the first side is empty, 0 when
		// the second is.
		if (this.sideCounts[0] == 0) {

			this.winner = 1;

			out = true;

		} else if (this.sideCounts[1] == 0) {

			this.winner = 0;

			out = true;

		}

		return out;

	}

	public void drawCursor(Graphics g) {

		int x = tileToPixelX(this.cursorX, this.cursorY);

		int y = tileToPixelY(this.cursorY);

		drawTile(g, this.cursorX, this.cursorY, x, y, 1);

		y = tileToPixelY(this.cursorY) + 36 - 21;

		x = x + 34 - 12;

		// The cap keeps the increment from overflowing; the modulo that follows keeps blinkFrame
		// at 0 or 1.
		if (!this.reelStopped && this.blinkFrame < 2147483637) {

			this.blinkFrame++;

		} else {

			this.blinkFrame = 0;

		}

		this.blinkFrame %= 2;

		if (this.sideCounts[1] != 0) {

			int i = 37;

			if (this.grid[this.cursorY][this.cursorX].altIcon) {

				i = 44;

			}

			this.spriteFrame[i] = (byte) this.blinkFrame;

			this.spriteX[i] = (short) x;

			this.spriteY[i] = (short) y;

			drawSprite(g, i);

		}

		if (this.sideCounts[0] != 0) {

			this.spriteFrame[36] = (byte) this.blinkFrame;

			this.spriteX[36] = (short) (x + 12 + 2);

			this.spriteY[36] = (short) y;

			drawSprite(g, 36);

		}

	}

	public void drawPreview(Graphics g) {

		g.setClip(this.bubbleX + 14, this.bubbleY + 10, 30, 30);

		g.drawImage(this.images[this.slots[this.nextSlot]], this.bubbleX + 14, this.scrollY - 30,
				Graphics.TOP | Graphics.LEFT);

		g.drawImage(this.images[this.slots[this.slotIndex]], this.bubbleX + 14, this.scrollY,
				Graphics.TOP | Graphics.LEFT);

	}

	public void drawBubble(Graphics g) {

		this.spriteFrame[33] = 0;

		this.spriteX[33] = (short) this.bubbleX;

		this.spriteY[33] = (short) this.bubbleY;

		drawSprite(g, 33);

		drawPreview(g);

		for (int xOff = 0; xOff < 2; xOff++) {

			int x = 3;

			if (xOff == 0) {

				x = 47;

			}

			// The first side's pieces are drawn at x 47 and the second side's at x 3, 10 pixels
			// apart vertically.
			for (int y = 0; y < this.sideCounts[xOff]; y++) {

				this.spriteFrame[23] = 0;

				this.spriteX[23] = (short) (this.bubbleX + x);

				this.spriteY[23] = (short) (this.bubbleY + 3 + 10 * y);

				drawSprite(g, 23);

			}

		}

		drawCursor(g);

	}

	// Builds a 10-character code from the player name and random digits,
	// retrying until it differs from the codes stored before slot j
	public void generateCode(int j, byte off) {

		byte off1 = (byte) (off + 1);

		this.charBufferB = new char[10];

		this.textBuffer = new char[36];

		boolean isValid = false;

		String result = null;

		while (!isValid) {

			int i;

			for (i = 0; i < 10; i++) {

				// Fills the 36-character alphabet with '0' to '9' then 'A' to 'Z'; toHexChars
				// reads it as well.
				this.textBuffer[i] = (char) (i + 48);

			}

			for (; i < 36; i++) {

				this.textBuffer[i] = (char) (i + 65 - 10);

			}

			String word = this.playerName;

			// Repeats the name until it holds at least 4 characters; an empty playerName would
			// never get longer.
			while (word.length() < 4) {

				word = new StringBuffer().append(word).append(this.playerName)
						.toString();

			}

			char[] word2 = word.toCharArray();

			int h = randomInt(10, 35);

			i = 0;

			this.charBufferB[i++] = this.textBuffer[h];

			// h1 is a slot from 2 to 9 that is skipped by the main fill and holds a character
			// chosen from h and off.
			int h1 = (h % 8) + 2;

			// Needs h - 3 * (off + 1) to stay within 0 to 35; h is at least 10, so off must be
			// small enough.
			this.charBufferB[h1] = this.textBuffer[h - (off1 * 3)];

			byte[] r = new byte[4];

			for (int k = 0; k < 4; k++) {

				r[k] = (byte) randomInt(0, 15);

			}

			char[] num = toHexChars(r);

			for (int k = 0; k < 4; k++) {

				// Maps 0 to 15 to a shift from -8 to 8: values 8 to 15 become -8 to -1.
				r[k]++;

				if (r[k] > 8) {

					r[k] -= 17;

				}

			}

			for (int k = 0; k < 4; k++) {

				// Each of the first four name characters, shifted and wrapped into 0 to 35, is
				// paired with one hex digit of num.
				int m = word2[k] % 36;

				m = m + r[k];

				if (m > 35) {

					m -= 36;

				}

				if (m < 0) {

					m += 36;

				}

				if (i == h1) {

					i++;

				}

				this.charBufferB[i++] = this.textBuffer[m];

				if (i == h1) {

					i++;

				}

				this.charBufferB[i++] = num[k];

			}

			result = new String(this.charBufferB).toLowerCase();

			isValid = true;

			// Only the codes stored before slot j are compared; the loop repeats until the code is
			// new.
			for (int k = 0; k < j; k++) {

				if (result.equals(this.codes[k])) {

					isValid = false;

				}

			}

		}

		this.codes[j] = result;

	}

	public char[] toHexChars(byte[] r) {

		char[] num = new char[4];

		for (int r1 = 0; r1 < 4; r1 += 2) {

			// Packs two 4-bit values into one byte and then splits it back into two characters
			// from the digit part of textBuffer.
			int toFind = r[r1] | (r[r1 + 1] << 4);

			num[r1] = this.textBuffer[toFind / 16];

			num[r1 + 1] = this.textBuffer[toFind % 16];

		}

		for (int i = 0; i < 4; i++) {

		}

		return num;

	}

	public void saveCode(byte code) {

		int cost = priceFor(code);

		// Counter 9 pays for the code; nothing changes when it is too low.
		if (this.currentState.counters[9] < cost) {

			return;

		}

		this.currentState.counters[9] -= cost;

		// Fills the first empty slot; when all 5 are used, the oldest code is dropped and the new
		// one goes last.
		for (int i = 0; i < 5; i++) {

			if (this.codes[i] == null) {

				this.codes[i] = new Byte(code).toString();

				break;

			} else if (i == 4) {

				for (int k = 0; k < 4; k++) {

					this.codes[k] = this.codes[k + 1];

				}

				this.codes[i] = new Byte(code).toString();

			}

		}

		saveNames();

		saveGame(4);

		addCommand2(15, 37);

	}

	public int priceFor(byte code) {

		// Code 0 costs 100, code 1 costs 1000, any other value costs 5000.
		if (code == 0) {

			return 100;

		} else if (code == 1) {

			return 1000;

		} else {

			return 5000;

		}

	}

	// Reads a big-endian count followed by that many big-endian shorts
	public short[] readShortArray(InputStream is) throws Exception {

		byte[] in = new byte[2];

		is.read(in, 0, 2);

		// Lengths above 32767 become negative as a short, and creating the array then throws.
		short len = (short) (in[0] << 8 & 0xff00 | in[1] & 0xff);

		short[] data = new short[len];

		for (int i = 0; i < len; i++) {

			is.read(in, 0, 2);

			data[i] = (short) (in[0] << 8 & 0xff00 | in[1] & 0xff);

		}

		return data;

	}

	public void markAllImages() {

		for (int i = 0; i < this.imageLoaded.length; i++) {

			this.imageLoaded[i] = true;

		}

	}

	// Drops unmarked images and loads the marked missing ones from the resource "i"
	public void loadImages() {

		if (this.imagesReady) {

			return;

		}

		InputStream in = null;

		short[] decls = null;

		int lastMarked = -1;

		// Images that are not marked are released; lastMarked is the highest index that is marked
		// but not loaded, and reading stops after it.
		for (int i = 0; i < this.images.length; i++) {

			if (!this.imageLoaded[i]) {

				this.images[i] = null;

				 System.gc();

			} else if (this.images[i] == null) {

				lastMarked = i;

			}

		}

		 System.gc();

		try {

			if (lastMarked >= 0) {

				in = getClass().getResourceAsStream("i");

				if (in != null) {

					decls = readShortArray(in);

					// The resource holds one size per image followed by the image bytes in the
					// same order, so unused blocks must be skipped to stay aligned.
					for (int i = 0; i <= lastMarked && i < decls.length; i++) {

						if (this.imageLoaded[i] && this.images[i] == null) {

							short size = decls[i];

							if (size > 0) {

								byte[] block = new byte[size];

								in.read(block, 0, size);

								this.images[i] = Image.createImage(block, 0,
										block.length);

							}

						} else {

							in.skip(decls[i]);

						}

						 System.gc();

					}

				}

			}

		} catch (Exception e) {

		} finally {

			if (in != null) {

				try {

					in.close();

				} catch (Exception ex) {

				}

			}

		}

		// Set even when loading fails, so later calls do nothing until imagesReady is cleared.
		this.imagesReady = true;

	}

	public void hook() {

		 
	}

	int frameCount(int spr) {

		int n = spr * 5;

		Image img = this.images[spriteDefs[n + 0]];

		if (img != null) {

			short w = spriteDefs[n + 1];

			short h = spriteDefs[n + 2];

			int countX = img.getWidth() / w;

			if (countX < 1) {

				countX = 1;

			}

			int countY = img.getHeight() / h;

			if (countY < 1) {

				countY = 1;

			}

			return countX * countY;

		}

		return 0;

	}

	// Each sprite has 5 entries: image, frame width, frame height, x offset, y offset
	void drawSprite(Graphics g, int spr) {

		int n = spr * 5;

		Image img = this.images[spriteDefs[n + 0]];

		if (img != null) {

			short w = spriteDefs[n + 1];

			short h = spriteDefs[n + 2];

			int countX = img.getWidth() / w;

			if (countX < 1) {

				countX = 1;

			}

			int countY = img.getHeight() / h;

			if (countY < 1) {

				countY = 1;

			}

			int x = (this.spriteX[spr] + spriteDefs[n + 3]);

			int y = (this.spriteY[spr] + spriteDefs[n + 4]);

			// Frames run across each row of the sheet first; frame 5 on a sheet 4 frames wide is
			// at column 1, row 1.
			int fx = this.spriteFrame[spr] % countX;

			int fy = this.spriteFrame[spr] / countX % countY;

			g.setClip(x, y, w, h);

			g.drawImage(img, x - fx * w, y - fy * h, Graphics.TOP | Graphics.LEFT);

			// Restores the full-screen clip, which callers rely on for later drawing.
			g.setClip(0, 0, 240, 299);

		}

	}

	public void markAllSprites() {

		for (int i = 0; i < this.spriteMarked.length; i++) {

			this.spriteMarked[i] = true;

		}

	}

	public void markImage(int spr) {

		if (spr < 0 || spr >= 55) {

			return;

		}

		int n = spr * 5;

		int idx = spriteDefs[n + 0];

		// Marks the sheet image for the next loadImages and the sprite itself.
		this.imageLoaded[idx] = true;

		this.spriteMarked[spr] = true;

	}

	public void markImageRange(int start, int end) {

		// Does nothing when start equals end, so a range of one sprite is never marked.
		if (start >= end) {

			return;

		}

		for (int i = start; i <= end; i++) {

			markImage(i);

		}

	}

	/**
	 * Reads every table from resource "a" in one fixed order, so adding, removing or reordering a
	 * read shifts every later table; any read failure leaves the remaining tables null.
	 */
	public Townsmen3() {

		try {

			this.dataStream = getClass().getResourceAsStream("a");

			bitmapTable = readBytes2D();

			byteTable = readBytes();

			// This table is read only to advance the stream to the next one; dropping the call
			// would misalign every table after it.
			readBytes();

			byteTable3D = readBytes3D();

			availability = readBytes();

			prices = readBytes();

			shortTable = readShorts2D();

			animBytes = readBytes3D();

			frameBytes = readBytes2D();

			frameIndex = readBytes2D();

			costs = readShorts3D();

			effectTable = readBytes3D();

			cooldownTable = readBytes2D();

			mapBytes = readBytes3D();

			// Read and discarded so the stream stays aligned for mapLayers.
			readBytes();

			mapLayers = readBytes3D();

			regionTaxX = readBytes();

			regionTaxY = readBytes();

			maxWealthA = readBytes();

			maxWealthB = readBytes();

			posX = readShorts();

			posY = readShorts();

			buildingPerTarget = readBytes();

			minCount = readBytes();

			maxCount = readBytes();

			buildingType = readBytes();

			spawnCodes = readBytes();

			hpBonus = readBytes();

			baseHp = readShorts();

			buildingPosX = readBytes();

			buildingPosY = readBytes();

			startConfig = readShorts();

			spawnRegions = readShorts();

		} catch (Exception e) {

		} finally {

			try {

				this.dataStream.close();

			} catch (Exception ex) {

			}

		}

		System.out.println("Compiled on 11/03/05 10:51:39");

		// Runs after the data stream is closed; langData is filled here only when it is still
		// null.
		ensureDataLoaded();

		Townsmen3.tickCount = -1;

		this.limit = 200;

		this.commands = new Vector();

		this.idFlags = new Vector();

		this.labels = new String[1];

		flags = readBooleanStore(1, 5);

		audio = new SoundManager();

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		currentFont = font;

		initEffects();

		this.firstLabel = getText(31);

		this.secondLabel = getText(156);

		onStart();

	}

	public void ensureDataLoaded() {

		if (langData == null) {

			loadLanguage("cs");

		}

	}

	public void onStart() {

		 

	}

}
