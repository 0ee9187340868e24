import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable {
    private Townsmen3 game;
    private int delay;
    private int flags;
    public boolean running;
    public boolean animating;
    private long lastFrameTime;
    private int pressedKey;

    public GameScreen(Townsmen3 game, int delay, int flags) {
        this.setFullScreenMode(true);
        this.game = game;
        this.delay = delay;
        this.flags = flags;
    }

    /**
     * Spawns a new thread on every call, so the mode in flags decides whether that thread runs the
     * frame loop or the single timed wait.
     */
    public void startThread(boolean running, boolean animating) {
        this.running = running;
        this.animating = animating;
        (new Thread(this)).start();
    }

    public void paint(Graphics gfx) {
        this.game.paint(gfx);
    }

    protected void keyPressed(int keyCode) {
        this.pressedKey = keyCode;
    }

    protected void keyRepeated(int keyCode) {
        // Bit 4096 selects the frame-loop mode; only there are key events passed on to the game.
        if((this.flags & 4096) != 0) {
            this.game.keyRepeat = true;
            this.game.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        // The release of a key pressed on the screen before (a soft key that chose a command)
        // is not a key for this canvas.
        if (keyCode != this.pressedKey) {
            return;
        }
        this.pressedKey = 0;
        if((this.flags & 4096) != 0) {
            this.game.keyRepeat = false;
            this.game.keyPressed(keyCode);
        } else {
            // In timed-wait mode a key release replaces flags with 4 and wakes run() early, so
            // handleCommand receives 4 | 1024 instead of the original flags.
            this.flags = 4;
            synchronized(this) {
                this.notifyAll();
            }
        }
    }

    public void run() {
        // In frame-loop mode the do-while runs at least once, even if running is already false.
        if((this.flags & 4096) != 0) {
            // frame loop, at most one frame every 100 ms
            do {
                System.gc();
                if(this.animating) {
                    this.game.tick();
                    this.repaint();
                    this.serviceRepaints();
                }

                // On the first pass lastFrameTime is 0, so elapsed is large and no sleep happens.
                long elapsed = System.currentTimeMillis() - this.lastFrameTime;
                if(elapsed < 100L) {
                    try {
                        Thread.sleep(100L - elapsed);
                    } catch(Exception e) {
                    }
                }

                this.lastFrameTime = System.currentTimeMillis();
            } while(this.running);
        } else {
            // waits for the delay to pass or a key to be released
            synchronized(this) {
                try {
                    // A delay of 0 means wait until notified, so only a key release ends the wait.
                    this.wait(this.delay);
                } catch (Exception e) {
                }
            }

            this.game.handleCommand(this.flags | 1024, false);
        }
    }

    public void hideNotify() {
        this.game.pauseApp();
    }

    public void showNotify() {
        // Jumps to screen 4 only when the game is dirty and currentScreen is exactly 4. The whole
        // screen is always repainted after the canvas is shown again.
        if (this.game.dirty && Townsmen3.currentScreen == 4) {
            this.game.gotoScreen(4);
        }
        this.game.fullRedraw = true;
        this.repaint();
    }
}
