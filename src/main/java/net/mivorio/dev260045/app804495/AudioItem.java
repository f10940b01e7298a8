package net.mivorio.dev260045.app804495;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One row of a station list: a live stream, an audio file in the app's assets (its uri is relative
 * to the playlist's folder) or an audio file on a web server. The kind comes from the
 * RadioNNNNNN_track_types array, by the name of a Source constant.
 */
public class AudioItem implements Parcelable
{
    public enum Source
    {
        LIVE_STREAM, ASSET, WEB_FILE;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The item that stands for "no track"; it is the same track as no list row. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** True when both are the same track; two nulls are not. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** Only files on a web server can go into the download cache. */
    public boolean isDownloadable()
    {
        return source == Source.WEB_FILE;
    }

    /** Live streams and web files have a uri that others can open. */
    public boolean isRemote()
    {
        return source != Source.ASSET;
    }

    /** Same place, title and kind; a reloaded list holds new objects for the same tracks. */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && source == other.source && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
