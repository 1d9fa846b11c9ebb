/*
 * Keeps an audio cache map in memory and runs as an Android service that hands the slow work to
 * other services: FileDownloader fetches files, AudioCacheSaver writes the map to a file, and
 * AudioCacheLoader reads it back. onStartCommand sends each requested action to downloadAudio,
 * deleteAudio, saveCache or loadCache. The three inner receivers, registered in onCreate, take the
 * helpers' result broadcasts, update item status in the map and send this service's own
 * broadcasts. The saving and loading file names stop the same file being saved or loaded twice at
 * once, and pendingFileName is loaded once a save ends. On destroy the service saves the last
 * loaded file.
 */
package com.ixrador.kidssngoffln;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Handles the downloader's progress broadcasts. It acts only on URIs the cache already holds,
     * so broadcasts for unknown or empty URIs are dropped without a status change.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // DOWNLOADING moves the item out of QUEUED, the status downloadAudio set before it
            // started the downloader.
            if ("com.ixrador.kidssngoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.ixrador.kidssngoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag is set before the status. From then on the item counts
                    // as stored until deleteAudio clears the flag.
                    AudioCacheService.this.cache.setDownloaded(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag is read from the downloader's broadcast and defaults to
                    // false when absent. It is passed on so a listener knows whether to start
                    // playback.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.ixrador.kidssngoffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // A cancelled download only changes the status. No broadcast of this service's own
                // is sent for it.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.containsItem(fromUri))
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
            } else if ("com.ixrador.kidssngoffln.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.containsItem(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // With a message, the two-argument overload sends it with the URI in the FILE
                    // extra. Without one, the no-argument overload sends an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0)
                        AudioCacheService.this.broadcastError(errorMessage, fromUri);
                    else
                        AudioCacheService.this.broadcastError();
                }
            }
        }
    }

    /**
     * Handles the loader's result broadcasts. Only results whose file name matches loadingFileName
     * are used, so a late result for an earlier or different file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixrador.kidssngoffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Example: if loadCache("a.dat") is in progress, a LOADED broadcast for "b.dat" is
                // ignored and the current map is kept.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.loadedFileName = filename;
                    // The whole map is replaced by the one carried in the broadcast. Entries held
                    // in memory before the load are dropped.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // Once the pending file has loaded, pendingFileName is cleared so the saver
                    // receiver does not load it a second time.
                    if (filename.equals(AudioCacheService.this.pendingFileName))
                        AudioCacheService.this.pendingFileName = "";

                    // The new map gets the same forwarding listener that onCreate attaches. Status
                    // changes on the loaded map are then broadcast and passed to the external
                    // listener.
                    AudioCacheService.this.cache.setListener(new AudioCacheStore.StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatusChange(fromUri, status);

                            if (AudioCacheService.this.listener != null)
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                        }
                    });

                    AudioCacheService.this.broadcastLoaded(filename);
                    // Clearing loadingFileName after the broadcast allows the same file to be
                    // loaded again by a later call to loadCache.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.ixrador.kidssngoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.ixrador.kidssngoffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the saver's result broadcasts. Whether the save succeeded, was cancelled or failed,
     * it clears the saving state and starts any pending load, so a load queued behind a save
     * always runs once the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixrador.kidssngoffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself when the names match. The extra
                        // clear after it also covers the case where loadCache refused the call,
                        // for example because that file is already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.ixrador.kidssngoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.ixrador.kidssngoffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START = "com.ixrador.kidssngoffln.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.ixrador.kidssngoffln.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.ixrador.kidssngoffln.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ixrador.kidssngoffln.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.ixrador.kidssngoffln.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.ixrador.kidssngoffln.AudioCache.action.LOAD_CACHE";
    public static final String DEFAULT_FILENAME = "com.ixrador.kidssngoffln_cache.dat";
    /**
     * Actions of the broadcasts this service sends. Each one carries the DEFAULT category.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.ixrador.kidssngoffln.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.ixrador.kidssngoffln.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.ixrador.kidssngoffln.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ixrador.kidssngoffln.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.ixrador.kidssngoffln.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.ixrador.kidssngoffln.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.ixrador.kidssngoffln.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.ixrador.kidssngoffln.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.ixrador.kidssngoffln.AudioCache.broadcast.CANCELLED";
    /**
     * Extra keys shared by the intents to and from the helper services and by this service's own
     * broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.ixrador.kidssngoffln.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixrador.kidssngoffln.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.ixrador.kidssngoffln.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixrador.kidssngoffln.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.ixrador.kidssngoffln.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.ixrador.kidssngoffln.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.ixrador.kidssngoffln.extra.STATUS";
    public static final String EXTRA_AUDIO_CACHE = "com.ixrador.kidssngoffln.extra.AUDIO_CACHE";
    private final Handler handler = new Handler();
    /**
     * saving and loading are set while a save or load is in progress. The matching file names also
     * block a second request for the same file until its result broadcast arrives.
     */
    private boolean saving;
    private String savingFileName;
    private boolean loading;
    private String loadingFileName;
    /**
     * The last file loaded. onDestroy saves the cache back to it, or does nothing if this is still
     * empty.
     */
    String loadedFileName;
    /**
     * A file to load after the current save finishes. AudioCacheSaverReceiver reads it and it is
     * cleared once used.
     */
    String pendingFileName;
    /**
     * The store every delegating method forwards to. It is null after onDestroy, and each method
     * then returns a neutral default.
     */
    AudioCacheStore cache;
    /**
     * The external listener set through setListener. It is separate from the listener attached to
     * the cache map, which forwards status changes to it.
     */
    private AudioCacheStore.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The cache starts as an empty map, so queries made before onCreate do not hit a null store.
     */
    public AudioCacheService() {
        this.loadedFileName = "";
        this.pendingFileName = "";
        this.cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() when the cache is null, which happens after onDestroy. The
        // other getters follow the same rule with an empty string, false or Status.NONE.
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(AudioCacheStore.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPosition(String fromUri, int position) {
        if (this.cache != null)
            this.cache.setPosition(fromUri, position);
    }

    @Override
    public final void setStatusAt(String fromUri, int position, CacheItem.Status status) {
        if (this.cache != null)
            this.cache.setStatusAt(fromUri, position, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (this.cache != null)
            this.cache.setStatus(fromUri, status);
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (this.cache != null)
            this.cache.setFilePath(fromUri, filePath);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (this.cache != null)
            this.cache.setDownloaded(fromUri, downloaded);
    }

    /**
     * Returns true when the file is already cached or a download was started. It returns false for
     * a null or empty URI, a null cache, or no network.
     */
    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // A cache hit needs the entry to be marked as cached and its file to exist. Example:
            // with overwrite false and an entry whose file was removed from disk, the check fails
            // and a new download starts.
            if (!overwrite && this.cache.isInCache(fromUri)) {
                String toPath = this.cache.getFilePath(fromUri);

                if ((new File(toPath)).exists()) {
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(fromUri, toPath, autoplay);
                    return true;
                }
            }

            if (NetworkPolicy.isAvailable()) {
                // The status goes to QUEUED before the downloader starts, and the downloader's
                // DOWNLOADING broadcast later moves it on.
                this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                (new File(this.cache.getCacheDirectory())).mkdirs();
                // A fresh path is generated and stored before the intent is built, because the
                // intent reads the target path back from the cache.
                String path = this.cache.generatePath(fromUri);
                this.cache.setFilePath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(fromUri));
                intent.putExtra("com.ixrador.kidssngoffln.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader is always sent overwrite false. The overwrite argument only
                // decides whether the cache-hit check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixrador.kidssngoffln.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Sent instead of a download when the file is already on disk. It has the same extras as the
     * DOWNLOADED broadcast, so a listener can handle both cases alike.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixrador.kidssngoffln.extra.TO_PATH", toPath);
        intent.putExtra("com.ixrador.kidssngoffln.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries a FILE extra. This overload adds a readable message, and the
     * no-argument one sends an empty FILE.
     */
    final void broadcastError(String errorMessage, String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixrador.kidssngoffln.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name string, not as the enum value. The URI goes
     * in the FILE extra.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.STATUS", status.name());
        intent.putExtra("com.ixrador.kidssngoffln.extra.FILE", fromUri);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixrador.kidssngoffln.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixrador.kidssngoffln.extra.TO_PATH", toPath);
        intent.putExtra("com.ixrador.kidssngoffln.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixrador.kidssngoffln.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }

    /**
     * Used when either a save or a load is cancelled, so a listener tells them apart only by the
     * file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixrador.kidssngoffln.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixrador.kidssngoffln.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean containsItem(String fromUri) {
        return this.cache != null && this.cache.containsItem(fromUri);
    }

    @Override
    public final boolean isInCache(String fromUri) {
        return this.cache != null && this.cache.isInCache(fromUri);
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        return this.cache != null ? this.cache.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getUri(String fromUri) {
        return this.cache != null ? this.cache.getUri(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return this.cache != null ? this.cache.generatePath(fromUri) : "";
    }

    final void saveCache(String filename) {
        // The map is cast to AudioCacheMap so it can travel as a parcelable extra, so this
        // requires the store to be that type. Example: two SAVE_CACHE requests for the default
        // file in a row start only one save until its result broadcast clears savingFileName.
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The saving state is set before startService, so a SAVED broadcast that arrives
            // quickly still finds a matching savingFileName.
            this.saving = true;
            this.savingFileName = filename;
            this.startService(intent);
        }
    }

    final void loadCache(String filename) {
        // A request for the file already loading is ignored. Loading a different file while one is
        // in progress replaces loadingFileName, so the earlier result is then dropped by the
        // receiver.
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.loading = true;
            this.loadingFileName = filename;
            this.startService(intent);

            // Starting the pending file directly removes it from pending, so it is not loaded
            // again after the current save.
            if (filename.equals(this.pendingFileName))
                this.pendingFileName = "";
        }
    }

    /**
     * Returns true once the preconditions pass, whether or not the file exists or the later delete
     * succeeds. The outcome is reported through the callback broadcasts. The preconditions include
     * network availability, checked through NetworkPolicy.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkPolicy.isAvailable() && this.cache.isInCache(fromUri)) {
            final String toPath = this.cache.getFilePath(fromUri);

            // With an empty stored path nothing is changed, but the method still returns true.
            if (toPath != null && toPath.length() > 0) {
                if ((new File(toPath)).exists()) {
                    // The file is deleted off this call by FileDeleter. The callback uses the
                    // captured fromUri and toPath because the entry may change before it runs.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                // After a successful delete the entry stays in the map with status
                                // READY and only its downloaded flag cleared, so it can be
                                // downloaded again.
                                AudioCacheService.this.cache.setDownloaded(fromUri, false);
                                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                            } else {
                                // On failure the entry is left unchanged, and the error message
                                // names the path that could not be deleted.
                                String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
                                AudioCacheService.this.broadcastError(error, fromUri);
                            }
                        }
                    });
                    deleter.execute(toPath);
                } else {
                    // If the file is already gone, the entry is reset straight away and no DELETED
                    // broadcast is sent.
                    this.cache.setDownloaded(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder that holds this service, so bound clients call its
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    @Override
    public void onCreate() {
        // NetworkPolicy is set up first because downloadAudio and deleteAudio check
        // NetworkPolicy.isAvailable.
        NetworkPolicy.init(this);
        // A null store, or the shared EMPTY instance, is replaced by a new map so that setting the
        // listener below does not act on the shared one.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap();

        // This listener turns each status change into a STATUS_CHANGE broadcast and also passes it
        // to the external listener if one is set.
        this.cache.setListener(new AudioCacheStore.StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                AudioCacheService.this.broadcastStatusChange(fromUri, status);

                if (AudioCacheService.this.listener != null)
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
            }
        });

        // Each receiver is created and registered only if the field is still null. The saving and
        // loading state is reset only when its receiver is newly registered.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixrador.kidssngoffln.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixrador.kidssngoffln.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixrador.kidssngoffln.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixrador.kidssngoffln.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerLocalReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixrador.kidssngoffln.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixrador.kidssngoffln.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixrador.kidssngoffln.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerLocalReceiver(this.saverReceiver, filter);
                this.saving = false;
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixrador.kidssngoffln.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixrador.kidssngoffln.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixrador.kidssngoffln.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerLocalReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU) the receivers are registered as not exported, so broadcasts
        // sent by other apps are not delivered to them. Older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first. A result broadcast from the save started below
        // therefore no longer reaches this instance.
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            // savingFileName is cleared before the save below, so that save cannot be blocked by
            // an earlier save of the same file.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // This save must come before the cache is set to null, because saveCache does nothing when
        // the cache is null. With no file loaded, loadedFileName is empty and nothing is saved.
        this.saveCache(this.loadedFileName);

        if (this.cache != null) {
            // The listener is detached so status changes made after destroy are not broadcast or
            // forwarded.
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only makes sure the service is running. Every other known action is handled below,
        // and unknown actions are ignored.
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing or empty file name falls back to DEFAULT_FILENAME, and LOAD_CACHE
                // below does the same.
                if (filename == null || filename.length() == 0)
                    filename = DEFAULT_FILENAME;

                this.saveCache(filename);
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename == null || filename.length() == 0)
                    filename = DEFAULT_FILENAME;

                this.loadCache(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // SET_ITEM is accepted but does nothing here.
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // overwrite and autoplay default to false when the extras are absent.
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                this.downloadAudio(fromUri, overwrite, autoplay);
            } else if (action.equals(ACTION_DELETE)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                this.deleteAudio(fromUri);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are waiting.
        return Service.START_NOT_STICKY;
    }
}
