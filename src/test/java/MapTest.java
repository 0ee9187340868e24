import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** On the map of level 0: the cursor and view, the in-game menus and panels, tile info and the stock. */
public class MapTest {
    private static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN, LEFT = EmulatorHarness.LEFT,
            RIGHT = EmulatorHarness.RIGHT, FIRE = EmulatorHarness.FIRE, BACK = EmulatorHarness.SOFT_RIGHT;
    private Play play;
    private EmulatorHarness host;
    private Townsmen3 game;

    @Before
    public void start() throws Exception {
        play = new Play(null);
        host = play.host;
        game = play.game;
        play.toMainMenu();
    }

    @After
    public void stop() {
        play.stop();
    }

    /** Level 0: the town hall is the H at column 4, row 8, where the cursor starts. */
    private void level() {
        play.startLevel(0);
        assertSame(game.grid[8][4], game.city);
    }

    private void key(int k) {
        play.key(k);
    }

    /** Presses a key and waits for the page and the open menu (-1: none) it leads to. */
    private void key(int k, int page, int menu) {
        key(k);
        // On page 202, the map, the open menu is not compared, so callers pass -1 there and any
        // stale currentMenu is ignored.
        assertTrue("page " + game.pageIndex + " menu " + game.currentMenu + " after key " + k,
                host.waitFor(() -> game.pageIndex == page && (page == 202 || game.currentMenu == menu), 15000));
    }

    private void cursorAt(int col, int row) {
        assertEquals(col + "," + row, game.cursorX + "," + game.cursorY);
    }

    /** The targets of the icon strip. */
    private int[] targets() {
        // The strip holds pairs of icon and target, so the cursor steps by two; 30 entries give 15
        // targets.
        int[] t = new int[game.menuEntries.length / 2];
        for (int i = 0; i < t.length; i++) {
            t[i] = game.menuEntries[i * 2 + 1];
        }
        return t;
    }

    private boolean has(int target) {
        return Arrays.stream(targets()).anyMatch(t -> t == target);
    }

    /** Walks the icon strip to the entry with this target and chooses it. */
    private void choose(int target, int page, int menu) {
        // The target must be in the strip: RIGHT wraps, so a missing target loops without end.
        while (game.menuEntries[game.menuCursor + 1] != target) {
            key(RIGHT);
        }
        key(FIRE, page, menu);
    }

    /** The cursor tile is drawn within the view, where the cursor frame and its info box fit. */
    private void cursorShown() {
        int x = game.tileToPixelX(game.cursorX, game.cursorY), y = game.tileToPixelY(game.cursorY);
        // x up to 168 keeps the 72-pixel-wide tile within the 240-pixel screen: 168 + 72 = 240.
        assertTrue(x + "," + y, x >= 0 && x <= 168 && y >= 0 && y <= 263);
    }

    /** A lodge below the town hall (at 4,10), placed as its build dialog would, and finished. */
    private GameState lodge() {
        GameState lodge = game.grid[10][4];
        game.constructBuilding(lodge, 6);
        // The game counts the timer down, so at 1 the next tick finishes the building.
        lodge.buildTimer = 1; // skips the building time
        assertTrue(host.waitFor(() -> lodge.buildTimer == 0, 15000));
        play.toMap(); // the level's script may have a word on it
        return lodge;
    }

    @Test
    public void keysMoveTheCursorOverTheGridAndTheViewFollows() {
        level();
        int[][] steps = { // key, then the cursor after it: rows are staggered, odd rows half a tile right
                {RIGHT, 4, 9}, {'6', 5, 8}, {LEFT, 4, 9}, {'4', 4, 8}, {DOWN, 4, 10}, {'2', 4, 8},
                {'3', 4, 7}, {'9', 5, 8}, {'1', 4, 7}, {'7', 4, 8}, {UP, 4, 6}, {'8', 4, 8}};
        for (int[] step : steps) {
            key(step[0]);
            cursorAt(step[1], step[2]);
        }
        // Remember the view to prove it scrolled, either by a whole row or by pixels.
        int row = game.scrollRow, y = game.scrollY;
        for (int i = 0; i < 8; i++) { // down to the last rows: the view scrolls along
            key(DOWN);
            cursorShown();
        }
        cursorAt(4, 18);
        assertTrue(game.scrollRow > row || game.scrollY < y);
        for (int i = 0; i < 3; i++) { // along the bottom edge to the right one
            key('9');
            key('3');
            cursorShown();
        }
        cursorAt(7, 18);
        key('9');
        cursorAt(7, 19);
        // A single string holds all four view values, so one assertion compares them all.
        String view = game.scrollCol + "," + game.scrollRow + " " + game.scrollX + "," + game.scrollY;
        for (int k : new int[] {DOWN, RIGHT, '9', '3'}) { // the edges stop both the cursor and the view
            key(k);
            cursorAt(7, 19);
            assertEquals(view, game.scrollCol + "," + game.scrollRow + " " + game.scrollX + "," + game.scrollY);
        }
        assertEquals("the last tile's right edge is the screen's", 240, game.tileToPixelX(7, 19) + 72);
        key('#');
        cursorAt(4, 8);
        cursorShown();
    }

