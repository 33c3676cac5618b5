/*
 * Robolectric tests for the background side of the app: the settings screen, CheckNewService and
 * its repeating alarms, the new-content check that CheckAlarmReceiver runs, the boot receiver and
 * the ZhuiWidget home-screen widget. Each test drives these through broadcasts, fired alarms and
 * clicks. It then reads the results from the shadow AlarmManager and NotificationManager, the
 * default shared preferences and the widget cache file. The check and the widget fetch finish on
 * other threads, so tests poll with TestSupport.waitFor. Where nothing should happen, settle gives
 * stray work about a second before the tests assert on an empty outcome.
 */
package cn.ralrotra.client55216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client55216.api.URLParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Settings, the check service and its alarm, the new-content check, the boot start and the widget. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {
	/**
	 * Also the AppID extra that every alarm must carry; the last test shows that a broadcast
	 * without it does nothing. It is also the prefix of the default preferences file name and of
	 * the service action.
	 */
	static final String PKG = "cn.ralrotra.client55216";
	Application app;
	SharedPreferences prefs;
	AlarmManager am;
	NotificationManager nm;
	/**
	 * Widget cache in the app's private files directory; the check and the widget rewrite it, and
	 * cacheText reads it.
	 */
	File cache;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		// ShowCount is static, so it would carry over between tests in the same JVM unless reset
		// here.
		CheckAlarmReceiver.ShowCount = 0;
		app = RuntimeEnvironment.getApplication();
		// PKG + "_preferences" is the file that Android's default shared preferences use, so
		// values written here are the ones the settings screen and the service read.
		prefs = app.getSharedPreferences(PKG + "_preferences", 0);
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		cache = app.getFileStreamPath("ZHUI_WIDGET_CACHE.xml");
		// A phone with background data on; the widest hours the settings offer, so the check runs at any time of day.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		prefs.edit().putString("starttime", "0").putString("endtime", "24").commit();
	}

	/** Logs in as demo through LoginActivity, which stores the token under "login". */
	static String storeLogin() {
		MainTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo", "demo123");
		// Reads back what LoginActivity stored; an empty string means no token was saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getString("loginstr", "");
	}

	/** The scheduled alarm whose broadcast goes to this receiver class or action. */
	ScheduledAlarm alarm(String target) {
		// Returns the first scheduled alarm that matches, or null. Because && binds tighter than
		// ||, the null check on the component guards only the class-name comparison, so implicit
		// intents match by action alone.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (target.equals(i.getAction()) || i.getComponent() != null && target.equals(i.getComponent().getClassName())) return a;
		}
		return null;
	}

	/** The broadcast that CheckNewService's alarm sends. */
	void check() {
		// An explicit intent to the receiver with the AppID extra. Idling runs onReceive, but any
		// thread it starts is not awaited here.
		app.sendBroadcast(new Intent(app, CheckAlarmReceiver.class).putExtra("AppID", PKG));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives a wrongly going check thread a second to reach the stand-in or post a notification. */
	static void settle() throws Exception {
		// Twenty rounds of idle plus 50 ms sleep, about one second. Idling each round lets
		// anything posted back to the main looper run as well.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	void assertNothingChecked() throws Exception {
		settle();
		// A completed check writes lastID, as checkAlarmNotifies... shows, so its absence means no
		// check got that far.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertFalse(prefs.contains("lastID"));
	}

	String cacheText() throws Exception {
		// A missing file reads as "", so endsWith/contains polls simply stay false until the file
		// is written.
		return cache.exists() ? new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8) : "";
	}

	int addWidget() {
		// Creating the widget triggers its first update with no AppID, which shows the app name;
		// see the last test.
		return shadowOf(AppWidgetManager.getInstance(app)).createWidget(ZhuiWidget.class, R.layout.widgetlayout);
	}

	String widgetText(int id) {
		return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widgettext)).getText().toString();
	}

	Intent clickWidget(int id, int viewId) {
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null if the click started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	static void click(ListView list, int position) {
		// getView with a null convertView builds a fresh row, which is passed as the clicked view;
		// position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pick(ListView list, int position, int entry) {
		click(list, position);
		// The click opens a choice dialog; entry is the index of the item chosen in the latest
		// dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsMenuStoresEachPreferenceAndRestartsTheService() throws Exception {
		main activity = MainTest.startMain();
		Intent login = MainTest.loginIntent(activity);
		// Logs in through the intent main sends to LoginActivity, then hands main RESULT_OK so it
		// treats the login as done.
		MainTest.logIn(Robolectric.buildActivity(LoginActivity.class, login).setup().get(), "demo", "demo123");
		MainTest.result(activity, login, Activity.RESULT_OK);
		activity.openOptionsMenu();
		// Options-menu item id 4 starts LocalSettingsActivity.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 4, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocalSettingsActivity.class.getName(), intent.getComponent().getClassName());
		ListView list = Robolectric.buildActivity(LocalSettingsActivity.class, intent).setup().get().getListView();
		// Clears earlier starts so that getNext... below sees only the starts and stops caused by
		// the settings rows.
		shadowOf(app).clearStartedServices();

		// Row 0 toggles bgnotification: turning it off stops the service and turning it back on
		// starts it.
		click(list, 0);
		assertFalse(prefs.getBoolean("bgnotification", true));
		assertEquals(CheckNewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		click(list, 0);
		assertTrue(prefs.getBoolean("bgnotification", false));
		assertEquals(CheckNewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		click(list, 1);
		assertFalse(prefs.getBoolean("vibrate", true));
		// Row 2, entry 1 stores an interval of 1800000 ms (30 minutes) and restarts the service: a
		// stop followed by a start.
		pick(list, 2, 1);
		assertEquals("1800000", prefs.getString("interval", ""));
		assertEquals(CheckNewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(CheckNewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		pick(list, 3, 8);
		assertEquals("8", prefs.getString("starttime", ""));
		pick(list, 4, 9);
		assertEquals("22", prefs.getString("endtime", ""));
	}

	@Test
	public void serviceSetsTheCheckAlarmAndWithAWidgetTheWidgetAlarm() {
		// 30 minutes, expected back as the check alarm's repeat interval.
		prefs.edit().putString("interval", "1800000").commit();
		ServiceController<CheckNewService> service = Robolectric.buildService(CheckNewService.class).create();
		// With no widget, the service schedules only the check alarm.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		ScheduledAlarm a = alarm(CheckAlarmReceiver.class.getName());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, a.type);
		assertEquals(1800000, a.interval);
		assertEquals(PKG, shadowOf(a.operation).getSavedIntent().getStringExtra("AppID"));
		service.destroy();
		// Destroying the service cancels its alarm.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

		addWidget();
		// Moves the clock off its start value so that triggerAtTime == elapsedRealtime shows the
		// widget alarm is set to fire at once.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		Robolectric.buildService(CheckNewService.class).create();
		ScheduledAlarm w = alarm(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals(SystemClock.elapsedRealtime(), w.triggerAtTime);
		// The widget update alarm repeats every 10000 ms, independently of the check interval.
		assertEquals(10000, w.interval);
		assertEquals(PKG, shadowOf(w.operation).getSavedIntent().getStringExtra("AppID"));
		// The check alarm is still scheduled alongside the widget alarm.
		assertTrue(alarm(CheckAlarmReceiver.class.getName()) != null);
	}

	@Test
	public void checkAlarmNotifiesNewContentAndRewritesTheWidgetCache() throws Exception {
		storeLogin();
		addWidget();
		// Seeds the cache with an entry the check must replace, so a rewrite can be detected.
		try (FileOutputStream out = app.openFileOutput(cache.getName(), 0)) {
			out.write("<Items><TEXT>old()</TEXT></Items>".getBytes(StandardCharsets.UTF_8));
		}
		Robolectric.buildService(CheckNewService.class).create();
		shadowOf(am).fireAlarm(alarm(CheckAlarmReceiver.class.getName()));
		// The check finishes on another thread: wait for exactly one notification and a complete
		// cache without the seeded entry.
		TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1
				&& cacheText().endsWith("</Items>") && !cacheText().contains("old()"));

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification text must match the pattern exactly; group 1 holds the count of new
		// items.
		Matcher m = Pattern.compile("有(\\d+)条新内容").matcher(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue(m.matches());
		assertTrue(Integer.parseInt(m.group(1)) > 0);
		// Nothing is stored for vibrate, so it follows the settings screen's default: on.
		assertFalse(prefs.contains("vibrate"));
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		// The check stores the newest id it saw, so the next check counts only newer items.
		assertTrue(Long.parseLong(prefs.getString("lastID", "0")) > 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CListActivity.class.getName(), open.getComponent().getClassName());
		// Tapping the notification opens CListActivity for ZID 0, ActionID 0.
		assertEquals(0, open.getIntExtra("ZID", -1));
		assertEquals(0, open.getIntExtra("ActionID", -1));
		assertTrue(cacheText().contains("<TEXT>"));
	}

	@Test
	public void bootStartsTheCheckServiceByItsAction() {
		String token = storeLogin();
		// Cleared so that the assertion below proves the boot receiver restored the stored token.
		URLParam.LoginStr = "";
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The service is started by its action rather than by class, and resolveService maps that
		// action to CheckNewService.
		assertEquals(PKG + ".CheckNewService", started.getAction());
		assertEquals(CheckNewService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		assertEquals(token, URLParam.LoginStr);
		// With notifications on, boot leaves the process running; compare notificationsOff...,
		// where it is killed.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void widgetAlarmShowsLoginTextThenACachedEntryAndClicksOpenMainAndTheList() throws Exception {
		int id = addWidget();
		ScheduledAlarm a = alarm(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Unlike the check alarm, the widget alarm does not wake the device.
		assertEquals(AlarmManager.ELAPSED_REALTIME, a.type);
		assertEquals(PKG, shadowOf(a.operation).getSavedIntent().getStringExtra("AppID"));
		shadowOf(am).fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
		// Without a login the widget shows a prompt, and its right side opens main.
		assertEquals("您尚未登录，请点击登录", widgetText(id));
		assertEquals(main.class.getName(), clickWidget(id, R.id.widgetright).getComponent().getClassName());

		storeLogin();
		// The first update after login fetches in the background and fills the cache.
		shadowOf(am).fireAlarm(alarm(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.waitFor(() -> cacheText().endsWith("</Items>"));
		// The next update shows an entry taken from the now complete cache.
		shadowOf(am).fireAlarm(alarm(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		// The widget text must equal one cached TEXT entry.
		assertTrue(cacheText().contains("<TEXT>" + widgetText(id) + "</TEXT>"));
		Intent list = clickWidget(id, R.id.widgetright);
		assertEquals(CListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(0, list.getIntExtra("ActionID", -1));
		assertEquals(main.class.getName(), clickWidget(id, R.id.widgetimg).getComponent().getClassName());
	}

	@Test
	public void outsideTheHoursNothingIsChecked() throws Exception {
		storeLogin();
		// Hour in the default time zone, shifted by twelve, for example 9 becomes 21. Start and
		// end both set to that hour put the current hour outside the allowed window.
		int now = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
		String hour = String.valueOf((now + 12) % 24);
		prefs.edit().putString("starttime", hour).putString("endtime", hour).commit();
		check();
		assertNothingChecked();
	}

	@Test
	public void notificationsOffKeepsBootServiceAndCheckIdle() throws Exception {
		storeLogin();
		prefs.edit().putBoolean("bgnotification", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With notifications off, boot starts no service and the process is killed instead.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Robolectric.buildService(CheckNewService.class).create();
		// The service created by hand schedules no alarm either, and a direct check does nothing.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		check();
		assertNothingChecked();
	}

	@Test
	public void noNewItemsPostsNoNotification() throws Exception {
		storeLogin();
		check();
		// The first check sees the content as new and notifies; cancelAll clears that so the
		// second check starts clean.
		TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		nm.cancelAll();
		check();
		// This log line marks a finished check with zero new items. settle then catches any late
		// notification.
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("CheckNewService").stream().anyMatch(l -> l.msg.endsWith(",newCount:0")));
		settle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void withoutAppIdTheCheckAndTheWidgetDoNothing() throws Exception {
		storeLogin();
		int id = addWidget(); // the system's own APPWIDGET_UPDATE carries no AppID
		// The widget's first update carries no AppID, so it keeps the app name instead of loading
		// anything.
		assertEquals(app.getString(R.string.app_name), widgetText(id));
		app.sendBroadcast(new Intent(app, CheckAlarmReceiver.class));
		assertNothingChecked();
	}
}
