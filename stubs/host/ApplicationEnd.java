// Stand-in host: thrown by IApplication.terminate() so that the ended application never runs on.
package host;

public final class ApplicationEnd extends Error {
	public ApplicationEnd() {
		super("application ended", null, false, false);
	}
}
