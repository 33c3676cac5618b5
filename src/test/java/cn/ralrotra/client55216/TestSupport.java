package cn.ralrotra.client55216;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import apistub.ApiStub;
import cn.ralrotra.client55216.api.URLParam;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
		// Android 15 asks its SDK sandbox about every activity that an ActivityGroup embeds, through a
		// system context that Robolectric leaves null. The app's phones have no SDK sandbox: switch it off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// The user taps the screen: touch mode, so no list row is selected as with a trackball.
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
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
