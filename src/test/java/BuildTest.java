/*
 * Each test starts a level through the menus, then presses keys on the map and in the tile, build,
 * cost, trade and tax panels, and checks the results in the game's grid cells, town hall stock and
 * panel data against the static cost, icon and storage tables. Townsmen3.researchLevels is static
 * and level() overwrites its rows for building types 6 to 15, so start() saves a copy of every row
 * and stop() puts them back. Every test calls level() first, and most later steps return to the
 * map page 202 before the next key sequence.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.TreeSet;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Building, upgrading, downgrading and demolishing, trading at the town hall, and the tax slider. */
public class BuildTest {
    /**
     * Resource indexes 0 and 9 and building type 6; tables indexed by building type use type - 6,
     * so the lodge's costs are costs[0].
     */
    private static final int WOOD = 0, GOLD = 9, LODGE = 6;
    private Play play;
    private Townsmen3 game;
    private byte[][] limits;

    @Before
    public void start() throws Exception {
        // Each row is cloned because level() later replaces rows with new arrays, and the static
        // table would otherwise carry one test's limits into the next.
        limits = new byte[16][];
        for (int t = 0; t < 16; t++) {
            limits[t] = Townsmen3.researchLevels[t].clone();
        }
        play = new Play(null);
        game = play.game;
        play.toMainMenu();
    }

    @After
    public void stop() {
        play.stop();
        // Puts back the saved clones, undoing the rows 6..15 that level() replaced.
        for (int t = 0; t < 16; t++) {
            Townsmen3.researchLevels[t] = limits[t];
        }
    }

    /**
     * Starts this level (0 or 1), closes its first messages, and sets the building limits its
     * script's start step sets (level,recipe for lodge hut bakehouse workshop post, -, -, hall,
     * caravan, farm).
     */
    private void level(int level) throws Exception {
        // Level 0 needs no record; for a higher level a two-byte record holding the level number
        // is written to the in-memory record store before the menus are walked.
        if (level > 0) {
            RecordStore progress = RecordStore.openRecordStore("ByteStorage3", true);
            progress.addRecord(new byte[] {0, (byte) level}, 0, 2);
            progress.closeRecordStore();
        }
        play.choose(0);
        play.reach(33);
        play.choose(level);
        // the level's loading screen may take long on a loaded machine
        assertTrue(play.host.waitFor(() -> Townsmen3.currentScreen == 11 && game.pageIndex >= 202, 60000));
        settle();
        // Two entries per building type, read at t * 2 - 12 and t * 2 - 11: for type 6 that is
        // set[0] and set[1], giving {0, 2} on level 0 and {1, 2} on level 1; type 15 reads set[18]
        // and set[19].
        int[] set = level == 0 ? new int[] {0, 2, 0, 2, -1, -1, -1, -1, -1, -1, 0, -1, 0, -1, 0, 2, -1, -1, 0, 2}
                : new int[] {1, 2, 1, 2, 0, 2, -1, -1, -1, -1, 0, -1, 0, -1, 0, 2, -1, -1, 1, 2};
        for (int t = 6; t < 16; t++) {
            Townsmen3.researchLevels[t] = new byte[] {(byte) set[t * 2 - 12], (byte) set[t * 2 - 11]};
        }
    }

    /**
     * Back on the map, with any message boxes the level script queued closed (and a tile menu
     * closed that the release of the select key starting the level may have opened).
     */
    private void settle() {
        play.nextTick();
        play.nextTick();
        // At most 40 rounds: page 208 is closed with '5' through box(), page 203 with the right
        // soft key; a page that never closes leaves the loop bounded and then fails in page(202).
        for (int i = 0; i < 40 && (game.pageIndex == 208 || game.pageIndex == 203); i++) {
            if (game.pageIndex == 208) {
                play.box('5');
            } else {
                play.press(EmulatorHarness.SOFT_RIGHT);
            }
        }
        play.page(202);
    }

