/*
 * Holds one camera media file for the album screens. It exposes its fields through MediaItem,
 * sorts by date and moves between components as a Parcelable. The secondary constructor and
 * writeToParcel must list the fields in the same order and with the same types, or every field
 * read after a mismatch is shifted. The formatted size text is computed on first request, cached,
 * and carried through the parcel.
 */
package m.mifan.acase.core

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.format.Formatter
import cn.renvofen.caeuicore.album.MediaItem

/**
 * Fields start at empty text, 0 or -1, so an instance built with the no-argument constructor is
 * filled in by assignment.
 */
class Media() : Comparable<Media>, MediaItem {
    companion object CREATOR : Parcelable.Creator<Media> {
        override fun createFromParcel(parcel: Parcel): Media {
            return Media(parcel)
        }

        override fun newArray(size: Int): Array<Media?> {
            return arrayOfNulls(size)
        }
    }

    var path: String = ""
    var source: String = ""
    var size: Long = 0
    var coverPath: String = ""
    var date: Long = 0
    var duration: Int = 0
    var fileName: String = ""
    var type: Int = -1
    var fid: Int = -1
    private var sizeText: String = ""

    /**
     * A null string in the parcel comes back as the text "null", because toString on a null
     * String? returns that.
     */
    constructor(parcel: Parcel) : this() {
        path = parcel.readString().toString()
        source = parcel.readString().toString()
        size = parcel.readLong()
        coverPath = parcel.readString().toString()
        date = parcel.readLong()
        duration = parcel.readInt()
        fileName = parcel.readString().toString()
        type = parcel.readInt()
        fid = parcel.readInt()
        sizeText = parcel.readString().toString()
    }

    /**
     * sizeText is written too, so a size already formatted on one side is not formatted again
     * after unparceling.
     */
    override fun writeToParcel(
        parcel: Parcel,
        flags: Int
    ) {
        parcel.writeString(path)
        parcel.writeString(source)
        parcel.writeLong(size)
        parcel.writeString(coverPath)
        parcel.writeLong(date)
        parcel.writeInt(duration)
        parcel.writeString(fileName)
        parcel.writeInt(type)
        parcel.writeInt(fid)
        parcel.writeString(sizeText)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Sorting orders the list from the oldest date to the newest. Equal dates compare as 0, so
     * their relative order depends on the sort used.
     */
    override fun compareTo(other: Media): Int = date.compareTo(other.date)
    override fun getMediaItemFileName(): String {
        return fileName
    }

    override fun getMediaItemTime(): Long {
        return date
    }

    override fun getMediaItemUrl(): String {
        return source
    }

    override fun getMediaItemCoverPath(): String {
        return coverPath
    }

    /**
     * Only type 3 counts here, and isMediaItemVideo also counts it as a video.
     */
    override fun isEmrVideo(): Boolean {
        return type == 3
    }

    override fun isMediaItemVideo(): Boolean {
        return type == 2 || type == 3
    }

    override fun getMediaItemPath(): String {
        return path
    }

    /**
     * The size is formatted only once. Later changes to size, or calls with another context, still
     * return the first cached text.
     */
    override fun getSize(context: Context): String {
        if (sizeText.length == 0) {
            sizeText = Formatter.formatFileSize(
                context,
                size
            )
        }
        return sizeText
    }

    /**
     * Always null, so consumers have to rely on the path or source URL instead.
     */
    override fun getMediaUri(): Uri? {
        return null
    }

    override fun toString(): String {
        return "Media(path='$path', source='$source', size=$size, thumbUrl='$coverPath', date=$date, duration=$duration, fileName='$fileName', type=$type, fid=$fid, sizeText='$sizeText')"
    }
}
