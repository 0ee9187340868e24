import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class Townsmen3 extends MIDlet implements CommandListener, ItemCommandListener {

    private int[] menuTable = {81920032, 1025, 81920064, 1026, 530, 4, -16544795, 4, -16694203, 1028,
            -16676459, 1028, -16039467, 1028, -16661611, 1028, -16646139, 1028, -16756043, 4,
            48658, 32, -16465435, 32, -16152235, 1056, 65619, 1049632, 3041, 38, -16774747, 38,
            1661571731, 38, 526691, 1049638, 35858, 33, 65619, 1049633, 1089, 5, 16842835,
            1049605, 164291, 1029, 449, 10, -16777163, 10, 119443, 10, 16861539, 1049610, 465,
            45, 496180, 45, -16772539, 45, 690547, 45, 65619, 1049645, 465, 46, 709267, 46,
            739683, 1049646, 465, 48, -16772683, 48, 739699, 1072, 465, 47, 65619, 1049647,
            39218, 6, -16774187, 6, -16776315, 6, -16775003, 6, -16777195, 6, -16777147, 6,
            65619, 1049606, 14610, 7, -16105435, 1031, -16301131, 1031, -16251995, 7, -16317483,
            1031, -16268251, 1031, -16120843, 1031, 65619, 1049607, 33, 41, -16776171, 41, 114771,
            1049641, 1009, 40, -16776187, 40, 114771, 1049640, 977, 28, -16776219, 28, 114771,
            1049628, 945, 29, -16776251, 29, 114771, 1049629, 929, 30, 114771, 1049630, 1057, 31,
            -16776139, 31, 114771, 1049631, 1, 8, -16772523, 8, 65619, 1049608, 0, 4107, 2513, 12,
            -16777163, 12, 610963, 1036, 477539, 1048588, 2817, 37, -16774379, 37, 397971, 37,
            133475, 1048613, 0, 4109};

    public static int currentScreen;

    private String[] labels;

    private Vector idFlags;

    private Vector screenHistory;

    private int currentCode;


	public static byte[] langData;

    public boolean dirty;

    private GameScreen canvas;

    private String alertTitle;

    private String alertText;

    private boolean loadingScreenPending;

    private int pendingScreen;

    public int pageIndex;

    private int previousPageIndex;


	public static boolean[] flags;


	public static SoundManager audio;

    private Displayable currentDisplay;

    private List menuList;

    private Vector commandList;

    private Form currentForm;

    private Vector fieldIndexes;


	// Tables below are read in this order from the resource "a"
	static byte[][] resourceGroups;


	static byte[] speedByLevel;


	static byte[][][] byteTable3D;


	static byte[] availability;


	static byte[] terrainTimers;


	static short[][] rangeTable;


	static byte[][][] storageLimits;


	static byte[][] buildTimes;


	static byte[][] downgradeTimes;


	static short[][][] costs;


	static byte[][][] upkeepTable;


	static byte[][] cooldownTable;


	static byte[][][] recipeTable;


	static byte[][][] resourceValues;


	static byte[] resourceIcons;


	static byte[] iconResources;


	static byte[] productTable;


	static byte[] maxWealthB;


	static short[] itemNameIds;


	static short[] itemDescIds;


	static byte[] targetTypes;


	static byte[] convertibleTypes;


	static byte[] maxCount;


	static byte[] buildingType;


	static byte[] spawnCodes;


	static byte[] hpBonus;


	static short[] eraThresholds;


	static byte[] eventChances;


	static byte[] eventDelays;


	static short[] resourceNameIds;


	static short[] buildingNameIds;


	InputStream dataStream = null;

    static short[] spriteTable = {0, 68, 36, 2, 0, 1, 72, 65, -2, -38, 2, 68, 36, 2, 0, 3, 68, 36, 2, 0, 4, 68, 51, 1, -19, 5,
            66, 61, 3, -32, 6, 64, 68, 0, -34, 8, 61, 64, 4, -36, 10, 63, 59, 6, -31, 11, 64, 61, 2, -30, 13, 64, 66, 1,
            -33, 14, 72, 64, 0, -32, 15, 63, 75, 3, -42, 16, 63, 92, 3, -60, 17, 62, 64, 4, -34, 18, 67, 77, 2, -43, 19,
            68, 36, 2, 0, 34, 24, 24, 0, 0, 33, 28, 28, 0, 0, 32, 28, 28, 0, 0, 23, 7, 10, 1, -3, 27, 32, 32, 0, 0, 28,
            50, 26, 0, 0, 26, 7, 6, 0, 0, 30, 12, 12, 0, 0, 20, 61, 39, 5, -7, 21, 14, 16, -7, -17, 22, 32, 20, -16,
            -22, 24, 24, 24, 0, 0, 25, 28, 18, -14, -25, 45, 7, 7, 0, 0, 46, 45, 48, 0, 0, 47, 58, 56, 20, -40, 48, 58,
            58, 0, 0, 49, 30, 30, 0, 0, 50, 30, 30, 0, 0, 52, 12, 16, 0, 0, 51, 12, 16, 0, 0, 53, 14, 16, -7, -17, 54,
            14, 16, -7, -17, 55, 45, 48, 0, 0, 56, 45, 48, 0, 0, 57, 58, 56, 20, -40, 58, 20, 18, -10, -22, 59, 12, 16,
            0, 0, 60, 40, 62, 0, 0, 61, 30, 30, 0, 0, 62, 14, 16, -7, -17, 63, 45, 28, 0, 0, 37, 24, 24, 0, 0, 40, 240,
            92, 0, 0, 41, 240, 168, 0, 0, 42, 240, 26, 0, 0, 43, 240, 221, 0, 0, 44, 240, 52, 0, 0};

    private String[] menuItems;

    private String[] optionTexts;

    private int timerValue = 0;

    private int delayTicks = 0;

    boolean fullRedraw = true;

    private int frameDelay = 125;

    public short[] statValues = new short[6];

    int statIndex = 0;

    private boolean busy = false;

    private int loadStep;

    private int[] loadOrder;

    public byte[] keyStates = new byte[2];

    private int mapOffsetX;

    private int mapOffsetY;

    private int cameraX;

    private int cameraY;

    private int targetX;

    private int targetY;

    private int tileSize;


	char[] textBuffer;

	char[] charBuffer;

    public Image[] images = new Image[64];


	public boolean[] imageLoaded = new boolean[64];


	public boolean imagesReady = false;


	private boolean[] spriteMarked = new boolean[55];

    byte[] spriteFrames = new byte[55];

    short[] spriteX = new short[55];

    short[] spriteY = new short[55];

    boolean slotsDirty = false;


	public static Font font;


    public static Random random = new Random();

    public static Font currentFont;

    public int frameCount;

    public long lastFrameTime;

    public boolean running;

    public int pointerX;

    public int pointerY;

    public boolean pointerPressed = false;

    public boolean pointerDragged = false;

    public int selectedX = -1;

    public int selectedY = -1;

    public boolean showHelp = false;

    public String statusText = null;

    public byte volume = 50;

    public boolean paused = false;

    public int moneyValue = 0;

    public int incomeValue = 0;

    public int expenseValue = 0;

    public byte menuLevel = 0;

    public byte menuSubLevel = 0;

    public String[] messageLines = new String[5];

    public boolean showMessages = true;

    public boolean messageShown = false;

    public boolean messagePending = false;

    public GameState selectedState;

    byte[] dateBytes = new byte[2];

    boolean firstRun = true;

    boolean tutorialActive = false;

    boolean tutorialDone = false;

    byte tutorialStep = 0;

    byte eventType = 0;

    boolean resumePending = false;

	public byte pausesToIgnore = 0;

    String eventTitle;

    String eventText;

    public boolean scrolling = false;

    public int scrollStart = 0;

    public int backgroundPaints = 0;

    public int scrollTarget = 0;

    public boolean leftHeld = false;

    public boolean rightHeld = false;

    boolean[] keysHeld = new boolean[6];

	private short[][] groupSlots;

	private short[][] effects;

    Vector events = new Vector();

    int eventIndex = 0;

    int eventCount = 0;

    byte[][] positions = new byte[8][2];

    byte positionCount = 0;

    Vector buildings = new Vector();

    Vector roads = new Vector();

    Vector fields = new Vector();

    Vector storages = new Vector();

    Vector goods = new Vector();

    Vector projectiles = new Vector();

    Vector effectsList = new Vector();

    Vector particles = new Vector();

    Vector removals = new Vector();

    public int foodStock;

    public int woodStock;

    public int stoneStock;

    public int ironStock;

    public int goldStock;

    public int toolStock;

    public int clothStock;

    public int beerStock;

    public int breadStock;

    public GameState[][] stateGrid;

    public byte gridMode = 0;


	int[] tileSpriteSlots = { 0, -1, 0, 1, 2, -1, 3, -1, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9,
			0, 10, 0, 11, 0, 12, 2, 13, 0, 14, 0, 15, 0, 25 };

    int tutorialIndex = 0;

    public int areaLeft;

    public int areaTop;

    public int areaRight;

    public int areaBottom;

    int areaMode = 0;


    public int[] iconOrder = {0, 10, 2, 3, 7, 1, 4, 11, 5, 6, 13, 12, 14, 15};

	public Vector unitList = new Vector();

    public Villager activeVillager = null;

    public int updateInterval = 1000;

    Vector pendingList = new Vector();

    byte[] saveData = null;

    byte saveSlot = 0;

    int saveOffset = 0;

    boolean saving = false;

    int questIndex = 0;

    int questStep = 0;

    int[] questValues = null;

    String questText = null;

    int[] questRewards = null;

    int questTimer = 0;

    int questLimit = 0;

    int questResult = -1;

    int missionId = 0;

    int missionStep = 0;

    int missionTimer = 0;

    int missionGoal = 0;

    int missionScore = 0;

    String missionText = null;

    boolean missionDone = false;

    int missionDelay = 0;

    boolean missionActive = true;

    int dialogX = 0;

    int dialogY = 0;

    int dialogWidth = 0;

    int dialogHeight = 0;

    Villager dialog;

    boolean dialogOpen = false;

    int dialogPage = 0;

    int dialogPages;

	public short dayCount = 0;

    int[] incomeHistory;

    int[] expenseHistory;

    public short yearCount;

    public byte season;

    public int recentCount;


    public static byte[][] researchLevels = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2},
            {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}};

    int[] sortBuffer;

    int sortStart;

    int sortEnd;

    byte lastKey = -1;

    Vector queue = new Vector(1);

    int queueIndex;

    private String[] shownLines;

    private String[] wrappedLines;

    private int charIndex;

    private int textX;

    private int textY;

    private int lineHeight;

    private boolean textComplete = true;

    private short maxLines = 0;

    private short animatedSprite;

    private int lineCount;

    private int textPadding = 0;

    private int currentLine = 0;

    private int visibleLines = 0;

    private int anchorY = 125;

    public short[] textBox = new short[6];

    private boolean anchorToRow = false;

    public GameState currentTarget = null;

    byte statusByte = 0;

    public GameState[][] grid;

    public byte frameCounter = 0;

    int[] spriteIndexes = {
            0, -1, 0, 1, 2, -1, 3, -1, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 2, 13, 0, 14, 0, 15, 0, 25
    };

    public int cursorX;

    public int cursorY;

    int panelType = 0;

    int panelAction = 0;

    int currentMenu = -1;


    public GameState[] orderCells = new GameState[8];

    public int activeQuest;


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


	private int reelY;


	private int stopSlot;


	private int baseSpeed;


	private int speed;


	private int loopsLeft;


	private int winner;


	private int countdown;


	private int blinkFrame;


	char[] charBufferB;


	public byte taxRate = 50;


	public String[] nameEntries = new String[5];


	public String townName;


	public GameState city;


	String dayLabel;


	String loadingLabel;


	Vector villagers = new Vector();

    boolean continueGame = false;

    public int keyCode;
 // last key press code
    public long startTime;

    public int elapsedTicks;

    byte[] progressData = new byte[2];

    boolean turnEnded = false;

    int gameOver = 0;

    boolean showIntro = true;

    boolean levelLoaded = false;

    boolean newLevel = false;

    byte mapIndex = 0;

    boolean levelWon = false;

    boolean screenChanged = false;
 // so it doesn't draw 2 screens
    public byte introState = 0;

    public boolean fastForward = false;

    public int fastForwardStart = 0;

    public int score = 0;

    public boolean milestoneShown = false;

    public boolean actionTaken = false;

    Vector messageQueue = new Vector();
 // for sequential text dialogue boxes
    int messageIndex = 0;

    public int mapWidth;

    public int mapHeight;

    byte[] menuHistory = null;

    byte menuDepth = 0;

    int menuCursor = 0;

    int menuScroll = 0;

    boolean restorePage = false;

    byte pendingEvent = -1;

	public boolean warningShown = false;

	public boolean warningActive = false;

	public int markerX = -1;

	public int markerY = -1;

	public int markerType = -1;

	public boolean scenarioComplete = false;

	// Script switch 4 (saved); while it is set, tickSlots starts no random event.
	public boolean hintsEnabled = true;

	public boolean tipsEnabled = true;

	public boolean keepStats = false;

	public int tradeCount = 0;

	public int closedWorkplaces = 0;

	public int departedVillagers = 0;

	public byte lowTaxFlag = 0;

	public byte scriptCounter = 0;

	public boolean primaryEventsEnabled = true;

	public boolean secondaryEventsEnabled = false;

	boolean redrawRequested = false;

	boolean[] comboKeys = new boolean[6];

	int comboLength = 0;

	int stepIndex = 0;

	int outcome = 0;

	byte[][] messageHistory = new byte[8][2];

	byte messageHistoryCount = 0;

	int bonusTimer = 0;

	public int eventTimer = 1000;

	boolean firstItemSelected = false;

	int[] menuEntries = null;

	int previousMenu = 0;

	int visibleLineCount = 0;

	public int[][] orders = new int[3][8];

	int[] deliveredGoods;

	int lowTaxTrades;

	int normalTaxTrades;

	Vector villagerGroups = new Vector(1);

    private String[] texts;

    int animationFrame = 0;


    public boolean cellProgressVisible;


    byte cycleCounter = 0;

    String message;

    public boolean messageVisible = false;

    int panelUnit = 0;

    int[] panelData = null;

    String messageText = null;

    int slotScroll = 0;

    int scrollBase = 0;

    boolean clearBackground = true;

    int scrollOffset = 0;

    int columnCounter = 0;

    int listScroll = 0;

    byte rowCount = 0;

    public int elapsedDays;

    // Script switch 0: the bankruptcy rule of isBankrupt; while it is set, no timed town event starts.
    public boolean bankruptcyEnabled = false;

    public int eventDuration = -1;

    public int scheduledEventTick = -1;

    public boolean rulesEnabled = false;


    boolean hasMessages = false;


    byte iconTimer = 0;


    Vector goalConditions = new Vector();

    Vector goalAltConditions = new Vector();

    Vector goalActions = new Vector();

    Vector goalAltActions = new Vector();

    Vector endConditions = new Vector();

    Vector endAltConditions = new Vector();

    Vector endActions = new Vector();

    Vector endAltActions = new Vector();

    Vector stepConditions = new Vector();

    Vector stepAltConditions = new Vector();

    Vector stepActions = new Vector();

    Vector stepAltActions = new Vector();

    public int scrollCol;

    public int scrollRow;

    public int scrollX;

    public int scrollY;

    public int viewCols;

    public int viewRows;

    public int lastCursorX;

    public int lastCursorY;


    Vector workerQueue = new Vector();



    public boolean markerVisible = false;

    boolean hasMapIndex = true;

    Vector eventList = new Vector();

    public int topInset;

    int frame = 0;

    int autosaveTicks = 0;

	public static byte[] dataBuffer;

	char[] textChars;

	public boolean eventActive = false;

	public boolean autoScroll = true;

	public int elapsedTime = 0;

	public short orderTimer;

	public byte orderCount;


    public static int appState;

    public boolean eventOccurred = false;

	public static int runState;

	int firstLine = 0;


	int messageX = 0;

	int messageX2 = 0;


	String dialogTitle = null;

	int offset = 0;

	boolean repaintNeeded = true;


	int lineTotal = 0;

	int pendingBuilding;


	public short goldCarry = (short) 0;

	int[] tradeData;

	int[] dealData;

  public int nextEventTick = -1;

  public boolean eventShown = false;

  int eventScore = 0;

  public short eventCountdown;

  public byte eraIndex;

  int successCount;

    // Written by GameScreen while a key repeats; nothing reads it.
    public boolean keyRepeat;


    public boolean storeExists(int store) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + store, false);
            if (recordStore != null)
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex1) {
                    return true;
                }
            return true;
        } catch (Exception ex2) {
            return false;
        }

    }


    /**
     * The store is opened again here to remove its single record before the whole store is
     * deleted.
     */
    private void deleteStore(int store) {
        if (!storeExists(store))
            return;
        try {
            RecordStore rs = RecordStore.openRecordStore("ByteStorage" + store, false);
            if (rs.getNumRecords() == 1)
                rs.deleteRecord(1);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + store);
        } catch (Exception ex) {
        }
    }


    /**
     * A missing store or an error gives a one-element array holding 0, not null.
     */
    private byte[] readStoreBytes(int store) {
        return readStoreRecord(store, false);
    }


    private byte[] readStoreRecord(int store, boolean optional) {
        byte[] result;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + store, false);
            // Everything is kept in record 1 of each store.
            result = recordStore.getRecord(1);
        } catch (Exception ex)  {
            // Callers cannot tell this fallback apart from a stored record that is just a single
            // 0.
            result = new byte[1];
            result[0] = 0;
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        return result;
    }


    private int writeStore(byte[] data, int store) {
        return writeStoreRecord(data, store, -1, false);
    }


    // Returns 0 on success, 2 when the store has no room, 1 on any other failure.
    private int writeStoreRecord(byte[] data, int store, int recordIndex, boolean overwrite) {
        int result = 0;
        RecordStore recordStore = null;
        boolean addedPlaceholder = false;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + store, true);
            // setRecord needs record 1 to exist, so a one-byte placeholder is added first. The
            // data must therefore hold at least one byte.
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, 1);
                addedPlaceholder = true;
            }
            // A write is refused unless twice the data length is free.
            if (recordStore.getSizeAvailable() < data.length * 2)
                result = 2;
            else {
                recordStore.setRecord(1, data, 0, data.length);
                // Once the data is really written, the store is no longer marked for removal.
                addedPlaceholder = false;
            }
        } catch (Exception ex) {
            if (ex instanceof RecordStoreFullException)
                result = 2;
            else
                result = 1;
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
                // If only the placeholder was written, the store is deleted again so that no
                // one-byte record is left behind.
                if (addedPlaceholder)
                    deleteStore(store);
            } catch (Exception ex) {
            }
        return result;
    }


    /**
     * When the store is missing or its record is shorter than size, every flag defaults to true
     * except index 3, which defaults to false. size must therefore be at least 4 on that path.
     */
    private boolean[] readBooleanStore(int store, int size) {
        boolean[] result = new boolean[size];
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("BooleanStorage" + store, false);
            byte[] record = rs.getRecord(1);
            for (int i = 0; i < size; i++)
                if (record[i] == 0)
                    result[i] = true;
        } catch (Exception ex) {
            for (int i = 0; i < size; i++)
                result[i] = true;
            result[3] = false;
        }
        if (rs != null)
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        return result;
    }


    // Booleans are stored inverted: a true value is written as 0.
    private void writeBooleanStore(boolean[] data, int store) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            bytes[i] = data[i] ? (byte) 0 : (byte) 1;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("BooleanStorage" + store, true);
            // This makes sure record 1 exists before it is overwritten in full.
            while (rs.getNumRecords() < 1)
                rs.addRecord(bytes, 0, 1);
            rs.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ex) {
        }
        if (rs != null)
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
    }


    // The language file starts with its little-endian total length, header included.
    private void loadLanguage(String languageName) {
        try {
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/" + languageName + ".lng"));
            byte[] header = new byte[2];
            inputStream.readFully(header, 0, 2);
            int totalLength = (header[1] + 256) % 256 << 8 | (header[0] + 256) % 256;
            byte[] data = new byte[totalLength - 2];
            // A single read may return fewer bytes than asked for, so the table is read in full.
            inputStream.readFully(data);
            inputStream.close();
            langData = data;
        } catch (Exception ex) {
        }
    }


    // langData[0] is the encoding: 0 = platform default, 1 = UTF-16LE, 2 = modified UTF-8.
    public static String getText(int i) {
        String text = null;
        if (langData == null)
            return "null";
        i++;
        i *= 2;
        // This only checks i itself, not the i + 4 bytes read next. An index within four bytes of
        // the end can still throw.
        if ((i < 0) || (i >= langData.length)) return "";
        // (b + 256) % 256 turns a signed byte into 0..255, so -1 becomes 255 before the shift.
        int endOffset = (langData[i + 4] + 256) % 256 << 8 | (langData[i + 3] + 256) % 256;
        int startOffset = (langData[i + 2] + 256) % 256 << 8 | (langData[i + 1] + 256) % 256;
        // The length is end offset minus start offset. A table whose offsets run backwards makes
        // this negative and the allocation throws.
        byte[] bytes = new byte[endOffset - startOffset];
        System.arraycopy(langData, startOffset, bytes, 0, bytes.length);
        switch (langData[0]) {
            case 0 :
                text = new String(bytes, 0, bytes.length).replace('\r', '\n');
                break;
            case 1 :
                StringBuffer stringbuffer = new StringBuffer(bytes.length / 2);
                for (int k = 0; k < bytes.length - 1; k += 2)
                    stringbuffer.append((char)((bytes[k + 1] + 256) % 256 << 8 | (bytes[k + 0] + 256) % 256));
                text = stringbuffer.toString().replace('\r', '\n');
                break;
            case 2 :
                // readUTF expects a big-endian two-byte length before the modified UTF-8 bytes, so
                // one is added here. Text longer than 65535 bytes cannot be framed this way.
                byte[] modUTF = new byte[bytes.length + 2];
                modUTF[0] = (byte)(bytes.length >>> 8);
                modUTF[1] = (byte)bytes.length;
                System.arraycopy(bytes, 0, modUTF, 2, bytes.length);
                DataInputStream dataInputStream = null;
                try {
                    dataInputStream = new DataInputStream(new ByteArrayInputStream(modUTF));
                    // If decoding fails, text stays null and is then passed to wrapText.
                    text = dataInputStream.readUTF().replace('\r', '\n');
                } catch (Exception ex) {
                }
                break;
            default :
        }
        // Every entry is wrapped to a width of 240 pixels, whatever the encoding.
        text = wrapText(text, 240);
        return text;
    }


    // Inserts line breaks so that no line is wider than the given width in the default font.
    private static String wrapText(String s, int width) {
        if (currentScreen == 11) return s;
        String nextWord = "";
        String lineSoFar = "";
        boolean newLine = false;
        int nextNewline = s.indexOf("\n");
        boolean finished = false;
        int wordEnd = 0;
        while (true) {
            int wordStart;
            if (finished) {
                nextWord = "";
                wordEnd = 0;
                wordStart = -1;
            } else {
                lineSoFar = lineSoFar + nextWord;
                wordStart = wordEnd;
                if (wordEnd > -1)
                    wordEnd = s.indexOf(32, wordEnd + 1);
                if ((wordEnd > nextNewline && nextNewline != (-1)) || wordEnd == (-1)) {
                    wordEnd = nextNewline;
                    if (nextNewline > -1)
                        nextNewline = s.indexOf(10, nextNewline + 1);
                }
                if (wordEnd == (-1) && nextNewline == (-1)) {
                    wordEnd = s.length();
                    finished = true;
                }
                if (wordEnd > -1 && wordStart > -1)
                    nextWord = s.substring(wordStart, wordEnd);
                // A word that is exactly " =" is stretched by two more characters, so it stays on
                // the same line as what follows.
                if (nextWord.compareTo(" =") == 0) {
                    wordEnd += 2;
                    nextWord = s.substring(wordStart, wordEnd);
                }
                // An explicit newline always forces a break, even if the line would still fit.
                if (!finished && (s.charAt(wordStart) == '\n'))
                    newLine = true;
                // The measure is two pixels narrower than width, as a margin. While the words fit
                // and no newline was seen, the loop keeps gathering.
                if ((Font.getDefaultFont().stringWidth(lineSoFar + nextWord) < width - 2) && !newLine)
                    continue;
            }
            String head = "";
            // The break replaces the separator at wordStart: the text before it gets a '\n', and
            // the separator character itself is dropped.
            if (wordStart > 0)
                head = s.substring(0, wordStart) + "\n";
            s = head + s.substring(wordStart + 1, s.length());
            lineSoFar = "";
            newLine = false;
            if (finished)
                break;
        }
        return s;
    }


    byte[] readBytes() {
        byte[] result = null;
        try {
            byte[] data = new byte[2];
            dataStream.read(data, 0, 2);
            // The mask of data[0] keeps sign extension out of the high byte: 0xFF, 0x01 gives
            // 65281, not a negative number.
            int length = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            result = new byte[length];
            for (int index = 0; index < length; index++) {
                dataStream.read(data, 0, 1);
                result[index] = data[0];
            }

            return result;
        } catch (Exception exception) {
            return result;
        }
    }


    byte[][] readBytes2D() {
        byte[][] result = null;
        try {
            byte[] data = new byte[2];
            dataStream.read(data, 0, 2);
            int rows = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            dataStream.read(data, 0, 2);
            int cols = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            result = new byte[rows][cols];
            for (int row = 0; row < rows; row++)
                for (int col = 0; col < cols; col++) {
                    dataStream.read(data, 0, 1);
                    result[row][col] = data[0];
                }

            return result;
        } catch (Exception exception) {
            return result;
        }
    }


    byte[][][] readBytes3D() {
        byte[][][] result = null;
        try {
            byte[] data = new byte[2];
            dataStream.read(data, 0, 2);
            int width = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            dataStream.read(data, 0, 2);
            int height = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            dataStream.read(data, 0, 2);
            int depth = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            result = new byte[width][height][depth];
            for (int x = 0; x < width; x++)
                for (int y = 0; y < height; y++)
                    for (int z = 0; z < depth; z++) {
                        dataStream.read(data, 0, 1);
                        result[x][y][z] = data[0];
                    }

            return result;
        } catch (Exception exception) {
            return result;
        }
    }


    short[] readShorts() {
        short[] result = null;
        try {
            byte[] data = new byte[2];
            dataStream.read(data, 0, 2);
            int length = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            result = new short[length];
            for (int index = 0; index < length; index++) {
                dataStream.read(data, 0, 2);
                result[index] = (short) ((data[0] << 8 & 0xff00) | (data[1] & 0xff));
            }

            return result;
        } catch (Exception exception) {
            return result;
        }
    }


    short[][] readShorts2D() {
        short[][] result = null;
        try {
            byte[] data = new byte[2];
            dataStream.read(data, 0, 2);
            int rows = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            dataStream.read(data, 0, 2);
            int cols = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            result = new short[rows][cols];
            for (int row = 0; row < rows; row++)
                for (int col = 0; col < cols; col++) {
                    dataStream.read(data, 0, 2);
                    result[row][col] = (short) ((data[0] << 8 & 0xff00) | (data[1] & 0xff));
                }

            return result;
        } catch (Exception exception) {
            return result;
        }
    }


    short[][][] readShorts3D() {
        short[][][] result = null;
        try {
            byte[] data = new byte[2];
            dataStream.read(data, 0, 2);
            int width = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            dataStream.read(data, 0, 2);
            int height = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            dataStream.read(data, 0, 2);
            int depth = (data[0] << 8 & 0xff00) | (data[1] & 0xff);
            result = new short[width][height][depth];
            for (int x = 0; x < width; x++)
                for (int y = 0; y < height; y++)
                    for (int z = 0; z < depth; z++) {
                        dataStream.read(data, 0, 2);
                        result[x][y][z] = (short) ((data[0] << 8 & 0xff00) | (data[1] & 0xff));
                    }

            return result;
        } catch (Exception exception) {
            return result;
        }
    }


    /**
     * The first screen is shown only while currentScreen is -1.
     */
    protected void startApp() {
        if (currentScreen == -1)
            gotoScreen(1);
    }


    /**
     * While pausesToIgnore is above zero, a pause only counts it down. Otherwise the state is marked
     * dirty and a resume is flagged.
     */
    protected void pauseApp() {
        if (pausesToIgnore > 0)
            pausesToIgnore--;
        else {
            dirty = true;
            resumePending = true;
        }
        // A held-key repeat is cleared and a full redraw is forced, so the screen is rebuilt on
        // return.
        backgroundPaints = 0;
        fullRedraw = true;
    }


    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }


    public void commandAction(Command command, Displayable displayable) {
        // Commands from a screen other than the current one are ignored, so a late event from a
        // screen that has been replaced does nothing.
        if (displayable != currentDisplay) {
            return;
        }
        if (command == List.SELECT_COMMAND) {
            // An implicit list can fire SELECT with nothing selected (index -1), so that case is
            // skipped.
            if (menuList.getSelectedIndex() > -1) {
                handleCommand(((Integer) commandList.elementAt(menuList.getSelectedIndex())).intValue() &
                              16383, false);
            }
        } else {
            // The command's priority carries its packed target id, as built in buildScreen. The
            // flag is true only for BACK commands (type 2).
            handleCommand(command.getPriority() & 16383, command.getCommandType() == Command.BACK);
        }
    }


    // Screens are described by pairs of words in menuTable: the low 4 bits of the first word
    // select the element kind, the low 10 bits of the second word the screen it belongs to.
    private Displayable buildScreen(int screenId) {
        Object screen = null;
        Item item = null;
        // Each screen element takes two words of menuTable, so the scan steps by 2; every
        // element whose screen id matches is applied in table order, and later elements attach to
        // the screen or form built by an earlier one.
        for (int pos = 0; pos < menuTable.length; pos += 2) {
            int code = menuTable[pos];
            int args = menuTable[(pos + 1)];
            if (screenId == (args & 0x3FF)) {
                switch (code & 0xF) {
                    case 0:
                        // A canvas screen takes its mode from the top bits of the first word and a
                        // combined id made of bits 10 to 13 of the second word and bits 4 to 13 of
                        // the first.
                        screen = new GameScreen(this, code >>> 14,
                                                (args & 0x3C00) |
                                                code >> 4 & 0x3FF);
                        ((Displayable) screen).setCommandListener(this);
                        currentCode = code;
                        break;
                    case 1:
                        currentForm = new Form(getText(code >> 4 & 0x3FF));
                        screen = currentForm;
                        ((Displayable) screen).setCommandListener(this);
                        fieldIndexes = new Vector();
                        currentCode = code;
                        break;
                    case 2:
                        int listType;
                        // Maps the table's list kind onto List types: 1 gives 3 (IMPLICIT), 2
                        // gives 1 (EXCLUSIVE), 3 gives 2 (MULTIPLE), and anything else 0.
                        switch (code >> 4 & 0xF) {
                            case 1:
                                listType = List.IMPLICIT;
                                break;
                            case 2:
                                listType = List.EXCLUSIVE;
                                break;
                            case 3:
                                listType = List.MULTIPLE;
                                break;
                            default:
                                listType = 0;
                        }
                        String title = getText(code >> 8 & 0x3FF);

                        menuList = new List(title, listType);

                        commandList = new Vector();
                        screen = menuList;
                        ((Displayable) screen).setCommandListener(this);
                        currentCode = code;
                        break;
                    case 3:
                        int commandType;
                        // A value of 1 in bits 20 to 23 gives a BACK command (type 2); anything
                        // else gives SCREEN (type 1). commandAction reads type 2 as its back flag.
                        switch (args >>> 20 & 0xF) {
                            case 1:
                                commandType = Command.BACK;
                                break;
                            default:
                                commandType = Command.SCREEN;
                        }
                        ((Displayable) screen).
                                addCommand(new Command(getText(code >>
                                4 & 0x3FF), commandType,
                                (code >>> 24) <<
                                13 |
                                args & 0x3C00 |
                                code >>
                                14 & 0x3FF));

                        break;

                    case 4:
                        int constraints = 0;
                        // Maps the table's field kind onto TextField constraints: 0 ANY, 1
                        // EMAILADDR, 2 NUMERIC, 3 the PASSWORD flag (65536), 4 PHONENUMBER, 5 URL.
                        // Other kinds fall back to 0.
                        switch (code >>> 22) {
                            case 0:
                                constraints = TextField.ANY;
                                break;
                            case 1:
                                constraints = TextField.EMAILADDR;
                                break;
                            case 2:
                                constraints = TextField.NUMERIC;
                                break;
                            case 3:
                                constraints = TextField.PASSWORD;
                                break;
                            case 4:
                                constraints = TextField.PHONENUMBER;
                                break;
                            case 5:
                                constraints = TextField.URL;
                        }
                        // Each entry packs the field's position in the form into the low 8 bits
                        // and its labels index above them, so a form holds at most 256 items
                        // before the fields overlap.
                        fieldIndexes.addElement(new Integer(currentForm.size()
                                                            | (args >>> 10)
                                                            << 8));
                        // The field starts out with the labels entry as its text; bits 14 to 21 of
                        // the first word give its maximum size.
                        currentForm.append(new TextField(getText(code >> 4 &
                                0x3FF),
                                                         labels[(args >>>
                                10)], code >>
                                14 & 0xFF, constraints));

                        break;

                    case 7:
                        Image itemImage = null;
                        // A top byte of 255 means no image; any other value indexes images, which
                        // holds 64 slots.
                        if (code >>> 24 != 255) {
                            itemImage = images[(code >>> 24)];
                        }
                        // An image item is only added once a form element has set currentForm.
                        if (currentForm != null) {

                            switch (code >> 14 & 0x3FF) {
                                default:
                                    item = new ImageItem(getText(code >>
                                            4 & 0x3FF), itemImage,
                                            ImageItem.LAYOUT_DEFAULT, getText(args >> 14 &
                                            0x3FF));
                                    currentForm.append(item);

                            }
                        }

                        break;

                    case 5:
                        Image entryImage = null;
                        if (code >>> 24 != 255) {
                            entryImage = images[(code >>> 24)];
                        }

                        // An entry goes to the form when one exists, and otherwise to the menu
                        // list. Each list entry gets a matching commandList value at the same
                        // index, which commandAction looks up by the selected index.
                        if (currentForm != null) {
                            if (entryImage != null) {
                                currentForm.append(entryImage);
                            } else {
                                currentForm.append(getText(code >> 4 &
                                        0x3FF));
                            }
                        } else if (menuList != null) {
                            menuList.append(getText(code >> 4 & 0x3FF), entryImage);
                            commandList.addElement(new Integer((code >> 14 &
                                    0x3FF) |
                                    (args & 0x3C00)));
                        }
                        break;
                    case 6:
                        Alert alert = new Alert(getText(code >> 4 & 0x3FF));
                        if (screenId == 8) {
                            // the copyright year is taken from the build date string
                            char[] buildDate = new String("11/03/05 10:51:39").
                                    toCharArray();
                            alert.setString(
                                    "(c) 20" + buildDate[6] + buildDate[7] + " " +
                                    getText(code >>
                                            14 & 0x3FF) + "\n" +
                                    getAppProperty("MIDlet-Version"));
                        } else {
                            alert.setString(getText(code >> 14 & 0x3FF));
                        }
                        // The top byte gives the timeout in steps of 50 ms, so 10 gives 500 ms. A
                        // value of 0 makes the alert modal (Alert.FOREVER is -2).
                        int timeout = (code >>> 24) * 50;
                        alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
                        screen = alert;
                        break;
                    case 8:
                        if (currentForm != null) {
                            item = new StringItem(getText(code >> 4 & 0x3FF),
                                                  getText(args >>
                                    14 &
                                    0x3FF),
                                    Item.PLAIN);

                            currentForm.append(item);
                        }
                        break;
                    case 9:
                        // An item command is attached to the item most recently added to the form;
                        // it is skipped when no item exists yet.
                        if (item != null) {
                            int itemCommandType;
                            // Bits 20 to 23 of the second word choose the command type: 1 gives
                            // BACK (2), 2 gives OK (4), and anything else SCREEN (1).
                            switch (args >>> 20 & 0xF) {
                                case 1:
                                    itemCommandType = Command.BACK;
                                    break;
                                case 2:
                                    itemCommandType = Command.OK;
                                    break;
                                default:
                                    itemCommandType = Command.SCREEN;
                            }
                            Command itemCommand = new Command(getText(code >> 4 &
                                    0x3FF), itemCommandType,
                                    (code >>> 24) <<
                                    13 |
                                    args & 0x3C00 |
                                    code >>
                                    14 &
                                    0x3FF);
                            item.addCommand(itemCommand);
                        }
                }

                // Runs after every matching element, so the listener is set again on the latest
                // item each time; setting it again causes no harm.
                if (item != null) {
                    item.setItemCommandListener(this);
                }
            }
        }
        return (Displayable) screen;
    }


    private void showScreen(int screenId) {
        Display.getDisplay(this).setCurrent(buildScreen(screenId));
    }


    public void commandAction(Command command, Item item) {
        // Item commands are handled only while a Form is showing. The class is matched by name so
        // that the Siemens Form subclass counts as well.
        if ((!currentDisplay.getClass().getName().equals(
                "javax.microedition.lcdui.Form")) &&
            (!currentDisplay.getClass().getName().equals(
                "com.siemens.mp.lcdui.Form"))) {
            return;
        }

        handleCommand(command.getPriority() & 16383, false);
    }


    /**
     * Each idFlags entry keeps its id above bit 8 and its flags in the low byte. This returns -1
     * when the id is not present.
     */
    private int indexOfId(int id) {
        for (int index = 0; index < idFlags.size(); index++) {
            if ((((Integer) idFlags.elementAt(index)).intValue() >>> 8) ==
                id) {
                return index;
            }
        }
        return -1;
    }


    /**
     * Keeps one entry per id and overwrites any existing one. Flags must fit in 8 bits, or they
     * spill into the id.
     */
    private void setIdFlag(int id, int flags) {
        int entry = (id << 8) | flags;
        int index = indexOfId(id);
        if (index == -1) {
            idFlags.addElement(new Integer(entry));
        } else {
            idFlags.setElementAt(new Integer(entry), index);
        }
    }


    private int getIdFlag(int id) {
        int index = indexOfId(id);
        // An id that was never set reads as 0 flags.
        if (index == -1) {
            return 0;
        }
        return ((Integer) idFlags.elementAt(index)).intValue() & 0xFF;
    }


    public void pushHistory(int screenId) {
        screenHistory.addElement(new Integer(screenId));
    }



    /**
     * Throws if the history is empty. Because removeElement drops the first equal Integer, an
     * earlier duplicate screen id is removed rather than the last entry.
     */
    private int popHistory() {
        int screenId = ((Integer) screenHistory.lastElement()).intValue();
        screenHistory.removeElement(screenHistory.lastElement());
        return screenId;
    }


    public void gotoScreen(int screenId) {
        leaveScreen();
        currentScreen = screenId;
        showCurrentScreen();
        System.gc();
    }


    public void gotoScreenWithText(int screenId, String title,
                                   String text) {
        leaveScreen();

        alertTitle = title;
        alertText = text;
        currentScreen = screenId;

        // The title and text are only valid while the screen is being built, and are cleared
        // straight afterwards.
        showCurrentScreen();
        alertTitle = null;
        alertText = null;

        System.gc();
    }


    public void gotoScreenFlagged(int screenId, boolean flag) {
        leaveScreen();

        loadingScreenPending = flag;
        pendingScreen = screenId;

        currentScreen = screenId;
        showCurrentScreen();


        System.gc();
    }


    public void setPageIndex(int page) {
        // Animation is paused while the pages change and switched back on afterwards. The canvas
        // is dereferenced here before the null check below runs.
        canvas.animating = false;
        previousPageIndex = pageIndex;
        exitPage();

        pageIndex = page;
        enterPage();

        if (canvas != null) {
            canvas.animating = true;
        }

    }



    void drawFramedIcon(Graphics graphics, int frame, int x,
                      int y) {
        spriteFrames[17] = (byte) frame;
        spriteX[17] = (short) (x + 2);
        spriteY[17] = (short) (y + 2);
        drawSprite(graphics, 17);

        spriteX[18] = (short) x;
        spriteY[18] = (short) y;
        drawSprite(graphics, 18);
    }


    void drawUnit(Graphics graphics, int unitType, int x, int y,
                  boolean animate) {
        // spriteIndexes holds pairs, and only the first value of pair unitType is used as the base
        // sprite, so unitType 3 uses entry 6, which is sprite 2.
        spriteFrames[spriteIndexes[(unitType * 2)]] = 0;
        spriteX[spriteIndexes[(unitType * 2)]] = (short) x;
        spriteY[spriteIndexes[(unitType * 2)]] = (short) y;
        drawSprite(graphics, spriteIndexes[(unitType * 2)]);

        GameState unit = grid[cursorY][cursorX];
        // The frame only cycles once the unit is idle (build timer 0) and at type 6 or above.
        if ((unit.buildTimer == 0) && (unit.type >= 6)) {
            if ((animate) && (unit.recipe > -1)) {
                if (frameCounter == 0) {
                    // the frame swings between 1 and 3
                    if ((!unit.animatingBack) || (unit.type == 15)) {
                        unit.frame += 1;
                        if (unit.frame >= 3) {
                            unit.animatingBack = true;
                        }
                    } else {
                        unit.frame -= 1;
                        if (unit.frame <= 1) {
                            unit.animatingBack = false;
                        }
                    }
                    // Wraps the frame to the unit's frame count. Frame 0 is kept only for type
                    // 15; all other types skip it.
                    unit.frame %= frameCount(unitType);
                    if ((unit.frame == 0) && (unit.type != 15)) {
                        unit.frame = 1;
                    }
                }
            } else {
                unit.frame = 1;
            }
        }

        if (unit.type >= 6) {
            spriteFrames[unitType] = 0;
            spriteX[unitType] = (short) x;
            spriteY[unitType] = (short) y;
            drawSprite(graphics, unitType);
        }
        // The frame comes from the chosen slot in view mode 11, and otherwise from the grid cell
        // under the cursor. When currentMenu is 104 or panelAction is 114, frame 0 is drawn first and
        // frame 1 is then drawn over it.
        if (panelType == 11) {
            spriteFrames[unitType] = orderCells[activeQuest].frame;
        } else if ((currentMenu != 104) && (panelAction != 114)) {
            spriteFrames[unitType] = grid[cursorY][cursorX].frame;
        } else {
            spriteFrames[unitType] = 0;
            spriteX[unitType] = (short) x;
            spriteY[unitType] = (short) y;
            drawSprite(graphics, unitType);
            spriteFrames[unitType] = 1;
        }
        spriteX[unitType] = (short) x;
        spriteY[unitType] = (short) y;
        drawSprite(graphics, unitType);
        // A marked cell gets a marker 36 pixels to the right and below; a selected cell uses sprite
        // 39 instead of 38.
        if (grid[cursorY][cursorX].marked) {
            int markSprite = 38;
            if (grid[cursorY][cursorX].selected) {
                markSprite = 39;
            }
            markSpriteImage(markSprite);
            spriteFrames[markSprite] = 0;
            spriteX[markSprite] = (short) (x + 36);
            spriteY[markSprite] = (short) (y + 36);
            drawSprite(graphics, markSprite);
        }
    }


    void drawSliderFrame(Graphics graphics) {
        spriteX[45] = 95;
        spriteY[45] = 99;
        drawSprite(graphics, 45);
    }


    void drawScrollBars(Graphics graphics, int topOffset, int bottomOffset) {
        spriteX[50] = 0;
        spriteY[50] = (short) (0 + topOffset);
        drawSprite(graphics, 50);
        spriteX[51] = 0;
        // The bottom bar is placed on a 299-pixel-high screen, with its height taken from
        // spriteTable.
        spriteY[51] = (short) (299 - spriteTable[257] + bottomOffset);
        drawSprite(graphics, 51);
    }


    void drawDivider(Graphics graphics) {
        spriteX[52] = 0;
        spriteY[52] = 0;
        drawSprite(graphics, 52);
        spriteX[54] = 0;
        spriteY[54] = (short) (299 - spriteTable[272]);
        drawSprite(graphics, 54);
    }


    void drawHint(Graphics graphics) {
        if (hintsEnabled) {
            spriteX[53] = 0;
            spriteY[53] = spriteTable[262];
            drawSprite(graphics, 53);
        }
    }


    private void layoutText(String text, int margin) {
        int inset;
        // The side margin is only taken off the width for boxes with more than one row.
        if (textBox[5] > 1) {
            inset = margin * 2;
        } else {
            inset = 0;
        }
        wrappedLines = wrapText(text, currentFont, textBox[4] - inset);

        wrappedLines = trimTrailingSpaces(wrappedLines);
    }


    // -1 and -2 select the custom text instead of a text id
    public String textFor(short textId) {
        if (textId == -1) {
            String text = statusText;
            if (currentTarget != null) {
                // For text id -1 the cursor is moved to the speaker before the custom text is
                // returned.
                moveCursor(currentTarget.column, currentTarget.row);
            }
            return text;
        }
        if (textId == -2) {
            return statusText;
        }
        return getText(textId);
    }


    public short mapIcon(short icon) {
        if (icon == 0) {
            return 31;
        }
        if (icon == 1) {
            return 40;
        }
        if (icon == 2) {
            return 41;
        }
        return -1;
    }


    private void setTextAnchor(int anchor) {
        // 125 is the default anchor. Otherwise the box goes 48 pixels above the anchor if that
        // stays on screen, or 36 below if it fits within 299, and falls back to 7.
        if (anchor == 125) {
            anchorY = 125;
            return;
        }
        if (anchor - 48 - 0 > 0) {
            anchorY = anchor - 48;
        } else {
            if (anchor + 36 + 48 < 299) {
                anchorY = anchor + 36;
            } else {
                anchorY = 7;
            }
        }
    }


    /**
     * Returns false for a missing message or empty text, so the caller shows nothing. The message
     * holds the icon at index 1 and the text id at index 2.
     */
    private boolean beginTextBox(short[] message) {
        backgroundPaints = 0;
        fullRedraw = true;

        short[] entry = message;
        if (entry == null) {
            return false;
        }
        String text = textFor(entry[2]);
        if ((text == null) || (text.length() == 0)) {
            return false;
        }
        animatedSprite = mapIcon(entry[1]);
        if (anchorToRow) {
            setTextAnchor(tileToPixelY(cursorY));

            anchorToRow = false;
        } else {
            setTextAnchor(125);
        }
        textPadding = 0;

        computeTextBox(text, currentFont, animatedSprite);

        layoutText(text, 5);

        lineHeight = (currentFont.getHeight() + 1);

        // When wrapping produced more lines than estimated, and the estimate is still under
        // maxLines, the box grows upward by the extra lines.
        if ((textBox[5] < wrappedLines.length) && (textBox[5] < maxLines)) {
            short extraHeight = (short) ((wrappedLines.length - textBox[5]) * lineHeight);
            textBox[3] += extraHeight;
            textBox[5] = (short) wrappedLines.length;
            textBox[1] -= extraHeight;
            if (textBox[1] < 0) {
                // Subtracting a value from itself clamps a negative top to 0.
                textBox[1] -= textBox[1];
            }
        }
        visibleLines = textBox[5];
        shownLines = new String[(wrappedLines.length)];
        shownLines[0] = new String();
        // advanceText types the text from the first line on; a select shows it all at once.
        currentLine = 0;
        textComplete = false;

        textX = 0 + 3 + textBox[0];
        charIndex = 0;
        fullRedraw = true;
        // The text baseline starts at the bottom row: a 3-pixel inset, plus (rows - 1) line
        // heights, plus 2.
        textY = (3 + textBox[1] + (textBox[5] - 1) * lineHeight + 2);

        return true;
    }


    private String[] clearStrings(String[] strings) {
        if (strings != null) {
            for (int index = 0; index < strings.length; index++) {
                strings[index] = null;
            }
            return null;
        }
        return null;
    }


    private void resetText() {
        shownLines = clearStrings(shownLines);
        wrappedLines = clearStrings(wrappedLines);
        textComplete = true;
    }


    // width of the widest word, including its trailing space
    public short widestWordWidth(String text, Font font) {
        short widest = 0;
        short width = 0;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) != ' ') {
                width = (short) (width + font.charWidth(text.
                        charAt(index)));
            } else {
                width = (short) (width +
                                 font.charWidth(text.charAt(index)));
                if (widest < width) {
                    widest = width;
                }
                width = 0;
            }
        }
        if (widest < width) {
            widest = width;
        }
        return widest;
    }


    public int countWords(String text) {
        int words = 0;
        for (int index = 0; index < text.length(); index++) {
            // Counts spaces and the last character, so "a b" gives 2. Runs of spaces count once
            // each, and empty text gives 0.
            if ((text.charAt(index) == ' ') || (index == text.length() - 1)) {
                words++;
            }
        }
        return words;
    }


    public int measureTextWidth(String text, Font font) {
        int width = 0;
        if (text == null) {
            return 0;
        }
        for (int index = 0; index < text.length(); index++) {
            width += font.charWidth(text.charAt(index));
        }
        return width;
    }


    public int maxCharWidth(String text, Font font) {
        int widest = 0;
        if (text == null) {
            return 0;
        }
        for (int index = 0; index < text.length(); index++) {
            if (widest < font.charWidth(text.charAt(index))) {
                widest = font.charWidth(text.charAt(index));
            }
        }
        return widest;
    }


    public String[] trimTrailingSpaces(String[] lines) {
        String[] trimmed = new String[lines.length];
        for (int index = 0; index < lines.length; index++) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(lines[index]);

            // Throws on an empty line, since charAt(-1) is out of range; wrapText does not produce
            // empty lines in the usual case. Only one trailing space is removed.
            if (buffer.charAt(buffer.length() - 1) == ' ') {
                buffer.deleteCharAt(buffer.length() - 1);
            }

            trimmed[index] = buffer.toString();
        }

        return trimmed;
    }


    // Breaks the text into lines no wider than maxWidth, preferring to break after punctuation or spaces.
    public String[] wrapText(String text, Font font, int maxWidth) {
        int totalWidth = measureTextWidth(text, font);
        if ((maxWidth < maxCharWidth(text, font)) || (totalWidth == 0)) {
            return new String[]{
                        " "
                    };

        }
        char[] breakChars = new char[]{
            '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'
        };

        String result = "";
        int lineWidth = 0;
        int breakPos = -1;
        int lineStart = 0;

        int lines = 0;

        int widthSinceBreak = 0;
        int overflowPos = -1;

        int lastFitPos = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            char ch = text.charAt(pos);

            // An explicit newline ends the line at once unless it is the last character. A space
            // straight after it is skipped as well.
            if ((ch == '\n') && (pos != text.length() - 1) &&
                (lineWidth <= maxWidth)) {
                String joined = result + text.substring(lineStart, pos);
                result = joined + "\n";
                lines++;
                lineStart = pos + 1;
                if ((text.charAt(pos + 1) == ' ') &&
                    (pos + 1 != text.length() - 1)) {
                    pos += 2;
                    lineStart = pos;
                }
                breakPos = -1;

                lineWidth = font.charWidth(text.charAt(pos));
                if ((lineWidth <= maxWidth) && (overflowPos == -1)) {
                    lastFitPos = pos;
                }
            } else {
                lineWidth += font.charWidth(ch);

                if (overflowPos == -1) {
                    widthSinceBreak += font.charWidth(ch);
                }
                if ((lineWidth <= maxWidth) && (overflowPos == -1)) {
                    lastFitPos = pos;
                }
                if ((lineWidth > maxWidth) && (pos == text.length() - 1)) {
                    overflowPos = pos;
                }
                // A line is cut when it is over twice the width, when it overflows with no break
                // point, or when the last character overflows.
                if ((lineWidth > maxWidth * 2) || ((lineWidth > maxWidth) && (breakPos == -1)) ||
                    (overflowPos != -1)) {
                    String joined = "";
                    if (breakPos != -1) {
                        // With the break point at the start of the line there is nothing to break
                        // at, so the cut falls after the last character that fit.
                        if (lineStart == breakPos) {
                            lastFitPos++;
                            joined = result + text.substring(lineStart, lastFitPos);
                            lineStart = lastFitPos;
                            pos = lastFitPos;
                        } else if (breakPos < lineStart) {
                            joined = result + text.substring(breakPos, lineStart);
                            breakPos++;
                        } else {
                            // A trailing space at the overflow point does not count, so a word
                            // that fits without its space stays on the line.
                            if ((overflowPos != -1) &&
                                (text.charAt(overflowPos) == ' ') &&
                                (widthSinceBreak -
                                 font.charWidth(' ') <= maxWidth)) {
                                widthSinceBreak -= font.charWidth(' ');
                            }
                            if (widthSinceBreak <= maxWidth) {
                                breakPos++;
                                joined = result + text.substring(lineStart, breakPos);
                                lineStart = breakPos;
                                pos = breakPos;
                            } else {
                                lastFitPos++;
                                joined = result + text.substring(lineStart, lastFitPos);
                                lineStart = lastFitPos;
                                pos = lastFitPos;
                            }
                        }
                        breakPos = -1;
                        overflowPos = -1;
                        lastFitPos = 0;
                        widthSinceBreak = 0;
                    } else {
                        joined = result + text.substring(lineStart, pos);
                        lineStart = pos;
                    }
                    // A space at the start of a new line is skipped.
                    if ((text.charAt(pos) == ' ') &&
                        (pos != text.length() - 1)) {
                        pos++;
                        lineStart = pos;
                    }
                    lineWidth = (font.charWidth(text.charAt(pos)));
                    if ((lineWidth <= maxWidth) && (overflowPos == -1)) {
                        lastFitPos = pos;
                    }
                    result = joined + "\n";
                    lines++;
                }
            }

            // Break points are recorded only while the line still fits. A newline breaks after
            // itself, and other characters break at their own position.
            if (pos != text.length() - 1) {
                for (int breakIndex = 0; breakIndex < breakChars.length; breakIndex++) {
                    if (text.charAt(pos) == breakChars[breakIndex]) {
                        if (lineWidth <= maxWidth) {
                            if (text.charAt(pos) == '\n') {
                                breakPos = pos + 1;
                            } else {
                                breakPos = pos;
                            }
                            widthSinceBreak = 0;
                            overflowPos = -1;
                        } else if (breakPos != -1) {
                            overflowPos = pos;
                        }
                    }
                }
            }

            if (pos == text.length() - 1) {
                String joined = result + text.substring(lineStart, pos + 1);
                lines++;
                result = joined + "\n";
            }
        }

        // result ends every line with '\n', so the split below makes exactly 'lines' strings.
        String[] wrapped = new String[lines];
        lineCount = lines;

        int lineIndex = 0;
        int start = 0;
        for (int pos = 0; pos < result.length(); pos++) {
            if ((result.charAt(pos) == '\n') &&
                (lineIndex < wrapped.length)) {
                wrapped[lineIndex] = result.substring(start, pos);
                start = pos + 1;
                lineIndex++;
            }
        }
        return wrapped;
    }


    public void paintText(Graphics graphics) {
        paintFrame(graphics);

        drawTextLines(graphics, wrappedLines);
    }


    public short[] computeTextBox(String text, Font font, short icon) {
        int anchor = anchorY;

        int totalWidth = measureTextWidth(text, font);

        int height = font.getHeight();

        // 10 marks a box that spans several full-width rows
        int rowFactor = 1;

        // A box holds at most 138 pixels of rows, so a 13-pixel font (14 per row) gives 9 lines.
        maxLines = (short) (138 / (height + 1));

        short boxWidth;
        // Text wider than 93 pixels uses the full 186-pixel width unless it is a single word of up
        // to 186 pixels. rowFactor 10 marks that case for the width choice below.
        if ((totalWidth > 93) && ((countWords(text) != 1) || (totalWidth > 186))) {
            boxWidth = 186;
            rowFactor = 10;
        } else {
            boxWidth = widestWordWidth(text, font);
        }
        // Rows are the total width divided by the box width, rounded up: 400 pixels in a 186-pixel
        // box gives 3 rows.
        short rows = (short) (totalWidth / boxWidth);

        if (totalWidth % boxWidth > 0) {
            rows++;

        }
        if (rows > maxLines) {
            rows = maxLines;
        }
        short scaledRows = (short) (rows * rowFactor);
        if (scaledRows == 1) {
            textBox[4] = (short) totalWidth;
        } else if (scaledRows < 10) {
            textBox[4] = boxWidth;
        } else {
            scaledRows /= 10;
            textBox[4] = 186;
        }
        // The width is rounded up to an even number, so 93 becomes 94.
        textBox[4] = textBox[4] % 2 > 0 ?
                        (short) (textBox[4] + 1) : textBox[4];

        // Height is rows × (font + 1) − 1 plus the 8-pixel frame, less 14, and is kept at least 7.
        // The shortfall is recorded as textPadding.
        textBox[3] = (short) ((short) (scaledRows * (height + 1) - 1 + 8) - 14);

        if (textBox[3] < 7) {
            textPadding = (7 - textBox[3]) / 2;
            textBox[3] = 7;
        }
        short innerHeight = (short) (textBox[3] - 7);
        textBox[2] = (short) (textBox[4] - 8);
        if (textBox[2] < 0) {
            textBox[2] = 0;
        }

        // With no icon the box is centred on a 240×299 screen; with an icon it sits at x 44, with
        // its inner area ending at the anchor.
        if (icon == -1) {
            textBox[0] = (short) ((240 - textBox[4]) / 2 + 0);
            textBox[1] = (short) ((299 - textBox[3] -
                              14) / 2);
        } else {
            textBox[0] = 44;
            textBox[1] = (short) (anchor - innerHeight);
        }
        if (textBox[1] < 0) {
            textBox[1] -= textBox[1];
        }

        textBox[5] = scaledRows;
        return textBox;
    }


	public void paintFrame(Graphics g) {

		this.spriteFrames[30] = 0;

		this.spriteX[30] = this.textBox[0];

		this.spriteY[30] = this.textBox[1];

		drawSprite(g, 30);

		for (int i = 0; i < this.textBox[2]; i++) {

			g.setClip((this.textBox[0] + 7) + i, this.textBox[1], 1, 7);

			g.drawImage(images[45], (this.textBox[0] + i) + 1, this.textBox[1],
					Graphics.TOP | Graphics.LEFT);

			g.setClip((this.textBox[0] + 7) + i, (this.textBox[1] + this.textBox[3]) + 7, 1, 7);

			g.drawImage(images[45], (this.textBox[0] + 7) + i,
					(this.textBox[1] + this.textBox[3]) - 7, Graphics.TOP | Graphics.LEFT);

		}

		for (int i = 0; i < this.textBox[3]; i++) {

			g.setClip(this.textBox[0], (this.textBox[1] + 7) + i, 7, 1);

			g.drawImage(images[45], this.textBox[0], (this.textBox[1] + i) + 1,
					Graphics.TOP | Graphics.LEFT);

			g.setClip((this.textBox[0] + 7) + this.textBox[2], (this.textBox[1] + 7) + i, 7, 1);

			g.drawImage(images[45], (this.textBox[0] + 7) + this.textBox[2],
					(this.textBox[1] + i) - 7 + 1, Graphics.TOP | Graphics.LEFT);

		}

		this.spriteFrames[30] = 3;

		this.spriteX[30] = this.textBox[0];

		this.spriteY[30] = (short) ((this.textBox[1] + this.textBox[3]) + 7);

		drawSprite(g, 30);

		this.spriteFrames[30] = 1;

		this.spriteX[30] = (short) ((this.textBox[0] + 7) + this.textBox[2]);

		this.spriteY[30] = this.textBox[1];

		drawSprite(g, 30);

		this.spriteFrames[30] = 2;

		this.spriteX[30] = (short) ((this.textBox[0] + 7) + this.textBox[2]);

		this.spriteY[30] = (short) ((this.textBox[1] + this.textBox[3]) + 7);

		drawSprite(g, 30);

		g.setColor(0xffffff);

		g.fillRect(this.textBox[0] + 7, this.textBox[1] + 7, this.textBox[2], this.textBox[3]);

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

		int x = ((this.textBox[0] + 7) + 7) + this.textBox[2] - 2;

		if (kind == 0 || kind == 2) {

			int y = (this.textBox[1] + 7) + 3;

			for (int i = 0; i < 3; i++) {

				g.drawLine(x - 5 + i + 0, y - i + 0, x - 1 - i + 0, y - i + 0);

			}

		}

		if (kind == 1 || kind == 2) {

			int y = ((this.textBox[1] + this.textBox[3]) + 7) - 3;

			for (int i = 0; i < 3; i++) {

				g.drawLine(x - 5 + i + 0, y + i + 0, x - 1 - i + 0, y + i + 0);

			}

		}

	}


	private boolean advanceText() {

		if (this.wrappedLines == null || this.shownLines == null) {

			return false;

		}

		// Types one character per call and returns false once every line is shown.
		if (this.currentLine >= this.lineCount) {

			this.textComplete = true;

			return false;

		}

		if (this.charIndex == this.wrappedLines[this.currentLine].length()) {

			this.currentLine++;

			if (this.currentLine >= this.lineCount) {

				this.textComplete = true;

				this.fullRedraw = true;

				return false;

			}

			// The next line starts empty; it is only appended to while it is non-null.
			this.shownLines[this.currentLine] = new String();

			this.charIndex = 0;

		} else {

			char c = this.wrappedLines[this.currentLine].charAt(this.charIndex);

			if (this.shownLines[this.currentLine] != null) {

				this.shownLines[this.currentLine] = this.shownLines[this.currentLine] + c;

				this.charIndex++;

			}

		}

		this.fullRedraw = true;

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

				int x = (this.textBox[4] - measureTextWidth(text[this.currentLine - i],
						currentFont)) / 2;

				g
						.drawString(this.shownLines[this.currentLine - i], this.textX + x + 0,
								(this.textPadding + this.textY) - i * this.lineHeight, Graphics.TOP | Graphics.LEFT);

			}

		}

	}


	public void initTurn() {

		this.reelStopped = false;

		this.sideCounts[0] = 0;

		this.sideCounts[1] = 0;

		// A taxRate above 70 makes the reel run at 15 pixels per tick instead of 6.
		if (this.taxRate > 70) {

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
			if (this.grid[this.cursorY][this.cursorX] == ((Villager) this.villagers.elementAt(i)).targetCell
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

		short spriteOffsetY = 0;

		// Types 0, 2 and 3 leave the vertical offset spriteOffsetY at 0; other types take the y offset of
		// their sprite through tileSpriteSlots.
		if (villager.targetCell.type != 0 && villager.targetCell.type != 2
				&& villager.targetCell.type != 3) {

			int i = (villager.targetCell.type * 2) + 1;

			spriteOffsetY = spriteTable[(this.tileSpriteSlots[i] * 5) + 4];

		}

		boolean moved = false;

		this.bubbleX = 91;

		this.bubbleY = 0;

		int cursorPixelX = tileToPixelX(this.cursorX, this.cursorY);

		int cursorPixelY = tileToPixelY(this.cursorY);

		// Screen is 240 by 299; the bubble is tried above the tile first, then below it, then to
		// the side.
		if (cursorPixelY + spriteOffsetY > 58) {

			this.bubbleY = (cursorPixelY + spriteOffsetY) - 58;

			moved = true;

		} else if (cursorPixelY + 36 + 58 < 299) {

			this.bubbleY = cursorPixelY + 36;

			moved = true;

		}

		if (moved) {

			if (cursorPixelX < 0) {

				this.bubbleX = cursorPixelX;

			} else if (240 - cursorPixelX - 68 < 0) {

				this.bubbleX = cursorPixelX - 0;

			} else {

				this.bubbleX = cursorPixelX + 5;

			}

		} else {

			if (cursorPixelX > 68) {

				this.bubbleX = cursorPixelX - 58;

				moved = true;

			}

			if (240 - cursorPixelX - 68 > 68) {

				this.bubbleX = cursorPixelX + 68;

				moved = true;

			}

			if (moved) {

				if (cursorPixelY + spriteOffsetY < 0) {

					this.bubbleY = cursorPixelY - (cursorPixelY + spriteOffsetY);

				} else {

					this.bubbleY = cursorPixelY + spriteOffsetY;

				}

			}

		}

	}


	public void finishReelStop() {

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
		if (villager.targetCell.type == 11 || villager.targetCell.type == 12
				|| villager.targetCell.type == 10) {

			this.sideCounts[1] = (byte) (villager.targetCell.level + 2);

		} else {

			this.sideCounts[1] = (byte) randomInt(1, 4);

		}

		// The first side always gets at least one piece, origin level + 1.
		this.sideCounts[0] = (byte) (villager.home.level + 1);

		return this.sideCounts[0] + this.sideCounts[1];

	}


	public boolean buildSlots() {

		int i;

		// slotCount must equal sideCounts[0] + sideCounts[1], or the second loop writes past the
		// end of the array.
		this.slots = new int[this.slotCount];

		// First-side slots come first, then second-side slots; selected on the cursor tile picks 61
		// over 50.
		for (i = 0; i < this.sideCounts[0]; i++) {

			this.slots[i] = 49;

		}

		for (int k = i; k < i + this.sideCounts[1]; k++) {

			if (this.grid[this.cursorY][this.cursorX].selected) {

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

		finishReelStop();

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
		// slotIndex is 2 and reelY is 25.
		this.slotIndex = (this.scrollPos - this.bubbleY - 10) / 30;

		this.reelY = this.bubbleY + 10 + (this.scrollPos - this.bubbleY - 10) % 30;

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

			// Resolves the pick with the slot's image index; applyPick first calls finishReelStop,
			// which still needs stopSlot set.
			applyPick(this.slots[this.stopSlot]);

		}

	}


	public void decideFightAtRandom() {

		if (isFightDecided()) {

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


	public boolean isFightDecided() {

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

			int secondSideSprite = 37;

			if (this.grid[this.cursorY][this.cursorX].selected) {

				secondSideSprite = 44;

			}

			this.spriteFrames[secondSideSprite] = (byte) this.blinkFrame;

			this.spriteX[secondSideSprite] = (short) x;

			this.spriteY[secondSideSprite] = (short) y;

			drawSprite(g, secondSideSprite);

		}

		if (this.sideCounts[0] != 0) {

			this.spriteFrames[36] = (byte) this.blinkFrame;

			this.spriteX[36] = (short) (x + 12 + 2);

			this.spriteY[36] = (short) y;

			drawSprite(g, 36);

		}

	}


	public void drawPreview(Graphics g) {

		g.setClip(this.bubbleX + 14, this.bubbleY + 10, 30, 30);

		g.drawImage(this.images[this.slots[this.nextSlot]], this.bubbleX + 14, this.reelY - 30,
				Graphics.TOP | Graphics.LEFT);

		g.drawImage(this.images[this.slots[this.slotIndex]], this.bubbleX + 14, this.reelY,
				Graphics.TOP | Graphics.LEFT);

	}


	public void drawBubble(Graphics g) {

		this.spriteFrames[33] = 0;

		this.spriteX[33] = (short) this.bubbleX;

		this.spriteY[33] = (short) this.bubbleY;

		drawSprite(g, 33);

		drawPreview(g);

		for (int sideIndex = 0; sideIndex < 2; sideIndex++) {

			int x = 3;

			if (sideIndex == 0) {

				x = 47;

			}

			// The first side's pieces are drawn at x 47 and the second side's at x 3, 10 pixels
			// apart vertically.
			for (int y = 0; y < this.sideCounts[sideIndex]; y++) {

				this.spriteFrames[23] = 0;

				this.spriteX[23] = (short) (this.bubbleX + x);

				this.spriteY[23] = (short) (this.bubbleY + 3 + 10 * y);

				drawSprite(g, 23);

			}

		}

		drawCursor(g);

	}


	// Builds a 10-character code from the town name and random digits,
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

			String word = this.townName;

			// Repeats the name until it holds at least 4 characters; an empty townName would
			// never get longer.
			while (word.length() < 4) {

				word = new StringBuffer().append(word).append(this.townName)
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

				if (result.equals(this.nameEntries[k])) {

					isValid = false;

				}

			}

		}

		this.nameEntries[j] = result;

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

		// The stored name and codes are read first, so saveNames below keeps them.
		loadNames();

		int cost = priceFor(code);

		// Counter 9 pays for the code; nothing changes when it is too low.
		if (this.city.stock[9] < cost) {

			return;

		}

		this.city.stock[9] -= cost;

		// Fills the first empty slot; when all 5 are used, the oldest code is dropped and the new
		// one goes last.
		for (int i = 0; i < 5; i++) {

			if (this.nameEntries[i] == null) {

				this.nameEntries[i] = new Byte(code).toString();

				break;

			} else if (i == 4) {

				for (int k = 0; k < 4; k++) {

					this.nameEntries[k] = this.nameEntries[k + 1];

				}

				this.nameEntries[i] = new Byte(code).toString();

			}

		}

		saveNames();

		saveGame(4);

		queueMessage(15, 37);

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

		byte[] twoBytes = new byte[2];

		is.read(twoBytes, 0, 2);

		// Lengths above 32767 become negative as a short, and creating the array then throws.
		short len = (short) (twoBytes[0] << 8 & 0xff00 | twoBytes[1] & 0xff);

		short[] numbers = new short[len];

		for (int i = 0; i < len; i++) {

			is.read(twoBytes, 0, 2);

			numbers[i] = (short) (twoBytes[0] << 8 & 0xff00 | twoBytes[1] & 0xff);

		}

		return numbers;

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

		short[] imageSizes = null;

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

					imageSizes = readShortArray(in);

					// The resource holds one size per image followed by the image bytes in the
					// same order, so unused blocks must be skipped to stay aligned.
					for (int i = 0; i <= lastMarked && i < imageSizes.length; i++) {

						if (this.imageLoaded[i] && this.images[i] == null) {

							short size = imageSizes[i];

							if (size > 0) {

								byte[] block = new byte[size];

								in.read(block, 0, size);

								this.images[i] = Image.createImage(block, 0,
										block.length);

							}

						} else {

							in.skip(imageSizes[i]);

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

		int firstEntry = spr * 5;

		Image img = this.images[spriteTable[firstEntry + 0]];

		if (img != null) {

			short w = spriteTable[firstEntry + 1];

			short h = spriteTable[firstEntry + 2];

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

		int firstEntry = spr * 5;

		Image img = this.images[spriteTable[firstEntry + 0]];

		if (img != null) {

			short w = spriteTable[firstEntry + 1];

			short h = spriteTable[firstEntry + 2];

			int countX = img.getWidth() / w;

			if (countX < 1) {

				countX = 1;

			}

			int countY = img.getHeight() / h;

			if (countY < 1) {

				countY = 1;

			}

			int x = (this.spriteX[spr] + spriteTable[firstEntry + 3]);

			int y = (this.spriteY[spr] + spriteTable[firstEntry + 4]);

			// Frames run across each row of the sheet first; frame 5 on a sheet 4 frames wide is
			// at column 1, row 1.
			int frameColumn = this.spriteFrames[spr] % countX;

			int frameRow = this.spriteFrames[spr] / countX % countY;

			g.setClip(x, y, w, h);

			g.drawImage(img, x - frameColumn * w, y - frameRow * h, Graphics.TOP | Graphics.LEFT);

			// Restores the full-screen clip, which callers rely on for later drawing.
			g.setClip(0, 0, 240, 299);

		}

	}


	public void markAllSprites() {

		for (int i = 0; i < this.spriteMarked.length; i++) {

			this.spriteMarked[i] = true;

		}

	}


	public void markSpriteImage(int spr) {

		if (spr < 0 || spr >= 55) {

			return;

		}

		int firstEntry = spr * 5;

		int idx = spriteTable[firstEntry + 0];

		// Marks the sheet image for the next loadImages and the sprite itself.
		this.imageLoaded[idx] = true;

		this.spriteMarked[spr] = true;

	}


	public void markSpriteImageRange(int start, int end) {

		// Does nothing when start equals end, so a range of one sprite is never marked.
		if (start >= end) {

			return;

		}

		for (int i = start; i <= end; i++) {

			markSpriteImage(i);

		}

	}


	/**
	 * Reads every table from resource "a" in one fixed order, so adding, removing or reordering a
	 * read shifts every later table; any read failure leaves the remaining tables null.
	 */
	public Townsmen3() {

		try {

			this.dataStream = getClass().getResourceAsStream("a");

			resourceGroups = readBytes2D();

			speedByLevel = readBytes();

			// This table is read only to advance the stream to the next one; dropping the call
			// would misalign every table after it.
			readBytes();

			byteTable3D = readBytes3D();

			availability = readBytes();

			terrainTimers = readBytes();

			rangeTable = readShorts2D();

			storageLimits = readBytes3D();

			buildTimes = readBytes2D();

			downgradeTimes = readBytes2D();

			costs = readShorts3D();

			upkeepTable = readBytes3D();

			cooldownTable = readBytes2D();

			recipeTable = readBytes3D();

			// Read and discarded so the stream stays aligned for resourceValues.
			readBytes();

			resourceValues = readBytes3D();

			resourceIcons = readBytes();

			iconResources = readBytes();

			productTable = readBytes();

			maxWealthB = readBytes();

			itemNameIds = readShorts();

			itemDescIds = readShorts();

			targetTypes = readBytes();

			convertibleTypes = readBytes();

			maxCount = readBytes();

			buildingType = readBytes();

			spawnCodes = readBytes();

			hpBonus = readBytes();

			eraThresholds = readShorts();

			eventChances = readBytes();

			eventDelays = readBytes();

			resourceNameIds = readShorts();

			buildingNameIds = readShorts();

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
		ensureLanguageLoaded();

		Townsmen3.currentScreen = -1;

		this.pageIndex = 200;

		this.screenHistory = new Vector();

		this.idFlags = new Vector();

		this.labels = new String[1];

		flags = readBooleanStore(1, 5);

		audio = new SoundManager();

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		currentFont = font;

		initEffects();

		this.dayLabel = getText(31);

		this.loadingLabel = getText(156);

		onStart();

	}


	public void ensureLanguageLoaded() {

		if (langData == null) {

			loadLanguage("cs");

		}

	}


	public void onStart() {

		 

	}


    /**
     * Shows the screen selected by currentScreen. When loadingScreenPending is set, screen 13 is
     * shown instead, and its GameThread starts only after the display has been set, so the thread
     * never runs against an unshown screen.
     */
    private void showCurrentScreen() {
	Displayable disp = null;
	Thread th = null;
	if (this.loadingScreenPending) {
	    th = new GameThread(this);
	    currentScreen = 13;
	    disp = buildScreen(currentScreen);
	    ((GameScreen) disp).startThread(false, true);
	} else if (currentScreen != 11)
	    disp = buildScreen(currentScreen);
	switch (currentScreen) {
	case 1:
	    introState = 1;
	    try {
		this.images[38] = Image.createImage("/icon38.png");
	    } catch (Exception e) {
	    }
	    ((GameScreen) disp).startThread(true, true);
	    break;
	case 2:
	    try {
		markAllImages();
		markAllSprites();
		markSpriteImage(50);
		markSpriteImage(51);
		loadImages();
		this.images[39] = Image.createImage("/icon39.png");
	    } catch (Exception e) {
	    }
	    audio.play(0);
	    ((GameScreen) disp).startThread(true, true);
	    break;
	case 4:
	    introState = 0;
	    if (this.screenHistory != null)
		this.screenHistory.removeAllElements();
	    break;
	case 5:
	    int[]	scorePair = loadBestScore();
		currentForm.append(
			" " + getText(68) + ": \n  " +
			scorePair[0] );
	    break;
	case 6:
	    this.menuList.setSelectedFlags(flags);
	    break;
	case 8:
	    // Only the characters at indexes 6 and 7 of this fixed string are used in the credit line.
	    char[] cyear = new String("11/03/05 10:51:39").toCharArray();
	    StringItem credits = new StringItem(null, "(c) 20" + cyear[6] + cyear[7] + ",\n" + 
		    getText(293) + "\n" + 
		    getText(2) + "\n" +
		    getAppProperty("MIDlet-Version") );
	    currentForm.set( 0, credits );
	    break;
	case 11:
	    startGame();
	    disp = this.canvas;
	    if (pageIndex != 203 && pageIndex != 204) {
	    }
	    break;
	case 29:
	    currentForm.delete(0);
	    String keyReference = getText(60)
		    + "\n\n"
		    + getText(296)
		    + "\n"
		    + getText(119)
		    + ", " + getText(126)
		    + ": " + getText(182)
		    + "\n"
		    + getText(120)
		    + ", " + getText(128)
		    + ": " + getText(183)
		    + "\n"
		    + getText(121)
		    + ", " + getText(124)
		    + ": " + getText(184)
		    + "\n"
		    + getText(118)
		    + ", " + getText(130)
		    + ": " + getText(179)
		    + "\n"
		    + getText(123)
		    + ": " + getText(185)
		    + "\n"
		    + getText(125)
		    + ": " + getText(186)
		    + "\n"
		    + getText(129)
		    + ": " + getText(181)
		    + "\n"
		    + getText(131)
		    + ": " + getText(180)
		    + "\n"
		    + getText(117)
		    + ", " + getText(127)
		    + ": " + getText(178)
		    + "\n"
		    + getText(122)
		    + ": " + getText(155)
		    + " / " + getText(270)
		    + "\n"
		    + getText(133)
		    + ": " + getText(86)
		    + "\n"
		    + getText(132)
		    + ": " + getText(15)
		    + " / " + getText(25)
		    + "\n"
		    + getText(135)
		    + ": " + getText(32)
		    + " / " + getText(55)
		    + " / " + getText(274)
		    + "\n"
		    + getText(136)
		    + ": " + getText(157)
		    + "\n\n"
		    + getText(280)
		    + "\n"
		    + getText(119)
		    + ", " + getText(126)
		    + ": " + getText(182)
		    + "\n"
		    + getText(120)
		    + ", " + getText(128)
		    + ": " + getText(183)
		    + "\n"
		    + getText(117)
		    + ", " + getText(135)
		    + ", " + getText(127)
		    + ": " + getText(178)
		    + "\n"
		    + getText(136)
		    + ": "
		    + getText(5);
	    currentForm.append(wrapLines(keyReference + "\n", Font.getDefaultFont(),
		    240));
	    break;
	case 30:
	    // Each picture is a building as the map draws it: frame 0 of its sheet as the base, then
	    // frame 1 over it (the second draw is offset by one frame's height).
	    currentForm.append(getText(15) + ":\n");
	    // The target image is one frame high. Image.createImage(img) makes the immutable copy that
	    // the Form needs.
	    Image img = Image.createImage(63, 92);
	    Image sheetImage = images[spriteTable[65]];
	    Graphics g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -92, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(16) + "\n\n");
	    currentForm.append(getText(25) + ":\n");
	    img = Image.createImage(72, 64);
	    sheetImage = images[spriteTable[55]];
	    g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -64, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(26) + "\n\n");
	    currentForm.append(getText(23) + ":\n");
	    img = Image.createImage(63, 75);
	    sheetImage = images[spriteTable[60]];
	    g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -75, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(24) + "\n\n");
	    currentForm.append(getText(19) + ":\n");
	    img = Image.createImage(62, 64);
	    sheetImage = images[spriteTable[70]];
	    g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -64, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(20) + "\n\n");
	    currentForm.append(getText(11) + ":\n");
	    img = Image.createImage(64, 68);
	    sheetImage = images[spriteTable[30]];
	    g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -68, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(12) + "\n\n");
	    currentForm.append(getText(17) + ":\n");
	    img = Image.createImage(61, 64);
	    sheetImage = images[spriteTable[35]];
	    g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -64, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(18)
		    + "\n\n");
	    currentForm.append(getText(21) + ":\n");
	    img = Image.createImage(63, 59);
	    sheetImage = images[spriteTable[40]];
	    g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -59, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(22)
		    + "\n\n");
	    currentForm.append(getText(7) + ":\n");
	    img = Image.createImage(64, 61);
	    sheetImage = images[spriteTable[45]];
	    g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -61, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(8)
		    + "\n\n");
	    currentForm.append(getText(13) + ":\n");
	    img = Image.createImage(64, 66);
	    sheetImage = images[spriteTable[50]];
	    g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -66, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(14) + "\n\n");
	    currentForm.append(getText(9) + ":\n");
	    img = Image.createImage(67, 77);
	    sheetImage = images[spriteTable[75]];
	    g = img.getGraphics();
	    g.drawImage(sheetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(sheetImage, 0, -77, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(10) + "\n\n");
	    break;
	case 33:
	    restoreKeys();
	    int entryCount = progressData[1] + 1;
	    // A progress of 14 gives 15 entries. The last entry is then replaced by "more", for 14
	    // numbered entries plus "more". Every entry maps to action 23.
	    int moreEntry = 0; // a "more" entry replaces the last level
	    if (entryCount == 15) {
		entryCount--;
		moreEntry = 1;
	    }
	    for (int i = 0; i < entryCount; i++) {
		this.menuList.append(getText(139) + " "
			+ (i + 1), null);
		this.commandList.addElement(new Integer(23));
	    }
	    if (moreEntry != 0) {
		this.menuList.append(getText(152), null);
		this.commandList.addElement(new Integer(23));
	    }
	    break;
	case 45:
	    loadNames();
		// A null townName leaves the field empty.
		if (townName != null) {
	    ((TextField) currentForm.get(0)).setString(
			townName);
		}
		else
	    ((TextField) currentForm.get(0)).setString(
	    		"");
	    break;
	case 46:
	    // The old form is dropped before gc so its memory can be reclaimed before the new one
	    // fills.
	    currentForm = null;
	    System.gc();
	    currentForm = (Form) disp;
	    currentForm.append(getText(27));
	    break;
	case 47:
	    currentForm = null;
	    System.gc();
	    currentForm = (Form) disp;
	    currentForm.append(getText(290) + " "
		    + townName + "\n");
	    for (int i = 0; i < 5; i++)
		if (nameEntries[i] == null)
		    currentForm.append(" " + (i + 1) + ".  -\n");
		else {
		    // A one-character entry is parsed as a byte and turned into a code. A non-digit
		    // character makes Byte.parseByte throw NumberFormatException.
		    if (nameEntries[i].length() == 1)
			generateCode(i, Byte.parseByte(nameEntries[i]));
		    currentForm.append(" " + (i + 1) + ".  "
			    + nameEntries[i] + "\n");
		}
	    saveNames();
	    break;
	default:
	    break;
	}
	// Only a list whose currentCode has 1 in bits 4 to 7 restores its saved selection. The index
	// is clamped to size - 1, so a list that shrank since it was saved cannot select past its end.
	if (disp != null) {
	    if (!(disp instanceof List)
		|| ((this.currentCode >> 0x4 & 0xf) != 1)
		|| (((List) disp).size() <= 0)) {
	    } else {
		int i = getIdFlag(currentScreen);
		if (i >= ((List) disp).size())
		    i = ((List) disp).size() - 1;
		try {
		    ((List) disp).setSelectedIndex(i, true);
		} catch (Exception e) {
		}
	    }
	    // With both alert strings set, the alert is shown first and disp follows once it is
	    // dismissed. Alert.FOREVER keeps it up until the user acts.
	    if ((this.alertTitle == null) || (this.alertText == null)) {
		Display.getDisplay(this).setCurrent(disp);
	    } else {
		Alert messageAlert = new Alert(this.alertTitle);
		messageAlert.setString(this.alertText);
		messageAlert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(messageAlert, disp);
	    }
	    this.currentDisplay = disp;
	}
	// Started last, after the display and currentDisplay are set.
	if (th != null) {
	    th.start();
	}
    }


    private void leaveScreen() {
	switch (currentScreen) {
	case 1:
	    this.images[38] = null;
	    System.gc();
	    break;
	case 2:
	    this.images[39] = null;
	    System.gc();
	    break;
	case 6:
	    // Reads the checkboxes back into flags and stores them. An unchecked flags[0] silences
	    // sound at once.
	    this.menuList.getSelectedFlags(flags);
	    if (!flags[0])
		audio.stopAll(); // mute
	    writeBooleanStore(flags, 1);
	    break;
	case 11:
	    if (pageIndex == 208)
		fullRedraw = true;
	    audio.stopAll();
	    break;
	default:
	    break;
	}
	// The low nibble of currentCode gives the screen kind: 1 is a form whose text fields are
	// copied back, 2 is a list whose selection may be kept.
	switch (this.currentCode & 0xf) {
	case 1:
	    if (this.fieldIndexes != null)
		for (int i = 0; i < this.fieldIndexes.size(); i++) {
		    // Each entry packs two indexes: the high byte is the labels slot and the low byte is
		    // the form item. For example, 0x0302 copies item 2 into labels[3].
		    int packedIndexes = ((Integer) this.fieldIndexes
			    .elementAt(i)).intValue();
		    this.labels[(packedIndexes >> 8)] = ((TextField) this.currentForm
			    .get(packedIndexes & 0xff)).getString();
		}
	    this.fieldIndexes = null;
	    this.currentForm = null;
	    break;
	case 2:
	    // Bits 4 to 7 equal to 1 mean this list remembers its selection for the next visit.
	    if ((this.currentCode >> 0x4 & 0xf) == 1)
		setIdFlag(currentScreen, this.menuList.getSelectedIndex());
	    this.menuList = null;
	    this.commandList = null;
	    break;
	default:
	}
    }


    /**
     * Handles a menu command.
     * 
     * @param code
     *            code of the action to handle.
     */
    public void handleCommand(int code, boolean isBackCommand) {
	// Bit 0x400 pushes the current screen so "back" returns to it. Bit 0x800 jumps without
	// pushing. The low 10 bits hold the target or action, for example 0x405 pushes and goes to 5.
	if ((code & 0x400) != 0) {
	    pushHistory(currentScreen);
	    gotoScreen(code & 0x3ff);
	    return;
	}
	if ((code & 0x800) != 0) {
	    showScreen(code & 0x3ff);
	    return;
	}
	// Action 6 is "back". It clears the stored selection and the remember bits before popping, so
	// the previous list opens at its first entry.
	if ((code & 0x3ff) == 6) {
	    setIdFlag(currentScreen, 0);
	    currentCode = (currentCode & ~0xf0);
	    gotoScreen(popHistory());
	    return;
	}
	switch (code & 0x3ff) {
	case 1:
	    destroyApp(true);
	    break;
	case 2:
	    gotoScreenFlagged(11, true);
	    break;
	case 7:
	    int[] scorePair = { 0, 0 };
	    saveBestScore(scorePair);
	    gotoScreen(5);
	    break;
	// No break here: 24 saves into store 4 and then falls through to the same teardown as 8.
	case 24:
	    saveGame(4);
	case 8:
	    clearScreenState();
	    // The canvas loops are stopped before the reference is dropped.
	    this.canvas.animating = false;
	    this.canvas.running = false;
	    this.canvas = null;
	    gotoScreen(4);
	    break;
	case 14:
	    if (storeExists(4))
		gotoScreen(32);
	    else
		gotoScreen(33);
	    break;
	case 19:
	    this.showIntro = true;
	    this.newLevel = true;
	    this.continueGame = true;
	    this.canvas = null;
	    gotoScreenFlagged(11, true);
	    break;
	case 23:
	    this.showIntro = true;
	    this.newLevel = true;
	    // The list index is the level number. 14 is the "more" entry built in case 33, and it
	    // loads and keeps 14 plus a random offset, so a save reloads the same level.
	    this.mapIndex = (byte) this.menuList.getSelectedIndex();
	    elapsedTicks = 0;
	    try {
		if (mapIndex == 14)
		    loadMap(mapIndex += randomInt(0, 2));
		else
		    loadMap(mapIndex);
	    } catch (Exception e) {
	    }
	    this.canvas = null;
	    gotoScreenFlagged(11, true);
	    break;
	case 29:
	    if (pageIndex != 203) {
	    }
	    if (pageIndex == 203)
		openMenu(145);
	    gotoScreen(11);
	    break;
	case 32:
	    gotoScreenFlagged(30, true);
	    break;
	case 38:
	    deleteStore(4);
	    score = 0;
	    gotoScreen(33);
	    break;
	case 42:
	    this.labels[0] = ((TextField) this.currentForm.get(0)).getString();
	    // The first name typed becomes the town name. Later entries are compared with it
	    // case-insensitively, so "Rome" and "ROME" go to 47 and another name goes to 46.
	    if (townName == null)
		townName = labels[0];
	    // An empty name goes to screen 48 and clears townName, so the next entry is treated as the
	    // first again.
	    if (labels[0].length() == 0) {
		gotoScreen(48);
		townName = null;
		break;
	    }
	    if (townName.toUpperCase().equals(labels[0].toUpperCase()))
		gotoScreen(47);
	    else
		gotoScreen(46);
	    break;
	case 43:
	    townName = labels[0];
	    nameEntries = new String[5];
	    gotoScreen(47);
	    break;
	default:
	    break;
	}
    }


    private void enterPage() {
	switch (pageIndex) {
	case 201:
	    resetGame();
	    if (continueGame) {
		loadGame(4);
	    }
	    startTime = System.currentTimeMillis();
	    if (newLevel && showIntro) {
		setPageIndex(202);
		continueGame = false;
		break;
	    }
	    setPageIndex(202);
	    createVillagersOnMap();
	    break;
	case 202:
	    onStart();
	    turnEnded = false;
	    // Returning from 204 skips the image and menu reload, since they are still loaded.
	    if (previousPageIndex != 204) {
		markAllImages(); // load all sprites
		markAllSprites();
		markGameSprites();
		loadImages();
	    }
	    if (newLevel) {
		if (showIntro && levelLoaded) {
		    saveGame(4);
		    levelLoaded = false;
		}
		newLevel = false;
	    }
	    break;
	case 203:
	    menuHistory = new byte[10];
	    menuDepth = 0;
	    menuCursor = 0;
	    menuScroll = 0;
	    markMenuSprites();
	    fastForward = false;
	    actionTaken = false;
	    break;
	case 206:
	    int[] scorePair = loadBestScore();
	    // The best score is kept in slot 0 of the stored pair and is rewritten only when beaten.
	    // Ending 206 keeps the running score, while 207 resets it to 0 after saving.
	    score += computeScore();
	    if (score > scorePair[0]) {
		scorePair[0] = score;
		saveBestScore(scorePair);
	    }
	    levelWon = true;
	    openMenu(144);
	    fastForward = false;
	    actionTaken = false;
	    break;
	case 207:
	    scorePair = loadBestScore();
	    score += computeScore();
	    if (score > scorePair[0]) {
		scorePair[0] = score;
		saveBestScore(scorePair);
	    }
	    levelWon = false;
	    openMenu(144);
	    score = 0;
	    fastForward = false;
	    actionTaken = false;
	    break;
	case 208:
	    onEnter();
	    fullRedraw = true;
	    screenChanged = true;
	    turnEnded = true;
	    if (previousPageIndex != 204) {
		markAllImages(); // load all sprites
		markAllSprites();
		markGameSprites();
		loadImages();
	    }
	    // The queue length is taken before the first box opens.
	    messageIndex = this.messageQueue.size();
	    if (messageQueue.size() > 0)
		beginTextBox((short[]) messageQueue.elementAt(0));
	    onStart();
	    fastForward = false;
	    backgroundPaints = 0;
	    fullRedraw = true;
	    // Restores the text page saved before leaving.
	    if (restorePage) {
		currentLine = lineCount;
		restorePage = false;
	    }
	    break;
	case 209:
	    if (previousPageIndex != 204)
		initTurn();
	    screenChanged = true;
	    turnEnded = true;
	    backgroundPaints = 0;
	    fullRedraw = true;
	    fastForward = false;
	    break;
	default:
	    break;
	}
    }


    private void exitPage() {
	switch (pageIndex) {
	case 202:
	    onEnter();
	    break;
	case 203:
	    onExit();
	    break;
	case 204:
	    clearRedraw();
	    break;
	case 208:
	    actionTaken = false;
	    fastForward = false;
	    dirty = false;
	    resetText();
	    onEnter();
	    onStart();
	    break;
	default:
	    break;
	}
    }


    public void tick() {
	// Cycles 0, 1, 2.
	frameCounter = (byte) ((frameCounter + 1) % 3);
	switch (currentScreen) {
	case 11:
	    switch (pageIndex) {
	    case 202:
		// fast-forward runs up to 100 game steps per frame
		int steps = 1;
		if (fastForward)
		    steps = 100;
		for (int i = 0; i < steps; i++) {
		    // The value in slot 9 is capped at 99999.
		    if (city.stock[9] > 99999)
			city.stock[9] = 99999;
		    if (!messageQueue.isEmpty())
			setPageIndex(208);
		    if (dirty) {
			dirty = false;
			openMenu(145);
			return;
		    }
		    update();
		    handleGameKey();
		    updateEffects();
		    tickSlots();
		    if (flags[4])
			autosaveTick();
		    if (!actionTaken)
			runTownEvent();
		    if (flags[1]) {
			long elapsed = System.currentTimeMillis() - startTime;
			// The tile info box shows, with flags[1] on, for 5000 ms after the start or a cursor move.
			if (elapsed > 0L && elapsed < 5000L)
			    cellProgressVisible = true;
			else
			    cellProgressVisible = false;
		    }
		    switch (pendingEvent) {
		    case 0:
			setPageIndex(205);
			pendingEvent = -1;
			break;
		    case 1:
			pendingEvent = -1;
			break;
		    case 2:
			pendingEvent = -1;
			break;
		    default:
			break;
		    }
		    // The milestone fires when elapsedDays + 1 is 10001, 20001 and so on, never at 1.
		    // milestoneShown is cleared at 9999, 19999 and so on, so each milestone shows once.
		    if ((elapsedDays + 1) % 10000 == 1 && elapsedDays + 1 != 1) {
			if (!milestoneShown) {
			    queueMessage(0, 289);
			    actionTaken = true;
			    milestoneShown = true;
			}
		    } else if ((elapsedDays + 1) % 10000 == 0) {
			milestoneShown = false;
		    }
		    if (gameOver == 0) {
			gameOver = runPendingActions();
			advanceStep();
		    } else if (gameOver != 0 && messageQueue.size() == 0) {
			if (gameOver == 2)
			    setPageIndex(206);
			else
			    setPageIndex(207);
		    }
		    if (pageIndex != 202)
			i = steps;
		}
		// Fast-forward stops once 5 turns have passed since fastForwardStart. The sound plays only
		// when it was actually on.
		if (fastForwardStart <= elapsedDays - 5) {
		    if (fastForward)
			audio.play(17);
		    fastForward = false;
		    actionTaken = false;
		}
		break;
	    case 203:
		if (city.stock[9] > 99999)
		    city.stock[9] = 99999;
		if (dirty)
		    dirty = false;
		if (panelType == 13 && currentMenu == 111)
		    adjustTax();
		handleMenuPanelKey();
		break;
	    case 204:
		// Only '0' leaves this page. The key is cleared on every tick either way.
		if (keyCode == '0') {
		    actionTaken = false;
		    setPageIndex( previousPageIndex );
		}
		keyCode = 0;
		break;
	    case 208:
		if (!textComplete)
		    advanceText();
		// The level code is typed over a message box, where 0, 6, 7 and 9 mean nothing else.
		updateKeyCombo();
		handleMessageKey();
		break;
	    case 209:
		if (dirty) {
		    dirty = false;
		    setPageIndex(204);
		    return;
		}
		updateAnimation();
		// Keys are handled only while the reel is not running to a stop slot.
		if (this.stopSlot == -1)
		    handleReelKey();
		break;
	    default:
		break;
	    }
	    break;
	default:
	    break;
	}
    }


    /**
     * Key handler.
     */
    public void keyPressed(int keyCode) {
		switch (currentScreen) {
		case 11:
			// While a message is up, keys are ignored except on pages 204, 208 and 209, and except
			// the -21 that stops fast-forward (handleGameKey).
			if (this.actionTaken && !(this.fastForward && keyCode == -21) && this.pageIndex != 209
					&& this.pageIndex != 208
					&& this.pageIndex != 204)
				return;
			// On page 203 the -22 key is swallowed by dialog 144 and passed on by other dialogs
			// except 145. Otherwise, with the game not over, it opens screen 12.
			if (keyCode == -22) {
			    if (pageIndex == 203 && currentMenu == 144)
				return;
			    if (pageIndex == 203 && currentMenu != 145)
				this.keyCode = keyCode;
			    else if (this.gameOver == 0) {
				this.canvas.animating = false;
				gotoScreen(12);
			    }
			    return;
			}
			switch (this.pageIndex) {
			default:
				this.keyCode = keyCode;
				return;
			}
		default:
			break;
		}
    }


    /**
     * Moves the grid cursor according to the last key pressed.
     */
    public void moveCursor() {
    	switch (this.keyCode) {
    	case -6:
    	case Canvas.KEY_NUM8:
    	    // Stays at least 2 rows from the bottom, so it never passes mapHeight - 1.
    	    if (this.cursorY < this.mapHeight - 2)
    		this.cursorY += 2;
    	    break;
    	case -5:
    	case Canvas.KEY_NUM6:
    	    if ((this.cursorY & 1) > 0) {
    		if (this.cursorX < this.mapWidth - 1 && this.cursorY > 0) {
    		    this.cursorX += 1;
    		    this.cursorY -= 1;
    		}
    	    } else if (this.cursorY < this.mapHeight - 1)
    		this.cursorY += 1;
    	    break;
    	case -2:
    	case Canvas.KEY_NUM4:
    	    if ((this.cursorY & 1) > 0) {
    		if (this.cursorY > 0)
    		    this.cursorY -= 1;
    	    } else if (this.cursorX > 0 && this.cursorY < this.mapHeight - 1) {
    		this.cursorX -= 1;
    		this.cursorY += 1;
    	    }
    	    break;
    	case -1:
    	case Canvas.KEY_NUM2:
    	    if (this.cursorY > 1)
    		this.cursorY -= 2;
    	    break;
    	case Canvas.KEY_NUM1:
    	    if ((this.cursorY & 1) > 0) {
    		if (this.cursorY > 0)
    		    this.cursorY -= 1;
    	    } else if (this.cursorX > 0 && this.cursorY > 0) {
    		this.cursorX -= 1;
    		this.cursorY -= 1;
    	    }
    	    break;
    	case Canvas.KEY_NUM3:
    	    if ((this.cursorY & 1) > 0) {
    		if (this.cursorX < this.mapWidth - 1 && this.cursorY > 0) {
    		    this.cursorX += 1;
    		    this.cursorY -= 1;
    		}
    	    } else if (this.cursorY > 0)
    		this.cursorY -= 1;
    	    break;
    	case Canvas.KEY_NUM7:
    	    if ((this.cursorY & 1) > 0) {
    		if (this.cursorY < this.mapHeight - 1)
    		    this.cursorY += 1;
    	    } else if (this.cursorX > 0 && this.cursorY < this.mapHeight - 1) {
    		this.cursorX -= 1;
    		this.cursorY += 1;
    	    }
    	    break;
    	case Canvas.KEY_NUM9:
    	    if ((this.cursorY & 1) > 0) {
    		if (this.cursorX < this.mapWidth - 1 && this.cursorY < this.mapHeight - 1) {
    		    this.cursorX += 1;
    		    this.cursorY += 1;
    		}
    	    } else if (this.cursorY < this.mapHeight - 1)
    		this.cursorY += 1;
    	    break;
    	default:
    	    break;
    	}
    }


	public void moveCursorAlongRows()
	{
		switch (keyCode)
		{
			case -6:
			// The 2-step vertical moves keep the row parity, so the cursor stays in the same
			// column of the staggered grid.
			case Canvas.KEY_NUM8:
				if (cursorY < mapHeight - 2)
				{
					cursorY += 2;
				}
				break;
			case -5:
			case Canvas.KEY_NUM6:
				if (cursorX < mapWidth - 1)
				{
					cursorX++;
				}
				break;
			case -2:
			case Canvas.KEY_NUM4:
				if (cursorX > 0)
				{
					cursorX--;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (cursorY > 1)
				{
					cursorY-=2;
				}
				break;
			case Canvas.KEY_NUM1:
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
			case Canvas.KEY_NUM3:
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
			case Canvas.KEY_NUM7:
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
			case Canvas.KEY_NUM9:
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


	public void handleReelKey()
	{
		switch (keyCode)
		{
			case -20:
			case Canvas.KEY_NUM5:
				handleReelSelect();
				break;
			case -21:
				decideFightAtRandom();
				handleReelSelect();
				break;
			case Canvas.KEY_NUM0:
				dirty = true;
				break;
			default:
				break;
		}
		keyCode = 0;
	}


	public void handleReelSelect()
	{
		if (reelStopped)
		{
			if (isFightDecided())
			{
				int i, j;
				Villager occupant = null;
				int occupantIndex = j = 0;
				for (i = 0; i < villagers.size(); i++)
				{
					// The last matching villager wins. occupant stays null if no task-3 villager
					// works on the cursor tile, and the code below then dereferences it.
					if (grid[cursorY][cursorX] == ((Villager) villagers.elementAt(i)).targetCell && ((Villager) villagers.elementAt(i)).state == 3)
					{
						occupant = ((Villager) villagers.elementAt(i));
						occupantIndex = i;
					}
				}
				short[] tipArray = new short[3];
				tipArray[j++] = 1;

				if (winner == 0)
				{
					tipArray[j++] = 0;
					tipArray[j++] = 188;

					// Closing an open workplace costs satisfaction: 10 for types 6 and up, 5 below
					// that. Removing the villager instead costs 5 or 2.
					if (!occupant.targetCell.selected)
					{
						if (occupant.targetCell.type >= 6)
						{
							taxRate -= 10;
						}
						else
						{
							taxRate -= 5;
						}
					}
					if (occupant.targetCell.type == 11 || occupant.targetCell.type == 12 || occupant.targetCell.type == 10)
					{
						downgradeBuilding(occupant.targetCell, false);
						occupant.targetCell.pendingLevel = 1;
						spawnEffectGroup(10, 8, occupant.targetCell.column, occupant.targetCell.row, 0, -24, 48, 36, 0, 6, 0, 2);
					}


					// Types 10, 11 and 12 are handled by downgradeBuilding above and keep their
					// staffed state, except for an open type 10.
					if (occupant.targetCell.type < 6 || ((occupant.targetCell.type >= 6) && (occupant.targetCell.type != 11) && (occupant.targetCell.type != 12) && (occupant.targetCell.type != 10) || ((occupant.targetCell.type == 10) && occupant.targetCell.selected == false)))
					{

						occupant.targetCell.marked = false;
						occupant.targetCell.selected = false;
					}

					occupant.dismissed = true;
					occupant.idle = true;
					occupant.refresh();
					closedWorkplaces++;
				}
				else if (winner == 1)
				{
					if (!occupant.targetCell.selected)
					{
						if (occupant.targetCell.type >= 6)
						{
							taxRate -= 5;
						}
						else
						{
							taxRate -= 2;
						}
					}
					tipArray[j++] = 0;
					tipArray[j++] = 187;
					// Removing by index is valid only because nothing changes villagers between
					// the search and this call. It leaves the map and frees the tile as well.
					occupant.release(true);
					villagers.removeElementAt(occupantIndex);
					departedVillagers++;
				}


				// taxRate is a byte that starts at 50, so it is clamped at 0 after the
				// subtraction.
				if (taxRate < 0)
				{
					taxRate = 0;
				}
				updateLowTax();

				messageQueue.addElement(tipArray);
				setPageIndex(208);
				
				return;
			}

			reelStopped = false;
			countdown = randomInt(1, 20);
		}
		else if (countdown < 0)
		{
			stopSlot = slotIndex;
			loopsLeft = 1;
		}
	}


	public void handleMessageKey()
	{
		switch (keyCode)
		{
			case -20:
			case Canvas.KEY_NUM5:
			{
				if (messageIndex <= 1 && textComplete)
				{
					messageQueue = new Vector();
					dirty = false;
					setPageIndex(202);
					break;
				}
				if (!textComplete)
				{
					// Returning from a sub-view restores the stored lines and puts the cursor just
					// above the first line.
					currentLine = visibleLines - 1;
					textComplete = true;
					fullRedraw = true;
					shownLines = wrappedLines;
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
			case Canvas.KEY_NUM2:
			{
				if (!textComplete)
				{
					return;
				}
				if (currentLine >= visibleLines)
				{
					currentLine--;
					fullRedraw = true;
				}
				break;
			}
			case -6:
			case Canvas.KEY_NUM8:
			{
				if (!textComplete)
				{
					return;
				}
				if (currentLine < lineCount)
				{
					currentLine++;
					fullRedraw = true;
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
		if (fastForward && keyCode == -21)
		{
			audio.play(17);
			fastForward = false;
			actionTaken = false;
			keyCode = 0;
		}

		if (actionTaken)
			return;

		if (flags[3])
		{
			moveCursorAlongRows();
		}
		else
		{
			moveCursor();
		}
		switch (keyCode)
		{

			case Canvas.KEY_POUND:
			{
				GameState t = findFirstOfType(11);
				if (t != null && grid[cursorY][cursorX].type == 13)
				{
					moveCursor(t.column, t.row);
				}
				else
				{
					moveCursor(city.column, city.row);
				}
				break;
			}
			case Canvas.KEY_STAR:
			{
				openMenu(143);
				break;
			}
			case -20:
			case Canvas.KEY_NUM5:
			{
				previousMenu = 0;
				// An event villager waiting on the tile is fought on the reel (page 209) instead.
				for (int n = villagers.size(); --n >= 0 && pageIndex != 209; )
				{
					Villager v = (Villager) villagers.elementAt(n);
					if (v.targetCell == grid[cursorY][cursorX] && v.state == 3)
					{
						setPageIndex(209);
					}
				}
				if (pageIndex != 209)
				{
					openMenu(grid[cursorY][cursorX].type);
				}
				break;
			}
			case -21:
			{
				activeQuest = -1;
				// Only the first quest with a nonzero flag in [1] is announced, and its flag is
				// cleared so the next press moves on to the next quest.
				for (int n = 0; n < 3; n++)
				{
					if (orders[n][1] > 0)
					{
						activeQuest = n;
						break;
					}
				}
				if (activeQuest != -1)
				{
					orders[activeQuest][1] = 0;
					audio.play(5);
					statusText = getText(31) + " " + (orders[activeQuest][2] + 1) + ":\n" + getText(orders[activeQuest][7]);
					if (orders[activeQuest][7] == 170 - 130)
					{
						statusText = statusText + "\n" + getText(resourceNameIds[orders[activeQuest][3]]) + " " + orders[activeQuest][4];
					}
					// the town event's notice names its days, as its first message does
					if (orders[activeQuest][7] == 50)
					{
						statusText = statusText + " " + eventDuration / 100;
					}
					if (orderCells[activeQuest] != null)
					{
						moveCursor(orderCells[activeQuest].column, orderCells[activeQuest].row);
						queueMessage(0, -2);
						actionTaken = true;
					}
				}
				else
				{
					audio.play(16);
					fastForward = true;
					fastForwardStart = elapsedDays;
				}
				actionTaken = true;
				break;
			}

			case Canvas.KEY_NUM0:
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


	public void handleMenuPanelKey()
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
			case Canvas.KEY_NUM8:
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
			case Canvas.KEY_NUM4:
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
			case Canvas.KEY_NUM6:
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
			case Canvas.KEY_NUM5:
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
				else if (menuEntries[menuCursor + 1] != 111 && (firstItemSelected || menuEntries[menuCursor + 1] == grid[cursorY][cursorX].type || currentMenu == 178 || (currentMenu >= 168 && currentMenu <= 177) || (currentMenu >= 49 + 75 + 2 && currentMenu <= 168 - 30)))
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
			case Canvas.KEY_NUM2:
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


			case Canvas.KEY_STAR:
			{
				if (currentMenu == 143)
					setPageIndex(202);
				break;
			}
			case Canvas.KEY_NUM0:
			{
				if (currentMenu == 116 + 29)
					setPageIndex(202);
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
		visibleLineCount = (299 - spriteTable[92] - 1 - 91) / font.getHeight();

		if (canvas == null)
		{
			redrawRequested = false;
			pausesToIgnore = 0;

			canvas = (GameScreen) buildScreen(currentScreen);

			canvas.startThread(true, true);
			setPageIndex(201);
		}
		else
		{
			canvas.animating = true;
		}

		dirty = false;
		backgroundPaints = 0;
		fullRedraw = true;
	}


	public void handleDialogResult()
	{
		if (currentMenu == 144)
		{
			clearScreenState();
			canvas.animating = false;
			canvas.running = false;
			canvas = null;
			// The campaign moves on until level 14. Stored progress only ever increases and is
			// saved through verifyKeys.
			if (levelWon && mapIndex < 14)
			{
				showIntro = true;
				newLevel = true;
				keepStats = true;
				mapIndex++;
				elapsedTicks = 0;
				try
				{
					loadMap(mapIndex);
				}
				catch (Exception e)
				{
				}
				// progressData[1] is raised only when the level just reached is beyond the stored
				// one.
				if (progressData[1] < mapIndex)
				{
					progressData[1] = mapIndex;
					verifyKeys();
				}
				canvas = null;
				levelLoaded = true;
				gotoScreenFlagged(11, true);
			}
			else
			{
				gotoScreen(4);
			}
		}
		else if (currentMenu == 141)
		{
			// the trade is counted once if any goods were delivered
			for (int i = 0; i < deliveredGoods.length; i++)
			{
				if (deliveredGoods[i] > 0)
				{
					if (lowTaxFlag == 1)
					{
						lowTaxTrades++;
					}
					else
					{
						normalTaxTrades++;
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
					int room = storageLimits[7][i][city.level] - city.stock[i];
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
			setPageIndex(202);
		}
		else
		{
			if (panelType == 11 && activeQuest != -1)
			{
			}
			if (currentMenu >= 6)
			{
			}
			setPageIndex(202);
			if (!messageQueue.isEmpty())
			{
				setPageIndex(208);
			}
		}
		previousMenu = 0;
		currentMenu = -1;
	}


	public void markGameSprites()
	{
		markSpriteImageRange(0, 16);
		markSpriteImage(18);
		markSpriteImage(20);
		markSpriteImage(21);
		markSpriteImage(22);
		markSpriteImage(23);
		markSpriteImage(25);
		markSpriteImage(26);
		markSpriteImage(27);
		markSpriteImage(28);
		markSpriteImage(29);
		markSpriteImage(32);
		markSpriteImage(30);
		markSpriteImage(31);
		markSpriteImage(38);
		markSpriteImage(39);
		markSpriteImage(42);
		markSpriteImage(43);
		markSpriteImage(45);
		markSpriteImage(40);
		markSpriteImage(41);
		markSpriteImage(49);
		markSpriteImage(33);
		markSpriteImage(34);
		markSpriteImage(35);
		markSpriteImage(36);
		markSpriteImage(37);
		markSpriteImage(38);
		markSpriteImage(39);
		markSpriteImage(44);
		markSpriteImage(46);
		markSpriteImage(47);
	}


	public void onEnter()
	{
	}


	public void markMenuSprites()
	{
		markSpriteImage(17);
		markSpriteImage(23);
		markSpriteImage(18);
		markSpriteImage(19);
		markSpriteImage(24);
		markSpriteImage(0);
		markSpriteImage(45);
		markSpriteImage(47);
		markSpriteImage(39);
		markSpriteImage(50);
		markSpriteImage(51);
		markSpriteImage(52);
		markSpriteImage(53);
		markSpriteImage(54);
	}


	public void onExit()
	{
	}


	public void createVillagers(GameState t)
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
				if (t.type == 172 - 162 && t.selected)
				{
				}
				else
				{
					t.worker = new Villager(this, 1, t, city);
				}



				break;
		}
	}


	public void createVillagersOnMap()
	{
		int x, y;
		for (y = mapHeight; --y >= 0 ;)
		{
			for (x = mapWidth; --x >= 0 ;)
			{
				GameState t = grid[y][x];
				// Types below 6 are terrain and get no villagers.
				if (t.type >= 196 - 190)
				{
					createVillagers(t);
				}
			}
		}
	}


	public void resetBuilding(GameState t)
	{
		t.type = 0;
		// This test always passes because type was just set to 0, so every reset rolls a new
		// variant.
		if (t.type >= 0 && t.type < 196 - 190)
		{
			t.frame = (byte) randomInt(0, 3);
		}
		t.level = 0;
		t.recipe = 0;
		for (int i = 0; i < 3; i++)
		{
			t.amounts[i] = 0;
			t.capacities[i] = 0;
		}
		for (int i = 14; --i >= 0 ;)
		{
			t.stock[i] = 0;
		}

		t.pendingLevel = 0;
		t.upkeepDue = 0;
		t.speed = 0;
		t.upkeepOffset = 0;
		t.productionTimer = 0;
		// Villagers are removed before the references are cleared, so no villager is left pointing
		// at the reset tile.
		if (t.resident != null)
		{
			t.resident.release(true);
			t.resident = null;
		}
		if (t.worker != null)
		{
			t.worker.release(true);
			t.worker = null;
		}
	}


	private void resetGame()
	{
		lowTaxTrades = 0;
		normalTaxTrades = 0;
		bonusTimer = 0;
		villagerGroups.removeAllElements();
		elapsedTicks = 0;
		elapsedDays = 0;
		reset();
		activeQuest = -1;
		eventActive = false;
		bankruptcyEnabled = false;
		rulesEnabled = false;
		tipsEnabled = true;
		eventDuration = -1;
		scheduledEventTick = -1;
		nextEventTick = -1;
		hintsEnabled = true;
		// keepStats carries satisfaction and trade direction into the next campaign level just
		// once; it is cleared right after.
		if (!keepStats)
		{
			taxRate = 50;
			lowTaxFlag = 0;
		}
		keepStats = false;
		tradeCount = 0;
		closedWorkplaces = 0;
		departedVillagers = 0;
		scriptCounter = 0;
		goldCarry = 0;
		stepIndex = 0;
		outcome = 0;
		actionTaken = false;
		fastForward = false;
		statusText = null;
		currentTarget = null;
		messageHistory = new byte[4 + 4][2];
		messageHistoryCount = 0;
		messageQueue = new Vector();
		unitList = new Vector();
		villagers = new Vector();
		gameOver = 0;
		primaryEventsEnabled = true;
		secondaryEventsEnabled = false;
		eventTimer = 1000;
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
		{ effects[e][0] = (short) randomInt(minDelay, maxDelay); }
		effects[e][1] = (short) (x + randomInt(0, spreadX));
		effects[e][2] = (short) (y + randomInt(0, spreadY));
		effects[e][3] = (2);
		effects[e][4] = (short) randomInt(minFrameTime, maxFrameTime);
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
					// Freeing the group also removes its entry from the tile's slots so the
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


	private void drawEffects(Graphics g, int effectGroup)
	{
		if (groupSlots[effectGroup][0] == -1)
			return;
		for (int ei = 0; ei < groupSlots[effectGroup][1]; ei++)
		{
			int e = groupSlots[effectGroup][12 + ei];
			// Effects still in their start delay (value above 0) are not drawn.
			if (e == -1 || effects[e][0] == -1)
			{
			}
			else if (effects[e][0] == 0)
			{
				// Pixel x depends on the row as well as the column, matching the staggered rows
				// used by moveCursorAlongRows.
				int x = tileToPixelX(groupSlots[effectGroup][8 - 6], groupSlots[effectGroup][8 - 5]) + effects[e][1];
				int y = tileToPixelY(groupSlots[effectGroup][8 - 5]) + effects[e][2];
				// Every effect is drawn through the shared sprite slot 28, so its frame and
				// position are overwritten before each draw.
				spriteFrames[8 + 4 + 16] = (byte) effects[e][3];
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
				groupSlots[i][1] = 0;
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

				short ei = 0;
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
					groupSlots[i][1] = ei;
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


	private void linkEffect(int effectGroup)
	{
		GameState t = grid[groupSlots[effectGroup][3]][groupSlots[effectGroup][8 - 6]];
		for (int i = 8; --i >= 0 ;)
		{
			if (t.slots[i] == -1)
			{
				t.slots[i] = (byte) effectGroup;
				t.effectCount++;
				break;
			}
		}
	}


	private void unlinkEffect(int effectGroup)
	{
		// A group whose stored tile lies outside the current map is freed without touching any
		// tile.
		if (groupSlots[effectGroup][3] < 0 || groupSlots[effectGroup][3] >= grid.length || groupSlots[effectGroup][8 - 6] < 0 || groupSlots[effectGroup][8 - 6] >= grid[0].length)
		{
			return;
		}

		GameState t = grid[groupSlots[effectGroup][3]][groupSlots[effectGroup][8 - 6]];
		for (int i = 8; --i >= 0 ;)
		{
			if (t.slots[i] == effectGroup)
			{
				t.slots[i] = -1;
				t.effectCount--;
				break;
			}
		}
	}


	public void paint(Graphics g)
	{
		switch (currentScreen)
		{
			case 1:
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 240, 299);
				if (images[38] != null)
				{
					g.drawImage(images[38], 120, 149, Graphics.HCENTER | Graphics.VCENTER);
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
					g.drawImage(images[39], 120, 134, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}
			case 11:
			{
				paintScreen(g);
				break;
			}

			// Message screen: loadingLabel is centred using the default font, not the game font.
			case 150 - 137:
			{
				String s = loadingLabel;
				g.setColor(0);
				g.fillRect(0, 0, 240, 299);


				g.setColor(0xFFFFFF);
				g.drawString(s, 120 - Font.getDefaultFont().stringWidth(s) / 2, 149 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}
	}


    /**
     * Repaints the screen for the current state. Only currentScreen 11 draws anything; within it,
     * pageIndex picks the page. Coordinates assume a 240-wide area whose content ends at y 299, with
     * the slot strip drawn at y 271.
     */
    private void paintScreen(Graphics dg) {
        switch (currentScreen) {
            case 11:
                dg.setFont(font);
                switch (pageIndex) {
                    case 204:
                        String text = getText(155);
                        dg.setColor(0);
                        // Drawn twice, first in black one pixel down and right, then in white on
                        // top, so the text has a drop shadow. The x and y values center the string
                        // on the point (120, 149).
                        dg.drawString(text, 120 - font.stringWidth(text) / 2 + 1, 149 - font.getHeight() / 2 + 1, Graphics.TOP | Graphics.LEFT);
                        dg.setColor(16777215);
                        dg.drawString(text, 120 - font.stringWidth(text) / 2, 149 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 208:
                        // The full background is repainted only on the first paint after
                        // fullRedraw is set. After that, only the animated sprite is redrawn over
                        // what is already there.
                        if (fullRedraw) {
                            // The background is repainted at most 5 times in total, because
                            // backgroundPaints is never reset here. Once it reaches 5, the text is
                            // drawn over whatever the screen already holds.
                            if (backgroundPaints < 5) {
                                dg.setColor(0);
                                dg.fillRect(0, 0, 240, 299);
                                drawBoard(dg);
                                drawHud(dg);
                                backgroundPaints++;
                            }

                            paintText(dg);
                            fullRedraw = false;
                        }
                        // A value of -1 turns the animation off. Otherwise frame 0 is always drawn
                        // first, then the current frame goes on top of it.
                        if (animatedSprite != -1) {
                            spriteFrames[animatedSprite] = 0;
                            spriteX[animatedSprite] = 0;
                            spriteY[animatedSprite] = (short) anchorY;
                            drawSprite(dg, animatedSprite);
                            animationFrame++;
                            // animationFrame cycles 0, 1, 2, 0. On frame 0 only the base frame is
                            // drawn.
                            if (animationFrame > 2) {
                                animationFrame = 0;
                            }
                            if (animationFrame != 0) {
                                spriteFrames[animatedSprite] = (byte) (animationFrame);
                                spriteX[animatedSprite] = 0;
                                spriteY[animatedSprite] = (short) anchorY;
                                drawSprite(dg, animatedSprite);
                            }
                        }
                        break;
                    case 209:
                        // Uses the same 5-paint limit as page 208 and shares the backgroundPaints
                        // counter with it. After five paints on either page, the dialog is drawn
                        // without clearing the screen.
                        if (backgroundPaints < 5) {
                            dg.setColor(0);
                            dg.fillRect(0, 0, 240, 299);
                            drawBoard(dg);
                            drawHud(dg);
                            backgroundPaints++;
                        }
                        drawBubble(dg);
                        break;
                    default:
                        break;
                    case 205:
                        dg.setColor(0);
                        dg.fillRect(0, 0, 240, 299);
                        drawBoard(dg);
                        break;
                    case 202:

                        dg.setColor(0);
                        dg.fillRect(0, 0, 240, 299);

                        // While a message is shown, it replaces the board, and the cell progress
                        // and notification icons are suppressed. The HUD is still drawn either
                        // way.
                        if (messageVisible) {
                            dg.setColor(16777215);
                            dg.drawString(message, 120 - font.stringWidth(message) / 2, 149 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawBoard(dg);
                        }
                        drawHud(dg);
                        if (!messageVisible) {
                            if (cellProgressVisible) {
                                drawCellProgress(dg);
                            }
                            // iconSlot starts at -1 so that after counting it equals (active
                            // notifications - 1). With 3 active notifications, iconSlot is 2 and the
                            // icons go at x 10, 5 and 0, so the first active one sits rightmost.
                            int iconSlot = -1;
                            for (int w = 0; w < 3; w++) {
                                if (orders[w][1] > 0) {
                                    iconSlot++;
                                }
                            }
                            for (int n = 0; n < 3; n++) {
                                if (orders[n][1] > 0) {
                                    drawIcon(dg, 49, 0 + (iconSlot * 5), 271);
                                    iconSlot--;
                                }
                            }
                        }
                        break;
                    case 203:
                        // When clearBackground is false, the panel is drawn over the previous
                        // frame's pixels.
                        if (clearBackground) {
                            dg.setColor(0);
                            dg.fillRect(0, 0, 240, 299);
                        }
                        switch (panelType) {
                            case 13:
                                drawScrollBars(dg, 0, 0);
                                drawSliderFrame(dg);
                                if (lowTaxFlag == 0) {
                                    dg.setColor(16776960);
                                } else {
                                    dg.setColor(16711680);
                                }
                                // Converts taxRate, expected to be 0 to 100, into a bar of up
                                // to 60 pixels that grows upward from y 160. For example, a value
                                // of 50 gives a 30-pixel bar starting at y 130.
                                int barsize = (60 * taxRate / 100);
                                dg.fillRect(128 - 1, 60 + 100 - barsize, 4, barsize);
                                // Draws a small marker at the bar's top edge: four vertical lines
                                // whose length grows by 2 each step, from x 137 to 140.
                                for (int l = 0; l < 4; l++) {
                                    dg.drawLine(137 + l, 60 + 100 - barsize - l, 137 + l, 60 + 100 - barsize + l);
                                }
                                // The number is printed at 5 pixels above the top of the bar.
                                dg.drawString(String.valueOf(taxRate), 128 + 16, 60 + 95 - barsize, Graphics.TOP | Graphics.LEFT);
                                dg.setColor(0);
                                drawMessage(dg, false);
                                break;
                            default:
                                break;
                            case 9:
                                drawHint(dg);
                                drawMessageLines(dg);
                                // columnCounter is shared state. Each of the three rows below
                                // resets it before laying out its resource entries.
                                columnCounter = 0;
                                if (panelData != null) {
                                    dg.setColor(16767412);

                                    // panelData holds three blocks of 30 ints, one per row w,
                                    // starting at index w*30 (w*2 + w*28). Each block is: a [0]
                                    // icon, a [1] amount, then 14 (icon, amount) pairs. Rows are
                                    // 115 pixels apart and are shifted by the scroll offsets in
                                    // font-height units.
                                    for (int w = 0; w <= 2; w++) {

                                        // Each element is drawn only when its y falls inside the
                                        // visible band. The band is widened upward by the relevant
                                        // spriteTable height so that partly visible elements
                                        // still appear.
                                        if (30 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - spriteTable[2] && 30 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 271 + spriteTable[panelUnit * 5 + 2]) {
                                            drawUnit(dg, panelUnit, 30, 30 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, false);
                                        }

                                        if (70 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - spriteTable[122] && 70 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                            // Row w shows w+1 copies of sprite 24, spaced 22
                                            // pixels apart. This is the row's level marker.
                                            for (int q = 0; q < w + 1; q++) {
                                                spriteX[24] = (short) (36 + (q * 22));
                                                spriteY[24] = (short) (70 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                drawSprite(dg, 24);
                                            }
                                        }

                                        // For panelAction 114, 110 and 109, a non-zero block
                                        // amount is drawn as a fixed three-icon group with a
                                        // count. columnCounter is then pre-set to 2, so the paired
                                        // entries start on the second line.
                                        if ((panelAction == 114 || panelAction == 110 || panelAction == 109)) {
                                            if (panelData[w * 2 + w * 28 + 1] > 0) {
                                                if (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - spriteTable[92] && 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                    drawFramedIcon(dg, 19, 105, 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                    drawFramedIcon(dg, 20, 105 + 27, 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                    drawFramedIcon(dg, 18, 105 + 27 + 28, 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);

                                                    dg.drawString("" + panelData[w * 2 + w * 28 + 1], 105 + 35 + 55, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                }
                                                columnCounter = 2;

                                            } else {
                                                columnCounter = 0;
                                            }
                                        } else {
                                            columnCounter = 0;
                                        }

                                        // Walks the 14 (icon, amount) pairs of row w. Only pairs
                                        // with a positive amount take a slot. The first two fill
                                        // line one at x 105 and 160; later ones go 35 pixels
                                        // lower.
                                        for (int i = 2 + w * 2 + w * 28; i < 2 + w * 2 + (w * 28) + 28; i += 2) {
                                            if (panelData[i + 1] > 0) {
                                                if (columnCounter < 2) {
                                                    if (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - spriteTable[92] && 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                        drawFramedIcon(dg, panelData[i], 105 + (columnCounter * 55), 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                        // The amount is drawn in red when the player's
                                                        // stock for the matching resource is below it.
                                                        // This check does not apply to the three action
                                                        // codes that show the fixed group.
                                                        if (!(panelAction == 114 || panelAction == 110 || panelAction == 109) && panelData[i + 1] > grid[cursorY][cursorX].stock[iconResources[panelData[i]]]) {
                                                            dg.setColor(16711680);
                                                        }
                                                        dg.drawString("" + panelData[i + 1], 105 + (columnCounter * 55) + 35, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                        dg.setColor(16767412);
                                                    }
                                                } else {
                                                    if (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + 35 + w * 115 >= 10 - spriteTable[92] && 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + 35 + w * 115 <= 261) {
                                                        drawFramedIcon(dg, panelData[i], 105 + ((columnCounter - 2) * 55), 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + 35 + w * 115);
                                                        if (!(panelAction == 114 || panelAction == 110 || panelAction == 109) && panelData[i + 1] > grid[cursorY][cursorX].stock[iconResources[panelData[i]]]) {
                                                            dg.setColor(16711680);
                                                        }
                                                        dg.drawString("" + panelData[i + 1], 105 + ((columnCounter - 2) * 55) + 35, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + 35 + w * 115, Graphics.TOP | Graphics.LEFT);
                                                        dg.setColor(16767412);
                                                    }
                                                }

                                                columnCounter++;
                                            }
                                        }

                                        // Places the result (the block's own icon and amount)
                                        // after the costs. It stays on the same line when there
                                        // are no costs, goes 35 lower for up to 2 costs, and 70
                                        // lower beyond that.
                                        if (!(panelAction == 114 || panelAction == 110 || panelAction == 109)) {
                                            if (columnCounter == 0) {
                                                if (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - spriteTable[92] && 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                    // In type 10, sprite 47 frame 3 stands in for the
                                                    // block icon, offset 10 pixels right and 20 pixels
                                                    // down.
                                                    if (grid[cursorY][cursorX].type != 10) {
                                                        drawFramedIcon(dg, panelData[w * 2 + w * 28], 105 + 25, 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                    } else {
                                                        spriteFrames[47] = 3;
                                                        spriteX[47] = 105 + 35;
                                                        spriteY[47] = (short) (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 + 20);
                                                        this.drawSprite(dg, 47);
                                                    }
                                                    dg.drawString("=", 105 + 5, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                    dg.drawString("" + panelData[w * 2 + w * 28 + 1], 105 + 60, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                }
                                            } else {
                                                if (columnCounter <= 2) {
                                                    if (40 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - spriteTable[92] && 40 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                        if (grid[cursorY][cursorX].type != 10) {
                                                            drawFramedIcon(dg, panelData[w * 2 + w * 28], 105 + 25, 40 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                        } else {
                                                            spriteFrames[47] = 3;
                                                            spriteX[47] = 105 + 35;
                                                            spriteY[47] = (short) (40 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 + 20);
                                                            this.drawSprite(dg, 47);
                                                        }
                                                        dg.drawString("=", 105 + 5, 45 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                        dg.drawString("" + panelData[w * 2 + w * 28 + 1], 105 + 60, 45 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                    }
                                                } else {
                                                    if (75 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - spriteTable[92] && 75 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                        if (grid[cursorY][cursorX].type != 10) {
                                                            drawFramedIcon(dg, panelData[w * 2 + w * 28], 105 + 25, 75 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                        } else {
                                                            spriteFrames[47] = 3;
                                                            spriteX[47] = 105 + 35;
                                                            spriteY[47] = (short) (75 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 + 20);
                                                            this.drawSprite(dg, 47);
                                                        }
                                                        dg.drawString("=", 105 + 5, 80 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                        dg.drawString("" + panelData[w * 2 + w * 28 + 1], 105 + 60, 80 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                    }
                                                }
                                            }
                                        }

                                    }

                                }
                                break;
                            case 8:
                                drawScrollBars(dg, 0, 0);
                                byte row = 0;
                                columnCounter = 0;
                                if (panelData != null) {
                                    // panelData is (icon, amount) pairs, and a negative icon skips
                                    // the pair. The first pair is special: it shows the fixed
                                    // three-icon group, and its amount is compared against the sum
                                    // of stock 2, 3 and 4.
                                    for (int w = 0; w < panelData.length; w += 2) {
                                        if (panelData[w] >= 0) {
                                            boolean enoughStock = true;
                                            if (w > 1) {
                                                // A pair is marked unaffordable when its icon
                                                // matches resourceIcons[q] and the amount exceeds
                                                // city.stock[q]. Icons with no match are
                                                // always treated as affordable.
                                                for (int q = 0; q < resourceIcons.length; q++) {
                                                    if (panelData[w] == resourceIcons[q] && panelData[w + 1] > city.stock[q]) {
                                                        enoughStock = false;
                                                    }
                                                }
                                            } else {
                                                if (panelData[w + 1] > city.stock[2] + city.stock[3] + city.stock[4]) {
                                                    enoughStock = false;
                                                }
                                            }
                                            // Only the pair at w 0 draws the fixed group, and only
                                            // when listScroll is 0. It still advances row to 1 so
                                            // the other pairs start below it.
                                            if (w < 1) {
                                                if (panelData[w] >= 0) {
                                                    if (listScroll == 0) {
                                                        if (71 + listScroll >= 71) {
                                                            drawFramedIcon(dg, 19, (65 + ((w / 2) * 40)), 71 + (listScroll));
                                                            drawFramedIcon(dg, 20, (65 + (((w + 2) / 2) * 40)), 71 + (listScroll));
                                                            drawFramedIcon(dg, 18, (65 + (((w + 4) / 2) * 40)), 71 + (listScroll));
                                                        }

                                                        if (enoughStock) {
                                                            dg.setColor(16777215);
                                                        } else {
                                                            dg.setColor(16711680);
                                                        }
                                                        dg.drawString("" + panelData[w + 1], (65 + (((w + 4) / 2) * 40) + 33), 79 + (listScroll), Graphics.TOP | Graphics.LEFT);
                                                    }
                                                    row = 1;
                                                }
                                            } else {
                                                // For currentMenu 145, pairs with a zero or
                                                // negative amount are hidden and take no slot.
                                                if (!(currentMenu == 145) || (currentMenu == 145 && panelData[w + 1] > 0)) {
                                                    // A pair is drawn only if its row lies between y 71
                                                    // and the panel's bottom edge. It still takes its
                                                    // slot when hidden, so the row count stays correct
                                                    // for scrolling.
                                                    if (208 - spriteTable[92] > 71 + (53 * row) + listScroll && 71 + (53 * row) + listScroll >= 71) {
                                                        drawFramedIcon(dg, panelData[w], 65 + (columnCounter * 40) * 2, 71 + (53 * row) + listScroll);
                                                        // currentMenu 141 never shows amounts in red.
                                                        if (enoughStock == false && currentMenu != 141) {
                                                            dg.setColor(16711680);
                                                        } else {
                                                            dg.setColor(16777215);
                                                        }
                                                        dg.drawString("" + panelData[w + 1], 65 + (columnCounter * 40) * 2 + 33, 79 + (53 * row) + listScroll, Graphics.TOP | Graphics.LEFT);
                                                    }
                                                    // two entries per row
                                                    if (columnCounter > 0) {
                                                        columnCounter = 0;
                                                        row++;
                                                    } else {
                                                        columnCounter++;
                                                    }
                                                }
                                            }
                                            dg.setColor(0);
                                        }
                                    }
                                    // A half-filled last row still counts as a row.
                                    if (columnCounter == 1) {
                                        row++;
                                    }
                                    // Records the number of rows laid out, for use by scrolling
                                    // outside this method.
                                    rowCount = row;
                                }
                                drawMessage(dg, false);
                                break;
                            case 12:
                                drawScrollBars(dg, 0, 0);
                                if (panelData != null) {
                                    dg.setColor(16777215);
                                    drawFramedIcon(dg, 24, 71 - 10, 83 - 10);
                                    drawFramedIcon(dg, 31, 150, 83 - 10);
                                    drawFramedIcon(dg, panelData[0], 116 - 10, 121 - 10);
                                    drawFramedIcon(dg, panelData[5], 116 - 10, 174 - 10);

                                    // Every value on this panel is capped at 99999 for display.
                                    dg.drawString("" + (panelData[1] < 99999 ? panelData[1] : 99999), 71 - 10, 130 - 10, Graphics.TOP | Graphics.LEFT);
                                    dg.drawString("" + (panelData[6] < 99999 ? panelData[6] : 99999), 71 - 10, 183 - 10, Graphics.TOP | Graphics.LEFT);

                                    // A non-zero panelData[4] gets a leading "+". The cap still
                                    // applies.
                                    if (panelData[4] != 0) {
                                        dg.drawString("+" + (panelData[4] < 99999 ? panelData[4] : 99999), 150, 130 - 10, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        dg.drawString("" + (panelData[4] < 99999 ? panelData[4] : 99999), 150, 130 - 10, Graphics.TOP | Graphics.LEFT);
                                    }
                                    dg.drawString("" + (panelData[9] < 99999 ? panelData[9] : 99999), 150, 183 - 10, Graphics.TOP | Graphics.LEFT);
                                    dg.setColor(0);
                                }

                                drawMessage(dg, false);
                                break;
                            case 11:
                                drawHint(dg);
                                drawMessageLines(dg);
                                // Cases 3, 5 and 6 fall through on purpose into 2, 7 and 8. They
                                // first draw the second unit 50 pixels lower, then the first unit
                                // at the base line.
                                switch (orders[activeQuest][0]) {
                                    case 3:
                                    case 5:
                                    case 6:
                                        if (panelData[0] != 99) {
                                            // tileSpriteSlots holds (base, variant) pairs indexed by
                                            // id*2. A variant of -1 means the base value is used
                                            // instead.
                                            if (tileSpriteSlots[(panelData[1] * 2) + 1] == -1) {
                                                drawUnit(dg, tileSpriteSlots[(panelData[1] * 2)], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight() + 50, true);
                                            } else {
                                                drawUnit(dg, tileSpriteSlots[(panelData[1] * 2) + 1], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight() + 50, true);
                                            }
                                        }
                                    case 2:
                                    case 7:
                                    case 8:
                                        if (panelData[0] != 99) {
                                            if (tileSpriteSlots[(panelData[0] * 2) + 1] == -1) {
                                                drawUnit(dg, tileSpriteSlots[(panelData[0] * 2)], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight(), true);
                                            } else {
                                                drawUnit(dg, tileSpriteSlots[(panelData[0] * 2) + 1], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight(), true);
                                            }
                                        } else {
                                            // When panelData[0] is 99, there is no first unit and
                                            // only the second is drawn.
                                            if (tileSpriteSlots[(panelData[1] * 2) + 1] == -1) {
                                                drawUnit(dg, tileSpriteSlots[(panelData[1] * 2)], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight() + 50, true);
                                            } else {
                                                drawUnit(dg, tileSpriteSlots[(panelData[1] * 2) + 1], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight() + 50, true);
                                            }
                                        }
                                        break;
                                    case 1:
                                    case 4:
                                    case 9:
                                        drawFramedIcon(dg, panelData[0], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight());
                                        dg.setColor(16767412);
                                        dg.drawString("" + panelData[1], 65 + 33, 69 + (1 - scrollBase + scrollOffset) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                                        dg.setColor(0);
                                        break;
                                }
                                break;
                            case 10:
                                drawHint(dg);
                                drawMessageLines(dg);
                                break;
                            case 7:
                                drawScrollBars(dg, 0, 0);
                                if (panelData != null) {
                                    for (int w = 0; w < panelData.length; w += 3) {
                                        // panelData is triples. Only the first two triples (w 0
                                        // and 3) are drawn, on rows 53 pixels apart.
                                        if (panelData[w] >= 0 && w < 6) {
                                            drawFramedIcon(dg, panelData[w], 80, 71 + (w / 2 * 53));
                                            dg.setColor(16777215);

                                            // With exactly one triple, the text reads "amount /
                                            // remaining", where remaining is the stock indexed
                                            // by the third element minus the amount.
                                            if (w == 0 && panelData.length == 3) {
                                                dg.drawString(panelData[w + 1] + " / " + (city.stock[panelData[w + 2]] - panelData[w + 1]), 45 + (1 * 80), 79 + (w / 2 * 53), Graphics.TOP | Graphics.LEFT);

                                            } else {
                                                dg.drawString("" + (panelData[w + 1] < 99999 ? panelData[w + 1] : 99999), 45 + (1 * 80), 79 + (w / 2 * 53), Graphics.TOP | Graphics.LEFT);
                                            }
                                            dg.setColor(0);
                                        }

                                    }
                                }
                                drawMessage(dg, false);
                                break;
                            case 6:
                                // Panel type 6 draws nothing. It clears the panel state and
                                // switches to page 202.
                                panelData = menuEntries = null;
                                messageText = null;
                                panelAction = 0;
                                setPageIndex(202);
                                break;
                            case 5:
                                drawHint(dg);
                                drawMessageLines(dg);
                                break;
                            case 4:
                                drawScrollBars(dg, 0, 0);
                                if (panelData != null) {
                                    // The step equals the array length, so only index 2 (with 3)
                                    // is ever read.
                                    for (int w = 2; w < panelData.length; w += panelData.length) {
                                        if (panelData[w] >= -1) {

                                            if (panelData[w + 1] != -1) {
                                                if (grid[cursorY][cursorX].type != 10) {
                                                    drawFramedIcon(dg, panelData[w + 1], 108, 71);
                                                } else {
                                                    spriteFrames[47] = 3;
                                                    spriteX[47] = 108 + 10;
                                                    spriteY[47] = 71 + 20;
                                                    this.drawSprite(dg, 47);
                                                }
                                            } else {
                                                drawFramedIcon(dg, 29, 108, 71);
                                            }

                                        }

                                    }
                                }
                                drawMessage(dg, false);
                                break;
                            case 3:
                                drawScrollBars(dg, 0, 0);
                                if (panelData != null) {
                                    for (int w = 0; w < panelData.length; w += 2) {
                                        boolean enoughStock = true;
                                        // For currentMenu 116 and 143, pairs whose icon equals
                                        // resourceIcons[9] are skipped.
                                        if (!(currentMenu == 116 || currentMenu == 143) || (panelData[w] != resourceIcons[9])) {
                                            if (panelData[w] >= 0) {

                                                for (int e = 0; e < resourceIcons.length; e++) {
                                                    if (panelData[w] == resourceIcons[e] && panelData[w + 1] > city.stock[e]) {
                                                        enoughStock = false;
                                                    }
                                                }

                                                // The first two pairs (w 0 and 2) go on the top row,
                                                // 93 pixels apart. Later pairs go on a second row 53
                                                // pixels lower.
                                                if (w <= 3) {
                                                    drawFramedIcon(dg, panelData[w], 65 + ((w / 2) * 93), 71);
                                                    // currentMenu 140 never shows amounts in red.
                                                    if (enoughStock == false && currentMenu != 140) {
                                                        dg.setColor(16711680);
                                                    } else {
                                                        dg.setColor(16777215);
                                                    }
                                                    dg.drawString("" + panelData[w + 1], 98 + ((w / 2) * 93), 79, Graphics.TOP | Graphics.LEFT);
                                                } else {
                                                    drawFramedIcon(dg, panelData[w], 65 + (((w - 4) / 2) * 93), 71 + (53 * 1));
                                                    if (enoughStock == false && currentMenu != 140) {
                                                        dg.setColor(16711680);
                                                    } else {
                                                        dg.setColor(16777215);
                                                    }
                                                    dg.drawString("" + panelData[w + 1], 65 + (((w - 4) / 2) * 93) + 33, 71 + (53 * 1) + 8, Graphics.TOP | Graphics.LEFT);
                                                }

                                                dg.setColor(0);
                                            }
                                        }
                                    }
                                }
                                drawMessage(dg, false);
                                break;
                            case 2:
                                drawScrollBars(dg, 0, 0);
                                if (panelUnit >= 0) {
                                    drawUnit(dg, panelUnit, 85, 130, true);
                                }
                                drawMessage(dg, true);
                                break;
                            case 1:
                                drawScrollBars(dg, 0, 0);
                                if (panelUnit >= 0) {
                                    int x;
                                    // The unit moves left to x 30 when progress bars will be
                                    // drawn, meaning more than 4 entries and a non-negative first
                                    // entry.
                                    if (panelData != null && panelData.length > 4) {
                                        if (panelData[0] > -1) {
                                            x = 30;
                                        } else {
                                            x = 55;
                                        }
                                    } else {
                                        x = 55;
                                    }
                                    drawUnit(dg, panelUnit, x, 130, true);
                                }
                                if (panelData != null) {
                                    if (panelData[0] >= 0) {
                                        int level = panelData[1];
                                        // For unit 11, the level comes from the game state instead
                                        // of panelData[1]. The panel ends after the level marks.
                                        if (panelUnit == 11) {
                                            level = grid[cursorY][cursorX].level;
                                        }
                                        for (int q = 0; q <= level; q++) {
                                            spriteX[24] = (short) (36 + (q * 22));
                                            spriteY[24] = 170;
                                            drawSprite(dg, 24);
                                        }
                                        if (panelUnit == 11) {
                                            drawMessage(dg, false);
                                            break;
                                        }
                                        if (panelData[3] != -1) {
                                            if (grid[cursorY][cursorX].type != 10) {
                                                drawFramedIcon(dg, panelData[3], 115, 105);
                                            } else {
                                                int sprite = 47;
                                                // When the alternate flag is set, sprite 39 replaces
                                                // sprite 47.
                                                if (grid[cursorY][cursorX].selected) {
                                                    sprite = 39;
                                                }
                                                spriteFrames[sprite] = 3;
                                                spriteX[sprite] = 125;
                                                spriteY[sprite] = 125;
                                                drawSprite(dg, sprite);
                                            }
                                        } else {
                                            drawFramedIcon(dg, 29, 115, 105);
                                        }
                                        // progress bars: value / maximum pairs
                                        for (int w = 4; w < panelData.length; w += 2) {
                                            if (panelData.length > 4 && panelData[w] >= 0) {
                                                dg.setColor(8750469);
                                                dg.drawRect(115, 105 + (w - 2) / 2 * 43, 92, 12);
                                                dg.setColor(16776960);
                                                // The fill width is 89 * value / maximum. For
                                                // example, 30 / 60 gives 44 pixels. The maximum must
                                                // be non-zero, and a value above the maximum
                                                // overflows the 92-pixel frame.
                                                dg.fillRect(117, 105 + (w - 2) / 2 * 43 + 2, 89 * panelData[w] / panelData[w + 1], 9);
                                                dg.drawString(panelData[w] + " / " + panelData[w + 1], 117, 105 + (w - 2) / 2 * 43 + 17, Graphics.TOP | Graphics.LEFT);
                                                dg.setColor(0);
                                            }
                                        }
                                    } else if (panelData[0] < 0) {
                                        // With a negative first entry, up to three (icon, amount)
                                        // pairs at indexes 2 to 7 are counted. An icon of -1 means
                                        // the pair is absent.
                                        int shown = 0;
                                        int current = 0;
                                        for (int w = 2; w <= 6; w += 2) {
                                            if (panelData[w] != -1) {
                                                shown++;
                                            }
                                        }
                                        // cycle through the entries every 15 frames
                                        if (shown > 1) {
                                            // The thresholds map counter values 0 to 15, 16 to 30
                                            // and 31 and up to entries 0, 1 and 2. The absent
                                            // entries are assumed to be at the end.
                                            if (cycleCounter <= 15) {
                                                current = 0;
                                            } else if (cycleCounter <= 30) {
                                                current = 1;
                                            } else {
                                                current = 2;
                                            }
                                        }
                                        drawFramedIcon(dg, panelData[current * 2 + 2], 150, 110);
                                        dg.setColor(16777215);
                                        dg.drawString("" + panelData[current * 2 + 3], 150, 145, Graphics.TOP | Graphics.LEFT);
                                        dg.setColor(0);
                                        if (shown > 1) {
                                            // The counter wraps to 0 when it reaches shown * 15.
                                            // Because it is set to -1 and then incremented, the
                                            // next paint sees 0.
                                            if (cycleCounter == shown * 15) {
                                                cycleCounter = -1;
                                            }
                                            cycleCounter++;
                                        }
                                    }
                                }
                                drawMessage(dg, false);
                                break;
                        }
                        // Only panel types without their own frame get the divider.
                        if (panelType != 13 && panelType != 8 && panelType != 7 && panelType != 12 && panelType != 4 && panelType != 3 && panelType != 2 && panelType != 1 && panelType != 6) {
                            drawDivider(dg);
                        }
                        if (menuEntries != null) {
                            // keep the selected slot inside the visible width
                            if (menuCursor / 2 * images[32].getWidth() + images[32].getWidth() > 240 - slotScroll) {
                                slotScroll = 240 - (menuCursor / 2 * images[32].getWidth() + images[32].getWidth());
                            } else if (menuCursor / 2 * images[32].getWidth() < 0 - slotScroll) {
                                slotScroll = 0 - menuCursor / 2 * images[32].getWidth();
                            }
                            for (int w = 0; w < menuEntries.length; w += 2) {
                                if (menuEntries[w] >= 0) {
                                    // Entries with a negative icon leave their position empty but
                                    // still take it.
                                    drawFramedIcon(dg, menuEntries[w], slotScroll + 0 + w / 2 * spriteTable[86] + w * 2, 271);
                                }
                            }
                        }
                        if (menuEntries != null) {
                            // Sprite 19 marks the selected slot at the same scrolled x.
                            spriteFrames[19] = 0;
                            spriteX[19] = (short) (slotScroll + 0 + menuCursor / 2 * images[32].getWidth());
                            spriteY[19] = 271;
                            drawSprite(dg, 19);
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Draws sprite iconSprite offset by 2 pixels, then sprite 18 at the given point over it.
     * Sprite iconSprite's position is overwritten, so this draw call owns that slot.
     */
    private void drawIcon(Graphics g, int iconSprite, int x, int y) {
        spriteX[iconSprite] = (short) (x + 2);
        spriteY[iconSprite] = (short) (y + 2);
        drawSprite(g, iconSprite);
        spriteX[18] = (short) x;
        spriteY[18] = (short) y;
        drawSprite(g, 18);
    }


    /**
     * The day number wraps at 4 digits and gold is capped at 99999, so both fit the fixed HUD
     * positions.
     */
    private void drawHud(Graphics g) {
        int dayNumber = (elapsedDays + 1) % 10000;
        int goldAmount = city.stock[9];
        if (goldAmount > 99999) {
            goldAmount = 99999;
        }
        // Each text is drawn in black at the surrounding offsets first, then once in colour at the
        // centre, which gives it an outline. Gold is right-aligned at x 221.
        g.setColor(0);
        g.drawString(dayLabel + " " + dayNumber, 3, 6, Graphics.TOP | Graphics.LEFT);
        g.drawString(dayLabel + " " + dayNumber, 3, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(dayLabel + " " + dayNumber, 3, 5, Graphics.TOP | Graphics.LEFT);
        g.drawString(dayLabel + " " + dayNumber, 1, 6, Graphics.TOP | Graphics.LEFT);
        g.drawString(dayLabel + " " + dayNumber, 1, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(dayLabel + " " + dayNumber, 1, 5, Graphics.TOP | Graphics.LEFT);
        g.drawString(dayLabel + " " + dayNumber, 2, 6, Graphics.TOP | Graphics.LEFT);
        g.drawString(dayLabel + " " + dayNumber, 2, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + goldAmount, 222, 4, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + goldAmount, 222, 2, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + goldAmount, 222, 3, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + goldAmount, 220, 4, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + goldAmount, 220, 2, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + goldAmount, 220, 3, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + goldAmount, 221, 4, Graphics.TOP | Graphics.RIGHT);
        g.drawString("" + goldAmount, 221, 2, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffffff);
        g.drawString(dayLabel + " " + dayNumber, 2, 5, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xffde7d);
        g.drawString("" + goldAmount, 221, 3, Graphics.TOP | Graphics.RIGHT);
        spriteX[21] = 223;
        spriteY[21] = 7;
        drawSprite(g, 21);
    }


    /**
     * Draws the info box above the cursor tile: a product icon, level pips and a 24-pixel progress
     * bar.
     */
    private void drawCellProgress(Graphics g) {
        GameState cell = grid[cursorY][cursorX];
        int shownProduct;
        // Type 12 stores its product id directly. Other types look it up in productTable, which
        // has three entries per type.
        if (cell.recipe == -1) {
            shownProduct = -1;
        } else if (cell.type == 12) {
            shownProduct = cell.recipe;
        } else {
            shownProduct = productTable[cell.type * 3 + cell.recipe];
        }

        // A basic tile with nothing produced and nothing being built shows no info
        if (cell.type < 6 && shownProduct == -1 && cell.buildTimer == 0) {
            return;
        }
        int boxX = tileToPixelX(cursorX, cursorY);
        int boxY = tileToPixelY(cursorY) + getTileTopOffset(cell);
        spriteX[22] = (short) (boxX + 11);
        spriteY[22] = (short) (boxY - 26);
        drawSprite(g, 22);
        int productSlot = 0;

        if (cell.type != 0) {
            int iconFrame = iconIndexOf(cell);

            if (cell.type >= 0 && cell.type < 6) {
                int productCount = 0;
                for (int productEntry = 0; productEntry < 3; productEntry++) {
                    if (productTable[cell.type * 3 + productEntry] != -1) {
                        productCount++;
                    }
                }
                // Cycle through the products when there is more than one
                if (productCount > 1) {
                    if (iconTimer <= 15) {
                        productSlot = 0;
                    } else if (iconTimer <= 30) {
                        productSlot = 1;
                    } else {
                        productSlot = 2;
                    }
                }
                iconFrame = iconOrder[productTable[cell.type * 3 + productSlot]];
                if (productCount > 1) {
                    // The timer is set to -1 and then incremented, so it restarts at 0 on the same
                    // frame.
                    if (iconTimer == productCount * 15) {
                        iconTimer = -1;
                    }
                    iconTimer++;
                }
            }
            if (iconFrame >= 0) {
                spriteFrames[20] = (byte) iconFrame;
                spriteX[20] = (short) (boxX + 16);
                spriteY[20] = (short) (boxY - 15);
                drawSprite(g, 20);
            }
        }

        int barColor = 0xffff00;
        int barAmount = 0;
        int barTotal = 0;
        // While building, the bar is blue and fills as buildTimer counts down. The total is the
        // build time times 100. An upgrade in progress reads the level after the current one.
        if (cell.buildTimer > 0) {
            barColor = 255;
            if (cell.type >= 6) {
                if (cell.pendingLevel > 0) {
                    barTotal = 100 * buildTimes[cell.type - 6][cell.pendingLevel - 1];
                } else {
                    barTotal = 100 * downgradeTimes[cell.type - 6][cell.level + 1];
                }
            } else {
                barTotal = 100 * terrainTimers[cell.type];
            }
            barAmount = barTotal - cell.buildTimer;
        } else if (cell.type >= 6) {
            int pipX = boxX + 31;
            int pipY = boxY - 11;
            // One pip per level, 7 pixels apart, so level 0 still shows a single pip.
            for (int pipLevel = 0; pipLevel <= cell.level; pipLevel++) {
                spriteX[23] = (short) pipX;
                spriteY[23] = (short) pipY;
                drawSprite(g, 23);
                pipX += 7;
            }
            // A staffed building shows the matching worker's progress out of 700 in red. If
            // several workers match, the last one wins.
            if (cell.marked && (villagers.size() > 0)) {
                for (int workerIndex = 0; workerIndex < villagers.size(); workerIndex++) {
                    Villager matchedWorker = (Villager) villagers.elementAt(workerIndex);
                    if (cell == matchedWorker.targetCell) {
                        barAmount = matchedWorker.progress;
                        barTotal = 700;
                        barColor = 0xff0000;
                    }
                }
            } else {
                switch (cell.type) {
                case 11:
                case 12:
                    barAmount = 1;
                    barTotal = 1;
                    break;

                case 13:
                    barAmount = totalStock();
                    barTotal = storageCapacity();
                    break;

                case 14:
                    // A type 14 building listed in villagerGroups shows an empty bar. Otherwise it
                    // shows its timer against the level's duration, both in steps of 20.
                    if (indexOfGroup(villagerGroups, cell) == -1) {
                        barAmount = cell.speed / 20;
                        barTotal = speedByLevel[cell.level] / 20;
                    } else {
                        barAmount = 0;
                        barTotal = 0;
                    }
                    break;

                default:
                    if (cell.recipe == -1) {
                        barAmount = 0;
                        barTotal = 0;
                    } else {
                        // recipeTable row entry 14 selects which resource this product fills.
                        // storageLimits gives that resource's capacity at the current level.
                        barAmount = cell.stock[recipeTable[cell.type - 6][cell.level * 3 + cell.recipe][14]];
                        barTotal = storageLimits[cell.type - 6][recipeTable[cell.type - 6][cell.level * 3 + cell.recipe][14]][cell.level];
                    }
                    break;
                }
            }
        } else {
            barAmount = cell.amounts[productSlot];
            barTotal = cell.capacities[productSlot];
        }
        int barX = boxX + 31;
        int barY = boxY - 16;
        int barWidth = 24;
        // Width is scaled through a percentage. Example: 3 of 8 gives 300 / 8 = 37, and 24 * 37 /
        // 100 = 8 pixels. A negative amount fills the bar, a zero total empties it, and a negative
        // total leaves it full.
        if (barTotal > 0) {
            if (barAmount >= 0) {
                barWidth = (100 * barAmount) / barTotal;
                barWidth = (24 * barWidth) / 100;
            } else {
                barWidth = 24;
            }
        } else if (barTotal == 0) {
            barWidth = 0;
        }
        g.setColor(barColor);
        g.fillRect(barX, barY, barWidth, 2);
        g.setColor(0);
        g.fillRect(barX + barWidth, barY, 24 - barWidth, 2);
    }


    /**
     * Returns 2 when the condition holds and 0 (or 1 when missReturnsOne is set) when it does
     * not. Type 0 tests a city resource, type 1 a building count, and type 2 a game counter or
     * the marked tiles.
     */
    private int evaluateCondition(short[] testedCondition, boolean missReturnsOne) {
        int verdict = 2;
        int counterValue = 0;
        switch (testedCondition[0]) {
        case 0:
            verdict = compareCondition(testedCondition, missReturnsOne, city.stock[testedCondition[1]]);
            break;

        case 1:
            // For building type 13 only the city level is tested. The condition fails while
            // city.level is below testedCondition[4] - 1, and the comparison fields are ignored.
            if (testedCondition[1] + 6 == 13) {
                if (city.level < testedCondition[4] - 1) {
                    verdict = 0;
                }
                break;
            }
            Vector matchingBuildings = findTiles(testedCondition[1] + 6, false, -1);
            // Counts buildings per level. This assumes levels 0 to 2. A positive testedCondition[4]
            // selects level testedCondition[4] - 1, and 0 counts all levels.
            int buildingsPerLevel[] = new int[3];
            for (int buildingIndex = matchingBuildings.size(); --buildingIndex >= 0;) {
                buildingsPerLevel[((GameState) matchingBuildings.elementAt(buildingIndex)).level]++;
            }

            int count;
            if (testedCondition[4] > 0) {
                count = buildingsPerLevel[testedCondition[4] - 1];
            } else {
                count = matchingBuildings.size();
            }
            verdict = compareCondition(testedCondition, missReturnsOne, count);
            break;

        case 2:
            switch (testedCondition[1]) {
            case 0:
                counterValue = elapsedDays + 1;
                break;

            case 1:
                counterValue = taxRate;
                break;

            case 2:
                counterValue = closedWorkplaces;
                break;

            case 3:
                counterValue = departedVillagers;
                break;

            case 4:
                counterValue = tradeCount;
                break;

            case 5:
                counterValue = scriptCounter;
                break;

            case 6:
                counterValue = lowTaxFlag;
                break;

            case 7:
                counterValue = lowTaxTrades;
                break;

            case 8:
                counterValue = normalTaxTrades;
                break;

            default:
                break;
            }
            // Counter 9 is not a value but a test over the whole map, handled below.
            if (testedCondition[1] != 9) {
                verdict = compareCondition(testedCondition, missReturnsOne, counterValue);
                break;
            }
            // With testedCondition[2] == 0 the condition fails if any tile is marked. With
            // testedCondition[2] == 1 it holds as soon as one marked tile is found and fails
            // otherwise. An empty map leaves it holding.
            for (int mapRow = 0; mapRow < mapHeight; mapRow++) {
                for (int mapColumn = 0; mapColumn < mapWidth; mapColumn++) {
                    if (grid[mapRow][mapColumn].marked && (testedCondition[2] == 0)) {
                        verdict = 0;
                    } else if (testedCondition[2] == 1) {
                        if (grid[mapRow][mapColumn].marked) {
                            return 2;
                        }
                        verdict = 0;
                    }
                }
            }
            break;

        default:
            break;
        }
        return verdict;
    }


    /**
     * comparedCondition[2] is the threshold and comparedCondition[3] the operator. Op 0 holds
     * when value > comparedCondition[2], op 1 when value < comparedCondition[2], and op 2 when
     * they are equal. An unknown operator always holds.
     */
    public int compareCondition(short[] comparedCondition, boolean missReturnsOne, int value) {
        int result = 2;
        switch (comparedCondition[3]) {
            case 0:
                if (comparedCondition[2] >= value) {
                    result = 0;
                    if (missReturnsOne) {
                        result = 1;
                    }
                }
                break;
            case 1:
                if (comparedCondition[2] <= value) {
                    result = 0;
                    if (missReturnsOne) {
                        result = 1;
                    }
                }
                break;
            case 2:
                if (comparedCondition[2] != value) {
                    result = 0;
                    if (missReturnsOne) {
                        result = 1;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * True only when bankruptcy is enabled, gold (resource 9) is 0, no resource in
     * resourceGroups[0] is left, and every building of type 6 or above is a type 13 at level 0
     * with no product.
     */
    public boolean isBankrupt() {
        for (int i = 0; i < resourceGroups[0].length; i++) {
            if (city.stock[resourceGroups[0][i]] > 0) {
                return false;
            }
        }
        for (int j = mapHeight; --j >= 0; ) {
            for (int k = mapWidth; --k >= 0; ) {
                GameState remainingBuilding = grid[j][k];
                if (remainingBuilding.type < 6) {
                    continue;
                }
                // Only an empty, unupgraded building of type 13 may remain
                if (remainingBuilding.type != 13) {
                    return false;
                }
                if ((remainingBuilding.level > 0) || (remainingBuilding.recipe != -1)) {
                    return false;
                }
            }
        }
        if (bankruptcyEnabled && city.stock[9] == 0) {
            return true;
        }
        return false;
    }


    /**
     * Runs the action list chosen by the last evaluation: goal lists for result 2 and end lists
     * for result 1. outcome picks the main list (1) or the alternative list. Nothing runs unless
     * goalActions is non-empty, even for end actions.
     */
    public int runPendingActions() {
        int listResult = evaluateActionLists();
        if ((listResult != 0) && (goalActions.size() > 0)) {
            Vector chosenActions;
            int actionsLeft;
            if (listResult == 2) {
                if (outcome == 1) {
                    chosenActions = goalActions;
                    actionsLeft = chosenActions.size();
                } else {
                    chosenActions = goalAltActions;
                    actionsLeft = chosenActions.size();
                }
            } else {
                if (outcome == 1) {
                    chosenActions = endActions;
                    actionsLeft = chosenActions.size();
                } else {
                    chosenActions = endAltActions;
                    actionsLeft = chosenActions.size();
                }
            }
            if (actionsLeft > 0) {
                // A fresh vector, so the message page shows only the messages from this batch.
                messageQueue = new Vector();
                // Goal and end actions run from last to first, unlike step actions.
                while (--actionsLeft >= 0) {
                    executeCommand((short[]) chosenActions.elementAt(actionsLeft));
                }
                if (messageQueue.size() > 0) {
                    hasMessages = true;
                    dirty = true;
                    setPageIndex(208);
                }
                return listResult;
            }
        }
        return listResult;
    }


    /**
     * Returns 1 when isBankrupt holds or the end conditions are met, 2 when only the goal is met,
     * and 0 otherwise. Also sets outcome to 1 when the main list matched and 2 when the
     * alternative list matched.
     */
    public int evaluateActionLists() {
        if (isBankrupt()) {
            return 1;
        }
        int listResult = 2;
        if (goalConditions.size() > 0) {
            int goalMet = 2;
            int goalAltMet = 2;
            {
                int k = goalConditions.size();
                if (k > 0) {
                    while (--k >= 0) {
                        if (evaluateCondition((short[]) goalConditions.elementAt(k), false) == 0) {
                            goalMet = 0;
                        }
                    }
                } else {
                    // -1 marks a list as absent. An absent list counts as not met, so both lists
                    // absent means no result.
                    goalMet = -1;
                }
            }
            {
                int l = goalAltConditions.size();
                if (l > 0) {
                    while (--l >= 0) {
                        short[] altCondition = (short[]) goalAltConditions.elementAt(l);
                        // An entry whose first value is -1 marks the whole alternative list as
                        // absent, whatever entries follow it.
                        if (altCondition[0] == -1) {
                            goalAltMet = -1;
                            break;
                        }
                        if (evaluateCondition(altCondition, false) == 0) {
                            goalAltMet = 0;
                        }
                    }
                } else {
                    goalAltMet = -1;
                }
            }
            // Every condition in a list must hold for that list to count. The main list is checked
            // before the alternative, so it wins when both hold.
            if (((goalMet == 0) || (goalMet == -1)) && ((goalAltMet == 0) || (goalAltMet == -1))) {
                listResult = 0;
            } else if (goalMet == 2) {
                outcome = 1;
            } else if (goalAltMet == 2) {
                outcome = 2;
            }
            int endMet = 2;
            int endAltMet = endMet;
            {
                int endIndex = endConditions.size();
                if (endIndex > 0) {
                    while (--endIndex >= 0) {
                        if (evaluateCondition((short[]) endConditions.elementAt(endIndex), false) == 0) {
                            endMet = 0;
                        }
                    }
                } else {
                    endMet = -1;
                }
            }
            {
                int endAltIndex = endAltConditions.size();
                if (endAltIndex > 0) {
                    while (--endAltIndex >= 0) {
                        short[] endAltCondition = (short[]) endAltConditions.elementAt(endAltIndex);
                        if (endAltCondition[0] == -1) {
                            endAltMet = -1;
                            break;
                        }
                        if (evaluateCondition(endAltCondition, false) == 0) {
                            endAltMet = 0;
                        }
                    }
                } else {
                    endAltMet = -1;
                }
            }
            if (((endMet == 0) || (endMet == -1)) && ((endAltMet == 0) || (endAltMet == -1))) {
                // When the end is not met, a goal result of 2 is kept. Otherwise listResult stays 0.
                if (listResult != 2) {
                    listResult = 0;
                }
            } else if (endMet == 2) {
                outcome = 1;
                listResult = 1;
            } else if (endAltMet == 2) {
                outcome = 2;
                listResult = 1;
            }
        } else {
            listResult = 0;
        }
        return listResult;
    }


    /**
     * Same list rules as the goal check, applied to the lists of the current step.
     * stepAltConditions must have an entry for every index of stepConditions.
     */
    public int evaluateCurrentStep() {
        int listResult = 2;
        if (stepConditions.size() > 0) {
            Vector currentConditions = (Vector) stepConditions.elementAt(stepIndex);
            Vector currentAltConditions = (Vector) stepAltConditions.elementAt(stepIndex);
            int stepMet = 2;
            int stepAltMet = 2;
            {
                int k = currentConditions.size();
                if (k > 0) {
                    while (--k >= 0) {
                        if (evaluateCondition((short[]) currentConditions.elementAt(k), false) == 0) {
                            stepMet = 0;
                        }
                    }
                } else {
                    stepMet = -1;
                }
            }
            {
                int l = currentAltConditions.size();
                if (l > 0) {
                    while (--l >= 0) {
                        short[] altCondition = (short[]) currentAltConditions.elementAt(l);
                        if (altCondition[0] == -1) {
                            stepAltMet = -1;
                            break;
                        }
                        if (evaluateCondition(altCondition, false) == 0) {
                            stepAltMet = 0;
                        }
                    }
                } else {
                    stepAltMet = -1;
                }
            }
            if (((stepMet == 0) || (stepMet == -1)) && ((stepAltMet == 0) || (stepAltMet == -1))) {
                listResult = 0;
            } else if (stepMet == 2) {
                outcome = 1;
            } else if (stepAltMet == 2) {
                outcome = 2;
            }
        } else {
            listResult = 0;
        }
        return listResult;
    }


    /**
     * The step index advances only when the current step's condition is met (result 2), so each
     * step's actions run at most once.
     */
    public void advanceStep() {
        if (stepIndex >= stepConditions.size()) {
            return;
        }
        if (evaluateCurrentStep() == 2) {

            if (stepActions.size() > 0) {
                Vector chosenActions;
                int actionCount;
                if (outcome == 1) {
                    chosenActions = (Vector) stepActions.elementAt(stepIndex);
                    actionCount = chosenActions.size();
                } else {
                    chosenActions = (Vector) stepAltActions.elementAt(stepIndex);
                    actionCount = chosenActions.size();
                }
                if (actionCount > 0) {
                    messageQueue = new Vector();
                    // Step actions run in list order.
                    for (int i = 0; i < actionCount; i++) {
                        executeCommand((short[]) chosenActions.elementAt(i));
                    }
                    if (messageQueue.size() > 0) {
                        hasMessages = true;
                        dirty = true;
                        setPageIndex(208);
                    }
                }
            }
            stepIndex++;
        }
    }


    /**
     * scriptAction[0] selects the command. The other fields are its arguments.
     */
    public void executeCommand(short[] scriptAction) {
        switch (scriptAction[0]) {
            case 0:
                // Map script sound ids to sound bank ids
                switch (scriptAction[1]) {
                    case 0:
                        scriptAction[1] = 0;
                        break;

                    case 1:
                        scriptAction[1] = 24;
                        break;

                    case 2:
                        scriptAction[1] = 4;
                        break;

                    case 3:
                        scriptAction[1] = 5;
                        break;

                    case 4:
                        scriptAction[1] = 1;
                        break;

                    case 5:
                        scriptAction[1] = 2;
                        break;

                    case 22:
                        scriptAction[1] = 21;
                        break;

                    default:
                        break;
                }
                audio.play(scriptAction[1]);
                break;

            case 1:
                messageQueue.addElement(scriptAction);
                // Message 15 is not recorded. Others are stored as a pair of bytes for
                // restoreLastMessage. The history has room for 8 entries; once it is full, the
                // newest entry takes the last one.
                if (scriptAction[1] != 15) {
                    if (messageHistoryCount == messageHistory.length) {
                        messageHistoryCount--;
                    }
                    messageHistory[messageHistoryCount][0] = (byte) scriptAction[1];
                    // Stored relative to '\277' so the value fits in a byte. restoreLastMessage
                    // adds the same constant back.
                    messageHistory[messageHistoryCount][1] = (byte) (scriptAction[2] - '\277');
                    messageHistoryCount++;
                }
                break;

            case 2:
                switch (scriptAction[3]) {
                    case 0:
                        scriptCounter = (byte) scriptAction[2];
                        break;

                    case 1:
                        scriptCounter += scriptAction[2];
                        break;

                    case 2:
                        scriptCounter -= scriptAction[2];
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                // scriptAction[3] is the operation and scriptAction[4..17] the amounts for resources
                // 0 to 13. A negative amount leaves that resource unchanged.
                for (int i = 0; i < 14; i++) {
                    if (scriptAction[4 + i] >= 0) {
                        switch (scriptAction[3]) {
                            case 0:
                                city.stock[i] = scriptAction[4 + i];
                                break;

                            case 1:
                                city.stock[i] += scriptAction[4 + i];
                                break;

                            case 2:
                                city.stock[i] -= scriptAction[4 + i];
                                break;

                            default:
                                break;
                        }
                    }
                }
                break;

            case 4:
                // Sets min/max pairs for building types 6 to 15. They are read from scriptAction[3]
                // and scriptAction[4] onward, two per type.
                for (int j = 6; j < 16; j++) {
                    researchLevels[j][0] = (byte) scriptAction[2 + (j - 6) * 2 + 1];
                    researchLevels[j][1] = (byte) scriptAction[2 + (j - 6) * 2 + 2];
                }
                break;

            case 5:
                switch (scriptAction[1]) {
                    case 0:
                        switch (scriptAction[2]) {
                            case 0:
                                bankruptcyEnabled = true;
                                break;

                            case 1:
                                bankruptcyEnabled = false;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 1:
                        switch (scriptAction[2]) {
                            case 0:
                                rulesEnabled = true;
                                break;

                            case 1:
                                rulesEnabled = false;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 2:
                        switch (scriptAction[2]) {
                            case 0:
                                primaryEventsEnabled = false;
                                break;

                            case 1:
                                primaryEventsEnabled = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 3:
                        switch (scriptAction[2]) {
                            case 0:
                                secondaryEventsEnabled = false;
                                break;

                            case 1:
                                secondaryEventsEnabled = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 4:
                        switch (scriptAction[2]) {
                            case 0:
                                hintsEnabled = true;
                                break;

                            case 1:
                                hintsEnabled = false;
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                taxRate = (byte) scriptAction[1];
                updateLowTax();
                break;

            case 7:
                // The start is rounded down to a whole 100 ticks. Example: elapsedTicks 1234 with a
                // delay of 5 gives scheduledEventTick 1700. The duration is in the same units of
                // 100.
                scheduledEventTick = (elapsedTicks / 100 + scriptAction[1]) * 100;
                eventDuration = scriptAction[2] * 100;
                updateLowTax();
                break;

            default:
                break;
        }
    }


    /**
     * Rebuilds the last recorded message and puts it first in the message list, reversing the
     * encoding in executeCommand.
     */
    public void restoreLastMessage() {
        if (messageHistoryCount > 0) {
            short[] restoredMessage = new short[3];
            restoredMessage[0] = 1;
            restoredMessage[1] = messageHistory[messageHistoryCount - 1][0];
            restoredMessage[2] = (short) (messageHistory[messageHistoryCount - 1][1] + '\277');
            messageQueue.insertElementAt(restoredMessage, 0);
        }
    }


    /**
     * State is reset before reading, so a failed read leaves a fresh but partly filled map.
     */
    private void loadMap(int level) throws Exception {
        resetState();
        cursorX = 0;
        cursorY = 0;
        lastCursorX = 2;
        lastCursorY = 2;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/m"));
        short[] offsets = readShortArray(stream);
        // Skip the data of the maps before the requested one
        for (int skippedMap = 0; skippedMap < level; skippedMap++) {
            stream.readFully(new byte[offsets[skippedMap]]);
        }
        readLayers(stream);
        mapWidth = stream.readByte();
        mapHeight = stream.readByte();
        scrollCol = 0;
        scrollRow = 0;
        scrollX = 0;
        scrollY = 0;
        viewCols = 5;
        viewRows = 19;
        grid = new GameState[mapHeight][mapWidth];
        loadCells(stream, null, null, true);
        randomizeGroundFrames();
        centerView();
        int row = mapHeight;
        while (--row >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                GameState cell = grid[row][column];
                // Buildings start with a full upkeep timer (1000). Production time is stored in
                // units of 100, the same as the timers.
                if (cell.type >= 6 && cell.type != 12 && cell.type != 11) {
                    cell.upkeepTimer = 1000;
                    if (cell.recipe != -1) {
                        cell.productionTimer = (short) (cooldownTable[cell.type - 6][cell.recipe] * 100);
                    }
                }
            }
        }
        stream.close();
        // Workers and statistics depend on the finished grid, so they come last.
        createVillagersOnMap();
        updateStatistics();
    }


    /**
     * Rows are staggered: odd rows shift right by half a tile (36 pixels). Tiles are 72 pixels
     * wide and rows step 18 pixels, so rows overlap.
     */
    private void drawBoard(Graphics g) {
        int endRow = scrollRow + viewRows < mapHeight ? scrollRow + viewRows : mapHeight;
        int cursorColumn = cursorX;
        int cursorRow = cursorY;
        int boardRow = scrollRow;
        // If no row is visible, the view is reset and recentred on the city instead of drawing.
        if (endRow > 0 && boardRow < endRow) {
            int rowY = scrollY;
            for (; boardRow < endRow; boardRow++) {
                int boardColumn = scrollCol;
                int endColumn = boardColumn + viewCols < mapWidth ? boardColumn + viewCols : mapWidth;
                if (endColumn <= 0) {
                    viewCols = 5;
                    mapWidth = grid[0].length;
                    scrollCol = 0;
                    moveCursor(city.column, city.row);
                    centerView();
                    return;
                }
                int columnX = scrollX;
                if ((boardRow & 1) > 0) {
                    columnX += 36;
                }
                for (; boardColumn < endColumn; boardColumn++) {
                    // The cursor tile is skipped here and drawn last, so it sits on top of its
                    // neighbours.
                    if (boardColumn != cursorColumn || boardRow != cursorRow) {
                        drawTile(g, boardColumn, boardRow, columnX, rowY, 0);
                    }
                    columnX += 72;
                }
                rowY += 18;
            }
            int cursorPixelX = scrollX + (cursorColumn - scrollCol) * 72 + ((cursorRow & 1) > 0 ? 36 : 0);
            int cursorPixelY = scrollY + (cursorRow - scrollRow) * 18;
            // The cursor tile is drawn in mode 2 when pageIndex is 205 and in mode 1 otherwise.
            if (pageIndex == 205) {
                drawTile(g, cursorColumn, cursorRow, cursorPixelX, cursorPixelY, 2);
            } else {
                drawTile(g, cursorColumn, cursorRow, cursorPixelX, cursorPixelY, 1);
            }
            return;
        }
        viewRows = 19;
        mapHeight = grid.length;
        scrollRow = 0;
        moveCursor(city.column, city.row);
        centerView();
    }


    private void drawTile(Graphics g, int gridX, int gridY, int x, int y, int selected) {
        GameState tile = grid[gridY][gridX];
        int spriteType = tile.type;
        // A tile that is still counting down, has type 6 or above and pendingLevel 1 uses entry 16
        // of tileSpriteSlots instead of its own type.
        if (tile.buildTimer > 0 && tile.type >= 6 && tile.pendingLevel == 1) {
            spriteType = 16;
        }
        // tileSpriteSlots holds two sprite slots per type, at 2*type and 2*type+1. A value of -1
        // means nothing is drawn for that layer.
        int firstLayerSlot = tileSpriteSlots[2 * spriteType];
        if (firstLayerSlot != -1) {
            byte level = tile.frame;
            // For type 6 and above the first layer always uses frame 0. The frame is kept for the
            // animated second layer.
            if (tile.type >= 6) {
                level = 0;
            }
            spriteFrames[firstLayerSlot] = level;
            spriteX[firstLayerSlot] = (short) x;
            spriteY[firstLayerSlot] = (short) y;
            drawSprite(g, firstLayerSlot);
        }
        if (selected == 1) {
            spriteFrames[16] = 0;
            spriteX[16] = (short) x;
            spriteY[16] = (short) y;
            drawSprite(g, 16);
        }
        int secondLayerSlot = tileSpriteSlots[2 * spriteType + 1];
        if (secondLayerSlot != -1) {
            if (tile.buildTimer == 0 && tile.type >= 6) {
                if (tile.recipe > -1 && this.pageIndex != 204 && this.pageIndex != 209) {
                    if (this.frameCounter == 0) {
                        // ping-pong the animation frame between 1 and 3
                        if (tile.animatingBack && tile.type != 15) {
                            tile.frame--;
                            if (tile.frame <= 1) {
                                tile.animatingBack = false;
                            }
                        } else {
                            tile.frame++;
                            if (tile.frame >= 3) {
                                tile.animatingBack = true;
                            }
                        }
                        // Wraps the frame into the sprite's frame range. For other types a wrap
                        // to 0 is lifted back to 1, so frame 0 is only ever shown for type 15.
                        tile.frame %= frameCount(secondLayerSlot);
                        if (tile.frame == 0 && tile.type != 15) {
                            tile.frame = 1;
                        }
                    }
                } else {
                    // A tile with a negative recipe, or any tile while screen 204 or 209 is open,
                    // is frozen on frame 1.
                    tile.frame = 1;
                }
            }
            // For type 6 and above, frame 0 of the second sprite is drawn first as a base, then
            // the current frame is drawn over it.
            if (tile.type >= 6) {
                spriteFrames[secondLayerSlot] = 0;
                spriteX[secondLayerSlot] = (short) x;
                spriteY[secondLayerSlot] = (short) y;
                drawSprite(g, secondLayerSlot);
            }
            spriteFrames[secondLayerSlot] = tile.frame;
            spriteX[secondLayerSlot] = (short) x;
            spriteY[secondLayerSlot] = (short) y;
            drawSprite(g, secondLayerSlot);
        }
        if (tile.overlayFrame != -1) {
            spriteFrames[20] = tile.overlayFrame;
            spriteX[20] = (short) (x + 32);
            spriteY[20] = (short) (y + 26);
            drawSprite(g, 20);
        }

        int size = tile.walkers.size();
        // On screen 209 the walkers of the tile under the cursor are not drawn. Walkers are drawn
        // from last to first.
        if (this.pageIndex != 209 || this.grid[this.cursorY][this.cursorX] != tile) {
            while (true) {
                size--;
                if (size < 0) {
                    break;
                }
                ((Villager) tile.walkers.elementAt(size)).draw(g);
            }
        }
        // findBestTile returns null when no type-3 tile is idle (all still counting down); then
        // no tile gets the marker.
        GameState bestTile = findBestTile(this.city.column, this.city.row, 3, -1, false);
        if (tile.type == 3 && bestTile != null && gridX == bestTile.column && gridY == bestTile.row) {
            int markerSlot = 32;
            if (this.lowTaxFlag == 1) {
                markerSlot = 42;
            }
            // frame toggles between 0 and 1. It advances once for each qualifying tile drawn, not
            // once per screen, and only while frameCounter is 0.
            if (this.frameCounter == 0) {
                frame++;
                frame %= 2;
            }
            if (this.markerVisible) {
                this.spriteFrames[markerSlot] = (byte) frame;
                this.spriteX[markerSlot] = (short) x;
                this.spriteY[markerSlot] = (short) y;
                drawSprite(g, markerSlot);
            }
        }
        // The bottom-right tile of the map, when it has type 3, gets the marker whenever a
        // flagged group exists. It is offset by 10 and 40 pixels.
        if (tile.type == 3 && gridX == this.mapWidth - 1 && gridY == this.mapHeight - 1) {
            int cornerMarkerSlot = 32;
            if (this.lowTaxFlag == 1) {
                cornerMarkerSlot = 42;
            }
            if (this.frameCounter == 0) {
                frame++;
                frame %= 2;
            }
            if (findFlaggedGroup(villagerGroups) != -1) {
                this.spriteFrames[cornerMarkerSlot] = (byte) frame;
                this.spriteX[cornerMarkerSlot] = (short) (x + 10);
                this.spriteY[cornerMarkerSlot] = (short) (y + 40);
                drawSprite(g, cornerMarkerSlot);
            }
        }

        // tile.effectCount counts how many of the 8 slots entries are not -1. The scan walks down
        // from index 7 and stops once that many have been drawn.
        int cnt = tile.effectCount;
        int effectSlotIndex = 8;
        while (cnt > 0 && --effectSlotIndex >= 0) {
            if (tile.slots[effectSlotIndex] != -1) {
                drawEffects(g, tile.slots[effectSlotIndex]);
                cnt--;
            }
        }
        // The marked-tile marker is hidden only for the cursor tile, and only while screen 204 or
        // 209 is open.
        if (tile.marked && (!(this.pageIndex == 209 || this.pageIndex == 204) || this.grid[this.cursorY][this.cursorX] != tile)) {
            int slot = 38;
            if (tile.selected) {
                slot = 39;
            }
            this.spriteFrames[slot] = 0;
            this.spriteX[slot] = (short) (x + 34 + 2);
            this.spriteY[slot] = (short) (y + 36);
            drawSprite(g, slot);
        }
    }


    /**
     * Keeps calling adjustScroll until the cursor tile's pixel origin lies within 0..168 by
     * 0..263. If adjustScroll stops shifting the view, for example at a map edge, this never
     * returns.
     */
    public void keepCursorVisible() {
        int x = tileToPixelX(this.cursorX, this.cursorY);
        int y = tileToPixelY(this.cursorY);
        while (true) {
            if (x >= 0 && x <= 168 && y >= 0 && y <= 263) {
                return;
            }
            adjustScroll();
            x = tileToPixelX(this.cursorX, this.cursorY);
            y = tileToPixelY(this.cursorY);
        }
    }


    /**
     * Shifts the pixel offset so the cursor's 72x36 tile fits in the 240x299 view. It then moves
     * whole columns or rows into scrollCol and scrollRow, keeping scrollX roughly within -144..-36
     * and scrollY within -36..0.
     */
    private void adjustScroll() {
        int rightOverhang = (tileToPixelX(this.cursorX, this.cursorY) + 72) - 240;
        if (rightOverhang >= 0) {
            this.scrollX -= rightOverhang;
            while (this.scrollX <= -144 && this.scrollCol < this.mapWidth - 1) {
                this.scrollX += 72;
                this.scrollCol++;
            }
        } else {
            int cx = tileToPixelX(this.cursorX, this.cursorY);
            if (cx < 0) {
                this.scrollX -= cx;
                while (this.scrollX > -36 && this.scrollCol > 0) {
                    this.scrollX -= 72;
                    this.scrollCol--;
                }
            }
        }

        // The bottom check uses the full 36-pixel tile height, but rows step by 18 because
        // alternate rows overlap by half.
        int bottomOverhang = (tileToPixelY(this.cursorY) + 36) - 299;
        if (bottomOverhang >= 0) {
            this.scrollY -= bottomOverhang;
            while (this.scrollY < -36 && this.scrollRow < this.mapHeight - 1) {
                this.scrollY += 36;
                this.scrollRow++;
            }
        } else {
            int cy = tileToPixelY(this.cursorY);
            if (cy < 0) {
                this.scrollY -= cy;
                while (this.scrollY > -36 && this.scrollRow > 0) {
                    this.scrollY -= 36;
                    this.scrollRow--;
                }
            }
        }
    }


    /**
     * When the target tile is outside the visible window, the window is recentred on it and
     * clamped to the map. For example, with viewCols 5, tile 1 gives scrollCol 0 rather than -1.
     */
    public void moveCursor(int tileX, int tileY) {
        if (tileX < this.scrollCol || tileX >= this.scrollCol + this.viewCols || tileY < this.scrollRow || tileY >= this.scrollRow + this.viewRows) {
            this.scrollCol = tileX - this.viewCols / 2;
            if (this.scrollCol < 0) {
                this.scrollCol = 0;
            } else if (this.scrollCol + this.viewCols >= this.mapWidth) {
                this.scrollCol = this.mapWidth - this.viewCols;
            }
            this.scrollRow = tileY - this.viewRows / 2;
            if (this.scrollRow < 0) {
                this.scrollRow = 0;
            } else if (this.scrollRow + this.viewRows >= this.mapHeight) {
                this.scrollRow = this.mapHeight - this.viewRows;
            }
        }
        this.cursorX = tileX;
        this.cursorY = tileY;
        keepCursorVisible();
    }


    /**
     * Staggered grid: columns are 72 pixels apart and odd rows are shifted right by 36. For
     * example, col 3 on row 1 with no scroll is at 3*72+36 = 252.
     */
    public int tileToPixelX(int col, int row) {
        return this.scrollX + (col - this.scrollCol) * 72 + ((row & 1) > 0 ? 36 : 0);
    }


    /**
     * Rows are 18 pixels apart, half the 36-pixel tile height, so adjacent rows interlock.
     */
    public int tileToPixelY(int row) {
        return this.scrollY + (row - this.scrollRow) * 18;
    }


    /**
     * Returns the smaller value in column 4 of spriteTable across the tile's two sprite slots.
     * When the first slot is -1 the start value is 0, so any negative second value wins. Otherwise
     * 0 is returned.
     */
    public int getTileTopOffset(GameState tile) {
        int slot1 = tileSpriteSlots[2 * tile.type];
        short spriteTop = 0;
        if (slot1 != -1) {
            spriteTop = spriteTable[slot1 * 5 + 4];
        }
        int slot2 = tileSpriteSlots[2 * tile.type + 1];
        if (slot2 != -1 && spriteTable[slot2 * 5 + 4] < spriteTop) {
            spriteTop = spriteTable[slot2 * 5 + 4];
        }
        return spriteTop;
    }


    public int countTilesOfType(int type) {
        int count = 0;
        for (int r = this.mapHeight; --r >= 0; ) {
            for (int c = this.mapWidth; --c >= 0; ) {
                if (grid[r][c].type == type) {
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * Types 17 to 20 are pseudo-types: 17 and 18 match broad sets of types with some excluded,
     * 19 matches only marked tiles, and 20 matches only type 10. Tiles still counting down never
     * match, except for types 11 and 12. With requireStock set and stockIndex not -1, tiles need a
     * non-zero count, in stock for type 6 and above or in yields below 6.
     */
    public Vector findTiles(int type, boolean requireStock, int stockIndex) {
        Vector result = new Vector();
        for (int r = this.mapHeight; --r >= 0; ) {
            for (int c = this.mapWidth; --c >= 0; ) {
                GameState tile = grid[r][c];
                if ((tile.type != type && type != 17 && type != 18 && type != 19 && type != 20 || tile.buildTimer != 0
                        || (tile.marked || type == 19 || type == 20) && (!tile.marked || type != 19 && type != 20))
                        && (tile.type != type || type != 11 && type != 12)
                        || (tile.type == 11 || tile.type == 12 || tile.type == 10 || tile.type == 3 || tile.type == 2) && type == 17
                        || (tile.type == 11 || tile.type == 12) && type == 18
                        || tile.type == 10 && tile.recipe == -1 && type != 20
                        || type == 20 && tile.type != 10) {
                    continue;
                }
                if (tile.type >= 6) {
                    if (!requireStock || stockIndex == -1 || requireStock && tile.stock[stockIndex] != 0) {
                        result.addElement(tile);
                    }
                } else if (!requireStock || stockIndex == -1 || requireStock && tile.amounts[stockIndex] != 0) {
                    result.addElement(tile);
                }
            }
        }
        return result;
    }


    public GameState findFirstOfType(int type) {
        for (int r = this.mapHeight; --r >= 0; ) {
            for (int c = this.mapWidth; --c >= 0; ) {
                GameState tile = grid[r][c];
                if (tile.type == type && tile.buildTimer == 0) {
                    return tile;
                }
            }
        }
        return null;
    }


    /**
     * Returns the matching tile nearest to (sortX, sortY). Ties are broken by the group value, and
     * entries of -1 sort last. Returns null when nothing matches.
     */
    public GameState findBestTile(int sortX, int sortY, int type, int groupIndex, boolean requireAssigned) {
        Vector matchedTiles = findTiles(type, requireAssigned, groupIndex);
        int size = matchedTiles.size();
        if (size == 0) {
            return null;
        }
        if (size == 1) {
            return (GameState) matchedTiles.elementAt(0);
        }
        int[] distances = new int[size];
        for (int j = size; --j >= 0; ) {
            GameState obj = (GameState) matchedTiles.elementAt(j);
            distances[j] = stepsBetween(sortX, sortY, obj.column, obj.row);
        }
        // bubble sort by distance; equal distances are ordered by the group value
        int passCount = 0;
        // passCount counts comparisons without a swap and is reset on every swap. The loop ends
        // after one full pass with no swaps, as long as size-1 comparisons reach size. With two
        // tiles this needs two clean passes.
        while (passCount < size) {
            for (int k = 0; k < size - 1; k++) {
                if (distances[k] < distances[k + 1]) {
                    passCount++;
                } else {
                    GameState objA = (GameState) matchedTiles.elementAt(k);
                    GameState objB = (GameState) matchedTiles.elementAt(k + 1);
                    if (distances[k] == distances[k + 1] && (groupIndex == -1
                            || type == 10 && (objA.stock[groupIndex] == -1 || objB.stock[groupIndex] != -1 && objA.stock[groupIndex] >= objB.stock[groupIndex])
                            || type != 10 && (objA.amounts[groupIndex] == -1 || objB.amounts[groupIndex] != -1 && objA.amounts[groupIndex] >= objB.amounts[groupIndex]))) {
                        passCount++;
                    } else {
                        passCount = 0;
                        int tmp = distances[k];
                        distances[k] = distances[k + 1];
                        distances[k + 1] = tmp;
                        matchedTiles.setElementAt(objB, k);
                        matchedTiles.setElementAt(objA, k + 1);
                    }
                }
            }
        }
        return (GameState) matchedTiles.elementAt(0);
    }


    public GameState pickRandomTile(int maxLevel, int minRecipe) {
        Vector candidates = new Vector();
        for (int r = this.mapHeight; --r >= 0; ) {
            for (int c = this.mapWidth; --c >= 0; ) {
                GameState tile = grid[r][c];
                // Candidates have type 6 or above, are not counting down, and are not type 11,
                // 12 or 14. Type 13 counts only when its level is not 0.
                if (tile.type >= 6 && tile.level <= maxLevel && tile.recipe >= minRecipe && tile.buildTimer == 0 && tile.type != 12 && tile.type != 11 && (tile.type != 13 || tile.level != 0) && tile.type != 14) {
                    candidates.addElement(tile);
                }
            }
        }
        if (candidates.size() > 0) {
            return (GameState) candidates.elementAt(randomInt(0, candidates.size() - 1));
        }
        return null;
    }


    public GameState pickRandomOfTypes(byte[] acceptableTypes) {
        Vector candidates = new Vector();
        for (int r = this.mapHeight; --r >= 0; ) {
            for (int c = this.mapWidth; --c >= 0; ) {
                GameState tile = grid[r][c];
                if (tile.buildTimer == 0) {
                    // A tile matches at most once unless acceptableTypes lists the same type
                    // twice. In that case it is added twice, which doubles its chance of being
                    // picked.
                    for (int t = acceptableTypes.length; --t >= 0; ) {
                        if (tile.type == acceptableTypes[t]) {
                            candidates.addElement(tile);
                        }
                    }
                }
            }
        }
        if (candidates.size() > 0) {
            return (GameState) candidates.elementAt(randomInt(0, candidates.size() - 1));
        }
        return null;
    }


    public void randomizeGroundFrames() {
        for (int r = this.mapHeight; --r >= 0; ) {
            for (int c = this.mapWidth; --c >= 0; ) {
                // Only types 0 to 5 get a random frame from 0 to 3. Buildings, type 6 and above,
                // keep their animation frame.
                if (grid[r][c].type >= 0 && grid[r][c].type < 6) {
                    grid[r][c].frame = (byte) randomInt(0, 3);
                }
            }
        }
    }


    /**
     * Maps narrower or shorter than the screen are centred. If the cursor row would land above y
     * 86, whole rows are scrolled back where possible and the remainder is kept as a pixel inset.
     */
    public void centerView() {
        int pixelWidth = this.mapWidth * 72 + 36;
        if (pixelWidth < 240) {
            this.scrollX = (240 - pixelWidth) / 2;
        }
        int pixelHeight = this.mapHeight * 36 / 2;
        if (pixelHeight < 299) {
            this.scrollY = (299 - pixelHeight) / 2;
        }
        this.topInset = 0;
        int overlap = tileToPixelY(this.cursorY) - 86;
        if (overlap < 0) {
            this.topInset = -overlap;
            int rowShift = this.scrollRow < this.topInset / 18 ? this.scrollRow : this.topInset / 18;
            this.scrollRow -= rowShift;
            this.topInset -= rowShift * 18;
            this.scrollY += this.topInset;
        }
        keepCursorVisible();
    }


    public void onCursorChanged() {
        if (this.lastCursorX != this.cursorX || this.lastCursorY != this.cursorY) {
            this.startTime = System.currentTimeMillis();
            this.cellProgressVisible = false;
            centerView();
            this.lastCursorX = this.cursorX;
            this.lastCursorY = this.cursorY;
        }
    }


    public void verifyKeys() {
        int result = writeStore(this.progressData, 3);
        if (result == 2) {
            gotoScreenWithText(currentScreen, getText(33), getText(34));
        } else if (result == 1) {
            gotoScreenWithText(currentScreen, getText(33), getText(36));
        }
    }


    public void restoreKeys() {
        byte[] data = readStoreBytes(3);
        // A 1-byte result is treated as an empty store. At most keys.length bytes are copied.
        if (data.length > 1) {
            System.arraycopy(data, 0, this.progressData, 0, this.progressData.length < data.length ? this.progressData.length : data.length);
        }
    }


    /**
     * Layout: count byte, a bitmask of the entries that are exactly 10 characters, then each entry
     * as 10 bytes or as its first byte only. Then a length byte and the town name in UTF.
     * Entries after the first null are not saved.
     */
    public void saveNames() {
        ByteArrayOutputStream out = null;
        DataOutputStream dataOut = null;
        try {
            out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);
            int nameCount = 0;
            while (nameCount < 5 && this.nameEntries[nameCount] != null) {
                nameCount++;
            }
            dataOut.writeByte((byte) nameCount);
            byte nameTypeBitmask = 0;
            for (int i = 0; i < nameCount; i++) {
                if (this.nameEntries[i].length() == 10) {
                    nameTypeBitmask = (byte) ((1 << i) | nameTypeBitmask);
                }
            }
            dataOut.writeByte(nameTypeBitmask);
            for (int i2 = 0; i2 < nameCount; i2++) {
                if (this.nameEntries[i2].length() == 10) {
                    dataOut.write(this.nameEntries[i2].getBytes(), 0, 10);
                } else {
                    dataOut.writeByte(this.nameEntries[i2].getBytes()[0]);
                }
            }
            if (this.townName != null) {
                dataOut.writeByte((byte) this.townName.length());
                dataOut.writeUTF(this.townName);
            } else {
                dataOut.writeByte(0);
            }
            int result = writeStore(out.toByteArray(), 2);
            if (result == 2) {
                gotoScreenWithText(currentScreen, getText(33), getText(34));
            } else if (result == 1) {
                gotoScreenWithText(currentScreen, getText(33), getText(36));
            }
        } catch (Exception e) {
        } finally {
            try {
                out.close();
                dataOut.close();
            } catch (Exception e2) {
            }
        }
        for (int i3 = 0; i3 < 5; i3++) {
        }
    }


    public void loadNames() {
        this.nameEntries = new String[5];
        byte[] data = readStoreBytes(2);
        // A 1-byte record means nothing is stored, and all name entries stay null.
        if (data.length != 1) {
            ByteArrayInputStream inputStream = null;
            DataInputStream dataIn = null;
            try {
                inputStream = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(inputStream);
                byte nameCount = dataIn.readByte();
                byte nameTypeBitmask = dataIn.readByte();
                for (int i = 0; i < nameCount; i++) {
                    // Bit i of the mask decides whether entry i is read as 10 bytes or 1 byte,
                    // mirroring saveNames.
                    byte[] nameBytes = ((nameTypeBitmask >> i) & 1) == 1 ? new byte[10] : new byte[1];
                    if (nameBytes.length == 10) {
                        for (int b = 0; b < 10; b++) {
                            nameBytes[b] = dataIn.readByte();
                        }
                    } else {
                        nameBytes[0] = dataIn.readByte();
                    }
                    this.nameEntries[i] = new String(nameBytes);
                }
                // The length byte only marks whether a name follows. readUTF carries its own
                // length.
                if (dataIn.readByte() != 0) {
                    this.townName = dataIn.readUTF();
                }
            } catch (Exception e) {
            } finally {
                try {
                    inputStream.close();
                    dataIn.close();
                } catch (Exception e2) {
                }
            }
        }
    }


    public void saveBestScore(int[] values) {
        ByteArrayOutputStream out = null;
        DataOutputStream dataOut = null;
        try {
            out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);
            dataOut.writeInt(values[0]);
            dataOut.writeInt(values[1]);
            int result = writeStore(out.toByteArray(), 6);
            if (result == 2) {
                gotoScreenWithText(currentScreen, getText(33), getText(34));
            } else if (result == 1) {
                gotoScreenWithText(currentScreen, getText(33), getText(36));
            }
        } catch (Exception e) {
        } finally {
            try {
                out.close();
                dataOut.close();
            } catch (Exception e2) {
            }
        }
    }


    public int[] loadBestScore() {
        int[] result = new int[2];
        byte[] data = readStoreBytes(6);
        // A 1-byte record means nothing is stored, so both values default to 0.
        if (data.length == 1) {
            result[0] = 0;
            result[1] = 0;
        } else {
            ByteArrayInputStream inputStream = null;
            DataInputStream dataIn = null;
            try {
                inputStream = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(inputStream);
                result[0] = dataIn.readInt();
                result[1] = dataIn.readInt();
            } catch (Exception e) {
            } finally {
                try {
                    inputStream.close();
                    dataIn.close();
                } catch (Exception e2) {
                }
            }
        }
        return result;
    }


    /**
     * Non-building tiles, and type-10 tiles with selected set, are skipped. Every other index is
     * weighted by the city's entry in resourceValues[1]. Index 9 is added unweighted. The cost rows 1
     * and 2 are only added once level exceeds 0 and 1.
     */
    public int computeScore() {
        int total = 0;
        for (int r = 0; r < this.mapHeight; r++) {
            for (int c = 0; c < this.mapWidth; c++) {
                GameState tile = grid[r][c];
                if (!(tile.type < 6 || tile.type == 10 && tile.selected)) {
                    for (int j = 0; j < 14; j++) {
                        if (j != 9) {
                            total = total + tile.stock[j] * resourceValues[1][this.city.level][j] + costs[tile.type - 6][0][j] * resourceValues[1][this.city.level][j];
                            if (tile.level > 0) {
                                total += costs[tile.type - 6][1][j] * resourceValues[1][this.city.level][j];
                            }
                            if (tile.level > 1) {
                                total += costs[tile.type - 6][2][j] * resourceValues[1][this.city.level][j];
                            }
                        } else {
                            total = total + tile.stock[9] + costs[tile.type - 6][0][j];
                            if (tile.level > 0) {
                                total += costs[tile.type - 6][1][j];
                            }
                            if (tile.level > 1) {
                                total += costs[tile.type - 6][2][j];
                            }
                        }
                    }
                }
            }
        }
        return total;
    }


    /**
     * Autosaves to store slot 4 every 1000 calls.
     */
    public void autosaveTick() {
        this.autosaveTicks++;
        if (this.autosaveTicks >= 1000) {
            this.autosaveTicks = 0;
            saveGame(4);
        }
    }


    /**
     * The order of the sections must match loadGame exactly, since the stream has no tags. The map
     * index byte is present only when hasMapIndex is true.
     */
    public void saveGame(int slotOffset) {
        ByteArrayOutputStream out = null;
        DataOutputStream dataOut = null;
        try {
            out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);
            saveSettings(dataOut);
            if (this.hasMapIndex) {
                dataOut.writeByte(this.mapIndex);
            }
            saveCells(dataOut);
            saveCellSprites(dataOut);
            saveUnits(dataOut);
            saveReserves(dataOut);
            saveOrders(dataOut);
            saveVillagerGroups(dataOut);
            int result = writeStore(out.toByteArray(), slotOffset);
            if (result == 2) {
                gotoScreenWithText(currentScreen, getText(33), getText(34));
            } else if (result == 1) {
                gotoScreenWithText(currentScreen, getText(33), getText(36));
            }
        } catch (Exception e) {
        } finally {
            try {
                out.close();
                dataOut.close();
            } catch (Exception e2) {
            }
        }
    }


    public void loadGame(int slotOffset) {
        clearEffects();
        this.eventList = new Vector();
        // A 1-byte record is read as no save present, and the empty-slot message is shown.
        byte[] data = readStoreRecord(slotOffset, true);
        if (data.length == 1) {
            gotoScreenWithText(currentScreen, getText(33), getText(35));
        } else {
            ByteArrayInputStream inputStream = null;
            DataInputStream dataIn = null;
            try {
                inputStream = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(inputStream);
                loadSettings(dataIn);
                boolean[][] hasFront = new boolean[this.mapHeight][this.mapWidth];
                boolean[][] hasBack = new boolean[this.mapHeight][this.mapWidth];
                if (this.hasMapIndex) {
                    this.mapIndex = dataIn.readByte();
                    // skip the preceding maps in the "/m" resource to reach the saved one
                    DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream("/m"));
                    short[] sizes = readShortArray(mapStream);
                    for (int i = 0; i < this.mapIndex; i++) {
                        mapStream.readFully(new byte[sizes[i]]);
                    }
                    readLayers(mapStream);
                    mapStream.close();
                }
                // Each of these sections fails on its own, so the rest still loads. A failure in
                // stock or item groups aborts the whole load, including the cursor reset.
                try {
                    loadCells(dataIn, hasFront, hasBack, false);
                } catch (Exception e) {
                }
                try {
                    loadCellSprites(dataIn, hasFront, hasBack);
                } catch (Exception e2) {
                }
                try {
                    loadUnits(dataIn);
                } catch (Exception e3) {
                }
                try {
                    loadReserves(dataIn);
                } catch (Exception e4) {
                }
                loadOrders(dataIn);
                loadVillagerGroups(dataIn);
                this.cursorX = 0;
                this.cursorY = 0;
                // lastCursorX/Y is set apart from cursor so the next onCursorChanged always sees a
                // change and recentres.
                this.lastCursorX = 2;
                this.lastCursorY = 2;
                this.viewCols = 5;
                this.viewRows = 19;
                this.scrollCol = 0;
                this.scrollRow = 0;
                this.scrollX = 0;
                this.scrollY = 0;
                moveCursor(this.city.column, this.city.row);
                centerView();
            } catch (Exception e5) {
            } finally {
                try {
                    inputStream.close();
                    dataIn.close();
                } catch (Exception e6) {
                }
            }
        }
    }


	/**
	 * Writes the settings block. loadSettings reads the same fields in the same order and widths,
	 * so any change must be made in both methods.
	 */
	public void saveSettings (DataOutputStream output) throws Exception {
		output.writeInt(eventTimer);
		output.writeInt(score);
		
		output.writeInt(elapsedTime);	
		output.writeInt(elapsedTicks);
		// Grid size and view position are stored as single bytes, so values above 127 come back
		// negative on load.
		output.writeByte((byte)mapWidth);
		output.writeByte((byte)mapHeight);
		output.writeByte((byte)stepIndex);
		output.writeByte((byte)outcome);																	
		output.writeByte(taxRate);			
		output.writeInt(tradeCount);
		output.writeInt(closedWorkplaces);
		output.writeInt(departedVillagers);
		output.writeShort(goldCarry);
		byte packedByte = 0;
		if (lowTaxFlag != 0) { packedByte = 1; }
		if (eventActive) { packedByte |= 2; }
		if (eventDuration != -1) {
			// Only whole hundreds of the event timer survive, and the load side keeps four bits.
			// For example, 350 is stored as 3 and loads as 300. Values of 1600 and up spill into
			// the next flag byte position and are cut short.
			packedByte |= (eventDuration/100) << 2;
		}
		output.writeByte(packedByte);
		output.writeByte(scriptCounter);
		packedByte = 0;
		if (bankruptcyEnabled) { packedByte = 1; }
		if (rulesEnabled) { packedByte |= 2; }
		if (primaryEventsEnabled) { packedByte |= 4; }
		if (secondaryEventsEnabled) { packedByte |= 8; }		
		if (hintsEnabled) { packedByte |= 16; }
		if (autoScroll) { packedByte |= 32; }		
		output.writeByte(packedByte);
		// research levels are stored plus one, two bits each
		output.writeByte((byte)((byte)((byte)((researchLevels[6][0]+1)|(researchLevels[6][1]+1)<<2)|(researchLevels[7][0]+1)<<4)|(researchLevels[7][1]+1)<<6));
		output.writeByte((byte)((byte)((byte)((researchLevels[8][0]+1)|(researchLevels[8][1]+1)<<2)|(researchLevels[9][0]+1)<<4)|(researchLevels[10][0]+1)<<6));
		output.writeByte((byte)((byte)((byte)((researchLevels[13][0]+1)|(researchLevels[14][0]+1)<<2)|(researchLevels[15][0]+1)<<4)|(researchLevels[15][1]+1)<<6));
		output.writeByte(messageHistoryCount);
		for (int i=0; i<messageHistory.length; i++) {
			output.writeByte(messageHistory[i][0]);
			output.writeByte(messageHistory[i][1]);			
		}
	}


	/**
	 * Reads what saveSettings wrote and replaces the grid with an empty array of the stored size.
	 * loadCells must run afterwards to fill it.
	 */
	public void loadSettings (DataInputStream input) throws Exception {	
		eventTimer = input.readInt();
		score = input.readInt();
		
		elapsedTime = input.readInt();		
		elapsedTicks = input.readInt();
		elapsedDays = elapsedTicks/100;
		mapWidth = input.readByte();
		mapHeight = input.readByte();
		grid = null;
		grid = new GameState[mapHeight][mapWidth];
		stepIndex = input.readByte();
		outcome = input.readByte();
		taxRate = input.readByte();
		tradeCount = input.readInt();
		closedWorkplaces = input.readInt();
		departedVillagers = input.readInt();
		goldCarry = input.readShort();
		byte packedByte = input.readByte();
		lowTaxFlag = (byte)(packedByte>>0&1);
		eventActive = ((packedByte>>1&1)==1)?true:false;
		// A stored zero means no timer. That is why a timer under 100 at save time loads as -1.
		eventDuration = (packedByte>>2&15)*100;
		if (eventDuration == 0) eventDuration = -1;
		scriptCounter = input.readByte();
		packedByte = input.readByte();
		bankruptcyEnabled = ((packedByte>>0&1)==1)?true:false;
		rulesEnabled = ((packedByte>>1&1)==1)?true:false;
		primaryEventsEnabled = ((packedByte>>2&1)==1)?true:false;
		secondaryEventsEnabled = ((packedByte>>3&1)==1)?true:false;
		hintsEnabled = ((packedByte>>4&1)==1)?true:false;
		autoScroll = ((packedByte>>5&1)==1)?true:false;		
		packedByte = input.readByte();
		// Each two-bit field holds the level plus one, so stored levels run from -1 to 2.
		researchLevels[6][0] = (byte)((packedByte&3)-1);
		researchLevels[6][1] = (byte)(((packedByte>>2)&3)-1);
		researchLevels[7][0] = (byte)(((packedByte>>4)&3)-1);
		researchLevels[7][1] = (byte)(((packedByte>>6)&3)-1);
		packedByte = input.readByte();
		researchLevels[8][0] = (byte)((packedByte&3)-1);
		researchLevels[8][1] = (byte)(((packedByte>>2)&3)-1);
		researchLevels[9][0] = (byte)(((packedByte>>4)&3)-1);
		researchLevels[10][0] = (byte)(((packedByte>>6)&3)-1);
		packedByte = input.readByte();
		researchLevels[13][0] = (byte)((packedByte&3)-1);
		researchLevels[14][0] = (byte)(((packedByte>>2)&3)-1);
		researchLevels[15][0] = (byte)(((packedByte>>4)&3)-1);
		researchLevels[15][1] = (byte)(((packedByte>>6)&3)-1);
		messageHistoryCount = input.readByte();
		// All eight task slots are always read, whatever messageHistoryCount says, to match the writer.
		for (int i=0; i<messageHistory.length; i++) {
			messageHistory[i][0] = input.readByte();
			messageHistory[i][1] = input.readByte();			
		}
	}

	
	/**
	 * Layout: the group count as an int, then for each group a size byte followed by its
	 * villagers. A group of more than 127 entries would not load back.
	 */
	public void saveVillagerGroups (DataOutputStream output) throws Exception {			
		output.writeInt(villagerGroups.size());
		if (villagerGroups.size() > 0) {
			for (int j=0; j<villagerGroups.size(); j++) {
				output.writeByte((byte)((Villager[])villagerGroups.elementAt(j)).length);
				for (int i=0; i<((Villager[])villagerGroups.elementAt(j)).length; i++) {
					saveVillager(((Villager[])villagerGroups.elementAt(j))[i], output);
				}
			}
		}
	}


	public void loadVillagerGroups (DataInputStream input) throws Exception {
		villagerGroups = new Vector();
		int groupCount = input.readInt();
		if (groupCount > 0) {
			for (int j=0; j<groupCount; j++) {
				byte groupSize = input.readByte();
				Villager[] group = null;
				group = new Villager[groupSize];
				for (int i=0; i<groupSize; i++) {
					// Position 0,0 with cellSlot -1 means a marked-only villager here has no cell
					// slot to take from, and villager stays null.
					group[i] = loadVillager(input, 0, 0, -1);
				}
				villagerGroups.addElement(group);
			}
		}
	}


	/**
	 * Every cell writes two bytes. Optional parts follow, decided by the build timer flag and the
	 * type. loadCells has to take the same branches in the same order.
	 */
	public void saveCells (DataOutputStream output) throws Exception {
		for (int j=0; j<mapHeight; j++) {
			for (int i=0; i<mapWidth; i++) {
				
				GameState cell = grid[j][i];				
				
				// flags: build timer, resident sprite, worker sprite, marked, selected,
				// pendingLevel from bit 5
				byte packedByte = 0;
				if (cell.buildTimer > 0) packedByte = 1;
				if (cell.resident != null) {
					packedByte |= 2;
				}
				if (cell.worker != null) {
					packedByte |= 4;
				}
				if (cell.marked) packedByte |= 8;
				if (cell.selected) packedByte |= 16;
				if (cell.pendingLevel > 0) {
					// Pending level sits in bits 5 to 7 of a byte. The reader masks with 15, but
					// the byte only holds three bits there.
					packedByte |= cell.pendingLevel << 5;
				}
				output.writeByte(packedByte);
				packedByte = 0;
				// Type uses the low five bits and frame the top three. For example, type 13 at
				// frame 2 gives 13 | 64 = 77.
				packedByte = (byte)(cell.type | cell.frame<<5);
				output.writeByte(packedByte);
				
				if (cell.buildTimer > 0) {
					output.writeShort(cell.buildTimer);
				}
				
				if (cell.type >= 6) {
					packedByte = 0;
					// Recipe is shifted up by one so that -1 fits in four bits as 0.
					packedByte = (byte)((cell.level | (cell.recipe + 1) << 4));
					output.writeByte(packedByte);					
					output.writeShort(cell.upkeepDue);
					output.writeShort(cell.upkeepOffset);
					output.writeShort(cell.upkeepTimer);
					switch (cell.type) {
					case 6:
					case 7:
					case 8:						
					case 9:
					case 10:
					case 15:{
						output.writeShort(cell.productionTimer);
						writeResources(cell, null, output);

						break;}
					case 12:{
						output.writeShort(cell.productionTimer);

						break;}
					case 13:{
						output.writeShort(cell.productionTimer);
						writeResources(cell, null, output);
						// Stock 9 is written as a full int for type 13, on top of the one-byte
						// resource list.
						output.writeInt(cell.stock[9]);

						break;}
					}
				} else {
					switch (cell.type) {
					case 1:
					case 3:
						output.writeShort(cell.amounts[0]);
						output.writeShort(cell.capacities[0]);

						break;
					case 4:
					case 5:
						for (int i2=0; i2<3; i2++) {
							output.writeShort(cell.amounts[i2]);
							output.writeShort(cell.capacities[i2]);
						}

						break;
					}
				}				
			}
		}	
	}


	/**
	 * With fromMapResource set, the stream is in a reduced layout. It has no upkeepDue,
	 * upkeepOffset, upkeepTimer or productionTimer, amounts without capacities, the build timer in
	 * hundreds and the frame fixed at 1. The front and back arrays, when given, collect the sprite
	 * flags for loadCellSprites.
	 */
	public void loadCells (DataInputStream input, boolean[][] front, boolean[][] back, boolean fromMapResource) throws Exception {
		for (int j=0; j<mapHeight; j++) {
			for (int i=0; i<mapWidth; i++) {
				GameState cell = new GameState();
				cell.column = (byte)i;
				cell.row = (byte)j;
				grid[j][i] = cell;
				byte packedByte = input.readByte();
				boolean tickStored = ((packedByte>>0&1)==1)?true:false;
				if (front != null) front[j][i] = ((packedByte>>1&1)==1)?true:false;
				if (back != null) back[j][i] = ((packedByte>>2&1)==1)?true:false; 
				cell.marked = ((packedByte>>3&1)==1)?true:false;
				cell.selected = ((packedByte>>4&1)==1)?true:false;
				cell.pendingLevel = (byte)(packedByte>>5&7);
				
				packedByte = input.readByte();
				cell.type = (byte)(packedByte&31);
				if (fromMapResource) cell.frame = 1;
				else cell.frame = (byte)(packedByte >> 5&7);
				
				// The stored flag alone decides whether a build timer was written, so it is read
				// here even if the build timer was zero.
				if (tickStored) {
					cell.buildTimer = input.readShort();
					if (fromMapResource) cell.buildTimer *= 100;
					if (cell.type >= 6) {
						if (cell.pendingLevel == 0) {
							spawnEffectGroup(cell.buildTimer, 8, cell.column, cell.row, 0, -24, 48, 36, 0, 6, 0, 2);
						} else if (cell.pendingLevel == 1){
							spawnEffectGroup(cell.buildTimer, 8, cell.column, cell.row, 0, -24, 48, 36, 0, 8, 0, 2);
						} else {
							spawnEffectGroup(cell.buildTimer, 8, cell.column, cell.row, 0, -24, 48, 36, 0, 6, 0, 2);
						}
					} else {
						spawnEffectGroup(cell.buildTimer, 4, cell.column, cell.row, 0, -24, 48, 36, 0, 10, 0, 2);
					}
				}

				if (cell.type >= 6) {
					
					byte levelAndRecipe = input.readByte();
					cell.level = (byte)(levelAndRecipe&15);
					cell.recipe = (byte)(((levelAndRecipe>>4&15)-1));
					// A recipe of -1 means a stopped cell, and every other recipe moves at
					// speed 20.
					if (cell.recipe == -1) {
						cell.speed = 0;
					} else {
						cell.speed = 20;
					}
					
					if (fromMapResource) {
						cell.upkeepDue = 0;
						cell.upkeepOffset = 0;
						cell.upkeepTimer = 0;
					} else {
						cell.upkeepDue = input.readShort();
						cell.upkeepOffset = input.readShort();
						cell.upkeepTimer = input.readShort();
					}
					switch (cell.type) {
					case 6:
					case 7:
					case 8:						
					case 9:
					case 10:
					case 15: {
						
						if (fromMapResource) {
							cell.productionTimer = 0;
						} else {
							cell.productionTimer = input.readShort();
						}
						// This is read on the fromMapResource path as well, so resource data is present in
						// both layouts.
						readResources(cell, null, input);
						
						break;}
					case 12:{
						if (fromMapResource) {
							cell.productionTimer = 0;
						} else {
							cell.productionTimer = input.readShort();
						}
						break;}
					case 13:{
						
						if (fromMapResource) {
							cell.productionTimer = 0;
						} else {
							cell.productionTimer = input.readShort();
						}
						readResources(cell, null, input);
						cell.stock[9] = input.readInt();

						break;}
					}
				} else {
					switch (cell.type) {
						case 1:
						case 3:
							cell.amounts[0] = input.readShort();
							if (fromMapResource) {
								cell.capacities[0] = cell.amounts[0];
							} else {
								cell.capacities[0] = input.readShort();
							}
							for (int i2=1; i2<3; i2++) {
								cell.capacities[i2] = 0;
								cell.amounts[i2] = 0;
							}
	
							break;
						case 4:
						case 5:
							for (int i2=0; i2<3; i2++) {
								cell.amounts[i2] = input.readShort();
								if (fromMapResource) {
									cell.capacities[i2] = cell.amounts[i2];
								} else {
									cell.capacities[i2] = input.readShort();
								}
							}
	
							break;
						}
					}
				
				// If several cells have type 13, the last one in row order becomes the city.
				if (grid[j][i].type == 13) {
					city = grid[j][i];
					moveCursor(city.column, city.row);
				}
			}
		}
	}


	/**
	 * Resident sprites are written before worker sprites, cell by cell. loadCellSprites relies on
	 * this order and on the flags from saveCells.
	 */
	public void saveCellSprites (DataOutputStream output) throws Exception {
		for (int j=0; j<mapHeight; j++) {
			for (int i=0; i<mapWidth; i++) {
				if (grid[j][i].resident != null) {
					saveVillager(grid[j][i].resident, output);
				}
				if (grid[j][i].worker != null) {
					saveVillager(grid[j][i].worker, output);
				}
			}
		}
	}


	public void loadCellSprites (DataInputStream input, boolean[][] front, boolean[][] back) throws Exception {
		for (int j=0; j<mapHeight; j++) {
			for (int i=0; i<mapWidth; i++) {
				// createVillagers runs on every cell before its sprites are loaded.
				createVillagers(grid[j][i]);
				if (front[j][i]) {
					grid[j][i].resident = loadVillager(input, i, j, 0);
				}
				if (back[j][i]) {
					grid[j][i].worker = loadVillager(input, i, j, 1);
				}
			}
		}
		
	}


	public void saveUnits (DataOutputStream output) throws Exception {
		int unitCount = unitList.size();
		// The count is one byte, so more than 127 units would read back negative and no units
		// would load.
		output.writeByte((byte)unitCount);
		for (int i=0; i<unitCount; i++) {
			saveVillager(((Villager)unitList.elementAt(i)), output);
		}
	}


	public void loadUnits (DataInputStream input) throws Exception {
		unitList = new Vector();
		int unitCount = input.readByte();
		for (int i=0; i<unitCount; i++) {
			unitList.addElement(loadVillager(input, 0, 0, -1));
		}
	}

	
	public void saveReserves (DataOutputStream output) throws Exception {
		int reserveCount = villagers.size();
		output.writeByte((byte)reserveCount);
		for (int i=0; i<reserveCount; i++) {
			saveVillager(((Villager)villagers.elementAt(i)), output);
		}
	}

	
	public void loadReserves (DataInputStream input) throws Exception {
		villagers = new Vector();
		int reserveCount = input.readByte();
		for (int i=0; i<reserveCount; i++) {
			villagers.addElement(loadVillager(input, 0, 0, -1));
		}
	}

			
	/** writes a presence mask of two bytes, then one byte per present resource */
	public void writeResources (GameState inputCell, Villager inputVillager, DataOutputStream output) throws Exception {
		int[] amounts = null;
		if (inputVillager != null) {
			amounts = inputVillager.resources;
		} else {
			amounts = inputCell.stock;
		}
		byte presenceMask = 0;		
		for (byte i=0; i<8; i++) {
			if (amounts[i] > 0) presenceMask |= 1<<i;
		}
		output.writeByte(presenceMask);
		presenceMask = 0;
		for (byte i=8; i<14; i++) {
			if (amounts[i] > 0) {									
				if (i == 9 && inputCell != null && inputCell.type != 10) continue; 				
				presenceMask |= 1<<(i-8);
			}
		}
		output.writeByte(presenceMask);
		// The text built here is never written out.
		String debugText = "resources: [ ";
		for (byte i=0; i<14; i++) {
			if (amounts[i] > 0) {										
				if (i == 9 && inputCell != null && inputCell.type != 10) continue; 				
				output.writeByte((byte)amounts[i]);
				debugText += amounts[i] + " ";
			}
		}
		debugText += "] ";
	}

		
	public void readResources (GameState inputCell, Villager inputVillager, DataInputStream input) throws Exception {
		int[] amounts = new int[14];
		boolean present[] = new boolean[14];
		boolean bitSet = true;
		int presenceMask = input.readByte();
		for (byte i=0; i<8; i++) {
			bitSet = (((presenceMask>>i)&1)==1)?true:false; 
			if (bitSet) present[i] = true;
			else present[i] = false;
		}
		presenceMask = input.readByte();
		for (byte i=8; i<14; i++) {
			bitSet = (((presenceMask>>(i-8))&1)==1)?true:false; 
			if (bitSet) present[i] = true;
			else present[i] = false;
		}
		// This mirrors the writer's rule for stock 9. It only forces the bit off and never adds
		// a byte.
		if (inputCell != null) {
			if (inputCell.type != 10) {
				present[9] = false;
			}
		}
		for (byte i=0; i<14; i++) {
			if (present[i]) amounts[i] = input.readByte();
			else amounts[i] = 0;
		}
		String presenceText = "have_resource: [ ";
		String amountText = "resources: [ ";		
		for (byte i=0; i<14; i++) {
			if (present[i]) presenceText += "t ";
			else presenceText += "f ";
			amountText += amounts[i] + " ";
		}
		presenceText += "] ";
		amountText += "] ";
		if (inputVillager != null) {
			inputVillager.resources = amounts;
		} else {
			inputCell.stock = amounts;
		}
	}

	
	/**
	 * When the first byte is 1, nothing else is written. The loader then reuses the villager
	 * already held in the cell's resident or worker slot, so the cell must be loaded first.
	 */
	public void saveVillager (Villager villager, DataOutputStream output) throws Exception {
		// these villagers are only marked; loading takes them from the cell slot
		if (villager.job == 0 && villager.state == 1 ||
				villager.job == 1 && villager.state == 3) {
			output.writeByte(1);
		} else {
			output.writeByte(0);
			output.writeByte((villager.targetCell == null ? 0 : 1));
			output.writeByte(villager.job);
			output.writeByte(villager.state);
			output.writeByte(villager.home.column);
			output.writeByte(villager.home.row);
			if (villager.targetCell != null) {
				output.writeByte(villager.targetCell.column);
				output.writeByte(villager.targetCell.row);
			}
			
			output.writeByte(villager.posX);
			output.writeByte(villager.posY);
			output.writeByte(villager.destX);
			output.writeByte(villager.destY);		
			output.writeByte(villager.animFrame);
			output.writeByte(villager.heading);
			// SubMode is shifted up by one so that -1 fits in four bits as 0.
			output.writeByte((byte)(villager.status | ((villager.subMode + 1) << 4)));
			output.writeByte(villager.delay);
			output.writeShort(villager.timer);
			output.writeByte(villager.homeIndex);
			output.writeByte((byte)(villager.groupSize | ((villager.flagged ? 1 : 0) << 4)));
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
					output.writeShort(villager.progress);
				}
			} else {
				output.writeByte((byte)villager.carried);
				writeResources(null, villager, output);
			}
 
		}
	}

	
	/**
	 * x, y and cellSlot choose the cell slot to reuse. Slot 0 takes the resident slot and 1 takes
	 * the worker slot. Jobs 0 and 1 also reuse the slot even when full data follows.
	 */
	public Villager loadVillager (DataInputStream input, int x, int y, int cellSlot) throws Exception {
		Villager villager = null;
		if (input.readByte() == 0) {
			boolean hasTarget = (input.readByte() == 1)?true:false;
			byte job = input.readByte();
			if (job == 0) {
				villager = grid[y][x].resident;
			} else if (job == 1) {
				villager = grid[y][x].worker;
			} else {
				villager = new Villager(this, job);
			}
			villager.state = input.readByte();
			byte homeCol = input.readByte();
			byte homeRow = input.readByte();
			villager.home = grid[homeRow][homeCol];
			if (hasTarget) {
				byte targetCol = input.readByte();
				byte targetRow = input.readByte();
				villager.targetCell = grid[targetRow][targetCol];
			}
			
			// Both reads happen before the call. Java evaluates arguments left to right, so x
			// comes first.
			villager.setPosition(input.readByte(), input.readByte());
			villager.destX = input.readByte();
			villager.destY = input.readByte();
			villager.animFrame = input.readByte();
			villager.heading = input.readByte();
			byte packedByte = input.readByte();
			villager.status = (byte) (packedByte&15);
			villager.subMode = (byte) ((packedByte>>4&15)-1);
			villager.delay = input.readByte();
			villager.timer = input.readShort();
			villager.homeIndex = input.readByte();
			packedByte = input.readByte();
			villager.groupSize = (byte)(packedByte&15);
			villager.flagged = ((packedByte>>4&15)==1)?true:false;
			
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
					villager.progress = input.readShort();
				}
			} else {
				villager.carried = input.readByte();
				readResources(null, villager, input);
			}			
		} else {
			if (cellSlot == 0) { 
				villager = grid[y][x].resident;
			} else if (cellSlot == 1) {
				villager = grid[y][x].worker;
			}
		}
		// The sprite frame is not saved, so it is rebuilt here from the job, the action and the
		// cell type.
		if (villager.job == 17) {
			villager.spriteFrame = 38;
		} else if (villager.job == 18){
			villager.spriteFrame = 39;
		} else {
			if (villager.job != 0 && villager.job != 1) {
				villager.spriteFrame = 26;
			
			} else {
				if (villager.job == 0 && villager.state == 3) {					
					if (villager.home.type == 13) {
						villager.spriteFrame = 29;
					} else {
						villager.spriteFrame = 27;
					}
				}				
			}
		}
		return villager;
	}


	public void saveOrders (DataOutputStream output) throws Exception {
		output.writeShort(eventCountdown);
		output.writeByte(eraIndex);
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
					output.writeByte(orderCells[i].column);
					output.writeByte(orderCells[i].row);
				} else {
					// 127,127 marks an order without a cell
					output.writeByte(127);
					output.writeByte(127);
				}
			}			
		}
	}


	public void loadOrders (DataInputStream input) throws Exception {
		eventCountdown = input.readShort();
		eraIndex = input.readByte();
		int len  = input.readByte();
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
				byte cellCol = input.readByte();
				byte cellRow = input.readByte();
				if (cellCol == 127 && cellRow == 127) {
					orderCells[i] = null;
				} else {
					// The grid must be loaded before this point, or the lookup fails.
					orderCells[i] = grid[cellRow][cellCol];
				}
			}			
		}					
	}


    // Each layer holds three lists of tile entries followed by its ops; a count of -1 leaves the layer empty
    public void readLayers(DataInputStream stream) throws Exception {
        this.goalConditions = new Vector();
        this.goalAltConditions = new Vector();
        this.goalActions = new Vector();
        this.goalAltActions = new Vector();
        this.endConditions = new Vector();
        this.endAltConditions = new Vector();
        this.endActions = new Vector();
        this.endAltActions = new Vector();
        this.stepConditions = new Vector();
        this.stepAltConditions = new Vector();
        this.stepActions = new Vector();
        this.stepAltActions = new Vector();
        Vector layerConditions;
        Vector layerActions;
        int entryCount;
        short[] tile;
        byte layerCount = stream.readByte();
        for (int layer = 0; layer < layerCount; layer++) {

            layerConditions = new Vector();
            layerActions = new Vector();
            short tileIndex;
            short yield;
            short material;
            byte packedByte;
            byte yieldStatus;
            entryCount = stream.readByte();
            // A count of -1 skips all three tile lists and the ops, so tile and op lists are both
            // stored as the fresh empty Vectors made above.
            if (entryCount != -1) {
                while (entryCount > 0) {
                    --entryCount;
                    tile = new short[4];
                    tile[0] = 0;
                    // The first byte packs two nibbles, with the index in bits 0-3 and the
                    // material in bits 4-7. For example, 0xA3 gives index 3 and material 10. The &
                    // 0xF after the shift drops the sign extension of the byte, so material is
                    // always 0..15.
                    packedByte = (byte)stream.read();
                    tileIndex = (short)(packedByte & 0xF);
                    tile[1] = tileIndex;
                    material = (short)(packedByte >> 4 & 0xF);
                    tile[3] = material;
                    // Only index 9 carries a two-byte yield. Every other index reads a single
                    // signed byte, -128..127, so the stream layout depends on this test.
                    if (tileIndex != 9) {
                        yield = stream.readByte();
                        tile[2] = yield;
                    } else {
                        yield = stream.readShort();
                        tile[2] = yield;
                    }
                    layerConditions.addElement(tile);
                }
                entryCount = stream.readByte();
                while (entryCount > 0) {
                    --entryCount;
                    tile = new short[5];
                    tile[0] = 1;
                    packedByte = (byte)stream.read();
                    tileIndex = (short)(packedByte & 0xF);
                    tile[1] = tileIndex;
                    material = (short)(packedByte >> 4 & 0xF);
                    tile[3] = material;
                    // The second byte holds the yield in its low 6 bits (0..63) and the status in
                    // its top 2 bits (0..3). For example, 0xC5 gives yield 5 and status 3.
                    yieldStatus = (byte)stream.read();
                    yield = (short)(yieldStatus & 0x3F);
                    tile[2] = yield;
                    short status = (short)(yieldStatus >> 6 & 3);
                    tile[4] = status;
                    layerConditions.addElement(tile);
                }
                entryCount = stream.readByte();
                while (entryCount > 0) {
                    --entryCount;
                    tile = new short[4];
                    tile[0] = 2;
                    packedByte = (byte)stream.read();
                    tileIndex = (short)(packedByte & 0xF);
                    tile[1] = tileIndex;
                    material = (short)(packedByte >> 4 & 0xF);
                    tile[3] = material;
                    // In this third list the rule is reversed from the first: index 0 is the one
                    // that reads a two-byte yield.
                    if (tile[1] != 0) {
                        yield = stream.readByte();
                        tile[2] = yield;
                    } else {
                        yield = stream.readShort();
                        tile[2] = yield;
                    }
                    layerConditions.addElement(tile);
                }
                layerActions = this.readOps(stream);
            }
            if (layer == 0) {
                this.goalConditions = layerConditions;
                this.goalActions = layerActions;
            } else if (layer == 1) {
                this.goalAltConditions = layerConditions;
                this.goalAltActions = layerActions;
            } else if (layer == 2) {
                this.endConditions = layerConditions;
                this.endActions = layerActions;
            } else if (layer == 3) {
                this.endAltConditions = layerConditions;
                this.endAltActions = layerActions;
            } else if (layer % 2 == 0) {
                this.stepConditions.addElement(layerConditions);
                this.stepActions.addElement(layerActions);
            } else {
                this.stepAltConditions.addElement(layerConditions);
                this.stepAltActions.addElement(layerActions);
            }
        }
    }


    // The low 3 bits of each op's first byte select its kind and layout
    public Vector readOps(DataInputStream stream) throws Exception {
        int opsLeft;
        Vector ops = new Vector();
        short[] op = null;
        short fieldValue;
        short arg;
        byte flags;
        // The count is a signed byte, so a stored value of 128 or more reads as negative and the
        // loop returns an empty Vector.
        byte opCount = stream.readByte();
        byte opKind;
        for (opsLeft = opCount; opsLeft > 0; --opsLeft) {
            flags = (byte)stream.read();
            opKind = (byte)(flags & 7);
            if (opKind == 0) {
                op = new short[2];
                op[0] = opKind;
                // The argument sits in bits 3-6, giving 0..15. Bit 7 is ignored here.
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
            } else if (opKind == 1) {
                op = new short[3];
                op[0] = opKind;
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
                fieldValue = stream.readShort();
                op[2] = fieldValue;
            } else if (opKind == 2) {
                op = new short[4];
                op[0] = opKind;
                op[1] = 0;
                // Only bits 3-4 are used, so op[3] is 0..3. op[1] is fixed at 0.
                fieldValue = (short)(flags >> 3 & 3);
                op[3] = fieldValue;
                fieldValue = stream.readByte();
                op[2] = fieldValue;
            } else if (opKind == 3) {
                // The read order differs from the slot order. The short goes into op[13], which
                // sits between the single-byte fields op[4..12] and op[14..17].
                op = new short[18];
                op[0] = opKind;
                op[1] = 0;
                op[2] = 0;
                fieldValue = (short)(flags >> 3 & 3);
                op[3] = fieldValue;
                fieldValue = stream.readShort();
                op[13] = fieldValue;
                fieldValue = stream.readByte();
                op[4] = fieldValue;
                fieldValue = stream.readByte();
                op[5] = fieldValue;
                fieldValue = stream.readByte();
                op[6] = fieldValue;
                fieldValue = stream.readByte();
                op[7] = fieldValue;
                fieldValue = stream.readByte();
                op[8] = fieldValue;
                fieldValue = stream.readByte();
                op[9] = fieldValue;
                fieldValue = stream.readByte();
                op[10] = fieldValue;
                fieldValue = stream.readByte();
                op[11] = fieldValue;
                fieldValue = stream.readByte();
                op[12] = fieldValue;
                fieldValue = stream.readByte();
                op[14] = fieldValue;
                fieldValue = stream.readByte();
                op[15] = fieldValue;
                fieldValue = stream.readByte();
                op[16] = fieldValue;
                fieldValue = stream.readByte();
                op[17] = fieldValue;
            } else if (opKind == 4) {
                // Two-bit fields stored offset by one, giving values from -1 to 2
                op = new short[23];
                op[0] = opKind;
                op[1] = 0;
                op[2] = 0;
                flags = (byte)stream.read();
                // Each op of kind 4 reads four extra bytes holding 16 two-bit fields. A raw 0
                // becomes -1 and a raw 3 becomes 2. Slots 13 to 16 are not read from the stream
                // and always start as 0, -1, 0, -1.
                fieldValue = (short)((flags & 3) - 1);
                op[3] = fieldValue;
                fieldValue = (short)((flags >> 2 & 3) - 1);
                op[4] = fieldValue;
                fieldValue = (short)((flags >> 4 & 3) - 1);
                op[5] = fieldValue;
                fieldValue = (short)((flags >> 6 & 3) - 1);
                op[6] = fieldValue;
                flags = (byte)stream.read();
                fieldValue = (short)((flags & 3) - 1);
                op[7] = fieldValue;
                fieldValue = (short)((flags >> 2 & 3) - 1);
                op[8] = fieldValue;
                fieldValue = (short)((flags >> 4 & 3) - 1);
                op[9] = fieldValue;
                fieldValue = (short)((flags >> 6 & 3) - 1);
                op[10] = fieldValue;
                flags = (byte)stream.read();
                fieldValue = (short)((flags & 3) - 1);
                op[11] = fieldValue;
                fieldValue = (short)((flags >> 2 & 3) - 1);
                op[12] = fieldValue;
                op[13] = 0;
                op[14] = -1;
                op[15] = 0;
                op[16] = -1;
                fieldValue = (short)((flags >> 4 & 3) - 1);
                op[17] = fieldValue;
                fieldValue = (short)((flags >> 6 & 3) - 1);
                op[18] = fieldValue;
                flags = (byte)stream.read();
                fieldValue = (short)((flags & 3) - 1);
                op[19] = fieldValue;
                fieldValue = (short)((flags >> 2 & 3) - 1);
                op[20] = fieldValue;
                fieldValue = (short)((flags >> 4 & 3) - 1);
                op[21] = fieldValue;
                fieldValue = (short)((flags >> 6 & 3) - 1);
                op[22] = fieldValue;
            } else if (opKind == 5) {
                op = new short[3];
                op[0] = opKind;
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
                // Bit 7 doubles as a separate 0/1 flag. It overlaps the top bit of the four-bit
                // argument read just above.
                arg = (short)(flags >> 7 & 1);
                op[2] = arg;
            } else if (opKind == 6) {
                op = new short[2];
                op[0] = opKind;
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
                // The stored value is scaled by 5, so op[1] is a multiple of 5 from 0 to 75.
                op[1] *= 5;
            } else if (opKind == 7) {
                op = new short[3];
                op[0] = opKind;
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
                fieldValue = stream.readByte();
                op[2] = fieldValue;
            }
            // Every kind from 0 to 7 is handled, so op is always newly built for this entry.
            ops.addElement(op);
        }
        return ops;
    }


    // Generates an integer in the inclusive range [min, max]
    public static int randomInt(int min, int max) {
        // The bounds may be given in either order. For example, randomInt(5, 2) returns a value in
        // 2..5, where dif is 4.
        if (max < min) {
            int i = min;
            min = max;
            max = i;
        }
        int dif = Math.abs(max - min + 1);
        // dif is 0 only when max - min + 1 wraps around the int range.
        if (dif == 0) {
            return 0;
        }
        // Both ends are inclusive, so callers that pass mapWidth or mapHeight as max can get that
        // value itself.
        return min + Math.abs(random.nextInt()) % dif;
    }


    // Counts the steps between two cells of the staggered-row grid
    public int stepsBetween(int x, int y, int targetX, int targetY) {

        int dX = targetX - x;
        int dY = targetY - y;
        int distance = 0;

        while (dX != 0 || dY != 0) {

            boolean goingRight = (dX >= 0);
            // On an odd row a pure vertical move goes left, since a left move from an odd row
            // keeps x. This stops the path from drifting right.
            if (dX == 0 && (y & 1) > 0) {
                goingRight = false;
            }

            byte direction;
            if (dY < 0) {
                direction = 2;
            } else if (dY == 0) {
                // When the rows already match but x differs, the path still has to leave the row
                // to change x. It goes down from row 0 and up from any other row, then returns on
                // a later step.
                if (y == 0) {
                    direction = 3;
                } else {
                    direction = 2;
                }
            } else {
                direction = 3;
            }

            // Up or down
            if (direction == 2) {
                if (goingRight) {
                    // Odd rows sit half a cell to the right, so moving right from one increases x.
                    // Moving left decreases x only from an even row.
                    if ((y & 1) > 0) {
                        x++;
                    }
                    y--;
                } else { // Left
                    if ((y & 1) == 0) {
                        x--;
                    }
                    y--;
                }
            } else if (direction == 3) {
                if (goingRight) {
                    if ((y & 1) > 0) {
                        x++;
                    }
                    y++;
                } else { // Left
                    if ((y & 1) == 0) {
                        x--;
                    }
                    y++;
                }
            }
            distance++;
            dX = targetX - x;
            dY = targetY - y;
        }
        return distance;
    }


    // Maps a tile's type and recipe to an icon index; 16 when it has no recipe, -1 when none fits
    public int iconIndexOf(GameState tile) {

        // The check on recipe comes first, so a recipe of -1 is never used as an array index below.
        if (tile.recipe == -1) {
            return 16;
        }
        switch (tile.type) {
            case 10:
                return 5;
            case 11:
                return 6;
            case 12:
                // For type 12 the recipe indexes iconOrder directly, so it must be 0..13, the
                // length of iconOrder. This is the same range runTownEvent draws from when it creates
                // such a tile.
                return this.iconOrder[tile.recipe];
            case 13:
                return 9;
            case 14:
                return 8;
            default:
                // productTable has three entries per type, one for each recipe 0..2. For example,
                // type 4 with recipe 1 reads entry 13. An entry of -1 means no icon.
                byte index = productTable[tile.type * 3 + tile.recipe];
                if (index != -1) {
                    return this.iconOrder[index];
                }
        }
        return -1;
    }


    // Runs one random town event each time the event timer runs out
    public void runTownEvent() {
        if (!this.primaryEventsEnabled && !this.secondaryEventsEnabled) {
            return;
        }

        GameState worker;
        GameState tile = null;
        // A villager with status 3 is released here, so a new one can be started. Only one active
        // villager is tracked at a time.
        if (this.activeVillager != null && this.activeVillager.status == 3) {
            this.activeVillager = null;
        }
        // An event is tried only on the call where the timer has reached 0. The timer is then
        // reset to 1000 on every path that gets past this check, whether or not an event happened.
        if (this.eventTimer > 0) {
            --this.eventTimer;
            return;
        }
        int activityIndex = 0;
        int activityRate = 0;
        activityIndex = this.randomInt(0, 1);
        // When the drawn kind is disabled, the other kind is used. The early return above
        // guarantees that at least one kind is enabled.
        if (activityIndex == 1 && !this.secondaryEventsEnabled) {
            activityIndex = 0;
            // Higher tax lowers the chance of a primary event. At the default tax of 50 the chance
            // is 30 in 100, while secondary events always have 80 in 100. At a tax of 80 or more
            // the rate is 0 or less and the else branch below runs instead.
            activityRate = 80 - this.taxRate;
        } else if (activityIndex == 0 && !this.primaryEventsEnabled) {
            activityIndex = 1;
            activityRate = 80;
        } else if (activityIndex == 0) {
            activityRate = 80 - this.taxRate;
        } else {
            activityRate = 80;
        }
        // Every "break done" jumps to the timer reset, so at most one event is raised per expiry.
        done:
        {
            if (activityRate > 0) {
                if (activityRate >= this.randomInt(1, 100)) {
                    if (activityIndex == 0) {

                        Vector buildingCandidates;
                        int eventChoice = this.randomInt(0, 2);
                        // With no tiles of kind 11, the only possible event is placing one at a
                        // random spot.
                        buildingCandidates = this.findTiles(11, false, -1);
                        if (buildingCandidates.size() == 0) {
                            GameState choiceTile = this.findBestTile(this.randomInt(0, this.mapWidth), this.randomInt(0, this.mapHeight), 0, -1, false);
                            if (choiceTile != null) {
                                this.constructBuilding(choiceTile, 11);
                                this.moveCursor(choiceTile.column, choiceTile.row);
                                this.queueMessage(0, 147);
                                this.eventOccurred = true;
                            }
                        } else {
                            kindTwelveChecks:
                            {
                                // Case 0 only leaves the switch when its chosen tile does not
                                // qualify, and then goes on to the kind-12 checks. Case 1 goes
                                // straight to those checks. Case 2 skips them and only tries to
                                // start a villager.
                                switch (eventChoice) {
                                    case 0:
                                        {
                                            // Above a tax of 50 a building is upgraded. At 50 or
                                            // below, one is downgraded instead.
                                            if (this.taxRate > 50) {
                                                int index = this.randomInt(0, buildingCandidates.size() - 1);
                                                tile = (GameState)buildingCandidates.elementAt(index);
                                                if (tile.level < 2 && tile.buildTimer == 0) {
                                                    this.upgradeBuilding(tile);
                                                    this.moveCursor(tile.column, tile.row);
                                                    this.queueMessage(0, 148);
                                                    this.eventOccurred = true;
                                                    break done;
                                                }
                                                break;
                                            }
                                            int index = this.randomInt(0, buildingCandidates.size() - 1);
                                            tile = (GameState)buildingCandidates.elementAt(index);
                                            if (tile.level != 0) {
                                                this.downgradeBuilding(tile, true);
                                                this.moveCursor(tile.column, tile.row);
                                                this.queueMessage(0, 146);
                                                this.eventOccurred = true;
                                                break done;
                                            }
                                            break;
                                        }
                                    case 1:
                                        break;
                                    case 2:
                                        break kindTwelveChecks;
                                    default:
                                        break done;
                                }
                                Vector officerCandidates = this.findTiles(12, false, -1);
                                if (officerCandidates != null && officerCandidates.size() > 0) {
                                    // The tax threshold here is 70 rather than the 50 used above.
                                    if (this.taxRate <= 70) {
                                        int index = this.randomInt(0, officerCandidates.size() - 1);
                                        tile = (GameState)officerCandidates.elementAt(index);
                                        this.downgradeBuilding(tile, true);
                                        this.moveCursor(tile.column, tile.row);
                                        this.queueMessage(0, 143);
                                        this.eventOccurred = true;
                                        break done;
                                    }
                                    int index = this.randomInt(0, officerCandidates.size() - 1);
                                    tile = (GameState)officerCandidates.elementAt(index);
                                    if (tile.level < 2 && tile.buildTimer == 0) {
                                        this.upgradeBuilding(tile);
                                        this.moveCursor(tile.column, tile.row);
                                        this.queueMessage(0, 145);
                                        this.eventOccurred = true;
                                        break done;
                                    }
                                }
                            }
                            // This step is reached only if no earlier step broke out to done. A
                            // villager is started only when none is active.
                            if (buildingCandidates != null && buildingCandidates.size() > 0) {
                                int index = this.randomInt(0, buildingCandidates.size() - 1);
                                tile = (GameState)buildingCandidates.elementAt(index);
                                worker = this.findBestTile(tile.column, tile.row, 17, -1, false);
                                if (worker != null && this.activeVillager == null) {
                                    this.activeVillager = new Villager(this, 17, tile, worker);
                                    this.activeVillager.start();
                                    this.villagers.addElement(this.activeVillager);
                                }
                            }
                        }
                    } else {
                        Vector packCandidates = this.findTiles(20, false, -1);
                        if (packCandidates != null && packCandidates.size() > 0) {
                            // The first selected candidate is used. If none is selected, tile
                            // stays null and nothing happens.
                            for (int index = 0; index < packCandidates.size(); index++) {
                                if (((GameState)packCandidates.elementAt(index)).selected) {
                                    tile = (GameState)packCandidates.elementAt(index);
                                    break;
                                }
                            }
                            if (tile != null) {
                                worker = this.findBestTile(tile.column, tile.row, 17, -1, false);
                                if (worker != null && this.activeVillager == null) {
                                    this.activeVillager = new Villager(this, 18, tile, worker);
                                    this.activeVillager.start();
                                    this.villagers.addElement(this.activeVillager);
                                }
                            }
                        }
                    }
                }
            } else {
                // This branch runs when the primary rate is 0 or less, which means a tax of 80 or
                // more with primary events chosen.
                activityIndex = this.randomInt(0, 2);
                Vector buildingCandidates = this.findTiles(11, false, -1);
                if (buildingCandidates.size() == 0) {
                    tile = this.findBestTile(this.randomInt(0, this.mapWidth), this.randomInt(0, this.mapHeight), 0, -1, false);
                    if (tile != null) {
                        this.constructBuilding(tile, 11);
                        this.moveCursor(tile.column, tile.row);
                        this.queueMessage(0, 147);
                        this.eventOccurred = true;
                    }
                } else {
                    switch (activityIndex) {
                        // Case 0 has no break, so when its tile does not qualify it falls through
                        // into case 1.
                        case 0:
                            {
                                Vector abandonCandidates = this.findTiles(11, false, -1);
                                if (abandonCandidates != null && abandonCandidates.size() > 0) {
                                    int index = this.randomInt(0, abandonCandidates.size() - 1);
                                    tile = (GameState)abandonCandidates.elementAt(index);
                                    if (tile.level < 2 && tile.buildTimer == 0) {
                                        this.upgradeBuilding(tile);
                                        this.moveCursor(tile.column, tile.row);
                                        this.queueMessage(0, 148);
                                        this.eventOccurred = true;
                                        break done;
                                    }
                                }
                            }
                        case 1:
                            {
                                Vector officeCandidates = this.findTiles(12, false, -1);
                                if (officeCandidates != null) {
                                    if (this.randomInt(0, 1) == 0) {
                                        // Placement is capped at fewer than 5 kind-12 tiles. With
                                        // 14 possible recipes and one excluded, the redraw loop
                                        // below always has an unused recipe left.
                                        if (officeCandidates.size() < 5) {
                                            tile = this.findBestTile(this.randomInt(0, this.mapWidth), this.randomInt(0, this.mapHeight), 0, -1, false);
                                            if (tile != null) {
                                                this.constructBuilding(tile, 12);
                                                // Pick a recipe no other such tile has, never 9
                                                int stateTaken = 1;
                                                while (stateTaken != 0) {
                                                    tile.recipe = (byte)this.randomInt(0, 13);
                                                    stateTaken = tile.recipe == 9 ? 1 : 0;
                                                    // A match against any existing tile, or a draw of 9,
                                                    // sets the flag again and forces another draw.
                                                    for (int j = 0; j < officeCandidates.size(); ++j) {
                                                        if (((GameState)officeCandidates.elementAt(j)).recipe != tile.recipe && tile.recipe != 9) {
                                                            continue;
                                                        }
                                                        stateTaken = 1;
                                                    }
                                                }

                                                this.moveCursor(tile.column, tile.row);
                                                this.queueMessage(0, 144);
                                                this.eventOccurred = true;
                                                break done;
                                            }
                                        }
                                    } else if (officeCandidates.size() > 0) {
                                        int index = this.randomInt(0, officeCandidates.size() - 1);
                                        tile = (GameState)officeCandidates.elementAt(index);
                                        if (tile.level < 2 && tile.buildTimer == 0) {
                                            this.upgradeBuilding(tile);
                                            this.moveCursor(tile.column, tile.row);
                                            this.queueMessage(0, 145);
                                            this.eventOccurred = true;
                                            break done;
                                        }
                                    }
                                }
                                break;
                            }
                        case 2:
                            break;
                        default:
                            break done;
                    }
                    Vector disbandCandidates = this.findTiles(18, false, -1);
                    if (this.findTiles(19, false, -1).size() > 0 && disbandCandidates.size() > 0) {
                        int index = this.randomInt(0, disbandCandidates.size() - 1);
                        tile = (GameState)disbandCandidates.elementAt(index);
                        GameState nearestMatch = this.findBestTile(tile.column, tile.row, 19, -1, false);
                        // The tile is changed only if it is not already selected. Setting selected
                        // to false again leaves it as it was.
                        if (nearestMatch != null && !nearestMatch.selected) {
                            nearestMatch.marked = false;
                            nearestMatch.selected = false;
                            this.moveCursor(nearestMatch.column, nearestMatch.row);
                            this.queueMessage(0, 141);
                            this.eventOccurred = true;
                        }
                    }
                }
            }
        }
        this.eventTimer = 1000;
    }


    /**
     * Queues a command of kind 1. The icon and text id are narrowed to short, so values outside
     * -32768..32767 wrap around.
     */
    public void queueMessage(int iconId, int messageTextId) {
        short[] command = new short[3];
        command[0] = 1;
        command[1] = (short)iconId;
        command[2] = (short)messageTextId;
        this.messageQueue.addElement(command);
    }


	public void enterScreen(int screen, int[] menuEntries, int panelUnit, int[] panelData, String messageText) {
		// Screens 5 and 9 keep the current message area instead of forcing a redraw.
		if (screen != 5 && screen != 9) {
			repaintNeeded = true;
		}

		this.panelType = screen;
		this.menuEntries = menuEntries;
		this.panelUnit = panelUnit;
		this.panelData = panelData;
		this.messageText = messageText;
		if (this.messageText != null) {
			resetScroll();
		}

		markAllImages();
		markAllSprites();
		markMenuSprites();
		if (pageIndex != 203) {
			setPageIndex(203);
		}

		if (this.panelUnit != -1) {
			markSpriteImage(this.panelUnit);
		}
		if (grid[cursorY][cursorX].marked) {
			markSpriteImage(38);
		}

		int noticeKind = 0;
		if (activeQuest != -1) {
			noticeKind = orders[activeQuest][0];
		}

		// Item images are loaded only on screen 11, and not when the active notice's kind
		// is 0, 1, 4 or 9; item type 99 means no image.
		if (this.panelData != null && this.panelType == 11 && noticeKind != 0 && noticeKind != 1 && noticeKind != 4 && noticeKind != 9) {
			for (int k = 0; k < this.panelData.length; k++) {
				if (this.panelData[k] != 99) {
					markSpriteImage(tileSpriteSlots[this.panelData[k] * 2 + 1]);
				}
			}
		}

		loadImages();
	}


	int storageCapacity() {
		// Capacity of stock 0 for the city's current type and level, times 13.
		return 13 * storageLimits[city.type - 6][0][city.level];
	}


	int totalStock() {
		int total = 0;
		for (int k = 0; k < 14; k++) {
			total += city.stock[k];
		}
		// Stock 9 is left out of the total, so only goods count toward storage.
		return total - city.stock[9];
	}


	void payUpgradeCost(GameState building) {
		for (int k = 0; k < 14; k++) {
			// Subtracts the cost of the next level (level + 1); callers must make sure the
			// city holds enough, since stock may go negative.
			city.stock[k] -= costs[building.type - 6][building.level + 1][k];
		}
	}


	void refundHalfCost(GameState building) {
		for (int k = 0; k < 14; k++) {
			if (k == 9) {
				// Stock 9 is credited half the cost with no cap; every other stock is credited
				// half the cost but clamped to the city's capacity for its current level.
				city.stock[k] += costs[building.type - 6][building.level][k] / 2;
			} else if (storageLimits[city.type - 6][k][city.level] > city.stock[k] + costs[building.type - 6][building.level][k] / 2) {
				city.stock[k] += costs[building.type - 6][building.level][k] / 2;
			} else {
				city.stock[k] = storageLimits[city.type - 6][k][city.level];
			}
		}
	}


	void showStockInfo(int index, int[] imageIds, int[] goods, String message, int returnMenu) {
		int[] dialogEntries = new int[]{12, returnMenu, 5, 106, 6, 107, 13, returnMenu, 10, 111};
		int[] panelValues = new int[]{resourceIcons[index], city.stock[index], index, 15, city.stock[9], 9};
		dialogTitle = getText(108);
		if (city.stock[index] == storageLimits[city.type - 6][index][city.level]) {
			enterScreen(7, dialogEntries, -1, panelValues, getText(115));
		} else {
			enterScreen(7, dialogEntries, -1, panelValues, null);
		}
	}


	void showItemTitle() {
		messageText = getText(itemNameIds[panelUnit]) + " - " + getText(itemDescIds[panelUnit]);
		panelData[3] = availability[panelUnit];
		resetScroll();
	}


	void showItemName() {
		messageText = getText(itemNameIds[panelUnit]) + ": " + getText(itemDescIds[panelUnit]);
		resetScroll();
	}


	void resetScroll() {
		int width = textWidth(messageText);
		// The two ticker copies start one screen width apart: the first at mid-screen, the second
		// past the right edge by the text width.
		messageX = 120;
		messageX2 = 0 + width + 240;
	}


	void drawMessage(Graphics graphics, boolean forceScroll) {
		if (messageText != null) {
			int width = textWidth(messageText);
			graphics.setColor(16777215);
			if (width > 240 || forceScroll) {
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
						graphics.drawString("" + messageText.charAt(k), messageX + charX, 208, Graphics.TOP | Graphics.LEFT);
					}
					if (messageX2 + charX > -15 && messageX2 + charX < 255) {
						graphics.drawString("" + messageText.charAt(k), messageX2 + charX, 208, Graphics.TOP | Graphics.LEFT);
					}
					charX += font.charWidth(messageText.charAt(k));
				}
			} else {
				graphics.drawString(messageText, (240 - width) / 2, 208, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setColor(0);
		}
	}


	void showTradeDialog(int index, int[] imageIds, int[] goods, int returnMenu) {
		int[] dialogEntries = new int[10];
		dialogEntries[offset] = 12;
		dialogEntries[offset + 1] = returnMenu;
		dialogEntries[offset + 2] = 5;
		dialogEntries[offset + 3] = 106;
		dialogEntries[offset + 4] = 6;
		dialogEntries[offset + 5] = 107;
		dialogEntries[offset + 6] = 13;
		dialogEntries[offset + 7] = 178;
		dialogEntries[offset + 8] = 10;
		dialogEntries[offset + 9] = 111;
		// The ratio is computed as what the tile gives back per unit paid; the first part weights
		// typeB, the second typeA, so typeA 9 gets weight 1 instead of a table lookup. The good
		// given is the first one held other than the one to get.
		int[] panelValues = new int[]{resourceIcons[index], 0, index, 0, 0, nextStockIndex(nextStockIndex(-1) == index ? index : -1)};
		panelValues[3] = resourceIcons[panelValues[5]];
		int[] ratio = computeRatio(panelValues[2], panelValues[5]);
		panelValues[1] = ratio[0];
		panelValues[4] = ratio[1];
		tradeData = panelValues;
		dialogTitle = getText(100);
		enterScreen(7, dialogEntries, -1, panelValues, getText(83));
	}


	int previousStockIndex(int index) {
		// Steps backwards with wrap from 0 to 13, skipping stocks 2, 9, 11 and 13 and empty
		// ones. If none qualify this loops forever, so callers should check hasStock first.
		if (--index == -1) {
			index = 13;
		}
		while (index == 2 || index == 9 || index == 11 || index == 13 || city.stock[index] == 0) {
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
		while (index == 2 || index == 9 || index == 11 || index == 13 || city.stock[index] == 0) {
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
			if (k != 2 && k != 9 && k != 11 && k != 13 && city.stock[k] > 0) {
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

		byte weightA = resourceValues[1][grid[cursorY][cursorX].level][typeB];
		byte weightB = 1;
		if (typeA != 9) {
			weightB = resourceValues[0][grid[cursorY][cursorX].level][typeA];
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
		int returnMenu;
		if (goods[2] == 2) {
			returnMenu = 157;
		} else if (goods[2] == 9) {
			returnMenu = 164;
		} else {
			returnMenu = 167;
		}

		int[] dialogEntries = new int[10];
		dialogEntries[offset] = 12;
		dialogEntries[offset + 1] = returnMenu;
		dialogEntries[offset + 2] = 5;
		dialogEntries[offset + 3] = 106;
		dialogEntries[offset + 4] = 6;
		dialogEntries[offset + 5] = 107;
		dialogEntries[offset + 6] = 13;
		dialogEntries[offset + 7] = 150;
		dialogEntries[offset + 8] = 10;
		dialogEntries[offset + 9] = 111;
		int[] panelValues = new int[]{resourceIcons[goods[2]], city.stock[goods[2]], goods[2], goods[1], 0, resourceIcons[goods[5]], city.stock[goods[5]], goods[5], goods[4], 0};
		dealData = panelValues;
		dialogTitle = getText(100);
		for (int k = 0; k < panelData.length; k++) {
		}
		if (goods[2] == 9) {
			enterScreen(12, dialogEntries, -1, panelValues, "");
		} else if (city.stock[goods[2]] == storageLimits[city.type - 6][goods[2]][city.level]) {
			enterScreen(12, dialogEntries, -1, panelValues, getText(115));
		} else if (city.stock[goods[2]] + goods[1] > storageLimits[city.type - 6][goods[2]][city.level]) {
			enterScreen(12, dialogEntries, -1, panelValues, getText(114));
		} else {
			enterScreen(12, dialogEntries, -1, panelValues, "");
		}
	}


	void showHireDialog(int buildingType, int[] imageIds, int[] goods, int returnMenu) {
		int[] dialogEntries = new int[10];
		dialogEntries[offset] = 12;
		dialogEntries[offset + 1] = returnMenu;
		dialogEntries[offset + 2] = 5;
		dialogEntries[offset + 3] = 106;
		dialogEntries[offset + 4] = 6;
		dialogEntries[offset + 5] = 107;
		dialogEntries[offset + 6] = 13;
		dialogEntries[offset + 7] = returnMenu;
		dialogEntries[offset + 8] = 10;
		dialogEntries[offset + 9] = 111;
		int[] panelValues = new int[]{resourceIcons[buildingType], 0, buildingType};
		pendingBuilding = buildingType;
		dialogTitle = getText(104);
		enterScreen(7, dialogEntries, -1, panelValues, getText(85));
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
		updateLowTax();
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
				visibleLineCount--;
				for (int line = firstLine; line <= visibleLineCount + firstLine; line++) {
					String text = lineAt(messageText, line);
					if (text != null) {
						graphics.drawString(text, 33, 46 + (line - firstLine) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
				visibleLineCount++;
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


	void initBuilding(GameState building, int buildingType, short changeTicks) {
		building.type = (byte) buildingType;
		// Only types 0 to 5 get a random frame from 0 to 3.
		if (building.type >= 0 && building.type < 6) {
			building.frame = (byte) randomInt(0, 3);
		}
		for (int k = 0; k < 3; k++) {
			// Each of the three values is drawn from the top third of the type's range, up to its
			// maximum; capacities are then set to the same values.
			building.amounts[k] = (short) randomInt(rangeTable[buildingType][1] - rangeTable[buildingType][1] / 3 + 1, rangeTable[buildingType][1]);
		}
		for (int k = 0; k < 3; k++) {
			building.capacities[k] = building.amounts[k];
		}
		building.buildTimer = changeTicks;
		spawnEffectGroup(building.buildTimer, 4, building.column, building.row, 0, -24, 48, 36, 0, 10, 0, 2);
		int idx = building.walkers.size();
		// Walks backwards so that villagers removed by reset do not shift entries still to be
		// visited.
		while (--idx >= 0) {
			Villager villager = (Villager) building.walkers.elementAt(idx);
			if (villager.state == 3) {
				villager.reset();
			}
		}
	}


	void upgradeBuilding(GameState building) {
		// Build times are stored in hundreds of ticks: a table value of 5 gives a build timer
		// of 500.
		building.buildTimer = (short) (buildTimes[building.type - 6][building.level + 1] * 100);
		building.pendingLevel = (byte) (building.level + 2);
		spawnEffectGroup(building.buildTimer, 8, building.column, building.row, 0, -24, 48, 36, 0, 6, 0, 2);
		if (building.type != 11 && building.type != 12) {
			audio.play(23);
		}
	}


	void constructBuilding(GameState building, int buildingType) {
		for (int k = 0; k < 14; k++) {
			city.stock[k] -= costs[buildingType - 6][0][k];
		}

		building.type = (byte) buildingType;
		building.level = 0;
		building.pendingLevel = 1;
		for (int k = 0; k < 3; k++) {
			building.amounts[k] = 0;
		}
		building.speed = 0;

		// Recipe -1 is only set for types whose second flag is negative; all flags shown are 0 or
		// 2, so the else branch applies to every current type.
		if (researchLevels[building.type][1] <= -1 && building.type != 14 && building.type != 11) {
			building.recipe = -1;
		} else {
			building.recipe = 0;
		}

		building.buildTimer = (short) (buildTimes[building.type - 6][building.level] * 100);
		for (int k = 0; k < 14; k++) {
			building.stock[k] = 0;
		}

		createVillagers(building);
		if (buildingType == 15) {
			// Type 15 also converts the best nearby tile to type 4 with the same timer.
			GameState other = findBestTile(building.column, building.row, 0, -1, false);
			if (other != null) {
				initBuilding(other, 4, building.buildTimer);
			}
		}
		spawnEffectGroup(building.buildTimer, 8, building.column, building.row, 0, -24, 48, 36, 0, 8, 0, 2);
		if (building.type != 11 && building.type != 12) {
			audio.play(23);
		}
	}


	void downgradeBuilding(GameState building, boolean animate) {
		if (building.type != 11 && building.type != 12) {
			audio.play(23);
		}

		if (building.level == 0) {
			// Losing the last level of type 13 does not clear the tile; it switches to page 207
			// instead.
			if (building.type == 13) {
				gameOver = 1;
				setPageIndex(207);
				return;
			}

			building.buildTimer = (short) (terrainTimers[0] * 100);
			building.type = 0;
			building.level = 0;
			building.pendingLevel = 0;
			for (int k = 0; k < 3; k++) {
				building.amounts[k] = 0;
				building.capacities[k] = 0;
			}
			for (int k = 0; k < 14; k++) {
				building.stock[k] = 0;
			}
			building.speed = 0;
			building.upkeepDue = 0;
			building.upkeepOffset = 0;
			building.recipe = 0;

			if (building.resident != null) {
				building.resident.release(true);
				building.resident = null;
			}
			if (building.worker != null) {
				building.worker.release(true);
				building.worker = null;
			}
			if (villagers != null) {
				// k is decremented after each removal so the element that shifts into slot k is
				// not skipped.
				for (int k = 0; k < villagers.size(); k++) {
					Villager villager = (Villager) villagers.elementAt(k);
					if (villager.home == building) {
						villager.release(true);
						villagers.removeElementAt(k);
						k--;
					}
				}
			}

		} else {
			building.buildTimer = (short) (downgradeTimes[building.type - 6][building.level] * 100);
			building.level--;
			for (int k = 0; k < 14; k++) {
				// When capping stock to the lower level's capacity, type 10 caps only stock 9
				// and every other type caps every stock except 9.
				if (k != 9 && building.type != 10 && building.stock[k] > storageLimits[building.type - 6][k][building.level]) {
					building.stock[k] = storageLimits[building.type - 6][k][building.level];
				} else if (k == 9 && building.type == 10 && building.stock[k] > storageLimits[building.type - 6][k][building.level]) {
					building.stock[k] = storageLimits[building.type - 6][k][building.level];
				}
			}

			// Output so far is banked at the old speed before the speed and upkeepOffset baseline
			// are reset.
			building.upkeepDue += building.speed * (1000 - building.upkeepOffset - building.upkeepTimer) * 100 / 1000;

			if (building.recipe == -1) {
				building.speed = 0;
			} else {
				building.speed = 20;
			}

			building.upkeepOffset = (short) (1000 - building.upkeepTimer);
		}

		if (animate) {
			spawnEffectGroup(building.buildTimer, 8, building.column, building.row, 0, -24, 48, 36, 0, 6, 0, 2);
		}
	}


	void updateLowTax() {
		// Hysteresis: the flag sets at 20 or below and clears only at 60 or above, so it does not
		// flicker between those values.
		if (lowTaxFlag == 1 && taxRate >= 60) {
			lowTaxFlag = 0;
		} else if (lowTaxFlag == 0 && taxRate <= 20) {
			lowTaxFlag = 1;
		}
	}


	private void runRandomEvent() {
		// About half the events are bad ones (4 to 7) and half good ones (1 to 3); randomInt's
		// bounds decide the exact split.
		boolean negative = randomInt(0, 100) > 50;
		GameState building = null;
		statusText = null;
		currentTarget = null;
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
					amount = 50 < city.stock[resource] ? 50 : city.stock[resource];
					textId = 48;
				} else {
					// A good event adds at most 50 and never more than the free space, using
					// capacity row 7.
					amount = 50 < storageLimits[7][resource][city.level] - city.stock[resource] ? 50 : storageLimits[7][resource][city.level] - city.stock[resource];
					textId = 46;
				}
				if (amount > 0) {
					int delta = randomInt(1, amount) * (negative ? -1 : 1);
					city.stock[resource] += delta;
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
					statusText = getText(54) + "\n" + getText(buildingNameIds[building.type]);
				} else {
					eventType = 0;
					statusText = null;
				}
				break;
			case 3:
				building = pickRandomOfTypes(convertibleTypes);
				if (building != null) {
					byte oldType = building.type;
					byte newType = targetTypes[randomInt(0, targetTypes.length - 1)];
					initBuilding(building, newType, (short) (terrainTimers[newType] * 100));
					statusText = getText(44) + "\n" + getText(buildingNameIds[oldType]) + " -> " + getText(buildingNameIds[newType]);
				} else {
					eventType = 0;
					statusText = null;
				}
				break;
			case 5:
				building = pickRandomTile(2, -1);
				if (building != null) {
					if (building.level == 0) {
						statusText = getText(39) + "\n" + getText(buildingNameIds[building.type]);
					} else {
						statusText = getText(38) + "\n" + getText(buildingNameIds[building.type]);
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
					byte oldType = building.type;
					initBuilding(building, 0, (short) (terrainTimers[0] * 100));
					statusText = getText(44) + "\n" + getText(buildingNameIds[oldType]) + " -> " + getText(buildingNameIds[0]);
				} else {
					eventType = 0;
					statusText = null;
				}
				break;
			case 7:
				building = pickRandomTile(2, 0);
				if (building != null) {
					building.upkeepDue += building.speed * (1000 - building.upkeepOffset - building.upkeepTimer) * 100 / 1000;
					building.speed = 0;
					building.recipe = -1;
					building.upkeepOffset = (short) (1000 - building.upkeepTimer);
					statusText = getText(47) + "\n" + getText(buildingNameIds[building.type]);
				} else {
					eventType = 0;
					statusText = null;
				}
				break;
			default:
				break;
		}
		currentTarget = building;
		if (statusText != null) {
			statusText = getText(31) + " " + (elapsedDays + 1) + ":\n" + statusText;
			// Good events play sound 4 and bad ones sound 5.
			if (eventType >= 1 && eventType <= 3) {
				audio.play(4);
			} else {
				audio.play(5);
			}
			queueMessage(0, -1);
			actionTaken = true;
		}
	}


  private void postUpkeepNotice(GameState unit) {
    orders[0][0] = 8;
    orders[0][1] = 500;
    orders[0][2] = elapsedDays;
    orders[0][7] = 45;
    orderCells[0] = unit;
  }


  private void startEvent(int eventLength) {

    if (eventLength == -1) {
      int rate = taxRate, roll;
      if (rate < 40) rate = 40;
      if (rate > 50) {
        // Ratings above 50 give more chances for a nonzero roll; at 80 the roll is in 0..4, so an
        // event starts four times in five. Ratings at or below 50 need a zero roll: at 40 the
        // range is 0..2.
        roll = randomInt(0, (rate - 40) / 10);
        if (roll != 0) eventActive = true;
      } else {
        roll = randomInt(0, (60 - rate) / 10);
        if (roll == 0) eventActive = true;
      }
      if (eventActive) {
        statusText = getText(50);
        // The duration is 3 to 5 hundred ticks; the shown number is that value divided by 100.
        eventDuration = (byte) randomInt(3, 5) * 100;
        statusText = statusText + " ";
        statusText = statusText + eventDuration / 100;
        currentTarget = city;
      } else {
        int kind = randomInt(1, 3);
        if (kind == 1) statusText = getText(51);
        else if (kind == 2) statusText = getText(52);
        else statusText = getText(53);
        eventDuration = -1;
        currentTarget = null;
      }
    } else {
      eventActive = true;
      statusText = getText(50);
      eventDuration = eventLength;
      statusText = statusText + " ";
      statusText = statusText + eventDuration / 100;
      currentTarget = city;
    }
    eventScore = computeScore();
    audio.play(21);
    queueMessage(0, -1);
    eventShown = true;
    // The third notice slot is the town event's: its icon shows while the event lasts.
    if (eventActive) {
      orders[2][1] = eventDuration;
      orders[2][2] = elapsedDays;
      orders[2][7] = 50;
      orderCells[2] = city;
    }
  }


  public void postShortageNotice(int shortGood, int shortAmount) {
    orders[1][0] = 9;
    orders[1][1] = 500;
    orders[1][2] = elapsedDays;
    orders[1][3] = (byte) shortGood;
    orders[1][4] = shortAmount;
    orders[1][7] = 40;
    orderCells[1] = city;
  }


  private void updateEra() {
    eraIndex = 0;
    while (eraIndex < eraThresholds.length - 1 && elapsedDays >= eraThresholds[eraIndex]) eraIndex++;
    eventCountdown = (short) (eventDelays[eraIndex] * 100);
  }


  private void tickSlots() {
    int index = 3;
    while (--index >= 0) {
      if (orders[index][1] > 0) orders[index][1]--;
    }
    if (eventCountdown > 0) eventCountdown--;
    else {
      // Even when events are locked the countdown is still reloaded, so the check runs once per
      // era delay either way.
      if (randomInt(0, 100) < eventChances[eraIndex]) {
        if (!hintsEnabled) runRandomEvent();
      }
      updateEra();
    }
  }


  public void reset() {
    eventCountdown = 0;
    eraIndex = 0;
    int index = 3;
    while (--index >= 0) {
      orders[index][0] = 0;
      orders[index][1] = 0;
    }
    int slot = 8;
    while (--slot >= 0) {
      orderCells[slot] = null;
    }
  }


  public void update() {
    elapsedTicks++;
    elapsedDays = elapsedTicks / 100;
    // Two event modes: with no scheduled tick, events start on every 1400-tick boundary and end
    // once the tick within the cycle equals the duration; with a scheduled tick, the event starts
    // there and ends duration ticks later, after which the next cycle begins 1400 ticks on.
    if (scheduledEventTick == -1 && elapsedTicks >= nextEventTick) {
      if (elapsedTicks % 1400 == 0) {
        if (!bankruptcyEnabled) startEvent(-1);
      } else if (elapsedTicks % 1400 == eventDuration) {
        eventActive = false;
      }
    } else if (scheduledEventTick <= elapsedTicks && scheduledEventTick != -1 && !eventActive) {
      startEvent(eventDuration);
    } else if (elapsedTicks - scheduledEventTick == eventDuration) {
      eventActive = false;
      scheduledEventTick = -1;
      nextEventTick = elapsedTicks + 1400;
    }

    int row = mapHeight;
    while (--row >= 0) {
      int col = mapWidth;
      while (--col >= 0) {
        GameState site = grid[row][col];
        if (site.buildTimer == 0) {
          // Only types 6 and above take part in upkeep and production, except 11, 12, 14 and an
          // inactive 10.
          if (site.type >= 6 && site.type != 14 && !(site.type == 10 && site.selected) && site.type != 11 && site.type != 12) {
            settleUnit(site);
            runProduction(site);
          }
        } else {
          site.buildTimer--;
          // construction finished: apply the pending level
          if (site.buildTimer == 0 && site.pendingLevel > 0) {
            site.level = (byte) (site.pendingLevel - 1);
            if (site.recipe == -1) {
              site.upkeepDue = 0;
              site.speed = 0;
              site.upkeepOffset = 0;
            } else if (canAfford(site)) {
              // Before the worker count changes with the new level, upkeep for the elapsed part of
              // the period is booked at the old count, and the offset marks where the new count
              // starts.
              site.upkeepDue += site.speed * (1000 - site.upkeepOffset - site.upkeepTimer) * 100 / 1000;
              site.speed = speedByLevel[site.level];
              site.upkeepOffset = (short) (1000 - site.upkeepTimer);
            }
            site.pendingLevel = 0;
          }
        }
        int size = site.walkers.size();
        while (--size >= 0) {
          ((Villager) site.walkers.elementAt(size)).update();
        }
      }
    }
  }


  public void settleUnit(GameState site) {
    if (site.marked) return;
    if (site.upkeepTimer > 0) site.upkeepTimer--;
    else {
      // Upkeep accrues workers times the fraction of the 1000-tick period since the last offset,
      // scaled by 100; with 5 workers, offset 0 and timer 0 this adds 500.
      site.upkeepDue += site.speed * (1000 - site.upkeepOffset - site.upkeepTimer) * 100 / 1000;
      if (canAfford(site)) {
        spend(site);
      } else {
        // The city pays what it can even when short; stock is clamped at zero, then the building
        // loses its workers and recipe and slot 0 records it.
        spend(site);
        postUpkeepNotice(site);
        site.speed = 0;
        site.recipe = -1;
      }
      site.upkeepTimer = 1000;
      site.upkeepDue = 0;
      site.upkeepOffset = 0;
    }
  }


  public boolean canAfford(GameState site) {
    int idx = 14, need;
    do {
      // The loop runs indices 13 down to 0 and stops at the first resource the city lacks; only
      // when all fourteen pass does the group check at index 14 run.
      if (--idx < 0) {
        // index 14 names a group of three interchangeable resources, index 15 its amount
        byte slot = upkeepTable[site.type - 6][site.level][14];
        if (slot >= 0) {
          // Upkeep cost rounds half up from a per-2000 rate: a table value of 4 with upkeep 500
          // gives (2000 + 1000) / 2000 = 1.
          int cost = (upkeepTable[site.type - 6][site.level][15] * site.upkeepDue + 1000) / 2000;
          if (city.stock[resourceGroups[slot][0]] + city.stock[resourceGroups[slot][1]] + city.stock[resourceGroups[slot][2]] < cost) {
            return false;
          }
        }
        return true;
      }
      need = (upkeepTable[site.type - 6][site.level][idx] * site.upkeepDue + 1000) / 2000;
    } while (city.stock[idx] >= need);
    return false;
  }


  public void spend(GameState site) {
    int idx = 14;
    while (--idx >= 0) {
      int amount = (upkeepTable[site.type - 6][site.level][idx] * site.upkeepDue + 1000) / 2000;
      city.stock[idx] -= amount;
      if (city.stock[idx] < 0) city.stock[idx] = 0;
    }
    byte slot = upkeepTable[site.type - 6][site.level][14];
    if (slot >= 0) {
      int amount = (upkeepTable[site.type - 6][site.level][15] * site.upkeepDue + 1000) / 2000;
      // take the group amount one unit at a time from a random member of the group
      while (amount > 0) {
        int pick = randomInt(0, 2);
        if (city.stock[resourceGroups[slot][pick]] > 0) {
          city.stock[resourceGroups[slot][pick]]--;
          amount--;
        }
        if (city.stock[resourceGroups[slot][0]] + city.stock[resourceGroups[slot][1]] + city.stock[resourceGroups[slot][2]] == 0) {
          amount = 0;
        }
      }
    }
  }


  public void runProduction(GameState site) {
    // A recipe whose output slot is -1 produces nothing, so the building is skipped entirely.
    if (site.recipe == -1 || site.marked || recipeTable[site.type - 6][site.level * 3 + site.recipe][14] == -1) return;
    if (site.type == 6 && site.recipe == 1) {
      if (site.productionTimer > 0) {
        site.productionTimer--;
      } else if (hasResources(site)) {
        consume(site);
        produce(site);
        site.productionTimer = (short) (cooldownTable[site.type - 6][site.recipe] * 100);
      }
    } else if (site.type == 10 && site.stock[recipeTable[site.type - 6][site.level * 3 + site.recipe][14]] == storageLimits[site.type - 6][recipeTable[site.type - 6][site.level * 3 + site.recipe][14]][site.level]) {
      return;
    } else {
      switch (site.type) {
        case 6:
        case 7:
        case 13:
        case 15:
          // These types only work when their worker is in status 1; the cooldown resets whether or
          // not the trip finishes.
          if (site.worker != null && site.worker.status == 1 && hasResources(site)) {
            if (site.worker.finishTrip()) consume(site);
            site.productionTimer = (short) (cooldownTable[site.type - 6][site.recipe] * 100);
          }
          return;
        case 8:
        case 9:
        case 10:
        case 14:
          if (site.productionTimer > 0) {
            site.productionTimer--;
          } else {
            if (hasResources(site)) {
              consume(site);
              produce(site);
              site.productionTimer = (short) (cooldownTable[site.type - 6][site.recipe] * 100);
            }
          }
          return;
      }
    }
  }


  public boolean hasResources(GameState site) {
    int idx = 14;
    if (site.recipe == -1) return false;
    int need;
    do {
      if (--idx < 0) return true;
      // Input need scales with workers: a table value of 20 with 3 workers needs 20 * 5 * 3 / 100
      // = 3 units.
      need = (recipeTable[site.type - 6][site.level * 3 + site.recipe][idx] * 5 * site.speed) / 100;
    } while (site.stock[idx] >= need);
    return false;
  }


  public void consume(GameState site) {
    int idx = 14;
    while (--idx >= 0) {
      int amount = (recipeTable[site.type - 6][site.level * 3 + site.recipe][idx] * 5 * site.speed) / 100;
      site.stock[idx] -= amount;
      if (site.stock[idx] < 0) site.stock[idx] = 0;
    }
  }


  public void produce(GameState site) {
    byte slot = recipeTable[site.type - 6][site.level * 3 + site.recipe][14];
    if (slot != -1) {
      int amount = (recipeTable[site.type - 6][site.level * 3 + site.recipe][15] * 5 * site.speed) / 100;
      // Output adds any bonus from a type 12 building set to this resource, then is clamped to the
      // cap for the level.
      site.stock[slot] += amount + productionBonus(slot);
      short cap = storageLimits[site.type - 6][slot][site.level];
      if (site.stock[slot] > cap) site.stock[slot] = cap;
    }
  }


  public int productionBonus(int slot) {
    Vector list = findTiles(12, false, -1);
    int size = list.size();
    GameState site;
    do {
      if (--size < 0) return 0;
      site = (GameState) list.elementAt(size);
    } while (site.recipe != slot);
    // Only the first matching type 12 building in the list counts, and its level's first recipe
    // row gives the bonus.
    return recipeTable[site.type - 6][site.level * 3 + 0][15];
  }


  private int[] getEdgeIndices(GameState townhall) {
    int col = mapWidth - 1;
    int row = mapHeight - 1;
    int[] edges = new int[2];
    edges[0] = col;
    edges[1] = row;
    return edges;
  }


  public Villager[] findGroup(Vector groups, GameState townhall) {
    if (groups != null) {
      for (int index = 0; index < groups.size(); index++) {
        Villager[] group = (Villager[]) groups.elementAt(index);
        if (group[0].home == townhall) return group;
      }
      return null;
    } else return null;
  }


  public void setGroupState(Vector groups, GameState townhall, int fixedDelay, int state) {
    Villager[] group = findGroup(groups, townhall);
    if (group != null) {
      int base = randomInt(3, 6) * 100;
      for (int index = 0; index < group.length; index++) {
        if (fixedDelay < 0) {
          group[index].delay = index * 5 + base;
        } else {
          group[index].delay = fixedDelay;
        }
        group[index].state = (short) state;
        group[index].applyState();
        group[index].groupSize = (byte) group.length;
        // Members past the number of successful rolls from randomCounts are switched to state 5
        // after their state is applied.
        if (index >= successCount && state == 2 && fixedDelay < 0) group[index].state = 5;
      }
    }
  }


  private int sizeForLevel(int level) {
    if (level == 0) return 1;
    if (level == 1) return 3;
    if (level == 2) return 5;
    return 10;
  }


  public void spawnGroup(boolean safeGroup, GameState townhall) {
    // A townhall has at most one group; a second spawn is refused while one exists.
    if (indexOfGroup(villagerGroups, townhall) < 0) {
      if (trySpend(townhall)) {
        int count = sizeForLevel(townhall.level);
        if (count > 0) {
          int[] edges = getEdgeIndices(townhall);
          int col = edges[0];
          int row = edges[1];
          Villager[] group = new Villager[count];
          for (int k = 0; k < count; k++) {
            // the last member of the group gets a kind that depends on the group size
            if (k == count - 1) {
              if (safeGroup) {
                // The last member's kind grows with group size: 3 + count - 1 for one type, 11 +
                // count - 1 for the other.
                group[k] = new Villager(this, 3 + count - 1, townhall, grid[row][col]);
              } else {
                group[k] = new Villager(this, 11 + count - 1, townhall, grid[row][col]);
              }
              group[k].homeIndex = (byte) iconIndexOf(townhall);
              group[k].state = 0;
              group[k].delay = k * 5;
            } else {
              if (safeGroup) {
                group[k] = new Villager(this, 2, townhall, grid[row][col]);
              } else {
                group[k] = new Villager(this, 16, townhall, grid[row][col]);
              }
              group[k].homeIndex = (byte) iconIndexOf(townhall);
              group[k].delay = k * 5;
              group[k].state = 0;
            }
          }
          villagerGroups.addElement(group);
          audio.play(22);
        }
      }
    }
  }


  public int indexOfGroup(Vector groups, GameState townhall) {
    if (groups != null) {
      for (int index = 0; index < groups.size(); index++) {
        if (((Villager[]) groups.elementAt(index))[0].home == townhall) return index;
      }
      return -1;
    } else return -1;
  }


  public int findFlaggedGroup(Vector groups) {
    if (groups != null) {
      for (int index = 0; index < groups.size(); index++) {
        Villager[] group = (Villager[]) groups.elementAt(index);
        for (int k = 0; k < group.length; k++) {
          if (group[k].flagged) return index;
        }
      }
      return -1;
    } else return -1;
  }


  public void removeGroup(Vector groups, GameState townhall) {
    if (groups != null) {
      for (int index = 0; index < groups.size(); index++) {
        Villager[] group = (Villager[]) groups.elementAt(index);
        if (group[0].home == townhall) {
          for (int k = 0; k < group.length; k++) {
            group[k].status = 5;
          }
          // Removal stops at the first group of this townhall; members get status 5 before leaving
          // the list.
          groups.removeElementAt(index);
          return;
        }
      }
    } else return;
  }


  public int[] randomCounts(int leaderJob) {
    // The number of rolls is leaderJob - 10, so job 11 gives one roll; each succeeds with about a 60
    // percent chance.
    int count = leaderJob - 11 + 1;
    successCount = count;
    int[] counts = new int[14];
    for (int n = 0; n < count; n++) {
      if (randomInt(0, 100) <= 60) {
        int hits = randomInt(0, 7);
        for (int j = 0; j < hits; j++) {
          int idx = randomInt(0, counts.length - 1);
          // Index 9 gets ten times the usual amount.
          if (idx == 9) counts[idx] += randomInt(1, 3) * 10;
          else counts[idx] += randomInt(1, 3);
        }
      } else successCount--;
    }
    // If every roll failed the result is all zeros.
    if (successCount <= 0) counts = new int[14];
    return counts;
  }


  private boolean trySpend(GameState townhall) {
    // The spawn cost uses a full period's upkeep of workers * 100.
    townhall.upkeepDue = (short) (townhall.speed * 100);
    if (canAfford(townhall)) {
      spend(townhall);
      return true;
    }
    return false;
  }


  static int getPendingScreen(Townsmen3 townsmen) {
    return townsmen.pendingScreen;
  }


  static boolean setLoadingScreenPending(Townsmen3 townsmen, boolean showLoading) {
    townsmen.loadingScreenPending = showLoading;
    return showLoading;
  }


  static int setPendingScreen(Townsmen3 townsmen, int pendingScreenId) {
    townsmen.pendingScreen = pendingScreenId;
    return pendingScreenId;
  }

	/**
	 * Opens the in-game menu or dialog with the given id and switches to page 203. A menu is
	 * (icon, target) pairs whose first target is where back goes; 100 closes. Ids: a tile type
	 * 0..15 (its menu over the tile's info), 104 build, 109/114 upkeep by level, 111 tax,
	 * 126+good stock, 140 downgrade, 142 build or upgrade cost, 143 town menu, 144 level end,
	 * 145 stock, 146 buy a code (147 buys it), 150 deal done (shown as 141), 115/116 send a
	 * group from a caravan house, 155+good trade, 168+type-6 product, 178 deal.
	 * 106 and 107 step the open dialog down and up instead. A dialog's OK leads back to the
	 * tile type, and the tile menu then does what that dialog (previousMenu) offered.
	 */
	public void openMenu(int id) {
		GameState cell = grid[cursorY][cursorX];
		int step = id == 107 ? 1 : -1;
		int k;
		if (id == 106 || id == 107) {
			id = currentMenu;
			if (panelType == 8) {
				// one row of 53 pixels while rows are left below the panel's edge
				if (step < 0 && 71 + 53 * rowCount + listScroll > 208 - spriteTable[92]) {
					listScroll -= 53;
				} else if (step > 0 && listScroll < 0) {
					listScroll += 53;
				}
			} else if (panelType == 9) {
				// one level row (115 pixels) per key, counted in font heights
				k = 115 / font.getHeight();
				scrollOffset = Math.max(-2 * k, Math.min(0, scrollOffset + step * k));
			} else if (id == 104) {
				pendingBuilding = panelUnit = buildable(pendingBuilding, step);
				showItemTitle();
			} else if (id == 111) {
				// Up puts 70 gold in goldCarry, which adjustTax turns into one point on the next tick.
				if (step > 0 && taxRate + goldCarry / 70 < 100 && city.stock[9] >= 70) {
					city.stock[9] -= 70;
					goldCarry += 70;
				} else if (step < 0 && taxRate > 0) {
					taxRate--;
					updateLowTax();
				}
			} else if (id == 178) {
				// One lot of the rate more or less, as far as the given good and the store's room allow.
				k = panelData[4] / panelData[3] + step;
				if (k >= 0 && k * panelData[8] <= city.stock[panelData[7]] && (panelData[2] == 9
						|| city.stock[panelData[2]] + k * panelData[3] <= storageLimits[city.type - 6][panelData[2]][city.level])) {
					panelData[4] = k * panelData[3];
					panelData[9] = -k * panelData[8];
				}
			} else if (id >= 168) {
				// -1 (none) and the recipes up to the type's limit that have a product
				k = panelData[2];
				do {
					k += step;
					if (k > researchLevels[id - 162][1]) {
						k = -1;
					} else if (k < -1) {
						k = researchLevels[id - 162][1];
					}
				} while (k >= 0 && productTable[(id - 162) * 3 + k] == -1);
				showProduct(id - 162, k);
			} else if (id >= 155) {
				// The good given steps through the stock; the store info shown instead has 9 there.
				if (panelData[5] != 9) {
					k = step > 0 ? nextStockIndex(panelData[5]) : previousStockIndex(panelData[5]);
					if (k == panelData[2]) {
						k = step > 0 ? nextStockIndex(k) : previousStockIndex(k);
					}
					int[] ratio = computeRatio(panelData[2], k);
					panelData[1] = ratio[0];
					panelData[3] = resourceIcons[k];
					panelData[4] = ratio[1];
					panelData[5] = k;
				}
			} else if (id == 146) {
				panelUnit = (panelUnit + step + 3) % 3;
				panelData[1] = priceFor((byte) panelUnit);
				messageText = getText(87) + " " + (panelUnit + 1);
			} else if (id >= 126 && hasStock()) {
				k = step > 0 ? nextStockIndex(id - 126) : previousStockIndex(id - 126);
				showStockInfo(k, null, null, null, 145);
				currentMenu = 126 + k;
			}
			return;
		}
		currentMenu = id;
		panelAction = id;
		listScroll = 0;
		scrollOffset = 0;
		int[] entries = new int[40];
		int[] data = new int[30];
		int entryCount = 2;
		int dataCount = 0;
		entries[0] = 12;
		entries[1] = 100;
		if (id < 16) {
			if (!firstItemSelected && (previousMenu == 140 || previousMenu == 142)) {
				int type = id < 6 ? pendingBuilding : id;
				int level = id < 6 ? 0 : cell.level + 1;
				if (previousMenu == 140) {
					refundHalfCost(cell);
					downgradeBuilding(cell, true);
				} else {
					k = 14;
					while (--k >= 0 && costs[type - 6][level][k] <= city.stock[k]) {
					}
					if (k >= 0) {
						// Refused: a notice names a good that is short, and by how much.
						postShortageNotice(k, costs[type - 6][level][k] - city.stock[k]);
					} else if (level == 0) {
						constructBuilding(cell, type);
					} else {
						payUpgradeCost(cell);
						upgradeBuilding(cell);
					}
				}
				// Demolishing the town hall has already opened the level-end menu (page 207).
				if (currentMenu != 144) {
					handleDialogResult();
				}
				return;
			}
			if (!firstItemSelected && previousMenu >= 168 && previousMenu <= 177) {
				cell.recipe = (byte) panelData[2];
			}
			int currentProduct = cell.recipe < 0 ? -1 : id == 12 ? cell.recipe : productTable[id * 3 + cell.recipe];
			if (cell.buildTimer == 0) {
				if (id == 0 && buildable(5, 1) > 0) {
					entries[entryCount++] = 21;
					entries[entryCount++] = 104;
				}
				if (id >= 6) {
					if (id != 12 && id != 13 && productTable[id * 3] != -1 && researchLevels[id][1] >= 0) {
						entries[entryCount++] = currentProduct < 0 ? 29 : resourceIcons[currentProduct];
						entries[entryCount++] = id + 162;
					}
					if (id != 11 && id != 12 && cell.level < 2 && cell.level < researchLevels[id][0]) {
						entries[entryCount++] = 22;
						entries[entryCount++] = 142;
					}
					entries[entryCount++] = 23;
					entries[entryCount++] = 140;
					entries[entryCount++] = 25;
					entries[entryCount++] = 109;
					if (id == 14) {
						// the caravan house sends out one of the two kinds of group
						entries[entryCount++] = 19;
						entries[entryCount++] = 115;
						entries[entryCount++] = 20;
						entries[entryCount++] = 116;
					}
					if (id == 13) {
						entries[entryCount++] = 10;
						entries[entryCount++] = 111;
						for (k = 0; k < 13; k++) {
							entries[entryCount++] = resourceIcons[k];
							entries[entryCount++] = 155 + k;
						}
					}
				}
			}
			if (id >= 6) {
				// level, product and a bar as the info box over the tile shows them
				int max = id == 13 ? storageCapacity() : currentProduct < 0 ? 0 : storageLimits[id - 6][currentProduct][cell.level];
				data = new int[] {0, cell.level, cell.recipe, currentProduct < 0 ? -1 : resourceIcons[currentProduct],
						id == 13 ? totalStock() : currentProduct < 0 ? 0 : cell.stock[currentProduct], max};
				data = trim(data, max > 0 ? 6 : 4);
			} else if (productTable[id * 3] != -1) {
				// the land's goods and what is left of each, shown in turn
				data = new int[8];
				data[0] = -1;
				for (k = 0; k < 3; k++) {
					data[k * 2 + 2] = productTable[id * 3 + k] < 0 ? -1 : resourceIcons[productTable[id * 3 + k]];
					data[k * 2 + 3] = cell.amounts[k];
				}
			} else {
				data = null;
				// a tile with nothing to show or do has no menu
				if (entryCount == 2) {
					return;
				}
			}
			enterScreen(1, trim(entries, entryCount), id, data, null);
			showItemName();
		} else if (id == 104) {
			// Back from its cost or upkeep panel keeps the type that was chosen.
			if (previousMenu != 142 && previousMenu != 114) {
				pendingBuilding = buildable(5, 1);
			}
			enterScreen(1, new int[] {12, cell.type, 5, 106, 6, 107, 13, 142, 25, 114}, pendingBuilding, new int[4], null);
			showItemTitle();
		} else if (id == 109 || id == 114) {
			int type = id == 114 ? pendingBuilding : cell.type;
			data = new int[90];
			for (int upkeepLevel = 0; upkeepLevel < 3; upkeepLevel++) {
				data[upkeepLevel * 30] = -1;
				data[upkeepLevel * 30 + 1] = upkeepTable[type - 6][upkeepLevel][15];
				for (k = 0; k < 14; k++) {
					data[upkeepLevel * 30 + k * 2 + 2] = resourceIcons[k];
					data[upkeepLevel * 30 + k * 2 + 3] = upkeepTable[type - 6][upkeepLevel][k];
				}
			}
			enterScreen(9, new int[] {12, id == 114 ? 104 : type, 5, 106, 6, 107}, type, data, null);
		} else if (id == 111) {
			enterScreen(13, new int[] {12, previousMenu, 5, 106, 6, 107}, -1, null, null);
		} else if (id == 140 || id == 142) {
			// 140: half the current level's cost back; 142: the cost of building or of the next level
			boolean build = cell.type < 6;
			int type = build ? pendingBuilding : cell.type;
			int level = id == 140 ? cell.level : build ? 0 : cell.level + 1;
			for (k = 0; k < 14; k++) {
				int amount = costs[type - 6][level][k] / (id == 140 ? 2 : 1);
				if (amount > 0) {
					data[dataCount++] = resourceIcons[k];
					data[dataCount++] = amount;
				}
			}
			enterScreen(3, new int[] {12, build ? 104 : type, 13, cell.type}, type, trim(data, dataCount), null);
			showItemName();
		} else if (id == 143) {
			enterScreen(3, new int[] {12, 100, 10, 111, 27, 145, resourceIcons[9], 146}, -1, null, getText(86));
		} else if (id == 146) {
			// a code for the town name: the tier (panelUnit) steps with 106 and 107, OK (147) buys it
			enterScreen(3, new int[] {12, 143, 5, 106, 6, 107, 13, 147}, 0, new int[] {resourceIcons[9], priceFor((byte) 0)}, getText(87) + " 1");
		} else if (id == 147) {
			saveCode((byte) panelUnit);
			handleDialogResult();
		} else if (id == 144) {
			enterScreen(2, new int[] {13, 100}, 13, null, "" + score);
		} else if (id == 145) {
			// the food group first, then every other good held; goods that can be stepped open their info
			entries[entryCount++] = 5;
			entries[entryCount++] = 106;
			entries[entryCount++] = 6;
			entries[entryCount++] = 107;
			data[dataCount++] = 19;
			data[dataCount++] = city.stock[2] + city.stock[3] + city.stock[4];
			for (k = 0; k < 14; k++) {
				if ((k < 2 || k > 4) && city.stock[k] > 0) {
					data[dataCount++] = resourceIcons[k];
					data[dataCount++] = city.stock[k];
				}
				if (k != 2 && k != 9 && k != 11 && k != 13 && city.stock[k] > 0) {
					entries[entryCount++] = resourceIcons[k];
					entries[entryCount++] = 126 + k;
				}
			}
			enterScreen(8, trim(entries, entryCount), -1, trim(data, dataCount), null);
		} else if (id == 150) {
			// The given good leaves now; handleDialogResult stores the bought one within the room.
			data = dealData;
			if (data[4] > 0) {
				city.stock[data[7]] += data[9];
				deliveredGoods = new int[14];
				deliveredGoods[data[2]] = data[4];
				currentMenu = 141;
				enterScreen(8, new int[] {13, 100}, -1, new int[] {-1, 0, data[0], data[4], data[5], data[9]}, null);
			} else {
				handleDialogResult();
			}
		} else if (id == 178) {
			panelData = tradeData;
			showDeal(null, tradeData);
		} else if (id == 115 || id == 116) {
			spawnGroup(id == 115, cell);
			handleDialogResult();
		} else if (id >= 168) {
			enterScreen(4, new int[] {12, cell.type, 5, 106, 6, 107, 13, cell.type}, -1, new int[4], null);
			showProduct(cell.type, cell.recipe);
		} else if (id >= 155) {
			// The deal's back ids 157, 164 and 167 reopen the trade of the good it was for.
			k = previousMenu == 178 ? tradeData[2] : id - 155;
			if (hasStock() && (k == 9 || city.stock[k] < storageLimits[city.type - 6][k][city.level])) {
				showTradeDialog(k, null, null, 13);
			} else {
				showStockInfo(k, null, null, null, 13);
			}
		} else if (id >= 126) {
			showStockInfo(id - 126, null, null, null, 145);
		}
	}


	/** The next building type after type, stepping by step with wrap, that the level allows; -1 if none. */
	private int buildable(int type, int step) {
		for (int k = 0; k < 10; k++) {
			type += step;
			if (type > 15) {
				type = 6;
			} else if (type < 6) {
				type = 15;
			}
			// 11 and 12 come only from events, and there is one town hall.
			if (type != 11 && type != 12 && type != 13 && researchLevels[type][0] >= 0) {
				return type;
			}
		}
		return -1;
	}


	/** Shows recipe (or -1, none) of type in the product panel: its product icon and name. */
	private void showProduct(int type, int recipe) {
		int product = recipe < 0 ? -1 : productTable[type * 3 + recipe];
		panelData[2] = recipe;
		panelData[3] = product < 0 ? -1 : resourceIcons[product];
		messageText = product < 0 ? null : getText(resourceNameIds[product]);
		if (messageText != null) {
			resetScroll();
		}
	}


	private static int[] trim(int[] values, int count) {
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

    /** Frees the level's effects and text box before the canvas is dropped. */
    void clearScreenState() {
        clearEffects();
        resetText();
    }

    /** Clears the previous level's effects and events before a map is loaded. */
    void resetState() {
        clearEffects();
        eventList = new Vector();
    }

    void updateStatistics() {
    }

    void updateTextLayout() {
    }

}
