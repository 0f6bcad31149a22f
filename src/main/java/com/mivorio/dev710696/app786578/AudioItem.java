/*
 * Describes one playlist entry by uri, text fields and player type. It decides whether the entry
 * is a bundled asset, a remote URL, or a remote file the audio cache may download, and whether two
 * entries name the same track. It is Parcelable so it can travel in intents and bundles.
 */
package com.mivorio.dev710696.app786578;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri is an asset name relative to the playlist's folder, or a URL.
 */
public class AudioItem implements Parcelable {
    public String uri = "";
    public String title = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public PlayerType type = PlayerType.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, PlayerType type) {
        // Null arguments become "", so hasUri and isRemote can call String methods on the text
        // fields.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    /**
     * An item that matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    public boolean isRemote() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean hasUri() {
        return uri.length() > 0;
    }

    /**
     * A remote file that the audio cache may download.
     */
    public boolean isCacheable() {
        return type == PlayerType.FILE && isRemote();
    }

    /**
     * The same entry: same uri, type and title. Never true against empty() or null.
     */
    public boolean isSameTrack(AudioItem other) {
        // hasUri makes two empty items unequal. TextUtils.equals treats two null titles as equal.
        return other != null && hasUri() && uri.equals(other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null a gives false, and a null b gives false inside isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels as its enum name and is turned back with valueOf.
        out.writeString(type.name());
    }

    /**
     * Android's Parcelable contract looks up this static CREATOR field to rebuild items from a
     * parcel.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
