package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ixvalia.art.com.Siri.Siri.Voice.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * This service owns the audio cache map and forwards PlaylistLoadTask calls to it. It coordinates
 * downloads, saves and loads by starting FileDownloader, AudioCacheSaver and AudioCacheLoader, and
 * it relays their results under its own AudioCache broadcast actions.
 */
public class AudioCacheService extends Service implements PlaylistLoadTask {
	private final Handler handler;
	private boolean saving;
	private boolean loading;	
	private String savingFile;
	private String loadingFile;
	private String pendingFile; // file to load after a save operation
	private String loadedFile; // already loaded file
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	public AudioCacheService() {
		loadedFile = "";
		pendingFile = "";
		cache = new AudioCacheMap();
		handler = new Handler();
	}
/// Service methods		 
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands out a new binder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.START")) {
			// do nothing on service start
		}
		else if (action.equals("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");			
			// A missing or empty filename falls back to the default cache file.
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.ixvalia.art.com.Siri.Siri.Voice_cache.dat";
			}
			saveCache(fileName);
		}
		else if (action.equals("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");			
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.ixvalia.art.com.Siri.Siri.Voice_cache.dat";
			}
			loadCache(fileName);

		}
		else if (action.equals("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		}
		else if (action.equals("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD")) {
			boolean autoplay =
					intent.getBooleanExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
			boolean overwrite = 
					intent.getBooleanExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.OVERWRITE", false);
			String fromUri = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI");
			// The overwrite flag only decides whether an existing cached file short-circuits the
			// download. The downloader itself is always sent OVERWRITE false.
			startDownload(fromUri, overwrite, autoplay);
		}	
		else if (action.equals("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI");
			deleteFile(fromUri);
		}
		
    	// The system does not recreate the service after killing it unless start commands are
    	// still pending.
    	return Service.START_NOT_STICKY;		
	}

	@Override 
	public void onDestroy() {
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		savingFile = "";
    	}
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFile = "";
    	}    	
    	// This runs after the saver receiver is unregistered and savingFile is reset, so the final
    	// save is never skipped as a duplicate and its completion is not handled here. It must
    	// come before cache is set to null, because saveCache returns early when there is no
    	// cache.
    	saveCache(loadedFile);
    	if (cache != null) {
    		// The listener is detached so that later status changes on the old map no longer
    		// broadcast from a destroyed service.
    		cache.setListener(null);
    	}
    	cache = null;
	}
	
	@Override
	public void onCreate() {
    	// A cache already created in the constructor is kept. Only a missing or EMPTY one is
    	// replaced.
    	if (cache == null || cache == AudioCacheMap.EMPTY) {    			
			cache = new AudioCacheMap(); 
		}

		// Send a broadcast any time status changes.
		cache.setListener(new AudioCacheStoreListener() {
			// Every status change is broadcast first and then passed to the listener set through
			// setListener, if there is one.
			@Override public void onStatusChanged(final String fromUri, CacheState status) {
				broadcastStatus(fromUri, status);
				if (listener != null) {
					listener.onStatusChanged(fromUri, status);
				}
			}
		});		    	
		
		if (downloaderReceiver == null) {
	        // Receiver was not instantiated
			IntentFilter filter =
					new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Instantiates a new receiver
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	// Registers the receiver with the new filter
	        	registerAppReceiver(downloaderReceiver, filter);
	        }
		}
		
		if (saverReceiver == null) {
	        // Receiver was not instantiated
			IntentFilter filter =
					new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Instantiates a new receiver
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
	        	// Registers the receiver with the new filter
	        	registerAppReceiver(saverReceiver, filter);
	    		// Saving and loading state starts out clear whenever these receivers are
	    		// registered.
	    		saving = false;
	    		savingFile = "";
	        }
		}	

		if (loaderReceiver == null) {
	        // Receiver was not instantiated
			IntentFilter filter =
					new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Instantiates a new receiver
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
	        	// Registers the receiver with the new filter
	        	registerAppReceiver(loaderReceiver, filter);
	    		loading = false;
	    		loadingFile = "";
	        }
		}	
	}

	// Registers a receiver that only accepts broadcasts sent from within this app
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 on, the receiver is registered as not exported, so only this app's
		// broadcasts reach it. Earlier versions have no such flag, so there only senders holding
		// the app's own signature permission, declared in the manifest, reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
/// Listener
	private AudioCacheStoreListener listener;	 
