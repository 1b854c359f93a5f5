/*
 * A date header in the album list that carries only its title. Every file-related getter returns
 * empty, zero, null or false, so code that treats headers as media items sees nothing to load,
 * play or size. Parcelling writes and reads just the title.
 */
package cn.renvofen.caeuicore.album

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * 相册列表中的日期分组标题行（如 "2024/01/01"）；不是文件，路径、地址为空
 */
class GroupItem(val title: String) : MediaItem {

    /**
     * Reads back the single string written in writeToParcel. A null read becomes the text "null".
     */
    constructor(parcel: Parcel) : this(parcel.readString().toString())

    override fun getMediaItemCoverPath(): String = ""

    /**
     * The title stands in the file-name slot, which is what a header row shows.
     */
    override fun getMediaItemFileName(): String = title

    override fun getMediaItemPath(): String = ""

    override fun getMediaItemTime(): Long = 0

    override fun getMediaItemUrl(): String = ""

    override fun getMediaUri(): Uri? = null

    override fun getSize(context: Context): String = ""

    override fun isEmrVideo(): Boolean = false

    override fun isMediaItemVideo(): Boolean = false

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = title

    /**
     * Named CREATOR so that Parcelable sees the static CREATOR field that Android looks up when it
     * rebuilds a GroupItem.
     */
    companion object CREATOR : Parcelable.Creator<GroupItem> {
        override fun createFromParcel(parcel: Parcel): GroupItem = GroupItem(parcel)

        override fun newArray(size: Int): Array<GroupItem?> = arrayOfNulls(size)
    }
}
