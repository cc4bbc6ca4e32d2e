/*
 * Downloads a remote video into a file cache off the UI thread and hands the saved file to a
 * PlayerView. The url from execute goes through fetchEntity, which tries a fresh client and falls
 * back to a shared one, and then into FileCache.save, whose listener feeds progress to the
 * CircleProgressView and records the saved path. Back on the UI thread the path is stored in the
 * shared url-to-path map, and the file is either played or reported as a failure.
 */
package com.belvinix.recorder;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.belvinix.service.file.FileCache;
import com.belvinix.util.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 加载远程视频缓存
 * 
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

	private CircleProgressView progressView;
	private PlayerView player;
	private FileCache fileStore;
	private HashMap<String, String> cachePaths;
	private boolean completed = false;
	private String url;
	private String filePath;
	private HttpClient directClient;

	public DownloadTask(PlayerView videoView, CircleProgressView view,
			FileCache fileStore, HashMap<String, String> cachePaths) {

		this.progressView = view;
		this.player = videoView;
		this.fileStore = fileStore;
		this.cachePaths = cachePaths;
	}

	@Override
	protected String doInBackground(String... params) {
		return download(params);
	}

	@Override
	protected void onPreExecute() {
		player.notifyResult(true);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

	/**
	 * Playback starts only when the player reports isReady false, which is also the only case that
	 * hides the progress view and marks the task completed.
	 */
	protected void handleResult(String result) {
		if (null == result) {
			player.notifyResult(false);
		} else {
			cachePaths.put(url, result);
			if (player.isReady()) {
				player.notifyResult(false);
			} else {
				player.play(result);
				progressView.setVisibility(View.GONE);
				completed = true;
			}
		}
	}

	public boolean isCompleted() {
		return completed;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressView.setProgress((int) values[0]);
	}

	public HttpEntity fetchEntity(String url) throws IOException {
		HttpGet httpget = new HttpGet(url);
		HttpResponse response = null;
		try {
			directClient = new DefaultHttpClient();
			response = directClient.execute(httpget);
		} catch (Exception e) {
			Log.i("video", url + "__" + e.toString());
		}
		// Null here means the direct attempt failed, so the shared client from NetworkUtil is
		// tried instead, and its IOException propagates to download.
		if (response == null) {
			response = executeRequest(url);
		}
		HttpEntity entity = null;
		if (response != null && response.getStatusLine().getStatusCode() == 200) {
			entity = response.getEntity();
		}
		return entity;
	}

	public HttpResponse executeRequest(String url) throws IOException {
		HttpGet httpget = new HttpGet(url);
		HttpClient httpclient = NetworkUtil.HttpClientHolder.getClient();
		HttpResponse response = httpclient.execute(httpget);
		return response;
	}

	protected String download(String... params) {
		String result = null;
		try {
			url = params[0];
			HttpEntity entity = fetchEntity(params[0]);

			// A negative, unknown length passes this check and goes to save as is.
			if (entity == null || entity.getContentLength() == 0) {
				return result;
			}

			InputStream inputStream = entity.getContent();
			if (null == inputStream) {
				return result;
			}

			fileStore.save(entity.getContentLength(), inputStream, params[0],
					null, new DownloadListener() {

						@Override
						public void onProgress(int offset) {
							publishProgress(offset);
						}

						@Override
						public void onSaved(String filePath) {
							setFilePath(filePath);
						}
					});
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This runs on every exit path, including the early returns above, so the per-request
			// client is shut down each time.
			if (directClient != null) {
				directClient.getConnectionManager().shutdown();
				directClient = null;
			}
		}
		// filePath is set only by onSaved, so this stays null unless save reported a file.
		result = filePath;
		return result;
	}

	public String getFilePath() {
		return filePath;
	}

	protected void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
