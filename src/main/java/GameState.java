/*
 * Holds one object's mutable data in package-private fields with starting values: stage 1, speed
 * 20, recipe 0, overlayFrame -1, three-entry amounts and capacities, fourteen stock counters and
 * an empty walkers vector.
 */
import java.util.Vector;

public class GameState {
    byte type;
    byte frame;
    byte stage = 1;
    byte level;
    byte pendingLevel;
    byte recipe = 0;
    short[] amounts = new short[3];
    short[] capacities = new short[3];
    int[] stock = new int[14];
    short buildTimer;
    byte speed = 20;
    short upkeepTimer;
    short productionTimer;
    short upkeepDue;
    short upkeepOffset;
    Vector walkers = new Vector();
    Villager resident;
    Villager worker;
    byte[] slots = new byte[8];
    byte effectCount;
    byte column;
    byte row;
    byte overlayFrame = -1;
    boolean marked = false;
    boolean selected = false;
    boolean animatingBack = false;

    public GameState() {
        // Pre-decrementing from 8 visits indices 7 down to 0, covering all eight slots.
        int i = 8;

        // Every slot starts at -1, the same start value overlayFrame uses.
        while(--i >= 0) {
            this.slots[i] = -1;
        }

    }
}
