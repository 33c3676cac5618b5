/*
 * Robolectric tests for the grid, gallery, image-text grid and full list screens, reached by
 * tapping main's channel cells 1 to 4 after a demo login. They reuse the CListTest helpers to open
 * screens, build rows and collect started intents. openList instead builds a screen straight from
 * an ActionItem through ActionHandle.GetIntent, so one list can be shown under every UIControl.
 * Loads finish asynchronously, so each test polls adapter contents or dialogs before asserting.
 */
package cn.ralrotra.client55216;

import static cn.ralrotra.client55216.CListTest.open;
import static cn.ralrotra.client55216.CListTest.row;
import static cn.ralrotra.client55216.CListTest.started;
import static cn.ralrotra.client55216.CListTest.tapChannel;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.component.MyGridImageTextItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The grid, gallery, image-text grid and full list screens, opened from main's channels. */
@RunWith(RobolectricTestRunner.class)
public class CListScreensTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	static void assertOpens(String sourceId, Intent intent) {
		// Items open in ContentShowActivity, identified by their SourceID extra.
		assertEquals(ContentShowActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(sourceId, intent.getStringExtra("SourceID"));
	}

	static Bitmap bitmap(ImageView v) {
		// Null until the view holds a BitmapDrawable, so callers can poll for a loaded image.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void gridShowsPicturesPagesWithTheMoreTileAndRefreshesFromPageOne() throws Exception {
		final CListGridActivity a = open(CListGridActivity.class, tapChannel(MainTest.startAs("demo", "demo123"), 1));
		final GridView grid = a.findViewById(R.id.gridcatalist);
		TestSupport.waitFor(() -> grid.getAdapter() != null);
		assertEquals("图片墙", a.getTitle().toString());
		// Six pictures plus the "more" tile at index 6.
		assertEquals(7, grid.getAdapter().getCount());
		final ImageView first = (ImageView) row(grid, 0);
		// Waits for the downloaded picture, which must arrive 90 by 67 pixels.
		TestSupport.waitFor(() -> bitmap(first) != null && bitmap(first).getWidth() == 90);
		assertEquals(67, bitmap(first).getHeight());
		first.performClick();
		assertOpens("2008", started(a));
		ImageView more = (ImageView) row(grid, 6);
		assertEquals(R.drawable.icon90_more, shadowOf(more.getDrawable()).getCreatedFromResId());
		more.performClick();
		// The "more" tile loads the next page, which here adds one cell.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 8);
		a.findViewById(R.id.refreshbtn).performClick();
		// Refresh reloads from page one, back to seven cells.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 7);
	}

	@Test
	public void galleryPagesToItsLastItemAndTheCaptionNamesTheSelectedPicture() throws Exception {
		final CListGalleryActivity a = open(CListGalleryActivity.class, tapChannel(MainTest.startAs("demo", "demo123"), 2));
		final Gallery gallery = a.findViewById(R.id.galleryimg);
		TestSupport.waitFor(() -> gallery.getAdapter() != null);
		// Two pictures plus the "more" tile.
		assertEquals(2 + 1, gallery.getAdapter().getCount());
		assertEquals(R.drawable.icon90_more, shadowOf(((ImageView) row(gallery, 2)).getDrawable()).getCreatedFromResId());
		gallery.performItemClick(null, 2, 2);
		// Paging replaces the tile with the next page's single item and adds no new tile, so the
		// count stays 3.
		TestSupport.waitFor(() -> "云海".equals(((Model.CItem) gallery.getAdapter().getItem(2)).Title));
		assertEquals(3, gallery.getAdapter().getCount());

		// Selecting a picture updates the caption and comment views beneath the gallery.
		gallery.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		TextView caption = a.findViewById(R.id.gallery_txt);
		assertEquals("星空", caption.getText().toString());
		assertEquals("高原星空", ((TextView) a.findViewById(R.id.gallery_comment)).getText().toString());
		caption.performClick();
		assertOpens("3002", started(a));
		gallery.performItemClick(null, 2, 2);
		// Position 2 is now a real item, so clicking it opens that item instead of paging.
		assertOpens("3001", started(a));
	}

