/*
 * Stand-in for the Kotlin Android Extensions view accessors of layout activity_upload_fw (the
 * compiler plugin that generated them does not run on Kotlin 1.9): findViewById-based, only the
 * views the app uses.
 */
package kotlinx.android.synthetic.main.activity_upload_fw

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import cn.renvofen.kyt.R

val Activity.viewStepText: TextView get() = findViewById(R.id.viewStepText)
val Activity.viewProgress: ProgressBar get() = findViewById(R.id.viewProgress)
val Activity.viewUploadComplete: TextView get() = findViewById(R.id.viewUploadComplete)
