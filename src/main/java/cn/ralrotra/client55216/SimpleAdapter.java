/*
 * Extends the platform SimpleAdapter with a view binder that puts Bitmap values straight into
 * ImageViews and leaves every other pairing to the default binding.
 */
package cn.ralrotra.client55216;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

/**
 * android.widget.SimpleAdapter that also shows a Bitmap value in an ImageView.
 */
public class SimpleAdapter extends android.widget.SimpleAdapter {

	public SimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Returning true marks the value as bound. False makes the base adapter bind it
				// its own way, for example text into a TextView.
				if (view instanceof ImageView && data instanceof Bitmap) {
					((ImageView) view).setImageBitmap((Bitmap) data);
					return true;
				}
				return false;
			}
		});
	}
}
