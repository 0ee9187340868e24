/*
 * Drives the game's screens outside a level through the emulator host, waiting on screen numbers
 * with play.reach after each choice or command. Each test starts a fresh MIDlet in start();
 * restart() runs a new one on the old host's record stores, which is how the best score, the
 * options, the town name and the bought codes are shown to persist. The helpers read the Form or
 * List on screen, fire commands by their text id, count started media players through reflection
 * and paint the game into an off-screen image to sample pixels.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The screens outside a running level, driven through the host as a player would. */
public class MenuTest {
    private Play play;
    private EmulatorHarness host;
    private Townsmen3 game;

    @Before
    public void start() throws Exception {
        // null hands over no record stores from an earlier run.
        run(null);
    }

    @After
    public void stop() {
        // Some tests end the MIDlet themselves (Exit, destroyApp), so stopping again is skipped
        // once the host is down.
        if (host.running()) {
            play.stop();
        }
    }

    /** Starts the MIDlet, again if one runs, with the record stores of rms if not null. */
    private void run(Object rms) throws Exception {
        // The running MIDlet is stopped before the next one starts, so two never run on the same
        // host at once.
        if (play != null) {
            stop();
        }
        play = new Play(rms);
        host = play.host;
        game = play.game;
    }

    /** Ends the MIDlet and starts it again on the same record stores, to the main menu. */
    private void restart() throws Exception {
        // host.rms is read as the argument, before run() replaces host with the new run's.
        run(host.rms);
        play.toMainMenu();
    }

    private static String t(int id) {
        return Townsmen3.getText(id);
    }

    /** Fires the command labelled with this text id. */
    private void cmd(int id) {
        host.command(t(id));
    }

    /** Chooses a main-menu entry and waits for its screen. */
    private void open(int entry, int screen) {
        play.choose(entry);
        play.reach(screen);
    }

