import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Town events, eras, notices and the fight on the reel, on level 1. */
public class EventTest {
    private Play play;
    private Townsmen3 game;

    @Before
    public void start() throws Exception {
        // Each test starts on level 1 with record stores holding no earlier run.
        play = new Play(null);
        play.toMainMenu();
        // The progress record must be stored before startLevel(1) opens the level list. With
        // nothing stored, the list holds level 0 alone (see LevelTest).
        RecordStore progress = RecordStore.openRecordStore("ByteStorage3", true);
        progress.addRecord(new byte[] {0, 1}, 0, 2); // levels 0 and 1 open
        progress.closeRecordStore();
        play.startLevel(1);
        game = play.game;
    }

    @After
    public void stop() {
        play.stop();
    }

    /**
     * Gives up after 20 s and returns false, so callers wrap it in assertTrue.
     */
    private boolean waitFor(java.util.function.BooleanSupplier c) {
        return play.host.waitFor(c, 20000);
    }

    private void key(int code) {
        play.key(code);
    }

    /**
     * Wrapped lines joined by spaces must compare equal to the source text. For example, "a\n  b "
     * becomes "a b".
     */
    private static String words(String s) {
        return s.replaceAll("\\s+", " ").trim();
    }

    /** The open message box's text; then reads every message and waits for the map. */
    private String read() {
        // Page 208 is the message box and 202 the map. Only the first box's text is returned, but
        // select is pressed until no box is left, so queued messages never block later steps.
        play.page(208);
        assertTrue(waitFor(() -> play.field("wrappedLines") != null)); // the box is laid out
        String text = words(String.join(" ", (String[]) play.field("wrappedLines")));
        while (game.pageIndex == 208) {
            play.box('5');
        }
        play.page(202);
        return text;
    }

    /** Moves the cursor with the digit keys (2/8 two rows, 1/3/7/9 one row aslant) to x, y. */
    private void cursorTo(int x, int y) {
        // The 60-key cap ends a cursor that cannot reach the cell, and the assertEquals below then
        // names where it stopped.
        for (int n = 0; n < 60 && (game.cursorX != x || game.cursorY != y); n++) {
            // dx is counted in half cells, with odd rows shifted half a cell. From 3,4 to 3,5: dx
            // = 6+1-6-0 = 1 and dy = 1, so '9'. From 3,4 to 3,6: dx = 0 and dy = 2, so '8'.
            int dx = 2 * x + (y & 1) - 2 * game.cursorX - (game.cursorY & 1), dy = y - game.cursorY;
            // A move within the same row takes two aslant steps, the first going up. Row 0 has no
            // row above, so there the first step goes down.
            boolean down = dy > 0 || dy == 0 && game.cursorY == 0;
            key(dx == 0 ? (dy > 0 ? '8' : '2') : dx > 0 ? (down ? '9' : '3') : (down ? '7' : '1'));
        }
        assertEquals(x + "," + y, game.cursorX + "," + game.cursorY);
    }

    /** The cursor is on the cell and the view shows it. */
    private void viewOn(GameState cell) {
        assertEquals(cell.column + "," + cell.row, game.cursorX + "," + game.cursorY);
        assertTrue(cell.column >= game.scrollCol && cell.column < game.scrollCol + game.viewCols
                && cell.row >= game.scrollRow && cell.row < game.scrollRow + game.viewRows);
    }

    /** The first meadow from the top left, after skip meadows. */
    private GameState meadow(int skip) {
        for (GameState[] row : game.grid) {
            for (GameState c : row) {
                // buildTimer 0 skips a meadow already under construction. Calling meadow(0) again
                // after a build therefore returns the next free cell.
                if (c.type == 0 && c.buildTimer == 0 && skip-- == 0) {
                    return c;
                }
            }
        }
        throw new AssertionError("no meadow");
    }

    /** With the keys: the meadow's menu, Build, ('8' picks the type before the lodge), its cost, OK. */
    private void build(GameState cell, boolean farm) {
        cursorTo(cell.column, cell.row);
        key('5');
        key('6');
        key('5');
        // Checking menus 104 and 142 stops the test where a key lands in another menu, instead of
        // pressing on blindly.
        assertEquals(104, game.currentMenu);
        if (farm) {
            key('8');
        }
        key('6');
        key('6');
        key('6');
        key('5');
        assertEquals(142, game.currentMenu);
        key('6');
        key('5');
        play.page(202);
    }

