/*
 * Maps JSON responses into plain objects with public fields, one static nested class per response
 * or item shape. Each response wrapper first builds a StatusInfo from its "StatusInfo" member and
 * reads the rest of its payload only when that status succeeds; on failure its lists stay empty
 * and its other fields keep their initial values. Nested items such as ActionItem, LItem, CItem,
 * ApiFormShow and HtmlContentInfo are built by passing each array element to that class's
 * JSONObject constructor, so every list keeps the JSON array order. Keys read behind a has() check
 * fall back to "", 0 or false when absent (TextAllowEmpty falls back to true). PageInfo, NewCheck,
 * StatusInfo and the core ZIDInfo fields read their keys with no such guard.
 */
package cn.ralrotra.client55216.api;

import cn.ralrotra.client55216.json.JSONArray;
import cn.ralrotra.client55216.json.JSONException;
import cn.ralrotra.client55216.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model has no members of its own and only groups the nested types. Every nested type is static,
 * so any of them can be created without a Model instance.
 */
public class Model {

	/**
	 * Wraps only the status block and ignores every other key in the response.
	 */
	public static class APIStatus {
		public StatusInfo Status;

		public APIStatus(JSONObject jsonStatusObject)
				throws JSONException {
			// When the key is absent, null is passed and StatusInfo reports success, so an empty
			// object {} yields Status.Status true.
			Status = new Model.StatusInfo(jsonStatusObject.has("StatusInfo") ? jsonStatusObject
					.getJSONObject("StatusInfo") : null);
		}

	}

	/**
	 * Serializable, and its ActionItems elements are ActionItem, which is Serializable too, so
	 * serializing a ZIDInfo also writes its action list.
	 */
	public static class ZIDInfo implements Serializable {

		private static final long serialVersionUID = 2003206674040395679L;

		public int ZID;
		
		public String ZIMG;
		
		public String ImgVer;
		
		public String ZName;
		
		public boolean IsSelected;
		
		public String ZComment;
		
		public ArrayList<ActionItem> ActionItems = new ArrayList<Model.ActionItem>();
		
		/**
		 * Leaves ZID at 0, IsSelected false, the string fields null and ActionItems empty, for
		 * callers that fill the fields directly.
		 */
		public ZIDInfo()
		{
			
		}

		public ZIDInfo(JSONObject jsonZIdinfoObject) throws JSONException {
			super();
			// ZID, ZIMG, ImgVer, ZName and IsSelected are read without a has() check, unlike
			// ZComment and ActionItems, so each element is expected to carry all five of these
			// keys.
			this.ZID = jsonZIdinfoObject.getInt("ZID");
			this.ZIMG = jsonZIdinfoObject.getString("ZIMG");
			this.ImgVer = jsonZIdinfoObject.getString("ImgVer");
			this.ZName = jsonZIdinfoObject.getString("ZName");
			this.IsSelected = jsonZIdinfoObject.getBoolean("IsSelected");
			// A missing ZComment becomes "" rather than null, unlike ZIDInfo objects built with
			// the no-arg constructor.
			this.ZComment = jsonZIdinfoObject.has("ZComment") ? jsonZIdinfoObject.getString("ZComment") : "";
			if (jsonZIdinfoObject.has("ActionItems")) {
				JSONArray jsonActionItemArray = jsonZIdinfoObject
						.getJSONArray("ActionItems");
				int count = jsonActionItemArray.length();
				// Actions are appended in array index order. An empty or absent array leaves the
				// initialized list empty.
				for (int i = 0; i < count; i++) {
					this.ActionItems
							.add(new Model.ActionItem(jsonActionItemArray
									.getJSONObject(i)));
				}
			}

		}
	}

	public static class ZIDList {
		public StatusInfo Status;
		public int UIControl = 0;
		public PageInfo CurrentPageInfo;
		public ArrayList<ZIDInfo> ZIDInfos = new ArrayList<ZIDInfo>();
		public ArrayList<ActionItem> MenuActionItems;

