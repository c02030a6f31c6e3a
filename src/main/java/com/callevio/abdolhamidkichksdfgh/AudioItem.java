/*
 * Describes one track by uri, title, description and type; the tag fields default to empty
 * strings. Identity is decided by matches, and isSameTrack wraps it with a null check on the first
 * item. The shared EMPTY placeholder matches nothing, not even itself. Parcelling writes the
 * constructor fields first and the tags after, in the order the creator reads them back.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in intents and saved state, so every field is parcelled.
 */
public class AudioItem implements Parcelable {
    /**
     * Compared by reference in matches, so a separately built item with the same empty fields
     * still matches normally.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that matches no playlist item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /**
     * Same track: equal uri, type and title, so items from different playlist instances compare
     * equal.
     */
    public boolean matches(AudioItem other) {
        // description and the tag fields are ignored, so edited tags do not make a track count as
        // different.
        return other != null && other != EMPTY && this != EMPTY && TextUtils.equals(uri, other.uri)
                && type == other.type && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for everything that lives on a server; callers leave out live streams themselves.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /**
     * True when the uri is a link worth sharing.
     */
    public boolean showsUri() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type is written by enum name, so renaming a TrackType constant breaks createFromParcel
        // for parcels written under the old name.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads follow the written order:
            // uri, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
