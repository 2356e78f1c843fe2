/** Opens a URL in the system's default browser through the platform's opener. */
public class BrowserControl {
	/**
	 * Windows hands the URL to rundll32's FileProtocolHandler; Mac uses open and every other
	 * system xdg-open, all found on the PATH.
	 */
	public static void displayURL(String url) {
		String os = System.getProperty("os.name");
		String[] command = os.startsWith("Windows") ? new String[] {"rundll32", "url.dll,FileProtocolHandler", url}
			: new String[] {os.startsWith("Mac") ? "open" : "xdg-open", url};
		try {
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			// A launch failure is only printed, and the caller is never told.
			System.out.println("Could not launch browser (" + url + "):");
			e.printStackTrace();
		}
	}
}
