package selrilin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.fail;

/**
 * Runs MainPRG in MicroEmulator's default device with no window, the way the emulator starts a
 * MIDlet: startApp on a thread of its own. Keys go in through RoadCanvas's key handlers.
 */
class Phone {
    /**
     * Raw key code the tests send to close notices and dialogs.
     */
    static final int FIRE = -5;
    /** The game's screen loops; runGame is the menu. */
    static final List<String> SCREENS = Arrays.asList("runGame", "showAppCode", "verifyRegistration",
            "runRace", "runStageEnd", "showPause");

    static {
        try {
            // The emulator field is private, so it is read by reflection. RMS in memory keeps
            // stores only for the JVM's life, shared by every test in it.
            Headless headless = new Headless();
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(headless)).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        } catch (Exception e) {
            // Makes every test that uses Phone fail if the emulator cannot be set up.
            throw new ExceptionInInitializerError(e);
        }
    }

    MainPRG game;
    Thread thread;
    Throwable failure;

    /** A MIDlet made in the emulator's context, not yet started: for the rules' tests. */
    static MainPRG midlet() {
        // The context is bound to the calling thread, so the MIDlet must be made on the thread
        // that set it. start does both on the game's thread.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return new MainPRG();
    }

    /** A canvas laid out on the device's screen, with no game running. */
    static RoadCanvas layout() {
        RoadCanvas canvas = new RoadCanvas(midlet());
        canvas.initLayout();
        return canvas;
    }

    /** Starts the game on a thread of its own and waits until it has made its canvas. */
    static Phone start() {
        final Phone phone = new Phone();
        final AtomicReference<MainPRG> made = new AtomicReference<MainPRG>();
        // startApp holds the game's screen loops, so it gets a thread of its own. A throw is kept
        // for waitFor to report.
        phone.thread = new Thread(() -> {
            try {
                made.set(midlet());
                made.get().startApp();
            } catch (Throwable t) {
                phone.failure = t;
            }
        }, "MIDlet");
        // Daemon, so a game that never exits does not keep the JVM alive.
        phone.thread.setDaemon(true);
        phone.thread.start();
        phone.waitFor(() -> made.get() != null && made.get().canvas != null, "the MIDlet");
        phone.game = made.get();
        return phone;
    }

    RoadCanvas canvas() {
        return game.canvas;
    }

    void press(int key) {
        // Handlers are called from the test thread while the game loop reads the keys on its own
        // thread.
        canvas().keyPressed(key);
    }

    void release(int key) {
        canvas().keyReleased(key);
    }

    /** Presses a key for a few frames, then lets it go. */
    void tap(int key) {
        // The key is held for 200 ms and then free for 200 ms, so the game loop has time to see
        // both the press and the release.
        press(key);
        sleep(200);
        release(key);
        sleep(200);
    }

    void waitFor(BooleanSupplier condition, String what) {
        // Gives up after 20 s. A throw in the game fails the wait at once, and a timeout reports
        // where the game thread is.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (failure != null) throw new AssertionError("the game failed", failure);
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; the game is at " + Arrays.toString(thread.getStackTrace()));
            sleep(20);
        }
    }

    /** The back buffer's colour at a point of the screen, as 0xRRGGBB. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas().backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** The screen the game shows: the innermost of the game's screen loops it runs, none while it fades. */
    String screen() {
        StackTraceElement[] stack = thread.getStackTrace();
        // During a fade the screen loop is still on the stack, so fadeScreen is checked first.
        for (StackTraceElement frame : stack) {
            if (frame.getMethodName().equals("fadeScreen")) return "";
        }
        // Stack traces list the innermost frame first, so the first match is the screen in front.
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().startsWith("selrilin.") && SCREENS.contains(frame.getMethodName())) {
                return frame.getMethodName();
            }
        }
        return "";
    }

    void waitScreen(final String screen) {
        waitFor(() -> screen.equals(screen()), screen);
    }

    /** Closes the first-start notice and waits for the menu. */
    void toMenu() {
        waitScreen("showAppCode");
        tap(FIRE);
        waitScreen("runGame");
        // Waits until blinkTimer rises above 0 before any key is sent to the menu.
        waitFor(() -> game.blinkTimer > 0, "the menu");
    }

    /** Leaves whatever screen is showing, back to the menu, and exits the game. */
    void quit() {
        // Pound, fire and five together leave each screen. There are up to 40 rounds of 1.2 s
        // each.
        for (int i = 0; i < 40 && thread.isAlive(); i++) {
            tap(Canvas.KEY_POUND);
            tap(FIRE);
            tap(Canvas.KEY_NUM5);
        }
        if (thread.isAlive()) fail("the game did not exit");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
