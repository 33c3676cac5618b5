/*
 * Shows one paged list from the server, either content items or catalog entries, and loads each
 * page on a background thread through Content.List. onCreate reads the launch extras, shows a
 * one-row loading placeholder and starts the loadContent runnable. That runnable fetches a page
 * and posts every view change to updateHandler, which fills citems or litems and sets or refreshes
 * the matching adapter. The UI callbacks and the loader thread share CurrentPage, TotalPage,
 * ActionParam, _ClearLB, _HasBack and loading, so a caller sets them before it starts a thread.
 * Reaching the end of the list or tapping the trailing marker row asks for the next page, while
 * catalog rows, refresh, the back key and the back button restart at page 1.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.Func;
import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.URLParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CListActivity extends Activity
{
	/**
	 * The latest page response. The back key and the back button read its BackParam at click time,
	 * so it has to describe the page now on screen.
	 */
	Model.ListInfo listInfo = new Model.ListInfo();
	
	Context context;
	/**
	 * Set by the loader while a fetch runs and cleared on each of its exits. The scroll listener,
	 * the marker rows and ReloadAll check it so they don't start a second fetch.
	 */
	boolean loading = false;
	 
	int zid= 0;
	/**
	 * Pages are 1-based. After each successful fetch the loader overwrites both counters from the
	 * server's page info, and a next page is requested only while CurrentPage < TotalPage.
	 */
	int CurrentPage = 1;
	int TotalPage = 1;
	int ActionID = 0;
	
	/**
	 * Both are sent to Content.List together with zid and ActionID. ActionParam is replaced when a
	 * catalog row is opened or when going back.
	 */
	String SourceID = "";
	String ActionParam= "";
	
	ListView listView;
	/**
	 * Rows gathered across pages. Each adapter reads one of these same list objects, so changing
	 * the list and notifying the adapter updates the view. Only one of the two is filled per page,
	 * depending on whether the response has CItems.
	 */
	private ArrayList<Model.CItem> citems = new ArrayList<Model.CItem>();
	private ArrayList<Model.LItem> litems = new ArrayList<Model.LItem>();
	

	TextView titleText;
	LinearLayout actionitemslayout;
	ImgTxtButton backButton;
	/**
	 * True after a catalog row opened a sub-list. It decides whether the back button is shown and
	 * whether the back key reloads the parent list instead of leaving.
	 */
	private boolean _HasBack = false;
	/**
	 * True makes the next successful load replace all rows. False makes it append, after the
	 * trailing marker row is dropped.
	 */
	private boolean _ClearLB = false;
	
	/**
	 * IconWidth is sent to the server. It is 50 by default; with BIGICON it is a third of the
	 * display width, e.g. 480 px gives 160.
	 */
	boolean BIGICON = false;
	int IconWidth = 50;
	/**
	 * innerGroup puts the title on the parent activity; innerMode hides the footer action bar.
	 */
	boolean innerGroup = false;
	/**
	 * Saved so that onResume can put the title back on the parent activity.
	 */
	String OrgTitle = "";
	boolean innerMode = false;
	
	/**
	 * Marker row added after the last catalog entry while more pages exist. LItemAdapter tells it
	 * apart by its type, and the loader removes it before appending the next page.
	 */
	static class MoreLItem extends Model.LItem
	{   
		MoreLItem(String AText)
		{
			super();
			this.CataName = AText;
		}   
	}	
	/**
	 * Marker row for the content list. It works like MoreLItem but is recognised by CItemAdapter.
	 */
	static class MoreCItem extends Model.CItem
	{   
		MoreCItem(String AText)
		{
			super();
			this.Title = AText;
		}   
	}	
	
	private Runnable loadContent = new Runnable(){
	    
	    // synchronized: a load that the back controls start while another runs waits for it, so
	    // the two never write listInfo and the page counters at once.
	    @Override
	    public synchronized void run() {
	    	loading = true;
	    	try
	    	{
	    		// This blocking call runs on the loader thread with the current fields. Any
	    		// exception from it goes to the catch below, which offers a retry.
	    		listInfo = Content.List(CListActivity.this, zid, ActionID, SourceID, ActionParam, CurrentPage, IconWidth);
		    	// A failed status shows the action dialog and a one-row message in place of the
		    	// list. The page counters and the collected rows are not changed.
		    	if (!listInfo.Status.Status)
		    	{
		    		final Model.StatusInfo status = listInfo.Status;
		    		final String text = listInfo.Status.ReturnCode;
			    	//显示错误信息与操作
		    		updateHandler.post(new Runnable() {
						public void run() {
							GetActionDialog(CListActivity.this,status);
							final List<Map<String, String>> listItem = new ArrayList<Map<String, String>>();
				        	Map<String, String> map = new HashMap<String, String>();
				        	map.put("text", text);
				        	listItem.add(map);
				        	SimpleAdapter listitemAdapter = new SimpleAdapter(CListActivity.this, listItem, R.layout.listresultitem,
						        	new String[]{"text"}, 
						        	new int[]{R.id.loadingtext});
							listView.setAdapter(listitemAdapter);
						}
					});
			    	// Returning here skips the final reset, so loading is cleared first: 刷新 and
			    	// the back controls can load again.
			    	loading = false;
			    	return;
		    	}
			    
				// A plain title is set first; the main update below sets it again, parsed as HTML.
				updateHandler.post(new Runnable() {
					public void run() {
				     	CListActivity.this.setTitle(listInfo.Title);
					}
				});
			    // The counters are written on the loader thread before the posted update runs, so
			    // the scroll listener sees the new page numbers right away.
			    TotalPage = listInfo.CurrentPageInfo.TotalPages;
			    CurrentPage = listInfo.CurrentPageInfo.CurrentPage;
				// This runnable reads listInfo when it runs on the UI thread, not when it is
				// posted.
				updateHandler.post(new Runnable() {
					public void run() {
						if (_ClearLB)
						{
							citems.clear();
							litems.clear();
						}
						else
						{
							// When appending, the previous page's marker is dropped first so the
							// new rows follow the real items. For example, 20 items plus a marker,
							// then a new page of 20, gives 40 items plus a new marker if still
							// more pages remain.
							if (citems.size() > 0  && citems.get(citems.size() - 1) instanceof MoreCItem)
								citems.remove(citems.size() - 1);	
							if (litems.size() > 0  && litems.get(litems.size() - 1) instanceof MoreLItem)
								litems.remove(litems.size() - 1);
						}
				    	//输出单篇文章
				    	if (listInfo.CItems.size()>0)
				    	{ 
				    		for (Model.CItem item : listInfo.CItems)
				    		{	    		
				        		citems.add(item);
				    		}
				    		// The marker is added only while the server reports more pages. With
				    		// TotalPages 3, page 2 gets a marker and page 3 does not.
				    		if (listInfo.CurrentPageInfo.TotalPages > CurrentPage)
			    			{
			    				citems.add(new MoreCItem("\u67e5\u770b\u66f4\u591a"));
			    			}
				    		
				    		// For page 2 and later the existing adapter is kept and only notified,
				    		// so the list keeps its scroll position. When another adapter is set,
				    		// such as a failed page's message after 重试, a new one shows the items.
				    		if (CurrentPage>1)
				    		{
				    			try
				    			{
					                CItemAdapter itemAdapter =(CItemAdapter)listView.getAdapter();  
					                itemAdapter.mData = citems;  
					    			itemAdapter.notifyDataSetChanged();
				    			}
				    			catch(Exception e)
				    			{
				    				listView.setAdapter(new CItemAdapter(CListActivity.this));
				    			}
				    		}
				    		else
				    		{
					    		CItemAdapter citemAdapter = new CItemAdapter(CListActivity.this);
					         	listView.setAdapter(citemAdapter);
				    		}
				    	}
				    	//输出列表
				    	else if (listInfo.LItems.size()>0)
				    	{
				    		for (Model.LItem item : listInfo.LItems)
				    		{
				    			litems.add(item);
				    		}
				    		if (listInfo.CurrentPageInfo.TotalPages > CurrentPage)
			    			{
			    				litems.add(new MoreLItem("\u67e5\u770b\u66f4\u591a"));
			    			}
				    		if (CurrentPage>1)
				    		{
				    			try
				    			{
				    				LItemAdapter itemAdapter =(LItemAdapter)listView.getAdapter();  
					                itemAdapter.mData = litems;  
					                itemAdapter.notifyDataSetChanged();
				    			}
				    			catch(Exception e)
				    			{
				    				listView.setAdapter(new LItemAdapter(CListActivity.this));
				    			}
				    		}
				    		else
				    		{
				    			LItemAdapter litemAdapter = new LItemAdapter(CListActivity.this);
				    			listView.setAdapter(litemAdapter);
				    		}
				    	}				    	
				    	// The back button's visibility follows _HasBack, which a catalog-row tap
				    	// or a back action has just set.
				    	if (!_HasBack)
				    		backButton.setVisibility(View.GONE);
				    	else
				    		backButton.setVisibility(View.VISIBLE);
				    	// The raw title is kept for onResume.
				    	OrgTitle =  listInfo.Title;
				    	// When embedded, the title goes to the parent activity. If that throws,
				    	// for example when getParent() returns null, the title is shown in this
				    	// layout's own text view.
				    	if (innerGroup)
				    	{
				    		try
				    		{
				    			getParent().setTitle(Html.fromHtml(listInfo.Title));
				    			titleText.setVisibility(View.GONE);
				    		}
				    		catch(Exception ex)
				    		{
				    			titleText.setText(Html.fromHtml(listInfo.Title));
				    			titleText.setVisibility(View.VISIBLE);
				    		}
				    	}
				    	else
				    	{
				    		CListActivity.this.setTitle(Html.fromHtml(listInfo.Title));
				    		titleText.setVisibility(View.GONE);
				    	}
				    	
				    	// The header layer and the comment text both depend on Comment being
				    	// empty, so Comment must not be null here.
				    	if (listInfo.Comment.equals(""))
				    		CListActivity.this.findViewById(R.id.catalogtitlelayer).setVisibility(View.GONE);
				    	else
				    		CListActivity.this.findViewById(R.id.catalogtitlelayer).setVisibility(View.VISIBLE);
				    	
				    	if (listInfo.Comment.equals(""))
				    		CListActivity.this.findViewById(R.id.catacomment).setVisibility(View.GONE);
				    	else
				    	{
				    		CListActivity.this.findViewById(R.id.catacomment).setVisibility(View.VISIBLE);
				    		((TextView)CListActivity.this.findViewById(R.id.catacomment)).setText(Html.fromHtml(listInfo.Comment));
				    	}
				    	// Works like onKeyDown: it reloads page 1 with the server's BackParam. An
				    	// empty BackParam means there is no further level, so back is turned off
				    	// afterwards.
				    	backButton.setOnClickListener(new View.OnClickListener() {
				    		
				    		@Override
				    		public void onClick(View v) {
				    			_ClearLB = true;
				    			CurrentPage = 1;
				    			ActionParam = listInfo.BackParam;
					        	if (listInfo.BackParam.equals(""))
					        	{
					        		_HasBack = false;
					        		backButton.setVisibility(View.GONE);
					        	}
						    	// loading is forced false so the request can start even if a
						    	// load is still running.
						    	loading = false;		    	    	
						    	setLoadingHint();
						        new Thread(loadContent).start();
				    		}
				    	});
				        
				    	// The footer buttons are removed first so they don't pile up across loads.
				    	// They are rebuilt only when the page has actions and the activity is not
				    	// in innerMode.
				    	actionitemslayout.removeAllViews();
				    	if  (listInfo.ActionItems != null && listInfo.ActionItems.size()>0 && !innerMode)
				    	{
				    		CListActivity.this.findViewById(R.id.footerList).setVisibility(View.VISIBLE);
				    		for (int ii = 0; ii<listInfo.ActionItems.size();ii++)
					    	{
					    		ImgTxtButton btn = new ImgTxtButton(CListActivity.this);
					    		btn.setMinimumHeight(32);
					    		// ActionICON picks the icon from the action's ZID, ActionID and
					    		// name.
					    		btn.setImgByResource(ActionICON.GetICONRes(listInfo.ActionItems.get(ii).ZID,listInfo.ActionItems.get(ii).ActionID ,listInfo.ActionItems.get(ii).ActionName));
					    		btn.setText(listInfo.ActionItems.get(ii).ActionName);
					    		// Each button captures its own final action, so each listener
					    		// opens the action of its own button.
					    		final Model.ActionItem action = listInfo.ActionItems.get(ii);
					    		btn.setOnClickListener(new Button.OnClickListener(){
							    	@Override
									public void onClick(View v) 
									{
							    		ActionHandle.GetOpenIntent(CListActivity.this, action);
									}
								});
					    		actionitemslayout.addView(btn);
					    	}
				    	}
					}
				});
				// This runs on the loader thread right after posting, so it can be cleared before
				// the posted update has run.
				loading = false;
	    	}
	       	catch(final Exception ex)
	    	{
	       		loading = false;
	    		updateHandler.post(new Runnable() {
					public void run() {
						try
						{
							new AlertDialog.Builder(CListActivity.this).setIcon(R.drawable.icon32x32).setTitle("\u63d0\u793a").setMessage(ex.getMessage()).setPositiveButton("\u91cd\u8bd5", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
					       			// The retry reuses CurrentPage, ActionParam and _ClearLB as
					       			// they were when the failed load began.
					       			new Thread(loadContent).start();
								}
					        }).setNegativeButton("\u5173\u95ed", new DialogInterface.OnClickListener(){
					        	@Override
								public void onClick(DialogInterface dialog, int whichButton) {
					        		CListActivity.this.finish();
								}
					        }).show();
						}
						catch(Exception e)
						{
							
						}
					}
				});
	    	}
		}
	};
	
	//显示异常对话框
	public void GetActionDialog(final Context context, final Model.StatusInfo status)
	{
    	// The dialog entries are the status actions, then an optional retry entry, then a close
    	// entry last. For example, 2 actions with NoRetry false give length 4: 0–1 are actions, 2
    	// is retry, 3 is close. With NoRetry true the length is 3 and close sits at 2.
    	final CharSequence[]  items    = new CharSequence[status.ActionItems.size() + 1 + (status.NoRetry?0:1)];
    	for (int i = 0; i < status.ActionItems.size(); i++) 
    	{   
    		items[i] = status.ActionItems.get(i).ActionName;   
    	}
    	if (!status.NoRetry)
    		items[items.length - 2]= "\u91cd\u8bd5";
 	   	items[items.length - 1] = "\u5173\u95ed";
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);   
	   	builder.setTitle("\u63d0\u793a" + ":"  +status.ReturnCode);   
	   	builder.setIcon(R.drawable.icon32x32);
	   	builder.setItems(items, new DialogInterface.OnClickListener() {   
	        public void onClick(DialogInterface dialog, int which) 
	        {   
	        	// The tapped index is mapped back to the layout above. A list dialog dismisses
	        	// itself after a tap, so the close entry needs no code of its own.
	        	if (which< status.ActionItems.size())
	        	{
	        		ActionHandle.GetOpenIntent(context, status.ActionItems.get(which));
	        	}
	        	else if (which == status.ActionItems.size() && !status.NoRetry)
	        	{
	        		//常试重新载入
	        		new Thread(loadContent).start();
	        	}
	        	else if (which == items.length - 1)
	        	{
	        	}
	        }   
	   	});   
   		AlertDialog alert = null;   
   		// Errors from creating or showing the dialog are swallowed.
   		try
   		{
   			alert = builder.create(); 
   			alert.show();
   		}
   		catch(Exception e)
   		{   			
   		}
	}
	/**
	 * Replaces the adapter with a single placeholder row. Later, on a page above 1, the cast to
	 * CItemAdapter or LItemAdapter fails on this adapter and the catch sets a new adapter. With
	 * only one row, the scroll listener never asks for another page.
	 */
	private void setLoadingHint()
	{
		final List<Map<String, String>> listItem = new ArrayList<Map<String, String>>();
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("text", "\u6b63\u5728\u52a0\u8f7d...");
    	listItem.add(map);
    	SimpleAdapter listitemAdapter = new SimpleAdapter(CListActivity.this, listItem, R.layout.listloadingitem,
		        	new String[]{"text"}, 
		        	new int[]{R.id.loadingtext});
		listView.setAdapter(listitemAdapter);
	}
	/**
	 * Views are looked up and listeners attached before the extras are read. The first load starts
	 * last, once every field it uses is set.
	 */
	@Override  
	protected void onCreate(Bundle savedInstanceState) 
	{  
		super.onCreate(savedInstanceState);

		try
		{
			//载入预定义配置参数
			if (URLParam.ZIDInfos == null)
			{
				URLParam.ZIDInfos = Content.ZIDList(this,0).ZIDInfos;
				SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
				URLParam.LoginStr = settings.getString("loginstr", "");
			}
		}
		catch(Exception e)
		{
			
		}
		
        setContentView(R.layout.catalog);  
       
		// Resets the static counter ShowCount to 0 each time this activity is created.
		CheckAlarmReceiver.ShowCount = 0;
        listView = (ListView)findViewById(R.id.catalist);
        backButton = (ImgTxtButton) findViewById(R.id.backcata);
        ImgTxtButton homeButton = (ImgTxtButton)findViewById(R.id.backhome);
        homeButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// CLEAR_TOP goes back to an existing main activity and closes the activities above
        		// it.
        		Intent mainIntent = new Intent(CListActivity.this, main.class);
        		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(mainIntent);
        	}
        });
        ImgTxtButton refreshButton = (ImgTxtButton)findViewById(R.id.refreshbtn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		ReloadAll(v.getContext());
        	}
        });
        actionitemslayout = (LinearLayout)findViewById(R.id.actionitemsout);
        titleText = (TextView)(findViewById(R.id.catatitle));

        // Asks for the next page on its own when the last row scrolls into view.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        	@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    		}
        	// onScroll fires many times at the same position. Remembering the first visible index
        	// means one arrival at the bottom starts at most one load.
        	private int priorFirst = -1;
    		public void onScroll(AbsListView view, int firstVisibleItem,
    				int visibleItemCount, int totalItemCount) {
    			
    			// The list must be longer than the screen and its last row visible. A short list
    			// never triggers this, so the user taps the marker row instead.
    			if (visibleItemCount<totalItemCount &&
    	                  (firstVisibleItem + visibleItemCount) == totalItemCount) 
    			{
    	            if (firstVisibleItem != priorFirst) 
    	            {
    	                priorFirst = firstVisibleItem;
    	            	
	                	//自动载入下一页
	                	if (CurrentPage<TotalPage && !loading)
	                	{
	                		// The last visible child is the marker row. It switches to its loading
	                		// indicator until the new page rebinds the rows.
	                		View v = view.getChildAt(visibleItemCount-1);
	                		_ClearLB = false;
	                		v.findViewById(R.id.title).setVisibility(View.GONE);
	                		v.findViewById(R.id.summary).setVisibility(View.GONE);
	                		v.findViewById(R.id.loading).setVisibility(View.VISIBLE);
	                		// The page number is raised before the thread starts, so the loader
	                		// asks for that page.
	                		CurrentPage = CurrentPage + 1;
	    		        	new Thread(loadContent).start();
	    		    	}
    	            }
    			}
    		}
    	});
        
        //载入操作参数
        zid = getIntent().getExtras().getInt("ZID");
    	ActionID = getIntent().getExtras().getInt("ActionID");
    	SourceID = getIntent().getExtras().getString("SourceID");
    	ActionParam = getIntent().getExtras().getString("ActionParam");
    	if (SourceID == null) SourceID = "";
    	if (ActionParam == null) ActionParam = "";
    	BIGICON  = getIntent().getExtras().getBoolean("BIGICON");
        if (BIGICON)
        {
        	Display display = getWindowManager().getDefaultDisplay();

        	// A third of the display width, e.g. 720 px gives 240.
        	IconWidth =  display.getWidth() / 3;
        }
        innerMode = getIntent().getExtras().getBoolean("innerMode");
        if (innerMode)
        	findViewById(R.id.footerList).setVisibility(View.GONE);	        
        innerGroup = getIntent().getExtras().getBoolean("innerGroup");
        
        // Highlights the row selected with keys or trackball. It first restores the stripe colour
        // of the row selected before.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			int OrgColor = 0;
			View OrgView = null;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				try
				{
					if (OrgView!=null)
						OrgView.setBackgroundColor(OrgColor);
					
                    // Same parity rule as bindView: odd positions use listcolor1 and even ones
                    // listcolor2. The colour is stored so it can be restored when the selection
                    // moves.
                    if(position % 2 == 1){
                    	OrgColor = getResources().getColor(R.color.listcolor1);
                    }else{
                    	OrgColor = getResources().getColor(R.color.listcolor2);                                   
                    }
                    OrgView = view;
                    view.setBackgroundColor(view.getResources().getColor(R.color.listcolor_press));
				}
				catch(Exception ex)
				{
					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (OrgView!=null)
					OrgView.setBackgroundColor(OrgColor);
			}
		});
        
        setLoadingHint();
        new Thread(loadContent).start();
       
    }  
	
	/**
	 * The handler is created with the activity on the main thread, so the loader's posted
	 * runnables run on the UI thread. handleMessage adds nothing.
	 */
	Handler updateHandler = new Handler()    
    {    
        @Override    
        public void handleMessage(Message msg) 
        {    
            super.handleMessage(msg);   
        }    
    };
    @Override
    protected void onResume() {
    	super.onResume();
    	// Puts the title back on the parent when this activity returns to the front while
    	// embedded. OrgTitle stays "" until the first successful load.
    	if (innerGroup)
    	{
    		try
    		{
	    		getParent().setTitle(Html.fromHtml(OrgTitle));
    		}
    		catch(Exception ex)
    		{
    			
    		}
    	}
    }
    
       
   	/**
   	 * Refresh: it does nothing while loading, and otherwise reloads page 1 with the same
   	 * ActionParam and replaces the rows. The context passed in must be this activity, because it
   	 * is cast to CListActivity. It always returns false.
   	 */
   	private boolean ReloadAll(Context context) {
   		
   		if (((CListActivity)context).loading) return false;
   		((CListActivity)context)._ClearLB = true;
   		((CListActivity)context).CurrentPage = 1;
   		((CListActivity)context).setLoadingHint();
        new Thread(((CListActivity)context).loadContent).start();
   		return false;
   	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// While in a sub-list, the back key reloads the parent list from BackParam and is
		// consumed. Otherwise the default handling runs, which can close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && _HasBack) {
			_ClearLB = true;
			CurrentPage = 1;
			ActionParam = listInfo.BackParam;
        	if (listInfo.BackParam.equals(""))
        	{
        		_HasBack = false;
        		backButton.setVisibility(View.GONE);
        	}
	    	// As with the back button, loading is forced false so this request starts even during
	    	// a load.
	    	loading = false;		    	    	
	    	setLoadingHint();
	        new Thread(loadContent).start();
			
			ret = true;
		}
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}

	
	//listview的自定义显示Adapter
	class CItemAdapter extends BaseAdapter {   
	   
		/**
		 * It starts as the outer citems. The loader assigns that same list again before notifying.
		 */
		private ArrayList<Model.CItem> mData = citems;   
	       
	    private int mResource;  
	       
	    private LayoutInflater mInflater;  
	       
	    private Context context;
	       
	    CItemAdapter(Context context) {   
	  
	       mResource = R.layout.listitem;   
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
	 
	    /**
	     * Recycled views keep the visibility, text and listeners from their last row, so bindView
	     * has to set every part again.
	     */
	    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {   
	       View view;   
	   
	       if (convertView == null) {   
	           view = mInflater.inflate(resource, parent, false);   
	       } else {   
	           view = convertView;   
	       }   
	   
	       bindView(position, view);   
	   
	       return view;   
	    }   
	 
	    private void bindView(final int position,  View view)
	    {   
	       final Model.CItem item = mData.get(position);   

           if(item == null)   
           {   
                   return;   
           }
           else
           {
    		   // Alternating background colours by position parity.
    		   if (position %2 == 1)
                   view.setBackgroundColor(view.getResources().getColor(R.color.listcolor1));
    	       else
    	    	   view.setBackgroundColor(view.getResources().getColor(R.color.listcolor2));
	           // The marker row is set up only when no load runs. During a load the view keeps its
	           // loading state.
	           if (item instanceof MoreCItem)
	           {
	        	   if (!((CListActivity)context).loading)
	        	   {	            	   
		        	   ImageView pic = (ImageView) view.findViewById(R.id.listicon); 
		        	   pic.setImageResource(R.drawable.transparent);
		        	   TextView txt = (TextView) view.findViewById(R.id.title);
		        	   txt.setVisibility(View.VISIBLE);
		        	   txt.setText(Html.fromHtml(item.Title));
		        	   txt.setMinLines(2);
		        	   view.findViewById(R.id.summary).setVisibility(View.GONE);
		        	   view.setOnClickListener(new View.OnClickListener() {
			                 @Override
			                 public void onClick(View view) {
			                	 	// A second tap while the page loads starts nothing.
			                	 	if (((CListActivity)context).loading) return;
			                	 	((CListActivity)context).loading = true;
			                	 	_ClearLB = false;
				                	view.findViewById(R.id.title).setVisibility(View.GONE);
				            		view.findViewById(R.id.summary).setVisibility(View.GONE);
				            		view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
					                ((CListActivity)context).CurrentPage ++;
					        		new Thread(((CListActivity)context).loadContent).start();
			                 }
		             });
	        	   }
	           }
	           else
	           {
	        	   // Ordinary row. The touch listener only shows the pressed colour and returns
	        	   // false, so the click listener still fires.
	        	   view.setClickable(true);
	        	   view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
	                    if (event.getAction() == MotionEvent.ACTION_DOWN)
	                    {
	                    	v.setBackgroundColor(v.getResources().getColor(R.color.listcolor_press));
	                    }
	                    else  if (event.getAction() == MotionEvent.ACTION_MOVE)
	                    {
	                    }
	                    else
	                    {
		            		if (position %2 == 1)
		                           v.setBackgroundColor(v.getResources().getColor(R.color.listcolor1));
		            	       else
		            	    	   v.setBackgroundColor(v.getResources().getColor(R.color.listcolor2));
	                    }
						return false;
					}
	        	   });
	        	   view.setOnClickListener(new View.OnClickListener() {
	 	                 @Override
	 	                 public void onClick(View view) {
	 	                	 // A tap opens the first action flagged DefaultAction. Without one,
	 	                	 // the tap does nothing.
	 	                	 if (item.ActionItems!=null && item.ActionItems.size()>0)
	 	                	 {
	 	                		 Model.ActionItem defaultItem = null;
	 	                		 for (int i=0;i<item.ActionItems.size();i++)
	 	                		 {
	 	                			 if (item.ActionItems.get(i).DefaultAction)
	 	                			 {
	 	                				 defaultItem = item.ActionItems.get(i);
	 	                				 break;
	 	                			 }
	 	                		 }
	 	                		 if (defaultItem != null)
	 	                			ActionHandle.GetOpenIntent(context, defaultItem);
	 	                	 }
	 	                 }
	 	             });
	        	   
		           view.findViewById(R.id.loading).setVisibility(View.GONE);
		           view.findViewById(R.id.listicon).setVisibility(View.VISIBLE);
		           // IMG must not be null. An empty IMG shows the default icon; otherwise
		           // Func.setViewImage loads it into a view at least 60×60.
		           if (item.IMG.equals(""))
		        	   ((ImageView)view.findViewById(R.id.listicon)).setImageDrawable(view.getResources().getDrawable(R.drawable.listicon));
		           else
		           {
		        	   ImageView img = (ImageView)view.findViewById(R.id.listicon);
		        	   img.setMinimumWidth(60);
		        	   img.setMinimumHeight(60);
		        	   Func.setViewImage(context,img, item.IMG);
		           }
		           TextView txt = (TextView) view.findViewById(R.id.title);
		           txt.setVisibility(View.VISIBLE);
		           txt.setText(Html.fromHtml(item.Title));
		           
		           // Without a summary the title keeps at least two lines, so the row height stays
		           // the same.
		           if (item.Summary!=null && !item.Summary.equals(""))
		           {
		        	   TextView sumTxt = (TextView) view.findViewById(R.id.summary);
		        	   sumTxt.setText(Html.fromHtml(item.Summary));
		        	   sumTxt.setVisibility(View.VISIBLE);
		           }
		           else
		           {
		        	   txt.setMinLines(2);
		        	   view.findViewById(R.id.summary).setVisibility(View.GONE);
		           }
		           if (item.AddDate!=null && !item.AddDate.equals(""))
		           {
		        	   TextView addDate = (TextView) view.findViewById(R.id.adddate);
		        	   addDate.setText(Html.fromHtml(item.AddDate));
		        	   addDate.setVisibility(View.VISIBLE);
		           }
		           else
		           {		        	   
		        	   view.findViewById(R.id.adddate).setVisibility(View.GONE);
		           }
		           Button actionBtn = (Button)view.findViewById(R.id.actionbtn);
		           // Only non-default actions are counted for the row button. From 2 up it opens a
		           // chooser, exactly 1 opens that action directly, and 0 hides the button.
		           int actionCount = 0;
		           for (int ii = 0;ii<item.ActionItems.size();ii++)
		           {
		        	   if (!item.ActionItems.get(ii).DefaultAction) actionCount++;		        	   
		           }
		           // With more than one extra action, the button opens ActionHandle's chooser with
		           // all of the item's actions.
		           if (actionCount>1)
		           {
		        	   actionBtn.setVisibility(View.VISIBLE);
		        	   actionBtn.setOnClickListener(new Button.OnClickListener(){
				    	   @Override
						   public void onClick(View v) 
						   {
							   ActionHandle.GetActionDialog(context, item.ActionItems);
						   }
					   });
		           }
		           else if (actionCount == 1)
		           {
		        	   for (int ii = 0;ii<item.ActionItems.size();ii++)
			           {
		        		   if (item.ActionItems.get(ii).DefaultAction) continue;
			        	   actionBtn.setVisibility(View.VISIBLE);
			        	   actionBtn.setText(item.ActionItems.get(ii).ActionName);
			        	   final Model.ActionItem action = item.ActionItems.get(ii);
			        	   actionBtn.setOnClickListener(new Button.OnClickListener(){
					    	   @Override
							   public void onClick(View v) 
							   {
					    		   ActionHandle.GetOpenIntent(context, action);
					    		   // After opening the action, an ActionID of 402, or UIControl 1
					    		   // with ActionType 4, removes the item from citems. Setting a
					    		   // new adapter redraws the list from the top.
					    		   if (action.ActionID == 402 || (action.UIControl == 1 && action.ActionType == 4))
					    		   {
					    			   ((CListActivity)context).citems.remove(item);
					    			   ((CListActivity)context).listView.setAdapter(new CItemAdapter(context));
					    		   }
							   }
						   });
			        	   // Only the first non-default action is bound.
			        	   break;
			           }
		           }
		           else 
		           {
			        	actionBtn.setVisibility(View.GONE);
		           }
		           }
	           }
	       }
	    }   
	 //listview的自定义显示Adapter
		class LItemAdapter extends BaseAdapter {   
		   
			private ArrayList<Model.LItem> mData = litems;   
		       
		    private int mResource;  
		       
		    private LayoutInflater mInflater;  
		       
		    private Context context;
		       
		    LItemAdapter(Context context) {   
		  
		       mResource = R.layout.listitem;   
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
		 
		    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {   
		       View view;   
		   
		       if (convertView == null) {   
		           view = mInflater.inflate(resource, parent, false);   
		       } else {   
		           view = convertView;   
		       }   
		   
		       bindView(position, view);   
		   
		       return view;   
		    }   
		 
		    private void bindView(final int position,  View view) {   
		       final Model.LItem item = mData.get(position);   

	           if(item == null)   
	           {   
	                   return;   
	           }
	           else
	           {
	    		   if (position %2 == 1)
	                   view.setBackgroundColor(view.getResources().getColor(R.color.listcolor1));
	    	       else
	    	    	   view.setBackgroundColor(view.getResources().getColor(R.color.listcolor2));
	        	   // The press highlight is set on every row, the marker included.
	        	   view.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
		                    if (event.getAction() == MotionEvent.ACTION_DOWN)
		                    {
		                    	v.setBackgroundColor(v.getResources().getColor(R.color.listcolor_press));
		                    }
		                    else  if (event.getAction() == MotionEvent.ACTION_MOVE)
		                    {
		                    }
		                    else
		                    {
			            		if (position %2 == 1)
			                           v.setBackgroundColor(v.getResources().getColor(R.color.listcolor1));
			            	       else
			            	    	   v.setBackgroundColor(v.getResources().getColor(R.color.listcolor2));
		                    }
							return false;
						}
		        	   });
				   // The marker row hides the action area and, when tapped, appends the next page,
				   // much like the content marker.
				   if (item instanceof MoreLItem)
		           {
					   if (!((CListActivity)context).loading)
					   {
			           		TextView txt = (TextView) view.findViewById(R.id.title);
			           		txt.setVisibility(View.VISIBLE);
			           		txt.setText(Html.fromHtml(item.CataName));
			           		txt.setMinLines(2);
			           		view.findViewById(R.id.summary).setVisibility(View.GONE);
			           		view.findViewById(R.id.actionitems).setVisibility(View.GONE);
			           		view.setOnClickListener(new View.OnClickListener() {
				                 @Override
				                 public void onClick(View view) {
				                	 	// A second tap while the page loads starts nothing.
				                	 	if (((CListActivity)context).loading) return;
				                	 	((CListActivity)context).loading = true;
				                	 	((CListActivity)context)._ClearLB = false;
					                	view.findViewById(R.id.title).setVisibility(View.GONE);
					            		view.findViewById(R.id.summary).setVisibility(View.GONE);
					            		view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
						                // These are the outer activity's fields, reached from the
						                // inner class.
						                CurrentPage ++;
						        		new Thread(loadContent).start();
				                 }
			             });
					   }
		           }
		           else
		           {		        	   
		        	   view.setClickable(true);
		        	   // Opening an entry starts at page 1 with the entry's ActionParam, turns on
		        	   // back navigation and replaces the rows.
		        	   view.setOnClickListener(new View.OnClickListener() {
		 	                 @Override
		 	                 public void onClick(View v) {
		 	                	 CurrentPage = 1;
		 	                	 ActionParam = item.ActionParam;
				        		 _HasBack = true;
				        		 _ClearLB = true;
				        		 setLoadingHint();
				        		 new Thread(loadContent).start();
		 	                }
		        	   });
			           view.findViewById(R.id.loading).setVisibility(View.GONE);
			           if (item.IMG.equals(""))
			        	   ((ImageView)view.findViewById(R.id.listicon)).setImageDrawable(view.getResources().getDrawable(R.drawable.listicon));
			           else
			           {
			        	   ImageView img = (ImageView) view.findViewById(R.id.listicon);
			        	   img.setMinimumWidth(60);
			        	   img.setMinimumHeight(60);
			        	   Func.setViewImage(context,img, item.IMG);
			           }
			           TextView txt = (TextView) view.findViewById(R.id.title);
			           txt.setVisibility(View.VISIBLE);
			           txt.setText(Html.fromHtml(item.CataName));
			           txt.setMinLines(2);
			           view.findViewById(R.id.summary).setVisibility(View.GONE);
			           // A recycled "more" row had its action area hidden.
			           view.findViewById(R.id.actionitems).setVisibility(View.VISIBLE);
			           Button actionBtn = (Button)view.findViewById(R.id.actionbtn);
			           // More than one action shows a chooser button labeled ">>", and exactly one
			           // action uses its own name as the label. Both show the button, which a
			           // recycled row may have hidden.
			           if (item.ActionItems.size() > 1)
			           {
			        	   actionBtn.setVisibility(View.VISIBLE);
			        	   actionBtn.setText(">>");
			        	   actionBtn.setOnClickListener(new Button.OnClickListener(){
					    	   @Override
							   public void onClick(View v) 
							   {
								   ActionHandle.GetActionDialog(context, item.ActionItems);
							   }
						   });
			           }
			           else if (item.ActionItems.size() == 1)
			           {
			        	   actionBtn.setVisibility(View.VISIBLE);
			        	   actionBtn.setText(item.ActionItems.get(0).ActionName);
			        	   actionBtn.setOnClickListener(new Button.OnClickListener(){
					    	   @Override
							   public void onClick(View v) 
							   {
					    		   ActionHandle.GetOpenIntent(context, item.ActionItems.get(0));
					    		   // This test reads the entry's own ActionType together with the
					    		   // action's ActionID and UIControl. When it matches, the entry
					    		   // is removed and the list redrawn from a new adapter.
					    		   if (item.ActionItems.get(0).ActionID == 402 || (item.ActionType == 4 && item.ActionItems.get(0).UIControl == 1))
					    		   {
					    			   ((CListActivity)context).litems.remove(item);
					    			   ((CListActivity)context).listView.setAdapter(new LItemAdapter(context));
					    		   }
							   }
						   });
			           }
			           else
			        	   actionBtn.setVisibility(View.GONE);
			       }
		       }
		    }   
		}
}
