package net.mivorio.dev260045.app804495;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's station list: the items from its four track arrays, the current row and the repeat
 * and shuffle modes. Its id is the screen's class name, its title the list key
 * ("RadioNNNNNN/radio_playlist_..."), whose folder part is the asset folder of its asset items.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How a list is filled from its arrays: automatically, one item per row of the arrays. */
    public enum AutoFillMode { AUTOMATIC }

    /** Why the list moves on: MANUAL is a Next the user asked for. */
    public enum AdvanceReason { MANUAL }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String folder;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String title, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
    }

    /**
     * A list with a web file goes through the playlist manager: it is saved, so that the player
     * can reload it when a download of one of its files ends (the manager's load intent), reused
     * for up to a day and refreshable. A list of live streams and assets is built from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);

        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Source.valueOf(types[i]) == AudioItem.Source.WEB_FILE)
                return true;
        }
        return false;
    }

    /** The screens call this before they sync a list with the service; a list needs nothing set up. */
    public static void prepare()
    {
    }

    public int size()
    {
        return items.size();
    }

    /** The item at a row, or null for a row the list does not have. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** The current row, -1 for none. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    /** The uri of a row, or null for a row the list does not have. */
    public String getUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The row of the same track, -1 if the list has none. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** The first row with this uri, -1 if the list has none. */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The same list (the same screen's), even as another object: a reload or an expansion. */
    public boolean matches(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqual(Object other)
    {
        return this == other;
    }

    /**
     * Moves to the next row: a random other row when shuffling, else the following one. Past the
     * last row it wraps when a repeat mode is on (a move the user asks for leaves even a repeated
     * track) and stays when repeat is off. Returns false when it did not move.
     */
    public boolean advance(AdvanceReason reason)
    {
        return move(1);
    }

    /** Moves to the previous row, as advance does in the other direction. */
    public boolean moveToPrevious()
    {
        return move(-1);
    }

    private boolean move(int step)
    {
        int count = items.size();
        int index;

        if (count == 0)
            return false;

        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1)
        {
            do
                index = random.nextInt(count);
            while (index == currentIndex);
        }
        else if (currentIndex == -1)
        {
            index = step > 0 ? 0 : count - 1;
        }
        else
        {
            index = currentIndex + step;
            if (index < 0 || index >= count)
            {
                if (repeatMode == RepeatMode.OFF)
                    return false;
                index = (index + count) % count;
            }
        }

        currentIndex = index;
        return true;
    }

    JSONObject toJson() throws JSONException
    {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("source", item.source.name()));
        }
        return new JSONObject().put("id", id).put("title", title).put("folder", folder)
                .put("artist", artist).put("album", album).put("artwork", artwork).put("genre", genre)
                .put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++)
        {
            JSONObject track = tracks.getJSONObject(i);
            items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.Source.valueOf(track.getString("source"))));
        }

        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), json.optString("folder", null), items);
        playlist.artist = json.optString("artist", null);
        playlist.album = json.optString("album", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.genre = json.optString("genre", null);
        return playlist;
    }

    /**
     * Loads or saves a list as a file in app-private storage. The file's first line is the time it
     * was saved, the second the list as JSON: load reads the time, and the list is parsed only
     * when getPlaylist is called, i.e. when the copy is fresh enough.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private String body;

        /** For loading. */
        public PlaylistLoader()
        {
            this(null);
        }

        /** For saving this list. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException
        {
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8")))
            {
                String savedTime = reader.readLine();
                if (savedTime == null)
                    throw new IOException(fileName + " is empty");
                timestamp = Long.parseLong(savedTime);
                body = reader.readLine();
            }
            catch (IOException | NumberFormatException e)
            {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }

            if (state == LoaderState.RUNNING)
                state = LoaderState.DONE;
        }

        /** The list of the loaded file. */
        public Playlist getPlaylist(Context context) throws IOException
        {
            try
            {
                return fromJson(new JSONObject(body));
            }
            catch (JSONException | NullPointerException e)
            {
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            state = LoaderState.RUNNING;

            try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8"))
            {
                writer.write(System.currentTimeMillis() + "\n" + playlist.toJson() + "\n");
            }
            catch (IOException | JSONException e)
            {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }

            state = LoaderState.DONE;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a list. On a screen it makes the template the manager expands (id, list key, modes),
     * or with setTracks the whole list; in a manager, expand fills it from the four arrays and
     * cancel stops that between two rows.
     */
    public static class PlaylistExpander
    {
        /** The list key; it becomes the list's title, and its folder part the asset folder. */
        public String path;
        public String playlistId;
        public AutoFillMode autoFillMode = AutoFillMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String artist;
        public String album;
        public String artwork;
        public String genre;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** On a screen; the fields are set afterwards. */
        public PlaylistExpander(Context context)
        {
        }

        /** In a manager, for the list with this id and key. */
        public PlaylistExpander(String playlistId, String path)
        {
            this.playlistId = playlistId;
            this.path = path;
        }

        /** Fills the list from a screen's four track arrays. */
        public PlaylistExpander setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** One item per row of the arrays; the types are names of AudioItem.Source constants. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (state == PlaylistLoader.LoaderState.PENDING)
                state = PlaylistLoader.LoaderState.RUNNING;

            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.valueOf(types[i])));

            if (state == PlaylistLoader.LoaderState.RUNNING)
                state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        public Playlist build()
        {
            String folder = path == null ? null : path.substring(0, Math.max(0, path.lastIndexOf('/')));
            Playlist playlist = new Playlist(playlistId, path, folder, new ArrayList<>(items));

            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
