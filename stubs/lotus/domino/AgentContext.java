/* Stand-in for the Notes host's agent context. */
package lotus.domino;

public class AgentContext {
	private final Database database;

	AgentContext(Database database) {
		this.database = database;
	}

	public Database getCurrentDatabase() {
		return database;
	}
}
