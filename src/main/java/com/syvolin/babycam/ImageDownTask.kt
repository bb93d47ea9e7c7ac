package com.syvolin.babycam

import android.graphics.Bitmap
import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream

/**
 * Saves a downloaded avatar: execute(path, bitmap) writes the bitmap as JPEG to a temporary file
 * beside path and then moves it into place, so a reader never sees a half-written avatar.
 */
class ImageDownTask : AsyncTask<Any, Void, Void>() {
    override fun doInBackground(vararg params: Any?): Void? {
        val path = params[0] as String? ?: return null
        val bitmap = params[1] as Bitmap? ?: return null
        val tmp = File("$path.tmp")
        tmp.parentFile?.mkdirs()
        try {
            FileOutputStream(tmp).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            tmp.renameTo(File(path))
        } catch (e: Exception) {
            e.printStackTrace()
            tmp.delete()
        }
        return null
    }
}
