/* Stand-in for a Notes date and time: an item keeps its text. */
package lotus.domino;

public class DateTime {
	private String text;

	DateTime(String text) {
		this.text = text;
	}

	public void setNow() {
		// Stores ISO text, not Notes' locale format.
		text = java.time.LocalDateTime.now().toString();
	}

	public String toString() {
		return text;
	}
}
