/*
 * Robolectric tests for the api helpers that reach the network: building image-show links, the
 * icon cache when a download fails, and WebIF's download retries and error reporting. The serve
 * helper starts a small socket server that answers each connection with a given raw HTTP reply.
 * That lets a test make one attempt fail and the next succeed, in a fixed order.
 */
package cn.ralrotra.client55216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import apistub.ApiStub;
import cn.ralrotra.client55216.api.Func;
import cn.ralrotra.client55216.api.Utility;
import cn.ralrotra.client55216.api.WebIF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The server calls of the api package: image links, the icon cache and the download retries. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	@Test
	public void imageLinksKeepAnAddressWithItsOwnParameters() {
		Context c = RuntimeEnvironment.getApplication();
		String u = "http://img.test/pic.jpg?w=1&h=2#top";
		// The original address, with its own query and fragment, must come back unchanged as the U
		// parameter of both overloads, so it has to be escaped when embedded.
		assertEquals(u, Uri.parse(Utility.GetImageShowURL(c, u, 64)).getQueryParameter("U"));
		assertEquals(u, Uri.parse(Utility.GetImageShowURL(c, u, 64, 48)).getQueryParameter("U"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void failedIconDownloadShowsTheAppIconAndCachesNothing() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String url = ApiStub.baseUrl() + "/files/nosuch.png";
		ImageView iv = new ImageView(c);
		// The image is set asynchronously, so the wait ends once any drawable is present.
		Func.setViewImage(c, iv, url);
		TestSupport.waitFor(() -> iv.getDrawable() != null);
		assertNotNull(((BitmapDrawable) iv.getDrawable()).getBitmap());
		// The cache file name is ZHUI_ICONCACHE_ plus the MD5 hex of the URL, and a failed
		// download must not create it.
		assertFalse(c.getFileStreamPath("ZHUI_ICONCACHE_" + Func.EncodeMD5Hex(url)).exists());
	}

	/** A local server that answers its connections, in turn, with these raw replies; the last one repeats. */
	static String serve(String... replies) throws Exception {
		// Port 0 lets the system pick a free port. The backlog is 50 and the socket binds to
		// loopback only.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// Connection i gets reply i. After the last reply, every further connection gets the
			// last one again.
			for (int i = 0; ; i++) {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					while (!in.readLine().isEmpty()) ;
					s.getOutputStream().write(replies[Math.min(i, replies.length - 1)].getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
					// Any error, including a closed server socket, ends the thread.
					return;
				}
			}
		});
		// A daemon thread never keeps the JVM running after the tests end.
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + ss.getLocalPort() + "/img";
	}

	@Test
	public void aRetriedDownloadKeepsOnlyTheAttemptThatSucceeded() throws Exception {
		// The first reply sends one chunk and then closes without the final chunk, so the first
		// attempt breaks mid-body. The second reply sends all five bytes.
		String url = serve("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nfirst\r\n",
				"HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 5\r\n\r\nwhole");
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download");
		WebIF.DownloadImageToCacheFile(url, new FileOutputStream(f));
		// The file must hold only "whole". Bytes from the failed attempt must not remain before
		// it.
		assertEquals("whole", new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void anErrorWithoutMessageIsRetriedAndReported() throws Exception {
		// A gzip header with an empty body makes decoding fail with an exception that has no
		// message. The same reply repeats on every retry.
		String url = serve("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Encoding: gzip\r\nContent-Length: 0\r\n\r\n");
		Exception e = assertThrows(Exception.class, () -> WebIF.GetJSONObject(url));
		// The reported error must start with the client's own network error text, not carry an
		// empty message.
		assertTrue(e.getMessage(), e.getMessage().startsWith("网络连接错误"));
	}
}