		public ZIDList(JSONObject jsonZIDListObject) throws JSONException {
			// Both lists are set here before any parsing. On a failed status they stay empty,
			// CurrentPageInfo stays null and UIControl keeps 0.
			MenuActionItems = new ArrayList<ActionItem>();
			ZIDInfos = new ArrayList<ZIDInfo>();

			this.Status = new Model.StatusInfo(jsonZIDListObject.has("StatusInfo") ? jsonZIDListObject
					.getJSONObject("StatusInfo") : null);
			// Everything below needs a successful status. StatusInfo is successful when its key is
			// missing or when its "Status" string equals "1".
			if (this.Status.Status) {
				// A missing "PageInfo" still produces an object holding the PageInfo fallback
				// values (page 1 of 1, size 20), so on success CurrentPageInfo is never null.
				this.CurrentPageInfo = new Model.PageInfo(jsonZIDListObject.has("PageInfo") ? jsonZIDListObject
						.getJSONObject("PageInfo") : null);
				this.UIControl = jsonZIDListObject.has("UIControl") ? jsonZIDListObject.getInt("UIControl") : 0;
				if (jsonZIDListObject.has("Items")) {
					JSONArray jsonZIDArray = jsonZIDListObject
							.getJSONArray("Items");
					int count = jsonZIDArray.length();
					// Each "Items" element becomes a ZIDInfo, which in turn parses that element's
					// own ActionItems.
					for (int i = 0; i < count; i++) {
						ZIDInfo oneZID = new ZIDInfo(
								jsonZIDArray.getJSONObject(i));
						this.ZIDInfos.add(oneZID);
					}
				}
				// Menu actions are kept separate from the per-item actions held inside each
				// ZIDInfo.
				if (jsonZIDListObject.has("MenuActionItems")) {
					JSONArray jsonActionItemArray = jsonZIDListObject
							.getJSONArray("MenuActionItems");
					int count = jsonActionItemArray.length();
					for (int i = 0; i < count; i++) {
						this.MenuActionItems
								.add(new ActionItem(jsonActionItemArray
										.getJSONObject(i)));
					}
				}

			}
		}
	}

	/**
	 * LoginStr is "" both when the status fails and when the key is missing, so callers check
	 * Status.Status to tell the two apart.
	 */
	public static class LoginStatusInfo {
		public StatusInfo Status;
		public String LoginStr = "";

		public LoginStatusInfo(JSONObject jsonLoginObject)
				throws JSONException {
			this.Status = new Model.StatusInfo(jsonLoginObject.has("StatusInfo") ? jsonLoginObject
					.getJSONObject("StatusInfo") : null);
			if (this.Status.Status) {
				this.LoginStr = jsonLoginObject.has("LoginStr") ? jsonLoginObject
						.getString("LoginStr") : "";
			}
		}

	}

	/**
	 * Same pattern as LoginStatusInfo, with three strings. Each stays "" on a failed status or
	 * when its key is absent.
	 */
	public static class AutoRegStatusInfo {
		public StatusInfo Status;
		public String LoginStr = "";
		public String UserName = "";
		public String PassWord = "";

		public AutoRegStatusInfo(JSONObject jsonLoginObject)
				throws JSONException {
			this.Status = new Model.StatusInfo(jsonLoginObject.has("StatusInfo") ? jsonLoginObject
					.getJSONObject("StatusInfo") : null);
			if (this.Status.Status) {
				this.LoginStr = jsonLoginObject.has("LoginStr") ? jsonLoginObject
						.getString("LoginStr") : "";
				this.UserName = jsonLoginObject.has("UserName") ? jsonLoginObject
						.getString("UserName") : "";
				this.PassWord = jsonLoginObject.has("PassWord") ? jsonLoginObject
						.getString("PassWord") : "";
			}
		}
	}

	/**
	 * Plain holder with no JSON constructor. Its fields start null and are set by callers.
	 */
	public static class UserInfo {
		public String LoginStr;
		public String UserName;
		public String Phone;
		public String Email;
	}

	public static class ListInfo {
		public StatusInfo Status;
		public String Title = "";
		public boolean HasBack = false;
		public String BackParam = "";
		public String Comment = "";
		public PageInfo CurrentPageInfo;
		public ArrayList<ActionItem> ActionItems = new ArrayList<Model.ActionItem>();
		public ArrayList<LItem> LItems = new ArrayList<LItem>();
		public ArrayList<CItem> CItems = new ArrayList<CItem>();

		/**
		 * Leaves Status and CurrentPageInfo null, so code reading either must handle objects built
		 * this way.
		 */
		public ListInfo() {

		}