    /** Walks the icon strip (6 or, if shorter, 4) to the entry leading to target and selects it. */
    private void choose(int target) {
        // Entries come in (icon, target) pairs and the cursor sits on an icon. With {12, 100, 21,
        // 104} and target 104, the last index is 3, above 4 / 2 = 2, so the strip is walked left
        // with '4'; an entry in the first half is reached with '6'.
        int at = Arrays.asList(Arrays.stream(game.menuEntries).boxed().toArray()).lastIndexOf(target);
        int key = at > game.menuEntries.length / 2 ? '4' : '6';
        // At most 40 presses; the assertion that follows reports the whole strip when the target
        // never comes under the cursor.
        for (int i = 0; i < 40 && game.menuEntries[game.menuCursor + 1] != target; i++) {
            play.press(key);
        }
        assertEquals("no entry " + target + " in " + Arrays.toString(game.menuEntries), target,
                game.menuEntries[game.menuCursor + 1]);
        play.press('5');
    }

    /** Walks the icon strip to the dialog's OK (icon 13) and selects it. */
    private void confirm() {
        // Unlike choose(), this compares the icon under the cursor itself, with at most 10 presses
        // of '6'.
        for (int i = 0; i < 10 && game.menuEntries[game.menuCursor] != 13; i++) {
            play.press('6');
        }
        play.press('5');
    }

    private boolean offers(int target) {
        // Only odd indexes are checked, the targets of the (icon, target) pairs.
        for (int i = 1; i < game.menuEntries.length; i += 2) {
            if (game.menuEntries[i] == target) {
                return true;
            }
        }
        return false;
    }

    private GameState cell() {
        return game.grid[game.cursorY][game.cursorX];
    }

    private int[] stock() {
        return game.city.stock.clone();
    }

    /** The (icon, amount) pairs of a cost, divided by div, as the cost panel lists them. */
    private static int[] cost(int type, int level, int div) {
        // A resource is listed only if its cost divided by div is above zero; with div 2 a cost of
        // 1 gives 0 after integer division and is left out, as in the half-cost refund panel.
        int[] pairs = new int[0];
        for (int k = 0; k < 14; k++) {
            if (Townsmen3.costs[type - 6][level][k] / div > 0) {
                pairs = Arrays.copyOf(pairs, pairs.length + 2);
                pairs[pairs.length - 2] = Townsmen3.resourceIcons[k];
                pairs[pairs.length - 1] = Townsmen3.costs[type - 6][level][k] / div;
            }
        }
        return pairs;
    }

    /** From the map: select on the free tile under the cursor and open the build chooser. */
    private void openBuild() {
        // The build chooser is only reached from a free tile (type 0).
        assertEquals(0, cell().type);
        play.press('5');
        choose(104);
        assertEquals(104, game.currentMenu);
    }

    /** In the build chooser: step (2) to this type and show its cost. */
    private void pick(int type) {
        // Steps with '2' at most 10 times until the pending building is the wanted type, then
        // expects the cost panel 142 with that type's level-0 cost.
        for (int i = 0; i < 10 && game.pendingBuilding != type; i++) {
            play.press('2');
        }
        confirm();
        assertEquals(142, game.currentMenu);
        assertArrayEquals(cost(type, 0, 1), game.panelData);
    }

    @Test
    public void buildALodgeOnFreeLand() throws Exception {
        level(0);
        play.press(EmulatorHarness.LEFT);
        play.press('5');
        assertArrayEquals(new int[] {12, 100, 21, 104}, game.menuEntries); // back, build
        play.press(EmulatorHarness.SOFT_RIGHT);
        play.page(202);
        openBuild();
        TreeSet<Integer> offered = new TreeSet<>();
        // Six presses of '8' cycle the chooser; the set keeps each offered type once, so wrapping
        // around to a type already seen changes nothing.
        for (int i = 0; i < 6; i++) {
            offered.add(game.pendingBuilding);
            play.press('8');
        }
        assertEquals("level 0 allows lodge, hut and farm", new TreeSet<>(Arrays.asList(6, 7, 15)), offered);
        pick(LODGE);
        int[] before = stock();
        GameState lodge = cell();
        confirm(); // OK leads back to the land, which then is built on
        play.page(202);
        assertEquals(LODGE, lodge.type);
        assertTrue("under construction", lodge.buildTimer > 0 && lodge.pendingLevel == 1);
        // Every one of the 14 stocks drops by exactly the lodge's level-0 cost.
        for (int k = 0; k < 14; k++) {
            assertEquals(before[k] - Townsmen3.costs[0][0][k], game.city.stock[k]);
        }
        assertTrue("smoke rises", lodge.effectCount > 0);
        assertNotNull("a resident", lodge.resident);
        assertEquals("a worker", 1, lodge.worker.job);
        // fast-forward (left soft key) until the building stands and its smoke is gone
        for (int i = 0; i < 12 && (lodge.buildTimer > 0 || lodge.effectCount > 0); i++) {
            settle();
            play.press(EmulatorHarness.SOFT_LEFT);
            play.host.waitFor(() -> !game.fastForward, 5000);
        }
        assertEquals(0, lodge.buildTimer);
        assertEquals(0, lodge.effectCount);
        assertEquals(0, lodge.level);
        assertSame(lodge, lodge.worker.home);
    }

