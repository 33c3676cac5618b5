/*
 * Shows a four-row list of account actions and opens a screen for the tapped row. Rows 0 and 1
 * open screens without waiting for a result. Rows 2 and 3 start their screens with REQUEST_LOGOUT.
 * When either of those returns, this screen passes RESULT_OK or main.RESULT_LOGOFF on to its own
 * caller and then closes.
 */
package cn.ralrotra.client55216;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ManageAccountActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The transparent cache colour hint keeps the list from filling with a solid colour while
		// it scrolls; the background is then replaced by the contentbg colour.
		getListView().setBackgroundColor(0x00000000);
		getListView().setCacheColorHint(0x00000000);
		getListView().setBackgroundColor(getResources().getColor(R.color.contentbg));
		this.setTitle("追信账户管理-http://portal.example");
        // The row order here must match the cases in onListItemClick.
        this.setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{"更改用户名", "更改密码","切换账户","用户信息"}));
  }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent();
		switch(position){
		case 0:
			i.setClass(this, ChangeUsernameActivity.class);
			startActivity(i);
			break;
		case 1:
			i.setClass(this, ChangePasswordActivity.class);
			startActivity(i);
			break;
		case 2:
			i.setClass(this, LoginActivity.class);
			startActivityForResult(i,REQUEST_LOGOUT);
			break;
		case 3:
			i.setClass(this, UserInfoActivity.class);
			startActivityForResult(i,REQUEST_LOGOUT);
			break;
		}
	}
	
	/**
	 * Rows 2 and 3 share this request code, so onActivityResult cannot tell which screen returned.
	 */
	final static int REQUEST_LOGOUT=1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==REQUEST_LOGOUT)
		{
			if (resultCode==RESULT_OK)
			{
				this.setResult(RESULT_OK);
			}
			else if (resultCode==main.RESULT_LOGOFF)
			{
				this.setResult(main.RESULT_LOGOFF);
			}
			// Closes for any result on this request, including cancel; for other codes no result
			// is set, so the caller gets the default RESULT_CANCELED.
			this.finish();
		}
	}
}
