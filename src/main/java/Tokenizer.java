public final class Tokenizer {
	public String text, delim;
	public int pos;

	public Tokenizer(String text, String delim) {
		this.text = text;
		this.delim = delim;
		this.pos = 0;
	}

	// Returns the next token; the rest of the text when no delimiter remains
	public final String next() {
		int n;

		n = text.indexOf(delim, pos);
		if (n == -1) {
			String x = new String(text.substring(pos));
			pos = text.length();

			return x;
		}

		String x = new String(text.substring(pos, n));
		pos = n + delim.length();

		return x;
	}
}
