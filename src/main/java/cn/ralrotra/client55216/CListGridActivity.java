/*
 * Shows a server list as a grid of image tiles, loaded a page at a time. loadContent runs on a
 * worker thread and calls Content.List with zid, ActionID, SourceID, ActionParam and CurrentPage.
 * It then posts its UI work to updateHandler: either a choice dialog with a one-cell message, or
 * merging the items into citems or litems, setting the title and comment, and building the action
 * buttons. Tap handlers, the Back key and refresh set the shared fields CurrentPage, ActionParam,
 * _ClearLB and _HasBack before they start a new thread, and these fields decide whether the
 * response replaces the grid or is appended to it. Most starts first show progressDialog, because
 * loadContent dismisses it on both of its paths.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.Func;
import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.Model.ActionItem;
import cn.ralrotra.client55216.api.Model.CItem;
import cn.ralrotra.client55216.api.Model.LItem;
import cn.ralrotra.client55216.api.Model.StatusInfo;
import cn.ralrotra.client55216.api.URLParam;
import cn.ralrotra.client55216.api.Utility;
import cn.ralrotra.client55216.component.MyGridImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CListGridActivity extends Activity {

	/**
	 * Replaced by each successful Content.List call; the back button and Back key read its
	 * BackParam to step up one level.
	 */
	Model.ListInfo listInfo = new Model.ListInfo();

	TextView titleText;
	ImgTxtButton backButton;
	LinearLayout actionitemslayout;

	/**
	 * Set while a load runs; ReloadAll ignores refresh taps while it is true.
	 */
	boolean loading = false;

	int zid = 0;
	/**
	 * Starts at 1 and is raised by a More tap before the next load; after each response it takes
	 * the page number the server reports.
	 */
	int CurrentPage = 1;
	int TotalPage = 1;
	int ActionID = 0;
	String SourceID = "";
	/**
	 * Comes from the intent at start, then is replaced by a catalog tile's ActionParam or by
	 * listInfo.BackParam when going back.
	 */
	String ActionParam = "";
	String OrgTitle = "";

	/**
	 * Pixel size used for both width and height of every tile, and the width passed to
	 * GetImageShowURL.
	 */
	int LimitWidth = 90;

	Context context;

	/**
	 * The adapters read these lists directly, so adding to them and notifying refreshes the grid;
	 * the last element may be a More placeholder.
	 */
	private ArrayList<CItem> citems = new ArrayList<CItem>();
	private ArrayList<LItem> litems = new ArrayList<LItem>();

	GridView gridView;

	/**
	 * True after a catalog tile is opened; it shows the back button and makes the Back key load
	 * the parent list instead of leaving.
	 */
	private boolean _HasBack = false;

	/**
	 * True means the next response replaces both lists (page 1 of a level); false means it is
	 * appended after the trailing More tile is dropped.
	 */
	private boolean _ClearLB = false;

	ProgressDialog progressDialog;

	/**
	 * innerGroup sends the title to the parent activity; innerMode hides the footer action bar.
	 */
	boolean innerGroup = false;
	boolean innerMode = false;

	// 请求消息到服务器，并获得返回内容
	private Runnable loadContent = new Runnable() {
		// Content.List runs on this worker thread, so every view change is posted to updateHandler
		// instead of made here.
		public void run() {
			loading = true;
			try {

				listInfo = Content.List(CListGridActivity.this, zid, ActionID,
						SourceID, ActionParam, CurrentPage, 0);

				// Dismissed before the status is checked so that both outcomes close it; if
				// Content.List throws, the catch dismisses it instead.
				progressDialog.dismiss();

				// On a failed status the choices come from GetActionDialog, and the grid shows
				// ReturnCode.
				if (!listInfo.Status.Status) {
					// Captured as finals so the posted Runnable keeps this response's status even
					// if listInfo is replaced by a later load.
					final StatusInfo status = listInfo.Status;
					final String returnCode = listInfo.Status.ReturnCode;

					updateHandler.post(new Runnable() {
						public void run() {
							GetActionDialog(CListGridActivity.this, status);
							List<Map<String, String>> data = new ArrayList<Map<String, String>>();
							Map<String, String> map = new HashMap<String, String>();
							map.put("text", returnCode);
							data.add(map);
							SimpleAdapter Adapter = new SimpleAdapter(
									CListGridActivity.this, data,
									R.layout.listresultitem, new String[] { "text" },
									new int[] { R.id.loadingtext });
							gridView.setAdapter(Adapter);
						}
					});

				} else {

					updateHandler.post(new Runnable() {
						public void run() {

							setTitle(getString(R.string.app_name));

						}
					});
					
					
					

					// Set on the worker thread before the UI post; the posted code compares
					// TotalPages with this CurrentPage.
					TotalPage = listInfo.CurrentPageInfo.TotalPages;

					CurrentPage = listInfo.CurrentPageInfo.CurrentPage;

					updateHandler.post(new Runnable() {
						public void run() {

							if (_ClearLB) {
								citems.clear();
								litems.clear();
							} else {
								// 先删除更多按钮
								if (citems.size() > 0
										&& citems.get(citems.size() - 1) instanceof MoreCItem) {
									citems.remove(citems.size() - 1);
								}
								if (litems.size() > 0
										&& litems.get(litems.size() - 1) instanceof MoreLItem) {
									litems.remove(litems.size() - 1);
								}
							}
							
							// CItems take priority: when both lists come back non-empty only
							// CItems are shown, and when both are empty neither adapter is set or
							// notified.
							if (listInfo.CItems.size() > 0) {
								for (CItem info : listInfo.CItems) {
									// 添加列表
									citems.add(info);
								}
								
								// 是否还有未加载的数据，如果有则增加更多按钮
								if (listInfo.CurrentPageInfo.TotalPages > CurrentPage) {
									citems.add(new MoreCItem("查看更多"));
								}

								// For later pages the existing adapter already holds the same list
								// object, so a refresh is enough. When another adapter is set, such
								// as a failed page's message after 重试, a new one shows the items.
								// Page 1 always gets a fresh adapter.
								if (CurrentPage > 1) {
									try {
										((CItemAdapter) gridView.getAdapter()).mData = citems;
										((CItemAdapter) gridView.getAdapter()).notifyDataSetChanged();
									} catch (Exception ex) {
										gridView.setAdapter(new CItemAdapter(
												CListGridActivity.this));
									}
								} else {
									gridView.setAdapter(new CItemAdapter(
											CListGridActivity.this));// 列表数据
								}

							} else if (listInfo.LItems.size() > 0) {
								// Catalog items are handled the same way; tapping one opens a
								// sub-list rather than an action.
								for (LItem info : listInfo.LItems) {
									// 添加列表
									litems.add(info);
								}

								// 是否还有未加载的数据，如果有则增加更多按钮
								if (listInfo.CurrentPageInfo.TotalPages > CurrentPage) {
									litems.add(new MoreLItem("查看更多"));
								}

								if (CurrentPage > 1) {
									try {
										((LItemAdapter) gridView.getAdapter()).mData = litems;
										((LItemAdapter) gridView.getAdapter()).notifyDataSetChanged();
									} catch (Exception ex) {
										gridView.setAdapter(new LItemAdapter(
												CListGridActivity.this));
									}
								} else {
									
									gridView.setAdapter(new LItemAdapter(
											CListGridActivity.this));// 列表数据
								}

							}

							if (!_HasBack) {
								backButton.setVisibility(View.GONE);
							} else {
								backButton.setVisibility(View.VISIBLE);
							}

							// 设置标题
							OrgTitle = listInfo.Title;

							// With innerGroup the title goes to the parent activity; if
							// getParent() fails, the in-layout titleText shows it instead.
							if (innerGroup) {
								try {
									getParent().setTitle(
											Html.fromHtml(listInfo.Title));
									titleText.setVisibility(View.GONE);
								} catch (Exception ex) {
									titleText
											.setText(Html.fromHtml(listInfo.Title));
									titleText.setVisibility(View.VISIBLE);
								}
							} else {
								setTitle(Html.fromHtml(listInfo.Title));
								titleText.setVisibility(View.GONE);
							}

							// An empty Comment hides both the comment header layer and the comment
							// text.
							if (listInfo.Comment.equals("")) {
								findViewById(R.id.catalogtitlelayer)
										.setVisibility(View.GONE);
							} else {
								findViewById(R.id.catalogtitlelayer)
										.setVisibility(View.VISIBLE);
							}

							if (listInfo.Comment.equals("")) {
								findViewById(R.id.catacomment).setVisibility(
										View.GONE);
							} else {
								findViewById(R.id.catacomment).setVisibility(
										View.VISIBLE);
								((TextView) findViewById(R.id.catacomment))
										.setText(Html
												.fromHtml(listInfo.Comment));//标题栏
							}

							// 返回列表
							backButton
									.setOnClickListener(new View.OnClickListener() {
										// Loads page 1 of the parent level by using BackParam as
										// ActionParam; an empty BackParam means the top is
										// reached, so the button is hidden.
										public void onClick(View v) {
											_ClearLB = true;
											CurrentPage = 1;// 设置当前页为1
											ActionParam = listInfo.BackParam;

											if (listInfo.BackParam.equals("")) {
												_HasBack = false;
												backButton
														.setVisibility(View.GONE);
											}

											loading = false;
											// As with the Back key, the dialog blocks taps while
											// the list loads.
											progressDialog = ProgressDialog.show(
													CListGridActivity.this, "",
													"正在请求服务器，请稍后……", true);
											new Thread(loadContent).start();
										}
									});

							// Cleared on every response so buttons from the previous list do not
							// pile up.
							actionitemslayout.removeAllViews();
							// Buttons are built only outside innerMode, because that mode hides
							// the footer bar.
							if (listInfo.ActionItems != null
									&& listInfo.ActionItems.size() > 0
									&& !innerMode) {
								// 显示动作按钮
								findViewById(R.id.footerList).setVisibility(
										View.VISIBLE);
								for (int x = 0; x < listInfo.ActionItems.size(); x++) {

									ImgTxtButton ab = new ImgTxtButton(
											CListGridActivity.this);
									ab.setMinimumHeight(32);

									// ActionICON picks the icon from the action's ZID, ActionID
									// and name.
									ab.setImgByResource(ActionICON.GetICONRes(
											listInfo.ActionItems.get(x).ZID,
											listInfo.ActionItems.get(x).ActionID,
											listInfo.ActionItems.get(x).ActionName));
									ab.setText(listInfo.ActionItems.get(x).ActionName);
									// A final copy per iteration, so each button's handler opens
									// its own action.
									final ActionItem action = listInfo.ActionItems
											.get(x);
									ab.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											ActionHandle.GetOpenIntent(
													CListGridActivity.this,
													action);
										}
									});
									actionitemslayout.addView(ab);
								}
							}

						}
					});
				}
				// Cleared as soon as the UI update is posted, not after it runs, on both paths.
				loading = false;
			} catch (final Exception ex) {

				// On an exception the dialog's 重试 reruns loadContent with the same fields, for
				// example the CurrentPage already raised by a More tap, and shows no new progress
				// dialog; 关闭 finishes the activity.
				progressDialog.dismiss();

				loading = false;
				updateHandler.post(new Runnable() {
					public void run() {
						try {
							new AlertDialog.Builder(CListGridActivity.this)
									.setIcon(R.drawable.icon32x32)
									.setTitle("提示")
									.setMessage(
											ex.getMessage())
									.setPositiveButton("重试",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													new Thread(loadContent)
															.start();
												}
											})
									.setNegativeButton("关闭",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
						} catch (Exception ex2) {
						}
					}
				});
			}
		}
	};

	/**
	 * Built while the activity is constructed on the main thread, so the Runnables posted to it
	 * run there; handleMessage adds nothing.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// ZIDInfos is static, so it is loaded and LoginStr is read from the "login"
			// preferences only when ZIDInfos is still null; failures here are ignored.
			if (URLParam.ZIDInfos == null) {
				URLParam.ZIDInfos = Content.ZIDList(CListGridActivity.this, 0).ZIDInfos;
				SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
				URLParam.LoginStr = sp.getString("loginstr", "");
			}
		} catch (Exception ex) {
		}

		setContentView(R.layout.uigrid);

		// 重新设置未读消息提醒
		CheckAlarmReceiver.ShowCount = 0;

		gridView = (GridView) findViewById(R.id.gridcatalist);

		// 返回按钮
		backButton = (ImgTxtButton) findViewById(R.id.backcata);

		// 返回首页按钮
		ImgTxtButton backhome = (ImgTxtButton) findViewById(R.id.backhome);
		backhome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(CListGridActivity.this, main.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
		});

		// 刷新列表
		ImgTxtButton refreshbtn = (ImgTxtButton) findViewById(R.id.refreshbtn);
		refreshbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReloadAll(v.getContext());
			}
		});

		actionitemslayout = (LinearLayout) findViewById(R.id.actionitemsout);

		titleText = (TextView) findViewById(R.id.catatitle);

		// The starting intent must carry these extras; they fix zid, ActionID and SourceID for the
		// life of the screen.
		zid = getIntent().getExtras().getInt("ZID");
		ActionID = getIntent().getExtras().getInt("ActionID");
		SourceID = getIntent().getExtras().getString("SourceID");
		ActionParam = getIntent().getExtras().getString("ActionParam");

		innerMode = getIntent().getExtras().getBoolean("innerMode");
		if (innerMode) {
			findViewById(R.id.footerList).setVisibility(View.GONE);
		}

		innerGroup = getIntent().getExtras().getBoolean("innerGroup");

		// Remembers the highlighted cell and its stripe colour so the next selection can restore
		// it; for example, selecting position 3 saves listcolor1, and selecting 4 then paints cell
		// 3 back to listcolor1.
		gridView.setOnItemSelectedListener(new OnItemSelectedListener() {
			int OrgColor = 0;
			View OrgView = null;

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if (OrgView != null) {
						OrgView.setBackgroundColor(OrgColor);
					}
					if ((position % 2) == 1) {
						OrgColor = getResources().getColor(R.color.listcolor1);
					} else {
						OrgColor = getResources().getColor(R.color.listcolor2);
					}
					OrgView = view;
					view.setBackgroundColor(view.getResources().getColor(
							R.color.listcolor_press));
				} catch (Exception ex) {
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				if (OrgView != null) {
					OrgView.setBackgroundColor(OrgColor);
				}

			}
		});

		// First load; the dialog is shown before the thread starts because run() dismisses it.
		progressDialog = ProgressDialog.show(CListGridActivity.this, "",
				"正在请求服务器，请稍后……", true);
		new Thread(loadContent).start();
	}

	/**
	 * Items are the status actions, then 重试 unless NoRetry, then 关闭. Example: 2 actions with
	 * NoRetry false gives c = 4 and [a0, a1, 重试, 关闭], and index 2 equals size, so it retries. With
	 * NoRetry true, c = 3, and index 2 reaches the empty 关闭 branch.
	 */
	public void GetActionDialog(final Context context, final StatusInfo status) {
		int c = status.ActionItems.size() + 1;

		if (!status.NoRetry) {
			c++;
		}

		final CharSequence[] items = new CharSequence[c];

		for (int x = 0; x < status.ActionItems.size(); x++) {
			items[x] = status.ActionItems.get(x).ActionName;
		}

		if (!status.NoRetry) {
			items[items.length - 2] = "重试";
		}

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
						&& !status.NoRetry) {
					new Thread(loadContent).start();
				} else if (item == items.length - 1) {
					// 关闭
				}
			}
		});

		try {
			// Errors while showing the dialog are ignored.
			builder.create().show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Placeholder tile recognised by its type; only Title is set, and the adapters test for it
	 * with instanceof.
	 */
	static class MoreCItem extends CItem {
		MoreCItem(String t) {
			this.Title = t;
		}
	}

	static class MoreLItem extends LItem {
		MoreLItem(String t) {
			this.CataName = t;
		}
	}

	class CItemAdapter extends BaseAdapter {
		/**
		 * Starts as the activity's own list, so items added to citems appear after
		 * notifyDataSetChanged.
		 */
		private ArrayList<CItem> mData = citems;
		private int mResource = R.layout.listitem;
		private LayoutInflater mInflater;
		private Context context;

		int zid;

		CItemAdapter(Context context) {

			this.context = context;

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new tile view is made only when none is recycled; the image and click listener are
		 * reset on every call because a recycled view may have shown another item.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MyGridImageView imgview = null;
			if (convertView == null) {
				final CItem item = mData.get(position);
				if (item == null) {
					return null;
				}

				imgview = new MyGridImageView(context);
				imgview.setLayoutParams(new LayoutParams(LimitWidth, LimitWidth));
				imgview.setAdjustViewBounds(false);// 设置边界对齐
				imgview.setScaleType(ImageView.ScaleType.CENTER);// 显示中心区域
			} else {
				imgview = (MyGridImageView) convertView;
			}

			CItem item = mData.get(position);

			if (item instanceof MoreCItem) {

				// 默认值
				imgview.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon90_more));
				imgview.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						_ClearLB = false;
						// The More tile is the last position, so removing it and raising
						// CurrentPage makes loadContent append the next page.
						mData.remove(position);
						// 先删除更多按钮
						((CListGridActivity) context).CurrentPage++;
						progressDialog = ProgressDialog.show(context, "",
								"正在请求服务器，请稍后……", true);
						new Thread(((CListGridActivity) context).loadContent)
								.start();
					}
				});

			} else {
				
				// 设置图片 //将正常图片转换成灰度图片
				imgview.setImageBitmap((Func.toGrayscale(Func
						.drawableToBitmap(context.getResources().getDrawable(
								R.drawable.icon)))));// 默认值
				Func.setViewImage(
						context,
						imgview,
						Utility.GetImageShowURL(context, item.ImgUrl,
								LimitWidth));
				
				imgview.setClickable(true);
				imgview.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// A tap opens the first action marked DefaultAction; with no actions, or
						// none marked default, nothing happens.
						if (item.ActionItems != null
								&& item.ActionItems.size() > 0) {
							ActionItem action = null;

							for (int x = 0; x < item.ActionItems.size(); x++) {
								if (item.ActionItems.get(x).DefaultAction) {
									action = item.ActionItems.get(x);
									break;
								}
							}

							if (action != null) {
								ActionHandle.GetOpenIntent(context, action);
							}
						}
					}
				});
			}

			return imgview;
		}

	}

	class LItemAdapter extends BaseAdapter {
		/**
		 * Same role as in CItemAdapter, but over litems.
		 */
		private ArrayList<LItem> mData = litems;
		private int mResource = R.layout.listitem;
		private LayoutInflater mInflater;
		private Context context;

		
		LItemAdapter(Context context) {
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MyGridImageView imgview = null;

			if (convertView == null) {
				final LItem item = mData.get(position);
				if (item == null) {
					return null;
				}

				imgview = new MyGridImageView(context);
				imgview.setLayoutParams(new LayoutParams(LimitWidth, LimitWidth));
				imgview.setAdjustViewBounds(false);// 设置边界对齐
				imgview.setScaleType(ImageView.ScaleType.CENTER);// 显示中心区域
			} else {
				imgview = (MyGridImageView) convertView;
			}

			LItem item = mData.get(position);

			if (item instanceof MoreLItem) {
				// 默认值
				imgview.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon90_more));
				imgview.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						_ClearLB = false;
						// Same paging step as the CItem More tile: drop the placeholder, raise the
						// page, append.
						mData.remove(position);
						// 先删除更多按钮
						CurrentPage++;
						progressDialog = ProgressDialog.show(context, "",
								"正在请求服务器，请稍后……", true);
						new Thread(loadContent).start();
					}
				});

			} else {
				// 默认值
				imgview.setImageBitmap(Func.toGrayscale(Func.drawableToBitmap(context
						.getResources().getDrawable(R.drawable.icon))));
				Func.setViewImage(
						context,
						imgview,
						Utility.GetImageShowURL(context, item.ImgUrl,
								LimitWidth));

				imgview.setClickable(true);
				imgview.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Opening a catalog drills down: page 1 of the new ActionParam replaces
						// the grid, and the back path is enabled.
						CurrentPage = 1;
						ActionParam = item.ActionParam;

						_HasBack = true;// 是否显示返回按钮
						_ClearLB = true;// 清除列表

						progressDialog = ProgressDialog.show(v.getContext(),
								"", "正在请求服务器，请稍后……", true);
						new Thread(loadContent).start();
					}
				});
			}

			return imgview;
		}

	}

	/**
	 * Ignored while a load is running; starts page 1 of the current level with the lists cleared.
	 * It always returns false.
	 */
	private boolean ReloadAll(Context context) {

		if (!((CListGridActivity) context).loading) {
			((CListGridActivity) context)._ClearLB = true;
			((CListGridActivity) context).CurrentPage = 1;

			progressDialog = ProgressDialog.show(CListGridActivity.this, "",
					"正在请求服务器，请稍后……", true);

			new Thread(((CListGridActivity) context).loadContent).start();
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* 是否触发按键为后退键 */
		if ((keyCode == KeyEvent.KEYCODE_BACK) && _HasBack) {
			_ClearLB = true;
			CurrentPage = 1;// 设置当前页为1
			ActionParam = listInfo.BackParam;

			if (listInfo.BackParam.equals("")) {
				_HasBack = false;
				backButton.setVisibility(View.GONE);
			}

			loading = false;

			progressDialog = ProgressDialog.show(CListGridActivity.this, "",
					"正在请求服务器，请稍后……", true);

			new Thread(loadContent).start();

			return true;
		} else {
			// 如果不是back ，系统会调用默认的
			return super.onKeyDown(keyCode, event);
		}

	}

	// 当重新回到该Activity回调的方法
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the last loaded title, OrgTitle, to the parent when this screen comes back to
		// the front; failures are ignored.
		if (innerGroup) {
			try {
				getParent().setTitle(Html.fromHtml(OrgTitle));
			} catch (Exception ex) {
			}
		}
	}

}