    @Test
    public void aBuildingTheTownCannotPayIsRefusedWithANotice() throws Exception {
        level(0);
        game.city.stock[GOLD] = 30; // a lodge costs 40 gold
        play.press(EmulatorHarness.LEFT);
        openBuild();
        pick(LODGE);
        int[] before = stock();
        int[] pairs = game.panelData;
        // The last pair of the cost panel is gold, and its amount is above the 30 gold the town
        // holds.
        assertEquals(Townsmen3.resourceIcons[GOLD], pairs[pairs.length - 2]);
        assertTrue("more gold than the town has (drawn red)", pairs[pairs.length - 1] > before[GOLD]);
        confirm();
        play.page(202);
        assertEquals("nothing is built", 0, cell().type);
        assertArrayEquals(before, stock());
        assertEquals("goods wanted", 40, game.orders[1][7]);
        assertTrue(game.orders[1][1] > 0);
        assertEquals(GOLD, game.orders[1][3]);
        assertEquals(10, game.orders[1][4]);
        assertSame(game.city, game.orderCells[1]);
    }

    @Test
    public void upgradeDowngradeAndDemolishALodge() throws Exception {
        level(1);
        play.press(EmulatorHarness.RIGHT);
        GameState lodge = cell();
        openBuild();
        pick(LODGE);
        confirm();
        settle();
        // With the timer at 1, the next tick ends the construction; the wait is up to 10 seconds.
        lodge.buildTimer = 1; // skip the construction time
        assertTrue(play.host.waitFor(() -> lodge.buildTimer == 0, 10000));
        game.city.stock[WOOD] = 40; // the wood the lodge would cut meanwhile
        play.press('5');
        assertTrue(offers(142) && offers(140));
        choose(142);
        // The upgrade panel shows the level-1 cost of the lodge, costs[0][1].
        assertArrayEquals("the next level's cost", cost(LODGE, 1, 1), game.panelData);
        int[] before = stock();
        confirm();
        play.page(202);
        assertEquals(0, lodge.level);
        assertTrue("upgrading", lodge.buildTimer > 0 && lodge.pendingLevel == 2);
        for (int k = 1; k < 14; k++) { // not wood, which the lodge brings in meanwhile
            assertEquals(before[k] - Townsmen3.costs[0][1][k], game.city.stock[k]);
        }
        settle();
        lodge.buildTimer = 1;
        assertTrue(play.host.waitFor(() -> lodge.buildTimer == 0, 10000));
        assertEquals(1, lodge.level);
        play.press('5');
        assertFalse("level 1 allows no higher lodge", offers(142));
        choose(140);
        // Half of each level-1 cost, rounded down, which the stock check below adds back with the
        // same integer division.
        assertArrayEquals("half the level's cost back", cost(LODGE, 1, 2), game.panelData);
        before = stock();
        play.hold(() -> { // its workers gone (a product chosen after upkeep went unpaid keeps speed 0)
            lodge.speed = 0;
            lodge.upkeepDue = 0;
        });
        confirm();
        play.page(202);
        assertEquals(0, lodge.level);
        assertEquals("the output so far is banked at the old speed", 0, lodge.upkeepDue);
        for (int k = 1; k < 14; k++) {
            assertEquals(before[k] + Townsmen3.costs[0][1][k] / 2, game.city.stock[k]);
        }
        settle();
        lodge.buildTimer = 1;
        assertTrue(play.host.waitFor(() -> lodge.buildTimer == 0, 10000));
        play.press('5');
        choose(140);
        // Kept before the demolition so it can be looked for afterwards in the villager list and
        // in every cell.
        Villager worker = lodge.worker;
        confirm();
        play.page(202);
        assertEquals("the land is free again", 0, lodge.type);
        assertNull(lodge.resident);
        assertNull(lodge.worker);
        assertFalse(game.villagers.contains(worker));
        // Every cell is searched because a villager is listed in the walkers of whatever cell it
        // stands on.
        for (GameState[] row : game.grid) {
            for (GameState c : row) {
                assertFalse("its villagers are gone", c.walkers.contains(worker));
            }
        }
    }

