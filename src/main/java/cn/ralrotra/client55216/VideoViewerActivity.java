/*
 * Plays a video from the URL passed in the launching intent. onCreate reads the "url" extra, sets
 * it as the VideoView's URI, starts playback at once and logs the URL.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.VideoView;

/**
 * Takes a "url" extra and plays it in the layout's VideoView.
 */
public class VideoViewerActivity extends Activity {
	VideoView vv;
	String url;
	Handler mHandler = new Handler();
	StringBuilder webcontent = new StringBuilder();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise the framework throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.video);

        setTitle("载入内容");

		// getExtras() returns null when the intent has no extras, so the launcher must supply a
		// Bundle with a "url" string.
		url = this.getIntent().getExtras().getString("url");
		
		
		/* The VideoView of the layout */
        vv = (VideoView) findViewById(R.id.video_view);
        //Set the path for the mediafile
        vv.setVideoURI(Uri.parse(url));
        // start() may be called before the media is prepared; VideoView begins playing once it is
        // ready.
        vv.start();
        
        Log.d("CheckNewService",url);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);        
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        
    }
}
