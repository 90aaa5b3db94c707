import javax.microedition.lcdui.List;

public final class DetailsList extends List {
    public DetailsList() {
        super("Детали", List.IMPLICIT);
    }
    public void populate(MessengerCanvas parent) {
        while (super.size() > 0) 
            super.delete(0);            
		    super.append(parent.contact.author,   null);            
		    super.append(parent.contact.category, null);            
		    super.append(parent.contact.summary,  null);            
		    super.append(parent.contact.link,     null);            
		    super.append(parent.contact.note,     null);            
    }
}