/// Receivers		
	// Broadcast receiver for receiving status updates from FileDownloader.    
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Only URIs already in the cache are acted on, and broadcasts for other URIs are dropped.
		 * The DOWNLOADING test stands apart from the following if/else chain, but an intent has
		 * one action, so at most one branch runs.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Gets data from the incoming Intent
			String action = intent.getAction();
			// If downloading intent
			if ("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Extract extras
				String fromUri = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TO_PATH");

					// Set status to in progress
					cache.setStatus(fromUri, CacheState.DOWNLOADING);

					// Pass along the file names
					Intent intentProgress = new Intent();
					intentProgress.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.DOWNLOADING");
					intentProgress.addCategory(Intent.CATEGORY_DEFAULT);
					intentProgress.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", fromUri);
					intentProgress.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TO_PATH", toPath);
					sendBroadcast(intentProgress);
				}
			}
			// If download complete
			if ("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Extract extras
				String fromUri = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TO_PATH");

					// Set status to downloaded
					cache.setDownloaded(fromUri, true);
					// The downloaded flag is set before the status, so anything reacting to the
					// DOWNLOADED status change already sees the item as downloaded.
					cache.setStatus(fromUri, CacheState.DOWNLOADED);

					boolean autoplay =
							intent.getBooleanExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);

					// Pass along the download status, filenames, and autoplay
					Intent intentProgress = new Intent();
					intentProgress.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.DOWNLOADED");
					intentProgress.addCategory(Intent.CATEGORY_DEFAULT);
					intentProgress.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", fromUri);
					intentProgress.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TO_PATH", toPath);
					intentProgress.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", autoplay);
					sendBroadcast(intentProgress);				
				}
			}
			// If download cancelled
			else if ("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Extract extras
				String fromUri = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						cache.contains(fromUri)) {
					// Set status to cancelled
					cache.setStatus(fromUri, CacheState.CANCELLED);					
				}
			}
			// If an error occurred
			else if ("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.broadcast.ERROR".equals(action)) {
				// Extract extra
				String fromUri = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						cache.contains(fromUri)) {
					// Set status to error
					cache.setStatus(fromUri, CacheState.ERROR);
					
					// Pass the error along
					String errorMessage = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(fromUri, errorMessage);
					}
					else {
						// Produce a generic error message
						broadcastError();
					}
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			// Gets data from the incoming Intent
			String action = intent.getAction();
			// If saved intent
			if ("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Extract file
				String file = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");
				// If file is valid and is the one we are saving
				if (file != null && file.equals(savingFile)) {
					// Pass along the filename
					Intent intentProgress = new Intent();
					intentProgress.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.SAVED");
					intentProgress.addCategory(Intent.CATEGORY_DEFAULT);
					intentProgress.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME", file);
					sendBroadcast(intentProgress);
		        		        		        
					// Saving state is cleared on every outcome (saved, cancelled or error), and
					// the pending load then starts anyway. A switch requested through requestLoad
					// therefore goes ahead even if saving the old file failed.
					saving = false;
					savingFile = "";
					
					// If a file is pending, load it now
					if (pendingFile != null &&
			        	pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			// If cancelled intent
			else if ("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Extract file
				String file = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");
				// If file is valid and is the one we are saving
				if (file != null && file.equals(savingFile)) {
					// Pass along the filename
					broadcastCancelled(file);   				
					saving = false;
					savingFile = "";
					
					// If a file is pending, load it now
					if (pendingFile != null &&
			        	pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			// If an error occurred
			else if ("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Extract file
				String file = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");
				// If file is valid and is the one we are saving
				if (file != null && file.equals(savingFile)) {
					
					// Pass the error along
					broadcastError();					
					saving = false;
					savingFile = "";
					
					// If a file is pending, load it now
					if (pendingFile != null &&
			        	pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}					
				}
			}
    	}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			// Gets data from the incoming Intent
			String action = intent.getAction();
			// If loaded intent
			if ("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Extract file
				String file = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");

				// If file is valid and is the one we are loading
				if (file != null && file.equals(loadingFile)) {
					loadedFile = file;
					
					// The loaded map replaces the current one outright, so the previous map's
					// entries and statuses are dropped. loadedFile already names the new file at
					// this point.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUDIO_CACHE");

					// The pending file is the one just loaded, clear it.
					if (file.equals(pendingFile)) {
						pendingFile = "";
					}					
										
		    		// Send a broadcast any time the status changes
					cache.setListener(new AudioCacheStoreListener() {
						@Override public void onStatusChanged(final String fromUri, CacheState status) {
							broadcastStatus(fromUri, status);
							if (listener != null) {
								listener.onStatusChanged(fromUri, status);
							}
						}
					});
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME", file);
	   				sendBroadcast(broadcastIntent);
	   				loading = false;
	   				loadingFile = "";   					   				
				}
			}
			else if ("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");
				// Cancel and error leave the current cache and loadedFile unchanged.
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
   					loading = false;
   					loadingFile = "";
				}
			}
			else if ("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastError();
   					loading = false;
   					loadingFile = "";
				}
			}
    	}
	}
