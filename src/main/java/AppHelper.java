/*
 * Static helpers shared by the application: a dialog that shows a message, a browser launch that
 * tells the user and ends the app if it fails, and a promotion flow that shows a message, opens
 * the browser and then terminates.
 */
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.IApplication;

public class AppHelper {
	public static IApplication app;

	public static void setApp(IApplication application) {
		app = application;
	}

	public static void showMessage(String str) {
		Dialog dialog = new Dialog(0, "訊息");
		dialog.setText(str);
		dialog.show();
	}

	public static void openBrowser() {
		try {
			IApplication.getCurrentApp().launch(
					1,
					new String[] { "http://imode2.games.example/portal/index.asp?uid=UIDREQUESTXX" });
		} catch (Exception e) {
			showMessage("無法啟動瀏覽器，請稍後再試。");
			// If the launch throws, the user is told and the application ends here.
			IApplication.getCurrentApp().terminate();
		}
	}

	public static void showPromoAndExit() {
		showMessage("想玩更多超好玩的遊戲嗎? 快到\"Play Zone\"加入會員, 讓您一次玩個過癮!");
		openBrowser();
		// Runs after openBrowser returns, so the app also ends when the browser launch succeeded.
		IApplication.getCurrentApp().terminate();
	}
}