    @Test
    public void demolishingTheTownHallLosesTheLevel() throws Exception {
        level(0);
        play.press('5');
        choose(140);
        // The town hall is type 13, and its demolition shows half its level-0 cost.
        assertArrayEquals(cost(13, 0, 2), game.panelData);
        confirm();
        assertEquals(1, game.gameOver);
        assertEquals("the level-end menu", 144, game.currentMenu);
        assertEquals(203, game.pageIndex);
        // Closing the level-end menu with '5' leads back to screen 4.
        play.key('5');
        play.reach(4);
    }

    /** Opens the trade of good from the town hall's menu (the cursor is on the town hall). */
    private void trade(int good) {
        assertSame(game.city, cell());
        play.press('5');
        choose(155 + good);
    }

    @Test
    public void tradeBreadForWoodAtTheTownHall() throws Exception {
        level(0);
        trade(WOOD);
        assertEquals(7, game.panelType);
        // The trade panel holds six values: icon and amount of the good got, the good got, then
        // icon and amount of the good given, and the good given.
        assertEquals(WOOD, game.panelData[2]);
        assertNotEquals("a good other than the one wanted is given", WOOD, game.panelData[5]);
        // At most 14 presses of '8' to make bread (4) the good given.
        for (int i = 0; i < 14 && game.panelData[5] != 4; i++) {
            play.press('8'); // the good given: bread
        }
        assertArrayEquals(new int[] {Townsmen3.resourceIcons[WOOD], 2, WOOD, Townsmen3.resourceIcons[4], 1, 4},
                game.panelData); // 2 wood for 1 bread at tax 50
        confirm();
        assertEquals(12, game.panelType);
        play.press('2');
        play.press('2');
        // Two presses of '2' give two lots: 4 wood got at index 4 and 2 bread given, shown as -2
        // at index 9, which the stock checks below confirm as +4 wood and -2 bread.
        assertEquals("two lots", 4, game.panelData[4]);
        assertEquals(-2, game.panelData[9]);
        int[] before = stock();
        int trades = game.lowTaxTrades + game.normalTaxTrades;
        confirm();
        assertEquals("the receipt", 141, game.currentMenu);
        play.press('5');
        play.page(202);
        assertEquals(before[WOOD] + 4, game.city.stock[WOOD]);
        assertEquals(before[4] - 2, game.city.stock[4]);
        assertEquals("counted where the script reads it (health, tax not low)", 1,
                game.normalTaxTrades + game.lowTaxTrades - trades);
        assertEquals(1, game.normalTaxTrades);
    }

    @Test
    public void theTradeRateFollowsTheTax() throws Exception {
        level(0);
        int[][] rates = {{0, 5, 7}, {50, 2, 1}, {100, 5, 1}}; // tax, wood got, bread given (kept in 27..74)
        for (int[] rate : rates) {
            game.taxRate = (byte) rate[0];
            trade(WOOD);
            for (int i = 0; i < 14 && game.panelData[5] != 4; i++) {
                play.press('8');
            }
            assertEquals("tax " + rate[0], rate[1], game.panelData[1]);
            assertEquals("tax " + rate[0], rate[2], game.panelData[4]);
            // Two presses of the right soft key leave the trade and the town hall menu, back to
            // the map.
            play.press(EmulatorHarness.SOFT_RIGHT);
            play.press(EmulatorHarness.SOFT_RIGHT);
            play.page(202);
        }
    }

