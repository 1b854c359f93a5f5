/*
 * Contract for any object that can hand back a View, which may be null.
 */
package app.cachepolicy

import android.view.View

interface ViewProvider {
	/**
	 *获取View
	 */
	fun getView(): View?
}
