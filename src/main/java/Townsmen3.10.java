import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Townsmen3 extends MIDlet implements CommandListener, ItemCommandListener {

    public static int appState;
    private GameScreen canvas;
    private List menuList;
    static byte[] iconTable;
    char[] charBuffer;

    public static Random random = new Random();
    public byte taxRate = 50;
    public boolean primaryEventsEnabled = true;
    public boolean secondaryEventsEnabled = false;
    public boolean eventOccurred = false;

    // Queued commands, each a short[] of {kind, mode, value}
    Vector commands = new Vector();
    // Per-layer tile entries and ops read by readLayers
    Vector layer0Tiles = new Vector();
    Vector layer1Tiles = new Vector();
    Vector layer0Ops = new Vector();
    Vector layer1Ops = new Vector();
    Vector layer2Tiles = new Vector();
    Vector layer3Tiles = new Vector();
    Vector layer2Ops = new Vector();
    Vector layer3Ops = new Vector();
    Vector evenLayerTiles = new Vector();
    Vector oddLayerTiles = new Vector();
    Vector evenLayerOps = new Vector();
    Vector oddLayerOps = new Vector();

    public int mapWidth;
    public int mapHeight;

    public int[] iconOrder = new int[] {
        0,
        10, 2, 3,
        7, 1, 4,
        11, 5, 6,
        13, 12, 14,
        15
    };

    public Vector villagers = new Vector();
    public Villager activeVillager = null;
    public int eventTimer = 1000;

    // Each layer holds three lists of tile entries followed by its ops; a count of -1 leaves the layer empty
    public void readLayers(DataInputStream stream) throws Exception {
        this.layer0Tiles = new Vector();
        this.layer1Tiles = new Vector();
        this.layer0Ops = new Vector();
        this.layer1Ops = new Vector();
        this.layer2Tiles = new Vector();
        this.layer3Tiles = new Vector();
        this.layer2Ops = new Vector();
        this.layer3Ops = new Vector();
        this.evenLayerTiles = new Vector();
        this.oddLayerTiles = new Vector();
        this.evenLayerOps = new Vector();
        this.oddLayerOps = new Vector();
        Vector vector;
        Vector vector2;
        int number;
        short[] tile;
        byte dimension = stream.readByte();
        for (int layer = 0; layer < dimension; layer++) {

            vector = new Vector();
            vector2 = new Vector();
            short tileIndex;
            short yield;
            short material;
            byte layerTile;
            byte layerMaterials;
            number = stream.readByte();
            // A count of -1 skips all three tile lists and the ops, so tile and op lists are both
            // stored as the fresh empty Vectors made above.
            if (number != -1) {
                while (number > 0) {
                    --number;
                    tile = new short[4];
                    tile[0] = 0;
                    // The first byte packs two nibbles, with the index in bits 0-3 and the
                    // material in bits 4-7. For example, 0xA3 gives index 3 and material 10. The &
                    // 0xF after the shift drops the sign extension of the byte, so material is
                    // always 0..15.
                    layerTile = (byte)stream.read();
                    tileIndex = (short)(layerTile & 0xF);
                    tile[1] = tileIndex;
                    material = (short)(layerTile >> 4 & 0xF);
                    tile[3] = material;
                    // Only index 9 carries a two-byte yield. Every other index reads a single
                    // signed byte, -128..127, so the stream layout depends on this test.
                    if (tileIndex != 9) {
                        yield = (short)stream.readByte();
                        tile[2] = yield;
                    } else {
                        yield = stream.readShort();
                        tile[2] = yield;
                    }
                    vector.addElement(tile);
                }
                number = stream.readByte();
                while (number > 0) {
                    --number;
                    tile = new short[5];
                    tile[0] = 1;
                    layerTile = (byte)stream.read();
                    tileIndex = (short)(layerTile & 0xF);
                    tile[1] = tileIndex;
                    material = (short)(layerTile >> 4 & 0xF);
                    tile[3] = material;
                    // The second byte holds the yield in its low 6 bits (0..63) and the status in
                    // its top 2 bits (0..3). For example, 0xC5 gives yield 5 and status 3.
                    layerMaterials = (byte)stream.read();
                    yield = (short)(layerMaterials & 0x3F);
                    tile[2] = yield;
                    short status = (short)(layerMaterials >> 6 & 3);
                    tile[4] = status;
                    vector.addElement(tile);
                }
                number = stream.readByte();
                while (number > 0) {
                    --number;
                    tile = new short[4];
                    tile[0] = 2;
                    layerTile = (byte)stream.read();
                    tileIndex = (short)(layerTile & 0xF);
                    tile[1] = tileIndex;
                    material = (short)(layerTile >> 4 & 0xF);
                    tile[3] = material;
                    // In this third list the rule is reversed from the first: index 0 is the one
                    // that reads a two-byte yield.
                    if (tile[1] != 0) {
                        yield = (short)stream.readByte();
                        tile[2] = yield;
                    } else {
                        yield = stream.readShort();
                        tile[2] = yield;
                    }
                    vector.addElement(tile);
                }
                vector2 = this.readOps(stream);
            }
            if (layer == 0) {
                this.layer0Tiles = vector;
                this.layer0Ops = vector2;
            } else if (layer == 1) {
                this.layer1Tiles = vector;
                this.layer1Ops = vector2;
            } else if (layer == 2) {
                this.layer2Tiles = vector;
                this.layer2Ops = vector2;
            } else if (layer == 3) {
                this.layer3Tiles = vector;
                this.layer3Ops = vector2;
            } else if (layer % 2 == 0) {
                this.evenLayerTiles.addElement(vector);
                this.evenLayerOps.addElement(vector2);
            } else {
                this.oddLayerTiles.addElement(vector);
                this.oddLayerOps.addElement(vector2);
            }
        }
    }

    // The low 3 bits of each op's first byte select its kind and layout
    public Vector readOps(DataInputStream stream) throws Exception {
        int length;
        Vector ops = new Vector();
        short[] op = null;
        short code;
        short arg;
        byte flags;
        // The count is a signed byte, so a stored value of 128 or more reads as negative and the
        // loop returns an empty Vector.
        byte length2 = stream.readByte();
        byte code2;
        for (length = length2; length > 0; --length) {
            flags = (byte)stream.read();
            code2 = (byte)(flags & 7);
            if (code2 == 0) {
                op = new short[2];
                op[0] = code2;
                // The argument sits in bits 3-6, giving 0..15. Bit 7 is ignored here.
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
            } else if (code2 == 1) {
                op = new short[3];
                op[0] = code2;
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
                code = stream.readShort();
                op[2] = code;
            } else if (code2 == 2) {
                op = new short[4];
                op[0] = code2;
                op[1] = 0;
                // Only bits 3-4 are used, so op[3] is 0..3. op[1] is fixed at 0.
                code = (short)(flags >> 3 & 3);
                op[3] = code;
                code = (short)stream.readByte();
                op[2] = code;
            } else if (code2 == 3) {
                // The read order differs from the slot order. The short goes into op[13], which
                // sits between the single-byte fields op[4..12] and op[14..17].
                op = new short[18];
                op[0] = code2;
                op[1] = 0;
                op[2] = 0;
                code = (short)(flags >> 3 & 3);
                op[3] = code;
                code = stream.readShort();
                op[13] = code;
                code = (short)stream.readByte();
                op[4] = code;
                code = (short)stream.readByte();
                op[5] = code;
                code = (short)stream.readByte();
                op[6] = code;
                code = (short)stream.readByte();
                op[7] = code;
                code = (short)stream.readByte();
                op[8] = code;
                code = (short)stream.readByte();
                op[9] = code;
                code = (short)stream.readByte();
                op[10] = code;
                code = (short)stream.readByte();
                op[11] = code;
                code = (short)stream.readByte();
                op[12] = code;
                code = (short)stream.readByte();
                op[14] = code;
                code = (short)stream.readByte();
                op[15] = code;
                code = (short)stream.readByte();
                op[16] = code;
                code = (short)stream.readByte();
                op[17] = code;
            } else if (code2 == 4) {
                // Two-bit fields stored offset by one, giving values from -1 to 2
                op = new short[23];
                op[0] = code2;
                op[1] = 0;
                op[2] = 0;
                flags = (byte)stream.read();
                // Each op of kind 4 reads four extra bytes holding 16 two-bit fields. A raw 0
                // becomes -1 and a raw 3 becomes 2. Slots 13 to 16 are not read from the stream
                // and always start as 0, -1, 0, -1.
                code = (short)((flags & 3) - 1);
                op[3] = code;
                code = (short)((flags >> 2 & 3) - 1);
                op[4] = code;
                code = (short)((flags >> 4 & 3) - 1);
                op[5] = code;
                code = (short)((flags >> 6 & 3) - 1);
                op[6] = code;
                flags = (byte)stream.read();
                code = (short)((flags & 3) - 1);
                op[7] = code;
                code = (short)((flags >> 2 & 3) - 1);
                op[8] = code;
                code = (short)((flags >> 4 & 3) - 1);
                op[9] = code;
                code = (short)((flags >> 6 & 3) - 1);
                op[10] = code;
                flags = (byte)stream.read();
                code = (short)((flags & 3) - 1);
                op[11] = code;
                code = (short)((flags >> 2 & 3) - 1);
                op[12] = code;
                op[13] = 0;
                op[14] = -1;
                op[15] = 0;
                op[16] = -1;
                code = (short)((flags >> 4 & 3) - 1);
                op[17] = code;
                code = (short)((flags >> 6 & 3) - 1);
                op[18] = code;
                flags = (byte)stream.read();
                code = (short)((flags & 3) - 1);
                op[19] = code;
                code = (short)((flags >> 2 & 3) - 1);
                op[20] = code;
                code = (short)((flags >> 4 & 3) - 1);
                op[21] = code;
                code = (short)((flags >> 6 & 3) - 1);
                op[22] = code;
            } else if (code2 == 5) {
                op = new short[3];
                op[0] = code2;
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
                // Bit 7 doubles as a separate 0/1 flag. It overlaps the top bit of the four-bit
                // argument read just above.
                arg = (short)(flags >> 7 & 1);
                op[2] = arg;
            } else if (code2 == 6) {
                op = new short[2];
                op[0] = code2;
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
                // The stored value is scaled by 5, so op[1] is a multiple of 5 from 0 to 75.
                op[1] *= 5;
            } else if (code2 == 7) {
                op = new short[3];
                op[0] = code2;
                arg = (short)(flags >> 3 & 0xF);
                op[1] = arg;
                code = (short)stream.readByte();
                op[2] = code;
            }
            // Every code from 0 to 7 is handled, so op is always newly built for this entry.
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

    // Maps a tile's phase and state to an icon index; 16 when it has no state, -1 when none fits
    public int tileIndex(GameState tile) {

        // The check on state comes first, so a state of -1 is never used as an array index below.
        if (tile.state == -1) {
            return 16;
        }
        switch (tile.phase) {
            case 10:
                return 5;
            case 11:
                return 6;
            case 12:
                // For phase 12 the state indexes iconOrder directly, so it must be 0..13, the
                // length of iconOrder. This is the same range tick2 draws from when it creates
                // such a tile.
                return this.iconOrder[tile.state];
            case 13:
                return 9;
            case 14:
                return 8;
            default:
                // iconTable has three entries per phase, one for each state 0..2. For example,
                // phase 4 with state 1 reads entry 13. An entry of -1 means no icon.
                byte index = iconTable[tile.phase * 3 + tile.state];
                if (index != -1) {
                    return this.iconOrder[(int)index];
                }
        }
        return -1;
    }

    // Runs one random town event each time the event timer runs out
    public void tick2() {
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
                        int ActivityIndex3 = this.randomInt(0, 2);
                        // With no tiles of kind 11, the only possible event is placing one at a
                        // random spot.
                        buildingCandidates = this.findTiles(11, false, -1);
                        if (buildingCandidates.size() == 0) {
                            GameState choiceTile = this.findBestTile(this.randomInt(0, this.mapWidth), this.randomInt(0, this.mapHeight), 0, -1, false);
                            if (choiceTile != null) {
                                this.assignBuilding(choiceTile, 11);
                                this.moveCursor(choiceTile.count, choiceTile.index);
                                this.addCommand2(0, 147);
                                this.eventOccurred = true;
                            }
                        } else {
                            done2:
                            {
                                // Case 0 only leaves the switch when its chosen tile does not
                                // qualify, and then goes on to the kind-12 checks. Case 1 goes
                                // straight to those checks. Case 2 skips them and only tries to
                                // start a villager.
                                switch (ActivityIndex3) {
                                    case 0:
                                        {
                                            // Above a tax of 50 a building is refreshed. At 50 or
                                            // below, its flag is set instead.
                                            if (this.taxRate > 50) {
                                                int index = this.randomInt(0, buildingCandidates.size() - 1);
                                                tile = (GameState)buildingCandidates.elementAt(index);
                                                if (tile.direction < 2 && tile.tick == 0) {
                                                    this.refreshBuilding(tile);
                                                    this.moveCursor(tile.count, tile.index);
                                                    this.addCommand2(0, 148);
                                                    this.eventOccurred = true;
                                                    break done;
                                                }
                                                break;
                                            }
                                            int index = this.randomInt(0, buildingCandidates.size() - 1);
                                            tile = (GameState)buildingCandidates.elementAt(index);
                                            if (tile.direction != 0) {
                                                this.setBuildingFlag(tile, true);
                                                this.moveCursor(tile.count, tile.index);
                                                this.addCommand2(0, 146);
                                                this.eventOccurred = true;
                                                break done;
                                            }
                                            break;
                                        }
                                    case 1:
                                        break;
                                    case 2:
                                        break done2;
                                    default:
                                        break done;
                                }
                                Vector officerCandidates = this.findTiles(12, false, -1);
                                if (officerCandidates != null && officerCandidates.size() > 0) {
                                    // The tax threshold here is 70 rather than the 50 used above.
                                    if (this.taxRate <= 70) {
                                        int index = this.randomInt(0, officerCandidates.size() - 1);
                                        tile = (GameState)officerCandidates.elementAt(index);
                                        this.setBuildingFlag(tile, true);
                                        this.moveCursor(tile.count, tile.index);
                                        this.addCommand2(0, 143);
                                        this.eventOccurred = true;
                                        break done;
                                    }
                                    int index = this.randomInt(0, officerCandidates.size() - 1);
                                    tile = (GameState)officerCandidates.elementAt(index);
                                    if (tile.direction < 2 && tile.tick == 0) {
                                        this.refreshBuilding(tile);
                                        this.moveCursor(tile.count, tile.index);
                                        this.addCommand2(0, 145);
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
                                worker = this.findBestTile(tile.count, tile.index, 17, -1, false);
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
                                worker = this.findBestTile(tile.count, tile.index, 17, -1, false);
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
                        this.assignBuilding(tile, 11);
                        this.moveCursor(tile.count, tile.index);
                        this.addCommand2(0, 147);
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
                                    if (tile.direction < 2 && tile.tick == 0) {
                                        this.refreshBuilding(tile);
                                        this.moveCursor(tile.count, tile.index);
                                        this.addCommand2(0, 148);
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
                                        // 14 possible states and one excluded, the redraw loop
                                        // below always has an unused state left.
                                        if (officeCandidates.size() < 5) {
                                            tile = this.findBestTile(this.randomInt(0, this.mapWidth), this.randomInt(0, this.mapHeight), 0, -1, false);
                                            if (tile != null) {
                                                this.assignBuilding(tile, 12);
                                                // Pick a state no other such tile has, never 9
                                                int index = 1;
                                                while (index != 0) {
                                                    tile.state = (byte)this.randomInt(0, 13);
                                                    index = 0;
                                                    // A match against any existing tile, or a draw of 9,
                                                    // sets the flag again and forces another draw.
                                                    for (int j = 0; j < officeCandidates.size(); ++j) {
                                                        if (((GameState)officeCandidates.elementAt(j)).state != tile.state && tile.state != 9) {
                                                            continue;
                                                        }
                                                        index = 1;
                                                    }
                                                }

                                                this.moveCursor(tile.count, tile.index);
                                                this.addCommand2(0, 144);
                                                this.eventOccurred = true;
                                                break done;
                                            }
                                        }
                                    } else if (officeCandidates.size() > 0) {
                                        int index = this.randomInt(0, officeCandidates.size() - 1);
                                        tile = (GameState)officeCandidates.elementAt(index);
                                        if (tile.direction < 2 && tile.tick == 0) {
                                            this.refreshBuilding(tile);
                                            this.moveCursor(tile.count, tile.index);
                                            this.addCommand2(0, 145);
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
                        GameState state2 = this.findBestTile(tile.count, tile.index, 19, -1, false);
                        // The tile is changed only if it is not already selected. Setting selected
                        // to false again leaves it as it was.
                        if (state2 != null && !state2.selected) {
                            state2.dirty = false;
                            state2.selected = false;
                            this.moveCursor(state2.count, state2.index);
                            this.addCommand2(0, 141);
                            this.eventOccurred = true;
                        }
                    }
                }
            }
        }
        this.eventTimer = 1000;
    }

    /**
     * Queues a command of kind 1. The mode and value are narrowed to short, so values outside
     * -32768..32767 wrap around.
     */
    public void addCommand2(int mode, int addToIndex) {
        short[] command = new short[3];
        command[0] = 1;
        command[1] = (short)mode;
        command[2] = (short)addToIndex;
        this.commands.addElement(command);
    }
}
