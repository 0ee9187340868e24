import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen3 extends MIDlet implements CommandListener, ItemCommandListener {
    private GameCanvas canvas;
    public static int tickCount;
    public int screenId;

    public long cursorMoveTime;
    public boolean cursorHintShown;
    public boolean markerVisible = false;
    public byte lowFoodFlag = 0;
    static short[][][] costs;
    public String[] nameEntries = new String[5];
    public String playerName;
    public Tile city;
    byte[] slotValues = new byte[55];
    short[] slotXs = new short[55];
    short[] slotYs = new short[55];

    byte[] keys = new byte[2];
    boolean hasMapIndex = true;
    byte mapIndex = 0;
    Vector eventList = new Vector();
    static byte[][][] mapLayers;
    public int mapCols;
    public int mapRows;
    public int scrollCol;
    public int scrollRow;
    public int scrollX;
    public int scrollY;
    public int topInset;
    public int viewCols;
    public int viewRows;
    public Tile[][] grid;
    public byte animationHold = 0;
    char[] textBuffer;
    int[] slotMap = {0, -1, 0, 1, 2, -1, 3, -1, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 2, 13, 0, 14, 0, 15, 0, 25};
    int frame = 0;
    public int cursorX;
    public int cursorY;
    public int lastCursorX;
    public int lastCursorY;
    int idleTicks = 0;
    Vector flaggedGroups = new Vector(1);

    private void drawTile(Graphics g, int gridX, int gridY, int x, int y, int selected) {
        Tile tile = grid[gridY][gridX];
        int phaseWithDirection = tile.phase;
        // A tile that is still counting down, has phase 6 or above and faces 1 uses entry 16 of
        // slotMap instead of its own phase.
        if (tile.tick > 0 && tile.phase >= 6 && tile.facing == 1) {
            phaseWithDirection = 16;
        }
        // slotMap holds two sprite slots per phase, at 2*phase and 2*phase+1. A value of -1 means
        // nothing is drawn for that layer.
        int slot_a = slotMap[2 * phaseWithDirection];
        if (slot_a != -1) {
            byte level = tile.level;
            // For phase 6 and above the first layer always uses frame 0. The level is kept for the
            // animated second layer.
            if (tile.phase >= 6) {
                level = 0;
            }
            slotValues[slot_a] = level;
            slotXs[slot_a] = (short) x;
            slotYs[slot_a] = (short) y;
            drawSprite(g, slot_a);
        }
        if (selected == 1) {
            slotValues[16] = 0;
            slotXs[16] = (short) x;
            slotYs[16] = (short) y;
            drawSprite(g, 16);
        }
        int slot_b = slotMap[2 * phaseWithDirection + 1];
        if (slot_b != -1) {
            if (tile.tick == 0 && tile.phase >= 6) {
                if (tile.state > -1 && this.screenId != 204 && this.screenId != 209) {
                    if (this.animationHold == 0) {
                        // ping-pong the animation frame between 1 and 3
                        if (tile.visible && tile.phase != 15) {
                            tile.level--;
                            if (tile.level <= 1) {
                                tile.visible = false;
                            }
                        } else {
                            tile.level++;
                            if (tile.level >= 3) {
                                tile.visible = true;
                            }
                        }
                        // Wraps the level into the sprite's frame range. For other phases a wrap
                        // to 0 is lifted back to 1, so frame 0 is only ever shown for phase 15.
                        tile.level %= frameCount(slot_b);
                        if (tile.level == 0 && tile.phase != 15) {
                            tile.level = 1;
                        }
                    }
                } else {
                    // A tile with a negative state, or any tile while screen 204 or 209 is open,
                    // is frozen on frame 1.
                    tile.level = 1;
                }
            }
            // For phase 6 and above, frame 0 of the second sprite is drawn first as a base, then
            // the current frame is drawn over it.
            if (tile.phase >= 6) {
                slotValues[slot_b] = 0;
                slotXs[slot_b] = (short) x;
                slotYs[slot_b] = (short) y;
                drawSprite(g, slot_b);
            }
            slotValues[slot_b] = tile.level;
            slotXs[slot_b] = (short) x;
            slotYs[slot_b] = (short) y;
            drawSprite(g, slot_b);
        }
        if (tile.target != -1) {
            slotValues[20] = tile.target;
            slotXs[20] = (short) (x + 32);
            slotYs[20] = (short) (y + 26);
            drawSprite(g, 20);
        }

        int size = tile.events.size();
        // On screen 209 the events of the tile under the cursor are not drawn. Events are drawn
        // from last to first.
        if (this.screenId != 209 || this.grid[this.cursorY][this.cursorX] != tile) {
            while (true) {
                size--;
                if (size < 0) {
                    break;
                }
                ((TileEvent) tile.events.elementAt(size)).draw(g);
            }
        }
        // findBestTile returns null when no tile matches, and the next line reads maybe.count
        // without a check. So a phase-3 tile must exist whenever a phase-3 tile is drawn.
        Tile maybe = findBestTile(this.city.count, this.city.index, 3, -1, false);
        if (tile.phase == 3 && gridX == maybe.count && gridY == maybe.index) {
            int food = 32;
            if (this.lowFoodFlag == (byte) 1) {
                food = 42;
            }
            // frame toggles between 0 and 1. It advances once for each qualifying tile drawn, not
            // once per screen, unless animationHold is set.
            if (this.animationHold == (byte) 0) {
                frame++;
                frame %= 2;
            }
            if (this.markerVisible) {
                this.slotValues[food] = (byte) frame;
                this.slotXs[food] = (short) x;
                this.slotYs[food] = (short) y;
                drawSprite(g, food);
            }
        }
        // The bottom-right tile of the map, when it has phase 3, gets the marker whenever a
        // flagged group exists. It is offset by 10 and 40 pixels.
        if (tile.phase == 3 && gridX == this.mapCols - 1 && gridY == this.mapRows - 1) {
            int food2 = 32;
            if (this.lowFoodFlag == (byte) 1) {
                food2 = 42;
            }
            if (this.animationHold == (byte) 0) {
                frame++;
                frame %= 2;
            }
            if (findFlaggedGroup(flaggedGroups) != -1) {
                this.slotValues[food2] = (byte) frame;
                this.slotXs[food2] = (short) (x + 10);
                this.slotYs[food2] = (short) (y + 40);
                drawSprite(g, food2);
            }
        }

        // tile.slots counts how many of the 8 selected entries are not -1. The scan walks down
        // from index 7 and stops once that many have been drawn.
        int cnt = tile.slots;
        int e = 8;
        while (cnt > 0 && --e >= 0) {
            if (tile.selected[e] != -1) {
                drawEffects(g, tile.selected[e]);
                cnt--;
            }
        }
        // The dirty marker is hidden only for the cursor tile, and only while screen 204 or 209 is
        // open.
        if (tile.dirty && (!(this.screenId == 209 || this.screenId == 204) || this.grid[this.cursorY][this.cursorX] != tile)) {
            int slot = 38;
            if (tile.selected2) {
                slot = 39;
            }
            this.slotValues[slot] = (byte) 0;
            this.slotXs[slot] = (short) (x + 34 + 2);
            this.slotYs[slot] = (short) (y + 36);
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
        int viewRight = (tileToPixelX(this.cursorX, this.cursorY) + 72) - 240;
        if (viewRight >= 0) {
            this.scrollX -= viewRight;
            while (this.scrollX <= -144 && this.scrollCol < this.mapCols - 1) {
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
        int viewBottom = (tileToPixelY(this.cursorY) + 36) - 299;
        if (viewBottom >= 0) {
            this.scrollY -= viewBottom;
            while (this.scrollY < -36 && this.scrollRow < this.mapRows - 1) {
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
            } else if (this.scrollCol + this.viewCols >= this.mapCols) {
                this.scrollCol = this.mapCols - this.viewCols;
            }
            this.scrollRow = tileY - this.viewRows / 2;
            if (this.scrollRow < 0) {
                this.scrollRow = 0;
            } else if (this.scrollRow + this.viewRows >= this.mapRows) {
                this.scrollRow = this.mapRows - this.viewRows;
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
     * Returns the smaller value in column 4 of commandTable across the tile's two sprite slots.
     * When the first slot is -1 the start value is 0, so any negative second value wins. Otherwise
     * 0 is returned.
     */
    public int getTileCost(Tile tile) {
        int slot1 = slotMap[2 * tile.phase];
        short cheapest = 0;
        if (slot1 != -1) {
            cheapest = commandTable[slot1 * 5 + 4];
        }
        int slot2 = slotMap[2 * tile.phase + 1];
        if (slot2 != -1 && commandTable[slot2 * 5 + 4] < cheapest) {
            cheapest = commandTable[slot2 * 5 + 4];
        }
        return cheapest;
    }

    public int countTilesOfType(int phase) {
        int count = 0;
        for (int r = this.mapRows; --r >= 0; ) {
            for (int c = this.mapCols; --c >= 0; ) {
                if (grid[r][c].phase == phase) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Phases 17 to 20 are pseudo-types: 17 and 18 match broad sets of phases with some excluded,
     * 19 matches only dirty tiles, and 20 matches only phase 10. Tiles still counting down never
     * match, except for phases 11 and 12. With groupFlag set and groupIndex not -1, tiles need a
     * non-zero count, in counters for phase 6 and above or in yields below 6.
     */
    public Vector findTiles(int phase, boolean groupFlag, int groupIndex) {
        Vector result = new Vector();
        for (int r = this.mapRows; --r >= 0; ) {
            for (int c = this.mapCols; --c >= 0; ) {
                Tile tile = grid[r][c];
                if ((tile.phase != phase && phase != 17 && phase != 18 && phase != 19 && phase != 20 || tile.tick != 0
                        || (tile.dirty || phase == 19 || phase == 20) && (!tile.dirty || phase != 19 && phase != 20))
                        && (tile.phase != phase || phase != 11 && phase != 12)
                        || (tile.phase == 11 || tile.phase == 12 || tile.phase == 10 || tile.phase == 3 || tile.phase == 2) && phase == 17
                        || (tile.phase == 11 || tile.phase == 12) && phase == 18
                        || tile.phase == 10 && tile.state == -1 && phase != 20
                        || phase == 20 && tile.phase != 10) {
                    continue;
                }
                if (tile.phase >= 6) {
                    if (!groupFlag || groupIndex == -1 || groupFlag && tile.counters[groupIndex] != 0) {
                        result.addElement(tile);
                    }
                } else if (!groupFlag || groupIndex == -1 || groupFlag && tile.yields[groupIndex] != 0) {
                    result.addElement(tile);
                }
            }
        }
        return result;
    }

    public Tile findFirstOfType(int phase) {
        for (int r = this.mapRows; --r >= 0; ) {
            for (int c = this.mapCols; --c >= 0; ) {
                Tile tile = grid[r][c];
                if (tile.phase == phase && tile.tick == 0) {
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
    public Tile findBestTile(int sortX, int sortY, int phase, int groupFlag, boolean requireAssigned) {
        Vector tiles = findTiles(phase, requireAssigned, groupFlag);
        int size = tiles.size();
        if (size == 0) {
            return null;
        }
        if (size == 1) {
            return (Tile) tiles.elementAt(0);
        }
        int[] distances = new int[size];
        for (int j = size; --j >= 0; ) {
            Tile obj = (Tile) tiles.elementAt(j);
            distances[j] = stepsBetween(sortX, sortY, obj.count, obj.index);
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
                    Tile objA = (Tile) tiles.elementAt(k);
                    Tile objB = (Tile) tiles.elementAt(k + 1);
                    if (distances[k] == distances[k + 1] && (groupFlag == -1
                            || phase == 10 && (objA.counters[groupFlag] == -1 || objB.counters[groupFlag] != -1 && objA.counters[groupFlag] >= objB.counters[groupFlag])
                            || phase != 10 && (objA.yields[groupFlag] == -1 || objB.yields[groupFlag] != -1 && objA.yields[groupFlag] >= objB.yields[groupFlag]))) {
                        passCount++;
                    } else {
                        passCount = 0;
                        int tmp = distances[k];
                        distances[k] = distances[k + 1];
                        distances[k + 1] = tmp;
                        tiles.setElementAt(objB, k);
                        tiles.setElementAt(objA, k + 1);
                    }
                }
            }
        }
        return (Tile) tiles.elementAt(0);
    }

    public Tile pickRandomTile(int tickLimit, int stateLimit) {
        Vector candidates = new Vector();
        for (int r = this.mapRows; --r >= 0; ) {
            for (int c = this.mapCols; --c >= 0; ) {
                Tile tile = grid[r][c];
                // Candidates have phase 6 or above, are not counting down, and are not phase 11,
                // 12 or 14. Phase 13 counts only when its direction is not 0.
                if (tile.phase >= 6 && tile.direction <= tickLimit && tile.state >= stateLimit && tile.tick == 0 && tile.phase != 12 && tile.phase != 11 && (tile.phase != 13 || tile.direction != 0) && tile.phase != 14) {
                    candidates.addElement(tile);
                }
            }
        }
        if (candidates.size() > 0) {
            return (Tile) candidates.elementAt(randomInt(0, candidates.size() - 1));
        }
        return null;
    }

    public Tile pickRandomOfTypes(byte[] acceptableTypes) {
        Vector candidates = new Vector();
        for (int r = this.mapRows; --r >= 0; ) {
            for (int c = this.mapCols; --c >= 0; ) {
                Tile tile = grid[r][c];
                if (tile.tick == 0) {
                    // A tile matches at most once unless acceptableTypes lists the same phase
                    // twice. In that case it is added twice, which doubles its chance of being
                    // picked.
                    for (int t = acceptableTypes.length; --t >= 0; ) {
                        if (tile.phase == acceptableTypes[t]) {
                            candidates.addElement(tile);
                        }
                    }
                }
            }
        }
        if (candidates.size() > 0) {
            return (Tile) candidates.elementAt(randomInt(0, candidates.size() - 1));
        }
        return null;
    }

    public void randomizeTileBytes() {
        for (int r = this.mapRows; --r >= 0; ) {
            for (int c = this.mapCols; --c >= 0; ) {
                // Only phases 0 to 5 get a random frame from 0 to 3. Buildings, phase 6 and above,
                // keep their animation level.
                if (grid[r][c].phase >= 0 && grid[r][c].phase < 6) {
                    grid[r][c].level = (byte) randomInt(0, 3);
                }
            }
        }
    }

    /**
     * Maps narrower or shorter than the screen are centred. If the cursor row would land above y
     * 86, whole rows are scrolled back where possible and the remainder is kept as a pixel inset.
     */
    public void centerView() {
        int mapWidth = this.mapCols * 72 + 36;
        if (mapWidth < 240) {
            this.scrollX = (240 - mapWidth) / 2;
        }
        int mapHeight = this.mapRows * 36 / 2;
        if (mapHeight < 299) {
            this.scrollY = (299 - mapHeight) / 2;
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
            this.cursorMoveTime = System.currentTimeMillis();
            this.cursorHintShown = false;
            centerView();
            this.lastCursorX = this.cursorX;
            this.lastCursorY = this.cursorY;
        }
    }

    public void verifyKeys() {
        int result = writeStore(this.keys, 3);
        if (result == 2) {
            gotoScreenWithText(tickCount, getText(33), getText(34));
        } else if (result == 1) {
            gotoScreenWithText(tickCount, getText(33), getText(36));
        }
    }

    public void restoreKeys() {
        byte[] data = readStoreBytes(3);
        // A 1-byte result is treated as an empty store. At most keys.length bytes are copied.
        if (data.length > 1) {
            System.arraycopy(data, 0, this.keys, 0, this.keys.length < data.length ? this.keys.length : data.length);
        }
    }

    /**
     * Layout: count byte, a bitmask of the entries that are exactly 10 characters, then each entry
     * as 10 bytes or as its first byte only. Then a length byte and the player name in UTF.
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
            if (this.playerName != null) {
                dataOut.writeByte((byte) this.playerName.length());
                dataOut.writeUTF(this.playerName);
            } else {
                dataOut.writeByte(0);
            }
            int result = writeStore(out.toByteArray(), 2);
            if (result == 2) {
                gotoScreenWithText(tickCount, getText(33), getText(34));
            } else if (result == 1) {
                gotoScreenWithText(tickCount, getText(33), getText(36));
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
                    this.playerName = dataIn.readUTF();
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

    public void saveIntPair(int[] values) {
        ByteArrayOutputStream out = null;
        DataOutputStream dataOut = null;
        try {
            out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);
            dataOut.writeInt(values[0]);
            dataOut.writeInt(values[1]);
            int result = writeStore(out.toByteArray(), 6);
            if (result == 2) {
                gotoScreenWithText(tickCount, getText(33), getText(34));
            } else if (result == 1) {
                gotoScreenWithText(tickCount, getText(33), getText(36));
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

    public int[] loadIntPair() {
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
     * Non-building tiles, and phase-10 tiles with selected2 set, are skipped. Every other index is
     * weighted by the city's entry in mapLayers[1]. Index 9 is added unweighted. The cost rows 1
     * and 2 are only added once direction exceeds 0 and 1.
     */
    public int computeScore() {
        int total = 0;
        for (int r = 0; r < this.mapRows; r++) {
            for (int c = 0; c < this.mapCols; c++) {
                Tile tile = grid[r][c];
                if (!(tile.phase < 6 || tile.phase == 10 && tile.selected2)) {
                    for (int j = 0; j < 14; j++) {
                        if (j != 9) {
                            total = total + tile.counters[j] * mapLayers[1][this.city.direction][j] + costs[tile.phase - 6][0][j] * mapLayers[1][this.city.direction][j];
                            if (tile.direction > 0) {
                                total += costs[tile.phase - 6][1][j] * mapLayers[1][this.city.direction][j];
                            }
                            if (tile.direction > 1) {
                                total += costs[tile.phase - 6][2][j] * mapLayers[1][this.city.direction][j];
                            }
                        } else {
                            total = total + tile.counters[9] + costs[tile.phase - 6][0][j];
                            if (tile.direction > 0) {
                                total += costs[tile.phase - 6][1][j];
                            }
                            if (tile.direction > 1) {
                                total += costs[tile.phase - 6][2][j];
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
    public void tick() {
        this.idleTicks++;
        if (this.idleTicks >= 1000) {
            this.idleTicks = 0;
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
            saveStock(dataOut);
            saveItemGroups(dataOut);
            int result = writeStore(out.toByteArray(), slotOffset);
            if (result == 2) {
                gotoScreenWithText(tickCount, getText(33), getText(34));
            } else if (result == 1) {
                gotoScreenWithText(tickCount, getText(33), getText(36));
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
            gotoScreenWithText(tickCount, getText(33), getText(35));
        } else {
            ByteArrayInputStream inputStream = null;
            DataInputStream dataIn = null;
            try {
                inputStream = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(inputStream);
                loadSettings(dataIn);
                boolean[][] occupied = new boolean[this.mapRows][this.mapCols];
                boolean[][] occupied2 = new boolean[this.mapRows][this.mapCols];
                if (this.hasMapIndex) {
                    this.mapIndex = dataIn.readByte();
                    // skip the preceding maps in the "/m" resource to reach the saved one
                    DataInputStream methods = new DataInputStream(getClass().getResourceAsStream("/m"));
                    short[] sizes = readShortArray(methods);
                    for (int i = 0; i < this.mapIndex; i++) {
                        methods.skip(sizes[i]);
                    }
                    readLayers(methods);
                }
                // Each of these sections fails on its own, so the rest still loads. A failure in
                // stock or item groups aborts the whole load, including the cursor reset.
                try {
                    loadCells(dataIn, occupied, occupied2, false);
                } catch (Exception e) {
                }
                try {
                    loadCellSprites(dataIn, occupied, occupied2);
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
                loadStock(dataIn);
                loadItemGroups(dataIn);
                this.cursorX = 0;
                this.cursorY = 0;
                // lastCursor is set apart from cursor so the next onCursorChanged always sees a
                // change and recentres.
                this.lastCursorX = 2;
                this.lastCursorY = 2;
                this.viewCols = 5;
                this.viewRows = 19;
                this.scrollCol = 0;
                this.scrollRow = 0;
                this.scrollX = 0;
                this.scrollY = 0;
                moveCursor(this.city.count, this.city.index);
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
}
