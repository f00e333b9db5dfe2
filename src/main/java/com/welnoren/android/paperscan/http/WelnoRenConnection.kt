/*
 * Runs a session against a WelnoRen server by chaining asynchronous HTTP tasks. Each task is
 * started with execute() and reports through an HttpTask.HttpService listener, which turns the
 * HttpResult into a completion callback carrying an optional HttpException. Login takes one of two
 * paths: with credentials it runs LoginTask and then OrganizationTask, and for an IDS account it
 * runs VersionTask and then IdsLoginTask. A successful login stores the session cookie and
 * organizations link on the instance. Basket listing and document upload read that shared state,
 * and their public wrappers log in again and retry once after a failed first attempt. Every
 * operation returns a Cancellable that sets a local flag and cancels whichever task is current.
 */
package com.welnoren.android.paperscan.http

import android.content.Context
import com.welnoren.android.paperscan.accounts.model.Account
import com.welnoren.android.paperscan.utils.Constants
import com.welnoren.android.paperscan.utils.LoginErrorType
import com.welnoren.android.paperscan.utils.UrlTools
import java.util.Locale

/**
 * account is a var, so replacing it changes the URL and credentials used by later calls, while
 * cookie and organizationsLink keep the values from the last login.
 */
class WelnoRenConnection(var account: Account) {

  /**
   * Set by loginInternal or idsLoginInternal on success. getOrganizationNameInternal,
   * getBasketsInternal and uploadDocumentInternal fail with "Cookie has not been set" while this
   * is null.
   */
  private var cookie: String? = null
  /**
   * The credential login takes this from the response's parsedValue, and the token login uses
   * DEFAULT_ORGANIZATIONS_LINK. getBasketsInternal checks this before it checks the cookie.
   */
  private var organizationsLink: String? = null

  companion object {
    /**
     * Compared as a Double against HttpResult.welnorenVersion on both login paths. A server
     * reporting 6.9 fails with VERSION_ERROR, and one reporting 7.0 passes.
     */
    const val MIN_WELNOREN_VERSION = 7.0
    const val DEFAULT_ORGANIZATIONS_LINK = "/WelnoRen/Platform/Organizations"
  }

  interface Cancellable {
    fun cancel()
  }

  /**
   * explicitErrorType takes priority over the type derived from the result, so version failures
   * report VERSION_ERROR even though their HTTP status was RESULT_OK.
   */
  class HttpException(message: String, val result: HttpResult?, private val explicitErrorType: LoginErrorType? = null) :
    Exception(message) {

    val errorType: LoginErrorType?
      get() = explicitErrorType ?: result?.errorType

    /**
     * Prefers the result's own message, then this exception's message, then a fixed fallback.
     * Exceptions built with a null result, such as the synchronous "Cookie has not been set" ones,
     * fall through to their message.
     */
    fun getError(context: Context) =
      result?.getError(context) ?: this.message ?: "Unknown Error"
  }

