/*
 * Main launcher screen. A background thread fetches the channel list and menu actions from the
 * server and fills two static lists of icon and title maps. It then posts back to the UI thread,
 * which binds them to a bottom action bar and to a grid, a list, or a single embedded
 * sub-activity. Icons come from a bundled drawable when one exists, otherwise from a PNG cache in
 * private files, otherwise from the network, which then fills that cache. Login state lives in the
 * static loggedin flag, in URLParam.LoginStr and in the "login" preferences; screens started for a
 * result report back through onActivityResult, which swaps the menu, starts or stops
 * CheckNewService and reloads.
 */
package cn.ralrotra.client55216;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.Func;
import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.URLParam;
import cn.ralrotra.client55216.api.User;
import cn.ralrotra.client55216.api.Utility;
import cn.ralrotra.client55216.api.WebIF;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Extends ActivityGroup so that, when there is only one channel, that channel's activity can run
 * inside singlecontainer through getLocalActivityManager.
 */
public class main extends ActivityGroup {
    ListView listview = null;
    GridView gridview = null;
    /**
     * Rows for the channel grid or list, one map per ZIDInfos entry, with keys ItemImage (a
     * Bitmap), ItemText and ItemComment. The list is static, so it outlives a recreated activity,
     * and loadContent clears it before each refill.
     */
    static ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

    GridView bottomgrid = null;
    /**
     * Bottom bar rows: one per MenuActionItems entry, then the software-management item, then the
     * more-channels item. After a load its size is MenuActionItems.size() + 2, and
     * ItemClickListener depends on that order.
     */
    static ArrayList<HashMap<String, Object>> actionItems = new ArrayList<HashMap<String, Object>>();

    /**
     * The last successful server response; null until the first load succeeds. onCreate and the
     * click listener read it to map a position back to a channel or action.
     */
    static Model.ZIDList zidlist = null;
    
    /**
     * Holds the decor view of the embedded sub-activity when the server returns exactly one
     * channel; hidden in every other layout.
     */
    public LinearLayout singlecontainer;
    
    private Handler mHandler = new Handler();
    
    /**
     * Set when a stored or new login string is accepted. It decides which menu onCreateOptionsMenu
     * builds and whether CheckNewService may be started.
     */
    public static boolean loggedin = false; 
    
    /**
     * Set at the end of the UI part of loadContent and cleared by reload and by a fresh onCreate.
     * onCreate reuses the static lists only while it is true.
     */
    private static boolean loaded = false;
    
    /**
     * Runs on a worker thread, and every view change goes through loadHandler or mHandler, which
     * were both created on the main thread. If the channel request fails, a dialog offers a retry
     * (a new thread) or closing the app. Any later exception only puts its message in the splash
     * text, and the splash stays up.
     */
    private Runnable loadContent=new Runnable(){
        public void run() {
            try{
            	loadHandler.post(new Runnable(){
            		public void run(){
            			((TextView)findViewById(R.id.launchtxt)).setText("正在连接服务器...");
            		}
            	});
                SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
                // The login string is read again from preferences on every run, so a login or
                // logout that changed the stored value applies to this fetch.
                URLParam.LoginStr = prefs.getString("loginstr", "");
                
                try{
                	zidlist=Content.ZIDList(main.this,0);
                }catch(final Exception ex){
                	loadHandler.post(new Runnable(){
                		public void run(){
                        	new AlertDialog.Builder(main.this)
            		        .setIcon(R.drawable.icon32x32).setTitle("提示")
            		        .setMessage(ex.getMessage())
            		        .setPositiveButton(
            		                "重试",
            		                new DialogInterface.OnClickListener() {
            		                    public void onClick(DialogInterface dialog,
            		                            int whichButton) {
            		                    	// Retry starts a new thread that runs this same
            		                    	// Runnable from the top.
            		                    	new Thread(loadContent).start();
            		                    }
            		                })
            		        .setNegativeButton(
            		                "关闭程序",
            		                new DialogInterface.OnClickListener() {
            		                    public void onClick(DialogInterface dialog,
            		                            int whichButton) {
            		                    	main.this.finish();
            		                    }
            		                }).show();
                		}
                	});
                	// Abandons the load: the static lists keep their earlier contents and loaded
                	// stays false.
                	return;
                }
                // Published globally before the lists are rebuilt.
                URLParam.ZIDInfos = zidlist.ZIDInfos;
                int icount = zidlist.MenuActionItems.size();
                // Cleared first because the list is static and a reload refills it in place.
                actionItems.clear();
                for (int i = 0; i < icount; i++) {
                    // 添加列表项
        	        final String title = zidlist.MenuActionItems.get(i).ActionName;
                    String summary = zidlist.MenuActionItems
                            .get(i).Description;
                    String sIMG = zidlist.MenuActionItems
                            .get(i).IMG;

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    actionItems.add(map);    
        	        
                	
                    // Icons are cached under the app's private files. Menu actions have no image
                    // version, so the key is the MD5 hex of the image URL, and a changed URL
                    // leads to a fresh download instead of a stale file.
                    String cachekey="ZHUI_ICONCACHE_"+cn.ralrotra.client55216.api.Func.EncodeMD5Hex(sIMG)+".png";
                    
                    if (getFileStreamPath(cachekey).exists()){
                    	FileInputStream fis=openFileInput(cachekey);
                    	// A cached icon is decoded straight from the absolute path of its file.
                    	Bitmap bitmap = BitmapFactory.decodeFile(getFileStreamPath(cachekey).getAbsolutePath());
                    	fis.close();
                    	map.put("ItemImage", bitmap);
                    	map.put("ItemText", title);
                        map.put("ItemComment", summary);        	                    	
                    }else{
            	        final String lbl="加载图标\""+title+"\"...";
            			loadHandler.post(new Runnable(){
            				public void run(){
            					((TextView)findViewById(R.id.launchtxt)).setText(lbl);
            				}
            			});

                    	// Cache miss: download the icon, put it in the row, then write it under
                    	// the key so the next launch reads it from disk.
                    	Bitmap bitmap = WebIF.ImageShow(sIMG);
                        
                        map.put("ItemImage", bitmap);
                        map.put("ItemText", title);
                        map.put("ItemComment", summary);                       

                        //加入缓存
                    	FileOutputStream fos=openFileOutput(cachekey,MODE_PRIVATE);
                    	// PNG is lossless, so the quality value 90 has no effect on the file.
                    	bitmap.compress(Bitmap.CompressFormat.PNG,90,fos);
                    	fos.close();
                    }
                }           
                
                {
                	// The two fixed items always follow the server actions, at positions
                	// MenuActionItems.size() and size() + 1, which are what ItemClickListener
                	// compares against.
                	HashMap<String, Object> map = new HashMap<String, Object>();
                    actionItems.add(map);
    	            map.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.main_icon_config)).getBitmap());
    	            map.put("ItemText", "软件管理");
    	            map.put("ItemComment", "");
                }

