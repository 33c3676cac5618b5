/*
 * Robolectric tests for the screens behind main's channels. They cover ContentShowActivity's
 * rendered pages and its link schemes, back navigation, menu options and error retries, as well as
 * the web, image and video viewers. openChannel clicks a grid cell and open builds whatever
 * activity that click started. tap hands a link to the page's WebViewClient, and waitPage polls
 * until a new loadDataWithBaseURL record exists and the activity's loading flag is off. Because
 * pages are told apart by the identity of that record, the record named before must be captured
 * ahead of the action that starts the load.
 */
package cn.ralrotra.client55216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import apistub.ApiStub;
import cn.ralrotra.client55216.api.Func;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** Content pages (type 2), web pages (10), the image viewer (11) and the video viewer (12). */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from TestSupport's fresh state.
		TestSupport.freshStart();
	}

	/** Clicks the channel with this ZID on main and builds the activity that the click starts. */
	static <T extends Activity> T openChannel(main m, int zid, Class<T> cls) {
		GridView grid = m.findViewById(R.id.gridview);
		// Clicks each grid index whose ZID matches, passing a null view. If nothing matches,
		// nothing starts and open throws on the null intent.
		for (int i = 0; i < main.zidlist.ZIDInfos.size(); i++)
			if (main.zidlist.ZIDInfos.get(i).ZID == zid) grid.performItemClick(null, i, i);
		return open(m, cls);
	}

	static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Takes the most recently started intent, checks that it targets cls, and builds that
		// activity through setup().
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static ShadowWebView web(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.contentwebview));
	}

	/** Waits until a load after `before` has rendered, and returns the page's HTML. */
	static String waitPage(ContentShowActivity a, Object before) throws Exception {
		// The comparison is by reference, so a repeated load counts as new even when its HTML is
		// identical. Passing null as before waits for the first load.
		TestSupport.waitFor(() -> web(a).getLastLoadDataWithBaseURL() != before && !a.loading);
		return web(a).getLastLoadDataWithBaseURL().data;
	}

	/** Taps a link of the page, as the WebView passes it to the app, and waits for the new page. */
	static String tap(ContentShowActivity a, String link) throws Exception {
		Object before = web(a).getLastLoadDataWithBaseURL();
		// A true return means the app handled the link itself instead of letting the WebView
		// navigate.
		assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading((WebView) a.findViewById(R.id.contentwebview), link));
		return waitPage(a, before);
	}

	/** Channel 8 of main, the about page. */
	static ContentShowActivity about() throws Exception {
		// Channel 8 of the anonymous start opens ContentShowActivity directly. Passing null waits
		// for the first rendered page.
		ContentShowActivity a = openChannel(MainTest.startMain(), 8, ContentShowActivity.class);
		waitPage(a, null);
		return a;
	}

	static String title(Activity a) {
		// Reads the window's title view, which the activity sets to the page title.
		return ((TextView) a.findViewById(android.R.id.title)).getText().toString();
	}

	@Test
	public void contentPageShowsHeaderItemsAndActions() throws Exception {
		ContentShowActivity a = about();
		String html = web(a).getLastLoadDataWithBaseURL().data;
		assertEquals("关于本应用", title(a));
		assertTrue(html.contains("color:#2222ff\">关于本应用</div>"));
		assertTrue(html.contains("来源:追信开发组</div><hr"));
		assertTrue(html.contains("<div style=\"color:#224488;\"><strong>追信客户端</strong></div>"));
		assertTrue(html.contains("<a href=\"nav:2\">第二部分：图片与媒体</a>"));
		assertTrue(html.contains("<center><a href=\"action:0\">我要留言</a></center>"));
		// The refresh button stays hidden on this page but shows on the live page in
		// linkOpensTheLinkedPageAndRefreshReloadsIt.
		assertEquals(View.GONE, a.findViewById(R.id.refreshbtn).getVisibility());
		LinearLayout actions = a.findViewById(R.id.actionitemsout);
		assertEquals(2, actions.getChildCount());
		// action:0 maps to the page's first action, the form opened in ActionActivity with
		// ActionID 350. The second action view opens channel 1.
		assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(null, "action:0"));
		Intent form = shadowOf(a).getNextStartedActivity();
		assertEquals(ActionActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(350, form.getIntExtra("ActionID", 0));
		actions.getChildAt(1).performClick();
		assertEquals(1, open(a, CListActivity.class).getIntent().getIntExtra("ZID", 0));
	}

	/** Confirms the dialog that a link of the page asks, and returns the intent that it starts. */
	static Intent confirm(ContentShowActivity a, String link) {
		// The return value is ignored. The link shows a confirmation dialog, and only its positive
		// button, once the looper is idled, starts the intent.
		web(a).getWebViewClient().shouldOverrideUrlLoading(null, link);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void navShowsItsPartAndImgAsksThenOpensTheViewer() throws Exception {
		ContentShowActivity a = about();
		String html = tap(a, "nav:2");
		assertTrue(html.contains("【第二部分】"));
		// Splitting on the ImageShow prefix gives 3 pieces, which means the part holds exactly two
		// inline images limited in width.
		assertEquals(3, html.split("src=\"" + ApiStub.baseUrl() + "/utility/ImageShow.ashx\\?LimitWidth=").length);
		assertTrue(html.contains("<a href=\"img:about_photo\"><img"));
		assertTrue(html.contains("<a href=\"video:" + ApiStub.baseUrl() + "/files/demo.3gp\">演示视频</a>"));
		// img: asks first, with the message checked next, and then opens ImageViewerActivity with
		// the source id. down: opens the file URL as the intent's data.
		Intent viewer = confirm(a, "img:about_photo");
		assertEquals("即将打开原始图片，可能较大，请确认", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("about_photo", viewer.getStringExtra("SourceID"));
		String file = ApiStub.baseUrl() + "/files/manual.txt";
		assertEquals(file, confirm(a, "down:" + file).getDataString());

		// Neither link replaced the page: a reload (夜间模式) shows the same part again.
		RoboMenu menu = new RoboMenu(a);
		// Creating the options menu into a RoboMenu lets the test click items directly. Item 5
		// switches the night setting and renders again the part that is currently shown.
		a.onCreateOptionsMenu(menu);
		Object before = web(a).getLastLoadDataWithBaseURL();
		((RoboMenuItem) menu.findItem(5)).click();
		assertTrue(waitPage(a, before).contains("【第二部分】"));
	}

	@Test
	public void backAfterANavPartOnTheLinkedPageShowsTheFirstPage() throws Exception {
		// Channel 1 opens a tab group. Tab 0 holds a ContentShowActivity whose first page is
		// loaded before any link is followed.
		ContentActivityGroup group = openChannel(MainTest.startMain(), 1, ContentActivityGroup.class);
		GridView tabs = group.findViewById(R.id.TopBar);
		tabs.getAdapter().getView(0, null, tabs).performClick();
		ContentShowActivity a = (ContentShowActivity) group.getLocalActivityManager().getCurrentActivity();
		waitPage(a, null);
		tap(a, "link:about");
		// nav:1 only switches parts within the linked page.
		assertTrue(tap(a, "nav:1").contains("【第一部分】"));
		Object before = web(a).getLastLoadDataWithBaseURL();
		a.findViewById(R.id.browserback).performClick();
		// Back skips that part and returns to the channel's first page.
		assertTrue(waitPage(a, before).contains("这里汇集每天的要闻。"));
	}

	@Test
	public void backAfterALinkToAnEarlierPageShowsThePageBetween() throws Exception {
		// The history runs about, then live, then about again. Back from the last page must show
		// live, the page between, rather than the earlier about.
		ContentShowActivity a = about();
		tap(a, "nav:1");
		tap(a, "link:live");
		tap(a, "link:about");
		Object before = web(a).getLastLoadDataWithBaseURL();
		a.findViewById(R.id.browserback).performClick();
		assertTrue(waitPage(a, before).contains("已刷新"));
		assertEquals("实时状态", title(a));
	}

	@Test
	public void linkOpensTheLinkedPageAndRefreshReloadsIt() throws Exception {
		ContentShowActivity a = about();
		// The server's counter is at 0 on the first load and at 1 after refresh, which proves that
		// refresh fetches the page again rather than re-rendering it.
		assertTrue(tap(a, "link:live").contains("已刷新&nbsp;0&nbsp;次"));
		assertEquals("实时状态", title(a));
		View refresh = a.findViewById(R.id.refreshbtn);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		Object before = web(a).getLastLoadDataWithBaseURL();
		refresh.performClick();
		assertTrue(waitPage(a, before).contains("已刷新&nbsp;1&nbsp;次"));
	}

	@Test
	public void orgHtmlShowsAsItIsAndBrowserbackGoesBack() throws Exception {
		ContentShowActivity a = about();
		tap(a, "nav:1");
		tap(a, "link:orghtml");
		// orghtml pages are loaded as they are, with the page URL as the base URL.
		ShadowWebView.LoadDataWithBaseURL page = web(a).getLastLoadDataWithBaseURL();
		assertEquals(ApiStub.baseUrl() + "/web/page.html?u=orghtml", page.baseUrl);
		assertTrue(page.data.startsWith("<html><head><meta charset=\"utf-8\"><title>原始网页</title>"));
		assertEquals("原始网页示例", title(a));
		View back = a.findViewById(R.id.browserback);
		// browserback appears on this page. It returns to the about page and hides again.
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(waitPage(a, page).contains("color:#2222ff\">关于本应用</div>"));
		assertEquals(View.GONE, back.getVisibility());
	}

	@Test
	public void menuOptionsRenderOrReloadThePage() throws Exception {
		ContentShowActivity a = about();
		tap(a, "nav:2");
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		Object before = web(a).getLastLoadDataWithBaseURL();
		((RoboMenuItem) menu.findItem(1)).click();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(waitPage(a, before).contains("font-size:x-large"));
		before = web(a).getLastLoadDataWithBaseURL();
		((RoboMenuItem) menu.findItem(5)).click();
		// Item 5 turns the background black and renames itself 白天模式.
		assertTrue(waitPage(a, before).contains("background-color:#000000"));
		assertEquals("白天模式", menu.findItem(5).getTitle().toString());
		before = web(a).getLastLoadDataWithBaseURL();
		((RoboMenuItem) menu.findItem(3)).click();
		String html = waitPage(a, before);
		assertTrue(html.contains("<a href=\"img:about_photo\">【图片】</a>"));
		// Item 3 replaces inline images with 【图片】 text links, so no ImageShow URL remains.
		assertFalse(html.contains("ImageShow.ashx"));
		before = web(a).getLastLoadDataWithBaseURL();
		((RoboMenuItem) menu.findItem(2)).click();
		assertTrue(waitPage(a, before).contains("【第二部分】"));
		// Item 2 renders the part again and its title becomes 网页优化模式.
		assertEquals("网页优化模式", menu.findItem(2).getTitle().toString());
	}

	@Test
	public void failedStatusShowsReturnCodeAndRetries() throws Exception {
		ContentShowActivity a = about();
		// The latest dialog at this point comes from main's start. The failure is detected by a
		// different dialog appearing.
		AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
		web(a).getWebViewClient().shouldOverrideUrlLoading(null, "link:busy");
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != firstRun);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's title is 提示: followed by the failure message, and the window title shows
		// the same message.
		assertEquals("提示:服务器繁忙，请稍后重试", shadowOf(dialog).getTitle().toString());
		assertEquals("重试", shadowOf(dialog).getItems()[0].toString());
		assertEquals("服务器繁忙，请稍后重试", title(a));
		// Choosing 重试 asks again and fails again, so a new two-item dialog replaces this one.
		shadowOf(dialog).clickOnItem(0);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void webPageLoadsSourceWithTheUserNameAndRefreshes() throws Exception {
		WebActivity a = openChannel(MainTest.startAs("demo", "demo123"), 10, WebActivity.class);
		WebView view = a.findViewById(R.id.contentwebview);
		// The source URL carries the logged-in user's name as u.
		assertEquals(ApiStub.baseUrl() + "/web/page.html?u=demo", shadowOf(view).getLastLoadedUrl());
		a.findViewById(R.id.refreshbtn).performClick();
		// Refresh reloads the WebView instead of setting a new URL.
		assertEquals(1, shadowOf(view).getReloadInvocations());
		// Robolectric loads no pages, so onPageFinished is called by hand to check that the page
		// title is copied to the activity.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		assertEquals(view.getTitle(), a.getTitle().toString());
		assertEquals(View.GONE, a.findViewById(R.id.listHeader).getVisibility());
	}

	@Test
	public void imageViewerShowsTheFullImageAndSavesIt() throws Exception {
		ImageViewerActivity a = openChannel(MainTest.startAs("demo", "demo123"), 11, ImageViewerActivity.class);
		String html = shadowOf((WebView) a.findViewById(R.id.webimagecontent)).getLastLoadDataWithBaseURL().data;
		// Inside the HTML the query separators are escaped as &amp;.
		assertTrue(html.contains("<img src=\"" + ApiStub.baseUrl() + "/utility/ImageShow.ashx?ShowOrg=1&amp;U=photo_lake&amp;"));
		a.findViewById(R.id.savebtn).performClick();
		// The saved file is named by the MD5 hex of the source id.
		File saved = new File(Environment.getExternalStorageDirectory(), "Downlaods/" + Func.EncodeMD5Hex("photo_lake") + ".png");
		assertEquals("文件已经保存到：" + saved.getPath(), ShadowToast.getTextOfLatestToast());
		try (DataInputStream in = new DataInputStream(new FileInputStream(saved))) {
			// A PNG starts with an 8-byte signature, then the IHDR chunk's 4-byte length and
			// 4-byte type, which makes 16 bytes. Its width and height follow as big-endian ints,
			// and DataInputStream reads big-endian, giving 400 by 300.
			in.skipBytes(16);
			assertEquals(400, in.readInt());
			assertEquals(300, in.readInt());
		}
	}

	@Test
	public void videoOpensTheViewerOnTheSourceUrl() throws Exception {
		VideoViewerActivity a = openChannel(MainTest.startAs("demo", "demo123"), 12, VideoViewerActivity.class);
		VideoView video = a.findViewById(R.id.video_view);
		assertTrue(video.isShown());
		assertEquals(ApiStub.baseUrl() + "/files/demo.3gp", shadowOf(video).getVideoURIString());
		// The viewer is on screen, points at the source URL and has been told to start playing.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}
}
