/*
 * Base class for HTTP calls on top of the Apache HttpClient, with one client per instance. A
 * subclass describes a call as an HttpRequest and runs it with the blocking execute, or with
 * executeAsync, which hands it and a main-looper Handler to an AsyncExecutor and starts it.
 * execute builds a fresh GET or POST per attempt, checks connectivity, sends it, unwraps gzip
 * bodies and calls the onResponse hook before returning the Response, retrying failures after a
 * delay. The request being sent sits in a volatile field so cancel can abort it from another
 * thread.
 */
package payment.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

// http client utility

/**
 * Provides an HTTP client utility.
 * 
 */
public abstract class UrlUtil {

	public static String userAgent;

	protected Context context;

	private HttpClient client;
	private volatile HttpRequestBase request;

	/** When set, replaces the scheme and host of every server address the SDK builds. */
	private static String customBaseUrl;

	public static void setCustomBaseUrl(String customBaseUrl) {
		UrlUtil.customBaseUrl = customBaseUrl;
	}

	public static Uri.Builder uriBuilder(String url) {
		Uri uri = Uri.parse(url);
		if (customBaseUrl != null) {
			Uri base = Uri.parse(customBaseUrl);
			return uri.buildUpon().scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority());
		}
		return uri.buildUpon();
	}

	public UrlUtil(Context context) {
		super();
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Stale-connection checking is off, redirects are followed and sockets use an 8 KB buffer;
		// timeouts are set per request in execute.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);
		HttpClientParams.setRedirecting(params, true);
		client = new DefaultHttpClient(params);
		this.context = context;
	}

	public void executeAsync(HttpRequest req) {
		final Handler handler = new Handler(Looper.getMainLooper());
		AsyncExecutor task = new AsyncExecutor(this, req, handler);
		task.start();
	}
	
	public void cancel() {
		// Before the first attempt builds its request there is none to abort.
		if (request != null) request.abort();
	}
	
	/**
	 * Parts are joined with no separator before hashing, so ("ab", "c") and ("a", "bc") both hash
	 * the string "abc".
	 */
	protected final String concatParts(String... parts) {
		StringBuilder params = new StringBuilder();
		for (String part : parts) {
			params.append(part);
		}
		return StringHasher.hash(params.toString());
	}

	/**
	 * Override to get direct access to the InputStream of the content.
	 * 
	 * @param response
	 * @throws IOException
	 */
	protected void onResponse(Response response) throws IOException {
	}
	
	/**
	 * Override to do something after execution completes. Response details
	 * are available in the response parameter.
	 * 
	 * @param response
	 */
	protected void onComplete(Response response) {
	}

	protected Response execute(HttpRequest req) {
		// Only the exact string POST selects POST; a null or any other method sends GET.
		boolean postRequest = req.method != null && req.method.equals("POST");

		// Both timeouts go onto the shared client's params, so they stay in force on this instance
		// until the next execute overwrites them.
		HttpConnectionParams.setConnectionTimeout(client.getParams(),
				req.timeout);
		HttpConnectionParams
				.setSoTimeout(client.getParams(), req.timeout);

		final ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Network state is read once, so every attempt in the loop below uses this same snapshot.
		NetworkInfo info = cm.getActiveNetworkInfo();

		// i counts attempts from 0; the loop ends only by returning, either a Response on success
		// or an error Response once retries are used up.
		for (int i = 0; ; i++) {
			if (postRequest) {
				HttpPost post =	new HttpPost(req.url);
				if (req.params != null && req.params.size() > 0) {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>(
							req.params.size());
					for (Object o : req.params.entrySet()) {
						@SuppressWarnings({ "unchecked", "rawtypes" })
						Map.Entry<String, String> e = (Map.Entry) o;
						nvps.add(new BasicNameValuePair(e.getKey(), e.getValue()));
					}
					try {
						// Params are sent as a UTF-8 form body; if that encoding is refused the
						// POST goes out with no body.
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,
								"UTF-8");
						StringBuilder paramsLog = new StringBuilder();
						String separator ="";
						post.setEntity(entity);
						
						for(NameValuePair pair : nvps){
							paramsLog.append(separator);
							paramsLog.append(pair.toString());
							separator = "&";
						}
						Logger.debug.debug(paramsLog.toString());
					} catch (UnsupportedEncodingException e) {
						Logger.logError("UTF8 is not supported for some reason.");
					}
				}
				
				request =  post;
			} else {
				if (req.params != null && req.params.size() > 0) {
					Uri.Builder urlBuilder = Uri.parse(req.url).buildUpon();
					for (Object o : req.params.entrySet()) {
						@SuppressWarnings({ "unchecked", "rawtypes" })
						Map.Entry<String, String> e = (Map.Entry) o;
						urlBuilder.appendQueryParameter(e.getKey(), e.getValue());
					}
					request =  new HttpGet(URI.create(urlBuilder.build().toString()));
				} else {
					request =  new HttpGet(req.url);
				}
			}

			if (userAgent != null) {
				request.setHeader("User-Agent", userAgent);
			}
			request.setHeader("Accept-Encoding", "gzip");

			HttpResponse response = null;
			InputStream content = null;
			try {
				// A null or disconnected network fails before any I/O with a ServiceException; if
				// it reports itself fatal the catch returns without retrying.
				if (info == null || info.getState() == NetworkInfo.State.DISCONNECTED) {
					Logger.debug.warn("Request aborted, not connected to a network.");
					throw new ServiceException(true, -2, "current data connectivity is in disconnected state");
				}
				
				Logger.debug.debug("Firing " + (postRequest? "POST" : "GET") + " request to " + req.url);
				response = client.execute(request);
				HttpEntity entity = response.getEntity();
				Header contentEncoding = entity != null ? entity.getContentEncoding() : null;

				Response resp = null;
				// Only a Content-Encoding of exactly gzip is unwrapped; the stream is left open
				// for onResponse and the caller to read.
				if (contentEncoding != null && "gzip".equals(contentEncoding.getValue())) {
					content = new GZIPInputStream(entity.getContent());
					resp = new Response(content, response.getStatusLine().getStatusCode(), response.getAllHeaders());
				} else {
					content = entity != null ? entity.getContent() : null;
					resp = new Response(content, response.getStatusLine().getStatusCode(), response.getAllHeaders());
				}
				
				response.getAllHeaders();

				// onResponse runs inside the try, so an IOException it throws, such as a parse
				// failure, is handled like a network error and can cause the request to be sent
				// again.
				onResponse(resp);
				return resp;
			} catch (IOException e) {
				// With retries 3, attempts run at i = 0, 1 and 2 and the third failure returns;
				// retries of 0 or 1 allow one attempt. The error Response has status -1 and
				// carries the exception.
				if (i >= req.retries - 1 || (e instanceof ServiceException && ((ServiceException) e).isFatal())) {
					// Releases the connection, as before a retry.
					request.abort();
					return new Response(e);
				}
				try {
					// If the failure came before any response existed, response is null and the
					// resulting exception is swallowed by the empty catch.
					response.getEntity().consumeContent();
					response.getEntity().getContent().close();
				} catch (Exception ignored) {
					// nop
				}

				request.abort();

				// Attempt failed, wait and retry in case it's a transient failure
				try {
					// retryDelay is in milliseconds; an interrupt only cuts the wait short and the
					// next attempt still runs.
					Thread.sleep(req.retryDelay);
				} catch (InterruptedException ignored) {
					// nop
				}
			}
		}
	}

	/**
	 * Describes one call: retries is the total number of attempts, timeout the connect and read
	 * timeout in milliseconds, retryDelay the pause between attempts. The shorter constructors
	 * default to 3 attempts, 5000 ms, 2000 ms and GET.
	 */
	public static class HttpRequest {

		protected int retries;
		protected int timeout;
		protected Map params;
		protected int retryDelay;
		protected String url;
		protected String method;

		public HttpRequest(String url){
			this(url, null, 3, 5000, 2000, "GET");
		}
		
		public HttpRequest(String url, int retries, int timeout){
			this(url, null, retries, timeout, 2000, "GET");
		}
		
		public HttpRequest(String url, Map params, int retries, int timeout, int retryDelay){
			this(url, params, retries, timeout, retryDelay, "GET");
		}

		public HttpRequest(String url, Map params, int retries, int timeout,
				int retryDelay, String method) {
			super();
			this.url = url;
			this.params = params;
			this.retries = retries;
			this.timeout = timeout;
			this.retryDelay = retryDelay;
			this.method = method;
		}
	}
	
	/**
	 * Copies in 4 KB chunks until end of stream; neither stream is closed or flushed here.
	 */
	protected static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		final int BUFFER_SIZE = 4 * 1024;
		byte[] b = new byte[BUFFER_SIZE];
		int read;
		while ((read = input.read(b)) != -1) {
			output.write(b, 0, read);
		}
	}

	/**
	 * Result of execute: either an HTTP status with the body stream and headers, or status -1 with
	 * the IOException that ended the last attempt and no stream or headers.
	 */
	public static final class Response {
		
		public int statusCode;
		public InputStream stream;
		public IOException error;

		public Response(InputStream stream, int status, Header[] headers) {
			this(stream, status, null, headers);
		}
		
		public Response(IOException exception) {
			this(null, -1, exception, null);
		}
		
		private Response(InputStream stream, int status, IOException exception, Header[] headers) {
			super();
			this.stream = stream;
			this.statusCode = status;
			this.error = exception;

			// Headers are copied into two parallel arrays indexed alike; with no headers both stay
			// null and getHeader returns null.
			if (headers != null) {
				headerNames = new String[headers.length];
				headerValues = new String[headers.length];
				for (int i = 0; i < headers.length; i++) {
					headerNames[i] = headers[i].getName();
					headerValues[i] = headers[i].getValue();
				}
			}
		}
		
		/**
		 * Get specified header value by name. No case sensitivity applied.
		 * 
		 * @param name header to get
		 * @return null if not found.
		 */
		public String getHeader(String name) {
			return getHeader(name, false);
		}
		
		/**
		 * Get specified header value by name.
		 * 
		 * @param name header to get
		 * @param caseSensitive apply case sensitive check
		 * @return null if not found.
		 */
		public String getHeader(String name, boolean caseSensitive) {

			if (TextUtils.isEmpty(name) || headerNames == null || headerValues == null) {
				return null;
			}

			if (headerNames.length != headerValues.length) {
				return null;
			}
			
			for (int i = 0; i < headerNames.length; i++) {
				// Headers are scanned in response order and the first match wins; an exact-case
				// match always counts, a case-differing one only when caseSensitive is false.
				if (name.equals(headerNames[i]) || (!caseSensitive && name.equalsIgnoreCase(headerNames[i]))) {
					return headerValues[i];
				}
			}
			return null;
		}
		
		public String[] headerNames;
		public String[] headerValues;
	}
}
