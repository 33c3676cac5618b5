/*
 * Runs when the broadcast it is registered for arrives. It starts the new-content check service
 * only if background notification is enabled and a login string is stored. Otherwise it kills the
 * app's own process.
 */
package cn.ralrotra.client55216;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import cn.ralrotra.client55216.api.URLParam;

public class BootReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Log.d("CheckNewService", "program start");
		
		SharedPreferences sp = context.getSharedPreferences("cn.ralrotra.client55216_preferences", Context.MODE_PRIVATE);
		SharedPreferences login= context.getSharedPreferences("login", Context.MODE_PRIVATE);
		// A saved "bgnotification" preference wins; without one, the default comes from the
		// BackgroundNotification string resource, and only the value "1" means enabled.
		boolean bgNotification=sp.getBoolean("bgnotification", Boolean.valueOf(context.getString(R.string.BackgroundNotification).equals("1")));
		
		if (bgNotification){//如果程序开启后台
			String loginStr=login.getString("loginstr", "");
			if (!"".equals(loginStr)){
				Log.d("CheckNewService", "user has login");
				// The stored login string is copied into the static URLParam.LoginStr before the
				// service starts, so requests made in this process carry it.
				URLParam.LoginStr=loginStr;
				
				Intent serviceintent=new Intent("cn.ralrotra.client55216.CheckNewService");
				// Restricting the action-based intent to this app's package keeps it from
				// resolving to another app's service.
				serviceintent.setPackage(context.getPackageName());
		        context.startService(serviceintent);
		        
		        // The toast reads "<app name> has started new-content notification checking".
		        Toast.makeText(context,context.getString(R.string.app_name)+"已启动新内容通知检测",Toast.LENGTH_LONG).show();
			}
			else{
				Log.d("CheckNewService", "user has no login");
				// With no stored login the service is not started, and the process is ended at
				// once.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		else{
			Log.d("CheckNewService", "bgnotification is false");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

}
