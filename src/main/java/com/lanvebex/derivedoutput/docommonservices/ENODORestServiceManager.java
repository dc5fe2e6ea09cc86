package com.lanvebex.derivedoutput.docommonservices;

import com.lanvebex.dojobservices.ENODOWebServiceConstants;
import com.matrixone.apps.framework.ui.UIUtil;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP session (its cookies) used with the Conversion Administration web service. The
 * service's address is the system property {@value #SERVICE_URL_PROPERTY}; with none set there is
 * no service.
 */
public class ENODORestServiceManager {

	private static final Logger _log = LoggerFactory.getLogger(ENODORestServiceManager.class);

	/** The setting that gives the base address of the Conversion Administration service */
	public static final String SERVICE_URL_PROPERTY = ENODOWebServiceConstants.CONVERSIONADMIN + ".url";

	/** The HTTP sessions kept for each user */
	private static final Map<String, CookieManager> SESSIONS = new ConcurrentHashMap<>();

	private final Context context;
	private CookieManager session;

	public ENODORestServiceManager(Context context) {
		this.context = context;
	}

	/**
	 * @return the HTTP session (cookie store) kept for the context's user
	 */
	public CookieManager getENOHttpSessionCache() {
		// Sessions are keyed by user name, shared by every instance for that user, and kept for
		// the life of the JVM. computeIfAbsent gives concurrent callers for one user the same
		// CookieManager.
		return SESSIONS.computeIfAbsent(context.getUser(), user -> new CookieManager());
	}

	/**
	 * Sets the HTTP session whose cookies go with the requests to the service.
	 */
	public void setSessionForCookies(CookieManager httpSession) {
		// Passing null goes back to the user's session.
		session = httpSession;
	}

	/** @return the session set for the cookies, else the user's */
	private CookieManager cookies() {
		return session != null ? session : getENOHttpSessionCache();
	}

	/**
	 * @return the address of the Conversion Administration service, or null when none is set
	 */
	String getServiceURL() {
		String base = System.getProperty(SERVICE_URL_PROPERTY);
		// The CONVERSIONADMIN segment is appended after a "/", so a base address ending in "/"
		// gives a double slash.
		return UIUtil.isNullOrEmpty(base) ? null : base + "/" + ENODOWebServiceConstants.CONVERSIONADMIN;
	}

	/**
	 * Sends a request to the service with the session's cookies, and keeps the cookies it sets.
	 */
	HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		// A new client is built per request. Cookies carry over only through the shared
		// CookieManager. Connecting may take at most 5 s.
		HttpClient client = HttpClient.newBuilder().cookieHandler(cookies())
				.connectTimeout(Duration.ofSeconds(5)).build();
		// The 30 s timeout replaces any timeout the caller set on the builder.
		return client.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Asks the service; it answers with its session cookie when this session has none yet.
	 *
	 * @return the HTTP status of the answer, -1 when there is no service or it does not answer
	 */
	int askConversionAdmin() {
		String url = getServiceURL();
		if (url == null) {
			return -1;
		}
		try {
			// Any status is returned, not only 200. An HttpTimeoutException is an IOException, so
			// a timeout gives -1, as does a malformed address.
			return send(HttpRequest.newBuilder(URI.create(url)).GET()).statusCode();
		} catch (IOException | IllegalArgumentException e) {
			_log.warn("Conversion Administration service does not answer at {} : {}", url, e.toString());
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and -1 is returned.
			Thread.currentThread().interrupt();
		}
		return -1;
	}

	/**
	 * Takes the Conversion Administration service's session cookie into this session.
	 *
	 * @return true when the session holds a cookie of the service
	 */
	public boolean captureSessionForConversionAdmin() {
		// This request is made only for the cookies it brings back. Its status is ignored.
		askConversionAdmin();
		String url = getServiceURL();
		// True only when the store holds at least one cookie for the service's address.
		boolean captured = url != null && !cookies().getCookieStore().get(URI.create(url)).isEmpty();
		_log.debug("captureSessionForConversionAdmin : {}", captured);
		return captured;
	}
}