		/**
		 * After a failed status, Title, BackParam and Comment stay "", HasBack stays false, all
		 * three lists stay empty and CurrentPageInfo stays null.
		 */
		public ListInfo(JSONObject jsonStatusObject) throws JSONException {
			this.Status = new Model.StatusInfo(jsonStatusObject.has("StatusInfo") ? jsonStatusObject
					.getJSONObject("StatusInfo") : null);
			if (Status.Status) {
				this.Title = jsonStatusObject.has("Title") ? jsonStatusObject
						.getString("Title") : "";
				this.HasBack = jsonStatusObject.has("HasBack") ? jsonStatusObject
						.getBoolean("HasBack") : false;
				this.BackParam = jsonStatusObject.has("BackParam") ? jsonStatusObject
						.getString("BackParam") : "";
				this.Comment = jsonStatusObject.has("Comment") ? jsonStatusObject
						.getString("Comment") : "";
				this.CurrentPageInfo = new Model.PageInfo(
						jsonStatusObject.has("PageInfo") ? jsonStatusObject
								.getJSONObject("PageInfo") : null);
				// The three arrays are parsed independently, in the order ActionItems, LItems,
				// CItems. Any of them may be absent without affecting the others.
				if (jsonStatusObject.has("ActionItems")) {
					JSONArray jsonActionItemArray = jsonStatusObject
							.getJSONArray("ActionItems");
					int count = jsonActionItemArray.length();
					for (int i = 0; i < count; i++) {
						this.ActionItems
								.add(new Model.ActionItem(jsonActionItemArray
										.getJSONObject(i)));
					}
				}
				if (jsonStatusObject.has("LItems")) {
					JSONArray jsonLItemArray = jsonStatusObject
							.getJSONArray("LItems");
					int count = jsonLItemArray.length();
					for (int i = 0; i < count; i++) {
						LItem oneLItem = new LItem(
								jsonLItemArray.getJSONObject(i));
						this.LItems.add(oneLItem);
					}
				}
				if (jsonStatusObject.has("CItems")) {
					JSONArray jsonCItemArray = jsonStatusObject
							.getJSONArray("CItems");
					int count = jsonCItemArray.length();
					for (int i = 0; i < count; i++) {
						CItem oneCItem = new CItem(
								jsonCItemArray.getJSONObject(i));
						this.CItems.add(oneCItem);
					}
				}
			}
		}
	}

	/**
	 * Every key is guarded, so an empty object gives empty strings, ActionType 0 and no actions.
	 * The no-arg constructor gives the same state.
	 */
	public static class LItem {
		public String CataName = "";
		public String ActionParam = "";
		public int ActionType = 0;
		public String IMG = "";
		public String ImgUrl = "";
		public ArrayList<ActionItem> ActionItems = new ArrayList<Model.ActionItem>();

		public LItem() {

		}

		public LItem(JSONObject jsonLitemObject) throws JSONException {
			super();
			this.ActionParam = jsonLitemObject.has("ActionParam") ? jsonLitemObject
					.getString("ActionParam") : "";
			this.CataName = jsonLitemObject.has("CataName") ? jsonLitemObject
					.getString("CataName") : "";
			// Stored as a raw int. This class does not compare it against the Model.ActionType
			// constants.
			this.ActionType = jsonLitemObject.has("ActionType") ? jsonLitemObject
					.getInt("ActionType") : 0;
			this.IMG = jsonLitemObject.has("IMG") ? jsonLitemObject
					.getString("IMG") : "";
			this.ImgUrl = jsonLitemObject.has("ImgUrl") ? jsonLitemObject
					.getString("ImgUrl") : "";
			if (jsonLitemObject.has("ActionItems")) {
				JSONArray jsonActionItemArray = jsonLitemObject
						.getJSONArray("ActionItems");
				int count = jsonActionItemArray.length();
				for (int i = 0; i < count; i++) {
					ActionItems.add(new Model.ActionItem(jsonActionItemArray
							.getJSONObject(i)));
				}
			}
		}
	}

	/**
	 * ID is kept as a string, while ZID is parsed as an int that defaults to 0 when absent.
	 */
	public static class CItem {
		public String ID = "";
		public String Title = "";
		public String AddDate = "";
		public String SourceName = "";
		public String Summary = "";
		public String ImgUrl = "";
		public String IMG = "";
		public int ZID = 0;
		public String ZName = "";
		public ArrayList<ActionItem> ActionItems = new ArrayList<Model.ActionItem>();

		public CItem() {

		}

		public CItem(JSONObject jsonObject) throws JSONException {
			super();
			this.ID = jsonObject.has("ID") ? jsonObject.getString("ID") : "";
			this.Title = jsonObject.has("Title") ? jsonObject
					.getString("Title") : "";
			this.AddDate = jsonObject.has("AddDate") ? jsonObject
					.getString("AddDate") : "";
			this.SourceName = jsonObject.has("SourceName") ? jsonObject
					.getString("SourceName") : "";
			this.Summary = jsonObject.has("Summary") ? jsonObject
					.getString("Summary") : "";
			this.ImgUrl = jsonObject.has("ImgUrl") ? jsonObject
					.getString("ImgUrl") : "";
			this.IMG = jsonObject.has("IMG") ? jsonObject.getString("IMG") : "";
			this.ZID = jsonObject.has("ZID") ? jsonObject.getInt("ZID") : 0;
			this.ZName = jsonObject.has("ZName") ? jsonObject
					.getString("ZName") : "";
			if (jsonObject.has("ActionItems")) {
				JSONArray jsonActionItemArray = jsonObject
						.getJSONArray("ActionItems");
				int count = jsonActionItemArray.length();
				for (int i = 0; i < count; i++) {
					ActionItems.add(new Model.ActionItem(jsonActionItemArray
							.getJSONObject(i)));
				}
			}
		}
	}

