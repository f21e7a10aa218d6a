import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

/**
 * 読み込み中などの進捗状態を表示するための画面クラス。
 *   グラフィックスによる進捗表示とメッセージの表示を行う。
 * 背景にはロゴも表示する。
 *
 */
public class ProgressCanvas extends Canvas {

	/**
	 * 背景を再描画するフラグ値。
	 * @see #repaintFlags(int)
	 */
	public static int FLAG_BACKGROUND  = 0x0001;
	/**
	 * 進捗バーを青系の色で再描画するフラグ値。
	 * @see #repaintFlags(int)
	 */
	public static int FLAG_PROGRESS_A  = 0x0002;
	/**
	 * 進捗バーを橙系の色で再描画するフラグ値。
	 * @see #repaintFlags(int)
	 */
	public static int FLAG_PROGRESS_B  = 0x0004;
	/**
	 * テキストに２行分のメッセージを表示するフラグ値。
	 * @see #repaintFlags(int)
	 */
	public static int FLAG_TEXT_PAIR   = 0x0008;
	/**
	 * テキストに 1 行分のメッセージを表示するフラグ値。
	 * @see #repaintFlags(int)
	 */
	public static int FLAG_TEXT        = 0x0010;

	/**
	 * ロゴのグリフ情報。
	 *
	 * 数の意味
	 * 0  その行を空白部分から始める
	 * -1 行の終わり
	 * 他 「空白部分」と「線」の長さが交互に現れる。
	 */
	private static final byte[] glyphData = {
		0x00,7,15,47,4,15,-1,
		0,5,17,47,4,15,-1,
		0,3,19,47,4,15,-1,
		0,2,9,16,4,2,3,2,3,7,5,9,5,2,4,4,6,5,-1,
		0,1,8,18,4,1,4,1,5,4,9,5,8,1,4,2,9,4,-1,
		0,1,7,19,16,2,11,3,14,1,12,2,-1,
		7,5,9,1,4,1,16,1,5,3,5,2,5,3,6,1,4,4,5,1,-1,
		7,5,9,1,4,1,5,1,4,2,4,1,4,5,4,1,5,5,4,1,4,6,4,1,-1,
		7,5,9,1,4,1,4,2,3,3,4,1,4,5,4,1,5,5,4,1,14,1,-1,
		8,19,4,2,3,3,4,1,4,5,4,1,5,5,4,1,14,1,-1,
		0,1,8,7,5,5,5,2,3,3,4,1,4,5,4,1,5,5,4,1,4,11,-1,
		0,2,19,5,4,2,4,2,4,2,5,3,4,2,6,3,5,1,5,5,4,1,-1,
		0,3,18,5,4,2,4,2,4,3,11,2,14,2,12,2,-1,
		0,5,16,5,4,2,4,2,4,4,9,4,13,3,10,3,-1,
		0,8,13,5,4,2,4,2,4,6,5,8,6,1,4,4,8,4,-1,
	}
	;
	private Font font;//フォント
	private int frameX, frameY;//画面の座標原点
	private int maxProgress;//進捗の最大値
	private int progress;//現在の進捗
	private int width, height;//画面の幅と高さ
	private int baseY;//基準の y 座標

	/**
	 * 画面クラスの初期化。
	 * @param font フォント
	 * @param maxProgress 進捗の最大値
	 */
	public ProgressCanvas(Font font, int maxProgress) {
		this.font = font;
		// Size is read from the canvas once; later size changes are not picked up, since setup is
		// only called here.
		setup(getWidth(), getHeight(), maxProgress);
	}

	//画面を初期化する
	private void setup(int width, int height, int maxProgress) {
		this.width = width;
		this.height = height;
		this.maxProgress = maxProgress;
		frameX = 0;
		frameY = 0;

		//表示位置を決定する
		baseY = height/2 + font.getHeight();
	}

