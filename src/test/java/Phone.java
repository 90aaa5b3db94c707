/*
 * Keeps the running MIDlet in a static field that start fills and every other helper reads, so
 * start must run first. Work on lcdui objects goes through onUi, which queues it with callSerially
 * and blocks the test thread until it has run, while the waitFor helpers poll the current
 * Displayable from the test thread every 20 ms for up to 20 seconds. Commands reach each screen's
 * own listener.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, once a JVM, and presses
 * its commands on the host's event thread as the phone does.
 */
public final class Phone {
    static j2midlet midlet;

    /**
     * Synchronized together with the null check, so several test classes in one JVM share a single
     * MIDlet and the host starts only once.
     */
    static synchronized j2midlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "j2midlet"});
            long end = System.currentTimeMillis() + 20000;
            while ((j2midlet.instance == null || j2midlet.instance.display == null) && System.currentTimeMillis() < end)
                Thread.sleep(20);
            midlet = j2midlet.instance;
            waitFor(SplashCanvas.class);
            // The splash is passed by a key press, key code 0, sent on the event thread.
            onUi(() -> ((SplashCanvas) midlet.display.getCurrent()).keyPressed(0));
            waitFor(midlet.mainMenu);
        }
        return midlet;
    }

    static void onUi(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is released in finally, so a throwing action still frees the wait, though its
        // exception stays on the event thread; called from the event thread itself, this would
        // block until the timeout.
        midlet.display.callSerially(() -> { try { r.run(); } finally { done.countDown(); } });
        if (!done.await(20, TimeUnit.SECONDS))
            throw new AssertionError("event thread busy");
    }

    /** Presses the command on the screen: its own listener gets it, as on the phone. */
    static void press(Command c, Displayable d) throws Exception {
        // Displayable offers no public getter for its listener, so the declared method is made
        // accessible.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        CommandListener l = (CommandListener) listener.invoke(d);
        onUi(() -> l.commandAction(c, d));
    }

    static void select(List l, String row) throws Exception {
        int i = java.util.Arrays.asList(rows(l)).indexOf(row);
        assertTrue("no row " + row + " in " + l.getTitle(), i != -1);
        select(l, i);
    }

    static void select(List l, int row) throws Exception {
        onUi(() -> l.setSelectedIndex(row, true));
        press(List.SELECT_COMMAND, l);
    }

    interface Action {
        void run() throws Exception;
    }

    /** Does the action and returns the text of the alert it brings. */
    static String alertAfter(Action action) throws Exception {
        Displayable before = midlet.display.getCurrent();
        action.run();
        // The screen from before is kept so that an alert already shown is not taken for the one
        // the action brings.
        Displayable a = waitFor(() -> midlet.display.getCurrent() instanceof Alert && midlet.display.getCurrent() != before);
        return ((Alert) a).getString();
    }

    /** Presses the shown alert's OK key. */
    static void dismiss() throws Exception {
        Displayable a = midlet.display.getCurrent();
        press(Alert.DISMISS_COMMAND, a);
        waitFor(() -> midlet.display.getCurrent() != a);
    }

    static MessengerCanvas worker() throws Exception {
        Field f = j2midlet.class.getDeclaredField("worker");
        f.setAccessible(true);
        return (MessengerCanvas) f.get(midlet);
    }

    /** Types into the text box that is shown and presses OK. */
    static void type(String text) throws Exception {
        // Waits because the text box may be made or shown only after the action that opens it has
        // run on the event thread.
        waitFor(() -> midlet.textBox != null && midlet.textBox.isShown());
        onUi(() -> midlet.textBox.setString(text));
        press(midlet.okCommand, midlet.textBox);
    }

    /** Types a value into the login screen's row. */
    static void enter(int row, String value) throws Exception {
        // Opens the login screen directly, so this works from any screen, and waits until it is
        // current again after OK.
        onUi(() -> midlet.showLogin());
        select(midlet.loginScreen, row);
        type(value);
        waitFor(midlet.loginScreen);
    }

    /** Sets the "поддержка WML" box on the Настройки screen and goes back. */
    static void wml(boolean on) throws Exception {
        onUi(() -> midlet.showSettings());
        onUi(() -> midlet.settingsScreen.wmlOption.setSelectedIndex(0, on));
        press(midlet.backCommand, midlet.settingsScreen);
        waitFor(midlet.mainMenu);
    }

    static Displayable waitFor(Object screen) throws Exception {
        return waitFor(() -> screen instanceof Class ? ((Class<?>) screen).isInstance(midlet.display.getCurrent())
                : midlet.display.getCurrent() == screen);
    }

    static Displayable waitFor(java.util.function.BooleanSupplier shown) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!shown.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not shown; current: " + midlet.display.getCurrent());
            Thread.sleep(20);
        }
        // The condition is read on the test thread, so the screen returned is the current one at
        // return, which may already differ from the one that met it.
        return midlet.display.getCurrent();
    }

    static String[] rows(List l) {
        String[] r = new String[l.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = l.getString(i);
        return r;
    }
}
