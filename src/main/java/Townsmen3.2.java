import java.util.Vector;

import javax.microedition.lcdui.Alert;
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

public class Townsmen3
        extends MIDlet
        implements CommandListener, ItemCommandListener {
    public static int tickCount;
    private String[] labels;
    private Vector idFlags;
    private Vector commands;
    private int currentCode;
    private GameScreen canvas;
    private String alertTitle;
    private String alertText;
    private boolean extraFlag;
    private int extraValue;
    public int limit;
    private int previousPageIndex;
    private Displayable currentDisplay;
    private List menuList;
    private Vector commandList;
    private Form currentForm;
    private Vector fieldIndexes;
    private String[] shownLines;
    private String[] wrappedLines;
    private int textScroll;
    private int textX;
    private int textY;
    private int lineHeight;
    private boolean textDirty = true;
    private short maxLines = 0;
    private short iconId;
    private int lineCount;
    private int textPadding = 0;
    private int lastLine = 0;
    private int visibleLines = 0;
    private boolean textPending = true;
    private int anchorY = 125;
    public short[] textBox = new short[6];
    private boolean anchorToRow = false;
    public Image[] images = new Image[64];
    byte[] spriteFrames = new byte[55];
    short[] spriteX = new short[55];
    short[] spriteY = new short[55];
    public static Font currentFont;
    public String customText = null;
    public GameState speaker = null;
    byte statusByte = 0;
    public int textPage = 0;
    public GameState[][] grid;
    public byte waitTicks = 0;
    int[] spriteIndexes = {
            0, -1, 0, 1, 2, -1, 3, -1, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 2, 13, 0, 14, 0, 15, 0, 25
    };
    public int cursorX;
    public int cursorY;
    int viewMode = 0;
    int toolMode = 0;
    int actionId = -1;
    boolean showHint = true;
    public GameState[] slots = new GameState[8];
    public int slotIndex;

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
            handleCommand(command.getPriority() & 16383, command.getCommandType() == 2);
        }
    }

    // Screens are described by pairs of words in opcodeTable: the low 4 bits of the first word
    // select the element kind, the low 10 bits of the second word the screen it belongs to.
    private Displayable buildScreen(int screenId) {
        Object screen = null;
        Item item = null;
        // Each screen element takes two words of opcodeTable, so the scan steps by 2; every
        // element whose screen id matches is applied in table order, and later elements attach to
        // the screen or form built by an earlier one.
        for (int pos = 0; pos < opcodeTable.length; pos += 2) {
            int code = opcodeTable[pos];
            int args = opcodeTable[(pos + 1)];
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
                                listType = 3;
                                break;
                            case 2:
                                listType = 1;
                                break;
                            case 3:
                                listType = 2;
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
                                commandType = 2;
                                break;
                            default:
                                commandType = 1;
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
                        // EMAILADDR, 2 NUMERIC, 3 the PASSWORD flag (65536), 4 URL, 5 PHONENUMBER.
                        // Other kinds fall back to 0.
                        switch (code >>> 22) {
                            case 0:
                                constraints = 0;
                                break;
                            case 1:
                                constraints = 1;
                                break;
                            case 2:
                                constraints = 2;
                                break;
                            case 3:
                                constraints = 65536;
                                break;
                            case 4:
                                constraints = 3;
                                break;
                            case 5:
                                constraints = 4;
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
                                            0, getText(args >> 14 &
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
                        alert.setTimeout(timeout == 0 ? -2 : timeout);
                        screen = alert;
                        break;
                    case 8:
                        if (currentForm != null) {
                            item = new StringItem(getText(code >> 4 & 0x3FF),
                                                  getText(args >>
                                    14 &
                                    0x3FF),
                                    0);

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
                                    itemCommandType = 2;
                                    break;
                                case 2:
                                    itemCommandType = 4;
                                    break;
                                default:
                                    itemCommandType = 1;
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
        commands.addElement(new Integer(screenId));
    }


    /**
     * Throws if the history is empty. Because removeElement drops the first equal Integer, an
     * earlier duplicate screen id is removed rather than the last entry.
     */
    private int popHistory() {
        int screenId = ((Integer) commands.lastElement()).intValue();
        commands.removeElement(commands.lastElement());
        return screenId;
    }

    public void gotoScreen(int screenId) {
        leaveScreen();
        tickCount = screenId;
        showCurrentScreen();
        System.gc();
    }

    public void gotoScreenWithText(int screenId, String title,
                                   String text) {
        leaveScreen();

        alertTitle = title;
        alertText = text;
        tickCount = screenId;

        // The title and text are only valid while the screen is being built, and are cleared
        // straight afterwards.
        showCurrentScreen();
        alertTitle = null;
        alertText = null;

        System.gc();
    }

    public void gotoScreenFlagged(int screenId, boolean flag) {
        leaveScreen();

        extraFlag = flag;
        extraValue = screenId;

        tickCount = screenId;
        showCurrentScreen();


        System.gc();
    }

    public void setPageIndex(int page) {
        // Animation is paused while the phases change and switched back on afterwards. The canvas
        // is dereferenced here before the null check below runs.
        canvas.animating = false;
        previousPageIndex = limit;
        exitPhase();

        limit = page;
        enterPhase();

        if (canvas != null) {
            canvas.animating = true;
        }

    }


    void drawSelector(Graphics graphics, int frame, int x,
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
        // The frame only cycles once the unit is idle (tick 0) and at phase 6 or above.
        if ((unit.tick == 0) && (unit.phase >= 6)) {
            if ((animate) && (unit.state > -1)) {
                if (waitTicks == 0) {
                    // the frame swings between 1 and 3
                    if ((!unit.visible) || (unit.phase == 15)) {
                        unit.level += 1;
                        if (unit.level >= 3) {
                            unit.visible = true;
                        }
                    } else {
                        unit.level -= 1;
                        if (unit.level <= 1) {
                            unit.visible = false;
                        }
                    }
                    // Wraps the frame to the unit's frame count. Frame 0 is kept only for phase
                    // 15; all other phases skip it.
                    unit.level %= frameCount(unitType);
                    if ((unit.level == 0) && (unit.phase != 15)) {
                        unit.level = 1;
                    }
                }
            } else {
                unit.level = 1;
            }
        }

        if (unit.phase >= 6) {
            spriteFrames[unitType] = 0;
            spriteX[unitType] = (short) x;
            spriteY[unitType] = (short) y;
            drawSprite(graphics, unitType);
        }
        // The frame comes from the chosen slot in view mode 11, and otherwise from the grid cell
        // under the cursor. When actionId is 104 or toolMode is 114, frame 0 is drawn first and
        // frame 1 is then drawn over it.
        if (viewMode == 11) {
            spriteFrames[unitType] = slots[slotIndex].level;
        } else if ((actionId != 104) && (toolMode != 114)) {
            spriteFrames[unitType] = grid[cursorY][cursorX].level;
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
        // A dirty cell gets a marker 36 pixels to the right and below; a selected cell uses sprite
        // 39 instead of 38.
        if (grid[cursorY][cursorX].dirty) {
            int markSprite = 38;
            if (grid[cursorY][cursorX].selected) {
                markSprite = 39;
            }
            markImage(markSprite);
            spriteFrames[markSprite] = 0;
            spriteX[markSprite] = (short) (x + 36);
            spriteY[markSprite] = (short) (y + 36);
            drawSprite(graphics, markSprite);
        }
    }

    void drawBadge(Graphics graphics) {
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
        // commandTable.
        spriteY[51] = (short) (299 - commandTable[257] + bottomOffset);
        drawSprite(graphics, 51);
    }

    void drawDivider(Graphics graphics) {
        spriteX[52] = 0;
        spriteY[52] = 0;
        drawSprite(graphics, 52);
        spriteX[54] = 0;
        spriteY[54] = (short) (299 - commandTable[272]);
        drawSprite(graphics, 54);
    }

    void drawHint(Graphics graphics) {
        if (showHint) {
            spriteX[53] = 0;
            spriteY[53] = commandTable[262];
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
            String text = customText;
            if (speaker != null) {
                // For text id -1 the cursor is moved to the speaker before the custom text is
                // returned.
                moveCursor(speaker.count, speaker.index);
            }
            return text;
        }
        if (textId == -2) {
            return customText;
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

    private void setTextSpacing(int anchor) {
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
        textPage = 0;
        textPending = true;

        short[] entry = message;
        if (entry == null) {
            return false;
        }
        String text = textFor(entry[2]);
        if ((text == null) || (text.length() == 0)) {
            return false;
        }
        iconId = mapIcon(entry[1]);
        if (anchorToRow) {
            setTextSpacing(tileToPixelY(cursorY));

            anchorToRow = false;
        } else {
            setTextSpacing(125);
        }
        textPadding = 0;

        computeTextBox(text, currentFont, iconId);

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
        lastLine = visibleLines - 1;
        textDirty = true;
        // shownLines then shares the wrapped array, so the array allocated just above is not kept.
        shownLines = wrappedLines;

        textX = 0 + 3 + textBox[0];
        textScroll = 0;
        textPending = true;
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
        textDirty = true;
    }

    // width of the widest word, including its trailing space
    public short measureWidth(String text, Font font) {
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

            String line = buffer.toString();
            trimmed[index] = line;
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
                for (int charIndex = 0; charIndex < breakChars.length; charIndex++) {
                    if (text.charAt(pos) == breakChars[charIndex]) {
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
            boxWidth = measureWidth(text, font);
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

}
