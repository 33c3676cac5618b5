/*
 * Password-change screen: a button click sends the old and new password through User.UserPswEdit,
 * toasts the server's return code, and on success clears the saved password in the "login"
 * preferences and closes.
 */
package cn.ralrotra.client55216;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.ralrotra.client55216.api.Model;
import cn.ralrotra.client55216.api.User;

public class ChangePasswordActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpwd);
        final EditText oldpwd = (EditText)findViewById(R.id.oldpwd);
        final EditText newpwd = (EditText)findViewById(R.id.newpwd);
        Button mpwdconfirm = (Button)findViewById(R.id.mpwdconfirm);
        mpwdconfirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					String oldpassword = oldpwd.getText().toString();
					String newpassword = newpwd.getText().toString();
					// This call runs straight from the click handler, on the UI thread, and any
					// exception it throws ends in the catch below, which toasts its message.
					Model.APIStatus result = User.UserPswEdit(ChangePasswordActivity.this, oldpassword, newpassword);
					String returnCode = result.Status.ReturnCode;
					Toast.makeText(ChangePasswordActivity.this, returnCode, Toast.LENGTH_LONG).show();
					if(result.Status.Status){
				    	SharedPreferences settings = getSharedPreferences("login", Activity.MODE_PRIVATE);
				    	SharedPreferences.Editor editor = settings.edit();
				    	// The stored password is blanked rather than set to the new value.
				    	editor.putString("password",  "");
				    	editor.commit();
						finish();
					}
				} catch(Exception e){
					Toast.makeText(ChangePasswordActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
        });
    }
}
