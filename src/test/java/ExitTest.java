/*
 * Sets the server address on the login screen, leaves by the main menu's exit command, then checks
 * that j2midlet.instance is cleared and that the saved record starts with the int 2 and that
 * address.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Выход, offline: the settings are saved and the MIDlet ends. In a JVM of its own. */
public class ExitTest {
    @Test
    public void exitSavesSettingsAndEnds() throws Exception {
        j2midlet m = Phone.start();
        Phone.enter(0, "http://localhost:8083");
        Phone.press(m.backCommand, m.loginScreen);
        Phone.waitFor(m.mainMenu);
        Phone.press(m.exitCommand, m.mainMenu);
        assertNull(j2midlet.instance);

        // With false, openRecordStore throws if no store named j2 exists instead of making an
        // empty one, so a missing save ends the test here.
        RecordStore store = RecordStore.openRecordStore("j2", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
        assertEquals(2, saved.readInt());
        assertEquals("http://localhost:8083", saved.readUTF());
    }
}
