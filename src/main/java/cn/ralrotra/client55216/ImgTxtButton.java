/*
 * Provides a clickable horizontal button made of an image followed by a text label, drawn on the
 * mybutton background. Both constructors repeat the same setup, adding the two children and wiring
 * focus and touch listeners. These listeners switch the label between btncolor and btncolor_press.
 * The XML constructor also hands its attributes to both children.
 */
package cn.ralrotra.client55216;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImgTxtButton extends LinearLayout {

	private ImageView mImage;
	private TextView mText;

	public ImgTxtButton(Context context) {
		super(context);
		setPadding(5, 0, 5, 0);
		setMinimumHeight(35);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setEnabled(true);
		setClickable(true);
		setFocusable(true);
		this.setBackgroundResource(R.drawable.mybutton);
		setOrientation(HORIZONTAL);

		mImage = new ImageView(context);
		mImage.setPadding(0, 0, 0, 0);

		mText = new TextView(context);
		mText.setTextColor(getResources().getColor(R.color.btncolor));
		mText.setPadding(5, 2, 5, 2);
		// The listeners find the label through this tag with findViewWithTag instead of using the
		// field.
		mText.setTag("mText");

		addView(mImage, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// Focus gained shows the pressed text colour and focus lost restores the normal colour.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((TextView) v.findViewWithTag("mText")).setTextColor(v
							.getResources().getColor(R.color.btncolor_press));
				}
				else
					((TextView) v.findViewWithTag("mText")).setTextColor(v
							.getResources().getColor(R.color.btncolor));

			}
		});

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((TextView) v.findViewWithTag("mText")).setTextColor(v
							.getResources().getColor(R.color.btncolor_press));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((TextView) v.findViewWithTag("mText")).setTextColor(v
							.getResources().getColor(R.color.btncolor));
				}
				// Returning false leaves the event unconsumed, so click handling still runs after
				// the colour change.
				return false;
			}
		});
	}

	public ImgTxtButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPadding(5, 0, 5, 0);
		setMinimumHeight(35);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setEnabled(true);
		setClickable(true);
		setFocusable(true);
		this.setBackgroundResource(R.drawable.mybutton);
		setOrientation(HORIZONTAL);

		// Passing attrs means the child views also read the attributes written on the XML element.
		mImage = new ImageView(context, attrs);
		mImage.setScaleType(ImageView.ScaleType.CENTER);
		mImage.setPadding(0, 0, 0, 0);

		// The XML variant uses zero text padding, unlike the code-built variant's 5/2/5/2.
		mText = new TextView(context, attrs);
		mText.setTextColor(getResources().getColor(R.color.btncolor));
		mText.setPadding(0, 0, 0, 0);
		mText.setTag("mText");

		addView(mImage, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					((TextView) v.findViewWithTag("mText")).setTextColor(v
							.getResources().getColor(R.color.btncolor_press));
				} else {
					((TextView) v.findViewWithTag("mText")).setTextColor(v
							.getResources().getColor(R.color.btncolor));
				}
			}
		});

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only DOWN and UP change the colour; other actions leave the current colour as it
				// is.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((TextView) v.findViewWithTag("mText")).setTextColor(v
							.getResources().getColor(R.color.btncolor_press));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((TextView) v.findViewWithTag("mText")).setTextColor(v
							.getResources().getColor(R.color.btncolor));
				}
				return false;
			}
		});
	}

	/**
	 * Changes only the label; the image is set separately through setImgByResource.
	 */
	public void setText(String text) {
		this.mText.setText(text);
	}

	public void setImgByResource(int resid) {
		mImage.setImageResource(resid);
	}

}
