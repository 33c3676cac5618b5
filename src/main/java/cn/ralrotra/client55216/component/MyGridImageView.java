package cn.ralrotra.client55216.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image cell of the grids, the gallery and the full list.
 */
public class MyGridImageView extends ImageView {

	public MyGridImageView(Context context) {
		super(context);
	}

	/**
	 * Inflation from a layout uses this constructor; the other serves code.
	 */
	public MyGridImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
