/*
 * Registers a user from four text fields when the button is tapped. The fields are trimmed first,
 * and User.register is called directly inside the click handler, so the handler waits until it
 * returns. On success the returned login string goes into URLParam.LoginStr and into the private
 * "login" preferences along with the username. The screen then returns RESULT_OK and closes.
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

public class RegActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userreg);
		final EditText username=(EditText)findViewById(R.id.regname);
		final EditText password=(EditText)findViewById(R.id.regpassword);
		final EditText phone=(EditText)findViewById(R.id.regphone);
		final EditText email=(EditText)findViewById(R.id.regmail);
		final Button reg=(Button)findViewById(R.id.reg);
		reg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String tmpusername=username.getText().toString().trim();
				String tmppass=password.getText().toString().trim();
				String tmpphone=phone.getText().toString().trim();
				String tmpemail=email.getText().toString().trim();
				// Phone and email may be empty; if the username or password is blank, the tap does
				// nothing and shows no message.
				if (tmpusername!=null&&tmppass!=null&&!tmpusername.equals("")&&!tmppass.equals(""))
				{
					try {
						Model.LoginStatusInfo lsi=User.register(RegActivity.this, tmpusername, tmppass, tmpphone, tmpemail);
						// If registration fails, this screen stays open and shows nothing to the
						// user; if it throws, the error is shown.
						if (lsi.Status.Status)
						{
							// Kept in memory for the running process and also written to
							// preferences so that it persists after a restart.
							URLParam.LoginStr=lsi.LoginStr;
							SharedPreferences.Editor editor = getSharedPreferences("login", Activity.MODE_PRIVATE).edit();
							editor.putString("loginstr", lsi.LoginStr);
							editor.putString("username", tmpusername);
							// An empty password is saved, so the stored login rests on the login
							// string and the username.
							editor.putString("password", "");
							// commit writes synchronously, so the preferences are saved before the
							// screen finishes.
							editor.commit();
							RegActivity.this.setResult(RESULT_OK);
							RegActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The toast shows the exception message, which can be null.
						Toast.makeText(RegActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
	    });
	}
}