	/** Waits for a failed-status dialog other than `before`. */
	static AlertDialog failure(AlertDialog before) throws Exception {
		// Passing null accepts the first failure dialog. Passing the previous one requires a newly
		// shown dialog whose title has the failed-status prefix.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("提示:"));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Builds the screen that ActionHandle opens for the list ZID:ActionID shown as UIControl ui. */
	static Activity openList(int zid, int actionId, int ui) throws Exception {
		Model.ActionItem list = new Model.ActionItem();
		list.ZID = zid;
		list.ActionID = actionId;
		// ActionType 1 with this ZID and ActionID leads GetIntent to a list screen, whose class
		// depends on ui.
		list.ActionType = 1;
		list.UIControl = ui;
		Intent intent = ActionHandle.GetIntent(RuntimeEnvironment.getApplication(), list, "");
		// Builds whatever activity class the intent names, so each UIControl value opens its own
		// screen.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	@Test
	public void failedStatusKeepsItsMessageAndRefreshAsksAgainOnEveryListScreen() throws Exception {
		// The list view id for each UIControl from 0 to 4; list 13:900 fails under every one of
		// them.
		int[] views = {R.id.catalist, R.id.gridcatalist, R.id.galleryimg, R.id.gridcatalist, R.id.catalist};
		AlertDialog shown = null;
		for (int ui = 0; ui < views.length; ui++) {
			Activity a = openList(13, 900, ui);
			shown = failure(shown);
			// Picks the third dialog item, after which the first row must still show the failure
			// message.
			shadowOf(shown).clickOnItem(2);
			View message = row((AdapterView<?>) a.findViewById(views[ui]), 0);
			assertEquals(a.getClass().getName(), "该栏目正在维护，暂时无法访问", ((TextView) message.findViewById(R.id.loadingtext)).getText().toString());
			a.findViewById(R.id.refreshbtn).performClick();
			// Refresh must request again and fail again, raising a new dialog; shown keeps the
			// last one so the next wait can tell them apart.
			shown = failure(shown);
		}
	}

	@Test
	public void imageTextGridShowsTitlesAndTapOpensTheItem() throws Exception {
		final CListGridImgTxtActivity a = open(CListGridImgTxtActivity.class, tapChannel(MainTest.startAs("demo", "demo123"), 3));
		final GridView grid = a.findViewById(R.id.gridcatalist);
		TestSupport.waitFor(() -> grid.getAdapter() != null);
		// Three items plus the "more" tile at index 3.
		assertEquals(4, grid.getAdapter().getCount());
		MyGridImageTextItem cell = (MyGridImageTextItem) row(grid, 1);
		assertEquals("周末去哪儿", cell.mText.getText().toString());
		assertEquals("近郊徒步", cell.mComment.getText().toString());
		cell.performClick();
		assertOpens("4003", started(a));

		// The "more" tile, recycled for the first item: its image no longer pages.
		MyGridImageTextItem recycled = (MyGridImageTextItem) grid.getAdapter().getView(0, row(grid, 3), grid);
		recycled.mImage.performClick();
		// The count is unchanged, so tapping the image did not load another page.
		assertEquals(4, grid.getAdapter().getCount());
		recycled.performClick();
		assertOpens("4004", started(a));
	}

	/** A catalog row with one action, bound to a recycled row whose button was hidden (no actions). */
	@Test
	public void recycledCatalogRowShowsItsOneActionOnBothListScreens() throws Exception {
		// UIControl 0 and 4 both use the catalist view, so the same binding is checked on both
		// screens.
		for (int ui : new int[] {0, 4}) {
			Activity a = openList(7, 100, ui);
			final AdapterView<?> list = a.findViewById(R.id.catalist);
			TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
			// Binds row 1 into row 2's view; binding must reset the button's visibility and text
			// rather than keep the hidden state.
			Button one = list.getAdapter().getView(1, row(list, 2), list).findViewById(R.id.actionbtn);
			assertEquals(a.getClass().getName(), View.VISIBLE, one.getVisibility());
			assertEquals("打开本类", one.getText().toString());
		}
	}

	@Test
	public void fullListOpensItemsCommentsThumbnailsAndFooterActions() throws Exception {
		final CListFullActivity a = open(CListFullActivity.class, tapChannel(MainTest.startAs("demo", "demo123"), 4));
		// A loading adapter is in place first; wait until the item adapter replaces it.
		TestSupport.waitFor(() -> a.listView.getAdapter() instanceof CListFullActivity.CItemAdapter);
		assertEquals("讨论区", a.getTitle().toString());
		row(a.listView, 0).performClick();
		assertOpens("5003", started(a));
		row(a.listView, 0).findViewById(R.id.actionbtn).performClick();
		// A row with a thumbnail offers view, comment and large-image actions in a dialog instead
		// of one button.
		assertEquals("[查看, 评论, 看大图, 取消]", Arrays.toString(CListTest.items(ShadowAlertDialog.getLatestAlertDialog())));
		View thumb = row(a.listView, 0).findViewById(R.id.imgsmall);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		thumb.performClick();
		Intent viewer = started(a);
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the picture's own source id, not the item's 5003.
		assertEquals("post3", viewer.getStringExtra("SourceID"));

		View second = row(a.listView, 1);
		// The second row has no picture, so its thumbnail is GONE and its single action appears as
		// the button text.
		assertEquals(View.GONE, second.findViewById(R.id.imgsmall).getVisibility());
		Button comment = second.findViewById(R.id.actionbtn);
		assertEquals("评论", comment.getText().toString());
		comment.performClick();
		Intent form = started(a);
		assertEquals(ActionActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("5002", form.getStringExtra("SourceID"));

		LinearLayout footer = a.findViewById(R.id.actionitemsout);
		// The footer holds one button per list-level action, here a single post action with
		// ActionID 300.
		assertEquals(1, footer.getChildCount());
		footer.getChildAt(0).performClick();
		Intent post = started(a);
		assertEquals(ActionActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(300, post.getIntExtra("ActionID", 0));
	}
}
