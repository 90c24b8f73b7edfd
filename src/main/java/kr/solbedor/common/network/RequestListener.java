package kr.solbedor.common.network;

import kr.solbedor.common.data.SolbedorAdsData;

/**
 * Result callbacks of AsyncHttpRequest, called on the main thread.
 */
public interface RequestListener {

	/**
	 * The initialize request answered with a certified response.
	 */
	void onStringRequestCompleted(String url, SolbedorAdsData data);

	/**
	 * The image under key was set on its view, from the cache or from url.
	 */
	void onDownloadRequestCompleted(String key, String url);

	/**
	 * The request to url failed; e describes why, or is null.
	 */
	void onRequestError(String url, String e);
}
