/*
 * Shows the login form and, when the login button is tapped, sends the trimmed user name and the
 * password to User.login. On success it publishes the returned login string in URLParam.LoginStr
 * and saves it with the name in the private "login" preferences. It then finishes with RESULT_OK
 * so the screen that started it can react. On a refusal or an exception the screen stays open and
 * shows the reason as a toast.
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

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		final EditText username=(EditText)findViewById(R.id.username);
		final EditText password=(EditText)findViewById(R.id.password);
		Button login=(Button)findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					// Only the name is trimmed. The password goes to the server exactly as typed,
					// so leading or trailing spaces in it count.
					String tmpusername=username.getText().toString().trim();
					// The call runs inside the click handler on the main thread. Any exception it
					// throws, a network failure included, ends up in the catch below.
					Model.LoginStatusInfo lsi=User.login(LoginActivity.this, tmpusername, password.getText().toString());
					if (lsi.Status.Status)
					{
						// Setting the login string in memory lets later requests in this process
						// use it at once. The preferences copy lets it survive a restart.
						URLParam.LoginStr=lsi.LoginStr;
						SharedPreferences.Editor editor = getSharedPreferences("login", Activity.MODE_PRIVATE).edit();
						editor.putString("loginstr", lsi.LoginStr);
						editor.putString("username", tmpusername);
						// The password is saved as empty, so a normal login keeps no password on
						// the device.
						editor.putString("password", "");
						// commit writes synchronously, so the values are stored before the caller
						// receives RESULT_OK.
						editor.commit();
						LoginActivity.this.setResult(RESULT_OK);
						LoginActivity.this.finish();
					}
					else
					{
						// The server's ReturnCode becomes the toast text, and the screen stays
						// open so the user can try again.
						Toast.makeText(LoginActivity.this, lsi.Status.ReturnCode, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// Any failure of the login call or of reading its result is reported by its
					// message, and the screen stays open.
					Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
	    });
	}
}
