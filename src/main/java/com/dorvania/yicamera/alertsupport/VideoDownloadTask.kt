/*
 * Downloads an alert's video on a background thread, decrypts it when the alert has a video
 * password, and writes it to a local file. Run it with the video URL as the first argument and the
 * target file path as the second. doInBackground returns the saved path, or null on failure, and
 * reports a failure statistic when a response code was read. onPostExecute runs on the main thread
 * and turns that result into a success or failure call on the callback, but only while the
 * activity is still alive and not finishing.
 */
package com.dorvania.yicamera.alertsupport

import android.os.AsyncTask
import android.text.TextUtils
import com.dorvania.yicamera.alert.Alert
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.util.EncryptedPacketUtils
import com.syvolin.base.ui.BaseActivity
import com.syvolin.log.AntsLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

class VideoDownloadTask(
    info: Alert,
    activity: BaseActivity,
    private val callback: DownloadCallback)
    : AsyncTask<String, Void, String>() {
    
    private val tag: String = "AlertVideoDownload"
    
    private val alert = info
    /**
     * Held weakly so a running download does not keep the activity alive; it may be null by the
     * time the statistic is reported or onPostExecute runs.
     */
    private val activityRef = WeakReference(activity)
    
    init {
        AntsLog.d(tag, " alert: ${alert.uniqueKey}")
    }
    
    override fun doInBackground(vararg params: String?): String? {
        
        var savePath: String? = null
        var connection: HttpURLConnection? = null
        var stream: InputStream? = null
        var output: OutputStream? = null
        var file: File? = null
        // 如果文件没有下载完成，出现异常再重试一次
        var count = 2
        // Stays null unless an attempt got as far as reading the HTTP status, so the failure
        // statistic is reported only for failures that reached the server.
        var responseCode: String? = null
        // Trace: count is 2. A FileNotFoundException drops it to 1 and the loop runs again; a
        // second one drops it to 0, so there are at most two attempts. A success or any other
        // Exception sets it to 0 at once.
        while (count > 0) {
            try {
                AntsLog.d(tag, "download video, url:${params[0]}, path:${params[1]}")
                connection = URL(params[0]).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 15000
                responseCode = connection.responseCode.toString()
                stream = connection.inputStream
                file = File(params[1])
                
                // The whole body is collected in memory because decryptPacket takes the complete
                // byte array.
                val buffOutputStream = ByteArrayOutputStream()
                val bufferSize = 2048
                val buffer = ByteArray(bufferSize)
                
                var length = stream.read(buffer)
                
                while (length != -1) {
                    buffOutputStream.write(buffer, 0, length)
                    length = stream.read(buffer)
                }
                
                var decryptData = buffOutputStream.toByteArray()
                buffOutputStream.close()
                
                // With an empty or null password the bytes are written as downloaded.
                if (!TextUtils.isEmpty(alert.videoPassword)) {
                    decryptData = EncryptedPacketUtils.decryptPacket(decryptData, alert.videoPassword)
                }
                
                if (!file.exists()) {
                    file.createNewFile()
                }
                output = FileOutputStream(file)
                output.write(decryptData)
                // Set only after the write has finished, so a non-null return always means the
                // file at params[1] was written.
                savePath = params[1]
                try {
                    output.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                count = 0
                
            } catch (e: FileNotFoundException) {
                count--
                AntsLog.d(tag, " file not find, retry one time")
                e.printStackTrace()
                try {
                    output?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                // Any other Exception ends the loop without another attempt and deletes the file
                // at params[1] if it exists, so no partial video is left behind.
                count = 0
                e.printStackTrace()
                if (file != null && file.exists()) {
                    file.delete()
                }
                try {
                    output?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Throwable) {
                try {
                    output?.close()
                } catch (closeError: Exception) {
                    closeError.printStackTrace()
                }
                // Errors that are not Exceptions still close the output, then propagate; the
                // finally block below runs as well.
                throw e
            } finally {
                try {
                    stream?.close()
                } catch (closeError: Exception) {
                    closeError.printStackTrace()
                }
                // This runs after every attempt; clearing stream and connection means the next
                // attempt opens fresh ones.
                connection?.disconnect()
                stream = null
                connection = null
            }
        }
        if (savePath == null && responseCode != null) {
            StatisticHelper.reportDownloadAlertVideoFail(activityRef.get(), responseCode)
        }
        return savePath
    }
    
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // `!= false` is true when the activity is gone (null) or finishing. In both cases neither
        // loading is dismissed nor the callback called.
        if (activityRef.get()?.isFinishing() != false){
            return
        }
        AntsLog.d(tag, "postExecute $result")
        activityRef.get()?.dismissLoading()
        if (result != null) {
            callback.onDownloadSuccess(alert,result)
        } else {
            callback.onDownloadFailure(alert)
        }
    }
    
    interface DownloadCallback{
        fun onDownloadSuccess(alert: Alert, path: String)
        fun onDownloadFailure(alert: Alert)
    }
}
