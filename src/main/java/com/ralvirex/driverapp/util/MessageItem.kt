/*
 * Holds a stored message whose flag bits decide its type, its display timeout and whether it must
 * be confirmed; only isRead and isAlerted can change after construction.
 */
package com.ralvirex.driverapp.util

import java.util.Calendar

open class MessageItem(
    val rowId: Long,
    val message: String?,
    val flag: Int,
    val date: Calendar?,
    isRead: Boolean,
    isAlerted: Boolean
) {
    enum class MessageType {
        URGENT, FORCE_CONFIRM, NORMAL, GLOBAL
    }
    var isRead: Boolean = isRead
    var isAlerted: Boolean = isAlerted

    val messageType: MessageType
        get() {
            // Order of precedence: bit 0x02 gives URGENT, else bit 0x10 gives FORCE_CONFIRM, else
            // a clear bit 0x04 gives NORMAL and a set one gives GLOBAL. For example, flag 0x14
            // gives FORCE_CONFIRM.
            val isReadOnly = flag and 0x04 != 0
            val isUrgent = flag and 0x02 != 0
            val isForceConfirm = isUrgent || flag and 0x10 != 0

            if (isUrgent) {
                return MessageType.URGENT
            } else if (isForceConfirm) {
                return MessageType.FORCE_CONFIRM
            } else if (!isReadOnly) {
                return MessageType.NORMAL
            } else {
                // is global message
                return MessageType.GLOBAL
            }
        }

    val timeout: Int
        get() {
            val messageType: MessageType = this.messageType
            return if ((messageType === MessageType.URGENT) || (messageType === MessageType.FORCE_CONFIRM)) {
                0
            } else {
                Configuration.messageDisplayTime
            }
        }

    val isForceConfirm: Boolean
        get() = flag and 0x02 != 0 || flag and 0x10 != 0
}
