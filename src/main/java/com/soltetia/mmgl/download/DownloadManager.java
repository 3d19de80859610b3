package com.soltetia.mmgl.download;

import android.util.Log;

import com.soltetia.mmgl.utils.FileUtil;
import com.soltetia.mmgl.utils.LogUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of running downloads, keyed by URL, so that repeated requests for the same
 * URL share one Downloader and one temp file.
 */
public class DownloadManager {
	private static DownloadManager instance;
	private static String rootDir = "/sdcard/mmgl/";
	private static String downloadDirName = "download";
	// Concurrent: each download thread reads its entry while callers add and drop others.
	private Map<String, Downloader> downloaders = null;
	
	private DownloadManager() {
		downloaders = new ConcurrentHashMap<>();
		createDirs();
	}
	
	/**
	 * Lazily creates the single instance. The method is synchronized so that two threads cannot
	 * each construct one.
	 */
	public synchronized static DownloadManager getInstance() {
		if(instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}
	
	/**
	 * mkdir creates only one level, so the root has to exist before the download subdirectory can
	 * be created.
	 */
	private void createDirs() {
		File rootDirectory = new File(rootDir);
		if(!rootDirectory.exists()) {
			rootDirectory.mkdir();
		}
		File downloadDirectory = new File(rootDir + downloadDirName);
		if(!downloadDirectory.exists()) {
			downloadDirectory.mkdir();
		}
	}
	
	public void clearCache() {
		try {
			File downloadDirectory = new File(rootDir + downloadDirName);
			if(downloadDirectory.exists()) {
				FileUtil.deleteRecursively(downloadDirectory);
			}
		} catch(Exception e) {
			LogUtil.logError("CustomDownloadManager", "CustomDownloadManager clearCache error:" 
					+ Log.getStackTraceString(e));
		}
	}
	
	public String getDownloadDir() {
		return rootDir + downloadDirName;
	}
	
	/**
	 * Drops finished, cancelled or failed downloaders so a later request for the same URL starts a
	 * new one. A finished downloader may still be telling its listeners, so they are left to it.
	 * The entry is removed through the iterator, because removing it from the map directly would
	 * break the iteration.
	 */
	public void removeDeadDownloaders() {
		try {
			Iterator<Map.Entry<String, Downloader>> iter = downloaders.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, Downloader> entry = iter.next();
				Downloader downloader = entry.getValue();
				if(downloader.isStopped()) {
					LogUtil.logDebugMessage("CustomDownloadManager", "downloader =" + downloader + " has been removed...");
					iter.remove();
				}
			}
		} catch(Exception e) {
			LogUtil.logError("CustomDownloadManager", "removeDeadDownloader error=" + Log.getStackTraceString(e));
		}
	}
	
	public synchronized void download(final String url, DownloadListener listener) {
		createDirs();
		final String fileName = url.substring(url.lastIndexOf('/') + 1);
		File file = new File(rootDir + downloadDirName, fileName); 
		// An already completed file is reported at once with a null result Bundle and no onStart
		// or onProgress.
		if(file.exists()) {
			LogUtil.logDebugMessage("CustomDownloadManager", "file has exists.,no need download...");
			if(listener != null) {
				listener.onSuccess(file.getPath(), null);
			}
			return;
		}
		//clear dead downloaders...
		removeDeadDownloaders();
		// Data is written to name_tmp and renamed only when the download completes, so a partial
		// file is never seen as done.
		final String tempName = fileName + "_tmp";
		
		Downloader downloader = downloaders.get(url);
		if(null == downloader) {
			downloader = new Downloader(url, new File(rootDir + downloadDirName), tempName, fileName, listener);
			LogUtil.logDebugMessage("CustomDownloadManager", "start new downloader =" + downloader);
			downloaders.put(url, downloader);
			// The download runs on its own thread because startDownload blocks until the transfer
			// ends.
			new Thread(){
				public void run() {
					downloaders.get(url).startDownload();
				}
			}.start();
		} else {
			LogUtil.logDebugMessage("CustomDownloadManager", "downloader =" + downloader + " has existed...");
			// Same URL already in progress: the caller joins the existing download instead of
			// starting a second one.
			downloader.addListener(listener);
		}
	}
	
}
