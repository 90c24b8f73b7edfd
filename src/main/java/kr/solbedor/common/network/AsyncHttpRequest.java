/*
 * Fetches ad images and the SDK initialize response on background tasks queued through the
 * inherited addTask and removeTask. download first tries a PNG file in the app cache directory
 * named by the key, counted as valid for one hour after its last modification. On a miss it queues
 * a task that downloads the image, saves it, applies it to the view on the main thread and
 * notifies the listener. setDefaultData queues a task that fetches JSON with the package name and
 * app key, builds SolbedorAdsData and reports success only when the response is certified. Each
 * task removes its own key from the queue in onPostExecute.
 */
package kr.solbedor.common.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import kr.solbedor.common.data.SolbedorAdsData;
import kr.solbedor.sdk.Const.SolbedorConst;
import kr.solbedor.sdk.Util.SolbedorUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpRequest extends AsyncQueueManger {
	/**
	 * Created lazily by getInstance with the first context passed; later contexts are ignored.
	 */
	public static AsyncHttpRequest instance = null;
	private Context mContext = null;

	/**
	 * AsyncHttpRequest의 생성자입니다.
	 * 
	 */
	public AsyncHttpRequest(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * AsyncHttpRequest 객체를 가져옵니다.
	 */
	public static AsyncHttpRequest getInstance(Context context) {
		if (instance == null) {
			instance = new AsyncHttpRequest(context);
		}
		return instance;
	}

	/**
	 * 캐시 또는 서버에서 이미지를 가져와 view에 설정합니다.
	 * 
	 * @param key
	 *            캐시 키
	 * @param url
	 *            이미지 주소
	 * @param requestListener
	 *            요청 콜백 listener
	 */
	public void download(final String key, final String url, final View view,
			final RequestListener requestListener) {

		Bitmap bitmap = loadCache(key);
		// On a hit the listener is called right away on the caller's thread, so requestListener
		// must not be null here, unlike the queued path which checks for null.
		if (bitmap != null) {
			// An ImageView gets the bitmap as its content; any other view gets it as a background
			// drawable.
			if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(bitmap);
			} else {
				view.setBackgroundDrawable(new BitmapDrawable(view.getContext()
						.getResources(), bitmap));
			}
			requestListener.onDownloadRequestCompleted(key, url);
		} else {
			AsyncDownloadTask task = new AsyncDownloadTask(key, url, view,
                    requestListener, false);
			addTask(task);
		}
	}

	/**
	 * Asynctask
	 * 
	 * 
	 */
	private class AsyncDownloadTask extends BaseAsyncTask {

		Bitmap bitmap;
		View targetView;
		RequestListener mListener;
		boolean useMemoryCache;
		boolean isDownloaded;

		public AsyncDownloadTask(String key, String url, View view,
				RequestListener listener, boolean useMemoryCache) {
			super(key, url);

			targetView = view;
			mListener = listener;
			this.useMemoryCache = useMemoryCache;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... param) {

			// url is the inherited field; an empty url leaves bitmap null, which onPostExecute
			// reports as an error.
			if (!TextUtils.isEmpty(url)) {
				bitmap = getImageFromURL(getUrl());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {

			// With a null listener the downloaded bitmap is neither saved nor shown; only
			// removeTask runs.
			if (mListener != null) {
				if (bitmap == null) {
					mListener.onRequestError(url, null);
				} else {
					// Saved before being shown, so another download with the same key within the
					// hour reads the file instead of the network.
					saveCache(key, bitmap);

					if (targetView instanceof ImageView) {
						((ImageView) targetView).setImageBitmap(bitmap);
					} else {
						targetView.setBackgroundDrawable(new BitmapDrawable(
								mContext.getResources(), bitmap));
					}

					mListener.onDownloadRequestCompleted(key, url);
				}
			}

			// Runs on every branch, so the key is released whether the download succeeded or
			// failed.
			removeTask(getKey());
		}

		private Bitmap getImageFromURL(String strImageURL) {
			Bitmap imgBitmap = null;
			URLConnection conn = null;

			try {
				URL url = new URL(strImageURL);
				conn = url.openConnection();
				conn.connect();

				// When the length is unknown (a chunked answer) this is -1, and BufferedInputStream
				// rejects a non-positive size, so the default 8192 is used then.
				int nSize = conn.getContentLength();
				if (nSize <= 0) nSize = 8192;
				BufferedInputStream bis = new BufferedInputStream(
						conn.getInputStream(), nSize);

				// decodeStream gives null for data that is not an image, which becomes an
				// onRequestError call.
				imgBitmap = BitmapFactory.decodeStream(bis);

				bis.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Closes the opened stream and the connection.
				if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
			}

			return imgBitmap;
		}
	}

	private String getCacheKeyFromUrl(String url) {
		// Turns a url into one file name, e.g. "img/ad/1.png" becomes "img_ad_1.png".
		return url.replaceAll("/", "_");
	}

	private String getCachePathFromKey(String key) {
		// The key is used as a file name, so a key containing "/" would point into a subdirectory.
		return mContext.getCacheDir() + "/" + key;
	}

	/**
	 * Returns null when the file is missing, older than an hour, or cannot be decoded.
	 */
	protected Bitmap loadCache(String key) {
		Bitmap bitmap = null;
		if (existsCache(key)) {

			String path = getCachePathFromKey(key);
			try {
				SolbedorUtil.Log("cache loaded : " + key);
				FileInputStream fis = new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * 파일이 존재하는지 여부를 확인하는 함수피드 1시간주기로 업데이트
	 */
	protected boolean existsCache(String key) {
        boolean exists = false;
        String cachePath = getCachePathFromKey(key);
        File cacheFile = new File(cachePath);

        // lastModified is 0 for a missing file, so diffTime is huge and exists() is never asked; a
        // file written 30 minutes ago gives 1,800,000 ms, under 3,600,000, and counts.
        Date lastMod = new Date(cacheFile.lastModified());
        long diffTime = System.currentTimeMillis() - lastMod.getTime();
        SolbedorUtil.Log("time : "+diffTime);

		if (diffTime < DateUtils.HOUR_IN_MILLIS) {
            exists = cacheFile.exists();
        }

        return exists;
	}

	/**
	 * Overwrites any earlier file, restarting its one-hour window; PNG is lossless, so the quality
	 * value 100 has no effect; returns true only when writing and closing succeed.
	 */
	protected boolean saveCache(String key, Bitmap bitmap) {
		boolean result = false;

		String path = getCachePathFromKey(key);
		SolbedorUtil.Log("saveCache : " + key + "/" + path);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}


	public void setDefaultData(final RequestListener requestListener) {
		// SolbedorConst.DEBUG selects the test host instead of the production one.
		AsyncDefaultData task = new AsyncDefaultData("SDK_INITIALIZE",
				SolbedorConst.DEBUG ? "https://sdk-test.adnet.example/app/initialize"
						: "https://sdk.adnet.example/app/initialize",
				requestListener);
		// "SDK_INITIALIZE" is the queue key that the task passes back to removeTask when it
		// finishes.
		addTask(task);
	}
	
	private class AsyncDefaultData extends AsyncQueueManger.BaseAsyncTask {
		HttpURLConnection urlConnection;
		String resultString = null;
		String mUrl = null;
		RequestListener mListener;

		public AsyncDefaultData(String key, String url,
				RequestListener listener) {
			super(key, url);
			this.mUrl = url;
			this.mListener = listener;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... param) {
			SolbedorUtil.Log(mUrl);
			resultString = getJsonFromURL(mUrl);
			SolbedorUtil.Log(resultString);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {

			if (mListener != null) {
				// A read failure after connecting yields an empty or partial string, which
				// JSONObject rejects, so it reaches the JSONException branch below.
				if (resultString == null) {
					mListener.onRequestError(mUrl, null);
				} else {
					SolbedorUtil.Log("resultString : " + resultString);
					try {
						JSONObject obj = new JSONObject(resultString);

						SolbedorAdsData data = new SolbedorAdsData(obj);
						// The certification flag defaults to false when parsing fails; the result
						// code is not checked here but by SolbedorAds.
						if (data.isCertified() == true) {
							mListener.onStringRequestCompleted(mUrl, data);
						} else {
							mListener.onRequestError(mUrl,
									"Not valid Certification Code");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mListener.onRequestError(mUrl, e.toString());
					}

				}
			}

			removeTask(getKey());
		}

		private String getJsonFromURL(String mUrl) {

			StringBuilder result = new StringBuilder();
			try {
				// The package name and the solbedor_app_key manifest metadata go in the query
				// string.
				String tmpUrl = String.format(
						mUrl + "?Package_Name=%s&Certification_Code=%s",
						mContext.getPackageName(),
						SolbedorUtil.getMetadata(mContext, "solbedor_app_key"));

				URL url = new URL(tmpUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line;

				// readLine strips line breaks, so the lines are joined with no separator, which
				// JSON parsing tolerates.
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				urlConnection.disconnect();
			}

			return result.toString();

		}
	}

}
