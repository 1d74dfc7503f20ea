/*
 * Deletes the file at paths[0] with File.delete on a background thread and passes whether that
 * worked to the callback from onPostExecute.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
