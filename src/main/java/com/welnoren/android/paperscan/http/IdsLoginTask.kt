/*
 * Builds a POST login request to the jwtlogon path that carries the access token. parseResult
 * leaves the result untouched.
 */
package com.welnoren.android.paperscan.http

import java.util.UUID

class IdsLoginTask(listener: HttpService?, url: String, accessToken: String?) : HttpTask() {

    override fun description(): String {
        return "IdsLoginTask"
    }

    override fun parseResult(result: HttpResult) {

    }

    init {
        this.url = url + IDS_LOGIN_CALL
        type = HttpType.POST
        this.listener = listener
        params = HashMap()
        params["accessToken"] = accessToken
        // Each task instance sends a newly generated random UUID as HostID.
        params["HostID"] = UUID.randomUUID().toString()
        params["LicenseType"] = "Mobile"
    }

    companion object {
        private const val IDS_LOGIN_CALL = "/account/jwtlogon"
    }
}
