/*
 * Holds one chat message and writes it to or reads it from data streams, in the order time, text,
 * read flag and outgoing flag.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Small class <code>Message</code> is a single chat message.
 */

public final class Message 
{
    public String time;
    public String text;
    public boolean read;
    public boolean outgoing;
    
    public Message() {
    }
    	 public Message(String time, String text, boolean read, boolean outgoing) {
	    	this.time = time;
	    	this.text = text;
	    	this.read = read;
	    	this.outgoing = outgoing;
	  }
    
    /**
     * Versions 1 and 2 share this layout, and any other version is rejected; the read order must
     * match writeTo. On an IOException it returns false, and some fields may already have been
     * overwritten.
     */
    public boolean readFrom(DataInputStream dis, int version) {
        if (version != 1 && version != 2)
           	return false;
       	try {
            time      = dis.readUTF();
            text      = dis.readUTF();
            read      = dis.readBoolean();
            outgoing  = dis.readBoolean();
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }
    public boolean writeTo (DataOutputStream dos) 
    {
        try {
            dos.writeUTF(time);
            dos.writeUTF(text);
            dos.writeBoolean(read);
            dos.writeBoolean(outgoing);
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }
}
