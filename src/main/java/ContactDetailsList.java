/*
 * Fills an implicit list with one contact's details from the parent's contacts table. The title
 * becomes the name, then five detail rows follow in a fixed order, or two rows saying the contact
 * was not found.
 */
import javax.microedition.lcdui.List;

public final class ContactDetailsList extends List {
    public ContactDetailsList() {
        super("", List.IMPLICIT);
    }
    public void showContact(MessengerCanvas parent, String cname) {
       setTitle(cname);
       while (super.size() > 0) 
           super.delete(0);            
       // With no parent, the list stays empty and only the title is set.
       if (parent == null)
       	  return;
       	if(!parent.contacts.containsKey(cname)) {
		    super.append(cname,                null);            
		    super.append("не найден",          null);            
        return;
		  }     		
    	Article c = (Article)parent.contacts.get(cname);
		  super.append(c.description, null);            
		  super.append(c.firstName,   null);            
		  super.append(c.lastName,    null);            
		  super.append(c.email,       null);            
		  super.append(c.phone,       null);            
    }
}
