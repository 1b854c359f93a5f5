/*
 * Edits a Wi-Fi name and password pair in one dialog, with two length-limited input fields and
 * live "length/max" counters. The OK button is enabled only while both fields meet their minimum
 * lengths, and this is checked on every edit. OK goes through saveCredentials, which rejects empty
 * input with a toast, or else rebinds the item and notifies the listener. The limit and character
 * fields are read when showDialog builds the views, so changing them later affects only the next
 * dialog. The counters read the max fields again on each edit.
 */
package app.preference

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import m.mifan.acase.R

class WifiCredentialDialog(title: String, cmd: String, nameValue: String?, passwordValue: String?) :
    DialogItem(title, cmd) {

    /**
     * Null until set; getName, getPassword, value and getCurrentValue all turn null into "".
     */
    private var name: String? = nameValue

    private var password: String? = passwordValue

    /**
     * The defaults allow names of 3 to 24 characters; -1 in a max field drops its length filter.
     */
    var nameMaxLength: Int = 24

    var nameMinLength: Int = 3

    /**
     * Passwords need 8 to 16 characters by default.
     */
    var passwordMaxLength: Int = 16

    var passwordMinLength: Int = 8

    /**
     * Applies to both fields: only letters, digits and underscore can be typed, so spaces and
     * other symbols are refused.
     */
    var allowedChars =
        "0123456789QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm_"


    override fun getCurrentValue(): String {
        return name ?: ""
    }

    override var value: String = ""
        get() = name ?: ""

    fun getName(): String {
        return name ?: ""
    }

    fun getPassword(): String {
        return password ?: ""
    }

    /**
     * Both fields are stored before the check, so empty text replaces the kept values even when
     * only the toast is shown and no change is dispatched. On success the item is rebound through
     * the base showDialog before the listener is told.
     */
    fun saveCredentials(
        nameInputTv: EditText,
        passwordInputTv: EditText,
        context: Context,
        viewDelegate: ViewDelegate,
        dialog: DialogInterface,
        p1: Int
    ) {
        name = nameInputTv.text.toString()

        password = passwordInputTv.text.toString()
        if (name.isNullOrEmpty() || password.isNullOrEmpty() || name == "" || password == "") {
            Toast.makeText(
                context,
                R.string.text_input_not_null,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            super.showDialog(viewDelegate)
            dispatchChange()
        }
    }

    var helpText = ""

    override fun showDialog(viewDelegate: ViewDelegate) {
        val context = viewDelegate.view.context
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        // One params object is shared by both input fields; the topMargin and padding values are
        // raw pixels.
        val editTextParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        editTextParams.topMargin = 16
        layout.setPadding(40, 32, 40, 32)
        val nameInputTv = EditText(context)

        nameInputTv.apply {
            if (nameMaxLength != -1) {
                filters = arrayOf(InputFilter.LengthFilter(nameMaxLength))
            }
            if (allowedChars.isNotEmpty()) {
                keyListener = object : DigitsKeyListener() {
                    override fun getInputType(): Int {
                        return InputType.TYPE_TEXT_VARIATION_PASSWORD
                    }

                    override fun getAcceptedChars(): CharArray {
                        return allowedChars.toCharArray()
                    }
                }
            }
            // A null name shows as an empty field, and the length filter set above trims a name
            // that is too long.
            setText(name)
            hint = context.resources.getString(R.string.hint_wifi_name)

        }

        val passwordInputTv = EditText(context)
        passwordInputTv.apply {
            if (passwordMaxLength != -1) {
                filters = arrayOf(InputFilter.LengthFilter(passwordMaxLength))
            }
            if (allowedChars.isNotEmpty()) {
                keyListener = object : DigitsKeyListener() {
                    override fun getInputType(): Int {
                        return InputType.TYPE_TEXT_VARIATION_PASSWORD
                    }

                    override fun getAcceptedChars(): CharArray {
                        return allowedChars.toCharArray()
                    }
                }
            }
            setText(password)
            hint = context.resources.getString(R.string.hint_wifi_password)
        }


        val nameCountTv = TextView(context)
        val passwdCountTv = TextView(context)


        // The counters start from the initial text, for example "5/24" for a five-letter name, and
        // the watchers below update them.
        nameCountTv.text = "${nameInputTv.text.toString().length}/$nameMaxLength"

        passwdCountTv.text = "${passwordInputTv.text.toString().length}/$passwordMaxLength"

        val countTvParam =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        countTvParam.topMargin = 4
        countTvParam.gravity = Gravity.END

        layout.addView(nameInputTv, editTextParams)
        layout.addView(nameCountTv, countTvParam)
        layout.addView(passwordInputTv, editTextParams)
        layout.addView(passwdCountTv, countTvParam)

        val dialogBinder =
            AlertDialog.Builder(context, R.style.PreferenceDialogStyle).setView(layout)
                .setTitle(title)

                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { di, i ->
                    saveCredentials(
                        nameInputTv,
                        passwordInputTv,
                        context,
                        viewDelegate,
                        di,
                        i
                    )

                }

        // The watchers are attached after show() because they need the dialog's positive button,
        // and after setText so filling the fields does not fire them.
        val dialog = dialogBinder.show()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)

        // Until the first edit, the OK button keeps its default enabled state, because the rule
        // runs only from these watchers.
        nameInputTv.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                nameCountTv.text = "${nameInputTv.text.toString().length}/$nameMaxLength"

                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .apply {
                        // Both fields are checked, not only the edited one: the name "ab" (2 < 3)
                        // keeps OK disabled and half transparent even when the password is valid.
                        val enable: Boolean = nameInputTv.text.toString().length
                            .run {
                                this >= nameMinLength
                            } && passwordInputTv.text.toString().length.run {
                            this >= passwordMinLength
                        }

                        isEnabled = enable
                        alpha = if (enable) 1.0f else 0.5f
                    }


            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {


            }
        })


        passwordInputTv.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                passwdCountTv.text = "${passwordInputTv.text.toString().length}/$passwordMaxLength"

                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .apply {
                        // Same rule as the name watcher with the operands swapped: a 7-character
                        // password (7 < 8) disables OK whatever the name is.
                        val enable: Boolean = passwordInputTv.text.toString().length
                            .run {
                                this >= passwordMinLength
                            } && nameInputTv.text.toString().length.run {
                            this >= nameMinLength
                        }

                        isEnabled = enable
                        alpha = if (enable) 1.0f else 0.5f
                    }

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {


            }
        })


        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
    }
}
