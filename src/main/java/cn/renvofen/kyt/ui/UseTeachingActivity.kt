package cn.renvofen.kyt.ui

import android.os.Bundle
import android.widget.ImageView
import cn.renvofen.kyt.R
import com.github.barteksc.pdfviewer.PDFView
import pdf.FitMode

class UseTeachingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_teaching_2)
        findViewById<ImageView>(R.id.backView).setOnClickListener {
            onBackPressed()
        }
        // The PDF path comes from the help_pdf_path string resource, so swapping the document
        // means changing that resource, not this code.
        findViewById<PDFView>(R.id.pdfView).x(resources.getString(R.string.help_pdf_path))
            .g(true)
            .C(false)
            .f(true)
            .b(0)
            .d(false)
            .z(null)
            .A(null)
            .e(true)
            .B(0)
            .a(false)
            .v(FitMode.WIDTH)
            .h(false)
            .x(false)
            .w(false)
            .k(false)
            .j()
    }
}
