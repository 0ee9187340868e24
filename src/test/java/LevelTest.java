import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Starting, pausing, saving and continuing a level. */
public class LevelTest {
    private Play play;

    @Before
    public void start() throws Exception {
        play = new Play(null);
        play.toMainMenu();
    }

    @After
    public void stop() {
        play.stop();
    }

    /** Restarts the MIDlet with the record stores of the last run, or with these. */
    private void restart(Object rms) throws Exception {
        // The stores are taken before stop, from the run being ended.
        Object kept = rms != null ? rms : play.host.rms;
        play.stop();
        play = new Play(kept);
        play.toMainMenu();
    }

    private boolean saved() {
        // Store 4 holds the save that Continue loads (GoalTest saves there too).
        return play.game.storeExists(4);
    }

    /** Waits until the running level's clock has moved on by a few ticks. */
    private void runs() {
        int day = play.game.elapsedTicks;
        // More than 3 ticks must pass, so a single late tick does not count as running.
        assertTrue("the level does not run, page " + play.game.pageIndex, play.host.waitFor(() -> play.game.elapsedTicks > day + 3, 10000));
    }

    /** The right soft key: the pause form 12 over a stopped map. */
    private void pause() {
        play.key(EmulatorHarness.SOFT_RIGHT);
        play.reach(12);
    }

    /** From the pause form: quit, and answer the save question with Yes (297) or No (150). */
    private void quit(int answer) {
        play.host.command(play.game.getText(297));
        play.reach(37);
        play.host.command(play.game.getText(answer));
        play.reach(4);
    }

    /** What Continue must bring back: map, buildings and their levels, villagers, stock and gold. */
    private static String town(Townsmen3 game) {
        StringBuilder s = new StringBuilder(game.mapIndex + " " + game.mapWidth + "x" + game.mapHeight);
        for (GameState[] row : game.grid) {
            for (GameState c : row) {
                s.append(" ").append(c.type).append("/").append(c.level).append("/").append(c.recipe)
                        .append(c.buildTimer > 0 ? "b" : "").append(c == game.city ? "C" : "");
                for (Villager v : new Villager[] {c.resident, c.worker}) {
                    s.append(v == null ? "-" : "v" + v.job + "@" + v.home.column + "," + v.home.row);
                }
            }
        }
        s.append(" stock");
        for (int n : game.city.stock) {
            s.append(" ").append(n);
        }
        return s.append(" tax ").append(game.taxRate).append(" era ").append(game.eraIndex)
                .append(game.bankruptcyEnabled ? " bankruptcy" : "").toString();
    }

    @Test
    public void levelLoadsOntoTheMap() {
        play.startLevel(0);
        Townsmen3 game = play.game;
        assertNotNull(game.city);
        assertEquals(13, game.city.type);
        assertSame(game.grid[8][4], game.city); // the H of level 0
        assertNotNull("the town hall's resident", game.city.resident);
        assertEquals(game.city.column, game.cursorX);
        assertEquals(game.city.row, game.cursorY);
        assertTrue(game.mapWidth >= 5 && game.mapHeight >= 19);
        runs();
        assertEquals("past its first steps the level is still on the map page", 202, game.pageIndex);
    }

    @Test
    public void pauseThenResumeOrQuitWithoutSaving() {
        play.startLevel(0);
        runs();
        pause();
        int day = play.game.elapsedTicks;
        // While paused, the clock must not move for 500 ms.
        assertFalse(play.host.waitFor(() -> play.game.elapsedTicks != day, 500));
        play.host.command(play.game.getText(150)); // No: resume
        play.toMap();
        runs();
        pause();
        quit(150);
        assertFalse(saved());
        play.choose(0); // Play: without a save, straight to the level list
        play.reach(33);
    }

