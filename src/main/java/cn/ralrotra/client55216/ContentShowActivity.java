/*
 * Shows one page of server-supplied content in a WebView and handles navigation inside it. Each
 * load runs loadContent on a new background thread. It asks Content.Show for a page, turns the
 * page's content items into HTML in webcontent, and posts every view change through mHandler to
 * the UI thread. Links in the generated HTML use scheme prefixes (link, nav, img, down, video,
 * action) that shouldOverrideUrlLoading intercepts to start another load, open a dialog or fire an
 * intent. The history stack, url, NavID, CurrentPage and Refresh are shared between these handlers
 * and the loader, while text size, image loading, night mode and optimization live in the htmlshow
 * preferences and are read again on each load.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.Utility;

import java.util.ArrayList;
import java.util.Stack;

public class ContentShowActivity extends Activity {
	/**
	 * NavID is set by nav: links and cleared by link: links, the back button and onCreate. Refresh
	 * is "1" only for a load started by the refresh button and is reset once a generated page is
	 * built.
	 */
	String NavID="",Refresh="";
	String SourceID="";
	int ZID=0,ActionID=0;
	String ActionParam="";
	WebView webView;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from loader
	 * threads run on the UI thread.
	 */
	Handler mHandler = new Handler();
	String url;
	/**
	 * While it is 1, a load starts with a fresh webcontent. Any other value makes the next page
	 * append to what is already built.
	 */
	int CurrentPage=1;
	/**
	 * loading keeps loadContent runs from overlapping. IsOrgHtml tells the menu whether the
	 * current page is raw HTML.
	 */
	boolean loading=false,NightMode=false,IsOrgHtml=false,CanRefresh=false;
	/**
	 * webUrl is the address an external browser is sent to from the menu. OrgURL is the URL
	 * reported by the last successful load; when it is empty, the menu item is left out and, for
	 * raw pages, the option button is hidden.
	 */
	String webUrl,OrgURL="";
	AlertDialog dialog;
	LinearLayout actionitemslayout;
	boolean innerGroup=false;
	String OrgTitle="";
	/**
	 * URLs visited in this activity, with the one being shown on top.
	 */
	Stack<String> history=new Stack<String>();
	/**
	 * Actions of the last generated page; action: links carry an index into this list.
	 */
	ArrayList<Model.ActionItem> WActionItems=new ArrayList<Model.ActionItem>();
	/**
	 * Body fragment built by loadContent and wrapped into a full document by getHtml.
	 */
	StringBuilder webcontent=new StringBuilder();

	/**
	 * Fetches url through Content.Show and renders the result. It must run off the UI thread
	 * because the fetch blocks, and it touches views only through mHandler. Each path taken after
	 * loading is set clears loading again, so later loads can start.
	 */
	Runnable loadContent=new Runnable() {

		@Override
		public void run() {
			try {
				// A run that starts while another is still in progress returns at once, without
				// queuing, so a click made during a load is dropped. The check and the set are one
				// step, so two runs started together can't both pass.
				synchronized(this){
					if(loading)
						return;
					loading=true;
				}
				int BoxWidth=0;
        		DisplayMetrics dm = new DisplayMetrics(); 
        		getWindowManager().getDefaultDisplay().getMetrics(dm); 
        		// Image width sent to the server is the screen width minus a 40 px margin, so 720
        		// gives 680. A width of exactly 40 would give 0, so 280 is used instead.
        		BoxWidth=dm.widthPixels-40;
        		if(BoxWidth==0)BoxWidth=280;
				if(CurrentPage==1){
					webcontent=new StringBuilder();
				}
				// Settings are read on every load, so changes made from the menu apply to the next
				// run. NightMode is cached in the field for getHtml.
				SharedPreferences sp=getSharedPreferences("htmlshow", Context.MODE_PRIVATE);
				int NoOptimize=sp.getInt("NoOptimize",0);
				NightMode=sp.getBoolean("NightMode", false);
				SetTitle st=new SetTitle("准备载入");
				mHandler.post(st);

				// A URL is pushed unless it is already on top, so a reload does not stack
				// duplicates. The back button depends on the current URL being at the top.
				if(history.isEmpty()||!history.peek().equals(url))
					history.push(url);
				// More than one entry means there is a page to go back to. The button is only made
				// visible here; the back handler is what hides it.
				if(history.size()>1){
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							findViewById(R.id.browserback).setVisibility(View.VISIBLE);
						}});
				}

				
				// Blocking call that carries all current navigation state. Refresh and NavID steer
				// what is returned, and BoxWidth sizes the images.
				final Model.HtmlPageInfo pageInfo=Content.Show(ContentShowActivity.this, ZID,ActionID, url, 
						ActionParam, CurrentPage,
						NoOptimize, NavID,Refresh, BoxWidth);
				// A failed status shows the action dialog and puts its ReturnCode in the title;
				// the WebView keeps whatever page it showed before.
				if(!pageInfo.Status.Status){
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							GetActionDialog(ContentShowActivity.this,pageInfo.Status);
						}});
					st=new SetTitle(pageInfo.Status.ReturnCode);
					mHandler.post(st);
					loading=false;
				}else{
					boolean haveHead=false;
					// CanRefresh and OrgURL are stored before the two rendering paths split, so
					// raw and generated pages both update them.
					CanRefresh=pageInfo.CanRefresh;
					OrgURL=pageInfo.URL;
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							findViewById(R.id.refreshbtn).setVisibility(pageInfo.CanRefresh?View.VISIBLE:View.GONE);
						}});
					// A non-empty CorpTitle also becomes the window title. Title, date and source
					// are each HTML-encoded, and the rule below is drawn only if at least one of
					// them was written.
					if(!pageInfo.CorpTitle.equals("")){
						pageInfo.Title=pageInfo.CorpTitle;
						webcontent.append("<div style=\"text-align:center;font-size:larger;color:#2222ff\">"+TextUtils.htmlEncode(pageInfo.CorpTitle)+"</div>");
						haveHead=true;
					}
					if(!pageInfo.CorpAddDate.equals("")){
						webcontent.append("<div style=\"text-align:center;font-size:small;\">"+TextUtils.htmlEncode(pageInfo.CorpAddDate)+"</div>");
						haveHead=true;
					}
					if(!pageInfo.CorpSource.equals("")){
						webcontent.append("<div style=\"text-align:center;font-size:small;\">来源:"+TextUtils.htmlEncode(pageInfo.CorpSource)+"</div>");
						haveHead=true;
					}					
					if(haveHead){
						webcontent.append("<hr style=\"border:1px solid black;\" />");
					}
					
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							// This is set on the UI thread, but the raw HTML block below also sets
							// it on the worker thread. Both follow the page, so a normal page after
							// a raw one clears it.
							IsOrgHtml=!pageInfo.OrgHTML.equals("");
							if(OrgURL.equals("")&&IsOrgHtml){
								findViewById(R.id.optionbtn).setVisibility(View.GONE);
							}else{
								findViewById(R.id.optionbtn).setVisibility(View.VISIBLE);
							}
							
							// Old action buttons are cleared on every successful load. The footer
							// is only made visible here, when the page has actions.
							actionitemslayout.removeAllViews();	
							if(pageInfo.ActionItems!=null&&pageInfo.ActionItems.size()>0){
								findViewById(R.id.footerList).setVisibility(View.VISIBLE);
								for(int j=0;j<pageInfo.ActionItems.size();j++){
									// Each button's icon is picked from the action's ZID, ActionID
									// and name, and a click hands the action to ActionHandle.
									ImgTxtButton btn=new ImgTxtButton(ContentShowActivity.this);
									btn.setImgByResource(ActionICON.GetICONRes(pageInfo.ActionItems.get(j).ZID
											, pageInfo.ActionItems.get(j).ActionID, pageInfo.ActionItems.get(j).ActionName));
									btn.setText(pageInfo.ActionItems.get(j).ActionName);
									// Copied to a final local so each listener keeps its own item
									// instead of reading the loop index later.
									final Model.ActionItem action=pageInfo.ActionItems.get(j);
									btn.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View view) {
											ActionHandle.GetOpenIntent(ContentShowActivity.this, action);
										}});
									actionitemslayout.addView(btn);									
								}
							}
						
						}});
							
					// Server-supplied raw HTML is shown as-is, with its own URL as base so
					// relative links resolve; the WebView is only touched on the UI thread. This
					// path returns early, so WActionItems and Refresh keep their values from the
					// previous load. 原始网页 opens this page's URL.
					if(!pageInfo.OrgHTML.equals("")){
						mHandler.post(new Runnable(){

							@Override
							public void run() {
								webView.getSettings().setBlockNetworkImage(true);
								webView.loadDataWithBaseURL(pageInfo.URL, pageInfo.OrgHTML, "text/html",
										"utf-8", "");
							}});
						webUrl=pageInfo.URL;
						IsOrgHtml=true;	
						mHandler.post(new SetTitle(pageInfo.Title));
						OrgTitle=pageInfo.Title;
						loading=false;
						return;
					}
					// Refresh is used up by this load, so only the refresh button's own load sends
					// "1".
					Refresh="";
					webUrl=pageInfo.URL;
					WActionItems=pageInfo.ActionItems;

					ArrayList<Model.HtmlContentInfo> contentlist=pageInfo.HtmlContentInfos;
					int clength=contentlist.size();
					// Each item is wrapped in a div or span that carries its colors, then
					// optionally in strong, then its type-specific markup. The closing tags below
					// are written in reverse order.
					for(int j=0;j<clength;j++){
						Model.HtmlContentInfo ci=contentlist.get(j);
						if(ci.ISDIV){
							webcontent.append("<div style=\"");
						}else{
							webcontent.append("<span style=\"");
						}
						if(!ci.FORECOLOR.equals("")){
							webcontent.append("color:"+TextUtils.htmlEncode(ci.FORECOLOR)+";");
						}
						if(!ci.BGCOLOR.equals("")){
							webcontent.append("background-color:"+TextUtils.htmlEncode(ci.BGCOLOR)+";");
						}						
						webcontent.append("\">");
						if(ci.STRONG){
							webcontent.append("<strong>");
						}
						// TYPE selects the markup, and each link gets a scheme prefix matched in
						// shouldOverrideUrlLoading. An unknown TYPE still produces the empty
						// wrapper.
						switch(ci.TYPE){
						case -3:
							//ActionInHtml
							webcontent.append("<center><a href=\"action:"+htmlAttr(ci.URL)+"\">");
							if(ci.IMGURL.equals("")){
								// Encoding comes first so the <br/> and &nbsp; inserted afterwards
								// are not escaped. For example, "a b\r\nc" becomes a&nbsp;b<br/>c.
								String txt=TextUtils.htmlEncode(ci.TXT).replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;");
								webcontent.append(txt);
							}else{
								webcontent.append("<img src=\""+htmlAttr(Utility.GetImageShowURL(ContentShowActivity.this,ci.IMGURL,BoxWidth))+"\"/> ");
							}							
							webcontent.append("</a></center>");							
							break;
						case -2:
							webcontent.append("<hr style=\"border:1px solid black\"/>");
							break;
						case -1:
							String txt=TextUtils.htmlEncode(ci.TXT).replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;");
							// The item's NAVID goes into a nav: link, and clicking it reloads the
							// same url with that NavID.
							webcontent.append("<a href=\"nav:"+htmlAttr(String.valueOf(ci.NAVID))+"\">"+txt+"</a>");
							break;
						case 0:
							//文字
							String txt2=TextUtils.htmlEncode(ci.TXT).replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;");
								webcontent.append(txt2);
							break;
						case 1:
							//链接
							String txt3=TextUtils.htmlEncode(ci.TXT).replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;");
							webcontent.append("<a href=\"link:"+htmlAttr(ci.URL)+"\">"+txt3+"</a>");
							break;
						case 2:
							//图片
							if(sp.getInt("ShowImg", 1)==1){
								// The inline src is the display URL sized to BoxWidth, while the
								// img: link keeps the original IMGURL for the image viewer.
								String p="<a href=\"img:"+htmlAttr(ci.IMGURL)+"\"><img src=\""+htmlAttr(Utility.GetImageShowURL(ContentShowActivity.this,ci.IMGURL,BoxWidth))+"\"/></a>";
								webcontent.append(p);
							}else{
								webcontent.append("<a href=\"img:"+htmlAttr(ci.IMGURL)+"\">【图片】</a>");
							}
							break;
						case 3:
							//链接图
							int showImg=sp.getInt("ShowImg", 1);
							webcontent.append("<a href=\"link:"+htmlAttr(ci.URL)+"\">");
							if(showImg==1){
								webcontent.append("<img src=\""+htmlAttr(Utility.GetImageShowURL(ContentShowActivity.this,ci.IMGURL,BoxWidth))+"\"/> ");
							}else{
								webcontent.append("【图片】");
							}
							webcontent.append("</a>");
							break;
						case 4:
							//内嵌页
							webcontent.append("<a href=\"link:"+htmlAttr(ci.URL)+"\">【内嵌页】</a>");
							break;
						case 5:
							//媒体文件
							String txt5=TextUtils.htmlEncode(ci.TXT).replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;");
							// Type 5 adds a line break after its link; type 7 does not.
							webcontent.append("<a href=\"down:"+htmlAttr(ci.URL)+"\">"+txt5+"</a><br />");
							break;
						case 6:
							//视频
							String txt6=TextUtils.htmlEncode(ci.TXT).replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;");
							webcontent.append("<a href=\"video:"+htmlAttr(ci.URL)+"\">"+txt6+"</a>");
							break;							
						case 7:
							//媒体文件
							String txt7=TextUtils.htmlEncode(ci.TXT).replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;");
							webcontent.append("<a href=\"down:"+htmlAttr(ci.URL)+"\">"+txt7+"</a>");
							break;								
						}
						if(ci.STRONG){
							webcontent.append("</strong>");
						}
						if(ci.ISDIV){
							webcontent.append("</div>");
						}else{
							webcontent.append("</span>");
						}
					}			
					
					// The title and the page HTML are posted in this order, so the UI thread
					// applies them in this order.
					st=new SetTitle(pageInfo.Title);
					mHandler.post(st);					
					//webcontent的HTML写入WebView
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							try {
								webView.getSettings().setBlockNetworkImage(true);
								// getHtml runs here on the UI thread and reads webcontent as built
								// above. Network images stay blocked until onPageFinished.
								webView.loadDataWithBaseURL("", getHtml(), "text/html", "utf-8", "");
							} catch (Exception e) {

							}
						}

					});

					loading=false;
				}
			} catch (final Exception e) {
				// Any exception while loading or building clears loading and offers a dialog.
				// Retry starts a new thread with the same url and state, and close finishes the
				// activity.
				loading=false;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							new AlertDialog.Builder(ContentShowActivity.this)
							.setIcon(R.drawable.icon32x32)
							.setTitle("提示")
							.setMessage(e.getMessage())
							.setPositiveButton(
									"重试",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Thread t = new Thread(loadContent);
											t.start();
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
						} catch (Exception e1) {
							// If the dialog cannot be shown, the message is shown as a toast
							// instead.
							Toast.makeText(ContentShowActivity.this, e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}

				});

			}
		}
	};

	/**
	 * Reads the launch extras, wires the buttons and WebView handlers, then starts the first load.
	 * getExtras() must be non-null here, and url starts as SourceID.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NavID="";
		// Window features must be requested before setContentView, which is why this comes first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.htmlshow);
		setTitle("内容");

		ZID=getIntent().getExtras().getInt("ZID");
		ActionID=getIntent().getExtras().getInt("ActionID");
		SourceID=getIntent().getExtras().getString("SourceID");
		ActionParam=getIntent().getExtras().getString("ActionParam");
		url=SourceID;
		// innerMode hides the action footer at start, but a later load that has actions makes it
		// visible again.
		if(getIntent().getExtras().getBoolean("innerMode")){
			findViewById(R.id.footerList).setVisibility(View.GONE);
		}
		// innerGroup makes onResume copy the page title to the parent activity.
		innerGroup=getIntent().getExtras().getBoolean("innerGroup");
		actionitemslayout=(LinearLayout)findViewById(R.id.actionitemsout);
		webView=(WebView)findViewById(R.id.contentwebview);
		webView.setBackgroundColor(getResources().getColor(R.color.contentbg));


		ImgTxtButton homebtn=(ImgTxtButton)findViewById(R.id.backhome);
		homebtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ContentShowActivity.this,main.class);
				// CLEAR_TOP brings back an existing main instance and finishes the activities
				// above it in the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}});

		ImgTxtButton refreshbtn=(ImgTxtButton)findViewById(R.id.refreshbtn);
		refreshbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Starts over at page 1 and marks the load as a refresh.
				CurrentPage=1;
				Refresh="1";
				Thread t=new Thread(loadContent);
				t.start();
			}});
		
		ImgTxtButton backbtn=(ImgTxtButton)findViewById(R.id.backcata);
		backbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
			
		});
		
		ImgTxtButton optionbtn=(ImgTxtButton)findViewById(R.id.optionbtn);
		optionbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				openOptionsMenu();
			}});
		
		findViewById(R.id.browserback).setVisibility(View.GONE);
		ImgTxtButton browserback=(ImgTxtButton)findViewById(R.id.browserback);
		browserback.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// The first pop drops the current page and the second takes the previous one as
				// url; loadContent then pushes it back. With history [A, B], this pops B, then A,
				// leaves the stack empty and hides the button, and the load pushes A again. The
				// button is only made visible while history holds more than one entry.
				history.pop();
				url=history.pop();	
				NavID="";
				CurrentPage=1;
				if(history.size()==0){
					findViewById(R.id.browserback).setVisibility(View.GONE);
				}else{
					findViewById(R.id.browserback).setVisibility(View.VISIBLE);
				}
				Thread t=new Thread(loadContent);
				t.start();
			}});
		
		final Activity activity=this;
		webView.setWebChromeClient(new  WebChromeClient()   {  
			public void onProgressChanged(WebView view, int progress) {  
				// WebView reports progress as 0 to 100 but the window progress bar uses 0 to
				// 10000, so 50 becomes 5000.
				activity.setProgress(progress * 100);  
			}});  

		webView.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode,
					final String description, String failingUrl) {
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						Toast.makeText(ContentShowActivity.this, "出错了: " + description,
								Toast.LENGTH_LONG).show();
					}});
			}


			@Override
			public void onPageFinished(WebView view, String url) {
				// Images were blocked before each load so the text appears first. They are let
				// through once the page finishes.
				view.getSettings().setBlockNetworkImage(false);
				view.getSettings().setLoadsImagesAutomatically(true);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String urlParam) {
				String [] parts=urlParam.split(":");
				if(parts.length>=2){
					String type=parts[0];
					final String argu=urlParam.substring(type.length()+1);
					if(type.equals("link")){
						// A link: replaces url and clears NavID, so the next load fetches a new
						// page instead of a part of the old one.
						url=argu;	
						NavID="";
						Thread t=new Thread(loadContent);
						t.start();
						// 准备载入网页
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								webView.scrollTo(0, 0);
								Toast.makeText(ContentShowActivity.this,
										"准备载入网页", Toast.LENGTH_LONG).show();
							}

						});					
					}else if(type.equals("down")){
						// 弹出对话框，提示是否打开URL
						new AlertDialog.Builder(ContentShowActivity.this)
						.setIcon(R.drawable.icon32x32)
						.setTitle("提示")
						.setMessage("即将打开手机浏览器下载目标文件？")
						.setPositiveButton(
								"确认",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri
												.parse(argu));
										startActivity(intent);
										setResult(RESULT_OK);
									}
								})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {}
								}).show();					
					}else if(type.equals("img")){	
						// 弹出对话框，提示是否打开URL
						new AlertDialog.Builder(ContentShowActivity.this)
						.setIcon(R.drawable.icon32x32)
						.setTitle("提示")
						.setMessage("即将打开原始图片，可能较大，请确认")
						.setPositiveButton(
								"确认",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Intent intent = new Intent(ContentShowActivity.this, ImageViewerActivity.class);
										intent.putExtra("SourceID", argu);
										startActivity(intent);
										setResult(RESULT_OK);
									}
								})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {}
								}).show();	
					}else if(type.equals("playaudio")){
						//音频
						Uri uri = Uri.parse(argu);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}else if(type.equals("video")){
						//视频
						Uri uri = Uri.parse(argu);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);	
						if(argu.startsWith("http://")){
							intent.setDataAndType(uri, "video/*");
						}
						startActivity(intent);
						
					}else if(type.equals("nav")){
						//转到分组
						NavID=argu;	
						Thread t=new Thread(loadContent);
						t.start();
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(ContentShowActivity.this,
										"准备载入网页", Toast.LENGTH_LONG).show();
							}

						});	
					}else if(type.equals("action")){
						// argu must be a decimal index into WActionItems, which holds the actions
						// of the last generated page.
						Model.ActionItem item=WActionItems.get(Integer.parseInt(argu));
						ActionHandle.GetOpenIntent(ContentShowActivity.this, item);
					}
					return true;
				}
				return false;
			}

		});
		
		Thread t=new Thread(loadContent);
		t.start();
	}

	/**
	 * Builds a list dialog from a failed status: its actions first, then 重试 unless NoRetry is set,
	 * then 关闭. With two actions and NoRetry false, the list is [a0, a1, 重试, 关闭], so choice 2
	 * retries and choice 3 only closes. With NoRetry true, the list is [a0, a1, 关闭], and choice 2
	 * falls through to closing. A list choice dismisses the dialog, so 关闭 needs no code.
	 */
	public void GetActionDialog(final Context c,final Model.StatusInfo status){
		int subLength=status.ActionItems.size()+1;
		if(!status.NoRetry){
			subLength++;
		}
		final CharSequence[] items=new CharSequence[subLength];	
		for(int i=0;i<status.ActionItems.size();i++){
			items[i]=status.ActionItems.get(i).ActionName;
		}	
		if(!status.NoRetry){
			items[items.length-2]="重试";
		}
		items[items.length-1]="关闭";
		AlertDialog.Builder builder=new AlertDialog.Builder(c);
		builder.setTitle("提示:"+status.ReturnCode);
		builder.setIcon(R.drawable.icon32x32);
		builder.setItems(items,  new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {
				if(item<status.ActionItems.size()){
					ActionHandle.GetOpenIntent(c,status.ActionItems.get(item));
				}else if(item==status.ActionItems.size()&&status.NoRetry==false){
					//重新载入
					Thread t=new Thread(loadContent);
					t.start();
				}else if(item==items.length-1){
					
				}
			}
		});
		// Any failure to show the dialog is ignored, and the load ends without it.
		try {
			builder.create().show();
		} catch (Exception e) {

		}	
	}

	/**
	 * Encodes a value for use inside a double-quoted attribute. String.valueOf turns a null into
	 * the text "null" instead of throwing.
	 */
	private static String htmlAttr(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Wraps webcontent in a full document whose body sets the font size and colors. It is called
	 * on the UI thread after each load, and also from the text size dialog, which re-renders
	 * without fetching. The stored text appearance maps one step larger: Small gives medium,
	 * Medium gives large, Large gives x-large, and any other value gives medium.
	 */
	private String getHtml() {
		String style, back,foreground;
		SharedPreferences sp = getSharedPreferences("htmlshow",
				Context.MODE_PRIVATE);
		switch (sp.getInt("txtSize", android.R.style.TextAppearance_Small)) {
		case android.R.style.TextAppearance_Small:
			style = "medium";
			break;
		case android.R.style.TextAppearance_Medium:
			style = "large";
			break;
		case android.R.style.TextAppearance_Large:
			style = "x-large";
			break;
		default:
			style = "medium";
			break;
		}		
		if(NightMode){
			back="#000000";
			foreground="#dddddd";
		}else{
			back="#ffffff";
			foreground="#000000";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
		sb.append("</head>");
		sb.append("<body style=\"" + ";background-color:"+back+";color:"+foreground+";font-size:" + style + "\">");
		sb.append(webcontent.toString());
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Kept so reloadMenu can rebuild the items; it is null until the options menu is first
	 * created.
	 */
	private Menu mMenu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mMenu = menu;
		// The external browser item is only added when the last successful load reported a URL.
		reloadMenu(!OrgURL.equals(""));
		return true;
	}

	public void reloadMenu(boolean isMenu) {
		if (mMenu != null) {
			// Every item is added in group 0, so removing that group empties the menu before it is
			// rebuilt.
			mMenu.removeGroup(0);
			if (isMenu) {
				mMenu
						.add(0, 0, 0, "原始网页")
						.setIcon(android.R.drawable.ic_menu_search)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(MenuItem item) {
										if (webUrl != null) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri.parse(webUrl));
											startActivity(intent);
										}
										return false;
									}
								});				
			}
			// Display settings only affect generated HTML, so raw pages get only the browser and
			// close items.
			if(!IsOrgHtml){
				mMenu
				.add(0, 1, 0, "文字大小")
				.setIcon(android.R.drawable.ic_menu_edit)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								SharedPreferences sp = getSharedPreferences(
										"htmlshow", Context.MODE_PRIVATE);
								// Maps the stored style back to the dialog index. Large and any
								// unknown value select 大.
								int checkedItem = 0;
								switch (sp.getInt("txtSize",
										android.R.style.TextAppearance_Small)) {
								case android.R.style.TextAppearance_Small:
									checkedItem = 0;
									break;
								case android.R.style.TextAppearance_Medium:
									checkedItem = 1;
									break;
								default:
									checkedItem = 2;
									break;
								}
								dialog = new AlertDialog.Builder(
										ContentShowActivity.this)
										.setIcon(R.drawable.icon32x32)
										.setTitle("选择文字大小")
										.setSingleChoiceItems(
												new String[] { "小", "中", "大" },
												checkedItem,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														int size;
														switch (whichButton) {
														case 0:
															size = android.R.style.TextAppearance_Small;
															break;
														case 1:
															size = android.R.style.TextAppearance_Medium;
															break;
														default:
															size = android.R.style.TextAppearance_Large;
															break;
														}
														SharedPreferences sp = getSharedPreferences(
																"htmlshow",
																Context.MODE_PRIVATE);
														SharedPreferences.Editor editor = sp
																.edit();
														editor
																.putInt(
																		"txtSize",
																		size);
														// commit has stored the new size before getHtml
														// reads it back below, so the page re-renders from
														// webcontent at that size without a fetch.
														editor.commit();
														// 此处刷新页面
														webView.getSettings().setBlockNetworkImage(true);
														webView
																.loadDataWithBaseURL(
																		"",
																		getHtml(),
																		"text/html",
																		"utf-8",
																		"");
														dismissDialog();
													}
												}).show();
								return false;
							}
						});	
				SharedPreferences sp = getSharedPreferences("htmlshow",
						Context.MODE_PRIVATE);				
				String optimize="";
				if(sp.getInt("NoOptimize", 0)==0){
					optimize="网页非优化模式";
				}else{
					optimize="网页优化模式";
				}
				
				mMenu
				.add(0, 2, 0, optimize)
				.setIcon(android.R.drawable.ic_menu_view)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								SharedPreferences sp = getSharedPreferences("htmlshow",
										Context.MODE_PRIVATE);		
								
								SharedPreferences.Editor editor = sp.edit();
								// (x+1)%2 flips between 0 and 1, and any other stored value maps
								// by parity, so 2 becomes 1. The label is then picked from the new
								// value in the same way it was picked when the menu was built.
								int NoOptimize=(sp.getInt("NoOptimize", 0)+1)%2;
								editor.putInt("NoOptimize", NoOptimize);
								editor.commit();	
								
								String optimize="";
								if(NoOptimize==0){
									optimize="网页非优化模式";
								}else{
									optimize="网页优化模式";
								}
								item.setTitle(optimize);
					            // Reloads from page 1 so the new setting applies to a fresh page.
					            CurrentPage=1;
								Thread t=new Thread(loadContent);
								t.start();
								return false;
							}});
				
				
				
				String loadimg="";
				if(sp.getInt("ShowImg", 1)==0){
					loadimg="显示图片";
				}else{
					loadimg="不显示图片";
				}
				
				mMenu
				.add(0, 3, 0, loadimg)
				.setIcon(android.R.drawable.ic_menu_mapmode)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								SharedPreferences sp = getSharedPreferences(
										"htmlshow", Context.MODE_PRIVATE);
                                
			                    SharedPreferences.Editor editor=sp.edit();
								// Flips ShowImg between 0 and 1. The label names what the next tap
								// does, so 0 (images hidden) shows 显示图片.
								int ShowImg=(sp.getInt("ShowImg", 1)+1)%2;
								editor.putInt("ShowImg", ShowImg);
								editor.commit();
								
							    String loadimg="";
							    if(ShowImg==0){
							    	loadimg="显示图片";
							    }else{
								    loadimg="不显示图片";
							    }
								item.setTitle(loadimg);
					            CurrentPage=1;
								Thread t=new Thread(loadContent);
								t.start();
								return false;
							}});	
				
				String night="";
				if(sp.getBoolean("NightMode", false)){
					night="白天模式";
				}else{
					night="夜间模式";
				}
				
				mMenu
				.add(0, 5, 0, night)
				.setIcon(R.drawable.toolbar_sun)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								SharedPreferences sp = getSharedPreferences(
										"htmlshow", Context.MODE_PRIVATE);
                                
			                    SharedPreferences.Editor editor=sp.edit();
								// This NightMode is a local. The field is refreshed from
								// preferences by the reload started below, and getHtml then uses
								// it.
								boolean NightMode=!sp.getBoolean("NightMode", false);
								editor.putBoolean("NightMode", NightMode);
								editor.commit();
								
							    String night="";
							    if(NightMode){
							    	night="白天模式";
							    }else{
								    night="夜间模式";
							    }
								item.setTitle(night);
					            CurrentPage=1;
								Thread t=new Thread(loadContent);
								t.start();
								return false;
							}});			
			}
			
			
			mMenu
					.add(0, 4, 0, "关闭")
					.setIcon(android.R.drawable.ic_menu_close_clear_cancel)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Only closes the menu; the activity stays open.
									closeOptionsMenu();
									return false;
								}
							});
		}
	}

	/**
	 * Uses the dialog field set by the text size item, so that dialog must have been shown first.
	 */
	void dismissDialog() {
		dialog.dismiss();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			
		}
		
	}

	/**
	 * Posted to mHandler so the title changes on the UI thread. It hides the list header and shows
	 * t in the window's title view as a marquee that scrolls once; the view needs focus for the
	 * marquee to run.
	 */
	class SetTitle implements Runnable {
		String t;

		SetTitle(String title) {
			t = title;
		}

		@Override
		public void run() {
			findViewById(R.id.listHeader).setVisibility(View.GONE);
			TextView titleTV = (TextView) findViewById(android.R.id.title);  
			titleTV.setText(t); 
			titleTV.setEllipsize(TextUtils.TruncateAt.MARQUEE); 
			titleTV.setMarqueeRepeatLimit(1);  
			titleTV.setFocusable(true);  
			titleTV.setFocusableInTouchMode(true); 
			titleTV.requestFocus();
			
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(innerGroup){
			try {
				// OrgTitle is set only by raw HTML pages and is parsed as HTML. Any exception is
				// ignored, such as the one thrown when getParent() returns null.
				getParent().setTitle(Html.fromHtml(OrgTitle));
			} catch (Exception e) {
			}
			
		}
		
	}
}