	/**
	 * Int constants in three bands: 0 to 4, 10 to 14 and 100 to 102. Nothing in Model reads them.
	 * The ActionType fields of ActionItem and LItem store whatever int arrives and default to 0,
	 * which equals UNKNOWN.
	 */
	public static class ActionType {
		public static final int UNKNOWN = 0;

		public static final int CONTENTLIST = 1;
		public static final int CONTENTSHOW = 2;
		public static final int ACTIONSHOW = 3;
		public static final int ACTIONRESULT = 4;

		public static final int OUTERCALL = 100;
		public static final int OUTERHTML = 101;
		public static final int OUTERDOWNLOAD = 102;

		public static final int INNERHTML = 10;
		public static final int INNERPIC = 11;
		public static final int INNERVIDEO = 12;
		public static final int INNERAUDIO = 13;
		public static final int INNERPROGRAM = 14;
	}

	/**
	 * The fixed serialVersionUID lets standard Java serialization read back objects written before
	 * compatible field additions. Fields missing from the stream take Java defaults (null, 0,
	 * false), not the "" initializers.
	 */
	public static class ActionItem implements Serializable {
		private static final long serialVersionUID = -2263946240402513658L;
		public int ActionID = 0;
		public int ActionType = 0;
		public String ActionName = "";
		public int ZID = 0;
		public String SourceID = "";
		public String Description = "";
		public String ActionParam = "";
		public String IMG = "";
		public boolean DefaultAction = false;
		public int UIControl = 0;
		public int CacheTime = 0;
		public String ConfirmTitle = "";

		public boolean UIWindows = false;
		public boolean UIBack = false;
		public String APIURL = "";

		public ActionItem() {

		}

		/**
		 * Every list of actions in Model is built through this constructor. Each key is guarded,
		 * so {} yields ActionID 0, ActionType 0, empty strings and false flags.
		 */
		public ActionItem(JSONObject jsonActionItemObject) throws JSONException {
			this.ActionID = jsonActionItemObject.has("ActionID") ? jsonActionItemObject
					.getInt("ActionID") : 0;

			this.ActionType = jsonActionItemObject.has("ActionType") ? jsonActionItemObject
					.getInt("ActionType") : 0;

			this.ActionName = jsonActionItemObject.has("ActionName") ? jsonActionItemObject
					.getString("ActionName") : "";

			this.ZID = jsonActionItemObject.has("ZID") ? jsonActionItemObject
					.getInt("ZID") : 0;

			this.SourceID = jsonActionItemObject.has("SourceID") ? jsonActionItemObject
					.getString("SourceID") : "";

			this.Description = jsonActionItemObject.has("Description") ? jsonActionItemObject
					.getString("Description") : "";

			this.ActionParam = jsonActionItemObject.has("ActionParam") ? jsonActionItemObject
					.getString("ActionParam") : "";

			this.DefaultAction = jsonActionItemObject.has("DefaultAction") ? jsonActionItemObject
					.getBoolean("DefaultAction") : false;

			this.IMG = jsonActionItemObject.has("IMG") ? jsonActionItemObject
					.getString("IMG") : "";

			this.UIControl = jsonActionItemObject.has("UIControl") ? jsonActionItemObject
					.getInt("UIControl") : 0;
			this.CacheTime = jsonActionItemObject.has("CacheTime") ? jsonActionItemObject
					.getInt("CacheTime") : 0;
			this.ConfirmTitle = jsonActionItemObject.has("ConfirmTitle") ? jsonActionItemObject
					.getString("ConfirmTitle") : "";
			this.UIWindows = jsonActionItemObject.has("UIWindows") ? jsonActionItemObject
					.getBoolean("UIWindows") : false;
			this.UIBack = jsonActionItemObject.has("UIBack") ? jsonActionItemObject
					.getBoolean("UIBack") : false;
			this.APIURL = jsonActionItemObject.has("APIURL") ? jsonActionItemObject
					.getString("APIURL") : "";

		}
	}

	public static class ActionResult {
		public StatusInfo Status;
		public ArrayList<ActionItem> ActionItems = new ArrayList<Model.ActionItem>();

		public ActionResult(JSONObject jsonActionResultObject)
				throws JSONException {
			this.Status = new Model.StatusInfo(jsonActionResultObject.has("StatusInfo") ? jsonActionResultObject
					.getJSONObject("StatusInfo") : null);
			// The status check and the key check are combined, so a failure or a missing
			// "ActionItems" leaves the list empty. Suggested actions from the status block are
			// kept separately, in Status.ActionItems.
			if (this.Status.Status && jsonActionResultObject.has("ActionItems")) {
				JSONArray jsonActionItemArray = jsonActionResultObject
						.getJSONArray("ActionItems");
				int count = jsonActionItemArray.length();
				for (int i = 0; i < count; i++) {
					this.ActionItems
							.add(new Model.ActionItem(jsonActionItemArray
									.getJSONObject(i)));
				}
			}
		}
	}

