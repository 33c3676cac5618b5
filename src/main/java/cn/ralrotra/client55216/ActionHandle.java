/*
 * Turns a server-described action (Model.ActionItem) into navigation. GetIntent maps the
 * ActionType, and UIControl for lists, to an Intent for one of this app's activities, another
 * installed app, the dialer or a URI viewer. GetOpenIntent starts that Intent, but for type 4 it
 * submits the action on a background thread. The server's reply is then handled through the shared
 * main-looper Handler: several returned actions become a chooser (GetActionDialog), a single one
 * is opened by calling GetOpenIntent again, and none shows the status text. A choice made in
 * GetActionDialog feeds back into GetOpenIntent.
 */
package cn.ralrotra.client55216;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import cn.ralrotra.client55216.api.Action;
import cn.ralrotra.client55216.api.FormFile;
import cn.ralrotra.client55216.api.Model;

import java.util.ArrayList;
import java.util.List;

public class ActionHandle {
	/**
	 * Integer codes for an action outcome: nothing, reload, delete the current item, or go back.
	 */
	static class ActionResultType{
		public static final int NONE=0;
		public static final int RELOAD=1;
		public static final int DELCURRENT=2;
		public static final int BACK=3;
	}
	/**
	 * Created when the class is first used, so it is bound to that thread's Looper, normally the
	 * UI thread; the worker thread in GetOpenIntent posts all its dialogs and follow-up navigation
	 * here.
	 */
	static Handler updateHandler = new Handler();
	public static Intent GetIntent(Context context,Model.ActionItem actionItem,String PlusParams){
		// True only when the target is one of this app's activities, which then receives the ZID,
		// ActionID, SourceID and ActionParam extras; cleared for other apps, the dialer and URI
		// viewers.
		boolean UIAddWin = true;
		Intent intent=null;

		if (actionItem.ActionType==1){
			// UIControl picks the list layout; 5 is the plain list with the BIGICON extra, and any
			// unlisted value falls back to the plain list.
			switch(actionItem.UIControl){
			case 1:
				intent=new Intent(context,CListGridActivity.class);
				break;
			case 2:
				intent=new Intent(context,CListGalleryActivity.class);
				break;
			case 3:
				intent=new Intent(context,CListGridImgTxtActivity.class); 
				break;
			case 4:
				intent=new Intent(context,CListFullActivity.class);
				break;
			case 5:
				intent=new Intent(context,CListActivity.class);
				intent.putExtra("BIGICON", true);
				break;
			default:
				intent=new Intent(context,CListActivity.class);
			}
		}
		else if(actionItem.ActionType==2){
			intent=new Intent(context,ContentShowActivity.class);
		}
		else if(actionItem.ActionType==3){
			intent=new Intent(context,ActionActivity.class);
		}
		else if(actionItem.ActionType==10){
			intent=new Intent(context,WebActivity.class);
			// The "{0}" placeholder is replaced with the stored username, or with "" if none is
			// stored, e.g. "page?u={0}" becomes "page?u=abc". This writes back into
			// actionItem.SourceID, so the same item no longer holds the placeholder afterwards.
			if (actionItem.SourceID.indexOf("{0}")>=0){
				SharedPreferences login=context.getSharedPreferences("login", Context.MODE_PRIVATE);
				String username=login.getString("username", "");
				
				actionItem.SourceID=actionItem.SourceID.replace("{0}", username);
			}
		}
		else if(actionItem.ActionType==14){
			// ActionParam carries the package as "&PackageID=<name>"; removing the key leaves the
			// bare name, e.g. "&PackageID=com.example.app" becomes "com.example.app".
			String PackageName = actionItem.ActionParam.replace("&PackageID=", "");
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);  
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
			Log.d("CheckNewService", PackageName);
			// Lists every launcher activity, and the first one whose package matches supplies the
			// class name for an explicit component.
			List<ResolveInfo> mResolveInfo = context.getPackageManager().queryIntentActivities(mainIntent, 0);  
			
			String PackageLaunch="";
			for (int i=0;i<mResolveInfo.size();i++){
				Log.d("CheckNewService", mResolveInfo.get(i).activityInfo.packageName);
				if (mResolveInfo.get(i).activityInfo.packageName.equals(PackageName)){
					PackageLaunch=mResolveInfo.get(i).activityInfo.name;
					break;
				}
			}
			
			// No launcher entry matched, so the package is treated as not installed and the action
			// opens ContentShowActivity with the usual extras instead.
			if (PackageLaunch.equals("")){
				intent=new Intent(context,ContentShowActivity.class);
			}
			else{
				intent= new Intent();
				intent.setClassName(PackageName, PackageLaunch);
				UIAddWin=false;
			}
		}
		else if(actionItem.ActionType==11){
			intent=new Intent(context,ImageViewerActivity.class);
		}
		else if(actionItem.ActionType==12){
			intent=new Intent(context,VideoViewerActivity.class);
			intent.putExtra("url", actionItem.SourceID);
		}
		else if(actionItem.ActionType==100){
			// ACTION_DIAL only pre-fills the number in the dialer; it does not place the call.
			Uri uri=Uri.parse("tel:"+actionItem.SourceID);
			intent=new Intent(Intent.ACTION_DIAL,uri);
			UIAddWin=false;
		}
		else if(actionItem.ActionType==101||actionItem.ActionType==102){
			// Both types open SourceID as a URI with ACTION_VIEW, leaving the system to pick the
			// handler.
			intent = new Intent("android.intent.action.VIEW");
			Uri content_url = Uri.parse(actionItem.SourceID);
			intent.setData(content_url);
			UIAddWin=false;
		}
		
