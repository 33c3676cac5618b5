/*
 * Picks a button icon for an action from its ID, its ZID and substrings of its display name,
 * testing the rules in order so that the first match wins.
 */
package cn.ralrotra.client55216;

public class ActionICON {
	//控制图标名称
	public static int GetICONRes(int ActionZID,int ActionID,String ActionName){
		if (ActionID==401){
			return R.drawable.button_icon_dz;
		}
		else if (ActionZID==5&&ActionID==1&&ActionName.indexOf("附件")!=-1){
			return R.drawable.button_icon_attach;
		}
		else if (ActionID==500&&ActionName.indexOf("分享到微博")!=-1){
			return R.drawable.button_icon_twitter;
		}
		else if (ActionID==500&&ActionName.indexOf("分享")!=-1){
			return R.drawable.button_icon_fenxiang;
		}
		else if (ActionID==800){
			return R.drawable.button_icon_fav;
		}
		else if (ActionID==500&&ActionName.indexOf("回复所有人")!=-1){
			return R.drawable.button_icon_replyall;
		}
		else if (ActionID==500&&ActionName.indexOf("回复")!=-1){
			return R.drawable.button_icon_reply;
		}
		else if (ActionID==500&&ActionName.indexOf("转发")!=-1){
			return R.drawable.button_icon_fw;
		}
		else if (ActionName.indexOf("购买")!=-1){
			return R.drawable.button_icon_buy;
		}
		else if (ActionName.indexOf("旺旺")!=-1){
			return R.drawable.button_icon_wangwang;
		}
		else if (ActionName.indexOf("店铺")!=-1){
			return R.drawable.button_icon_view;
		}
		else if (ActionID==500){
			return R.drawable.button_icon_write;
		}
		else{
			return R.drawable.button_icon_basic;
		}
	}
}
