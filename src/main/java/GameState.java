import java.util.Vector;

public class GameState {
    byte phase;
    byte level;
    byte stage = 1;
    byte direction;
    byte facing;
    byte state = 0;
    short[] positionX = new short[3];
    short[] positionY = new short[3];
    int[] counters = new int[14];
    short tick;
    byte speed = 20;
    short health;
    short food;
    short wood;
    short gold;
    Vector events = new Vector();
    Villager front;
    Villager back;
    byte[] slots = new byte[8];
    byte cursor;
    byte count;
    byte index;
    byte target = -1;
    boolean dirty = false;
    boolean selected = false;
    boolean visible = false;

    public GameState() {
        int i = 8;

        // Every slot starts at -1, the same start value target uses.
        while(--i >= 0) {
            this.slots[i] = -1;
        }

    }
}
