/*
 * Robolectric tests for main's channel screen, the tabs a channel opens, the bottom bar, ZIDManage
 * and the notice dialogs. Each test starts main through MainTest, either anonymously or as a named
 * user. The helpers work as a round trip. openManage taps the last bottom-bar cell, keeps the
 * for-result intent in manageRequest and builds ZIDManage from it. backToMain then returns
 * ZIDManage's result code to main with that same intent, so openManage must run first. names and
 * channel read the static main.zidlist, so they show whatever main loaded last.
 */
package cn.ralrotra.client55216;

import static cn.ralrotra.client55216.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.component.MyTabImageTextItem;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/** The channel screen, channel tabs, bottom bar, channel management and the daily notice. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, because the helpers below read static state such as main.zidlist
		// and manageRequest, which outlive a single test instance.
		TestSupport.freshStart();
	}

	static void tap(AdapterView<?> view, int position) {
		// Builds the row's view and passes the position again as the row id, so the AdapterView's
		// item-click listener runs as it would on a real tap.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	static int channel(String name) {
		// Returns the index of the first channel whose ZName matches, or -1 when none does.
		for (int i = 0; i < main.zidlist.ZIDInfos.size(); i++) if (main.zidlist.ZIDInfos.get(i).ZName.equals(name)) return i;
		return -1;
	}

	static List<String> names() {
		// Keeps zidlist order, so comparing the result with List.of also checks the channel order.
		List<String> out = new ArrayList<>();
		for (Model.ZIDInfo z : main.zidlist.ZIDInfos) out.add(z.ZName);
		return out;
	}

	/**
	 * Written by openManage and read by backToMain, so each openManage call replaces the request
	 * that the next backToMain answers.
	 */
	static Intent manageRequest;

	/** 更多频道 on the bottom bar: ZIDManage, built from the intent main starts, with its list loaded. */
	static ZIDManage openManage(main m) throws Exception {
		GridView bar = m.findViewById(R.id.BottomBar);
		// The last cell starts ZIDManage. With the four cells of the anonymous bar that is index
		// 3.
		tap(bar, bar.getAdapter().getCount() - 1);
		// Robolectric records activities started for a result rather than running them. This takes
		// the most recent one so it can be checked and then built by hand.
		ShadowActivity.IntentForResult request = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(ZIDManage.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(main.REQUEST_ZIDMANAGE, request.requestCode);
		manageRequest = request.intent;
		ZIDManage zm = Robolectric.buildActivity(ZIDManage.class, request.intent).setup().get();
		// The list fills asynchronously, so this polls until the adapter is a LItemAdapter before
		// any row is read.
		waitFor(() -> zm.listView.getAdapter() instanceof ZIDManage.LItemAdapter);
		return zm;
	}

	/** Hands ZIDManage's result back to main and waits for whatever load that starts. */
	static void backToMain(main m, ZIDManage zm) throws Exception {
		// ZIDManage must already be finishing, through backhome or the back key, so that its
		// result code is set. MainTest.result then delivers that code with the original request
		// intent and waits for main's reload.
		assertTrue(zm.isFinishing());
		MainTest.result(m, manageRequest, shadowOf(zm).getResultCode());
	}

	/** The add/remove button of the channel's row in ZIDManage. */
	static Button button(ZIDManage zm, int zid) {
		AdapterView<?> list = zm.listView;
		// Finds the row by the item's ZID rather than by position, builds that row's view with
		// getView and returns its actionbtn.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Model.ZIDInfo) list.getAdapter().getItem(i)).ZID == zid)
				return list.getAdapter().getView(i, null, list).findViewById(R.id.actionbtn);
		throw new AssertionError("no row for ZID " + zid);
	}

	static Bitmap image(View cell, int id) {
		// The casts assume the ImageView holds a BitmapDrawable; any other drawable fails the test
		// with a ClassCastException.
		return ((BitmapDrawable) ((ImageView) cell.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void gridShowsChannelIconsThatAreDownloadedOnceThenReadFromTheCache() throws Exception {
		main m = MainTest.startMain();
		GridView grid = m.findViewById(R.id.gridview);
		assertEquals(View.GONE, m.findViewById(R.id.catalist).getVisibility());
		assertEquals(List.of("新闻", "关于", "留言板", "网站"), names());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("新闻", ((TextView) cell.findViewById(R.id.ItemText)).getText().toString());
		// The first load's icon is 64 pixels wide. The later check for 5 proves the reload read
		// the rewritten cache file instead of downloading again.
		assertEquals(64, image(cell, R.id.ItemImage).getWidth());
		// One cache file per channel icon and per menu icon; make each a 5x5 image the server never sends.
		File[] cached = m.getFilesDir().listFiles((dir, name) -> name.startsWith("ZHUI_ICONCACHE_"));
		// The anonymous user's four channel icons plus the two menu icons on the bottom bar.
		assertEquals(4 + 2, cached.length);
		for (File f : cached) ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "png", f);

		// Going to ZIDManage and straight back through backhome makes main reload, which is what
		// reads the cache.
		ZIDManage zm = openManage(m);
		zm.findViewById(R.id.backhome).performClick();
		backToMain(m, zm);
		// A width of 5 can only come from the files rewritten above, for both a grid cell and a
		// bottom-bar cell.
		assertEquals(5, image(grid.getAdapter().getView(0, null, grid), R.id.ItemImage).getWidth());
		GridView bar = m.findViewById(R.id.BottomBar);
		assertEquals(5, image(bar.getAdapter().getView(0, null, bar), R.id.ItemImage).getWidth());
	}

	@Test
	public void listModeShowsRowsWithTheChannelComment() throws Exception {
		main m = MainTest.startAs("lister", "lister123");
		ListView list = m.findViewById(R.id.catalist);
		// This user's channels come as a list, so the grid stays hidden and the rows carry a
		// summary line.
		assertEquals(View.GONE, m.findViewById(R.id.gridview).getVisibility());
		assertEquals(6, list.getAdapter().getCount());
		View row = list.getAdapter().getView(channel("讨论区"), null, list);
		assertEquals("讨论区", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("网友讨论", ((TextView) row.findViewById(R.id.summary)).getText().toString());
		assertNotNull(image(row, R.id.listicon));
	}

	@Test
	public void singleChannelShowsItsFirstActionInsideMain() throws Exception {
		main m = MainTest.startAs("single", "single123");
		// With one channel, main embeds that channel's activity in Container under the id
		// subActivity instead of showing a grid.
		assertEquals(View.VISIBLE, m.findViewById(R.id.Container).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.gridview).getVisibility());
		assertEquals(1 + 2, ((GridView) m.findViewById(R.id.BottomBar)).getAdapter().getCount());
		CListActivity inner = (CListActivity) m.getLocalActivityManager().getActivity("subActivity");
		// The embedded CListActivity knows it runs inside main through innerMode.
		assertTrue(inner.innerMode);
		assertEquals(14, inner.zid);
		// The inner list loads asynchronously; this waits for its three rows before checking that
		// the footer is hidden.
		waitFor(() -> inner.listView.getAdapter().getCount() == 3);
		assertEquals(View.GONE, inner.findViewById(R.id.footerList).getVisibility());

		// A second channel, then 首页: the grid holds both and the embedded channel is gone.
		ZIDManage zm = openManage(m);
		// Adding ZID 1 gives the user two channels, so the reload switches main to the grid.
		button(zm, 1).performClick();
		zm.findViewById(R.id.backhome).performClick();
		backToMain(m, zm);
		assertEquals(View.GONE, m.findViewById(R.id.Container).getVisibility());
		GridView grid = m.findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void channelWithSeveralActionsOpensTabsAndOneActionOpensDirectly() throws Exception {
		main m = MainTest.startAs("lister", "lister123");
		ListView list = m.findViewById(R.id.catalist);
		// 专题 has several actions, so the tap starts ContentActivityGroup, whose TopBar has one tab
		// per action.
		tap(list, channel("专题"));
		Intent intent = shadowOf(m).getNextStartedActivity();
		ContentActivityGroup group = Robolectric.buildActivity(ContentActivityGroup.class, intent).setup().get();
		GridView top = group.findViewById(R.id.TopBar);
		assertEquals(2, top.getAdapter().getCount());
		MyTabImageTextItem daily = (MyTabImageTextItem) top.getAdapter().getView(0, null, top);
		MyTabImageTextItem catalog = (MyTabImageTextItem) top.getAdapter().getView(1, null, top);
		assertEquals("每日一读", daily.mText.getText().toString());
		// No IMG: the icon is toolbar_<ActionID>. With IMG: the server's 48x48 image replaces the placeholder.
		assertEquals(R.drawable.toolbar_100, shadowOf(catalog.mImage.getDrawable()).getCreatedFromResId());
		// The server image arrives asynchronously, so this polls until the placeholder has been
		// swapped for the 48-pixel bitmap.
		waitFor(() -> ((BitmapDrawable) daily.mImage.getDrawable()).getBitmap().getWidth() == 48);

		// The DefaultAction tab (分类, ZID 7) opens first and is the highlighted one.
		CListActivity shown = (CListActivity) group.getLocalActivityManager().getCurrentActivity();
		assertEquals(7, shown.zid);
		assertTrue(shown.innerGroup);
		// The highlighted tab is recognised by its text colour being TabFontColor_Current while
		// the other tab's colour differs.
		int current = group.getResources().getColor(R.color.TabFontColor_Current);
		assertEquals(current, catalog.mText.getCurrentTextColor());
		assertFalse(current == daily.mText.getCurrentTextColor());

		daily.performClick();
		shown = (CListActivity) group.getLocalActivityManager().getCurrentActivity();
		assertEquals(14, shown.zid);
		// A tab click leaves exactly one child in the container, the newly shown activity's decor
		// view, so the previous tab's view has been removed.
		assertEquals(1, group.container.getChildCount());
		assertSame(shown.getWindow().getDecorView(), group.container.getChildAt(0));
		assertEquals(current, daily.mText.getCurrentTextColor());
		assertFalse(current == catalog.mText.getCurrentTextColor());

		// Uses main's list again. 关于 has a single action, so it starts ContentShowActivity
		// directly, with no tab group.
		tap(list, channel("关于"));
		Intent about = shadowOf(m).getNextStartedActivity();
		assertEquals(ContentShowActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("about", about.getStringExtra("SourceID"));
	}

	@Test
	public void bottomBarRunsMenuActionsOpensTheMenuAndChannelManagement() throws Exception {
		main m = MainTest.startMain();
		GridView bar = m.findViewById(R.id.BottomBar);
		// Four cells. Index 2 is 软件管理 and the last one opens channel management.
		assertEquals(2 + 2, bar.getAdapter().getCount());
		View config = bar.getAdapter().getView(2, null, bar);
		assertEquals("软件管理", ((TextView) config.findViewById(R.id.ItemText)).getText().toString());

		// The first cell runs a menu action, starting CListActivity with ZID 1 and ActionID 100.
		tap(bar, 0);
		Intent news = shadowOf(m).getNextStartedActivity();
		assertEquals(CListActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(1, news.getIntExtra("ZID", 0));
		assertEquals(100, news.getIntExtra("ActionID", 0));

		tap(bar, 2);
		// The 软件管理 cell opens the options menu through posted work. Idling the main looper lets
		// that work run before the menu is read; item 1 reads 登录 because nobody is logged in.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("登录", shadowOf(m).getOptionsMenu().findItem(1).getTitle().toString());

		// The last cell's request is checked inside openManage.
		openManage(m);
	}

	@Test
	public void channelManagementAddsRemovesOpensAndReloadsMain() throws Exception {
		main m = MainTest.startAs("lister", "lister123");
		ZIDManage zm = openManage(m);
		assertEquals(15, zm.listView.getAdapter().getCount());
		// ZID 14 is not yet among this user's channels and ZID 5 is. Each click flips the button
		// text between 未添加 and 已添加.
		Button daily = button(zm, 14), forum = button(zm, 5);
		assertEquals("未添加", daily.getText().toString());
		assertEquals("已添加", forum.getText().toString());
		daily.performClick();
		assertEquals("已添加", daily.getText().toString());
		forum.performClick();
		assertEquals("未添加", forum.getText().toString());

		((View) daily.getParent().getParent()).performClick();
		Intent open = shadowOf(zm).getNextStartedActivity();
		assertEquals(ContentActivityGroup.class.getName(), open.getComponent().getClassName());
		assertEquals(14, ((Model.ZIDInfo) open.getSerializableExtra("zidinfo")).ZID);

		// The back key finishes ZIDManage with RESULT_OK.
		zm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(zm).getResultCode());
		backToMain(m, zm);
		// In the reload, 讨论区 (ZID 5) is gone and 每日一读 (ZID 14) comes last.
		assertEquals(List.of("新闻", "分类浏览", "关于", "留言板", "专题", "每日一读"), names());
		assertEquals(6, ((ListView) m.findViewById(R.id.catalist)).getAdapter().getCount());
	}

	@Test
	public void moreMenuActionsThanChannelsStillLoads() throws Exception {
		main m = MainTest.startAs("lister", "lister123");
		ZIDManage zm = openManage(m);
		// Removing these five leaves only 分类浏览 (ZID 7).
		for (int zid : new int[] {1, 5, 8, 9, 15}) button(zm, zid).performClick();
		zm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		backToMain(m, zm);
		assertEquals(List.of("分类浏览"), names());
		// Two menu actions remain although there is one channel. main still finishes loading,
		// keeps both actions on the bar and embeds channel 7 as the single channel.
		assertEquals(2, main.zidlist.MenuActionItems.size());
		assertEquals(2 + 2, ((GridView) m.findViewById(R.id.BottomBar)).getAdapter().getCount());
		assertEquals(7, ((CListActivity) m.getLocalActivityManager().getActivity("subActivity")).zid);
	}

	@Test
	public void dailyNoticeIsShownOnceADayAndOffersTheUpdate() throws Exception {
		main m = MainTest.startAs("lister", "lister123");
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("欢迎使用追信！这是一条普通通知。", shadowOf(first).getMessage().toString());
		// 不再提醒 acknowledges the notice and stores its id as NotifyLastID in the login preferences.
		Button ack = first.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("不再提醒", ack.getText().toString());
		ack.performClick();
		// The click's work is posted, so the looper is idled before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", m.getSharedPreferences("login", 0).getString("NotifyLastID", ""));

		ZIDManage zm = openManage(m);
		zm.findViewById(R.id.backhome).performClick();
		backToMain(m, zm);
		// The latest dialog is still the same object, so the reload on the same day showed no new
		// notice.
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

		// The next day the notice after the acknowledged one comes, with a download.
		m.getSharedPreferences("login", 0).edit().putString("NotifyLastCheckDate", "2000-01-01").commit();
		// Once NotifyLastCheckDate is moved back, this reload checks for notices again and
		// receives the one after NotifyLastID, an update offer.
		zm = openManage(m);
		zm.findViewById(R.id.backhome).performClick();
		backToMain(m, zm);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 2.0，建议更新。", shadowOf(update).getMessage().toString());
		Button download = update.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("更新软件", download.getText().toString());
		download.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download link is built from the ApiURL string resource plus the update file's path.
		assertEquals(m.getString(R.string.ApiURL) + "/files/client-update.apk", view.getDataString());
	}
}
