import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet: holds the city map, the script state (goals, end conditions and tutorial steps) and
 * the drawing of the board and HUD.
 */
public class Townsmen3 extends MIDlet implements CommandListener, ItemCommandListener {
    public boolean dirty;

    private GameScreen canvas;

    public int limit;

    public static SoundManager audio;

    static byte[][] resourceGroups;
    static byte[] levelDurations;
    static byte[] prices;
    static byte[][][] animBytes;
    static byte[][] frameBytes;
    static byte[][] frameIndex;
    static byte[][] productionTimes;
    static byte[][][] mapBytes;
    static byte[] productTypes;

    char[] textBuffer;

    byte[] spriteFrames = new byte[55];
    short[] spriteX = new short[55];
    short[] spriteY = new short[55];

    public int gameTime;
    public int cityIndex;
    public boolean bankruptcyEnabled = false;
    public int eventDuration = -1;
    public int eventEnd = -1;
    public boolean rulesEnabled = false;

    public boolean hintsEnabled = true;

    public byte taxRate = 50;
    public int tradeCount = 0;
    public int buildCount = 0;
    public int demolishCount = 0;
    public byte lowFoodFlag = 0;
    public byte scriptCounter = 0;
    public boolean controlsEnabled = true;
    public boolean controlsLocked = false;

    public Building city;

    boolean hasMessages = false;

    byte iconTimer = 0;

    String levelLabel;

    Vector messages = new Vector();
    int stepIndex = 0;
    int outcome = 0;

    byte[][] choiceHistory = new byte[8][2];

    byte choiceCount = 0;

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

    public int mapWidth;
    public int mapHeight;
    public int viewColumn;
    public int viewRow;
    public int viewX;
    public int viewY;
    public int visibleColumns;
    public int visibleRows;

    public Building[][] grid;

    public int cursorX;
    public int cursorY;
    public int cursorSpeedX;
    public int cursorSpeedY;

    public int[] iconFrames = {0, 10, 2, 3, 7, 1, 4, 11, 5, 6, 13, 12, 14, 15};

    public Vector workers = new Vector();

    Vector workerQueue = new Vector();

