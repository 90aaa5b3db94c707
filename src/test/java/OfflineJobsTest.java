/*
 * Drives the one MIDlet that Phone starts, kept in m, across the screens that need no server: the
 * main menu, Настройки, Статистика, Детали, О программе and the checks on the login screen. All
 * tests share that MIDlet and its worker, so a value one test types stays for the next. Most tests
 * end by waiting for the main menu, where Phone.start leaves it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that need no server, through the MIDlet's own screens. */
public class OfflineJobsTest {
    static j2midlet m;

    @BeforeClass
    public static void start() throws Exception {
        m = Phone.start();
    }

    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
        assertArrayEquals(new String[] {"Подключиться", "Контакты", "Статистика", "Настройки", "Детали", "О программе"},
                Phone.rows(m.mainMenu));
    }

    @Test
    public void aboutShowsVersion() throws Exception {
        String text = Phone.alertAfter(() -> Phone.select(m.mainMenu, "О программе"));
        assertTrue(text, text.startsWith("Версия 1.33"));
        Phone.dismiss();
    }

    @Test
    public void settingsKeepWmlBox() throws Exception {
        boolean wml = m.settingsScreen.wmlOption.isSelected(0);
        Phone.select(m.mainMenu, "Настройки");
        Phone.waitFor(m.settingsScreen);
        Phone.onUi(() -> m.settingsScreen.wmlOption.setSelectedIndex(0, !wml));
        Phone.press(m.backCommand, m.settingsScreen);
        Phone.waitFor(m.mainMenu);
        // The box is set back to its first value on the widget itself, so the check below passes
        // only if reopening Настройки sets the box from what Back kept, not from the widget as it
        // was left.
        Phone.onUi(() -> m.settingsScreen.wmlOption.setSelectedIndex(0, wml));
        Phone.select(m.mainMenu, "Настройки");
        Phone.waitFor(m.settingsScreen);
        assertEquals(!wml, m.settingsScreen.wmlOption.isSelected(0));
        Phone.press(m.backCommand, m.settingsScreen);
        Phone.waitFor(m.mainMenu);
    }

    @Test
    public void statisticShowsBytes() throws Exception {
        Phone.select(m.mainMenu, "Статистика");
        InfoForm f = (InfoForm) Phone.waitFor(InfoForm.class);
        assertEquals("Получено, байт", ((StringItem) f.get(0)).getLabel());
        assertEquals("" + MessengerCanvas.bytesReceived, ((StringItem) f.get(0)).getText());
        assertEquals("Отправлено, байт", ((StringItem) f.get(1)).getLabel());
        assertEquals("" + MessengerCanvas.bytesSent, ((StringItem) f.get(1)).getText());
        Phone.press(Commands.closeCommand, f);
        Phone.waitFor(m.mainMenu);
    }

    @Test
    public void detailsEditedOffline() throws Exception {
        Article me = Phone.worker().contact;
        Phone.select(m.mainMenu, "Детали");
        Phone.waitFor(m.detailsScreen);
        // Rows follow the contact's fields in this order, so row 2 below is the last name and its
        // text box is titled Фамилия.
        assertArrayEquals(new String[] {me.description, me.firstName, me.lastName, me.email, me.phone}, Phone.rows(m.detailsScreen));
        Phone.select(m.detailsScreen, 2);
        Phone.waitFor(() -> m.textBox.isShown() && m.textBox.getTitle().equals("Фамилия"));
        Phone.type("Иванов");
        Phone.waitFor(m.detailsScreen);
        assertEquals("Иванов", m.detailsScreen.getString(2));
        // Both the list row and the Article object change, so OK in the text box writes through to
        // the worker's contact.
        assertEquals("Иванов", me.lastName);
        Phone.press(m.backCommand, m.detailsScreen);
        Phone.waitFor(m.mainMenu);
    }

    @Test
    public void loginScreenRefusesShortNameAndPassword() throws Exception {
        Phone.select(m.mainMenu, "Подключиться");
        Phone.waitFor(m.loginScreen);
        assertEquals(Phone.worker().serverUrl, m.loginScreen.getString(0));
        assertEquals("Подключение", m.loginScreen.getString(3));
        assertEquals("Регистрация", m.loginScreen.getString(4));
        String name = Phone.worker().contact.name;

        Phone.select(m.loginScreen, 1);
        // A four-letter name and a name with a space each bring an Ошибка имени alert and leave
        // contact.name as it was; the five-letter abcde is then taken.
        assertEquals("Ошибка имени", title(() -> Phone.type("abcd")));
        Phone.dismiss();
        assertEquals("Ошибка имени", title(() -> Phone.type("ab cde")));
        Phone.dismiss();
        assertEquals(name, Phone.worker().contact.name);
        Phone.type("abcde");
        Phone.waitFor(m.loginScreen);
        assertEquals("abcde", m.loginScreen.getString(1));

        Phone.select(m.loginScreen, 2);
        // The password follows the same pattern: 1234 and 12 345 are refused, 12345 is taken, and
        // the row then shows Пароль введен instead of the password.
        assertEquals("Ошибка пароля", title(() -> Phone.type("1234")));
        Phone.dismiss();
        assertEquals("Ошибка пароля", title(() -> Phone.type("12 345")));
        Phone.dismiss();
        assertEquals("", Phone.worker().password);
        Phone.type("12345");
        Phone.waitFor(m.loginScreen);
        assertEquals("Пароль введен", m.loginScreen.getString(2));
        Phone.press(m.backCommand, m.loginScreen);
        Phone.waitFor(m.mainMenu);
    }

    @Test
    public void settingsKeptInRecordStore() throws Exception {
        Phone.enter(0, "http://localhost:8081");
        Phone.enter(2, "saved1");
        Phone.wml(false);
        Phone.worker().contact.phone = "555-01";
        Phone.onUi(() -> m.SaveSettings());

        // Every value differs from the saved one, so the checks below pass only if LoadSettings
        // reads the record store back into the login screen, the WML box and the contact.
        Phone.enter(0, "http://localhost:8082");
        Phone.enter(2, "changed1");
        Phone.wml(true);
        Phone.worker().contact.phone = "555-02";
        Phone.onUi(() -> m.LoadSettings());

        Phone.onUi(() -> m.showLogin());
        assertEquals("http://localhost:8081", m.loginScreen.getString(0));
        // The login row does not show the password, so it is read from the text box that selecting
        // row 2 opens, and Cancel closes it without typing.
        Phone.select(m.loginScreen, 2);
        Phone.waitFor(() -> m.textBox.isShown());
        assertEquals("saved1", m.textBox.getString());
        Phone.press(m.cancelCommand, m.textBox);
        Phone.onUi(() -> m.showSettings());
        assertFalse(m.settingsScreen.wmlOption.isSelected(0));
        Phone.press(m.backCommand, m.settingsScreen);
        Phone.select(m.mainMenu, "Детали");
        Phone.waitFor(m.detailsScreen);
        assertEquals("555-01", m.detailsScreen.getString(4));
        Phone.press(m.backCommand, m.detailsScreen);
        Phone.waitFor(m.mainMenu);
    }

    /**
     * alertAfter returns the alert's text; this returns its title instead, read from whatever is
     * current once the alert is shown.
     */
    static String title(Phone.Action a) throws Exception {
        Phone.alertAfter(a);
        return m.display.getCurrent().getTitle();
    }
}
