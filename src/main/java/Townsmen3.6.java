import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Townsmen3 extends MIDlet implements CommandListener, ItemCommandListener {

    public static int tickCount;
    private String[] texts;
    public boolean dirty;
    private GameScreen canvas;
    public int limit;
    private List menuList;

    static byte[] byteTable;
    static byte[] resourceIcons;
    static byte[] iconResources;
    private short animatedSprite;
    private boolean firstPaint = true;
    private int animatedSpriteY = 125;
    int animationFrame = 0;
    public Image[] images = new Image[64];
    byte[] spriteFrames = new byte[55];
    short[] spriteX = new short[55];
    short[] spriteY = new short[55];

    public static Font font;

    public boolean cellProgressVisible;
    public byte sliderValue = 50;
    public byte sliderMode = 0;

    public GameState localState;

    byte cycleCounter = 0;
    String message;
    public boolean messageVisible = false;
    public int backgroundPaints = 0;
    public GameState[][] gameStates;

    int[] unitTable = new int[]{
        0, -1, 0, 1, 2, -1, 3, -1, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 2, 13, 0, 14, 0, 15, 0, 25
    };

    public int clientIndex;
    public int playerIndex;

    int selectedSlot = 0;
    int panelType = 0;
    int[] slotIcons = null;
    int panelUnit = 0;
    int[] panelData = null;
    String panelText = null;
    int panelAction = 0;
    int panelCommand = -1;
    int slotScroll = 0;
    int scrollBase = 0;
    boolean clearBackground = true;
    int scrollOffset = 0;
    int columnCounter = 0;
    int listScroll = 0;
    byte rowCount = 0;
    public int[][] notifications = new int[3][8];
    public int notificationIndex;

    /**
     * Repaints the screen for the current state. Only tickCount 11 draws anything; within it,
     * limit picks the page. Coordinates assume a 240-wide area whose content ends at y 299, with
     * the slot strip drawn at y 271.
     */
    private void paintScreen(Graphics dg) {
        switch (tickCount) {
            case 11:
                dg.setFont(font);
                switch (limit) {
                    case 204:
                        String text = getText(155);
                        dg.setColor(0);
                        // Drawn twice, first in black one pixel down and right, then in white on
                        // top, so the text has a drop shadow. The x and y values center the string
                        // on the point (120, 149).
                        dg.drawString(text, 120 - font.stringWidth(text) / 2 + 1, 149 - font.getHeight() / 2 + 1, Graphics.TOP | Graphics.LEFT);
                        dg.setColor(16777215);
                        dg.drawString(text, 120 - font.stringWidth(text) / 2, 149 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 208:
                        // The full background is repainted only on the first paint after
                        // firstPaint is set. After that, only the animated sprite is redrawn over
                        // what is already there.
                        if (firstPaint) {
                            // The background is repainted at most 5 times in total, because
                            // backgroundPaints is never reset here. Once it reaches 5, the text is
                            // drawn over whatever the screen already holds.
                            if (backgroundPaints < 5) {
                                dg.setColor(0);
                                dg.fillRect(0, 0, 240, 299);
                                drawBoard(dg);
                                drawHud(dg);
                                backgroundPaints++;
                            }

                            paintText(dg);
                            firstPaint = false;
                        }
                        // A value of -1 turns the animation off. Otherwise frame 0 is always drawn
                        // first, then the current frame goes on top of it.
                        if (animatedSprite != -1) {
                            spriteFrames[animatedSprite] = 0;
                            spriteX[animatedSprite] = 0;
                            spriteY[animatedSprite] = (short) animatedSpriteY;
                            drawSprite(dg, animatedSprite);
                            animationFrame++;
                            // animationFrame cycles 0, 1, 2, 0. On frame 0 only the base frame is
                            // drawn.
                            if (animationFrame > 2) {
                                animationFrame = 0;
                            }
                            if (animationFrame != 0) {
                                spriteFrames[animatedSprite] = (byte) (animationFrame);
                                spriteX[animatedSprite] = 0;
                                spriteY[animatedSprite] = (short) animatedSpriteY;
                                drawSprite(dg, animatedSprite);
                            }
                        }
                        break;
                    case 209:
                        // Uses the same 5-paint limit as page 208 and shares the backgroundPaints
                        // counter with it. After five paints on either page, the dialog is drawn
                        // without clearing the screen.
                        if (backgroundPaints < 5) {
                            dg.setColor(0);
                            dg.fillRect(0, 0, 240, 299);
                            drawBoard(dg);
                            drawHud(dg);
                            backgroundPaints++;
                        }
                        drawDialog(dg);
                        break;
                    default:
                        break;
                    case 205:
                        dg.setColor(0);
                        dg.fillRect(0, 0, 240, 299);
                        drawBoard(dg);
                        break;
                    case 202:

                        dg.setColor(0);
                        dg.fillRect(0, 0, 240, 299);

                        // While a message is shown, it replaces the board, and the cell progress
                        // and notification icons are suppressed. The HUD is still drawn either
                        // way.
                        if (messageVisible) {
                            dg.setColor(16777215);
                            dg.drawString(message, 120 - font.stringWidth(message) / 2, 149 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawBoard(dg);
                        }
                        drawHud(dg);
                        if (!messageVisible) {
                            if (cellProgressVisible) {
                                drawCellProgress(dg);
                            }
                            // d starts at -1 so that after counting it equals (active
                            // notifications - 1). With 3 active notifications, d is 2 and the
                            // icons go at x 10, 5 and 0, so the first active one sits rightmost.
                            int d = -1;
                            for (int w = 0; w < 3; w++) {
                                if (notifications[w][1] > 0) {
                                    d++;
                                }
                            }
                            for (int n = 0; n < 3; n++) {
                                if (notifications[n][1] > 0) {
                                    drawIcon(dg, 49, (int) (0 + (d * 5)), 271);
                                    d--;
                                }
                            }
                        }
                        break;
                    case 203:
                        // When clearBackground is false, the panel is drawn over the previous
                        // frame's pixels.
                        if (clearBackground) {
                            dg.setColor(0);
                            dg.fillRect(0, 0, 240, 299);
                        }
                        switch (panelType) {
                            case 13:
                                drawScrollBars(dg, 0, 0);
                                drawSliderFrame(dg);
                                if (sliderMode == 0) {
                                    dg.setColor(16776960);
                                } else {
                                    dg.setColor(16711680);
                                }
                                // Converts sliderValue, expected to be 0 to 100, into a bar of up
                                // to 60 pixels that grows upward from y 160. For example, a value
                                // of 50 gives a 30-pixel bar starting at y 130.
                                int barsize = (60 * sliderValue / 100);
                                dg.fillRect(128 - 1, 60 + 100 - barsize, 4, barsize);
                                // Draws a small marker at the bar's top edge: four vertical lines
                                // whose length grows by 2 each step, from x 137 to 140.
                                for (int l = 0; l < 4; l++) {
                                    dg.drawLine(137 + l, 60 + 100 - barsize - l, 137 + l, 60 + 100 - barsize + l);
                                }
                                // The number is printed at 5 pixels above the top of the bar.
                                dg.drawString((new Byte(sliderValue)).toString(), 128 + 16, 60 + 95 - barsize, Graphics.TOP | Graphics.LEFT);
                                dg.setColor(0);
                                drawPanel(dg, false);
                                break;
                            default:
                                break;
                            case 9:
                                drawHint(dg);
                                drawFooter(dg);
                                // columnCounter is shared state. Each of the three rows below
                                // resets it before laying out its resource entries.
                                columnCounter = 0;
                                if (panelData != null) {
                                    dg.setColor(16767412);

                                    // panelData holds three blocks of 30 ints, one per row w,
                                    // starting at index w*30 (w*2 + w*28). Each block is: a [0]
                                    // icon, a [1] amount, then 14 (icon, amount) pairs. Rows are
                                    // 115 pixels apart and are shifted by the scroll offsets in
                                    // font-height units.
                                    for (int w = 0; w <= 2; w++) {

                                        // Each element is drawn only when its y falls inside the
                                        // visible band. The band is widened upward by the relevant
                                        // commandTable height so that partly visible elements
                                        // still appear.
                                        if (30 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - commandTable[2] && 30 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 271 + commandTable[panelUnit * 5 + 2]) {
                                            drawUnit(dg, panelUnit, 30, 30 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, false);
                                        }

                                        if (70 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - commandTable[122] && 70 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                            // Row w shows w+1 copies of sprite 24, spaced 22
                                            // pixels apart. This is the row's level marker.
                                            for (int q = 0; q < w + 1; q++) {
                                                spriteX[24] = (short) (36 + (q * 22));
                                                spriteY[24] = (short) (70 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                drawSprite(dg, 24);
                                            }
                                        }

                                        // For panelAction 114, 110 and 109, a non-zero block
                                        // amount is drawn as a fixed three-icon group with a
                                        // count. columnCounter is then pre-set to 2, so the paired
                                        // entries start on the second line.
                                        if ((panelAction == 114 || panelAction == 110 || panelAction == 109)) {
                                            if (panelData[w * 2 + w * 28 + 1] > 0) {
                                                if (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - commandTable[92] && 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                    drawSelector(dg, 19, 105, 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                    drawSelector(dg, 20, 105 + 27, 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                    drawSelector(dg, 18, 105 + 27 + 28, 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);

                                                    dg.drawString((new StringBuffer()).append("").append(panelData[w * 2 + w * 28 + 1]).toString(), 105 + 35 + 55, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                }
                                                columnCounter = 2;

                                            } else {
                                                columnCounter = 0;
                                            }
                                        } else {
                                            columnCounter = 0;
                                        }

                                        // Walks the 14 (icon, amount) pairs of row w. Only pairs
                                        // with a positive amount take a slot. The first two fill
                                        // line one at x 105 and 160; later ones go 35 pixels
                                        // lower.
                                        for (int i = 2 + w * 2 + w * 28; i < 2 + w * 2 + (w * 28) + 28; i += 2) {
                                            if (panelData[i + 1] > 0) {
                                                if (columnCounter < 2) {
                                                    if (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - commandTable[92] && 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                        drawSelector(dg, panelData[i], 105 + (columnCounter * 55), 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                        // The amount is drawn in red when the player's
                                                        // counter for the matching resource is below it.
                                                        // This check does not apply to the three action
                                                        // codes that show the fixed group.
                                                        if (!(panelAction == 114 || panelAction == 110 || panelAction == 109) && panelData[i + 1] > gameStates[playerIndex][clientIndex].counters[iconResources[panelData[i]]]) {
                                                            dg.setColor(16711680);
                                                        }
                                                        dg.drawString((new StringBuffer()).append("").append(panelData[i + 1]).toString(), 105 + (columnCounter * 55) + 35, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                        dg.setColor(16767412);
                                                    }
                                                } else {
                                                    if (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + 35 + w * 115 >= 10 - commandTable[92] && 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + 35 + w * 115 <= 261) {
                                                        drawSelector(dg, panelData[i], 105 + ((columnCounter - 2) * 55), 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + 35 + w * 115);
                                                        if (!(panelAction == 114 || panelAction == 110 || panelAction == 109) && panelData[i + 1] > gameStates[playerIndex][clientIndex].counters[iconResources[panelData[i]]]) {
                                                            dg.setColor(16711680);
                                                        }
                                                        dg.drawString((new StringBuffer()).append("").append(panelData[i + 1]).toString(), 105 + ((columnCounter - 2) * 55) + 35, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + 35 + w * 115, Graphics.TOP | Graphics.LEFT);
                                                        dg.setColor(16767412);
                                                    }
                                                }

                                                columnCounter++;
                                            }
                                        }

                                        // Places the result (the block's own icon and amount)
                                        // after the costs. It stays on the same line when there
                                        // are no costs, goes 35 lower for up to 2 costs, and 70
                                        // lower beyond that.
                                        if (!(panelAction == 114 || panelAction == 110 || panelAction == 109)) {
                                            if (columnCounter == 0) {
                                                if (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - commandTable[92] && 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                    // In phase 10, sprite 47 frame 3 stands in for the
                                                    // block icon, offset 10 pixels right and 20 pixels
                                                    // down.
                                                    if (gameStates[playerIndex][clientIndex].phase != 10) {
                                                        drawSelector(dg, panelData[w * 2 + w * 28], 105 + 25, 5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                    } else {
                                                        spriteFrames[47] = 3;
                                                        spriteX[47] = 105 + 35;
                                                        spriteY[47] = (short) (5 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 + 20);
                                                        this.drawSprite(dg, 47);
                                                    }
                                                    dg.drawString("=", 105 + 5, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                    dg.drawString((new StringBuffer()).append("").append(panelData[w * 2 + w * 28 + 1]).toString(), 105 + 60, 10 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                }
                                            } else {
                                                if (columnCounter <= 2) {
                                                    if (40 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - commandTable[92] && 40 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                        if (gameStates[playerIndex][clientIndex].phase != 10) {
                                                            drawSelector(dg, panelData[w * 2 + w * 28], 105 + 25, 40 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                        } else {
                                                            spriteFrames[47] = 3;
                                                            spriteX[47] = 105 + 35;
                                                            spriteY[47] = (short) (40 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 + 20);
                                                            this.drawSprite(dg, 47);
                                                        }
                                                        dg.drawString("=", 105 + 5, 45 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                        dg.drawString((new StringBuffer()).append("").append(panelData[w * 2 + w * 28 + 1]).toString(), 105 + 60, 45 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                    }
                                                } else {
                                                    if (75 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 >= 10 - commandTable[92] && 75 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 <= 261) {
                                                        if (gameStates[playerIndex][clientIndex].phase != 10) {
                                                            drawSelector(dg, panelData[w * 2 + w * 28], 105 + 25, 75 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115);
                                                        } else {
                                                            spriteFrames[47] = 3;
                                                            spriteX[47] = 105 + 35;
                                                            spriteY[47] = (short) (75 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115 + 20);
                                                            this.drawSprite(dg, 47);
                                                        }
                                                        dg.drawString("=", 105 + 5, 80 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                        dg.drawString((new StringBuffer()).append("").append(panelData[w * 2 + w * 28 + 1]).toString(), 105 + 60, 80 + ((3 - scrollBase + scrollOffset) * font.getHeight()) + w * 115, Graphics.TOP | Graphics.LEFT);
                                                    }
                                                }
                                            }
                                        }

                                    }

                                }
                                break;
                            case 8:
                                drawScrollBars(dg, 0, 0);
                                byte row = 0;
                                columnCounter = 0;
                                if (panelData != null) {
                                    // panelData is (icon, amount) pairs, and a negative icon skips
                                    // the pair. The first pair is special: it shows the fixed
                                    // three-icon group, and its amount is compared against the sum
                                    // of counters 2, 3 and 4.
                                    for (int w = 0; w < panelData.length; w += 2) {
                                        if (panelData[w] >= 0) {
                                            boolean boo = true;
                                            if (w > 1) {
                                                // A pair is marked unaffordable when its icon
                                                // matches resourceIcons[q] and the amount exceeds
                                                // localState.counters[q]. Icons with no match are
                                                // always treated as affordable.
                                                for (int q = 0; q < resourceIcons.length; q++) {
                                                    if (panelData[w] == resourceIcons[q] && panelData[w + 1] > localState.counters[q]) {
                                                        boo = false;
                                                    }
                                                }
                                            } else {
                                                if (panelData[w + 1] > localState.counters[2] + localState.counters[3] + localState.counters[4]) {
                                                    boo = false;
                                                }
                                            }
                                            // Only the pair at w 0 draws the fixed group, and only
                                            // when listScroll is 0. It still advances row to 1 so
                                            // the other pairs start below it.
                                            if (w < 1) {
                                                if (panelData[w] >= 0) {
                                                    if (listScroll == 0) {
                                                        if (71 + listScroll >= 71) {
                                                            drawSelector(dg, 19, (65 + ((w / 2) * 40)), 71 + (listScroll));
                                                            drawSelector(dg, 20, (65 + (((w + 2) / 2) * 40)), 71 + (listScroll));
                                                            drawSelector(dg, 18, (65 + (((w + 4) / 2) * 40)), 71 + (listScroll));
                                                        }

                                                        if (boo) {
                                                            dg.setColor(16777215);
                                                        } else {
                                                            dg.setColor(16711680);
                                                        }
                                                        dg.drawString((new StringBuffer()).append("").append(panelData[w + 1]).toString(), (65 + (((w + 4) / 2) * 40) + 33), 79 + (listScroll), Graphics.TOP | Graphics.LEFT);
                                                    }
                                                    row = 1;
                                                }
                                            } else {
                                                // For panelCommand 145, pairs with a zero or
                                                // negative amount are hidden and take no slot.
                                                if (!(panelCommand == 145) || (panelCommand == 145 && panelData[w + 1] > 0)) {
                                                    // A pair is drawn only if its row lies between y 71
                                                    // and the panel's bottom edge. It still takes its
                                                    // slot when hidden, so the row count stays correct
                                                    // for scrolling.
                                                    if (208 - commandTable[92] > 71 + (53 * row) + listScroll && 71 + (53 * row) + listScroll >= 71) {
                                                        drawSelector(dg, panelData[w], 65 + (columnCounter * 40) * 2, 71 + (53 * row) + listScroll);
                                                        // panelCommand 141 never shows amounts in red.
                                                        if (boo == false && panelCommand != 141) {
                                                            dg.setColor(16711680);
                                                        } else {
                                                            dg.setColor(16777215);
                                                        }
                                                        dg.drawString((new StringBuffer()).append("").append(panelData[w + 1]).toString(), 65 + (columnCounter * 40) * 2 + 33, 79 + (53 * row) + listScroll, Graphics.TOP | Graphics.LEFT);
                                                    }
                                                    // two entries per row
                                                    if (columnCounter > 0) {
                                                        columnCounter = 0;
                                                        row++;
                                                    } else {
                                                        columnCounter++;
                                                    }
                                                }
                                            }
                                            dg.setColor(0);
                                        }
                                    }
                                    // A half-filled last row still counts as a row.
                                    if (columnCounter == 1) {
                                        row++;
                                    }
                                    // Records the number of rows laid out, for use by scrolling
                                    // outside this method.
                                    rowCount = row;
                                }
                                drawPanel(dg, false);
                                break;
                            case 12:
                                drawScrollBars(dg, 0, 0);
                                if (panelData != null) {
                                    dg.setColor(16777215);
                                    drawSelector(dg, 24, 71 - 10, 83 - 10);
                                    drawSelector(dg, 31, 150, 83 - 10);
                                    drawSelector(dg, panelData[0], 116 - 10, 121 - 10);
                                    drawSelector(dg, panelData[5], 116 - 10, 174 - 10);

                                    // Every value on this panel is capped at 99999 for display.
                                    dg.drawString((new StringBuffer()).append("").append(panelData[1] < 99999 ? panelData[1] : 99999).toString(), 71 - 10, 130 - 10, Graphics.TOP | Graphics.LEFT);
                                    dg.drawString((new StringBuffer()).append("").append(panelData[6] < 99999 ? panelData[6] : 99999).toString(), 71 - 10, 183 - 10, Graphics.TOP | Graphics.LEFT);

                                    // A non-zero panelData[4] gets a leading "+". The cap still
                                    // applies.
                                    if (panelData[4] != 0) {
                                        dg.drawString((new StringBuffer()).append("+").append(panelData[4] < 99999 ? panelData[4] : 99999).toString(), 150, 130 - 10, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        dg.drawString((new StringBuffer()).append("").append(panelData[4] < 99999 ? panelData[4] : 99999).toString(), 150, 130 - 10, Graphics.TOP | Graphics.LEFT);
                                    }
                                    dg.drawString((new StringBuffer()).append("").append(panelData[9] < 99999 ? panelData[9] : 99999).toString(), 150, 183 - 10, Graphics.TOP | Graphics.LEFT);
                                    dg.setColor(0);
                                }

                                drawPanel(dg, false);
                                break;
                            case 11:
                                drawHint(dg);
                                drawFooter(dg);
                                // Cases 3, 5 and 6 fall through on purpose into 2, 7 and 8. They
                                // first draw the second unit 50 pixels lower, then the first unit
                                // at the base line.
                                switch (notifications[notificationIndex][0]) {
                                    case 3:
                                    case 5:
                                    case 6:
                                        if (panelData[0] != 99) {
                                            // unitTable holds (base, variant) pairs indexed by
                                            // id*2. A variant of -1 means the base value is used
                                            // instead.
                                            if (unitTable[(panelData[1] * 2) + 1] == -1) {
                                                drawUnit(dg, unitTable[(panelData[1] * 2)], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight() + 50, true);
                                            } else {
                                                drawUnit(dg, unitTable[(panelData[1] * 2) + 1], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight() + 50, true);
                                            }
                                        }
                                    case 2:
                                    case 7:
                                    case 8:
                                        if (panelData[0] != 99) {
                                            if (unitTable[(panelData[0] * 2) + 1] == -1) {
                                                drawUnit(dg, unitTable[(panelData[0] * 2)], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight(), true);
                                            } else {
                                                drawUnit(dg, unitTable[(panelData[0] * 2) + 1], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight(), true);
                                            }
                                        } else {
                                            // When panelData[0] is 99, there is no first unit and
                                            // only the second is drawn.
                                            if (unitTable[(panelData[1] * 2) + 1] == -1) {
                                                drawUnit(dg, unitTable[(panelData[1] * 2)], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight() + 50, true);
                                            } else {
                                                drawUnit(dg, unitTable[(panelData[1] * 2) + 1], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight(), true);
                                            }
                                        }
                                        break;
                                    case 1:
                                    case 4:
                                    case 9:
                                        drawSelector(dg, panelData[0], 65, 61 + (1 - scrollBase + scrollOffset) * font.getHeight());
                                        dg.setColor(16767412);
                                        dg.drawString((new StringBuffer()).append("").append(panelData[1]).toString(), 65 + 33, 69 + (1 - scrollBase + scrollOffset) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                                        dg.setColor(0);
                                        break;
                                }
                                break;
                            case 10:
                                drawHint(dg);
                                drawFooter(dg);
                                break;
                            case 7:
                                drawScrollBars(dg, 0, 0);
                                if (panelData != null) {
                                    for (int w = 0; w < panelData.length; w += 3) {
                                        // panelData is triples. Only the first two triples (w 0
                                        // and 3) are drawn, on rows 53 pixels apart.
                                        if (panelData[w] >= 0 && w < 6) {
                                            drawSelector(dg, panelData[w], 80, 71 + (w / 2 * 53));
                                            dg.setColor(16777215);

                                            // With exactly one triple, the text reads "amount /
                                            // remaining", where remaining is the counter indexed
                                            // by the third element minus the amount.
                                            if (w == 0 && panelData.length == 3) {
                                                dg.drawString((new StringBuffer()).append("").append(panelData[w + 1]).append(" / ").append(localState.counters[panelData[w + 2]] - panelData[w + 1]).toString(), 45 + (1 * 80), 79 + (w / 2 * 53), Graphics.TOP | Graphics.LEFT);

                                            } else {
                                                dg.drawString((new StringBuffer()).append("").append(panelData[w + 1] < 99999 ? panelData[w + 1] : 99999).toString(), 45 + (1 * 80), 79 + (w / 2 * 53), Graphics.TOP | Graphics.LEFT);
                                            }
                                            dg.setColor(0);
                                        }

                                    }
                                }
                                drawPanel(dg, false);
                                break;
                            case 6:
                                // Panel type 6 draws nothing. It clears the panel state and
                                // switches to page 202.
                                panelData = slotIcons = null;
                                panelText = null;
                                panelAction = 0;
                                setPageIndex(202);
                                break;
                            case 5:
                                drawHint(dg);
                                drawFooter(dg);
                                break;
                            case 4:
                                drawScrollBars(dg, 0, 0);
                                if (panelData != null) {
                                    // The step equals the array length, so only index 2 (with 3)
                                    // is ever read.
                                    for (int w = 2; w < panelData.length; w += panelData.length) {
                                        if (panelData[w] >= -1) {

                                            if (panelData[w + 1] != -1) {
                                                if (gameStates[playerIndex][clientIndex].phase != 10) {
                                                    drawSelector(dg, panelData[w + 1], 108, 71);
                                                } else {
                                                    spriteFrames[47] = 3;
                                                    spriteX[47] = 108 + 10;
                                                    spriteY[47] = (short) (71 + 20);
                                                    this.drawSprite(dg, 47);
                                                }
                                            } else {
                                                drawSelector(dg, 29, 108, 71);
                                            }

                                        }

                                    }
                                }
                                drawPanel(dg, false);
                                break;
                            case 3:
                                drawScrollBars(dg, 0, 0);
                                if (panelData != null) {
                                    for (int w = 0; w < panelData.length; w += 2) {
                                        boolean boo = true;
                                        // For panelCommand 116 and 143, pairs whose icon equals
                                        // resourceIcons[9] are skipped.
                                        if (!(panelCommand == 116 || panelCommand == 143) || (panelData[w] != resourceIcons[9])) {
                                            if (panelData[w] >= 0) {

                                                for (int e = 0; e < resourceIcons.length; e++) {
                                                    if (panelData[w] == resourceIcons[e] && panelData[w + 1] > localState.counters[e]) {
                                                        boo = false;
                                                    }
                                                }

                                                // The first two pairs (w 0 and 2) go on the top row,
                                                // 93 pixels apart. Later pairs go on a second row 53
                                                // pixels lower.
                                                if (w <= 3) {
                                                    drawSelector(dg, panelData[w], 65 + ((w / 2) * 93), 71);
                                                    // panelCommand 140 never shows amounts in red.
                                                    if (boo == false && panelCommand != 140) {
                                                        dg.setColor(16711680);
                                                    } else {
                                                        dg.setColor(16777215);
                                                    }
                                                    dg.drawString((new StringBuffer()).append("").append(panelData[w + 1]).toString(), 98 + ((w / 2) * 93), 79, Graphics.TOP | Graphics.LEFT);
                                                } else {
                                                    drawSelector(dg, panelData[w], 65 + (((w - 4) / 2) * 93), 71 + (53 * 1));
                                                    if (boo == false && panelCommand != 140) {
                                                        dg.setColor(16711680);
                                                    } else {
                                                        dg.setColor(16777215);
                                                    }
                                                    dg.drawString((new StringBuffer()).append("").append(panelData[w + 1]).toString(), 65 + (((w - 4) / 2) * 93) + 33, 71 + (53 * 1) + 8, Graphics.TOP | Graphics.LEFT);
                                                }

                                                dg.setColor(0);
                                            }
                                        }
                                    }
                                }
                                drawPanel(dg, false);
                                break;
                            case 2:
                                drawScrollBars(dg, 0, 0);
                                if (panelUnit >= 0) {
                                    drawUnit(dg, panelUnit, 85, 130, true);
                                }
                                drawPanel(dg, true);
                                break;
                            case 1:
                                drawScrollBars(dg, 0, 0);
                                if (panelUnit >= 0) {
                                    int x;
                                    // The unit moves left to x 30 when progress bars will be
                                    // drawn, meaning more than 4 entries and a non-negative first
                                    // entry.
                                    if (panelData != null && panelData.length > 4) {
                                        if (panelData[0] > -1) {
                                            x = 30;
                                        } else {
                                            x = 55;
                                        }
                                    } else {
                                        x = 55;
                                    }
                                    drawUnit(dg, panelUnit, x, 130, true);
                                }
                                if (panelData != null) {
                                    if (panelData[0] >= 0) {
                                        int level = panelData[1];
                                        // For unit 11, the level comes from the game state instead
                                        // of panelData[1]. The panel ends after the level marks.
                                        if (panelUnit == 11) {
                                            level = gameStates[playerIndex][clientIndex].level;
                                        }
                                        for (int q = 0; q <= level; q++) {
                                            spriteX[24] = (short) (36 + (q * 22));
                                            spriteY[24] = 170;
                                            drawSprite(dg, 24);
                                        }
                                        if (panelUnit == 11) {
                                            drawPanel(dg, false);
                                            break;
                                        }
                                        if (panelData[3] != -1) {
                                            if (gameStates[playerIndex][clientIndex].phase != 10) {
                                                drawSelector(dg, panelData[3], 115, 105);
                                            } else {
                                                int sprite = 47;
                                                // When the alternate flag is set, sprite 39 replaces
                                                // sprite 47.
                                                if (gameStates[playerIndex][clientIndex].alternate) {
                                                    sprite = 39;
                                                }
                                                spriteFrames[sprite] = 3;
                                                spriteX[sprite] = 125;
                                                spriteY[sprite] = 125;
                                                drawSprite(dg, sprite);
                                            }
                                        } else {
                                            drawSelector(dg, 29, 115, 105);
                                        }
                                        // progress bars: value / maximum pairs
                                        for (int w = 4; w < panelData.length; w += 2) {
                                            if (panelData.length > 4 && panelData[w] >= 0) {
                                                dg.setColor(8750469);
                                                dg.drawRect(115, 105 + (w - 2) / 2 * 43, 92, 12);
                                                dg.setColor(16776960);
                                                // The fill width is 89 * value / maximum. For
                                                // example, 30 / 60 gives 44 pixels. The maximum must
                                                // be non-zero, and a value above the maximum
                                                // overflows the 92-pixel frame.
                                                dg.fillRect(117, 105 + (w - 2) / 2 * 43 + 2, 89 * panelData[w] / panelData[w + 1], 9);
                                                dg.drawString((new StringBuffer()).append("").append(panelData[w]).append(" / ").append(panelData[w + 1]).toString(), 117, 105 + (w - 2) / 2 * 43 + 17, Graphics.TOP | Graphics.LEFT);
                                                dg.setColor(0);
                                            }
                                        }
                                    } else if (panelData[0] < 0) {
                                        // With a negative first entry, up to three (icon, amount)
                                        // pairs at indexes 2 to 7 are counted. An icon of -1 means
                                        // the pair is absent.
                                        int shown = 0;
                                        int current = 0;
                                        for (int w = 2; w <= 6; w += 2) {
                                            if (panelData[w] != -1) {
                                                shown++;
                                            }
                                        }
                                        // cycle through the entries every 15 frames
                                        if (shown > 1) {
                                            // The thresholds map counter values 0 to 15, 16 to 30
                                            // and 31 and up to entries 0, 1 and 2. The absent
                                            // entries are assumed to be at the end.
                                            if (cycleCounter <= 15) {
                                                current = 0;
                                            } else if (cycleCounter <= 30) {
                                                current = 1;
                                            } else {
                                                current = 2;
                                            }
                                        }
                                        drawSelector(dg, panelData[current * 2 + 2], 150, 110);
                                        dg.setColor(16777215);
                                        dg.drawString((new StringBuffer()).append("").append(panelData[current * 2 + 3]).toString(), 150, 145, Graphics.TOP | Graphics.LEFT);
                                        dg.setColor(0);
                                        if (shown > 1) {
                                            // The counter wraps to 0 when it reaches shown * 15.
                                            // Because it is set to -1 and then incremented, the
                                            // next paint sees 0.
                                            if (cycleCounter == shown * 15) {
                                                cycleCounter = -1;
                                            }
                                            cycleCounter++;
                                        }
                                    }
                                }
                                drawPanel(dg, false);
                                break;
                        }
                        // Only panel types without their own frame get the divider.
                        if (panelType != 13 && panelType != 8 && panelType != 7 && panelType != 12 && panelType != 4 && panelType != 3 && panelType != 2 && panelType != 1 && panelType != 6) {
                            drawDivider(dg);
                        }
                        if (slotIcons != null) {
                            // keep the selected slot inside the visible width
                            if (selectedSlot / 2 * images[32].getWidth() + images[32].getWidth() > 240 - slotScroll) {
                                slotScroll = 240 - (selectedSlot / 2 * images[32].getWidth() + images[32].getWidth());
                            } else if (selectedSlot / 2 * images[32].getWidth() < 0 - slotScroll) {
                                slotScroll = 0 - selectedSlot / 2 * images[32].getWidth();
                            }
                            for (int w = 0; w < slotIcons.length; w += 2) {
                                if (slotIcons[w] >= 0) {
                                    // Entries with a negative icon leave their position empty but
                                    // still take it.
                                    drawSelector(dg, slotIcons[w], slotScroll + 0 + w / 2 * commandTable[86] + w * 2, 271);
                                }
                            }
                        }
                        if (slotIcons != null) {
                            // Sprite 19 marks the selected slot at the same scrolled x.
                            spriteFrames[19] = 0;
                            spriteX[19] = (short) (slotScroll + 0 + selectedSlot / 2 * images[32].getWidth());
                            spriteY[19] = 271;
                            drawSprite(dg, 19);
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

}
