/*
 * Rebuilds the login menu as five rows: server, name, password, connect and register. Without a
 * parent it shows fixed labels. With a parent, each of the first three rows shows the stored value
 * or a prompt, and the first empty field is preselected; when all three are filled, the connect
 * row is selected instead.
 */
import javax.microedition.lcdui.List;

public final class LoginForm extends List 
{
    public LoginForm() 
    {
        super("", List.IMPLICIT);
    }
    
    public void populate(MessengerCanvas parent) 
    {
        while (super.size() > 0)
            super.delete(0);
        setTitle("Подключиться");
        if (parent == null) 
        {
		    super.append("Адрес сервера",    null);
		    super.append("Имя",              null);            
		    super.append("Пароль",           null);            
		    super.append("Подключение",      null);
		    super.append("Регистрация",      null);
        }
        else {
          // Records whether an earlier prompt row already took the selection, so that only the
          // first empty field is selected.
          boolean isNeedSelectItem = false;
        	if (parent.serverUrl.length() > 0)
		  		  super.append(parent.serverUrl, null);            
	        else {
       			int hikey = super.append("Введите сервер",      null);
 				super.setSelectedIndex(hikey, true);
 				isNeedSelectItem = true;
        	}
        	if (parent.contact.name.length() > 0)
		  		  super.append(parent.contact.name, null);
	        else {
       			int hikey = super.append("Введите имя",      null);
		      	if (!isNeedSelectItem) {
		 			isNeedSelectItem = true;
	 				super.setSelectedIndex(hikey, true);
			    }
        	}
        	// The password itself is never shown, only a fixed marker once one is stored.
        	if (parent.password.length() > 0)
		  		  super.append("Пароль введен", null);
	        else {
       			int hikey = super.append("Введите пароль",      null);
		      	if (!isNeedSelectItem) {
		 			isNeedSelectItem = true;
	 				super.setSelectedIndex(hikey, true);
			    }
        	}
        	int hikey = super.append("Подключение", null);
	     	if (!isNeedSelectItem) {
 				super.setSelectedIndex(hikey, true);
		    }
        	super.append("Регистрация", null);
        }
    }
}
