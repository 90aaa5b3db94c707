import javax.microedition.lcdui.Command;

/**
 * Class <code>Commands</code> is a set of commands and labels used
 * in the application.
 */

public final class Commands {
    public static Command closeCommand;

    static {
        new Command("Exit", Command.EXIT, 1);
        new Command("Back", Command.BACK, 1);
        new Command("Locations", Command.ITEM, 1);
        new Command("Edit", Command.ITEM, 1);
        new Command("OK", Command.OK, 1);
        new Command("Cancel", Command.CANCEL, 1);
        new Command("Find", Command.SCREEN, 1);
        closeCommand = new Command("Закрыть", Command.CANCEL, 1);
        new Command("Refresh weather", Command.ITEM, 1);
        new Command("Report weather", Command.ITEM, 1);
        new Command("Add event", Command.ITEM, 1);
        new Command("Agents", Command.ITEM, 1);
        new Command("Places", Command.ITEM, 1);
    }
}
