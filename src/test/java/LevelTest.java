import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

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

    @Test
    public void levelLoadsOntoTheMap() {
        play.startLevel(0);
        Townsmen3 game = play.game;
        assertNotNull(game.city);
        assertEquals(13, game.city.phase);
        assertTrue(game.mapWidth >= 5 && game.mapHeight >= 19);
        int day = game.elapsedTicks;
        assertTrue(play.host.waitFor(() -> game.elapsedTicks > day, 5000));
    }
}
