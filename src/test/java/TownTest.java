import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/**
 * The town runs by itself: the economy, villagers and groups, and fast-forward.
 * Level 4 ("Planks from wood", index 3): a 7x19 map, the town hall at column 2, row 10.
 */
public class TownTest {
    private static final int SOFT_LEFT = EmulatorHarness.SOFT_LEFT;
    private Play play;
    private Townsmen3 game;

    @After
    public void stop() {
        if (play != null) {
            play.stop();
        }
    }

    /** Starts the level, unlocked as if the three before it had been won. */
    private void start() throws Exception {
        play = new Play(null);
        game = play.game;
        play.toMainMenu();
        // Needed so that index 3 is in the level list.
        game.progressData[1] = 3;
        play.startLevel(3);
        // Messages the level starts with are read first.
        assertTrue(play.host.waitFor(() -> {
            if (game.pageIndex == 208) {
                play.box('5');
            }
            // The map has run more than two ticks with no message left.
            return game.pageIndex == 202 && game.messageQueue.isEmpty() && game.elapsedTicks > 2;
        }, 30000));
    }

    /** Places a building on a free tile as the build menu does. */
    private GameState build(int col, int row, int type) {
        GameState cell = game.grid[row][col];
        // Done between frames, so no tick sees the building half placed.
        play.hold(() -> game.constructBuilding(cell, type));
        return cell;
    }

    /** Plays on with fast-forward (no notice pending) until done, reading the messages that come. */
    private void advance(BooleanSupplier done) {
        assertTrue(play.host.waitFor(() -> {
            if (done.getAsBoolean()) {
                return true;
            }
            if (game.pageIndex == 208) {
                play.box('5');
            } else if (game.pageIndex == 202 && !game.fastForward && game.orders[0][1] + game.orders[1][1] + game.orders[2][1] == 0) {
                play.key(SOFT_LEFT);
            }
            return false;
        }, 60000));
    }

    private void waitFor(BooleanSupplier done) {
        assertTrue(play.host.waitFor(done, 20000));
    }

