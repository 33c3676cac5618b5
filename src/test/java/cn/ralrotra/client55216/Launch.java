/*
 * Starts ApiStub at the app's ApiURL, builds main, waits for its load and prints the title, status
 * text, channel labels, bottom-bar labels and any dialog. It then draws the window into a bitmap,
 * with a showing dialog centred on top, and writes the bitmap as a PNG. NATIVE graphics mode makes
 * the drawing produce real pixels.
 */
package cn.ralrotra.client55216;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import apistub.ApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the API stand-in, opens main as a launcher would, waits
 * for the load, prints what the screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		ApiStub.start(RuntimeEnvironment.getApplication().getString(R.string.ApiURL));
		final main activity = Robolectric.buildActivity(main.class).setup().get();
		// Waiting ends either when the splash is hidden or when any dialog has been shown.
		TestSupport.waitFor(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE
				|| ShadowDialog.getLatestDialog() != null);
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Status: " + ((TextView) activity.findViewById(R.id.launchtxt)).getText());
		print("Channels", (AdapterView<?>) activity.findViewById(
				main.zidlist != null && main.zidlist.UIControl == 0 ? R.id.gridview : R.id.catalist));
		print("Bottom bar", (AdapterView<?>) activity.findViewById(R.id.BottomBar));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			System.out.println("Dialog: " + alert.getTitle() + " - " + alert.getMessage());
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// Centres the dialog by shifting the canvas by half the size difference. For example,
			// a 1080-pixel screen and a 900-pixel dialog give a 90-pixel shift.
			canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/main-screen.png");
	}

	private static void print(String label, AdapterView<?> view) {
		StringBuilder sb = new StringBuilder(label + ":");
		// A null adapter prints the label alone.
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
			TextView text = view.getAdapter().getView(i, null, view).findViewById(
					view.getId() == R.id.catalist ? R.id.title : R.id.ItemText);
			sb.append(" [").append(text.getText()).append("]");
		}
		System.out.println(sb);
	}
}
