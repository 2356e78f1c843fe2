/* Stand-in for the Notes host's session: notes.ini lies beside the database folder. */
package lotus.domino;

import java.io.File;
import java.io.IOException;

public class Session {
	private final File folder;
	private final Document notesIni;

	Session(File folder) throws IOException {
		this.folder = folder;
		notesIni = new Document(new File(folder.getParentFile(), "notes.ini"));
	}

	public String getEnvironmentString(String name, boolean isSystem) {
		return notesIni.getItemValueString(isSystem ? name : "$" + name);
	}

	public void setEnvironmentVar(String name, Object value, boolean isSystem) throws IOException {
		notesIni.replaceItemValue(isSystem ? name : "$" + name, value);
		notesIni.save(true, false);
	}

	public AgentContext getAgentContext() {
		return new AgentContext(new Database(folder));
	}

	public DateTime createDateTime(String text) {
		// Keeps the text as given, whereas Domino parses it into a date.
		return new DateTime(text);
	}
}
