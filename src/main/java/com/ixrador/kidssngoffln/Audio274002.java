/*
 * Lists one playlist of audio tracks and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks which tracks are downloaded, queued or playing. onCreate either
 * builds the playlist from resource arrays or asks the playlist manager service to load or expand
 * a stored one, and that result comes back through PlaylistManagerReceiver; onStart binds both
 * services and registers the broadcast receivers, and onStop releases them. The playlist field and
 * the service's playlist are kept in step by the service connection, syncServicePlaylist and the
 * receivers, and CacheStatusTask runs only after both services are bound and a playlist exists.
 * Context-menu groups 1 to 3, reused as permission request codes, send a track through
 * write-settings and storage permission checks before SetRingtoneService is started. Track info is
 * fetched in the background behind progress dialog 3 and shown in dialog 2, and its text is
 * carried across recreation in the saved instance state.
 */
package com.ixrador.kidssngoffln;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The three interfaces route clicks on the control buttons, and clicks and context menus on
 * playlist rows, to this activity, so every user action on the screen arrives at one of its
 * handlers.
 */
public class Audio274002 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares it; here it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar; it
     * stays 0 until onToolbarSwatchReady receives a colour other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view cannot be found; it is
     * saved in the bundle, restored in onCreate, and compared with the no_track string before the
     * title is cleared.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection; together with serviceBound and a non-null playlist it gates
     * startCacheStatusTask.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set when the task starts and cleared only in onStop, so within one start-to-stop cycle the
     * cache status pass runs at most once, however often startCacheStatusTask is called.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated once by onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in the bundle and reapplied after the
     * description is set. The strings below fill the dialog's sections, and an empty or null one
     * hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched, null when no fetch is pending. It goes into the
     * bundle as a parcelable and is read back in onCreate, and onPrepareDialog for dialog 3 reads
     * it to choose how to fetch.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch came back empty; isNewHtml compares against it
     * so that stream is not fetched again. Saved in the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag; onCreate sets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu runs, and null again when
     * the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
     * show the spinner once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK button and cancel clear it,
     * and it is saved in the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistCache playlistCache;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array; -1 until onCreate searches, and it
     * stays -1 when no entry matches.
     */
    int activityClassIndex = -1;
    /**
     * Ringtone request type (1 to 3) and row index held across permission dialogs and the settings
     * screen; -1 in both means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused for later messages.
     */
    private Toast toast = null;
    /**
     * ARGB tints, white with alpha 0xdf, used until applyThemeColors replaces them with theme or
     * toolbar colours; tintColor marks active controls and secondaryTintColor the inactive mode
     * indicators.
     */
    private int tintColor = 0xdfffffff;
    private int secondaryTintColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested marks a bindService
     * call not yet answered, so onStart and playTrackAt do not bind twice, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareItemVisible = true;
    /**
     * Visibility the next blink step applies to the current time text; it flips on every step.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main
     * thread's looper; the background task callbacks post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Connection to the playback service. On connect it settles which playlist object both sides
     * use: the service's when it matches this screen's list, or this screen's when the service has
     * none or an empty one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries the service in serviceReference; the service is stored so the
            // activity can call it directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the time text blink at once, as a Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list keeps it; when that list matches this screen's,
                // the activity adopts the service's object so both share one current index and
                // state. A service playing some other list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off accompany this hand-over, as in
                        // playTrackAt and several context-menu actions.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    // With no list or an empty one in the service, this screen's playlist is
                    // handed over.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators come from the saved modes; the cache task starts here when the cache
            // service was bound first.
            updateModeIndicators();
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; it makes the service work with this screen's cache file,
     * "Audio274002_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            AudioCacheService service = audioCacheService;
            if ("Audio274002_cache.dat".length() > 0)
            {
                // Three cases: nothing loaded, so this screen's file is loaded; another file
                // loaded, so that one is saved first while this one waits in pendingFileName; this
                // file already loaded, so no switch is pending.
                if (service.loadedFileName != null && service.loadedFileName.length() != 0)
                {
                    if (!"Audio274002_cache.dat".equals(service.loadedFileName))
                    {
                        // Save the currently loaded cache first, then switch to this activity's cache file.
                        service.pendingFileName = "Audio274002_cache.dat";
                        service.saveCache(service.loadedFileName);
                    } else
                    {
                        // An empty pendingFileName means no file switch is waiting.
                        service.pendingFileName = "";
                    }
                } else
                {
                    service.loadCache("Audio274002_cache.dat");
                }
            }
            // The cache task starts here when the audio service was bound first.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache object belongs to the service, so it is dropped with the connection.
            playlistCache = null;
        }
    };

    // Blinks the current time text while playback is paused.
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {

        @Override
        public final void run()
        {
            // Each run applies blinkVisible and then flips it, so two runs make one on/off cycle.
            if (currentTimeText != null)
            {
                // INVISIBLE is used, not GONE, so the time text keeps its space and the
                // controls do not shift while it blinks.
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service's position on the seek bar and time text, then reposts itself one second
     * later while the service reports playing. It stops once playback stops or the seek bar is
     * gone, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A titled item becomes its title with any of artist,
     * album and year in brackets, plus the URI when the item is linked; an untitled one becomes
     * its URI, and a null item an empty string. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". The result is then wrapped in the listening_to string.
     */
    private String getItemDescription(AudioItem item)
    {
        String description;
        if (item != null)
        {
            description = item.title;
            if (description != null && description.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only when at least one of the three is present; the chain
                // below joins those present with commas.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String s = description + " (";
                    if (hasArtist)
                    {
                        s = s + artist;
                        if (hasAlbum)
                        {
                            s = s + ", " + album;
                        }
                        if (hasYear)
                        {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        s = s + album;
                        if (hasYear)
                        {
                            s = s + ", " + year;
                        }
                    } else if (hasYear)
                    {
                        s = s + year;
                    }
                    description = s + ")";
                }
                // A linked item also shares its URI, separated from the text by a space.
                if (item.isLinked())
                {
                    if (description.length() > 0)
                    {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else
            {
                // Without a title the URI is used, or an empty string when there is none.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                } else
                {
                    description = "";
                }
            }
        } else
        {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of the ringtone flow, after write-settings. The pending fields are set first so
     * the dialog and permission callbacks can read them. With storage permission already granted
     * the sound is set at once; otherwise the permission is requested with the request type as its
     * request code, after a confirm dialog when the system asks for a rationale.
     */
    private void checkStoragePermission(int requestType, int trackIndex)
    {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale is asked for when the user has refused before; the dialog's negative
            // button and cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any button but the positive one, and a cancel, drops the pending request.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending request type doubles as the permission request code, so
                            // onRequestPermissionsResult knows which sound type to set.
                            ActivityCompat.requestPermissions(Audio274002.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                // No rationale needed: the system dialog appears directly and its answer reaches
                // onRequestPermissionsResult with requestType as the code.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestType);
            }
        } else
        {
            // Maps request types to ringtone types: 1 gives the ringtone, 2 the notification sound
            // and 3 the alarm sound.
            switch (requestType)
            {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            // The request is finished, so the pending state is cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; 86400000 is one day, and 0 is passed when track info is being restored. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts
     * an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.example.kidssngoffln.Audio274002.PlaylistManager.action.LOAD", null, this, Audio274002_PlaylistManager.class);
        // savePlaylist and expandPlaylist pass the same file name, so all three act on one stored
        // playlist.
        intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME", "Audio274002_playlist.json");
        intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. The info counts as empty only when it is null
     * or the very instance StreamInfo.empty() returns, since the check is by reference. Example:
     * title "Morning" with station name "Station" gives "Morning", two line separators, then
     * "Station". Artist, album and year are blanked so those sections are hidden.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        if (info != null && info != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getName().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
            } else
            {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each from a formatted string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a stream info fetch finishes. The task fields are cleared at once, and the
     * dialog swap is posted to the handler so it runs on the main thread whichever thread delivers
     * the callback.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            // Progress dialog 3 is removed before info dialog 2 is shown, and the scroll offset is
            // reset for the new content.
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream that gave no data is remembered, so the next request skips its fetch.
                    if (isNewHtml(item.uri) && info == StreamInfo.empty())
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Only SHUFFLE uses the main tint and keeps the current image; SEQUENTIAL and any other value
     * reset the shuffle icon and use the dimmer secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode in order: this screen's playlist, the service's playlist, the
     * indicator, then the shared preference that getPlaylistMode reads back. Switching to SHUFFLE
     * makes a fresh order for this screen's list first, so the service can copy it. A null or
     * empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse this activity's shuffle order so both playlists play in the same order.
                boolean copied;
                if (playlist != null)
                {
                    // The order is copied only when the service list is empty or has exactly as
                    // many items as the order. Example: a 10-entry order is copied to a 10-item
                    // service list, while a 12-item service list gets its own shuffle.
                    if (playlist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    } else
                    {
                        copied = false;
                    }
                } else
                {
                    copied = false;
                }
                if (!copied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The preference is written with commit, which writes synchronously, so getPlaylistMode
        // sees the new value on its next call.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.sampleapps.kidssngoffln.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the dimmer secondary tint; both repeat modes end with the main tint, and ONE_TRACK
     * is told apart by its repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, this screen's playlist, the indicator and the shared
     * preference read by getRepeatMode, then shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.sampleapps.kidssngoffln.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Callers pass one listener that handles both the positive and the negative button, plus a
     * cancel listener that must clear the same pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this screen's list; in every other
     * case the play button shows. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                // GONE on one button and VISIBLE on the other, so the two buttons share one slot.
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for that URI.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for null, so a null URI is never fetched; while lastBadHtml is null, every non-null
     * URI counts as new.
     */
    private boolean isNewHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when the app may not yet change system settings. The
     * positive button opens the system screen for this package with request code 50, and
     * onActivityResult then moves on to the storage check if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                // Only the positive button keeps the request pending while the settings screen is
                // open.
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Three outcomes: no service or no new playlist does nothing; a service with no playlist
        // simply gets the new one; otherwise the service's current track is located in the new
        // list before the hand-over. When this screen's current list differs from the service's
        // and the service's list does not match the new one, the method returns and the service
        // keeps its own list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                Playlist current = playlist;
                boolean same;
                // A field-by-field comparison of this screen's current playlist with the
                // service's; a null current list counts as different.
                if (current == servicePlaylist)
                {
                    same = true;
                } else if (current instanceof Playlist)
                {
                    Playlist other = current;
                    same = Equality.same(servicePlaylist.id, other.id) && Equality.same(servicePlaylist.name, other.name)
                            && Equality.same(servicePlaylist.ownerClassName, other.ownerClassName) && Equality.same(servicePlaylist.folder, other.folder)
                            && Equality.same(servicePlaylist.shuffleMode, other.shuffleMode) && Equality.same(servicePlaylist.expansionMode, other.expansionMode)
                            && Equality.same(servicePlaylist.repeatMode, other.repeatMode) && Equality.same(servicePlaylist.version, other.version)
                            && Equality.same(servicePlaylist.items, other.items) && Equality.same(servicePlaylist.shuffleOrder, other.shuffleOrder);
                } else
                {
                    same = false;
                }
                if (!same)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // playing. Otherwise the new list is searched for that item, first by equality
                    // and then by URI ignoring case; a service on "track.MP3" finds "track.mp3" at
                    // row 4 and takes index 4.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 and any index outside the new list leave its current index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows can show whether that
                // track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Created with empty text and filled below, so the same object serves every
                // message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints and applies them. -1 means no colour was given, so the primary text
     * colour of the toolbar theme is used; with no toolbar theme, tintColor keeps its earlier
     * value. The secondary tint is derived from the theme, and equals the main tint when no theme
     * is found.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else
        {
            tintColor = color;
        }
        secondaryTintColor = tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), tintColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Starts SetRingtoneService for the item at index. type is RingtoneManager's TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM. Any other type throws in getTypeName on the error paths.
     */
    private void setAsRingtone(int index, int type)
    {
        // "mounted" is the state for external storage that can be read and written.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                } else
                {
                    item = null;
                }
                // Checks run in order: storage, playlist, valid row, not a live stream, and
                // telephony for the ringtone type only; the first failing check shows its message.
                if (item != null)
                {
                    // Live streams cannot be set. The ringtone type also needs telephony.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // The service gets the item, the playlist's asset folder and the sound
                        // type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sampleapps.kidssngoffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sampleapps.kidssngoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sampleapps.kidssngoffln.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; the other text setters follow the same
     * pattern.
     */
    private void setTotalTimeText(String s)
    {
        if (totalTimeText == null)
        {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(s);
        }
    }

    /**
     * Starts playback of one row. The index is set on this screen's list first, then the list is
     * handed to the service and the play action is sent with the row index. The row's item, read
     * from the adapter's playlist, must exist and the service must be bound, or nothing is sent.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.sampleapps.kidssngoffln.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fill the title from the
            // service's now-playing text.
            trackTitleText = null;
            // A new bind is requested only when none is active.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                // Binding with the play intent; the connection callback then refreshes the seek
                // bar. When already bound, the refresh happens right here.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeText == null)
        {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(s);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three ringtone types. Anything else throws IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        String name;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved in the
     * bundle.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleText == null)
        {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(s);
        }
    }

    /**
     * Builds an empty playlist description (id, shuffle and repeat modes, owner class), places it
     * in the manager's current-playlist slot, and asks the manager to expand it from the four
     * resource arrays and save the result. The refresh spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.kidssngoffln.Audio274002.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio274002_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same id that onCreate gives a playlist built straight from the resource arrays.
        builder.id = "Audio274002/playlist_757833_544913_274002";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio274002_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio274002_track_files);
        intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio274002_track_titles);
        intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio274002_track_descriptions);
        intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio274002_track_types);
        intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME", "Audio274002_playlist.json");
        intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: a new adapter the first time, otherwise the existing one takes
     * the new list. The list then scrolls to the row savePreferences stored, and the cache task is
     * started if its other conditions hold.
     */
    private void refreshList()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                // The adapter gets this activity as its context, item-click listener and
                // context-menu listener.
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // The first fully visible row stored by savePreferences; 0 when none was stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Precedence makes this "idle, or paused on a different list": track 0 starts only
                // when the service is not busy with this screen's list.
                if (audioService.isIdle() || audioService.isPaused() && !matches)
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
            startCacheStatusTask();
        }
    }

    /**
     * The repeat mode comes from the shared preference, default OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant, so the
     * fallbacks below run only when no preferences object is returned. getPlaylistMode below
     * follows the same rules with SEQUENTIAL as default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.sampleapps.kidssngoffln.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.sampleapps.kidssngoffln.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * this activity's own preferences, separate from the shared file that holds the modes. Nothing
     * is saved before the layout manager exists.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // No position means no row is fully visible, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while the service is unbound or no playlist is loaded.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions the check simply passes.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Removes the pending blink step and forces the time text visible, so stopping never leaves it
     * hidden.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && currentTimeText != null)
        {
            blinkTask.handler.removeCallbacks(blinkTask.runnable);
            blinkTask.scheduled = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When no telephony service is returned, the device is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        // "phone" is the telephony service name; PHONE_TYPE_NONE means the device has no phone
        // radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu built, the refresh item's action view becomes a spinner; before that, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar from the service. The bar is enabled only when the service plays this
     * screen's list; it then gets the track length as its maximum, the position, the time texts
     * and the title if none is cached, and the one-second updater starts while playing. A user
     * drag seeks only in that same state.
     */
    private void updateSeekBar()
    {
        // Looked up on every call; onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }
                    // The updater starts only while playing, so a paused track shows a fixed
                    // position.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // A drag while another list plays only moves the bar and the time
                            // text.
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                // Disabled while the service is unbound or plays another list, as on a first
                // onStart before the connection arrives.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Places the playlist in the manager's current-playlist slot, then asks the manager to write
     * it to the JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.kidssngoffln.Audio274002.PlaylistManager.action.SAVE", null, this, Audio274002_PlaylistManager.class);
        intent.putExtra("com.example.kidssngoffln.PlaylistManager.extra.FILENAME", "Audio274002_playlist.json");
        Audio274002_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the items' cache status in line once both services are bound and the playlist is
     * there, whichever comes last.
     */
    private void startCacheStatusTask()
    {
        if (serviceBound && cacheServiceBound && playlist != null && cacheStatusTask == null)
        {
            cacheStatusTask = new CacheStatusTask();
            // The task reads the playlist and both services through this reference.
            cacheStatusTask.activity = this;
            cacheStatusTask.execute();
        }
    }

    /**
     * The scheduled flag keeps repeated calls from posting a second blink chain; the first step
     * runs after delayMillis.
     */
    private void startBlinking()
    {
        if (blinkTask != null)
        {
            if (!blinkTask.scheduled)
            {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delayMillis);
                blinkTask.scheduled = true;
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
     * other entries by their enabled flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio, in line with setAsRingtone
            // refusing the ringtone type without telephony.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio274002_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The same array onCreate searches to find activityClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending, the
     * flow continues to the storage check with the saved type and row; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service and starts it at the list's current row. Prev
     * and next go to the service while it plays this list; otherwise they only move the list's
     * current row and redraw. The shuffle button toggles the saved shuffle mode and the repeat
     * button cycles the saved repeat mode.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // Without a playlist, row 0 is requested.
                    intent.putExtra("com.sampleapps.kidssngoffln.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.sampleapps.kidssngoffln.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    // Without the service on this list, nothing plays; only the list's current row
                    // moves.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // The saved mode is read, the same value the indicator was drawn from, so the
                // toggle follows what the user sees.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // Cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own
                // toast.
                switch (getRepeatMode())
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Handles the row menu. Groups 1 to 3 set a ringtone, notification or alarm sound, 4 shares, 6
     * shows track info, 11 and 12 download with and without autoplay, 13 cancels a running
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds to 0 and 19 deletes the cached
     * file. Other groups, and an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
            case 1:
                if (ringtoneEnabled)
                {
                    // Write-settings is checked first; the storage permission check follows here
                    // or after the settings screen returns.
                    if (canWriteSettings())
                    {
                        checkStoragePermission(1, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(2, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(3, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String description = getItemDescription(audioItem);
                            // An empty description falls back to "listening to" with the activity
                            // title.
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, ActivityNames.getActivityTitle(this, activityClassIndex)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        // Opening progress dialog 3 makes onPrepareDialog start the fetch for this
                        // item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        // With the cache service bound, the download starts directly; otherwise a
                        // DOWNLOAD intent starts it. AudioCacheServiceReceiver plays the row when
                        // a DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadAudio(audioItem.uri, false, true);
                        } else
                        {
                            Intent intent = new Intent("com.ixrador.kidssngoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixrador.kidssngoffln.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixrador.kidssngoffln.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadAudio(audioItem.uri, false, false);
                        } else
                        {
                            Intent intent = new Intent("com.ixrador.kidssngoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixrador.kidssngoffln.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixrador.kidssngoffln.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        AudioCacheService service = audioCacheService;
                        String uri = audioItem.uri;
                        if (service.cache != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.Status status = service.cache.getStatus(uri);
                            // Only a download in the DOWNLOADING state is cancelled, through
                            // FileDownloader started from the cache service's context.
                            if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING)
                            {
                                Intent intent = new Intent("com.ixrador.kidssngoffln.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.ixrador.kidssngoffln.extra.FROM_URI", uri);
                                service.startService(intent);
                            }
                        }
                    }
                }
                break;

            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when this row is the current row of the list the service
                // is playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean updated;
                    // Rewind: on the current row the service seeks to 0 and the cached position is
                    // reset; on any other row only the cached position is reset, which needs the
                    // cache service. The rows redraw in both cases.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        updated = true;
                    } else
                    {
                        updated = false;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteAudio(audioItem.uri);
                        } else
                        {
                            Intent intent = new Intent("com.ixrador.kidssngoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixrador.kidssngoffln.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in order: music controls stub, button listeners, list view, class index,
     * saved state, playlist source, volume stream, ads, rotation and initial tints.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio274002_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden so no empty space remains.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is required; later code reads its adapter without a null check.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // An entry "X" matches when this class's full name equals the app's package name, a dot
        // and "X"; the first match wins.
        if (activityClassIndex == -1)
        {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++)
            {
                if (name.equals(prefix + classNames[i]))
                {
                    index = i;
                    break;
                }
            }
            activityClassIndex = index;
        }
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog means track info is being restored.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // Three cases: no stored playlist and an expandable one, loaded through the manager; no
        // stored playlist and not expandable, built now from the resource arrays and shown; a
        // stored playlist, where only the flags are set and the spinner shows if an expansion is
        // running.
        if (!Audio274002_PlaylistManager.hasStoredPlaylist(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // Accept a cached playlist up to a day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio274002/playlist_757833_544913_274002";
                builder.state = Playlist.Builder.State.RESOURCE_ARRAYS;
                Resources resources = getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio274002_track_files),
                        resources.getStringArray(R.array.Audio274002_track_titles),
                        resources.getStringArray(R.array.Audio274002_track_descriptions),
                        resources.getStringArray(R.array.Audio274002_track_types));
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else
        {
            if (bundle == null)
            {
                // Sets both flags to the same value; on recreation the bundle's values are kept.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            if (Audio274002_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));
        // "window" is the window manager service name.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            rotation = defaultDisplay.getRotation();
        }
        // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, built once and filled by onPrepareDialog on
     * every show; 3 is the indeterminate progress dialog shown during a fetch. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    // OK and cancel both clear the flag, so the saved state no longer records the
                    // dialog as open.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and forgets the item, but
            // only while a task is set.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share item is kept as an always-visible action with its icon, or removed. The refresh
     * item stays only when needRefreshAction is set, and a spinner request made earlier is
     * honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareItemVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the references; the bindings and receivers are released in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service when a track is prepared: "listening to" with the
     * now-playing text, plus the URI of a linked item. Without a prepared track, the current row's
     * description is used, and an empty result falls back to the activity title. The repeat items
     * need a playlist, and unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // The no_track text is what the title shows when the service reports no text, so
                // it is left out of the share.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isLinked())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.currentIndex() != -1)
            {
                text = getItemDescription(playlist.currentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, ActivityNames.getActivityTitle(this, activityClassIndex)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2 the sections are filled from the track info fields. For dialog 3 the fetch
     * starts: a live stream uses StreamInfoTask unless its URI is null or already failed, an asset
     * uses AssetFileMetadataTask on the opened file, and anything else uses RemoteItemMetadataTask
     * on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    } else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info and description) is hidden with
                // GONE when its text is empty, so the dialog leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is reapplied only when there is a description.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTaskCallback() {

                            @Override
                            public void streamInfoTaskCompleted(StreamInfo info)
                            {
                                onTrackInfoLoaded(item, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[] {
                            item.uri
                        });
                    } else
                    {
                        // A stream already known to give no info skips the fetch, and the dialog
                        // opens at once with empty info.
                        onTrackInfoLoaded(item, StreamInfo.empty());
                    }
                } else
                {
                    pendingTrackInfoItem = item;
                    ItemMetadataTaskCallback callback = new ItemMetadataTaskCallback() {

                        @Override
                        public void onMetadataLoaded(final ItemMetadata metadata)
                        {
                            // The metadata callback clears the task fields, then posts the dialog
                            // swap to the main thread; null metadata leaves artist, album and year
                            // empty.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetFileMetadataTask task = new AssetFileMetadataTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "songs" and URI "a.mp3" open "songs/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        RemoteItemMetadataTask task = new RemoteItemMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {
                            item.uri
                        });
                    }
                }
            } else if (handler != null)
            {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after this prepare call returns.
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId;
                switch (getRepeatMode())
                {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission. An empty array, which happens when the
     * request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed here: an EXPANDED status starts a new expansion,
     * and SAVED reloads the file when it is at most a day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdHelper.onResume();
            PlaylistManagerStatus status = Audio274002_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll key is written only while the dialog is showing, from its live view.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the four receivers. onStop undoes each of them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // Binding also creates the service if needed; PLAYER_TYPE 0 is the same value the play
            // button sends.
            Intent intent = new Intent("com.sampleapps.kidssngoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sampleapps.kidssngoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when none exists, and onStop unregisters it
        // and clears the field, so registration happens once per start.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sampleapps.kidssngoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.sampleapps.kidssngoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampleapps.kidssngoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampleapps.kidssngoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampleapps.kidssngoffln.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sampleapps.kidssngoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampleapps.kidssngoffln.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixrador.kidssngoffln.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixrador.kidssngoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        // If audioService is still null, this disables the seek bar, and onServiceConnected
        // refreshes it later.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task so the next start runs it again, unbinds both services, unregisters the
     * receivers, drops the cached title and seek bar views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistIsExpandable && !Audio274002_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A bind still waiting for its callback is also unbound, since bindService was already
        // called.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again; a null title view
        // also lets updateSeekBar refill the title.
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no background colour, so the controls keep theirs; the text colour goes to
     * applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.sampleapps.kidssngoffln.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.sampleapps.kidssngoffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces this screen's list,
     * takes the saved modes, is synced with the service and shown. NOT_LOADED starts an expansion,
     * an ERROR with status ERROR_EXPANDING hides the spinner, and PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old list before it is replaced: the service is updated only
                // when bound and either without a list or playing one that matches this screen's.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Modes are read before the swap so the new list takes the saved modes, not those
                // stored with it.
                Playlist loaded = Audio274002_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Only a loaded list is saved here; the expand request already asks the
                    // manager to save.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else if ("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist the manager could not load is rebuilt by expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Audio274002_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistManagerStatus name; valueOf throws on any
                // other text.
                String status = intent.getStringExtra("com.example.kidssngoffln.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistManagerStatus.valueOf(status))
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Plays the row whose song the cache service has downloaded or found in the cache, when the
     * download asked for autoplay (group 11).
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (playlist != null && intent.getBooleanExtra("com.ixrador.kidssngoffln.extra.AUTOPLAY", false))
            {
                String fromUri = intent.getStringExtra("com.ixrador.kidssngoffln.extra.FROM_URI");
                // The first row whose URI equals the broadcast's FROM_URI is played; later rows
                // with the same URI are not.
                for (int i = 0; i < playlist.size(); i++)
                {
                    if (Equality.same(fromUri, playlist.getUri(i)))
                    {
                        playTrackAt(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's list. State changes
     * update the buttons, blinking, seek bar and title, then redraw the rows; position changes
     * move the bar; text changes set the title; errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.sampleapps.kidssngoffln.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.sampleapps.kidssngoffln.extra.STATE");
                    intent.getIntExtra("com.sampleapps.kidssngoffln.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                    // Preparing shows the pause button and resets the bar to 0 while the track
                    // loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar sets the new length and restarts the one-second updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sampleapps.kidssngoffln.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.sampleapps.kidssngoffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.sampleapps.kidssngoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.sampleapps.kidssngoffln.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; real text is blanked while the
                    // service is stopped and the title is not already no_track.
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    } else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.sampleapps.kidssngoffln.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sampleapps.kidssngoffln.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.sampleapps.kidssngoffln.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache status of every playlist item in line with the storage and the audio service.
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Set by startCacheStatusTask before execute; every field is read through it from the
         * background thread.
         */
        Audio274002 activity;

        /**
         * Runs on a background thread and returns true when any cache entry changed, so
         * onPostExecute knows to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since only the file's existence is checked.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean canDownload = NetworkPolicy.canDownload();
                if (activity.audioService != null)
                {
                    // With the service bound each row is checked in full; without it, only the
                    // cached flags are checked.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        // When another list is playing, AudioItem.empty() is used as the current
                        // item, and the playingThisPlaylist checks below still keep every row from
                        // counting as current.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    // The cancel check runs before each row, so onStop's cancel ends the loop
                    // between rows.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent;
                            // Rows match the playing item by normalized URI, ignoring case.
                            if (currentItem != null && item.uri != null && currentItem.uri != null)
                            {
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else
                            {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked cached whose file is absent, or whose storage is
                                // unavailable, is marked not downloaded.
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued remote, non-live rows start downloading once the network
                                // policy allows; a PLAYING or STREAMING mark on a row that is no
                                // longer the playing one becomes STOPPED.
                                if (canDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isRemote() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playingThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // Without the service no row is current, so only stale cached flags
                            // are corrected.
                            if (activity.audioCacheService.containsItem(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the rows redraw only when the task finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
