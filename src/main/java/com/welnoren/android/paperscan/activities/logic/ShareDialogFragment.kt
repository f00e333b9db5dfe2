/*
 * Shows a dialog listing the apps that can receive a PDF share and reports the chosen app's
 * package name to the host activity. onCreate asks the package manager for matching activities and
 * orders them into applications. onCreateView inflates the list view, and onActivityCreated binds
 * applications to it through IntentListAdapter. onItemClick maps the tapped position back into
 * that same list, calls ShareListener.onDocumentShared and dismisses the dialog. The host activity
 * has to implement ShareListener, or the cast in listener fails when an item is tapped.
 */
package com.welnoren.android.paperscan.activities.logic

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.welnoren.android.paperscan.R
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Builds the share target list once, when created, from the apps that can receive PDFs; apps
 * installed later appear only in a new instance. Made by newInstance: the host activity is the
 * listener and multipleFiles is an argument, so the system can recreate it (rotation, restore).
 */
class ShareDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {
    /**
     * Stays null until onCreateView runs, which is why onActivityCreated uses safe calls on it.
     */
    private var list: ListView? = null
    /**
     * LinkedList makes addFirst cheap. Its order is both the display order and the index space
     * that onItemClick reads, so the adapter must be backed by this same list.
     */
    private val applications = LinkedList<ShareIntent>()
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The getter runs on each access. requireActivity throws IllegalStateException if the fragment
     * is detached, and the cast throws ClassCastException if the activity does not implement
     * ShareListener.
     */
    private val listener get() = requireActivity() as ShareListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageManager = requireContext().packageManager
        // requireArguments throws if the fragment was built without arguments, that is, not
        // through newInstance.
        val multipleFiles = requireArguments().getBoolean(MULTIPLE_FILES)
        var welnoRenClassicIntent: ShareIntent? = null
        var welnoRenMobileIntent: ShareIntent? = null
        var hubIntent: ShareIntent? = null
        val intent = Intent()
        // Apps register separately for single and multiple sends, so with multipleFiles false only
        // ACTION_SEND receivers are listed.
        intent.action = if (multipleFiles) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
        intent.type = "application/pdf"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Returns an empty list when nothing matches, and the dialog then shows no rows.
        val activities = packageManager.queryIntentActivities(intent, 0)
        for (res in activities) {
            val packageName = res.activityInfo.packageName
            // One entry is made per resolved activity, so an app with two matching activities
            // appears twice with the same packageName.
            val app = ShareIntent()
            app.name = res.loadLabel(packageManager).toString()
            app.icon = res.loadIcon(packageManager)
            app.packageName = packageName
            // addFirst reverses the preferred apps relative to query order: if the query yields
            // Gmail and then Drive, the list starts Drive, Gmail. Apps in the else branch keep
            // query order at the end.
            when (packageName) {
                "com.google.android.gm",
                "com.google.android.apps.docs",
                "com.dropbox.android" -> applications.addFirst(app)
                // WelnoRen apps are held back here and inserted after the loop, so they always sit
                // above the three preferred apps.
                WELNOREN_CLASSIC_PACKAGE -> welnoRenClassicIntent = app
                // A later activity from the same package overwrites the earlier one here, so at
                // most one entry per WelnoRen package survives.
                WELNOREN_MOBILE_PACKAGE -> welnoRenMobileIntent = app
                HUB_PACKAGE -> hubIntent = app
                else -> applications.add(app)
            }
        }
        // WelnoRen apps end up at the top of the list, the hub first
        if (welnoRenClassicIntent != null) {
            applications.addFirst(welnoRenClassicIntent)
        }
        // Each addFirst pushes the previous head down. With all three found, the list begins with
        // the hub, then the WELNOREN_MOBILE_PACKAGE app, then the WELNOREN_CLASSIC_PACKAGE app,
        // then the preferred apps.
        if (welnoRenMobileIntent != null) {
            applications.addFirst(welnoRenMobileIntent)
        }
        if (hubIntent != null) {
            applications.addFirst(hubIntent)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with no parent, so the layout root's own layout params are not resolved against
        // a container.
        val v = inflater.inflate(R.layout.dialog_share, null, false)
        list = v.findViewById(R.id.list)
        // dialog is null when the fragment is embedded rather than shown as a dialog, and the
        // title is then skipped.
        dialog?.setTitle(context?.getString(R.string.action_share_to))
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so list is already set. With no context the adapter is null and
        // the list stays empty.
        val adapter = context?.let { IntentListAdapter(it, R.layout.list_intent_item, applications) }
        list?.adapter = adapter
        list?.onItemClickListener = this
    }

    override fun onItemClick(adapter: AdapterView<*>?, view: View, position: Int, id: Long) {
        // position indexes applications directly because the adapter wraps that same list. The
        // listener is called before dismiss, while the activity is still attached.
        listener.onDocumentShared(applications[position].packageName)
        dismiss()
    }

    private inner class IntentListAdapter(
        context: Context,
        private val resource: Int,
        items: List<ShareIntent>
    ) : ArrayAdapter<ShareIntent>(context, resource, items) {
        /**
         * Reuses convertView when the ListView offers one and inflates a row only otherwise. Each
         * row's name and icon are then refreshed from the item at position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(resource, null)
            }
            val intent = getItem(position)
            val nameView = v?.findViewById<TextView>(R.id.app_name)
            nameView?.text = intent?.name
            val iconView = v?.findViewById<ImageView>(R.id.app_icon)
            iconView?.setImageDrawable(intent?.icon)
            return v!!
        }
    }

    /**
     * A plain holder for one share target's label, package and icon; it is not an Intent.
     */
    private inner class ShareIntent {
        var name: String? = null
        var packageName: String? = null
        var icon: Drawable? = null
    }

    interface ShareListener {
        /**
         * packageName is nullable because ShareIntent.packageName is, though onCreate sets it for
         * each entry.
         */
        fun onDocumentShared(packageName: String?)
    }

    companion object {
        private const val MULTIPLE_FILES = "multipleFiles"

        @JvmStatic
        fun newInstance(multipleFiles: Boolean) = ShareDialogFragment().apply {
            arguments = Bundle().apply { putBoolean(MULTIPLE_FILES, multipleFiles) }
        }

        const val HUB_PACKAGE = "com.welnoren.hub"
        const val WELNOREN_CLASSIC_PACKAGE = "com.welnoren.mobile"
        const val WELNOREN_MOBILE_PACKAGE = "com.welnoren.mobileclient"
    }
}
