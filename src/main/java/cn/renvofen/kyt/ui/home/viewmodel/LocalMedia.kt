/*
 * Wraps a locally stored media file (its path, timestamp, size text, optional content Uri and EMR
 * flag) as a MediaItem, so album code can read it through the interface getters. compareTo orders
 * items by time. As a Parcelable it can be passed between components, provided the parcel is
 * written and read in the same field order: path, time, flag byte, size, Uri.
 */
package cn.renvofen.kyt.ui.home.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import app.album.MediaFileHelper

import cn.renvofen.caeuicore.album.MediaItem

data class LocalMedia(private val path: String, private val time: Long, private val isEmrVideo: Boolean = false, private val size: String = "", val uri: Uri? = null) : MediaItem, Parcelable,Comparable<LocalMedia> {

    /**
     * Rebuilds an instance by reading fields in exactly the order writeToParcel writes them. The
     * Boolean travels as one byte, and any nonzero value means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
            parcel.readLong(),
            parcel.readByte() != 0.toByte(),
            parcel.readString().toString(),
        parcel.readParcelable(Uri::class.java.classLoader)
        ) {
    }

    override fun getMediaItemCoverPath(): String {
        return path
    }

    override fun getMediaItemFileName(): String {
        return MediaFileHelper.getFileName(path)
    }

    override fun getMediaItemPath(): String {
        return path
    }

    override fun getMediaItemTime(): Long {
        return time
    }

    override fun getMediaUri(): Uri? {
        return uri
    }

    /**
     * Returns the stored size text as given and does not use the context.
     */
    override fun getSize(context: Context): String {
        return size
    }

    override fun isEmrVideo(): Boolean {
        return isEmrVideo
    }

    /**
     * Decides video by suffix alone, ignoring case, so "a.MP4" and "b.ts" count as video while
     * "c.jpg" does not.
     */
    override fun isMediaItemVideo(): Boolean {
        return path.endsWith("ts", true) || path.endsWith("mp4", true)
    }

    /**
     * Always returns an empty string for this type.
     */
    override fun getMediaItemUrl(): String {
        return ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeLong(time)
        parcel.writeByte(if (isEmrVideo) 1 else 0)
        parcel.writeString(size)
        parcel.writeParcelable(uri, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocalMedia> {
        override fun createFromParcel(parcel: Parcel): LocalMedia {
            return LocalMedia(parcel)
        }

        override fun newArray(size: Int): Array<LocalMedia?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Sorting puts smaller time values first, and two items with equal times compare as 0 whatever
     * their paths.
     */
    override fun compareTo(other: LocalMedia): Int {
        return this.time.compareTo(other.time)
    }
}