                {
                	HashMap<String, Object> map = new HashMap<String, Object>();
                    actionItems.add(map);
    	            map.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(R.drawable.main_icon_more)).getBitmap());
    	            map.put("ItemText", "更多频道");
    	            map.put("ItemComment", "");
                }

                // Reuses icount for the channel loop.
                icount = zidlist.ZIDInfos.size();
                lstImageItem.clear();
                
                for (int i = 0; i < icount; i++) {
                    // 添加列表项
        	        final String title= zidlist.ZIDInfos.get(i).ZName;
                    String summary = zidlist.ZIDInfos.get(i).ZComment;
        	        // Looks for a bundled drawable named icon<ZID>_64x64; for example, ZID 12
        	        // gives icon12_64x64. getIdentifier returns 0 when no such resource exists.
        	        int id=getResources().getIdentifier(
        	        		"icon" + zidlist.ZIDInfos.get(i).ZID
        	                        + "_64x64", "drawable", getPackageName());
         	        
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    lstImageItem.add(map);

        	        // Zero means there is no bundled icon, so the remote image is used, through
        	        // the cache.
        	        if (id==0){        	        
        	                                                                
	                    // Fills the {0} placeholder of the URL template with the size; for
	                    // example, .../logo_{0}.png becomes .../logo_64x64.png.
	                    String sIMG = zidlist.ZIDInfos.get(i).ZIMG.replace(
	                    	"{0}", "64x64"); 
	
	                    //获取缓存图标
	                    String cachekey="ZHUI_ICONCACHE_"+zidlist.ZIDInfos.get(i).ImgVer+"_"+cn.ralrotra.client55216.api.Func.EncodeMD5Hex(sIMG)+".png";
	                    
	                    if (getFileStreamPath(cachekey).exists()){
	                    	FileInputStream fis=openFileInput(cachekey);
	                    	Bitmap bitmap = BitmapFactory.decodeFile(getFileStreamPath(cachekey).getAbsolutePath());
	                    	fis.close();
	                    	map.put("ItemImage", bitmap);
	                    	map.put("ItemText", title);
	                        map.put("ItemComment", summary);        	                    	
	                    }else{
	        	        	loadHandler.post(new Runnable(){
	            				public void run(){
	            					((TextView)findViewById(R.id.launchtxt)).setText("加载图标\""+title+"\"...");
	            				}
	            			});

	                    	Bitmap bitmap = WebIF.ImageShow(sIMG);
	
	                        map.put("ItemImage", bitmap);    
	                        map.put("ItemText", title);
	                        map.put("ItemComment", summary);
	                        
	                        //加入缓存
	                    	FileOutputStream fos=openFileOutput(cachekey,MODE_PRIVATE);
	                    	bitmap.compress(Bitmap.CompressFormat.PNG,90,fos);
	                    	fos.close();	                        
	                    }        	                	
        	        }else{
        	        	// Bundled icon found: it is decoded from resources and the cache is not
        	        	// touched.
        	        	map.put("ItemImage",BitmapFactory.decodeResource(getResources(),id));
	                    map.put("ItemText", title);
	                    map.put("ItemComment", summary);
        	        }
                }
                
                //════════════════检查通知════════════════               
              //取得当前日期
                String currdate=(new SimpleDateFormat("yyyy-MM-dd")).format(new Date()); 
                // The server is asked only when NotifyLastCheckDate differs from today's date in
                // yyyy-MM-dd form. Only the dialog's positive button writes that date, so closing
                // the dialog with the other button lets the check run again on the next load, even
                // on the same day.
                if (!prefs.getString("NotifyLastCheckDate", "").equals(currdate)){//没检查过才检查
                	// The last acknowledged notice id goes with the request; it is empty before
                	// any notice has been acknowledged.
                	String lastid=prefs.getString("NotifyLastID", "");
                    Model.NotifyInfo notify=cn.ralrotra.client55216.api.Utility.Notify(main.this,lastid);	
                    // Only the first returned notice is shown.
                    if (notify.NotifyItems.size()>0){
                    	final String msg=notify.NotifyItems.get(0).NotifyTxt;
                    	final String DownURL=notify.NotifyItems.get(0).DownURL;
                    	final String LastID=String.valueOf(notify.NotifyItems.get(0).NotifyID);
                    	
                    	mHandler.post(new Runnable() {
        	                public void run(){
        	                	// Button labels depend on DownURL. With a download link, the
        	                	// positive button offers an update and the negative one "next
        	                	// notice". Without one, they mean "don't remind again" and "remind
        	                	// next time".
        	                	String ShowStr="下次提醒";
        	                	String CancelStr="不再提醒";
        	                	if (!DownURL.equals("")){
        	                		ShowStr="下次通知";
        	                		CancelStr="更新软件";
        	                	}
        	                	
        	                	new AlertDialog.Builder(main.this)
        	                    .setIcon(R.drawable.icon32x32).setTitle("通知")
        	                    .setMessage(msg)
        	                    .setPositiveButton(
        	                            CancelStr,
        	                            new DialogInterface.OnClickListener() {
        	                                public void onClick(DialogInterface dialog,
        	                                        int whichButton) {
        	                    	        	// The positive button stores the notice id and
        	                    	        	// today's date, which skips further checks today and
        	                    	        	// sends the new id next time. It then opens DownURL
        	                    	        	// with an ACTION_VIEW intent when a link was given.
        	                    	        	SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
        	                    	        	SharedPreferences.Editor editor=prefs.edit();
        	                    	        	editor.putString("NotifyLastID", LastID);
        	                    	        	editor.putString("NotifyLastCheckDate", currdate);
        	                    	        	editor.commit();
        	                                
        	                    	        	if (!DownURL.equals("")){
        	                                	    Intent intent= new Intent("android.intent.action.VIEW",Uri.parse(DownURL));
        	               	                    
         	               	                    startActivity(intent);
        	                    	        	}
        	                                }
        	                            })
        	                    .setNegativeButton(
        	                            ShowStr,
        	                            new DialogInterface.OnClickListener() {
        	                                // The negative button stores nothing, so the same
        	                                // notice can come back.
        	                                public void onClick(DialogInterface dialog,
        	                                        int whichButton) {
        	                                }
        	                            }).show();        	                	
        	                }                
        		        });
                	}
                }
                //════════════════检查通知════════════════

                
                loadHandler.post(new Runnable(){
                    public void run(){
		                //══════════════════════bottom频道══════════════════════
		                bottomgrid.setNumColumns(actionItems.size());
		                // Bottom columns share the screen width, capped at 60 px. For example, 480
		                // px over 5 items gives 96, which is cut to 60, and 240 px over 5 items
		                // gives 48. The two fixed items keep the divisor at 2 or more.
		                int itemsize=getWindowManager().getDefaultDisplay().getWidth()/actionItems.size();
		                if (itemsize>60){
		                	itemsize=60;
		                }
		                bottomgrid.setColumnWidth(itemsize);
		                
		                //══════════════════════频道图标══════════════════════
		                if (zidlist.ZIDInfos.size()==1){//隐藏频道列表显示
		                	listview.setVisibility(View.GONE);
		                	gridview.setVisibility(View.GONE);
		                	
		                	singlecontainer.setVisibility(View.VISIBLE);
		                	// Views from an earlier load are removed before the new decor view is
		                	// added.
		                	singlecontainer.removeAllViews();
		        	        Intent intent=ActionHandle.GetIntent(main.this,zidlist.ZIDInfos.get(0).ActionItems.get(0),"");
		        	        // Marks the intent with innerMode=true for the embedded case.
		        	        intent.putExtra("innerMode", true);
		        	        // The local activity manager creates the sub-activity's window, and
		        	        // only its decor view is placed in singlecontainer.
		        	        Window subActivity=getLocalActivityManager().startActivity("subActivity", intent);
		        	        singlecontainer.addView(subActivity.getDecorView(),LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		        	        //════════════════════════════════频道图标显示════════════════════════════
		                }else if (zidlist.UIControl == 0) {
		                    // 生成动态数组，加入数据
		                    final SimpleAdapter listItemAdapter = new SimpleAdapter(
		                    		main.this,
		                            lstImageItem // 数据来源
		                            ,
		                            R.layout.griditem, // ListItem的XML实现
		
		                            // 动态数组与ImageItem对应的子项
		                            new String[] { "ItemImage", "ItemText" },
		
		                            // ImageItem的XML文件里面的控件ID
		                            new int[] { R.id.ItemImage, R.id.ItemText });
		                    // UIControl 0 shows the grid of icons and titles; any other value
		                    // shows the list, which adds summaries.
		                    listview.setVisibility(View.GONE);
		                    singlecontainer.setVisibility(View.GONE);
		                    gridview.setVisibility(View.VISIBLE);
		                    gridview.setAdapter(listItemAdapter);
		                    gridview.setOnItemClickListener(new ItemClickListener());
		                } else {
		                    // 生成动态数组，加入数据
		                    final SimpleAdapter listItemAdapter = new SimpleAdapter(
		                    		main.this,
		                            lstImageItem // 数据来源
		                            ,
		                            R.layout.mainlistitem, // ListItem的XML实现
		
		                            // 动态数组与ImageItem对应的子项
		                            new String[] { "ItemImage", "ItemText",
		                                    "ItemComment" },
		
		                            // ImageItem的XML文件里面的一个ImageView,两个TextView ID
		                            new int[] { R.id.listicon, R.id.title,
		                                    R.id.summary });
		
		                    gridview.setVisibility(View.GONE);
		                    singlecontainer.setVisibility(View.GONE);
		                    listview.setVisibility(View.VISIBLE);
		                    listview.setAdapter(listItemAdapter);
		                    listview.setOnItemClickListener(new ItemClickListener());
		                }
		                //══════════════════════频道图标══════════════════════
		                
		                //════════════════════════════════Bottom动作导航════════════════════════════
		                bottomgrid.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,55));
		                final SimpleAdapter bottomimgadapter = new SimpleAdapter(
		                		main.this,
		                        actionItems // 数据来源
		                        ,
		                        R.layout.bottom_griditem_img, // ListItem的XML实现
		
		                        // 动态数组与ImageItem对应的子项
		                        new String[] { "ItemImage", "ItemText"
		                                },
		
		                        // ImageItem的XML文件里面的控件ID
		                        new int[] { R.id.ItemImage, R.id.ItemText
		                                });
		
		                bottomgrid.setAdapter(bottomimgadapter);
		                bottomgrid.setOnItemClickListener(new ItemClickListener());
		                
		                //════════════════════════════════判断是否登录────────────────────────────
		                SharedPreferences login = getSharedPreferences("login", MODE_PRIVATE);
		                String AutoLoginStr = login.getString("loginstr","");				
		                // Four cases. A stored login string while not yet logged in is accepted.
		                // With no stored string and AutoReg configured, registration runs
		                // automatically. With no stored string otherwise, the user is asked to log
		                // in, register or auto-register. A stored string while already logged in
		                // is simply applied again. The menu itself is built later from loggedin.
		                if (!AutoLoginStr.equals("") && loggedin == false){//判断是否已经登录
		                	loggedin=true;
		            		URLParam.LoginStr = AutoLoginStr;
		                }else if (AutoLoginStr.equals("") && !getString(R.string.AutoReg).equals("")){//配置中有自动注册
		                	autoReg();
		                }else if (AutoLoginStr.equals("")){				
		                	new AlertDialog.Builder(main.this)
		                    .setIcon(R.drawable.icon32x32)
		                    .setTitle("提示")
		                    .setMessage(
		                            getString(R.string.FirstStr))
		                    .setPositiveButton("登录",
		                            new DialogInterface.OnClickListener() {
		                                public void onClick(
		                                        DialogInterface dialog,
		                                        int whichButton) {
		                                    Intent intent = new Intent();
		                                    intent.setClass(main.this,
		                                    		LoginActivity.class);
		                                    // Login and registration both return through
		                                    // REQUEST_LOGIN, which onActivityResult handles.
		                                    startActivityForResult(intent, REQUEST_LOGIN);
		                                }
		                            })
		                    .setNeutralButton("手动注册",
		                            new DialogInterface.OnClickListener() {
		                                public void onClick(
		                                        DialogInterface dialog,
		                                        int whichButton) {
		                                	Intent intent = new Intent();
		                                    intent.setClass(main.this,RegActivity.class);
		                                    startActivityForResult(intent, REQUEST_LOGIN);	                                	
		                                }
		                            })
		                    .setNegativeButton("自动注册",
		                            new DialogInterface.OnClickListener() {
		                                public void onClick(
		                                        DialogInterface dialog,
		                                        int whichButton) {
		                                	autoReg();
		                                }
		                            }).show();
		                }else{
		                	URLParam.LoginStr = AutoLoginStr;
		                }
		                
		                
		                //════════════════════════════════后台监听════════════════════════════
		                SharedPreferences pc = getSharedPreferences("cn.ralrotra.client55216_preferences", MODE_PRIVATE);
		                // The user's setting takes priority; the BackgroundNotification resource
		                // only supplies the default, true when it equals "1".
		                boolean bn=pc.getBoolean("bgnotification", getString(R.string.BackgroundNotification).equals("1"));
		                // The service starts only for a logged-in user, and not when
		                // isServiceRunning already finds it.
		                if (loggedin && bn && !isServiceRunning(main.this)){
		                	//判断是否需要启动监听                    	
		                	startService(new Intent(main.this,CheckNewService.class));
		    	        }
		                
		                //隐藏提示
		                findViewById(R.id.splash).setVisibility(View.GONE);
		                findViewById(R.id.footerList).setVisibility(View.VISIBLE);
		                findViewById(R.id.catall).setVisibility(View.VISIBLE);
		                // Marks the static lists as complete so that a recreated activity can
		                // rebind them without fetching again.
		                loaded=true;
                    }
                });
            }catch (final Exception ex){
            	loadHandler.post(new Runnable(){
    				public void run(){
    					((TextView)findViewById(R.id.launchtxt)).setText(ex.getMessage());
    				}
    			});
            }
        }
    };
    
    /**
     * Created during construction on the main thread, so the Runnables posted to it touch views
     * there. It is declared after loadContent but assigned before any thread can start.
     */
    private Handler loadHandler = new Handler();
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        
        listview = (ListView) findViewById(R.id.catalist);
        gridview = (GridView) findViewById(R.id.gridview);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Grid column width is 70 px up to 320 px of screen, a quarter of width minus 40 up to 480
        // px (480 gives 440 / 4 = 110), and 120 px on wider screens.
        int columnWidth = displayMetrics.widthPixels - 40;
        if (columnWidth == 0) {
            columnWidth = 320 - 40;
        }
        if (displayMetrics.widthPixels <= 320) {
        	gridview.setColumnWidth(70);
        } else {
            if (displayMetrics.widthPixels <= 480) {
            	gridview.setColumnWidth(columnWidth / 4);
            } else {
            	gridview.setColumnWidth(120);
            }
        }
        
        bottomgrid=(GridView)findViewById(R.id.BottomBar);
        
        singlecontainer=(LinearLayout)findViewById(R.id.Container);
        
        // Reuse path: a finished earlier load is bound again from the static lists without a
        // network call.
        if (loaded && zidlist!=null){
        	findViewById(R.id.splash).setVisibility(View.GONE);
            findViewById(R.id.footerList).setVisibility(View.VISIBLE);
            findViewById(R.id.catall).setVisibility(View.VISIBLE);
            
            bottomgrid.setNumColumns(actionItems.size());
            // Same 60 px cap as in loadContent; actionItems holds at least the two fixed items
            // here.
            int itemsize=getWindowManager().getDefaultDisplay().getWidth()/actionItems.size();
            if (itemsize>60){
            	itemsize=60;
            }
            bottomgrid.setColumnWidth(itemsize);
            bottomgrid.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,55));
            
            final SimpleAdapter bottomimgadapter = new SimpleAdapter(
            		main.this,
                    actionItems // 数据来源
                    ,
                    R.layout.bottom_griditem_img, // ListItem的XML实现
            		
                    // 动态数组与ImageItem对应的子项
                    new String[] { "ItemImage", "ItemText"
                            },

                    // ImageItem的XML文件里面的控件ID
                    new int[] { R.id.ItemImage, R.id.ItemText
                    });
    
            bottomgrid.setAdapter(bottomimgadapter);
            bottomgrid.setOnItemClickListener(new ItemClickListener());

	        if (zidlist.UIControl == 0) {
	            // 生成动态数组，加入数据
	            final SimpleAdapter listItemAdapter = new SimpleAdapter(
	            		main.this,
	                    lstImageItem // 数据来源
	                    ,
	                    R.layout.griditem, // ListItem的XML实现
	            		
	                    // 动态数组与ImageItem对应的子项
	                    new String[] { "ItemImage", "ItemText" },

	                    // ImageItem的XML文件里面的控件ID
	                    new int[] { R.id.ItemImage, R.id.ItemText });
	
	            listview.setVisibility(View.GONE);
	            gridview.setAdapter(listItemAdapter);
	            gridview.setOnItemClickListener(new ItemClickListener());
	        } else {
	            // 生成动态数组，加入数据
	            final SimpleAdapter listItemAdapter = new SimpleAdapter(
	            		main.this,
	                    lstImageItem // 数据来源
	                    ,
	                    R.layout.mainlistitem, // ListItem的XML实现
	
	                    // 动态数组与ImageItem对应的子项
	                    new String[] { "ItemImage", "ItemText",
	                            "ItemComment" },
	                    // ImageItem的XML文件里面的一个ImageView,两个TextView ID
	                    new int[] { R.id.listicon, R.id.title,
	                            R.id.summary });
	
	            gridview.setVisibility(View.GONE);
	            listview.setAdapter(listItemAdapter);
	            listview.setOnItemClickListener(new ItemClickListener());
	        }
        }else{
        	loaded=false;
	        // Starts a fetch on a fresh launch, or when no channel list is held yet.
	        if (savedInstanceState == null || zidlist==null || zidlist.ZIDInfos.size()==0) {
	            new Thread(loadContent).start();
	        }        	
        }
    }
    
    // 自定义一个侦听器类 判断用户点击列表的哪一项并做处理
    class ItemClickListener implements OnItemClickListener {
        public void onItemClick(AdapterView parent, View v, int position,
                long id) {
        	if (parent==bottomgrid){
        		// With n menu actions, positions 0 to n-1 open the server actions, n (software
        		// management) opens the options menu, and n + 1 (more channels) opens ZIDManage.
        		// For example, with n = 3, position 3 opens the menu and position 4 opens
        		// ZIDManage.
        		if (position == zidlist.MenuActionItems.size()+1) {
                	//管理
        			Intent intent = new Intent(main.this, ZIDManage.class);
		            startActivityForResult(intent, REQUEST_ZIDMANAGE);
                } else if (position == zidlist.MenuActionItems.size()) {
                	//设置
                    openOptionsMenu();
                } else {
                	ActionHandle.GetOpenIntent(main.this,zidlist.MenuActionItems.get(position));
                }        		
        	}else{
	        	// Positions past the channel list are ignored. A channel with several actions
	        	// opens its own group screen with the ZIDInfo passed as an extra; a channel with
	        	// one action opens it directly; a channel with none does nothing.
	        	if (zidlist.ZIDInfos.size()>position){
	        		if (zidlist.ZIDInfos.get(position).ActionItems.size()>1){
				        Intent intent = new Intent(main.this, ContentActivityGroup.class);
				        intent.putExtra("zidinfo",zidlist.ZIDInfos.get(position));
				        startActivity(intent);
	        		}else if (zidlist.ZIDInfos.get(position).ActionItems.size()==1){
		        		ActionHandle.GetOpenIntent(main.this,zidlist.ZIDInfos.get(position).ActionItems.get(0));
	        		}
	        	}
        	}
        }
    }

    //═══════════════════════Menu═══════════════════════
    private Menu mMenu;

    /**
     * Keeps the menu so that later login changes can rebuild it in place; returning true lets the
     * menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mMenu=menu;
        
        if (loggedin) {
            setLoggedMenu();
        } else {
            setUnLoggedMenu();
        }
        
        return true;
    }

    /**
     * Replaces everything in group 0 with the logged-in entries. Before the menu exists it does
     * nothing, and onCreateOptionsMenu later picks the set from loggedin.
     */
    void setLoggedMenu() {
    	if (mMenu!=null){
    		mMenu.removeGroup(0);
	        mMenu.add(0, 1, 0, getString(R.string.dznewlistname))
	        .setIcon(android.R.drawable.ic_menu_more)
	        .setOnMenuItemClickListener(new OnMenuItemClickListener(){
				public boolean onMenuItemClick(MenuItem arg) {
		        	// The first three entries all open CListActivity for ZID 0 and differ only in
		        	// the ActionID extra: 0, 400 and 700.
		        	Intent intent=new Intent(main.this, CListActivity.class);
		        	intent.putExtra("ZID", 0);//频道ID
		        	intent.putExtra("ActionID", 0);//动作ID
		        	startActivity(intent);
		        	return true;
		        }
        	});
	        mMenu.add(0, 2, 0, getString(R.string.dzmanagename))
	                .setIcon(android.R.drawable.ic_menu_manage)
	                .setOnMenuItemClickListener(new OnMenuItemClickListener(){
	    				public boolean onMenuItemClick(MenuItem arg) {
	    		        	Intent intent=new Intent(main.this, CListActivity.class);
	    		        	intent.putExtra("ZID", 0);//频道ID
	    		        	intent.putExtra("ActionID", 400);//动作ID
	    		        	startActivity(intent);
	    		        	return false;
	    		        }
	            	});
	        mMenu.add(0, 3, 0, "绑定通知")
	                .setIcon(android.R.drawable.ic_menu_preferences)
	                .setOnMenuItemClickListener(new OnMenuItemClickListener(){
	    				public boolean onMenuItemClick(MenuItem arg) {
	    		        	Intent intent=new Intent(main.this, CListActivity.class);
	    		        	intent.putExtra("ZID", 0);//频道ID
	    		        	intent.putExtra("ActionID", 700);//动作ID
	    		        	// This entry also passes empty SourceID and ActionParam extras.
	    		        	intent.putExtra("SourceID", "");
	    		        	intent.putExtra("ActionParam", "");
	    		        	startActivity(intent);
	    				    		        	
	    		        	return false;
	    		        }
	            	});	        
	        mMenu.add(0, 4, 0, "通知设置")
	                .setIcon(android.R.drawable.ic_menu_agenda)
	                .setOnMenuItemClickListener(new OnMenuItemClickListener(){
	    				public boolean onMenuItemClick(MenuItem arg) {
	    					Intent intent = new Intent(main.this,cn.ralrotra.client55216.LocalSettingsActivity.class);
	    					startActivity(intent);
	    				    		        	
	    		        	return false;
	    		        }
	            	});
	        mMenu.add(0, 5, 0,"追信账户")
        	.setIcon(android.R.drawable.ic_menu_info_details)
        	.setOnMenuItemClickListener(new OnMenuItemClickListener(){
				public boolean onMenuItemClick(MenuItem arg) {
					// The account screen reports back on REQUEST_LOGIN, which is how a logoff
					// reaches onActivityResult.
					startActivityForResult(new Intent(main.this, ManageAccountActivity.class),REQUEST_LOGIN);
		        	return true;
		        }
        	});
	        mMenu.add(0, 6, 0, "软件信息")
	                .setIcon(android.R.drawable.ic_menu_info_details)
	                .setOnMenuItemClickListener(new OnMenuItemClickListener(){
	    				public boolean onMenuItemClick(MenuItem arg6) {
	    					new AlertDialog.Builder(main.this)
	        				.setIcon(R.drawable.icon32x32)
	        				.setTitle("版本信息")
	        				.setMessage("当前版本："+getString(R.string.softversionshow)+
	        						"\n发布时间："+getString(R.string.softupdatetime)+
	        			        	"\n网站地址："+getString(R.string.WebSite)+
	        			        	"\n软件开发："+getString(R.string.DevelopName)+
	        			        	"\n版权所有："+getString(R.string.CopyRight))
	        			        	.setPositiveButton("确认",
	        			    		new DialogInterface.OnClickListener() {
	    			        	    	public void onClick(DialogInterface dialog,int whichButton) {
	    			        	    	}
	    				    		})
	        				.show();
	    				    		        	
	    		        	return true;
	    		        }
	            	});
    	}
    }

    /**
     * Logged-out counterpart of setLoggedMenu: login, manual registration and automatic
     * registration, replacing group 0 in the same way.
     */
    void setUnLoggedMenu() {
    	if (mMenu!=null){
	    	mMenu.removeGroup(0);
	        mMenu.add(0, 1, 0, "登录")
	                .setIcon(android.R.drawable.ic_menu_upload)
	                .setOnMenuItemClickListener(new OnMenuItemClickListener(){
	    				public boolean onMenuItemClick(MenuItem arg) {
	    		        	Intent intent = new Intent();
		                    intent.setClass(main.this,LoginActivity.class);
		                    startActivityForResult(intent, REQUEST_LOGIN);
	    		        	return true;
	    		        }
	            	});
	        mMenu.add(0, 2, 0, "注册")
	                .setIcon(android.R.drawable.ic_menu_edit)
	                .setOnMenuItemClickListener(new OnMenuItemClickListener(){
	    				public boolean onMenuItemClick(MenuItem arg) {
		        			Intent intent = new Intent();
		                    intent.setClass(main.this,RegActivity.class);
		                    startActivityForResult(intent, REQUEST_LOGIN);
	    			        return true;
	    			    }
	        		});
	        mMenu.add(0, 3, 0, "自动注册")
	                .setIcon(android.R.drawable.ic_menu_agenda)
	                .setOnMenuItemClickListener(new OnMenuItemClickListener(){
	    				public boolean onMenuItemClick(MenuItem arg) {
			        		autoReg();
	    			        return true;
	    			    }
	        		});
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Login, registration and account screens all use REQUEST_LOGIN.
            case REQUEST_LOGIN:
                // RESULT_OK means a login succeeded. RESULT_LOGOFF from the same
                // request means the user logged off.
                if (resultCode == RESULT_OK) {
                    loggedin=true;
                    setLoggedMenu();	                
                    SharedPreferences pc = getSharedPreferences("cn.ralrotra.client55216_preferences", MODE_PRIVATE);
                    boolean bn=pc.getBoolean("bgnotification", getString(R.string.BackgroundNotification).equals("1"));
                    // After a login, background notification starts when the setting allows it and
                    // the service isn't running yet.
                    if (bn && !isServiceRunning(main.this)) {
                    	//判断是否需要启动监听
                    	startService(new Intent(main.this,CheckNewService.class));
                    }	                    
                }else if (resultCode==RESULT_LOGOFF){
                    loggedin=false;
                    setUnLoggedMenu();	                
                    SharedPreferences pc = getSharedPreferences("cn.ralrotra.client55216_preferences", MODE_PRIVATE);
                    boolean bn=pc.getBoolean("bgnotification", getString(R.string.BackgroundNotification).equals("1"));
                    // After a logoff, the service is stopped only when the setting is on and the
                    // service is found running.
                    if (bn && isServiceRunning(main.this)) {
                    	//判断是否需要关闭监听
                    	stopService(new Intent(main.this,CheckNewService.class));
                    }	
                    
                }
                // The channels were loaded with the previous LoginStr: load the new user's.
                if (resultCode == RESULT_OK || resultCode == RESULT_LOGOFF) {
                    reload();
                }
                break;
            case REQUEST_ZIDMANAGE:
                if (resultCode == RESULT_OK) {
                    // Channel management reported a change, so the channels are loaded again.
                    reload();
                }
                break;
        }
    }

    /**
     * Brings back the splash, hides the content and runs loadContent on a new thread, which
     * refills the static lists and ends by setting loaded again.
     */
    private void reload() {
        loaded=false;
        findViewById(R.id.splash).setVisibility(View.VISIBLE);
        findViewById(R.id.footerList).setVisibility(View.GONE);
        findViewById(R.id.catall).setVisibility(View.GONE);
        new Thread(loadContent).start();
    }
    
    /**
     * Request codes for startActivityForResult; login, registration and the account screen all
     * share REQUEST_LOGIN.
     */
    static final int REQUEST_LOGIN = 1;
    static final int REQUEST_ZIDMANAGE = 2;
    /** The result code of a logout, from the account screens. */
    static final int RESULT_LOGOFF = 1;

    /**
     * Asks for at most 15 running services and returns true if any of them has CheckNewService's
     * class name. The loop carries on after a match, which doesn't change the result.
     */
    public static boolean isServiceRunning(Context mContext) {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> servicesList = am
                .getRunningServices(15);
        Iterator<ActivityManager.RunningServiceInfo> l = servicesList
                .iterator();
        while (l.hasNext()) {
            ActivityManager.RunningServiceInfo si = l.next();
            if (CheckNewService.class.getCanonicalName().equals(si.service.getClassName())){
            	isRunning=true;
            }
        }
        return isRunning;
    }

    /**
     * Calls User.UserAutoReg on the calling thread; every call site here (loadHandler, a dialog
     * button, a menu item) runs on the main thread.
     */
    private void autoReg(){
        try {
        	Model.AutoRegStatusInfo statusinfo=User.UserAutoReg(main.this);
        	
        	String msg=statusinfo.Status.ReturnCode;
        	if (statusinfo.Status.Status){
        		URLParam.LoginStr=statusinfo.LoginStr;
	
        		String pass=statusinfo.PassWord;
	        	// The dialog with the new user name and password appears only when the AutoReg
	        	// resource is empty, so registration triggered by that setting at startup stays
	        	// silent.
	        	if (getString(R.string.AutoReg).equals("")){
	                new AlertDialog.Builder(main.this)
	    			.setIcon(R.drawable.icon32x32)
	    			.setTitle(msg)
	    			.setMessage("自动注册：\n\n用户名："+statusinfo.UserName+
	    					" 密码："+pass+"\n\n您可在菜单-账户管理中修改或切换")
	    			.show();	        			
	        	}
	        	// The login string, user name and password go into the "login" preferences that
	        	// loadContent reads on its next run; the channels aren't reloaded here.
	        	SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
	            Editor editor = prefs.edit();
	    		editor.putString("loginstr", statusinfo.LoginStr);
	    		editor.putString("username", statusinfo.UserName);
	    		editor.putString("password", pass);
	    		editor.commit();
	    		loggedin=true;
	    		setLoggedMenu();
        	}else{
    			// On failure the ReturnCode text is shown as a toast and the login state stays as
    			// it was.
    			Toast.makeText(main.this, msg, Toast.LENGTH_LONG).show();
        	}
        }catch (Exception e){
			Toast.makeText(main.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Clears the flag, the in-memory login string, the menu and the stored loginstr. The stored
	 * user name and password are left in place.
	 */
	public void logout() {
		loggedin=false;
		URLParam.LoginStr="";
		setUnLoggedMenu();
		SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
        Editor editor = prefs.edit();
		editor.putString("loginstr", "");
		editor.commit();
	}


    /**
     * Back opens a confirmation dialog and returns false without calling super, so the dialog
     * decides whether to quit; every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(main.this)
            .setIcon(R.drawable.icon32x32)
            .setTitle("提示")
            .setMessage("您确认要退出程序？")
            .setPositiveButton(
                    "确认",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {                
                        	main.this.setResult(RESULT_OK);
                            // System.exit ends the whole process, so the static lists, loaded and
                            // loggedin start empty on the next launch.
                            System.exit(0);
                            main.this.finish();
                        }
                    })
            .setNegativeButton(
                    "取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        	main.this.setResult(RESULT_CANCELED);
                        }
                    }).show();

            bret = false;
        } else {
            bret = super.onKeyDown(keyCode, event);
        }

        return bret;
    }	
}
