/*
 * TestServer records the last method, headers and body, so each case checks the request HttpUtil
 * sent as well as its result. Cases cover choosing a charset for decoding and encoding, form and
 * raw posts, caller-built requests, and null results for a non-200 answer and a refused
 * connection.
 */
package com.bravibex.mall.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravibex.mall.TestServer;

import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	/**
	 * GBK bytes differ from UTF-8's for the same text, which tells a forced charset from a
	 * declared or default one.
	 */
	private static final Charset GBK = Charset.forName("GBK");
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void getDecodesWithGivenCharsetElseTheDeclaredOneAndSendsHeaders() {
		// The /gbk answer declares no charset, so it decodes right only through the CHARSET_GBK
		// argument.
		server.answer("/gbk", 200, "text/plain", "商城".getBytes(GBK));
		server.answer("/utf8", 200, "text/plain; charset=utf-8", "商城".getBytes(UTF_8));

		assertEquals("商城", HttpUtil.get(server.url("/gbk"), HttpUtil.CHARSET_GBK,
				Collections.singletonMap("X-Token", "abc")));
		assertEquals("abc", server.lastHeaders.getFirst("X-Token"));
		assertEquals("GET", server.lastMethod);
		// The one-argument get must take the charset the content type declares.
		assertEquals("商城", HttpUtil.get(server.url("/utf8")));
	}

	@Test
	public void postsSendFormsAsUtf8AndRawBodiesInTheirCharset() {
		server.answer("/post", 200, "text/plain; charset=utf-8", "ok".getBytes(UTF_8));

		Map<String, String> form = Collections.singletonMap("name", "商 城");
		assertEquals("ok", HttpUtil.formPost(server.url("/post"), form,
				Collections.singletonMap("X-Token", "abc")));
		// Form values are URL-encoded from their UTF-8 bytes, the space becoming a plus sign.
		assertEquals("name=%E5%95%86+%E5%9F%8E", new String(server.lastBody, UTF_8));
		assertEquals("abc", server.lastHeaders.getFirst("X-Token"));
		assertTrue(server.lastHeaders.getFirst("Content-Type")
				.startsWith("application/x-www-form-urlencoded"));

		// The NameValuePair overload keeps the list's order in the body.
		HttpUtil.formPost(server.url("/post"), Arrays.<NameValuePair> asList(
				new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "商")));
		assertEquals("a=1&b=%E5%95%86", new String(server.lastBody, UTF_8));

		assertEquals("ok", HttpUtil.post(server.url("/post"), "{\"k\":\"商城\"}", HttpUtil.CHARSET_GBK));
		assertEquals("POST", server.lastMethod);
		// The raw body was encoded with the given charset, so it reads back only as GBK.
		assertEquals("{\"k\":\"商城\"}", new String(server.lastBody, GBK));
	}

	@Test
	public void callerBuiltRequestsReturnBodyOrEntity() throws Exception {
		server.answer("/data", 200, "text/plain", "商城".getBytes(UTF_8));

		assertEquals("商城", HttpUtil.execute(new HttpGet(server.url("/data")), HttpUtil.CHARSET_UTF_8));
		// go returns the response entity itself for the caller to read, here with null as its
		// second argument.
		assertEquals("商城", EntityUtils.toString(
				HttpUtil.go(new HttpPost(server.url("/data")), null), "UTF-8"));
		assertEquals("POST", server.lastMethod);
		// processRequest gives null for a path with no answer, which TestServer serves as 404.
		assertNull(HttpUtil.processRequest(new HttpGet(server.url("/missing"))));
	}

	@Test
	public void nonOkAnswerOrUnreachableServerGivesNull() throws Exception {
		// A 500 makes both get and formPost return null instead of the body.
		server.answer("/error", 500, "text/plain", "boom".getBytes(UTF_8));
		assertNull(HttpUtil.get(server.url("/error")));
		assertNull(HttpUtil.formPost(server.url("/error"), Collections.<String, String> emptyMap()));

		// Binding and closing a socket finds a port with nothing listening, so the connection is
		// refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		// The refused connection yields null rather than an exception.
		assertNull(HttpUtil.get("http://127.0.0.1:" + closedPort + "/"));
	}
}
