package com.torvelia.photato.network;

import com.torvelia.libs.network.HttpPostTask;

public class APIManager {
	/**
	 * Ends with a slash, so the endpoint paths below are appended without a leading one.
	 */
	private static String _url = "http://service.example/";
	
	public static String getHostUrl() {
		return _url;
	}
	
	public static String getShareHostUrl() {
		return "http://share.service.example/";
	}

	public static String getNewNotice() {
		return _url + "api/notice/getNewNotice";
	}

	public static String getNewTip() {
		return _url + "api/tip/getNewTip";
	}

	public static String getMakeFolder() {
		return _url + "api/share/makeFolder";
	}

	public static String getUploadPicture() {
		return _url + "api/share/uploadPicture";
	}

	public interface OnResponse {
		public abstract void onResponse(String result);
	}

	/**
	 * Posts to the makeFolder endpoint and passes the raw response text to onResponse, which must
	 * be non-null.
	 */
	public static void createFolder(final OnResponse onResponse) {
		HttpPostTask task = new HttpPostTask(new HttpPostTask.OnPostCompleted() {
			@Override
			public void onPostCompleted(String response) {
				onResponse.onResponse(response);
			}
		});
		task.execute(getMakeFolder());
	}

	public static String getSharedPictures() {
		return _url + "api/share/getPictures";
	}
}
