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

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the API stand-in with fresh data, clears the app's static state, and waits for loads. */
public class TestSupport {

	/** Paths (lower case) that the app requested on the main thread since freshStart. */
	static final List<String> mainThreadCalls = new CopyOnWriteArrayList<>();

	/**
	 * Call before each test. start binds the port only once per JVM, so reset is what brings back
	 * the seed data.
	 */
	public static void freshStart() throws Exception {
		ApiStub.start(RuntimeEnvironment.getApplication().getString(R.string.ApiURL));
		ApiStub.reset();
		URLParam.LoginStr = "";
		main.loggedin = false;
		main.zidlist = null;
		// main's loaded field is set through reflection, so renaming it makes every test fail here
		// with NoSuchFieldException.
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
		// HttpURLConnection asks the default ProxySelector on the thread that connects.
		mainThreadCalls.clear();
		Thread mainThread = Looper.getMainLooper().getThread();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Only requests made on the main looper's thread are recorded, so tests can
				// compare lower-case paths against this list.
				if (Thread.currentThread() == mainThread) mainThreadCalls.add(uri.getPath().toLowerCase());
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Results from background loads only arrive once the main looper runs, so the
			// condition is checked after each idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			// The condition may be called many times; an exception it throws ends the wait at
			// once.
			Thread.sleep(20);
		}
	}
}
