/*
 * Uploads the PDFs listed in PaperScanApplication.filePdfPath to one file cabinet of an account
 * and shows progress in a non-cancelable dialog. onResume builds the target URL from the intent's
 * Account and BasketId extras, shows UploadDialogFragment, and hands the paths to
 * WelnoRenConnection.uploadDocument, keeping the returned Cancellable. The dialog fragment stores
 * its ProgressBar and TextView in fields of this activity, and the progress callback updates them.
 * On completion the activity either shows the error and returns RESULT_CANCELED, or returns
 * action_document_upload and updates each document's status in the background.
 */
package com.welnoren.android.paperscan.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.welnoren.android.paperscan.DataModel
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.accounts.model.Account
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.http.WelnoRenConnection
import com.welnoren.android.paperscan.utils.Constants
import com.welnoren.android.paperscan.utils.ErrorLogger
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ActivityWelnoRenUpload : AppCompatActivity(), DialogInterface.OnClickListener {
    private lateinit var dataModel: DataModel
    /**
     * Non-null once an upload has started; it also serves as the guard that stops onResume from
     * starting a second one.
     */
    private var cancellationToken: WelnoRenConnection.Cancellable? = null
    private lateinit var progressDialog: DialogFragment
    /**
     * Runs the post-upload status updates off the main thread; the SupervisorJob keeps a failing
     * child from cancelling the scope.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The document string with '%' already replaced by the file count; '?' is later replaced by
     * the running file number.
     */
    private lateinit var message: String

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_welnoren_upload)
    }

    override fun onResume() {
        super.onResume()
        // The upload starts once; back from another app or with the screen on again, it runs on.
        if (cancellationToken != null) return

        dataModel = DataModel.getInstance(baseContext, (application as PaperScanApplication).scope)
        val account = this.intent.getSerializableExtra("Account") as Account
        message = getString(R.string.document).replace("%", PaperScanApplication.filePdfPath.size.toString())
        // For example, an account url of X and a BasketId of 7 give X/FileCabinets/7/Documents.
        val url: String = account.url + "/FileCabinets/" + this.intent.getStringExtra("BasketId") + "/Documents"
        setProgressDialog()

        cancellationToken = WelnoRenConnection(account)
            .uploadDocument(
                PaperScanApplication.filePdfPath,
                url,
                { e -> uploadCompletionHandler(e) },
                { fileNumber, progress -> run {
                    progressBar?.progress = progress
                    // The label for file 1 is set when the dialog is built, so only later files
                    // rewrite it; both views stay null until the dialog has created them.
                    if (progressFile != null && fileNumber > 1) {
                        progressFile?.text = message.replace("?",fileNumber.toString())
                    }
                } }
            )
    }

    private fun setProgressDialog() {
        progressDialog = UploadDialogFragment()
        try {
            if (!progressDialog.isVisible)
                progressDialog.show(supportFragmentManager, "UploadDialog")
        }
        catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    /**
     * On success, finish is called right after the status updates are launched, so those updates
     * run in coroutineScope rather than within this activity's lifecycle.
     */
    private fun uploadCompletionHandler(error: WelnoRenConnection.HttpException?) {
        if (error != null) {
            Toast.makeText(this, error.getError(this), Toast.LENGTH_LONG).show()
            setResult(RESULT_CANCELED)
            finish()
        } else {
            setResult(R.id.action_document_upload)
            coroutineScope.launch {
                PaperScanApplication.filePdfPath.forEach { item ->
                    // The PDF is named after its document (PdfExportLib: name + ".pdf"), wherever it is stored.
                    val documentNameWithoutExtension = File(item).name.removeSuffix(Constants.FileType.PDF.suffix)

                    dataModel.updateDocumentStatus(documentNameWithoutExtension)
                }
            }
            finish()
        }

        if (progressDialog.isVisible)
            progressDialog.dismiss()
    }

    var progressBar: ProgressBar? = null
    var progressFile: TextView? = null

    /**
     * A new instance is created in each setProgressDialog call; its neutral button reports to the
     * hosting activity's onClick.
     */
    class UploadDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity, R.style.UploadDialog)
            val inflater = activity?.layoutInflater
            val layout = inflater?.inflate(R.layout.dialog_upload, null)
            val uploadActivity = this.activity as ActivityWelnoRenUpload?

            uploadActivity?.progressBar = layout?.findViewById<ProgressBar>(R.id.progressUpload)
            uploadActivity?.progressBar?.max = 100

            uploadActivity?.progressFile = layout?.findViewById<TextView>(R.id.progressFile)
            uploadActivity?.progressFile?.text = uploadActivity?.message?.replace("?","1")

            builder.setTitle(R.string.activity_welnoren_upload_in_progress)
            builder.setView(layout)
            builder.setNeutralButton(R.string.activity_welnoren_upload_cancel, uploadActivity)
            return builder.create()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The dialog can only be closed via its cancel button
            isCancelable = false
            return super.onCreateView(inflater, container, savedInstanceState)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        cancellationToken?.cancel()
    }

    /**
     * Called from the dialog's neutral button, which registered this activity as its listener; it
     * stops the upload and closes both the dialog and the activity.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        cancellationToken?.cancel()
        progressDialog.dismiss()
        finish()
    }
}
