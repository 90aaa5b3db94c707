/*
 * Shows labelled text on a form with a close command, and closing switches the display to
 * returnScreen, which stays null until a caller assigns it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener {
	public StringItem infoItem;
	
	public Displayable returnScreen;

	// First element is the title, followed by label/text pairs
	public InfoForm(Vector data) {
		super("Info");

		infoItem = null;
		returnScreen = null;

		setCommandListener(this);
		addCommand(Commands.closeCommand);

		setTitle((String) data.elementAt(0));

		// Integer division counts whole label/text pairs: six elements give (6-1)/2 = 2 pairs,
		// read from indices 1–2 and 3–4, and the unpaired element 5 is ignored.
		for (int i = 0; i < (data.size() - 1) / 2; i++) {
			String itemLabel = (String) data.elementAt(i * 2 + 1);
			String itemText = (String) data.elementAt(i * 2 + 2);

			// Each pass overwrites infoItem, so it keeps only the last appended item.
			infoItem = new StringItem(itemLabel, itemText);
			append(infoItem);
		}
	}

	public InfoForm(String title, String itemLabel, String itemText) {
		super(title);

		infoItem = null;
		returnScreen = null;

		setCommandListener(this);
		addCommand(Commands.closeCommand);

		infoItem = new StringItem(itemLabel, itemText);
		append(infoItem);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == Commands.closeCommand) {
			j2midlet.instance.display.setCurrent(returnScreen);
		}
	}
}
