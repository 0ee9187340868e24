import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Message boxes (page 208), the level script's steps, and the end of a level (206/207, menu 144). */
public class GoalTest {
    private Play play;
    private Townsmen3 game;

    @Before
    public void start() throws Exception {
        play = new Play(null);
        game = play.game;
        play.toMainMenu();
    }

    @After
    public void stop() {
        play.stop();
    }

    /** Play, then this level of the list, up to its first message box; the levels before it count as won. */
    private void enterLevel(int level) {
        // The second progress byte is the highest open level, so the list holds level + 1 entries
        // and this one can be chosen.
        game.progressData[1] = (byte) level;
        game.verifyKeys();
        play.choose(0);
        play.reach(33);
        play.choose(level);
        page(208);
    }

    /** Waits for the page and for the tick that set it to end (the next one begins). */
    private void page(int page) {
        play.page(page);
        // Assertions then see everything the tick that set the page did.
        play.nextTick();
    }

    /** Presses select until the message boxes on screen are closed. */
    private void closeMessages() {
        java.util.Vector shown = game.messageQueue;
        // The queue object is replaced once the boxes shown are done. The 20-press cap ends a box
        // that never closes.
        for (int i = 0; i < 20 && game.pageIndex == 208 && game.messageQueue == shown; i++) {
            play.box('5');
        }
        assertNotSame(shown, game.messageQueue);
    }

    /** The text id of the message box on screen. */
    private int shownText() {
        // messageIndex counts the boxes left. With two queued and messageIndex 2 this is element
        // 0; after one box, messageIndex 1 gives element 1.
        return ((short[]) game.messageQueue.elementAt(game.messageQueue.size() - game.messageIndex))[2];
    }

    /** The level-end menu (144) that pages 206 and 207 open. */
    private void endMenu(boolean won) {
        assertTrue("no level-end menu, at " + game.pageIndex,
                play.host.waitFor(() -> game.pageIndex == 203 && game.currentMenu == 144, 15000));
        assertEquals(won, game.levelWon);
    }

    /** Select on the level-end menu: its one entry leads on (100, handleDialogResult). */
    private void selectOnEndMenu() {
        play.key('5');
    }

    private boolean stays(java.util.function.BooleanSupplier condition) {
        // True only if the condition holds for the whole 1.5 s.
        return !play.host.waitFor(() -> !condition.getAsBoolean(), 1500);
    }

    @Test
    public void messagesAreTypedOutOneBoxAfterAnother() {
        enterLevel(0);
        assertEquals(2, game.messageIndex); // the start step's two messages
        assertEquals(225, shownText());
        assertEquals(31, ((Short) play.field("animatedSprite")).intValue()); // the speaker's portrait
        String[] lines = (String[]) play.field("wrappedLines");
        assertTrue(Townsmen3.getText(225).startsWith(lines[0]));
        // The box is still typing only while the first line is shown in part. Waiting for more
        // than 3 characters proves typing has begun.
        assertTrue(play.host.waitFor(() -> ((String[]) play.field("shownLines"))[0].length() > 3, 5000));
        assertTrue(((String[]) play.field("shownLines"))[0].length() < lines[0].length()); // being typed
        assertEquals(false, play.field("textComplete"));
        play.box('5'); // shows the whole text
        assertEquals(true, play.field("textComplete"));
        assertArrayEquals(lines, (String[]) play.field("shownLines"));
        // the frame shows at the box's edge, and none of it over the lines (2 px above the white, 13 px each)
        javax.microedition.lcdui.Image shot = play.shot();
        short[] box = game.textBox;
        // The pixel at the box's top left has the frame's colour, and so does the pixel 13 px past
        // its far corner.
        int frame = Play.rgb(shot, box[0], box[1]);
        assertEquals(frame, Play.rgb(shot, box[0] + box[2] + 13, box[1] + box[3] + 13));
        // With 3 lines, rows box[1]+5 to box[1]+46 must hold no frame colour.
        for (int y = box[1] + 5; y <= box[1] + 4 + lines.length * 14; y++) {
            for (int x = box[0] + 3; x <= box[0] + box[2] + 10; x++) {
                assertNotEquals(x + "," + y, frame, Play.rgb(shot, x, y));
            }
        }
        play.box('5');
        assertEquals(208, shownText());
        assertEquals(1, game.messageIndex);
        // The next box takes two presses: one ends its typing and one closes it.
        play.box('5');
        play.box('5');
        page(202);
        assertTrue(stays(() -> game.pageIndex == 202));
        assertTrue(game.messageQueue.isEmpty());
    }

