/*
 * Sends a GET for JSON to the given url without appending a path, logging the url before and after
 * it is assigned. parseResult does nothing with the reply.
 */
package com.welnoren.android.paperscan.http

import android.util.Log

class VersionTask(listener: HttpService?, url: String) : HttpTask() {

    override fun description(): String {
        return "VersionTask"
    }

    override fun parseResult(result: HttpResult) {

    }

    init {
        Log.d("VersionTask", "url $url")
        this.url = url
        Log.d("VersionTask", "url call ${this.url}")

        type = HttpType.GET
        this.listener = listener
        headers = HashMap()
        headers["Accept"] = "application/json"
    }
}
