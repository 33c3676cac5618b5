/*
 * Sends account requests: login, registration, automatic registration, password change and user
 * name change. Each method joins the base address, a /passport endpoint ending in URLParam.APIExt,
 * its own URL-encoded parameters and the URLParam.Param suffix. It then passes that URL to
 * WebIF.GetJSONObject and wraps the result in a Model type. Any exception from building or
 * fetching the URL propagates to the caller.
 */
package cn.ralrotra.client55216.api;

import android.content.Context;

import java.net.URLEncoder;

public class User {
	
	public static Model.LoginStatusInfo login(Context context, String U, String P) throws Exception
	{
		// The username and password go out as u and p, and Param comes last so its leading "&"
		// joins onto them.
		String Url = URLParam.APIURL(context) + "/passport/UserLogin." + URLParam.APIExt + 
		"?u=" + URLEncoder.encode(U) + "&p=" + URLEncoder.encode(P) + URLParam.Param(context);
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(Url));
	}
	public static Model.LoginStatusInfo register(Context context, String UserName, String PassWord, String UserPhone, String UserEmail) throws Exception
	{
		String Url = URLParam.APIURL(context) + "/passport/UserReg." + URLParam.APIExt + "?UserName=" + URLEncoder.encode(UserName) + "&PassWord=" + URLEncoder.encode(PassWord) + URLParam.Param(context);
		// Phone and email come after the shared suffix and are added only when non-null and
		// non-empty, so blank fields are left out of the request.
		if ((UserPhone != null) && (!UserPhone.equals("")))
		{
			Url+="&UserPhone=" + URLEncoder.encode(UserPhone);
		}
		if ((UserEmail != null) && (!UserEmail.equals("")))
		{
			Url+="&UserEmail=" + URLEncoder.encode(UserEmail);
		}
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(Url));
	}
	public static Model.AutoRegStatusInfo UserAutoReg(Context context) throws Exception
	{
		// Takes no user input: the device name comes from the DevName string resource.
		String Url = URLParam.APIURL(context) + "/passport/UserRegAuto." + URLParam.APIExt + "?DevName=" + context.getString(cn.ralrotra.client55216.R.string.DevName) + URLParam.Param(context);
		return new Model.AutoRegStatusInfo(WebIF.GetJSONObject(Url));
	}
	public static Model.APIStatus UserPswEdit(Context context, String OldPassWord, String NewPassWord) throws Exception
	{
		String Url = URLParam.APIURL(context) + "/passport/UserPswEdit." + URLParam.APIExt + "?OldPassWord=" + URLEncoder.encode(OldPassWord) + "&NewPassWord=" + URLEncoder.encode(NewPassWord) + URLParam.Param(context);
		return new Model.APIStatus(WebIF.GetJSONObject(Url));
	}
	public static Model.LoginStatusInfo UserNameEdit(Context context, String PassWord, String NewUserName) throws Exception
	{
		// Returns a LoginStatusInfo, as login does, rather than the plain APIStatus that the
		// password change returns.
		String Url = URLParam.APIURL(context) + "/passport/UserNameEdit." + URLParam.APIExt + "?PassWord=" + URLEncoder.encode(PassWord) + "&NewUserName=" + URLEncoder.encode(NewUserName) + URLParam.Param(context);
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(Url));
	}
}
