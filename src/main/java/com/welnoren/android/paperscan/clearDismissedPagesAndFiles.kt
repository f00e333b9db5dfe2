/*
 * Removes the page records first and waits for that to finish, then deletes each page's image data
 * under the storage picture path, and finally removes the pages from dismissedPages.
 */
package com.welnoren.android.paperscan

import android.content.Context
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.utils.Constants
import com.welnoren.android.paperscan.utils.ImageUtil
import com.welnoren.android.paperscan.utils.Log
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun DataModel.clearDismissedPagesAndFiles(context: Context, pages: List<Page>) {
    coroutineScope {
        // File deletion starts only after the page records have been removed.
        launch { removeDismissedPages(pages) }.join()
    }
    (Constants.getStoragePicturePath(context).toString() + File.separator).apply {
        pages.forEach { page ->
            ImageUtil.getInstance()?.deletePageData(this + page.filename)
            Log.d(TAG, "delete page, filename -- " + page.filename + Constants.FileType.ORIGINAL.suffix)
        }
    }
    dismissedPages.removeAll(pages)
}