    /** The items of the form on screen, one a line. */
    private String text() {
        // Casts without a check, so it is only called while a Form is shown.
        Form form = (Form) host.current();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Any other item, such as an ImageItem, still adds an empty line, so the best score
            // form reads " name: \n  0\n" for a text and a number item.
            s.append(item instanceof TextField ? ((TextField) item).getString()
                    : item instanceof StringItem ? ((StringItem) item).getText() : "").append('\n');
        }
        return s.toString();
    }

    /** Types into the text field of the form on screen. */
    private void type(String s) {
        ((TextField) ((Form) host.current()).get(0)).setString(s);
    }

    private int selected() {
        return ((List) host.current()).getSelectedIndex();
    }

    /** The host's media players that are playing. */
    private static int playing() throws Exception {
        // The list is a private static field of MIDletBridge, hence get(null); only players in
        // STARTED count, so sounds that have finished drop out.
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        int n = 0;
        for (Object player : (java.util.List<?>) field.get(null)) {
            n += ((Player) player).getState() == Player.STARTED ? 1 : 0;
        }
        return n;
    }

    /** The colour the game paints at x, y. */
    private int pixel(int x, int y) {
        // The size matches the screen the tests measure against; painting straight into an image
        // samples the game without waiting for the display.
        Image shot = Image.createImage(240, 299);
        game.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so results compare against plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsSplashesThenMainMenu() throws Exception {
        // Screen 1 is the first splash: a white edge around a picture in the middle.
        play.reach(1);
        assertEquals(0xFFFFFF, pixel(5, 5));
        assertNotEquals(0xFFFFFF, pixel(120, 149)); // picture 38
        play.reach(2); // after 5 s
        assertTrue(host.waitFor(() -> game.images[39] != null, 5000));
        assertTrue(host.waitFor(() -> host.current() != null && pixel(120, 134) != 0, 5000));
        assertNotEquals(0, pixel(5, 40)); // top bar
        assertEquals(0, pixel(5, 110));
        assertNotEquals(0, pixel(5, 250)); // bottom bar
        assertEquals(1, playing()); // the title music
        host.tap('5');
        play.reach(4);
        List menu = (List) host.current();
        assertEquals(t(2), menu.getTitle());
        assertEquals(t(190), menu.getString(0));
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndExitEnds() {
        play.toMainMenu();
        // Each row is main-menu entry, screen it opens, title text id; Back (5) must return to the
        // menu with that entry still selected.
        int[][] entries = {{1, 5, 68}, {2, 6, 153}, {3, 45, 29}, {4, 7, 57}, {5, 8, 0}};
        for (int[] e : entries) {
            open(e[0], e[1]);
            assertEquals(t(e[2]), host.current().getTitle());
            cmd(5);
            play.reach(4);
            assertEquals(e[0], selected());
        }
        // Entry 6 is Exit: the host stops running.
        play.choose(6);
        assertTrue(host.waitFor(() -> !host.running(), 5000));
    }

    @Test
    public void bestScoreShowsResetsAndSurvivesARestart() throws Exception {
        play.toMainMenu();
        open(1, 5);
        assertEquals(" " + t(68) + ": \n  0\n", text());
        cmd(5);
        play.reach(4);
        game.saveBestScore(new int[] {1234, 0}); // as the end of a level leaves it
        open(1, 5);
        assertEquals(" " + t(68) + ": \n  1234\n", text());
        // Command 28 asks for confirmation on screen 10; 150 cancels and keeps 1234, 297 confirms
        // and resets it to 0.
        cmd(28);
        play.reach(10);
        assertEquals(t(3) + "\n", text());
        cmd(150);
        play.reach(5);
        assertTrue(text().endsWith(" 1234\n"));
        cmd(28);
        play.reach(10);
        cmd(297);
        play.reach(5);
        assertTrue(text().endsWith(" 0\n"));
        // The reset score is read back from the record stores by a new MIDlet.
        restart();
        open(1, 5);
        assertTrue(text().endsWith(" 0\n"));
    }

    @Test
    public void optionsAreStoredAndSurviveARestart() throws Exception {
        play.toMainMenu();
        open(2, 6);
        List list = (List) host.current();
        boolean[] shown = new boolean[5];
        list.getSelectedFlags(shown);
        // The default flags; this test clears the second and sets the fourth.
        assertArrayEquals(new boolean[] {true, true, true, false, true}, shown);
        list.setSelectedIndex(1, false);
        list.setSelectedIndex(3, true);
        cmd(5);
        play.reach(4);
        boolean[] stored = {true, false, true, true, true};
        // Leaving the options screen writes the list's flags into the static flags array.
        assertArrayEquals(stored, Townsmen3.flags);
        restart();
        assertArrayEquals(stored, Townsmen3.flags);
        open(2, 6);
        ((List) host.current()).getSelectedFlags(shown);
        assertArrayEquals(stored, shown);
    }

    @Test
    public void soundOffSilencesEveryLaterSound() throws Exception {
        play.reach(2);
        assertTrue(host.waitFor(() -> game.images[39] != null, 5000));
        host.tap('5');
        play.reach(4);
        assertEquals(1, playing());
        // A sound plays each time it is asked for (a level's goal asks for sound 1 each level).
        Townsmen3.audio.play(1);
        Townsmen3.audio.play(1);
        // The title music plus the two sounds just asked for.
        assertEquals(3, playing());
        open(2, 6);
        ((List) host.current()).setSelectedIndex(0, false);
        cmd(5);
        play.reach(4);
        Townsmen3.audio.play(1);
        // The count stays at 3: with sound off, play starts no new player.
        assertEquals(3, playing());
        run(host.rms);
        play.reach(2);
        host.tap('5');
        play.reach(4);
        // Sound off was stored, so the restarted MIDlet starts no title music.
        assertEquals(0, playing()); // no title music
    }

    @Test
    public void townNameIsKeptAndAskedAboutWhenChanged() throws Exception {
        play.toMainMenu();
        open(3, 45);
        assertEquals("\n" + t(292) + "\n", text());
        // Confirming an empty name leads to the message on screen 48, and from it back to the name
        // field.
        cmd(151);
        play.reach(48);
        assertEquals(t(283) + "\n", text());
        cmd(151);
        play.reach(45);
        type("Rome");
        cmd(151);
        // A first name goes straight to the code list on screen 47, with five empty slots shown as
        // "-".
        play.reach(47);
        assertEquals(t(290) + " Rome\n\n 1.  -\n\n 2.  -\n\n 3.  -\n\n 4.  -\n\n 5.  -\n\n", text());
        restart();
        open(3, 45);
        assertTrue(text().startsWith("Rome\n"));
        // A name differing only in case counts as the same: the list still shows the stored
        // "Rome".
        type("rOME");
        cmd(151);
        play.reach(47);
        assertTrue(text().startsWith(t(290) + " Rome\n"));
        cmd(5);
        play.reach(4);
        open(3, 45);
        type("Paris");
        cmd(151);
        // A different name asks first on screen 46: 150 keeps the old name, 297 takes the new one.
        play.reach(46);
        assertEquals(t(27) + "\n", text());
        cmd(150);
        play.reach(45);
        assertTrue(text().startsWith("Rome\n"));
        type("Paris");
        cmd(151);
        play.reach(46);
        cmd(297);
        play.reach(47);
        assertTrue(text().startsWith(t(290) + " Paris\n"));
    }

    /** On the map: the town menu, its code entry, the tier stepped up this often, then OK. */
    private void buyCode(int up) {
        // '6' walks the icon strip right until the entry whose target is 146, the code entry; its
        // panel opens on tier 1.
        play.press('*');
        while (game.menuEntries[game.menuCursor + 1] != 146) {
            play.press('6');
        }
        play.press('5');
        assertEquals(Townsmen3.getText(87) + " 1", game.messageText);
        for (int i = 0; i < up; i++) {
            play.press('2');
        }
        while (game.menuEntries[game.menuCursor] != 13) {
            play.press('6');
        }
        play.press('5');
    }

    @Test
    public void codeBoughtInTheGameShowsUnderTownName() throws Exception {
        play.toMainMenu();
        open(3, 45);
        type("Rome");
        cmd(151);
        play.reach(47);
        restart();
        play.startLevel(0);
        // With 1500 gold, tier 3 at 5000 is refused and leaves the gold as it was, while tier 1
        // takes 100, leaving 1400.
        game.city.stock[9] = 1500;
        buyCode(2); // the third tier costs 5000: nothing is bought
        assertEquals(1500, game.city.stock[9]);
        buyCode(0);
        assertEquals(1400, game.city.stock[9]);
        short[] message = (short[]) game.messageQueue.lastElement();
        // The third value of the queued message is checked as 37.
        assertEquals(37, message[2]);
        restart();
        open(3, 45);
        assertTrue(text().startsWith("Rome\n"));
        cmd(151);
        play.reach(47);
        String codes = text();
        // The bought code fills slot 1 with ten lower-case letters or digits; the others stay "-".
        assertTrue(codes, codes.matches(t(290) + " Rome\n\n 1.  [0-9a-z]{10}\n\n 2.  -\n[\\s\\S]*"));
        restart();
        open(3, 45);
        cmd(151);
        play.reach(47);
        // A second restart shows the same code, so it is stored rather than generated on each
        // show.
        assertEquals(codes, text());
        cmd(5);
        play.reach(4);
        open(3, 45);
        // Confirming the new name with 297 leaves slot 1 empty again.
        type("Paris"); // another name clears the codes
        cmd(151);
        play.reach(46);
        cmd(297);
        play.reach(47);
        assertTrue(text().startsWith(t(290) + " Paris\n\n 1.  -\n"));
    }

    @Test
    public void helpPagesShowTheirTexts() {
        play.toMainMenu();
        open(4, 7);
        // Each row is help entry, screen, text id; Back returns to the help list with that entry
        // selected.
        int[][] pages = {{0, 41, 65}, {3, 28, 62}, {4, 31, 67}, {5, 40, 64}};
        for (int[] p : pages) {
            open(p[0], p[1]);
            assertEquals(t(p[2]) + "\n", text());
            cmd(5);
            play.reach(7);
            assertEquals(p[0], selected());
        }
        open(1, 29); // controls, wrapped to the screen
        String controls = text();
        assertTrue(controls.contains(t(296)) && controls.contains(t(280)) && controls.contains(t(186)));
        for (String line : controls.split("\n")) {
            // Each wrapped line must fit the 240 pixel screen width in the default font.
            assertTrue(line, javax.microedition.lcdui.Font.getDefaultFont().stringWidth(line) <= 240);
        }
        cmd(5);
        play.reach(7);
        open(2, 30); // buildings, through the loading screen
        Form form = (Form) host.current();
        String all = text();
        int pictures = 0;
        for (int i = 0; i < form.size(); i++) {
            pictures += form.get(i) instanceof ImageItem ? 1 : 0;
        }
        // Ten pictures for twenty text ids, two texts to each building.
        assertEquals(10, pictures);
        for (int id : new int[] {15, 16, 25, 26, 23, 24, 19, 20, 11, 12, 17, 18, 21, 22, 7, 8, 13, 14, 9, 10}) {
            assertTrue(t(id), all.contains(t(id)));
        }
        cmd(5);
        play.reach(7);
        assertEquals(2, selected());
    }

    @Test
    public void aboutShowsTheCredits() {
        play.toMainMenu();
        open(5, 8);
        // The headless host has no jar manifest: MIDlet-Version is null there.
        assertEquals("(c) 2005,\n" + t(293) + "\n" + t(2) + "\n" + game.getAppProperty("MIDlet-Version") + "\n",
                text());
    }

    @Test
    public void hostPauseAndResumeKeepTheScreenOrPauseTheLevel() throws Exception {
        // MIDletAccess makes the lifecycle calls the host itself would make on an interruption.
        MIDletAccess access = MIDletBridge.getMIDletAccess(game);
        play.toMainMenu();
        open(1, 5);
        Object shown = host.current();
        access.pauseApp();
        access.startApp();
        host.sync();
        // Outside a level a pause and resume show the same Displayable and keep screen 5.
        assertSame(shown, host.current());
        assertEquals(5, Townsmen3.currentScreen);
        cmd(5);
        play.reach(4);
        play.startLevel(0);
        host.sync(); // the switch from the loading screen is no interruption
        assertFalse(game.dirty);
        access.pauseApp(); // on the next tick of page 202 the level opens menu 145
        assertTrue(game.dirty);
        access.startApp();
        // Inside a level the resume lands on screen 11 instead of the map.
        assertEquals(11, Townsmen3.currentScreen);
        // destroyApp ends the host, which stop() then leaves alone.
        access.destroyApp(true);
        assertFalse(host.running());
    }
}