	public static class NewCheck {
		public StatusInfo Status;
		public String NewLastID = "";
		public int NewCount = 0;

		/**
		 * Unlike the other wrappers, this one reads "StatusInfo", "NewLastID" and "NewCount" with
		 * no has() check. There is no success fallback for a missing status block.
		 */
		public NewCheck(JSONObject jsonNewCheckObject) throws JSONException {
			this.Status = new Model.StatusInfo(
					jsonNewCheckObject.getJSONObject("StatusInfo"));
			if (this.Status.Status) {
				this.NewLastID = jsonNewCheckObject.getString("NewLastID");
				this.NewCount = jsonNewCheckObject.getInt("NewCount");

			}
		}
	}

	/**
	 * Title and Comment have no initializer. They stay null on a failed status, while a success
	 * with the keys absent sets them to "".
	 */
	public static class ApiFormShowList {
		public StatusInfo Status;

		public String Title;
		public String Comment;

		public ArrayList<ActionItem> ActionItems = new ArrayList<Model.ActionItem>();

		public ArrayList<ApiFormShow> ApiFormShows = new ArrayList<Model.ApiFormShow>();

		public ApiFormShowList(JSONObject jsonFormShowObject)
				throws JSONException {
			this.Status = new Model.StatusInfo(jsonFormShowObject.has("StatusInfo") ? jsonFormShowObject
					.getJSONObject("StatusInfo") : null);
			if (this.Status.Status) {
				this.Title = jsonFormShowObject.has("Title") ? jsonFormShowObject
						.getString("Title") : "";
				this.Comment = jsonFormShowObject.has("Comment") ? jsonFormShowObject
						.getString("Comment") : "";
				if (jsonFormShowObject.has("ActionItems")) {
					JSONArray jsonActionItems = jsonFormShowObject
							.getJSONArray("ActionItems");
					int count = jsonActionItems.length();
					for (int i = 0; i < count; i++) {
						this.ActionItems
								.add(new Model.ActionItem(jsonActionItems
										.getJSONObject(i)));

					}
				}
				// Each "Items" element becomes one ApiFormShow form field, which parses its own
				// select options from "SItems".
				if (jsonFormShowObject.has("Items")) {
					JSONArray jsonApiFormShowItems = jsonFormShowObject
							.getJSONArray("Items");
					int count = jsonApiFormShowItems.length();
					for (int i = 0; i < count; i++) {
						this.ApiFormShows
								.add(new Model.ApiFormShow(
										jsonApiFormShowItems.getJSONObject(i)));

					}
				}
			}
		}
	}

	/**
	 * Reads the JSON keys "Text" and "Value" into SelectText and SelectValue, defaulting each to
	 * "".
	 */
	public static class ApiSelectItem {

		public String SelectText;
		public String SelectValue;

		public ApiSelectItem(JSONObject jsonApiSelectItemObject)
				throws JSONException {
			this.SelectText = jsonApiSelectItemObject.has("Text") ? jsonApiSelectItemObject
					.getString("Text") : "";
			this.SelectValue = jsonApiSelectItemObject.has("Value") ? jsonApiSelectItemObject
					.getString("Value") : "";
		}

	}

	public static class ApiFormShow {
		public StatusInfo Status;

		public String ID = "";
		public String Description = "";
		public String Hint = "";
		public String Type = "";
		public String DefaultValue = "";
		public String CatalogID = "";
		public String AttachCataID = "";
		public boolean TextAllowEmpty = false;
		public int TextMaxLength = 0;
		public String TextReg = "";
		public String TextRegHint = "";
		public int InputType = 0;
		public ArrayList<ApiSelectItem> SItems = new ArrayList<Model.ApiSelectItem>();

