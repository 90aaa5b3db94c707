/*
 * Shows one contact's messages in reverse stored order and returns the text of a chosen message.
 * showMessages records the chat name in currentChat, which getSelectedMessageText uses to find the
 * contact again. List row r matches message index size-1-r.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MessagesList extends List {
    public String currentChat = "";
    public static Image inboxIcon = null;
    public static Image outboxIcon = null;
    public MessagesList() {
        super("Сообщения", List.IMPLICIT);
        inboxIcon = j2midlet.loadImage("/inbox_40.png");
        outboxIcon = j2midlet.loadImage("/outbox_40.png");
    }
    public void showMessages(MessengerCanvas parent, String cname) {
       currentChat = cname;
       while (super.size() > 0) 
			super.delete(0);            
       setTitle(">>" + cname);            
       if (parent == null)
         	return;
       	if (parent.contacts.containsKey(cname)) {
       		Article c = (Article)parent.contacts.get(cname);
			for (int i=0; i < c.messages.size(); i++) {
		        Message m = (Message)c.messages.elementAt(i);
		        String time = m.time;
		        int space;
		        // Only the part after the first space is shown as the time, so a time of A B
		        // displays as B.
		        if ((space = m.time.indexOf(' ')) != -1)
		        	time = new String(time.substring(space+1));
		        // Each row is inserted at 0, which reverses the stored order; unread rows get a +
		        // prefix.
		        if (m.read)
		            super.insert(0,  time, m.outgoing ? outboxIcon : inboxIcon);
		        else
		            super.insert(0, "+" + time, m.outgoing ? outboxIcon : inboxIcon);
			}
			for (int i=0; i < c.messages.size(); i++) {
		        Message m = (Message)c.messages.elementAt(i);
		        if (!m.read) {
		        	// Selects the unread message with the lowest stored index: with 5 messages and
		        	// index 2 the first unread one, the selected row is 5-2-1 = 2.
		        	super.setSelectedIndex(c.messages.size()-i-1, true);
		        	break;
		        }
			}
			return;
		}
	    super.append(cname,                null);            
	    super.append("не найден",          null);            
    }
    public String getSelectedMessageText(MessengerCanvas parent) {
    	if (!parent.contacts.containsKey(currentChat))
    		return "";
    	Article c = (Article)parent.contacts.get(currentChat);
      int selIdx = getSelectedIndex();
      if (selIdx == -1) 
	  		return "";
      Message m = (Message)c.messages.elementAt(c.messages.size()-1-selIdx);
      // Marks the message read without relabeling its row, so the + stays until showMessages runs
      // again.
      m.read = true;
      String time = m.time;
      int space = m.time.indexOf(' ');
      if (space != -1)
		time = new String(time.substring(space+1));
      return time + " " + m.text;
    }
}
