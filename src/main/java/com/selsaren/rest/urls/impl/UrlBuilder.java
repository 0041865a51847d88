/*
 * A mutable builder whose every call adds one segment to a list and returns this same instance, so
 * reusing it after build keeps adding segments. build hands the list to QfsWebUtils.url, which
 * joins with single slashes, adds a leading slash and drops the trailing one; for example [jwt,
 * rest, v1] gives "/jwt/rest/v1".
 */
package com.selsaren.rest.urls.impl;

import com.selsaren.QfsWebUtils;
import com.selsaren.rest.urls.IUrlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends the segments in call order.
 */
public class UrlBuilder implements IUrlBuilder.IBuilder, IUrlBuilder.IBuildableApi {

	protected final List<String> segments = new ArrayList<>();

	protected UrlBuilder append(String segment) {
		segments.add(segment);
		return this;
	}

	@Override
	public UrlBuilder withPrefix(String prefix) {
		return append(prefix);
	}

	@Override
	public UrlBuilder forService(String service) {
		return append(service);
	}

	@Override
	public UrlBuilder asRestUrl() {
		return append("rest");
	}

	@Override
	public UrlBuilder asWsUrl() {
		return append("ws");
	}

	@Override
	public UrlBuilder withVersion(String version) {
		// A version "1" becomes the segment "v1".
		return append("v" + version);
	}

	@Override
	public UrlBuilder addPath(String path) {
		return append(path);
	}

	@Override
	public String build() {
		// With no segments, url appends a slash, so the result is "/".
		return QfsWebUtils.url(segments.toArray(new String[0]));
	}
}