    /** True when the villager is in the list of the tile it stands on, and in no other. */
    private boolean onItsTile(Villager v) {
        for (int row = 0; row < game.mapHeight; row++) {
            for (int col = 0; col < game.mapWidth; col++) {
                // Each tile's list must hold the villager exactly when the villager stands on that
                // tile.
                if (game.grid[row][col].walkers.contains(v) != (row == v.posY && col == v.posX)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean offTheMap(Villager v) {
        for (int row = 0; row < game.mapHeight; row++) {
            for (int col = 0; col < game.mapWidth; col++) {
                if (game.grid[row][col].walkers.contains(v)) {
                    return false;
                }
            }
        }
        return true;
    }

    // The days pass, a workshop is built, takes wood from the town hall and sends planks.
    @Test
    public void economyRunsByItself() throws Exception {
        start();
        int day = game.elapsedDays;
        int[] store = game.city.stock;
        int wood = store[0];
        GameState workshop = build(2, 12, 9);
        assertTrue(workshop.buildTimer > 0);
        advance(() -> store[8] > 0);
        assertTrue(game.elapsedDays > day);
        assertEquals(0, workshop.buildTimer);
        assertEquals(0, workshop.level);
        assertEquals(20, workshop.speed);
        // 20 wood for the building, then 2 for each batch of 2 planks.
        assertTrue(store[0] <= wood - 22);
        assertEquals(2, store[8]);
    }

    // Upkeep is paid each period from the stock; a building that cannot pay stops and
    // raises its notice once; the left soft key then shows the notice instead of fast-forward.
    @Test
    public void upkeepIsPaidOrTheBuildingStops() throws Exception {
        start();
        int[] store = game.city.stock;
        GameState workshop = build(2, 12, 9);
        advance(() -> workshop.buildTimer == 0 && workshop.upkeepTimer > 0);
        // Fast-forward must be off, so that the period end forced below passes at the normal pace.
        waitFor(() -> !game.fastForward);
        int[] before = new int[2];
        // Skips to the end of the period.
        play.hold(() -> {
            before[0] = store[9];
            before[1] = store[2] + store[3] + store[4];
            // The period then ends on the next tick, and the timer reloads to more than 1.
            workshop.upkeepTimer = 1;
        });
        waitFor(() -> workshop.upkeepTimer > 1);
        // One period costs 3 of good 9 and 1 from goods 2 to 4 together.
        assertEquals(before[0] - 3, store[9]);
        assertEquals(before[1] - 1, store[2] + store[3] + store[4]);
        assertEquals(20, workshop.speed);

        play.hold(() -> {
            // Good 9 is emptied, so the next period cannot be paid.
            store[9] = 0;
            workshop.upkeepTimer = 1;
        });
        waitFor(() -> workshop.upkeepTimer > 1);
        assertEquals(0, workshop.speed);
        assertEquals(-1, workshop.recipe);
        assertEquals(45, game.orders[0][7]);
        assertSame(workshop, game.orderCells[0]);
        // A later unpaid period lowers this count and does not raise the notice anew.
        int left = game.orders[0][1];
        assertTrue(left > 0);
        play.hold(() -> workshop.upkeepTimer = 1);
        waitFor(() -> workshop.upkeepTimer > 1);
        assertTrue(game.orders[0][1] < left);

        // With a notice pending, SOFT_LEFT clears it and moves the cursor to the workshop at
        // (2,12), and fast-forward does not start.
        play.key(SOFT_LEFT);
        assertFalse(game.fastForward);
        assertEquals(0, game.orders[0][1]);
        assertEquals(2, game.cursorX);
        assertEquals(12, game.cursorY);
    }

    // A lodge's resident and worker appear with it; both walk the staggered grid to the
    // town hall and back, from one tile's list to the next, the worker with wood; the store keeps
    // what fits; pulling the lodge down takes both off the map.
    @Test
    public void villagersWalkBetweenTheirBuildingAndTheTownHall() throws Exception {
        start();
        int[] store = game.city.stock;
        GameState lodge = build(3, 12, 6);
        Villager worker = lodge.worker;
        Villager resident = lodge.resident;
        assertTrue(lodge.walkers.contains(worker) && lodge.walkers.contains(resident));
        assertSame(game.city, worker.targetCell);
        play.hold(() -> {
            lodge.buildTimer = 1; // skips the building time
            resident.timer = 1; // and the resident's rest
            // One below the cap of 60, so a load of 2 adds only 1 and the store keeps what fits.
            store[0] = 59;
        });
        Set<Integer> cells = new HashSet<>();
        int[] carried = new int[1];
        boolean[] visited = new boolean[1];
        waitFor(() -> {
            // Encoded as col*100+row: for example, 211 is column 2, row 11.
            cells.add(worker.posX * 100 + worker.posY);
            carried[0] = Math.max(carried[0], worker.carried);
            visited[0] |= resident.posX == 2 && resident.posY == 10;
            return store[0] > 59 && worker.posX == 3 && worker.posY == 12;
        });
        // |= keeps the flag set once the resident has reached the town hall.
        waitFor(() -> visited[0] |= resident.posX == 2 && resident.posY == 10);
        waitFor(() -> resident.state == 1 && resident.posX == 3 && resident.posY == 12);
        // From (3,12) up to the town hall at (2,10) through (2,11).
        assertTrue(cells.toString(), cells.contains(211) && cells.contains(210));
        assertEquals(2, carried[0]);
        assertEquals(60, store[0]);
        play.hold(() -> {
            // Checked between frames, while no walker is in the middle of moving from one list to
            // the next.
            assertTrue(onItsTile(worker) && onItsTile(resident));
            game.downgradeBuilding(lodge, false);
        });
        assertNull(lodge.worker);
        assertNull(lodge.resident);
        assertTrue(offTheMap(worker) && offTheMap(resident));
    }

    // A caravan house sends a group for one period's upkeep; it walks to the map's corner,
    // waits there and comes back with goods; then the group is gone and another may leave.
    @Test
    public void groupLeavesFromTheCornerAndComesBackWithGoods() throws Exception {
        start();
        int[] store = game.city.stock;
        store[8] = 5; // the planks it costs
        GameState caravan = build(3, 12, 14);
        play.hold(() -> caravan.buildTimer = 1);
        waitFor(() -> caravan.buildTimer == 0 && caravan.speed == 20);
        int gold = store[9];
        play.toMap();
        play.hold(() -> game.moveCursor(3, 12));
        play.key(EmulatorHarness.FIRE); // its menu: send a group
        // Steps right until the entry after the cursor is 115; FIRE then picks it.
        while (game.menuEntries[game.menuCursor + 1] != 115) {
            play.key(EmulatorHarness.RIGHT);
        }
        play.key(EmulatorHarness.FIRE);
        assertTrue(play.host.waitFor(() -> game.villagerGroups.size() == 1, 5000));
        play.hold(() -> game.spawnGroup(true, caravan)); // a second one is refused while it is out
        assertEquals(1, game.villagerGroups.size());
        // Only one period's upkeep of 20 was taken, because the second group was refused.
        assertEquals(gold - 20, store[9]);
        Villager member = game.findGroup(game.villagerGroups, caravan)[0];
        // The bottom-right tile: last row, last column.
        GameState corner = game.grid[game.mapHeight - 1][game.mapWidth - 1];
        advance(() -> member.flagged);
        int[] goods = new int[14];
        int[] before = new int[14];
        play.hold(() -> {
            assertTrue(corner.walkers.contains(member));
            System.arraycopy(member.resources, 0, goods, 0, 14);
            System.arraycopy(store, 0, before, 0, 14);
        });
        advance(() -> game.villagerGroups.isEmpty());
        for (int k = 0; k < 14; k++) {
            // Good 9 is added in full; every other good is capped at 60.
            assertEquals("good " + k, k == 9 ? before[k] + goods[k] : Math.min(before[k] + goods[k], 60), store[k]);
        }
        waitFor(() -> offTheMap(member));

        // A group of the other kind may lose members on the way: it is removed all the same.
        play.hold(() -> game.spawnGroup(false, caravan));
        Villager other = game.findGroup(game.villagerGroups, caravan)[0];
        advance(() -> game.villagerGroups.isEmpty());
        assertEquals(game.successCount > 0 ? 4 : 5, other.state);
    }

    // The left soft key runs 100 steps a frame for 5 days, the cursor locked meanwhile.
    @Test
    public void fastForwardRunsFiveDays() throws Exception {
        start();
        int day = game.elapsedDays;
        // Wall-clock time, to show the days were run through faster than the normal pace.
        long began = System.currentTimeMillis();
        play.key(SOFT_LEFT);
        assertTrue(game.fastForward);
        assertTrue(game.actionTaken);
        waitFor(() -> !game.fastForward);
        // 500 steps; at the normal 10 a second they would take 50 s.
        assertTrue(System.currentTimeMillis() - began < 15000);
        assertEquals(day + 5, game.elapsedDays);
        assertFalse(game.actionTaken);
    }

    // The key again stops it at once, and the clock goes on at its normal pace.
    @Test
    public void theKeyAgainStopsFastForward() throws Exception {
        start();
        play.key(SOFT_LEFT);
        assertTrue(game.fastForward);
        play.hold(() -> {
            assertTrue(game.fastForward);
            // Tapped inside hold, so it lands between frames while fast-forward is still seen on.
            play.tap(SOFT_LEFT);
        });
        waitFor(() -> !game.fastForward);
        assertFalse(game.actionTaken);
        int[] ticks = new int[1];
        play.hold(() -> ticks[0] = game.elapsedTicks);
        assertTrue(game.elapsedDays < 5);
        waitFor(() -> game.elapsedTicks > ticks[0] + 5);
        // Between 6 and 49 ticks passed, which fits the normal pace and not 100 steps a frame.
        assertTrue(game.elapsedTicks < ticks[0] + 50);
    }
}
