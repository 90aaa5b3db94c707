/*
 * Runs the messenger application as a MIDlet. It builds every screen and command once, restores
 * saved state from a record store on start, and routes commands from all screens through the
 * single commandAction dispatcher. The dispatcher identifies the source screen by reference and
 * then the command. It then switches the Display through the show* helpers, edits fields of the
 * shared MessengerCanvas worker through a TextBox round trip, or calls worker.startAction with a
 * numeric action code. createTextBox and the text-entry branch of commandAction are linked by the
 * box title string. On exit, state is written back to the record store and the static instance is
 * cleared.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Основной обработчик событий Контакта
 */
public class j2midlet extends MIDlet implements CommandListener {

    // экземпляр самого себя
    public static j2midlet instance = null;

    // все формы Контакта
    public MainMenu mainMenu = new MainMenu();
    public LoginForm loginScreen = new LoginForm();
    public ContactList contactsScreen = new ContactList();
    public MessagesList messagesScreen = new MessagesList();
    public ContactDetailsList userDetailsScreen = new ContactDetailsList();
    public DetailsList detailsScreen = new DetailsList();
    public SettingsForm settingsScreen = new SettingsForm();
    /**
     * Replaced on each createTextBox call. commandAction recognises it by identity, so only the
     * most recently created box reaches the text-entry branch.
     */
    public TextBox textBox = null;
    /**
     * Set only by the About menu item. commandAction checks this field for the reply command.
     * showMessage builds its own local Alert and leaves this field untouched.
     */
    public Alert alert = null;

    // внутренний обработчик Контакта
    private MessengerCanvas worker = new MessengerCanvas(true, true);

