/* Stand-in for a Notes database: a folder; a name ending in .ntf makes it a template. */
package lotus.domino;

import java.io.File;
import java.io.IOException;

public class Database {
	private final File folder;

	Database(File folder) {
		this.folder = folder;
	}

	public String getTemplateName() {
		String name = folder.getName();
		return name.endsWith(".ntf") ? name.substring(0, name.length() - 4) : "";
	}

	public Document getProfileDocument(String name, String key) throws IOException {
		return new Document(new File(folder, name + key + ".profile"));
	}

	public Document createDocument() throws IOException {
		return new Document(File.createTempFile("doc", ".note", folder));
	}

	/**
	 * Empty here, whereas Domino's recycle frees the native backing object.
	 */
	public void recycle() {
	}
}
