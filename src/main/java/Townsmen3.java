import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    public static int tickCount;
    private String[] labels;
    private Vector idFlags;
    private Vector commands;
    private int currentCode;
    public static byte[] langData;
    public boolean dirty;
    private GameScreen canvas;
    private String alertTitle;
    private String alertText;
    private boolean extraFlag;
    private int extraValue;
    public int limit;
    private int previousPageIndex;
    public static boolean[] flags;
    public static SoundManager audio;
    private Displayable currentDisplay;
    private List menuList;
    private Vector commandList;
    private Form currentForm;
    private Vector fieldIndexes;
    static byte[][] bitmapTable;
    static byte[] byteTable;
    static byte[][][] tableY;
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
    static byte[] entryKinds;
    static byte[] entryLevels;
    static byte[] entrySizes;
    static byte[] entryGroups;
    static short[] entryValues;
    static short[] entryLimits;
    static byte[] entryFlags;
    static byte[] entryOrder;
    static byte[] entryOwners;
    static byte[] entryRanks;
    static byte[] entryStates;
    static byte[] entryIcons;
    static short[] entryTimes;
    static byte[] entryColors;
    static byte[] entryModes;
    static short[] entryOffsets;
    static short[] entryCounts;
    InputStream dataStream = null;
    static short[] commandTable = {0, 68, 36, 2, 0, 1, 72, 65, -2, -38, 2, 68, 36, 2, 0, 3, 68, 36, 2, 0, 4, 68, 51, 1, -19, 5,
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
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private boolean repaintNeeded = true;
    private short selectedSlot = 0;
    private short slotCount;
    private int scrollOffset;
    private int frameCounter = 0;
    private int timerValue = 0;
    private int delayTicks = 0;
    private boolean fullRedraw = true;
    private int frameDelay = 125;
    public short[] statValues = new short[6];
    int statIndex = 0;
    private boolean busy = false;
    private int loadStep;
    private int[] loadOrder;
    public byte[] keyStates = new byte[2];
    private int mapWidth;
    private int mapHeight;
    private int mapOffsetX;
    private int mapOffsetY;
    private int cameraX;
    private int cameraY;
    private int cursorX;
    private int cursorY;
    private int targetX;
    private int targetY;
    private int scrollX;
    private int scrollY;
    private int tileSize;
    char[] textBuffer;
    char[] charBuffer;
    public Image[] images = new Image[64];
    public boolean[] imageLoaded = new boolean[64];
    public boolean imagesReady = false;
    private boolean[] slotUsed = new boolean[55];
    byte[] slotTypes = new byte[55];
    short[] slotX = new short[55];
    short[] slotY = new short[55];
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
    public int selectedIndex = -1;
    public boolean showHelp = false;
    public boolean soundOn = true;
    public boolean vibrationOn = true;
    public String statusText = null;
    public GameState currentTarget = null;
    public byte volume = 50;
    public boolean paused = false;
    public int moneyValue = 0;
    public int incomeValue = 0;
    public int expenseValue = 0;
    public byte menuLevel = 0;
    public byte menuSubLevel = 0;
    public String[] messageLines = new String[5];
    public String messageText;
    public boolean showMessages = true;
    public boolean messageShown = false;
    public boolean messagePending = false;
    public GameState selectedState;
    byte[] dateBytes = new byte[2];
    boolean gameOver = false;
    int gameTime = 0;
    boolean firstRun = true;
    boolean tutorialActive = false;
    boolean tutorialDone = false;
    byte tutorialStep = 0;
    boolean eventActive = false;
    byte eventType = 0;
    boolean resumePending = false;
    public byte lastChoice = 0;
    String eventTitle;
    String eventText;
    public boolean scrolling = false;
    public int scrollStart = 0;
    public int keyRepeat = 0;
    public int scrollTarget = 0;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    boolean[] keysHeld = new boolean[6];
    int keyCode = 0;
    private short[][] groupSlots;
    private short[][] effects;
    Vector events = new Vector();
    int eventTimer = 0;
    int eventIndex = 0;
    int eventCount = 0;
    byte[][] positions = new byte[8][2];
    byte positionCount = 0;
    Vector buildings = new Vector();
    Vector workers = new Vector();
    Vector roads = new Vector();
    Vector fields = new Vector();
    Vector storages = new Vector();
    Vector goods = new Vector();
    Vector orders = new Vector();
    Vector tasks = new Vector();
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
    int[] tutorialSteps = {0, -1, 0, 1, 2, -1, 3, -1, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 2, 13, 0, 14, 0, 15,
            0, 25};
    int tutorialIndex = 0;
    public int areaLeft;
    public int areaTop;
    public int areaRight;
    public int areaBottom;
    int areaMode = 0;
    public int[] menuOrder = {0, 10, 2, 3, 7, 1, 4, 11, 5, 6, 13, 12, 14, 15};
    public Vector idList = new Vector();
    public Villager activeVillager = null;
    public int updateInterval = 1000;
    Vector pendingList = new Vector();
    byte[] saveData = null;
    byte saveSlot = 0;
    int saveOffset = 0;
    boolean saving = false;
    int questIndex = 0;
    int[] questTargets = null;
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
    byte dialogType = 0;
    Villager dialog;
    boolean dialogOpen = false;
    int dialogPage = 0;
    int dialogPages;
    public short dayCount = 0;
    int[] incomeHistory;
    int[] expenseHistory;
    public short yearCount;
    public byte season;
    public int[][] statistics = new int[3][8];
    public GameState[] recentStates = new GameState[8];
    public int recentCount;
    public static byte[][] levelModes = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2},
            {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}};
    int[] sortBuffer;
    int sortStart;
    int sortEnd;
    byte lastKey = -1;
    Vector queue = new Vector(1);
    int queueIndex;

    public boolean storeExists(int type) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(type).toString(), false);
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
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(store).toString(), false);
            if (rs.getNumRecords() == 1)
                rs.deleteRecord(1);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("ByteStorage").append(store).toString());
        } catch (Exception ex) {
        }
    }

    /**
     * A missing store or an error gives a one-element array holding 0, not null.
     */
    private byte[] readStoreBytes(int type) {
        return readStoreRecord(type, false);
    }

    private byte[] readStoreRecord(int store, boolean optional) {
        byte[] result;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(store).toString(), false);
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
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(store).toString(), true);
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
            String message = ex.getMessage();
            if (message != null && message.compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0)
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
            rs = RecordStore.openRecordStore(new StringBuffer().append("BooleanStorage").append(store).toString(), false);
            byte[] record = rs.getRecord(1);
            for (int i = 0; i < size; i++)
                if (record[i] == 0)
                    result[i] = true;
        } catch (Exception ex) {
            for (int i = 0; i < size; i++)
                result[i] = true;
            int count = 0;
            count++;
            count++;
            count++;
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
            rs = RecordStore.openRecordStore(new StringBuffer().append("BooleanStorage").append(store).toString(), true);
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
    private void loadLanguage(String string) {
        try {
            InputStream inputStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(string).append(".lng").toString());
            byte[] header = new byte[2];
            inputStream.read(header, 0, 2);
            int i = (header[1] + 256) % 256 << 8 | (header[0] + 256) % 256;
            byte[] data = new byte[i - 2];
            // A single read may return fewer bytes than asked for. In that case langData keeps its
            // previous value rather than holding a truncated table.
            int count = inputStream.read(data);
            if (count == data.length)
                langData = data;
        } catch (Exception ex) {
        }
    }

    // langData[0] is the encoding: 0 = platform default, 1 = UTF-16LE, 2 = modified UTF-8.
    public static String getText(int i) {
        String string = null;
        if (langData == null)
            return "null";
        i++;
        i *= 2;
        // This only checks i itself, not the i + 4 bytes read next. An index within four bytes of
        // the end can still throw.
        if ((i < 0) || (i >= langData.length)) return "";
        // (b + 256) % 256 turns a signed byte into 0..255, so -1 becomes 255 before the shift.
        int start = (langData[i + 4] + 256) % 256 << 8 | (langData[i + 3] + 256) % 256;
        int end = (langData[i + 2] + 256) % 256 << 8 | (langData[i + 1] + 256) % 256;
        // The length is end offset minus start offset. A table whose offsets run backwards makes
        // this negative and the allocation throws.
        byte[] bytes = new byte[start - end];
        System.arraycopy(langData, end, bytes, 0, bytes.length);
        switch (langData[0]) {
            case 0 :
                string = new String(bytes, 0, bytes.length).replace('\r', '\n');
                break;
            case 1 :
                StringBuffer stringbuffer = new StringBuffer(bytes.length / 2);
                for (int k = 0; k < bytes.length - 1; k += 2)
                    stringbuffer.append((char)((bytes[k + 1] + 256) % 256 << 8 | (bytes[k + 0] + 256) % 256));
                string = stringbuffer.toString().replace('\r', '\n');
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
                    // If decoding fails, string stays null and is then passed to wrapText.
                    string = dataInputStream.readUTF().replace('\r', '\n');
                } catch (Exception ex) {
                }
                break;
            default :
        }
        // Every entry is wrapped to a width of 240 pixels, whatever the encoding.
        string = wrapText(string, 240);
        return string;
    }

    // Inserts line breaks so that no line is wider than the given width in the default font.
    private static String wrapText(String s, int width) {
        if (tickCount == 11) return s;
        String string = "";
        String curWord = "";
        boolean newLine = false;
        int i = s.indexOf("\n");
        boolean finished = false;
        int k = 0;
        while (true) {
            int nextSpace;
            if (finished) {
                string = "";
                k = 0;
                nextSpace = -1;
            } else {
                curWord = new StringBuffer().append(curWord).append(string).toString();
                nextSpace = k;
                if (k > -1)
                    k = s.indexOf(32, k + 1);
                if ((k > i && i != (-1)) || k == (-1)) {
                    k = i;
                    if (i > -1)
                        i = s.indexOf(10, i + 1);
                }
                if (k == (-1) && i == (-1)) {
                    k = s.length();
                    finished = true;
                }
                if (k > -1 && nextSpace > -1)
                    string = s.substring(nextSpace, k);
                // A word that is exactly " =" is stretched by two more characters, so it stays on
                // the same line as what follows.
                if (string.compareTo(" =") == 0) {
                    k += 2;
                    string = s.substring(nextSpace, k);
                }
                // An explicit newline always forces a break, even if the line would still fit.
                if (!finished && (s.charAt(nextSpace) == '\n'))
                    newLine = true;
                // The measure is two pixels narrower than width, as a margin. While the words fit
                // and no newline was seen, the loop keeps gathering.
                if ((Font.getDefaultFont().stringWidth(new StringBuffer().append(curWord).append(string).toString()) < width - 2) && !newLine)
                    continue;
            }
            String head = "";
            // The break replaces the separator at nextSpace: the text before it gets a '\n', and
            // the separator character itself is dropped.
            if (nextSpace > 0)
                head = new StringBuffer().append(s.substring(0, nextSpace)).append("\n").toString();
            s = new StringBuffer().append(head).append(s.substring(nextSpace + 1, s.length())).toString();
            curWord = "";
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
     * The first screen is shown only while tickCount is -1.
     */
    protected void startApp() {
        if (tickCount == -1)
            gotoScreen(1);
    }

    /**
     * While lastChoice is above zero, a pause only counts it down. Otherwise the state is marked
     * dirty and a resume is flagged.
     */
    protected void pauseApp() {
        if (lastChoice > 0)
            lastChoice--;
        else {
            dirty = true;
            resumePending = true;
        }
        // A held-key repeat is cleared and a full redraw is forced, so the screen is rebuilt on
        // return.
        keyRepeat = 0;
        fullRedraw = true;
    }
}