    /**
     * Runs out the town-event timer (1000 ticks) until an event shows a message or, if
     * villager is set, until an event villager is sent.
     */
    private void townEvent(boolean villager) {
        // Each try forces the timer to run out. After that tick, either a message box is open or
        // the timer is rearmed above 0. A box that is not the one wanted is read, so the next try
        // starts on the map.
        for (int n = 0; n < 100; n++) {
            game.eventTimer = 0;
            assertTrue(waitFor(() -> game.pageIndex == 208 || game.eventTimer > 0));
            if (villager ? game.villagers.size() > 0 : game.pageIndex == 208) {
                return;
            }
            if (game.pageIndex == 208) {
                read();
            }
        }
        fail("no town event");
    }

    /** An event villager sent from a camp, waiting on its target (state 3). */
    private Villager waitingVillager() {
        // The camp message must come first: the event villager is sent from that camp and has it
        // as its home.
        townEvent(false);
        assertEquals(words(game.getText(147)), read()); // first the camp
        townEvent(true);
        Villager v = (Villager) game.villagers.elementAt(0);
        assertTrue(waitFor(() -> v.state == 3));
        return v;
    }

    /** The fight's end: the message of the winner and what it did to the villager and the town. */
    private void fightEnds(Villager v, GameState target, int tax) {
        // Tax loss by target: type 6 and up costs 5 when the town wins and 10 when it loses,
        // otherwise 2 or 5. From 50 against type 7: 45 or 40. Either way the target is no longer
        // marked.
        String text = read();
        if (text.equals(words(game.getText(187)))) {
            // the town's side won: the villager leaves and the tile is free again
            assertFalse(game.villagers.contains(v));
            assertFalse(target.walkers.contains(v));
            assertEquals(tax - (target.type >= 6 ? 5 : 2), game.taxRate);
        } else {
            assertEquals(words(game.getText(188)), text);
            assertEquals(2, v.state); // dismissed, it walks home
            assertEquals(tax - (target.type >= 6 ? 10 : 5), game.taxRate);
        }
        assertFalse(target.marked);
    }

    @Test
    public void townEventsPlaceACampThenSendItsVillager() {
        townEvent(false);
        assertEquals(words(game.getText(147)), read());
        // read() returns on the map, with the cursor left on the new camp.
        GameState camp = game.grid[game.cursorY][game.cursorX];
        assertEquals(11, camp.type);
        viewOn(camp);
        townEvent(true);
        Villager v = (Villager) game.villagers.elementAt(0);
        assertEquals(17, v.job);
        assertSame(camp, v.home);
        assertTrue("it walks to its target and waits there", waitFor(() -> v.state == 3));
        assertTrue(v.targetCell.marked);
        assertTrue(v.targetCell.walkers.contains(v));
    }

    @Test
    public void randomEventsComeAtThePaceOfTheErasAndShowWhatChanged() {
        GameState lodge = meadow(0);
        build(lodge, false);
        // 1, not 0: the next tick counts it down and finishes the building (see unpaidUpkeep...).
        lodge.buildTimer = 1; // skip its building time
        game.hintsEnabled = false; // random events on, as level 1's script switches them (switch 4)
        game.elapsedTicks = 7001; // skip to day 70: the fourth era, 45 in 100 every 400 ticks
        int seen = 0;
        for (int n = 0; n < 300 && seen < 5; n++) {
            // Texts show elapsedDays + 1. An event posted as a day ends may carry the next day,
            // hence the two prefixes accepted below.
            int day = game.elapsedDays + 1;
            // Both are cleared so that a text and a rearmed countdown after the wait can only come
            // from this period.
            game.statusText = null;
            game.eventCountdown = 0;
            assertTrue(waitFor(() -> game.eventCountdown > 0));
            assertEquals(3, game.eraIndex);
            if (game.messageQueue.isEmpty() || game.statusText == null) {
                // 398 leaves room for the two ticks that may pass before this check.
                assertTrue(game.eventCountdown >= 398); // the era's period, 400 ticks
                if (!game.messageQueue.isEmpty()) {
                    read(); // a town event of the timer, not of the era
                }
                continue;
            }
            seen++;
            GameState at = game.currentTarget;
            String text = read();
            assertTrue(text, text.startsWith(game.getText(31) + " " + day + ":")
                    || text.startsWith(game.getText(31) + " " + (day + 1) + ":"));
            // Texts 46 and 48 name no cell. A text with 46 never holds a minus sign, and a text
            // with 48 always does.
            if (text.contains(words(game.getText(46))) || text.contains(words(game.getText(48)))) {
                assertNull(at);
                assertEquals(text, text.contains(words(game.getText(46))), !text.contains("-"));
                continue;
            }
            viewOn(at);
            if (text.contains(words(game.getText(54)))) {
                assertEquals(at.level + 2, at.pendingLevel); // an upgrade is under way
            } else if (text.contains(words(game.getText(39))) || text.contains(words(game.getText(44)))) {
                assertTrue(at.type < 6); // ruined, or land changed
            } else if (text.contains(words(game.getText(38)))) {
                assertTrue(at.buildTimer > 0); // back down one level
            } else {
                assertTrue(text, text.contains(words(game.getText(47))));
                assertEquals(-1, at.recipe);
            }
        }
        assertEquals(5, seen);
    }

