package com.ralvirex.driverapp.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.ScrollHandle

/**
 * A scroll handle for the PDF viewer that draws nothing of its own: it reports the page being
 * shown as "page / pages" (pages counted from 1) to onPageChanged, for a label the screen owns.
 */
class PdfScrollHandle(
    context: Context,
    private val onPageChanged: (String) -> Unit
) : View(context), ScrollHandle {

    private var pdfView: PDFView? = null
    private var shown = false
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hide() }

    override fun setScroll(position: Float) = Unit

    override fun setupLayout(pdfView: PDFView) {
        this.pdfView = pdfView
    }

    override fun destroyLayout() {
        handler.removeCallbacks(hideRunnable)
        pdfView = null
    }

    override fun setPageNum(pageNum: Int) {
        val pages = pdfView?.pageCount ?: 0
        onPageChanged(if (pages > 0) "$pageNum / $pages" else pageNum.toString())
    }

    override fun shown(): Boolean = shown

    override fun show() {
        shown = true
    }

    override fun hide() {
        shown = false
    }

    override fun hideDelayed() {
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, 1000)
    }
}