  /**
   * On the credential path this completes with the organization name, and on the IDS path it
   * completes with a null name. The nested callbacks capture the cancelled flag, so a cancel()
   * arriving between the two steps keeps the organization lookup from reporting success.
   */
  fun login(completionHandler: (String?, HttpException?) -> Unit): Cancellable {
    var cancelled = false
    var cancellable: Cancellable? = null
    if (account.isIdsAccount) {
      cancellable = idsLogin(completionHandler)
    } else {
      // The string from loginInternal is ignored; what this step provides is the stored cookie and
      // organizationsLink.
      cancellable = loginInternal { _: String?, httpError: HttpException? ->
        if (httpError == null && !cancelled) {
          // Reassigning cancellable lets the returned object's cancel() reach the organization
          // task once it has started.
          cancellable = getOrganizationNameInternal { organizationName: String?, httpError: HttpException? ->
            if (httpError == null && !cancelled) {
              completionHandler(organizationName, null)
            } else if (cancelled) {
              completionHandler(null, HttpException("Cancelled", null))
            } else {
              completionHandler(null, httpError)
            }
          }
        } else {
          completionHandler(null, httpError)
        }
      }
    }

    // cancellable is read only when cancel() runs, so the call reaches whichever step is in flight
    // at that moment.
    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        cancellable?.cancel()
      }
    }
  }

  /**
   * Always passes a null string on success.
   */
  private fun loginInternal(completionHandler: (String?, HttpException?) -> Unit): Cancellable {
    var cancelled = false
    val listener = object : HttpTask.HttpService {
      override fun onHttpServiceStarted(task: HttpTask?) {
        // Clears the flag at task start, so only a cancel() after this point turns the result into
        // "Cancelled".
        cancelled = false
      }

      override fun onHttpServiceUpdate(task: HttpTask?, progress: Int, index: Int) {
      }

      override fun onHttpServiceCompleted(task: HttpTask?, result: HttpResult?) {
        if (cancelled) {
          completionHandler(null, HttpException("Cancelled", result))
        } else {
          // A status of -2 marks a successful request
          if (result!!.status != Constants.RESULT_OK) {
            completionHandler(null, HttpException("Did not login correctly", result))
          } else {
            // The cookie and link are stored before the version check. A server below
            // MIN_WELNOREN_VERSION therefore still leaves session state behind, even though the
            // caller receives VERSION_ERROR.
            cookie = result.cookie
            organizationsLink = result.parsedValue

            if (result.welnorenVersion < MIN_WELNOREN_VERSION) {
              completionHandler(
                null,
                HttpException("The WelnoRen version is below the lowest acceptable", result, LoginErrorType.VERSION_ERROR)
              )
            } else {
              completionHandler(null, null)
            }
          }
        }
      }
    }

    val task = LoginTask(
      listener, account.url, account.username, account.password,
      account.organization
    )
    task.execute()

    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        task.cancelRequest()
      }
    }
  }

  /**
   * Needs the cookie from an earlier login. Without it, the handler is called synchronously before
   * this method returns, and cancel() then does nothing.
   */
  fun getOrganizationNameInternal(completionHandler: (String?, HttpException?) -> Unit): Cancellable {
    var organizationNameObtentionTask: OrganizationTask? = null
    var cancelled = false
    val listener = object : HttpTask.HttpService {
      override fun onHttpServiceStarted(task: HttpTask?) {
        cancelled = false
      }

      override fun onHttpServiceUpdate(task: HttpTask?, progress: Int, index: Int) {
      }

      override fun onHttpServiceCompleted(task: HttpTask?, result: HttpResult?) {
        if (cancelled) {
          completionHandler(null, HttpException("Cancelled", result))
        } else if (result!!.status != Constants.RESULT_OK) {
          completionHandler(null, HttpException("Did not retrieve organization name correctly", result))
        } else {
          // The name is read from the task object rather than from the HttpResult. The task was
          // stored before execute(), so the reference is set here.
          completionHandler(organizationNameObtentionTask?.organizationName, null)
        }
      }
    }

    if (cookie != null) {
      val url = account.url
      val task =
        OrganizationTask(listener, url, cookie!!)
      organizationNameObtentionTask = task
      task.execute()
    } else {
      completionHandler(null, HttpException("Cookie has not been set", null))
    }

    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        organizationNameObtentionTask?.cancelRequest()
      }
    }
  }

  /**
   * Checks the server version before sending the access token, so an outdated server fails with
   * VERSION_ERROR and IdsLoginTask never runs. On success the handler always receives a null name.
   */
  private fun idsLogin(completionHandler: (String?, HttpException?) -> Unit): Cancellable {
    var cancelled = false
    var cancellable: Cancellable? = null
    cancellable = getWelnoRenVersion { httpError: HttpException? ->
      if (httpError != null) {
        completionHandler(null, httpError)
      } else {
        // Replacing cancellable moves cancel() from the version task to the token login task.
        cancellable = idsLoginInternal { httpError: HttpException? ->
          if (httpError == null && !cancelled) {
            completionHandler(null, null)
          } else {
            completionHandler(null, httpError)
          }
        }
      }
    }
    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        cancellable?.cancel()
      }
    }
  }

  /**
   * Returns an exception if the login result is not successful.
   */
  internal fun idsLoginInternal(completionHandler: (HttpException?) -> Unit): Cancellable {
    var cancelled = false
    val listener = object : HttpTask.HttpService {
      override fun onHttpServiceStarted(task: HttpTask?) {
        cancelled = false
      }

      override fun onHttpServiceUpdate(task: HttpTask?, progress: Int, index: Int) {
      }

      override fun onHttpServiceCompleted(task: HttpTask?, result: HttpResult?) {
        if (cancelled) {
          completionHandler(HttpException("Cancelled", result))
        } else if (result!!.status != Constants.RESULT_OK) {
          completionHandler(HttpException("Did not login correctly", result))
        } else {
          cookie = result.cookie
          // The token response supplies no organizations link, so the fixed default path is what
          // getBasketsInternal uses afterwards.
          organizationsLink = DEFAULT_ORGANIZATIONS_LINK
          completionHandler(null)
        }
      }
    }

    val task = IdsLoginTask(
      listener, account.url, account.accessToken
    )
    task.execute()

    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        task.cancelRequest()
      }
    }
  }

  /**
   * Returns an exception if the version request fails.
   */
  private fun getWelnoRenVersion(completionHandler: (HttpException?) -> Unit): Cancellable {
    var cancelled = false
    // Adds a second cancelled flag on top of the one in getWelnoRenVersionInternal, so a cancel()
    // that arrives after the task's start reset still suppresses success.
    val cancellable = getWelnoRenVersionInternal { httpErr: HttpException? ->
      if (httpErr == null && !cancelled) {
        completionHandler(null)
      } else {
        completionHandler(httpErr)
      }
    }
    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        cancellable.cancel()
      }
    }
  }

  /**
   * Returns an exception if the result is not successful
   * or if the server version is below [MIN_WELNOREN_VERSION]
   */
  private fun getWelnoRenVersionInternal(completionHandler: (HttpException?) -> Unit): Cancellable {
    var cancelled = false
    val listener = object : HttpTask.HttpService {
      override fun onHttpServiceStarted(task: HttpTask?) {
        cancelled = false
      }

      override fun onHttpServiceUpdate(task: HttpTask?, progress: Int, index: Int) {
      }

      override fun onHttpServiceCompleted(task: HttpTask?, result: HttpResult?) {
        if (cancelled) {
          completionHandler(HttpException("Cancelled", result))
        } else if (result!!.status != Constants.RESULT_OK) {
          completionHandler(HttpException("Did not retrieve version correctly", result))
        } else {
          if (result.welnorenVersion < MIN_WELNOREN_VERSION) {
            completionHandler(
              HttpException("The WelnoRen version is below the lowest acceptable", result, LoginErrorType.VERSION_ERROR)
            )
          } else {
            completionHandler(null)
          }
        }
      }
    }

    val task = VersionTask(listener, account.url)
    task.execute()

    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        task.cancelRequest()
      }
    }
  }

  /**
   * Tries first with the stored session. On any error, including a missing cookie or link, it runs
   * a full login and retries once. The caller's handler is passed directly to the retry, so a
   * second failure reaches the caller unchanged.
   */
  fun getBaskets(completionHandler: (List<Any>?, HttpException?) -> Unit): Cancellable {
    var cancelled = false
    var cancellable: Cancellable? = null
    cancellable = getBasketsInternal { baskets: List<Any>?, httpError: HttpException? ->
      if (httpError != null) {
        // The first attempt's error is discarded; only the login's error or the retry's outcome is
        // reported.
        cancellable = login { _: String?, httpError: HttpException? ->
          if (httpError == null && !cancelled) {
            cancellable = getBasketsInternal(completionHandler)
          } else if (cancelled) {
            completionHandler(null, HttpException("Cancelled", null))
          } else {
            completionHandler(null, httpError)
          }
        }
      } else {
        completionHandler(baskets, null)
      }
    }
    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        cancellable?.cancel()
      }
    }
  }

  fun getBasketsInternal(completionHandler: (List<Any>?, HttpException?) -> Unit): Cancellable {
    var basketTask: BasketTask? = null
    var cancelled = false
    val listener = object : HttpTask.HttpService {
      override fun onHttpServiceStarted(task: HttpTask?) {
        cancelled = false
      }

      override fun onHttpServiceUpdate(task: HttpTask?, progress: Int, index: Int) {
      }

      override fun onHttpServiceCompleted(task: HttpTask?, result: HttpResult?) {
        if (cancelled) {
          completionHandler(null, HttpException("Cancelled", result))
        } else if (result?.status == Constants.RESULT_OK) {
          // A successful response without a parsed object yields a null list and no error.
          val baskets = result.parsedObject?.toList()
          completionHandler(baskets, null)
        } else {
          completionHandler(null, HttpException("Did not retrieve baskets correctly", result!!))
        }
      }
    }

    if (organizationsLink == null) {
      completionHandler(null, HttpException("Organizations link has not been set", null))
    } else if (cookie != null) {
      // The base URL without the default path and the organizations link lowercased under
      // Locale.ROOT are passed to BasketTask as separate arguments. Locale.ROOT keeps the casing
      // independent of the device language.
      val baseUrl = UrlTools.urlWithoutDefaultWelnoRenPath(account.url)
      val task = BasketTask(
        listener, baseUrl,
        organizationsLink?.lowercase(Locale.ROOT), account.organization!!, cookie!!
      )
      basketTask = task
      task.execute()
    } else {
      completionHandler(null, HttpException("Cookie has not been set", null))
    }

    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        basketTask?.cancelRequest()
      }
    }
  }

  /**
   * Uses the same retry-after-login pattern as getBaskets. The same progressHandler receives
   * updates from the first attempt and, if it fails, from the retried upload as well.
   */
  fun uploadDocument(
    files: List<String>,
    uploadTargetUrl: String, completionHandler: (HttpException?) -> Unit,
    progressHandler: (Int, Int) -> Unit
  ): Cancellable {
    var cancelled = false
    var cancellable: Cancellable? = null
    cancellable = uploadDocumentInternal(files, uploadTargetUrl, { httpError: HttpException? ->
      if (httpError != null) {
        cancellable = login { _: String?, httpError2: HttpException? ->
          if (httpError2 == null && !cancelled) {
            cancellable = uploadDocumentInternal(files, uploadTargetUrl, completionHandler, progressHandler)
          } else if (cancelled) {
            completionHandler(HttpException("Cancelled", null))
          } else {
            completionHandler(httpError2)
          }
        }
      } else {
        completionHandler(null)
      }
    }, progressHandler)
    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        cancellable?.cancel()
      }
    }
  }

  fun uploadDocumentInternal(
    files: List<String>,
    uploadTargetUrl: String, completionHandler: (HttpException?) -> Unit,
    progressHandler: (Int, Int) -> Unit
  ): Cancellable {
    var cancelled = false
    val listener = object : HttpTask.HttpService {
      override fun onHttpServiceStarted(task: HttpTask?) {
        cancelled = false
      }

      override fun onHttpServiceUpdate(task: HttpTask?, progress: Int, index: Int) {
        // Swaps the argument order: the listener gets (progress, index) and the handler takes
        // (index, progress), so progress 40 on file index 1 arrives as progressHandler(1, 40).
        progressHandler(index, progress)
      }

      override fun onHttpServiceCompleted(task: HttpTask?, result: HttpResult?) {
        when {
          cancelled -> completionHandler(HttpException("Cancelled", result))
          // The status is checked null-safely, but a null result still reaches the else branch and
          // its non-null assertion.
          result?.status == Constants.RESULT_OK -> completionHandler(null)
          else -> completionHandler(HttpException("Did not upload documents correctly", result!!))
        }
      }
    }

    // Declared outside the branch so the returned Cancellable can reach the task. It stays null
    // when the cookie is missing, and cancel() then only sets the flag.
    var uploadTask: UploadTask? = null

    if (cookie != null) {
      val task =
        UploadTask(listener, files, uploadTargetUrl, cookie!!)
      uploadTask = task
      task.execute()
    } else {
      completionHandler(HttpException("Cookie has not been set", null))
    }

    return object : Cancellable {
      override fun cancel() {
        cancelled = true
        uploadTask?.cancelRequest()
      }
    }
  }
}
