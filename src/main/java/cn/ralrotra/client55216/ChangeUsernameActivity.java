/*
 * Username-change screen: on click, the current password and new name are sent through
 * User.UserNameEdit on a worker thread and the return code is toasted. On success, the returned
 * login string replaces URLParam.LoginStr and, together with the new name, is saved to the "login"
 * preferences before the screen closes.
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
import cn.ralrotra.client55216.api.URLParam;
import cn.ralrotra.client55216.api.User;

public class ChangeUsernameActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cname);
        final EditText cpwd = (EditText)findViewById(R.id.cpwd);
        final EditText newname = (EditText)findViewById(R.id.newname);
        Button mnameconfirm = (Button)findViewById(R.id.mnameconfirm);
        mnameconfirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Both fields are read on the UI thread before the worker starts, and they are
				// final so the Runnable can capture them.
				final String password = cpwd.getText().toString();
				final String username = newname.getText().toString();
				// The server call runs on its own thread; what it shows runs on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						try{
							Model.LoginStatusInfo result = User.UserNameEdit(ChangeUsernameActivity.this, password, username);
							final String returnCode = result.Status.ReturnCode;
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(ChangeUsernameActivity.this, returnCode, Toast.LENGTH_LONG).show();
								}
							});
							if(result.Status.Status){
								// Both the shared static login string and its saved "loginstr"
								// copy are replaced, so the static value and the one
								// ContentActivityGroup reloads from preferences stay the same.
								URLParam.LoginStr = result.LoginStr;
						    	SharedPreferences settings = getSharedPreferences("login", Activity.MODE_PRIVATE);
						    	SharedPreferences.Editor editor = settings.edit();
						    	editor.putString("loginstr", result.LoginStr);
						    	editor.putString("username", username);
						    	editor.commit();
								finish();
							}
						} catch(final Exception e){
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(ChangeUsernameActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}).start();
			}
        });
    }
}