    @Test
    public void theBoardIsDrawnWithEveryPondRegrowingAndAViewOffTheMapIsRecentred() {
        level();
        play.hold(() -> {
            for (GameState[] row : game.grid) {
                for (GameState cell : row) {
                    cell.buildTimer = cell.type == 3 ? 10000 : cell.buildTimer; // no idle pond for the food marker
                }
            }
        });
        play.shot();
        for (String view : new String[] {"scrollCol", "scrollRow"}) { // no column, then no row in view
            play.hold(() -> {
                if (view.equals("scrollCol")) {
                    // Either value puts the whole view off the map, one to the left of column 0
                    // and one below the last row; painting must bring it back to 0,0.
                    game.scrollCol = -game.viewCols;
                } else {
                    game.scrollRow = game.mapHeight;
                }
                game.fullRedraw = true;
                game.paint(Image.createImage(240, 299).getGraphics());
            });
            // On an 8 by 20 map, 7,19 is the last tile.
            assertEquals(view, "8x20", game.mapWidth + "x" + game.mapHeight);
            assertEquals(view, "0,0", game.scrollCol + "," + game.scrollRow);
            cursorShown();
        }
    }

    @Test
    public void alternativeKeysMoveByColumnsAndDoubleRows() {
        play.choose(2); // Settings: the fourth option is the alternative layout
        play.reach(6);
        ((List) host.current()).setSelectedIndex(3, true);
        // Text 5 labels the command that leaves the settings screen and stores the choice.
        host.command(Townsmen3.getText(5));
        play.reach(4);
        level();
        int[][] steps = {{'6', 5, 8}, {RIGHT, 6, 8}, {'4', 5, 8}, {LEFT, 4, 8}, {'8', 4, 10}, {'2', 4, 8},
                {'1', 3, 7}, {'3', 4, 6}, {'7', 3, 7}, {'9', 4, 8}};
        for (int[] step : steps) {
            key(step[0]);
            cursorAt(step[1], step[2]);
        }
        // From column 4 the first three presses reach column 7, the last on this 8-wide map; the
        // other three are stopped by the edge.
        for (int i = 0; i < 6; i++) {
            key(RIGHT);
        }
        cursorAt(7, 8);
        cursorShown();
    }

    @Test
    public void poundJumpsToTheTownHallAndFromItToACamp() {
        level();
        GameState camp = game.grid[19][0]; // a camp as a town event places it, far from the hall
        game.constructBuilding(camp, 11);
        camp.buildTimer = 1;
        assertTrue(host.waitFor(() -> camp.buildTimer == 0, 15000));
        key('#'); // on the town hall: to the camp, the view with it
        cursorAt(0, 19);
        cursorShown();
        key('#');
        cursorAt(4, 8);
        cursorShown();
        // From another tile, pound goes to the hall and not to the camp.
        key(UP);
        key('#');
        cursorAt(4, 8);
    }

