/*
 * Rebuilds the main menu with a first row that offers disconnect when logged in and connect
 * otherwise, followed by fixed entries. getSelectedItem returns the selected row's label, so
 * callers choose an action by the label text.
 */
import javax.microedition.lcdui.List;

public final class MainMenu extends List {
    public MainMenu() {
        super("", List.IMPLICIT);
    }
    public void populate(MessengerCanvas parent) {
        while (super.size() > 0) 
        	super.delete(0);            
        setTitle("j2 " + parent.contact.name);
        if (parent.loggedIn)
				super.append("Отключиться",  null);
		else
     			super.append("Подключиться", null);
        int mySelected = super.append("Контакты",      null);
        super.append("Статистика",   null);      
        super.append("Настройки",    null);
        super.append("Детали",       null);
        super.append("О программе",  null);
        // When logged in, the contacts row at index 1 is preselected.
        if (parent.loggedIn)
        	super.setSelectedIndex(mySelected, true);
    }
    public String getSelectedItem() 
    {
        return super.getString(super.getSelectedIndex());
    }
}
