import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Townsmen3 extends MIDlet 
    implements CommandListener, ItemCommandListener 
{
    public static int tickCount = 0;
    private String[] labels;
    private Vector commands;
    private int currentCode;
    public boolean dirty;
    private GameScreen canvas;
    private String alertTitle;
    private String alertText;
    private boolean extraFlag; // flag to restore canvas
    public int limit;
    private int previousPageIndex;
    public static boolean[] flags;
    public static SoundManager audio;
    private Displayable currentDisplay;
    private List menuList;
    private Vector commandList;
    private Form currentForm;
    private Vector fieldIndexes;
    private boolean textDone = true;
    private int savedTextPage;
    private int textPage = 0;
    private boolean updateCursor = true;
    private int cursorCode;
    public Image[] images = new Image[64];
    boolean continueGame = false;
    public int keyCode; // last key press code
    public long startTime;
    public boolean justStarted; // set during the first 5 seconds of play
    public int idleTime;
    public int turn;
    public String[] names = new String[5];
    public String townName;
    public GameState city;
    byte[] levelInfo = new byte[2];
    boolean turnEnded = false;
    int gameOver = 0;
    boolean firstTurn = true;
    boolean saveDue = false;
    boolean newEntry = false;
    byte chosenLevel = 0;
    boolean gameWon = false;
    boolean screenChanged = false; // so it doesn't draw 2 screens
    public byte introState = 0;
    public boolean fastForward = false;
    public int fastForwardStart = 0;
    public int animFrame = 0;
    public int score = 0;
    public boolean milestoneShown = false;
    public boolean messageShown = false;
    Vector textQueue = new Vector(); // for sequential text dialogue boxes
    int queueSize = 0;
    public int iconCols;
    public int iconRows;
    public byte frameCounter = 0;
    public int cursorCol;
    public int cursorRow;
    byte[] menuBuffer = null;
    byte menuIndex = 0;
    int menuOffset = 0;
    int helpScreen = 0;
    int dialogId = -1;
    int menuScroll = 0;
    boolean restorePage = false;
    byte pendingEvent = -1;

    /**
     * Shows the screen selected by tickCount. When extraFlag is set, screen 13 is shown instead,
     * and its GameThread starts only after the display has been set, so the thread never runs
     * against an unshown screen.
     */
    private void showCurrentScreen() {
	Displayable disp = null;
	Thread th = null;
	if (this.extraFlag) {
	    th = new GameThread(this);
	    tickCount = 13;
	    disp = buildScreen(tickCount);
	    ((GameScreen) disp).start2(false, true);
	} else if (tickCount != 11)
	    disp = buildScreen(tickCount);
	switch (tickCount) {
	case 1:
	    introState = 1;
	    try {
		this.images[38] = Image.createImage("/icon38.png");
	    } catch (Exception e) {
	    }
	    ((GameScreen) disp).start2(true, true);
	    break;
	case 2:
	    try {
		markAllImages();
		markAllSprites();
		markImage(50);
		markImage(51);
		loadImages();
		this.images[39] = Image.createImage("/icon39.png");
	    } catch (Exception e) {
	    }
	    audio.play(0);
	    ((GameScreen) disp).start2(true, true);
	    break;
	case 4:
	    introState = 0;
	    if (this.commands != null)
		this.commands.removeAllElements();
	    break;
	case 5:
	    int[]	isSet = loadIntPair();
		currentForm.append(
			" " + getText(68) + ": \n  " +
			isSet[0] );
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
	    createCanvas();
	    disp = this.canvas;
	    if (limit != 203 && limit != 204) {
	    }
	    break;
	case 29:
	    currentForm.delete(0);
	    String s = getText(60)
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
	    String lookText = layoutTextBox(s + "\n", Font.getDefaultFont(),
		    240);
	    currentForm.append(lookText);
	    break;
	case 30:
	    // each portrait is drawn twice: its upper half and its lower half
	    currentForm.append(getText(15) + ":\n");
	    // The target image height equals the offset of the second draw, so each target holds
	    // exactly one half. Image.createImage(img) makes the immutable copy that the Form needs.
	    Image img = Image.createImage(63, 92);
	    Image imx = images[commandTable[65]];
	    Graphics g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -92, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(16) + "\n\n");
	    currentForm.append(getText(25) + ":\n");
	    img = Image.createImage(72, 64);
	    imx = images[commandTable[55]];
	    g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -64, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(26) + "\n\n");
	    currentForm.append(getText(23) + ":\n");
	    img = Image.createImage(63, 75);
	    imx = images[commandTable[60]];
	    g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -75, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(24) + "\n\n");
	    currentForm.append(getText(19) + ":\n");
	    img = Image.createImage(62, 64);
	    imx = images[commandTable[70]];
	    g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -64, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(20) + "\n\n");
	    currentForm.append(getText(11) + ":\n");
	    img = Image.createImage(64, 68);
	    imx = images[commandTable[30]];
	    g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -68, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(12) + "\n\n");
	    currentForm.append(getText(17) + ":\n");
	    img = Image.createImage(61, 64);
	    imx = images[commandTable[35]];
	    g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -64, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(18)
		    + "\n\n");
	    currentForm.append(getText(21) + ":\n");
	    img = Image.createImage(63, 59);
	    imx = images[commandTable[40]];
	    g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -59, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(22)
		    + "\n\n");
	    currentForm.append(getText(7) + ":\n");
	    img = Image.createImage(64, 61);
	    imx = images[commandTable[45]];
	    g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -61, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(8)
		    + "\n\n");
	    currentForm.append(getText(13) + ":\n");
	    img = Image.createImage(64, 66);
	    imx = images[commandTable[50]];
	    g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -66, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(14) + "\n\n");
	    currentForm.append(getText(9) + ":\n");
	    img = Image.createImage(67, 77);
	    imx = images[commandTable[75]];
	    g = img.getGraphics();
	    g.drawImage(imx, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(imx, 0, -77, Graphics.TOP
		    | Graphics.LEFT);
	    currentForm.append(Image.createImage(img));
	    currentForm.append("\n");
	    currentForm.append(getText(10) + "\n\n");
	    break;
	case 33:
	    restoreKeys();
	    int nom = levelInfo[1] + 1;
	    // A progress of 14 gives 15 entries. The last entry is then replaced by "more", for 14
	    // numbered entries plus "more". Every entry maps to action 23.
	    int wumbo = 0; // a "more" entry replaces the last level
	    if (nom == 15) {
		nom--;
		wumbo = 1;
	    }
	    for (int i = 0; i < nom; i++) {
		this.menuList.append(getText(139) + " "
			+ (i + 1), null);
		this.commandList.addElement(new Integer(23));
	    }
	    if (wumbo != 0) {
		this.menuList.append(getText(152), null);
		this.commandList.addElement(new Integer(23));
	    }
	    break;
	case 45:
	    loadNames();
		// A null townName leaves the field empty.
		if (townName != null) {
	TextField tf = (TextField) currentForm.get(0);
		tf.setString(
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
		if (names[i] == null)
		    currentForm.append(" " + (i + 1) + ".  -\n");
		else {
		    // A one-character entry is parsed as a byte and turned into a code. A non-digit
		    // character makes Byte.parseByte throw NumberFormatException.
		    if (names[i].length() == 1)
			generateCode(i, Byte.parseByte(names[i]));
		    currentForm.append(" " + (i + 1) + ".  "
			    + names[i] + "\n");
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
		int i = getIdFlag(tickCount);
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
		Alert a = new Alert(this.alertTitle);
		a.setString(this.alertText);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(a, disp);
	    }
	    this.currentDisplay = disp;
	}
	// Started last, after the display and currentDisplay are set.
	if (th != null) {
	    th.start();
	}
    }

    private void leaveScreen() {
	switch (tickCount) {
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
	    if (limit == 208)
		updateCursor = true;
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
		    int j = ((Integer) this.fieldIndexes
			    .elementAt(i)).intValue();
		    this.labels[(j >> 8)] = ((TextField) this.currentForm
			    .get(j & 0xff)).getString();
		}
	    this.fieldIndexes = null;
	    this.currentForm = null;
	    break;
	case 2:
	    // Bits 4 to 7 equal to 1 mean this list remembers its selection for the next visit.
	    if ((this.currentCode >> 0x4 & 0xf) == 1)
		setIdFlag(tickCount, this.menuList.getSelectedIndex());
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
    public void handleCommand(int code, boolean cyclic) {
	// Bit 0x400 pushes the current screen so "back" returns to it. Bit 0x800 jumps without
	// pushing. The low 10 bits hold the target or action, for example 0x405 pushes and goes to 5.
	if ((code & 0x400) != 0) {
	    pushHistory(tickCount);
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
	    setIdFlag(tickCount, 0);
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
	    int[] isSet = { 0, 0 };
	    saveIntPair(isSet);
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
	    this.firstTurn = true;
	    this.newEntry = true;
	    this.continueGame = true;
	    this.canvas = null;
	    gotoScreenFlagged(11, true);
	    break;
	case 23:
	    this.firstTurn = true;
	    this.newEntry = true;
	    // The list index is the level number. 14 is the "more" entry built in case 33, and it
	    // loads 14 plus a random offset.
	    this.chosenLevel = (byte) this.menuList.getSelectedIndex();
	    idleTime = 0;
	    try {
		if (chosenLevel == 14)
		    loadLevel(chosenLevel + randomInt(0, 2));
		else
		    loadLevel(chosenLevel);
	    } catch (Exception e) {
	    }
	    this.canvas = null;
	    gotoScreenFlagged(11, true);
	    break;
	case 29:
	    if (limit != 203) {
	    }
	    if (limit == 203)
		handleAction(145);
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
	    names = new String[5];
	    gotoScreen(47);
	    break;
	default:
	    break;
	}
    }

    private void enterPhase() {
	switch (limit) {
	case 201:
	    resetGame();
	    if (continueGame) {
		loadGame(4);
	    }
	    startTime = System.currentTimeMillis();
	    if (newEntry && firstTurn) {
		setPageIndex(202);
		continueGame = false;
		break;
	    }
	    setPageIndex(202);
	    assignTasksToMap();
	    break;
	case 202:
	    onStart();
	    turnEnded = false;
	    // Returning from 204 skips the image and menu reload, since they are still loaded.
	    if (previousPageIndex != 204) {
		markAllImages(); // load all sprites
		markAllSprites();
		buildMainMenu();
		loadImages();
	    }
	    if (newEntry) {
		if (firstTurn && saveDue) {
		    saveGame(4);
		    saveDue = false;
		}
		newEntry = false;
	    }
	    break;
	case 203:
	    menuBuffer = new byte[10];
	    menuIndex = 0;
	    menuOffset = 0;
	    menuScroll = 0;
	    buildOptionMenu();
	    fastForward = false;
	    messageShown = false;
	    break;
	case 206:
	    int[] isSet = loadIntPair();
	    // The best score is kept in slot 0 of the stored pair and is rewritten only when beaten.
	    // Ending 206 keeps the running score, while 207 resets it to 0 after saving.
	    score += computeScore();
	    if (score > isSet[0]) {
		isSet[0] = score;
		saveIntPair(isSet);
	    }
	    gameWon = true;
	    handleAction(144);
	    fastForward = false;
	    messageShown = false;
	    break;
	case 207:
	    isSet = loadIntPair();
	    score += computeScore();
	    if (score > isSet[0]) {
		isSet[0] = score;
		saveIntPair(isSet);
	    }
	    gameWon = false;
	    handleAction(144);
	    score = 0;
	    fastForward = false;
	    messageShown = false;
	    break;
	case 208:
	    onEnter();
	    updateCursor = true;
	    screenChanged = true;
	    turnEnded = true;
	    if (previousPageIndex != 204) {
		markAllImages(); // load all sprites
		markAllSprites();
		buildMainMenu();
		loadImages();
	    }
	    // The queue length is taken before the first box opens.
	    queueSize = this.textQueue.size();
	    if (textQueue.size() > 0)
		beginTextBox((short[]) textQueue.elementAt(0));
	    onStart();
	    fastForward = false;
	    animFrame = 0;
	    updateCursor = true;
	    // Restores the text page saved before leaving.
	    if (restorePage) {
		textPage = savedTextPage;
		restorePage = false;
	    }
	    break;
	case 209:
	    if (previousPageIndex != 204)
		initTurn();
	    screenChanged = true;
	    turnEnded = true;
	    animFrame = 0;
	    updateCursor = true;
	    fastForward = false;
	    break;
	default:
	    break;
	}
    }

    private void exitPhase() {
	switch (limit) {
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
	    messageShown = false;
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
	switch (tickCount) {
	case 11:
	    switch (limit) {
	    case 202:
		// fast-forward runs up to 100 game steps per frame
		int steps = 1;
		if (fastForward)
		    steps = 100;
		for (int i = 0; i < steps; i++) {
		    // The value in slot 9 is capped at 99999.
		    if (city.values[9] > 99999)
			city.values[9] = 99999;
		    if (!textQueue.isEmpty())
			setPageIndex(208);
		    if (dirty) {
			dirty = false;
			handleAction(145);
			return;
		    }
		    updateClock();
		    updatePeople();
		    updateProduction();
		    updateTrade();
		    if (flags[4])
			updateFrameRate();
		    if (!messageShown)
			checkEvents();
		    if (flags[1]) {
			long elapsed = System.currentTimeMillis() - startTime;
			// This is set only with flags[1] on, during the first 5000 ms after startTime.
			if (elapsed > 0L && elapsed < 5000L)
			    justStarted = true;
			else
			    justStarted = false;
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
		    // The milestone fires when turn + 1 is 10001, 20001 and so on, never at 1.
		    // milestoneShown is cleared at 9999, 19999 and so on, so each milestone shows once.
		    if ((turn + 1) % 10000 == 1 && turn + 1 != 1) {
			if (!milestoneShown) {
			    showMessage(0, 289);
			    messageShown = true;
			    milestoneShown = true;
			}
		    } else if ((turn + 1) % 10000 == 0) {
			milestoneShown = false;
		    }
		    if (gameOver == 0) {
			gameOver = checkGameOver();
			refreshStatus();
		    } else if (gameOver != 0 && textQueue.size() == 0) {
			if (gameOver == 2)
			    setPageIndex(206);
			else
			    setPageIndex(207);
		    }
		    if (limit != 202)
			i = steps;
		}
		// Fast-forward stops once 5 turns have passed since fastForwardStart. The sound plays only
		// when it was actually on.
		if (fastForwardStart <= turn - 5) {
		    if (fastForward)
			audio.play(17);
		    fastForward = false;
		    messageShown = false;
		}
		break;
	    case 203:
		if (city.values[9] > 99999)
		    city.values[9] = 99999;
		if (dirty)
		    dirty = false;
		if (helpScreen == 13 && dialogId == 111)
		    closeHelp();
		updateOptionMenu();
		break;
	    case 204:
		// Only '0' leaves this page. The key is cleared on every tick either way.
		if (keyCode == '0') {
		    messageShown = false;
		    setPageIndex( previousPageIndex );
		}
		keyCode = 0;
		break;
	    case 208:
		if (!textDone)
		    advanceText();
		handleMenuKey();
		break;
	    case 209:
		if (dirty) {
		    dirty = false;
		    setPageIndex(204);
		    return;
		}
		updateAnimation();
		// Keys are handled only when cursorCode is -1.
		if (this.cursorCode == -1)
		    handleKeyAction();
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
		switch (tickCount) {
		case 11:
			// While a message is up, keys are ignored except on pages 204, 208 and 209.
			if (this.messageShown && this.limit != 209
					&& this.limit != 208
					&& this.limit != 204)
				return;
			// On page 203 the -22 key is swallowed by dialog 144 and passed on by other dialogs
			// except 145. Otherwise, with the game not over, it opens screen 12.
			if (keyCode == -22) {
			    if (limit == 203 && dialogId == 144)
				return;
			    if (limit == 203 && dialogId != 145)
				this.keyCode = keyCode;
			    else if (this.gameOver == 0) {
				this.canvas.animating = false;
				gotoScreen(12);
			    }
			    return;
			}
			switch (this.limit) {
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
    	    // Stays at least 2 rows from the bottom, so it never passes iconRows - 1.
    	    if (this.cursorRow < this.iconRows - 2)
    		this.cursorRow += 2;
    	    break;
    	case -5:
    	case Canvas.KEY_NUM6:
    	    if ((this.cursorRow & 1) > 0) {
    		if (this.cursorCol < this.iconCols - 1 && this.cursorRow > 0) {
    		    this.cursorCol += 1;
    		    this.cursorRow -= 1;
    		}
    	    } else if (this.cursorRow < this.iconRows - 1)
    		this.cursorRow += 1;
    	    break;
    	case -2:
    	case Canvas.KEY_NUM4:
    	    if ((this.cursorRow & 1) > 0) {
    		if (this.cursorRow > 0)
    		    this.cursorRow -= 1;
    	    } else if (this.cursorCol > 0 && this.cursorRow < this.iconRows - 1) {
    		this.cursorCol -= 1;
    		this.cursorRow += 1;
    	    }
    	    break;
    	case -1:
    	case Canvas.KEY_NUM2:
    	    if (this.cursorRow > 1)
    		this.cursorRow -= 2;
    	    break;
    	case Canvas.KEY_NUM1:
    	    if ((this.cursorRow & 1) > 0) {
    		if (this.cursorRow > 0)
    		    this.cursorRow -= 1;
    	    } else if (this.cursorCol > 0 && this.cursorRow > 0) {
    		this.cursorCol -= 1;
    		this.cursorRow -= 1;
    	    }
    	    break;
    	case Canvas.KEY_NUM3:
    	    if ((this.cursorRow & 1) > 0) {
    		if (this.cursorCol < this.iconCols - 1 && this.cursorRow > 0) {
    		    this.cursorCol += 1;
    		    this.cursorRow -= 1;
    		}
    	    } else if (this.cursorRow > 0)
    		this.cursorRow -= 1;
    	    break;
    	case Canvas.KEY_NUM7:
    	    if ((this.cursorRow & 1) > 0) {
    		if (this.cursorRow < this.iconRows - 1)
    		    this.cursorRow += 1;
    	    } else if (this.cursorCol > 0 && this.cursorRow < this.iconRows - 1) {
    		this.cursorCol -= 1;
    		this.cursorRow += 1;
    	    }
    	    break;
    	case Canvas.KEY_NUM9:
    	    if ((this.cursorRow & 1) > 0) {
    		if (this.cursorCol < this.iconCols - 1 && this.cursorRow < this.iconRows - 1) {
    		    this.cursorCol += 1;
    		    this.cursorRow += 1;
    		}
    	    } else if (this.cursorRow < this.iconRows - 1)
    		this.cursorRow += 1;
    	    break;
    	default:
    	    break;
    	}
    }
}
