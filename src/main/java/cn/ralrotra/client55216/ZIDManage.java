/*
 * Lists ZID entries page by page, lets the user add or remove each one, and reports back whether
 * anything changed. onCreate loads URLParam.ZIDInfos and the login string if they are not yet set,
 * shows a loading row, and starts loadContent on a background thread. loadContent fetches page
 * CurrentPage, then posts to the UI thread to append entries to litems, add a "more" row while
 * pages remain, and bind LItemAdapter. The loading flag and CurrentPage are shared between that
 * thread and the adapter's "more" row, which advances the page and restarts loadContent. The back
 * key and home button set the result code from the AutoReg and BZID strings.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.Func;
import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.URLParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZIDManage extends Activity implements OnItemClickListener{
	ListView listView;
	TextView titleText;
	/**
	 * Last page fetched by loadContent; the posted UI runnable reads it later, so it must not be
	 * replaced before that runnable runs.
	 */
	Model.ZIDList listInfo = null;
	/**
	 * True while a page fetch is in flight; the "more" row checks it so a second fetch does not
	 * start.
	 */
	boolean loading = false;
	/**
	 * 1-based page number; the "more" row increments it before each fetch, and a value above 1
	 * means the page is appended to the existing adapter.
	 */
	int CurrentPage = 1;
	/**
	 * Set after any successful add or delete; the back key turns it into RESULT_OK.
	 */
	boolean HasChanged = false;
	/**
	 * Entries from all loaded pages, plus at most one trailing MoreLItem; the adapter holds this
	 * same list.
	 */
	private ArrayList<Model.ZIDInfo> litems = new ArrayList<Model.ZIDInfo>(); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			// Runs only while URLParam.ZIDInfos is unset: it loads the page-0 ZID list and
			// restores the saved login string, and any failure is ignored so the screen still
			// opens.
			if (URLParam.ZIDInfos==null)
			{
				URLParam.ZIDInfos = Content.ZIDList(this,0).ZIDInfos;
				SharedPreferences sp = this.getSharedPreferences("login",MODE_PRIVATE);
            	String loginstr = sp.getString("loginstr", "");
            	URLParam.LoginStr=loginstr;
			}
		} 
		catch (Exception exp) {}
		
		
		setContentView(R.layout.catalog);
		ImgTxtButton llinklist = (ImgTxtButton)this.findViewById(R.id.backhome);
		llinklist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// With both AutoReg and BZID empty, the home button reports RESULT_OK even
					// when nothing changed; otherwise it reports RESULT_CANCELED.
					if (getString(R.string.AutoReg).equals("")&&getString(R.string.BZID).equals(""))
					{
						ZIDManage.this.setResult(RESULT_OK);
					}
					else
					{
						ZIDManage.this.setResult(RESULT_CANCELED);
					}
					ZIDManage.this.finish();
				}
		}
		);
		
		// The shared catalog layout's refresh and category-back buttons have no use here.
		this.findViewById(R.id.refreshbtn).setVisibility(View.GONE);
		this.findViewById(R.id.backcata).setVisibility(View.GONE);
		
		listView = (ListView) findViewById(R.id.catalist);
		titleText = (TextView) findViewById(R.id.catatitle);
		listView.setOnItemClickListener(this);
		listView.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Remembers the highlighted row and its stripe color so the color can be restored when
			// the selection moves or clears.
			int OrgColor = 0;
			View OrgView = null;
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		        if (OrgView!=null)
		        {
		        	OrgView.setBackgroundColor(OrgColor);
		        }
		        // Odd positions get listcolor1 and even ones listcolor2, matching bindView's
		        // striping.
		        if (position % 2 ==1)
	        		OrgColor = getResources().getColor(R.color.listcolor1) ;
		        else
		        	OrgColor = getResources().getColor(R.color.listcolor2) ;
		        OrgView = view;
	        	view.setBackgroundColor(view.getResources().getColor(R.color.listcolor_press));
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				if (OrgView!=null)
		        {
		        	OrgView.setBackgroundColor(OrgColor);
		        }
			}
		});
		
		// The one-row placeholder stays until the first page arrives, when a CurrentPage of 1
		// replaces this adapter outright.
		setLoadingHint();
		new Thread(loadContent).start();

	}

	private void setLoadingHint() {
		ArrayList<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
		Map<String,Object> item = new HashMap<String,Object>();
		item.put("text", "正在加载...");
		items.add(item);
		SimpleAdapter sadapter = new SimpleAdapter(ZIDManage.this,items,R.layout.listloadingitem,new String[]{"text"},new int[]{R.id.loadingtext});
		listView.setAdapter(sadapter);
	}
	
	
	private Runnable loadContent = new Runnable() {
		@Override
		public void run() {
			// Runs off the UI thread; every view change below is posted to updateHandler.
			loading = true;
			try
			{
				listInfo = Content.ZIDAllList(ZIDManage.this, CurrentPage);
				
				// A failed status replaces the whole list with a single row showing the returned
				// code.
				if (!listInfo.Status.Status)
				{
					final String ReturnCode = listInfo.Status.ReturnCode;
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							ArrayList<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
                    		Map<String,Object> item = new HashMap<String,Object>();
                    		item.put("text", ReturnCode);
                    		items.add(item);
                    		SimpleAdapter sadapter = new SimpleAdapter(ZIDManage.this,items,R.layout.listloadingitem,new String[]{"text"},new int[]{R.id.loadingtext});
                    		listView.setAdapter(sadapter);		    					
						}});
				}
				else
				{
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							// Drops the previous page's trailing "more" row before appending, so
							// at most one stays at the end.
							if (litems.size()>0&&litems.get(litems.size()-1) instanceof MoreLItem){
		    					litems.remove(litems.size()-1);
		    				}
							if (listInfo.ZIDInfos.size()>0)
		    				{
		    					for(Model.ZIDInfo temp:listInfo.ZIDInfos)
								{
		    						litems.add(temp);
								}
								// Adds a "more" row only while pages remain; with TotalPages 3,
								// CurrentPage 2 adds it and CurrentPage 3 does not.
								if (listInfo.CurrentPageInfo.TotalPages > CurrentPage)
								{
									litems.add(new MoreLItem("查看更多"));
								}
								// Later pages reuse the existing LItemAdapter and notify it; page
								// 1 installs a new adapter over the loading placeholder.
								if (CurrentPage > 1)
								{
									LItemAdapter laa = (LItemAdapter)listView.getAdapter();
									laa.mData = litems;
									laa.notifyDataSetChanged();
								}
								else
								{
									listView.setAdapter(new LItemAdapter(ZIDManage.this, litems));
								}
		    				}
							else if (CurrentPage > 1)
							{
								// An empty later page still took the placeholder away.
								((LItemAdapter)listView.getAdapter()).notifyDataSetChanged();
							}
						}});
					// Cleared on this thread right after posting, which can be before the posted
					// update has run.
					loading = false;
				}
			}
			catch (Exception e)
			{
				// The dialog offers retry, which reruns loadContent with the same CurrentPage, or
				// close, which finishes the activity.
				loading = false;
				updateHandler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(ZIDManage.this)
						.setIcon(R.drawable.icon32x32)
						.setTitle("提示")
						.setMessage(e.getMessage())
						.setPositiveButton("重试", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new Thread(loadContent).start();
							}
						})
						.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ZIDManage.this.finish();
							}
						})
						.show();
					}
				});
				
			}
		}
	};

	/**
	 * Marks the "more" row; only its ZName label is set, and bindView recognizes it by type.
	 */
	static class MoreLItem extends Model.ZIDInfo
	{
		MoreLItem(String text)
		{
			this.ZName = text;
		}
	}
	
	/**
	 * Created during field initialization on the UI thread, so runnables posted from loadContent
	 * run there; handleMessage adds nothing.
	 */
	Handler updateHandler = new Handler() { 
    	public void handleMessage(Message msg) { 
    		super.handleMessage(msg);
    	}
	};	
	
	/**
	 * Binds ZIDInfo entries to listitem rows. mData is the activity's litems list, and context
	 * must be the ZIDManage instance, because click handlers cast it to reach loading,
	 * CurrentPage, HasChanged and loadContent.
	 */
	static class LItemAdapter extends BaseAdapter { 
		  private ArrayList<Model.ZIDInfo> mData;
	      private LayoutInflater mInflater;
	      private int mResource;
	      private Context context;
		     
	      LItemAdapter(Context context, ArrayList<Model.ZIDInfo> data) {
	         mData = data;
	         mResource = R.layout.listitem;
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
	         return createViewFromResource(position, convertView, parent, mResource);
	      }
		     
	      private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
	         View view;
		            
		         // Recycled rows are reused, so bindView must reset every view it may have hidden
		         // for the other kind of row.
		         if (convertView == null) {
		            view = mInflater.inflate(resource, parent, false);
		         } else {
		            view = convertView;
		         }
		     
		         bindView(position, view);
		     
		         return view;
	      }
		     
	      private void bindView(final int position, final View view) {
	              final Model.ZIDInfo item = mData.get(position);
	              if (item != null) {
	            	  if (position % 2 ==1)
	            		  view.setBackgroundColor(view.getResources().getColor(R.color.listcolor1));
	            	  else
	            		  view.setBackgroundColor(view.getResources().getColor(R.color.listcolor2));
	            	  // Shows the pressed color on down, keeps it during moves, and restores the
	            	  // stripe on any other action such as up or cancel; returning false lets the
	            	  // click still fire.
	            	  view.setOnTouchListener(new OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {    
	                          
	                        if ( event.getAction() == MotionEvent.ACTION_DOWN) //按下时更改背景色
						    {  
			                    view.setBackgroundColor(view.getResources().getColor(R.color.listcolor_press));
						    }else if(event.getAction()==MotionEvent.ACTION_MOVE);
						    else  
						    {  
			                    if (position % 2 ==1)
			                    	view.setBackgroundColor(view.getResources().getColor(R.color.listcolor1)) ;
			                    else
			                    	view.setBackgroundColor(view.getResources().getColor(R.color.listcolor2)) ;
						    }  
	                          
			                return false;  
						}});
					// The "more" row is set up only while no fetch is running; during a fetch the
					// view keeps its current state.
					if (item instanceof MoreLItem)
		            {
		            	if (!((ZIDManage)this.context).loading)
		            	{
		            		// Hides the icon, summary and action area so only the label shows.
		            		view.findViewById(R.id.listicon).setVisibility(View.GONE);
		            		TextView temp = (TextView) view.findViewById(R.id.title);
		            		temp.setVisibility(View.VISIBLE);
		            		temp.setText(item.ZName);
		            		temp.setMinLines(2);
		            		view.findViewById(R.id.summary).setVisibility(View.GONE);
		            		view.findViewById(R.id.actionitems).setVisibility(View.GONE);
		            		
		            		view.setOnClickListener(new OnClickListener() {
		    					@Override
		    					public void onClick(View v) {
		    						// A second tap while the page loads starts nothing.
		    						if (((ZIDManage)context).loading) return;
		    						((ZIDManage)context).loading = true;
		    						// Swaps the label for the loading indicator, then advances to
		    						// the next page and fetches it on a new thread.
		    						view.findViewById(R.id.title).setVisibility(View.GONE);
		    						view.findViewById(R.id.summary).setVisibility(View.GONE);
		    	                    view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		    	                    ((ZIDManage)context).CurrentPage++;
		    						new Thread(((ZIDManage)context).loadContent).start();
		    					}
		    		        });
		            	}
		            }
		            else
		            {
		            	view.setClickable(true);
		            	view.setOnClickListener(new OnClickListener() {
		    				@Override
		    				public void onClick(View v) {
		    					// Opens ContentActivityGroup with the tapped entry under the
		    					// "zidinfo" extra.
		    					Intent it = new Intent(v.getContext(), ContentActivityGroup.class);
		    					it.putExtra("zidinfo", item);
		    					((ZIDManage)context).startActivity(it);
		    				}
		    	        });
		    	        final Button btn = (Button)view.findViewById(R.id.actionbtn);
		    	        // The add/remove toggle appears only when AutoReg and BZID are both empty,
		    	        // and its label follows IsSelected.
		    	        if (context.getString(R.string.AutoReg).equals("")&&context.getString(R.string.BZID).equals(""))
		    	        {
		    		        btn.setVisibility(View.VISIBLE);
		    	        	if (item.IsSelected)
				        	{
			        	        btn.setText("已添加");
				        	}
				        	else
			        	        btn.setText("未添加");
		        	        btn.setOnClickListener(new OnClickListener() {
		    					@Override
		    					public void onClick(View v) {
		    						// ZIDAdd or ZIDDel is called directly in the click. On success
		    						// the returned code is toasted, the label and IsSelected flip,
		    						// and HasChanged is set; on an exception only its message is
		    						// toasted and nothing changes.
		    						if (!item.IsSelected)
		    						{
		    							try {
		    									Model.APIStatus status = Content.ZIDAdd(context,item.ZID,0,0);
		    									Toast.makeText(context, status.Status.ReturnCode, Toast.LENGTH_LONG).show();
		    									btn.setText("已添加");
		    									item.IsSelected = true;
		    			    		        	((ZIDManage)context).HasChanged = true;
		    								} 
		    							catch (Exception e) {
		    									Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		    							}
		    						}
		    						else
		    						{
		    							try {
		    									Model.APIStatus status = Content.ZIDDel(context,item.ZID);
		    									Toast.makeText(context, status.Status.ReturnCode, Toast.LENGTH_LONG).show();
		    									((ZIDManage)context).HasChanged = true;
		    									item.IsSelected = false;
		    									btn.setText("未添加");
		    								} 
		    							catch (Exception e) {
		    								Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		    							}
		    						}
		    					}});
		    	        }
				        else
			        	{
			        		btn.setVisibility(View.GONE);
			        	}
		        	        
		    	        // Hides the loading indicator that a recycled "more" row may still be
		    	        // showing.
		    	        view.findViewById(R.id.loading).setVisibility(View.GONE);
		    	        // A recycled placeholder row had its icon and action area hidden.
		    	        view.findViewById(R.id.listicon).setVisibility(View.VISIBLE);
		    	        view.findViewById(R.id.actionitems).setVisibility(View.VISIBLE);
		    	        // ZIMG's {0} placeholder takes the size, so a pattern like icon_{0}.png
		    	        // becomes icon_32x32.png; an empty result falls back to the bundled
		    	        // listicon.
		    	        String icon = item.ZIMG.replace("{0}", "32x32");
		    	        if (icon.equals(""))
		    	        	((ImageView) view.findViewById(R.id.listicon)).setImageDrawable(view.getResources().getDrawable(R.drawable.listicon));
		    	        else
		    	        {
		    	        	ImageView iv = (ImageView) view.findViewById(R.id.listicon);
		    	        	Func.setViewImage(context,iv, icon);
		    	        }
		    	        // The title is shown again with at least two lines, and the summary stays
		    	        // hidden.
		    	        TextView temp = (TextView) view.findViewById(R.id.title);
		        		temp.setVisibility(View.VISIBLE);
		        		temp.setText(item.ZName);
		        		view.findViewById(R.id.summary).setVisibility(View.GONE);
		        		temp.setMinLines(2);
		            }
	              }
	      }
	}

	/**
	 * Left empty; taps are handled by the listeners that bindView sets on each row.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

	
	/**
	 * Back reports RESULT_OK only when AutoReg and BZID are empty and HasChanged is set, and
	 * RESULT_CANCELED in every other case. The method finishes the activity itself and returns
	 * false instead of passing the key on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	     if (keyCode == KeyEvent.KEYCODE_BACK) {  
				if (getString(R.string.AutoReg).equals("")&&getString(R.string.BZID).equals(""))
				{
					if (HasChanged)
						setResult(RESULT_OK);
					else
						setResult(RESULT_CANCELED);
				}
				else
				{
					setResult(RESULT_CANCELED);
				}
	    	 finish();  
	    	return false;
	     }  
	     else 
	    	 return super.onKeyDown(keyCode,event);         
	}   
}
