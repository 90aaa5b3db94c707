import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Article {
	public String title;

	public int kind;
	public Vector items;

	public String author;
	public String category;
	public String summary;
	public String link;
	public String note;

	public Article(String articleTitle, int articleKind) {
		items = new Vector();

		author = "?";
		category = "?";
		summary = "?";
		link = "?";
		note = "?";

		title = articleTitle;
		kind = articleKind;
	}

	public final String toString() {
		return title;
	}

	// Number of messages not yet marked as read
	public final int countPending() {
		int n = 0;

		for (int i = 0; i < items.size(); i++) {
			Message m = (Message) items.elementAt(i);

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
			title = d.readUTF();
			author = d.readUTF();
			category = d.readUTF();
			summary = d.readUTF();
			link = d.readUTF();
			note = d.readUTF();

			int n = d.readInt();
			for (int i = 0; i < n; i++) {
				Message m = new Message();
				m.readFrom(d, version);

				items.addElement(m);
			}

			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	public final boolean writeTo(DataOutputStream d) {
		try {
			d.writeUTF(title);
			d.writeUTF(author);
			d.writeUTF(category);
			d.writeUTF(summary);
			d.writeUTF(link);
			d.writeUTF(note);

			// Only the last 20 messages are stored
			int n = items.size();
			if (n > 20)
				n = 20;

			d.writeInt(n);

			for (int i = 0; i < n; i++)
				((Message) items.elementAt(items.size() - n + i)).writeTo(d);

			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