    @Test
    public void menusOpenWalkChooseAndGoBack() {
        level();
        key(FIRE, 203, 13); // the town hall's menu over its info panel
        assertEquals(1, game.panelType);
        int[] hall = targets();
        assertEquals(100, hall[0]);
        int[] tail = {109, 111, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167}; // and trade
        assertArrayEquals(tail, Arrays.copyOfRange(hall, hall.length - tail.length, hall.length));
        key(LEFT); // the strip wraps both ways
        // The cursor indexes the first slot of a pair, so the last entry is at length * 2 - 2.
        assertEquals(hall.length * 2 - 2, game.menuCursor);
        key(RIGHT);
        assertEquals(0, game.menuCursor);
        choose(109, 203, 109); // upkeep: a dialog whose first entry leads back to the hall's menu
        assertEquals(9, game.panelType);
        assertArrayEquals(new int[] {13, 106, 107}, targets());
        // '8' scrolls the panel's text, making the offset negative; UP brings it back to the top.
        key('8');
        assertTrue(game.scrollOffset < 0);
        key(UP);
        assertEquals(0, game.scrollOffset);
        key(BACK, 203, 13);
        assertEquals("the strip is back on upkeep", 109, game.menuEntries[game.menuCursor + 1]);
        key(BACK, 202, -1);
        // '5' opens the hall's menu just as FIRE does.
        key('5', 203, 13);
        key(FIRE, 202, -1); // the first entry closes it as well

        key('*', 203, 143); // the town menu: tax, stock and buying a code
        assertArrayEquals(new int[] {100, 111, 145, 146}, targets());
        key('*', 202, -1);
        key('0', 203, 145);
        key('0', 202, -1);
        key('*', 203, 143);
        choose(145, 203, 145);
        key(BACK); // the stock panel's right soft key pauses the game, as on the map
        play.reach(12);
        host.command(Townsmen3.getText(150)); // resume: back on the stock panel
        play.page(203);
        assertEquals(145, game.currentMenu);
    }

    @Test
    public void aTileWithoutAMenuIgnoresSelect() {
        level();
        key('6');
        assertEquals("bare ground", 2, game.grid[game.cursorY][game.cursorX].type);
        key(FIRE);
        // Nothing should happen on FIRE, so there is no page to wait for; sync lets the key take
        // effect first.
        host.sync();
        assertEquals(202, game.pageIndex);
        key(UP); // a meadow offers building, a forest shows its yields
        assertEquals(0, game.grid[game.cursorY][game.cursorX].type);
        key(FIRE, 203, 0);
        assertArrayEquals(new int[] {100, 104}, targets());
    }

    @Test
    public void theInfoBoxAndPanelsShowATileAndItsProductCanBeChosen() {
        level();
        GameState lodge = game.grid[10][4];
        game.constructBuilding(lodge, 6);
        int total = lodge.buildTimer;
        lodge.buildTimer = (short) (total / 2); // half built
        key(DOWN);
        assertTrue("the info box shows after a move", host.waitFor(() -> game.cellProgressVisible, 5000));
        // The bar starts 31 pixels right of the tile and 16 above its top; half built, the first
        // 12 of its 24 pixels are blue and pixel 23 is black.
        int x = game.tileToPixelX(4, 10) + 31, y = game.tileToPixelY(10) + game.getTileTopOffset(lodge) - 16;
        Image box = play.shot();
        assertEquals("construction done, in blue", 0x0000FF, Play.rgb(box, x, y));
        assertEquals("construction left, in black", 0, Play.rgb(box, x + 23, y));
        key(FIRE, 203, 6); // while it is built, its menu only shows it
        assertArrayEquals(new int[] {100}, targets());
        int room = Townsmen3.storageLimits[0][0][0];
        assertArrayEquals(new int[] {0, 0, 0, game.resourceIcons[0], 0, room}, game.panelData); // level 0, wood 0 / room
        key(BACK, 202, -1);
        lodge.buildTimer = 1;
        assertTrue(host.waitFor(() -> lodge.buildTimer == 0, 15000));
        play.toMap(); // the tutorial's word on the first building
        key(FIRE, 203, 6);
        assertTrue(has(168) && has(140) && has(109)); // product, demolish, upkeep
        assertArrayEquals(new int[] {0, 0, 0, game.resourceIcons[0], lodge.stock[0], room}, game.panelData);
        choose(168, 203, 168); // its product: wood, then what the other recipes give
        assertEquals(4, game.panelType);
        assertEquals(Townsmen3.getText(game.resourceNameIds[0]), game.messageText);
        key(UP);
        assertEquals(1, game.panelData[2]);
        assertEquals(game.resourceIcons[game.productTable[6 * 3 + 1]], game.panelData[3]);
        key(LEFT); // to OK, the strip's last entry
        key(FIRE, 203, 6);
        assertEquals(1, lodge.recipe);
        assertEquals(game.resourceIcons[game.productTable[6 * 3 + 1]], game.panelData[3]);
        assertEquals(game.panelData[3], game.menuEntries[2]);
        key(BACK, 202, -1);

        key(UP); // the town hall: its stock against its room
        assertTrue(host.waitFor(() -> game.cellProgressVisible, 5000));
        x = game.tileToPixelX(4, 8) + 31;
        y = game.tileToPixelY(8) + game.getTileTopOffset(game.city) - 16;
        // The stock share is taken as a whole percent before it is scaled to the 24-pixel bar: 50
        // of 200 is 25%, and 24 * 25 / 100 = 6 pixels.
        int fill = 24 * (100 * game.totalStock() / game.storageCapacity()) / 100;
        assertTrue(fill > 0);
        box = play.shot();
        // The last filled pixel is yellow and the first one past it is black, so the bar's length
        // is exact.
        assertEquals(0xFFFF00, Play.rgb(box, x + fill - 1, y));
        assertEquals(0, Play.rgb(box, x + fill, y));
        // Moving the start time back 5000 ms adds 5 s to the elapsed time without waiting for it.
        game.startTime -= 5000; // 5 s on, the box is gone
        assertTrue(host.waitFor(() -> !game.cellProgressVisible, 15000));
        assertNotEquals(0xFFFF00, Play.rgb(play.shot(), x, y));
    }

