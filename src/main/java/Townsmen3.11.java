import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Townsmen3 extends MIDlet implements CommandListener, ItemCommandListener {
	public static int runState;

	private GameScreen canvas;
	public int limit;

	public static SoundManager audio;
	private List menuList;

	static byte[] availability;
	static byte[] prices;
	static short[][] rangeTable;
	static byte[][][] animBytes;
	static byte[][] buildTimes;
	static byte[][] downgradeTimes;
	static short[][][] costs;
	static byte[][][] animTable;
	static byte[] resourceIcons;
	static short[] itemNameIds;
	static short[] itemDescIds;
	static byte[] targetTypes;
	static byte[] convertibleTypes;
	static short[] resourceNameIds;
	static short[] buildingNameIds;

	public static Font font;

	public int cityIndex;
	public String statusText = null;
	public GameState selectedBuilding = null;

	public byte taxRate = 50;
	public byte lowFoodFlag = 0;

	public GameState city;
	int pendingScreen = 0;
	public boolean actionTaken = false;

	public GameState[][] grid;

	int[] itemImagePairs = {0, -1, 0, 1, 2, -1, 3, -1, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 2, 13, 0, 14, 0, 15, 0, 25};

	public int cursorX;
	public int cursorY;

	Vector villagers = new Vector();

	int screenType = 0;
	int[] itemIds = null;
	int selectedIndex = 0;

	int[] itemTypes = null;

	String messageText = null;

	int lineCount = 0;
	int firstLine = 0;

	int messageX = 0;
	int messageX2 = 0;

	String dialogTitle = null;
	int offset = 0;
	boolean repaintNeeded = true;

	int lineTotal = 0;
	int pendingBuilding;

	public short goldCarry = (short) 0;
	int[] buildArgs;
	int[] upgradeArgs;

	public int[][] stockCounts = new int[3][8];

	public int selectedStock;

	public static byte[][] buildingFlags = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}};

	public void enterScreen(int screen, int[] itemIds, int selectedIndex, int[] itemTypes, String messageText) {
		// Screens 5 and 9 keep the current message area instead of forcing a redraw.
		if (screen != 5 && screen != 9) {
			repaintNeeded = true;
		}

		this.screenType = screen;
		this.itemIds = itemIds;
		this.selectedIndex = selectedIndex;
		this.itemTypes = itemTypes;
		this.messageText = messageText;
		if (this.messageText != null) {
			resetScroll();
		}

		markAllImages();
		markAllSprites();
		buildOptionMenu();
		if (limit != 203) {
			setPageIndex(203);
		}

		if (this.selectedIndex != -1) {
			markImage(this.selectedIndex);
		}
		if (grid[cursorY][cursorX].dirty) {
			markImage(38);
		}

		int stock = 0;
		if (selectedStock != -1) {
			stock = stockCounts[selectedStock][0];
		}

		// Item images are loaded only on screen 11, and not when the selected stock's first count
		// is 0, 1, 4 or 9; item type 99 means no image.
		if (this.itemTypes != null && this.screenType == 11 && stock != 0 && stock != 1 && stock != 4 && stock != 9) {
			for (int k = 0; k < this.itemTypes.length; k++) {
				if (this.itemTypes[k] != 99) {
					markImage(itemImagePairs[this.itemTypes[k] * 2 + 1]);
				}
			}
		}

		loadImages();
	}

	int maxFoodStock() {
		// Capacity of counter 0 for the city's current type and level, times 13.
		return 13 * animBytes[city.phase - 6][0][city.direction];
	}

	int totalStock() {
		int total = 0;
		for (int k = 0; k < 14; k++) {
			total += city.counters[k];
		}
		// Counter 9 is left out of the total, so only goods count toward storage.
		return total - city.counters[9];
	}

	void undoUpgrade(GameState building) {
		for (int k = 0; k < 14; k++) {
			// Subtracts the cost of the next level (direction + 1); callers must make sure the
			// city holds enough, since counters may go negative.
			city.counters[k] -= costs[building.phase - 6][building.direction + 1][k];
		}
	}

	void applyUpgrade(GameState building) {
		for (int k = 0; k < 14; k++) {
			if (k == 9) {
				// Counter 9 is credited half the cost with no cap; every other counter is credited
				// half the cost but clamped to the city's capacity for its current level.
				city.counters[k] += costs[building.phase - 6][building.direction][k] / 2;
			} else if (animBytes[city.phase - 6][k][city.direction] > city.counters[k] + costs[building.phase - 6][building.direction][k] / 2) {
				city.counters[k] += costs[building.phase - 6][building.direction][k] / 2;
			} else {
				city.counters[k] = animBytes[city.phase - 6][k][city.direction];
			}
		}
	}

	void showStockInfo(int index, int[] imageIds, int[] goods, String message, int goodsCount) {
		int[] dialogImageIds = new int[]{12, goodsCount, 5, 106, 6, 107, 13, goodsCount, 10, 111};
		int[] timeAndType = new int[]{resourceIcons[index], city.counters[index], index, 15, city.counters[9], 9};
		dialogTitle = getText(108);
		if (city.counters[index] == animBytes[city.phase - 6][index][city.direction]) {
			enterScreen(7, dialogImageIds, -1, timeAndType, getText(115));
		} else {
			enterScreen(7, dialogImageIds, -1, timeAndType, null);
		}
	}

	void showItemTitle() {
		messageText = getText(itemNameIds[selectedIndex]) + " - " + getText(itemDescIds[selectedIndex]);
		itemTypes[3] = availability[selectedIndex];
		resetScroll();
	}

	void showItemName() {
		messageText = getText(itemNameIds[selectedIndex]) + ": " + getText(itemDescIds[selectedIndex]);
		resetScroll();
	}

	void resetScroll() {
		int width = textWidth(messageText);
		// The two ticker copies start one screen width apart: the first at mid-screen, the second
		// past the right edge by the text width.
		messageX = 120;
		messageX2 = 0 + width + 240;
	}

	void drawMessage(Graphics graphics, boolean flag) {
		if (messageText != null) {
			int width = textWidth(messageText);
			graphics.setColor(16777215);
			if (width > 240 || flag) {
				// two copies of the text scroll one behind the other so the ticker wraps around
				if (messageX <= 0 - width * 2) {
					messageX = 240;
				} else {
					messageX -= 3;
				}

				if (messageX2 <= 0 - width - 120) {
					messageX2 = width + 120;
				} else {
					messageX2 -= 3;
				}

				int charX = 0;
				for (int k = 0; k < messageText.length(); k++) {
					// Each character is drawn only if it falls within 15 pixels either side of the
					// 240-wide screen, so off-screen glyphs cost no draw call.
					if (messageX + charX > -15 && messageX + charX < 255) {
						graphics.drawString("" + messageText.charAt(k), messageX + charX, 208, 20);
					}
					if (messageX2 + charX > -15 && messageX2 + charX < 255) {
						graphics.drawString("" + messageText.charAt(k), messageX2 + charX, 208, 20);
					}
					charX += font.charWidth(messageText.charAt(k));
				}
			} else {
				graphics.drawString(messageText, (240 - width) / 2, 208, 20);
			}
			graphics.setColor(0);
		}
	}

	void showUnitDialog(int index, int[] imageIds, int[] goods, int goodsCount) {
		int[] dialogImageIds = new int[10];
		dialogImageIds[offset] = 12;
		dialogImageIds[offset + 1] = goodsCount;
		dialogImageIds[offset + 2] = 5;
		dialogImageIds[offset + 3] = 106;
		dialogImageIds[offset + 4] = 6;
		dialogImageIds[offset + 5] = 107;
		dialogImageIds[offset + 6] = 13;
		dialogImageIds[offset + 7] = 178;
		dialogImageIds[offset + 8] = 10;
		dialogImageIds[offset + 9] = 111;
		// The ratio is computed as what the tile gives back per unit paid; the first part weights
		// typeB, the second typeA, so typeA 9 gets weight 1 instead of a table lookup.
		int[] timeAndType = new int[]{resourceIcons[index], 0, index, 0, 0, nextStockIndex(-1)};
		timeAndType[3] = resourceIcons[timeAndType[5]];
		int[] ratio = computeRatio(timeAndType[2], timeAndType[5]);
		timeAndType[1] = ratio[0];
		timeAndType[4] = ratio[1];
		buildArgs = timeAndType;
		dialogTitle = getText(100);
		enterScreen(7, dialogImageIds, -1, timeAndType, getText(83));
	}

	int previousStockIndex(int index) {
		// Steps backwards with wrap from 0 to 13, skipping counters 2, 9, 11 and 13 and empty
		// ones. If none qualify this loops forever, so callers should check hasStock first.
		if (--index == -1) {
			index = 13;
		}
		while (index == 2 || index == 9 || index == 11 || index == 13 || city.counters[index] == 0) {
			if (--index == -1) {
				index = 13;
			}
		}
		return index;
	}

	int nextStockIndex(int index) {
		// Forward counterpart of previousStockIndex, wrapping from 13 to 0, with the same skip
		// rules and the same need for hasStock to be true.
		if (++index == 14) {
			index = 0;
		}
		while (index == 2 || index == 9 || index == 11 || index == 13 || city.counters[index] == 0) {
			if (++index == 14) {
				index = 0;
			}
		}
		return index;
	}

	boolean hasStock() {
		boolean found = false;
		for (int k = 0; k < 14; k++) {
			// Uses the same skip set as the stock stepping methods; keep the three in step.
			if (k != 2 && k != 9 && k != 11 && k != 13 && city.counters[k] > 0) {
				found = true;
				break;
			}
		}
		return found;
	}

	int[] computeRatio(int typeA, int typeB) {
		int[] ratio = new int[2];
		byte taxPercent = taxRate;
		// The rate is clamped to 27..74 so neither side of the trade ratio can round down to zero
		// at extreme tax settings.
		if (taxPercent > 74) {
			taxPercent = 74;
		} else if (taxPercent < 27) {
			taxPercent = 27;
		}

		byte weightA = animTable[1][grid[cursorY][cursorX].direction][typeB];
		byte weightB = 1;
		if (typeA != 9) {
			weightB = animTable[0][grid[cursorY][cursorX].direction][typeA];
		}

		// Example: weightA 3 at tax 50 gives 3*50/5 = 30, so partA rounds 30/10 to 3; a remainder
		// of 5 or more rounds up.
		int scaledA = weightA * taxPercent / 5;
		int scaledB = weightB * (100 - taxPercent) / 5;

		int partA;
		if (scaledA % 10 >= 5) {
			partA = scaledA / 10 + 1;
		} else {
			partA = scaledA / 10;
		}

		int partB;
		if (scaledB % 10 >= 5) {
			partB = scaledB / 10 + 1;
		} else {
			partB = scaledB / 10;
		}

		// If either part rounded to zero, both are bumped by one so the ratio never shows a zero
		// term; this changes the proportion slightly.
		if (partA == 0 || partB == 0) {
			partA++;
			partB++;
		}

		// reduce the ratio by the common factors 2, 3, 5 and 7
		while (partA % 2 == 0 && partB % 2 == 0 || partA % 3 == 0 && partB % 3 == 0 || partA % 5 == 0 && partB % 5 == 0 || partA % 7 == 0 && partB % 7 == 0) {
			if (partA % 2 == 0 && partB % 2 == 0) {
				partA /= 2;
				partB /= 2;
			}

			if (partA % 3 == 0 && partB % 3 == 0) {
				partA /= 3;
				partB /= 3;
			}

			if (partA % 5 == 0 && partB % 5 == 0) {
				partA /= 5;
				partB /= 5;
			}

			if (partA % 7 == 0 && partB % 7 == 0) {
				partA /= 7;
				partB /= 7;
			}
		}

		ratio[0] = partA;
		ratio[1] = partB;

		return ratio;
	}

	void showDeal(int[] imageIds, int[] goods) {
		int messageId;
		if (goods[2] == 2) {
			messageId = 157;
		} else if (goods[2] == 9) {
			messageId = 164;
		} else {
			messageId = 167;
		}

		int[] dialogImageIds = new int[10];
		dialogImageIds[offset] = 12;
		dialogImageIds[offset + 1] = messageId;
		dialogImageIds[offset + 2] = 5;
		dialogImageIds[offset + 3] = 106;
		dialogImageIds[offset + 4] = 6;
		dialogImageIds[offset + 5] = 107;
		dialogImageIds[offset + 6] = 13;
		dialogImageIds[offset + 7] = 150;
		dialogImageIds[offset + 8] = 10;
		dialogImageIds[offset + 9] = 111;
		int[] timeAndType = new int[]{resourceIcons[goods[2]], city.counters[goods[2]], goods[2], goods[1], 0, resourceIcons[goods[5]], city.counters[goods[5]], goods[5], goods[4], 0};
		upgradeArgs = timeAndType;
		dialogTitle = getText(100);
		for (int k = 0; k < itemTypes.length; k++) {
		}
		if (goods[2] == 9) {
			enterScreen(12, dialogImageIds, -1, timeAndType, "");
		} else if (city.counters[goods[2]] == animBytes[city.phase - 6][goods[2]][city.direction]) {
			enterScreen(12, dialogImageIds, -1, timeAndType, getText(115));
		} else if (city.counters[goods[2]] + goods[1] > animBytes[city.phase - 6][goods[2]][city.direction]) {
			enterScreen(12, dialogImageIds, -1, timeAndType, getText(114));
		} else {
			enterScreen(12, dialogImageIds, -1, timeAndType, "");
		}
	}

	void showHireDialog(int buildingType, int[] imageIds, int[] goods, int goodsCount) {
		int[] dialogImageIds = new int[10];
		dialogImageIds[offset] = 12;
		dialogImageIds[offset + 1] = goodsCount;
		dialogImageIds[offset + 2] = 5;
		dialogImageIds[offset + 3] = 106;
		dialogImageIds[offset + 4] = 6;
		dialogImageIds[offset + 5] = 107;
		dialogImageIds[offset + 6] = 13;
		dialogImageIds[offset + 7] = goodsCount;
		dialogImageIds[offset + 8] = 10;
		dialogImageIds[offset + 9] = 111;
		int[] timeAndType = new int[]{resourceIcons[buildingType], 0, buildingType};
		pendingBuilding = buildingType;
		dialogTitle = getText(104);
		enterScreen(7, dialogImageIds, -1, timeAndType, getText(85));
	}

	void adjustTax() {
		// Gold is turned into tax points at 70 gold per point; the remainder is kept, and the rate
		// is capped at 100.
		if (goldCarry / 70 > 0) {
			if (taxRate + goldCarry / 70 > 100) {
				taxRate = 100;
			} else {
				taxRate += (short) (goldCarry / 70);
			}
			goldCarry %= 70;
		}
		updateLowFood();
	}

	public void drawMessageLines(Graphics graphics) {
		if (messageText == null) {
			return;
		}
		lineTotal = countLines(messageText);
		if (repaintNeeded) {
			if (messageText != null) {
				graphics.setColor(16767412);
				// lineCount is lowered only while drawing so the loop bound is inclusive, then
				// restored.
				lineCount--;
				for (int line = firstLine; line <= lineCount + firstLine; line++) {
					String text = lineAt(messageText, line);
					if (text != null) {
						graphics.drawString(text, 33, 46 + (line - firstLine) * font.getHeight(), 20);
					}
				}
				lineCount++;
				graphics.setColor(0);
			}
			repaintNeeded = false;
		}
	}

	public static String wrapLines(String text, Font font, int maxWidth) {
		String result = "";
		int lineWidth = 0;
		int lastSpace = -1;
		int lineStart = 0;
		for (int idx = 0; idx < text.length(); idx++) {
			char ch = text.charAt(idx);
			if (ch == '\n') {
				result = result + text.substring(lineStart, idx);
				lineStart = idx;
				lineWidth = 0;
				// A newline as the last character is kept explicitly so countLines still counts
				// the final line.
				if (idx == text.length() - 1) {
					result = result + "\n";
				}
			} else {
				lineWidth += font.charWidth(ch);
				// Once the width limit is reached, the line breaks at the last space if there is
				// one, otherwise mid-word at the current character.
				if (lineWidth >= maxWidth) {
					String piece;
					if (lastSpace != -1) {
						if (lineStart == lastSpace) {
							piece = result + text.substring(lineStart, idx);
							lastSpace = idx;
							lineStart = idx;
						} else {
							if (lastSpace < lineStart) {
								piece = result + text.substring(lastSpace, lineStart);
							} else {
								piece = result + text.substring(lineStart, lastSpace);
							}
							lastSpace++;
							lineStart = lastSpace;
							// Scanning resumes just after the space, so the characters since the
							// break are measured again for the new line.
							idx = lastSpace;
						}
						lineWidth = font.charWidth(text.charAt(idx));
					} else {
						piece = result + text.substring(lineStart, idx);
						lineStart = idx;
						lineWidth = 0;
					}
					result = piece + "\n";
				}
			}
			if (ch == ' ') {
				lastSpace = idx;
			}
		}
		return result;
	}

	int countLines(String text) {
		int count = 0;
		for (int k = 0; k < text.length(); k++) {
			if (text.charAt(k) == '\n') {
				count++;
			}
		}
		return count;
	}

	String lineAt(String text, int line) {
		String result = "";
		int currentLine = 0;
		for (int k = 0; k < text.length(); k++) {
			// Collects the characters of the requested line, newline included, then trims; a line
			// past the end returns null rather than an empty string.
			if (currentLine == line) {
				result = result + text.charAt(k);
			}
			if (text.charAt(k) == '\n') {
				currentLine++;
			}
		}
		if (result.equals("")) {
			return null;
		}
		return result.trim();
	}

	int textWidth(String text) {
		int width = 0;
		for (int k = 0; k < text.length(); k++) {
			// Reads messageText, not the argument, so this gives the right width only when called
			// with messageText.
			width += font.charWidth(messageText.charAt(k));
		}
		return width;
	}

	void initBuilding(GameState building, int buildingType, short frameTime) {
		building.phase = (byte) buildingType;
		// Only types 0 to 5 get a random level from 0 to 3.
		if (building.phase >= 0 && building.phase < 6) {
			building.level = (byte) randomInt(0, 3);
		}
		for (int k = 0; k < 3; k++) {
			// Each of the three values is drawn from the top third of the type's range, up to its
			// maximum; positionY is then set to the same values.
			building.positionX[k] = (short) randomInt(rangeTable[buildingType][1] - rangeTable[buildingType][1] / 3 + 1, rangeTable[buildingType][1]);
		}
		for (int k = 0; k < 3; k++) {
			building.positionY[k] = building.positionX[k];
		}
		building.tick = frameTime;
		spawnEffectGroup(building.tick, 4, building.count, building.index, 0, -24, 48, 36, 0, 10, 0, 2);
		int idx = building.events.size();
		// Walks backwards so that villagers removed by reset do not shift entries still to be
		// visited.
		while (--idx >= 0) {
			Villager villager = (Villager) building.events.elementAt(idx);
			if (villager.kind == 3) {
				villager.reset();
			}
		}
	}

	void upgradeBuilding(GameState building) {
		// Build times are stored in hundreds of ticks: a table value of 5 gives a tick of 500.
		building.tick = (short) (buildTimes[building.phase - 6][building.direction + 1] * 100);
		building.facing = (byte) (building.direction + 2);
		spawnEffectGroup(building.tick, 8, building.count, building.index, 0, -24, 48, 36, 0, 6, 0, 2);
		if (building.phase != 11 && building.phase != 12) {
			audio.play(23);
		}
	}

	void constructBuilding(GameState building, int buildingType) {
		for (int k = 0; k < 14; k++) {
			city.counters[k] -= costs[buildingType - 6][0][k];
		}

		building.phase = (byte) buildingType;
		building.direction = 0;
		building.facing = 1;
		for (int k = 0; k < 3; k++) {
			building.positionX[k] = 0;
		}
		building.speed = 0;

		// State -1 is only set for types whose second flag is negative; all flags shown are 0 or
		// 2, so the else branch applies to every current type.
		if (buildingFlags[building.phase][1] <= -1 && building.phase != 14 && building.phase != 11) {
			building.state = -1;
		} else {
			building.state = 0;
		}

		building.tick = (short) (buildTimes[building.phase - 6][building.direction] * 100);
		for (int k = 0; k < 14; k++) {
			building.counters[k] = 0;
		}

		assignTasks(building);
		if (buildingType == 15) {
			// Type 15 also converts the best nearby tile to type 4 with the same timer.
			GameState other = findBestTile(building.count, building.index, 0, -1, false);
			if (other != null) {
				initBuilding(other, 4, building.tick);
			}
		}
		spawnEffectGroup(building.tick, 8, building.count, building.index, 0, -24, 48, 36, 0, 8, 0, 2);
		if (building.phase != 11 && building.phase != 12) {
			audio.play(23);
		}
	}

	void downgradeBuilding(GameState building, boolean animate) {
		if (building.phase != 11 && building.phase != 12) {
			audio.play(23);
		}

		if (building.direction == 0) {
			// Losing the last level of type 13 does not clear the tile; it switches to page 207
			// instead.
			if (building.phase == 13) {
				pendingScreen = 1;
				setPageIndex(207);
				return;
			}

			building.tick = (short) (prices[0] * 100);
			building.phase = 0;
			building.direction = 0;
			building.facing = 0;
			for (int k = 0; k < 3; k++) {
				building.positionX[k] = 0;
				building.positionY[k] = 0;
			}
			for (int k = 0; k < 14; k++) {
				building.counters[k] = 0;
			}
			building.speed = 0;
			building.wood = 0;
			building.gold = 0;
			building.state = 0;

			if (building.front != null) {
				building.front.release(true);
				building.front = null;
			}
			if (building.back != null) {
				building.back.release(true);
				building.back = null;
			}
			if (villagers != null) {
				// k is decremented after each removal so the element that shifts into slot k is
				// not skipped.
				for (int k = 0; k < villagers.size(); k++) {
					Villager villager = (Villager) villagers.elementAt(k);
					if (villager.owner == building) {
						villager.release(true);
						villagers.removeElementAt(k);
						k--;
					}
				}
			}

		} else {
			building.tick = (short) (downgradeTimes[building.phase - 6][building.direction] * 100);
			building.direction--;
			for (int k = 0; k < 14; k++) {
				// When capping stock to the lower level's capacity, type 10 caps only counter 9
				// and every other type caps every counter except 9.
				if (k != 9 && building.phase != 10 && building.counters[k] > animBytes[building.phase - 6][k][building.direction]) {
					building.counters[k] = animBytes[building.phase - 6][k][building.direction];
				} else if (k == 9 && building.phase == 10 && building.counters[k] > animBytes[building.phase - 6][k][building.direction]) {
					building.counters[k] = animBytes[building.phase - 6][k][building.direction];
				}
			}

			if (building.state == -1) {
				building.speed = 0;
			} else {
				building.speed = 20;
			}

			// Output so far is banked at the old speed before the speed and gold baseline are
			// reset.
			building.wood += building.speed * (1000 - building.gold - building.health) * 100 / 1000;

			building.gold = (short) (1000 - building.health);
		}

		if (animate) {
			spawnEffectGroup(building.tick, 8, building.count, building.index, 0, -24, 48, 36, 0, 6, 0, 2);
		}
	}

	void updateLowFood() {
		// Hysteresis: the flag sets at 20 or below and clears only at 60 or above, so it does not
		// flicker between those values.
		if (lowFoodFlag == 1 && taxRate >= 60) {
			lowFoodFlag = 0;
		} else if (lowFoodFlag == 0 && taxRate <= 20) {
			lowFoodFlag = 1;
		}
	}

	private void runRandomEvent() {
		// About half the events are bad ones (4 to 7) and half good ones (1 to 3); randomInt's
		// bounds decide the exact split.
		boolean negative = randomInt(0, 100) > 50;
		GameState building = null;
		statusText = null;
		selectedBuilding = null;
		int eventType;
		if (negative) {
			eventType = randomInt(4, 7);
		} else {
			eventType = randomInt(1, 3);
		}
		switch (eventType) {
			case 1:
			case 4:
				building = null;
				byte resource = (byte) randomInt(0, 13);
				int amount;
				int textId;
				if (negative) {
					amount = 50 < city.counters[resource] ? 50 : city.counters[resource];
					textId = 48;
				} else {
					// A good event adds at most 50 and never more than the free space, using
					// capacity row 7.
					amount = 50 < animBytes[7][resource][city.direction] - city.counters[resource] ? 50 : animBytes[7][resource][city.direction] - city.counters[resource];
					textId = 46;
				}
				if (amount > 0) {
					int delta = randomInt(1, amount) * (negative ? -1 : 1);
					city.counters[resource] += delta;
					statusText = getText(textId) + "\n" + getText(158) + "\n" + getText(resourceNameIds[resource]) + " " + delta;
				} else {
					// An event that cannot apply is turned into event 0, so no message, sound or
					// command follows.
					eventType = 0;
					statusText = null;
				}
				break;
			case 2:
				building = pickRandomTile(1, -1);
				if (building != null) {
					upgradeBuilding(building);
					statusText = getText(54) + "\n" + getText(buildingNameIds[building.phase]);
				} else {
					eventType = 0;
					statusText = null;
				}
				break;
			case 3:
				building = pickRandomOfTypes(convertibleTypes);
				if (building != null) {
					byte oldPhase = building.phase;
					byte newType = targetTypes[randomInt(0, targetTypes.length - 1)];
					initBuilding(building, newType, (short) (prices[newType] * 100));
					statusText = getText(44) + "\n" + getText(buildingNameIds[oldPhase]) + " -> " + getText(buildingNameIds[newType]);
				} else {
					eventType = 0;
					statusText = null;
				}
				break;
			case 5:
				building = pickRandomTile(2, -1);
				if (building != null) {
					if (building.direction == 0) {
						byte phase = building.phase;
						statusText = getText(39) + "\n" + getText(buildingNameIds[phase]);
					} else {
						byte phase = building.phase;
						statusText = getText(38) + "\n" + getText(buildingNameIds[phase]);
					}
					downgradeBuilding(building, true);
				} else {
					eventType = 0;
					statusText = null;
				}
				break;
			case 6:
				building = pickRandomOfTypes(targetTypes);
				if (building != null) {
					byte oldPhase = building.phase;
					initBuilding(building, 0, (short) (prices[0] * 100));
					statusText = getText(44) + "\n" + getText(buildingNameIds[oldPhase]) + " -> " + getText(buildingNameIds[0]);
				} else {
					eventType = 0;
					statusText = null;
				}
				break;
			case 7:
				building = pickRandomTile(2, 0);
				if (building != null) {
					building.wood += building.speed * (1000 - building.gold - building.health) * 100 / 1000;
					building.speed = 0;
					building.state = -1;
					building.gold = (short) (1000 - building.health);
					statusText = getText(47) + "\n" + getText(buildingNameIds[building.phase]);
				} else {
					eventType = 0;
					statusText = null;
				}
				break;
			default:
				break;
		}
		selectedBuilding = building;
		if (statusText != null) {
			statusText = getText(31) + " " + (cityIndex + 1) + ":\n" + statusText;
			// Good events play sound 4 and bad ones sound 5.
			if (eventType >= 1 && eventType <= 3) {
				audio.play(4);
			} else {
				audio.play(5);
			}
			addCommand2(0, -1);
			actionTaken = true;
		}
	}
}