    @Test
    public void timedTownEventStartsEvery1400TicksAndEnds() {
        int boundary = 0;
        // Up to 20 tries for a boundary that starts the event. Boundaries cycle 1400..11200 (8 ×
        // 1400), all before tick 12000.
        for (int n = 0; n < 20 && !game.eventActive; n++) {
            boundary = 1400 * (n % 8 + 1); // (before day 120)
            game.elapsedTicks = boundary - 1; // skip to the next 1400-tick boundary
            // Every boundary shows one box: one of texts 51 to 53 when no event starts, or text 50
            // with its days when one does.
            String text = read();
            if (!game.eventActive) {
                assertTrue(text, text.equals(words(game.getText(51))) || text.equals(words(game.getText(52)))
                        || text.equals(words(game.getText(53))));
            } else {
                // The duration is in ticks, 100 to a day: 400 shows " 4".
                assertEquals(words(game.getText(50) + " " + game.eventDuration / 100), text);
                viewOn(game.city);
            }
        }
        assertTrue(game.eventDuration >= 300 && game.eventDuration <= 500);
        assertTrue("its notice icon shows", game.orders[2][1] > 0 && game.orderCells[2] == game.city);
        // Slot 2 of orders holds the event notice: [1] is its icon and [2] the day it was posted,
        // shown one higher.
        int day = game.orders[2][2] + 1;
        key(EmulatorHarness.SOFT_LEFT); // its notice names the days too
        assertEquals(words(game.getText(31) + " " + day + ": " + game.getText(50) + " " + game.eventDuration / 100), read());
        // Two ticks before the end, so the game's own ticks must end it.
        game.elapsedTicks = boundary + game.eventDuration - 2;
        assertTrue("it ends after its days", waitFor(() -> !game.eventActive));
    }

    @Test
    public void leftSoftKeyReadsTheFirstNoticeOnceAndMovesTheView() {
        build(meadow(0), false);
        build(meadow(0), true); // a farm needs 15 wood, 10 are left: refused
        int day = game.orders[1][2] + 1;
        // Slot 0 is empty, so the first notice the key reads is slot 1's.
        assertEquals(0, game.orders[0][1]);
        assertTrue("the notice icon shows", game.orders[1][1] > 0);
        // The cursor is away from the hall, so viewOn(city) below proves the notice moved the
        // view.
        assertNotSame(game.city, game.grid[game.cursorY][game.cursorX]);
        key(EmulatorHarness.SOFT_LEFT);
        assertEquals(words(game.getText(31) + " " + day + ": " + game.getText(40) + " " + game.getText(Townsmen3.resourceNameIds[0]) + " 5"),
                read());
        viewOn(game.city);
        assertEquals("read, its icon is gone", 0, game.orders[1][1]);
        key(EmulatorHarness.SOFT_LEFT); // no notice left: fast-forward instead
        assertEquals(-1, game.activeQuest);
    }

    @Test
    public void unpaidUpkeepStopsTheBuildingWithANoticeOnIt() {
        GameState lodge = meadow(0);
        build(lodge, false);
        lodge.buildTimer = 1; // skip its building time
        assertTrue(waitFor(() -> lodge.buildTimer == 0 && lodge.upkeepTimer > 0)); // its first upkeep period runs
        // Index 9 of stock is the gold.
        game.city.stock[9] = 0; // the gold is spent
        lodge.upkeepTimer = 1; // skip to the end of the period
        assertTrue(waitFor(() -> game.orders[0][1] > 0));
        assertEquals(-1, lodge.recipe);
        assertEquals(0, lodge.speed);
        // The cursor goes to the hall first, so viewOn(lodge) shows the notice moved it.
        cursorTo(game.city.column, game.city.row);
        key(EmulatorHarness.SOFT_LEFT);
        assertEquals(words(game.getText(31) + " " + (game.orders[0][2] + 1) + ": " + game.getText(45)), read());
        viewOn(lodge);
    }

