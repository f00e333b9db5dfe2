/*
 * Fetches organizations with a GET to the base url plus /organizations, sending the given cookie
 * and asking for JSON. On a successful status, parseResult keeps the Name of the first entry in
 * the Organization array.
 */
package com.welnoren.android.paperscan.http

import com.welnoren.android.paperscan.utils.Constants
import com.welnoren.android.paperscan.utils.ErrorLogger
import com.welnoren.android.paperscan.utils.PaperScanError
import org.json.JSONObject

open class OrganizationTask(listener: HttpService?, url: String, cookie: String) : HttpTask() {
    var organizationName: String? = null


    override fun parseResult(result: HttpResult) {
        // -2 marks a successful call
        if (result.status == Constants.RESULT_OK) {
            try {
                val jsonObject = JSONObject(result.data)
                // An empty array or a missing key throws here. The exception is logged and then
                // reported as a parsing error.
                organizationName = jsonObject.getJSONArray("Organization").getJSONObject(0).getString("Name")
                if (organizationName != null) return
            } catch (e: Exception) {
                ErrorLogger.logError(e)
            }

            // This is reached only when parsing threw. A non-OK status skips the whole block and
            // leaves the result as it arrived.
            result.setError(PaperScanError.Domain.PARSING, 0, null)
        }
    }

    override fun description(): String {
        return "OrgTask"
    }

    init {
        this.url = url + ORGANIZATIONS_CALL
        type = HttpType.GET
        this.listener = listener
        headers = HashMap()
        headers["Accept"] = "application/json"
        this.cookie = cookie
    }

    companion object {
        protected const val ORGANIZATIONS_CALL = "/organizations"
    }
}
