/*
 * Robolectric tests that drive the account flows through real activities: registering,
 * auto-registering, logging in, renaming, changing the password, switching user, logging out,
 * main's options menu and the Back key. Robolectric does not run the activity stack itself. So
 * each test builds every screen from the intent the previous one started and hands result codes
 * back by hand through MainTest.result or receiveResult. The fields carry main, the intent that
 * opened the account screen and that screen between helpers. For that reason logInAs must run
 * before accountRow, and accountRow before returnThroughAccount.
 */
package cn.ralrotra.client55216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.URLParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Register, auto-register, the account screen and its four rows, main's menus and Back. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	main home;
	/**
	 * The intent is kept so returnThroughAccount can deliver the account screen's result under the
	 * same request main made.
	 */
	Intent manageIntent;
	ManageAccountActivity manage;

	@Before
	public void setUp() throws Exception {
		// Runs before every test. The tests read static state such as main.loggedin and
		// URLParam.LoginStr, which outlives any single activity.
		TestSupport.freshStart();
	}

	static void idle() {
		// Runs the queued main-looper tasks, such as menu actions and dialog button handlers, so
		// their effects are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens main's options menu as the menu key does. */
	static Menu menu(main activity) {
		activity.openOptionsMenu();
		// The shadow returns the menu main actually built, so item ids and titles can be checked
		// as the user would see them.
		return shadowOf(activity).getOptionsMenu();
	}

	static void pick(main activity, int itemId) {
		// Items are selected by id, not position. While logged out, 2 opens registration and 3
		// auto-registers; once logged in, 5 opens the account screen and 6 the version dialog.
		menu(activity).performIdentifierAction(itemId, 0);
		idle();
	}

	static SharedPreferences login(Context c) {
		// Mode 0 is MODE_PRIVATE. The file name must match the "login" preferences that
		// LoginActivity writes.
		return c.getSharedPreferences("login", 0);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Starts main and logs in through the first-run dialog. */
	void logInAs(String name, String password) throws Exception {
		home = MainTest.startMain();
		Intent intent = MainTest.loginIntent(home);
		// The screen is built from the intent main started, so its result can be routed back to
		// that request.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		MainTest.logIn(login, name, password);
		// This passes the login screen's result code to main as if the stack had returned, after
		// which main must report being logged in.
		MainTest.result(home, intent, shadowOf(login).getResultCode());
		assertTrue(main.loggedin);
	}

	/** 追信账户, then a row of the account screen; returns the activity that row starts. */
	<T extends Activity> T accountRow(int row, Class<T> screen) {
		// Item 5 only exists once logged in, so a test has to call logInAs before this.
		pick(home, 5);
		manageIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		manage = Robolectric.buildActivity(ManageAccountActivity.class, manageIntent).setup().get();
		// Row indexes as the tests use them: 0 rename, 1 change password, 2 switch account, 3 user
		// info.
		manage.getListView().performItemClick(null, row, row);
		// The intent is read here only to check and build the screen. The for-result record of the
		// same start stays queued for returnThroughAccount.
		Intent next = shadowOf(manage).getNextStartedActivity();
		// If the row order changes, this fails with the wrong class name instead of failing later
		// in an unrelated assertion.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Hands a finished screen's result back to the account screen, and the account screen's to main. */
	void returnThroughAccount(Activity screen) throws Exception {
		// This fetches the request the account screen made for the row's screen, so receiveResult
		// matches its request code.
		Intent started = shadowOf(manage).getNextStartedActivityForResult().intent;
		shadowOf(manage).receiveResult(started, shadowOf(screen).getResultCode(), null);
		// The account screen must finish once it gets the row's result. Only then is its own
		// result code forwarded to main.
		assertTrue(manage.isFinishing());
		MainTest.result(home, manageIntent, shadowOf(manage).getResultCode());
	}

	@Test
	public void registerFromTheFirstRunDialogLogsIn() throws Exception {
		home = MainTest.startMain();
		// The neutral button of the dialog main shows on first start leads to registration.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		RegActivity reg = Robolectric.buildActivity(RegActivity.class, intent).setup().get();
		type(reg, R.id.regname, "newbie");
		type(reg, R.id.regpassword, "pw12345");
		type(reg, R.id.regphone, "13800000000");
		reg.findViewById(R.id.reg).performClick();
		// A successful registration logs in directly: the screen finishes and saves the name and
		// login string just as LoginActivity does.
		assertTrue(reg.isFinishing());
		assertEquals("newbie", login(reg).getString("username", ""));
		assertFalse(URLParam.LoginStr.isEmpty());
		assertEquals(URLParam.LoginStr, login(reg).getString("loginstr", ""));
		// Only after main receives the result does it set loggedin and rebuild its menu, where
		// item 5 becomes the account entry.
		MainTest.result(home, intent, shadowOf(reg).getResultCode());
		assertTrue(main.loggedin);
		assertEquals("追信账户", menu(home).findItem(5).getTitle().toString());
	}

	@Test
	public void registeringATakenNameStaysOnTheScreen() throws Exception {
		home = MainTest.startMain();
		pick(home, 2);
		RegActivity reg = Robolectric.buildActivity(RegActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		type(reg, R.id.regname, "demo");
		type(reg, R.id.regpassword, "other");
		reg.findViewById(R.id.reg).performClick();
		// The name demo is already taken, so the screen stays open and neither the stored nor the
		// in-memory login string is set.
		assertFalse(reg.isFinishing());
		assertEquals("", login(reg).getString("loginstr", ""));
		assertEquals("", URLParam.LoginStr);
	}

	@Test
	public void autoRegisterShowsAndStoresTheNewAccount() throws Exception {
		home = MainTest.startMain();
		// Auto-register opens no second screen. main creates the account itself and reports it in
		// a dialog.
		pick(home, 3);
		SharedPreferences prefs = login(home);
		String name = prefs.getString("username", ""), password = prefs.getString("password", "");
		// The generated name is the DevName string plus an underscore. Unlike a normal login,
		// auto-register stores a non-empty password.
		assertTrue(name.startsWith(home.getString(R.string.DevName) + "_"));
		assertFalse(password.isEmpty());
		assertEquals(URLParam.LoginStr, prefs.getString("loginstr", ""));
		assertFalse(URLParam.LoginStr.isEmpty());
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The dialog must show the exact name and password pair that was stored, so the user can
		// note them down.
		assertTrue(shown, shown.contains("用户名：" + name + " 密码：" + password));
		assertTrue(main.loggedin);
		assertEquals("追信账户", menu(home).findItem(5).getTitle().toString());
	}

	@Test
	public void renameStoresTheNewNameAndLoginStr() throws Exception {
		logInAs("demo", "demo123");
		String before = URLParam.LoginStr;
		ChangeUsernameActivity rename = accountRow(0, ChangeUsernameActivity.class);
		type(rename, R.id.cpwd, "demo123");
		type(rename, R.id.newname, "demo2");
		rename.findViewById(R.id.mnameconfirm).performClick();
		// The rename completes asynchronously, so the test polls until the screen finishes and the
		// toast names the new user.
		TestSupport.waitFor(() -> rename.isFinishing() && "用户名已改为 demo2".equals(ShadowToast.getTextOfLatestToast()));
		// The rename endpoint must not be recorded in TestSupport.mainThreadCalls.
		assertFalse(TestSupport.mainThreadCalls.contains("/passport/usernameedit.json"));
		assertEquals("demo2", login(rename).getString("username", ""));
		// A rename yields a new login string, which must replace both the in-memory and the stored
		// one.
		assertNotEquals(before, URLParam.LoginStr);
		assertEquals(URLParam.LoginStr, login(rename).getString("loginstr", ""));
	}

	@Test
	public void renameWithAWrongPasswordShowsTheServerMessage() throws Exception {
		logInAs("demo", "demo123");
		ChangeUsernameActivity rename = accountRow(0, ChangeUsernameActivity.class);
		type(rename, R.id.cpwd, "wrong");
		type(rename, R.id.newname, "demo2");
		rename.findViewById(R.id.mnameconfirm).performClick();
		// A wrong password brings back the server's refusal as a toast. The stored name stays demo
		// and the screen stays open.
		TestSupport.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(rename.isFinishing());
		assertEquals("demo", login(rename).getString("username", ""));
	}

	@Test
	public void changedPasswordIsTheOnlyOneThatLogsIn() throws Exception {
		logInAs("demo", "demo123");
		ChangePasswordActivity change = accountRow(1, ChangePasswordActivity.class);
		type(change, R.id.oldpwd, "demo123");
		type(change, R.id.newpwd, "fresh456");
		change.findViewById(R.id.mpwdconfirm).performClick();
		assertTrue(change.isFinishing());
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// A fresh LoginActivity with no intent checks the credentials directly. The old password
		// must fail and keep the screen open, while the new one finishes it.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		MainTest.logIn(again, "demo", "demo123");
		assertFalse(again.isFinishing());
		MainTest.logIn(again, "demo", "fresh456");
		assertTrue(again.isFinishing());
	}

	@Test
	public void changePasswordWithAWrongOldPasswordStays() throws Exception {
		logInAs("demo", "demo123");
		ChangePasswordActivity change = accountRow(1, ChangePasswordActivity.class);
		type(change, R.id.oldpwd, "wrong");
		type(change, R.id.newpwd, "fresh456");
		change.findViewById(R.id.mpwdconfirm).performClick();
		assertFalse(change.isFinishing());
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchAccountMakesLaterRequestsGoOutAsTheOtherUser() throws Exception {
		logInAs("demo", "demo123");
		// The same ZIDList call returns 0 as demo and 1 as lister. That difference shows which
		// user the request went out as.
		assertEquals(0, Content.ZIDList(home, 0).UIControl);
		LoginActivity login = accountRow(2, LoginActivity.class);
		MainTest.logIn(login, "lister", "lister123");
		returnThroughAccount(login);
		assertTrue(main.loggedin);
		assertEquals("lister", login(home).getString("username", ""));
		assertEquals(1, Content.ZIDList(home, 0).UIControl);
		// main shows lister's channels, as a list.
		assertEquals(View.GONE, home.findViewById(R.id.gridview).getVisibility());
		// With lister's UIControl of 1, main hides the grid and lists the channels instead.
		ListView list = home.findViewById(R.id.catalist);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(6, list.getAdapter().getCount());
	}

	@Test
	public void userInfoShowsTheAccountAndLogsOut() throws Exception {
		logInAs("demo", "demo123");
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(home, CheckNewService.class);
		// CheckNewService is registered as running, so logging out has a service to stop. The last
		// assertion expects that stop request.
		shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		UserInfoActivity info = accountRow(3, UserInfoActivity.class);
		assertEquals("当前用户：demo", ((TextView) info.findViewById(R.id.cusertxt)).getText().toString());
		// After a normal login no password is stored, so the screen shows this placeholder text.
		assertEquals("当前密码：保密（仅自动注册会显示）", ((TextView) info.findViewById(R.id.cpswtxt)).getText().toString());
		info.findViewById(R.id.userlogout).performClick();
		// The positive button of the logout confirmation performs the logout, and idle lets its
		// handler run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(info.isFinishing());
		assertEquals("", URLParam.LoginStr);
		assertEquals("", login(info).getString("loginstr", ""));
		returnThroughAccount(info);
		assertFalse(main.loggedin);
		// Once logged out, main's grid goes back to four channels and menu item 1 becomes login
		// again.
		assertEquals(4, ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals("登录", menu(home).findItem(1).getTitle().toString());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		// Logging out must request that CheckNewService be stopped.
		assertEquals(CheckNewService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void menusFollowTheLoginAndShowTheVersion() throws Exception {
		home = MainTest.startMain();
		Menu menu = menu(home);
		// While logged out the menu holds exactly items 1 to 3. After login it grows to six.
		assertEquals(3, menu.size());
		assertEquals("登录", menu.findItem(1).getTitle().toString());
		assertEquals("注册", menu.findItem(2).getTitle().toString());
		assertEquals("自动注册", menu.findItem(3).getTitle().toString());
		Intent intent = MainTest.loginIntent(home);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		MainTest.logIn(login, "demo", "demo123");
		// RESULT_OK is passed directly, since the login with demo succeeds in the other tests as
		// well.
		MainTest.result(home, intent, Activity.RESULT_OK);
		menu = menu(home);
		assertEquals(6, menu.size());
		assertEquals(home.getString(R.string.dznewlistname), menu.findItem(1).getTitle().toString());
		assertEquals("追信账户", menu.findItem(5).getTitle().toString());
		// Item 6 opens a dialog built from the version, release-time and website string resources.
		pick(home, 6);
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.contains("当前版本：" + home.getString(R.string.softversionshow)));
		assertTrue(shown, shown.contains("发布时间：" + home.getString(R.string.softupdatetime)));
		assertTrue(shown, shown.contains("网站地址：" + home.getString(R.string.WebSite)));
	}

	@Test
	public void backAsksBeforeExiting() throws Exception {
		home = MainTest.startMain();
		// Back is sent through dispatchKeyEvent as a real key press would be, so main's own key
		// handling runs.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确认要退出程序？", shadowOf(ask).getMessage().toString());
		// The negative button cancels the exit: main stays open and its result code stays
		// RESULT_CANCELED.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(home.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(home).getResultCode());
	}
}
