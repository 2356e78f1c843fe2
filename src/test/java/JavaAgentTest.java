/*
 * Runs JavaAgent end to end through AgentBase.main, once per test, against one UpdateServer
 * reached both as the proxy and as the update page. Setup makes a temp data folder, installs a
 * fake xdg-open that records the URL it gets, starts the server on a free port and waits for it to
 * accept connections. A daemon thread then answers the agent's first dialog in each run, using the
 * shared answer and shown fields. Each run writes the database's proxy profile, the shared
 * notes.ini and the page before starting the agent, which runs to completion on the test thread.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the agent through the Notes stand-in's start against one UpdateServer; a thread answers its dialogs. */
public class JavaAgentTest {
	/**
	 * The two hidden values reappear joined as "Version 2.1 is available.Fixes" in the expected
	 * dialog text.
	 */
	static final String UPDATE = "<input type=\"hidden\" name=\"NewUpdateFound\" value=\"Version 2.1 is available\"><input type=\"hidden\" name=\"NewVersionMessage\" value=\"Fixes\">";
	/**
	 * data holds notes.ini, which Session reads beside each database folder, plus page.html and
	 * the browsed marker.
	 */
	static File data, page, browsed;
	static int port;
	/**
	 * Index of the button or list entry to pick; volatile because the test thread sets it and the
	 * answering thread reads it.
	 */
	static volatile int answer;
	/**
	 * Title and message of the first dialog in the current run, or null if none was shown.
	 */
	static volatile String shown;

