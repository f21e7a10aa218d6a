/*
 * Entry point: start registers the app with AppHelper, shows a new BowlingCanvas, hands it this
 * app and runs it on its own thread; resume notifies the canvas.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

public class Bowling extends IApplication {
	private static BowlingCanvas game;

	public void start() {
		AppHelper.setApp(this);
		game = new BowlingCanvas();
		Display.setCurrent(game);
		game.app = this;
		new Thread(game).start();
	}


	public void resume() {
		super.resume();
		if (game != null)
			game.onResumeEvent();
	}
}
