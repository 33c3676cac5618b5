package cn.ralrotra.client55216.api;

import android.content.Context;
import android.util.Log;

/** 
 * ClassName:Content<br/> 
 * Description: Content  
 */
public class Content {
	/**
	 * ZIDList:得到ZID列表
	 * @param context: 当前应用程序上下文
	 * @param ZID: 指定内容ZID
	 * @return ZIDList
	 * @throws Exception 请求出现错误
	 */	
	public static Model.ZIDList ZIDList(Context context,int ZID)
			throws Exception {
		// TEXTHTML=1 is sent on every list request in this class.
		String pagestr=URLParam.APIURL(context)+"/content/ZIDList"+"."+URLParam.APIExt+"?ZID="+ZID+"&TEXTHTML=1"+URLParam.Param(context);
		Model.ZIDList info=new Model.ZIDList(WebIF.GetJSONObject(pagestr));
		return info;
	}
	
	/**
	 * ZIDAllList:得到全部ZID列表
	 * @param context: 当前应用程序上下文
	 * @param ZID: 指定内容ZID
	 * @return ZIDList
	 * @throws Exception 请求出现错误
	 */	
	public static Model.ZIDList ZIDAllList(Context context,int ZID)
			throws Exception {
		// The ZID argument is ignored; GetAll=1 requests the full list instead.
		String pagestr=URLParam.APIURL(context)+"/content/ZIDList"+"."+URLParam.APIExt+"?GetAll=1&TEXTHTML=1"+URLParam.Param(context);
		Model.ZIDList info=new Model.ZIDList(WebIF.GetJSONObject(pagestr));
		return info;
	}
	/**
	 * ZIDAdd:收藏ZID添加
	 * @param context: 当前应用程序上下文
	 * @param ZID: 执行ZID
	 * @param BeforeZID：前面插入项ZID
	 * @param AfterZID：后面插入项ZID
	 * @return APIStatus
	 * @throws Exception 请求出现错误
	 */
	public static Model.APIStatus ZIDAdd(Context context,int ZID,int BeforeZID,int AfterZID)
			throws Exception {
		String pagestr=URLParam.APIURL(context)+"/content/ZIDAdd"+"."+URLParam.APIExt+"?ZID="+ZID+"&BeforeZID="+BeforeZID+"&AfterZID="+AfterZID+URLParam.Param(context);
		Model.APIStatus info=new Model.APIStatus(WebIF.GetJSONObject(pagestr));
		return info;
	}
	/**
	 * ZIDDel:收藏ZID移出
	 * @param context: 当前应用程序上下文
	 * @param ZID: 执行ZID
	 * @return APIStatus
	 * @throws Exception 请求出现错误
	 */
	public static Model.APIStatus ZIDDel(Context context,int ZID)
			throws Exception {
		String pagestr=URLParam.APIURL(context)+"/content/ZIDDEL"+"."+URLParam.APIExt+"?ZID="+ZID+URLParam.Param(context);
		Model.APIStatus info=new Model.APIStatus(WebIF.GetJSONObject(pagestr));
		return info;
	}
	/**
	 * 获取某个内容HTML展示
	 * 
	 * @param context
	 * @param ZID
	 * @param ActionID
	 * @param SourceID
	 * @param ParamURL
	 * @param CurrentPage
	 * @param PageSize 作为NoOptimize参数提交
	 * @param Nav
	 * @param Refresh
	 * @param PicWidth
	 */
	public static Model.HtmlPageInfo Show(Context context,int ZID,int ActionID,String SourceID,String ParamURL,int CurrentPage,int PageSize,String Nav,String Refresh,int PicWidth)
			throws Exception {
		// PageSize is fixed at 9999999, so the whole content comes back as one page. The caller's
		// PageSize goes out as NoOptimize instead.
		String pagestr=URLParam.APIURL(context)+"/content/Show"+"."+URLParam.APIExt+"?ZID="+ZID+"&ActionID="+ActionID+"&PageSize=9999999";
		// ParamURL is concatenated without a null check and, when null, adds the text "null". It
		// needs its own leading "&".
		pagestr+="&HtmlEncode=1&PicWidth="+PicWidth+"&CurrentPage="+CurrentPage+URLParam.Param(context)+ParamURL+"&NoOptimize="+PageSize;
		// SourceID, Nav and Refresh must be non-null, because equals is called on them. An empty
		// string leaves the parameter out.
		if(!SourceID.equals(""))
			pagestr+="&SourceID="+SourceID;
		if(!Nav.equals(""))
			pagestr+="&Nav="+Nav;
		if(!Refresh.equals(""))
			pagestr+="&Refresh="+Refresh;
		Model.HtmlPageInfo info=new Model.HtmlPageInfo(WebIF.GetJSONObject(pagestr));
		return info;
	}
	/**
	 * 获取某个内容列表表格展示
	 * @param context
	 * @param ZID
	 * @param ActionID
	 * @param SourceID
	 * @param ParamURL
	 * @param CurrentPage
	 * @param SIZE 图片宽度
	 */
	public static Model.ListInfo List(Context context,int ZID,int ActionID,String SourceID,String ParamURL,int CurrentPage,int SIZE)
			throws Exception {
		// SourceID is always sent, even as "", and ParamURL is inserted unchecked. The widget
		// calls this with "" for both and CurrentPage 1.
		String pagestr=URLParam.APIURL(context)+"/content/List"+"."+URLParam.APIExt+"?ActionID="+ActionID+"&SourceID="+SourceID+"&ZID="+ZID+ParamURL+"&TEXTHTML=1&CurrentPage="+CurrentPage+"&PicWidth="+SIZE+URLParam.Param(context);

		Model.ListInfo info=new Model.ListInfo(WebIF.GetJSONObject(pagestr));
		return info;
	}
	/**
	 * NewCheck:新鲜事检查
	 * @param context: 当前应用程序上下文
	 * @param LastID: 上次检测时候最新ID
	 * @return NewCheck
	 * @throws Exception 请求出现错误
	 */
	public static Model.NewCheck NewCheck(Context context,String LastID)
			throws Exception {
		// ZID is fixed at 0. LastID is the newest ID from the previous check.
		String pagestr=URLParam.APIURL(context)+"/content/NewCheck"+"."+URLParam.APIExt+"?ZID=0&LastID="+LastID+URLParam.Param(context);
		Log.d("CheckNewService", "NewCheck:"+pagestr);
		Model.NewCheck info=new Model.NewCheck(WebIF.GetJSONObject(pagestr));
		return info;
	}

}