    @Test
    public void aProductTheLimitsForbidIsNotOffered() {
        level();
        GameState lodge = lodge();
        // The table is static and shared by every test, so its row is saved here and put back in
        // finally.
        byte[] limits = Townsmen3.researchLevels[6].clone();
        try {
            Townsmen3.researchLevels[6][1] = 0; // as a level's limits allow only the first recipe
            key(DOWN);
            key(FIRE, 203, 6);
            choose(168, 203, 168);
            // Recipe 1 is forbidden, so UP skips it and moves only between -1 and 0.
            for (int expected : new int[] {-1, 0, -1}) {
                key(UP);
                assertEquals(expected, game.panelData[2]);
            }
            key(BACK, 203, 6);
            key(BACK, 202, -1);
            Townsmen3.researchLevels[6][1] = -1; // no recipe at all: no product to choose
            key(FIRE, 203, 6);
            assertFalse(has(168));
        } finally {
            Townsmen3.researchLevels[6] = limits;
        }
        // The lodge's recipe is still 0 because no choice was confirmed with OK.
        assertEquals(0, lodge.recipe);
    }

    @Test
    public void theStockListsEveryGoodAndStepsThroughThem() {
        level();
        int[] stock = game.city.stock;
        key('0', 203, 145);
        assertEquals(8, game.panelType);
        byte[] icons = game.resourceIcons;
        // the food group (fish, meat and bread together), the goods held, gold
        assertArrayEquals(new int[] {icons[2], stock[2] + stock[3] + stock[4], icons[0], stock[0], icons[1], stock[1],
                icons[9], stock[9]}, game.panelData);
        // wood, stone, meat and bread have their own panel
        assertArrayEquals(new int[] {100, 106, 107, 126, 127, 129, 130}, targets());
        choose(126, 203, 126);
        assertEquals(7, game.panelType);
        assertArrayEquals(new int[] {icons[0], stock[0], 0, icons[9], stock[9], 9}, game.panelData);
        assertNull(game.messageText);
        // Each stock menu is 126 plus its resource index: 129 shows stock[3], and 130 wraps round
        // to 126.
        int[] next = {127, 129, 130, 126}; // goods held, without fish and gold, round
        for (int menu : next) {
            key(UP);
            assertEquals(menu, game.currentMenu);
            assertEquals(stock[menu - 126], game.panelData[1]);
        }
        key(DOWN);
        assertEquals(130, game.currentMenu);
        // From 130, entry 106 steps back to 129, as DOWN did.
        choose(106, 203, 129); // the arrow icons step too
        key(BACK, 203, 145);
        // Cursor 6 is the fourth pair, the entry for 126 where the walk began.
        assertEquals(6, game.menuCursor);
        key('0', 202, -1);
    }

    @Test
    public void aFullStoreSaysSo() {
        level();
        // The limits are indexed by type - 6, then resource, then level; a lodge of type 6 uses
        // row 0.
        int room = Townsmen3.storageLimits[game.city.type - 6][1][game.city.level];
        game.city.stock[1] = room; // stone up to the store's room
        key('0', 203, 145);
        choose(127, 203, 127);
        assertEquals(room, game.panelData[1]);
        assertEquals(Townsmen3.getText(115), game.messageText);
        key(UP);
        assertNull(game.messageText);
        key(DOWN);
        assertEquals(Townsmen3.getText(115), game.messageText);
    }
}
