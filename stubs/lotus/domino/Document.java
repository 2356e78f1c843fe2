/* Stand-in for a Notes document: items in a Properties file; forms are class-path resources <Form>.form. */
package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
	private static final Pattern MIDDLE = Pattern.compile("@Middle\\((\\w+); *\\{(.*)\\}; *\\{(.*)\\}\\)");
	private final File file;
	private final Properties items = new Properties();

	Document(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				items.load(in);
			}
		}
	}

	public boolean hasItem(String name) {
		return items.containsKey(name);
	}

	public String getItemValueString(String name) {
		return items.getProperty(name, "");
	}

	public void replaceItemValue(String name, Object value) {
		items.setProperty(name, String.valueOf(value));
	}

	public boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws IOException {
		InputStream in = Document.class.getResourceAsStream("/" + getItemValueString("Form") + ".form");
		if (in == null) {
			return false;
		}
		Properties form = new Properties();
		try (InputStream formIn = in) {
			form.load(formIn);
		}
		for (String field : form.stringPropertyNames()) {
			Matcher middle = MIDDLE.matcher(form.getProperty(field).trim());
			if (!middle.matches()) {
				throw new IllegalArgumentException("Unknown formula for " + field);
			}
			String text = getItemValueString(middle.group(1));
			int start = text.indexOf(middle.group(2));
			int end = start < 0 ? -1 : text.indexOf(middle.group(3), start + middle.group(2).length());
			replaceItemValue(field, end < 0 ? "" : text.substring(start + middle.group(2).length(), end));
		}
		return true;
	}

	public boolean save(boolean force, boolean createResponse) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			items.store(out, null);
		}
		return true;
	}

	public boolean removePermanently(boolean force) {
		return file.delete();
	}

	/**
	 * Empty here, whereas Domino's recycle frees the native object.
	 */
	public void recycle() {
	}
}
