/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through PlaylistStorage and checks its age, EXPAND builds a fuller playlist from
 * string-array resources through PlaylistExpander, and SAVE writes the current playlist to an
 * app-private file. Each outcome goes out as a broadcast intent, and each step's status is written
 * to SharedPreferences so the static helpers can report progress to other components. The static
 * current playlist links the actions: LOAD and EXPAND set it, and EXPAND and SAVE read it, so
 * EXPAND needs an earlier LOAD or setCurrentPlaylist call. CANCEL is handled in onStartCommand on
 * the main thread by setting flags that the worker checks.
 */
package com.ixrador.kidssngoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixrador.kidssngoffln.Playlist.PlaylistExpander;
import com.ixrador.kidssngoffln.Playlist.PlaylistExpander.ExpanderState;
import com.ixrador.kidssngoffln.Playlist.PlaylistStorage;
import com.ixrador.kidssngoffln.Playlist.PlaylistStorage.StorageState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio274002_PlaylistManager extends IntentService {
	
    /**
     * Set on the main thread by onStartCommand and read by the worker thread, so volatile makes
     * the write visible there; nothing clears it for the life of this service instance.
     */
    private volatile boolean cancelled;	
	/**
	 * Replaced on each load or save so that onStartCommand and onDestroy, on the main thread, can
	 * mark the current one as cancelled.
	 */
	private volatile PlaylistStorage storage;
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; broadcastError reads it for its STATUS extra, while other
	 * components read the copy persisted by setStatus.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/**
	 * Static, so it is shared across service instances and with callers in the same process.
	 */
	private static Playlist currentPlaylist = null;	  
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio274002_PlaylistManager() {
		super("Audio274002_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the status ends as FRESH, otherwise null. A cancelled storage
	 * that is not in ERROR sets no status here, so the caller's LOADING remains and the caller's
	 * cancel check decides. Example: with maxAge 86400000 and a file modified 25 hours before
	 * startTime, age is 90000000, so the status is STALE and null is returned. A negative age (a
	 * timestamp after startTime) is also stale, and a maxAge of zero or less skips the age check.
	 */
	private Playlist loadFromStorage(String fileName, long maxAge) {
		
		// Attempt to initialise PlaylistStorage instance
		this.storage = new PlaylistStorage();
		Playlist playlist = null;
		
		if (this.storage != null) {
			try {
				// Load playlist from storage, noting the time the load started
				long startTime = System.currentTimeMillis();
				storage.load(this, fileName);
				
				if (!storage.isCancelled() && storage.state != StorageState.ERROR) {

					// Calculate how old the loaded playlist is
					long age = startTime-storage.lastModified;
					
					if (maxAge > 0) {
						// Playlist is marked stale if older than maximum age in milliseconds
						if (age < 0 || age > maxAge)
							setStatus(PlaylistManagerStatus.STALE);
						else {
							playlist = new Playlist(storage, this);
							setStatus(PlaylistManagerStatus.FRESH);
						}
					}
					else {
						// ignore age 
						playlist = new Playlist(storage, this);
						setStatus(PlaylistManagerStatus.FRESH);
					}
				}
				else if (storage.state == StorageState.ERROR)
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}	
		}
		return playlist;	
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes, so callers outside the
	 * service see the worker's latest step; with no saved key it returns UNKNOWN.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		// Read the last status saved in the preferences
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.example.kidssngoffln.Audio274002.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf needs an enum constant name; setStatus only ever stores status.name().
			status = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", 
							PlaylistManagerStatus.UNKNOWN.name()));
		}
		
		return status;	
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING with an error broadcast.
	 * Otherwise the playlist is written as binary to an app-private file, replacing any file of
	 * that name, and PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)){
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistManagerStatus.SAVING);
			storage = new PlaylistStorage(playlist);
			
	    	// Save the playlist as a binary file
	    	if (storage != null) {
	    		storage.state = StorageState.WRITING;
	    		DataOutputStream result = null;
	    		try {
	    			// The inner catch marks the storage as ERROR and rethrows to the outer catch,
	    			// which sets ERROR_SAVING and broadcasts. The finally still flushes and closes
	    			// the stream, and the close runs even when the flush throws.
	    			try {
	    				result = new DataOutputStream(new BufferedOutputStream(
	    						openFileOutput(fileName, Context.MODE_PRIVATE)));
	    				storage.write(result);
	    				storage.state = StorageState.WRITTEN;
	       			} catch (IOException e) {
	       				storage.state = StorageState.ERROR;
	       				throw e;
	        		} finally {
	    				if (result != null)
	    					try {
	    						result.flush();
	    					} catch (IOException e) {
	        					throw e;
	    					} finally {
	    						result.close();
	    					}
	    			}
	    			// Reached only when no IOException came from the write, flush or close.
	    			setStatus(PlaylistManagerStatus.SAVED);
	    			Intent intent = new Intent();
	    			intent.setAction("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME", fileName);
	    			sendBroadcast(intent);
	    		} catch (IOException e) {
	    			e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(fileName, null);
	    		}
	    	}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows; receivers calling readStatus then see it.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.example.kidssngoffln.Audio274002.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from this.status, so callers set the failing status first; the file
	 * name and id extras are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return (status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Reports the last persisted status, so it stays true until the service writes another status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * True while a load or an expansion is under way: its playlist is on its way to the screen
	 * by broadcast, so the screen starts no other.
	 */
	static boolean hasStoredPlaylist(ContextWrapper contextWrapper) {
		// Checks only the persisted status, not whether any file exists.
		return isLoadingOrExpanding(contextWrapper);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left running; a read or write of any other kind is flagged
		// CANCELLED for the worker to notice, and a running or pending expander is cancelled.
		if (this.status != PlaylistManagerStatus.SAVING &&
				this.storage != null && (this.storage.state == StorageState.READING ||
				this.storage.state == StorageState.WRITING))
			this.storage.state = StorageState.CANCELLED;
		if (this.expander != null && (this.expander.state == ExpanderState.RUNNING ||
				this.expander.state == ExpanderState.PENDING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored first so isLoadingOrExpanding is true for the whole load; the
			// default maximum age is 86400000 ms, 24 hours.
			if ("com.example.kidssngoffln.Audio274002.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String fileName = intent.getStringExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME");
				final long age = intent.getLongExtra("com.example.kidssngoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				// Check filename is valid
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// Load playlist from local storage (but mark it as stale if too old)
	    			Playlist playlist = loadFromStorage(fileName, age);
					
					// Cancellation is checked after the load and wins over a loaded playlist; the
					// expander checked here is one left from an earlier EXPAND on this instance.
					if (cancelled || (storage != null && storage.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
	    				// Broadcast result of loading action
	    				if (playlist != null) {
	    					Intent result = new Intent();
	    					result.setAction("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    					result.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Store current playlist object
	    					Audio274002_PlaylistManager.setCurrentPlaylist(playlist);
	    					result.putExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME", fileName);
	    					sendBroadcast(result);
	    				}
	    			} else {
	    				// Broadcast that the playlist was not loaded, with the reason
	    				Intent result = new Intent();
	    				result.setAction("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				result.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status here is STALE, NOT_FOUND or ERROR_LOADING, which lets
	    				// receivers tell an old file from a missing or unreadable one.
	    				result.putExtra("com.example.kidssngoffln.PlaylistManager.extra.STATUS", status.name());
	    				result.putExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME", fileName);
	    				sendBroadcast(result);
	    			}
				}
    			
			} else if ("com.example.kidssngoffln.Audio274002.PlaylistManager.action.EXPAND".equals(action)) {
				// Without a current playlist this sets ERROR_EXPANDING and broadcasts an error
				// with no file name or id.
				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist playlist = null;  
    			String playlistId = null;
				
    			Playlist currentPlaylist = Audio274002_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Get the current playlist's ID and the expander parameters
					playlistId = currentPlaylist.id;
					// All four extras must name string-array resources; a missing extra leaves 0,
					// which getStringArray cannot resolve, and this method catches no exception
					// from it.
					final int filesResId = intent.getIntExtra("com.example.kidssngoffln.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.kidssngoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.kidssngoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.kidssngoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Optional filename to save the playlist to after expanding it
	    			final String fileName = intent.getStringExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME");
	    	    	// A null file name passes this check because "".equals(null) is false;
	    	    	// savePlaylist then reports ERROR_SAVING for it.
	    	    	final boolean save = (!"".equals(fileName) && intent.getBooleanExtra("com.example.kidssngoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	    			
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expand playlist
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Sort order, tag, categories and flags are copied from the
								// current playlist onto the expander before build.
								expander.sortOrder = currentPlaylist.sortOrder;
								expander.tag = currentPlaylist.tag;
								expander.categories = currentPlaylist.categories;
								expander.flags = currentPlaylist.flags;
								// Build the expanded playlist
								playlist = expander.build(filenames, titles, descriptions, trackTypes)
										 .create();
							}
						}
					}
					
					// A cancelled expander reports CANCELLED_EXPANDING even when build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
	   				// Broadcast result of intent
	    				if (playlist != null) {
	    					Intent result = new Intent();
	    					result.setAction("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					result.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the current one, so a later SAVE
	    					// writes the expanded version.
	    					Audio274002_PlaylistManager.setCurrentPlaylist(playlist);
	    					result.putExtra("com.example.kidssngoffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    					sendBroadcast(result);
	    				}
	    				// Save expanded playlist if required
						if (save) savePlaylist(playlist, fileName);
					} else if (!cancelled) {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    			
			} else if ("com.example.kidssngoffln.Audio274002.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again or ERROR_SAVING, so either way the stored status
				// shows the save.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(Audio274002_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME"));
			
			} else if ("com.example.kidssngoffln.Audio274002.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override	
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect now instead of waiting behind queued work. The intent still goes to super and
		// reaches onHandleIntent, which does nothing with it.
		if (intent != null && "com.example.kidssngoffln.Audio274002.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (storage != null) 
				storage.state = StorageState.CANCELLED;	
			if (expander != null)
				expander.cancel();
	    	stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
