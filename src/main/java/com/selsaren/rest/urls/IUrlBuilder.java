package com.selsaren.rest.urls;

/**
 * Builds the URLs of the server's APIs, segment by segment in call order: for example
 * <code>withPrefix("jwt").asRestUrl().withVersion("1").build()</code> gives "/jwt/rest/v1".
 */
public interface IUrlBuilder {

	/** A URL that can be built, or extended with a path. */
	interface IBuildableWithVersion {

		/**
		 * @param path a path to append
		 * @return this builder
		 */
		IBuildableWithVersion addPath(String path);

		/** @return the URL, with a leading slash and no trailing one */
		String build();
	}

	/** A REST or websocket URL, that can take a version. */
	interface IBuildableApi extends IBuildableWithVersion {

		/**
		 * @param version the version, appended as "v" + version
		 * @return this builder
		 */
		IBuildableWithVersion withVersion(String version);
	}

	/** A URL that can name a service, and become a REST or websocket URL. */
	interface IForService extends IBuildableWithVersion {

		/**
		 * @param service the service's namespace
		 * @return this builder
		 */
		IForService forService(String service);

		/** @return this builder, with the "rest" segment */
		IBuildableApi asRestUrl();

		/** @return this builder, with the "ws" segment */
		IBuildableApi asWsUrl();
	}

	/** A URL that can take a prefix. */
	interface IForPrefix extends IForService {

		/**
		 * @param prefix a prefix, such as a namespace
		 * @return this builder
		 */
		IForPrefix withPrefix(String prefix);
	}

	/** A new URL. */
	interface IBuilder extends IForPrefix {
	}
}
