/*
 * Stand-in for the Kotlin Android Extensions view accessors of layout view_album_page_image_preview
 * (the compiler plugin that generated them does not run on Kotlin 1.9): findViewById-based, only
 * the views the app uses.
 */
package kotlinx.android.synthetic.main.view_album_page_image_preview

import android.widget.ImageView
import androidx.fragment.app.Fragment
import cn.renvofen.kyt.R
import kotlinx.android.synthetic.SyntheticViews
import m.mifan.player.PlayerView

val Fragment.viewCoverView get() = SyntheticViews.find<ImageView>(this, R.id.viewCoverView)
val Fragment.viewPlayer get() = SyntheticViews.find<PlayerView>(this, R.id.viewPlayer)