    // экшен-команды
    public Display display = null;
    /**
     * commandAction compares commands by reference, so each screen must be given these exact
     * instances.
     */
    public Command exitCommand = new Command("Выход", Command.EXIT, 1);
    public Command okCommand = new Command("OK", Command.OK, 1);
    public Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);

    public Command messagesCommand = new Command("Сообщения", Command.ITEM, 1);
    public Command onlineCommand = new Command("Доступен", Command.ITEM, 1);
    public Command awayCommand = new Command("Ушел", Command.ITEM, 1);
    public Command doNotDisturbCommand = new Command("Не беспокоить", Command.ITEM, 1);
    public Command addContactCommand = new Command("Добавить", Command.ITEM, 1);
    public Command deleteCommand = new Command("Удалить", Command.ITEM, 1);
    public Command viewCommand = new Command("Посмотреть", Command.ITEM, 1);
    public Command sendCommand = new Command("Отправить", Command.ITEM, 1);
    public Command detailsCommand = new Command("Детали", Command.ITEM, 1);
    public Command replyCommand = new Command("Ответить", Command.ITEM, 1);

    public Command backCommand = new Command("Назад", Command.BACK, 1);

    /**
     * Создание экзеспляра приложения.
     */
    public j2midlet() {
        // Stored statically so that the static quitApp can reach the running MIDlet. The
        // constructor runs before startApp, so the field is set by then.
        instance = this;
    }

    /**
     * Загрузка изображения.
     *
     * @param path путь
     * @return изображение
     */
    public static final Image loadImage(final String path) {
        // Any exception from Image.createImage, such as a missing resource, is swallowed, so
        // callers must be ready for a null result.
        Image image = null;
        // В случае, если картинку загрузить не удалось,
        // будет возвращен null, но не возникнет исключения.
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Загрузка настроек приложения.
     */
    public void LoadSettings() {
        // Only the first record in the enumeration is read. SaveSettings recreates the store with
        // one record. The layout is: int version, worker state, own contact, int count, then count
        // pairs of UTF key and Article. A RecordStoreException shows an alert, while an
        // IOException part way through is ignored.
        try {
            RecordStore syncDB = RecordStore.openRecordStore("j2", true);
            RecordEnumeration enumDB = syncDB.enumerateRecords(null, null, false);

            if (enumDB.hasNextElement()) {
                byte buffer[] = enumDB.nextRecord();
                ByteArrayInputStream a = new ByteArrayInputStream(buffer);
                DataInputStream b = new DataInputStream(a);
                try {
                    // The version is handed to every reader. This lets each one parse older
                    // layouts; SaveSettings writes 2.
                    int saveVersion = b.readInt();

                    worker.readState(b, saveVersion);
                    worker.contact.readFrom(b, saveVersion);

                    // Cleared first so that loaded entries replace the map contents rather than
                    // merge with them. If the stream fails after this point, the map is left
                    // partly filled.
                    worker.contacts.clear();
                    int size = b.readInt();
                    for (int i = 0; i < size; i++) {
                        String key = b.readUTF();
                        Article value = new Article(key, 4);
                        value.readFrom(b, saveVersion);
                        worker.contacts.put(key, value);
                    }

                    b.close();
                    a.close();
                } catch (IOException ex) {
                }
            }
            syncDB.closeRecordStore();
        } catch (RecordStoreException ex) {
            showMessage("Ошибка архива", "Настройки не могут быть загружены", null);
        }
    }

    /**
     * Сохранение настроек приложения.
     */
    public void SaveSettings() {
        try {
            // Deleting the store first means the addRecord below leaves exactly one record, which
            // is what LoadSettings reads. A failure here, for instance when no store exists yet,
            // is ignored.
            RecordStore.deleteRecordStore("j2");
        } catch (RecordStoreException ex) {
        }
        try {
            RecordStore syncDB = RecordStore.openRecordStore("j2", true);
            ByteArrayOutputStream a = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(a);
            try {
                // The write order must mirror LoadSettings exactly: version, worker state, own
                // contact, count, then the key/Article pairs.
                int saveVersion = 2;
                b.writeInt(saveVersion);

                worker.writeState(b);
                worker.contact.writeTo(b);

                // The count goes before the entries so that the reader knows how many key/Article
                // pairs follow.
                b.writeInt(worker.contacts.size());
                for (Enumeration e = worker.contacts.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    b.writeUTF(key);
                    Article article = (Article) worker.contacts.get(key);
                    article.writeTo(b);
                }

                b.close();
                a.close();
            } catch (IOException ex) {
            }
            // Stores the bytes serialized above as the store's only record.
            syncDB.addRecord(a.toByteArray(), 0, a.toByteArray().length);
            syncDB.closeRecordStore();
        } catch (RecordStoreException ex) {
            showMessage("Ошибка архива", "Настройки не могут быть сохранены", null);
        }
    }

    /**
     * Обработчик старта приложения.
     */
    public void startApp() {
        // The display must be obtained before LoadSettings, because a load failure calls
        // showMessage, which uses display.
        display = Display.getDisplay(this);
        LoadSettings();

        // главное меню
        mainMenu.setCommandListener(this);
        mainMenu.addCommand(exitCommand);
        // Populated after LoadSettings so the menu reflects the restored worker state.
        mainMenu.populate(worker);

        // настройки
        settingsScreen.setCommandListener(this);
        settingsScreen.addCommand(backCommand);
        // Fills the settings form from the restored worker before it is first shown.
        settingsScreen.applySettings(worker);

        // экран логина
        loginScreen.setCommandListener(this);
        loginScreen.addCommand(backCommand);

        // экран контактов
        contactsScreen.setCommandListener(this);
        contactsScreen.addCommand(onlineCommand);
        contactsScreen.addCommand(awayCommand);
        contactsScreen.addCommand(doNotDisturbCommand);
        contactsScreen.addCommand(addContactCommand);
        contactsScreen.addCommand(deleteCommand);
        contactsScreen.addCommand(detailsCommand);
        contactsScreen.addCommand(backCommand);

        // экран информации
        userDetailsScreen.setCommandListener(this);
        userDetailsScreen.addCommand(okCommand);

        // экран деталей
        detailsScreen.setCommandListener(this);
        detailsScreen.addCommand(backCommand);

        // экран сообщений
        messagesScreen.setCommandListener(this);
        messagesScreen.addCommand(sendCommand);
        messagesScreen.addCommand(backCommand);

        // установка текущей формы
        new SplashCanvas(display, mainMenu);
    }

    /**
     * Обработчик паузы приложения.
     */
    public void pauseApp() {
    }

    /**
     * Обработчик завершения приложения.
     * @param unconditional флаг
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Вывести сообщение пользователю.
     * @param title тема
     * @param message текст
     * @param next для перехода
     */
    public void showMessage(String title, String message, Displayable next) {
        // With a FOREVER timeout the user must dismiss the alert. When next is null, MIDP returns
        // to the screen that was current before it.
        Alert alert = new Alert(title, message, null, null);
        alert.setTimeout(Alert.FOREVER);
        if (next == null) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, next);
        }
    }

    /**
     * Завершение приложения
     */
    public static void quitApp() {
        // destroyApp runs before notifyDestroyed, as expected when a MIDlet ends itself. Clearing
        // instance afterwards makes later static access see null.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Открыть окно ввода текста.
     * @param param тип окна
     */
    public void createTextBox(String param) {
        // Titles are compared by reference. The literals passed by callers are interned, so they
        // match these same literals. The title chosen here is what commandAction later compares
        // against textBox.getTitle() to decide where the entered text goes.
        if (param == "Адрес сервера") {
            // Maximum sizes limit input: 120 characters here, 20 for names, passwords and phone,
            // 30 for email and 160 for a message.
            textBox = new TextBox("Адрес сервера", worker.serverUrl, 120, TextField.URL);
        }
        if (param == "Имя пользователя") {
            textBox = new TextBox("Имя пользователя", worker.contact.name, 20, TextField.ANY);
        }
        if (param == "Пароль") {
            textBox = new TextBox("Пароль", worker.password, 20, TextField.PASSWORD);
        }
        if (param == "Добавить") {
            // Pre-fills the box with the name selected in the contact list, or leaves it empty
            // when nothing is selected.
            String selectedName = this.contactsScreen.getSelectedName();
            if (selectedName == null) {
                textBox = new TextBox("Добавить", "", 20, TextField.ANY);
            } else {
                textBox = new TextBox("Добавить", selectedName, 20, TextField.ANY);
            }
        }
        if (param == "Новое сообщение") {
            textBox = new TextBox("Новое сообщение", "", 160, TextField.ANY);
        }

        if (param == "Описание") {
            textBox = new TextBox("Описание", worker.contact.description, 20, TextField.ANY);
        }
        if (param == "Имя") {
            textBox = new TextBox("Имя", worker.contact.firstName, 20, TextField.ANY);
        }
        if (param == "Фамилия") {
            textBox = new TextBox("Фамилия", worker.contact.lastName, 20, TextField.ANY);
        }
        if (param == "Email") {
            textBox = new TextBox("Email", worker.contact.email, 30, TextField.EMAILADDR);
        }
        if (param == "Телефон") {
            textBox = new TextBox("Телефон", worker.contact.phone, 20, TextField.ANY);
        }
        // If param matches no title, textBox keeps its previous value, which is null on first use.
        textBox.setCommandListener(this);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        display.setCurrent(textBox);
    }

    /**
     * Отобразить детали.
     */
    public void showDetails() {
        detailsScreen.populate(worker);
        display.setCurrent(detailsScreen);
    }

    /**
     * Отобразить статистику.
     */
    public void showStatistic() {
        // Builds a header followed by label/value rows, for example: the header, the
        // received-bytes label, its count, the sent-bytes label, its count. The counters are
        // static fields of MessengerCanvas.
        Vector stat = new Vector();
        stat.addElement("Статистика");
        stat.addElement("Получено, байт");
        stat.addElement("" + MessengerCanvas.bytesReceived);
        stat.addElement("Отправлено, байт");
        stat.addElement("" + MessengerCanvas.bytesSent);

        InfoForm infoForm = new InfoForm(stat);
        // returnScreen is set to the main menu for this form.
        infoForm.returnScreen = mainMenu;

        display.setCurrent(infoForm);
    }

    /**
     * Отобразить настройки.
     */
    public void showSettings() {
        // Refilled from worker each time the screen opens, so values changed elsewhere show up.
        settingsScreen.applySettings(worker);
        display.setCurrent(settingsScreen);
    }

    /**
     * Отобразить контакт.
     * @param username имя
     */
    public void showUserDetails(String username) {
        userDetailsScreen.showContact(worker, username);
        display.setCurrent(userDetailsScreen);
    }

    /**
     * Отобразить сообщения.
     * @param username имя
     */
    public void showMessages(String username) {
        messagesScreen.showMessages(worker, username);
        display.setCurrent(messagesScreen);
    }

    /**
     * Отобразить форму логина.
     */
    public void showLogin() {
        loginScreen.populate(worker);
        display.setCurrent(loginScreen);
    }

    /**
     * Отобразить главное меню.
     */
    public void showMainMenu() {
        mainMenu.populate(worker);
        display.setCurrent(mainMenu);
    }

    /**
     * Отобразить контакты.
     */
    public void showContacts() {
        contactsScreen.populate(worker);
        display.setCurrent(contactsScreen);
    }

    /**
     * Обработчик всех команд.
     * @param command команда
     * @param displayable форма
     */
    public void commandAction(Command command, Displayable displayable) {

        // главное меню
        if (displayable == mainMenu) {
            // On exit, a logged-in session first gets action 3, the same code the disconnect item
            // uses. State is then saved, and only after that does the application quit.
            if (command == exitCommand) {
                if (worker.loggedIn) worker.startAction((byte) 3,null,null);
                SaveSettings();
		quitApp();
            } else if (command == List.SELECT_COMMAND) {
                // The selected item is compared by reference with literals. These branches match
                // only when getSelectedItem returns those same interned strings.
                if (mainMenu.getSelectedItem() == "Подключиться") {
                    showLogin();
                }
                if (mainMenu.getSelectedItem() == "Отключиться") {
                    worker.startAction((byte) 3,null,null);
                }
                if (mainMenu.getSelectedItem() == "Контакты") {
                    showContacts();
                }
                if (mainMenu.getSelectedItem() == "Детали") {
                    showDetails();
                }
                if (mainMenu.getSelectedItem() == "Статистика") {
                    showStatistic();
                }
                if (mainMenu.getSelectedItem() == "Настройки") {
                    showSettings();
                }

                if (mainMenu.getSelectedItem() == "О программе") {
                    // вывод версии
                    this.alert = new Alert(
                            "j2 - Контакт", "Версия 1.33" +
                            " Система мгновенного обмена сообщениями. Ivan Petrov (C) 2003-2005 http://www.messenger.example",
                            null, null);
                    this.alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(this.alert);
                }
            }
        }

        // ввод опций для логина
        if (displayable == loginScreen) {
            if (command == backCommand) {
                showMainMenu();
            }
            if (command == List.SELECT_COMMAND) {
                // Indices follow the order of the login list. Rows 0 to 2 open editors for the
                // server, username and password; rows 3 and 4 start worker actions 2 and 4.
                switch (loginScreen.getSelectedIndex()) {
                    case 0:
                        createTextBox("Адрес сервера");
                        break;
                    case 1:
                        createTextBox("Имя пользователя");
                        break;
                    case 2:
                        createTextBox("Пароль");
                        break;
                    case 3:
                        worker.startAction((byte) 2,null,null);
                        break;
                    case 4:
                        worker.startAction((byte) 4,null,null);
                        break;
                }
            }

        }

        // экран установки текста
        if (displayable == textBox) {
            // OK branches that do not return fall through to showLogin at the end. As a result,
            // only the server, username and password edits go back to the login screen.
            if (command.getCommandType() == Command.OK) {
                if (textBox.getTitle() == "Адрес сервера") {
                    worker.serverUrl = textBox.getString();
                }
                if (textBox.getTitle() == "Имя пользователя") {
                    String username = textBox.getString();
                    // Rejects names shorter than 5 characters or containing a space: "abcd" fails
                    // and "abcde" passes. The return leaves the field unchanged, and the alert
                    // returns to the text box so the user can retry.
                    if (username.length() < 5 ||
                            username.indexOf(" ") != -1) {
                        showMessage(
                                "Ошибка имени",
                                "Имя не может быть короче 5 символов и содержать пробелы",
                                null);
                        return;
                    } else {
                        worker.contact.name = username;
                    }
                }
                if (textBox.getTitle() == "Пароль") {
                    String password = textBox.getString();
                    // Uses the same check as the username: at least 5 characters and no space.
                    if (password.length() < 5 ||
                            password.indexOf(" ") != -1) {
                        showMessage(
                                "Ошибка пароля",
                                "Пароль не может быть короче 6 символов и содержать пробелы",
                                null);
                        return;
                    } else {
                        worker.password = password;
                    }
                }
                if (textBox.getTitle() == "Добавить") {
                    // Action 0 receives the typed name, and then the refreshed contact list is
                    // shown.
                    worker.startAction((byte) 0, textBox.getString(), null);
                    showContacts();
                    return;
                }
                if (textBox.getTitle() == "Новое сообщение") {
                    // The recipient is the contact currently selected in the contact list; with no
                    // selection, nothing is sent. The return skips showLogin and leaves the
                    // current screen as it is.
                    String selectedName = this.contactsScreen.getSelectedName();
                    if (selectedName != null) {
                        worker.startAction((byte) 6, selectedName, textBox.getString());
                    }
                    return;
                }

                // Each detail edit writes one field of the own contact, then reopens the details
                // list with the new value.
                if (textBox.getTitle() == "Описание") {
                    worker.contact.description = textBox.getString();
                    showDetails();
                    return;
                }
                if (textBox.getTitle() == "Имя") {
                    worker.contact.firstName = textBox.getString();
                    showDetails();
                    return;
                }
                if (textBox.getTitle() == "Фамилия") {
                    worker.contact.lastName = textBox.getString();
                    showDetails();
                    return;
                }
                if (textBox.getTitle() == "Email") {
                    worker.contact.email = textBox.getString();
                    showDetails();
                    return;
                }
                if (textBox.getTitle() == "Телефон") {
                    worker.contact.phone = textBox.getString();
                    showDetails();
                    return;
                }
            }

            // Cancelling returns to the screen that opened the editor. The server, username and
            // password editors fall through to showLogin.
            if ((command.getCommandType() == Command.BACK) ||
                    (command.getCommandType() == Command.CANCEL)) {
                if (textBox.getTitle() == "Добавить" ||
                        textBox.getTitle() == "Новое сообщение") {
                    showContacts();
                    return;
                }
                if (textBox.getTitle() == "Описание" ||
                        textBox.getTitle() == "Имя" ||
                        textBox.getTitle() == "Фамилия" ||
                        textBox.getTitle() == "Email" ||
                        textBox.getTitle() == "Телефон") {
                    showDetails();
                    return;
                }

            }
            showLogin();
        }

        // основной экран контакт-листа
        if (displayable == contactsScreen) {
            // Each status command sets worker.status (online 1, away 2, do-not-disturb 3) and then
            // starts action 7 to send it.
            if (command == onlineCommand) {
                worker.status = 1;
                worker.startAction((byte) 7, "Состояние", null);
            }
            if (command == awayCommand) {
                worker.status = 2;
                worker.startAction((byte) 7, "Состояние", null);
            }
            if (command == doNotDisturbCommand) {
                worker.status = 3;
                worker.startAction((byte) 7, "Состояние", null);
            }

            // Opens the message history of the selected contact; a null selection is ignored.
            if (command==messagesCommand || command==List.SELECT_COMMAND) {
                String selectedName = this.contactsScreen.getSelectedName();
                if (selectedName != null) {
                    showMessages(selectedName);
                }
            }

            if (command == addContactCommand) {
                createTextBox("Добавить");
            }
            if (command == deleteCommand) {
                String deletingName = this.contactsScreen.getSelectedName();
                if (deletingName != null) {
                    // Action 5 receives the selected name; with no selection, nothing happens.
                    worker.startAction((byte) 5, deletingName, null);
                }
            }
            if (command == detailsCommand) {
                String detailsName = this.contactsScreen.getSelectedName();
                // Also rejects an empty name before starting action 8.
                if (detailsName != null && detailsName.length() > 0) {
                    worker.startAction((byte) 8, detailsName, null);
                }
            }
            if (command == backCommand) {
                showMainMenu();
            }
        }

        // возврат из просмотра деталей контакта
        if (displayable == userDetailsScreen) {
            // Any command on this screen, including OK, goes back to the contact list.
            showContacts();
        }

        // установка настроек
        if (displayable == settingsScreen) {
            // Sized for one element. getSelectedFlags needs an array at least as long as the
            // choice, so wmlOption must hold a single entry. Any command on this form stores the
            // flag in worker.wapMode and returns to the main menu.
            boolean[] selectedWmlOption = new boolean[1];
            settingsScreen.wmlOption.getSelectedFlags(selectedWmlOption);
            worker.wapMode = selectedWmlOption[0];
            showMainMenu();

        }

        // установка деталей
        if (displayable == detailsScreen) {
            if (command == List.SELECT_COMMAND) {
                // Rows 0 to 4 map in order to description, first name, last name, email and phone
                // editors.
                switch (detailsScreen.getSelectedIndex()) {
                    case 0:
                        createTextBox("Описание");
                        break;
                    case 1:
                        createTextBox("Имя");
                        break;
                    case 2:
                        createTextBox("Фамилия");
                        break;
                    case 3:
                        createTextBox("Email");
                        break;
                    case 4:
                        createTextBox("Телефон");
                        break;
                }
            }
            if (command == backCommand) {
                // When logged in, back starts action 1 instead of navigating directly; otherwise
                // it shows the main menu.
                if (worker.loggedIn) {
                    worker.startAction((byte) 1,null,null);
                } else {
                    showMainMenu();
                }
            }
        }

        // экран сообщений
        if (displayable == messagesScreen) {
            if (command == sendCommand) {
                createTextBox("Новое сообщение");
            }
            if (command == backCommand) {
                showContacts();
            }
            if (command==viewCommand || command==List.SELECT_COMMAND) {
                // An empty text means nothing is shown. Otherwise the list is refilled for the
                // current chat, and the info form opens with the messages screen as its return
                // target.
                String msg = messagesScreen.getSelectedMessageText(worker);
                if (msg.length()>0) {
                    messagesScreen.showMessages(worker, messagesScreen.currentChat);
                    showInfoForm(messagesScreen.currentChat,msg,messagesScreen);
                }
            }
        }

        // сообщение
        if (displayable == alert) {
            // Only the About alert is stored in the alert field, and it is the only alert matched
            // here.
            if (command == replyCommand) {
                createTextBox("Новое сообщение");
            }
        }
    }

    /**
     * Разобрать сообщение на время и текст.
     * @param title заголовок
     * @param msg текст сообщения
     * @param next для перехода
     */
    public void showInfoForm(String title, String msg, Displayable next) {
        // Splits at the first space: "12:30 hello there" gives time "12:30" and text "hello
        // there". Without a space, time stays empty and the whole string is the text.
        String time = "";
        int space = msg.indexOf(" ");
        if (space != -1) {
            time = msg.substring(0, space);
            msg = msg.substring(space + 1);
        }
        InfoForm inf = new InfoForm(title, time, msg);
        inf.returnScreen = next;
        display.setCurrent(inf);
    }

    /**
     * Если мы находимся на форме, то лучше обновить
     * (например, добавился статус в контакте или новое сообщение).
     */
    public void smartUpdate() {
        // Only the visible list is rebuilt, and contacts are checked first. If neither screen is
        // shown, nothing happens.
        if (contactsScreen.isShown()) {
            showContacts();
            return;
        }
        if (messagesScreen.isShown()) {
            showMessages(messagesScreen.currentChat);
        }
    }

}
