package cn.ralrotra.client55216.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery of the gallery list screen.
 */
public class MyGallery extends Gallery {

	/**
	 * The AttributeSet constructor lets the gallery be inflated from a layout.
	 */
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
