// Stand-in for the platform's matrix.db.Context: a database session context; here only its session's locale.
package matrix.db;

import java.util.Locale;

public class Context {
	private final Session session = new Session();

	public Session getSession() {
		return session;
	}

	/** The user's session: here only its locale. */
	public static class Session {
		public Locale getLocale() {
			return Locale.getDefault();
		}
	}
}
