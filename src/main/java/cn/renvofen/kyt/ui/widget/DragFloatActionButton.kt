package cn.renvofen.kyt.ui.widget

import android.content.Context
import android.util.AttributeSet

/**
 * 可拖动的悬浮按钮：长按后拖动（见 DraggableImageView），轻点触发 DFAListenerEvent。
 * The event fires from performClick, so it does not depend on which click listener is set, and a
 * drag (whose touches DraggableImageView consumes) never fires it.
 */
class DragFloatActionButton(context: Context, attrs: AttributeSet) : DraggableImageView(context, attrs) {

    interface DFAListenerEvent {
        fun onEvent()
    }

    private var listenerEvent: DFAListenerEvent? = null

    fun setOnDFAListenerEvent(listener: DFAListenerEvent?) {
        listenerEvent = listener
    }

    override fun performClick(): Boolean {
        val handled = super.performClick()
        listenerEvent?.onEvent()
        return handled
    }
}
