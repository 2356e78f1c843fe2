/*
 * Shows modal Swing button and list dialogs owned by one invisible frame kept always on top, so
 * they come up above other windows; dispose releases that frame.
 */
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** The agent's Swing dialogs, owned by a hidden frame kept on top. */
public class MessageBox {
	private final JFrame frame = new JFrame();

	public MessageBox() {
		frame.setAlwaysOnTop(true);
	}

	public int doOkCancelDialog(String title, String message, boolean showCancel, String okLabel, String cancelLabel) {
		Object[] options = showCancel ? new Object[] {okLabel, cancelLabel} : new Object[] {okLabel};
		// Gives 1 only when the first button (okLabel) is chosen; Cancel or closing the window
		// (-1) both give 0.
		return JOptionPane.showOptionDialog(frame, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, okLabel) == 0 ? 1 : 0;
	}

	public String doDropdownBox(String title, String message, String[] options) {
		// Gives null when the dialog is cancelled or closed; options must hold at least one entry,
		// which is preselected.
		return (String) JOptionPane.showInputDialog(frame, message, title, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	}

	public void dispose() {
		frame.dispose();
	}
}
