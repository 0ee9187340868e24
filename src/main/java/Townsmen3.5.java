import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Townsmen3 extends MIDlet implements CommandListener, ItemCommandListener
{
	public static int tickCount;
	public boolean dirty;
	private GameScreen canvas;
	public static boolean[] flags;
	public static SoundManager audio;
	private List menuList;
	static byte[][][] dataTables;
	static short[] textIds;
	private String[] textLines;
	private String[] storedTextLines;
	private boolean textListActive = true;
	private int maxTextLine;
	private int textLine = 0;
	private int firstTextLine = 0;
	private boolean textChanged = true;
	private boolean actionPending = false;
	private int idleMode;
	private int currentMode;
	private int modeStep;
	private int actionChoice;
	private int actionDelay;
	char[] charBuffer;
	public Image[] images = new Image[64];
	byte[] spriteFrame = new byte[55];
	short[] spriteX = new short[55];
	short[] spriteY = new short[55];
	public static Font font;
	public int keyCode;
	public int gameTime;
	public int turnNumber;
	public boolean warningShown = false;
	public boolean warningActive = false;
	public int markerX = -1;
	public int markerY = -1;
	public int markerType = -1;
	public boolean scenarioComplete = false;
	public boolean hintsEnabled = true;
	public boolean tipsEnabled = true;
	public String statusText = null;
	public Tile currentTarget = null;
	public byte satisfaction = 50;
	public boolean keepStats = false;
	public int addedCount = 0;
	public int releasedCount = 0;
	public int removedCount = 0;
	public byte tradeDirection = 0;
	public byte eventCounter = 0;
	public boolean introPending = true;
	public boolean introShown = false;
	public Tile city;
	byte[] progressData = new byte[2];
	int messageCursor = 0;
	boolean showIntro = true;
	boolean levelLoaded = false;
	boolean newLevel = false;
	byte currentLevel = 0;
	boolean campaignMode = false;
	boolean redrawRequested = false;
	public byte lastChoice = 0;
	String messageText;
	public boolean turnEndPrompt = false;
	public int savedTurnNumber = 0;
	public int pageIndex = 0;
	public boolean actionTaken = false;
	boolean[] comboKeys = new boolean[6];
	int comboLength = 0;
	private short[][] groupSlots;
	private short[][] effects;
	Vector messageQueue = new Vector();
	int messageIndex = 0;
	int eventTimer = 0;
	int eventCooldown = 0;
	byte[][] eventLog = new byte[8][2];
	byte eventLogSize = 0;
	public int mapWidth;
	public int mapHeight;
	public Tile[][] tiles;
	public int cursorX;
	public int cursorY;
	int bonusTimer = 0;
	public Vector idList = new Vector();
	public int eventThreshold = 1000;
	Vector villagers = new Vector();
	byte[] menuHistory = null;
	byte menuDepth = 0;
	int menuCursor = 0;
	boolean firstItemSelected = false;
	int dialogType = 0;
	int[] menuEntries = null;
	int previousMenu = 0;
	int currentMenu = -1;
	int visibleLineCount = 0;
	public short pendingEvent = 0;
	public int[][] questData = new int[3][8];
	public Tile[] questTargets = new Tile[8];
	public int activeQuest;
	int[] deliveredGoods;
	int purchaseCount;
	int saleCount;
	Vector pendingTrades = new Vector(1);

	public void moveCursor2()
	{
		switch (keyCode)
		{
			case -6:
			// The 2-step vertical moves keep the row parity, so the cursor stays in the same
			// column of the staggered grid.
			case 50 + 6:
				if (cursorY < mapHeight - 2)
				{
					cursorY += 2;
				}
				break;
			case -5:
			case 50 + 4:
				if (cursorX < mapWidth - 1)
				{
					cursorX++;
				}
				break;
			case -2:
			case 50 + 2:
				if (cursorX > 0)
				{
					cursorX--;
				}
				break;
			case -1:
			case 50 + 0:
				if (cursorY > 1)
				{
					cursorY-=2;
				}
				break;
			case 49:
				// On a staggered grid a diagonal move changes the column only on rows of one
				// parity; on the other parity, only the row changes.
				if ((cursorY & 1) == 0)
				{
					if (cursorX > 0 && cursorY > 0)
					{
						cursorX--;
						cursorY--;
					}
				}
				else if (cursorY > 0)
				{
					cursorY--;
				}
				break;
			case 50 + 1:
				if ((cursorY & 1) > 0)
				{
					if (cursorX < mapWidth - 1 && cursorY > 0)
					{
						cursorX++;
						cursorY--;
					}
				}
				else if (cursorY > 0)
				{
					cursorY--;
				}
				break;
			case 50 + 5:
				if ((cursorY & 1) == 0)
				{
					if (cursorX > 0 && cursorY < mapHeight - 1)
					{
						cursorX--;
						cursorY++;
					}
				}
				else if (cursorY < mapHeight - 1)
				{
					cursorY++;
				}
				break;
			case 50 + 7:
				if ((cursorY & 1) > 0)
				{
					if (cursorX < mapWidth - 1 && cursorY < mapHeight - 1)
					{
						cursorX++;
						cursorY++;
					}
				}
				else if (cursorY < mapHeight - 1)
				{
					cursorY++;
				}
				break;
		}
	}

	public void handleKeyAction()
	{
		switch (keyCode)
		{
			case -20:
			case 50 + 3:
				useItem();
				break;
			case -21:
				checkTurnEnd();
				useItem();
				break;
			case 48:
				dirty = true;
				break;
			default:
				break;
		}
		keyCode = 0;
	}

	public void useItem()
	{
		if (actionPending)
		{
			if (isOutOfTiles())
			{
				int i, j;
				Villager farmer = null;
				int farmerIndex = j = 0;
				for (i = 0; i < villagers.size(); i++)
				{
					// The last matching villager wins. farmer stays null if no task-3 villager
					// works on the cursor tile, and the code below then dereferences it.
					if (tiles[cursorY][cursorX] == ((Villager) villagers.elementAt(i)).workplace && ((Villager) villagers.elementAt(i)).task == 3)
					{
						farmer = ((Villager) villagers.elementAt(i));
						farmerIndex = i;
					}
				}
				short[] tipArray = new short[3];
				tipArray[j++] = 1;

				if (actionChoice == 0)
				{
					tipArray[j++] = 0;
					tipArray[j++] = (short) 188;

					// Closing an open workplace costs satisfaction: 10 for types 6 and up, 5 below
					// that. Removing the villager instead costs 5 or 2.
					if (!farmer.workplace.closed)
					{
						if (farmer.workplace.type >= 6)
						{
							satisfaction -= 10;
						}
						else
						{
							satisfaction -= 5;
						}
					}
					if (farmer.workplace.type == 11 || farmer.workplace.type == 12 || farmer.workplace.type == 10)
					{
						refreshBuilding(farmer.workplace, false);
						farmer.workplace.animState = 1;
						spawnEffectGroup(10, 8, farmer.workplace.tileX, farmer.workplace.tileY, 0, -24, 48, 36, 0, 6, 0, 2);
					}


					// Types 10, 11 and 12 are handled by refreshBuilding above and keep their
					// staffed state, except for an open type 10.
					if (farmer.workplace.type < 6 || ((farmer.workplace.type >= 6) && (farmer.workplace.type != 11) && (farmer.workplace.type != 12) && (farmer.workplace.type != 10) || ((farmer.workplace.type == 10) && farmer.workplace.closed == false)))
					{

						farmer.workplace.staffed = false;
						farmer.workplace.closed = false;
					}

					farmer.dismissed = true;
					farmer.idle = true;
					farmer.refresh();
					releasedCount++;
				}
				else if (actionChoice == 1)
				{
					if (!farmer.workplace.closed)
					{
						if (farmer.workplace.type >= 6)
						{
							satisfaction -= 5;
						}
						else
						{
							satisfaction -= 2;
						}
					}
					tipArray[j++] = 0;
					tipArray[j++] = (short) 187;
					// Removing by index is valid only because nothing changes villagers between
					// the search and this call.
					villagers.removeElementAt(farmerIndex);
					removedCount++;
				}


				// satisfaction is a byte that starts at 50, so it is clamped at 0 after the
				// subtraction.
				if (satisfaction < 0)
				{
					satisfaction = 0;
				}
				onSatisfactionChanged();

				messageQueue.addElement(tipArray);
				changeScreen(208);
				
				return;
			}

			actionPending = false;
			actionDelay = randomRange(1, 20);
		}
		else if (actionDelay < 0)
		{
			currentMode = idleMode;
			modeStep = 1;
		}
	}

	public void handleMenuKey()
	{
		switch (keyCode)
		{
			case -20:
			case 50 + 3:
			{
				if (messageIndex <= 1 && textListActive)
				{
					messageQueue = new Vector();
					dirty = false;
					changeScreen(202);
					break;
				}
				if (!textListActive)
				{
					// Returning from a sub-view restores the stored lines and puts the cursor just
					// above the first line.
					textLine = firstTextLine - 1;
					textListActive = true;
					textChanged = true;
					textLines = storedTextLines;
					break;
				}
				messageIndex--;
				
				// messageIndex counts down, so the queue is shown from the oldest entry toward the
				// newest: size - messageIndex.
				beginTextBox((short[]) messageQueue.elementAt(messageQueue.size() - messageIndex));
				updateTextLayout();
				break;
			}
			case -1:
			case 50 + 0:
			{
				if (!textListActive)
				{
					return;
				}
				if (textLine >= firstTextLine)
				{
					textLine--;
					textChanged = true;
				}
				break;
			}
			case -6:
			case 50 + 6:
			{
				if (!textListActive)
				{
					return;
				}
				if (textLine < maxTextLine)
				{
					textLine++;
					textChanged = true;
				}
				break;
			}
		}
		keyCode = 0;
	}

	public void handleGameKey()
	{
		// The -21 key confirms a pending end-of-turn prompt and unlocks input in the same call, so
		// that key is cleared and not acted on again below.
		if (turnEndPrompt && keyCode == -21)
		{
			audio.play(17);
			turnEndPrompt = false;
			actionTaken = false;
			keyCode = 0;
		}

		if (actionTaken)
			return;

		if (flags[3])
		{
			moveCursor2();
		}
		else
		{
			moveCursor();
		}
		switch (keyCode)
		{

			case 35:
			{
				Tile t = findFirstOfType(11);
				if (t != null && tiles[cursorY][cursorX].type == 13)
				{
					scrollTo(t.tileX, t.tileY);
				}
				else
				{
					scrollTo(city.tileX, city.tileY);
				}
				break;
			}
			case 42:
			{
				openMenu(143);
				break;
			}
			case -20:
			case 50 + 3:
			{
				previousMenu = 0;
				openMenu(tiles[cursorY][cursorX].type);
				break;
			}
			case -21:
			{
				activeQuest = -1;
				// Only the first quest with a nonzero flag in [1] is announced, and its flag is
				// cleared so the next press moves on to the next quest.
				for (int n = 0; n < 3; n++)
				{
					if (questData[n][1] > 0)
					{
						activeQuest = n;
						break;
					}
				}
				if (activeQuest != -1)
				{
					questData[activeQuest][1] = 0;
					audio.play(5);
					statusText = new StringBuffer().append(getText(31)).append(" ").append(questData[activeQuest][2] + 1).append(":\n").append(getText(questData[activeQuest][7])).toString();
					if (questData[activeQuest][7] == 170 - 130)
					{
						statusText = new StringBuffer().append(statusText).append("\n").append(getText(textIds[questData[activeQuest][3]])).append(" ").append(questData[activeQuest][4]).toString();
					}
					if (questTargets[activeQuest] != null)
					{
						scrollTo(questTargets[activeQuest].tileX, questTargets[activeQuest].tileY);
						addCommand2(0, -2);
						actionTaken = true;
					}
				}
				else
				{
					audio.play(16);
					turnEndPrompt = true;
					savedTurnNumber = turnNumber;
				}
				actionTaken = true;
				break;
			}

			case 48:
			{
				dirty = true;
				break;
			}
		}
		onCursorChanged();
		keyCode = 0;
	}

	public void updateKeyCombo()
	{
		switch (keyCode)
		{
			case 50 + 4:
			{
				// The code sequence is 0, 5, 4, 4, 5, 5, 7. Any wrong key resets it, and
				// completing it sets progressData[1] to 14.
				if (comboLength != 0 && comboKeys[comboLength - 1])
				{
					if (comboLength == 2 || comboLength == 3)
					{
						comboKeys[comboLength] = true;
						comboLength++;
						keyCode = 0;
					}
					else
					{
						for (int n = 0; n < comboKeys.length; n++)
						{
							comboKeys[n] = false;
						}
						comboLength = 0;
					}
				}
				else
				{
					for (int n = 0; n < comboKeys.length; n++)
					{
						comboKeys[n] = false;
					}
					comboLength = 0;
				}
				break;
			}
			case 50 + 5:
			{
				if (comboLength != 0 && comboKeys[comboLength - 1])
				{
					if (comboLength == 1 || comboLength == 4 || comboLength == 5)
					{
						comboKeys[comboLength] = true;
						comboLength++;
						keyCode = 0;
					}
					else
					{
						for (int n = 0; n < comboKeys.length; n++)
						{
							comboKeys[n] = false;
						}
						comboLength = 0;
					}
				}
				else
				{
					for (int n = 0; n < comboKeys.length; n++)
					{
						comboKeys[n] = false;
					}
					comboLength = 0;
				}
				break;
			}
			case 50 + 7:
			{
				if (comboLength != 0 && comboKeys[comboLength - 1])
				{
					progressData[1] = 14;
					verifyKeys();
					for (int n = 0; n < comboKeys.length; n++)
					{
						comboKeys[n] = false;
					}
					comboLength = 0;
				}
				break;
			}
			case 48:
			{
				for (int n = 0; n < comboKeys.length; n++)
				{
					comboKeys[n] = false;
				}
				comboLength = 0;
				// A 0 key always starts a new sequence from position 0.
				comboKeys[comboLength] = true;
				comboLength++;
				keyCode = 0;
				break;
			}
			default:
			{
				if (keyCode != 0)
				{
					for (int n = 0; n < comboKeys.length; n++)
					{
						comboKeys[n] = false;
					}
					comboLength = 0;
				}
				break;
			}
		}
	}

	public void handleCodeInput()
	{
		switch (keyCode)
		{
			case -22:
			{
				if (currentMenu == 113 + 2) break;
				// menuEntries is stored as pairs of (text, target), so [1] is the first item's
				// target and targets sit at odd indices.
				if (menuEntries[1] == 164 - 64)
				{
					handleDialogResult();
					break;
				}
				firstItemSelected = true;
				previousMenu = currentMenu;
				if (menuDepth > 0)
				{
					menuDepth--;
				}
				menuCursor = menuHistory[menuDepth];
				openMenu(menuEntries[1]);
				break;
			}
			case -6:
			case 50 + 6:
			{
				for (int n = 0; n < menuEntries.length; n += 2)
				{
					if (menuEntries[n + 1] == 106)
					{
						openMenu(menuEntries[n + 1]);
						break;
					}
				}
				break;
			}
			case -2:
			case 50 + 2:
			{
				// The cursor moves in steps of 2 over pairs and wraps at both ends.
				if (menuCursor <= 0)
				{
					menuCursor = menuEntries.length - 2;
				}
				else
				{
					menuCursor -= 2;
				}
				break;
			}
			case -5:
			case 50 + 4:
			{
				if (menuCursor >= menuEntries.length - 2)
				{
					menuCursor = 0;
				}
				else
				{
					menuCursor += 2;
				}
				break;
			}
			case -21:
			case -20:
			case 50 + 3:
			{
				keyCode = 0;

				if (menuCursor == 0)
				{
					firstItemSelected = true;
				}
				else
				{
					firstItemSelected = false;
				}

				if (menuEntries[menuCursor + 1] == 100)
				{
					handleDialogResult();
				}
				else if (menuEntries[menuCursor + 1] == 107 || menuEntries[menuCursor + 1] == 106)
				{
					openMenu(menuEntries[menuCursor + 1]);
				}
				else if (menuEntries[menuCursor + 1] != 111 && (firstItemSelected || menuEntries[menuCursor + 1] == tiles[cursorY][cursorX].type || currentMenu == 178 || (currentMenu >= 168 && currentMenu <= 177) || (currentMenu >= 49 + 75 + 2 && currentMenu <= 168 - 30)))
				{
					previousMenu = currentMenu;
					openMenu(menuEntries[menuCursor + 1]);
					if (menuDepth > 0)
					{
						menuDepth--;
						// When a sub-menu is left from menu 178, an item other than the first pops
						// one extra history level.
						if (previousMenu == 178 && menuCursor != 0) menuDepth--;
					}
					menuCursor = menuHistory[menuDepth];
					// The restored cursor may point past the end of a shorter menu, so it falls
					// back to the first item.
					if (menuEntries.length - 1 < menuCursor)
					{
						menuCursor = 0;
					}
				}
				else
				{
					previousMenu = currentMenu;
					openMenu(menuEntries[menuCursor + 1]);
					// The cursor is pushed before descending so that backing out can restore it.
					menuHistory[menuDepth] = (byte) menuCursor;
					menuDepth++;
					menuCursor = 0;
				}

				break;
			}
			case -1:
			case 50 + 0:
			{
				for (int n = 0; n < menuEntries.length; n += 2)
				{
					if (menuEntries[n + 1] == 107)
					{
						openMenu(menuEntries[n + 1]);
						break;
					}
				}
				break;
			}


			case 42:
			{
				if (currentMenu == 143)
					changeScreen(202);
				break;
			}
			case 48:
			{
				if (currentMenu == 116 + 29)
					changeScreen(202);
				break;
			}


			default:
				break;
		}
		keyCode = 0;
	}

	private void clearRedraw()
	{
		redrawRequested = false;
	}

	public void startGame()
	{
		updateTextLayout();
		// Works out how many text lines fit below the layout header on the 299-pixel-high screen.
		visibleLineCount = (299 - layoutMetrics[92] - 1 - 91) / font.getHeight();

		if (canvas == null)
		{
			redrawRequested = false;
			lastChoice = (byte) 0;

			canvas = (GameScreen) buildScreen(tickCount);

			canvas.start2(true, true);
			changeScreen(201);
		}
		else
		{
			canvas.animating = true;
		}

		dirty = false;
		pageIndex = 0;
		textChanged = true;
	}

	public void handleDialogResult()
	{
		if (currentMenu == 144)
		{
			cleanupLevel();
			canvas.animating = false;
			canvas.running = false;
			canvas = null;
			// The campaign moves on until level 14. Stored progress only ever increases and is
			// saved through verifyKeys.
			if (campaignMode && currentLevel < 14)
			{
				showIntro = true;
				newLevel = true;
				keepStats = true;
				currentLevel++;
				gameTime = 0;
				try
				{
					loadLevel(currentLevel);
				}
				catch (Exception e)
				{
				}
				// progressData[1] is raised only when the level just reached is beyond the stored
				// one.
				if (progressData[1] < currentLevel)
				{
					progressData[1] = currentLevel;
					verifyKeys();
				}
				canvas = null;
				levelLoaded = true;
				enterScreen(11, true);
			}
			else
			{
				finishGame(4);
			}
		}
		else if (currentMenu == 141)
		{
			// the trade is counted once if any goods were delivered
			for (int i = 0; i < deliveredGoods.length; i++)
			{
				if (deliveredGoods[i] > 0)
				{
					if (tradeDirection == 1)
					{
						purchaseCount++;
					}
					else
					{
						saleCount++;
					}
					break;
				}
			}
			for (int i = 0; i < city.stock.length; i++)
			{
				if (i == 9)
				{
					// Stock slot 9 has no storage limit.
					city.stock[9] += deliveredGoods[i];
				}
				else
				{
					// goods above the storage capacity are dropped
					int room = dataTables[7][i][city.level] - city.stock[i];
					// Delivered amounts are trimmed to the room left, so deliveredGoods ends up
					// holding what was actually stored.
					if (room > 0)
					{
						if (room <= deliveredGoods[i])
						{
							deliveredGoods[i] = room;
						}
						city.stock[i] += deliveredGoods[i];
					}
				}
			}
			changeScreen(202);
		}
		else
		{
			if (dialogType == 11 && activeQuest != -1)
			{
			}
			if (currentMenu >= 6)
			{
			}
			changeScreen(202);
			if (!messageQueue.isEmpty())
			{
				changeScreen(208);
			}
		}
		previousMenu = 0;
		currentMenu = -1;
	}

	public void buildMainMenu()
	{
		startMenu(0, 16);
		addMenuItem(18);
		addMenuItem(20);
		addMenuItem(21);
		addMenuItem(22);
		addMenuItem(23);
		addMenuItem(25);
		addMenuItem(26);
		addMenuItem(27);
		addMenuItem(28);
		addMenuItem(29);
		addMenuItem(32);
		addMenuItem(30);
		addMenuItem(31);
		addMenuItem(38);
		addMenuItem(39);
		addMenuItem(42);
		addMenuItem(43);
		addMenuItem(45);
		addMenuItem(40);
		addMenuItem(41);
		addMenuItem(49);
		addMenuItem(33);
		addMenuItem(34);
		addMenuItem(35);
		addMenuItem(36);
		addMenuItem(37);
		addMenuItem(38);
		addMenuItem(39);
		addMenuItem(44);
		addMenuItem(46);
		addMenuItem(47);
	}

	public void onEnter()
	{
	}

	public void buildOptionMenu()
	{
		addMenuItem(17);
		addMenuItem(23);
		addMenuItem(18);
		addMenuItem(19);
		addMenuItem(24);
		addMenuItem(0);
		addMenuItem(45);
		addMenuItem(47);
		addMenuItem(39);
		addMenuItem(50);
		addMenuItem(51);
		addMenuItem(52);
		addMenuItem(53);
		addMenuItem(54);
	}

	public void onExit()
	{
	}

	public void assignTasks(Tile t)
	{
		switch (t.type)
		{
			// Types 6, 7 and 15 fall through on purpose: they get both a worker and a resident,
			// while type 13 gets only a resident.
			case 196 - 190:
			case 7:
			case 205 - 190:

				t.worker = new Villager(this, 1, t, city);
			case 207 - 194:
				t.resident = new Villager(this, 0, t, null);
				break;

			case 168 - 160:
			case 171 - 162:
			case 172 - 162:
				// A closed type-10 building gets no worker.
				if (t.type == 172 - 162 && t.closed)
				{
				}
				else
				{
					t.worker = new Villager(this, 1, t, city);
				}



				break;
		}
	}

	public void assignTasksToMap()
	{
		int x, y;
		for (y = mapHeight; --y >= 0 ;)
		{
			for (x = mapWidth; --x >= 0 ;)
			{
				Tile t = tiles[y][x];
				// Types below 6 are terrain and get no villagers.
				if (t.type >= 196 - 190)
				{
					assignTasks(t);
				}
			}
		}
	}

	public void resetBuilding(Tile t)
	{
		t.type = 0;
		// This test always passes because type was just set to 0, so every reset rolls a new
		// variant.
		if (t.type >= 0 && t.type < 196 - 190)
		{
			t.variant = (byte) randomRange(0, 3);
		}
		t.level = 0;
		t.state = 0;
		for (int i = 0; i < 3; i++)
		{
			t.workerSlots[i] = 0;
			t.workerTimers[i] = 0;
		}
		for (int i = 14; --i >= 0 ;)
		{
			t.stock[i] = 0;
		}

		t.animState = 0;
		t.progress = 0;
		t.timer = 0;
		t.damage = 0;
		t.counter = 0;
		// Villagers are removed before the references are cleared, so no villager is left pointing
		// at the reset tile.
		if (t.resident != null)
		{
			t.resident.remove(true);
			t.resident = null;
		}
		if (t.worker != null)
		{
			t.worker.remove(true);
			t.worker = null;
		}
	}

	private void resetGame()
	{
		purchaseCount = 0;
		saleCount = 0;
		bonusTimer = 0;
		pendingTrades.removeAllElements();
		gameTime = 0;
		turnNumber = 0;
		reset();
		activeQuest = -1;
		warningActive = false;
		warningShown = false;
		scenarioComplete = false;
		tipsEnabled = true;
		markerX = -1;
		markerY = -1;
		markerType = -1;
		hintsEnabled = true;
		// keepStats carries satisfaction and trade direction into the next campaign level just
		// once; it is cleared right after.
		if (!keepStats)
		{
			satisfaction = 50;
			tradeDirection = 0;
		}
		keepStats = false;
		addedCount = 0;
		releasedCount = 0;
		removedCount = 0;
		eventCounter = (byte) 0;
		pendingEvent = (byte) 0;
		eventTimer = 0;
		eventCooldown = 0;
		actionTaken = false;
		turnEndPrompt = false;
		statusText = null;
		currentTarget = null;
		eventLog = new byte[4 + 4][2];
		eventLogSize = 0;
		messageQueue = new Vector();
		idList = new Vector();
		villagers = new Vector();
		messageCursor = 0;
		introPending = true;
		introShown = false;
		eventThreshold = 1000;
	}

	private void initEffects()
	{
		// group layout: [0] remaining duration, [1] effect count, [2..3] tile,
		// [4..11] spawn parameters, [12..19] effect slots
		groupSlots = new short[1 + 6 + 1][8 + 2 + 5 + 5];
		// effect layout: [0] start delay, [1..2] position, [3] frames left, [4] frame time, [5] frame timer
		effects = new short[64][6];
		clearEffects();
	}

	private void clearEffects()
	{
		for (int i = 1 + 6 + 1; --i >= 0 ;)
		{
			groupSlots[i][0] = -1;
		}
		for (int i = 64; --i >= 0 ;)
		{
			effects[i][0] = -1;
		}
	}

	private void updateEffect(int e)
	{
		{

			if (effects[e][0] != -1)
			{
				// A positive value in [0] is a start delay. At 0 the effect is visible, and it
				// steps frames each time the frame timer [5] runs out.
				if (effects[e][0] > 0)
				{
					effects[e][0]--;
				}
				else
				{

					{
						if (effects[e][5] > 0)
						{
							effects[e][5]--;
						}
						else
						{
							// [3] counts down frames, so an effect started with 2 shows frames 2,
							// 1 and 0 and then frees itself.
							if (effects[e][3] == 0)
							{
								effects[e][0] = -1;
							}
							else
							{
								effects[e][3]--;
								effects[e][5] = effects[e][4];
							}
						}
					}
				}
			}
		}
	}

	private void initEffect(int e, int x, int y, int spreadX, int spreadY, int minDelay, int maxDelay, int minFrameTime, int maxFrameTime)
	{
		{ effects[e][0] = (short) randomRange(minDelay, maxDelay); }
		effects[e][1] = (short) (x + randomRange(0, spreadX));
		effects[e][2] = (short) (y + randomRange(0, spreadY));
		effects[e][3] = (2);
		effects[e][4] = (short) randomRange(minFrameTime, maxFrameTime);
		effects[e][5] = effects[e][4];
	}

	private void updateEffects()
	{
		for (int i = 1 + 6 + 1; --i >= 0 ;)
		{
			if (groupSlots[i][0] != -1)
			{
				int doneCount = 0;
				// Each pass restarts finished effects while the group still has duration left.
				// Once the duration reaches 0, finished effects are retired to -1, and the group
				// is freed when every slot is -1.
				for (int ei = 0; ei < groupSlots[i][1]; ei++)
				{
					int e = groupSlots[i][12 + ei];
					if (e == -1)
					{
						doneCount++;
					}
					else if (effects[e][0] != -1)
					{
						updateEffect(e);
					}
					else if (groupSlots[i][0] > 0)
					{
						initEffect(e, groupSlots[i][4], groupSlots[i][5], groupSlots[i][6], groupSlots[i][7], groupSlots[i][8], groupSlots[i][9], groupSlots[i][10], groupSlots[i][11]);
					}
					else
					{
						groupSlots[i][12 + ei] = -1;
					}
				}

				if (groupSlots[i][0] > 0)
				{
					groupSlots[i][0]--;
				}
				else
				{
					// Freeing the group also removes its entry from the tile's effectSlots so the
					// tile stops drawing it.
					if (doneCount == groupSlots[i][1])
					{
						groupSlots[i][0] = -1;
						unlinkEffect(i);
					}
				}
			}
		}
	}

	private void drawEffects(Graphics g, int e0)
	{
		if (groupSlots[e0][0] == -1)
			return;
		for (int ei = 0; ei < groupSlots[e0][1]; ei++)
		{
			int e = groupSlots[e0][12 + ei];
			// Effects still in their start delay (value above 0) are not drawn.
			if (e == -1 || effects[e][0] == -1)
			{
			}
			else if (effects[e][0] == 0)
			{
				// Pixel x depends on the row as well as the column, matching the staggered rows
				// used by moveCursor2.
				int x = tileToPixelX(groupSlots[e0][8 - 6], groupSlots[e0][8 - 5]) + effects[e][1];
				int y = tileToPixelY(groupSlots[e0][8 - 5]) + effects[e][2];
				// Every effect is drawn through the shared sprite slot 28, so its frame and
				// position are overwritten before each draw.
				spriteFrame[8 + 4 + 16] = (byte) effects[e][3];
				spriteX[8 + 4 + 16] = (short) x;
				spriteY[8 + 4 + 16] = (short) y;
				drawSprite(g, 8 + 4 + 16);
			}
		}
	}

	public void spawnEffectGroup(int duration, int count, int tx, int ty, int offsetX, int offsetY, int spreadX, int spreadY, int minDelay, int maxDelay, int minFrameTime, int maxFrameTime)
	{
		// Group slots hold at most 8 effect indices, so larger counts are capped; for example a
		// count of 12 claims only 8 effects.
		int effectsPerSpawn = count < 8 ? count : 8;
		for (int i = 8; --i >= 0 ;)
		{
			if (groupSlots[i][0] == -1)
			{
				groupSlots[i][1] = (short) (0);
				groupSlots[i][8 - 6] = (short) tx;
				groupSlots[i][8 - 5] = (short) ty;
				groupSlots[i][4] = (short) offsetX;
				groupSlots[i][5] = (short) offsetY;
				groupSlots[i][6] = (short) spreadX;
				groupSlots[i][7] = (short) spreadY;
				groupSlots[i][8] = (short) minDelay;
				groupSlots[i][9] = (short) maxDelay;
				groupSlots[i][10] = (short) minFrameTime;
				groupSlots[i][11] = (short) maxFrameTime;

				short ei = (short) 0;
				for (short e = 0; e < 64; e++)
				{
					if (ei >= effectsPerSpawn)
					{
						break;
					}
					if (effects[e][0] == -1)
					{
						initEffect(e, offsetX, offsetY, spreadX, spreadY, minDelay, maxDelay, minFrameTime, maxFrameTime);

						groupSlots[i][12 + ei] = e;
						ei++;
					}
				}
				// If no free effect was found, the group keeps [0] == -1 and stays free, and it is
				// never linked to a tile.
				if (ei != 0)
				{
					groupSlots[i][0] = (short) duration;
					groupSlots[i][1] = (short) ei;
					linkEffect(i);
				}
				// Unused index slots are set to -1 so updateEffects counts them as done and
				// drawEffects skips them.
				for (; ei < 8; ei++)
				{
					groupSlots[i][12 + ei] = -1;
				}
				// Only the first free group is used; if all 8 are busy, the spawn is silently
				// dropped.
				break;
			}
		}
	}

	private void linkEffect(int e0)
	{
		Tile t = tiles[groupSlots[e0][3]][groupSlots[e0][8 - 6]];
		for (int i = 8; --i >= 0 ;)
		{
			if (t.effectSlots[i] == -1)
			{
				t.effectSlots[i] = (byte) e0;
				t.effectCount++;
				break;
			}
		}
	}

	private void unlinkEffect(int e0)
	{
		// A group whose stored tile lies outside the current map is freed without touching any
		// tile.
		if (groupSlots[e0][3] < 0 || groupSlots[e0][3] >= tiles.length || groupSlots[e0][8 - 6] < 0 || groupSlots[e0][8 - 6] >= tiles[0].length)
		{
			return;
		}

		Tile t = tiles[groupSlots[e0][3]][groupSlots[e0][8 - 6]];
		for (int i = 8; --i >= 0 ;)
		{
			if (t.effectSlots[i] == e0)
			{
				t.effectSlots[i] = -1;
				t.effectCount--;
				break;
			}
		}
	}

	public void paint(Graphics g)
	{
		switch (tickCount)
		{
			case 1:
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 240, 299);
				if (images[38] != null)
				{
					g.drawImage(images[38], 120, 149, 3);
				}
				break;
			}
			case 2:
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 299);
				if (images[39] != null)
				{
					drawScrollBars(g, 0, 0);
					g.drawImage(images[39], 120, 134, 3);
				}
				break;
			}
			case 11:
			{
				paintScreen(g);
				break;
			}

			// Message screen: messageText is centred using the default font, not the game font.
			case 150 - 137:
			{
				String s = messageText;
				g.setColor(0);
				g.fillRect(0, 0, 240, 299);


				g.setColor(0xFFFFFF);
				g.drawString(s, 120 - Font.getDefaultFont().stringWidth(s) / 2, 149 - Font.getDefaultFont().getHeight() / 2, 4 + 16);
				break;
			}
		}
	}
}
