/*
 * Caches cloud messages for the signed-in user in a local SQLite table and reads them back newest
 * first. requestMessages pulls one page from CloudApi and turns each JSON item into a MessageInfo
 * in the shared pendingMessages list. It can write that list through saveMessages in a single
 * transaction, then passes the list to the callback and empties it. queryMessages,
 * getLatestMessage, getLatestMessageTime and markAllRead act only on rows whose userId is the
 * current user's. init must run before any database method, because messageDbHelper is lateinit
 * and reading it earlier throws.
 */
package com.dorvania.yicamera.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.MessageInfo
import com.dorvania.yicamera.callback.CloudApi
import com.dorvania.yicamera.callback.SafeObserver
import com.syvolin.base.http.Response
import com.syvolin.base.http.okhttp.exception.OkHttpException
import com.syvolin.log.AntsLog
import org.json.JSONObject

class MessageManager private constructor() {
    /**
     * The response handler in requestMessages fills this list and empties it right after the
     * callback runs, so outside that path saveMessages normally finds it empty. The callback
     * receives this same list object, so a receiver that keeps the data after onSuccess returns
     * must copy it.
     */
    private val pendingMessages = ArrayList<MessageInfo>()
    private lateinit var messageDbHelper: MessageDbHelper

    companion object {
        /**
         * Created on first access and shared across the process, so pendingMessages and the helper
         * are shared too.
         */
        val instance by lazy {
            MessageManager()
        }
    }

    /**
     * 获取当前用户的消息，按时间降序
     */
    fun queryMessages(offset: Int, limit: Int): List<MessageInfo> {
        // Every exception inside the try is caught, so a read that fails midway returns this list
        // as it stands, possibly partly filled.
        val list = ArrayList<MessageInfo>()
        // Opened outside the try, so a failure to open the database, or a helper not yet set by
        // init, is thrown to the caller rather than logged.
        val readableDatabase = messageDbHelper.readableDatabase
        try {
            var sql = "select * from message where userId = ? order by time DESC"
            // limit is an end position, not a row count: offset 0 and limit 1 give "limit 1 offset
            // 0", and offset 20 with limit 40 gives "limit 20 offset 20". Passing -1 for either
            // one reads every row.
            if (offset != -1 && limit != -1)
                sql += " limit ${limit - offset} offset $offset"

            AntsLog.d("Message Manager", "get all device state messages $sql")
            val cursor = readableDatabase.rawQuery(sql, arrayOf("${UserManager.getInstance().userInfo.userId}"))
            if (cursor.isClosed) {
                return list
            }
            while (cursor.moveToNext()) {
                val messageInfo = MessageInfo()
                // Column names match the table built in MessageDbHelper.onCreate; the "name"
                // column fills deviceName.
                messageInfo.read = cursor.getInt(cursor.getColumnIndex("read"))
                messageInfo.subType = cursor.getInt(cursor.getColumnIndex("messageSubtype"))
                messageInfo.type = cursor.getInt(cursor.getColumnIndex("messageType"))
                messageInfo.time = cursor.getLong(cursor.getColumnIndex("time"))
                messageInfo.uid = cursor.getString(cursor.getColumnIndex("uid"))
                messageInfo.userId = cursor.getString(cursor.getColumnIndex("userId"))
                messageInfo.osName = cursor.getString(cursor.getColumnIndex("osName"))
                messageInfo.osType = cursor.getString(cursor.getColumnIndex("osType"))
                messageInfo.osVersion = cursor.getString(cursor.getColumnIndex("osVersion"))
                messageInfo.ip = cursor.getString(cursor.getColumnIndex("ip"))
                messageInfo.extra = cursor.getString(cursor.getColumnIndex("extra"))
                messageInfo.deviceName = cursor.getString(cursor.getColumnIndex("name"))
                list.add(messageInfo)
            }
            cursor.close()
            readableDatabase.close()
            AntsLog.d("Message Manager", "get device state message  size = ${list.size}")
        } catch (e: Exception) {
            AntsLog.e("Message Manager", "get device state message error $e")
        }
        return list
    }

