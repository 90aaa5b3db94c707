import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form {
	public ChoiceGroup wmlOption = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

	public SettingsForm() {
		super("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");

		wmlOption.append("\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430 WML", null);
		append(wmlOption);
	}

	public final void applySettings(MessengerCanvas sysHandler) {
		boolean[] givenSettings = new boolean[1];

		givenSettings[0] = sysHandler.wapMode;
		wmlOption.setSelectedFlags(givenSettings);
	}
}