	/**
	 * 進捗状態を一単位進める。<br>
	 * 進捗状態をインクリメントし、その後フラグまたはタイマーを操作するなどして
	 * 進捗状態を描画する。
	 * @see #setProgress(int, int)
	 * @see #repaintFlags(int)
	 */
	public void advance() {
		// Clamped so repeated calls never move progress past maxProgress; the bar then stays at
		// 100%.
		progress = Math.min(maxProgress, progress+1);
	}

	//指定のフラグを再描画する
	/**
	 * 指定のフラグを再描画する。<br>
	 * 進捗状態の変更後のパラメータとともにこのメソッドを呼べば同期的な描画が行える。
	 * @param flags 再描画するフラグ値。<br>
	 * 背景: FLAG_BACKGROUND<br>
	 * 進捗(青): FLAG_PROGRESS_A<br>
	 * 進捗(橙): FLAG_PROGRESS_B<br>
	 * テキスト: FLAG_TEXT<br>
	 * テキスト(2行分): FLAG_TEXT_PAIR
	 * @see #paint(Graphics)
	 * @see #advance()
	 * @see #setProgress(int, int)
	 */

	public void repaintFlags(int flags) {

		Graphics g = getGraphics();
		// Drawing between lock and unlock(true) is shown at once, so the chosen parts appear
		// together without going through paint.
		g.lock();
		//背景を描画する
		if ((flags & FLAG_BACKGROUND) != 0) {
			drawBackground(g);
		}
		//進捗率を描画する
		if ((flags & (FLAG_PROGRESS_A|FLAG_PROGRESS_B)) != 0) {
			drawProgressBar(g, flags);
		}
		//テキスト情報を描画する
		if ((flags & FLAG_TEXT_PAIR) != 0) {
			// Each text row sits one font height plus 7 pixels below the last; with a 12-pixel
			// font the rows are 19 and 38 below baseY.
			drawCenteredText(g, Messages.waitMessage, baseY + (font.getHeight()+7));
			drawCenteredText(g, Messages.emptyMessage, baseY + (font.getHeight()+7)*2);
		}
		//テキスト情報を描画する
		if ((flags & FLAG_TEXT) != 0) {
			drawCenteredText(g, Messages.defaultMessage, baseY + (font.getHeight()+7));
		}
		g.unlock(true);
	}

	//中央に文字列を描画する
	private void drawCenteredText(Graphics g, String str, int y) {

		g.setFont(font);
		g.setColor(Graphics.getColorOfName(Graphics.WHITE));
		int renderX = (width - font.stringWidth(str)) / 2;
		if (renderX < 0) {
			renderX = 0;
		}
		g.drawString(str, renderX, y);
	}

	//背景を描画する
	private void drawBackground(Graphics g) {

		//背景を描画する
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		g.fillRect(0, 0, width, height);
		//グラデーションする
		final int centerX = width/2;
		final int centerY = height/2;
		final int gradientHeight = 12;
		for (int i = 0; i < gradientHeight; i+=2) {
			// Only even i run, giving six bands that brighten toward the centre from both sides;
			// at i=10 the colour is (55, 91, 235).
			g.setColor(Graphics.getColorOfRGB(60*(i+1)/gradientHeight, 100*(i+1)/gradientHeight, 255*(i+2)/(1+gradientHeight)));
			// Upper bands go down from centerY-16 and lower bands go up from centerY+6, so both
			// edges close in on the logo row.
			g.drawLine(0, centerY-16+i, width, centerY-16+i);
			g.drawLine(0, centerY+6-i, width, centerY+6-i);

			g.setColor(Graphics.getColorOfRGB(20, 40*(i+1)/gradientHeight, 80*(i+1)/gradientHeight));
			g.drawLine(0, centerY-15+i, width, centerY-15+i);
			g.drawLine(0, centerY+7-i, width, centerY+7-i);
		}
		//ロゴの表示
		drawGlyphs(g, glyphData, centerX-44, centerY-12);
	}

