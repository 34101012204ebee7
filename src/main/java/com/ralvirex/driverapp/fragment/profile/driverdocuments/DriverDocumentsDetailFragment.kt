/*
 * Shows one driver document fetched from the server, either as scrollable text or as a PDF, and
 * lets the driver accept or reject it and save a copy to Downloads. onCreateView takes the id from
 * the arguments, finds the matching document in DataStore and starts a GetDriverDocument request.
 * The reply reaches doAfter only while the fragment is attached to WebAPIConnection, between
 * onStart and onStop, and is matched to its request by the stored UUID. Accept and reject start
 * disabled and are enabled once the text or the last PDF page has been reached, or at once when
 * there is nothing to scroll. A successful action writes the result back into DataStore and asks
 * MainActivity to close this screen and re-check document status.
 */
package com.ralvirex.driverapp.fragment.profile.driverdocuments

import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.DriverDocument
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.services.ActionDriverDocument
import com.ralvirex.driverapp.services.GetDriverDocument
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.PdfScrollHandle
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlin.jvm.JvmStatic

/**
 * Implements CommandListener so server replies are delivered to doAfter, and OnBackPressedListener
 * so the activity can ask it about back presses.
 */
class DriverDocumentsDetailFragment : BaseFragment(), WebAPIConnection.CommandListener,
    OnBackPressedListener {
    private lateinit var rootView: View
    private lateinit var downloadButton: View
    private lateinit var textDocument: TextView
    private lateinit var textHolder: ScrollView
    private lateinit var pdfDocument: PDFView
    private lateinit var pdfPageNumber: TextView
    private lateinit var pdfHolder: View
    private lateinit var showDescButton: View
    private lateinit var reject: CardView
    private lateinit var accept: CardView
    private lateinit var loading: FrameLayout
    private lateinit var acceptSpinner: ProgressBar
    private lateinit var rejectSpinner: ProgressBar
    private lateinit var downloadTick: View
    /**
     * The id from the arguments, used for the fetch, for the accept or reject request and to find
     * the cached document again after an action.
     */
    private var documentId = 0

    /**
     * UUIDs of the pending fetch and action requests, so doAfter can tell which reply belongs to
     * which; each is null when no request of that kind is pending.
     */
    private var uuidGetDocument: UUID? = null
    private var uuidActionDocument: UUID? = null
    /**
     * Remembers which action was sent, so handleDocumentAction can store it on the cached document
     * when the success reply arrives.
     */
    private var actionAccepted = false

    private lateinit var driverDocument: DriverDocument
    /**
     * Set only in setUpForPdf, which is why the download handler checks isInitialized before
     * saving a PDF.
     */
    private lateinit var pdfResponse: ByteArray
    private lateinit var navigateBack: View
    private lateinit var header: View
    /**
     * Kept so onDestroyView can detach the scroll listener that setUpForTextFile adds.
     */
    private var scrollObserver: ViewTreeObserver? = null
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_driver_documents_detail, container, false)
        val title: TextView = rootView.findViewById(R.id.title)
        downloadButton = rootView.findViewById(R.id.download_button)
        showDescButton = rootView.findViewById(R.id.show_description)
        textDocument = rootView.findViewById(R.id.driver_document_text)
        textHolder = rootView.findViewById(R.id.driver_document_text_holder)
        pdfDocument = rootView.findViewById(R.id.driver_document_text_pdf_view)
        reject = rootView.findViewById(R.id.reject_terms)
        accept = rootView.findViewById(R.id.accept_terms)
        val buttonHolder: View = rootView.findViewById(R.id.button_holder)
        loading = rootView.findViewById(R.id.loading)
        acceptSpinner = rootView.findViewById(R.id.spinner_accept)
        rejectSpinner = rootView.findViewById(R.id.spinner_reject)
        pdfPageNumber = rootView.findViewById(R.id.driver_documents_pdf_page_number)
        pdfHolder = rootView.findViewById(R.id.driver_document_text_pdf_view_holder)
        downloadTick = rootView.findViewById(R.id.download_tick)
        downloadTick.visibility = View.GONE
        navigateBack = rootView.findViewById(R.id.navigate_back)
        header = rootView.findViewById(R.id.header)
        //Unwrap bundle.
        var actioned = false
        // With no arguments the block is skipped and driverDocument is never set, so the
        // description check below would throw.
        arguments?.let {
            documentId = it.getInt(ID)
            // If several documents share the id, the last one wins; the id must be in the list,
            // because driverDocument is read right after the loop.
            DataStore.getDriverDocuments().forEach { document ->
                document.id?.let { id ->
                    if (id == documentId) {
                        driverDocument = document
                    }
                }
            }
            // Only accepted == true counts as actioned; null and false both keep the accept and
            // reject buttons visible.
            actioned = driverDocument.accepted ?: false
            title.text = driverDocument.name
            // getDocument shows the loading overlay, and the returned UUID is what doAfter matches
            // the reply against.
            uuidGetDocument = getDocument(documentId)
        }
        //Check terms and conditions as not already actioned.
        //If has then hide the button holder.
        if (actioned) {
            buttonHolder.visibility = View.GONE
        }
        //If have no description then hide show description button.
        if (driverDocument.description.isNullOrEmpty()) {
            showDescButton.visibility = View.GONE
        } else {
            showDescButton.visibility = View.VISIBLE
        }
        //Setup click listeners.
        setupOnClickListeners()
        //Disable actions buttons.
        disableButtons()
        // Buttons were disabled just above, so they stay disabled until the document content
        // decides when to enable them.
        return rootView
    }

    private fun setupOnClickListeners() {
        navigateBack.setOnClickListener {
            val mainActivity = requireActivity() as MainActivity
            mainActivity.hideDriverDocumentDetail()
        }
        reject.setOnClickListener {
            // Both null and true show the confirmation dialog with the document's warning message,
            // and only an explicit false rejects straight away.
            if (driverDocument.autoSuspendOnReject != false) {
                val builder = MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.reject)
                builder.setMessage(driverDocument.warningMessage)
                    .setPositiveButton(
                        getString(R.string.confirm)
                    ) { dialog: DialogInterface, _: Int ->
                        //Send reject and stop driver.
                        sendRejectDocument()
                        dialog.dismiss()
                    }
                    .setNegativeButton(
                        getString(R.string.cancel)
                    ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    .show()
            } else {
                //Send reject do nothing to driver.
                sendRejectDocument()
            }
        }
        // Accepting needs no confirmation.
        accept.setOnClickListener { sendAcceptDocument() }
        showDescButton.setOnClickListener {
            val builder = MaterialAlertDialogBuilder(requireContext())
                .setTitle(driverDocument.name)
            builder.setMessage(driverDocument.description)
                .setPositiveButton(
                    getString(R.string.confirm)
                ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .show()
        }
        downloadButton.setOnClickListener {
            // The permission is requested only below API 33, for example on API 30 without the
            // grant. On API 33 and above the check is skipped whatever the grant state, and saving
            // goes straight on.
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            ) {
                // The result arrives in onRequestPermissionsResult with request code 555.
                requestPermissions(
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    WRITE_EXTERNALLY_REQUEST_CODE
                )
            } else {
                // File types other than TEXT and PDF do nothing when tapped.
                if (driverDocument.fileType == DriverDocument.FileType.TEXT) {
                    saveTextFile()
                } else if (driverDocument.fileType == DriverDocument.FileType.PDF &&
                    ::pdfResponse.isInitialized
                ) {
                    // pdfResponse is set only once the PDF has loaded, so a tap before then does
                    // nothing.
                    savePdf()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when {
            // Any positive request code with results is handled here. Index 0 of grantResults is
            // read because only one permission is ever requested.
            requestCode > 0 && grantResults.isNotEmpty() -> {
                val WRITE_PERMISSION = permissions.firstOrNull {
                    it == android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }
                when {
                    WRITE_PERMISSION != null && grantResults[0] != PackageManager.PERMISSION_GRANTED -> {
                        Toast.makeText(
                            requireContext(),
                            requireContext().getString(R.string.permmsion_denied_external_file),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    WRITE_PERMISSION != null -> {
                        // Re-runs the download handler now that the permission is granted, so the
                        // save path is the same as a normal tap.
                        downloadButton.performClick()
                    }
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun savePdf() {
        // From Android Q the copy goes through MediaStore, and below that it is written as a file
        // into the public Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val inputStream = ByteArrayInputStream(pdfResponse)
            saveFileMediaStore(inputStream, ".pdf", "application/pdf")
        } else {
            savePdfLegacy()
        }
    }

    @Suppress("DEPRECATION")
    private fun savePdfLegacy() {
        val downloadsDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The name is the document name followed by its id, for example "Terms" with id 7 gives
        // "Terms7.pdf". FileOutputStream replaces any file of that name.
        val fileName = "${driverDocument.name}${driverDocument.id}.pdf"
        val file = File(downloadsDirectory, fileName)
        try {
            FileOutputStream(file).use { fileOutputStream ->
                fileOutputStream.write(pdfResponse)
            }
            Toast.makeText(requireContext(), R.string.saved, Toast.LENGTH_SHORT).show()
            // The tick marks that a copy was saved.
            downloadTick.visibility = View.VISIBLE
        } catch (e: IOException) {
            Toast.makeText(requireContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    @Suppress("DEPRECATION")
    private fun saveTextFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Saves the text as shown in the TextView, encoded with Kotlin's default UTF-8, rather
            // than the raw response bytes.
            val inputStream = ByteArrayInputStream(textDocument.text.toString().toByteArray())
            saveFileMediaStore(inputStream, ".txt", "text/plain")
        } else {
            saveTextFileLegacy()
        }
    }

    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveFileMediaStore(
        fileInputStream: InputStream, fileFormat: String, mimeType: String
    ) {
        val contentValues = ContentValues().apply {
            // Same naming as the legacy path, for example "Terms7.txt", placed under Downloads by
            // RELATIVE_PATH.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "${driverDocument.name}${driverDocument.id}$fileFormat")
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = requireActivity().contentResolver
        // The !! throws if the insert returns null, and because it sits outside the try that
        // failure is not caught below.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)!!
        try {
            fileInputStream.use { input ->
                requireActivity().contentResolver.openFileDescriptor(uri, "w")!!
                    .use { descriptor ->
                        FileOutputStream(descriptor.fileDescriptor).use { output ->
                            val buffer = ByteArray(4 * 1024)
                            var read: Int
                            // Copies in 4 KB chunks until read returns -1 at the end of the
                            // stream. For example, 10,000 bytes are written as 4096, 4096 and then
                            // 1808.
                            while (input.read(buffer).also { read = it } > 0) {
                                output.write(buffer, 0, read)
                            }
                        }
                    }
            }
            // Clear IS_PENDING flag
            contentValues.clear()
            // Marks the entry as not pending, so it becomes visible to other apps.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            requireActivity().contentResolver.update(uri, contentValues, null, null)
            // Opens the entry in append mode only to confirm an output stream can still be
            // obtained; a null stream becomes an IOException and goes to the catch.
            resolver.openOutputStream(uri, "wa").use {
                if (it == null) {
                    throw IOException("Failed to get output stream.")
                }
            }
            Toast.makeText(requireContext(), R.string.saved, Toast.LENGTH_SHORT).show()
            downloadTick.visibility = View.VISIBLE
        } catch (e: Exception) {
            // Any failure after the insert deletes the entry, so no empty or partial download is
            // left behind.
            resolver.delete(uri, null, null)
            Toast.makeText(requireContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveTextFileLegacy() {
        val downloadsDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val fileName = "${driverDocument.name}${driverDocument.id}.txt"
        val file = File(downloadsDirectory, fileName)
        try {
            FileWriter(file).use { writer ->
                writer.write(textDocument.text.toString())
            }
            Toast.makeText(requireContext(), R.string.saved, Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            Toast.makeText(requireContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show()
            // Unlike the PDF path, this one logs the message instead of printing the stack trace.
            Log.d("Save", "saveFile:" + e.localizedMessage)
        }
    }

    /**
     * The spinner and disabled buttons stay until handleDocumentAction runs, which blocks a second
     * tap while the request is pending.
     */
    private fun sendAcceptDocument() {
        acceptSpinner.visibility = View.VISIBLE
        disableButtons()
        actionAccepted = true
        uuidActionDocument = ActionDriverDocument.perform(documentId, true)
    }

    private fun sendRejectDocument() {
        rejectSpinner.visibility = View.VISIBLE
        disableButtons()
        actionAccepted = false
        uuidActionDocument = ActionDriverDocument.perform(documentId, false)
    }

    /**
     * The loading overlay is hidden again in handleGetDocument, but only on success.
     */
    private fun getDocument(id: Int): UUID {
        loading.visibility = View.VISIBLE
        return GetDriverDocument.perform(id)
    }

    override fun getRootView(): View = rootView

    /**
     * Removes the text scroll listener only if the observer it was added to is still alive, then
     * clears both fields so a second call does nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val observer = scrollObserver
        val listener = scrollListener
        if (observer != null && listener != null && observer.isAlive) {
            observer.removeOnScrollChangedListener(listener)
        }
        scrollObserver = null
        scrollListener = null
    }

    override fun onStart() {
        super.onStart()
        // From here until onStop, WebAPIConnection delivers replies to doAfter; replies that
        // arrive while stopped do not reach this fragment.
        WebAPIConnection.attach(this)
    }

    override fun onStop() {
        super.onStop()
        WebAPIConnection.remove(this)
    }

    /**
     * Returns true only for replies whose UUID matches a pending request of this fragment, and
     * false leaves the reply for other listeners.
     */
    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        if (UtilMethods.isMessage(uuidGetDocument, responseObject)) {
            handleGetDocument(responseObject)
            return true
        } else if (UtilMethods.isMessage(uuidActionDocument, responseObject)) {
            handleDocumentAction(responseObject)
            return true
        }
        return false

    }


    private fun handleGetDocument(responseObject: WebAPIConnection.ResponseObject) {
        // Cleared first so a duplicate reply no longer matches; a retry sets it again below.
        uuidGetDocument = null
        if (responseObject.isSuccess) {
            loading.visibility = View.GONE
            when (driverDocument.fileType) {
                DriverDocument.FileType.TEXT -> {
                    setUpForTextFile(responseObject)
                }
                DriverDocument.FileType.PDF -> {
                    setUpForPdf(responseObject)
                }
                else -> {

                }
            }
        } else {
            // A failure that is not retryable leaves the loading overlay showing.
            if (responseObject.isRetry) {
                // retryDialog returns the UUID of the retried request, which doAfter then matches
                // the same way.
                uuidGetDocument = getBaseActivity().retryDialog(responseObject)
            }
        }
    }

    private fun handleDocumentAction(responseObject: WebAPIConnection.ResponseObject) {
        // Buttons stay disabled on success because the screen closes right after.
        uuidActionDocument = null
        if (responseObject.isSuccess) {
            acceptSpinner.visibility = View.GONE
            rejectSpinner.visibility = View.GONE
            val documents = DataStore.getDriverDocuments()
            // Sets accepted on the matching entry of the list just read, and the next line stores
            // that list back in DataStore.
            documents.firstOrNull { it.id == documentId }?.apply {
                accepted = actionAccepted
            }
            DataStore.setDriverDocuments(documents)
            val mainActivity = requireActivity() as MainActivity
            // Closes this screen first and then has the activity re-check the status of all
            // documents with the updated cache.
            mainActivity.hideDriverDocumentDetail()
            mainActivity.processDriverDocumentsStatus()
        } else {
            if (responseObject.isRetry) {
                uuidActionDocument = getBaseActivity().retryDialog(responseObject)
            } else {
                // On a failure that is not retryable, the spinners are hidden and the buttons are
                // enabled again, so the driver can try once more.
                acceptSpinner.visibility = View.GONE
                rejectSpinner.visibility = View.GONE
                //Enable buttons.
                enableButtons()
                Toast.makeText(
                    requireContext(), getString(R.string.licence_failed_upload),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun setUpForTextFile(responseObject: WebAPIConnection.ResponseObject) {
        // The reply must be a ByteArray, or the cast throws. String(bytes) decodes it as UTF-8.
        val response = responseObject.response as ByteArray
        val text = String(response)
        textDocument.text = text
        pdfDocument.visibility = View.GONE
        pdfPageNumber.visibility = View.GONE
        pdfHolder.visibility = View.GONE
        textDocument.visibility = View.VISIBLE
        textHolder.visibility = View.VISIBLE
        // Posted so it runs after layout, when the heights of the holder and the text are
        // measured.
        textHolder.post(Runnable {
            val scrollHeight = textHolder.height
            val textHeight = textDocument.height
            val paddingScroll = textHolder.paddingTop + textHolder.paddingBottom
            // Scrolling is needed only when the text plus padding is taller than the holder. With
            // a 800 px holder and 32 px padding, 1200 px of text gives 800 < 1232 and waits for
            // scrolling, while 600 px gives 800 >= 632 and enables the buttons at once.
            if (scrollHeight < textHeight + paddingScroll) {
                val observer = textHolder.viewTreeObserver
                val listener = ViewTreeObserver.OnScrollChangedListener {
                        // The bottom is reached when the child's bottom is within the visible
                        // height plus the scroll offset. The listener stays attached until the
                        // view is destroyed and fires on every scroll, and enableButtons is safe
                        // to repeat.
                        if (textHolder.getChildAt(0).bottom <= textHolder.height + textHolder.scrollY) {
                            //Enable buttons.
                            enableButtons()
                        }
                    }
                // The observer and listener are stored so onDestroyView can remove them.
                observer.addOnScrollChangedListener(listener)
                scrollObserver = observer
                scrollListener = listener
            } else {
                //Enable buttons.
                enableButtons()
            }
        })
    }

    private fun setUpForPdf(responseObject: WebAPIConnection.ResponseObject) {
        pdfDocument.visibility = View.VISIBLE
        pdfPageNumber.visibility = View.VISIBLE
        pdfHolder.visibility = View.VISIBLE
        textDocument.visibility = View.GONE
        textHolder.visibility = View.GONE
        // Stored so savePdf can write the same bytes; this also makes a PDF download possible from
        // now on.
        pdfResponse = responseObject.response as ByteArray
        pdfDocument.fromBytes(pdfResponse)
            .scrollHandle(PdfScrollHandle(requireContext()) {
                pdfPageNumber.text = it
            })
            .pageFitPolicy(FitPolicy.WIDTH)
            .onPageScroll { currentPage, _ ->
                if (currentPage == pdfDocument.pageCount - 1) {
                    enableButtons()
                }
            }
            .onLoad {
                // A PDF with no pages never scrolls to a last page, so the buttons are enabled
                // when it loads.
                if (pdfDocument.pageCount == 0){
                    enableButtons()
                }
            }
            .load()
    }

    /**
     * Both buttons are always toggled together; full alpha shows they can be used.
     */
    private fun enableButtons() {
        reject.isEnabled = true
        accept.isEnabled = true
        reject.alpha = 1f
        accept.alpha = 1f
    }

    /**
     * Half alpha gives disabled buttons a faded look.
     */
    private fun disableButtons() {
        reject.isEnabled = false
        accept.isEnabled = false
        reject.alpha = 0.5f
        accept.alpha = 0.5f
    }

    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        // The header takes the given values as padding, keeping its content clear of the meter
        // area.
        header.setPadding(left, top, right, bottom)
    }

    override fun onBackPressed(): Boolean {
        // Returns false for every back press.
        return false
    }

    companion object {
        /**
         * Bundle key for the document id read back in onCreateView.
         */
        private const val ID = "ID"
        /**
         * Request code for the storage permission; onRequestPermissionsResult accepts any positive
         * code.
         */
        const val WRITE_EXTERNALLY_REQUEST_CODE = 555

        /**
         * Method used to create instance of DriverDocumentsDetailFragment.
         *
         * @param [id] ID for document to fetch.
         * @return [DriverDocumentsDetailFragment]
         */
        @JvmStatic
        fun newInstance(id: Int): DriverDocumentsDetailFragment {
            // Only the id travels in the arguments; the document itself is looked up from
            // DataStore in onCreateView.
            val args = Bundle()
            args.putInt(ID, id)
            val fragment = DriverDocumentsDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
