/*
 * Builds a vertical, horizontally centred cell in code: an ImageView of imageSize by imageSize
 * pixels above two wrapping TextViews for the title and the comment, both in the btncolor colour.
 * The three child views are public fields, so an adapter can fill them directly after
 * construction.
 */
package cn.ralrotra.client55216.component;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrotra.client55216.R;

/**
 * A grid cell: a square image over its title and comment.
 */
public class MyGridImageTextItem extends LinearLayout {

	public ImageView mImage;
	public TextView mText;
	public TextView mComment;

	public MyGridImageTextItem(Context context, int imageSize) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Padding is in raw pixels, not density-independent units, so it looks smaller on dense
		// screens.
		setPadding(2, 2, 2, 2);

		mImage = new ImageView(context);
		mText = new TextView(context);
		mText.setTextColor(getResources().getColor(R.color.btncolor));
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		mComment = new TextView(context);
		mComment.setTextColor(getResources().getColor(R.color.btncolor));
		mComment.setGravity(Gravity.CENTER_HORIZONTAL);

		// Children are added in display order, so the image sits on top, then the title, then the
		// comment.
		addView(mImage, new LinearLayout.LayoutParams(imageSize, imageSize));
		addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		addView(mComment, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}
}
