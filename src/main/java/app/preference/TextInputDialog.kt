/*
 * Edits one text value in an AlertDialog that holds an EditText; OK copies the typed text into
 * text, rebinds the item and notifies the listener. maxLength and allowedChars shape the field
 * only when the dialog opens, so they must be set before showDialog. Reads of value and of
 * getCurrentValue both come from text.
 */
package app.preference

import android.content.DialogInterface
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import m.mifan.acase.R

class TextInputDialog(title: String, cmd: String, value: String) :
    DialogItem(title, cmd) {

    var text: String = value

    /**
     * -1 means there is no length cap.
     */
    var maxLength = -1

    var limit = -1

    var allowedChars = ""


    override fun getCurrentValue(): String {
        return text
    }

    override var value: String = ""
        get() = text
        set(value) {
            field = value
        }


    override fun showDialog(viewDelegate: ViewDelegate) {
        val context = viewDelegate.view.context
        val editText = EditText(context)

        // Filters are set before setText, so initial text longer than maxLength is cut: maxLength
        // 4 turns "abcdef" into "abcd".
        editText.apply {
            if (maxLength != -1) {
                filters = arrayOf(InputFilter.LengthFilter(maxLength))
            }
            if (allowedChars.isNotEmpty()) {
                // Only characters in allowedChars are accepted from key input; a typed character
                // outside the set is dropped.
                keyListener = object : DigitsKeyListener() {
                    override fun getInputType(): Int {
                        return InputType.TYPE_TEXT_VARIATION_PASSWORD
                    }

                    override fun getAcceptedChars(): CharArray {
                        return allowedChars.toCharArray()
                    }
                }
            }
            setText(this@TextInputDialog.text)
            gravity = Gravity.CENTER

        }

        val dialogBinder =
            AlertDialog.Builder(context, R.style.PreferenceDialogStyle).setView(editText).setTitle(title)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { p0, p1 ->
                    saveText(editText, viewDelegate, p0, p1)
                }
        val dialog = dialogBinder.show()

        // Buttons exist only after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(Color.BLACK)

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(Color.BLACK)

    }

    private fun saveText(
        editTextView: EditText,
        viewDelegate: ViewDelegate,
        p0: DialogInterface,
        p1: Int
    ) {
        // Nothing is checked here, so an empty field is saved as an empty string.
        text = editTextView.text.toString()
        super.showDialog(viewDelegate)
        dispatchChange()
    }

    var helpText = ""
}