/// Public PlaylistLoadTask implementation		 
	private PlaylistLoadTask cache;
	
	/**
	 * With no cache, as after onDestroy, these methods return neutral values (an empty item, empty
	 * strings, false or NONE), and the setters do nothing.
	 */
	@Override 
	public final CacheItem getItem(String fromUri) {
		return cache != null ? 
				cache.getItem(fromUri) :
				CacheItem.createEmpty();
 	}
	
	@Override
	public final String getDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}
	
	@Override 
	public final void setListener(AudioCacheStoreListener listener) {
		this.listener = listener;
	}
	
	@Override 
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}
	
	@Override 
	public final void setProgressStatus(String fromUri, int progress, CacheState state) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, progress, state);
		}
	}

	@Override 
	public final boolean contains(String fromUri) {
		return cache != null ? cache.contains(fromUri) : false;
	}
	
	@Override 
	public final void setStatus(String fromUri, CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}
	
	@Override 
	public final void setPath(String fromUri, String path) {
		if (cache != null) {
			cache.setPath(fromUri, path);
		}
	}
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	@Override 
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}
	
	@Override 
	public final CacheState getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
	}
	
	@Override
	public final String getPath(String fromUri) {
		return cache != null ? cache.getPath(fromUri) : "";
	}
	
	@Override 
	public final String getTempPath(String fromUri) {
		return cache != null ? cache.getTempPath(fromUri) : "";
	}

	@Override
	public final String createPath(String fromUri) {
		return cache != null ? cache.createPath(fromUri) : "";
	}
	
	/**
	 * There are three cases. If nothing is loaded yet, the file loads at once. If a different file
	 * is requested, the current one is saved first and the new one loads when the saver reports
	 * back. If the same file is requested, any pending switch is cancelled. An empty name does
	 * nothing.
	 */
	public final void requestLoad(String fileName) {
		if (fileName.length() > 0) {
			// Nothing is loaded, load it now
			if (loadedFile == null ||
				loadedFile.length() == 0) {			
				loadCache(fileName);
			}
			else
			// If a different file is requested
			if (fileName.equals(loadedFile) == false) {
				// Save current session and load when it completes
				pendingFile = fileName;
				// If a save of loadedFile is already running, saveCache returns early. pendingFile
				// is still picked up when that save finishes.
				saveCache(loadedFile);
			}
			// An attempt to reload was made with the same file,
			// if a load is pending cancel it.
			else {
				pendingFile = "";
			}
		}
	}
