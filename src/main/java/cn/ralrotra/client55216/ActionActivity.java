/*
 * Builds a data-entry form from a description returned by Action.Show and sends the entered values
 * to ActionHandle.GetOpenIntent when one of the form's action buttons is pressed. onCreate reads
 * the intent extras, shows a progress dialog and starts the loadContent thread. That thread
 * fetches the form and posts work back to the UI thread through updateHandler. On the UI thread,
 * createView builds one card per field, createAttachAction links dependent lists, and one button
 * is made per action. The shared items list ties each field description to its view, so it is read
 * by submit, clear, state saving and the cascade listeners. Picker and camera results go through
 * onActivityResult. Any result that arrives before IsLoadOver is set is held and replayed into
 * ActivityResult, which records the picked image in mImageCaptureUri or the picked file in
 * mFileUri.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client55216.api.Action;
import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.FormFile;
import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.Model.ApiFormShow;
import cn.ralrotra.client55216.api.Model.ApiSelectItem;
import cn.ralrotra.client55216.api.Model.ApiSelectLists;
import cn.ralrotra.client55216.api.URLParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ActionActivity extends Activity {
	/**
	 * Like zid, SourceID and ActionParam, this comes from the intent extras and is passed
	 * unchanged to both Action.Show and Action.Catalog.
	 */
	int ActionID;
	LinearLayout layout;
	ProgressDialog progressDialog;
	/**
	 * Set by the loader thread and read only inside runnables posted to the UI thread after it is
	 * assigned.
	 */
	Model.ApiFormShowList lists;
	int zid;

	/**
	 * One entry per field, in the order createView registered them; a failed createView call can
	 * leave an entry whose view was never added to the layout.
	 */
	ArrayList<ParamItem> items = new ArrayList<ParamItem>();
	/**
	 * Points at a private JPEG written by ActivityResult after a photo is taken or picked; the
	 * cancel button clears it, and submit attaches the file only while it is non-null.
	 */
	Uri mImageCaptureUri = null;

	Button camerabtn = null;
	Button picselbtn = null;
	Button cameracancelbtn = null;

	Button fileselbtn = null;
	Button filecancelbtn = null;
	/**
	 * File URI chosen through FileListActivity; when set, it takes precedence over the image on
	 * submit because its FormFile is built second.
	 */
	Uri mFileUri = null;
	Button otherSelBtn = null;

	ImageView imgpre = null;
	String SourceID;
	String ActionParam;
	/**
	 * ItemIndex is the field's position in lists.ApiFormShows, which submit uses to look up
	 * validation rules. v is null for FILE fields. list holds the select options in the same order
	 * as the spinner adapter, so a spinner position indexes it directly.
	 */
	static class ParamItem {
		ParamItem(Model.ApiFormShow _i, View _v, int _ItemIndex) {
			i = _i;
			v = _v;
			ItemIndex = _ItemIndex;
			
		}
		int ItemIndex = -1;
		Model.ApiFormShow i;
		ArrayList<Model.ApiSelectItem> list;
		View v;
	}

	/**
	 * These request codes tell ActivityResult which picker produced a result.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_IMGFILE = 2;
	private static final int PICK_FROM_FILE = 3;
	/**
	 * Stays false while the form is being fetched and built; onActivityResult checks it to decide
	 * whether to defer a result.
	 */
	Boolean IsLoadOver = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Static login state is empty when the process was recreated, so it is reloaded here;
			// any failure is ignored and the form request proceeds anyway.
			if (URLParam.ZIDInfos == null) {

				URLParam.ZIDInfos = Content.ZIDList(this, 0).ZIDInfos;
				SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
				URLParam.LoginStr = preferences.getString("loginstr", "");
			}
		} catch (Exception e) {
		}
		// Stored before the loader starts because createView later restores text and spinner
		// positions from it.
		this.savedInstanceState = savedInstanceState;
		setContentView(R.layout.action);
		// The extras bundle must be present; a missing int extra reads as 0 and a missing string
		// as null.
		zid = getIntent().getExtras().getInt("ZID");
		SourceID = getIntent().getExtras().getString("SourceID");
		ActionID = getIntent().getExtras().getInt("ActionID");
		ActionParam = getIntent().getExtras().getString("ActionParam");
		if (getIntent().getExtras().getBoolean("innerMode"))
			findViewById(R.id.footerList).setVisibility(View.GONE);
		// When set, the title is shown by the parent activity instead of this one.
		innerGroup = getIntent().getExtras().getBoolean("innerGroup");
		layout = (LinearLayout) findViewById(R.id.actionll);
		ImgTxtButton backhome = (ImgTxtButton) findViewById(R.id.backhome);
		backhome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActionActivity.this, main.class);
				// With CLEAR_TOP, an existing main instance is brought forward and the activities
				// above it are finished.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		ImgTxtButton refreshbtn = (ImgTxtButton) findViewById(R.id.refreshbtn);
		refreshbtn.setImgByResource(R.drawable.button_icon_clear);

		refreshbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ActionActivity.this)
						.setIcon(R.drawable.icon32x32)
						.setTitle("确认")
						.setMessage("您确认要清空数据吗")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Only text fields are cleared; spinner choices and picked
										// images or files are kept.
										for (ParamItem item : items) {
											if (item.v instanceof EditText) {
												EditText edt = (EditText) item.v;
												edt.setText("");
											}
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		});
		// The loader thread dismisses this dialog on both success and failure.
		progressDialog = ProgressDialog.show(this, "",
				"正在请求服务器，请稍后……", true);
		IsLoadOver = false;
		Thread thread = new Thread(loadContent);
		thread.start();
	}

	private Runnable loadContent = new Runnable() {
		public void run() {
			// The loader thread prepares its own Looper, which keeps it alive after the work is
			// posted; loop() blocks until the form is built, which quits that Looper.
			Looper.prepare();
			final Looper loaderLooper = Looper.myLooper();
			try {
				lists = Action.Show(ActionActivity.this, zid, ActionID,
						SourceID, ActionParam);
				progressDialog.dismiss();
				// A false status shows the server's choice dialog instead of a form, and
				// IsLoadOver is set so later results are handled immediately.
				if (!lists.Status.Status) {
					final Model.StatusInfo status = lists.Status;
					final String txt = lists.Status.ReturnCode;
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							GetActionDialog(ActionActivity.this, status);
							IsLoadOver = true;
						}
					});
					// Returning here skips Looper.loop, so the loader thread ends at once.
					return;
				}
			} catch (Exception e) {
				progressDialog.dismiss();
				updateHandler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(ActionActivity.this)
								.setIcon(R.drawable.icon32x32).setTitle("提示")
								.setMessage(e.getMessage())
								.setPositiveButton("重试", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int whichButton) {
												// Retry runs this same Runnable on a fresh thread,
												// which shows a new progress dialog only through
												// onCreate; here the old one is already dismissed.
												Thread thread = new Thread(loadContent);
												thread.start();
												}
											})
								.setNegativeButton("关闭",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												finish();
											}
										}).show();
						IsLoadOver = true;
					}
				});
				return;
			}

			updateHandler.post(new Runnable() {

				@Override
				public void run() {
					// Fields are built in server order; a field whose createView call throws is
					// skipped silently, while later fields are still built.
					int i = 0;
					for (i = 0; i < lists.ApiFormShows.size(); i++) {
						try {
							createView(layout, lists.ApiFormShows.get(i), i);
						} catch (Exception e) {
						}
					}
					// Runs only after every field is registered, because findItem must be able to
					// resolve the target of each link.
					createAttachAction();
					OrgTitle = lists.Title;
					TextView tv_ata_title = (TextView) findViewById(R.id.catatitle);
					// getParent() returns null outside a group, so the call throws and the title
					// falls back to the in-layout title view.
					if (innerGroup) {
						try {
							getParent().setTitle(Html.fromHtml(OrgTitle));
							tv_ata_title.setVisibility(View.GONE);
						} catch (Exception e) {
							tv_ata_title.setText(Html.fromHtml(OrgTitle));
							tv_ata_title.setVisibility(View.VISIBLE);
						}
					} else {
						setTitle(Html.fromHtml(OrgTitle));
						tv_ata_title.setVisibility(View.GONE);
					}

					// Comment must be non-null; an empty comment hides both the title layer and
					// the comment text.
					if (lists.Comment.equals(""))
						findViewById(R.id.catalogtitlelayer).setVisibility(
								View.GONE);
					else
						findViewById(R.id.catalogtitlelayer).setVisibility(
								View.VISIBLE);

					if (lists.Comment.equals(""))
						findViewById(R.id.catacomment).setVisibility(View.GONE);
					else {
						findViewById(R.id.catacomment).setVisibility(
								View.VISIBLE);
						((TextView) findViewById(R.id.catacomment))
								.setText(lists.Comment);
					}
					// A single right-aligned row holds every action button; it is added to the
					// form when the first button is created, so a form without actions gets no
					// row.
					LinearLayout ll = new LinearLayout(ActionActivity.this);
					ll.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setGravity(Gravity.RIGHT | Gravity.TOP);
					for (i = 0; i < lists.ActionItems.size(); i++) {
						Button btn = new Button(ActionActivity.this);
						btn.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.fm_button));
						btn.setTextColor(Color.BLACK);
						btn.setText(lists.ActionItems.get(i).ActionName);
						final Model.ActionItem action = lists.ActionItems
								.get(i);
						final ArrayList<Model.ApiFormShow> itemlists = lists.ApiFormShows;
						btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Values are appended as "&ID=value". For example, a text field
								// "a" holding "x y" and a select "b" whose chosen value is "2"
								// give "&a=x+y&b=2". Text is URL-encoded, which turns a space into
								// "+", but select values are appended as they are.
								String params = "";
								// This stays "FileParam" unless a FILE field is present, in which
								// case that field's ID names the upload part.
								String fileparam = "FileParam";
								for (ParamItem item : items) {
									// Checks run in the order empty, maximum length, then pattern;
									// the first failing field shows a toast and aborts the whole
									// submit.
									if (item.v instanceof EditText) {
										if (!itemlists.get(item.ItemIndex)
												.TextAllowEmpty
												&& (((EditText) item.v)
														.getText().toString().equals(""))) {
											Toast.makeText(
													v.getContext(),
													itemlists
															.get(item.ItemIndex).Description
															+ "不能为空",
													Toast.LENGTH_LONG).show();
											return;
										} else if (itemlists
												.get(item.ItemIndex).TextMaxLength > 0
												&& (((EditText) item.v)
														.getText().length() > itemlists
														.get(item.ItemIndex).TextMaxLength)) {
											Toast.makeText(
													v.getContext(),
													itemlists
															.get(item.ItemIndex).Description
															+ "超过了"
															+ itemlists
																	.get(item.ItemIndex).TextMaxLength
															+ "限制字数",
													Toast.LENGTH_LONG).show();
											return;
										} else if (!itemlists.get(item.ItemIndex).TextReg
												.equals("")
												&& !Pattern
														.compile(
																itemlists
																		.get(item.ItemIndex).TextReg)
														.matcher(
																((EditText) item.v)
																		.getText())
														.matches()) {
											Toast.makeText(
													v.getContext(),
													itemlists
															.get(item.ItemIndex).TextRegHint,
													Toast.LENGTH_LONG).show();
											return;
										} else if (!itemlists
												.get(item.ItemIndex).TextAllowEmpty
												&& (((EditText) item.v)
														.getText().toString().equals(""))) {
											Toast.makeText(
													v.getContext(),
													itemlists
															.get(item.ItemIndex).Description
															+ "不能为空",
													Toast.LENGTH_LONG).show();
											return;

										}
									} else if (item.v == null) {
										// A FILE field carries no view; its ID names the upload part
										fileparam = item.i.ID;
										continue;
									}
									try {
										params += "&"
												+ itemlists
														.get(item.ItemIndex).ID
												+ "=";
										// An empty list has no selected position (-1) and sends no value.
										if (item.v instanceof android.widget.Spinner
												&& ((Spinner) item.v).getSelectedItemPosition() >= 0) {
											params += item.list
													.get(((Spinner) item.v)
															.getSelectedItemPosition()).SelectValue;
										}
										if (item.v instanceof android.widget.EditText) {
											params += URLEncoder
													.encode(((EditText) item.v)
															.getText()
															.toString(),
															"UTF-8");
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
								// If both an image and a file are set, the file's FormFile
								// replaces the image's, so at most one part is uploaded.
								FormFile file = null;
								if (mImageCaptureUri != null) {
									try {

										// The saved preview JPEG is decoded again and re-encoded
										// at quality 70 for upload.
										Bitmap bitmap = BitmapFactory
												.decodeFile(mImageCaptureUri
														.getPath());
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										bitmap.compress(
												Bitmap.CompressFormat.JPEG, 70,
												stream);
										byte[] ba = stream.toByteArray();
										stream.close();

										file = new FormFile(
												"zhuiclientimage.jpg", ba,
												fileparam, "image/jpeg");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (mFileUri != null) {

									try {
										// The whole file is loaded into memory in 1024-byte blocks
										// before it is sent.
										File f = new File(
												mFileUri.getPath());
										InputStream in = new FileInputStream(f);
										ByteArrayOutputStream bos = new ByteArrayOutputStream();
										byte[] block = new byte[1024];
										int length;
										while ((length = in.read(block)) > 0) {
											bos.write(block, 0, length);
										}
										in.close();
										file = new FormFile(f.getName(),
												bos.toByteArray(), fileparam,
												"application/octet-stream");
									} catch (Exception e) {
										Toast.makeText(ActionActivity.this,
												e.getMessage(),
												Toast.LENGTH_LONG).show();
									}
								}

								// The file array is null when nothing was attached.
								ActionHandle.GetOpenIntent(ActionActivity.this,
										action, params,
										file == null ? null
												: new FormFile[] { file });

							}
						});
						ll.addView(btn, new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						if (ll.getParent() == null)
							layout.addView(ll, new LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.WRAP_CONTENT));
					}
					IsLoadOver = true;
					// Replays a picker result that arrived while loading, now that the image and
					// file buttons exist.
					if (OHasResult) {
						ActivityResult(OrequestCode, OresultCode, Oresultdata);
						OHasResult = false;
					}
					// Quitting makes Looper.loop return, so the loader thread can end.
					loaderLooper.quit();
				}

			});
			Looper.loop();
			IsLoadOver = true;
		}

	};
	Handler updateHandler = new Handler();
	/**
	 * Holds the single most recent result received before loading finished; an earlier pending
	 * result is overwritten.
	 */
	private int OrequestCode=0, OresultCode=0;
	private Intent Oresultdata=null;
	private Boolean OHasResult=false;

	/**
	 * The list is built from the server actions, then an optional retry entry, then a close entry.
	 * For 2 actions with NoRetry false, k is 3 and the list is [a0, a1, 重试, 关闭]; with NoRetry
	 * true, it is [a0, a1, 关闭]. Choosing close only dismisses the dialog.
	 */
	public void GetActionDialog(Context context, final Model.StatusInfo status) {
		int k = status.ActionItems.size() + 1;
		final String[] items = new String[status.NoRetry.booleanValue() ? k : k + 1];
		int i = 0;
		for (i = 0; i < status.ActionItems.size(); i++) {
			items[i] = status.ActionItems.get(i).ActionName;
		}
		if (!status.NoRetry)
			items[items.length - 2] = "重试";
		items[items.length - 1] = "关闭";
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示:" + status.ReturnCode);
		builder.setIcon(R.drawable.icon32x32);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item < status.ActionItems.size()) {
					ActionHandle.GetOpenIntent(context,
							status.ActionItems.get(item));
				} else if (item == status.ActionItems.size()
						&& !status.NoRetry.booleanValue()) {
					// Retry re-runs the whole form load on a new thread.
					Thread thread = new Thread(loadContent);
					thread.start();
				} else if (item == items.length - 1) {

				}
			}
		});
		// Any exception raised while showing the dialog is swallowed.
		try {
			builder.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * Each field becomes a padded vertical card: a description header, then an input chosen by
	 * Type. A Type not handled here produces a header only and no items entry.
	 */
	@SuppressWarnings("deprecation")
	private void createView(LinearLayout ll, ApiFormShow content, int i)
			throws Exception {
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(5, 5, 5, 5);
		layout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.content_bg));
		TextView text = new TextView(this);
		text.setText(content.Description);
		text.setPadding(0, 0, 0, 10);

		text.setTextAppearance(getApplicationContext(),
				R.style.ZhuiSectionHeader);
		layout.addView(text, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if (content.Type.equals("TEXTBOX")) {
			EditText edit = new EditText(this);
			// The item is registered before any value is set, so submit and state saving see the
			// field even if a later step throws.
			items.add(new ParamItem(content, edit, i));
			edit.setHint(content.Hint);
			edit.setMaxLines(1);
			if (content.InputType == 1) {
				otherSelBtn = new Button(this);
				otherSelBtn.setText("选择联系人");
				otherSelBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						Intent wrapperIntent = Intent.createChooser(intent,
								null);

						startActivityForResult(wrapperIntent, PICK_FROM_IMGFILE);
					}
				});
			}
			else if (content.InputType == 2) {
				
			}
			else if (content.InputType == 3) {
				
			}
			// DefaultValue must be non-null. A saved instance value, when present, replaces the
			// default.
			if (!content.DefaultValue.equals(""))
				edit.setText(content.DefaultValue);
			if (savedInstanceState != null)
				edit.setText(savedInstanceState.getString(content.ID));
			layout.addView(edit, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		} else if (content.Type.equals("PASSWORD")) {
			EditText edit = new EditText(this);
			items.add(new ParamItem(content, edit, i));
			edit.setHint(content.Hint);
			edit.setMaxLines(1);
			edit.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			if (!content.DefaultValue.equals(""))
				edit.setText(content.DefaultValue);
			if (savedInstanceState != null)
				edit.setText(savedInstanceState.getString(content.ID));
			layout.addView(edit, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		} else if (content.Type.equals("TEXTAREA")) {
			EditText edit = new EditText(this);
			edit.setHint(content.Hint);
			edit.setGravity(Gravity.TOP);
			edit.setMinLines(3);
			items.add(new ParamItem(content, edit, i));
			layout.addView(edit, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			if (!content.DefaultValue.equals(""))
				edit.setText(content.DefaultValue);
			if (savedInstanceState != null)
				edit.setText(savedInstanceState.getString(content.ID));
		} else if (content.Type.equals("FILE")) {
			// The null view is the marker submit uses to take fileparam from this field's ID.
			items.add(new ParamItem(content, null, i));
			LinearLayout selimg = new LinearLayout(this);
			// InputType 0 offers a file chooser through FileListActivity; InputType 1 offers
			// camera capture or gallery selection with a 50x50 preview.
			if (content.InputType == 0) {
				fileselbtn = new Button(this);
				filecancelbtn = new Button(this);
				fileselbtn.setText("选择文件");
				filecancelbtn.setText("取消文件选择");
				filecancelbtn.setVisibility(View.GONE);
				filecancelbtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mFileUri = null;
						fileselbtn.setVisibility(View.VISIBLE);
						filecancelbtn.setVisibility(View.GONE);
					}
				});
				fileselbtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(),
								FileListActivity.class);
						// FileListActivity returns the chosen path in the result intent's action
						// string, which ActivityResult reads.
						startActivityForResult(intent, PICK_FROM_FILE);
					}
				});
				selimg.addView(fileselbtn, new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				selimg.addView(filecancelbtn, new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			} else if (content.InputType == 1) {
				camerabtn = new Button(this);
				picselbtn = new Button(this);
				cameracancelbtn = new Button(this);
				imgpre = new ImageView(this);
				camerabtn.setText("拍照上传");
				picselbtn.setText("选择照片");
				cameracancelbtn.setText("取消照片");
				cameracancelbtn.setVisibility(View.GONE);
				imgpre.setVisibility(View.GONE);
				cameracancelbtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mImageCaptureUri = null;
						camerabtn.setVisibility(View.VISIBLE);
						picselbtn.setVisibility(View.VISIBLE);
						imgpre.setVisibility(View.GONE);
						cameracancelbtn.setVisibility(View.GONE);
					}
				});
				camerabtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Both branches write the capture to camera.jpg at the root of external
						// storage, and PICK_FROM_CAMERA reads that same file back.
						Intent intent = new Intent(
								"android.media.action.IMAGE_CAPTURE");
						// The camera app can't write to this app's private files, so the photo
						// goes to shared storage.
						Uri fileUri = Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(), "camera.jpg"));
						if (hasImageCaptureBug()) {
							intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
						} else {
							fileUri = Uri.fromFile(new File(Environment
									.getExternalStorageDirectory(), "camera.jpg"));
							intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
						}
						startActivityForResult(intent, PICK_FROM_CAMERA);
					}
				});
				picselbtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						Intent wrapperIntent = Intent.createChooser(intent,
								null);

						startActivityForResult(wrapperIntent, PICK_FROM_IMGFILE);
					}
				});
				selimg.addView(imgpre, new LinearLayout.LayoutParams(50, 50, 1));
				selimg.addView(camerabtn, new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				selimg.addView(picselbtn, new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				selimg.addView(cameracancelbtn,
						new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT, 1));

			}
			layout.addView(selimg, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		} else if (content.Type.equals("SELECT")
				|| content.Type.equals("RADIO")) {
			// SELECT and RADIO are both shown as a spinner; item.list mirrors the adapter's order.
			Spinner spinner = new Spinner(this);
			ParamItem item = new ParamItem(content, spinner, i);

			item.list = new ArrayList<Model.ApiSelectItem>();

			items.add(item);

			layout.addView(spinner,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT)

			);
			int size = content.SItems.size();
			int n = 0;
			// Picks the last option whose value equals DefaultValue, or 0 if none does. For values
			// [a, b, a] with default a, it selects 2.
			int firstmode = 0;
			String defaultvalue = content.DefaultValue;
			ArrayList<String> adp = new ArrayList<String>();
			for (n = 0; n < size; n++) {
				ApiSelectItem it = content.SItems.get(n);
				if (it.SelectValue.equals(defaultvalue))
					firstmode = n;
				item.list.add(it);
				adp.add(it.SelectText);
			}
			ArrayAdapter<?> adap = new ArrayAdapter<Object>(ActionActivity.this,
					R.layout.simplespinner, adp.toArray(new String[0]));
			spinner.setAdapter(adap);
			spinner.setSelection(firstmode);
			// The saved position overrides the default; a missing key reads as 0.
			if (savedInstanceState != null)
				spinner.setSelection(savedInstanceState.getInt(content.ID));
		}

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 5, 0, 5);
		ll.addView(layout, params);
	}

	/**
	 * Only fields with a non-empty AttachCataID that are shown as spinners get a listener; each
	 * selection reloads the options of the field named by AttachCataID.
	 */
	private void createAttachAction() {
		for (final ParamItem item : items) {
			if (!item.i.AttachCataID.equals("")) {
				final ParamItem item2 = findItem(item.i.AttachCataID);
				if (item.v instanceof android.widget.Spinner) {
					((Spinner) item.v)
							.setOnItemSelectedListener(new OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> parent,
										View view, final int position, long id) {
									// The catalog request runs on its own thread; the toasts and the refilled
									// list are posted through updateHandler. A reply for an earlier selection
									// is dropped.
									new Thread(new Runnable() {
										public void run() {
											try {
												// Requests the target field's catalog, keyed by the
												// target's CatalogID and the value just selected in
												// this list.
												final ApiSelectLists alists = Action
														.Catalog(
																ActionActivity.this,
																zid,
																ActionID,
																item2.i.CatalogID,
																item.list
																		.get(position).SelectValue,
																SourceID,
																ActionParam);
												if (!alists.Status.Status) {
													final String s = alists.Status.ReturnCode;
													updateHandler
															.post(new Runnable() {

																@Override
																public void run() {
																	Toast.makeText(
																			ActionActivity.this,
																			s,
																			Toast.LENGTH_LONG)
																			.show();
																}
															});
												} else {
													updateHandler.post(new Runnable() {

														@Override
														public void run() {
															// The target must also be a spinner; its list is
															// cleared and refilled in the adapter's order so
															// that submit's position lookup stays aligned.
															if (item2.v instanceof android.widget.Spinner
																	&& ((Spinner) item.v).getSelectedItemPosition() == position) {
																Spinner spinner = (Spinner) item2.v;
																int n = 0;
																int m = alists.ApiSelectItems
																		.size();
																item2.list.clear();
																ArrayList<String> ga = new ArrayList<String>();
																for (n = 0; n < m; n++) {
																	item2.list
																			.add(alists.ApiSelectItems
																					.get(n));
																	ga.add(alists.ApiSelectItems
																			.get(n).SelectText);
																}
																ArrayAdapter<?> adap = new ArrayAdapter<Object>(
																		ActionActivity.this,
																		R.layout.simplespinner,
																		ga.toArray(new String[0]));
																adap.setDropDownViewResource(R.layout.simplespinner);
																spinner.setAdapter(adap);
															}
														}
													});
												}
											} catch (final Exception e) {
												updateHandler.post(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(
																ActionActivity.this,
																e.getMessage(),
																Toast.LENGTH_LONG)
																.show();
													}
												});
											}
										}
									}).start();
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {

								}
							});
				}
			}
		}
	}

	/**
	 * Returns the first item with a matching ID, or null if none matches.
	 */
	private ParamItem findItem(String id) {
		for (ParamItem item : items) {
			if (item.i.ID.equals(id))
				return item;
		}
		return null;
	}
   Bundle savedInstanceState;
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (ParamItem item : items) {
			if (item.v instanceof EditText) {
				outState.putString(item.i.ID, ((EditText) item.v).getText()
						.toString());
			} else if (item.v instanceof Spinner) {
				outState.putInt(item.i.ID, ((Spinner) item.v)
						.getSelectedItemPosition());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Configuration configuration = this.getResources().getConfiguration();
		if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
		} else if ((configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imgReturnIntent) {
		// Cancelled or failed picks are ignored.
		if (resultCode == RESULT_OK) {

			// Results that arrive before the form is built are replayed once loading finishes
			if (!IsLoadOver){
				OrequestCode=requestCode;
				OresultCode=resultCode;
				Oresultdata=imgReturnIntent;
				OHasResult=true;
			}
			else{
				OHasResult=false;
				ActivityResult(requestCode, resultCode, imgReturnIntent);
			}
		}
	}

	/**
	 * The temporary file name includes the current time in milliseconds, so each pick writes a new
	 * private file.
	 */
	protected void ActivityResult(int requestCode, int resultCode,
			Intent imgReturnIntent) {
		String TEMP_IMAGE_NAME = "ZHUI_T_IMAGE_"
				+ String.valueOf(System.currentTimeMillis()) + ".png";
		switch (requestCode) {
		case PICK_FROM_CAMERA:

			Uri imgUri = null;
			try {
				// Reads back the camera.jpg that the capture intent was told to write.
				File f = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
				imgUri = Uri.fromFile(f);

				// The captured file is copied into the media store and the returned content URI
				// replaces the file URI; if insertImage throws or returns null, the file URI is kept.
				String path = MediaStore.Images.Media.insertImage(
						getContentResolver(), f.getAbsolutePath(), null, null);
				if (path != null)
					imgUri = Uri.parse(path);
			} catch (FileNotFoundException e) {
				Toast.makeText(ActionActivity.this, e.getMessage(),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			if (imgUri != null) {

				// Once an image exists, the capture and pick buttons are hidden until cancel shows
				// them again.
				picselbtn.setVisibility(View.GONE);
				camerabtn.setVisibility(View.GONE);

				try {
					InputStream in = getContentResolver().openInputStream(
							Uri.parse(imgUri.toString()));
					// Reads at most 3500000 bytes. For example, a 2,000,000-byte image is below
					// 8388608, so it decodes with inSampleSize 2, which halves its width and
					// height.
					byte[] tmpByte = getBytesFromInputStream(in, 3500000);
					in.close();
					Options options = new Options();
					if (tmpByte.length > 8388608)
						options.inSampleSize = 3;
					else if (tmpByte.length < 8388608)
						options.inSampleSize = 2;
					else if (tmpByte.length < 8388608 / 2)
						options.inSampleSize = 1;
					Bitmap bitmap = BitmapFactory.decodeByteArray(tmpByte, 0,
							tmpByte.length, options);
					imgpre.setImageBitmap(bitmap);
					try {
						// Mode 0 is a private file. The downsampled bitmap is stored there at
						// quality 90 and becomes the upload source.
						FileOutputStream out = this.openFileOutput(
								TEMP_IMAGE_NAME, 0);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
						mImageCaptureUri = Uri.fromFile(this
								.getFileStreamPath(TEMP_IMAGE_NAME));
					} catch (Exception e) {
						Toast.makeText(ActionActivity.this, e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActionActivity.this, e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
				
				cameracancelbtn.setVisibility(View.VISIBLE);
				imgpre.setVisibility(View.VISIBLE);
				
			}

			break;
		case PICK_FROM_FILE:
			try {
				
				// The path comes from the intent's action string, as FileListActivity returns it.
				String pathl = imgReturnIntent.getAction();
				File file=new File(pathl);
				mFileUri = Uri.fromFile(file);
				fileselbtn.setVisibility(View.GONE);
				filecancelbtn.setVisibility(View.VISIBLE);
				filecancelbtn.setText("已选:"+file.getName()+",点此取消");
			} catch (Exception e) {
				Toast.makeText(ActionActivity.this, e.getMessage(),
						Toast.LENGTH_LONG).show();
			}

			break;
		case PICK_FROM_IMGFILE:
			ContentResolver resolver = getContentResolver();
			try {
				// The gallery or chooser must return a content URI in getData; a null result
				// intent throws here and is reported as a toast.
				InputStream in = resolver.openInputStream(Uri
						.parse(imgReturnIntent.getData().toString()));
				byte[] tmpByte = getBytesFromInputStream(in, 3500000);
				in.close();
				Options options = new Options();
				if (tmpByte.length > 8388608)
					options.inSampleSize = 3;
				else if (tmpByte.length < 8388608)
					options.inSampleSize = 2;
				else if (tmpByte.length < 8388608 / 2)
					options.inSampleSize = 1;
				Bitmap bitmap = BitmapFactory.decodeByteArray(tmpByte, 0,
						tmpByte.length, options);
				picselbtn.setVisibility(View.GONE);
				camerabtn.setVisibility(View.GONE);
				imgpre.setImageBitmap(bitmap);
				imgpre.setVisibility(View.VISIBLE);
				cameracancelbtn.setVisibility(View.VISIBLE);
				try {
					FileOutputStream out = this.openFileOutput(
							TEMP_IMAGE_NAME, 0);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					mImageCaptureUri = Uri.fromFile(this
							.getFileStreamPath(TEMP_IMAGE_NAME));
				} catch (Exception e) {
					Toast.makeText(ActionActivity.this, e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(ActionActivity.this, e.getMessage(),
						Toast.LENGTH_LONG).show();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Copies the stream in 4096-byte reads into a fixed buffer of bufsiz bytes, then returns a
	 * copy trimmed to the byte count read; an empty stream gives a zero-length array. Input longer
	 * than bufsiz makes ByteBuffer.put throw BufferOverflowException. The stream is not closed
	 * here.
	 */
	public static byte[] getBytesFromInputStream(InputStream is, int bufsiz)
			throws IOException {
		int total = 0;
		byte[] bytes = new byte[4096]; 
		ByteBuffer bb = ByteBuffer.allocate(bufsiz); 
		while (true) {
			int read = is.read(bytes);
			if (read == -1)
				break;
			bb.put(bytes, 0, read);
			total += read;
		}
		byte[] content = new byte[total]; 
		bb.flip(); 
		bb.get(content, 0, total);
		return content;
	}


	/**
	 * Builds a "BRAND/PRODUCT/DEVICE" string from Build and checks it against a fixed list.
	 */
	public boolean hasImageCaptureBug() {
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");
		return devices.contains(Build.BRAND + "/"
				+ Build.PRODUCT + "/" + Build.DEVICE);
	}

	boolean innerGroup = false;
	/**
	 * OrgTitle stays empty until the form loads, so an early onResume sets a blank parent title.
	 */
	String OrgTitle = "";

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies this form's title to the parent on every resume; the exception thrown when
		// there is no parent is ignored.
		if (innerGroup)
			try {
				getParent().setTitle(Html.fromHtml(OrgTitle));
			} catch (Exception e) {
			}
	}

}