	@BeforeClass
	public static void start() throws Exception {
		data = Files.createTempDirectory("notes").toFile();
		page = new File(data, "page.html");
		browsed = new File(data, "browsed");
		File opener = new File("target/fakebin/xdg-open");
		opener.getParentFile().mkdirs();
		// The script writes to a .tmp file and then renames it, so browsed() never reads a
		// half-written URL.
		write(opener, "#!/bin/sh\necho \"$1\" > " + browsed + ".tmp && mv " + browsed + ".tmp " + browsed + "\n");
		opener.setExecutable(true);
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		daemon(() -> {
			try {
				// The server demands agent:secret, which the profiles' ProxyUserName and
				// ProxyPassword must match; any other password gets 407.
				UpdateServer.main(new String[] {"" + port, page.getPath(), "agent:secret"});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Polls every 50 ms until a connection succeeds, so no test runs before the server
		// listens; it loops forever if the server never starts.
		while (true) {
			try (Socket ready = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		// The answering thread inspects this thread's stack, so the tests must run on the same
		// thread as this setup.
		Thread agent = Thread.currentThread();
		daemon(() -> answerDialogs(agent));
	}

	static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers a dialog only once the agent waits in its modal loop: an earlier answer may be lost or leave the agent waiting. */
	static void answerDialogs(Thread agent) {
		while (true) {
			for (Window window : Window.getWindows()) {
				// A WaitDispatchSupport frame means the agent sits in a modal loop; shown being
				// null limits each run to answering its first dialog.
				if (shown == null && window instanceof JDialog && window.isShowing() && Arrays.toString(agent.getStackTrace()).contains("WaitDispatchSupport")) {
					// A JOptionPane dialog has the pane as its only content component.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					shown = ((JDialog) window).getTitle() + ": " + pane.getMessage();
					SwingUtilities.invokeLater(() -> {
						Object[] choices = pane.getSelectionValues();
						// Selection values mean a list dialog: pick choices[answer] and confirm.
						// Otherwise the index is clamped to the last button, so answer 1 on a
						// one-button dialog presses that button: min(1, 0) = 0.
						if (choices != null) {
							pane.setInputValue(choices[answer]);
							pane.setValue(JOptionPane.OK_OPTION);
						} else {
							pane.setValue(pane.getOptions()[Math.min(answer, pane.getOptions().length - 1)]);
						}
					});
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes());
	}

	/**
	 * Points the proxy at the local server with version 2.0, then runs the agent synchronously and
	 * returns the database folder.
	 */
	static File run(String database, String password, String notesIni, String pageText, int choice) throws Exception {
		File folder = new File(data, database);
		folder.mkdirs();
		write(new File(folder, "ConfigSettings.profile"), "ProxyHost=127.0.0.1\nProxyPort=" + port + "\nProxyUserName=agent\nProxyPassword=" + password + "\nVersionMajor=2\nVersionMinor=0\n");
		write(new File(data, "notes.ini"), notesIni);
		write(page, "<html><form>" + pageText + "</form></html>");
		// Deleting the marker makes browsed() wait for this run's URL, not one left from an
		// earlier test.
		browsed.delete();
		shown = null;
		answer = choice;
		lotus.domino.AgentBase.main(new String[] {"JavaAgent", folder.getPath()});
		return folder;
	}

	static String profile(File folder) throws Exception {
		return new String(Files.readAllBytes(new File(folder, "ConfigSettings.profile").toPath()));
	}

	static String browsed() throws Exception {
		// Waits up to 100 × 50 ms = 5 s; if the opener never ran, the read then throws.
		for (int i = 0; i < 100 && !browsed.exists(); i++) {
			Thread.sleep(50);
		}
		return new String(Files.readAllBytes(browsed.toPath())).trim();
	}

	@Test
	public void noUpdateIsReportedAndTheCheckDateKept() throws Exception {
		File folder = run("NoUpdate.nsf", "secret", "", "<input type=\"hidden\" name=\"NewUpdateFound\" value=\"0\">", 0);
		assertEquals("Check for Update: No updates of this product were found at this time.", shown);
		assertTrue(profile(folder).contains("LastUpdateCheckDate="));
		// Only ConfigSettings.profile is left, so any document the agent created in the folder was
		// removed.
		assertEquals(1, folder.list().length);
	}

	@Test
	public void updateThroughTheProxyOpensTheUpdatePage() throws Exception {
		run("Update.nsf", "secret", "", UPDATE, 0);
		assertTrue(shown, shown.startsWith("An Update Is Available: Version 2.1 is available.Fixes\r\n"));
		assertEquals("http://downloads.vendor.example/updates", browsed());
	}

	@Test
	public void installerChoiceOpensTheAttachment() throws Exception {
		run("Installer.nsf", "secret", "", UPDATE + "<input type=\"hidden\" name=\"AttachmentURL\" value=\"http://downloads.vendor.example/setup.exe\">", 1);
		assertTrue(shown, shown.startsWith("An Update is Available: Version 2.1 is available.Fixes"));
		assertEquals("http://downloads.vendor.example/setup.exe", browsed());
	}

	@Test
	public void automaticCheckWithoutUpdateIsSilentAndClearsTheVariable() throws Exception {
		// The agent reads this as SSCheck4Update because Session adds the $ prefix for non-system
		// variables; the empty page has no NewUpdateFound.
		File folder = run("Auto.nsf", "secret", "$SSCheck4Update=1\n", "", 0);
		assertNull(shown);
		assertTrue(new String(Files.readAllBytes(new File(data, "notes.ini").toPath())).contains("$SSCheck4Update=\n"));
		assertTrue(profile(folder).contains("LastUpdateCheckDate="));
	}

	@Test
	public void wrongProxyPasswordReportsTheFailure() throws Exception {
		// The wrong password makes the server answer 407, which must show up in the failure
		// message.
		run("Failure.nsf", "wrong", "", UPDATE, 1);
		assertTrue(shown, shown.startsWith("Unable to check for Update: ") && shown.contains("407"));
	}

	@Test
	public void templateDoesNothing() throws Exception {
		// The .ntf name gives a non-empty template name, and the agent must then show nothing and
		// record no check date.
		File folder = run("Template.ntf", "secret", "", UPDATE, 0);
		assertNull(shown);
		assertFalse(profile(folder).contains("LastUpdateCheckDate"));
	}
}
