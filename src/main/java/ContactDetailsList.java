import javax.microedition.lcdui.List;

public final class ContactDetailsList extends List {
    public ContactDetailsList() {
        super("", List.IMPLICIT);
    }
    public void showContact(MessengerCanvas parent, String cname) {
       setTitle(cname);
       while (super.size() > 0) 
           super.delete(0);            
       if (parent == null)
       	  return;
       	if(!parent.contacts.containsKey(cname)) {
		    super.append(cname,                null);            
		    super.append("не найден",          null);            
        return;
		  }     		
    	Article c = (Article)parent.contacts.get(cname);
		  super.append(c.author,    null);            
		  super.append(c.category,  null);            
		  super.append(c.summary,   null);            
		  super.append(c.link,      null);            
		  super.append(c.note,      null);            
    }
}
