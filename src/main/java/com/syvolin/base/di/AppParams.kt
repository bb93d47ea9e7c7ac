/*
 * String key-value store that can be filled from a JSON object file in the app's assets.
 * loadFromAssets merges into the existing map, so repeated loads overwrite matching keys and keep
 * all others.
 */
package com.syvolin.base.di

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syvolin.base.log.AppLogger
import java.io.IOException
import java.io.InputStream

class AppParams {

    private val params = HashMap<String,String>()
    /**
     * Returns the live map, not a copy; writes through it change this store.
     */
    fun getParams():HashMap<String,String>{
        return params
    }

    fun getParam(key:String):String{
        // Absent keys give an empty string, so callers cannot tell a missing key from one
        // explicitly set to empty.
        return params[key]?:""
    }

    fun setParam(key:String,value:String){
        params[key] = value
    }

    /**
     * 从assets目录下的json文件中读取AppParams
     * @param context 上下文对象
     * @param jsonFileName json文件名
     */
    fun loadFromAssets(context: Context, jsonFileName: String) {
        AppLogger.Logger.logDebugWithTag("AppParams","load json file $jsonFileName")
        var input: InputStream? = null
        try {
            input = context.assets.open(jsonFileName)
            val buffer = ByteArray(input.available())
            input.read(buffer)
            // Decodes with the platform default charset, which is UTF-8 on Android.
            val jsonStr =String(buffer)

            val gson = Gson()
            // TypeToken keeps the generic HashMap<String, String> type at runtime so Gson builds
            // that exact map type.
            val type = object : TypeToken<HashMap<String, String>>() {}.type
            // A parse error throws here, before putAll, and is caught and logged below, leaving
            // params unchanged.
            val map: HashMap<String, String> = gson.fromJson(jsonStr, type)
            params.putAll(map)
            // Logs every key now in the store, including those from earlier loads.
            for (key in params.keys) {
                AppLogger.Logger.logDebugWithTag("AppParams", "key = $key value = ${getParams()[key]}")
            }
        } catch (e: Exception) {
            AppLogger.Logger.logError("load AppParams failed $jsonFileName $e")
        } finally {
            // Closing in finally releases the asset stream on both success and failure; a close
            // error is only printed.
            try {
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
