/* Stand-in for the Notes host: runs an agent on a database folder. Start: lotus.domino.AgentBase <agent class> <database folder> */
package lotus.domino;

import java.io.File;

public abstract class AgentBase {
	private Session session;

	public abstract void NotesMain();

	public Session getSession() {
		return session;
	}

	public static void main(String[] args) throws Exception {
		AgentBase agent = (AgentBase) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		agent.session = new Session(new File(args[1]).getAbsoluteFile());
		agent.NotesMain();
	}
}
