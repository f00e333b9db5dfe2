/*
 * Keeps the app's in-memory list of scanned documents and their pages, and sends most changes
 * through a background queue for persistence before telling listeners. A typical mutator either
 * changes the list at once or only records the request. It then posts a block that does the
 * storage and file work under withContext(Default), renumbers stored positions where needed, and
 * switches to Main to run the DataOperationCallback and the observers registered for the matching
 * MODEL_EVENT_NAME. The companion object builds one shared instance, and getInstance fills it from
 * the database before publishing it. Dismissed documents and pages are held aside so a dismissal
 * can be undone until the next clear deletes them.
 */
package com.welnoren.android.paperscan

import android.content.Context
import androidx.lifecycle.LifecycleObserver
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.DocumentData
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.model.PageData
import com.welnoren.android.paperscan.utils.Log
import com.welnoren.android.paperscan.utils.genDocumentName
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * workScope is used only to build the queue that runs posted blocks. The repository is also
 * written directly by resetPositions and by several workers.
 */
class DataModel(internal val repository: AppRepository, workScope: CoroutineScope) : LifecycleObserver {


    /**
     * Observers subscribe per name. DATA_BASE_ERROR is sent by handleDataBaseException after a
     * failed create.
     */
    enum class MODEL_EVENT_NAME {
        DOCUMENT_CREATED, DOCUMENTS_REMOVED, DOCUMENT_CHANGED,
        PAGE_CREATED, PAGE_REMOVED, PAGE_CHANGED, PAGE_UNCLIPPED,
        DOCUMENTS_CLIPPED, DATA_BASE_ERROR
    }

    /**
     * Both lists hold positions the event touched and are empty by default. DOCUMENTS_REMOVED and
     * DOCUMENTS_CLIPPED send a page list of just 0.
     */
    data class ModelEvent(
        var currentEvent: MODEL_EVENT_NAME,
        var docPositions: ArrayList<Int> = arrayListOf(),
        var pagePositions: ArrayList<Int> = arrayListOf()
    )

    /**
     * Inside instance members, TAG resolves to this getter rather than the companion constant;
     * both give the same text.
     */
    val TAG: String get() = "DataModel"

    /**
     * List order is display order. Each document's stored position is expected to match its index
     * here, and resetPositions restores that match and saves it.
     */
    val documents = ArrayList<Document>()
    /**
     * Documents taken out of documents but not yet deleted. restoreDismissed puts them back, and
     * clearDismissed deletes them for good.
     */
    val dismissedDocuments = ArrayList<Document>()
    /**
     * dismissPage empties this list before adding to it, so it holds at most one page.
     */
    val dismissedPages = ArrayList<Page>()

    val size: Int get() = documents.size

    /**
     * Set by createNewPage, updatePage and updateDocument to the document they last touched.
     */
    var documentPosition = 0
    /**
     * createNewPage sets this to the document's page count before the new page is added.
     * updatePage sets it to the page being updated.
     */
    var pagePosition = 0

    /**
     * Built from every enum value, so a lookup always finds a list. Registering the same observer
     * twice for an event makes it be called twice.
     */
    val observers = MODEL_EVENT_NAME.values().associateWith { arrayListOf<DataObserver>() }

    /**
     * Called on the Main dispatcher, after the posted work for the event has finished.
     */
    interface DataObserver {
        fun onDataEvent(event: ModelEvent)
    }

    /**
     * Called on Main once the posted work finishes, and before observers hear of the change.
     */
    interface DataOperationCallback {
        fun onOperationCompleted()
    }