    @Test
    public void scriptSwitchesKeepEventsAway() {
        // as a level script's switches set them: town events off, random events locked, bankruptcy rule on
        game.primaryEventsEnabled = false;
        game.hintsEnabled = true;
        game.bankruptcyEnabled = true;
        game.eventTimer = 0;
        // 21 ticks before 7000 = 5 × 1400. The loop below runs the era's period 20 times across
        // that boundary.
        game.elapsedTicks = 6979; // an era with random events, and near a 1400-tick boundary
        for (int n = 0; n < 20; n++) {
            game.eventCountdown = 0;
            assertTrue(waitFor(() -> game.eventCountdown > 0)); // the era's period still runs
        }
        // The 7000 boundary has passed, yet no box, camp (type 11) or timed event came.
        assertTrue(waitFor(() -> game.elapsedTicks > 7000));
        assertEquals(202, game.pageIndex);
        assertTrue(game.messageQueue.isEmpty());
        assertEquals(0, game.eventTimer);
        assertEquals(0, game.findTiles(11, false, -1).size());
        assertFalse(game.eventActive);
    }

    @Test
    public void selectStopsTheReelUntilOneSideIsEmpty() {
        Villager v = waitingVillager();
        GameState target = v.targetCell;
        int tax = game.taxRate;
        cursorTo(target.column, target.row);
        key('5');
        assertEquals(209, game.pageIndex);
        assertEquals(v.home.level + 1, game.sideCounts[0]); // the camp's level + 1 against 1 to 4
        assertTrue(game.sideCounts[1] >= 1 && game.sideCounts[1] <= 4);
        int[] slots = (int[]) play.field("slots");
        // One reel slot for each piece of both sides.
        assertEquals(game.sideCounts[0] + game.sideCounts[1], slots.length);
        while (game.sideCounts[0] > 0 && game.sideCounts[1] > 0) {
            int pieces = game.sideCounts[0] + game.sideCounts[1];
            // A select pressed before the countdown goes below 0 does not stop the reel (see
            // stopSlot -1 in the next test).
            assertTrue(waitFor(() -> (Integer) play.field("countdown") < 0)); // the reel takes a stop only now
            key('5');
            // Each stop removes exactly one piece.
            assertTrue("a piece falls", waitFor(() -> game.sideCounts[0] + game.sideCounts[1] == pieces - 1));
            assertEquals(209, game.pageIndex);
            if (game.sideCounts[0] > 0 && game.sideCounts[1] > 0) {
                key('5'); // spin again
            }
        }
        // Once one side is empty, select ends the fight and shows the winner's message.
        key('5');
        fightEnds(v, target, tax);
    }

    @Test
    public void zeroPausesTheReelAndTheLeftSoftKeyDecidesAtOnce() {
        Villager v = waitingVillager();
        GameState target = v.targetCell;
        int tax = game.taxRate;
        cursorTo(target.column, target.row);
        key('5');
        assertEquals(209, game.pageIndex);
        // Above 5 the press surely comes before the reel takes stops. Nearer 0, a tick may pass
        // first, so nothing is checked.
        if ((Integer) play.field("countdown") > 5) {
            key('5'); // too early: the reel runs on
            assertEquals(-1, play.field("stopSlot"));
        }
        String sides = game.sideCounts[0] + "/" + game.sideCounts[1];
        key('0');
        play.page(204);
        int at = (Integer) play.field("scrollPos");
        // Page 204 is the pause. scrollPos must stay put for the whole 500 ms.
        assertFalse("paused", play.host.waitFor(() -> (Integer) play.field("scrollPos") != at, 500));
        key('0');
        play.page(209);
        assertEquals("the same fight goes on", sides, game.sideCounts[0] + "/" + game.sideCounts[1]);
        assertTrue("the reel spins", waitFor(() -> (Integer) play.field("scrollPos") != at));
        // No more stops are needed: the winner is decided here.
        key(EmulatorHarness.SOFT_LEFT);
        fightEnds(v, target, tax);
    }
}
