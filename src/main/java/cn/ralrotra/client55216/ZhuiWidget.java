/*
 * Drives a home-screen widget from a repeating alarm: onEnabled schedules an update broadcast
 * every ten seconds, and onDisabled cancels it. onReceive handles each broadcast whose AppID extra
 * is the app's own package name. It reads the login string from preferences and the headlines from
 * a cached XML file. If there is no cache and the user is logged in, it starts a background thread
 * that fetches the content list and writes that file, so titles appear only on a later tick. Every
 * widget instance then gets a random headline or a prompt text, click targets, and a check that
 * the new-content service is running.
 */
package cn.ralrotra.client55216;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;
import android.widget.RemoteViews;

import cn.ralrotra.client55216.api.Content;
import cn.ralrotra.client55216.api.Model;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/** 
 * ClassName:ZhuiWidget<br/> 
 * Description: Widget  
 */
public class ZhuiWidget extends AppWidgetProvider {	
	//调试日志种类
	private static final String LOG_TAG = "WidgetProvider";
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		// Only defers to the base class; all rendering happens in the update branch of onReceive.
		super.onUpdate(context, appWidgetManager, appWidgetIds);				
	}
	public void onReceive(Context context, Intent intent) 
	{
		// The base class dispatches first, and the custom handling below runs after it.
		super.onReceive(context, intent);
		String action = intent.getAction();		
		Log.d(LOG_TAG, "OnReceive:Action: "+action);		
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) 
		{
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) 
			{
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) 
		{
			// A broadcast with no extras makes getExtras() return null; the resulting exception is
			// caught and the broadcast is ignored, as are broadcasts whose AppID is missing or
			// foreign.
			try
			{
				String action_AppID=intent.getExtras().getString("AppID");		
				if(action_AppID==null)
				{
					Log.d(LOG_TAG, "OnReceive:Extras:AppID:null");
					return;
				}
				else if(action_AppID!=null&&!action_AppID.equals("cn.ralrotra.client55216"))
				{
					Log.d(LOG_TAG, "OnReceive:Extras:AppID:"+action_AppID);
					return;
				}
			}
			catch(Exception e)
			{
				return;
			}					
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, ZhuiWidget.class);
			// Covers every placed instance of this provider; with zero instances the loop below
			// does nothing, though the cache thread may still be started.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
			int len=appWidgetIds.length;
			
			//获得当前系统时间
			SimpleDateFormat formatter = new SimpleDateFormat("HH");
			Date curDate = new Date();
			String datetime = formatter.format(curDate);
			int nowTime=Integer.parseInt(datetime);
			
			//获取用户使用设定
			SharedPreferences mPreferences = context.getSharedPreferences("cn.ralrotra.client55216_preferences", Context.MODE_PRIVATE);
			int startTime=Integer.parseInt(mPreferences.getString("starttime", "5"));		//推送开始时间		默认5:00
			int endTime=Integer.parseInt(mPreferences.getString("endtime", "20"));			//推送结束时间		默认20:00
			
			//获取登录信息
			SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
			String loginStr=loginPreferences.getString("loginstr", "");
			// A non-empty stored login string is taken to mean the user is logged in.
			boolean loginFlag=!loginStr.equals("");
			
			//判断缓存文件是否存在，如不存在则启动读取内容数据线程；定义显示文本内容列表变量
			List<String> ContentTextList=new ArrayList<String>();
			// The cache lives in the app's private files directory; once it exists, this code
			// never rewrites or deletes it.
			if(!context.getFileStreamPath("ZHUI_WIDGET_CACHE.xml").exists())
			{				
				//不存在缓存文件，启动线程读取内容
				Log.d(LOG_TAG, "No Cache,ready for read");
				if(loginFlag)
				{
					Thread permitThread=new Thread() 
					{
						public void run() 
						{
							Log.d(LOG_TAG, "Read Cache Start");
							try {
								// Asks for the content list with ZID 0, ActionID 0, empty SourceID
								// and ParamURL, page 1 and picture width 0; the result is cached
								// only when the status is true and at least one item came back.
								Model.ListInfo info=Content.List(context, 0, 0, "", "", 1, 0);
								if (info.Status.Status&&info.CItems.size()>0) 
								{
									//定义xml生成变量并实例化
									XmlSerializer serializer = Xml.newSerializer();
									StringWriter writer = new StringWriter();	
									String xmlOut="";
									try 
									{
										serializer.setOutput(writer);	
										serializer.startDocument("UTF-8", true);
										serializer.startTag("", "Items");	
										for(Model.CItem one:info.CItems)
										{
											//构造内容标题列表
											serializer.startTag("", "TEXT");
											// Each entry is the title followed by its date in
											// parentheses, e.g. a title "News" dated "2-3" becomes
											// "News(2-3)".
											serializer.text(one.Title+"("+one.AddDate+")");
											serializer.endTag("", "TEXT");
										}
										serializer.endTag("", "Items");
										serializer.endDocument();
										xmlOut=writer.toString();
									} catch (Exception e) {
										Log.d(LOG_TAG, "Read widget content list error:"+e.getMessage());
									}
									finally
									{
										//生成成功则写入缓存文件
										if(!xmlOut.equals(""))
										{						
											try{
												OutputStream outStream = context.openFileOutput("ZHUI_WIDGET_CACHE.xml",0);
												OutputStreamWriter writer1 = new OutputStreamWriter(outStream);
												writer1.write(writer.toString());	
												writer1.close();
												outStream.close();	
											}catch(Exception e)
											{
												Log.d(LOG_TAG, "write widget content list error:"+e.getMessage());
											}
										}													
									}
								}
							} catch (Exception e) {
								Log.d(LOG_TAG, "Load widget content list error:"+e.getMessage());
							}
						}
					};
					permitThread.start();
				}
			}
			else
			{
				//读取缓存文件数据
				try{
					FileInputStream in = context.openFileInput("ZHUI_WIDGET_CACHE.xml");
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = builderFactory.newDocumentBuilder();
					org.w3c.dom.Document xmlDoc = builder.parse(in);
					
					NodeList nodeList=xmlDoc.getElementsByTagName("TEXT");
					Log.d(LOG_TAG, "NodeList"+nodeList.getLength());
					for(int i=0;i<nodeList.getLength();i++)
					{
						// A TEXT element with no text has no first child and throws here, which
						// ends the loop; entries added before it are still shown.
						ContentTextList.add(nodeList.item(i).getFirstChild().getNodeValue());
					}
					in.close();
				}
				catch(Exception e)
				{
					Log.d(LOG_TAG, "read widget cache error:"+e.getMessage());
				}
			}
			
			//循环请求每个Widget实例进行处理
			for (int i = 0; i < len; ++i) 
			{
				//当前Widget实例ID号（第一个实例、第一个实例后第1个实例、第一个实例后第2个实例、。。。）
				int appWidgetId = appWidgetIds[i];
				//设置Widget显示样式布局为widgetlayout(风格样式由widgetlayout实现)
				RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widgetlayout);
				//构造点击进入主界面Intent
				Intent loginIntent = new Intent(context, main.class);
				// Tapping the image area always opens the main activity, whether or not the user
				// is logged in.
				PendingIntent loginPendingIntent = PendingIntent.getActivity(context, 0, loginIntent, 0);
				views.setOnClickPendingIntent(R.id.widgetimg, loginPendingIntent);
				//已登录
				if(!loginStr.equals(""))
				{
							// On the first tick with no cache the list is empty, because the fetch
							// thread runs in the background, so the no-content message is shown.
							if(ContentTextList.size()>0)
							{
								//随机显示推送内容
								Random randomGenerator = new Random();
							    // nextInt(size) returns 0 to size-1; with 3 cached titles the
							    // index is 0, 1 or 2, so each tick may show a different headline.
							    int rNum = randomGenerator.nextInt(ContentTextList.size());
							    views.setTextViewText(R.id.widgettext,ContentTextList.get(rNum));								
							}
							else
							{
								//暂无内容
								views.setTextViewText(R.id.widgettext,"暂无内容更新，请稍候等待更新或定制要追的内容");
							}

					//先刷新一次显示内容
					appWidgetManager.updateAppWidget(appWidgetId, views);
					
					//构造点击进入列表视图Intent
					Intent listIntent = new Intent(context, CListActivity.class);
					// ZID 0 and ActionID 0 match the values used for the widget's own content
					// fetch.
					listIntent.putExtra("ZID", 0);
					listIntent.putExtra("ActionID", 0);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, listIntent, 0);
					views.setOnClickPendingIntent(R.id.widgetright, pendingIntent);
				}
				else
				{
					//尚未登录，启动Widget不更新内容
					views.setTextViewText(R.id.widgettext, "您尚未登录，请点击登录");
					// When logged out, the right-hand area also opens the main activity instead of
					// the list.
					views.setOnClickPendingIntent(R.id.widgetright, loginPendingIntent);
				}
				//如果检测新内容服务未运行，启动该服务
				if(!main.isServiceRunning(context))
				context.startService(new Intent(context, CheckNewService.class));
				//更新数据
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
		else if(action.equals("ContentClick"))
		{
			//Widget点击内容进入列表
			Intent listIntent = new Intent(context, CListActivity.class);
			// A broadcast receiver has no activity task of its own, so the new-task flag is needed
			// to start an activity from here.
			listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			listIntent.putExtra("ZID", 0);
			listIntent.putExtra("ActionID", 0);
			context.startActivity(listIntent);
		}
	}
	/**
	 * The first alarm fires at once and then every 10000 ms (10 s) of elapsed realtime.
	 * ELAPSED_REALTIME does not wake a sleeping device. The AppID extra is what lets onReceive
	 * accept these broadcasts.
	 */
	@Override
	public void onEnabled(Context context) 
	{
		Log.d(LOG_TAG, "第一个实例启用 ");		
		Intent timeIntent = new Intent();
		timeIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		timeIntent.putExtra("AppID", "cn.ralrotra.client55216");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, timeIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);     
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 10000L, pi);
		super.onEnabled(context);
	}
	@Override
	public void onDisabled(Context context) 
	{
		// The intent is rebuilt with the same action and request code 0, so it matches the
		// PendingIntent from onEnabled (extras play no part in that match), and cancel removes
		// that alarm.
		Intent timeIntent = new Intent();
		timeIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		timeIntent.putExtra("AppID", "cn.ralrotra.client55216");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, timeIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 				
		am.cancel(pi);
		super.onDisabled(context);
	}
}
