import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The screens outside a running level, driven through the host as a player would. */
public class MenuTest {
    private EmulatorHarness host;
    private Townsmen3 game;

    @Before
    public void start() throws Exception {
        host = new EmulatorHarness("Townsmen3");
        game = (Townsmen3) host.midlet;
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Waits until the screen with this id is shown. */
    private void reach(int screen) {
        assertTrue("screen " + screen + " not reached, at " + Townsmen3.tickCount,
                host.waitFor(() -> Townsmen3.tickCount == screen, 15000));
        host.sync();
    }

    @Test
    public void startShowsSplashesThenMainMenu() {
        reach(1);
        reach(2);
        assertTrue(host.waitFor(() -> game.images[39] != null, 5000));
        host.tap('5');
        reach(4);
        List menu = (List) host.current();
        assertEquals(game.getText(2), menu.getTitle());
        assertEquals(game.getText(190), menu.getString(0));
    }
}
