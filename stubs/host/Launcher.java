// Stand-in for the phone's application manager (host): reads the ADF, starts the i-appli, shows it in a window, sends keys.
package host;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.microemu.microedition.ImplFactory;

public final class Launcher {
	private static final int STRIP = 20;
	private static IApplication app;

	private Launcher() {
	}

	/** Reads the ADF, registers the schemes, makes the AppClass and starts it; no window. */
	public static IApplication launch(String adfPath) throws IOException, ReflectiveOperationException {
		Phone.useAdf(adfPath);
		return start();
	}

	/** Arg: the ADF (default src/main/app/Bowling.jam). Starts the application in a window. */
	public static void main(String[] args) throws Exception {
		Phone.useAdf(args.length > 0 ? args[0] : "src/main/app/Bowling.jam");
		Phone.exitOnEnd = true;
		SwingUtilities.invokeAndWait(Launcher::openWindow);
		start();
	}

	private static IApplication start() throws ReflectiveOperationException {
		ImplFactory.registerGCF("scratchpad", new Scratchpad());
		ImplFactory.registerGCF("resource", new Resource());
		ImplFactory.registerGCF("http", new Http());
		// The end of the application unwinds the game's threads silently.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (e instanceof ApplicationEnd)
				return;
			System.err.print("Exception in thread \"" + t.getName() + "\" ");
			e.printStackTrace();
		});
		Phone.ended = false;
		app = (IApplication) Class.forName(Phone.adf("AppClass")).getDeclaredConstructor().newInstance();
		try {
			app.start();
		} catch (ApplicationEnd e) {
		}
		return app;
	}

	/** The current canvas. */
	public static Canvas current() {
		return Display.getCurrent();
	}

	/** Key down: sets the keypad bit and sends key event 0 to the current canvas. */
	public static void keyDown(int code) {
		Phone.keypad |= 1 << code;
		Canvas c = current();
		if (c == null || Phone.ended)
			return;
		try {
			c.processEvent(0, code);
		} catch (ApplicationEnd e) {
		}
	}

	public static void keyUp(int code) {
		Phone.keypad &= ~(1 << code);
	}

	public static void press(int code) {
		keyDown(code);
		keyUp(code);
	}

	/** What the host does when the window comes back after being minimised. */
	public static void resumeApp() {
		if (app == null || Phone.ended)
			return;
		try {
			app.resume();
		} catch (ApplicationEnd e) {
		}
	}

	/** A copy of what the current canvas shows. */
	public static BufferedImage screen() {
		return Phone.screen(current()).shown();
	}

	/** The current canvas's soft label: 0 is SOFT1, 1 is SOFT2. */
	public static String softLabel(int n) {
		return Phone.screen(current()).label(n);
	}

	public static boolean terminated() {
		return Phone.ended;
	}

	// The screen at 1:1 with the soft labels in a strip under it.
	private static void openWindow() {
		int[] size = Phone.drawArea();
		int w = size[0], h = size[1];
		java.awt.Font font = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12);
		JPanel panel = new JPanel() {
			protected void paintComponent(Graphics g) {
				g.setColor(Color.DARK_GRAY);
				g.fillRect(0, 0, getWidth(), getHeight());
				Canvas c = current();
				if (c == null)
					return;
				Screen s = Phone.screen(c);
				g.drawImage(s.shown(), 0, 0, null);
				g.setColor(Color.WHITE);
				g.setFont(font);
				int y = h + STRIP - 5;
				if (s.label(0) != null)
					g.drawString(s.label(0), 4, y);
				if (s.label(1) != null)
					g.drawString(s.label(1), w - 4 - g.getFontMetrics().stringWidth(s.label(1)), y);
			}
		};
		panel.setPreferredSize(new Dimension(w, h + STRIP));
		JFrame frame = new JFrame(Phone.adf("AppName"));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		panel.setFocusable(true);
		Map<Integer, Integer> held = new HashMap<>();
		panel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int code = phoneKey(e);
				if (code < 0)
					return;
				held.put(e.getKeyCode(), code);
				keyDown(code);
			}

			public void keyReleased(KeyEvent e) {
				Integer code = held.remove(e.getKeyCode());
				if (code != null)
					keyUp(code);
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowDeiconified(WindowEvent e) {
				resumeApp();
			}
		});
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		panel.requestFocusInWindow();
		Phone.onChange = panel::repaint;
	}

	// Arrows 16-19, Enter 20, F1 21, F2 22, digits 0-9, '*' 10, '#' 11.
	private static int phoneKey(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			return 16;
		case KeyEvent.VK_UP:
			return 17;
		case KeyEvent.VK_RIGHT:
			return 18;
		case KeyEvent.VK_DOWN:
			return 19;
		case KeyEvent.VK_ENTER:
			return 20;
		case KeyEvent.VK_F1:
			return 21;
		case KeyEvent.VK_F2:
			return 22;
		}
		char ch = e.getKeyChar();
		if (ch == '*')
			return 10;
		if (ch == '#')
			return 11;
		if (ch >= '0' && ch <= '9')
			return ch - '0';
		return -1;
	}
}