    public static byte[][] buildingLimits = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2},
            {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}};

    int publicOrder;
    int publicHealth;
    Vector busyBuildings = new Vector(1);

    /**
     * Draws sprite l offset by 2 pixels, then sprite 18 at the given point over it. Sprite l's
     * position is overwritten, so this draw call owns that slot.
     */
    private void drawIcon(Graphics a, int l, int b, int u) {
        spriteX[l] = (short) (b + 2);
        spriteY[l] = (short) (u + 2);
        drawSprite(a, l);
        spriteX[18] = (short) b;
        spriteY[18] = (short) u;
        drawSprite(a, 18);
    }

    /**
     * The level number wraps at 4 digits and gold is capped at 99999, so both fit the fixed HUD
     * positions.
     */
    private void drawHud(Graphics cData) {
        int i = (cityIndex + 1) % 10000;
        int j = city.resources[9];
        if (j > 99999) {
            j = 99999;
        }
        // Each text is drawn in black at the surrounding offsets first, then once in colour at the
        // centre, which gives it an outline. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so gold is
        // right-aligned at x 221.
        cData.setColor(0);
        cData.drawString(levelLabel + " " + i, 3, 6, 20);
        cData.drawString(levelLabel + " " + i, 3, 4, 20);
        cData.drawString(levelLabel + " " + i, 3, 5, 20);
        cData.drawString(levelLabel + " " + i, 1, 6, 20);
        cData.drawString(levelLabel + " " + i, 1, 4, 20);
        cData.drawString(levelLabel + " " + i, 1, 5, 20);
        cData.drawString(levelLabel + " " + i, 2, 6, 20);
        cData.drawString(levelLabel + " " + i, 2, 4, 20);
        cData.drawString("" + j, 222, 4, 24);
        cData.drawString("" + j, 222, 2, 24);
        cData.drawString("" + j, 222, 3, 24);
        cData.drawString("" + j, 220, 4, 24);
        cData.drawString("" + j, 220, 2, 24);
        cData.drawString("" + j, 220, 3, 24);
        cData.drawString("" + j, 221, 4, 24);
        cData.drawString("" + j, 221, 2, 24);
        cData.setColor(0xffffff);
        cData.drawString(levelLabel + " " + i, 2, 5, 20);

        cData.setColor(0xffde7d);
        cData.drawString("" + j, 221, 3, 24);
        spriteX[21] = 223;
        spriteY[21] = 7;
        drawSprite(cData, 21);
    }

    /**
     * Draws the info box above the cursor tile: a product icon, level pips and a 24-pixel progress
     * bar.
     */
    private void drawCellProgress(Graphics cData) {
        Building cell = grid[cursorY][cursorX];
        int l;
        // Type 12 stores its product id directly. Other types look it up in productTypes, which
        // has three entries per type.
        if (cell.product == -1) {
            l = -1;
        } else if (cell.type == 12) {
            l = cell.product;
        } else {
            l = productTypes[cell.type * 3 + cell.product];
        }

        // A basic tile with nothing produced and nothing being built shows no info
        if (cell.type < 6 && l == -1 && cell.buildTimer == 0) {
            return;
        }
        int i = tileToPixelX(cursorX, cursorY);
        int k = tileToPixelY(cursorY) + getTileCost(cell);
        spriteX[22] = (short) (i + 11);
        spriteY[22] = (short) (k - 26);
        drawSprite(cData, 22);
        int i1 = 0;

        if (cell.type != 0) {
            int j1 = tileIndex(cell);

            if (cell.type >= 0 && cell.type < 6) {
                int l1 = 0;
                for (int i2 = 0; i2 < 3; i2++) {
                    if (productTypes[cell.type * 3 + i2] != -1) {
                        l1++;
                    }
                }
                // Cycle through the products when there is more than one
                if (l1 > 1) {
                    if (iconTimer <= 15) {
                        i1 = 0;
                    } else if (iconTimer <= 30) {
                        i1 = 1;
                    } else {
                        i1 = 2;
                    }
                }
                j1 = iconFrames[productTypes[cell.type * 3 + i1]];
                if (l1 > 1) {
                    // The timer is set to -1 and then incremented, so it restarts at 0 on the same
                    // frame.
                    if (iconTimer == l1 * 15) {
                        iconTimer = -1;
                    }
                    iconTimer++;
                }
            }
            if (j1 >= 0) {
                spriteFrames[20] = (byte) j1;
                spriteX[20] = (short) (i + 16);
                spriteY[20] = (short) (k - 15);
                drawSprite(cData, 20);
            }
        }

        int k1 = 0xffff00;
        int j2 = 0;
        int l2 = 0;
        // While building, the bar is blue and fills as buildTimer counts down. The total is the
        // build time times 100. An upgrade in progress reads the level after the current one.
        if (cell.buildTimer > 0) {
            k1 = 255;
            if (cell.type >= 6) {
                if (cell.pendingLevel > 0) {
                    l2 = 100 * frameBytes[cell.type - 6][cell.pendingLevel - 1];
                } else {
                    l2 = 100 * frameIndex[cell.type - 6][cell.level + 1];
                }
            } else {
                l2 = 100 * prices[cell.type];
            }
            j2 = l2 - cell.buildTimer;
        } else if (cell.type >= 6) {
            int j3 = i + 31;
            int k3 = k - 11;
            // One pip per level, 7 pixels apart, so level 0 still shows a single pip.
            for (int i4 = 0; i4 <= cell.level; i4++) {
                spriteX[23] = (short) j3;
                spriteY[23] = (short) k3;
                drawSprite(cData, 23);
                j3 += 7;
            }
            // A staffed building shows the matching worker's progress out of 700 in red. If
            // several workers match, the last one wins.
            if (cell.hasWorker && (workers.size() > 0)) {
                for (int l4 = 0; l4 < workers.size(); l4++) {
                    Villager worker1 = (Villager) workers.elementAt(l4);
                    if (cell == worker1.workplace) {
                        j2 = worker1.progress;
                        l2 = 700;
                        k1 = 0xff0000;
                    }
                }
            } else {
                switch (cell.type) {
                case 11:
                case 12:
                    j2 = 1;
                    l2 = 1;
                    break;

                case 13:
                    j2 = housingUsed();
                    l2 = housingCapacity();
                    break;

                case 14:
                    // A type 14 building listed in busyBuildings shows an empty bar. Otherwise it
                    // shows its timer against the level's duration, both in steps of 20.
                    if (indexOfGroup(busyBuildings, cell) == -1) {
                        j2 = cell.timer / 20;
                        l2 = levelDurations[cell.level] / 20;
                    } else {
                        j2 = 0;
                        l2 = 0;
                    }
                    break;

                default:
                    if (cell.product == -1) {
                        j2 = 0;
                        l2 = 0;
                    } else {
                        // mapBytes row entry 14 selects which resource this product fills.
                        // animBytes gives that resource's capacity at the current level.
                        j2 = cell.resources[mapBytes[cell.type - 6][cell.level * 3 + cell.product][14]];
                        l2 = animBytes[cell.type - 6][mapBytes[cell.type - 6][cell.level * 3 + cell.product][14]][cell.level];
                    }
                    break;
                }
            }
        } else {
            j2 = cell.amounts[i1];
            l2 = cell.capacities[i1];
        }
        int j4 = i + 31;
        int k4 = k - 16;
        int l5 = 24;
        // Width is scaled through a percentage. Example: 3 of 8 gives 300 / 8 = 37, and 24 * 37 /
        // 100 = 8 pixels. A negative amount fills the bar, a zero total empties it, and a negative
        // total leaves it full.
        if (l2 > 0) {
            if (j2 >= 0) {
                l5 = (100 * j2) / l2;
                l5 = (24 * l5) / 100;
            } else {
                l5 = 24;
            }
        } else if (l2 == 0) {
            l5 = 0;
        }
        cData.setColor(k1);
        cData.fillRect(j4, k4, l5, 2);
        cData.setColor(0);
        cData.fillRect(j4 + l5, k4, 24 - l5, 2);
    }

    /**
     * Returns 2 when the condition holds and 0 (or 1 when flag1 is set) when it does not. Type 0
     * tests a city resource, type 1 a building count, and type 2 a game counter or the marked
     * tiles.
     */
    private int evaluateCondition(short[] aword0, boolean flag1) {
        int k1 = 2;
        int l1 = 0;
        switch (aword0[0]) {
        case 0:
            k1 = compareCondition(aword0, flag1, city.resources[aword0[1]]);
            break;

        case 1:
            // For building type 13 only the city level is tested. The condition fails while
            // city.level is below aword0[4] - 1, and the comparison fields are ignored.
            if (aword0[1] + 6 == 13) {
                if (city.level < aword0[4] - 1) {
                    k1 = 0;
                }
                break;
            }
            Vector v1 = findTiles(aword0[1] + 6, false, -1);
            // Counts buildings per level. This assumes levels 0 to 2. A positive aword0[4] selects
            // level aword0[4] - 1, and 0 counts all levels.
            int ai6[] = new int[3];
            for (int l2 = v1.size(); --l2 >= 0;) {
                ai6[((Building) v1.elementAt(l2)).level]++;
            }

            int count;
            if (aword0[4] > 0) {
                count = ai6[aword0[4] - 1];
            } else {
                count = v1.size();
            }
            k1 = compareCondition(aword0, flag1, count);
            break;

        case 2:
            switch (aword0[1]) {
            case 0:
                l1 = cityIndex + 1;
                break;

            case 1:
                l1 = taxRate;
                break;

            case 2:
                l1 = buildCount;
                break;

            case 3:
                l1 = demolishCount;
                break;

            case 4:
                l1 = tradeCount;
                break;

            case 5:
                l1 = scriptCounter;
                break;

            case 6:
                l1 = lowFoodFlag;
                break;

            case 7:
                l1 = publicOrder;
                break;

            case 8:
                l1 = publicHealth;
                break;

            default:
                break;
            }
            // Counter 9 is not a value but a test over the whole map, handled below.
            if (aword0[1] != 9) {
                k1 = compareCondition(aword0, flag1, l1);
                break;
            }
            // With aword0[2] == 0 the condition fails if any tile is marked. With aword0[2] == 1
            // it holds as soon as one marked tile is found and fails otherwise. An empty map
            // leaves it holding.
            for (int i2 = 0; i2 < mapHeight; i2++) {
                for (int k2 = 0; k2 < mapWidth; k2++) {
                    if (grid[i2][k2].marked && (aword0[2] == 0)) {
                        k1 = 0;
                    } else if (aword0[2] == 1) {
                        if (grid[i2][k2].marked) {
                            return 2;
                        }
                        k1 = 0;
                    }
                }
            }
            break;

        default:
            break;
        }
        return k1;
    }

    /**
     * ss[2] is the threshold and ss[3] the operator. Op 0 holds when value > ss[2], op 1 when
     * value < ss[2], and op 2 when they are equal. An unknown operator always holds.
     */
    public int compareCondition(short[] ss, boolean z, int value) {
        int result = 2;
        switch (ss[3]) {
            case 0:
                if (ss[2] >= value) {
                    result = 0;
                    if (z) {
                        result = 1;
                    }
                }
                break;
            case 1:
                if (ss[2] <= value) {
                    result = 0;
                    if (z) {
                        result = 1;
                    }
                }
                break;
            case 2:
                if (ss[2] != value) {
                    result = 0;
                    if (z) {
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
    public boolean checkWin() {
        for (int i = 0; i < resourceGroups[0].length; i++) {
            if (city.resources[resourceGroups[0][i]] > 0) {
                return false;
            }
        }
        for (int j = mapHeight; --j >= 0; ) {
            for (int k = mapWidth; --k >= 0; ) {
                Building o5 = grid[j][k];
                if (o5.type < 6) {
                    continue;
                }
                // Only an empty, unupgraded building of type 13 may remain
                if (o5.type != 13) {
                    return false;
                }
                if ((o5.level > 0) || (o5.product != -1)) {
                    return false;
                }
            }
        }
        if (bankruptcyEnabled && city.resources[9] == 0) {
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
        int i = evaluateActionLists();
        if ((i != 0) && (goalActions.size() > 0)) {
            Vector v9;
            int l;
            if (i == 2) {
                if (outcome == 1) {
                    v9 = goalActions;
                    l = v9.size();
                } else {
                    v9 = goalAltActions;
                    l = v9.size();
                }
            } else {
                if (outcome == 1) {
                    v9 = endActions;
                    l = v9.size();
                } else {
                    v9 = endAltActions;
                    l = v9.size();
                }
            }
            if (l > 0) {
                // A fresh vector, so the message page shows only the messages from this batch.
                messages = new Vector();
                // Goal and end actions run from last to first, unlike step actions.
                while (--l >= 0) {
                    executeCommand((short[]) v9.elementAt(l));
                }
                if (messages.size() > 0) {
                    hasMessages = true;
                    dirty = true;
                    setPageIndex(208);
                }
                return i;
            }
        }
        return i;
    }

    /**
     * Returns 1 when checkWin holds or the end conditions are met, 2 when only the goal is met,
     * and 0 otherwise. Also sets outcome to 1 when the main list matched and 2 when the
     * alternative list matched.
     */
    public int evaluateActionLists() {
        if (checkWin()) {
            return 1;
        }
        int c1 = 2;
        if (goalConditions.size() > 0) {
            int i = 2;
            int j = 2;
            {
                int k = goalConditions.size();
                if (k > 0) {
                    while (--k >= 0) {
                        if (evaluateCondition((short[]) goalConditions.elementAt(k), false) == 0) {
                            i = 0;
                        }
                    }
                } else {
                    // -1 marks a list as absent. An absent list counts as not met, so both lists
                    // absent means no result.
                    i = -1;
                }
            }
            {
                int l = goalAltConditions.size();
                if (l > 0) {
                    while (--l >= 0) {
                        short[] aword01 = (short[]) goalAltConditions.elementAt(l);
                        // An entry whose first value is -1 marks the whole alternative list as
                        // absent, whatever entries follow it.
                        if (aword01[0] == -1) {
                            j = -1;
                            break;
                        }
                        if (evaluateCondition(aword01, false) == 0) {
                            j = 0;
                        }
                    }
                } else {
                    j = -1;
                }
            }
            // Every condition in a list must hold for that list to count. The main list is checked
            // before the alternative, so it wins when both hold.
            if (((i == 0) || (i == -1)) && ((j == 0) || (j == -1))) {
                c1 = 0;
            } else if (i == 2) {
                outcome = 1;
            } else if (j == 2) {
                outcome = 2;
            }
            int i1 = 2;
            int j1 = i1;
            {
                int i1k = endConditions.size();
                if (i1k > 0) {
                    while (--i1k >= 0) {
                        if (evaluateCondition((short[]) endConditions.elementAt(i1k), false) == 0) {
                            i1 = 0;
                        }
                    }
                } else {
                    i1 = -1;
                }
            }
            {
                int j1i = endAltConditions.size();
                if (j1i > 0) {
                    while (--j1i >= 0) {
                        short[] aword1 = (short[]) endAltConditions.elementAt(j1i);
                        if (aword1[0] == -1) {
                            j1 = -1;
                            break;
                        }
                        if (evaluateCondition(aword1, false) == 0) {
                            j1 = 0;
                        }
                    }
                } else {
                    j1 = -1;
                }
            }
            if (((i1 == 0) || (i1 == -1)) && ((j1 == 0) || (j1 == -1))) {
                // When the end is not met, a goal result of 2 is kept. Otherwise c1 stays 0.
                if (c1 != 2) {
                    c1 = 0;
                }
            } else if (i1 == 2) {
                outcome = 1;
                c1 = 1;
            } else if (j1 == 2) {
                outcome = 2;
                c1 = 1;
            }
        } else {
            c1 = 0;
        }
        return c1;
    }

    /**
     * Same list rules as the goal check, applied to the lists of the current step.
     * stepAltConditions must have an entry for every index of stepConditions.
     */
    public int evaluateCurrentStep() {
        int c1 = 2;
        if (stepConditions.size() > 0) {
            Vector v4 = (Vector) stepConditions.elementAt(stepIndex);
            Vector v5 = (Vector) stepAltConditions.elementAt(stepIndex);
            int i = 2;
            int j = 2;
            {
                int k = v4.size();
                if (k > 0) {
                    while (--k >= 0) {
                        if (evaluateCondition((short[]) v4.elementAt(k), false) == 0) {
                            i = 0;
                        }
                    }
                } else {
                    i = -1;
                }
            }
            {
                int l = v5.size();
                if (l > 0) {
                    while (--l >= 0) {
                        short[] aword0 = (short[]) v5.elementAt(l);
                        if (aword0[0] == -1) {
                            j = -1;
                            break;
                        }
                        if (evaluateCondition(aword0, false) == 0) {
                            j = 0;
                        }
                    }
                } else {
                    j = -1;
                }
            }
            if (((i == 0) || (i == -1)) && ((j == 0) || (j == -1))) {
                c1 = 0;
            } else if (i == 2) {
                outcome = 1;
            } else if (j == 2) {
                outcome = 2;
            }
        } else {
            c1 = 0;
        }
        return c1;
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
                Vector v0;
                int l;
                if (outcome == 1) {
                    v0 = (Vector) stepActions.elementAt(stepIndex);
                    l = v0.size();
                } else {
                    v0 = (Vector) stepAltActions.elementAt(stepIndex);
                    l = v0.size();
                }
                if (l > 0) {
                    messages = new Vector();
                    // Step actions run in list order.
                    for (int i = 0; i < l; i++) {
                        executeCommand((short[]) v0.elementAt(i));
                    }
                    if (messages.size() > 0) {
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
     * word0[0] selects the command. The other fields are its arguments.
     */
    public void executeCommand(short[] word0) {
        switch (word0[0]) {
            case 0:
                // Map script sound ids to sound bank ids
                switch (word0[1]) {
                    case 0:
                        word0[1] = 0;
                        break;

                    case 1:
                        word0[1] = 24;
                        break;

                    case 2:
                        word0[1] = 4;
                        break;

                    case 3:
                        word0[1] = 5;
                        break;

                    case 4:
                        word0[1] = 1;
                        break;

                    case 5:
                        word0[1] = 2;
                        break;

                    case 22:
                        word0[1] = 21;
                        break;

                    default:
                        break;
                }
                audio.play(word0[1]);
                break;

            case 1:
                messages.addElement(word0);
                // Message 15 is not recorded. Others are stored as a pair of bytes for
                // restoreLastChoice. The history has room for 8 entries.
                if (word0[1] != 15) {
                    choiceHistory[choiceCount][0] = (byte) word0[1];
                    // Stored relative to '\277' so the value fits in a byte. restoreLastChoice
                    // adds the same constant back.
                    choiceHistory[choiceCount][1] = (byte) (word0[2] - '\277');
                    choiceCount++;
                }
                break;

            case 2:
                switch (word0[3]) {
                    case 0:
                        scriptCounter = (byte) word0[2];
                        break;

                    case 1:
                        scriptCounter += word0[2];
                        break;

                    case 2:
                        scriptCounter -= word0[2];
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                // word0[3] is the operation and word0[4..17] the amounts for resources 0 to 13. A
                // negative amount leaves that resource unchanged.
                for (int i = 0; i < 14; i++) {
                    if (word0[4 + i] >= 0) {
                        switch (word0[3]) {
                            case 0:
                                city.resources[i] = word0[4 + i];
                                break;

                            case 1:
                                city.resources[i] += word0[4 + i];
                                break;

                            case 2:
                                city.resources[i] -= word0[4 + i];
                                break;

                            default:
                                break;
                        }
                    }
                }
                break;

            case 4:
                // Sets min/max pairs for building types 6 to 15. They are read from word0[3] and
                // word0[4] onward, two per type.
                for (int j = 6; j < 16; j++) {
                    buildingLimits[j][0] = (byte) word0[2 + (j - 6) * 2 + 1];
                    buildingLimits[j][1] = (byte) word0[2 + (j - 6) * 2 + 2];
                }
                break;

            case 5:
                switch (word0[1]) {
                    case 0:
                        switch (word0[2]) {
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
                        switch (word0[2]) {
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
                        switch (word0[2]) {
                            case 0:
                                controlsEnabled = false;
                                break;

                            case 1:
                                controlsEnabled = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 3:
                        switch (word0[2]) {
                            case 0:
                                controlsLocked = false;
                                break;

                            case 1:
                                controlsLocked = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 4:
                        switch (word0[2]) {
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
                taxRate = (byte) word0[1];
                recalculateRates();
                break;

            case 7:
                // The start is rounded down to a whole 100 ticks. Example: gameTime 1234 with a
                // delay of 5 gives eventEnd 1700. The duration is in the same units of 100.
                eventEnd = (gameTime / 100 + word0[1]) * 100;
                eventDuration = word0[2] * 100;
                recalculateRates();
                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds the last recorded message and puts it first in the message list, reversing the
     * encoding in executeCommand.
     */
    public void restoreLastChoice() {
        if (choiceCount > 0) {
            short[] aword0 = new short[3];
            aword0[0] = 1;
            aword0[1] = (short) choiceHistory[choiceCount - 1][0];
            aword0[2] = (short) (choiceHistory[choiceCount - 1][1] + '\277');
            messages.insertElementAt(aword0, 0);
        }
    }

    /**
     * State is reset before reading, so a failed read leaves a fresh but partly filled map.
     */
    private void loadMap(int level) throws Exception {
        resetState();
        cursorX = 0;
        cursorY = 0;
        cursorSpeedX = 2;
        cursorSpeedY = 2;
        InputStream resourceAsStream = getClass().getResourceAsStream("/m");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        short[] offsets = readOffsets((InputStream) stream);
        // Skip the data of the maps before the requested one
        for (int i1 = 0; i1 < level; i1++) {
            stream.skip(offsets[i1]);
        }
        readHeader(stream);
        mapWidth = stream.readByte();
        mapHeight = stream.readByte();
        viewColumn = 0;
        viewRow = 0;
        viewX = 0;
        viewY = 0;
        visibleColumns = 5;
        visibleRows = 19;
        grid = new Building[mapHeight][mapWidth];
        readTiles(stream, null, null, true);
        prepareTiles();
        centerView();
        int row = mapHeight;
        while (--row >= 0) {
            int column = mapWidth;
            while (--column >= 0) {
                Building cell = grid[row][column];
                // Buildings start at full condition (1000). Production time is stored in units of
                // 100, the same as the timers.
                if (cell.type >= 6 && cell.type != 12 && cell.type != 11) {
                    cell.condition = 1000;
                    if (cell.product != -1) {
                        cell.productionTime = (short) (productionTimes[cell.type - 6][cell.product] * 100);
                    }
                }
            }
        }
        stream.close();
        // Workers and statistics depend on the finished grid, so they come last.
        placeWorkers();
        updateStatistics();
    }

    /**
     * Rows are staggered: odd rows shift right by half a tile (36 pixels). Tiles are 72 pixels
     * wide and rows step 18 pixels, so rows overlap.
     */
    private void drawBoard(Graphics cData) {
        int i = viewRow + visibleRows < mapHeight ? viewRow + visibleRows : mapHeight;
        int j = cursorX;
        int k = cursorY;
        int l = viewRow;
        // If no row is visible, the view is reset and recentred on the city instead of drawing.
        if (i > 0 && l < i) {
            int i1 = viewY;
            for (; l < i; l++) {
                int j1 = viewColumn;
                int k1 = j1 + visibleColumns < mapWidth ? j1 + visibleColumns : mapWidth;
                if (k1 <= 0) {
                    visibleColumns = 5;
                    mapWidth = grid.length;
                    viewColumn = 0;
                    moveCursor(city.column, city.row);
                    centerView();
                    return;
                }
                int l1 = viewX;
                if ((l & 1) > 0) {
                    l1 += 36;
                }
                for (; j1 < k1; j1++) {
                    // The cursor tile is skipped here and drawn last, so it sits on top of its
                    // neighbours.
                    if (j1 != j || l != k) {
                        drawTile(cData, j1, l, l1, i1, 0);
                    }
                    l1 += 72;
                }
                i1 += 18;
            }
            int l2 = viewX + (j - viewColumn) * 72 + ((k & 1) > 0 ? 36 : 0);
            int i2 = viewY + (k - viewRow) * 18;
            // The cursor tile is drawn in mode 2 when limit is 205 and in mode 1 otherwise.
            if (limit == 205) {
                drawTile(cData, j, k, l2, i2, 2);
            } else {
                drawTile(cData, j, k, l2, i2, 1);
            }
            return;
        }
        visibleRows = 19;
        mapHeight = grid[0].length;
        viewRow = 0;
        moveCursor(city.column, city.row);
        centerView();
    }
}
