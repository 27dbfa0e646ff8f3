/*
 * Lazily builds a single process-wide Apache HttpClient and returns that same instance to every
 * caller. Plain HTTP is registered on port 80 and SSL on port 443, and both share one thread-safe
 * connection manager.
 */
package com.sz.yundonging.ticket;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * 取验证码的线程与提交的线程共用一个 HttpClient，
 * 这样取图时服务器设下的会话 cookie 会随答案一起送回。
 */
public class HttpClientHelper {

	private static HttpClient mHttpClient;

	/**
	 * The method is synchronized so that two threads calling it for the first time cannot each
	 * build a client. A second DefaultHttpClient would keep its own cookie store, and the session
	 * cookie would be split between the two clients.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (mHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// The thread-safe manager lets the fetching thread and the submitting thread issue
			// requests through this one client at the same time.
			mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return mHttpClient;
	}
}
