/*
 * Displays one remote image in a WebView and offers to save it to external storage. The image
 * reference from the "SourceID" extra is URL-encoded into a request to the server's ImageShow
 * handler, with URLParam's base URL and extra parameters. getHtml wraps that address in a minimal
 * page whose font size comes from the "htmlshow" preferences. The save button downloads the same
 * address into a Downlaods folder under a name built by Func.EncodeMD5Hex from the reference.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.ralrotra.client55216.api.Func;
import cn.ralrotra.client55216.api.URLParam;
import cn.ralrotra.client55216.api.WebIF;

import java.io.File;
import java.net.URLEncoder;

public class ImageViewerActivity extends Activity {
	private Bitmap bitmapOrg;
	private int id = 0;
	private int displayWidth;
	private int displayHeight;
	private float scaleWidth = 1f;
	private float scaleHeight = 1f;
	private WebView webimgcontent;
	private String imgUrl;
	private LinearLayout layout1;

	Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		setTitle("图片显示");

		Intent intent = getIntent();
		// The launching Intent must carry extras containing "SourceID"; both the page and the save
		// action use it.
		imgUrl = intent.getExtras().getString("SourceID");

		webimgcontent = (WebView) findViewById(R.id.webimagecontent);

		((ImgTxtButton) findViewById(R.id.backhome))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(ImageViewerActivity.this,
								main.class);
						// CLEAR_TOP brings back an existing main activity and closes the
						// activities stacked above it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
		((ImgTxtButton) findViewById(R.id.backcata))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		((ImgTxtButton) findViewById(R.id.savebtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// The file name depends only on imgUrl, so saving the same image again targets
					// the same path.
					String fname = Environment.getExternalStorageDirectory() + "/Downlaods/" + Func.EncodeMD5Hex(imgUrl);
					File fdir = new File(Environment.getExternalStorageDirectory() + "/Downlaods/");
					if (!fdir.exists())
						if (!fdir.mkdirs()) {
						}
					Toast.makeText(ImageViewerActivity.this,"准备保存",Toast.LENGTH_LONG).show();
					// DownloadImageToFile returns the path it actually wrote, and that returned
					// path is what the toast reports. Any exception is shown as its message
					// instead.
					fname = WebIF.DownloadImageToFile(URLParam.APIURL(ImageViewerActivity.this) + "/utility/ImageShow.ashx?ShowOrg=1&U=" + URLEncoder.encode(imgUrl) + URLParam.Param(ImageViewerActivity.this),fname);
					Toast.makeText(ImageViewerActivity.this, "文件已经保存到："+fname, Toast.LENGTH_LONG).show();
				} catch (Exception ex) {
					Toast.makeText(ImageViewerActivity.this, ex.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels - 100;
		final Activity activity = this;

		webimgcontent.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports 0–100 while the window progress bar runs 0–10000, hence the
				// factor of 100.
				activity.setProgress(progress * 100);
			}
		});
		webimgcontent.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				Toast.makeText(activity, "出错了: " + description,
						Toast.LENGTH_LONG).show();
			}

			public void onPageFinished(WebView view, String url) {
				// The header is hidden only once the page has finished loading.
				findViewById(R.id.listHeader).setVisibility(View.GONE);
			}
		});

		webimgcontent.getSettings().setLoadsImagesAutomatically(true);
		webimgcontent.getSettings().setJavaScriptEnabled(true);
		webimgcontent.getSettings().setBuiltInZoomControls(true);

		// The page is built locally with an empty base URL, so the image src must be an absolute
		// address.
		webimgcontent.loadDataWithBaseURL("", getHtml(imgUrl), "text/html", "utf-8", "");
	}

	private String getHtml(String imgurl) {
		String txtSize="medium";

		// 读取文字大小
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"htmlshow", Activity.MODE_PRIVATE);

		// Each stored style maps one step larger in CSS: Small→medium, Medium→large,
		// Large→x-large. A missing key defaults to Small, so unknown or unset values give medium.
		switch (mySharedPreferences.getInt("txtSize",
				android.R.style.TextAppearance_Small)) {
			case android.R.style.TextAppearance_Medium :
				txtSize = "large";
				break;
			case android.R.style.TextAppearance_Large :
				txtSize = "x-large";
				break;
			case android.R.style.TextAppearance_Small :
				txtSize = "medium";
				break;
			default :
				txtSize = "medium";
				break;
		}

		String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head><body style=\"font-size:"
				+ txtSize
				+ "\"><img src=\""
				+ TextUtils.htmlEncode(URLParam.APIURL(this) + "/utility/ImageShow.ashx?ShowOrg=1&U="
						+ URLEncoder.encode(imgurl) + URLParam.Param(this))
				+ "\" /></body></html>";

		return html;
	}

	private void small() {
		webimgcontent.zoomOut();
	}

	private void big() {
		webimgcontent.zoomIn();
	}
}
