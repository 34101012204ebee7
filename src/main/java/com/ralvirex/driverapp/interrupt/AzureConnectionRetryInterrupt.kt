/*
 * Shows a dialog asking the user whether to retry an AzureConnection file transfer, and picks its
 * title and message by checking, in this order, whether the file fits the free space of its
 * folder, whether the holder reports internet, or else a general sending error. newInstance stores
 * the ResponseObject in a static concurrent map keyed by its UUID and puts only that UUID into the
 * fragment arguments; holder and responseObjectUUID look it up again on every read. Cancel, close
 * and "no" report FAILED through AzureConnection.notifyStatus with that UUID and holder, the
 * storage-settings button reports RETRY, and "yes" hands the holder to AzureConnection.get.
 */
package com.ralvirex.driverapp.interrupt

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.os.bundleOf
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.AzureConnection
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

class AzureConnectionRetryInterrupt : BaseInterrupt() {
    override fun close() {
        AzureConnection.notifyStatus(
            AzureConnection.ResponseObject(
                responseObjectUUID,
                AzureConnection.CommandStatus.FAILED,
                null,
                holder
            )
        )
    }

    /**
     * The map entry is removed only on dismiss, so holder is still readable while the cancel and
     * button handlers run. It is kept across a configuration change so the recreated dialog finds it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (activity?.isChangingConfigurations != true) {
            responseObjects.remove(responseObjectUUID)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        AzureConnection.notifyStatus(
            AzureConnection.ResponseObject(
                responseObjectUUID,
                AzureConnection.CommandStatus.FAILED,
                null,
                holder
            )
        )
    }

    /**
     * Looked up on each read, so it becomes null once onDismiss removes the entry or if the map
     * never received this UUID.
     */
    private val holder: AzureConnection.Holder?
        get() = responseObjects[responseObjectUUID]?.holder

    private val responseObjectUUID: UUID?
        get() {
            // requireArguments throws when no arguments are set; newInstance always sets them.
            val args = requireArguments()
            // On API 33 and above the typed getSerializable overload is used; older versions use
            // the untyped call with a nullable cast.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getSerializable(HOLDER_UUID, UUID::class.java)
            } else {
                args.getSerializable(HOLDER_UUID) as UUID?
            }
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialDialog(requireActivity(), MaterialDialog.DEFAULT_BEHAVIOR)
        // Without a holder the dialog is returned with no title, text or buttons, after still
        // being registered through setMaterialDialog.
        val h = holder ?: run {
            setMaterialDialog(dialog)
            return dialog
        }
        val hasConnection = h.hasInternet()
        val fileLength: Long = h.fileLength
        val src = File(h.targetDir, h.fileName)
        // The file is considered too large when it does not fit into the free space of its folder
        val isLowStorage = fileLength >= (src.parentFile?.freeSpace ?: 0L)

        val fileName = h.name
        val fileSize = Formatter.formatShortFileSize(context, fileLength)

        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.message_content, null, false)
        val contentText = contentView.findViewById<TextView>(R.id.messageText)

        dialog.customView(view = contentView)
        dialog.positiveButton(R.string.yes) {
            AzureConnection.get(h)
        }
        dialog.negativeButton(R.string.no) {
            deleteFile(src)
        }
        // Low storage is checked first, so a device that is both offline and short on space shows
        // only the storage message.
        if (isLowStorage) {
            contentText.text = getString(R.string.message_low_space_error, fileName, fileSize)
            dialog.title(R.string.low_space_error)
            // The neutral button exists only in the low-storage case.
            dialog.neutralButton(R.string.storage_settings) {
                openStorageSettings()
            }
        } else if (!hasConnection) {
            contentText.text = getString(R.string.message_connection_error, fileName)
            dialog.title(R.string.no_connection_error)
        } else {
            contentText.text = getString(R.string.message_sending_error, fileName, "")
            dialog.title(R.string.connection_error)
        }
        setMaterialDialog(dialog)
        return dialog
    }

    /**
     * Any exception from delete is recorded, and the boolean result is ignored; FAILED is reported
     * whether or not the file was removed.
     */
    private fun deleteFile(file: File?) {
        try {
            file?.delete()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        AzureConnection.notifyStatus(
            AzureConnection.ResponseObject(
                responseObjectUUID,
                AzureConnection.CommandStatus.FAILED,
                null,
                holder
            )
        )
    }

    private fun openStorageSettings() {
        // FLAG_ACTIVITY_NEW_TASK starts the system settings screen in its own task.
        val intentStorage = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
        intentStorage
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intentStorage)
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics
                .getInstance()
                .recordException(e)
        }

        // RETRY is reported even when no activity could handle the settings intent.
        AzureConnection.notifyStatus(
            AzureConnection.ResponseObject(
                responseObjectUUID,
                AzureConnection.CommandStatus.RETRY,
                null,
                holder
            )
        )
    }


    companion object {

        private const val HOLDER_UUID = "holderUUID"

        /**
         * Static and shared by every instance; an entry stays until a dismiss that is not part of
         * a configuration change.
         */
        private val responseObjects: MutableMap<UUID, AzureConnection.ResponseObject> =
            ConcurrentHashMap<UUID, AzureConnection.ResponseObject>()

        @JvmStatic
        fun newInstance(responseObject: AzureConnection.ResponseObject): AzureConnectionRetryInterrupt {
            // A second call with the same UUID replaces the earlier entry.
            responseObjects[responseObject.uuid] = responseObject
            return AzureConnectionRetryInterrupt().apply {
                arguments = bundleOf(HOLDER_UUID to responseObject.uuid)
            }
        }
    }
}
