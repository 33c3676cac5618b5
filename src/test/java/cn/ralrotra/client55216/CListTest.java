/*
 * Robolectric tests for CListActivity, reached from main's channel cells, the new-items menu
 * entry, a login whose home is the list itself, and the widget's content click. They cover titles,
 * rows, item actions, catalog drill-down and back, paging by the "more" row and by scrolling,
 * refresh, home, and failed loads with their dialogs. The static helpers here are shared with
 * CListScreensTest. Loads are asynchronous, so loaded and TestSupport.waitFor poll until an item
 * adapter or a dialog appears.
 */
package cn.ralrotra.client55216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** CListActivity: lists and catalogs opened from main, paging, refresh, back, item actions, failures. */
@RunWith(RobolectricTestRunner.class)
public class CListTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** Taps channel cell pos in main and returns the intent that it starts. */
	static Intent tapChannel(main m, int pos) {
		GridView grid = m.findViewById(R.id.gridview);
		// Clicks with a null view; position also serves as the id.
		grid.performItemClick(null, pos, pos);
		return shadowOf(m).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails early if the tap routed to a different screen than expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent started(Activity a) {
		// Idles first so starts posted to the main looper are recorded before reading.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static CListActivity loaded(final CListActivity a) throws Exception {
		// Either adapter type means the load finished, whether it returned items or a catalog.
		TestSupport.waitFor(() -> a.listView.getAdapter() instanceof CListActivity.CItemAdapter
				|| a.listView.getAdapter() instanceof CListActivity.LItemAdapter);
		return a;
	}

	static View row(AdapterView<?> list, int i) {
		// A fresh view built with a null convertView, not the one on screen; tests click on these
		// built rows directly.
		return list.getAdapter().getView(i, null, list);
	}

	static String title(AdapterView<?> list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.title)).getText().toString();
	}

	static String[] items(AlertDialog d) {
		// Copies the dialog's items to strings so they can be compared by value.
		CharSequence[] c = shadowOf(d).getItems();
		String[] s = new String[c.length];
		for (int i = 0; i < c.length; i++) s[i] = c[i].toString();
		return s;
	}

	@Test
	public void bigIconListOpensItemsAndPostsTheFavouriteOnce() throws Exception {
		CListActivity a = loaded(open(CListActivity.class, tapChannel(MainTest.startAs("demo", "demo123"), 5)));
		assertEquals("大图列表", a.getTitle().toString());
		assertEquals(3, a.listView.getAdapter().getCount());
		assertEquals("城市夜景", title(a.listView, 0));
		// Integer division, for example 480 / 3 = 160, so the image URL must ask for
		// LimitWidth=160.
		int w = a.getWindowManager().getDefaultDisplay().getWidth() / 3;
		assertTrue(a.listInfo.CItems.get(0).IMG.contains("LimitWidth=" + w + "&"));
		row(a.listView, 0).performClick();
		Intent show = started(a);
		assertEquals(ContentShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("6003", show.getStringExtra("SourceID"));
		Button fav = row(a.listView, 0).findViewById(R.id.actionbtn);
		assertEquals("收藏", fav.getText().toString());
		fav.performClick();
		// The favourite is posted in the background; wait for the result dialog, whose message
		// reports a total of one.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "提示".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals("已收藏“城市夜景”，收藏夹共 1 条", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void catalogDrillsDownAndComesBackThroughBackParam() throws Exception {
		CListActivity a = loaded(open(CListActivity.class, tapChannel(MainTest.startAs("demo", "demo123"), 6)));
		View back = a.findViewById(R.id.backcata);
		// The back control is hidden at the top level of the catalog.
		assertEquals(View.GONE, back.getVisibility());
		assertEquals("科技", title(a.listView, 0));
		Button several = row(a.listView, 0).findViewById(R.id.actionbtn);
		// ">>" marks a row with several actions; pressing it opens a chooser.
		assertEquals(">>", several.getText().toString());
		several.performClick();
		assertEquals("直接看电脑", items(ShadowAlertDialog.getLatestAlertDialog())[1]);
		row(a.listView, 1).findViewById(R.id.actionbtn).performClick();
		// A row with one action starts it at once, passing its ActionParam.
		assertEquals("&CataID=2", started(a).getStringExtra("ActionParam"));

		row(a.listView, 0).performClick();
		loaded(a);
		// Drilling into a category appends it to the title and shows the back control.
		assertEquals("分类浏览 > 科技", a.getTitle().toString());
		assertEquals(View.VISIBLE, back.getVisibility());
		row(a.listView, 0).performClick();
		loaded(a);
		assertEquals("手机续航对比", title(a.listView, 0));
		// Back is consumed and goes up one level instead of closing the screen.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		loaded(a);
		assertEquals("手机", title(a.listView, 0));
		// The back control returns to the top level and hides itself again.
		back.performClick();
		loaded(a);
		assertEquals("分类浏览", a.getTitle().toString());
		assertEquals("生活", title(a.listView, 1));
		assertEquals(View.GONE, back.getVisibility());
	}

	@Test
	public void newItemsFromTheMenuPageOnAndRefreshStartsOver() throws Exception {
		main m = MainTest.startAs("demo", "demo123");
		Menu menu = new RoboMenu(m);
		// Fills the RoboMenu the way the activity would; item id 1 is the new-items entry.
		m.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(1)).click();
		final CListActivity a = loaded(open(CListActivity.class, started(m)));
		assertEquals("", a.SourceID);
		assertEquals("", a.ActionParam);
		final ListView list = a.listView;
		// Ten items plus the "查看更多" row at index 10.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("查看更多", title(list, 10));
		View more = row(list, 10);
		more.performClick();
		more.performClick();
		// Clicking twice still advances only one page, so a click while a page loads is ignored.
		assertEquals(2, a.CurrentPage);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 21);
		// Selecting the last row loads the next page by itself: 21 becomes 31, then 32 when the
		// final page adds one item.
		list.setSelection(20);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 31);
		list.setSelection(30);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 32);
		assertEquals("欢迎使用追信客户端", title(list, 31));
		row(list, 31).findViewById(R.id.actionbtn).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("查看评论", items(chooser)[2]);
		// The third choice opens the item's comments as another CListActivity keyed by the item's
		// SourceID.
		shadowOf(chooser).clickOnItem(2);
		Intent comments = started(a);
		assertEquals(CListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("1001", comments.getStringExtra("SourceID"));

		// Refresh drops the extra pages and returns to the first ten plus the "more" row.
		a.findViewById(R.id.refreshbtn).performClick();
		loaded(a);
		assertEquals(11, list.getAdapter().getCount());
		a.findViewById(R.id.backhome).performClick();
		Intent home = started(a);
		assertEquals(main.class.getName(), home.getComponent().getClassName());
		// Home reuses the existing main by clearing the activities above it; no other flag is set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void rowWithTwoActionsOffersBoth() throws Exception {
		main m = MainTest.startAs("single", "single123");
		// This login shows the list inside main, hosted under "subActivity" in its
		// LocalActivityManager.
		CListActivity a = loaded((CListActivity) m.getLocalActivityManager().getActivity("subActivity"));
		row(a.listView, 0).findViewById(R.id.actionbtn).performClick();
		assertEquals("[查看, 收藏, 评论, 取消]", Arrays.toString(items(ShadowAlertDialog.getLatestAlertDialog())));
	}

	@Test
	public void failedListOffersSuggestionsAndRetry() throws Exception {
		CListActivity a = open(CListActivity.class, tapChannel(MainTest.startAs("demo", "demo123"), 12));
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示:该栏目正在维护，暂时无法访问", shadowOf(d).getTitle().toString());
		assertEquals("[去看新闻, 重试, 关闭]", Arrays.toString(items(d)));
		assertEquals("该栏目正在维护，暂时无法访问", ((TextView) row(a.listView, 0).findViewById(R.id.loadingtext)).getText().toString());
		// Retry loads again and fails again; on the new dialog, the first item opens the news list
		// ZID 1, ActionID 100.
		shadowOf(d).clickOnItem(1);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent news = started(a);
		assertEquals(1, news.getIntExtra("ZID", 0));
		assertEquals(100, news.getIntExtra("ActionID", 0));
	}

	@Test
	public void listThatMayNotBeRetriedOffersOnlyClose() throws Exception {
		// The widget's content click without a login opens the list. Its failure asks for a login
		// and offers no retry or suggestion.
		new ZhuiWidget().onReceive(RuntimeEnvironment.getApplication(), new Intent("ContentClick"));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		open(CListActivity.class, intent);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示:请先登录", shadowOf(d).getTitle().toString());
		assertEquals("[关闭]", Arrays.toString(items(d)));
	}
}
