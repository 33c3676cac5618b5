/*
 * Robolectric tests for action forms. They cover opening a channel's form from main or from an
 * action item's intent, the fields it builds, local validation, clearing, file and picture
 * attachments, reloading a subcategory list, submit results, and a result chooser. They also run a
 * type-4 action from a list row. Forms load and submit in the background, so tests wait on
 * IsLoadOver and then on the first new dialog that is not a ProgressDialog. Fields are found by
 * their parameter ID through ActionActivity.items rather than by view ids.
 */
package cn.ralrotra.client55216;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import apistub.ApiStub;
import cn.ralrotra.client55216.api.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** Action forms: ActionActivity, FileListActivity and type-4 submits through ActionHandle. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** The 留言板 channel's form, opened by tapping the channel on main (not logged in). */
	static ActionActivity feedbackFromMain() throws Exception {
		main m = MainTest.startMain();
		GridView grid = m.findViewById(R.id.gridview);
		for (int i = 0; i < main.zidlist.ZIDInfos.size(); i++)
			if (main.zidlist.ZIDInfos.get(i).ZID == 9) grid.performItemClick(null, i, i);
		// Tapping a channel starts ActionActivity without asking for a result, so it is taken from
		// the plain started-activity queue.
		return open(shadowOf(m).getNextStartedActivity());
	}

	/** Starts main as demo and builds the intent of channel 1's action with the given ActionID. */
	static Intent demoIntent(int actionId) throws Exception {
		main m = MainTest.startAs("demo", "demo123");
		// Only channel 1's action items are searched. The tests use ActionID 300 for the post form
		// and 100 for the list.
		for (Model.ActionItem ai : main.zidlist.ZIDInfos.get(0).ActionItems)
			if (ai.ActionID == actionId) return ActionHandle.GetIntent(m, ai, "");
		throw new AssertionError("no action " + actionId);
	}

	static ActionActivity open(Intent intent) throws Exception {
		assertEquals(ActionActivity.class.getName(), intent.getComponent().getClassName());
		final ActionActivity a = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
		// The form builds its fields after loading in the background. Waiting on IsLoadOver keeps
		// the test from reading items before they exist.
		TestSupport.waitFor(() -> a.IsLoadOver);
		return a;
	}

	static View field(ActionActivity a, String id) {
		for (ActionActivity.ParamItem item : a.items)
			if (item.i.ID.equals(id)) return item.v;
		throw new AssertionError("no field " + id);
	}

	static void type(ActionActivity a, String... idValue) {
		// Arguments come in id, value pairs, so an odd count would index past the end of the
		// array.
		for (int i = 0; i < idValue.length; i += 2)
			((EditText) field(a, idValue[i])).setText(idValue[i + 1]);
	}

	/** Presses the submit button with that name and waits for the dialog that follows. */
	static AlertDialog submit(ActionActivity a, String name) throws Exception {
		// The current dialog is remembered so the wait can tell a new one apart. A ProgressDialog
		// shown during the submit is skipped, since the result dialog follows it.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button(a.findViewById(R.id.actionll), name).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Button button(View v, String text) {
		// Searches depth-first by visible text and returns the first match, or null if no button
		// has that text.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) return b;
		}
		return null;
	}

	@Test
	public void formFromMainShowsTitleCommentFieldsAndSubmitButtons() throws Exception {
		ActionActivity a = feedbackFromMain();
		assertEquals("意见反馈", a.getTitle().toString());
		assertEquals("欢迎提出意见和建议", ((TextView) a.findViewById(R.id.catacomment)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.catalogtitlelayer).getVisibility());
		assertEquals("您的称呼", ((EditText) field(a, "Name")).getHint().toString());
		// Password-type parameters are masked, and multi-line text fields get at least three
		// lines.
		assertTrue(((EditText) field(a, "Pwd")).getTransformationMethod() instanceof PasswordTransformationMethod);
		assertTrue(((EditText) field(a, "Message")).getMinLines() >= 3);
		Spinner topic = (Spinner) field(a, "Topic");
		assertEquals(3, topic.getCount());
		assertEquals("投诉", topic.getSelectedItem());
		// A file parameter adds the file chooser button to the form.
		assertEquals(View.VISIBLE, a.fileselbtn.getVisibility());
		assertEquals("选择文件", a.fileselbtn.getText().toString());
		assertEquals(View.VISIBLE, button(a.findViewById(R.id.actionll), "提交").getVisibility());
	}

	@Test
	public void emptyRequiredFieldStopsTheSubmit() throws Exception {
		ActionActivity a = feedbackFromMain();
		// Name is left empty. The toast names the field by its label, and no dialog may appear.
		type(a, "Pwd", "secret", "Message", "hi");
		assertStopped(a, "称呼不能为空");
	}

	@Test
	public void textOverMaxLengthStopsTheSubmit() throws Exception {
		ActionActivity a = feedbackFromMain();
		// The name has 21 characters, one over the 20 limit quoted in the message.
		type(a, "Name", "abcdefghijklmnopqrstu", "Pwd", "secret", "Message", "hi");
		assertStopped(a, "称呼超过了20限制字数");
	}

	@Test
	public void textNotMatchingTextRegStopsTheSubmit() throws Exception {
		ActionActivity a = feedbackFromMain();
		// 12345 fails the Phone field's pattern, so that field's own pattern message is shown.
		type(a, "Name", "Li", "Phone", "12345", "Pwd", "secret", "Message", "hi");
		assertStopped(a, "手机号应为1开头的11位数字");
	}

	static void assertStopped(ActionActivity a, String toast) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button(a.findViewById(R.id.actionll), "提交").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Validation fails before any request is made. So after idle the toast is already set and
		// the latest dialog is still the one from before.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refusedSubmissionShowsTheServerMessage() throws Exception {
		ActionActivity a = feedbackFromMain();
		// The content passes the local checks, but the server refuses it and its message becomes
		// the dialog text.
		type(a, "Name", "Li", "Pwd", "secret", "Message", "免费广告");
		assertEquals("留言内容包含禁止词“广告”，未能提交", shadowOf(submit(a, "提交")).getMessage().toString());
	}

	@Test
	public void clearButtonEmptiesTheTextFields() throws Exception {
		ActionActivity a = feedbackFromMain();
		type(a, "Name", "Li", "Message", "hello");
		// The refresh button asks for confirmation first, and only the positive button clears the
		// fields.
		a.findViewById(R.id.refreshbtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确认要清空数据吗", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((EditText) field(a, "Name")).getText().toString());
		assertEquals("", ((EditText) field(a, "Message")).getText().toString());
	}

	/** Walks FileListActivity from the directory it shows down to dir by tapping rows, and returns the list. */
	static ListView browseTo(FileListActivity fl, File dir) {
		ListView lv = fl.findViewById(R.id.catalist);
		TextView path = fl.findViewById(R.id.catacomment);
		String target = dir.getAbsolutePath();
		while (!target.equals(path.getText().toString())) {
			// This finds the next slash after the shown path, so each step goes one level deeper.
			// For example, shown "/" and target "/data/x" give next "/data", and the step after
			// that gives "/data/x".
			int end = target.indexOf('/', path.getText().length() + 1);
			String next = end < 0 ? target : target.substring(0, end);
			int row = 0;
			// Row 0 is skipped because it is the go-up row, as the test below shows. The other
			// items are full path strings.
			for (int i = 1; i < lv.getAdapter().getCount(); i++)
				if (next.equals(lv.getAdapter().getItem(i))) row = i;
			// A missing directory fails with its path as the message instead of looping forever.
			assertTrue(next, row > 0);
			// Rows react to clicks on the view the adapter returns, so a freshly built row view is
			// clicked.
			lv.getAdapter().getView(row, null, lv).performClick();
		}
		return lv;
	}

	@Test
	public void fileChosenInFileListIsUploadedWithTheForm() throws Exception {
		ActionActivity a = feedbackFromMain();
		File dir = new File(a.getFilesDir(), "docs");
		assertTrue(dir.mkdirs());
		Files.write(new File(dir, "note.txt").toPath(), "hello file".getBytes());
		a.fileselbtn.performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		FileListActivity fl = Robolectric.buildActivity(FileListActivity.class, pick).setup().get();
		// The file chooser opens at the file-system root.
		assertEquals("/", ((TextView) fl.findViewById(R.id.catacomment)).getText().toString());
		ListView lv = browseTo(fl, dir);
		// The directory holds only the go-up row and note.txt.
		assertEquals(2, lv.getAdapter().getCount());
		// Tapping row 0 goes up to the parent, and the second browseTo walks back down from there.
		lv.getAdapter().getView(0, null, lv).performClick();
		assertEquals(dir.getParent(), ((TextView) fl.findViewById(R.id.catacomment)).getText().toString());
		lv = browseTo(fl, dir);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("note.txt", ((TextView) row.findViewById(R.id.title)).getText().toString());
		row.performClick();
		// Choosing a file asks for confirmation, and the positive button accepts it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fl.isFinishing());
		// The chosen path comes back as the result intent's action, not as its data or an extra.
		assertEquals(new File(dir, "note.txt").getPath(), shadowOf(fl).getResultIntent().getAction());
		shadowOf(a).receiveResult(pick, shadowOf(fl).getResultCode(), shadowOf(fl).getResultIntent());
		assertEquals("已选:note.txt,点此取消", a.filecancelbtn.getText().toString());
		type(a, "Name", "Li", "Pwd", "secret", "Message", "see file");
		// 10 bytes is the length of "hello file", so the file's content reached the server along
		// with the form.
		assertEquals("感谢您的反馈，Li。附件 note.txt（10 字节）已保存", shadowOf(submit(a, "提交")).getMessage().toString());
	}

	@Test
	public void choosingACategoryRefillsTheSubcategoryFromTheServer() throws Exception {
		ActionActivity a = open(demoIntent(300));
		Spinner sub = (Spinner) field(a, "SubCat");
		// Before any choice the subcategory spinner has two entries. Choosing category 1 reloads
		// it with three.
		assertEquals(2, sub.getCount());
		((Spinner) field(a, "Category")).setSelection(1);
		TestSupport.waitFor(() -> sub.getCount() == 3);
		assertEquals("亚洲", sub.getAdapter().getItem(0));
		assertEquals("美洲", sub.getAdapter().getItem(2));
		// The reload request must not be recorded as made on the main thread.
		assertFalse(TestSupport.mainThreadCalls.contains("/action/catalog.json"));
		// The form's loader thread has ended.
		TestSupport.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(f -> f.getClassName().startsWith(ActionActivity.class.getName() + "$")));
	}

	@Test
	public void aCategoryWithNoSubcategoriesSubmitsAndShowsTheServerMessage() throws Exception {
		ActionActivity a = open(demoIntent(300));
		Spinner sub = (Spinner) field(a, "SubCat");
		((Spinner) field(a, "Category")).setSelection(3);
		TestSupport.waitFor(() -> sub.getCount() == 0);
		type(a, "Title", "Match", "Content", "text");
		assertEquals("子类的选项无效", shadowOf(submit(a, "发布")).getMessage().toString());
	}

	/**
	 * The camera app writes the photo to shared storage, as it can't reach the app's private files.
	 * Robolectric has no media store to start the camera intent, so the result is handed to the form.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPhotoIsPreviewed() throws Exception {
		ActionActivity a = open(demoIntent(300));
		// Writes a 40 by 30 JPEG named camera.jpg to external storage, where the form reads the
		// captured photo.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "camera.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Request code 1 with a null intent: the form must take the photo from the file, not from
		// the result data.
		a.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, a.imgpre.getVisibility());
		assertEquals(View.GONE, a.camerabtn.getVisibility());
		// The file behind mImageCaptureUri must not be empty.
		assertTrue(new File(a.mImageCaptureUri.getPath()).length() > 0);
	}

	@Test
	public void galleryPhotoIsPreviewedPostedAndTheOneResultOpened() throws Exception {
		ActionActivity a = open(demoIntent(300));
		assertEquals("拍照上传", a.camerabtn.getText().toString());
		a.picselbtn.performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The gallery pick is wrapped in a chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		File png = new File(a.getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picked image comes back as the data Uri of the result.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(View.VISIBLE, a.imgpre.getVisibility());
		assertEquals(View.VISIBLE, a.cameracancelbtn.getVisibility());
		// A picked picture hides the pick button and shows a cancel button in its place.
		assertEquals(View.GONE, a.picselbtn.getVisibility());
		type(a, "Title", "Photo post", "Content", "with a picture");
		// Earlier starts are cleared so the wait below sees only the start caused by this submit.
		shadowOf(a).clearNextStartedActivities();
		button(a.findViewById(R.id.actionll), "发布").performClick();
		// With a single result action, the submit opens ContentShowActivity directly instead of
		// asking.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(ContentShowActivity.class.getName(), opened.getComponent().getClassName());
		assertFalse(opened.getStringExtra("SourceID").isEmpty());
		HttpURLConnection c = (HttpURLConnection) new URL(ApiStub.baseUrl() + "/files/upload/1").openConnection();
		assertEquals(200, c.getResponseCode());
		// The upload is stored as image/jpeg even though the picked file was a PNG.
		assertEquals("image/jpeg", c.getContentType());
	}

	@Test
	public void submitWithSeveralResultActionsShowsAChooser() throws Exception {
		ActionActivity a = open(demoIntent(300));
		type(a, "Title", "Chooser post", "Content", "text");
		AlertDialog chooser = submit(a, "发布后选择");
		// Several result actions are offered as a list followed by a cancel entry.
		assertArrayEquals(new CharSequence[] {"查看稿件", "返回列表", "取消"}, shadowOf(chooser).getItems());
		shadowOf(chooser).clickOnItem(0);
		assertEquals(ContentShowActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void typeFourActionOnAListItemShowsTheReturnCode() throws Exception {
		final CListActivity list = Robolectric.buildActivity(CListActivity.class, demoIntent(100)).setup().get();
		final ListView lv = list.findViewById(R.id.catalist);
		// The list loads in the background, so the test waits until more than one row is present.
		TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Each row has its own action button, which opens a dialog listing the item's actions.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.actionbtn).performClick();
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, actions);
		assertEquals("收藏", shadowOf(actions).getItems()[3]);
		// Item 3 is the type-4 action. It submits directly and shows its return code in a dialog.
		shadowOf(actions).clickOnItem(3);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != actions
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("已收藏“本市地铁新线今日开通”，收藏夹共 1 条",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
