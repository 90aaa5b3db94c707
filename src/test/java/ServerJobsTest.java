/*
 * Starts J2Server on a free port, registers six users, makes alice1 and bobby1 contacts of each
 * other and dave1 a contact of alice1, then gives the shared MIDlet that server's URL and the
 * password secret1. Tests share the MIDlet, its worker w and bobby1's session; connect and
 * disconnect do nothing when w.loggedIn is already as wanted, and idle holds server checks back
 * until the worker's request is done.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that talk to the j2 server: the MIDlet, as user alice1, against the
 * stand-in in stubs/; the other users are played here over plain HTTP.
 */
public class ServerJobsTest {
    static j2midlet m;
    static MessengerCanvas w;
    static String url;
    static String bobby;

    @BeforeClass
    public static void start() throws Exception {
        url = "http://localhost:" + J2Server.start(0).getAddress().getPort();
        for (String user : new String[] {"alice1", "bobby1", "dave1", "erin1", "frank1", "ivan-p1"})
            http("j2reg", "login=" + user + "&pwd=secret1");
        // A j2login answer holds OK, the session id, the contacts line and the messages line, one
        // per line, so [1] is the id.
        bobby = http("j2login", "login=bobby1&pwd=secret1").split("\n")[1];
        http("j2add", "sid=" + bobby + "&login=alice1");
        String alice = http("j2login", "login=alice1&pwd=secret1").split("\n")[1];
        http("j2add", "sid=" + alice + "&login=bobby1");
        http("j2add", "sid=" + alice + "&login=dave1");
        http("j2logoff", "sid=" + alice);
        m = Phone.start();
        w = Phone.worker();
        Phone.enter(0, url);
        Phone.enter(2, "secret1");
    }

