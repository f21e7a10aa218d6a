/*
 * Draws a centred modal box with a title strip above it, a word-wrapped message inside it and a
 * button area below it, and turns key bitmasks into a selection or a result code. The constructor
 * fixes the font, sizes and the row count once. Callers set the text with setMessage, pass each
 * key event to handleKey, then call draw to repaint using the shared selection.
 */
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

/**
 * メッセージダイアログ。<br>
 * 画面の中心にダイアログボックスを表示し、
 * 表題・メッセージ・ボタンを描画するためのクラス。<br>
 * ダイアログの種類は 1 (YES/NO) と 2 (OK) がある。
 *
 */
public final class MessageDialog
{
	/** 色指定: 灰色 */
	public static final int COLOR_GRAY = Graphics.getColorOfRGB(127, 127, 127);
	/** 色指定: 白 */
	public static final int COLOR_WHITE = Graphics.getColorOfRGB(255, 255, 255);

	/** 描画用該当フォント */
	private Font font;

	/** 切り替え時の選択対象  */
	private int selection;

	/**	ダイアログのサイズ */
	private int boxWidth, boxHeight;
	/** ダイアログの余白 */
	private final int marginX = 2, marginY = 4;
	/** ダイアログの種類 */
	private int buttonMode;

	/** YES/NO/OK文字 */
	private String yesLabel = "YES", noLabel = "NO", okLabel = "OK";
	/** メッセージ */
	private String[] lines = new String[1];
	/** 表題 */
	private String title;

	/** スクリーンのサイズ */
	private int screenWidth, screenHeight;
	/** ボックスの背景色 */
	private int bodyColor = COLOR_GRAY;
	/** テキストの文字色 */
	private int textColor = COLOR_WHITE;

	/** ボタンの数 */
	private int buttonCount;

	/** １ライン表示するのに必要なサイズ */
	public final int lineHeight;
	/** ボタン１ライン表示するのに必要なサイズ */
	public final int buttonRowHeight;
	/** 最大表示ライン */
	public final int maxLines;

	//ボックスの作成
	/**
	 * ダイアログボックスの作成。
	 * @param canvas 画面サイズの取得に使う Canvas クラスのインスタンス
	 * @param dialogType ダイアログの種類。<br>
	 * 1: Yes・No のいずれかを選択するダイアログ。<br>
	 * 2: OK のみのダイアログ。
	 * @param title ダイアログの表題
	 * @param maxSize 画面サイズに対する割合(%指定。ボタン分の大きさを含む)
	 * @param font ダイアログの描画に使うフォント
	 */
	public MessageDialog(Canvas canvas, int dialogType, String title, int maxSize, Font font) {

		//パラメータを保存する
		this.title = title;
		buttonMode = dialogType;
		this.font = font;

		//ボックスのサイズ・オブジェクトの作成
		lineHeight = Math.max(this.font.getBBoxHeight(this.title), this.font.getHeight());
		int bottomMargin = 0;
		//OK ボタンのみのダイアログの場合
		if (dialogType == 2) {
			buttonCount = 1;
			// For an OK dialog the reserve is two rows plus 2 pixels, but buttonRowHeight stays 0,
			// so draw centres only the message box.
			bottomMargin = 2 * (lineHeight + marginY) + 2;
			buttonRowHeight = 0;
		}
		//YES/NO ボタンのあるダイアログの場合
		else if (dialogType == 1) {
			buttonCount = 2;
			bottomMargin = 3 * (lineHeight + marginY) + 2;
			buttonRowHeight = lineHeight + marginY + 2;
		}
		else {
			buttonRowHeight = 0;
		}
		//ダイアログの幅と高さ
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		boxWidth = canvas.getWidth() * maxSize / 100;
		// Example: a 240x240 screen, maxSize 80, lineHeight 12 and YES/NO give boxWidth 192,
		// bottomMargin 3*(12+4)+2=50, boxHeight 192-50=142, and maxLines (142-2-3)/12=11.
		boxHeight = canvas.getHeight() * maxSize / 100 - bottomMargin;
		//テキストの行数
		maxLines = (boxHeight-marginX-3) / lineHeight;
	}

	/**
	 * 表示するテキストメッセージを書き換える。
	 *
	 * @param message	表示したいテキストメッセージ
	 */
	public void setMessage(String message) {

		// The message has one slot, which draw wraps itself. This must be called before draw,
		// because draw reads lines[0].length().
		lines[0] = message;
	}

	/**
	 * キー操作を行う。<br>
	 * 上下キーで選択対象を切り替え、決定キーで結果を返す。
	 * @param	event	キーの押下状態
	 * @return	YES が選択された場合は 1。NO の場合は 2。OK の場合は 3。
	 *		どれでもない場合は 0
	 * @see #draw(Graphics)
	 */
	public int handleKey(int event) {
		//上キー
		if ((event & 0x20000) != 0) {
			// Adding buttonCount keeps the left side non-negative, since Java's % keeps the sign.
			// With two buttons, selection 0 wraps to (0-1+2)%2=1.
			selection = (selection - 1 + buttonCount) % buttonCount;
		}
		//下キー
		if ((event & 0x80000) != 0) {
			selection = (selection + 1) % buttonCount;
		}
		//決定キー・ソフトキー1
		if ((event & 0x300000) != 0) {
			// Movement bits in the same event are applied first, so the result reflects the
			// updated selection.
			return resolveResult();
		}
		return 0;
	}

