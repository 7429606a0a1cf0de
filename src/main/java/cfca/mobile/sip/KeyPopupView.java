/*
 * Image view that paints one short text centred over its image, as a key preview; text size and
 * baseline follow the view's width, and setAlpha fades text and image together.
 */
package cfca.mobile.sip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

final class KeyPopupView extends ImageView {
	private String strDisplay = "1";

	private Paint paint;
	public KeyPopupView(Context context) {
		super(context);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public final void draw(Canvas canvas) {
		super.draw(canvas);
		// On a 90 px wide view the text is 60 px, drawn 45 px across with its baseline 60 px down.
		int textSize = (this.getWidth()*2) / 3;
		paint.setTextSize(textSize);
		int x = this.getWidth() / 2;
		canvas.drawText(strDisplay, x, textSize, paint);
	}

	public final void setAlpha(int alpha) {
		super.setAlpha(alpha);
		paint.setAlpha(alpha);
	}

	public final void setText(String text) {
		this.strDisplay = text;
	}
}
