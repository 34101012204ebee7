/*
 * Shows a yes/no dialog asking whether to retry a failed send, working in one of two modes picked
 * by its arguments. In callback mode, built by newInstance(Pair), the answer goes to a callback
 * looked up by id and is wrapped in Result.success. In messenger mode, built by
 * newInstance(ResponseObject), the response object is cached first and fetched again by uuid in
 * onCreateDialog. Yes then resends its command through RalvirexMessenger, and no marks it as not
 * to be retried. Cancel and close answer no through both paths, and each path does nothing when
 * its own field is unset.
 */
package com.ralvirex.driverapp.interrupt

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.commands.BaseCommand
import com.ralvirex.driverapp.controllers.RetryController
import com.ralvirex.driverapp.util.RalvirexMessenger
import java.util.UUID
import kotlin.Pair

class RetryInterrupt : BaseInterrupt() {

  /**
   * Set only in callback mode. In messenger mode it stays null, so invokeCallback returns at once.
   */
  private var callbackId: String? = null
  /**
   * Set only in messenger mode. In callback mode it stays null, so respondRalvirexMessenger sends
   * nothing.
   */
  private var baseCommand: BaseCommand? = null
  /**
   * Latch that lets only the first answer in messenger mode send or decline, even when a click is
   * followed by cancel or close.
   */
  private var isResponded = false

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val messageView = LayoutInflater.from(context).inflate(R.layout.message_content, null, false)
    val messageText = messageView.findViewById<TextView>(R.id.messageText)

    val responseName = requireArguments().getString(RESPONSE_NAME)
    callbackId = requireArguments().getString(CALLBACK_ID)

    var noResId = R.string.no
    var yesResId = R.string.yes
    var titleResId = R.string.connection_error

    // Callback mode needs both arguments. The second format argument of the sending-error text is
    // filled with an empty string.
    if (responseName != null && callbackId != null) {
      messageText.setText(
          requireActivity().getString(R.string.message_sending_error, responseName, ""))

      val materialDialog = MaterialDialog(
          requireContext(),
          MaterialDialog.DEFAULT_BEHAVIOR
      )
      materialDialog.title(titleResId)
      materialDialog.customView(view = messageView)

      materialDialog.positiveButton(yesResId) { invokeCallback(true) }
      materialDialog.negativeButton(noResId) { invokeCallback(false) }
      setMaterialDialog(materialDialog)
      return materialDialog
    }

    // The typed getSerializable overload exists only from API 33, so older versions use the
    // untyped call and a cast.
    val uuid = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      (requireArguments().getSerializable(RESPONSE_UUID) as UUID?)
    } else {
      requireArguments().getSerializable(RESPONSE_UUID, UUID::class.java)
    }

    // With no uuid, or no cached messenger for it, the fragment dismisses itself. It still returns
    // an empty dialog because onCreateDialog must return one.
    if (uuid == null) {
      dismiss()
      return MaterialDialog(requireContext(), MaterialDialog.DEFAULT_BEHAVIOR)
    }
    val messenger = RetryController.instance.getMessenger(uuid)
    if (messenger == null) {
      dismiss()
      return MaterialDialog(requireContext(), MaterialDialog.DEFAULT_BEHAVIOR)
    }
    baseCommand = messenger.baseCommand
    val hasInternet = messenger.hasInternet()

    val materialDialog = MaterialDialog(
        requireContext(),
        MaterialDialog.DEFAULT_BEHAVIOR
    )
    materialDialog.customView(view = messageView)

    materialDialog.positiveButton(yesResId) { respondRalvirexMessenger(true) }
    materialDialog.negativeButton(noResId) { respondRalvirexMessenger(false) }

    // hasInternet picks the wording: true gives the connection_error title and sending-error text,
    // false gives the no_connection_error title.
    if (hasInternet) {
      messageText.setText(
          requireActivity().getString(
              R.string.message_sending_error,
              requireActivity().getString(baseCommand!!.commandName),
              ""
          ))
      materialDialog.title(titleResId)
    } else {
      messageText.setText(
          requireActivity().getString(
              R.string.message_connection_error,
              requireActivity().getString(baseCommand!!.commandName)
          ))
      materialDialog.title(R.string.no_connection_error)
    }

    setMaterialDialog(materialDialog)
    return materialDialog
  }

  /**
   * Cancelling counts as no. Only the call matching the active mode has a field set, so the other
   * call is a no-op.
   */
  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog);
    invokeCallback(false)
    respondRalvirexMessenger(false)
  }

  override fun close() {
    invokeCallback(false)
    respondRalvirexMessenger(false)
  }

  /**
   * The callback gets Result.success in both cases, so false means declined and not failed. It is
   * looked up through the RetryController in businesslogic.base.controllers, not the imported one.
   */
  private fun invokeCallback(result: Boolean) {
    val localCallbackId = callbackId ?: return
    val callback = com.ralvirex.driverapp.businesslogic.base.controllers.RetryController.popCallback(localCallbackId)
    if (callback == null) return
    callback.invoke(Result.success(result))
  }

  private fun respondRalvirexMessenger(result: Boolean) {
    if (isResponded) return
    isResponded = true

    val localBaseCommand = baseCommand
    if (localBaseCommand != null) {
      if (result) {
        RalvirexMessenger.send(localBaseCommand)
      } else {
        RalvirexMessenger.doNotRetry(localBaseCommand)
      }
    }
  }

  companion object {
    const val RESPONSE_NAME = "RESPONSE_NAME"
    const val RESPONSE_UUID = "RESPONSE_UUID"
    const val CALLBACK_ID = "CALLBACK_ID"

    @JvmStatic
    fun newInstance(requestHolder: Pair<String, String>): RetryInterrupt {
      android.util.Log.i("BaseActivity", "newInstance: "+Thread.currentThread().id)
      val retryInterrupt = RetryInterrupt()
      val args = Bundle()
      args.putString(RESPONSE_NAME, requestHolder.second)
      args.putString(CALLBACK_ID, requestHolder.first)
      retryInterrupt.arguments = args

      return retryInterrupt
    }

    @JvmStatic
    fun newInstance(responseObject: RalvirexMessenger.ResponseObject): RetryInterrupt {
      val retryInterrupt = RetryInterrupt()
      RetryController.instance.addToCache(responseObject)

      val args = Bundle()
      args.putSerializable(RESPONSE_UUID, responseObject.uuid)
      retryInterrupt.arguments = args

      return retryInterrupt
    }
  }
}
