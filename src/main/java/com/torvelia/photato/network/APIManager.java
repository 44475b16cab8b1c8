/*
 * Builds endpoint URLs by appending API paths to one base URL, with a separate base for shared
 * content. createFolder posts to the folder-creation endpoint through HttpPostTask and passes the
 * raw response string to the caller's callback.
 */
package com.torvelia.photato.network;

import com.torvelia.libs.network.HttpPostTask;

public class APIManager {
	private static String hostUrl = "http://service.example/";
	
	public static String getHostUrl() {
		return hostUrl;
	}
	
	public static String getShareHostUrl() {
		return "http://share.service.example/";
	}

	public static String getNewNotice() {
		return hostUrl + "api/notice/getNewNotice";
	}

	public static String getNewTip() {
		return hostUrl + "api/tip/getNewTip";
	}

	public static String getMakeFolder() {
		return hostUrl + "api/share/makeFolder";
	}

	public static String getUploadPicture() {
		return hostUrl + "api/share/uploadPicture";
	}

	public interface OnResponse {
		public abstract void onResponse(String result);
	}

	/**
	 * onResponse must not be null, because it is called without a check when the post completes.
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
		return hostUrl + "api/share/getPictures";
	}
}