		/**
		 * Every key is guarded. The Status field is not touched by this constructor, which fills
		 * only the per-field data.
		 */
		public ApiFormShow(JSONObject jsonApiObject) throws JSONException {
			this.ID = jsonApiObject.has("ID") ? jsonApiObject.getString("ID")
					: "";
			this.Description = jsonApiObject.has("Description") ? jsonApiObject
					.getString("Description") : "";
			this.Hint = jsonApiObject.has("Hint") ? jsonApiObject
					.getString("Hint") : "";
			// The JSON key names differ from the field names here: "TYPE" fills Type and
			// "CataLogID" fills CatalogID. Renaming either side must keep these exact strings.
			this.Type = jsonApiObject.has("TYPE") ? jsonApiObject
					.getString("TYPE") : "";
			this.DefaultValue = jsonApiObject.has("DefaultValue") ? jsonApiObject
					.getString("DefaultValue") : "";
			this.CatalogID = jsonApiObject.has("CataLogID") ? jsonApiObject
					.getString("CataLogID") : "";
			this.AttachCataID = jsonApiObject.has("AttachCataID") ? jsonApiObject
					.getString("AttachCataID") : "";
			// This constructor always assigns the field, so the false initializer is overwritten.
			// An absent key yields true, meaning an empty value is allowed unless the JSON says
			// otherwise.
			this.TextAllowEmpty = jsonApiObject.has("TextAllowEmpty") ? jsonApiObject
					.getBoolean("TextAllowEmpty") : true;
			// A missing TextMaxLength gives 0, and a missing TextReg gives "".
			this.TextMaxLength = jsonApiObject.has("TextMaxLength") ? jsonApiObject
					.getInt("TextMaxLength") : 0;
			this.TextReg = jsonApiObject.has("TextReg") ? jsonApiObject
					.getString("TextReg") : "";
			this.TextRegHint = jsonApiObject.has("TextRegHint") ? jsonApiObject
					.getString("TextRegHint") : "";
			this.InputType = jsonApiObject.has("InputType") ? jsonApiObject
					.getInt("InputType") : 0;
			if (jsonApiObject.has("SItems")) {
				JSONArray jsonApiSelectItems = jsonApiObject
						.getJSONArray("SItems");
				int count = jsonApiSelectItems.length();
				for (int i = 0; i < count; i++) {
					this.SItems.add(new Model.ApiSelectItem(jsonApiSelectItems
							.getJSONObject(i)));

				}
			}
		}
	}

	/**
	 * Reuses ApiSelectItem for a top-level "Items" array. The list is filled only when the status
	 * succeeds and the key is present.
	 */
	public static class ApiSelectLists {
		public StatusInfo Status;
		public ArrayList<ApiSelectItem> ApiSelectItems = new ArrayList<Model.ApiSelectItem>();

		public ApiSelectLists(JSONObject jsonApiSelectListObject)
				throws JSONException {
			this.Status = new Model.StatusInfo(jsonApiSelectListObject.has("StatusInfo") ? jsonApiSelectListObject
					.getJSONObject("StatusInfo") : null);
			if (this.Status.Status && jsonApiSelectListObject.has("Items")) {
				JSONArray jsonApiFormShowItems = jsonApiSelectListObject
						.getJSONArray("Items");
				int count = jsonApiFormShowItems.length();
				for (int i = 0; i < count; i++) {
					this.ApiSelectItems
							.add(new Model.ApiSelectItem(jsonApiFormShowItems
									.getJSONObject(i)));

				}
			}
		}
	}

	public static class HtmlPageInfo {
		public StatusInfo Status;
		public PageInfo CurrentPageInfo;
		public String Title = "";
		public String RedirectURL = "";
		public String URL = "";
		public boolean OptimizeMode = false;
		public boolean CanRefresh = false;
		public String CorpTitle = "";
		public String CorpAddDate = "";
		public String CorpSource = "";
		public ArrayList<ActionItem> ActionItems = new ArrayList<Model.ActionItem>();
		public ArrayList<HtmlContentInfo> HtmlContentInfos = new ArrayList<Model.HtmlContentInfo>();
		public String OrgHTML = "";

