package cn.ralrotra.client55216;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apistub.ApiStub;
import cn.ralrotra.client55216.api.URLParam;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Starts the API stand-in with fresh data, clears the app's static state, and waits for loads. */
public class TestSupport {

	public static void freshStart() throws Exception {
		ApiStub.start(RuntimeEnvironment.getApplication().getString(R.string.ApiURL));
		ApiStub.reset();
		URLParam.LoginStr = "";
		main.loggedin = false;
		main.zidlist = null;
		Field loaded = main.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
