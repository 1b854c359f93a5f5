/*
 * The common type of the album's entries, implemented by media files and by GroupItem headers, so
 * one list can hold both. Because it extends Parcelable, items can be put into Intents and
 * Bundles.
 */
package cn.renvofen.caeuicore.album;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

/**
 * 相册中的一项媒体（相机上的或本地的）
 */
public interface MediaItem extends Parcelable {
    String getMediaItemCoverPath();

    String getMediaItemFileName();

    String getMediaItemPath();

    long getMediaItemTime();

    String getMediaItemUrl();

    Uri getMediaUri();

    String getSize(Context context);

    boolean isEmrVideo();

    boolean isMediaItemVideo();
}
