import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Runs one MIDlet in MicroEmulator's headless host with device/device.xml, the way
 * org.microemu.app.Headless does, and drives it through the device's buttons.
 * Key codes are those of the device file (UP..SOFT_RIGHT below, '0'..'9', '*', '#').
 * Record stores live in memory: a new harness starts empty unless it is given
 * the rms of an earlier one.
 */
public class EmulatorHarness {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;
    public static final int FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    public final MIDlet midlet;
    public final RecordStoreManager rms;

    /** The last error the host reported (it reports them instead of throwing). */
    private static RuntimeException hostError;

    static {
        // Registered once per JVM. The field is static, so each harness clears it before starting
        // and checks it after every host call.
        Message.addListener((level, title, text, cause) -> {
            if (level == Message.ERROR) {
                hostError = new IllegalStateException(title + ": " + text, cause);
            }
        });
    }

    public EmulatorHarness(String midletClass) throws Exception {
        this(midletClass, null);
    }

    /** Constructs and starts the MIDlet in the host; rms, if not null, is kept from an earlier run. */
    public EmulatorHarness(String midletClass, RecordStoreManager rms) throws Exception {
        // An explicit setting from the command line is kept.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        if (!new File("device/device.xml").isFile()) {
            throw new IllegalStateException("device/device.xml not found: run from the project folder");
        }
        hostError = null;
        Device before = DeviceFactory.getDevice();
        // Headless builds its Common in a private field; reading it gives a host set up the same
        // way.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common host = (Common) field.get(new Headless());
        // The device file is a class-path resource: the project folder is added to the host's class path.
        try {
            // Record stores in memory, the MIDlet loaded by the system class loader, and the
            // project folder on the class path so device/device.xml resolves.
            host.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                    "--classpath", new File("").getAbsoluteFile().toURI().toString(),
                    "--device", "device/device.xml", midletClass)), null, J2SEDevice.class);
        } catch (RuntimeException e) {
            hostError = e; // without a device the host fails on its missing default
        }
        // An unchanged device means the file was not applied even when no error was reported.
        if (hostError != null || DeviceFactory.getDevice() == before) {
            throw new IllegalStateException("device/device.xml did not load (see the log)", hostError);
        }
        if (rms != null) {
            // This must come before initMIDlet so the MIDlet opens the earlier run's stores.
            host.setRecordStoreManager(rms);
        }
        this.rms = host.getRecordStoreManager();
        host.initMIDlet(true);
        this.midlet = MIDletBridge.getCurrentMIDlet();
        if (hostError != null || midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start", hostError);
        }
        // The constructor returns only after the MIDlet's start events have run.
        sync();
    }

    /** What the host shows; a setCurrent() takes effect once the event queue has run (sync()). */
    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses a key as the host does; pressing it again before release() gives keyRepeated. */
    public void press(int keyCode) {
        // '\0': the key carries no character of its own.
        input().buttonPressed(button(keyCode), '\0');
    }

    /** Releases a key; the host delivers keyReleased 50 ms later. */
    public void release(int keyCode) {
        input().buttonReleased(button(keyCode), '\0');
    }

    /** Presses and releases a key and waits until the MIDlet has handled both events. */
    public void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        sync();
    }

    /**
     * Fires the command with this label as the host does: by its soft key if one shows it,
     * otherwise as the host's command menu does.
     */
    public void command(String label) {
        for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
            SoftButton soft = (SoftButton) e.nextElement();
            if (soft.getCommand() != null && label.equals(soft.getCommand().getLabel())) {
                tap(((J2SEButton) soft).getKeyCode());
                return;
            }
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (Enumeration e = display.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            Command command = ((CommandUI) e.nextElement()).getCommand();
            if (label.equals(command.getLabel())) {
                display.commandAction(command, display.getCurrent());
                sync();
                return;
            }
        }
        throw new IllegalArgumentException("no command " + label + " on " + current());
    }

    /** Waits for key releases in flight, then for the MIDlet's event queue to run dry. */
    public void sync() {
        // 100 ms covers the 50 ms the host delays keyReleased.
        sleep(100);
        if (!running()) {
            return;
        }
        final boolean[] done = new boolean[1];
        // callSerially runs after everything queued before it, so its flag means the queue has
        // drained up to this point.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        if (!waitFor(() -> done[0], 5000)) {
            throw new IllegalStateException("the event queue did not run dry");
        }
    }

    /** Polls the condition until it holds or timeoutMillis have passed; returns its last value. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // A timeout returns false without a final check of the condition.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    /** False once the MIDlet has called notifyDestroyed() or stop() has run. */
    public boolean running() {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Destroys the MIDlet as the host does when it closes it. */
    public void stop() {
        if (running()) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
            }
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        }
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        // Keys are matched by the codes in the device file, so a code must appear there.
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getKeyCode() == keyCode) {
                return button;
            }
        }
        throw new IllegalArgumentException("device/device.xml has no button with key code " + keyCode);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
