import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** Steps a player takes again and again: reach the main menu, start a level, leave the host. */
public class Play {
    public final EmulatorHarness host;
    public final Townsmen3 game;
    /** The threads of earlier hosts (a frame loop of theirs may hang in a dead display's repaint). */
    private final Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());

    /** Starts the MIDlet in the headless host (with the record stores of rms, if not null). */
    public Play(Object rms) throws Exception {
        host = new EmulatorHarness("Townsmen3", (org.microemu.RecordStoreManager) rms);
        game = (Townsmen3) host.midlet;
    }

    /** Waits until the screen with this id is shown. */
    public void reach(int screen) {
        boolean reached = host.waitFor(() -> Townsmen3.currentScreen == screen, 15000);
        assertTrue("screen " + screen + " not reached, at " + Townsmen3.currentScreen, reached);
        host.sync();
    }

    /** Waits until the running level is on this page. */
    public void page(int page) {
        boolean reached = host.waitFor(() -> Townsmen3.currentScreen == 11 && game.pageIndex == page, 15000);
        assertTrue("page " + page + " not reached, at " + game.pageIndex + " on screen " + Townsmen3.currentScreen, reached);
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
        // -1 while the map is not ready; otherwise the elapsedTicks value at which it was first
        // seen ready.
        int[] ticks = {-1};
        boolean reached = host.waitFor(() -> {
            if (Townsmen3.currentScreen == 11 && game.pageIndex == 208) {
                box(EmulatorHarness.FIRE);
            }
            // Leaving page 202, or any queued message, restarts the count.
            if (Townsmen3.currentScreen != 11 || game.pageIndex != 202 || !game.messageQueue.isEmpty()) {
                ticks[0] = -1;
            } else if (ticks[0] < 0) {
                ticks[0] = game.elapsedTicks;
            }
            // Two ticks must pass after the map became ready with an empty queue, so a box queued
            // in the meantime is caught first.
            return ticks[0] >= 0 && game.elapsedTicks > ticks[0] + 1;
        }, 30000);
        assertTrue("map not reached, at " + game.pageIndex + " tick " + game.elapsedTicks + " queue "
                + game.messageQueue.size() + " screen " + Townsmen3.currentScreen, reached);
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
        // Only a change is tested, so the byte wrapping around does not matter.
        byte tick = game.frameCounter;
        assertTrue(host.waitFor(() -> game.frameCounter != tick, 10000));
    }

    /** Presses a key and waits for a whole tick of the game to handle it. */
    public void press(int key) {
        key(key);
        // Ticks run only on screen 11, so on other screens there is none to wait for.
        if (Townsmen3.currentScreen == 11) {
            nextTick(); // the tick that took it has ended
        }
    }

    /**
     * A key for the running level's map, its menus or the reel; waits until the game has taken
     * it. A key for the map (page 202) waits for the map to be ready for it: a message box the
     * game put up meanwhile (an event, a script step) is read with select first, a queued one or
     * fast-forward runs first (the left soft key alone stops fast-forward). The key is tapped
     * while no tick runs (hold), so the next tick handles it whole, on the page it was meant for.
     */
    public void key(int k) {
        send(k, false);
    }

    /** A key for the message box on screen (page 208), tapped as key() taps one. */
    public void box(int k) {
        send(k, true);
    }

    private void send(int k, boolean box) {
        boolean[] tapped = {false};
        assertTrue("page " + game.pageIndex + " not ready for key " + k, host.waitFor(() -> {
            // A box came up in the meantime: it is read with select, and the key is tried again on
            // a later poll.
            if (!box && game.pageIndex == 208) {
                box(EmulatorHarness.FIRE);
                return false;
            }
            hold(() -> {
                // keyCode 0 means the previous key has been taken. On the map the key needs an
                // empty queue, no pending redraw, and no action running, except SOFT_LEFT while
                // fast-forward runs.
                if (game.keyCode == 0 && (box ? game.pageIndex == 208 : game.pageIndex != 202 || game.messageQueue.isEmpty()
                        && !game.dirty && (!game.actionTaken || game.fastForward && k == EmulatorHarness.SOFT_LEFT))) {
                    tap(k);
                    tapped[0] = true;
                }
            });
            // Not ready yet: one tick is let run so the game can move on before the next poll.
            if (!tapped[0]) {
                nextTick();
            }
            return tapped[0];
        }, 30000));
        // The game clears keyCode when it takes the key.
        assertTrue("key " + k + " not taken on page " + game.pageIndex, host.waitFor(() -> game.keyCode == 0, 15000));
    }

    /** Taps a key and waits until its release has reached the game (to be run in hold). */
    public void tap(int k) {
        // Set here as a marker, so its clearing shows the release has arrived.
        game.keyRepeat = true; // the canvas clears it as it hands the key's release to the game
        host.tap(k);
        assertTrue("key " + k + " not released, on " + host.current(), host.waitFor(() -> !game.keyRepeat, 15000));
    }

    /**
     * Runs the action between two frames: the canvas's frame loop held (animating off), and seen
     * twice, with no frame begun between, in a call it makes right from its loop (the sleep after
     * a frame, the gc before the next one). So a tick begun before is over (a page change of its
     * own may have turned animating on again: then once more), and the next frame reads animating
     * again. The loop goes on after it unless the action left the level's screen (the pause form).
     */
    public void hold(Runnable action) {
        GameScreen screen = (GameScreen) host.current();
        // -1 until the loop is seen held, then the frameCounter seen at that poll.
        int[] seen = {-1};
        assertTrue("a tick does not end", host.waitFor(() -> {
            boolean idle = Thread.getAllStackTraces().entrySet().stream()
                    .allMatch(t -> earlier.contains(t.getKey()) || idle(t.getValue()));
            // A busy thread or a frame about to start: animating is turned off again and the count
            // restarts.
            if (!idle || screen.animating) {
                screen.animating = false;
                seen[0] = -1;
                return false;
            }
            // Two polls in a row, both held, with the same counter mean no frame began between
            // them.
            boolean again = seen[0] == game.frameCounter;
            seen[0] = game.frameCounter;
            return again;
        }, 10000));
        try {
            action.run();
        } finally {
            // Turned back on only while the level's screen is still shown.
            if (Townsmen3.currentScreen == 11) {
                screen.animating = true;
            }
        }
    }

    /** False for a thread in GameScreen.run, unless it is in a call of java.* made right there. */
    private static boolean idle(StackTraceElement[] stack) {
        int i = 0;
        // i counts the java.* frames on top of the stack.
        while (i < stack.length && stack[i].getClassName().startsWith("java.")) {
            i++;
        }
        // Idle if GameScreen.run is not on the stack at all, or if the thread is inside a java.*
        // call whose caller is GameScreen.
        return Arrays.stream(stack).noneMatch(e -> e.getClassName().equals("GameScreen") && e.getMethodName().equals("run"))
                || i > 0 && stack[i].getClassName().equals("GameScreen");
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

    /** What the canvas shows now, the whole page (its frame loop held while painting). */
    public Image shot() {
        Image shot = Image.createImage(240, 299);
        hold(() -> {
            // Without fullRedraw, paint may draw only part of the page.
            game.fullRedraw = true;
            game.paint(shot.getGraphics());
        });
        return shot;
    }

    public static int rgb(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte and leaves 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
