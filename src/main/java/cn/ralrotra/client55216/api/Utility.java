/*
 * Wraps the /utility endpoints: rendering remote HTML pages, resizing images, building image URLs
 * and polling notifications. JSON replies go through WebIF.GetJSONObject into Model types. Image
 * calls use the fixed .ashx extension instead of APIExt and return a Bitmap from WebIF.ImageShow.
 */
package cn.ralrotra.client55216.api;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URLEncoder;

public class Utility {
	
	public static Model.HtmlPageInfo HtmlShow(Context context, String U, int CurrentPage, int NoOptimize, String Nav, String Refresh) throws Exception
	{
		// PageSize is fixed at 9999999, so callers choose only CurrentPage. NoOptimize, Nav and
		// Refresh are appended after the shared suffix.
		String Url = URLParam.APIURL(context) + "/utility/HtmlShow." + URLParam.APIExt + "?PageSize=9999999&U=" + URLEncoder.encode(U) + "&HtmlEncode=1&CurrentPage=" + CurrentPage + URLParam.Param(context) + "&NoOptimize=" + NoOptimize + "&Nav=" + Nav + "&Refresh=" + Refresh;
		return new Model.HtmlPageInfo(WebIF.GetJSONObject(Url));
	}
	public static Bitmap ImageShow(Context context, String u, int w) throws Exception
	{
		String Url = URLParam.APIURL(context) + "/utility/ImageShow.ashx?LimitWidth=" + w + "&U=" + URLEncoder.encode(u) + URLParam.Param(context);
		return WebIF.ImageShow(Url);
	}
	/**
	 * Builds the same URL as ImageShow(context, u, w) but does not fetch it, so the caller can
	 * load it separately.
	 */
	public static String GetImageShowURL(Context context, String u, int w)
	{
		String Url = URLParam.APIURL(context) + "/utility/ImageShow.ashx?LimitWidth=" + w + "&U=" + URLEncoder.encode(u) + URLParam.Param(context);
		return Url;
	}
	public static String GetImageShowURL(Context context, String u, int w, int h)
	{
		// Puts LimitHeight between LimitWidth and U, and Param still ends the URL.
		String Url = URLParam.APIURL(context) + "/utility/ImageShow.ashx?LimitWidth=" + w + "&LimitHeight=" + h + "&U=" + URLEncoder.encode(u) + URLParam.Param(context);
		return Url;
	}
	public static Bitmap ImageShow(Context context, String u) throws Exception
	{
		// Sends ShowOrg=1 and no size limits, unlike the width-limited overload.
		String Url = URLParam.APIURL(context) + "/utility/ImageShow.ashx?ShowOrg=1&U=" + URLEncoder.encode(u) + URLParam.Param(context);
		return WebIF.ImageShow(Url);
	}
	public static Model.NotifyInfo Notify(Context context, String LastID) throws Exception
	{
		// PageSize is fixed at 1. LastID is inserted as given, so the caller must pass a value
		// that is already URL-safe.
		String Url = URLParam.APIURL(context) + "/utility/Notify." + URLParam.APIExt + "?LastID=" + LastID + "&PageSize=1" + URLParam.Param(context);
		return new Model.NotifyInfo(WebIF.GetJSONObject(Url));
	}
}
