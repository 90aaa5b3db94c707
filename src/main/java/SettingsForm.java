/*
 * A form with one multiple-choice checkbox, which applySettings sets from the parent canvas's
 * wapMode flag.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form {
	public ChoiceGroup wmlOption = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

	public SettingsForm() {
		super("Настройки");

		wmlOption.append("поддержка WML", null);
		append(wmlOption);
	}

	public final void applySettings(MessengerCanvas parent) {
		// The array holds one flag per option appended, in append order.
		boolean[] givenSettings = new boolean[1];

		givenSettings[0] = parent.wapMode;
		wmlOption.setSelectedFlags(givenSettings);
	}
}
