/*
 * Robolectric tests for main's start and for logging in, together with helpers that ChannelTest
 * and ContentTest reuse. startMain builds main and treats the catall view becoming visible as the
 * end of the load. startAs logs in on a separate LoginActivity first, so that main starts as that
 * user. loginIntent, logIn and result drive the login round trip that main starts for a result.
 */
package cn.ralrotra.client55216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralrotra.client55216.api.URLParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	static main startMain() throws Exception {
		final main activity = Robolectric.buildActivity(main.class).setup().get();
		// catall becoming visible marks the end of main's asynchronous load.
		TestSupport.waitFor(() -> activity.findViewById(R.id.catall).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void startShowsTheChannelsAndTheFirstRunDialog() throws Exception {
		main activity = startMain();
		GridView grid = activity.findViewById(R.id.gridview);
		assertTrue(grid.getAdapter().getCount() > 1);
		assertEquals(main.zidlist.ZIDInfos.size(), grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals(main.zidlist.ZIDInfos.get(0).ZName, ((TextView) cell.findViewById(R.id.ItemText)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.ItemImage)).getDrawable()).getBitmap());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The anonymous start shows the FirstStr dialog and main.loggedin stays false.
		assertEquals(activity.getString(R.string.FirstStr), shadowOf(dialog).getMessage().toString());
		assertFalse(main.loggedin);
	}

	/** Logs in on the login screen, then starts the app, which loads that user's channels. */
	static main startAs(String name, String password) throws Exception {
		// LoginActivity is built with no intent. A successful login stores loginstr in the login
		// preferences, as rightPasswordLogsIn checks, before main is started.
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), name, password);
		return startMain();
	}

	/** The intent that the first-run dialog's login button starts. */
	static Intent loginIntent(main activity) {
		// The first-run dialog's positive button leads to login through posted work, so the looper
		// is idled before the for-result request is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Hands a result to main, as the screen that it started returns, and waits for the reload that it starts. */
	static void result(main activity, Intent intent, int resultCode) throws Exception {
		// Delivers the result to main's onActivityResult for the request matching this intent.
		shadowOf(activity).receiveResult(intent, resultCode, null);
		TestSupport.waitFor(() -> activity.findViewById(R.id.catall).getVisibility() == View.VISIBLE);
	}

	static void logIn(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	/** Native graphics, as the start command runs: the reload reads the icons that the first load cached. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rightPasswordLogsIn() throws Exception {
		main activity = startMain();
		Intent intent = loginIntent(activity);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		logIn(login, "demo", "demo123");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// A right password stores a non-empty token, and the same value is set in the static
		// URLParam.LoginStr.
		String token = login.getSharedPreferences("login", 0).getString("loginstr", "");
		assertFalse(token.isEmpty());
		assertEquals(token, URLParam.LoginStr);
		result(activity, intent, Activity.RESULT_OK);
		// After the reload main counts as logged in, and the grid matches the channels now loaded.
		assertTrue(main.loggedin);
		assertEquals(main.zidlist.ZIDInfos.size(), ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void wrongPasswordShowsTheServerMessageAndStays() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent(startMain())).setup().get();
		logIn(login, "demo", "wrong");
		// A wrong password keeps the screen open, shows the server's text in a toast and stores no
		// token.
		assertFalse(login.isFinishing());
		assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
		assertEquals("", login.getSharedPreferences("login", 0).getString("loginstr", ""));
	}
}