		public HtmlPageInfo(JSONObject jsonHtmlPageInfoObject)
				throws JSONException {
			this.Status = new Model.StatusInfo(jsonHtmlPageInfoObject.has("StatusInfo") ? jsonHtmlPageInfoObject
					.getJSONObject("StatusInfo") : null);
			// On a failed status, CurrentPageInfo stays null, the strings stay "" and OptimizeMode
			// and CanRefresh stay false.
			if (this.Status.Status) {
				this.CurrentPageInfo = new Model.PageInfo(jsonHtmlPageInfoObject.has("PageInfo") ? jsonHtmlPageInfoObject
						.getJSONObject("PageInfo") : null);
				this.Title = jsonHtmlPageInfoObject.has("Title") ? jsonHtmlPageInfoObject
						.getString("Title") : "";
				this.RedirectURL = jsonHtmlPageInfoObject.has("RedirectURL") ? jsonHtmlPageInfoObject
						.getString("RedirectURL") : "";
				this.URL = jsonHtmlPageInfoObject.has("URL") ? jsonHtmlPageInfoObject
						.getString("URL") : "";
				this.OptimizeMode = jsonHtmlPageInfoObject
						.has("OptimizeMode") ? jsonHtmlPageInfoObject
						.getBoolean("OptimizeMode") : false;
				this.CanRefresh = jsonHtmlPageInfoObject
						.has("CanRefresh") ? jsonHtmlPageInfoObject
						.getBoolean("CanRefresh") : false;
				this.CorpTitle = jsonHtmlPageInfoObject
						.has("CorpTitle") ? jsonHtmlPageInfoObject
						.getString("CorpTitle") : "";
				this.CorpAddDate = jsonHtmlPageInfoObject
						.has("CorpAddDate") ? jsonHtmlPageInfoObject
						.getString("CorpAddDate") : "";
				this.CorpSource = jsonHtmlPageInfoObject
						.has("CorpSource") ? jsonHtmlPageInfoObject
						.getString("CorpSource") : "";
				if (jsonHtmlPageInfoObject.has("ActionItems")) {
					JSONArray jsonActionItemArray = jsonHtmlPageInfoObject
							.getJSONArray("ActionItems");
					int count = jsonActionItemArray.length();
					for (int i = 0; i < count; i++) {
						this.ActionItems
								.add(new Model.ActionItem(jsonActionItemArray
										.getJSONObject(i)));
					}
				}
				// Here "Items" holds HtmlContentInfo elements, not actions. OrgHTML is read
				// afterwards, and its position in this sequence does not affect the other fields.
				if (jsonHtmlPageInfoObject.has("Items")) {
					JSONArray jsonHtmlContentInfoArray = jsonHtmlPageInfoObject
							.getJSONArray("Items");
					int count = jsonHtmlContentInfoArray.length();
					for (int i = 0; i < count; i++) {
						this.HtmlContentInfos
								.add(new Model.HtmlContentInfo(
										jsonHtmlContentInfoArray
												.getJSONObject(i)));
					}
				}
				this.OrgHTML = jsonHtmlPageInfoObject
						.has("OrgHTML") ? jsonHtmlPageInfoObject
						.getString("OrgHTML") : "";
			}
		}
	}

	public static class HtmlContentInfo {

		/*
		 * "TYPE": 0, "TXT": "...", "URL": null, "IMGURL": null,
		 * "NAVID": null, "FORECOLOR": "", "BGCOLOR": "", "STRONG": false,
		 * "ISDIV": false
		 */
		public int TYPE = 0;
		public String TXT = "";
		public String URL = "";
		public String IMGURL = "";
		public int NAVID = 0;
		public String FORECOLOR = "";
		public String BGCOLOR = "";
		public boolean STRONG = false;
		public boolean ISDIV = false;

		/**
		 * Every key is guarded. NAVID is parsed as an int, so the null shown for it in the sample
		 * above would need to be absent for the 0 default to apply.
		 */
		public HtmlContentInfo(JSONObject jsonHtmlObject) throws JSONException {
			this.TYPE = jsonHtmlObject.has("TYPE") ? jsonHtmlObject
					.getInt("TYPE") : 0;
			this.TXT = jsonHtmlObject.has("TXT") ? jsonHtmlObject
					.getString("TXT") : "";
			this.URL = jsonHtmlObject.has("URL") ? jsonHtmlObject
					.getString("URL") : "";
			this.IMGURL = jsonHtmlObject.has("IMGURL") ? jsonHtmlObject
					.getString("IMGURL") : "";
			this.NAVID = jsonHtmlObject.has("NAVID") ? jsonHtmlObject
					.getInt("NAVID") : 0;
			this.FORECOLOR = jsonHtmlObject.has("FORECOLOR") ? jsonHtmlObject
					.getString("FORECOLOR") : "";
			this.BGCOLOR = jsonHtmlObject.has("BGCOLOR") ? jsonHtmlObject
					.getString("BGCOLOR") : "";
			this.STRONG = jsonHtmlObject.has("STRONG") ? jsonHtmlObject
					.getBoolean("STRONG") : false;
			this.ISDIV = jsonHtmlObject.has("ISDIV") ? jsonHtmlObject
					.getBoolean("ISDIV") : false;
		}
	}

	/**
	 * "PageInfo": { "TotalCounts": 1, "CurrentPage": 1, "TotalPages": 1,
	 * "PageSize": 10 }
	 */
	public static class PageInfo {
		public int TotalCounts = 0;

		public int CurrentPage = 0;

		public int TotalPages = 0;

		public int PageSize = 0;

		/**
		 * Callers pass null whenever their response lacks "PageInfo". A non-null object must carry
		 * all four keys, since they are read unguarded.
		 */
		public PageInfo(JSONObject Pageobj) throws JSONException {
			if (Pageobj != null) {
				this.CurrentPage = Pageobj.getInt("CurrentPage");
				this.TotalPages = Pageobj.getInt("TotalPages");
				this.PageSize = Pageobj.getInt("PageSize");
				this.TotalCounts = Pageobj.getInt("TotalCounts");
			} else {
				// The fallback describes a single page of one item with page size 20. Note that
				// the sample in the doc comment uses size 10.
				this.CurrentPage = 1;
				this.TotalPages = 1;
				this.PageSize = 20;
				this.TotalCounts = 1;
			}
		}

	}