    /** Another user's request: the body in windows-1251, the answer's text. */
    static String http(String page, String form) throws Exception {
        // A POST, since output is enabled; form goes out as given, so callers escape &, = and %
        // themselves. Asking for text/plain keeps J2Server from wrapping the answer in WML.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/" + page + ".aspx").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Accept", "text/plain");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("windows-1251"));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "windows-1251");
        }
    }

    static void idle() throws Exception {
        // Waits until w.worker is null, taken here as the end of the worker's request, so a server
        // check does not run ahead of it.
        Phone.waitFor(() -> w.worker == null);
    }

    static void connect() throws Exception {
        if (w.loggedIn)
            return;
        Phone.enter(1, "alice1");
        Phone.select(m.loginScreen, "Подключение");
        Phone.waitFor(m.contactsScreen);
        idle();
    }

    static void disconnect() throws Exception {
        if (!w.loggedIn)
            return;
        Phone.onUi(() -> m.showMainMenu());
        Phone.select(m.mainMenu, "Отключиться");
        Phone.waitFor(() -> m.mainMenu.isShown() && !w.loggedIn);
        idle();
    }

    static List<String> contacts() {
        return Arrays.asList(Phone.rows(m.contactsScreen));
    }

    /** The contact's row, shown as name or name-N. */
    static int row(String contact) {
        // getNameAt gives the login without the count of waiting messages, so row("dave1") finds
        // the row shown as dave1-2.
        for (int i = 0; i < m.contactsScreen.size(); i++)
            if (contact.equals(m.contactsScreen.getNameAt(i)))
                return i;
        throw new AssertionError(contact + " not in " + contacts());
    }

    static void pick(String contact) throws Exception {
        int i = row(contact);
        // Only selects the row, without SELECT_COMMAND, so a following command acts on that
        // contact instead of opening its messages.
        Phone.onUi(() -> m.contactsScreen.setSelectedIndex(i, true));
    }

    static void add(String contact) throws Exception {
        Phone.press(m.addContactCommand, m.contactsScreen);
        Phone.type(contact);
        idle();
    }

    @Test
    public void register() throws Exception {
        Phone.enter(1, "carol1");
        // A password with &, =, % and + tests the MIDlet's escaping: J2Server decodes only %XX, so
        // the login below with a%26b%3Dc%25d%2B1 works only if all four arrived as typed.
        Phone.enter(2, "a&b=c%d+1");
        assertEquals("Пользователь carol1 зарегистрирован", Phone.alertAfter(() -> Phone.select(m.loginScreen, "Регистрация")));
        Phone.dismiss();
        // Set back before the second try so later tests connect with secret1; the repeated name
        // then brings the server's error text as the alert.
        Phone.enter(2, "secret1");
        assertTrue(http("j2login", "login=carol1&pwd=a%26b%3Dc%25d%2B1").startsWith("OK"));
        assertEquals("Такое имя уже зарегистрировано", Phone.alertAfter(() -> Phone.select(m.loginScreen, "Регистрация")));
        Phone.dismiss();
    }

    @Test
    public void connectShowsContactsWithStatusesAndWaitingMessages() throws Exception {
        disconnect();
        String dave = http("j2login", "login=dave1&pwd=secret1").split("\n")[1];
        // Sent while alice1 is logged off, the two messages wait on the server and come with her
        // next login answer, shown as dave1-2.
        http("j2send", "sid=" + dave + "&login=alice1&text=one");
        http("j2send", "sid=" + dave + "&login=alice1&text=two");
        http("j2logoff", "sid=" + dave);

        int free;
        // A socket bound to port 0 and closed at once gives a port that very likely has no
        // listener, so the connection fails with Сервер не найден.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        Phone.enter(0, "http://localhost:" + free);
        Phone.enter(1, "alice1");
        Phone.onUi(() -> m.loginScreen.setSelectedIndex(3, true));
        // the event thread held after the press: the progress screen must not cover the answer
        assertTrue(Phone.alertAfter(() -> Phone.onUi(() -> { m.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, m.loginScreen); LockSupport.parkNanos(300000000L); })).startsWith("Сервер не найден"));
        Phone.onUi(() -> {});
        assertTrue(m.display.getCurrent() instanceof Alert);
        Phone.dismiss();
        Phone.enter(0, url);
        Phone.enter(2, "wrong1");
        assertEquals("Неверное имя или пароль", Phone.alertAfter(() -> Phone.select(m.loginScreen, "Подключение")));
        Phone.dismiss();
        Phone.waitFor(m.loginScreen);
        Phone.enter(2, "secret1");

        connect();
        assertEquals("alice1", m.contactsScreen.getTitle());
        assertTrue(m.contactsScreen.getTicker().getString(), m.contactsScreen.getTicker().getString().matches("\\d+:\\d\\d/доступен"));
        assertNotNull(ContactList.onlineIcon);
        assertNotNull(ContactList.offlineIcon);
        assertSame(ContactList.onlineIcon, m.contactsScreen.getImage(row("bobby1")));
        assertEquals("dave1-2", m.contactsScreen.getString(row("dave1")));
        assertSame(ContactList.offlineIcon, m.contactsScreen.getImage(row("dave1")));
    }

    @Test
    public void statusReachesServerAndTicker() throws Exception {
        connect();
        Object[][] statuses = {{m.awayCommand, 2, "ушел"}, {m.doNotDisturbCommand, 3, "не беспокоить"}, {m.onlineCommand, 1, "доступен"}};
        for (Object[] s : statuses) {
            Phone.press((javax.microedition.lcdui.Command) s[0], m.contactsScreen);
            Phone.waitFor(() -> m.contactsScreen.getTicker().getString().endsWith("/" + s[2]));
            idle();
            // bobby1's j2step answer lists his contacts as login,status pairs, so alice1,2 after
            // ушел shows that the status reached the server.
            assertTrue(http("j2step", "sid=" + bobby).contains("alice1," + s[1]));
        }
    }

    @Test
    public void addContact() throws Exception {
        connect();
        add("erin1");
        Phone.waitFor(m.contactsScreen);
        assertSame(ContactList.offlineIcon, m.contactsScreen.getImage(row("erin1")));
        add("nobody1");
        // nobody1 was never registered, so j2add answers Пользователь не найден and the worker
        // keeps that text in message.
        assertEquals("Пользователь не найден", w.message);
        Phone.onUi(() -> {});
        if (m.display.getCurrent() instanceof Alert)
            Phone.dismiss();
        Phone.waitFor(m.contactsScreen);
        assertFalse(contacts().contains("nobody1"));
        add("ivan-p1");
        Phone.waitFor(m.contactsScreen);
        // A login with a hyphen must come back whole from getNameAt, not cut at the hyphen like a
        // name-N row.
        assertEquals("ivan-p1", m.contactsScreen.getNameAt(contacts().indexOf("ivan-p1")));
    }

    @Test
    public void removeContact() throws Exception {
        connect();
        add("frank1");
        Phone.waitFor(m.contactsScreen);
        pick("frank1");
        assertEquals("frank1 успешно удален", Phone.alertAfter(() -> Phone.press(m.deleteCommand, m.contactsScreen)));
        Phone.dismiss();
        assertFalse(contacts().contains("frank1"));
    }

    @Test
    public void contactDetails() throws Exception {
        connect();
        // J2Server decodes only %XX, so %20 becomes a space and +7-555 keeps its plus; the fields
        // go title, name, name2, email, telephone, the order the rows are checked in.
        http("j2change", "sid=" + bobby + "&title=Боб%20тут&name=Борис&name2=Бобров&email=b@example.org&telephone=+7-555");
        Phone.onUi(() -> m.showContacts());
        pick("bobby1");
        Phone.press(m.detailsCommand, m.contactsScreen);
        Phone.waitFor(m.userDetailsScreen);
        assertEquals("bobby1", m.userDetailsScreen.getTitle());
        assertArrayEquals(new String[] {"Боб тут", "Борис", "Бобров", "b@example.org", "+7-555"}, Phone.rows(m.userDetailsScreen));
        Phone.press(m.okCommand, m.userDetailsScreen);
        Phone.waitFor(m.contactsScreen);
    }

    @Test
    public void ownDetailsSentOnBack() throws Exception {
        connect();
        Phone.onUi(() -> m.showDetails());
        Phone.select(m.detailsScreen, 0);
        Phone.type("Привет всем");
        Phone.waitFor(m.detailsScreen);
        Phone.press(m.backCommand, m.detailsScreen);
        Phone.waitFor(m.mainMenu);
        idle();
        // j2user answers OK and the details joined by commas, so the new description, the first
        // field, comes right after OK on the second line.
        assertTrue(http("j2user", "sid=" + bobby + "&login=alice1").startsWith("OK\nПривет всем,"));
    }

    @Test
    public void messagesSentAndRead() throws Exception {
        connect();
        http("j2send", "sid=" + bobby + "&login=alice1&text=раз");
        http("j2send", "sid=" + bobby + "&login=alice1&text=два");
        Phone.onUi(() -> m.showContacts());
        Phone.select(m.contactsScreen, row("bobby1"));
        Phone.waitFor(m.messagesScreen);
        for (String text : new String[] {"Hi & 2+2=4 100%", "Привет Боб"}) {
            Phone.press(m.sendCommand, m.messagesScreen);
            Phone.type(text);
            idle();
            Phone.waitFor(m.messagesScreen);
        }
        String received = http("j2step", "sid=" + bobby);
        // bobby1's messages line joins date,sender,text entries with |, so the first message is
        // followed by | and the last ends the answer.
        assertTrue(received, received.contains(",alice1,Hi & 2+2=4 100%|") && received.endsWith(",alice1,Привет Боб"));
        // newest first: Привет Боб, два, раз, Hi & 2+2=4 100%
        assertNotNull(MessagesList.inboxIcon);
        assertNotNull(MessagesList.outboxIcon);
        // Rows 0 and 3 are alice1's own messages, with the outbox icon and no + mark; rows 1 and 2
        // are bobby1's, unread and marked +.
        for (int i : new int[] {0, 3}) {
            assertFalse(m.messagesScreen.getString(i).startsWith("+"));
            assertSame(MessagesList.outboxIcon, m.messagesScreen.getImage(i));
        }
        for (int i : new int[] {1, 2}) {
            assertTrue(m.messagesScreen.getString(i).startsWith("+"));
            assertSame(MessagesList.inboxIcon, m.messagesScreen.getImage(i));
        }

        Phone.press(m.backCommand, m.messagesScreen);
        Phone.waitFor(m.contactsScreen);
        Phone.select(m.contactsScreen, "bobby1-2");
        Phone.waitFor(m.messagesScreen);
        Phone.select(m.messagesScreen, 2);
        InfoForm read = (InfoForm) Phone.waitFor(InfoForm.class);
        assertEquals("раз", ((StringItem) read.get(0)).getText());
        Phone.press(Commands.closeCommand, read);
        Phone.waitFor(m.messagesScreen);
        // Reading раз in row 2 clears only its + mark; два in row 1 stays unread.
        assertFalse(m.messagesScreen.getString(2).startsWith("+"));
        assertTrue(m.messagesScreen.getString(1).startsWith("+"));
    }

    @Test
    public void monitorBringsNewMessages() throws Exception {
        connect();
        Phone.onUi(() -> m.showContacts());
        String erin = http("j2login", "login=erin1&pwd=secret1").split("\n")[1];
        http("j2send", "sid=" + erin + "&login=alice1&text=ping");
        // lastRequestTime is set a minute earlier, so the worker's next look at the clock finds a
        // minute more gone by and it polls without the test waiting; erin1's ping then shows as
        // erin1-1.
        w.lastRequestTime -= 60000;
        Phone.waitFor(() -> m.contactsScreen.isShown() && contacts().contains("erin1-1"));
    }

    @Test
    public void disconnectShowsContactsOffline() throws Exception {
        connect();
        disconnect();
        assertEquals("Подключиться", m.mainMenu.getString(0));
        Phone.onUi(() -> m.showContacts());
        assertNull(m.contactsScreen.getTicker());
        for (int i = 0; i < m.contactsScreen.size(); i++)
            assertSame(ContactList.offlineIcon, m.contactsScreen.getImage(i));
        assertTrue(http("j2step", "sid=" + bobby).contains("alice1,0"));
    }

    @Test
    public void disconnectWaitsOffTheEventThreadForReplyWithoutLength() throws Exception {
        connect();
        try (ServerSocket s = new ServerSocket(0)) {
            // A bare ServerSocket answers the logoff instead of the server, so the test decides
            // when and how the reply comes.
            w.serverUrl = "http://localhost:" + s.getLocalPort();
            Phone.onUi(() -> m.showMainMenu());
            Phone.select(m.mainMenu, "Отключиться");
            try (Socket c = s.accept()) {
                // The request now waits for an answer; an empty action must still run, showing the
                // event thread is free, while w is the screen shown meanwhile.
                Phone.onUi(() -> {});
                assertTrue(w.isShown());
                BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
                while (!request.readLine().isEmpty());
                // An HTTP/1.0 reply with no Content-Length: the body ends only when the socket
                // closes at the end of the try.
                c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nOK\n\n".getBytes("ISO-8859-1"));
            }
        } finally {
            w.serverUrl = url;
        }
        Phone.waitFor(() -> m.mainMenu.isShown() && w.worker == null && !w.loggedIn);
    }

    @Test
    public void connectWithoutWml() throws Exception {
        // Logs off first, since connect does nothing while logged in, and sets the WML box back
        // after, so later tests log in with it on.
        disconnect();
        Phone.wml(false);
        connect();
        assertEquals("alice1", m.contactsScreen.getTitle());
        assertSame(ContactList.onlineIcon, m.contactsScreen.getImage(row("bobby1")));
        Phone.wml(true);
    }
}