    @Test
    public void theStoreLimitsTradesButNotGold() throws Exception {
        level(0);
        // The town hall is type 13, so its limits are storageLimits[13 - 6]; index 0 of the last
        // dimension is level 0.
        int room = Townsmen3.storageLimits[7][WOOD][0];
        game.city.stock[WOOD] = room;
        trade(WOOD);
        assertEquals("the store info instead of a trade", Townsmen3.getText(108), game.dialogTitle);
        assertEquals(Townsmen3.getText(115), game.messageText); // the store is full
        play.press(EmulatorHarness.SOFT_RIGHT);
        play.press(EmulatorHarness.SOFT_RIGHT);
        play.page(202);
        // One unit of room is less than the 2 wood a lot gives, so the quantity step stays at 0
        // lots and confirming changes no stock.
        game.city.stock[WOOD] = room - 1;
        trade(WOOD);
        for (int i = 0; i < 14 && game.panelData[5] != 4; i++) {
            play.press('8');
        }
        confirm();
        assertEquals(Townsmen3.getText(114), game.messageText); // not enough room
        play.press('2');
        assertEquals("no lot fits", 0, game.panelData[4]);
        int[] before = stock();
        confirm();
        play.page(202);
        assertArrayEquals("the deal is refused", before, stock());
        assertEquals(0, game.normalTaxTrades + game.lowTaxTrades);
        // 50000 gold is more than the town hall stores of other goods are checked against, and the
        // result must be exactly 50000 plus what was got.
        game.city.stock[GOLD] = 50000;
        trade(GOLD);
        confirm();
        play.press('2');
        play.press('2');
        // Read before confirming: index 4 is the gold got, index 9 the negated amount given, and
        // index 7 which good is given.
        int got = game.panelData[4];
        int gave = -game.panelData[9];
        int given = game.panelData[7];
        before = stock();
        confirm();
        play.press('5');
        play.page(202);
        assertTrue(got > 0);
        assertEquals("gold has no limit", 50000 + got, game.city.stock[GOLD]);
        assertEquals(before[given] - gave, game.city.stock[given]);
    }

    @Test
    public void theTaxSliderSpendsGoldToRiseAndFallsByOne() throws Exception {
        level(0);
        play.press('5');
        choose(111);
        assertEquals(13, game.panelType);
        assertEquals(50, game.taxRate);
        play.press('2');
        // Raising the tax by one point costs 70 of the 300 gold at once, while the rate itself
        // only reaches 51 later, hence the wait.
        assertEquals(300 - 70, game.city.stock[GOLD]);
        assertTrue(play.host.waitFor(() -> game.taxRate == 51, 10000));
        // Lowering works at once and costs nothing: two presses take 51 to 49.
        play.press('8');
        play.press('8');
        assertEquals(49, game.taxRate);
        play.press(EmulatorHarness.SOFT_RIGHT);
        assertEquals("back to the town hall's menu", 13, game.currentMenu);
    }

    @Test
    public void theSliderBoundsAndTheLowFoodMarker() throws Exception {
        level(0);
        play.press('5');
        choose(111);
        game.taxRate = 21;
        // From 21 one step down reaches 20, where the low-tax flag is set.
        play.press('8');
        assertEquals(20, game.taxRate);
        assertEquals("low at 20", 1, game.lowTaxFlag);
        game.taxRate = 1;
        // From 1 two presses stop at 0.
        play.press('8');
        play.press('8');
        assertEquals(0, game.taxRate);
        game.taxRate = 59;
        play.press('2');
        // At 60 the flag is cleared again.
        assertTrue(play.host.waitFor(() -> game.taxRate == 60, 10000));
        assertEquals("not low from 60", 0, game.lowTaxFlag);
        game.taxRate = 99;
        play.press('2');
        assertTrue(play.host.waitFor(() -> game.taxRate == 100, 10000));
        int gold = game.city.stock[GOLD];
        // At 100 a further raise neither changes the rate nor takes gold.
        play.press('2');
        assertEquals("no higher than 100", 100, game.taxRate);
        assertEquals(gold, game.city.stock[GOLD]);
        game.taxRate = 50;
        // One gold short of the 70 a raise costs: both rate and gold stay as they were.
        game.city.stock[GOLD] = 69;
        play.press('2');
        assertEquals("not without 70 gold", 50, game.taxRate);
        assertEquals(69, game.city.stock[GOLD]);
    }
}
