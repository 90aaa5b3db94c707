/*
 * Holds a named entry with a status, contact text fields and a list of Message objects, and reads
 * or writes it on data streams. writeTo emits six UTF strings, a message count and the messages,
 * and readFrom reads them back in that same order. Status is never written or read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Article {
	public String name;

	public int status;
	public Vector messages;

	public String description;
	public String firstName;
	public String lastName;
	public String email;
	public String phone;

	public Article(String articleName, int articleStatus) {
		messages = new Vector();

		// Text fields start as "?" so that a new object can be written at once, since writeUTF
		// rejects null.
		description = "?";
		firstName = "?";
		lastName = "?";
		email = "?";
		phone = "?";

		name = articleName;
		status = articleStatus;
	}

	public final String toString() {
		return name;
	}

	// Number of messages not yet marked as read
	public final int countPending() {
		int n = 0;

		for (int i = 0; i < messages.size(); i++) {
			Message m = (Message) messages.elementAt(i);

			if (!m.read)
				++n;
		}

		return n;
	}

	public final boolean readFrom(DataInputStream d, int version) {
		// Only format versions 1 and 2 are supported
		if (version != 1 && version != 2)
			return false;

		try {
			name = d.readUTF();
			description = d.readUTF();
			firstName = d.readUTF();
			lastName = d.readUTF();
			email = d.readUTF();
			phone = d.readUTF();

			int n = d.readInt();
			// Messages are appended to any already in the list. An IOException midway leaves
			// earlier fields and messages already set.
			for (int i = 0; i < n; i++) {
				Message m = new Message();
				m.readFrom(d, version);

				messages.addElement(m);
			}

			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	public final boolean writeTo(DataOutputStream d) {
		try {
			d.writeUTF(name);
			d.writeUTF(description);
			d.writeUTF(firstName);
			d.writeUTF(lastName);
			d.writeUTF(email);
			d.writeUTF(phone);

			// Only the last 20 messages are stored
			int n = messages.size();
			if (n > 20)
				n = 20;

			d.writeInt(n);

			for (int i = 0; i < n; i++)
				((Message) messages.elementAt(messages.size() - n + i)).writeTo(d);

			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
