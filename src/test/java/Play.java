import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** Steps a player takes again and again: reach the main menu, start a level, leave the host. */
public class Play {
    public final EmulatorHarness host;
    public final Townsmen3 game;

    /** Starts the MIDlet in the headless host (with the record stores of rms, if not null). */
    public Play(Object rms) throws Exception {
        host = new EmulatorHarness("Townsmen3", (org.microemu.RecordStoreManager) rms);
        game = (Townsmen3) host.midlet;
    }

    /** Waits until the screen with this id is shown. */
    public void reach(int screen) {
        boolean reached = host.waitFor(() -> Townsmen3.tickCount == screen, 15000);
        assertTrue("screen " + screen + " not reached, at " + Townsmen3.tickCount, reached);
        host.sync();
    }

    /** Waits until the running level is on this page. */
    public void page(int page) {
        boolean reached = host.waitFor(() -> Townsmen3.tickCount == 11 && game.limit == page, 15000);
        assertTrue("page " + page + " not reached, at " + game.limit + " on screen " + Townsmen3.tickCount, reached);
    }

    /** Skips the splash screens with a key. */
    public void toMainMenu() {
        reach(1);
        host.tap('5');
        reach(4);
    }

    /** Chooses entry index of the List on screen. */
    public void choose(int index) {
        List list = (List) host.current();
        list.setSelectedIndex(index, true);
        // The List's select, as the host fires it; a key's release would reach the next screen.
        org.microemu.MIDletBridge.getMIDletAccess(host.midlet).getDisplayAccess()
                .commandAction(List.SELECT_COMMAND, list);
        host.sync();
    }

    /** From the main menu: Play, then the level with this index in the level list, to the map. */
    public void startLevel(int level) {
        choose(0);
        reach(33);
        choose(level);
        toMap();
    }

    /** Reads the level's opening message boxes (select on each) until the map runs. */
    public void toMap() {
        int[] ticks = {-1};
        boolean reached = host.waitFor(() -> {
            if (Townsmen3.tickCount == 11 && game.limit == 208) {
                host.tap(EmulatorHarness.FIRE);
                host.waitFor(() -> game.keyCode == 0, 5000); // the box has taken the key
            }
            if (Townsmen3.tickCount != 11 || game.limit != 202 || !game.messageQueue.isEmpty()) {
                ticks[0] = -1;
            } else if (ticks[0] < 0) {
                ticks[0] = game.elapsedTicks;
            }
            return ticks[0] >= 0 && game.elapsedTicks > ticks[0] + 1;
        }, 30000);
        assertTrue("map not reached, at " + game.limit + " tick " + game.elapsedTicks + " queue "
                + game.messageQueue.size() + " screen " + Townsmen3.tickCount, reached);
    }

    /** Ends the MIDlet and the canvas loop it started. */
    public void stop() {
        if (host.current() instanceof GameScreen) {
            ((GameScreen) host.current()).running = false;
        }
        host.stop();
    }

    /** Waits until the game's frame counter moves on: one tick of the game has run. */
    public void nextTick() {
        byte tick = game.frameCounter;
        assertTrue(host.waitFor(() -> game.frameCounter != tick, 10000));
    }

    /** Presses a key and waits for a whole tick of the game to handle it. */
    public void press(int key) {
        host.tap(key);
        nextTick();
        nextTick();
    }

    /** A private field of the game (the text box and reel state). */
    public Object field(String name) {
        try {
            java.lang.reflect.Field f = Townsmen3.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the canvas shows now (its frame loop held while painting). */
    public Image shot() {
        GameScreen screen = (GameScreen) host.current();
        screen.animating = false;
        host.sync(); // the frame in flight ends
        host.sync();
        Image shot = Image.createImage(240, 299);
        game.fullRedraw = true; // the whole page, not only what changed
        game.paint(shot.getGraphics());
        screen.animating = true;
        return shot;
    }

    public static int rgb(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