		if (intent!=null&&UIAddWin){
			intent.putExtra("ZID",actionItem.ZID);//pass ZID
			intent.putExtra("ActionID", actionItem.ActionID);//pass actionid
			intent.putExtra("SourceID", actionItem.SourceID);//pass sourceid
			// PlusParams is appended as is, so the caller must include its own separator, e.g.
			// "&k=v".
			intent.putExtra("ActionParam", actionItem.ActionParam+PlusParams);//pass actionparam
			
			// FLAG_ACTIVITY_NO_HISTORY keeps the activity off the back stack, so going back from
			// the next screen skips it.
			if (!actionItem.UIBack){
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			if(actionItem.UIWindows){
			}
		}
		
		return intent;
	}
	public static int GetOpenIntent(final Context context,final Model.ActionItem actionItem){
		return GetOpenIntent(context,actionItem,"",null);
	}
	/**
	 * Always returns 0; for type 4 the outcome arrives later on the Handler, so the return value
	 * says nothing about it.
	 */
	public static int GetOpenIntent(final Context context,final Model.ActionItem actionItem,final String PlusParams,final FormFile[] files){
		Intent intent=null;
		
		if (actionItem.ActionType!=4){
			intent=GetIntent(context,actionItem,PlusParams);
		}
		else{
			if (actionItem.ActionType==4){
				// A modal spinner ("submitting to server, please wait") is shown on the calling
				// thread before the request starts, so this must be called from the UI thread.
				final ProgressDialog  progressDialog = ProgressDialog.show(context,"", "正在提交服务器，请稍后……", true); 
				new Thread(){
		            public void run() {
		            	try{
		            		Model.ActionResult actionResult;
		            		if (files==null){
		            			actionResult=Action.Result(context,actionItem.ZID,actionItem.ActionID,actionItem.SourceID,actionItem.ActionParam+PlusParams);
		            		}
		            		else{
		            			actionResult=Action.Result(context,actionItem.ZID,actionItem.ActionID,actionItem.SourceID,actionItem.ActionParam+PlusParams,files);
		            		}
		            		
		            		progressDialog.dismiss();
							// More than one returned action opens a chooser. Exactly one is opened
							// directly, and it may itself be type 4 and submit again. None shows
							// Status.ReturnCode in a notice dialog.
							if (actionResult.ActionItems.size()>1)
							{
								updateHandler.post(new Runnable(){
									public void run(){
										GetActionDialog(context,actionResult.ActionItems);
									}
								});
							} 
							else if (actionResult.ActionItems.size()==1)
							{
								final Model.ActionItem DefaultAction=actionResult.ActionItems.get(0);
								updateHandler.post(new Runnable(){
									public void run(){
										GetOpenIntent(context,DefaultAction);
									}
								});
							}
							else{
								updateHandler.post(new Runnable(){
									public void run(){
										AlertDialog alertDialog = new AlertDialog.Builder(context)
										   .setIcon(R.drawable.icon32x32)
										   .setTitle("提示")
										   .setMessage(actionResult.Status.ReturnCode)
										   .setNegativeButton("关闭", new DialogInterface.OnClickListener() {//显示取消按钮
											 public void onClick(DialogInterface dialog, int which) {
												 
											 }
										   })
										   .show();
									}
								});
		            		}
		            	}
						catch (Exception ex) {
							// Any exception from the request or from reading the result ends here,
							// and its message is shown in the same notice dialog.
							progressDialog.dismiss();
							updateHandler.post(new Runnable(){
								public void run(){
									AlertDialog alertDialog = new AlertDialog.Builder(context)
									   .setIcon(R.drawable.icon32x32)
									   .setTitle("提示")
									   .setMessage(ex.getMessage())
									   .setNegativeButton("关闭", new DialogInterface.OnClickListener() {//显示取消按钮
										 public void onClick(DialogInterface dialog, int which) {
											 
									     }
								      })
									  .show();
								}
							});
						}
		            	progressDialog.dismiss();
		            }
		        }.start();
			}
		}
		// Stays null for type 4 and for any unlisted type, so nothing is started.
		if (intent!=null){
			context.startActivity(intent); 
		}
		return 0;
	}
	public static void GetActionDialog(final Context context,final ArrayList<Model.ActionItem> actionItems){
		// One slot more than the action count, for the trailing "Cancel" entry; e.g. 3 actions
		// give 4 items.
		final CharSequence[] items =new CharSequence[actionItems.size()+1];
		for (int i=0;i<actionItems.size();i++)
		 {
			items[i]=actionItems.get(i).ActionName; 
		}
		items[items.length-1]="取消";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("选择操作");
		builder.setItems(items, new DialogInterface.OnClickListener() 
        { 
            @Override 
            public void onClick(DialogInterface dialog, int which) 
            { 
	              //which—用户所点击对象的索引（item的索引,从零开始）  
	              if (which<items.length-1) {
	            	  GetOpenIntent(context,actionItems.get(which));
	              }
            } 
        }); 
		// Any exception from building or showing the dialog is caught and ignored, so the caller
		// carries on without a chooser.
		try{
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch(Exception ex){
			
		}
	}
}