    @Test
    public void aShortTextEndsTypingALongOneScrollsWithTwoAndEight() {
        enterLevel(0);
        closeMessages();
        game.statusText = "Short."; // a custom text, as notices have (id -2)
        game.queueMessage(0, -2);
        page(208);
        // A text short enough ends typing by itself.
        assertTrue(play.host.waitFor(() -> (Boolean) play.field("textComplete"), 5000)); // no key needed
        assertEquals("Short.", ((String[]) play.field("shownLines"))[0]);
        closeMessages();
        StringBuffer text = new StringBuffer("A long notice.");
        for (int i = 0; i < 60; i++) {
            text.append(" word").append(i);
        }
        game.statusText = text.toString();
        game.queueMessage(0, -2);
        page(208);
        // Select ends the typing, and currentLine is then the last visible line. With 5 visible:
        // 4, then '8' gives 5, and two '2's give 4 again, not 3.
        play.box('5');
        int shown = (Integer) play.field("visibleLines");
        assertTrue((Integer) play.field("lineCount") > shown); // the frame shows arrows
        assertEquals(shown - 1, play.field("currentLine"));
        play.box('8');
        assertEquals(shown, play.field("currentLine"));
        play.box('2');
        play.box('2');
        assertEquals(shown - 1, play.field("currentLine"));
        play.box('5');
        page(202);
    }

    @Test
    public void stepsRunInOrderWithTheirActions() {
        enterLevel(0);
        // the start step: limits, tax, switch, then its messages
        assertEquals(1, game.stepIndex);
        assertArrayEquals(new byte[] {0, 2}, Townsmen3.researchLevels[6]);
        assertArrayEquals(new byte[] {-1, -1}, Townsmen3.researchLevels[8]);
        assertEquals(50, game.taxRate);
        assertFalse(game.bankruptcyEnabled);
        // A hut (building is another job: it is placed as the hire dialog does and finishes at
        // once), and day 122, when the step after the next holds too.
        GameState meadow = null;
        // Scans rows until one holds a meadow, keeping the first meadow of that row.
        for (int r = 0; meadow == null; r++) {
            for (GameState cell : game.grid[r]) {
                meadow = meadow == null && cell.type == 0 ? cell : meadow;
            }
        }
        game.constructBuilding(meadow, 7);
        meadow.buildTimer = 1;
        game.elapsedTicks = 12100;
        closeMessages();
        page(208);
        assertEquals(227, shownText()); // the alternative of step 1 (a hut, not a lodge)
        assertEquals(2, game.stepIndex);
        closeMessages();
        page(208);
        assertEquals(207, shownText());
        closeMessages();
        // No lodge, so the goal is not met: the map stays and gameOver stays 0.
        assertTrue(stays(() -> game.pageIndex == 202)); // the goal also needs a lodge
        assertEquals(0, game.gameOver);
    }

    @Test
    public void scriptOpsChangeTheTown() throws Exception {
        enterLevel(0);
        byte[] script = {6, -1, -1, -1, -1, // goal, goal-alt, end, end-alt: empty
            0, 0, 1, 0x00, 0, 0, // step: day > 0
            10, 0x03, 3, (byte) 0xE8, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // goods set gold=1000 wood=5
            0x0B, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // goods add stone=3
            0x0A, 4, // counter add 4
            0x05, (byte) 0x9D, (byte) 0xA5, // switches: bankruptcy on, lock on, hints off
            0x2E, // tax 25
            0x17, 3, // event in 2, lasting 3
            0x04, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, // limits: all 2/2
            0x79, 0, (byte) 205, // message 205, not recorded
            -1}; // step-alt: empty
        // The script is replaced mid-level. Setting stepIndex to 0 makes its one step the next to
        // run.
        game.readLayers(new DataInputStream(new ByteArrayInputStream(script)));
        game.stepIndex = 0;
        int stone = game.city.stock[1];
        int counter = game.scriptCounter;
        // Taken before the step runs, so an unrecorded message leaves the count unchanged.
        int recorded = (Byte) play.field("messageHistoryCount");
        closeMessages();
        page(208);
        assertEquals(205, shownText());
        assertEquals(1000, game.city.stock[9]);
        assertEquals(5, game.city.stock[0]);
        assertEquals(stone + 3, game.city.stock[1]);
        assertEquals(counter + 4, game.scriptCounter);
        assertTrue(game.bankruptcyEnabled && game.secondaryEventsEnabled && !game.hintsEnabled);
        assertEquals(25, game.taxRate);
        // Whole days from now plus 2, in ticks: at tick 1234 this is (12 + 2) × 100 = 1400.
        assertEquals((game.elapsedTicks / 100 + 2) * 100, game.scheduledEventTick);
        assertEquals(300, game.eventDuration);
        assertArrayEquals(new byte[] {2, 2}, Townsmen3.researchLevels[8]);
        assertEquals(recorded, ((Byte) play.field("messageHistoryCount")).intValue());
    }

