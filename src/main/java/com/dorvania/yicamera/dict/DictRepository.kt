/*
 * Keeps a set of dictionaries in preferences in step with the cloud and reports with one Boolean
 * whether any content was rewritten. fetchDicts first asks the cloud for the version of each
 * requested code, then compares each code's version with the version map saved last time. Only the
 * codes that differ are fetched in a second request, and that request's country lists are saved.
 * Both requests run on the io scheduler and are observed on the main thread, so the Boolean is
 * emitted on the main thread.
 */
package com.dorvania.yicamera.dict

import com.alibaba.android.arouter.utils.TextUtils
import com.dorvania.yicamera.callback.CloudApi
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.http.Response
import com.syvolin.base.util.PreferenceManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * 字典数据仓库，负责从云端查询字典版本和内容，并写入 SP。
 */
class DictRepository private constructor() {

    /**
     * 查询字典：先查版本号，有变化再拉取内容，写入 SP。
     * @param dictList 需要同步的字典 code 列表
     */
    fun fetchDicts(dictList: List<String>): Observable<Boolean> {
        // The code string is built once, outside the create block, so every subscription to the
        // returned Observable sends the same codes.
        val dictCodes = joinDictCodes(dictList)
        // The work runs only when the Observable is subscribed, and it runs again for each new
        // subscriber; each path emits a single Boolean, true only after content was stored.
        return Observable.create { emitter ->
            CloudApi.queryDictVersion(dictCodes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JSONObject>() {
                    override fun onNext(jsonObject: JSONObject) {
                        try {
                            // Any code other than Response.SuccessCode skips all storage and goes
                            // to the else branch, which emits false.
                            if (Response.SuccessCode == jsonObject.optInt("code")) {
                                val data = jsonObject.optJSONObject("data")
                                // This is the whole version map as JSON text; it is saved later as
                                // the baseline for the next comparison.
                                val versionJson = data.toString()
                                val oldVersion = PreferenceManager.getInstance()
                                    .getString("PREF_KEY_SYS_DICT_VERSION")
                                // The new version map is stored only when nothing changed or the
                                // content was stored, so the next call compares against these values.
                                val needUpDicts = mutableListOf<String>()
                                // If no version map has been saved yet, for example on first run,
                                // every requested code counts as changed.
                                if (TextUtils.isEmpty(oldVersion)) {
                                    needUpDicts.addAll(dictList)
                                } else {
                                    // Stored text that is not valid JSON throws here and is
                                    // handled by the outer catch, which emits false.
                                    val oldData = JSONObject(oldVersion)
                                    // A code whose version is missing on both sides compares as
                                    // equal, because optString returns the same default for both;
                                    // for example, old {"a":"1","b":"2"} and new {"a":"1","b":"3"}
                                    // give needUpDicts = ["b"].
                                    dictList.forEach { dictName ->
                                        if (oldData.optString(dictName) != data.optString(dictName)) {
                                            needUpDicts.add(dictName)
                                        }
                                    }
                                }
                                if (needUpDicts.isEmpty()) {
                                    PreferenceManager.getInstance().putString(
                                        "PREF_KEY_SYS_DICT_VERSION", versionJson
                                    )
                                    emitter.onNext(false)
                                    return
                                }
                                // Only the changed codes are requested, for example "b" from the
                                // example above rather than "a,b".
                                val changedCodes = joinDictCodes(needUpDicts)
                                CloudApi.queryDictList(changedCodes)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : BaseObserver<JSONObject>() {
                                        override fun onNext(jsonObject: JSONObject) {
                                            try {
                                                if (Response.SuccessCode == jsonObject.optInt("code")) {
                                                    val data = jsonObject.optJSONObject("data")
                                                    // bct is written whatever its value; wct below is
                                                    // written only when TextUtils.isEmpty(wct) returns false.
                                                    val bct = data.optString("bct")
                                                    PreferenceManager.getInstance().putString(
                                                        "PREF_KEY_SYS_BLACK_COUNTRY_LIST", bct
                                                    )
                                                    // wct is unwrapped when the array arrives quoted:
                                                    // the text "[1,2]" wrapped in quote marks becomes
                                                    // the bare array [1,2].
                                                    var wct = data.optString("wct")
                                                    if (!TextUtils.isEmpty(wct)) {
                                                        wct = wct.replace("\"[", "[").replace("]\"", "]")
                                                        PreferenceManager.getInstance().putString(
                                                            "PREF_KEY_SYS_WHITE_COUNTRY_LIST", wct
                                                        )
                                                    }
                                                    PreferenceManager.getInstance().putString(
                                                        "PREF_KEY_SYS_DICT_VERSION", versionJson
                                                    )
                                                    // true means the country lists and the new version
                                                    // map were both written in this call.
                                                    emitter.onNext(true)
                                                    return
                                                }
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                            // This is reached on a non-success code or an
                                            // exception, and no version map is saved in either
                                            // case.
                                            emitter.onNext(false)
                                        }

                                        override fun onError(e: Throwable) {
                                            super.onError(e)
                                            // Network errors on either request still emit false,
                                            // so a subscriber always gets an answer.
                                            emitter.onNext(false)
                                        }
                                    })
                            } else {
                                emitter.onNext(false)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            emitter.onNext(false)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        emitter.onNext(false)
                    }
                })
        }
    }

    /**
     * 用逗号拼接字典 code；只有已拼接内容非空时才追加逗号。
     */
    private fun joinDictCodes(list: List<String>): String {
        var result = ""
        for (code in list) {
            // For ["a","b","c"], the loop produces "a", then "a,b", then "a,b,c"; an empty list
            // returns "".
            if (!TextUtils.isEmpty(result)) {
                result += ","
            }
            result += code
        }
        return result
    }

    companion object {
        /**
         * getInstance hands out this single shared instance, and the private constructor means
         * Holder is the only place that creates one.
         */
        private val instance: DictRepository = Holder.instance

        fun getInstance(): DictRepository {
            return instance
        }
    }

    private object Holder {
        val instance = DictRepository()
    }
}
