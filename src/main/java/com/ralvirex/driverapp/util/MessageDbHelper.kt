/*
 * Stores received messages in a local SQLite table and exposes them through static functions on
 * the companion object. The companion holds the single helper built by newInstance. Each public
 * function forwards to a private instance method that opens the database, runs its SQL and closes
 * it again through use. Every insert trims the table to the newest 400 rows by _ID. The read and
 * alerted flags are stored as 0/1 integers, and the urgent and unalerted checks filter them in
 * memory after loading all unread rows. Any exception is reported to Crashlytics and swallowed, so
 * callers get an empty list, 0 or null instead.
 */
package com.ralvirex.driverapp.util

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.util.MessageItem.MessageType
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Calendar
import java.util.Locale

/**
 * The constructor is private, so the only instance is the one newInstance stores in the companion.
 */
class MessageDbHelper private constructor(mainApplication: MainApplication) : SQLiteOpenHelper(mainApplication, DATABASE_NAME, null, DATABASE_VERSION) {
        /**
         * Column names for the messages table. The _ID primary key comes from BaseColumns, so each
         * row id is SQLite's integer rowid alias, normally one above the current largest id on
         * insert.
         */
        private object MessageDbContract : BaseColumns {
            const val TABLE_NAME = "messages"
            const val COLUMN_NAME_MESSAGE = "message"
            const val COLUMN_NAME_DATE = "date"
            const val COLUMN_NAME_FLAG = "flag"
            const val COLUMN_NAME_IS_READ = "is_read"
            const val COLUMN_NAME_IS_ALERTED = "is_alerted"
        }

