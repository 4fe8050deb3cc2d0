/*
 * Sends blocking HTTP GET and POST requests through one shared, pooled Apache HttpClient and
 * returns the response body as a String, or as a raw entity through go. The static block builds
 * the client and its thread-safe connection pool once, and every public method uses that client.
 * Each request gets its timeouts, optional charset and extra headers in prepareHeader before it is
 * sent. processRequest sends the request and keeps the entity only on status 200; process then
 * decodes that entity into text. Any failure gives null.
 */
package com.bravibex.mall.update;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	public static final String CHARSET_GBK = "GBK";
	public static final String CHARSET_UTF_8 = "UTF-8";

	/**
	 * Counted in seconds, as prepareHeader multiplies both timeouts by 1000; the static block
	 * passes the raw numbers to the client-wide params instead.
	 */
	private static final int CONNECT_TIMEOUT = 20;
	private static final int READ_TIMEOUT = 10;
	private static ThreadSafeClientConnManager connectionManager;
	private static DefaultHttpClient httpClient;
	private static final String TAG = "HttpUtil";

	static {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				CONNECT_TIMEOUT);
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		// The client-wide socket timeout is set from CONNECT_TIMEOUT, so it ends as 20, replacing
		// the 10 set just above; prepareHeader sets both timeouts again on each request.
		HttpConnectionParams.setSoTimeout(params, CONNECT_TIMEOUT);
		
		// A caller waits at most 5000 ms for a free pooled connection: up to 100 per host route
		// and 150 in total.
		ConnManagerParams.setTimeout(params, 5000);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(100));
		ConnManagerParams.setMaxTotalConnections(params, 150);

		connectionManager = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		httpClient = new DefaultHttpClient(connectionManager, params);
		// Zero retries with no resend of requests already sent, so a failed request reaches the
		// caller's catch blocks at once.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
	}

	/**
	 * 提交一个表单
	 */

	public static String formPost(String url, Map<String, String> map) {
		return formPost(url, map, null);
	}

	/**
	 * 提交一个表单
	 */

	public static String formPost(String url, Map<String, String> map,
			Map<String, String> headers) {
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> formparams = new LinkedList<NameValuePair>();
		// Each map entry becomes one form field, in the map's iteration order; a null map throws
		// here, before any request is made.
		Iterator<String> its = map.keySet().iterator();
		String key;
		while (its.hasNext()) {
			key = its.next();
			formparams.add(new BasicNameValuePair(key, map.get(key)));
		}

		// No charset is passed, so process decodes the reply with the charset the response
		// declares, or the library default.
		prepareHeader(httpPost, null, headers);

		// If UTF-8 is rejected, the error is only logged and the POST goes out with no body.
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(formparams, CHARSET_UTF_8));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e + "");
		}

		return process(httpPost, null);
	}

	public static String formPost(String url, List<NameValuePair> formparams) {

		HttpPost httpPost = new HttpPost(url);

		prepareHeader(httpPost, null, null);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(formparams,
					CHARSET_UTF_8));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e + "");
		}

		return process(httpPost, null);
	}

	/**
	 * post请求
	 * 
	 * @param url
	 * @param data
	 *            需要提交的数据
	 * @return
	 */
	public static String post(String url, String data) {
		return post(url, data, CHARSET_UTF_8);
	}

	public static String post(String url, String data, String charSet) {

		HttpPost httpPost = new HttpPost(url);

		prepareHeader(httpPost, null, null);

		try {
			// The body is encoded with charSet; an unknown charset is logged and the request is
			// sent without a body.
			httpPost.setEntity(new StringEntity(data, charSet));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e + "");
		}

		return process(httpPost, null);
	}

	/**
	 * 普通的get请求
	 * 
	 * @param url
	 * @return
	 */
	public static String get(String url) {
		return get(url, null, null);
	}

	/**
	 * 普通的get请求，添加指定的header头
	 * 
	 * @param url
	 * @param headers
	 * @return
	 */
	public static String get(String url, Map<String, String> headers) {
		return get(url, null, headers);
	}

	/**
	 * 普通的get请求
	 * 
	 * @param url
	 * @param charSet
	 * @return
	 */
	public static String get(String url, String charSet) {
		return get(url, charSet, null);
	}

	/**
	 * 普通的get请求，添加指定的header头
	 * 
	 * @param url
	 * @param charSet
	 * @param headers
	 * @return
	 */
	public static String get(String url, String charSet,
			Map<String, String> headers) {
		HttpGet httpGet = new HttpGet(url);
		// charSet is used twice: as the request's content-charset parameter and to decode the
		// reply in process.
		prepareHeader(httpGet, charSet, headers);

		return process(httpGet, charSet);
	}

	public static String execute(HttpRequestBase httpRequest, String charSet) {
		prepareHeader(httpRequest, charSet, null);

		return process(httpRequest, charSet);
	}

	/**
	 * 发送请求并获取返回值
	 * 
	 * @param httpRequest
	 * @param charSet
	 * @return
	 */
	public static HttpEntity go(HttpRequestBase httpRequest, String charSet) {
		prepareHeader(httpRequest, charSet, null);

		return processRequest(httpRequest);
	}

	/**
	 * 处理请求，返回实体
	 * 
	 * @param httpRequest
	 * @return
	 */
	public static HttpEntity processRequest(HttpRequestBase httpRequest) {

		HttpEntity entity = null;

		try {
			HttpResponse response = httpClient.execute(httpRequest);

			StatusLine status = response.getStatusLine();
			int state = status.getStatusCode();
			// Only 200 keeps the entity; for example, 404 or 500 aborts the request, which frees
			// the connection, logs the status and gives null.
			if (state == HttpStatus.SC_OK) {
				entity = response.getEntity();
			} else {
				httpRequest.abort();
				Log.e(TAG, "请求发生异常==> 状态码：" + state + ",  信息："
						+ status.getReasonPhrase());
			}
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "请求超时==> ", e);
			httpRequest.abort();
		} catch (Exception e) {
			httpRequest.abort();
			Log.e(TAG, "请求发生异常==> ", e);
		}

		return entity;
	}

	private static void prepareHeader(HttpRequestBase httpRequest,
			String charSet, Map<String, String> headers) {
		HttpParams httpParams = httpRequest.getParams();
		// Request-level parameters take precedence over the client's, so connect becomes 20 * 1000
		// = 20000 ms and read 10 * 1000 = 10000 ms.
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				CONNECT_TIMEOUT * 1000);// 连接超时
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT,
				READ_TIMEOUT * 1000);// 读取超时

		// Without a trim, a blank " " is stored here, while process trims it to length 0 and falls
		// back to default decoding.
		if (charSet != null && charSet.length() > 0) {
			httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, charSet);
		}

		// 添加HEADER信息
		if (headers != null) {
			Iterator<String> its = headers.keySet().iterator();
			String key;
			while (its.hasNext()) {
				key = its.next();
				httpRequest.addHeader(key, headers.get(key));
			}
		}
	}

	private static String process(HttpRequestBase httpRequest, String charSet) {
		try {
			HttpEntity entity = processRequest(httpRequest);

			if (entity != null) {

				// The reply is decoded with a non-blank charSet when one is given, else with the
				// response's own charset or the library default.
				if (charSet != null && charSet.trim().length() >= 1) {
					return EntityUtils.toString(entity, charSet);
				}
				return EntityUtils.toString(entity);
			}
		} catch (Exception e) {
			httpRequest.abort();
			Log.e(TAG, e + "");
		}

		return null;
	}
}
