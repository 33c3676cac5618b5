/*
 * Displays a web page in a WebView whose address comes from the SourceID extra, with footer
 * buttons to go home, reload, or close. onCreate reads the intent extras, configures the WebView,
 * and installs clients that feed page progress to the window's progress bar and report load errors
 * as toasts. It then starts the load with network images blocked. When the page finishes, images
 * are unblocked, the header is hidden, and the page title is copied into the window title and
 * OrgTitle, which onResume later shows in the parent activity's title.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class WebActivity extends Activity {
	String NavID = "";
	String Refresh = "";
	String SourceID = "";
	int ZID = 0;
	int ActionID = 0;
	String ActionParam = "";
	String OrgTitle = "";
	String url;
	Handler mHandler = new Handler();
	int CurrentPage = 1;
	boolean loading = false;
	LinearLayout actionitemslayout;
	
	StringBuilder webcontent = new StringBuilder();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NavID = "";
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.htmlshow);

        setTitle("载入内容");
		
		// The launching intent must carry extras; a missing int key reads as 0 and a missing
		// boolean as false.
		ZID = this.getIntent().getExtras().getInt("ZID");
		ActionID = this.getIntent().getExtras().getInt("ActionID");
		SourceID = this.getIntent().getExtras().getString("SourceID");
		ActionParam = this.getIntent().getExtras().getString("ActionParam");
		boolean InnerMode = this.getIntent().getExtras().getBoolean("innerMode");
		
		// In inner mode the whole footer button bar is hidden.
		if (InnerMode)
		{
			this.findViewById(R.id.footerList).setVisibility(View.GONE);
		}
		// SourceID is used directly as the address to load.
		url = SourceID;
		
		actionitemslayout = (LinearLayout)findViewById(R.id.actionitemsout);
		
		webView = (WebView)findViewById(R.id.contentwebview);
		// JavaScript runs, but pages cannot open popups or extra windows, and form data and
		// passwords are not saved.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		// A wide viewport lets pages with a viewport meta tag lay out at their declared width.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		ImgTxtButton btn1 = (ImgTxtButton) findViewById(R.id.backhome);
		btn1.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(WebActivity.this,main.class);
				// CLEAR_TOP brings an existing main instance forward and closes the activities
				// above it instead of stacking a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				WebActivity.this.startActivity(i);
			}
		});
		
		ImgTxtButton btn3 = (ImgTxtButton) findViewById(R.id.refreshbtn);
		btn3.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				webView.reload();
			}
		});

		ImgTxtButton btn4 = (ImgTxtButton) findViewById(R.id.backcata);
		btn4.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
					WebActivity.this.finish();
			}
		});
		
		// The option and browser-back buttons are hidden on this screen.
		findViewById(R.id.optionbtn).setVisibility(View.GONE);
		findViewById(R.id.browserback).setVisibility(View.GONE);
		ImgTxtButton btn6 = (ImgTxtButton) findViewById(R.id.browserback);

		final Activity activity = this;
		// Window progress runs from 0 to 10000 while WebView reports 0 to 100, hence the factor of
		// 100; for example 45 percent becomes 4500.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different scales.
				// The progress meter will automatically disappear when we reach 100%
				activity.setProgress(progress * 100);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				final String message = "出错了: " + description;
				
				// The toast is posted through mHandler, which was created on the UI thread, so it
				// shows on that thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(WebActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Undoes the image block set before loadUrl, so a page's text appears first and
				// its network images load only after it finishes.
				view.getSettings().setBlockNetworkImage(false);
				findViewById(R.id.listHeader).setVisibility(View.GONE);
				WebActivity.this.setTitle(view.getTitle());
				// OrgTitle keeps the page title so onResume can rebuild the parent's title.
				WebActivity.this.OrgTitle = view.getTitle();
				super.onPageFinished(view, url);
			}
		});
		// Must be set before loadUrl so images of the first page are deferred.
		webView.getSettings().setBlockNetworkImage(true);
		webView.loadUrl(url);
        Log.d("CheckNewService",url);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
	}
	WebView webView;
	AlertDialog dialog;
	
@Override
protected void onResume() {
	super.onResume();
	try
	{
		// getParent() is null when this activity is not hosted inside another, and the resulting
		// exception is swallowed, leaving titles unchanged. Before the first page finishes
		// OrgTitle is empty, so the title ends with the dash.
		this.getParent().setTitle(Html.fromHtml(this.getString(R.string.app_name)+"-"+OrgTitle));
	}
	catch (Exception exp)
	{
	}
}



}
