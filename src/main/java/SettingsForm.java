import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form {
	public ChoiceGroup wmlOption = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

	public SettingsForm() {
		super("Настройки");

		wmlOption.append("поддержка WML", null);
		append(wmlOption);
	}

	public final void applySettings(MessengerCanvas sysHandler) {
		boolean[] givenSettings = new boolean[1];

		givenSettings[0] = sysHandler.wapMode;
		wmlOption.setSelectedFlags(givenSettings);
	}
}
