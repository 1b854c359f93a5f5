/*
 * Stand-in for the Kotlin Android Extensions view accessors of layout view_album_page_video_preview
 * (the compiler plugin that generated them does not run on Kotlin 1.9): findViewById-based, only
 * the views the app uses.
 */
package kotlinx.android.synthetic.main.view_album_page_video_preview

import androidx.fragment.app.Fragment
import cn.renvofen.kyt.R
import kotlinx.android.synthetic.SyntheticViews
import m.mifan.player.PlayerView

val Fragment.viewPlayer get() = SyntheticViews.find<PlayerView>(this, R.id.viewPlayer)
