/*
 * Inflates a toolbar layout holding a title text and image buttons, styled through the theme's
 * simpleToolbarStyle. It then applies the title, the title colour and an optional action icon from
 * XML attributes. Setters later reach the same child views through findCachedViewById, which
 * remembers each lookup by id in viewCache until clearCache empties it.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper

@Suppress("unused")
class SimpleToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    init {
        val attr = TypedValue()
        context.theme.resolveAttribute(R.attr.simpleToolbarStyle, attr, true)
        // Wrapping the context in the resolved style lets the inflated children pick up the
        // toolbar style's attributes.
        LayoutInflater
            .from(ContextThemeWrapper(context, attr.resourceId))
            .inflate(R.layout.view_simple_toolbar, this, true)

        val a = context.obtainStyledAttributes(attrs, R.styleable.SimpleToolbar, defStyleAttr, 0)

        // The non-null assertions throw if the inflated layout lacks one of these ids.
        findCachedViewById<TextView>(R.id.viewTextTitle)!!
            .text = a.getString(R.styleable.SimpleToolbar_title)

        findCachedViewById<TextView>(R.id.viewTextTitle)!!
            .setTextColor(a.getColor(R.styleable.SimpleToolbar_titleTextColor, Color.WHITE))

        // The first action button is made visible only when an icon is set; otherwise it keeps the
        // visibility the layout gives it.
        if (a.hasValue(R.styleable.SimpleToolbar_actionIcon)) {
            findCachedViewById<PressImageView>(R.id.viewAction1)!!.visibility = VISIBLE
            findCachedViewById<PressImageView>(R.id.viewAction1)!!
                .setImageDrawable(a.getDrawable(R.styleable.SimpleToolbar_actionIcon))
        }

        a.recycle()
    }

    fun setAction1OnClickListener(listener: (View) -> Unit) {
        findCachedViewById<PressImageView>(R.id.viewAction1)!!.setOnClickListener { listener(it) }
    }

    fun setNavigationOnClickListener(listener: View.OnClickListener) {
        findCachedViewById<PressImageView>(R.id.viewActionReturn)!!.setOnClickListener(listener)
    }

    fun setNavigationOnClickListener(listener: (View) -> Unit) {
        findCachedViewById<PressImageView>(R.id.viewActionReturn)!!.setOnClickListener { listener(it) }
    }

    fun setTitle(title: String) {
        findCachedViewById<TextView>(R.id.viewTextTitle)!!.text = title
    }

    fun setTitle(resId: Int) {
        findCachedViewById<TextView>(R.id.viewTextTitle)!!.setText(resId)
    }

    fun clearCache() {
        viewCache.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun <VIEW : View> findCachedViewById(viewId: Int): VIEW? {
        return viewCache.getOrPut(viewId) {
            // A miss returns null before anything is cached, so only found views are stored.
            findViewById<VIEW>(viewId) ?: return null
        } as VIEW
    }
}
