package com.evdarix.onereader.data.product

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.evdarix.onereader.data.article.IArticle
import java.io.Serializable

enum class BoxType {
    ARTICLE,
    INTERNAL_LINK,
    MAIL_LINK,
    LINK,
    VIDEO,
    AUDIO,
    HTML,
    SLIDESHOW,
    ICON,
    COLUMN
}

/**
 * Icon drawn over a box; sizes and offsets are fractions of the page, like the box frame.
 */
data class BoxIcon(
    val width: Float,
    val height: Float,
    val x: Float,
    val y: Float,
    val iconUri: Uri? = null,
)

/**
 * Frame of an enrichment box on its page, as fractions of the page size (0..1).
 */
data class BoxFrame(val x: Float, val y: Float, val width: Float, val height: Float) : Serializable

/**
 * An enrichment zone of a page. The boxes file gives the frame and the type; the converters turn
 * the plain box (a [ColumnBox]) into the box of its type.
 */
abstract class Box(val type: BoxType, val frame: BoxFrame, val icon: BoxIcon?)

class ColumnBox(type: BoxType, frame: BoxFrame, icon: BoxIcon? = null) : Box(type, frame, icon)

class ArticleBox(frame: BoxFrame, icon: BoxIcon?, val article: IArticle) : Box(BoxType.ARTICLE, frame, icon)

class InternalLinkBox(frame: BoxFrame, icon: BoxIcon?, val page: Int) : Box(BoxType.INTERNAL_LINK, frame, icon)

class MailLinkBox(
    frame: BoxFrame,
    icon: BoxIcon?,
    val to: Array<String>?,
    val cc: Array<String>?,
    val bcc: Array<String>?,
    val subject: String?,
    val body: String?,
) : Box(BoxType.MAIL_LINK, frame, icon)

class ExternalLinkBox(frame: BoxFrame, icon: BoxIcon?, val url: String) : Box(BoxType.LINK, frame, icon)

class InternalVideoBox(frame: BoxFrame, icon: BoxIcon?, val videoUri: Uri) : Box(BoxType.VIDEO, frame, icon)

class AudioBox(frame: BoxFrame, icon: BoxIcon?, val audioUri: Uri) : Box(BoxType.AUDIO, frame, icon)

class HTMLBox(frame: BoxFrame, icon: BoxIcon?, val htmlZipFilePath: String, val indexPath: String?) : Box(BoxType.HTML, frame, icon)

class SlideShowBox(
    frame: BoxFrame,
    icon: BoxIcon?,
    val title: String?,
    val description: String?,
    val imageList: List<SlideShowImage>,
) : Box(BoxType.SLIDESHOW, frame, icon)

class IconBox(frame: BoxFrame, icon: BoxIcon?) : Box(BoxType.ICON, frame, icon)

/**
 * One image of a slideshow; it travels to SlideShowActivity in the intent's extras.
 */
data class SlideShowImage(val url: String?, val caption: String?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(caption)
    }

    companion object CREATOR : Parcelable.Creator<SlideShowImage> {
        override fun createFromParcel(source: Parcel) = SlideShowImage(source.readString(), source.readString())
        override fun newArray(size: Int) = arrayOfNulls<SlideShowImage>(size)
    }
}
