/*
 * Shows the bundled usage-guide PDF. It scrolls vertically, starts at the first page, fits pages
 * to the view's width, and has no password, scroll handle, annotation rendering or page snapping.
 */
package cn.renvofen.kyt.ui

import android.os.Bundle
import android.widget.ImageView
import cn.renvofen.kyt.R
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy

class UseTeachingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_teaching_2)
        findViewById<ImageView>(R.id.backView).setOnClickListener {
            onBackPressed()
        }
        // The asset path comes from a string resource, so a configuration-specific resource can
        // point to a different file. Swipe and double-tap zoom are on; pages have no spacing
        // between them.
        findViewById<PDFView>(R.id.pdfView).fromAsset(resources.getString(R.string.help_pdf_path))
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .defaultPage(0)
            .enableAnnotationRendering(false)
            .password(null)
            .scrollHandle(null)
            .enableAntialiasing(true)
            .spacing(0)
            .autoSpacing(false)
            .pageFitPolicy(FitPolicy.WIDTH)
            .fitEachPage(false)
            .pageSnap(false)
            .pageFling(false)
            .nightMode(false)
            .load()
    }
}