/// Public cache storage/loading implementation			
	public final boolean deleteFile(final String fromUri) {
		if (cache == null ||
			fromUri == null ||
			fromUri.length() == 0 ||				
			CachePolicy.canDownload() == false ||
			cache.isCached(fromUri) == false) {			
			// False is returned without touching the item when the policy forbids downloads or the
			// URI is not cached.
			return false;
		}
		
		final String path = cache.getPath(fromUri);
		// If the path has not been created, no file will exist
		if (path == null || path.length() == 0) {
			// No path was ever assigned, so there is nothing to delete, and the item's state is
			// left as is.
			return true;
		}
					
		// If file does not exist, no need to attempt a delete.
		// Return success.
		if (new File(path).exists() == false) {			
			// A file that is already gone counts as deleted. The item is reset at once and no
			// DELETED broadcast is sent.
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheState.READY);
			return true;
		}

		FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
			@Override
			public final void onResult(boolean status) { 
		
				if (status) {
					// Mark the item as no longer downloaded
					AudioCacheService.this.setDownloaded(fromUri, false);
					AudioCacheService.this.setStatus(fromUri, CacheState.READY);	
	   				broadcastDeleted(fromUri, path);
				}
				else {
					String error = getString(R.string.unable_to_delete_file, path);
					broadcastError(fromUri, error);
				}					
			}
		});

		// Deletion runs asynchronously. True here means it was started, and the outcome arrives as
		// a DELETED or ERROR broadcast.
		deleteTask.execute(path);
		return true;
	}

	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay) {
		// Verify cache and fromUri
		if (cache == null ||
			fromUri == null ||
			fromUri.length() == 0) {			
			return false;
		}
		
		// Check to see if fromUri is already downloaded, if not overwriting
		if (overwrite == false && cache.isCached(fromUri)) {

			// Get the file path so it can be opened to play
			String path = cache.getPath(fromUri);

			// If the file exists, do not save the resource
			File pathFile = new File(path);
			// A cached entry whose file has vanished falls through to a fresh download. This check
			// comes before the policy check, so an existing file is reported even when downloads
			// are not allowed.
			if (pathFile.exists()) {
				cache.setStatus(fromUri, CacheState.READY);
				// Flag this item as already in the cache

				Intent intent = new Intent();
				intent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TO_PATH", path);
				intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		
		// Verify cache policy
		if (CachePolicy.canDownload() == false) {
			return false;
		}
		
		// At this point we start downloading...
	
		cache.setStatus(fromUri, CacheState.QUEUED);
		
		// Make sure the target directory path for the file exists
		File dirFile = new File(cache.getDirectory());
		dirFile.mkdirs();
		// Create the target path
		String path = cache.createPath(fromUri);
		// The path is stored on the item before the download starts, and the downloader is told to
		// write to exactly this path.
		cache.setPath(fromUri, path);		
		
		// Create an Intent to download the file
		Intent intent = new Intent(this, FileDownloader.class);
		// Set file download parameters
		// String uri to download from
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", fromUri);
		// String containing the uri to save to
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TO_PATH", cache.getPath(fromUri));
		// String containing the required accept header
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ACCEPT_HEADER", "audio/*");
		// Boolean attempt playback of the file after downloading
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", autoplay);
		// Boolean overwrite files with the same name existing in the download folder
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.OVERWRITE", false);

		// String list containing Mime Types that cannot be used when 
		// downloading the file
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.UNACCEPTABLE_MIME_TYPES", 
				unacceptable);

		startService(intent);
		return true;
	}
	
	private void saveCache(String fileName) {
		// If fileName is empty, return
		if (fileName == null || 
				fileName.length() == 0) {
			return;
		}
		
		// If there is no cache, return
		if (cache == null) {
			return;
		}
		
		// If we are currently saving this file, return
		if (fileName.equals(savingFile)) {
			return;
		}
				
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the cache to be an AudioCacheMap, which is sent whole as an extra to
		// the saver service.
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME", fileName);					
		saving = true;
		// Only the most recent save is tracked. If a save of another file is still running, its
		// completion no longer matches savingFile and the saver receiver ignores it.
		savingFile = fileName;
		startService(intent);					
	}
	
	final void loadCache(String fileName) {
		// If fileName is empty, return
		if (fileName == null || 
				fileName.length() == 0) {
			return;
		}
		
		// If there is no cache, return
		if (cache == null) {
			return;
		}
		
		// If we are currently loading this file, return
		if (fileName.equals(loadingFile)) {
			return;
		}
				
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME", fileName);										

		loading = true;
		loadingFile = fileName;
		startService(intent);					

		// Starting the pending file's load consumes it, so a later saver result does not load it a
		// second time.
		if (fileName.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	public final void cancelDownload(String fromUri) {
		if (cache == null ||
			fromUri == null ||
			fromUri.length() == 0) {
			return;
		}
		
		CacheState state = cache.getStatus(fromUri);
		// Only an active download is sent a cancel request. A QUEUED item gets none.
		switch (state) {
		case DOWNLOADING :
	    	Intent intentCancel = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.action.CANCEL",
	    	        null,
	    	        getApplicationContext(),
	    	        FileDownloader.class);				    	    	

	    	intentCancel.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", fromUri);
			startService(intentCancel);
	    	break;
		
		case QUEUED :
			break;
	
		default:
			break;
		}
	}
/// Broadcast methods
	// Broadcast a status change for an item
	final void broadcastStatus(String fromUri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.STATUS_CHANGE");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status is sent as the enum constant name, so receivers must map it back by name.
	    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATUS", status.name());
	    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILE", fromUri);
	    sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.CANCELLED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME", file);
	    sendBroadcast(intent);		
	}

	/**
	 * This is the generic error: FILE is the empty string and no ERROR_MESSAGE extra is set.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILE", "");
	    sendBroadcast(intent);	
	}

	final void broadcastError(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE", message);
	    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILE", file);
	    sendBroadcast(intent);	
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.broadcast.DELETED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", fromUri);
	    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TO_PATH", path);
	    sendBroadcast(intent);
	}
}
