package com.selsaren;

/**
 * URL helpers.
 */
public class QfsWebUtils {

	/**
	 * @param url a relative URL
	 * @param trailingSlash whether the result ends with a slash
	 * @return the URL with a leading slash, and with or without a trailing one ("jwt" gives "/jwt" or "/jwt/")
	 */
	public static String normalizeUrl(String url, boolean trailingSlash) {
		return url(trailingSlash, url);
	}

	/**
	 * @return the parts joined with single slashes, without a trailing slash
	 * @see #url(boolean, String...)
	 */
	public static String url(String... parts) {
		return url(false, parts);
	}

	/**
	 * Joins the parts with single slashes. A URL with a scheme ("http://h/ui/") keeps it; any other gets a leading
	 * slash.
	 *
	 * @param trailingSlash whether the result ends with a slash
	 * @param parts the parts to join
	 * @return the joined URL
	 */
	public static String url(boolean trailingSlash, String... parts) {
		String joined = String.join("/", parts);
		int start = joined.indexOf("://");
		String scheme = start < 0 ? "" : joined.substring(0, start + 3);
		StringBuilder url = new StringBuilder(scheme);
		for (String segment : joined.substring(scheme.length()).split("/+")) {
			if (!segment.isEmpty()) {
				if (scheme.isEmpty() || url.length() > scheme.length()) {
					url.append('/');
				}
				url.append(segment);
			}
		}
		if (trailingSlash || url.length() == 0) {
			url.append('/');
		}
		return url.toString();
	}
}
