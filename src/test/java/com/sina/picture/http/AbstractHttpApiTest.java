/*
 * Tests the HTTP layer against an in-process JDK HttpServer that is started on a free loopback
 * port before each test and stopped after it. Its handler records each request's method and URI in
 * seen and its body in bodies, in arrival order. It then answers by the path's ending: 404 for
 * missing.php, a GBK-encoded JSON array for topics.php, fixed JSON for login and upload, and a
 * version reply for anything else. The upload and login tests aim at the app's fixed host. They
 * point the http.proxyHost and http.proxyPort properties at this server, so those requests arrive
 * here with absolute URIs, and they restore the properties in finally.
 */
package com.sina.picture.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sina.picture.domain.Group;
import com.sina.picture.domain.Msg;
import com.sina.picture.domain.Topic;
import com.sina.picture.domain.Version;
import com.sina.picture.error.AutoException;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.parser.MsgParser;
import com.sina.picture.parser.TopicParser;
import com.sina.picture.parser.VersionParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Requests against a small server on 127.0.0.1. The default ProxySelector sends 127.* direct, so
 * the build's http.proxyHost setting does not apply to these addresses.
 */
public class AbstractHttpApiTest {

	private HttpServer server;
	private String base;
	/**
	 * JUnit makes a new instance for each test, so these lists start empty and index 0 is that
	 * test's first request.
	 */
	private final List<String> seen = new ArrayList<String>();
	private final List<byte[]> bodies = new ArrayList<byte[]>();
	private final HttpApi api = new HttpApiImpl(AbstractHttpApi.createHttpClient());

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				seen.add(ex.getRequestMethod() + " " + ex.getRequestURI());
				// The body is read in full before the reply is sent, so the client's upload is
				// consumed and can be checked later.
				bodies.add(readAll(ex));
				String path = ex.getRequestURI().getPath();
				if (path.endsWith("missing.php")) {
					reply(ex, 404, "{}".getBytes("UTF-8"));
				} else if (path.endsWith("topics.php")) {
					// Encoded as GBK, so the parser must decode it as GBK; read as UTF-8 the
					// Chinese text would come out garbled.
					reply(ex, 200, "[{\"txt\":\"话题一\"},{\"txt\":\"话题二\"}]".getBytes("GBK"));
				} else if (path.endsWith("login.php")) {
					reply(ex, 200, "{\"login_result\":\"suc\",\"uid\":\"7\"}".getBytes("UTF-8"));
				} else if (path.endsWith("upload.php")) {
					reply(ex, 200, "{\"result\":\"suc\"}".getBytes("UTF-8"));
				} else {
					// Every other path, version.php included, gets this reply with update "1".
					reply(ex, 200, "{\"update\":\"1\",\"txt\":\"新版本\"}".getBytes("UTF-8"));
				}
			}
		});
		server.start();
		// Ends in a slash, so each test appends just the file name.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void statusOtherThan200IsAutoException() throws Exception {
		// More failures than the pool has connections per host: each must give its connection back.
		for (int i = 0; i < 3; i++) {
			try {
				api.doHttpRequest(api.createHttpGet(base + "missing.php"), new VersionParser());
				fail("404 parsed");
			} catch (AutoException expected) {
				// The exception's message carries the status code.
				assertTrue(expected.getMessage().contains("404"));
			}
		}
		// A success after three failures shows that each failed request left the client able to
		// open another connection.
		assertTrue(((Version) api.doHttpRequest(api.createHttpGet(base + "version.php"),
				new VersionParser())).isUpdate());
	}

	@Test
	public void bodyIsReadInTheParserCharset() throws Exception {
		GroupParser<Topic> gbk = new GroupParser<Topic>(new TopicParser());
		// The charset is taken from this field of the parser.
		gbk.ENCODE = "GBK";
		Group<?> topics = (Group<?>) api.doHttpRequest(api.createHttpGet(base + "topics.php",
				new BasicNameValuePair("type", "1"), new BasicNameValuePair("q", "a b")), gbk);
		assertEquals("话题二", ((Topic) topics.get(1)).getName());
		// The space in "a b" goes out form-encoded as '+'.
		assertEquals("GET /topics.php?type=1&q=a+b", seen.get(0));

		// Any other parser reads UTF-8.
		Version version = (Version) api.doHttpRequest(api.createHttpGet(base + "version.php"),
				new VersionParser());
		assertEquals("新版本", version.getTxt());
	}

	@Test
	public void uploadPostsFieldsAndPictureToTheFixedHostThroughTheProxySetting() throws Exception {
		File picture = File.createTempFile("upload", ".jpg");
		picture.deleteOnExit();
		OutputStream out = new FileOutputStream(picture);
		out.write("JPEGBYTES".getBytes("UTF-8"));
		out.close();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", "42");
		// Already percent-encoded; the test expects it in the body unchanged (see below).
		params.put("title", "%C4%E3%BA%C3");

		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		// The previous values are saved above and put back in finally, so later tests see the
		// build's own settings.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			Msg msg = (Msg) api.upload(params, picture.getPath(), new MsgParser());
			assertEquals(1, msg.getCode());
		} finally {
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
		}
		// The absolute URI in the request line shows that the request came through the proxy
		// setting to this server.
		assertEquals("POST http://photo.carpics.example/interface/iphone/iphoto/upload.php", seen.get(0));
		// ISO-8859-1 maps each byte to exactly one char, so the multipart body's bytes survive the
		// conversion to a string.
		String body = new String(bodies.get(0), "ISO-8859-1");
		assertTrue(body.contains("name=\"uid\"") && body.contains("42"));
		assertTrue(body.contains("name=\"title\"") && body.contains("%C4%E3%BA%C3"));
		// The file travels as the part "pic", under the temp file's own name.
		assertTrue(body.contains("name=\"pic\"; filename=\"" + picture.getName() + "\""));
		assertTrue(body.contains("JPEGBYTES"));
	}

	@Test
	public void loginSendsNameAndPasswordInThePostBodyNotTheUrl() throws Exception {
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// The returned id comes from the reply's "uid" field, "7".
			assertEquals("7", new AutoHttpApi().login("chezhu", "123456").getId());
		} finally {
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
		}
		assertEquals("POST http://photo.carpics.example/interface/iphone/iphoto/login.php", seen.get(0));
		// The credentials travel as a form-encoded body; the request URI checked above has no
		// query.
		assertEquals("username=chezhu&password=123456", new String(bodies.get(0), "UTF-8"));
	}

	private static void restore(String key, String value) {
		// Null means the property was unset before; System.setProperty throws NullPointerException
		// on a null value, so it is cleared instead.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	private static byte[] readAll(HttpExchange ex) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Reads until read returns -1 at the end of the stream.
		while ((len = ex.getRequestBody().read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		// Passing the exact length sends a Content-Length header; a length of 0 would mean
		// chunked, but every reply here has at least two bytes.
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		// Closing ends the exchange, so the client sees the complete response.
		ex.close();
	}
}
