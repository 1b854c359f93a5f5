/*
 * Stand-in for the Kotlin Android Extensions view accessors of layout zoom_rate_view, View form
 * (the compiler plugin that generated them does not run on Kotlin 1.9): findViewById-based, only
 * the views the app uses.
 */
package kotlinx.android.synthetic.main.zoom_rate_view.view

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import cn.renvofen.kyt.R
import kotlinx.android.synthetic.SyntheticViews

val View.seekZoomView get() = SyntheticViews.find<SeekBar>(this, R.id.seekZoomView)
val View.zoomAddView get() = SyntheticViews.find<ImageView>(this, R.id.zoomAddView)
val View.zoomSubtractView get() = SyntheticViews.find<ImageView>(this, R.id.zoomSubtractView)