    companion object {
        const val TAG = "DataModel"

        /**
         * Volatile so that a model published inside the lock is fully visible to threads that read
         * it through the unlocked first check.
         */
        @Volatile
        private var instance: DataModel? = null

        /**
         * If an instance already exists, the repository and scope passed here are ignored. Unlike
         * getInstance, this does not load any documents.
         */
        @JvmStatic
        fun setupInstance(repository: AppRepository, workScope: CoroutineScope): DataModel =
            instance
                ?: synchronized(this) {
                    // Checked again under the lock so two threads that both passed the first null
                    // check do not build two models.
                    instance
                        ?: DataModel(repository, workScope).also { newInstance ->
                            instance = newInstance
                        }
                }

        /**
         * On the first call this blocks the calling thread while documents are read from an SQLite
         * repository.
         */
        @JvmStatic
        fun getInstance(context: Context, workScope: CoroutineScope): DataModel {
            Log.d(TAG, "getInstance")
            return instance
                ?: synchronized(this) {
                    instance
                        ?: DataModel(
                            SQLiteRepository.createRepository(context),
                            workScope
                        ).also { newInstance ->
                            Log.d(TAG, "reinitSingleton")
                            // Loading happens before assignment, so no other thread can obtain the
                            // model while its list is still empty.
                            newInstance.loadDocumentsBlocking()
                            instance = newInstance
                        }
                }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside documents.
     */
    fun getPages(documentPosition: Int): List<Page> {
        return documents[documentPosition].getPages()
    }

    fun getFirstPage(documentPosition: Int): Page {
        return documents[documentPosition].getFirstPage()
    }

    /**
     * Each requested event gets one more entry for the observer, even if it is already registered.
     */
    fun registerForEvents(observer: DataObserver, events: Collection<MODEL_EVENT_NAME>) {
        for (event in events) {
            observers[event]?.add(observer)
        }
    }

    /**
     * Removes one occurrence per event; events the observer never joined are left unchanged.
     */
    fun unregisterForEvents(observer: DataObserver, events: Collection<MODEL_EVENT_NAME>) {
        events.forEach { event ->
            observers[event]?.remove(observer)
        }
    }

    /**
     * Every posted block in this class goes through this one queue.
     */
    private val queue = ModelQueue(workScope)

    /**
     * Runs on Main, so observers may touch UI. Events with no registered observers are dropped
     * silently.
     */
    private suspend fun notifyObservers(modelEvent: ModelEvent) = withContext(Main) {
        Log.d(TAG, "notifyObservers, nDocs = ${size}")
        observers[modelEvent.currentEvent].orEmpty().forEach { observer ->
            observer.onDataEvent(modelEvent)
        }
    }


    private suspend fun triggerCallback(dataOperationCallback: DataOperationCallback) = withContext(Main) {
        dataOperationCallback.onOperationCompleted()
    }

    /**
     * loadDocuments only posts the reload, so DATA_BASE_ERROR can reach observers before the
     * reload has run. The reload's callback does nothing.
     */
    private suspend fun handleDataBaseException(e: AppRepository.DataBaseException) {
        SentryLogcatAdapter.e(TAG, e.message, e)
        loadDocuments(object : DataOperationCallback {
            override fun onOperationCompleted() {}
        })
        notifyObservers(ModelEvent(MODEL_EVENT_NAME.DATA_BASE_ERROR))
    }


    /**
     * Lets callers write model[i]. The index is into documents, not a stored position.
     */
    operator fun get(position: Int): Document {
        return documents[position]
    }

    /**
     * Loads from the repository, then saves renumbered positions if any were out of step. Only the
     * callback reports completion; no observer event is sent.
     */
    fun loadDocuments(callback: DataOperationCallback) {
        queue.post {
            Log.d(TAG, "load documents")

            withContext(Default) { loadDocumentsWorker() }
                .also { resetPositions() }

            triggerCallback(callback)
        }
    }

    /**
     * Returns the same list object the model keeps, not a copy.
     */
    private suspend fun loadDocumentsWorker(): List<Document> {
        loadDocumentsWithPages()

        return documents
    }

    /**
     * coroutineScope waits for the launched child, so the caller resumes only after the status is
     * marked. This work does not go through the queue.
     */
    suspend fun updateDocumentStatus(documentName: String) {
        coroutineScope {
            withContext(Default) { launch { updateDocumentStatusWorker(documentName) } }
        }
    }

    private suspend fun updateDocumentStatusWorker(documentName: String) {
        coroutineScope { markDocumentUploaded(this@DataModel, documentName) }
    }

    /**
     * This blocks the calling thread until loading finishes; getInstance calls it only on a newly
     * built model.
     */
    fun loadDocumentsBlocking() {
        // Runs the load directly instead of posting it, so it cannot wait behind queued blocks.
        runBlocking {
            Log.d(TAG, "load documents")
            withContext(Default) { loadDocumentsBlockingWorker() }
        }
    }

    private suspend fun loadDocumentsBlockingWorker() {
        loadDocumentsWithPagesAndPositions()
    }

    /**
     * A document's index is its place in selection order, and -1 means unselected. Example: A, B
     * and C are selected with indices 0, 1 and 2. Unselecting B gives C index 1 and B index -1,
     * and -1 is returned. Selecting another document then gives it index 2.
     */
    fun selectUnselectDocument(position: Int): Int {
        val wasSelected = documents[position].isSelected()
        val index = documents[position].getIndex()

        documents[position].setSelected(!wasSelected)

        if (wasSelected) {
            documents
                .asSequence()
                .filter { d -> d.isSelected() }
                .filter { d -> d.getIndex() > index }
                .forEach { d -> d.setIndex(d.getIndex() - 1) }

            documents[position].setIndex(-1)
        } else {
            // The document is already marked selected here, so the count includes it and count - 1
            // is the next free index.
            documents[position].setIndex(getCountSelected() - 1)
        }

        printDocuments()

        return documents[position].getIndex()
    }


    /**
     * Logs the selected documents only; it does not change them.
     */
    private fun printSelection() {

        documents
            .asSequence()
            .filter { d -> d.isSelected() }
            .forEach {
                Log.d(TAG, "position: ${it.getPosition()}, selectionIndex: ${it.getIndex()}")
            }
    }

    /**
     * Only the selected flag changes and selection indices are left alone, so selectedElements
     * orders by whatever indices the documents already hold.
     */
    private fun setSelectedForWhich(selectedFilter: (d: Document) -> Boolean, setTo: Boolean = true) {
        documents
            .asSequence()
            .filter { selectedFilter(it) }
            .forEach { it.setSelected(setTo) }
    }

    /**
     * Clears the flag on every selected document.
     */
    fun unselectAllDocuments() = setSelectedForWhich({ d -> d.isSelected() }, false)

    fun selectAllDocuments() = setSelectedForWhich({ true })

    fun selectSharedDocuments() = setSelectedForWhich(SharedDocumentPredicate)

    fun selectUnsharedDocuments() = setSelectedForWhich(UnsharedDocumentPredicate)

    private fun getCountForWhich(condition: (d: Document) -> Boolean): Int = documents.count(condition)

    /**
     * Returns stored positions, which can differ from list indices until resetPositions has run.
     */
    private fun getPositionsForWhich(condition: (d: Document) -> Boolean): List<Int> = documents
        .asSequence()
        .filter { condition(it) }
        .map { it.getPosition() }
        .toList()

    fun getCountSelected(): Int = getCountForWhich { d -> d.isSelected() }

    fun getCountShared(): Int = getCountForWhich(SharedDocumentPredicate)

    fun getCountDismissed(): Int = dismissedDocuments.size

    fun getSharedPositions(): List<Int> = getPositionsForWhich(SharedDocumentPredicate)

    /**
     * Throws NoSuchElementException when nothing is selected. The result is the first selected
     * document in list order, not in selection order.
     */
    val firstSelectedElement: Document get() = documents.first { d -> d.isSelected() }

    /**
     * Sorted by selection index, so the earliest selected document comes first.
     */
    val selectedElements: List<Document>
        get() = documents
            .asSequence()
            .filter { d -> d.isSelected() }
            .sortedBy { d -> d.getIndex() }
            .toList()

    /**
     * Writes only when some document's stored position differs from its index. Example: after the
     * middle one of three documents is removed, the last one still holds position 2 at index 1, so
     * all documents are renumbered 0 and 1 and saved.
     */
    internal suspend fun resetPositions() {
        withContext(Default) {
            if (documents.withIndex().any { (index, document) -> index != document.getPosition() }) {
                resetModelPositions()
                repository.updateDocuments(documents)
            }
        }
    }

    /**
     * In memory only; resetPositions is the path that also saves.
     */
    private fun resetModelPositions() {
        documents.forEachIndexed { index, document -> document.setPosition(index) }
    }

    /**
     * Inserts in ascending stored position so each slot exists when it is needed. Example: B and D
     * are dismissed from [A,B,C,D], leaving [A,C]. B goes in at 1, giving [A,B,C], and then D at
     * 3, giving [A,B,C,D]. Nothing is persisted or announced.
     */
    fun restoreDismissed() {

        if (!dismissedDocuments.isEmpty())
            Log.d(TAG, "restore dismissed, position -- ${dismissedDocuments[0].getPosition()}")

        dismissedDocuments
            .asSequence()
            .sortedBy { document -> document.getPosition() }
            .forEach { document -> documents.add(document.getPosition(), document) }

        dismissedDocuments.clear()

        resetModelPositions()
    }

    /**
     * After the deletion, positions are renumbered and saved, and then the callback runs.
     */
    fun clearDismissed(callback: DataOperationCallback, context: Context) {
        Log.d(TAG, "delete dismissed")
        // Only the documents dismissed so far are deleted; later ones wait for their own clear.
        val dismissed = ArrayList(dismissedDocuments).also { dismissedDocuments.clear() }

        queue.post {
            withContext(Default) { clearDismissedWorker(context, dismissed) }
                .also { resetPositions() }

            triggerCallback(callback)
        }
    }

    private suspend fun clearDismissedWorker(context: Context, dismissed: List<Document>) {
        clearDismissedDocumentsAndFiles(context, dismissed)
    }

    private suspend fun clearDismissedPagesWorker(context: Context, dismissed: List<Page>) {
        clearDismissedPagesAndFiles(context, dismissed)
    }

    /**
     * Any earlier dismissal is posted for deletion first, so only the newest batch can be
     * restored. Documents leave the list in memory only; nothing is saved or announced here.
     */
    fun dismissDocuments(positions: List<Int>, context: Context) {

        if (dismissedDocuments.isNotEmpty())
            clearDismissed(object : DataOperationCallback {
                override fun onOperationCompleted() {}
            }, context)

        // Positions index the list before any removal, because removeAll runs after the loop.
        // Each document stores its index as its position so that restoreDismissed can put it back
        // there; an earlier dismissal leaves the stored positions behind the indices until its
        // clear has run.
        for (position in positions) {
            // Unselected so that restored documents do not reappear in selection counts.
            val unselected = documents[position].apply { setSelected(false); setPosition(position) }
            dismissedDocuments.add(unselected)
        }

        // dismissedDocuments holds only this batch here, because clearDismissed emptied it
        // synchronously before posting.
        documents.removeAll(dismissedDocuments)
    }

    /**
     * Reinserts the held page into the document at documentPosition at its stored page position,
     * then saves the renumbered pages and sends PAGE_CREATED.
     */
    fun restoreDismissedPages(documentPosition: Int) {
        Log.d(TAG, "restore dismissed pages ${dismissedPages.asSequence().map { it.getPosition() }.toList()}")

        val modifiedPositions = arrayListOf<Int>()

        dismissedPages.forEach { page ->
            documents[documentPosition].getPages().add(page.getPosition(), page)
            modifiedPositions.add(page.getPosition())
        }

        dismissedPages.clear()


        queue.post {
            withContext(Default) { restoreDismissedPagesWorker(documentPosition) }

            notifyObservers(ModelEvent(MODEL_EVENT_NAME.PAGE_CREATED, arrayListOf(documentPosition), modifiedPositions))
        }
    }

    /**
     * After positions are renumbered, the document's whole page list is written with the
     * document's id.
     */
    private suspend fun restoreDismissedPagesWorker(documentPosition: Int) {
        restoreDismissedPagePositions(this, documentPosition)
        repository.updatePages(documents[documentPosition].getPages(), documents[documentPosition].id)
    }

    /**
     * The list is copied and emptied at once, so pages dismissed while the deletion is queued are
     * not deleted with it.
     */
    fun clearDismissedPages(callback: DataOperationCallback, context: Context) {
        Log.d(TAG, "delete dismissed pages")
        val dismissed = ArrayList(dismissedPages).also { dismissedPages.clear() }

        queue.post {
            withContext(Default) { clearDismissedPagesWorker(context, dismissed) }

            triggerCallback(callback)
        }
    }

    /**
     * The dismissed page keeps its stored position, so it can later be reinserted there. Any
     * earlier dismissal is posted for permanent deletion first.
     */
    fun dismissPage(documentPosition: Int, pagePosition: Int, context: Context) {
        Log.d(TAG, "dismiss page ${pagePosition} in document ${documentPosition}")

        if (dismissedPages.isNotEmpty())
            clearDismissedPages(object : DataOperationCallback {
                override fun onOperationCompleted() {}
            }, context)

        // Taken before removeAt, which shifts the following pages down.
        dismissedPages.add(documents[documentPosition].getPage(pagePosition))
        documents[documentPosition].getPages().removeAt(pagePosition)


        queue.post {
            withContext(Default) { dismissPageWorker(documentPosition) }

            // Reports the page position the page had before it was removed.
            notifyObservers(ModelEvent(MODEL_EVENT_NAME.PAGE_REMOVED, arrayListOf(documentPosition), arrayListOf(pagePosition)))
        }
    }

    private suspend fun dismissPageWorker(documentPosition: Int) {
        restorePageAfterDismiss(documentPosition)
    }

    /**
     * The event reports the positions as given, with a page list of just 0.
     */
    fun deleteDocuments(positions: ArrayList<Int>) {
        Log.d(TAG, "delete documents $positions")

        queue.post {
            deleteDocumentsInternal(positions)

            notifyObservers(ModelEvent(MODEL_EVENT_NAME.DOCUMENTS_REMOVED, positions, arrayListOf(0)))
        }
    }

    /**
     * Runs on the caller's coroutine, not through the queue. Positions are saved after the delete.
     */
    suspend fun deleteDocumentsInternal(positions: ArrayList<Int>) {
        withContext(Default) { deleteDocumentsInternalWorker(positions) }
            .also { resetPositions() }
    }

    /**
     * The documents are picked by position before any leaves the list. For example, deleting 1 and
     * 3 from [A,B,C,D] leaves [A,C].
     */
    private suspend fun deleteDocumentsInternalWorker(positions: ArrayList<Int>) {
        DeleteDocumentsInternalCoroutine(positions, this).run()
    }

    /**
     * If a DataBaseException is thrown, neither the callback nor DOCUMENT_CREATED runs;
     * handleDataBaseException reloads and sends DATA_BASE_ERROR instead.
     */
    fun createNewDocument(document: Document, page: Page, callback: DataOperationCallback) {
        Log.d(TAG, "createNewDocument, path -- ${page.getFilename()}")

        queue.post {
            try {
                withContext(Default) { createNewDocumentWorker(document, page) }
                    .also { resetPositions() }

                triggerCallback(callback)


                notifyObservers(
                    ModelEvent(
                        MODEL_EVENT_NAME.DOCUMENT_CREATED,
                        arrayListOf(0), // The first document is the newly created.
                        arrayListOf(0) // page position is zero, because new document has one page, created now.
                    )
                )
            } catch (e: AppRepository.DataBaseException) {
                handleDataBaseException(e)
            }
        }
    }

    private suspend fun createNewDocumentWorker(
        document: Document,
        page: Page
    ) {
        // The new document goes to the front of the list, and resetPositions then gives it
        // position 0.
        page.setPosition(0) // first page in document
        CreateNewDocumentSaver(this, document, page).run()
    }

    /**
     * The document is looked up now, so the page goes to that document object even if the list is
     * reordered before the block runs.
     */
    fun createNewPage(documentPosition: Int, page: Page, callback: DataOperationCallback) {
        Log.d(TAG, "createNewPage, docPosition -- $documentPosition, path -- ${page.getFilename()}")

        val document = documents[documentPosition]

        this.documentPosition = documentPosition
        pagePosition = document.size()

        queue.post {
            try {
                withContext(Default) { createNewPageWorker(page, document) }

                triggerCallback(callback)

                // Positions are read after the save, so they are the stored values as they are at
                // that point.
                notifyObservers(ModelEvent(MODEL_EVENT_NAME.PAGE_CREATED, arrayListOf(document.getPosition()), arrayListOf(page.getPosition())))
            } catch (e: AppRepository.DataBaseException) {
                handleDataBaseException(e)
            }
        }
    }

    private suspend fun createNewPageWorker(
        page: Page,
        document: Document
    ) {
        CreateNewPageSaver(page, document, this).run()
    }


    /**
     * Sends DOCUMENTS_CLIPPED with the given position and a page list of just 0.
     */
    fun clipDocuments(clippedDocumentPosition: Int) {
        queue.post {
            withContext(Default) { clipDocumentsWorker(clippedDocumentPosition) }

            notifyObservers(ModelEvent(MODEL_EVENT_NAME.DOCUMENTS_CLIPPED, arrayListOf(clippedDocumentPosition), arrayListOf(0)))
        }
    }

    private suspend fun clipDocumentsWorker(clippedDocumentPosition: Int) {
        // coroutineScope waits for any children the job starts in the scope passed to run.
        coroutineScope { ClipDocumentsJob(this@DataModel, clippedDocumentPosition).run(this) }
    }

    fun unclipDocument(position: Int, context: Context) {
        Log.d(TAG, "unclip documents")

        queue.post {
            // The page count is read inside the block, before the worker splits the document.
            val nPages = documents[position].size()

            withContext(Default) { unclipDocumentWorker(position, context) }

            // Example: position 2 with 3 pages reports positions 2, 3 and 4, the original document
            // and the two documents split from it.
            notifyObservers(
                ModelEvent(
                    MODEL_EVENT_NAME.DOCUMENTS_CLIPPED,
                    ArrayList((position until nPages + position).toList()), arrayListOf(0)
                )
            )
        }
    }

    /**
     * The document keeps its first page; every other page becomes its own document, inserted at
     * position + pageIndex.
     */
    private suspend fun unclipDocumentWorker(position: Int, context: Context) {
        coroutineScope { unclipDocumentAndPrint(this@DataModel, position, context) }
    }

    /**
     * The page is moved in memory at once and the remaining pages are renumbered. The new document
     * is not in documents yet and is handed to the worker.
     */
    fun unclipPageFromDocument(documentPosition: Int, pagePosition: Int, context: Context) {
        Log.d(TAG, "unclip documents")

        val document = documents[documentPosition]

        // getPage runs before removeAt, which would shift the following pages.
        val newDocument = Document(0, genDocumentName(context), 0).apply { addPage(document.getPage(pagePosition)) }
        document.getPages().removeAt(pagePosition)
        // update page positions
        restorePagePositions(documentPosition)


        queue.post {
            withContext(Default) { unclipPageFromDocumentWorker(newDocument, documentPosition) }

            notifyObservers(
                ModelEvent(
                    MODEL_EVENT_NAME.PAGE_UNCLIPPED,
                    arrayListOf(documentPosition, documentPosition + 1), arrayListOf(0)
                )
            )
        }
    }

    private suspend fun unclipPageFromDocumentWorker(
        newDocument: Document,
        documentPosition: Int
    ) {
        coroutineScope { unclipPageAndPrint(this@DataModel, newDocument, documentPosition) }
    }


    /**
     * Moves the inclusive range of pages into one new document. If startPagePosition is greater
     * than endPagePosition, the range is empty and the new document gets no pages.
     */
    fun unclipPagesFromDocument(
        documentPosition: Int, startPagePosition: Int, endPagePosition: Int, context: Context
    ) {
        Log.d(TAG, "unclip documents")

        val document = documents[documentPosition]

        val newPagePositions = (startPagePosition..endPagePosition).toList()

        // number of pages already removed, shifts the following indices
        var i = 0

        val newDocument = Document(0, genDocumentName(context), 0).apply {
            newPagePositions.forEach { pagePosition ->
                addPage(document.getPage(pagePosition))
            }
        }

        // Each removal shifts the later pages down by one. Example: for pages 1 to 3, the indices
        // removed are 1-0, 2-1 and 3-2, so index 1 is removed three times.
        newPagePositions.forEach { pagePosition ->
            document.getPages().removeAt(pagePosition - i)
            i += 1
        }

        // update page positions
        restorePagePositions(documentPosition)

        queue.post {
            withContext(Default) { unclipPagesFromDocumentWorker(newDocument, documentPosition) }

            notifyObservers(
                ModelEvent(
                    MODEL_EVENT_NAME.PAGE_UNCLIPPED,
                    arrayListOf(documentPosition, documentPosition + 1), arrayListOf(0)
                )
            )
        }
    }

    private suspend fun unclipPagesFromDocumentWorker(
        newDocument: Document,
        documentPosition: Int
    ) {
        coroutineScope { unclipPagesAndPrint(this@DataModel, newDocument, documentPosition) }
    }

    /**
     * The event reports both swapped page positions under DOCUMENT_CHANGED.
     */
    fun swapPages(documentPosition: Int, pagePosition0: Int, pagePosition1: Int) {
        Log.d(TAG, "swap pages")

        queue.post {
            withContext(Default) { swapPagesWorker(documentPosition, pagePosition0, pagePosition1) }

            notifyObservers(
                ModelEvent(
                    MODEL_EVENT_NAME.DOCUMENT_CHANGED,
                    arrayListOf(documentPosition), arrayListOf(pagePosition0, pagePosition1)
                )
            )
        }
    }

    private suspend fun swapPagesWorker(
        documentPosition: Int,
        pagePosition0: Int,
        pagePosition1: Int
    ) {
        // The five-argument swapPages called here is a different function from this three-argument
        // method, so this is not recursion.
        coroutineScope { swapPages(this@DataModel, this, documentPosition, pagePosition0, pagePosition1) }
    }

    fun movePage(documentPosition: Int, fromPosition: Int, toPosition: Int) {
        Log.d(TAG, "swap pages")

        val modifiedPositions = arrayListOf<Int>()
        // Every page between the two positions, inclusive, shifts. Example: a move from 4 to 1
        // reports 1, 2, 3 and 4.
        for (i in minOf(fromPosition, toPosition)..maxOf(fromPosition, toPosition)) {
            modifiedPositions.add(i)
        }

        queue.post {
            withContext(Default) {
                movePageWorker(
                    documentPosition,
                    fromPosition,
                    toPosition,
                    modifiedPositions
                )
            }

            notifyObservers(
                ModelEvent(
                    MODEL_EVENT_NAME.DOCUMENT_CHANGED,
                    arrayListOf(documentPosition), modifiedPositions
                )
            )
        }
    }

    private suspend fun movePageWorker(
        documentPosition: Int,
        fromPosition: Int,
        toPosition: Int,
        modifiedPositions: ArrayList<Int>
    ) {
        movePageItems(documentPosition, fromPosition, toPosition, modifiedPositions)
    }

    /**
     * Moves one element and shifts the ones between it and the target by one place. Example: in
     * [A,B,C,D], moving 0 to 2 rotates [A,B,C] left to give [B,C,A,D]. Moving 3 to 1 rotates
     * [B,C,D] right to give [A,D,B,C]. rotate writes through the subList view, so the list must be
     * mutable underneath.
     */
    internal fun moveItem(sourceIndex: Int, targetIndex: Int, list: List<Page>) {
        if (sourceIndex <= targetIndex) {
            Collections.rotate(list.subList(sourceIndex, targetIndex + 1), -1)
        } else {
            Collections.rotate(list.subList(targetIndex, sourceIndex + 1), 1)
        }
    }

    /**
     * Renumbers the pages 0 to n-1 in list order, in memory only.
     */
    internal fun restorePagePositions(documentPosition: Int) {
        var i = 0

        documents[documentPosition].getPages().forEach { currentPage ->
            currentPage.setPosition(i)
            i += 1
        }
    }


    /**
     * The callback runs before observers receive PAGE_CHANGED.
     */
    fun updatePage(
        documentPosition: Int,
        pagePosition: Int,
        updatedData: PageData,
        callback: DataOperationCallback
    ) {
        this.documentPosition = documentPosition
        this.pagePosition = pagePosition

        Log.d(TAG, "update page ${pagePosition} in document ${documentPosition}")

        queue.post {
            withContext(Default) { updatePageWorker(documentPosition, pagePosition, updatedData) }

            triggerCallback(callback)

            notifyObservers(ModelEvent(MODEL_EVENT_NAME.PAGE_CHANGED, arrayListOf(documentPosition), arrayListOf(pagePosition)))
        }
    }

    private suspend fun updatePageWorker(
        docPosition: Int,
        position: Int,
        updatedData: PageData
    ) {
        coroutineScope { updatePageCoroutine(this@DataModel, docPosition, position, updatedData) }
    }

    /**
     * DOCUMENT_CHANGED is sent with no page positions.
     */
    fun updateDocument(
        documentPosition: Int,
        updatedData: DocumentData,
        callback: DataOperationCallback
    ) {
        Log.d(TAG, "update document $documentPosition")

        this.documentPosition = documentPosition

        queue.post {
            withContext(Default) { updateDocumentWorker(documentPosition, updatedData) }

            triggerCallback(callback)

            notifyObservers(ModelEvent(MODEL_EVENT_NAME.DOCUMENT_CHANGED, arrayListOf(documentPosition)))
        }
    }

    private suspend fun updateDocumentWorker(
        documentPosition: Int,
        updatedData: DocumentData
    ) {
        coroutineScope { updateDocumentCoroutine(this@DataModel, documentPosition, updatedData) }
    }

    /**
     * Exact, case-sensitive match. Dismissed documents are not in documents, so their names are
     * not checked.
     */
    fun documentNameExists(name: String): Boolean {
        Log.d(TAG, "check if name exists -- $name")
        return documents.any { document -> name == document.getName() }
    }

    /**
     * The setter runs at once on the calling thread because onEach is applied while toList walks
     * the sequence. Only the save is posted, and no observer event is sent.
     */
    fun markSelectedAsUploaded() {
        val changedDocuments = documents
            .asSequence()
            .filter { d -> d.isSelected() }
            .onEach(MarkSelectedAsUploadedSetter)
            .toList()

        queue.post {
            withContext(Default) { markSelectedAsUploadedWorker(changedDocuments) }
        }
    }

    private suspend fun markSelectedAsUploadedWorker(changedDocuments: List<Document>) {
        repository.updateDocuments(changedDocuments)
    }

    /**
     * Ids with no matching document are skipped. The event carries the stored positions as they
     * are when the block runs.
     */
    fun markAsUploaded(ids: Collection<Long>) {
        val changedDocuments = documents
            .asSequence()
            .filter { d -> ids.contains(d.getId()) }
            .onEach(MarkAsUploadedSetter)
            .toList()

        queue.post {
            withContext(Default) { markAsUploadedWorker(changedDocuments) }

            notifyObservers(
                ModelEvent(MODEL_EVENT_NAME.DOCUMENT_CHANGED, ArrayList(changedDocuments.map { d -> d.getPosition() }))
            )
        }
    }

    private suspend fun markAsUploadedWorker(changedDocuments: List<Document>) {
        repository.updateDocuments(changedDocuments)
    }

    /**
     * The document is looked up by position only when the posted block runs.
     */
    fun markDocumentAsUploaded(position: Int) {
        queue.post {
            withContext(Default) { markDocumentAsUploadedWorker(position) }

            notifyObservers(ModelEvent(MODEL_EVENT_NAME.DOCUMENT_CHANGED, arrayListOf(position)))
        }
    }

    private suspend fun markDocumentAsUploadedWorker(position: Int) {
        coroutineScope { markDocumentAsUploaded(this@DataModel, position) }
    }

    /**
     * Results follow list order, not the order of ids, and unknown ids are skipped.
     */
    fun idsToPositions(ids: Collection<Long>) = documents
        .asSequence()
        .filter { d -> ids.contains(d.getId()) }
        .map { d -> d.getPosition() }
        .toList()

    /**
     * Matches stored positions rather than list indices. Results follow list order.
     */
    fun positionsToIds(positions: Collection<Int>) = documents
        .asSequence()
        .filter { d -> positions.contains(d.getPosition()) }
        .map { d -> d.getId() }
        .toList()


    /**
     * Logs every document with its pages; nothing is changed.
     */
    fun printDocuments() {
        Log.d(TAG, "-- documents --")
        for (d in documents) {
            Log.d(TAG, "position: ${d.getPosition()}, id: ${d.getId()}")
            for (p in d.getPages()) {
                Log.d(TAG, "    id: ${p.getId()}, file: ${p.getFilename()}")
            }
        }
    }
}
