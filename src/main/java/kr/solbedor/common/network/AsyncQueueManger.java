package kr.solbedor.common.network;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Runs tasks by key. A task whose key is already running is dropped, so the same key is
 * fetched only once at a time. A task frees its key with removeTask when it is done.
 */
public class AsyncQueueManger {

	private HashMap<String, BaseAsyncTask> taskMap = new HashMap<>();

	public AsyncQueueManger() {
	}

	/**
	 * Starts task unless a task with the same key is still held. Call on the main thread.
	 */
	public void addTask(BaseAsyncTask task) {
		if (!taskMap.containsKey(task.getKey())) {
			taskMap.put(task.getKey(), task);
			task.execute();
		}
	}

	/**
	 * Frees key so a new task under it can start.
	 */
	public void removeTask(String key) {
		taskMap.remove(key);
	}

	/**
	 * A task known by its key, working on one url.
	 */
	public static abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {
		protected String key;
		protected String url;

		public BaseAsyncTask(String key, String url) {
			this.key = key;
			this.url = url;
		}

		public String getKey() {
			return key;
		}

		public String getUrl() {
			return url;
		}
	}
}