	public static class NotifyInfo {

		public StatusInfo Status;
		public PageInfo CurrentPageInfo;
		/**
		 * Parsed as an int here, whereas NewCheck keeps its NewLastID as a string.
		 */
		public int NewLastID = 0;
		public ArrayList<NotifyItem> NotifyItems = new ArrayList<NotifyItem>();

		public NotifyInfo(JSONObject notifyInfoItem) throws JSONException {

			this.Status = new Model.StatusInfo(notifyInfoItem
					.has("StatusInfo") ? notifyInfoItem
					.getJSONObject("StatusInfo") : null);
			// On failure, CurrentPageInfo stays null, NewLastID stays 0 and NotifyItems stays
			// empty.
			if (this.Status.Status) {
				this.CurrentPageInfo = new Model.PageInfo(
						notifyInfoItem.has("PageInfo") ? notifyInfoItem
								.getJSONObject("PageInfo") : null);
				this.NewLastID = notifyInfoItem.has("NewLastID") ? notifyInfoItem
						.getInt("NewLastID") : 0;
				if (notifyInfoItem.has("Items")) {
					JSONArray jsonNotifyItems = notifyInfoItem
							.getJSONArray("Items");
					int count = jsonNotifyItems.length();
					for (int i = 0; i < count; i++) {
						this.NotifyItems.add(new Model.NotifyItem(
								jsonNotifyItems.getJSONObject(i)));
					}
				}
			}

		}
	}

	public static class NotifyItem {

		public int NotifyID = 0;

		public String NotifyTxt = "";

		public String DownURL = "";

		/**
		 * All three keys are guarded, so {} gives NotifyID 0 and empty strings.
		 */
		public NotifyItem(JSONObject jsonItemObj) throws JSONException {
			this.NotifyID = jsonItemObj.has("NotifyID") ? jsonItemObj
					.getInt("NotifyID") : 0;
			this.NotifyTxt = jsonItemObj.has("NotifyTxt") ? jsonItemObj
					.getString("NotifyTxt") : "";
			this.DownURL = jsonItemObj.has("DownURL") ? jsonItemObj
					.getString("DownURL") : "";
		}
	}

	public static class StatusInfo {
		public boolean Status;
		public String ReturnCode;
		public String ErrorDetailCode;
		public ArrayList<ActionItem> ActionItems = new ArrayList<Model.ActionItem>();
		public int Version;

		/**
		 * Boxed Boolean, but both branches of the constructor assign it, so it is never null once
		 * construction returns.
		 */
		public Boolean NoRetry;

		/**
		 * A missing StatusInfo object is treated as a successful status.
		 */
		public StatusInfo(JSONObject jsonStatusObject) throws JSONException {
			// These defaults are overwritten in both branches below. Version is not preset and
			// gets its value only inside the branches.
			this.Status = false;
			this.ReturnCode = "";
			this.ErrorDetailCode = "";
			if (jsonStatusObject != null) {
				// "Status" is compared as a string: "1" gives true, while "0", "true" or any other
				// text gives false.
				this.Status = jsonStatusObject.getString("Status").equals("1");
				this.ReturnCode = jsonStatusObject.getString("ReturnCode");
				this.ErrorDetailCode = jsonStatusObject
						.getString("ErrorDetailCode");
				// ReturnCode, ErrorDetailCode and Version are read without has() checks, unlike
				// NoRetry and SuggestActionItems.
				this.Version = jsonStatusObject.getInt("Version");
				this.NoRetry = jsonStatusObject.has("NoRetry") ? jsonStatusObject
						.getBoolean("NoRetry") : false;

				// The JSON key "SuggestActionItems" fills the ActionItems field. The fallback
				// branch below leaves this list empty.
				if (jsonStatusObject.has("SuggestActionItems")) {
					JSONArray jsonActionItemArray = jsonStatusObject
							.getJSONArray("SuggestActionItems");
					int count = jsonActionItemArray.length();
					for (int i = 0; i < count; i++) {
						this.ActionItems
								.add(new Model.ActionItem(jsonActionItemArray
										.getJSONObject(i)));
					}
				}
			} else {
				this.Status = true;
				this.ReturnCode = "";
				this.ErrorDetailCode = "";
				// A missing status block reports Version 1, no retry restriction and empty codes
				// alongside success.
				this.Version = 1;
				this.NoRetry = false;
			}
		}
	}
}
