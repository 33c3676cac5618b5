/*
 * Handles each repeating alarm broadcast by checking the server for new content and, when there is
 * some, posting a notification and refreshing a widget cache file. onReceive passes a chain of
 * early exits: the background-notification setting, the AppID extra, the network check and the
 * hour window. Only after all of them does a worker thread run Content.NewCheck from the stored
 * lastID, save the new ID, add to ShowCount and notify. CheckIsNetworkConnect reads _context, so
 * onReceive sets that field first.
 */
package cn.ralrotra.client55216;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.Model;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class CheckAlarmReceiver extends BroadcastReceiver {
    Context _context;
    static final int NOTIFY_ID = 1;
    /**
     * This is a running total of new items across broadcasts in this process; each hit adds to it,
     * the notification text shows it, and no code in this file lowers it.
     */
    public static int ShowCount = 0;
    NotificationManager mNotificationManager;
    
	@Override
	public void onReceive(final Context context, Intent intent) {
		_context = context;
		Log.d("CheckNewService", "CheckAlarmReceiver:onReceive");
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final SharedPreferences preferences = context.getSharedPreferences("cn.ralrotra.client55216_preferences", Context.MODE_PRIVATE);
		// When the user has not set the preference, the default comes from the
		// BackgroundNotification string resource and is true only for the value "1".
		boolean bgnotification = preferences.getBoolean("bgnotification", context.getString(R.string.BackgroundNotification).equals("1") ? true : false);
		if(!bgnotification){
			return;
		}
		try{
			// getExtras() returns null for an intent without extras; the resulting exception is
			// caught below and the broadcast is ignored.
			String AppID = intent.getExtras().getString("AppID");
			if(AppID == null){
				Log.d("CheckNewService", "CheckAlarmReceiver:Extras:AppID:null");
				return;
			}
			// Only broadcasts carrying the id that CheckNewService puts on its alarm intent go on.
			if(AppID!=null && !AppID.equals("cn.ralrotra.client55216")){
				Log.d("CheckNewService", "CheckAlarmReceiver:Extras:AppID:" + AppID);
				return;
			}
		}catch(Exception e){
			return;
		}
		
		int starttime = Integer.parseInt(preferences.getString("starttime", "7"));
		int endtime = Integer.parseInt(preferences.getString("endtime", "20"));
		Log.d("CheckNewService", "starttime:" + starttime + ",endtime" + endtime);
		
		SimpleDateFormat formatter = new SimpleDateFormat("HH");
		// This is the hour of day, 0 to 23, from the device clock.
		int iNow = Integer.parseInt(formatter.format(new Date()));
		
		if(!CheckIsNetworkConnect()){
			Log.d("CheckNewService", "Network not connect");
			return;
		}
		
		// Both ends are inclusive whole hours: with start 7 and end 20, checks run from 07:00
		// through 20:59.
		if(iNow >= starttime && iNow <= endtime){
			Thread t = new Thread() {
				public void run() {
					try{
						Log.d("CheckNewService", "Checking new content...");
						SharedPreferences preferences = context.getSharedPreferences("cn.ralrotra.client55216_preferences", Context.MODE_PRIVATE);
						boolean vibrate = preferences.getBoolean("vibrate", true);
						String LastID = preferences.getString("lastID", "0");
						Model.NewCheck newInfo = Content.NewCheck(context, LastID);
						if(!newInfo.Status.Status){
							return;
						}
						// The stored ID is replaced only by a value other than "0" or empty;
						// otherwise the old lastID is sent again on the next check.
						if(!newInfo.NewLastID.equals("0") && !newInfo.NewLastID.equals("")){
							LastID = newInfo.NewLastID;
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("lastID", LastID);
							editor.commit();
						}
						int newCount = newInfo.NewCount;
						Log.d("CheckNewService", "OK,LastID:" + LastID + ",newCount:" + newCount);
						if(newCount == 0){
							return;
						}
						
						// With 3 items counted earlier and 2 now, ShowCount becomes 5 and the text
						// reports 5, not 2.
						ShowCount += newCount;
						
						CharSequence appshortname = context.getString(R.string.app_name);
						long when = System.currentTimeMillis();
						CharSequence contentTitle = "新" + context.getString(R.string.app_name) + "消息";
						CharSequence contentText = "有" + ShowCount + "条新内容";

						Intent notificationIntent = new Intent(context, CListActivity.class);
						notificationIntent.putExtra("ZID", 0);
						notificationIntent.putExtra("ActionID", 0);
						// Tapping the notification opens CListActivity with ZID and ActionID both
						// 0.
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				
						Notification notification = new Notification(R.drawable.icon32x32, appshortname, when);
				
						notification.defaults |= Notification.DEFAULT_SOUND;
						if(vibrate){
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
						// Sound is always on, vibration follows the "vibrate" preference, and
						// auto-cancel removes the notification once it is tapped.
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
						
						Log.d("CheckNewService", "Ready notify:" + newCount);
						// Because NOTIFY_ID is fixed, each new notification replaces the previous
						// one instead of adding another.
						mNotificationManager.notify(NOTIFY_ID, notification);
						
						boolean hasWidget = false;
				        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);  
				        ComponentName mComponentName = new ComponentName(context, ZhuiWidget.class);
				        int[] allWidgetIds2 = mAppWidgetManager.getAppWidgetIds(mComponentName);
				        if(allWidgetIds2 != null && allWidgetIds2.length>0){
				        	hasWidget = true;
				        }
				        
				        // The widget cache is rebuilt only when at least one widget is placed and
				        // the list request succeeds with items.
				        if(hasWidget){
				        	Log.d("CheckNewService", "Widget Exists");
							Model.ListInfo listinfo = Content.List(context, 0, 0, "", "", 1, 0);
							if(listinfo.Status.Status && listinfo.CItems.size()>0){
								XmlSerializer serializer = Xml.newSerializer();
								StringWriter writer = new StringWriter();
								String returnData = "";
								try {
									serializer.setOutput(writer);
									serializer.startDocument("UTF-8", true);
									serializer.startTag("", "Items");
									for(Model.CItem item:listinfo.CItems){
										serializer.startTag("", "TEXT");
										// Each item becomes one TEXT element holding its title
										// followed by its date in parentheses, all inside a single
										// Items root.
										serializer.text(item.Title + "(" + item.AddDate + ")");
										serializer.endTag("", "TEXT");
									}
									serializer.endTag("", "Items");
									serializer.endDocument();
									returnData = writer.toString();
								} catch (Exception e) {
									Log.d("CheckNewService", "Read widget content list error:" + e.getMessage());
								}
								// An empty result means serialization failed above, so no file is
								// written and the previous cache file stays.
								if(!returnData.equals("")){
									try{
										OutputStream outputStream = context.openFileOutput("ZHUI_WIDGET_CACHE.xml", Context.MODE_PRIVATE);
										OutputStreamWriter outWriter = new OutputStreamWriter(outputStream);
										outWriter.write(writer.toString());
										outWriter.close();
										outWriter = null;
										outputStream.close();
										outputStream = null;
									} catch(Exception e){
										Log.d("CheckNewService", "write widget content list error:" + e.getMessage());
									}
								}
							}
				        }
					} catch(Exception e){
						Log.d("CheckNewService", "error2:" + e.getMessage());
					}
				}
			};
			t.start();
		}
		else{
			Log.d("CheckNewService", "Time error");
		}
	}
	
	/**
	 * Returns true only when there is an active network and background data is allowed. Within
	 * that, it accepts connected Wi-Fi, or connected mobile data with a nonzero subtype and no
	 * roaming; every other network type gives false.
	 */
	public boolean CheckIsNetworkConnect(){
		ConnectivityManager connectMgr = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();  
		boolean isOk = false;
		if (activeInfo != null && connectMgr.getBackgroundDataSetting()) {  
			int ntype = activeInfo.getType();
			int nsubType = activeInfo.getSubtype();
			if(ntype == ConnectivityManager.TYPE_WIFI){
				isOk = activeInfo.isConnected();
			} else if (ntype == ConnectivityManager.TYPE_MOBILE  && nsubType>0 && !telManager.isNetworkRoaming()) {
				isOk = activeInfo.isConnected();
			}
		}  
		return isOk;
	}
}