    /**
     * Builds one row for the message table, using the same column names queryMessages reads. _id
     * is left out so SQLite assigns it.
     */
    fun toContentValues(messageInfo: MessageInfo): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("messageType", messageInfo.type)
        contentValues.put("messageSubtype", messageInfo.subType)
        contentValues.put("time", messageInfo.time)
        contentValues.put("read", messageInfo.read)
        contentValues.put("uid", messageInfo.uid)
        contentValues.put("userId", messageInfo.userId)
        contentValues.put("osName", messageInfo.osName)
        contentValues.put("osType", messageInfo.osType)
        contentValues.put("osVersion", messageInfo.osVersion)
        contentValues.put("ip", messageInfo.ip)
        contentValues.put("extra", messageInfo.extra)
        contentValues.put("name", messageInfo.deviceName)
        return contentValues
    }

    /**
     * 获取最新的一条消息
     */
    fun getLatestMessage(index: Int): MessageInfo? {
        // With the DESC order, offset 0 and limit 1 give at most the newest stored row for the
        // current user. The result is null when no row is stored or the query failed.
        return queryMessages(0, 1).firstOrNull()
    }

    fun getLatestMessageTime(): Long {
        // -1 means no message is stored for the current user.
        return getLatestMessage(1)?.time ?: -1L
    }

    fun requestMessages(startTime: Long, endTime: Long, pageNo: Int, pageSize: Int, saveInDb: Boolean, callback: Callback2<List<MessageInfo>>) {

        CloudApi.queryMessages(startTime, endTime, pageNo, pageSize).subscribe(object : SafeObserver<JSONObject>() {
            override fun onSafeResponse(result: JSONObject) {
                AntsLog.D("get device state messages $result")
                // A missing "code" becomes -1, which goes to onFailure unless it equals the
                // success code.
                val code = result.optInt("code", -1)
                if (code == Response.SuccessCode) {
                    val respData = result.optJSONObject("data")
                    if (respData != null) {
                        val jsonArray = respData.optJSONArray("list")
                        // A missing or empty "list" still reaches onSuccess, with whatever
                        // pendingMessages holds, normally nothing.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            val length = jsonArray.length()
                            for (i in 0 until length) {
                                val item = jsonArray.optJSONObject(i)
                                // Numeric fields missing from an item read as 0 through optInt and
                                // optLong; items are added in response order.
                                val msgType = item.optInt("msg_type")
                                val msgSubtype = item.optInt("msg_sub_type")
                                val time = item.optLong("time")
                                val uid = item.optString("uid")
                                val userId = item.optString("user_id")
                                val osName = item.optString("os_name")
                                val osType = item.optString("os_type")
                                val osVersion = item.optString("os_version")
                                val ip = item.optString("ip")
                                val extra = item.optString("extra")
                                val name = item.optString("name", "")
                                pendingMessages.add(MessageInfo(msgType, msgSubtype, 0, time, uid, userId, osName, osType, osVersion, ip, "", extra, name))
                            }
                        }
                        // hasMore is only logged; this method fetches a single page, chosen by
                        // pageNo and pageSize.
                        AntsLog.d("Message Manager", "has more data ${respData.optBoolean("hasMore", false)}")
                        // Saving happens before the callback, so the rows are already in the table
                        // when onSuccess runs.
                        if (saveInDb) {
                            saveMessages()
                        }
                        callback.onSuccess(code, pendingMessages)
                        pendingMessages.clear()
                    } else {
                        callback.onFailure(code, null)
                    }
                } else {
                    callback.onFailure(code, null)
                }
            }

            override fun onSafeFailure(error: OkHttpException) {
                // The server message travels in the Bundle under "key_error_response"; the
                // code-only failure paths above pass a null Bundle instead.
                val bundle = Bundle().apply {
                    putString("key_error_response", error.msg)
                }
                callback.onFailure(error.code, bundle)
            }
        })
    }

    /**
     * Must be called before any query or save; the helper opens the database lazily from this
     * Context.
     */
    fun init(context: Context) {
        messageDbHelper = MessageDbHelper(context)
    }

    fun saveMessages() {
        // Returns without opening the database when nothing is pending.
        if (pendingMessages.isEmpty()) return
        try {
            val writableDatabase = messageDbHelper.writableDatabase
            // One transaction covers the whole batch, so all the inserts are committed together.
            writableDatabase.beginTransaction()
            for (pendingMessage in pendingMessages) {
                AntsLog.d("Message Manager", "insert or update $pendingMessage")
                // CONFLICT_REPLACE works with the UNIQUE(userId, uid, messageType, messageSubtype,
                // time) constraint. A message that matches a stored row on all five columns
                // replaces that row instead of adding a duplicate, so saving the same page twice
                // leaves one row per message.
                writableDatabase.insertWithOnConflict("message", null, toContentValues(pendingMessage), SQLiteDatabase.CONFLICT_REPLACE)
            }
            AntsLog.d("Message Manager", "insert or update size ${pendingMessages.size}")
            writableDatabase.setTransactionSuccessful()
            writableDatabase.endTransaction()
            writableDatabase.close()
        } catch (e: SQLiteCantOpenDatabaseException) {
            AntsLog.e("Message Manager", "insert or update error $e")
        }
    }

    /**
     * 标记所有的消息为已读
     */
    fun markAllRead() {
        val writableDatabase = messageDbHelper.writableDatabase
        try {
            // SQLite's INTEGER affinity stores the text '1' as the integer 1, so the read column
            // still comes back through getInt.
            val sql = "update message set read = '1' where userId = ?"
            AntsLog.d("Message Manager", "update sql = $sql")
            writableDatabase.execSQL(sql, arrayOf("${UserManager.getInstance().userInfo.userId}"))
            writableDatabase.close()
        } catch (e: Exception) {
            AntsLog.e("Message Manager", "update db error $e")
        }
    }

    /**
     * Schema version 3. Any version change, up or down, drops the table and recreates it, so
     * stored messages are discarded.
     */
    inner class MessageDbHelper(context: Context) : SQLiteOpenHelper(context, "message", null, 3) {
        override fun onCreate(db: SQLiteDatabase) {
            // The UNIQUE clause defines which messages count as the same one for the replace in
            // saveMessages. The database file and the table are both named "message".
            var createMsgTable = "CREATE TABLE message(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, messageType INTEGER, messageSubtype INTEGER, read INTEGER, " +
                    "time INTEGER, uid VARCHAR(32), userId VARCHAR(32), osName VARCHAR(32), osType VARCHAR(32), osVersion VARCHAR(32), extra VARCHAR(32), name VARCHAR(32), ip VARCHAR(32), " +
                    "UNIQUE(userId, uid, messageType, messageSubtype, time) );"
            AntsLog.d("Message Manager", "db sql = $createMsgTable")
            db.execSQL(createMsgTable)
        }

        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion != newVersion) {
                AntsLog.d("Message Manager", "onDowngrade form $oldVersion to $newVersion")
                db.execSQL("drop table if exists message;")
                onCreate(db)
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion != newVersion) {
                AntsLog.d("Message Manager", "onUpgrade form $oldVersion to $newVersion")
                db.execSQL("drop table if exists message;")
                onCreate(db)
            }
        }

    }
}