	//グリフデータを描画する
	private void drawGlyphs(Graphics g, byte[] glyphData, int renderX, int y) {
		int x = renderX;
		boolean isLine = false;

		for (int i = 0; i < glyphData.length; i++) {
			// Each row ends at -1; the outer loop's i++ then steps past it to the start of the
			// next row.
			for (; glyphData[i] != -1; i++) {
				// A leading 0 is skipped, so the first run of that row is a line, not a gap.
				if (glyphData[i] == 0) {
					isLine = false;
					i++;
				}
				if (isLine) {
					//ドットを描画する
					g.setColor(Graphics.getColorOfRGB(255, 255, 255));
					g.drawLine(x, y, x+glyphData[i]-1, y);
					isLine = false;
				}
				else {
					// The run after a line is always a gap, so gaps and lines alternate along the
					// row.
					isLine = true;
				}
				x += glyphData[i];
			}
			x = renderX;
			y++;
		}
	}

	//プログレスバーを描画する
	private void drawProgressBar(Graphics g, int flags) {

		//進捗率を描画する
		final int percent = progress*100/maxProgress;
		if (percent < 0) {
			return;
		}

		final int barWidth = width - 20;
		final int renderX = (width - barWidth)/2;
		final int renderY = baseY + font.getHeight() * 3;

		//進捗枠を描画する
		g.setColor(Graphics.getColorOfRGB(81, 48, 0));
		g.drawRect(renderX-1, renderY, barWidth+1, 6);

		//外側を描画する
		int outer, middle, inner;
		if ((flags & FLAG_PROGRESS_A) != 0) {
			outer = Graphics.getColorOfRGB(1, 151, 253);
			middle = Graphics.getColorOfRGB(125, 202, 255);
			inner = Graphics.getColorOfRGB(0, 124, 209);
		}
		else {
			outer = Graphics.getColorOfRGB(253, 151, 1);
			middle = Graphics.getColorOfRGB(255, 202, 125);
			inner = Graphics.getColorOfRGB(209, 124, 0);
		}
		g.setColor(outer);
		// The coloured frame is one pixel wider on each side than the dark frame drawn just before
		// it.
		g.drawRect(renderX-2, renderY, barWidth+3, 6);
		//進捗率をライン表示する
		final int filledWidth = barWidth * percent / 100;
		// Three stacked lines, light above and dark below, give the bar a shaded look; with
		// barWidth=220 and 50% they run 110 pixels.
		g.drawLine(renderX, renderY+3, renderX+filledWidth, renderY+3);
		//進捗率を線形でアンチエイリアスする
		g.setColor(middle);
		g.drawLine(renderX, renderY+2, renderX+filledWidth, renderY+2);
		g.setColor(inner);
		g.drawLine(renderX, renderY+4, renderX+filledWidth, renderY+4);
	}

	/**
	 * 進捗状態を設定する。<br>
	 * 進捗状態を直接設定し、その後フラグまたはタイマーを操作するなどして
	 * 進捗状態を描画する。
	 * @param maxProgress 最大の進捗状態
	 * @param progress 現在の進捗状態
	 * @see #advance()
	 * @see #repaintFlags(int)
	 */
	public void setProgress(int maxProgress, int progress) {
		this.maxProgress = maxProgress;
		this.progress = progress;
	}

	/**
	 * イベント処理。
	 * ソフトキー2 が押された場合に AppHelper.showPromoAndExit() を呼び出す。
	 */
	public void processEvent(int type, int param) {
		if (type == Display.KEY_PRESSED_EVENT && param == Display.KEY_SOFT2) {
			AppHelper.showPromoAndExit();
		}
	}

	/**
	 * ペイント処理<br>
	 * 何も描画しない。描画は repaintFlags(int) で行う。
	 * @param g 描画用のグラフィックス
	 */
	public void paint(Graphics g) {
	}
}
//end of class ProgressCanvas
