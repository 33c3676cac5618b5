/*
 * Tabbed host screen: it reads a ZIDInfo from the "zidinfo" extra, builds one icon-and-label tab
 * per action item in a top GridView, and embeds the chosen action's activity in the container
 * layout. SwitchActivity is the single path for changing tabs: it runs for the default tab at
 * creation and from each tab's click listener, swapping the embedded window and moving the
 * highlight. The adapter holds one prebuilt view per action, in the order of item.ActionItems.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ralrotra.client55216.api.Func;
import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.URLParam;
import cn.ralrotra.client55216.component.MyTabImageTextItem;

import java.util.ArrayList;

public class ContentActivityGroup extends ActivityGroup{
	private GridView gvTopBar;
	private ImageTextAdapter topImgAdapter;
	int CurrentTabIndex = 0;
	int ZID = 0;
	int itemwidth = 60;
    public LinearLayout       container;  
    Model.ZIDInfo item = new Model.ZIDInfo();  

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The static login string is filled from the saved "loginstr" preference only while it is
		// still empty, so a value already set in this process wins.
		if(URLParam.LoginStr.equals("")){
			SharedPreferences setting = getSharedPreferences("login", Activity.MODE_PRIVATE);
			URLParam.LoginStr = setting.getString("loginstr", "");
		}
    	
		Intent curent = getIntent();
		item = (Model.ZIDInfo)curent.getSerializableExtra("zidinfo");
		
        setContentView(R.layout.contenttab);
        gvTopBar = (GridView)findViewById(R.id.TopBar);
        gvTopBar.setNumColumns(item.ActionItems.size());
        gvTopBar.setGravity(Gravity.CENTER);
    	// Each tab gets an equal share of the screen width, capped at 60 pixels: 480 wide with 5
    	// actions gives 96, cut to 60, while 240 wide with 5 gives 48. The action list size is the
    	// divisor here, so it must not be zero.
    	itemwidth = getWindowManager().getDefaultDisplay().getWidth() / item.ActionItems.size();
    	if(itemwidth>60) itemwidth = 60;
    	gvTopBar.setColumnWidth(itemwidth);

        container = (LinearLayout) findViewById(R.id.Container); 
        int defaultindex = 0;
        // The first action flagged DefaultAction opens first; if none is flagged, tab 0 opens.
        for(int i=0;i<item.ActionItems.size();i++){
        	if(item.ActionItems.get(i).DefaultAction){
        		defaultindex = i;
        		break;
        	}
        }
        topImgAdapter = new ImageTextAdapter(this, item.ActionItems, itemwidth, 55, 0);
        gvTopBar.setAdapter(topImgAdapter);
        SwitchActivity(defaultindex);
    }

    void SwitchActivity(int index) {
        container.removeAllViews();
	    Intent i = ActionHandle.GetIntent(this, item.ActionItems.get(index), "");
	    i.putExtra("innerGroup", true);
        // Each tab index has its own id in the local activity manager, and that activity's decor
        // view replaces whatever the container held.
        Window window = getLocalActivityManager().startActivity("subActivity" + index, i);
        container.addView(window.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        topImgAdapter.SetFocus(index);
    }
	
	class ImageTextAdapter extends BaseAdapter{
		public ImageTextAdapter(Context c, ArrayList<Model.ActionItem> itemviews, int iWidth, int iHeight, int selResId){
			mContext = c;
			this.selResId = selResId;
			imgItems = new MyTabImageTextItem[itemviews.size()];
			for(int i=0; i<itemviews.size(); i++){
				imgItems[i] = new MyTabImageTextItem(mContext, 32);
				imgItems[i].setLayoutParams(new GridView.LayoutParams(iWidth, iHeight));
				imgItems[i].mImage.setScaleType(ImageView.ScaleType.CENTER);
				imgItems[i].setPadding(0, 0, 0, 0);
				imgItems[i].setGravity(Gravity.CENTER);
				imgItems[i].mText.setTextColor(getResources().getColor(R.color.TabFontColor));
				if(!itemviews.get(i).IMG.equals("")){
				    imgItems[i].mImage.setImageResource(R.drawable.icon32x32);
				    // placeholder icon until the remote image is loaded
				    Func.setViewImage(c, imgItems[i].mImage, itemviews.get(i).IMG);
				}
				else{
			        // Without an image URL, the icon is the drawable named "toolbar_" plus the
			        // ActionID. getIdentifier returns 0 when no such drawable exists, and then
			        // toolbar_0 is used.
			        int id = getResources().getIdentifier("toolbar_" + item.ActionItems.get(i).ActionID, "drawable", getPackageName());
			        if(id == 0)id = R.drawable.toolbar_0;
				    imgItems[i].mImage.setImageResource(id);
				}
				imgItems[i].mText.setText(itemviews.get(i).ActionName);
				
			}
		}
		
		@Override
		public int getCount() {
			return imgItems.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Clears the background and restores the normal text color on every other tab, then gives
		 * tab pos the navitem_shape background and the current-tab color; pos must be a valid
		 * index.
		 */
		public void SetFocus(int pos){
			for(int i=0;i<imgItems.length;i++){
				if(i != pos){
					imgItems[i].setBackgroundResource(0);
					imgItems[i].mText.setTextColor(getResources().getColor(R.color.TabFontColor));
				}
			}
			imgItems[pos].setBackgroundDrawable(getResources().getDrawable(R.drawable.navitem_shape));
			imgItems[pos].mText.setTextColor(getResources().getColor(R.color.TabFontColor_Current));
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyTabImageTextItem btn;
			if (convertView != imgItems[position]) {
				// The views are built ahead of time in the constructor, one for each position;
				// a recycled view of another position is not used in its place.
				btn = imgItems[position];
				btn.setMinimumWidth(itemwidth);
				btn.setClickable(true);
				// Clicking a tab runs SwitchActivity for its position, which rebuilds the embedded
				// activity and moves the highlight.
				btn.setOnClickListener(new View.OnClickListener(){
	                @Override
	                public void onClick(View v)
	                {
	                    SwitchActivity(position);
	                }
	            });
			}
			else{
				btn = (MyTabImageTextItem)convertView;
			}
			return(btn);
		}
		
		private Context mContext;
		private MyTabImageTextItem[] imgItems;
		private int selResId;
		
	}
}
