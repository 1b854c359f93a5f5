/*
 * About screen with a back icon and a version label.
 */
package cn.renvofen.kyt.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import cn.renvofen.kyt.R

class RelatedInformationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_related_information)
        findViewById<ImageView>(R.id.backView).setOnClickListener {
            // The back icon does the same as the system back action.
            onBackPressed()
        }
        // The version text is a fixed string, not read from the package info.
        findViewById<TextView>(R.id.viewAppVersion).text = "V1.0.22.20241203"
    }
}
