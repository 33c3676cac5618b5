/*
 * Builds the shared parts of API request URLs: the base server address, and a query suffix that
 * carries app identifiers from string resources, the cached login token, the GZIP flag and device
 * identifiers. Param reads LoginStr lazily from the "login" shared preferences. It then calls
 * GetIMSIIMEI, which also sets WebIF.proxyip from the network type, so every call to Param updates
 * that proxy setting as well. The suffix starts with "&", so callers append it after their own "?"
 * parameters.
 */
package cn.ralrotra.client55216.api;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public final class URLParam 
{
	/**
	 * Cached login token. While it is empty, each Param call reads it again from preferences, and
	 * it stays empty if the stored value is also empty.
	 */
	public static String LoginStr = "";
	public static String APIExt = "json";
	public static ArrayList<Model.ZIDInfo> ZIDInfos = null;
	/**
	 * Read when Param runs, so a change affects only URLs built after it.
	 */
	public static int GZIP = 0;
	public static String APIURL(Context context)
	{
		String URL = context.getString(cn.ralrotra.client55216.R.string.ApiURL);
		// An empty ApiURL resource falls back to the built-in default host.
		if (URL.equals("")) URL = "http://api.mobileapp.example";
		return URL;
	}
	public static String Param(Context context)
	{
		String SoftID = context.getString(cn.ralrotra.client55216.R.string.SoftID);
		String CorpID = context.getString(cn.ralrotra.client55216.R.string.CorpID);
		String BZID = context.getString(cn.ralrotra.client55216.R.string.BZID);
		String MID = context.getString(cn.ralrotra.client55216.R.string.MID);
		String SoftVersion = context.getString(cn.ralrotra.client55216.R.string.softversion);
		String UID = context.getString(cn.ralrotra.client55216.R.string.UID);
		String SCID = context.getString(cn.ralrotra.client55216.R.string.SCID);
		String PlusStr = context.getString(cn.ralrotra.client55216.R.string.PlusStr);
		if (URLParam.LoginStr.equals(""))
			URLParam.LoginStr = context.getSharedPreferences("login", Context.MODE_PRIVATE).getString("loginstr", "");
		String baseurl = "&ability=111111111&gzip=" + GZIP + "&Version=2&SoftVersion=" + SoftVersion + "&MID=" + MID + "&UID=" + UID + "&SoftID=" + SoftID + "&EncryptUserInfo=" + LoginStr + PlusStr + GetIMSIIMEI(context);
		// At most one of corpid, BZID or SCID is appended, in that priority order: with CorpID "5"
		// and BZID "7", only "&corpid=5" is added.
		if (!CorpID.equals(""))
		{
			baseurl += "&corpid=" + CorpID;
		}
		else if (!BZID.equals(""))
		{
			baseurl += "&BZID=" + BZID;
			
		}
		else if (!SCID.equals(""))
		{
			baseurl += "&SCID=" + SCID;
		}
		return baseurl;
	}
	public static String GetIMSIIMEI(Context context)
	{
		String IMSI = null;
		String IMEI = null;
		// Any exception from the telephony lookups returns an empty string, so Param still builds
		// a URL, just without device identifiers.
		try
		{
			TelephonyManager DM = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = DM.getDeviceId();
			IMSI = DM.getSubscriberId();
			String r = "";
			// Each identifier is added only when it is non-null, so the result is "", one pair, or
			// both pairs with imsi first.
			if (IMSI != null) r = "&imsi=" + IMSI;
			if (IMEI != null) r += "&imei=" + IMEI;
			// pick the gateway proxy address by network type
			try
			{
				int NetType = DM.getNetworkType();
				if (NetType == TelephonyManager.NETWORK_TYPE_UMTS)
				{
					WebIF.proxyip = "10.0.0.172";
				}
				else if (NetType == TelephonyManager.NETWORK_TYPE_GPRS)
				{
					WebIF.proxyip = "10.0.0.172";
				}
				else if (NetType == TelephonyManager.NETWORK_TYPE_EDGE)
				{
					WebIF.proxyip = "10.0.0.172";
				}
				else
				{
					WebIF.proxyip = "10.0.0.200";
				}
			}
			catch (Exception ex)
			{
				
			}
			return r;
		}
		catch (Exception ex)
		{
			return "";
		}
	}
}
