/*
 * Builds the roster from the parent's contacts table, inserting contacts with pending messages at
 * index 0 and placing the others by status. populate sets a time-and-status ticker when logged in,
 * then clears and rebuilds all rows. getNameAt maps a row label back to a contact key and stores
 * it in selectedName, which populate compares against to pick the row to select.
 */
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class ContactList extends List {
    public static Image offlineIcon = null;
    public static Image onlineIcon = null;
    public static Image awayIcon = null;
    public static Image dndIcon = null;
    public static Image unknownIcon = null;
    private String selectedName = "";
    private Hashtable contacts = null;
    private Ticker ticker = new Ticker("");
    public ContactList() {
        super("Контакты", List.IMPLICIT);
        offlineIcon = j2midlet.loadImage("/offline_40.png");
        onlineIcon = j2midlet.loadImage("/online_40.png");
        awayIcon = j2midlet.loadImage("/away_40.png");
        dndIcon = j2midlet.loadImage("/dnd_40.png");
        unknownIcon = j2midlet.loadImage("/unknown_40.png");
    }
    public void populate(MessengerCanvas parent) 
    {
        setTitle(parent.contact.name);
        // Set before the rows are rebuilt because getNameAt, used by the insertion scans, checks
        // labels against this table.
        contacts = parent.contacts;
        if (parent.loggedIn) {
            Calendar calendar = Calendar.getInstance();
            // Hours are not padded but minutes are, so 9:05 gives 9:05/ before the status word; a
            // status not listed below leaves only that prefix.
            String prefix = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":";
            String minutes = "" + calendar.get(Calendar.MINUTE);
            if (minutes.length() == 1) 
                minutes = "0" + minutes;
            prefix = prefix + minutes + "/";
            // Status codes: 0 offline, 1 online, 2 away, 3 do not disturb
            switch(parent.status) {                                                        
                case 1:
                    prefix = prefix + "доступен";
                    break;
                case 0:
                    prefix = prefix + "отключен";
                    break;
                case 2:
                    prefix = prefix + "ушел";
                    break;                    
                case 3:
                    prefix = prefix + "не беспокоить";
            }
            ticker.setString(prefix);
            setTicker(ticker);
        }
        else 
            setTicker(null);            
    
        while (super.size() > 0) super.delete(0);        
			Enumeration ee = parent.contacts.keys();
		  for (; ee.hasMoreElements();) {
				int mySelected = 0;
			  String cname = (String)ee.nextElement();
			  Article c = (Article)parent.contacts.get(cname);
				// Adds a -N pending-count suffix, which getNameAt strips again.
				if (c.countPending() > 0) cname = cname + "-" + c.countPending();
        // Contact statuses: 0 offline, 1 online, 2 away, 3 do not disturb, 4 unknown
        switch (c.status) {                                                        
            case 1:
            		// Rows with pending messages bypass the status ordering and go to index 0 when
            		// added; status-ordered inserts made later can still land above them.
            		if (c.countPending() > 0)
            			super.insert(0, cname, onlineIcon);
            		else {
              		// Online rows go before the first away, do-not-disturb, offline or unknown
              		// row, so online rows stay ahead of all lower statuses.
              		int idx = 0;
              		for (; idx < super.size(); idx++) {
	              		Article s = (Article)parent.contacts.get(getNameAt(idx));
	              		if (!(s.status == 2 || s.status == 3 || 
	              		  s.status == 0 || s.status == 4)) 
	              			continue; 
										break; 
           				}
	            		mySelected = idx;
      	      		super.insert(mySelected, cname, onlineIcon);
            		}
                break;
            case 0:
          		if (c.countPending() > 0)
          			super.insert(0, cname, offlineIcon);
          		else
	            	mySelected = super.append(cname, offlineIcon);
                break;
            case 2:
            		if (c.countPending() > 0)
            			super.insert(0, cname, awayIcon);
            		else {
            			// Away rows go before the first do-not-disturb, offline or unknown row:
            			// with rows online A, away B, offline C, a new away D lands at index 2,
            			// just before C.
            			int idx = 0;
            			for (; idx < size(); idx++) {
              			Article s = (Article)parent.contacts.get(getNameAt(idx) );
              			if (!(s.status == 3 || s.status == 0 || s.status == 4)) continue;
             	    	break;
              		}
	            		mySelected  = idx;
	  	          	super.insert(mySelected, cname, awayIcon);
            		}
            	break;                    
            case 3:
            		if (c.countPending() > 0)
		  	          super.insert(0, cname, dndIcon);
	  	        else {
            		// Do-not-disturb rows go before the first offline or unknown row.
            		int idx = 0;
                for (; idx < size(); idx++) {
              		Article s = (Article)parent.contacts.get(getNameAt(idx));
              	  if (!(s.status == 0 || s.status == 4)) continue; 
              	  break;
         	    	}
            		mySelected = idx;
            		super.insert(mySelected, cname, dndIcon);
          		}
                break;                    
            case 4:
            		if (c.countPending() > 0)
                	super.insert(0, cname, unknownIcon);
              	else {
              		// Unknown rows go before the first offline row, while non-pending offline rows
              		// are appended at the end.
              		int idx = 0;
	              	for (; idx < size(); idx++) {
	              		Article s = (Article)parent.contacts.get(getNameAt(idx));
	              		if (s.status != 0) continue;
	              		break;
	              	}
	              	mySelected = idx;
	              	super.insert(idx, cname, unknownIcon);
              	}
        }
        // mySelected is the index at insertion time, and later insertions above it can shift that
        // row.
        if (c.name.compareTo(selectedName) == 0)
        	super.setSelectedIndex(mySelected, true);
		  }    
    }
    public String getSelectedName() {
      int selIdx = getSelectedIndex();
      if (selIdx == -1) 
	  return null;
       String selected = getNameAt(selIdx);
       return selected;
    }
    public String getNameAt(int selIdx) 
    {
      // Out-of-range indices return null and leave selectedName unchanged.
      if (selIdx < 0 || selIdx >= super.size())
	  	return null;
       String selected = super.getString(selIdx);
       int dash;
       // A label that is itself a key is kept whole, so names containing a dash survive; otherwise
       // everything from the last dash on is dropped, turning bob-3 into bob.
       if ((dash = selected.lastIndexOf('-')) == -1 || contacts.containsKey(selected))
       		selectedName = new String(selected);
       else
         	selectedName = new String(selected.substring(0, dash));
       return selectedName;
    }
}