        /**
         * The IF NOT EXISTS clause lets recreateTable and downgrade reuse this same statement.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SQL_CREATE_TABLE)
        }

        /**
         * The steps depend only on the stored version, with no fall-through. Version 1 gains the
         * is_alerted column and is trimmed, version 2 is only trimmed, and any other starting
         * version loses all rows through drop and recreate.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            when (oldVersion) {
                1 -> {
                    // The new column defaults to 1, so messages stored before it existed count as
                    // already alerted and never trigger the unalerted checks.
                    db.execSQL(SQL_ADD_IS_ALERTED)
                    // Trims to the newest TABLE_SIZE_LIMIT rows, the same trim every later insert
                    // performs.
                    db.execSQL(SQL_REMOVE_OLD_ROWS)
                }
                2 -> db.execSQL(SQL_REMOVE_OLD_ROWS)
                else -> downgrade(db)
            }
        }

        /**
         * Any move to a lower version discards all stored messages instead of migrating them.
         */
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            downgrade(db)
        }

        /**
         * The drop must come first; otherwise CREATE TABLE IF NOT EXISTS would keep the old table
         * and its old schema.
         */
        private fun downgrade(db: SQLiteDatabase) {
            db.execSQL(SQL_DROP_TABLE)
            db.execSQL(SQL_CREATE_TABLE)
        }

        /**
         * Inserts one message and then trims the table on the same open database, so a successful
         * call leaves at most 400 rows. The timestamp is stored as epoch milliseconds and both
         * booleans as 1 or 0. Example: with rows 1 to 400 present, the insert gets _ID 401 and the
         * trim deletes row 1.
         */
        private fun handleReceiveMessage(aMessage: String?, aSent: Calendar, aFlags: Int, aRead: Boolean, alerted: Boolean) {
            try {
                // use closes the database when the block ends, so the next call reopens it through
                // writableDatabase.
                writableDatabase?.use { db ->
                    val values = ContentValues().apply {
                        put(MessageDbContract.COLUMN_NAME_MESSAGE, aMessage)
                        put(MessageDbContract.COLUMN_NAME_FLAG, aFlags)
                        put(MessageDbContract.COLUMN_NAME_DATE, aSent.timeInMillis)
                        put(MessageDbContract.COLUMN_NAME_IS_READ, aRead)
                        put(MessageDbContract.COLUMN_NAME_IS_ALERTED, alerted)
                    }

                    // A failed insert returns -1 without throwing, and the trim still runs.
                    db.insert(MessageDbContract.TABLE_NAME, null, values)
                    db.execSQL(SQL_REMOVE_OLD_ROWS)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        /**
         * Sets is_read to 1 for the row whose _ID equals rowId; an unknown id updates nothing and
         * raises no error.
         */
        private fun markMessageAsRead(rowId: Long) {
            try {
                writableDatabase?.use { db ->
                    val sql = String.format(Locale.ENGLISH, SET_VALUE_DB_TRUE, MessageDbContract.TABLE_NAME, MessageDbContract.COLUMN_NAME_IS_READ, BaseColumns._ID, rowId)
                    // The statement comes from SET_VALUE_DB_TRUE formatted with Locale.ENGLISH, so
                    // the id is written in ASCII digits whatever the device locale.
                    db.execSQL(sql)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        /**
         * Only rows still at 0 are updated, so repeated calls change nothing further and read
         * state is untouched.
         */
        private fun markAllMessagesAlerted() {
            try {
                writableDatabase?.use { db ->
                    db.execSQL(SQL_MARK_ALL_ALERTED)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        /**
         * Loads every unread row, ordered by the date column, as MessageItem objects. The
         * companion's urgent and unalerted checks all scan this list.
         */
        private fun unreadMessages(): List<MessageItem> {
            val messages = ArrayList<MessageItem>()
            try {
                readableDatabase?.use { db ->
                    db.rawQuery(SQL_UNREAD_MESSAGES, null).use { cursor ->
                        if (cursor.moveToFirst()) {
                            // Indexes are looked up by name because SELECT * column order follows
                            // the table definition. An upgraded table has is_alerted last, while a
                            // newly created one has it before date.
                            val idColumnIndex = cursor.getColumnIndex(BaseColumns._ID)
                            val messageColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_MESSAGE)
                            val flagColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_FLAG)
                            val dateColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_DATE)
                            val isReadColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_IS_READ)
                            val isAlertedColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_IS_ALERTED)
                            do {
                                val rowId = cursor.getLong(idColumnIndex)
                                val message = cursor.getString(messageColumnIndex)
                                val flags = cursor.getInt(flagColumnIndex)
                                val date = Calendar.getInstance()
                                date.timeInMillis = cursor.getLong(dateColumnIndex)
                                // Any non-zero stored value counts as true.
                                val isRead = cursor.getInt(isReadColumnIndex) != 0
                                val isAlerted = cursor.getInt(isAlertedColumnIndex) != 0
                                messages.add(MessageItem(rowId, message, flags, date, isRead, isAlerted))
                            } while (cursor.moveToNext())
                        }
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            // If an error occurs partway through, the rows read so far are still returned.
            return messages
        }

        /**
         * Returns the largest _ID, or 0 for an empty table, not the number of rows. After
         * trimming, ids no longer start at 1. Example: with rows 2 to 401 remaining, the result is
         * 401 while only 400 rows exist.
         */
        private fun messageCount(): Int {
            try {
                readableDatabase?.use { db ->
                    db.rawQuery(SQL_MESSAGE_COUNT, null).use { cursor ->
                        return if (cursor.moveToFirst())
                            // Because use is inline, this return exits messageCount directly, and
                            // the cursor and database are still closed on the way out.
                            cursor.getInt(0)
                        else 0
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Reached when an exception was recorded or readableDatabase yields null.
            return 0
        }

        /**
         * position is matched against _ID, not used as an offset. Example: after row 1 is trimmed,
         * getMessage(1) yields null and getMessage(2) returns the row with the lowest remaining
         * id.
         */
        private fun getMessage(position: Int): MessageItem? {
            try {
                readableDatabase?.use { db ->
                    val sql = String.format(Locale.ENGLISH, SELECT_FROM_TABLE, MessageDbContract.TABLE_NAME, BaseColumns._ID, position)
                    db.rawQuery(sql, null).use { cursor ->
                        if (cursor.moveToFirst()) {
                            val idColumnIndex = cursor.getColumnIndex(BaseColumns._ID)
                            val messageColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_MESSAGE)
                            val flagColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_FLAG)
                            val dateColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_DATE)
                            val isReadColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_IS_READ)
                            val isAlertedColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_IS_ALERTED)
                            val rowId = cursor.getLong(idColumnIndex)
                            val message = cursor.getString(messageColumnIndex)
                            val flags = cursor.getInt(flagColumnIndex)
                            val date = Calendar.getInstance()
                            date.timeInMillis = cursor.getLong(dateColumnIndex)
                            val isRead = cursor.getInt(isReadColumnIndex) != 0
                            val isAlerted = cursor.getInt(isAlertedColumnIndex) != 0
                            return MessageItem(rowId, message, flags, date, isRead, isAlerted)
                        }
                    }
                }
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }

            // Returned when no row has that id or when an exception was recorded.
            return null
        }

        /**
         * Returns rows whose _ID lies between start and end, both inclusive. Ids with no row are
         * skipped, so getMessages(10, 19) returns at most 10 items.
         */
        private fun getMessages(start: Int, end: Int): List<MessageItem> {
            val messages = ArrayList<MessageItem>()
            try {
                readableDatabase?.use { db ->
                    val sql = String.format(Locale.ENGLISH, SELECT_FROM_TABLE_RANGE, MessageDbContract.TABLE_NAME, BaseColumns._ID, start, end)
                    db.rawQuery(sql, null).use { cursor ->
                        if (cursor.moveToFirst()) {
                            val idColumnIndex = cursor.getColumnIndex(BaseColumns._ID)
                            val messageColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_MESSAGE)
                            val flagColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_FLAG)
                            val dateColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_DATE)
                            val isReadColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_IS_READ)
                            val isAlertedColumnIndex = cursor.getColumnIndex(MessageDbContract.COLUMN_NAME_IS_ALERTED)
                            do {
                                val rowId = cursor.getLong(idColumnIndex)
                                val message = cursor.getString(messageColumnIndex)
                                val flags = cursor.getInt(flagColumnIndex)
                                val date = Calendar.getInstance()
                                date.timeInMillis = cursor.getLong(dateColumnIndex)
                                val isRead = cursor.getInt(isReadColumnIndex) != 0
                                val isAlerted = cursor.getInt(isAlertedColumnIndex) != 0
                                messages.add(MessageItem(rowId, message, flags, date, isRead, isAlerted))
                            } while (cursor.moveToNext())
                        }
                    }
                }
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }

            return messages
        }

        /**
         * Updates only unread rows and leaves the alerted flags as they are.
         */
        private fun markAllAsRead() {
            try {
                this.writableDatabase?.use { db ->
                    db.execSQL(SQL_MARK_ALL_READ)
                }
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }

        /**
         * Deletes every stored message. Afterwards new inserts start again from the lowest ids.
         */
        private fun recreateTable() {
            try {
                this.writableDatabase.use { db ->
                    db.execSQL(SQL_DROP_TABLE)
                    db.execSQL(SQL_CREATE_TABLE)
                }
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }

        companion object {
            /**
             * Set by newInstance. Calling any other companion function first throws
             * UninitializedPropertyAccessException, and a second newInstance call replaces the
             * helper.
             */
            private lateinit var instance: MessageDbHelper

            // If you change the database schema, you must increment the database version.
            private const val DATABASE_VERSION = 3
            private const val DATABASE_NAME = "Messages.db"
            /**
             * Number of newest rows, by _ID, that SQL_REMOVE_OLD_ROWS keeps.
             */
            private const val TABLE_SIZE_LIMIT = 400
            private const val SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS ${MessageDbContract.TABLE_NAME} (${BaseColumns._ID} INTEGER PRIMARY KEY," +
                        "${MessageDbContract.COLUMN_NAME_MESSAGE} TEXT," +
                        "${MessageDbContract.COLUMN_NAME_FLAG} TEXT," +
                        "${MessageDbContract.COLUMN_NAME_IS_READ} INTEGER," +
                        "${MessageDbContract.COLUMN_NAME_IS_ALERTED} INTEGER," +
                        "${MessageDbContract.COLUMN_NAME_DATE} TEXT)"
            private const val SQL_DROP_TABLE = "DROP TABLE IF EXISTS ${MessageDbContract.TABLE_NAME}"
            private const val SQL_ADD_IS_ALERTED = "ALTER TABLE ${MessageDbContract.TABLE_NAME} " +
                    "ADD COLUMN ${MessageDbContract.COLUMN_NAME_IS_ALERTED} INTEGER DEFAULT 1"
            /**
             * The subquery selects the TABLE_SIZE_LIMIT highest ids and deletes every other row;
             * with 400 rows or fewer nothing is removed.
             */
            private const val SQL_REMOVE_OLD_ROWS = "DELETE FROM ${MessageDbContract.TABLE_NAME} WHERE" +
                    " ${BaseColumns._ID} not in (SELECT ${BaseColumns._ID} FROM ${MessageDbContract.TABLE_NAME}" +
                    " order by ${BaseColumns._ID} DESC LIMIT $TABLE_SIZE_LIMIT)"
            private const val SQL_UNREAD_MESSAGES = "SELECT * FROM ${MessageDbContract.TABLE_NAME} " +
                    "WHERE ${MessageDbContract.COLUMN_NAME_IS_READ}=0" +
                    " ORDER BY ${MessageDbContract.COLUMN_NAME_DATE}"
            /**
             * MAX yields NULL on an empty table, and COALESCE turns that into 0.
             */
            private const val SQL_MESSAGE_COUNT = "SELECT COALESCE(MAX(${BaseColumns._ID}), 0)" +
                    " FROM ${MessageDbContract.TABLE_NAME}"
            /**
             * These templates are filled by String.format with the table name, a column name and
             * then integer values.
             */
            private const val SELECT_FROM_TABLE = "SELECT * FROM %s WHERE %s = %d"
            private const val SELECT_FROM_TABLE_RANGE = "SELECT * FROM %s WHERE %s BETWEEN %d AND %d"
            private const val SET_VALUE_DB_TRUE = "UPDATE %s SET %s=1 WHERE %s=%d"
            private const val SQL_MARK_ALL_READ = "UPDATE ${MessageDbContract.TABLE_NAME} SET" +
                    " ${MessageDbContract.COLUMN_NAME_IS_READ}=1 WHERE ${MessageDbContract.COLUMN_NAME_IS_READ}=0"

            private const val SQL_MARK_ALL_ALERTED = "UPDATE ${MessageDbContract.TABLE_NAME} SET" +
                    " ${MessageDbContract.COLUMN_NAME_IS_ALERTED}=1 WHERE ${MessageDbContract.COLUMN_NAME_IS_ALERTED}=0"
            /**
             * Must run once before any other companion function. It builds the helper but does not
             * open the database, which opens on the first readableDatabase or writableDatabase
             * access.
             */
            @JvmStatic
            fun newInstance(mainApplication: MainApplication) {
                MessageDbHelper.instance = MessageDbHelper(mainApplication)
            }

            fun handleReceiveMessage(aMessage: String?, aSent: Calendar, aFlags: Int, aRead: Boolean, alerted: Boolean) {
                instance.handleReceiveMessage(aMessage, aSent, aFlags, aRead, alerted)
            }

            fun markMessageAsRead(rowId: Long) {
                instance.markMessageAsRead(rowId)
            }

            /**
             * True if any unread message has the URGENT type, whether or not it was alerted.
             */
            fun hasUrgentUnreadMessages(): Boolean {
                return instance.unreadMessages().any {
                    it.messageType == MessageType.URGENT
                }
            }

            /**
             * True only for unread URGENT messages whose is_alerted flag is still 0;
             * markAllMessagesAlerted makes this false until a new unalerted message arrives.
             */
            fun hasUnAlertedUrgentMessages(): Boolean {
                return instance
                    .unreadMessages()
                    .any {
                        it.messageType === MessageType.URGENT
                                && !it.isAlerted
                    }
            }

            /**
             * True for any unread message that is not URGENT and has not been alerted.
             */
            fun hasUnAlertedMessages(): Boolean {
                return instance
                    .unreadMessages()
                    .any {
                        it.messageType !== MessageType.URGENT
                                && !it.isAlerted
                    }
            }

            fun markAllMessagesAlerted() {
                instance.markAllMessagesAlerted()
            }

            fun unreadMessages(): List<MessageItem> {
                return instance.unreadMessages()
            }

            fun messageCount(): Int {
                return instance.messageCount()
            }

            fun getMessage(position: Int): MessageItem? {
                return instance.getMessage(position)
            }

            fun getMessages(start: Int, end: Int): List<MessageItem> {
                return instance.getMessages(start, end)
            }

            fun markAllAsRead() {
                instance.markAllAsRead()
            }

            fun recreateTable() {
                instance.recreateTable()
            }
        }
    }
