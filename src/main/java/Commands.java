import javax.microedition.lcdui.Command;

/**
 * Class <code>Commands</code> is a set of commands and labels used
 * in the application.
 */

public final class Commands {
    /**
     * Shared by every screen; created once, when the class is first loaded.
     */
    public static Command closeCommand;

    static {
        closeCommand = new Command("Закрыть", Command.CANCEL, 1);
    }
}
