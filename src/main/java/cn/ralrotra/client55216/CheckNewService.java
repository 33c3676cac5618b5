/*
 * Schedules the background checks when the service is created. If background notification is on, a
 * repeating wakeup alarm sends CheckAlarmReceiver a broadcast every interval milliseconds, tagged
 * with the AppID extra the receiver requires. When a ZhuiWidget is placed, a second alarm
 * broadcasts a widget update every 10 seconds. onDestroy cancels the first alarm, and binding
 * returns a LocalBinder that hands back the service itself.
 */
package cn.ralrotra.client55216;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class CheckNewService extends Service {
    /**
     * Milliseconds between checks: 300000 is five minutes, and onCreate overwrites it from the
     * "interval" preference, which is stored as a string.
     */
    static long interval = 300000;
    private final IBinder mBinder = new LocalBinder();
    AlarmManager am = null;
    PendingIntent pii = null;
    
    public class LocalBinder extends Binder {
        CheckNewService getService() {
            return CheckNewService.this;
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("CheckNewService", "service onBind");	
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		Log.d("CheckNewService", "service create");	
		SharedPreferences preferences = getSharedPreferences("cn.ralrotra.client55216_preferences", MODE_PRIVATE);
		boolean bgnotification = preferences.getBoolean("bgnotification", getString(R.string.BackgroundNotification).equals("1") ? true : false);
		if(!bgnotification){
			Log.d("CheckNewService", "service:bgnotification false");	
			return;
		}
		Log.d("CheckNewService", "startING");	
		interval = Long.parseLong(preferences.getString("interval", "300000"));
		Log.d("CheckNewService", "interval:" + interval);	
		Intent i = new Intent(this, CheckAlarmReceiver.class);
		i.putExtra("AppID", "cn.ralrotra.client55216");
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// FLAG_UPDATE_CURRENT reuses a matching pending intent and swaps in this intent's extras.
		pii = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// The first alarm fires at once, since the start time is the current elapsed time, and it
		// wakes the device if it is asleep.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, pii);

		AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this);  
		ComponentName mComponentName = new ComponentName(this, ZhuiWidget.class);  
        int[] allWidgetIds2 = mAppWidgetManager.getAppWidgetIds(mComponentName);
        if(allWidgetIds2 != null && allWidgetIds2.length>0){
        	Log.d("CheckNewService", "Has Widget");	
        	Intent undataintent = new Intent();
            undataintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    		undataintent.putExtra("AppID", "cn.ralrotra.client55216");
    		PendingIntent piiw = PendingIntent.getBroadcast(this, 0, undataintent, PendingIntent.FLAG_UPDATE_CURRENT);
    		AlarmManager aw = (AlarmManager) getSystemService(ALARM_SERVICE);
    		// This alarm is ELAPSED_REALTIME without wakeup, so the 10-second updates are
    		// delivered only while the device is awake.
    		aw.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 10000, piiw);

        }
		
	}
	
	@Override
	public void onDestroy() {
		Log.d("CheckNewService", "onDestroy");	
		if(am!=null){
			if(pii!=null){
				am.cancel(pii);
			}
		}
		super.onDestroy();
	}
}
