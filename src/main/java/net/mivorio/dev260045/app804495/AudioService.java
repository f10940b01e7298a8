package net.mivorio.dev260045.app804495;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's station list with a MediaPlayer: a live stream or web file by its url, an asset
 * from assets/<folder>/<uri>, a downloaded web file from its cached copy. The screens bind it to
 * read its state and start it with the command actions; it tells them what happens through local
 * broadcasts: the now-playing text before Preparing, then Playing / Paused, and Stopped.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "net.mivorio.dev260045.app804495.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /** The running instance, null while none runs. */
    private static AudioService running;

    /** The screen's player type code (3 for the radio screens); it goes out with each state. */
    public int playerType;

    Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The track in the player, null when none is. */
    private AudioItem item;
    private String nowPlayingText;
    private boolean streaming;

    /**
     * A PLAY for a list the service did not hold: it plays when the list's manager loads it,
     * unless a screen hands over its own list with setAutoplay(false) first.
     */
    private boolean autoplay;
    private String pendingPlaylistId;
    private int pendingIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Sends the position now, and every second while playing. */
    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run()
        {
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
            if (state == PlaybackState.Playing)
                handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy()
    {
        running = null;
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
        {
            reset();
            stopSelf();
        }
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            startTrack();
        else if (ACTION_PREV.equals(action) && playlist != null && playlist.moveToPrevious())
            startTrack();

        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the list it holds. A PLAY naming another list (PLAYLIST_ID) with a
     * PLAYLIST_LOAD_INTENT, as the download-and-play request does, sends that intent to the list's
     * manager and plays once onPlaylistLoaded hands the list over.
     */
    private void play(Intent intent)
    {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");

        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoplay = true;
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                autoplay = false;
            }
            return;
        }
        play(index);
    }

    /** Resumes the paused track when asked for it again; else plays the row (the first for none). */
    private void play(int index)
    {
        if (playlist == null)
            return;

        if (state == PlaybackState.Paused && AudioItem.areSame(item, playlist.getItem(index)))
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        startTrack();
    }

    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Prepares the list's current track; the player starts it when prepared. */
    private void startTrack()
    {
        AudioItem next = playlist.getCurrentItem();
        if (next == null)
            return;

        releasePlayer();
        item = next;
        nowPlayingText = next.title;
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            String cachedPath = getCachedPath(next);
            streaming = !next.isAsset() && cachedPath == null;
            if (next.isAsset())
            {
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + next.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            }
            else
            {
                player.setDataSource(streaming ? next.uri : cachedPath);
            }
            player.prepareAsync();
        }
        catch (IOException e)
        {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track one repeated track plays again; else the list moves on as its modes
     * say (Playlist.advance has the one reason MANUAL: it wraps under a repeat mode and picks at
     * random when shuffling), or playback stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK && playlist.getCurrentItem() != null
                || playlist.advance(Playlist.AdvanceReason.MANUAL)))
            startTrack();
        else
            reset();
    }

    /** The track cannot be played: playback stops, then the screens show the error in the title. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        String message = getString(R.string.error_unable_to_play, nowPlayingText);
        reset();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        return true;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused)
            positionTicker.run();
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /** The path of a downloaded web file's copy in AudioCacheService's index, null for none. */
    static String getCachedPath(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null && cache.isInCache(item.uri) ? cache.getPath(item.uri) : null;
    }

    /** Releases the player and forgets its track: the service is stopped. */
    public void reset()
    {
        releasePlayer();
        item = null;
        streaming = false;
        setState(PlaybackState.Stopped);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoplay(boolean autoplay)
    {
        this.autoplay = autoplay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** The position in the track in ms, -1 when no prepared track is in the player. */
    public int getPosition()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public boolean hasTrack()
    {
        return item != null;
    }

    public AudioItem getCurrentItem()
    {
        return item;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /** True when the track comes from the network rather than from an asset or the cache. */
    public boolean isStreaming()
    {
        return streaming;
    }

    /** A manager loaded this list from its saved copy. */
    static void onPlaylistLoaded(Playlist list)
    {
        handOver(list, true);
    }

    /** A manager expanded this list. */
    static void onPlaylistExpanded(Playlist list)
    {
        handOver(list, false);
    }

    /**
     * The managers call from their worker thread; on the main thread, the running service that
     * plays the same list takes the new object, keeping its current track and state. A list that
     * lacks the current track is not taken. A loaded list that a PLAY is waiting for is taken and
     * played.
     */
    private static void handOver(final Playlist list, final boolean loaded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = running;
                if (service != null && list != null && loaded && service.autoplay && list.id != null && list.id.equals(service.pendingPlaylistId))
                {
                    service.autoplay = false;
                    service.playlist = list;
                    service.play(service.pendingIndex);
                    return;
                }
                if (service == null || list == null || !list.matches(service.playlist))
                    return;

                AudioItem current = service.playlist.getCurrentItem();
                int index = list.indexOf(current);
                if (index == -1 && current != null)
                    index = list.indexOfUri(current.uri);
                if (current != null && index == -1)
                    return;

                list.setCurrentIndex(index);
                list.playbackState = service.playlist.playbackState;
                service.playlist = list;
            }
        });
    }
}