    @Test
    public void aFullMessageHistoryKeepsTheNewestMessage() throws Exception {
        enterLevel(0);
        // 12 header bytes, nine 3-byte messages (12 + 27 = 39), then the end byte at index 39.
        byte[] script = new byte[40];
        System.arraycopy(new byte[] {6, -1, -1, -1, -1, 0, 0, 1, 0x00, 0, 0, 9}, 0, script, 0, 12); // step: day > 0
        for (int i = 0; i < 9; i++) { // nine messages by speaker 0, all recorded
            script[12 + i * 3] = 0x01;
            script[14 + i * 3] = (byte) (205 + i);
        }
        script[39] = -1; // step-alt: empty
        game.readLayers(new DataInputStream(new ByteArrayInputStream(script)));
        game.stepIndex = 0;
        closeMessages();
        page(208);
        assertEquals(205, shownText());
        // Nine messages were recorded, but the history holds eight.
        assertEquals(8, ((Byte) play.field("messageHistoryCount")).intValue());
        // The last of the eight slots holds the ninth message's entry.
        assertEquals(213 - '\277', ((byte[][]) play.field("messageHistory"))[7][1]);
    }

    @Test
    public void aGoalMetWinsAndLeadsToTheNextLevel() {
        enterLevel(1);
        closeMessages();
        game.score = 100; // from level 0
        // the goods are there at once (skips the production): wood > 39 but not stone > 29
        game.city.stock[0] = 60;
        game.city.stock[1] = 29;
        assertTrue(stays(() -> game.pageIndex == 202 && game.gameOver == 0));
        game.city.stock[1] = 50;
        page(208);
        assertEquals(205, shownText());
        assertEquals(2, game.gameOver);
        closeMessages();
        endMenu(true);
        // The level's own score is added to the 100 carried in.
        assertTrue(play.host.waitFor(() -> game.score == 100 + game.computeScore(), 5000));
        assertTrue(game.score > 100);
        assertEquals(game.score, game.loadBestScore()[0]); // the best score
        selectOnEndMenu();
        page(208); // level 2's first message
        assertEquals(2, game.mapIndex);
        assertEquals(210, shownText());
        // The value in memory is cleared and reread from the store, which proves it was stored.
        game.progressData[1] = 0;
        game.restoreKeys();
        assertEquals(2, game.progressData[1]); // level 2 unlocked in the store
    }

    @Test
    public void theEndLosesResetsTheScoreAndLeadsToTheMenu() {
        enterLevel(0);
        closeMessages();
        game.score = 500;
        game.elapsedTicks = 15100; // day 152: the end (skips 150 days)
        page(208);
        assertEquals(206, shownText());
        assertEquals(1, game.gameOver);
        closeMessages();
        endMenu(false);
        // A loss resets the running score to 0, but the best score still records 500 plus this
        // level.
        assertTrue(play.host.waitFor(() -> game.score == 0, 5000));
        assertEquals(500 + game.computeScore(), game.loadBestScore()[0]);
        selectOnEndMenu();
        play.reach(4);
        assertFalse(game.levelWon);
    }

    @Test
    public void bankruptcyEndsALevelOnlyWithNoGoldNoFoodAndNoBuildings() {
        enterLevel(9); // its start switches bankruptcy on
        closeMessages();
        assertTrue(game.bankruptcyEnabled);
        game.city.stock[9] = 0;
        game.city.stock[2] = game.city.stock[3] = 0;
        game.city.stock[4] = 5; // some bread is left
        assertTrue(stays(() -> game.pageIndex == 202 && game.gameOver == 0));
        // With the bread gone as well, bankruptcy ends the level.
        game.city.stock[4] = 0;
        assertTrue(play.host.waitFor(() -> game.gameOver == 1, 5000));
        closeMessages();
        endMenu(false);
    }

    @Test
    public void aMilestoneMessageComesEvery10000Days() {
        enterLevel(0);
        closeMessages();
        game.endConditions.removeAllElements(); // no level lasts 10000 days: this one has no end
        game.elapsedTicks = 999990; // day 9999, 10 ticks before day 10000
        page(208);
        assertEquals(289, shownText());
        assertTrue(game.elapsedDays >= 10000);
        assertTrue(game.milestoneShown);
    }

    @Test
    public void theScriptSwitchesAreKeptBySaveAndContinue() throws Exception {
        enterLevel(9); // its start switches bankruptcy on
        closeMessages();
        game.saveGame(4);
        play.stop();
        // A new MIDlet on the same record stores: its switch is off until Continue loads the save.
        play = new Play(play.host.rms);
        game = play.game;
        play.toMainMenu();
        assertFalse(game.bankruptcyEnabled);
        play.choose(0);
        play.reach(32);
        play.choose(0); // Continue
        assertTrue(play.host.waitFor(() -> Townsmen3.currentScreen == 11 && game.pageIndex > 201, 15000));
        assertEquals(9, game.mapIndex);
        assertTrue(game.bankruptcyEnabled);
    }
}
