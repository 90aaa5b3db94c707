/*
 * Rebuilds a fixed five-row list from the parent's own contact record: description, first name,
 * last name, email and phone. Earlier rows are cleared first, so repeated calls do not pile up
 * rows.
 */
import javax.microedition.lcdui.List;

public final class DetailsList extends List {
    public DetailsList() {
        super("Детали", List.IMPLICIT);
    }
    public void populate(MessengerCanvas parent) {
        while (super.size() > 0) 
            super.delete(0);            
		    super.append(parent.contact.description, null);            
		    super.append(parent.contact.firstName,   null);            
		    super.append(parent.contact.lastName,    null);            
		    super.append(parent.contact.email,       null);            
		    super.append(parent.contact.phone,       null);            
    }
}
