import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen3 extends MIDlet implements CommandListener, ItemCommandListener {
	public static int tickCount;
	public static byte[] dataBuffer;
	private GameScreen canvas;
	char[] textChars;
	public int timeLimit;
	public int timeLimitSeconds;
	public boolean gameWon = false;
	public boolean eventActive = false;
	public int eventTimer = -1;
	public boolean gameLost = false;
	public boolean autoScroll = true;
	public boolean hintsOn = true;
	public byte taxRate = 50;
	public int totalIncome = 0;
	public int totalExpenses = 0;
	public int totalDeaths = 0;
	public byte eventPending = 0;
	public byte difficulty = 0;
	public boolean soundOn = true;
	public boolean vibrationOn = false;
	public GameState marketCell;
	public int elapsedTime = 0;
	int viewX = 0;
	int viewY = 0;
	byte[][] tasks = new byte[8][2];
	byte taskCount = 0;
	public int gridWidth;
	public int gridHeight;
	public GameState[][] grid;
	public Vector idList = new Vector();
	public int money = 1000;
	Vector villagers = new Vector();
	int score = 0;
	public short dayCount = 0;
	public short orderTimer;
	public byte orderCount;
	public int[][] orders = new int[3][8];
	public GameState[] orderCells = new GameState[8];
	public static byte[][] researchLevels = {
		{0,0},
		{0,0},
		{0,0},
		{0,0},
		{0,2},
		{0,2},
		{2,2},
		{2,2},
		{2,2},
		{2,2},
		{2,2},
		{2,2},
		{2,2},
		{2,2},
		{2,2},
		{2,2}};

	Vector itemGroups = new Vector(1);

	/**
	 * Writes the settings block. loadSettings reads the same fields in the same order and widths,
	 * so any change must be made in both methods.
	 */
	public void saveSettings (DataOutputStream output) throws Exception {
		output.writeInt(money);
		output.writeInt(score);
		
		output.writeInt(elapsedTime);	
		output.writeInt(timeLimit);
		// Grid size and view position are stored as single bytes, so values above 127 come back
		// negative on load.
		output.writeByte((byte)gridWidth);
		output.writeByte((byte)gridHeight);
		output.writeByte((byte)viewX);
		output.writeByte((byte)viewY);																	
		output.writeByte(taxRate);			
		output.writeInt(totalIncome);
		output.writeInt(totalExpenses);
		output.writeInt(totalDeaths);
		output.writeShort(dayCount);
		byte bTemp = 0;
		if (eventPending != 0) { bTemp = 1; }
		if (eventActive) { bTemp |= 2; }
		if (eventTimer != -1) {
			// Only whole hundreds of the event timer survive, and the load side keeps four bits.
			// For example, 350 is stored as 3 and loads as 300. Values of 1600 and up spill into
			// the next flag byte position and are cut short.
			bTemp |= (eventTimer/100) << 2;
		}
		output.writeByte(bTemp);
		output.writeByte(difficulty);
		bTemp = 0;
		if (gameWon) { bTemp = 1; }
		if (gameLost) { bTemp |= 2; }
		if (soundOn) { bTemp |= 4; }
		if (vibrationOn) { bTemp |= 8; }		
		if (hintsOn) { bTemp |= 16; }
		if (autoScroll) { bTemp |= 32; }		
		output.writeByte(bTemp);
		// research levels are stored plus one, two bits each
		output.writeByte((byte)((byte)((byte)((byte)((researchLevels[6][0]+1)|(researchLevels[6][1]+1)<<2)|(researchLevels[7][0]+1)<<4)|(researchLevels[7][1]+1)<<6)));
		output.writeByte((byte)((byte)((byte)((byte)((researchLevels[8][0]+1)|(researchLevels[8][1]+1)<<2)|(researchLevels[9][0]+1)<<4)|(researchLevels[10][0]+1)<<6)));
		output.writeByte((byte)((byte)((byte)((byte)((researchLevels[13][0]+1)|(researchLevels[14][0]+1)<<2)|(researchLevels[15][0]+1)<<4)|(researchLevels[15][1]+1)<<6)));
		output.writeByte(taskCount);
		for (int i=0; i<tasks.length; i++) {
			output.writeByte(tasks[i][0]);
			output.writeByte(tasks[i][1]);			
		}
	}

	/**
	 * Reads what saveSettings wrote and replaces the grid with an empty array of the stored size.
	 * loadCells must run afterwards to fill it.
	 */
	public void loadSettings (DataInputStream input) throws Exception {	
		money = input.readInt();
		score = input.readInt();
		
		elapsedTime = input.readInt();		
		timeLimit = input.readInt();
		timeLimitSeconds = timeLimit/100;
		gridWidth = input.readByte();
		gridHeight = input.readByte();
		grid = null;
		grid = new GameState[gridHeight][gridWidth];
		viewX = input.readByte();
		viewY = input.readByte();
		taxRate = input.readByte();
		totalIncome = input.readInt();
		totalExpenses = input.readInt();
		totalDeaths = input.readInt();
		dayCount = input.readShort();
		byte bTemp = input.readByte();
		eventPending = (byte)(bTemp>>0&1);
		eventActive = ((bTemp>>1&1)==1)?true:false;
		// A stored zero means no timer. That is why a timer under 100 at save time loads as -1.
		eventTimer = (bTemp>>2&15)*100;
		if (eventTimer == 0) eventTimer = -1;
		difficulty = input.readByte();
		bTemp = input.readByte();
		gameWon = ((bTemp>>0&1)==1)?true:false;
		gameLost = ((bTemp>>1&1)==1)?true:false;
		soundOn = ((bTemp>>2&1)==1)?true:false;
		vibrationOn = ((bTemp>>3&1)==1)?true:false;
		hintsOn = ((bTemp>>4&1)==1)?true:false;
		autoScroll = ((bTemp>>5&1)==1)?true:false;		
		bTemp = input.readByte();
		// Each two-bit field holds the level plus one, so stored levels run from -1 to 2.
		researchLevels[6][0] = (byte)((bTemp&3)-1);
		researchLevels[6][1] = (byte)(((bTemp>>2)&3)-1);
		researchLevels[7][0] = (byte)(((bTemp>>4)&3)-1);
		researchLevels[7][1] = (byte)(((bTemp>>6)&3)-1);
		bTemp = input.readByte();
		researchLevels[8][0] = (byte)((bTemp&3)-1);
		researchLevels[8][1] = (byte)(((bTemp>>2)&3)-1);
		researchLevels[9][0] = (byte)(((bTemp>>4)&3)-1);
		researchLevels[10][0] = (byte)(((bTemp>>6)&3)-1);
		bTemp = input.readByte();
		researchLevels[13][0] = (byte)((bTemp&3)-1);
		researchLevels[14][0] = (byte)(((bTemp>>2)&3)-1);
		researchLevels[15][0] = (byte)(((bTemp>>4)&3)-1);
		researchLevels[15][1] = (byte)(((bTemp>>6)&3)-1);
		taskCount = input.readByte();
		// All eight task slots are always read, whatever taskCount says, to match the writer.
		for (int i=0; i<tasks.length; i++) {
			tasks[i][0] = input.readByte();
			tasks[i][1] = input.readByte();			
		}
	}
	
	/**
	 * Layout: the group count as an int, then for each group a size byte followed by its
	 * villagers. A group of more than 127 entries would not load back.
	 */
	public void saveItemGroups (DataOutputStream output) throws Exception {			
		output.writeInt(itemGroups.size());
		if (itemGroups.size() > 0) {
			for (int j=0; j<itemGroups.size(); j++) {
				output.writeByte((byte)((Villager[])itemGroups.elementAt(j)).length);
				for (int i=0; i<((Villager[])itemGroups.elementAt(j)).length; i++) {
					saveVillager(((Villager[])itemGroups.elementAt(j))[i], output);
				}
			}
		}
	}

	public void loadItemGroups (DataInputStream input) throws Exception {
		itemGroups = new Vector();
		int t = input.readInt();
		if (t > 0) {
			for (int j=0; j<t; j++) {
				byte groupSize = input.readByte();
				Villager[] group = null;
				group = new Villager[groupSize];
				for (int i=0; i<groupSize; i++) {
					// Position 0,0 with facing -1 means a marked-only villager here has no cell
					// slot to take from, and villager stays null.
					group[i] = loadVillager(input, 0, 0, -1);
				}
				itemGroups.addElement(group);
			}
		}
	}

	/**
	 * Every cell writes two bytes. Optional parts follow, decided by the tick flag and the phase.
	 * loadCells has to take the same branches in the same order.
	 */
	public void saveCells (DataOutputStream output) throws Exception {
		for (int j=0; j<gridHeight; j++) {
			for (int i=0; i<gridWidth; i++) {
				
				GameState cell = grid[j][i];				
				
				// flags: tick, front sprite, back sprite, dirty, selected, facing from bit 5
				byte bTemp = 0;
				if (cell.tick > 0) bTemp = 1;
				if (cell.front != null) {
					bTemp |= (byte)2;
				}
				if (cell.back != null) {
					bTemp |= (byte)4;
				}
				if (cell.dirty) bTemp |= (byte)8;
				if (cell.selected) bTemp |= (byte)16;
				if (cell.facing > 0) {
					// Facing sits in bits 5 to 7 of a byte. The reader masks with 15, but the byte
					// only holds three bits there.
					bTemp |= cell.facing << 5;
				}
				output.writeByte(bTemp);
				bTemp = 0;
				// Phase uses the low five bits and level the top three. For example, phase 13 at
				// level 2 gives 13 | 64 = 77.
				bTemp = (byte)(cell.phase | cell.level<<5);
				output.writeByte(bTemp);
				
				if (cell.tick > 0) {
					output.writeShort(cell.tick);
				}
				
				if (cell.phase >= 6) {
					bTemp = 0;
					// State is shifted up by one so that -1 fits in four bits as 0.
					bTemp = (byte)((cell.direction | (cell.state + 1) << 4));
					output.writeByte(bTemp);					
					output.writeShort(cell.wood);
					output.writeShort(cell.gold);
					output.writeShort(cell.health);
					switch (cell.phase) {
					case 6:
					case 7:
					case 8:						
					case 9:
					case 10:
					case 15:{
						output.writeShort(cell.food);
						writeResources(cell, null, output);

						break;}
					case 12:{
						output.writeShort(cell.food);

						break;}
					case 13:{
						output.writeShort(cell.food);
						writeResources(cell, null, output);
						// Counter 9 is written as a full int for phase 13, on top of the one-byte
						// resource list.
						output.writeInt(cell.counters[9]);

						break;}
					}
				} else {
					switch (cell.phase) {
					case 1:
					case 3:
						output.writeShort(cell.positionX[0]);
						output.writeShort(cell.positionY[0]);

						break;
					case 4:
					case 5:
						for (int i2=0; i2<3; i2++) {
							output.writeShort(cell.positionX[i2]);
							output.writeShort(cell.positionY[i2]);
						}

						break;
					}
				}				
			}
		}	
	}

	/**
	 * With home set, the stream is in a reduced layout. It has no wood, gold, health or food, a
	 * single coordinate per position, the tick in hundreds and the level fixed at 1. The front and
	 * back arrays, when given, collect the sprite flags for loadCellSprites.
	 */
	public void loadCells (DataInputStream input, boolean[][] front, boolean[][] back, boolean home) throws Exception {
		for (int j=0; j<gridHeight; j++) {
			for (int i=0; i<gridWidth; i++) {
				GameState cell = new GameState();
				cell.count = (byte)i;
				cell.index = (byte)j;
				grid[j][i] = cell;
				byte tempVal = input.readByte();
				boolean spawn = ((tempVal>>0&1)==1)?true:false;
				if (front != null) front[j][i] = ((tempVal>>1&1)==1)?true:false;
				if (back != null) back[j][i] = ((tempVal>>2&1)==1)?true:false; 
				cell.dirty = ((tempVal>>3&1)==1)?true:false;
				cell.selected = ((tempVal>>4&1)==1)?true:false;
				cell.facing = (byte)(tempVal>>5&15);
				
				tempVal = input.readByte();
				cell.phase = (byte)(tempVal&31);
				if (home) cell.level = 1;
				else cell.level = (byte)(tempVal >> 5&7);
				
				// The stored flag alone decides whether a tick was written, so it is read here
				// even if the tick was zero.
				if (spawn) {
					cell.tick = input.readShort();
					if (home) cell.tick *= 100;
					if (cell.phase >= 6) {
						if (cell.facing == 0) {
							spawnEffectGroup(cell.tick, 8, cell.count, cell.index, 0, -24, 48, 36, 0, 6, 0, 2);
						} else if (cell.facing == 1){
							spawnEffectGroup(cell.tick, 8, cell.count, cell.index, 0, -24, 48, 36, 0, 8, 0, 2);
						} else {
							spawnEffectGroup(cell.tick, 8, cell.count, cell.index, 0, -24, 48, 36, 0, 6, 0, 2);
						}
					} else {
						spawnEffectGroup(cell.tick, 4, cell.count, cell.index, 0, -24, 48, 36, 0, 10, 0, 2);
					}
				}

				if (cell.phase >= 6) {
					
					byte bTemp = input.readByte();
					cell.direction = (byte)(bTemp&15);
					cell.state = (byte)(((bTemp>>4&15)-1));
					// A state of -1 means a stopped cell, and every other state moves at speed 20.
					if (cell.state == -1) {
						cell.speed = 0;
					} else {
						cell.speed = 20;
					}
					
					if (home) {
						cell.wood = 0;
						cell.gold = 0;
						cell.health = 0;
					} else {
						cell.wood = input.readShort();
						cell.gold = input.readShort();
						cell.health = input.readShort();
					}
					switch (cell.phase) {
					case 6:
					case 7:
					case 8:						
					case 9:
					case 10:
					case 15: {
						
						if (home) {
							cell.food = 0;
						} else {
							cell.food = input.readShort();
						}
						// This is read on the home path as well, so resource data is present in
						// both layouts.
						readResources(cell, null, input);
						
						break;}
					case 12:{
						if (home) {
							cell.food = 0;
						} else {
							cell.food = input.readShort();
						}
						break;}
					case 13:{
						
						if (home) {
							cell.food = 0;
						} else {
							cell.food = input.readShort();
						}
						readResources(cell, null, input);
						cell.counters[9] = input.readInt();

						break;}
					}
				} else {
					switch (cell.phase) {
						case 1:
						case 3:
							cell.positionX[0] = input.readShort();
							if (home) {
								cell.positionY[0] = cell.positionX[0];
							} else {
								cell.positionY[0] = input.readShort();
							}
							for (int i2=1; i2<3; i2++) {
								cell.positionY[i2] = 0;
								cell.positionX[i2] = 0;
							}
	
							break;
						case 4:
						case 5:
							for (int i2=0; i2<3; i2++) {
								cell.positionX[i2] = input.readShort();
								if (home) {
									cell.positionY[i2] = cell.positionX[i2];
								} else {
									cell.positionY[i2] = input.readShort();
								}
							}
	
							break;
						}
					}
				
				// If several cells have phase 13, the last one in row order becomes marketCell.
				if (grid[j][i].phase == 13) {
					marketCell = grid[j][i];
					moveCursor(marketCell.count, marketCell.index);
				}
			}
		}
	}

	/**
	 * Front sprites are written before back sprites, cell by cell. loadCellSprites relies on this
	 * order and on the flags from saveCells.
	 */
	public void saveCellSprites (DataOutputStream output) throws Exception {
		for (int j=0; j<gridHeight; j++) {
			for (int i=0; i<gridWidth; i++) {
				if (grid[j][i].front != null) {
					saveVillager(grid[j][i].front, output);
				}
				if (grid[j][i].back != null) {
					saveVillager(grid[j][i].back, output);
				}
			}
		}
	}

	public void loadCellSprites (DataInputStream input, boolean[][] front, boolean[][] back) throws Exception {
		for (int j=0; j<gridHeight; j++) {
			for (int i=0; i<gridWidth; i++) {
				// assignTasks runs on every cell before its sprites are loaded.
				assignTasks(grid[j][i]);
				if (front[j][i]) {
					grid[j][i].front = loadVillager(input, i, j, 0);
				}
				if (back[j][i]) {
					grid[j][i].back = loadVillager(input, i, j, 1);
				}
			}
		}
		
	}

	public void saveUnits (DataOutputStream output) throws Exception {
		int t = idList.size();
		// The count is one byte, so more than 127 units would read back negative and no units
		// would load.
		output.writeByte((byte)t);
		for (int i=0; i<t; i++) {
			saveVillager(((Villager)idList.elementAt(i)), output);
		}
	}

	public void loadUnits (DataInputStream input) throws Exception {
		idList = new Vector();
		int t = input.readByte();
		for (int i=0; i<t; i++) {
			Villager loadedVillager = loadVillager(input, 0, 0, -1);
			idList.addElement(loadedVillager);
		}
	}
	
	public void saveReserves (DataOutputStream output) throws Exception {
		int t = villagers.size();
		output.writeByte((byte)t);
		for (int i=0; i<t; i++) {
			saveVillager(((Villager)villagers.elementAt(i)), output);
		}
	}
	
	public void loadReserves (DataInputStream input) throws Exception {
		villagers = new Vector();
		int t = input.readByte();
		for (int i=0; i<t; i++) {
			Villager loadedVillager = loadVillager(input, 0, 0, -1);
			villagers.addElement(loadedVillager);
		}
	}
			
	/** writes a presence mask of two bytes, then one byte per present resource */
	public void writeResources (GameState inputCell, Villager inputVillager, DataOutputStream output) throws Exception {
		int[] amounts = null;
		if (inputVillager != null) {
			amounts = inputVillager.resources;
		} else {
			amounts = inputCell.counters;
		}
		byte vm = 0;		
		for (byte i=0; i<8; i++) {
			if (amounts[i] > 0) vm |= 1<<i;
		}
		output.writeByte(vm);
		vm = 0;
		for (byte i=8; i<14; i++) {
			if (amounts[i] > 0) {									
				if (i == 9 && inputCell != null && inputCell.phase != 10) continue; 				
				vm |= 1<<(i-8);
			}
		}
		output.writeByte(vm);
		// The text built here is never written out.
		String t = "resources: [ ";
		for (byte i=0; i<14; i++) {
			if (amounts[i] > 0) {										
				if (i == 9 && inputCell != null && inputCell.phase != 10) continue; 				
				output.writeByte((byte)amounts[i]);
				t += amounts[i] + " ";
			}
		}
		t += "] ";
	}
		
	public void readResources (GameState inputCell, Villager inputVillager, DataInputStream input) throws Exception {
		int[] amounts = new int[14];
		boolean present[] = new boolean[14];
		boolean t = true;
		int vm = input.readByte();
		for (byte i=0; i<8; i++) {
			t = (((vm>>i)&1)==1)?true:false; 
			if (t) present[i] = true;
			else present[i] = false;
		}
		vm = input.readByte();
		for (byte i=8; i<14; i++) {
			t = (((vm>>(i-8))&1)==1)?true:false; 
			if (t) present[i] = true;
			else present[i] = false;
		}
		// This mirrors the writer's rule for counter 9. It only forces the bit off and never adds
		// a byte.
		if (inputCell != null) {
			if (inputCell.phase != 10) {
				present[9] = false;
			}
		}
		for (byte i=0; i<14; i++) {
			if (present[i]) amounts[i] = input.readByte();
			else amounts[i] = 0;
		}
		String s = "have_resource: [ ";
		String x = "resources: [ ";		
		for (byte i=0; i<14; i++) {
			if (present[i]) s += "t ";
			else s += "f ";
			x += amounts[i] + " ";
		}
		s += "] ";
		x += "] ";
		if (inputVillager != null) {
			inputVillager.resources = amounts;
		} else {
			inputCell.counters = amounts;
		}
	}
	
	/**
	 * When the first byte is 1, nothing else is written. The loader then reuses the villager
	 * already held in the cell's front or back slot, so the cell must be loaded first.
	 */
	public void saveVillager (Villager villager, DataOutputStream output) throws Exception {
		// these villagers are only marked; loading takes them from the cell slot
		if (villager.job == 0 && villager.action == 1 ||
				villager.job == 1 && villager.action == 3) {
			output.writeByte(1);
		} else {
			output.writeByte(0);
			output.writeByte((villager.targetCell == null ? 0 : 1));
			output.writeByte(villager.job);
			output.writeByte(villager.action);
			output.writeByte(villager.cell.count);
			output.writeByte(villager.cell.index);
			if (villager.targetCell != null) {
				output.writeByte(villager.targetCell.count);
				output.writeByte(villager.targetCell.index);
			}
			
			output.writeByte(villager.posX);
			output.writeByte(villager.posY);
			output.writeByte(villager.destX);
			output.writeByte(villager.destY);		
			output.writeByte(villager.animFrame);
			output.writeByte(villager.heading);
			// SubMode is shifted up by one so that -1 fits in four bits as 0.
			output.writeByte((byte)(villager.mode | ((villager.subMode + 1) << 4)));
			output.writeByte(villager.delay);
			output.writeShort(villager.timer);
			output.writeByte(villager.stage);
			output.writeByte((byte)(villager.rank | ((villager.flagged ? 1 : 0) << 4)));
			// Jobs 17 and 18 store a countdown, and job 19 stores a trigger byte. Every other job
			// stores its carried amount and its resources.
			if (villager.job == 17 ||
				villager.job == 18 ||
				villager.job == 19) {
				if (villager.job == 19) {
					if (villager.triggered) {
						output.writeByte(1);
					} else {
						output.writeByte(0);
					}
				} else {
					output.writeShort(villager.countdown);
				}
			} else {
				output.writeByte((byte)villager.carried);
				writeResources(null, villager, output);
			}
 
		}
	}
	
	/**
	 * x, y and facing choose the cell slot to reuse. Facing 0 takes the front slot and 1 takes the
	 * back slot. Jobs 0 and 1 also reuse the slot even when full data follows.
	 */
	public Villager loadVillager (DataInputStream input, int x, int y, int facing) throws Exception {
		Villager villager = null;
		if (input.readByte() == 0) {
			boolean pair = (input.readByte() == 1)?true:false;
			byte job = input.readByte();
			if (job == 0) {
				villager = grid[y][x].front;
			} else if (job == 1) {
				villager = grid[y][x].back;
			} else {
				villager = new Villager(this, job);
			}
			villager.action = input.readByte();
			byte cell1 = input.readByte();
			byte cell2 = input.readByte();
			villager.cell = grid[cell2][cell1];
			if (pair) {
				byte cell3 = input.readByte();
				byte cell4 = input.readByte();
				villager.targetCell = grid[cell4][cell3];
			}
			
			// Both reads happen before the call. Java evaluates arguments left to right, so x
			// comes first.
			villager.setPosition(input.readByte(), input.readByte());
			villager.destX = input.readByte();
			villager.destY = input.readByte();
			villager.animFrame = input.readByte();
			villager.heading = input.readByte();
			byte bTemp = input.readByte();
			villager.mode = (byte) (bTemp&15);
			villager.subMode = (byte) ((bTemp>>4&15)-1);
			villager.delay = input.readByte();
			villager.timer = input.readShort();
			villager.stage = input.readByte();
			bTemp = input.readByte();
			villager.rank = (byte)(bTemp&15);
			villager.flagged = ((bTemp>>4&15)==1)?true:false;
			
			if (villager.job == 17 ||
				villager.job == 18 ||
				villager.job == 19) {
				if (villager.job == 19) {
					if (input.readByte() == 1) {
						villager.triggered = true;
					} else {
						villager.triggered = false;
					}
				} else {
					villager.countdown = input.readShort();
				}
			} else {
				villager.carried = input.readByte();
				readResources(null, villager, input);
			}			
		} else {
			if (facing == 0) { 
				villager = grid[y][x].front;
			} else if (facing == 1) {
				villager = grid[y][x].back;
			}
		}
		// The sprite frame is not saved, so it is rebuilt here from the job, the action and the
		// cell phase.
		if (villager.job == 17) {
			villager.spriteFrame = 38;
		} else if (villager.job == 18){
			villager.spriteFrame = 39;
		} else {
			if (villager.job != 0 && villager.job != 1) {
				villager.spriteFrame = 26;
			
			} else {
				if (villager.job == 0 && villager.action == 3) {					
					if (villager.cell.phase == 13) {
						villager.spriteFrame = 29;
					} else {
						villager.spriteFrame = 27;
					}
				}				
			}
		}
		return villager;
	}

	public void saveStock (DataOutputStream output) throws Exception {
		output.writeShort(orderTimer);
		output.writeByte(orderCount);
		// The order count is stored as a fixed 3, even though the arrays hold 8 slots.
		output.writeByte(3);
		for (int i=0; i<3; i++) {
			output.writeShort((short)orders[i][1]);			
			if (orders[i][1] > 0) {
				output.writeByte((byte)orders[i][0]);
				output.writeShort((short)orders[i][2]);			
				output.writeByte((byte)orders[i][3]);
				output.writeInt(orders[i][4]);
				output.writeByte((byte)orders[i][5]);
				output.writeByte((byte)orders[i][6]);
				output.writeShort((short)orders[i][7]);	
				if (orderCells[i] != null) {
					output.writeByte(orderCells[i].count);
					output.writeByte(orderCells[i].index);
				} else {
					// 127,127 marks an order without a cell
					output.writeByte(127);
					output.writeByte(127);
				}
			}			
		}
	}

	public void loadStock (DataInputStream input) throws Exception {
		orderTimer = input.readShort();
		orderCount = (byte)input.readByte();
		int len  = (int)input.readByte();
		for (int i=0; i<len; i++) {
			orders[i][1] = input.readShort();			
			// An amount of zero or less means an empty slot with nothing else after it. Its other
			// fields keep their old values.
			if (orders[i][1] > 0) {
				orders[i][0] = input.readByte();
				orders[i][2] = input.readShort();			
				orders[i][3] = input.readByte();
				orders[i][4] = input.readInt();
				orders[i][5] = input.readByte();
				orders[i][6] = input.readByte();
				orders[i][7] = input.readShort();	
				byte c = input.readByte();
				byte d = input.readByte();
				if (c == 127 && d == 127) {
					orderCells[i] = null;
				} else {
					// The grid must be loaded before this point, or the lookup fails.
					orderCells[i] = grid[d][c];
				}
			}			
		}					
	}
}
