/*
 * Shows one level of a paged catalog fetched through Content.List, as content rows (CItem) or
 * sub-catalog rows (LItem), and lets the user page forward, drill into sub-catalogs and step back
 * up. onCreate reads the list parameters from the intent extras, shows a loading row and starts
 * the loadContent runnable on a new thread. That runnable fetches one page and posts all UI work
 * through updateHandler, which merges the page into citems or litems and installs or refreshes an
 * adapter. Every reload reads the shared fields zid, ActionID, SourceID, ActionParam, CurrentPage,
 * _ClearLB and _HasBack, so callers set them before starting a new thread. Both adapters read
 * those lists directly, and pages are appended behind a trailing "查看更多" sentinel row.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.Func;
import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.Model.ActionItem;
import cn.ralrotra.client55216.api.Model.StatusInfo;
import cn.ralrotra.client55216.api.URLParam;
import cn.ralrotra.client55216.api.Utility;
import cn.ralrotra.client55216.component.MyGridImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CListFullActivity extends Activity {
	/**
	 * Holds the last page returned by Content.List. Each load replaces it, and later posted UI
	 * runnables, the back button and onKeyDown read its Title, Comment, ActionItems and BackParam.
	 */
	Model.ListInfo listInfo = new Model.ListInfo();
	/**
	 * True while a fetch is in progress. The scroll listener, the sentinel rows and ReloadAll skip
	 * starting another fetch while it is set.
	 */
	boolean loading = false;
	int zid = 0;
	/**
	 * CurrentPage is the page to request next. After a successful load both values are overwritten
	 * from CurrentPageInfo, and a sentinel row is added only while TotalPages is greater than
	 * CurrentPage.
	 */
	int CurrentPage = 1, TotalPage = 1;
	int ActionID = 0;
	String SourceID = "";
	/**
	 * Passed to Content.List on every load. Drilling into an LItem replaces it with the item's
	 * ActionParam, and going back replaces it with listInfo.BackParam.
	 */
	String ActionParam = "";
	LinearLayout actionitemslayout;
	TextView titleText;
	
	/**
	 * Rows accumulated across pages. The adapters hold these same list objects, so a change here
	 * shows after notifyDataSetChanged or a new adapter. At most one sentinel row sits at the end.
	 */
	private ArrayList<Model.CItem> citems = new ArrayList<Model.CItem>();
	private ArrayList<Model.LItem> litems = new ArrayList<Model.LItem>();
	/**
	 * Whether a parent catalog level exists. When set, the back button is visible and the Back key
	 * reloads the parent instead of finishing the screen.
	 */
	private boolean _HasBack = false;
	/**
	 * When true, the next successful load empties both lists instead of appending, as needed for a
	 * reload, a drill-down or a step back.
	 */
	private boolean _ClearLB = false;
	/**
	 * innerGroup sends the title to the parent activity, and innerMode hides the action footer.
	 */
	boolean innerGroup = false;
	/**
	 * Title of the latest successful load, kept so onResume can write it back to the parent
	 * activity.
	 */
	String OrgTitle = "";
	boolean innerMode = false;
	
	/**
	 * Sentinel row meaning "more pages". Its Title is the label shown, and instanceof checks keep
	 * it out of normal row handling.
	 */
	static class MoreCItem extends Model.CItem
	{
		MoreCItem(String Title)
		{
			this.Title = Title;
		}
	}
	
	/**
	 * LItem counterpart of MoreCItem, labeled through CataName.
	 */
	static class MoreLItem extends Model.LItem
	{
		MoreLItem(String CataName)
		{
			this.CataName = CataName;
		}
	}
	
	Context context;
	ListView listView;
	ImgTxtButton backButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
			// Fills the shared ZID list and login string only once. Any failure is swallowed so
			// the screen still opens.
			if(URLParam.ZIDInfos == null)
			{
				URLParam.ZIDInfos = Content.ZIDList(this, 0).ZIDInfos;
				URLParam.LoginStr = this.getSharedPreferences("login", MODE_PRIVATE).getString("loginstr", "");
			}
        }catch(Exception e)
        {}
        setContentView(R.layout.catalog);
        
        CheckAlarmReceiver.ShowCount = 0;
        listView = (ListView) findViewById(R.id.catalist);
        backButton = (ImgTxtButton) findViewById(R.id.backcata);
        ImgTxtButton homeButton = (ImgTxtButton)findViewById(R.id.backhome);
        homeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CListFullActivity.this, main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			CListFullActivity.this.startActivity(intent);
			}
        	
        });
        ImgTxtButton refreshbtn = (ImgTxtButton)findViewById(R.id.refreshbtn);
        refreshbtn.setOnClickListener(new OnClickListener(){
		
			@Override
			public void onClick(View v) {
				ReloadAll(v.getContext());
			}
        	
        });
        actionitemslayout = (LinearLayout)findViewById(R.id.actionitemsout);
        titleText = (TextView)findViewById(R.id.catatitle);
        // Pages forward when the user scrolls to the bottom of an overflowing list.
        listView.setOnScrollListener(new OnScrollListener(){
            private int priorFirst = -1;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only a list taller than the screen pages from scrolling. A list that fits
				// entirely relies on tapping the sentinel row.
				if (visibleItemCount < totalItemCount) {
					// Example: with 21 rows (20 items plus the sentinel) and 8 visible, this fires
					// once the first visible index reaches 13. priorFirst stops repeated callbacks
					// at the same position from fetching twice.
					if ((firstVisibleItem + visibleItemCount) == totalItemCount
							&& firstVisibleItem != priorFirst) {

						priorFirst = firstVisibleItem;

						if (CurrentPage < TotalPage && !loading) {
							// While pages remain, the last visible child is the sentinel row. It
							// is switched to its spinner by hand because the adapter is not
							// rebound until the page arrives.
							View RetryView = view.getChildAt(visibleItemCount - 1);
							_ClearLB = false;
							RetryView.findViewById(R.id.title).setVisibility(View.GONE);
							RetryView.findViewById(R.id.summary).setVisibility(View.GONE);
							RetryView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
							// The page is advanced before the thread starts, so loadContent
							// requests the next page.
							CurrentPage++;
							new Thread(loadContent).start();
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
        	
        });
        
        // getExtras() must be non-null, so the starter has to pass extras. Missing int or boolean
        // keys read as 0 or false, and missing strings read as null.
        zid = this.getIntent().getExtras().getInt("ZID");
        ActionID = this.getIntent().getExtras().getInt("ActionID");
        SourceID = this.getIntent().getExtras().getString("SourceID");
        ActionParam = this.getIntent().getExtras().getString("ActionParam");
        innerMode = this.getIntent().getExtras().getBoolean("innerMode");
        if(innerMode)findViewById(R.id.footerList).setVisibility(View.GONE);
        innerGroup =this.getIntent().getExtras().getBoolean("innerGroup");
        
        // Gives keyboard or trackball selection the same highlight as touch. The previously
        // selected row gets back its stripe color, chosen by the same parity rule the adapters
        // use: odd positions listcolor1, even listcolor2.
        listView.setOnItemSelectedListener(new OnItemSelectedListener() {
			int OrgColor = 0;
			View OrgView = null;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if (OrgView != null)
						OrgView.setBackgroundColor(OrgColor);
					if ((position % 2) == 1)
				    	OrgColor = getResources().getColor(R.color.listcolor1);
				    else
				    	OrgColor = getResources().getColor(R.color.listcolor2);
					OrgView = view;
					view.setBackgroundColor(view.getResources().getColor(R.color.listcolor_press));
				} catch (Exception e) {
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (OrgView != null)
					OrgView.setBackgroundColor(OrgColor);

			}
        	
        });

        // The placeholder row appears first, so the list is never blank while the first page
        // loads.
        setLoadingHint();
    	new Thread(loadContent).start();
    }
    
    /**
     * Replaces whatever adapter is installed with a single "正在加载..." row. Callers use it before a
     * load that clears the lists, so stale rows do not stay visible meanwhile.
     */
    private void setLoadingHint()
    {
    	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> newitem = new HashMap<String, String>();
		newitem.put("text",  "正在加载...");
		
		data.add(newitem);
		
		SimpleAdapter lm = new SimpleAdapter(this, data, R.layout.listloadingitem, 
				new String[]{ "text"},
                new int[]{ R.id.loadingtext });

		listView.setAdapter(lm);
    }
    
    /**
     * Fetches page CurrentPage with the current parameters on the calling worker thread. Every
     * view change is then posted to updateHandler, because views may only be touched on the UI
     * thread.
     */
    private Runnable loadContent = new Runnable() {
		// synchronized: a load that the back button starts while another runs waits for it, so
		// the two never write listInfo and the page counters at once.
		@Override
		public synchronized void run() {
			// The loading flag is read by the UI to skip starting a second fetch.
			loading = true;
			
			try
			{
				// Any exception thrown here lands in the catch block below, which offers a retry
				// dialog.
				listInfo = Content.List(CListFullActivity.this, zid, ActionID, SourceID, ActionParam, CurrentPage, 0);
				if(listInfo.Status.Status)
				{
		        	// Sets the plain title first. The merge runnable below later replaces it with
		        	// the HTML-rendered title.
		        	updateHandler.post(new Runnable()
		        	{
						@Override
						public void run() {
				        	setTitle(listInfo.Title);
						}
		        	});
		        	// The server's page numbers take precedence over the locally incremented
		        	// CurrentPage.
		        	TotalPage = listInfo.CurrentPageInfo.TotalPages;
		        	CurrentPage = listInfo.CurrentPageInfo.CurrentPage;
		        	updateHandler.post(new Runnable(){

						@Override
						public void run() {
							// _ClearLB is read when this runnable runs on the UI thread, not when
							// the fetch began.
							if(_ClearLB)
							{
								citems.clear();
								litems.clear();
							}else
							{
								//保护以外的情况移除最后一个MoreItem
								if(citems.size()>0&&(citems.get(citems.size()-1) instanceof MoreCItem))citems.remove(citems.size()-1);
								if(litems.size()>0&&(litems.get(litems.size()-1) instanceof MoreLItem))litems.remove(litems.size()-1);
							}
							
							// A page yields either content rows or sub-catalog rows. If CItems is
							// non-empty, LItems is ignored. If both are empty, the installed
							// adapter, such as the loading row, stays as it was.
							if (listInfo.CItems.size() > 0)
							{
								for(Model.CItem next : listInfo.CItems)
								{
									citems.add(next);
								}
								// Example: TotalPages 3 and CurrentPage 1 add a sentinel. On page
								// 3 none is added, so the list ends with real rows.
								if(listInfo.CurrentPageInfo.TotalPages>CurrentPage)
									citems.add(new MoreCItem("查看更多"));
								
								// Later pages reuse the existing adapter so the scroll position is
								// kept. When another adapter is installed, such as a failed page's
								// message after 重试, a new one shows the items.
								if(CurrentPage>1)
								{
									try{
										CItemAdapter lm = (CItemAdapter)listView.getAdapter();
										lm.mData = citems;
										lm.notifyDataSetChanged();
									}catch(Exception e){
										listView.setAdapter(new CItemAdapter(CListFullActivity.this));
									}
								}else
									listView.setAdapter(new CItemAdapter(CListFullActivity.this));
							}
							else if (listInfo.LItems.size() > 0)
							{
								for(Model.LItem next : listInfo.LItems)
								{
									litems.add(next);
								}
								if(listInfo.CurrentPageInfo.TotalPages>CurrentPage)
									litems.add(new MoreLItem("查看更多"));
								
								if(CurrentPage>1)
								{
									try{
										LItemAdapter lm = (LItemAdapter)listView.getAdapter();
										lm.mData = litems;
										lm.notifyDataSetChanged();
									}catch(Exception e){
										listView.setAdapter(new LItemAdapter(CListFullActivity.this));
									}
								}else
									listView.setAdapter(new LItemAdapter(CListFullActivity.this));
							}
			                
			                // Visibility follows _HasBack, which an LItem tap sets and the back
			                // handlers clear once BackParam is empty.
			                if(!_HasBack)
			                {
			                	backButton.setVisibility(View.GONE);
			                }else
			                	backButton.setVisibility(View.VISIBLE);
			                
			                OrgTitle = listInfo.Title;
			                if(innerGroup)
			                {
			                	try
			                	{
			                		// Inside a parent activity the title goes to the parent and
			                		// the local title bar is hidden. Without a parent, getParent()
			                		// returns null and the call throws, so the local TextView
			                		// shows the title instead.
			                		getParent().setTitle(Html.fromHtml(listInfo.Title));
			                		titleText.setVisibility(View.GONE);
			                	}catch(Exception e)
			                	{
			                		titleText.setText(Html.fromHtml(listInfo.Title));
			                		titleText.setVisibility(View.VISIBLE);
			                	}
			                }else{
			                	CListFullActivity.this.setTitle(Html.fromHtml(listInfo.Title));
			                	titleText.setVisibility(View.GONE);
			                }
			                
				            // An empty Comment hides both the title layer and the comment text.
				            // Comment must be non-null here.
				            if(listInfo.Comment.equals(""))
				            {
				            	findViewById(R.id.catalogtitlelayer).setVisibility(View.GONE);
				            }
				            else{
				            	findViewById(R.id.catalogtitlelayer).setVisibility(View.VISIBLE);
				            }
				            if(listInfo.Comment.equals(""))
				            {
				            	findViewById(R.id.catacomment).setVisibility(View.GONE);
				            }
				            else{
				            	findViewById(R.id.catacomment).setVisibility(View.VISIBLE);
				            	((TextView)findViewById(R.id.catacomment)).setText(Html.fromHtml(listInfo.Comment));
				            }

				            // The listener is rebound on each load. It reads the listInfo field
				            // when clicked, so it uses the BackParam of the level shown at that
				            // moment.
				            backButton.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
									_ClearLB = true;
									CurrentPage = 1;
			    					ActionParam = listInfo.BackParam;
			    					if(listInfo.BackParam.equals(""))
			    					{
			    						_HasBack = false;
			    						backButton.setVisibility(View.GONE);
			    					}
			    					// loading is cleared before starting so the request is not
			    					// blocked. The synchronized run makes it wait for any fetch
			    					// still running.
			    					loading = false;
			    					setLoadingHint();
			    			    	new Thread(loadContent).start();
								}        	
				            });
				            
				            // Footer buttons are rebuilt on every successful load. Clearing first
				            // keeps them from piling up across pages.
				            actionitemslayout.removeAllViews();
				            // There are no footer buttons in innerMode. If a page has no actions,
				            // the footer keeps whatever visibility it already had.
				            if(listInfo.ActionItems != null && listInfo.ActionItems.size() > 0 && !innerMode)
				            {
				            	findViewById(R.id.footerList).setVisibility(View.VISIBLE);
				            	for(int i = 0;i < listInfo.ActionItems.size();i++)
				            	{
				            		ImgTxtButton btn = new ImgTxtButton(CListFullActivity.this);
				            		btn.setMinimumHeight(32);
				            		btn.setImgByResource(
				            				ActionICON.GetICONRes(listInfo.ActionItems.get(i).ZID, listInfo.ActionItems.get(i).ActionID, listInfo.ActionItems.get(i).ActionName));
				            		btn.setText(listInfo.ActionItems.get(i).ActionName);
				            		// Copied to a final local so each button's listener keeps its
				            		// own action.
				            		final ActionItem action = listInfo.ActionItems.get(i);
				            		btn.setOnClickListener(new OnClickListener(){

										@Override
										public void onClick(View v) {
											ActionHandle.GetOpenIntent(CListFullActivity.this, action);
										}
				            			
				            		});
				            		actionitemslayout.addView(btn);
				            	}
				            }
						}
		        	});
				}else
				{
					// Captured before posting because another load may replace listInfo before the
					// runnable runs.
					final Model.StatusInfo status = listInfo.Status;
					final String error = listInfo.Status.ReturnCode;
					updateHandler.post(new Runnable(){
						@Override
						public void run() {
							GetActionDialog(CListFullActivity.this, status);
							
				        	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
				            HashMap<String, String> newitem = new HashMap<String, String>();
				    		newitem.put("text",  error);
				    		
				    		data.add(newitem);
				    		
				    		// On a failed status the list shows a single row with the ReturnCode.
				    		// The dialog opened above offers the status actions, a retry and
				    		// close.
				    		SimpleAdapter lm = new SimpleAdapter(CListFullActivity.this, data, R.layout.listresultitem, 
				    				new String[]{ "text"},
				                    new int[]{ R.id.loadingtext });

				    		listView.setAdapter(lm);
							
						}				
					});
				}
				// Cleared on both paths, so ReloadAll and the "more" row work after a failed status.
				loading = false;
			}catch(final Exception e)
			{
				// The normal clear above is skipped on exception, so the flag is cleared here
				// instead.
				loading = false;
	        	updateHandler.post(new Runnable(){
					@Override
					public void run() {
						try{
							// Dialog errors are swallowed. 重试 reruns the same request with the
							// current fields, including an already advanced CurrentPage, and 关闭
							// finishes the activity.
							new AlertDialog.Builder(CListFullActivity.this)
							.setIcon(R.drawable.icon32x32)
							.setTitle("提示")
							.setMessage(e.getMessage())
							.setPositiveButton("重试", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new Thread(loadContent).start();
								}
							})
							.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									CListFullActivity.this.finish();
								}
							})
							.show();
						}catch(Exception ee){}
					}       		
	        	});
			}
		}
    };
    
    /**
     * Builds a list dialog: the status actions first, then 重试 unless NoRetry, then 关闭 last.
     * Example: two actions with retry give [a0, a1, 重试, 关闭], where index 2 equals
     * ActionItems.size() and reruns loadContent and index 3 closes. With NoRetry the array is [a0,
     * a1, 关闭], and index 2 falls through to the close branch.
     */
    public void GetActionDialog(final Context context, final StatusInfo status)
    {
    	int nCount = status.ActionItems.size();
    	nCount++;
    	if(!status.NoRetry)
    		nCount++;
    	final CharSequence[] items = new CharSequence[nCount];
        
        for(int i=0;i<status.ActionItems.size();i++)
        {
        	items[i] = status.ActionItems.get(i).ActionName;
        }
        
        if(!status.NoRetry)
        	items[items.length-2] = "重试";
        items[items.length-1] = "关闭";
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context );
        builder.setTitle("提示:" + status.ReturnCode);
        builder.setIcon(R.drawable.icon32x32);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item < status.ActionItems.size())
                {
                	ActionHandle.GetOpenIntent(context, status.ActionItems.get(item));
                }else if(item == status.ActionItems.size() && !status.NoRetry)
                {
                	new Thread(loadContent).start();
                }else if(item == items.length - 1)
                {
                	//关闭
                }
            }
        });
        try
        {
        	// show() can throw when the window can no longer be shown; that failure is ignored.
        	builder.create().show();
        }catch(Exception e)
        {
        }
    
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if(innerGroup )
    	{
    		try
    		{
    			getParent().setTitle(Html.fromHtml(OrgTitle));
    		}catch(Exception e){}
    	}
    }
    
    /**
     * Binds citems into listitemfull rows. mData starts as the activity's citems list itself, so
     * appended pages appear after notifyDataSetChanged.
     */
    class CItemAdapter extends BaseAdapter {

        private ArrayList<Model.CItem> mData = citems;
        private int mResource = R.layout.listitemfull;
        
        private LayoutInflater mInflater;
        private Context context;
        int zid;

        CItemAdapter(Context context) {
            this.context = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            return createViewFromResource(position, convertView, parent, mResource);
        }

        private View createViewFromResource(int position, View convertView, ViewGroup parent,
                int resource) {
            View v;
            // Rows are recycled, so bindView must reset every view state that either branch
            // changes. A recycled sentinel row can arrive with its spinner showing.
            if (convertView == null) {
                v = mInflater.inflate(resource, parent, false);
            } else {
                v = convertView;
            }

            bindView(position, v);

            return v;
        }
        private void bindView(final int position, final View view) {
            final Model.CItem item = mData.get(position);
            if (item == null) {
                return;
            }
            
		    // Stripe color by parity: odd positions get listcolor1, even positions get listcolor2.
		    if((position % 2) == 1)
		    	view.setBackgroundColor(view.getResources().getColor(R.color.listcolor1));
		    else
		    	view.setBackgroundColor(view.getResources().getColor(R.color.listcolor2));
            // The sentinel gets its label and tap handler only when no fetch is running. During a
            // fetch the recycled view is left unchanged.
            if(item instanceof MoreCItem)
            {
            	if(!((CListFullActivity)context).loading)
            	{
                	((ImageView)view.findViewById(R.id.listicon)).setImageResource(R.drawable.transparent);
                    TextView title = (TextView)view.findViewById(R.id.title);
                    title.setVisibility(View.VISIBLE);
                    title.setText(Html.fromHtml(item.Title));

                    view.findViewById(R.id.summary).setVisibility(View.GONE);
                    
                    view.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				// A second tap while the page loads starts nothing.
            				if(((CListFullActivity)context).loading) return;
            				((CListFullActivity)context).loading = true;
        					((CListFullActivity)context)._ClearLB = false;
            				v.findViewById(R.id.title).setVisibility(View.GONE);
            				v.findViewById(R.id.summary).setVisibility(View.GONE);
            				v.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            				((CListFullActivity)context).CurrentPage++;
                			new Thread(((CListFullActivity)context).loadContent).start();
            			}
                    });
            	}
            }else
            {
            	// The OnTouchListener returns false, so it only recolors the row and the click
            	// still reaches the OnClickListener. ACTION_DOWN highlights, MOVE keeps the
            	// highlight, and any other action, such as UP or CANCEL, restores the stripe.
            	view.setClickable(true);
            	view.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction()==MotionEvent.ACTION_DOWN)
						{
							v.setBackgroundColor(v.getResources().getColor(R.color.listcolor_press));
						}else if(event.getAction()==MotionEvent.ACTION_MOVE)
						{
							
						}else
						{
							if((position % 2) == 1)
						    	v.setBackgroundColor(v.getResources().getColor(R.color.listcolor1));
						    else
						    	v.setBackgroundColor(v.getResources().getColor(R.color.listcolor2));
						}
						return false;
					}
            		
            	});
            	view.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// A row tap opens the first action marked DefaultAction. With no such
        				// action, the tap does nothing.
        				if(item.ActionItems!=null&&item.ActionItems.size()>0)
        				{
        					ActionItem ActionItem = null;
        					for(int i=0;i<item.ActionItems.size();i++)
        					{
        						if(item.ActionItems.get(i).DefaultAction)
        						{
        							ActionItem = item.ActionItems.get(i);
        							break;
        						}
        					}
        					if(ActionItem!=null)
	        					ActionHandle.GetOpenIntent(context, ActionItem);
        				}
        			}
            	});
            	// Undoes state a recycled sentinel row may have left: the spinner is hidden and
            	// the icon shown.
            	view.findViewById(R.id.loading).setVisibility(View.GONE);
            	view.findViewById(R.id.listicon).setVisibility(View.VISIBLE);
            	
                // IMG must be non-null. An empty value falls back to the bundled list icon.
                if(item.IMG.equals(""))
                {
                	((ImageView)view.findViewById(R.id.listicon)).setImageDrawable(view.getResources().getDrawable(R.drawable.listicon));
                }else
                {
                    ImageView image = (ImageView)view.findViewById(R.id.listicon);
                    Func.setViewImage(context, image, item.IMG);
                }
                // ImgUrl must be non-null too. A grayscale copy of the app icon shows first, then
                // Func.setViewImage gets an 80 by 80 thumbnail URL. Tapping the thumbnail opens
                // ImageViewerActivity with the full ImgUrl as SourceID.
                if(!item.ImgUrl.equals(""))
                {
                    MyGridImageView image = (MyGridImageView)view.findViewById(R.id.imgsmall);
                    image.setVisibility(View.VISIBLE);
                	image.setImageBitmap(Func.toGrayscale(Func.drawableToBitmap(context.getResources().getDrawable(R.drawable.icon32x32))));
                	
                    Func.setViewImage(context, image, Utility.GetImageShowURL(context, item.ImgUrl, 80, 80));
                    image.setClickable(true);
                    image.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
                        	Intent intent = new Intent(CListFullActivity.this, ImageViewerActivity.class);
                        	intent.putExtra("SourceID", item.ImgUrl);
                            CListFullActivity.this.startActivity(intent);					
                        }
                        
                    });
                }else
                	view.findViewById(R.id.imgsmall).setVisibility(View.GONE);
                
                TextView title = (TextView)view.findViewById(R.id.title);
                title.setVisibility(View.VISIBLE);
                title.setText(Html.fromHtml(item.Title));
                
                if(item.Summary!=null&&!item.Summary.equals(""))
                {
                	TextView _summary = (TextView)view.findViewById(R.id.summary);
                	_summary.setText(Html.fromHtml(item.Summary));
                	_summary.setVisibility(View.VISIBLE);
                }else
                	view.findViewById(R.id.summary).setVisibility(View.GONE);
                
                if(item.AddDate!=null&&!item.AddDate.equals(""))
                {
                	TextView _summary = (TextView)view.findViewById(R.id.adddate);
                	_summary.setText(Html.fromHtml(item.AddDate));
                	_summary.setVisibility(View.VISIBLE);
                }else
                	view.findViewById(R.id.adddate).setVisibility(View.GONE);
                
                // l counts the non-default actions. 2 or more give an action menu and exactly 1
                // gives a direct button. 0 hides the button.
                int l = 0;
                // ActionItems must be non-null here.
                for(int i=0;i<item.ActionItems.size();i++)
                {
                	if(!item.ActionItems.get(i).DefaultAction)
                	{
                		l++;
                	}
                }
                final Button button = (Button)view.findViewById(R.id.actionbtn);
                // With several non-default actions, the button opens the menu built by
                // ActionHandle.GetActionDialog and keeps its layout text.
                if(l>1)
                {
                	button.setVisibility(View.VISIBLE);
                	button.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							ActionHandle.GetActionDialog(context, item.ActionItems);
						}                		
                	});
                }else if(l == 1)
                {
                	// The first non-default action becomes the button and names it.
                	for(int i=0;i<item.ActionItems.size();i++)
                	{
                		if(!item.ActionItems.get(i).DefaultAction)
                		{	
                			button.setVisibility(View.VISIBLE);
                			button.setText(item.ActionItems.get(i).ActionName);
                			final ActionItem action = item.ActionItems.get(i);
                			button.setOnClickListener(new OnClickListener(){
        						public void onClick(View v) {
        		        			ActionHandle.GetOpenIntent(context, action);
        		        			// && binds tighter than ||, so the row is removed when
        		        			// ActionID is 402, or when UIControl is 1 and ActionType is 4.
        		        			// Removal installs a new adapter, which rebinds every row.
        		        			if(action.ActionID == 402 ||action.UIControl == 1 && action.ActionType == 4)
        		        			{
        		        				citems.remove(item);
        		        				listView.setAdapter(new CItemAdapter(context));
        		        			}
        						}                		
                        	});
                			return;
                		}
                	}
                }else button.setVisibility(View.GONE);
            }
        }

    }
    
    /**
     * Binds litems, the sub-catalog rows, into the same listitemfull layout. mData is the
     * activity's litems list itself.
     */
    class LItemAdapter extends BaseAdapter {
    	private Context context;
        private ArrayList<Model.LItem> mData;
        private int mResource = R.layout.listitemfull;

        private LayoutInflater mInflater;

        LItemAdapter(Context context) {
        	mData = litems;
        	this.context = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            return createViewFromResource(position, convertView, parent, mResource);
        }

        private View createViewFromResource(int position, View convertView, ViewGroup parent,
                int resource) {
            View v;
            if (convertView == null) {
                v = mInflater.inflate(resource, parent, false);
            } else {
                v = convertView;
            }

            bindView(position, v);

            return v;
        }
        private void bindView(final int position, final View view) {
            final Model.LItem item = mData.get(position);
            if (item == null) {
                return;
            }
            if((position % 2) == 1)
		    	view.setBackgroundColor(view.getResources().getColor(R.color.listcolor1));
		    else
		    	view.setBackgroundColor(view.getResources().getColor(R.color.listcolor2));
            
            // Same press highlight as content rows, but set on every row here, sentinel included.
            view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundColor(v.getResources().getColor(R.color.listcolor_press));
					}else if(event.getAction()==MotionEvent.ACTION_MOVE)
					{
						
					}else
					{
						if((position % 2) == 1)
					    	v.setBackgroundColor(v.getResources().getColor(R.color.listcolor1));
					    else
					    	v.setBackgroundColor(v.getResources().getColor(R.color.listcolor2));
					}
					return false;
				}
        		
        	});

            // The sentinel also hides the action area, which the normal branch shows again on
            // recycling.
            if(item instanceof MoreLItem)
            {
            	if(!((CListFullActivity)context).loading)
            	{
                    TextView title = (TextView)view.findViewById(R.id.title);
                    title.setVisibility(View.VISIBLE);
                    title.setText(Html.fromHtml(item.CataName));

                    view.findViewById(R.id.summary).setVisibility(View.GONE);
                    view.findViewById(R.id.actionitems).setVisibility(View.GONE);
                    view.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				// A second tap while the page loads starts nothing.
            				if(((CListFullActivity)context).loading) return;
            				((CListFullActivity)context).loading = true;
        					((CListFullActivity)context)._ClearLB = false;
            				v.findViewById(R.id.title).setVisibility(View.GONE);
            				v.findViewById(R.id.summary).setVisibility(View.GONE);
            				v.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            				// This increments the enclosing activity's CurrentPage, the same field
            				// the CItemAdapter sentinel writes through its cast context.
            				CurrentPage++;
                			new Thread(loadContent).start();
            			}
                    });
            	}
            }else
            {
            	view.setClickable(true);
            	// A tap drills into the sub-catalog. It requests page 1 of the item's ActionParam
            	// with lists cleared on arrival, and sets _HasBack so Back or the back button
            	// returns through listInfo.BackParam.
            	view.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				CurrentPage = 1;
        				ActionParam = item.ActionParam;
        				_HasBack = true;
        				_ClearLB = true;
        				setLoadingHint();
        				// loading is neither checked nor set here. The synchronized run makes this
        				// load wait for any running one.
        				new Thread(loadContent).start();
        			}
            	});
            	view.findViewById(R.id.loading).setVisibility(View.GONE);
                if(item.IMG.equals(""))
                {
                	((ImageView)view.findViewById(R.id.listicon)).setImageDrawable(view.getResources().getDrawable(R.drawable.listicon));
                }else
                {
                    ImageView image = (ImageView)view.findViewById(R.id.listicon);
                    Func.setViewImage(context, image, item.IMG);
                }
                TextView title = (TextView)view.findViewById(R.id.title);
                title.setVisibility(View.VISIBLE);
                title.setText(Html.fromHtml(item.CataName));
                
                view.findViewById(R.id.summary).setVisibility(View.GONE);
                // A recycled "more" row had its action area hidden.
                view.findViewById(R.id.actionitems).setVisibility(View.VISIBLE);
                
                Button button = (Button)view.findViewById(R.id.actionbtn);
                // Here every action counts, default or not. More than one opens the menu under a
                // ">>" label, exactly one becomes a button named after it, and none hides the
                // button.
                if(item.ActionItems.size() > 1)
                {
                	button.setVisibility(View.VISIBLE);
                	button.setText(">>");
                	button.setOnClickListener(new OnClickListener(){
                		public void onClick(View v) {
                			ActionHandle.GetActionDialog(context, item.ActionItems);
                		}
                	});
                }else if(item.ActionItems.size() == 1)
                {
                	button.setVisibility(View.VISIBLE);
                	button.setText(item.ActionItems.get(0).ActionName);
                	button.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
		        			ActionHandle.GetOpenIntent(context, item.ActionItems.get(0));
		        			// Unlike the CItem rule, this tests the item's own ActionType.
		        			// ActionID 402 alone is enough to remove the row.
		        			if(item.ActionItems.get(0).ActionID == 402 || item.ActionType == 4 && item.ActionItems.get(0).UIControl == 1)
		        			{
		        				litems.remove(item);
		        				listView.setAdapter(new LItemAdapter(context));
		        			}
						}                		
                	});
                }else button.setVisibility(View.GONE);
            }
        }
    }    
  
	/**
	 * Created during construction on the UI thread, so runnables posted to it run there. Only post
	 * is used; handleMessage adds nothing.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Restarts from page 1 with cleared lists unless a fetch is running, in which case the tap is
	 * dropped. It always returns false.
	 */
	private boolean ReloadAll(Context context)
	{
		if(!((CListFullActivity)context).loading)
		{
			((CListFullActivity)context)._ClearLB = true;
			((CListFullActivity)context).CurrentPage = 1;
			((CListFullActivity)context).setLoadingHint();
			new Thread(((CListFullActivity)context).loadContent).start();
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
    	// While there is a catalog level to return to, Back loads the
    	// parent level instead of closing the screen.
    	if(keyCode==KeyEvent.KEYCODE_BACK && _HasBack)
		{
	        _ClearLB = true;
	        CurrentPage = 1;
	        // Same steps as the back button: page 1, cleared lists and ActionParam from BackParam.
	        // An empty BackParam means this step reaches the top level, so later Back presses fall
	        // through to default handling.
	        ActionParam = listInfo.BackParam;
	        if(listInfo.BackParam.equals(""))
	        {
	        	_HasBack = false;
				backButton.setVisibility(View.GONE);
	        }
	        loading = false;
	        setLoadingHint();
			new Thread(loadContent).start();
	        result = true;
		}else
		{
			// Other keys, and Back at the top level, keep the platform behavior, which for Back
			// finishes the activity.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
