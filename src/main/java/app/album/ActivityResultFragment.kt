/*
 * Hosts an activity result callback: onActivityResult passes the request code, result code and
 * intent to resultCallback, then clears it.
 */
package app.album

import android.content.Intent
import androidx.fragment.app.Fragment

class ActivityResultFragment : Fragment() {

    companion object {
        const val REQUEST_CODE = 18745;
        const val TAG = "ActivityResultFragment_op"
    }

    var resultCallback: ((iRequestCode: Int, resultCode: Int, result: Intent?) -> Unit)? = null

    override fun onActivityResult(iRequestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(iRequestCode, resultCode, result)
        resultCallback?.invoke(iRequestCode, resultCode, result)
        // Cleared after one call, so each launch needs a new callback set first.
        resultCallback = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
