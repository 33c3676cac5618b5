/*
 * Builds a vertical, horizontally centred layout in code: a square icon of imageSize pixels above
 * one wrapping caption. Both views are public fields for the caller to fill. Unlike the grid cell,
 * the caption sets no colour and so keeps the default text colour.
 */
package cn.ralrotra.client55216.component;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab of the channel tab bar: an icon over its caption.
 */
public class MyTabImageTextItem extends LinearLayout {

	public ImageView mImage;
	public TextView mText;

	public MyTabImageTextItem(Context context, int imageSize) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setPadding(2, 2, 2, 2);

		mImage = new ImageView(context);
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER_HORIZONTAL);

		addView(mImage, new LinearLayout.LayoutParams(imageSize, imageSize));
		addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}
}
