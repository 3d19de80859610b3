/*
 * Downloads one URL over HTTP into a temp file, then renames that file to the final name.
 * startDownload does the whole job on the calling thread. It resets per-run state and sends
 * onStart. It then loops over connection attempts, resuming with Range requests, following
 * redirects itself and retrying with delays. It ends by sending onSuccess or onError to every
 * listener registered by then, then drops them. Listeners may be added from other threads while it
 * runs, and mCanceled is checked between steps to leave the loop.
 */
package com.soltetia.mmgl.download;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.soltetia.mmgl.downloader.utils.NetworkUtils;
import com.soltetia.mmgl.utils.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Downloader {
	/**
	 * The open connection. It is set by openConnection and nulled by disconnect, and startDownload
	 * returns early while it is non-null and not cancelled.
	 */
	private HttpURLConnection mHttpRequest;

	//超时设定
	private int mReadTimeout = 30000;
	/**
	 * Connect timeout in milliseconds. The read timeout above starts at 30 s and is raised to 100
	 * s after a socket error.
	 */
	private int mConnectTimeout = 20000;
	/**
	 * Stays -1 until a 200 or 206 reply arrives. It then holds the content length plus the resume
	 * offset, and is both the upper bound of later Range headers and the divisor for progress
	 * percent.
	 */
	private long mTotalSize;
	private String mDownloadUrl;
	private File mTempFile;
	private File mFile;
	/**
	 * Failed attempts so far; the loop stops once this reaches mMaxRetryTimes.
	 */
	private int mRetryTimes;
	/**
	 * Redirects followed; the loop stops after the ninth.
	 */
	private int mRedirectTimes;
	/**
	 * Once set, attempts send no Range header and write from byte 0.
	 */
	private boolean mRangeDisable;
	private boolean mCanceled;
	/**
	 * Set only when the body read reaches its end; after the loop this chooses between renaming
	 * the file and reporting "not finish".
	 */
	private boolean mFinished;
	/**
	 * Redirect target taken from a Location header; when set, it is used instead of mDownloadUrl.
	 */
	private String mLocation;
	// Copied on write: a listener may join from another thread while the list is being told.
	private CopyOnWriteArrayList<DownloadListener> mListenerList;
	private static int mMaxRetryTimes = 5;

	/**
	 * Reused for results. The error codes are 0 for no network, 1 for a failed rename and 2 for
	 * not finished. It is also passed to onSuccess.
	 */
	private Bundle mResult = new Bundle();

	public Downloader(String url, File directory, String tempname, String filename, DownloadListener listener) {
		mDownloadUrl = url;
		mTempFile = new File(directory, tempname);
		mFile = new File(directory, filename);
		mListenerList = new CopyOnWriteArrayList<>();
		// The first listener is stored even when null; every notify loop skips null entries.
		if(mListenerList != null) {
    		mListenerList.add(listener); 
    	}
		resetArgs();
	}
	
	/**
	 * Errors while disconnecting are ignored; the field is nulled either way, so the re-entry
	 * guard in startDownload no longer fires.
	 */
	private void disconnect() {
		if (mHttpRequest != null) {
			try {
				mHttpRequest.disconnect();
			} catch (Exception e) {
				//treat as disconnected
			}
			mHttpRequest = null;
		}
	}

	private void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (java.io.IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Asks for identity encoding and turns off automatic redirects, so 3xx replies come back to
	 * the loop, which records Location and counts them.
	 */
	private void openConnection(String url) throws Exception{
		disconnect();
		mHttpRequest = (HttpURLConnection) (new URL(url)).openConnection();
		mHttpRequest.setRequestProperty("Accept-Encoding", "identity");
		mHttpRequest.setRequestMethod("GET");
		mHttpRequest.setInstanceFollowRedirects(false);
		mHttpRequest.setConnectTimeout(mConnectTimeout);
		mHttpRequest.setReadTimeout(mReadTimeout);	
	}

	/**
	 * Runs in the constructor and at each startDownload after the network check; -1 marks the
	 * total size as unknown.
	 */
	private void resetArgs(){
		LogUtil.logDebugMessage("Downloader", "resetArgs");
		mRetryTimes = 0;
		mRedirectTimes = 0;
		mTotalSize = -1;
		mLocation = null;
		mRangeDisable = false;
		mCanceled = false;
		mFinished = false;
	}

	/**
	 * Sleeps for the given milliseconds, or for getRetryDelay() when that is 0 or less, then
	 * counts one retry; an interrupted sleep is swallowed.
	 */
	private void sleepBeforeRetry(long timeout) {
		try {
			if(timeout > 0){
				Thread.sleep(timeout);
			} else {
				Thread.sleep(getRetryDelay());
			}
		} catch (Exception e) {
			// ignore
		}
		mRetryTimes ++;
	}
	
	/**
	 * The count is taken before it is incremented. So the first sleep, with count 0, falls to the
	 * default: 20000 × 10 = 200000 ms. Count 1 gives 20000, count 2 gives 40000, and counts 3 and
	 * 4 give 100000 × 10 = 1000000.
	 */
	private long getRetryDelay() {
        final long RETRY_FIRST_DELAY = 20000;
        final long RETRY_MAX_DELAY = 100000;
        int retryDelay;
        switch (mRetryTimes) {
            case 1:
            case 2:
            	return RETRY_FIRST_DELAY * mRetryTimes;
            case 3:
            case 4:
                retryDelay = (int)RETRY_MAX_DELAY;
                break;
            default:
                retryDelay = (int)RETRY_FIRST_DELAY;
                break;
        }
        return retryDelay * 10;
    }
	
	/**
	 * Null and equal listeners are not added twice, so each is told only once.
	 */
	public void addListener(DownloadListener listener) {
		if(listener == null) return;
		if(mListenerList.contains(listener)){
			return;
		} else {
			mListenerList.add(listener);
		}
	}
	
	protected void clearListeners() {
		mListenerList.clear();
	}
	
	/**
	 * Stopped downloaders are the ones DownloadManager may discard. One that ended without
	 * finishing has dropped its listeners.
	 */
	protected boolean isStopped() {
		return mFinished || mCanceled || mListenerList.isEmpty();
	}
	
	public void startDownload() {
		LogUtil.logDebugMessage("Downloader","Downloader.startDownload mDownloadUrl=" + mDownloadUrl + " mLocation=" + mLocation);
		// Nothing to fetch without either URL.
		if (mDownloadUrl == null && mLocation == null) {
            return;
        }

		if (mHttpRequest != null && !mCanceled){
			LogUtil.logDebugMessage("Downloader","mHttpRequest != null && !mCanceled return!");
			return;
		}

		// With no network, listeners get error_code 0 and are dropped. isStopped then reports
		// true, so the manager can discard this downloader.
		if(!NetworkUtils.isNetworkConnected()){
			LogUtil.logDebugMessage("Downloader","non network");
			mResult.clear();
            mResult.putInt("error_code", 0);
            mResult.putString("error_msg", "network is not connected!");
            for(DownloadListener listener : mListenerList){
    			if(listener != null) {
    				listener.onError(mResult);
    			}
    		}
            mListenerList.clear();
			return;
		}

		resetArgs();

		// Listeners are told only after the state reset, so a rerun begins from zero counters.
		for(DownloadListener listener : mListenerList){
			if(listener != null) {
				listener.onStart();
			}
		}
		
		String url;
		long rangeStart = 0;
		while(true) {
			LogUtil.logDebugMessage("Downloader", "Downloader.startDownload while begin, mRetryTimes302="
					+ mRedirectTimes + ",mRetryTimes=" + mRetryTimes + ",mMaxRetryTimes=" + mMaxRetryTimes);
			if (!(mRetryTimes < mMaxRetryTimes && mRedirectTimes <= 8)) {
				break;
			}
			try {
				url = (mLocation != null) ? mLocation : mDownloadUrl;
				openConnection(url);
				// Resumes from the bytes already in the temp file. For example, 1000 bytes with an
				// unknown size sends "bytes=1000-"; once the size is known, the range closes at
				// mTotalSize.
				if(!mRangeDisable){
					rangeStart = mTempFile.length();
					if(mTotalSize <= 0){
						mHttpRequest.setRequestProperty("Range", "bytes=" + rangeStart + "-");
					} else {
						mHttpRequest.setRequestProperty("Range", "bytes=" + rangeStart + "-" + mTotalSize);
					}
				} else {
					rangeStart = 0;
				}
				// From the first retry on, the original URL is sent as the Referer.
				if(mRetryTimes >= 1){
					mHttpRequest.addRequestProperty("Referer", mDownloadUrl);
				}
				int httpCode = mHttpRequest.getResponseCode();
				if(mCanceled) {
					break;
				}
				if(httpCode == 200 || httpCode == 206) {
					// A 200 ignores the Range and sends the whole file, which is written from the start.
					if(httpCode == 200) {
						rangeStart = 0;
					}
					// Example: a 206 carrying 4000 bytes after 1000 saved gives a total of 5000,
					// and the first progress report is 1000 × 100 / 5000 = 20.
					mTotalSize = mHttpRequest.getContentLength() + rangeStart;
					for(DownloadListener listener : mListenerList){
						if(listener != null) {
							listener.onProgress((int)(rangeStart*100/mTotalSize));
						}
					}
					InputStream inputStream = null;
					InflaterInputStream inflaterIn = null;
					FileOutputStream fileOutStream = null;
					try {
						inputStream = mHttpRequest.getInputStream();
						if(inputStream != null) {
							String encoding = mHttpRequest.getContentEncoding();
							if ((encoding != null) && (encoding.contains("gzip"))) {
								inflaterIn = new GZIPInputStream(inputStream);
							} else if ((encoding != null) && (encoding.contains("deflate"))) {
								inflaterIn = new InflaterInputStream(inputStream, new Inflater(true));
							} else {
								inflaterIn = null;
							}
							byte []buf;
							long oldCurrentTimeMillis = System.currentTimeMillis();
							buf = new byte[8192];
							// The temp file is appended to when resuming, so resumed bytes follow the
							// existing data.
							fileOutStream = new FileOutputStream(mTempFile, rangeStart > 0);
							while(true) {
								if(mCanceled){
									LogUtil.logError("Downloader", "read download iostream cancel break");
									break;
								}
								// When the reply is gzip or deflate encoded, reads go through the
								// inflater.
								int bytes = ((inflaterIn != null) ? inflaterIn.read(buf, 0, buf.length) : inputStream.read(buf,0,buf.length));
								// A read of zero or fewer bytes counts as the end of the body;
								// this is the only place mFinished becomes true.
								if(bytes <= 0){
									LogUtil.logError("Downloader","read over break");
									mFinished = true;
									for(DownloadListener listener : mListenerList){
										if(listener != null) {
											listener.onProgress(100);
										}
									}
									break;
								} 
								fileOutStream.write(buf, 0, bytes);
								fileOutStream.flush();
								rangeStart += bytes;
								long newCurrentTimeMillis = System.currentTimeMillis();
								// Progress is reported at most once every 2 s while bytes arrive.
								if(newCurrentTimeMillis - oldCurrentTimeMillis > 2000){
									for(DownloadListener listener : mListenerList){
										if(listener != null) {
											listener.onProgress((int)(rangeStart*100/mTotalSize));
										}
									}
									LogUtil.logDebugMessage("Downloader","Downloader.startDownload silent progress="+(int)(rangeStart*100/mTotalSize)+"%");
									oldCurrentTimeMillis = newCurrentTimeMillis;
								}
								
								if(rangeStart == mTotalSize){
									for(DownloadListener listener : mListenerList){
										if(listener != null) {
											listener.onProgress(100);
										}
									}
								}
								
							}
						}
						// reading ended (finished or canceled): stop the download loop
						break;
					} catch(java.io.IOException exception) {
						LogUtil.logError("Downloader","Downloader write Exception:" + Log.getStackTraceString(exception));
						// Socket errors retry at once with the longer read timeout; other I/O
						// errors wait first. Either way the count grows and the next pass resumes
						// from the temp file's length.
						if (exception instanceof SocketTimeoutException || exception instanceof SocketException) {
	                        mReadTimeout = 100000;
	                        mRetryTimes++;
	                    } else {
	                        sleepBeforeRetry(0);
	                    }
					}finally{
						// Streams are closed on every path, so the next attempt reopens the temp
						// file fresh.
						closeQuietly(fileOutStream);
						closeQuietly(inflaterIn);
						closeQuietly(inputStream);
					}
				} else if (httpCode < 300 || httpCode > 307) {
					// Range not satisfiable: the temp file is deleted and the loop stops, so
					// listeners get error 2.
					if(httpCode == 416) {
						mTempFile.delete();
						break;
					}else if((httpCode == 403 || httpCode == 406) && mTotalSize == -1) {
						break;
					} else if(httpCode == 202) {
						sleepBeforeRetry(0);
					} else if(mRetryTimes < mMaxRetryTimes && httpCode == 503) {
						String retryAfter = mHttpRequest.getHeaderField("Retry-After");
						// Retry-After is a number of seconds.
						sleepBeforeRetry(Long.parseLong(retryAfter) * 1000);
						if(mCanceled) {
							break;
						}
					} else if(mRetryTimes < mMaxRetryTimes && (httpCode == 408 || httpCode == 504
							|| httpCode == 502 || httpCode == 408)) {
						sleepBeforeRetry(0);
						if(mCanceled) {
							break;
						}
					} else if(mTempFile.length() <= 0 && !mRangeDisable && httpCode != 410)	{
						mRangeDisable = true;
					} else {
						break;
					}
				} else {
					// The 3xx replies left over: the loop follows Location and counts it; without
					// Location it stops.
					String location = mHttpRequest.getHeaderField("Location");
					if (!TextUtils.isEmpty(location)) {
						mLocation = location;
						mRedirectTimes ++;
					} else {
						break;
					}
				}
			} catch (Throwable e) {
				// Any other failure, such as a bad URL, waits and counts as a retry.
				LogUtil.logError("Downloader","Downloader unexpect Exception:" + Log.getStackTraceString(e));
				sleepBeforeRetry(0);
				if(mCanceled){
					LogUtil.logError("Downloader","mCanceled 1");
					break;
				}
			}
		}
		// The temp file becomes the final file only once the body read has ended; listeners get
		// the absolute path on success.
		if(mFinished){
			boolean result = mTempFile.renameTo(mFile);
			if(!result){
				mResult.clear();
				mResult.putInt("error_code", 1);
				mResult.putString("error_msg", "rename fail");
				LogUtil.logError("Downloader", "download file -- rename fail");
			}else{
				LogUtil.logDebugMessage("Downloader", "download file -- rename success");
			}
			for(DownloadListener listener : mListenerList){
				if(listener != null) {
					if(result){
						listener.onSuccess(mFile.getAbsolutePath(),mResult);
					}else{
						listener.onError(mResult);
					}
				}
            }
		}else{
			mResult.clear();
			mResult.putInt("error_code", 2);
			mResult.putString("error_msg", "not finish");
			for(DownloadListener listener : mListenerList){
				if(listener != null) {
					listener.onError(mResult);
				}
            }
		}
		// Clearing listeners makes isStopped true, so the manager drops this downloader and a
		// later request starts a new one.
		mListenerList.clear();
		disconnect();
		
	}


}
