/*
 * Callbacks for one download: start, percent progress, an error Bundle, or success with the saved
 * file's path.
 */
package com.soltetia.mmgl.download;

import android.os.Bundle;

import java.io.Serializable;

public interface DownloadListener extends Serializable{
	public void onStart();
	public void onError(Bundle error);
	public void onSuccess(String savePath, Bundle result);
    public void onProgress(int progress);
}
