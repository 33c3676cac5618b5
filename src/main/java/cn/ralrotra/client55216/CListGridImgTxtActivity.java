/*
 * Shows a server-supplied list as a grid of image tiles, fetching one page at a time on a worker
 * thread. The loadContent runnable calls Content.List with the current zid, ActionID, SourceID,
 * ActionParam and page, then posts the grid, title and footer updates to the UI thread through
 * updateHandler. Tile taps, the back key, the back and refresh buttons and the dialogs all change
 * the shared paging fields (CurrentPage, ActionParam, _ClearLB, _HasBack) before starting
 * loadContent again. A page holds either content items (CItemAdapter) or category items
 * (LItemAdapter). A trailing "more" sentinel tile requests the next page, which is appended to the
 * same backing list.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import cn.ralrotra.client55216.component.MyGridImageTextItem;
import cn.ralrotra.client55216.component.MyGridImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CListGridImgTxtActivity extends Activity {

	/**
	 * Result of the latest load, replaced on each run of loadContent; the back button and back key
	 * read its BackParam after the grid is built.
	 */
	Model.ListInfo listInfo = new Model.ListInfo();
	/**
	 * True while loadContent runs; ReloadAll starts a refresh only when this is false.
	 */
	boolean loading = false;
	Context context;
	GridView gridView;
	
	int zid = 0;
	/**
	 * Page to request next; loadContent overwrites it with the page the server reports, and the
	 * "more" tiles add one before loading.
	 */
	int CurrentPage = 1;
	int TotalPage = 1;
	int ActionID = 0;
	String SourceID = "";
	/**
	 * Parameter for the next request; a category tile tap sets it to that category's ActionParam,
	 * and back navigation sets it to the page's BackParam.
	 */
	String ActionParam = "";
	LinearLayout actionitemslayout;

    ImgTxtButton backButton;
    TextView titleText;
    
    /**
     * Tile width in pixels: content tiles are 140 by 160 with a 120 inner width, category tiles
     * 140 by 170, and images are requested at width 140.
     */
    int LimitWidth = 140;
	
    /**
     * Backing lists that the adapters read; they persist between loads so later pages can be
     * appended to them.
     */
    private ArrayList<CItem> citems = new ArrayList<Model.CItem>();
    private ArrayList<LItem> litems = new ArrayList<Model.LItem>();

    /**
     * Whether back navigation is active; set when a category is opened, cleared when a page
     * reports an empty BackParam.
     */
    private boolean _HasBack = false;
    /**
     * True means the next load replaces the lists; false means it appends to them, as when a
     * "more" tile loads the next page.
     */
    private boolean _ClearLB = false;
    
    boolean innerGroup = false;
    
    String OrgTitle="";
    
    /**
     * In inner mode the footer stays hidden and no action buttons are built.
     */
    boolean innerMode = false;

    ProgressDialog progressDialog;
    
    /**
     * Sentinel tile placed at the end of the list when more pages exist; tapping it loads the next
     * page, and instanceof checks find and remove it.
     */
    static class MoreCItem extends CItem {
        MoreCItem(String title) {
        	this.Title = title;
        }
    }
    
    static class MoreLItem extends LItem {
        MoreLItem(String catname ) {
        	this.CataName = catname;
        }
    }
    
 // The Handler that gets information back from the other threads
    Handler updateHandler = new Handler() {
		// No messages are handled; the handler serves only as a target for post(...), so loader
		// results run on the UI thread that created it.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}
	};
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Fills the shared URLParam login data only once, when it is still empty; any failure
			// is swallowed and the screen keeps loading.
			if ( URLParam.ZIDInfos == null ) {
				URLParam.ZIDInfos = Content.ZIDList(this, 0).ZIDInfos;
				URLParam.LoginStr = this.getSharedPreferences("login", MODE_PRIVATE).getString("loginstr", "");
			}
		}
		catch (Exception e) {}
		setContentView(R.layout.uigridtxt);
		CheckAlarmReceiver.ShowCount = 0;
		
		gridView = (GridView) findViewById(R.id.gridcatalist);
        
        backButton = (ImgTxtButton) findViewById(R.id.backcata);
        
        ImgTxtButton homeButton = (ImgTxtButton) findViewById(R.id.backhome);
        homeButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view) {
				Intent intent = new Intent(CListGridImgTxtActivity.this, main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				CListGridImgTxtActivity.this.startActivity(intent);                    
			}
		});
        
        ImgTxtButton refreshButton = (ImgTxtButton) findViewById(R.id.refreshbtn);
        refreshButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view) {
				ReloadAll(view.getContext());
			}
		});
        
        actionitemslayout = (LinearLayout) findViewById(R.id.actionitemsout);
        titleText = (TextView)findViewById(R.id.catatitle);
        
        
        // The launching intent must carry extras; missing int extras read as 0, and missing string
        // extras read as null and are passed to Content.List as they are.
        zid = this.getIntent().getExtras().getInt("ZID");
		ActionID = this.getIntent().getExtras().getInt("ActionID");
		SourceID = this.getIntent().getExtras().getString("SourceID");
		ActionParam = this.getIntent().getExtras().getString("ActionParam");
		
		innerMode = this.getIntent().getExtras().getBoolean("innerMode");
		if (innerMode) {
			this.findViewById(R.id.footerList).setVisibility(View.GONE);
		}
		
		innerGroup = this.getIntent().getExtras().getBoolean("innerGroup");
		
		// Shown before the first request starts; loadContent dismisses it when the request returns
		// or fails.
		progressDialog = ProgressDialog.show(this, "", "正在请求服务器，请稍后……", true);
		
        new Thread(loadContent).start();
	}
    
    private Runnable loadContent = new Runnable() {
		public void run() {
			loading = true;
			// try to get content from server
			try {
				// Network request runs on this worker thread, so everything that touches views is
				// posted to updateHandler below.
				listInfo = Content.List(CListGridImgTxtActivity.this, zid, ActionID, SourceID , ActionParam, CurrentPage, 0 );
				progressDialog.dismiss();
				
				// A status failure from the server shows the status dialog and replaces the grid
				// with a single row that holds the return code.
				if ( !listInfo.Status.Status ) {
					final StatusInfo status = listInfo.Status;
					final String returnCode = listInfo.Status.ReturnCode;
					updateHandler.post(new Runnable() {
						public void run() {
							GetActionDialog(CListGridImgTxtActivity.this, status);
							List<Map<String, String>> listtemp = new ArrayList<Map<String, String>>();
							HashMap<String, String> temp = new HashMap<String, String>();
							temp.put("text", returnCode);
							listtemp.add(temp);
				            SimpleAdapter resultaAdapter;
				            resultaAdapter = new SimpleAdapter(
				        		CListGridImgTxtActivity.this,
				                listtemp,
				                R.layout.listresultitem ,
				                new String[] {"text"},
				                new int[] { R.id.loadingtext }
				            );
				            gridView.setAdapter(resultaAdapter);
						}
					});

				} else {
					updateHandler.post(new Runnable() {
						public void run() {
							CListGridImgTxtActivity.this.setTitle(CListGridImgTxtActivity.this.getString(R.string.app_name));
						}
					});
					// Paging numbers come from the server; for example, with TotalPages 3 and
					// CurrentPage 1 a "more" tile is appended after the page's items.
					TotalPage = listInfo.CurrentPageInfo.TotalPages;
					CurrentPage = listInfo.CurrentPageInfo.CurrentPage;
					
					updateHandler.post(new Runnable() {
						public void run() {
							
							// Appending first drops a leftover sentinel so it can be re-added at
							// the new end. For example, [p1 items, More] becomes [p1 items, p2
							// items, More] on page 2 of 3, and page 3 ends without More.
							if ( _ClearLB ) {
								citems.clear();
								litems.clear();
							} else{
								if( citems.size()>0 && citems.get(citems.size()-1) instanceof MoreCItem){
									citems.remove(citems.size()-1);
								}
								if( litems.size()>0 && litems.get(litems.size()-1) instanceof MoreLItem){
									litems.remove(litems.size()-1);
								}
							}
							// Content items take precedence; category items are shown only when
							// the page has no content items, and an empty page leaves the grid as
							// it was.
							if ( listInfo.CItems.size() > 0 ) {
								for (CItem citem : listInfo.CItems ){
									citems.add(citem);
								}
								if ( listInfo.CurrentPageInfo.TotalPages > CurrentPage )
									citems.add(new MoreCItem( "查看更多" ));
								// Later pages reuse the installed adapter and only notify it, so
								// the grid keeps its position. When another adapter is set, such as
								// a failed page's message after 重试, a new one shows the items.
								// Page 1 installs a fresh adapter.
								if ( CurrentPage > 1 ) {
									try {
										CItemAdapter adapter = 
												(CItemAdapter)gridView.getAdapter();
										adapter.mData = citems;
										((BaseAdapter) adapter).notifyDataSetChanged();
									}
									catch (Exception e){
										gridView.setAdapter(new CItemAdapter(CListGridImgTxtActivity.this));
									}
								}
								else
									gridView.setAdapter(new CItemAdapter(CListGridImgTxtActivity.this));
								
							} else if ( listInfo.LItems.size() > 0 ){
								for (LItem litem : listInfo.LItems ){
									litems.add(litem);
								}
								if ( listInfo.CurrentPageInfo.TotalPages > CurrentPage )
									litems.add(new MoreLItem( "查看更多" ));
								if ( CurrentPage > 1 ) {
									try {
										LItemAdapter adapter = 
												(LItemAdapter)gridView.getAdapter();
										adapter.mData = litems;
										((BaseAdapter) adapter).notifyDataSetChanged();
									}
									catch (Exception e){
										gridView.setAdapter(new LItemAdapter(CListGridImgTxtActivity.this));
									}
								}
								else
									gridView.setAdapter(new LItemAdapter(CListGridImgTxtActivity.this));

							}
							
							// The back button follows _HasBack, which a category tap sets and an
							// empty BackParam clears.
							if ( !_HasBack ) {
					        	backButton.setVisibility(View.GONE);
					        } else {
					        	backButton.setVisibility(View.VISIBLE);
					        }
							OrgTitle = listInfo.Title;
							// In a group, the title goes to the parent activity; if that fails,
							// for example when there is no parent, it falls back to this screen's
							// own title view.
							if ( innerGroup) {
								try {
									CListGridImgTxtActivity.this.getParent().setTitle(Html.fromHtml(listInfo.Title));
									CListGridImgTxtActivity.this.titleText.setVisibility(View.GONE);
								}catch (Exception ex) {
									CListGridImgTxtActivity.this.titleText.setText(Html.fromHtml(listInfo.Title));
									CListGridImgTxtActivity.this.titleText.setVisibility(View.VISIBLE);
								}
							}
							else {
								
								setTitle(Html.fromHtml(listInfo.Title));
								CListGridImgTxtActivity.this.titleText.setVisibility(View.GONE);
							}
							// An empty Comment hides both the title layer and the comment view;
							// otherwise the comment is shown as HTML.
							if (listInfo.Comment.equals(""))
								CListGridImgTxtActivity.this.findViewById(R.id.catalogtitlelayer).setVisibility(View.GONE);
				        	else
				        		CListGridImgTxtActivity.this.findViewById(R.id.catalogtitlelayer).setVisibility(View.VISIBLE);
				        	
				        	

							if (listInfo.Comment.equals(""))
				        		CListGridImgTxtActivity.this.findViewById(R.id.catacomment).setVisibility(View.GONE);
				        	else {
				        		CListGridImgTxtActivity.this.findViewById(R.id.catacomment).setVisibility(View.VISIBLE);
				        		((TextView)CListGridImgTxtActivity.this.findViewById(R.id.catacomment)).setText(Html.fromHtml(listInfo.Comment));
				        	}

							// Reassigned on every load so it reads the BackParam of the page now
							// shown. Back goes one BackParam up, not through a stack of visited
							// pages.
							backButton.setOnClickListener(new OnClickListener()
							{
								public void onClick(View view) {
									_ClearLB = true;
									CurrentPage = 1;
									ActionParam = listInfo.BackParam;
									if ( listInfo.BackParam.equals("")){
										_HasBack = false;
							        	backButton.setVisibility(View.GONE);
									}
									loading = false;
									// As with the other loads, the dialog blocks taps while the
									// grid loads.
									progressDialog = ProgressDialog.show(CListGridImgTxtActivity.this, "", "正在请求服务器，请稍后……", true);
									new Thread(loadContent).start();								
								}
							});

			                // Action buttons are rebuilt from scratch on each load so buttons from
			                // the previous page do not remain.
			                actionitemslayout.removeAllViews();
							if (listInfo.ActionItems != null && listInfo.ActionItems.size() > 0 && !innerMode) {
								findViewById(R.id.footerList).setVisibility(View.VISIBLE);
								for (int i = 0 ; i < listInfo.ActionItems.size() ; i++ ) {
									ImgTxtButton btn = new ImgTxtButton(CListGridImgTxtActivity.this);
									btn.setMinimumHeight(32);
									btn.setImgByResource(ActionICON.GetICONRes(listInfo.ActionItems.get(i).ZID, listInfo.ActionItems.get(i).ActionID, listInfo.ActionItems.get(i).ActionName));					
									btn.setText(listInfo.ActionItems.get(i).ActionName);
									// Captured per iteration so each button opens its own action
									// rather than the one from the last pass of the loop.
									final ActionItem action = listInfo.ActionItems.get(i);
									btn.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											ActionHandle.GetOpenIntent(CListGridImgTxtActivity.this, action);
										}
									});
			                    	actionitemslayout.addView(btn);
								}
							}
							
						}
					});
				}
				loading = false;
			} catch (final Exception e) {
				progressDialog.dismiss();
				loading = false;
				updateHandler.post(new Runnable() {
					public void run() {
						try {
							new AlertDialog.Builder(CListGridImgTxtActivity.this)
							.setIcon(R.drawable.icon32x32)
							.setTitle("提示")
							.setMessage(e.getMessage())
							.setPositiveButton("重试", 
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new Thread(loadContent).start();
										}
									}
							)
			                .setNegativeButton("关闭",
			                        new DialogInterface.OnClickListener() {
			                            public void onClick(DialogInterface dialog, int whichButton) {
			                                finish();
			                            }
			                        }
			                )
			                .show();
						}
						catch (Exception e1) {}
					}
				});	
			}
		}
	};
	
	/**
	 * Builds a list dialog of the status's actions, then 重试 unless NoRetry is set, then 关闭. With
	 * two actions and retry allowed, the items are [a0, a1, 重试, 关闭]. Index 2 equals the action
	 * count and reloads; index 3 does nothing. With NoRetry set, index 2 is 关闭 and fails the retry
	 * test.
	 */
	public void GetActionDialog(final Context context, final StatusInfo status){
    	int tcount = status.ActionItems.size()+1;
    	if (!status.NoRetry.booleanValue()) {
    		tcount += 1;
    	}
    	final CharSequence[] items = new CharSequence[tcount];
    	for (int i = 0; i < status.ActionItems.size() ; i++ ) {
    		items[i] = status.ActionItems.get(i).ActionName;
    	}
    	if (!status.NoRetry.booleanValue()) {
    		items[items.length-2] = "重试";
    	}
    	items[items.length-1] = "关闭";
    	    	
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setTitle("提示:" + status.ReturnCode);
        builder.setIcon(R.drawable.icon32x32);
        builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which < status.ActionItems.size())
					ActionHandle.GetOpenIntent(context, status.ActionItems.get(which));
				else if (which == status.ActionItems.size() && !status.NoRetry.booleanValue())
					new Thread(loadContent).start();
				else if (which == items.length - 1)
					;// do nothing
				
			}
		});
        
        try {
        	builder.create().show();
        }
        catch (Exception e) {}
	}

	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back acts as in-list navigation only while _HasBack is set; otherwise the default key
        // handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& _HasBack) {
			_ClearLB = true;
			CurrentPage = 1;
			ActionParam = listInfo.BackParam;
			if ( listInfo.BackParam.equals("")){
				_HasBack = false;
	        	backButton.setVisibility(View.GONE);
			}
			loading = false;
			progressDialog = ProgressDialog.show(CListGridImgTxtActivity.this, "", "正在请求服务器，请稍后……", true);
			new Thread(loadContent).start();  	
        	return true;
        }
        else 
        	return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Restarts from page 1 with the lists cleared, skipping the call while a load is in progress.
	 * The context must be this activity, since it is cast to it; the return value is always false.
	 */
	private boolean ReloadAll(Context context) {
		if ( !((CListGridImgTxtActivity)context).loading ) {
			((CListGridImgTxtActivity)context)._ClearLB = true;
			((CListGridImgTxtActivity)context).CurrentPage = 1;
			progressDialog = ProgressDialog.show(this, "", "正在请求服务器，请稍后……", true);
			new Thread(((CListGridImgTxtActivity)context).loadContent).start();
		}
		return false;

	}

	/**
	 * Adapter for content items; mData starts as the activity's citems, and later pages reassign
	 * it to that same list before notifyDataSetChanged.
	 */
	class CItemAdapter extends BaseAdapter {
        
        private ArrayList<CItem> mData = citems;
        private int mResource = R.layout.listitem;
        private LayoutInflater mInflater;
        private Context context;
        
        int zid;
        
        
        
        CItemAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
        	this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        public View getView(int position, View convertView, ViewGroup parent) {
        	// A null entry yields no view.
        	CItem item = mData.get(position);
        	
        	if (item == null)
        		return null;
        	
        	MyGridImageTextItem ret;
        	
            // Builds a new tile only when the grid offers no recycled view; otherwise it reuses
            // one and resets its text, image and listeners below.
            if (convertView == null) {
                ret = new MyGridImageTextItem(context, LimitWidth - 20);
                ret.setLayoutParams(
                		new GridView.LayoutParams(
                				LimitWidth, 
                				LimitWidth+20));
                
                ret.mImage.setAdjustViewBounds(false);
                ret.mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                
            } else {
                ret = (MyGridImageTextItem) convertView;
            }
            
            ret.mText.setText(Html.fromHtml(item.Title));
            ret.mComment.setText(Html.fromHtml(item.Summary));
            if( item instanceof MoreCItem){

            	ret.mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon90_more));
            	ret.mImage.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {// 处理Button被点击的动作
						_ClearLB = false;
						// Removes the sentinel from the shared list, since mData is citems, so the
						// loader finds nothing to strip. CurrentPage is raised before the thread
						// reads it.
						mData.remove(position);
						CurrentPage += 1;
						progressDialog = ProgressDialog.show(context, "", "正在请求服务器，请稍后……", true);
						 new Thread(loadContent).start();
					}
				});
            	
            }else{
            	// Shows a grayscale app icon as a placeholder, then passes the image URL for the
            	// LimitWidth size to Func.setViewImage.
            	ret.mImage.setImageBitmap(Func.toGrayscale(Func.drawableToBitmap(context.getResources().getDrawable(R.drawable.icon))));
            	
            	Func.setViewImage(context, ret.mImage, Utility.GetImageShowURL(context, item.ImgUrl, LimitWidth));
            	// A recycled "more" tile's image kept its paging listener; the tile's own
            	// listener below takes the tap.
            	ret.mImage.setOnClickListener(null);
            	ret.mImage.setClickable(false);
            	
            	ret.setClickable(true);
            	ret.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {// 处理Button被点击的动作
						// A tap opens the first action marked DefaultAction; with no actions or no
						// default, the tap does nothing.
						if ( item.ActionItems != null && item.ActionItems.size() > 0 ) {
							ActionItem defAction = null;
							for (int i = 0; i < item.ActionItems.size(); i++){
								if ( item.ActionItems.get(i).DefaultAction){
									defAction = item.ActionItems.get(i);
									break;
								}
							}
							if ( defAction != null )
								ActionHandle.GetOpenIntent(context, defAction);
						}
					};
				});
            }
            return ret;
        }
	}
	
	
	/**
	 * Adapter for category items shown as plain image tiles; tapping one loads that category in
	 * place, and a trailing sentinel loads the next page.
	 */
	class LItemAdapter extends BaseAdapter {
        
        private ArrayList<LItem> mData = litems;
        private int mResource = R.layout.listitem;
        private LayoutInflater mInflater;
        private Context context;
        
        
        LItemAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
        	this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        public View getView(int position, View convertView, ViewGroup parent) {
            
        	MyGridImageView ret;
            
            // The null check applies only when no recycled view is offered.
            if (convertView == null) {
            	if (mData.get(position) == null)
            		return null;
                ret = new MyGridImageView(context); 
                ret.setLayoutParams(
                		new GridView.LayoutParams(
                				LimitWidth, 
                				LimitWidth+30));
                
                ret.setAdjustViewBounds(false);
                ret.setScaleType(ImageView.ScaleType.CENTER);
                
            } else {
                ret = (MyGridImageView) convertView;
            }
            
            final LItem item = mData.get(position);
            
            if( item instanceof MoreLItem){
            	ret.setImageDrawable(context.getResources().getDrawable(R.drawable.icon90_more));
            	ret.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {// 处理Button被点击的动作
						_ClearLB = false;
						// Same paging step as the content "more" tile: removes the sentinel from
						// litems, advances the page and appends the next page.
						mData.remove(position);
						CurrentPage += 1;
						progressDialog = ProgressDialog.show(context, "", "正在请求服务器，请稍后……", true);
						 new Thread(loadContent).start();
					}
				});
            	
            }else{
            	ret.setImageBitmap(Func.toGrayscale(Func.drawableToBitmap(context.getResources().getDrawable(R.drawable.icon))));
            	Func.setViewImage(context, ret, Utility.GetImageShowURL(context, item.ImgUrl, LimitWidth));

            	ret.setClickable(true);
            	// Opening a category restarts at page 1 with its ActionParam, clears the lists and
            	// turns on back navigation so the back button or key can return through BackParam.
            	ret.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {// 处理Button被点击的动作
						CurrentPage = 1;
						ActionParam = item.ActionParam;
						_HasBack = true;
						_ClearLB = true;
						progressDialog = ProgressDialog.show(v.getContext(), "", "正在请求服务器，请稍后……", true);
						 new Thread(loadContent).start();
					}
				});
            }

            return ret;
        }
	}
}
