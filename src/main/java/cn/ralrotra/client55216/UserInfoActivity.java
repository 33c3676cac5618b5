/*
 * Shows the stored login name and password from the "login" preferences and lets the user log out
 * after confirming in a dialog. Confirming blanks the in-memory login string and the three stored
 * login keys, then returns RESULT_LOGOFF to the caller and closes the screen.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.ralrotra.client55216.api.URLParam;

public class UserInfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cuser);
		
		// Both values default to an empty string, so a missing key shows as blank rather than
		// failing.
		SharedPreferences sp = UserInfoActivity.this.getSharedPreferences("login",MODE_PRIVATE);
    	String un = sp.getString("username", "");
    	String pw = sp.getString("password", "");
    	
		TextView txt = (TextView)findViewById(R.id.cusertxt);
    	txt.setText("当前用户："+un);
    	TextView txt2 = (TextView)findViewById(R.id.cpswtxt);
    	// An empty stored password is shown as a placeholder message instead of a blank.
    	txt2.setText("当前密码："+(("".equals(pw))?"保密（仅自动注册会显示）":pw));
    	
    	Button btn = (Button) findViewById(R.id.userlogout);
    	btn.setOnClickListener(new View.OnClickListener() { 
  			@Override
  			public void onClick(View arg0) {
  				new AlertDialog.Builder(UserInfoActivity.this)
  				.setIcon(R.drawable.icon32x32)
  				.setTitle("提示")
  				.setMessage("您试图退出登录，如果您遗忘您的账号将无法再次使用，确认退出吗？")
  				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int which) {
  						// Clears the process-wide login string held in URLParam as well as the
  						// stored copy written below.
  						URLParam.LoginStr="";
  						SharedPreferences sp = UserInfoActivity.this.getSharedPreferences("login",MODE_PRIVATE);
  						SharedPreferences.Editor ed = sp.edit();
  						ed.putString("loginstr", "");
  						ed.putString("username", "");
  						ed.putString("password", "");
  						// commit writes synchronously, so the cleared keys are saved before the
  						// activity finishes.
  						ed.commit();
  						// RESULT_LOGOFF tells the caller that the user logged out.
  						UserInfoActivity.this.setResult(main.RESULT_LOGOFF);
  						UserInfoActivity.this.finish();
  					}
  				})
  				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
  					// Cancel only dismisses the dialog and changes nothing.
  					public void onClick(DialogInterface dialog, int which) {
  					}
  				})
  				.show();
  			}
  		});
	}
}
