package cn.ralrotra.client55216.api;

import android.content.Context;

/**
 * Static helpers that build GET or POST requests for the action endpoints and wrap the JSON reply
 * in Model types. Every request carries ActionID, ZID and URLParam.Param.
 */
public class Action {
	/**
	 * Show:全局执行操作
	 * @param context: 当前应用程序上下文
	 * @param ZID: 指定内容ZID
	 * @param ActionID：指定操作ID
	 * @param SourceID：指定来源ID
	 * @param ParamURL：自定义URL参数
	 * @return ApiFormShowList
	 * @throws Exception 请求出现错误
	 */
	public static Model.ApiFormShowList Show(Context context,int ZID,int ActionID,String SourceID,String ParamURL)
			throws Exception {
		String pagestr=URLParam.APIURL(context)+"/action/Show"+"."+URLParam.APIExt+"?ActionID="+ActionID+"&ZID="+ZID+URLParam.Param(context);
		if(SourceID!=null)
			pagestr+="&SourceID="+SourceID;
		if(ParamURL!=null)
			pagestr+=ParamURL;
		Model.ApiFormShowList info=new Model.ApiFormShowList(WebIF.GetJSONObject(pagestr));
		return info;
	}
	/**
	 * Result:全局执行操作结果
	 * @param context: 当前应用程序上下文
	 * @param ZID: 指定内容ZID
	 * @param ActionID：指定操作ID
	 * @param SourceID：指定来源ID
	 * @param VParam:操作提交参数
	 * @return ActionResult
	 * @throws Exception 请求出现错误
	 */
	public static Model.ActionResult Result(Context context,int ZID,int ActionID,String SourceID,String VParam)
			throws Exception {
		String pagestr=URLParam.APIURL(context)+"/action/Result"+"."+URLParam.APIExt+"?ActionID="+ActionID+"&ZID="+ZID+URLParam.Param(context);
		if(SourceID!=null)
			pagestr+="&SourceID="+SourceID;
		if(VParam!=null)
			pagestr+=VParam;
		Model.ActionResult info=new Model.ActionResult(WebIF.GetJSONObject(pagestr));
		return info;
	}
	/**
	 * Result:全局执行操作结果
	 * @param context: 当前应用程序上下文
	 * @param ZID: 指定内容ZID
	 * @param ActionID：指定操作ID
	 * @param SourceID：指定来源ID
	 * @param VParam:操作提交参数
	 * @param files:替换主内容操作提交文件
	 * @return ActionResult
	 * @throws Exception 请求出现错误
	 */
	public static Model.ActionResult Result(Context context,int ZID,int ActionID,String SourceID,String VParam,FormFile[] files)
			throws Exception {
		String pagestr=URLParam.APIURL(context)+"/action/Result"+"."+URLParam.APIExt;
		// In this overload the parameters go into the POST body together with the files instead of
		// the URL query, so pagestr has no "?".
		String posturl="ActionID="+ActionID+"&ZID="+ZID+URLParam.Param(context);
		if(SourceID!=null)
			posturl+="&SourceID="+SourceID;
		if(VParam!=null)
			posturl+=VParam;
		Model.ActionResult info=new Model.ActionResult(WebIF.PostFile(pagestr, posturl,files));
		return info;
	}
	/**
	 * Catalog:全局执行操作，得到分类选择项列表
	 * @param context: 当前应用程序上下文
	 * @param ZID: 指定内容ZID
	 * @param ActionID：指定操作ID
	 * @param CataLogID：指定分类ID
	 * @param CataValue：指定2级分类ID
	 * @param SourceID:来源ID
	 * @param ParamURL:参数
	 * @return ApiSelectLists
	 * @throws Exception 请求出现错误
	 */
	public static Model.ApiSelectLists Catalog(Context context,int ZID,int ActionID,String CataLogID,String CataValue,String SourceID,String ParamURL)
			throws Exception {
		// CataLogID is always added, even when null, which yields the text "null"; CataValue and
		// SourceID are added only when non-null.
		String pagestr=URLParam.APIURL(context)+"/action/Catalog"+"."+URLParam.APIExt+"?ActionID="+ActionID+"&ZID="+ZID+"&CataLogID="+CataLogID+URLParam.Param(context);
		if(SourceID!=null)
			pagestr+="&SourceID="+SourceID;
		if(CataValue!=null)
			pagestr+="&CataValue="+CataValue;
		if(ParamURL!=null)
			pagestr+=ParamURL;
		Model.ApiSelectLists info=new Model.ApiSelectLists(WebIF.GetJSONObject(pagestr));
		return info;
	}
}
