/*
 * Shows one catalog's content as a horizontal image gallery and lets the user page through it,
 * drill into sub-catalogs and go back up. onCreate reads the intent extras, sizes the gallery
 * cells and starts loadContent on a worker thread behind a progress dialog. loadContent calls
 * Content.List with zid, ActionID, SourceID, ActionParam and CurrentPage, then posts UI work
 * through updateHandler. That work fills citems or litems, appends a "more" item, sets an adapter,
 * and updates the title, comment, back button and action buttons. Every navigation path first
 * changes ActionParam, CurrentPage and _ClearLB, then reruns loadContent, so these fields are
 * state shared between the UI thread and the worker.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.Func;
import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.URLParam;
import cn.ralrotra.client55216.api.Utility;
import cn.ralrotra.client55216.component.MyGallery;
import cn.ralrotra.client55216.component.MyGridImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CListGalleryActivity extends Activity {
	/**
	 * Latest server response. It is replaced on the worker thread by each load, and UI runnables
	 * and back navigation (BackParam) read it afterwards.
	 */
	Model.ListInfo listInfo = new Model.ListInfo();
	ImgTxtButton backButton;
	/**
	 * Set at the start of loadContent. ReloadAll starts nothing while it is true.
	 */
	boolean loading = false;
	int zid = 0;
	/**
	 * After a successful load, CurrentPage and TotalPage are overwritten with the server's page
	 * info, so CurrentPage holds the page actually returned.
	 */
	int CurrentPage = 1;
	int TotalPage = 1;
	int ActionID = 0;
	String SourceID = "";
	/**
	 * Sent to Content.List as the catalog selector. Tapping a list cell sets it to that item's
	 * ActionParam, and going back sets it to listInfo.BackParam.
	 */
	String ActionParam = "";
	/**
	 * Kept so onResume can put this catalog's title back on the parent.
	 */
	String OrgTitle = "";
	/**
	 * 栏目内的Citem
	 */
	private ArrayList<Model.CItem> citems = new ArrayList<Model.CItem>();
	/**
	 * Sub-catalog entries. They are shown only when a response carries no CItems.
	 */
	private ArrayList<Model.LItem> litems = new ArrayList<Model.LItem>();

	/**
	 * Set when the user drills into a list item. It controls the back button's visibility and
	 * whether the Back key navigates up.
	 */
	private boolean _HasBack = false;
	/**
	 * True clears both lists before the response is added. False, which only loadNextPage sets,
	 * appends after dropping the trailing "more" item.
	 */
	private boolean _ClearLB = false;
	/**
	 * innerGroup sends the title to getParent(). innerMode hides the footer and its action
	 * buttons.
	 */
	boolean innerGroup = false;
	boolean innerMode = false;

	/**
	 * 父栏目任务列表更多加载Item
	 */
	static class MoreCItem extends Model.CItem {
		/**
		 * A sentinel recognised by instanceof, not by its title text.
		 */
		MoreCItem(String txt) {
			Title = txt;
		}
	}

	/**
	 * 父栏目任务列表更多加载Item
	 */
	static class MoreLItem extends Model.LItem {
		MoreLItem(String txt) {
			CataName = txt;
		}
	}

	private MyGallery galleryImg;
	private TextView galleryTxt;
	private TextView galleryComment;
	/**
	 * Size of every gallery cell. The same size is passed to Utility.GetImageShowURL for the
	 * requested image.
	 */
	private int displaywidth;
	private int displayheight;

	/**
	 * 栏目内具体内容的填充
	 */
	class CItemAdapter extends BaseAdapter {
		// 上下文
		private Context context;
		// 布局加载器
		private LayoutInflater mInflater;
		// 数据内容
		private ArrayList<Model.CItem> mData = citems;

		// item的xml
		private int mResource = R.layout.listitem;

		int zid;

		/**
		 * mData starts as the activity's citems, so the adapter shows the very list loadContent
		 * edits. Changes appear only after notifyDataSetChanged or a new adapter.
		 */
		CItemAdapter(Context context) {
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MyGridImageView v;
			// A recycled view is reused as is. A new cell is created full display width and at
			// displayheight.
			if (convertView == null) {
				Model.CItem currentitem = mData.get(position);
				if (currentitem == null)
					return null;
				v = new MyGridImageView(context);
				v.setLayoutParams(new Gallery.LayoutParams(displaywidth,
						displayheight));
				v.setAdjustViewBounds(false);
				v.setScaleType(ImageView.ScaleType.CENTER);
				v.setPadding(2, 2, 2, 2);
			} else {
				v = (MyGridImageView) convertView;
			}
			final Model.CItem item = mData.get(position);
			// The "more" cell gets no listener here; the gallery's item click listener sees the
			// MoreCItem and calls loadNextPage.
			if (item instanceof MoreCItem) {
				v.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon90_more));
				return v;
			}
			// The grayscale app icon is a placeholder until Func.setViewImage fills in the item's
			// picture. It also replaces a recycled cell's old picture.
			v.setImageBitmap(Func.toGrayscale(Func.drawableToBitmap(context
					.getResources().getDrawable(R.drawable.icon))));

			Func.setViewImage(
					context,
					v,
					Utility.GetImageShowURL(context, item.ImgUrl, displaywidth,
							displayheight));

			return v;
		}
	}

	/**
	 * 栏目List的具体内容填充
	 */
	class LItemAdapter extends BaseAdapter {

		private Context context;

		private LayoutInflater mInflater;

		/**
		 * Shares the activity's litems list, like CItemAdapter with citems.
		 */
		private ArrayList<Model.LItem> mData = litems;

		private int mResource = R.layout.listitem;

		LItemAdapter(Context context) {
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MyGridImageView v;
			if (convertView == null) {
				Model.LItem currentitem = mData.get(position);
				if (currentitem == null)
					return null;
				v = new MyGridImageView(context);
				v.setLayoutParams(new Gallery.LayoutParams(displaywidth,
						displayheight));
				v.setAdjustViewBounds(false);
				v.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				v = (MyGridImageView) convertView;
			}
			final Model.LItem item = mData.get(position);
			// List cells handle their own clicks instead of relying on the gallery's item click
			// listener.
			v.setClickable(true);
			if (item instanceof MoreLItem) {
				v.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon90_more));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						loadNextPage();
					}
				});
				return v;
			}
			v.setImageBitmap(Func.toGrayscale(Func.drawableToBitmap(context
					.getResources().getDrawable(R.drawable.icon))));
			Func.setViewImage(
					context,
					v,
					Utility.GetImageShowURL(context, item.ImgUrl, displaywidth,
							displayheight));

			// 点击图片
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Drilling into an entry requests page 1 of its ActionParam, clears both lists
					// and enables going back.
					CurrentPage = 1;
					ActionParam = item.ActionParam;
					_HasBack = true;
					_ClearLB = true;
					// The dialog is shown here on the UI thread and dismissed by loadContent on
					// the worker thread once Content.List returns or throws.
					progressDialog = ProgressDialog.show(arg0.getContext(),
							"", "正在请求服务器，请稍后……", true);
					new Thread(loadContent).start();
				}
			});

			return v;
		}
	}

	TextView titleText;
	LinearLayout actionitemslayout;
	/**
	 * Runs on a worker thread. Any exception shows a retry or close dialog. A response with Status
	 * false shows the GetActionDialog choices instead, and the gallery shows ReturnCode.
	 */
	private Runnable loadContent = new Runnable() {
		@Override
		public void run() {
			loading = true;
			try {
				// Blocking network request for the page in CurrentPage of the catalog selected by
				// ActionParam.
				listInfo = Content.List(CListGalleryActivity.this, zid,
						ActionID, SourceID, ActionParam, CurrentPage, 0);
				// Dismissed before the status check, so both the failure and the success path
				// close it.
				progressDialog.dismiss();
				// On failure, citems and litems are left untouched; only the gallery's adapter is
				// replaced.
				if (!listInfo.Status.Status) {
					final Model.StatusInfo status = listInfo.Status;
					final String returnCode = listInfo.Status.ReturnCode;
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							GetActionDialog(CListGalleryActivity.this, status);
							ArrayList<HashMap<String, String>> statusList = new ArrayList<HashMap<String, String>>();
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("text", returnCode);
							statusList.add(item);
							SimpleAdapter statusAdapter = new SimpleAdapter(
									CListGalleryActivity.this,
									statusList,
									R.layout.listresultitem,
									new String[] { "text" },
									new int[] { R.id.loadingtext });
							galleryImg.setAdapter(statusAdapter);
						}
					});
				} else
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							setTitle(getString(R.string.app_name));
						}
					});
				// 返回正常则继续判断
				if (listInfo.Status.Status) {
					// Copied on the worker before posting. The posted runnable reads CurrentPage
					// to decide on the "more" item and on reusing the adapter.
					TotalPage = listInfo.CurrentPageInfo.TotalPages;
					CurrentPage = listInfo.CurrentPageInfo.CurrentPage;
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							// If the response has neither CItems nor LItems, the lists are still
							// cleared or trimmed here, but no adapter is set below.
							if (_ClearLB == true) {
								citems.clear();
								litems.clear();
							} else {
								// 移除末尾的“更多”项
								if (citems.size() > 0
										&& citems.get(citems.size() - 1) instanceof MoreCItem)
									citems.remove(citems.size() - 1);
								if (litems.size() > 0
										&& litems.get(litems.size() - 1) instanceof MoreLItem)
									litems.remove(litems.size() - 1);
							}

							// 判断，如果citem个数大于0则作为citem
							if (listInfo.CItems.size() > 0) {
								for (Model.CItem item : listInfo.CItems)
									citems.add(item);

								// Example: TotalPages 3, CurrentPage 1 gives 3 > 1, so a "more"
								// item is appended. On page 3, 3 > 3 is false and the gallery ends
								// at the last item.
								if (listInfo.CurrentPageInfo.TotalPages > CurrentPage) {
									citems.add(new MoreCItem("查看更多"));
								}

								// 重新设置适配器
								if (CurrentPage > 1) {
									try {
										CItemAdapter citemAdapter = (CItemAdapter) galleryImg
												.getAdapter();
										citemAdapter.mData = citems;
										citemAdapter.notifyDataSetChanged();
									} catch (Exception e) {
										// Another adapter, such as a failed page's message
										// after 重试: a new one shows the items.
										galleryImg.setAdapter(new CItemAdapter(
												CListGalleryActivity.this));
									}
								} else {
									galleryImg
											.setAdapter(new CItemAdapter(
													CListGalleryActivity.this));
								}
							} else if // 判断，如果无citem并且litem个数大于0则作为litem
							(listInfo.LItems.size() > 0) {
								for (Model.LItem item : listInfo.LItems)
									litems.add(item);
								if (listInfo.CurrentPageInfo.TotalPages > CurrentPage) {
									litems.add(new MoreLItem("查看更多"));
								}
								// 重新设置适配器
								if (CurrentPage > 1) {
									try {
										LItemAdapter citemAdapter = (LItemAdapter) galleryImg
												.getAdapter();
										citemAdapter.mData = litems;
										citemAdapter.notifyDataSetChanged();
									} catch (Exception e) {
										galleryImg.setAdapter(new LItemAdapter(
												CListGalleryActivity.this));
									}
								} else {
									galleryImg
											.setAdapter(new LItemAdapter(
													CListGalleryActivity.this));
								}
							}
							// 如果可返回上级则显示Back按钮
							if (_HasBack == false)
								backButton.setVisibility(View.GONE);
							else
								backButton.setVisibility(View.VISIBLE);
							OrgTitle = listInfo.Title;
							if (innerGroup) {
								try {
									// getParent() is null when the activity has no parent. The
									// resulting exception falls back to the in-layout title.
									getParent().setTitle(
											Html.fromHtml(listInfo.Title));
									titleText.setVisibility(View.GONE);
								} catch (Exception e) {
									titleText.setText(Html
											.fromHtml(listInfo.Title));
									titleText.setVisibility(View.VISIBLE);
								}
							} else {
								// 显示栏目名称
								setTitle(Html.fromHtml(listInfo.Title));
								titleText.setVisibility(View.GONE);

							}
							// An empty comment hides both the title layer and the comment view.
							if (listInfo.Comment.equals(""))
								findViewById(R.id.catalogtitlelayer)
										.setVisibility(View.GONE);
							else
								findViewById(R.id.catalogtitlelayer)
										.setVisibility(View.VISIBLE);
							if (listInfo.Comment.equals(""))
								findViewById(R.id.catacomment).setVisibility(
										View.GONE);
							else {
								findViewById(R.id.catacomment).setVisibility(
										View.VISIBLE);
								((TextView) findViewById(R.id.catacomment))
										.setText(Html.fromHtml(listInfo.Comment));
							}

							// 返回按钮加载上一级栏目
							backButton
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											// Going up requests page 1 of the parent catalog. An
											// empty BackParam marks the top level, so the button
											// hides and the Back key stops navigating.
											_ClearLB = true;
											CurrentPage = 1;
											ActionParam = listInfo.BackParam;
											if (listInfo.BackParam
													.equals("")) {
												_HasBack = false;
												backButton.setVisibility(View.GONE);
											}

											loading = false;
											// As with the Back key, the dialog blocks taps while
											// the gallery loads.
											progressDialog = ProgressDialog.show(
													CListGalleryActivity.this, "",
													"正在请求服务器，请稍后……", true);
											new Thread(loadContent).start();
										}
									});
							// 显示栏目下其他选项
							actionitemslayout.removeAllViews();
							// With no action items, or in innerMode, no buttons are added and the
							// footer keeps its current visibility.
							if (listInfo.ActionItems == null
									|| listInfo.ActionItems.size() < 1
									|| innerMode) {

							} else {
								findViewById(R.id.footerList).setVisibility(
										View.VISIBLE);
								for (int i = 0; i < listInfo.ActionItems
										.size(); i++) {
									// Each server action becomes a button whose icon ActionICON
									// picks from the action's ZID, ActionID and name.
									ImgTxtButton actionitembutton = new ImgTxtButton(
											CListGalleryActivity.this);
									actionitembutton.setMinimumHeight(32);
									actionitembutton
											.setImgByResource(ActionICON
													.GetICONRes(
															listInfo.ActionItems
																	.get(i).ZID,
															listInfo.ActionItems
																	.get(i).ActionID,
															listInfo.ActionItems
																	.get(i).ActionName));
									actionitembutton
											.setText(listInfo.ActionItems
													.get(i).ActionName);
									// A per-iteration final copy, so each button opens its own
									// action.
									final Model.ActionItem action = listInfo.ActionItems
											.get(i);
									actionitembutton
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View arg0) {
													ActionHandle
															.GetOpenIntent(
																	CListGalleryActivity.this,
																	action);
												}
											});
									actionitemslayout.addView(actionitembutton);
								}
							}
						}
					});
				}
				// Cleared right after posting, before the UI update runs, after a failed status
				// too. An exception clears it in the catch block.
				loading = false;
			} catch (Exception e) {
				// Clearing loading here lets ReloadAll run again after a failure.
				progressDialog.dismiss();
				loading = false;
				// 重试 reruns loadContent with the same page and ActionParam that failed, without a
				// new progress dialog. 关闭 finishes the activity.
				updateHandler.post(new Runnable() {
					@Override
					public void run() {
						// Any failure to build or show the dialog is swallowed.
						try {
							new AlertDialog.Builder(CListGalleryActivity.this)
									.setIcon(R.drawable.icon32x32).setTitle("提示")
									.setMessage(e.getMessage())
									.setPositiveButton("重试",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int arg1) {
													new Thread(loadContent)
															.start();
												}
											})
									.setNegativeButton("关闭",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int arg1) {
													finish();
												}
											}).show();
						} catch (Exception ex) {
						}
					}
				});
			}
		}
	};

	Context context;

	ProgressDialog progressDialog;
	/**
	 * Created on the main thread along with the activity, so post() runs the loadContent runnables
	 * on the UI thread.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Filled once per process and kept in static fields, along with the saved login
			// string. Failures are ignored so the screen still opens.
			if (URLParam.ZIDInfos == null) {
				URLParam.ZIDInfos = Content.ZIDList(this, 0).ZIDInfos;
				SharedPreferences sp = getSharedPreferences(
						"login", 0);
				URLParam.LoginStr = sp.getString("loginstr", "");
			}
		} catch (Exception e) {
		}

		setContentView(R.layout.uigallery);
		CheckAlarmReceiver.ShowCount = 0;
		// 按钮初始化开始
		backButton = (ImgTxtButton) findViewById(R.id.backcata);
		// 按钮初始化结束
		Display mDisplay = getWindowManager().getDefaultDisplay();
		displaywidth = mDisplay.getWidth();
		// The width is the full display. The height takes 120 pixels off and keeps 80 percent,
		// e.g. a height of 800 gives (800 - 120) * 0.8 = 544.
		displayheight = (int) ((mDisplay.getHeight() - 120) * 0.8);
		galleryImg = (MyGallery) findViewById(R.id.galleryimg);
		galleryImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Acts only when the position falls inside citems.
				if (citems.size() > 0 && citems.size() > arg2) {
					final Model.CItem item = citems.get(arg2);
					if (item instanceof MoreCItem)
						loadNextPage();
					if (item.ActionItems != null
							&& item.ActionItems.size() > 0) {
						// The first action flagged DefaultAction wins. If none is flagged, the tap
						// opens nothing.
						Model.ActionItem actionItem = null;
						for (int i = 0; i < item.ActionItems.size(); i++) {
							if (item.ActionItems.get(i).DefaultAction == true) {
								actionItem = item.ActionItems.get(i);
								break;
							}
						}
						if (actionItem != null)
							ActionHandle.GetOpenIntent(
									CListGalleryActivity.this, actionItem);
					}
				}
			}
		});
		galleryTxt = (TextView) findViewById(R.id.gallery_txt);
		// Captions are kept to one line each.
		galleryTxt.setLines(1);

		galleryComment = (TextView) findViewById(R.id.gallery_comment);
		galleryComment.setLines(1);

		// The caption names the picture shown, the selected one.
		galleryImg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Read through the current adapter, so it works for CItems, LItems and the status
				// row alike.
				Object selected = parent.getItemAtPosition(position);
				// A list entry sets only the title caption and leaves the comment as it was.
				if (selected instanceof Model.LItem)
					galleryTxt.setText(Html.fromHtml(((Model.LItem) selected).CataName));
				// Anything else is the status message of a failed load.
				if (!(selected instanceof Model.CItem))
					return;
				final Model.CItem item = (Model.CItem) selected;
				galleryTxt.setText(Html.fromHtml(item.Title));
				galleryComment.setText(Html.fromHtml(item.Summary));

				// 图片标题点击时
				galleryTxt.setClickable(true);
				// Rebuilt on every selection, so tapping the caption opens the currently shown
				// item's default action.
				galleryTxt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (item.ActionItems != null
								&& item.ActionItems.size() > 0) {
							Model.ActionItem actionItem = null;
							for (int i = 0; i < item.ActionItems.size(); i++) {
								if (item.ActionItems.get(i).DefaultAction == true) {
									actionItem = item.ActionItems.get(i);
									break;
								}
							}
							if (actionItem != null)
								ActionHandle.GetOpenIntent(CListGalleryActivity.this, actionItem);
						}
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 返回首页按钮
		((ImgTxtButton) findViewById(R.id.backhome))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Returns to the home screen. CLEAR_TOP reuses an existing home activity
						// and drops the activities above it.
						Intent myIntent = new Intent(
								CListGalleryActivity.this, main.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent);
					}
				});
		// 重新加载按钮
		((ImgTxtButton) findViewById(R.id.refreshbtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ReloadAll(arg0.getContext());
					}
				});
		actionitemslayout = (LinearLayout) findViewById(R.id.actionitemsout);
		titleText = (TextView) findViewById(R.id.catatitle);

		// The intent must carry extras, since getExtras() is dereferenced directly. Missing int
		// and boolean keys read as 0 and false.
		zid = this.getIntent().getExtras().getInt("ZID");
		ActionID = this.getIntent().getExtras().getInt("ActionID");
		SourceID = this.getIntent().getExtras().getString("SourceID");
		ActionParam = this.getIntent().getExtras()
				.getString("ActionParam");
		innerMode = this.getIntent().getExtras().getBoolean("innerMode");
		if (innerMode)
			findViewById(R.id.footerList).setVisibility(View.GONE);
		innerGroup = this.getIntent().getExtras().getBoolean("innerGroup");

		// First load, for the catalog and page given by the extras.
		progressDialog = ProgressDialog.show(this, "", "正在请求服务器，请稍后……", true);
		new Thread(loadContent).start();
	}

	/**
	 * 请求失败时的操作选择对话框
	 */
	public void GetActionDialog(final Context context,
			final Model.StatusInfo statinfo) {
		// The list holds the server's actions, then 重试 unless NoRetry, then 关闭. Example: two
		// actions with NoRetry false give four entries, [a0, a1, 重试, 关闭].
		CharSequence[] items;
		if (statinfo.NoRetry == false)
			items = new CharSequence[statinfo.ActionItems.size() + 2];
		else
			items = new CharSequence[statinfo.ActionItems.size() + 1];
		for (int i = 0; i < statinfo.ActionItems.size(); i++)
			items[i] = statinfo.ActionItems.get(i).ActionName;
		if (statinfo.NoRetry == false)
			items[items.length - 2] = "重试";
		items[items.length - 1] = "关闭";
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示:" + statinfo.ReturnCode);
		builder.setIcon(R.drawable.icon32x32);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In that example, a which of 0 or 1 opens an action, 2 reruns loadContent without
				// a progress dialog, and 3 only closes the dialog.
				if (which < statinfo.ActionItems.size()) {
					ActionHandle.GetOpenIntent(context,
							statinfo.ActionItems.get(which));
				} else {
					if (which == statinfo.ActionItems.size()
							&& statinfo.NoRetry == false) {
						new Thread(loadContent).start();
					} else if (which == items.length - 1) {
					}
				}
			}
		});
		try {
			// Failures to show the dialog are ignored.
			builder.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * 初始化所有有关设置，重新加载所有内容。
	 */
	private boolean ReloadAll(Context context) {
		// 重新加载页面
		if (!((CListGalleryActivity) context).loading) {
			((CListGalleryActivity) context)._ClearLB = true;
			((CListGalleryActivity) context).CurrentPage = 1;
			// Keeps ActionParam, so this reloads page 1 of the current catalog. The context passed
			// in must be this activity, because of the casts.
			progressDialog = ProgressDialog.show(this, "", "正在请求服务器，请稍后……",
					true);
			new Thread(((CListGalleryActivity) context).loadContent).start();
		}
		return false;
	}

	/**
	 * The "more" item: asks for the next page and keeps the items; the load drops the trailing
	 * "more" item before it adds the new page.
	 */
	private void loadNextPage() {
		// Example: with page 2 shown, page 3 is requested and its items are appended.
		_ClearLB = false;
		CurrentPage++;
		progressDialog = ProgressDialog.show(this, "", "正在请求服务器，请稍后……", true);
		new Thread(loadContent).start();
	}

	/**
	 * 键盘监听的返回键返回上一个栏目处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// With _HasBack set, Back goes up one catalog like the back button and consumes the key.
		// Otherwise the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && _HasBack) {
			_ClearLB = true;
			CurrentPage = 1;
			ActionParam = listInfo.BackParam;
			if (listInfo.BackParam.equals("")) {
				_HasBack = false;
				backButton.setVisibility(View.GONE);
			}
			loading = false;
			progressDialog = ProgressDialog.show(this, "", "正在请求服务器，请稍后……",
					true);
			new Thread(loadContent).start();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen puts its catalog title back on the parent. A missing parent's
		// exception is ignored.
		if (innerGroup) {
			try {
				getParent().setTitle(Html.fromHtml(OrgTitle));
			} catch (Exception e) {
			}
		}
	}
}
