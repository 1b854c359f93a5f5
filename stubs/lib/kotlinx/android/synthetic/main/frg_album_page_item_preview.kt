/*
 * Stand-in for the Kotlin Android Extensions view accessors of layout frg_album_page_item_preview
 * (the compiler plugin that generated them does not run on Kotlin 1.9): findViewById-based, only
 * the views the app uses.
 */
package kotlinx.android.synthetic.main.frg_album_page_item_preview

import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import cn.renvofen.kyt.R
import kotlinx.android.synthetic.SyntheticViews

val Fragment.viewToolbarView get() = SyntheticViews.find<Toolbar>(this, R.id.viewToolbarView)
val Fragment.viewPager2 get() = SyntheticViews.find<ViewPager2>(this, R.id.viewPager2)
val Fragment.bt_back get() = SyntheticViews.find<ImageView>(this, R.id.bt_back)
