/**
 * Shared status strings; defaultMessage is set to the wait message when the class loads.
 */
public class Messages {
	public static String waitMessage;
	public static String emptyMessage;
	public static String defaultMessage;

	static {
		waitMessage = "請等一下";
		emptyMessage = "";
		defaultMessage = waitMessage;
	}
}