    @Test
    public void continueBringsBackTheSameTown() throws Exception {
        play.startLevel(0);
        runs();
        pause();
        Townsmen3 game = play.game;
        // A lodge under construction, placed as its build dialog would (that dialog is not joined yet).
        game.constructBuilding(game.grid[game.city.row + 2][game.city.column], 6);
        game.bankruptcyEnabled = true; // as level 13's script switches it on
        String before = town(game);
        int day = game.elapsedTicks;
        // Continue must restore the era countdown as saved, not rearm it.
        int period = game.eventCountdown;
        quit(297);
        assertTrue(saved());

        restart(null);
        play.choose(0);
        play.reach(32);
        play.choose(0); // Continue
        play.toMap();
        assertEquals(before, town(play.game));
        // A few ticks may run between reading these values and the save, and after loading: a
        // 30-tick window.
        assertTrue(play.game.elapsedTicks >= day && play.game.elapsedTicks < day + 30);
        assertTrue(play.game.eventCountdown <= period && play.game.eventCountdown > period - 30);
        runs();
    }

    @Test
    public void newGameAsksBeforeItDeletesTheSave() {
        play.startLevel(0);
        // 10 ticks before the autosave. The counter then starts again from 0, so a value between 0
        // and 990 means the save's tick is over.
        play.game.autosaveTicks = 990; // the autosave comes every 1000 steps
        // the store is looked at once the tick that saved is over (opened while it is written, the write fails)
        assertTrue(play.host.waitFor(() -> play.game.autosaveTicks > 0 && play.game.autosaveTicks < 990, 10000));
        assertTrue(saved());
        pause();
        quit(150);
        play.choose(0);
        play.reach(32);
        play.choose(1); // New game
        play.reach(38);
        // No keeps the save and returns to screen 32.
        play.host.command(play.game.getText(150));
        play.reach(32);
        assertTrue(saved());
        play.choose(1);
        play.reach(38);
        // Yes deletes the save and goes on to the level list.
        play.host.command(play.game.getText(297));
        play.reach(33);
        assertFalse(saved());
    }

    @Test
    public void levelListShowsTheStoredProgressAndMore() throws Exception {
        RecordStore progress = RecordStore.openRecordStore("ByteStorage3", true);
        // Highest open level 14: entries 0 to 14, the last one text 152.
        progress.addRecord(new byte[] {0, 14}, 0, 2);
        progress.closeRecordStore();
        play.choose(0);
        play.reach(33);
        List list = (List) play.host.current();
        assertEquals(15, list.size());
        assertEquals(play.game.getText(152), list.getString(14));
        play.choose(1);
        play.toMap();
        assertSame("the H of level 1", play.game.grid[11][3], play.game.city);
        pause();
        // An event running as the level is left, and the next one due in the far future
        play.game.eventActive = true;
        play.game.nextEventTick = 5000;
        quit(150);
        play.choose(0);
        play.reach(33);
        play.choose(14);
        play.toMap();
        int level = play.game.mapIndex;
        assertTrue(level >= 14 && level <= 16);
        // The hall's row and column for levels 14, 15 and 16.
        int[][] hall = {{13, 5}, {9, 3}, {11, 4}};
        assertSame(play.game.grid[hall[level - 14][0]][hall[level - 14][1]], play.game.city);
        assertFalse("a new level starts without the old level's event", play.game.eventActive);
        assertEquals(-1, play.game.nextEventTick);
    }

    @Test
    public void aSaveThatDoesNotFitGivesItsAlert() throws Exception {
        restart(new MemoryRecordStoreManager() {
            @Override
            public int getSizeAvailable(RecordStoreImpl store) {
                // Every store reports only 100 bytes free, so the autosave cannot fit.
                return 100;
            }
        });
        play.startLevel(0);
        play.game.autosaveTicks = 990;
        assertTrue(play.host.waitFor(() -> play.host.current() instanceof Alert, 10000));
        assertEquals(play.game.getText(34), ((Alert) play.host.current()).getString());
        assertFalse(saved());
    }

    @Test
    public void theLevelCodeTypedOverAMessageUnlocksEveryLevel() {
        play.choose(0);
        play.reach(33);
        // With no progress stored, only level 0 is listed.
        assertEquals(1, ((List) play.host.current()).size());
        play.choose(0);
        play.page(208); // level 0 opens with its welcome
        for (int key : new int[] {'0', '7', '6', '6', '7', '7', '9'}) {
            play.box(key);
        }
        assertEquals(14, play.game.progressData[1]);
        play.game.progressData[1] = 0;
        play.game.restoreKeys();
        assertEquals("kept in the store", 14, play.game.progressData[1]);
    }
}