	//結果を求める
	private int resolveResult() {

		// Stays 0 for any mode other than 1 or 2, which callers read as no result.
		int result = 0;
		if (buttonMode == 1) {
			// Row 0 is YES and row 1 is NO, matching the rows draw highlights.
			if (selection == 0) {
				result = 1;
			}
			else {
				result = 2;
			}
		}
		else if (buttonMode == 2) {
			result = 3;
		}
		return result;
	}

	/**
	 * ダイアログを描画する。
	 * handleKey() でステータスを更新し、
	 * draw() でグラフィックスを再描画する。
	 * @param g 描画先のグラフィックス
	 * @see #handleKey(int)
	 */

	public void draw(Graphics g) {

		//ボタンの幅
		final int cx = (boxWidth - 2 * marginX) / 2;
		//基準点の更新
		final int baseX = (screenWidth - boxWidth) / 2;
		// The box and the YES/NO row height are centred together. The title strip sits above baseY
		// and the buttons start at baseY+boxHeight.
		final int baseY = (screenHeight - (boxHeight + buttonRowHeight)) / 2;

		//外枠に色を付ける
		g.setColor(COLOR_GRAY);
		g.fillRect(baseX, baseY, boxWidth, boxHeight);
		//背景色を塗る
		g.setColor(bodyColor);
		g.fillRect(baseX + marginX, baseY + marginX, boxWidth - 2 * marginX, boxHeight - 2 * marginX);
		g.setColor(Graphics.getColorOfName(Graphics.BLACK));
		g.drawRect(baseX + marginX, baseY + marginX, boxWidth - 1 - 2 * marginX, boxHeight - 1 - 2 * marginX);

		//テキストを描画する
		int x = 0;
		int y = 0;
		int start = 0;
		int length = lines[0].length();

		g.setColor(textColor);
		// Wrapping ends when maxLines rows are used or the text runs out. Any text left over is
		// not drawn.
		for (int i = 0; i < maxLines && length > 0; i++) {
			//次回の描画を計算する
			int end = font.getLineBreak(lines[0], start, length, boxWidth - 3 * marginX);
			// getLineBreak returns the end index of the longest piece that fits
			// boxWidth-3*marginX. Each row's baseline is one lineHeight lower than the last.
			g.drawString(lines[0].substring(start, end), baseX + marginX + 1 + 1 + x, baseY + marginX + (i + 1) * lineHeight + y);
			//次回の描画への準備をする
			length -= (end - start);
			start = end;
		}

		//表題領域を描く
		g.setColor(Graphics.getColorOfRGB(50, 50, 50));
		// The title strip is one row plus marginY tall and lies directly above the box.
		g.fillRect(baseX, baseY - marginY - lineHeight, boxWidth, marginY + lineHeight);
		//表題文字列を描く
		g.setColor(textColor);
		x = (boxWidth - font.stringWidth(title)) / 2;
		y = 0;
		g.drawString(title, baseX + x, baseY - marginX + y);
		//ボタン領域に色を付ける
		g.setColor(COLOR_GRAY);
		if (buttonRowHeight > 0) {
			// The YES/NO area is two button rows plus 2 pixels tall. Otherwise it is one row.
			g.fillRect(baseX, baseY + boxHeight, boxWidth, 2 * (marginY + lineHeight) + 2);
		}
		else {
			g.fillRect(baseX, baseY + boxHeight, boxWidth, marginY + lineHeight + 2);
		}

		//ボタンを描画する
		g.setColor(COLOR_WHITE);
		//ダイアログの種類別に実行する
		x = 0;
		y = 0;

		if (buttonMode == 1) {
			// The white fill moves down by one row per selection step, marking the current choice.
			g.fillRect(baseX + (boxWidth - cx) / 2, baseY + boxHeight + selection * (lineHeight + marginY), cx, lineHeight + marginY);
			g.setColor(Graphics.getColorOfName(Graphics.BLACK));
			g.drawRect(baseX + (boxWidth - cx) / 2, baseY + boxHeight, cx - 1, lineHeight + marginY);
			g.drawRect(baseX + (boxWidth - cx) / 2, baseY + boxHeight + lineHeight + marginY, cx - 1, lineHeight + marginY);
			x = (boxWidth - cx) / 2 + (cx - font.stringWidth(yesLabel)) / 2;
			y = lineHeight + marginX;
			g.drawString(yesLabel, baseX + x, baseY + boxHeight + y);
			x = (boxWidth - cx) / 2 + (cx - font.stringWidth(noLabel)) / 2;
			// Places the NO baseline one row below YES, plus 2 pixels.
			y = (lineHeight+marginX)*2 + 2;
			g.drawString(noLabel, baseX + x, baseY + boxHeight + y);
		}
		else if (buttonMode == 2) {
			g.fillRect(baseX + (boxWidth - cx) / 2, baseY + boxHeight, cx, lineHeight + marginY);
			g.setColor(Graphics.getColorOfName(Graphics.BLACK));
			g.drawRect(baseX + (boxWidth - cx) / 2, baseY + boxHeight, cx, lineHeight + marginY);
			x = (boxWidth - font.stringWidth(okLabel)) / 2;
			y = lineHeight;
			// With buttonMode 2 the OK label is centred across the whole box width, not within the
			// button width cx.
			g.drawString(okLabel, baseX + x, baseY + boxHeight + y);
		}
	}

}
//end of class MessageDialog
