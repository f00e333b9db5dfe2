/*
 * Keeps the app's in-memory list of scanned documents and their pages, and mirrors each change to
 * storage through DataBaseManager.execute with an action id and a Bundle. Public methods change
 * the list at once, queue any callback, and start the write. databaseHandler later receives the
 * result, copies database ids in or rolls the change back, and pops the oldest queued callback
 * where the action has one. Document and page observers are notified synchronously from that
 * handler and leave read-once change flags behind. Original photos are written by an AsyncTask,
 * image files are removed on a plain thread, and bitmap loading is delegated to ImageManager.
 */
package com.welnoren.android.paperscan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.welnoren.android.paperscan.activities.ActivityDocuments;
import com.welnoren.android.paperscan.backend.ElaborationManager;
import com.welnoren.android.paperscan.model.Document;
import com.welnoren.android.paperscan.model.Page;
import com.welnoren.android.paperscan.utils.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * One shared instance holds the document list for the process; the constructor is private, so
 * callers reach it through getInstance.
 */
public class DocumentManager {
	
	private static DocumentManager singleton = null;

	public interface OnDataBaseListener
	{
		public void OnDataBaseLoaded();
		public void onMigrationCompleted();
	}
	public interface OnDataUpdateListener
	{
		public void onDataSaved();
		public void onDataSavingError(int resourceId);
	}
	public interface OnOriginalImageSaveListener
	{
		public void onOriginalImageSaved(String imagePath);
		public void onOriginalImageSavingError(int resourceId);
	}
	public interface OnDeleteListener
	{
		public void onDeletingError();
	}

	public interface OnPageChangeListener
	{
		public void onPageUpdate(String imagePath);
	}
	public interface OnDocumentChangeListener
	{
		public void onDocumentChange(int action);
	}

	
	/**
	 * Runs on the looper of the thread that first creates the manager, since the no-argument
	 * Handler constructor binds to the current thread's looper. Messages without an "action" key
	 * are ignored, and actions with no case here, such as database_delete_document,
	 * database_clip_document or database_rename_document, produce no callback.
	 */
	final Handler databaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle data = msg.getData();
        	if(data.containsKey("action")){
        		switch(data.getInt("action")){
        			case R.id.database_conversion:
        			case R.id.database_rotation:
        			case R.id.database_crop:
        			case R.id.database_rescan:
        				// The page's fields were already changed in memory, so an error only
        				// reports the failure. Success first tells page observers which image file
        				// changed and then pops the oldest update listener.
        				if(data.containsKey("error")){
        					dataUpdateListeners.removeLast().onDataSavingError(R.string.toast_error_saving_image);
        				}
        				else{
        					notifyPageChange(data.getString("file"));
        					dataUpdateListeners.removeLast().onDataSaved();
        				}
        				break;
        			// Results come from createNewSingleDocument, which inserted the new document
        			// at index 0. A missing documentId or pageId means the insert failed, so that
        			// front entry is removed again before the error is reported. On success the
        			// database ids are copied into the document and its one page.
        			case R.id.database_import:
        				if(!data.containsKey("documentId") || !data.containsKey("pageId")){
    						documents.remove(0);
        					dataUpdateListeners.removeLast().onDataSavingError(R.string.toast_error_saving_image);
        				}
        				else{
        					documents.get(0).setId(data.getLong("documentId"));
        					documents.get(0).getFirstPage().setId(data.getLong("pageId"));
        					notifyDocumentChange(data.getInt("action"));
	    					dataUpdateListeners.removeLast().onDataSaved();
        				}
        				break;
        			// Same rollback and id copy as the import case; only the action id passed on
        			// to observers differs.
        			case R.id.database_write:
        				if(!data.containsKey("documentId") || !data.containsKey("pageId")){
    						documents.remove(0);
		        			dataUpdateListeners.removeLast().onDataSavingError(R.string.toast_error_saving_image);
        				}
        				else{
	    					// retrieve documentId and pageId
        					documents.get(0).setId(data.getLong("documentId"));
	    					documents.get(0).getFirstPage().setId(data.getLong("pageId"));
        					notifyDocumentChange(data.getInt("action"));
	    					dataUpdateListeners.removeLast().onDataSaved();
        				}
        				break;
        			// Observers are told only when the move touches index 0, that is when the
        			// document's first page changes. For example, moving page 3 to 0 notifies,
        			// while moving page 2 to 4 does not.
        			case R.id.database_reorder_document:
                        if(data.getInt("pagePosition", -1) == 0 || data.getInt("newPosition", -1) == 0)
                            notifyDocumentChange(data.getInt("action"));
                        break;
        			// deletePageFromDocument sends pagePosition only when pages remain after the
        			// deleted one and never sends newPosition. Deleting page 0 of three pages
        			// therefore notifies. Deleting the last page, or the only page, finds the key
        			// missing, reads -1 and stays silent.
        			case R.id.database_delete_page:
        				if(data.getInt("pagePosition", -1) == 0 || data.getInt("newPosition", -1) == 0)
        					notifyDocumentChange(data.getInt("action"));
        				break;
        			// Comes from addPageToDocument, which appended the page to the end of the
        			// document at documentPosition. Without a pageId that last page is taken off
        			// again, so the in-memory document matches storage.
        			case R.id.database_update:
        				if(!data.containsKey("pageId")){
        					Document document = documents.get(data.getInt("documentPosition"));
		    				document.getPages().remove(document.size() - 1);
		    				dataUpdateListeners.removeLast().onDataSavingError(R.string.toast_error_saving_image);
        				}
        				else{
	    					// retrieve pageId in database and notify observer
        					documents.get(data.getInt("documentPosition")).getLastPage().setId(data.getLong("pageId"));
        					notifyDocumentChange(data.getInt("action"));
	    					dataUpdateListeners.removeLast().onDataSaved();
        				}
        				break;
        			// No listener is queued for this action. With a documentId, the document that
        			// unclipDocumentFromPosition inserted gets its id; without one, that document
        			// is dropped from the list.
        			case R.id.database_unclip_from_position:
        				if(data.containsKey("documentId")){
        					documents.get(data.getInt("documentPosition")).setId(data.getLong("documentId"));
        					notifyDocumentChange(data.getInt("action"));
        				}
        				else
        					documents.remove(data.getInt("documentPosition"));
        				break;    				
        			// Read and migration results pop from databaseListeners, a queue separate from
        			// the update listeners, so a finished load never consumes a pending save
        			// callback.
        			case R.id.database_read:
        				databaseListeners.removeLast().OnDataBaseLoaded();
        				break;
        			case R.id.database_migration:
        				databaseListeners.removeLast().onMigrationCompleted();
        				break;
        			default:break;
        		}
        	}
        }
    };
	
	private DocumentManager(){}
	
	/**
	 * Every call replaces the stored context with the caller's, so later file paths and bitmap
	 * loads use whichever context was passed last.
	 */
	public static DocumentManager getInstance(Context context){
		if(singleton == null)
			singleton =  new DocumentManager();
		singleton.setContext(context);
		return singleton;
	}
	private void setContext(Context context) {
		this.context = context;
	}
	
	protected Context getContext() {
		return this.context;
	}

	private Context context;
	/**
	 * Ordered newest first: createNewSingleDocument inserts at index 0. The list index is the
	 * documentPosition that the Bundles and the handler use.
	 */
	private List<Document> documents = new LinkedList<Document>();
	/**
	 * Callback queues: requests call addFirst and completions call removeLast, so callbacks are
	 * served oldest first and completions must arrive in request order. Example: save A, then save
	 * B; the first completion goes to A's listener.
	 */
	private LinkedList<DocumentManager.OnDataBaseListener> databaseListeners = new LinkedList<DocumentManager.OnDataBaseListener>();
	private LinkedList<DocumentManager.OnDataUpdateListener> dataUpdateListeners = new LinkedList<DocumentManager.OnDataUpdateListener>();
	private LinkedList<OnOriginalImageSaveListener> imageSaveListeners = new LinkedList<DocumentManager.OnOriginalImageSaveListener>();
	/**
	 * Created lazily on first registration and null until then, which the notify and remove
	 * methods check.
	 */
	private List<DocumentManager.OnDocumentChangeListener> documentChangeListeners;
	private List<OnPageChangeListener> pageChangeListeners;

	private ImageManager imageManager = new ImageManager();
	private DataBaseManager dataBaseManager = new DataBaseManager();
	private BitmapDrawable animationDrawable;
	/**
	 * Dirty flags set by the notify methods. They are cleared when read through
	 * isChangeInDocuments or isChangeInPages, and by loadDocuments.
	 */
	private boolean changeInDocuments;
	private boolean changeInPages;
	
	// observable section
	
	public void registerForDocumentChangeNotification(OnDocumentChangeListener listener){
		if(documentChangeListeners == null)
			documentChangeListeners = new LinkedList<OnDocumentChangeListener>();
		for(OnDocumentChangeListener l : documentChangeListeners) {
			if(l == listener)
				return;
		}
		documentChangeListeners.add(listener);
	}
    public void removeFromDocumentChangeNotification(OnDocumentChangeListener listener){
        if(documentChangeListeners != null)
            documentChangeListeners.remove(listener);
    }
	
	public void registerForPageChangeNotification(OnPageChangeListener listener){
		if(pageChangeListeners == null)
			pageChangeListeners = new LinkedList<OnPageChangeListener>();
		for(OnPageChangeListener l : pageChangeListeners) {
			if(l == listener)
				return;
		}
		pageChangeListeners.add(listener);
	}
    public void removeFromPageChangeNotification(OnPageChangeListener listener){
        if(pageChangeListeners != null)
            pageChangeListeners.remove(listener);
    }

	public void setAnimationDrawable(BitmapDrawable animationDrawable) {
		this.animationDrawable = animationDrawable;
	}

	public BitmapDrawable getAnimationDrawable() {
		return animationDrawable;
	}
	
	/**
	 * The flag is set even when no observer is registered, so the change can still be picked up
	 * later through isChangeInDocuments. Observers are called synchronously, in registration
	 * order, on the handler's thread.
	 */
	private void notifyDocumentChange(int action){
		changeInDocuments = true;
		if(documentChangeListeners != null){
			for(DocumentManager.OnDocumentChangeListener listener : documentChangeListeners)
				listener.onDocumentChange(action);
		}
	}
	private void notifyPageChange(String imagePath){
		changeInPages = true;
		if(pageChangeListeners != null){
			for(DocumentManager.OnPageChangeListener listener : pageChangeListeners)
				listener.onPageUpdate(imagePath);
		}
	}
	/**
	 * Read-once: returns true only on the first call after a change and clears the flag, so two
	 * callers never both see the same change.
	 */
	public boolean isChangeInDocuments(){
		if(changeInDocuments){
			changeInDocuments = false;
			return true;
		}
		return false;
	}
	public boolean isChangeInPages(){
		if(changeInPages){
			changeInPages = false;
			return true;
		}
		return false;
	}
	/**
	 * Lets a caller raise or drop the page flag without any database action, for example to make
	 * the next isChangeInPages check report a change.
	 */
	public void forcePageRefresh(){
		changeInPages = true;
	}
	public void resetPageRefresh(){
		changeInPages = false;
	}

	// database

	public void loadDocuments(OnDataBaseListener listener)
	{
        // Clears the list and both flags before reading, so loaded documents are not mixed with
        // old entries and no stale change is reported afterwards.
        documents.clear();
        changeInDocuments = false;
        changeInPages = false;

        databaseListeners.addFirst(listener);

        dataBaseManager.execute(R.id.database_read, this, new Bundle());
	}
	/**
	 * Sends an empty Bundle. The listener's onMigrationCompleted runs when the handler receives
	 * database_migration.
	 */
	public void migrateDocuments(OnDataBaseListener listener)
	{
		Bundle bundle = new Bundle();

        databaseListeners.addFirst(listener);

        dataBaseManager.execute(R.id.database_migration, this, bundle);
	}

	/**
	 * Returns null for an index outside 0..size-1 instead of throwing, unlike the other
	 * position-based methods here, which index the list directly.
	 */
	public Document getDocument(int position){
		if(position < 0 || position >= documents.size())
			return null;
		return documents.get(position);
	}
	/**
	 * Hands out the live list itself, so a caller's changes affect this manager and the handler's
	 * index-based updates.
	 */
	public List<Document> getDocuments(){
		return documents;
	}
	/**
	 * Counts documents whose uploaded flag is set; updateUploadedDocument sets that flag and
	 * clipDocument clears it on the target.
	 */
	public int sizeShared(){
		int shared = 0;
		for(Document document : documents){
			if(document.isUploaded())
				shared++;
		}
		return shared;
	}
	/**
	 * Appends at the end, unlike createNewSingleDocument, which inserts at the front.
	 */
	protected void addDocument(Document document){
		documents.add(document);
	}
	
	// write section
	
	public void writeDocument(ElaborationManager.Elaboration imageType, OnDataUpdateListener listener, int position, String imageFile, float corners[], boolean original){
		// The listener is queued before either branch, so the import, write and update handler
		// cases each have one to pop.
		dataUpdateListeners.addFirst(listener);

		// Keeps only the file name after the last slash: "/pics/scan_abc" gives "scan_abc". A path
		// without a slash is kept whole, since lastIndexOf returns -1.
		String imageName = imageFile.substring(imageFile.lastIndexOf("/")+1);
		// A position of -1 starts a new document; any other value is the index of an existing
		// document that gets a new page.
		if(position == -1){
			createNewSingleDocument(imageType, imageName, corners, original);
		}
		else{
			addPageToDocument(imageName, corners, position, original);
		}
	}
	
	/**
	 * The new page has position 0. The document title is the file name with "scan_" changed to
	 * "PaperScan_". Its position is one above the current front document's, or 1 for an empty
	 * list; if the front document has position 7, the new one gets 8 and becomes index 0.
	 */
	private void createNewSingleDocument(ElaborationManager.Elaboration imageType, String imageName, float corners[], boolean original){
		Page page = new Page(0, imageName, corners);
		if(original)
			page.updateOriginalColors();
		if(imageName != null)
			imageName = imageName.replace("scan_", "PaperScan_");
		Document document;
		if(documents.size() == 0)
			document = new Document(1, imageName, 0);
		else
			document = new Document(documents.get(0).getPosition()+1, imageName, 0);
		document.addPage(page);
		documents.add(0, document);

		// The Bundle stays empty because the handler finds the new document at index 0.
		Bundle bundle = new Bundle();

        // Imported images use database_import and everything else uses database_write.
        if(imageType == ElaborationManager.Elaboration.IMPORT_DOCUMENT)
            dataBaseManager.execute(R.id.database_import, this, bundle);
        else
            dataBaseManager.execute(R.id.database_write, this, bundle);
	}
	private void addPageToDocument(String imageName, float corners[], int documentPosition, boolean original){
		Document document = documents.get(documentPosition);
		// The page position is the current page count, so a document with 3 pages gets its fourth
		// page at position 3.
		Page page = new Page(document.getPages().size(), imageName, corners);
		if(original)
			page.updateOriginalColors();
		document.addPage(page);
		Bundle bundle = new Bundle();
        bundle.putInt("documentPosition", documentPosition);
        dataBaseManager.execute(R.id.database_update, this, bundle);
	}
	
	/**
	 * pos is the document index and pos2 the page index. The new corners are stored in memory
	 * first, then the database action starts. Last, the page's cached thumbnail and full bitmaps
	 * are evicted, keyed by absolute path plus type suffix, so the next load reads the new image
	 * from disk.
	 */
	public void updatePageAfterCrop(OnDataUpdateListener listener, String imagePath, float corners[], int pos, int pos2){
		dataUpdateListeners.addFirst(listener);
		Document document = documents.get(pos);
		document.getPages().get(pos2).setCorners(corners);
		Bundle bundle = new Bundle();
        bundle.putString("file", imagePath);
        bundle.putInt("pagePosition", pos2);
        bundle.putInt("documentPosition", pos);
        dataBaseManager.execute(R.id.database_crop, this, bundle);
        File file = new File(DataBaseManager.getStoragePicturePath(context), document.getPages().get(pos2).getFilename());
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.THUMBNAIL.getSuffix(), ImageManager.FileType.THUMBNAIL);
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.FULL.getSuffix(), ImageManager.FileType.FULL);
	}
	
	public void updatePageAfterRescan(OnDataUpdateListener listener, String imagePath, float corners[],  int pos, int pos2){
		dataUpdateListeners.addFirst(listener);
		Document document = documents.get(pos);
		document.getPages().get(pos2).setCorners(corners);
		// Unlike a crop, a rescan also returns the page's other settings to their defaults through
		// setDefaultValues.
		document.getPages().get(pos2).setDefaultValues();		
		Bundle bundle = new Bundle();
        bundle.putString("file", imagePath);
        bundle.putInt("pagePosition", pos2);
        bundle.putInt("documentPosition", pos);
        dataBaseManager.execute(R.id.database_rescan, this, bundle);
        File file = new File(DataBaseManager.getStoragePicturePath(context), document.getPages().get(pos2).getFilename());
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.THUMBNAIL.getSuffix(), ImageManager.FileType.THUMBNAIL);
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.FULL.getSuffix(), ImageManager.FileType.FULL);
	}
	/**
	 * Same steps as updatePageAfterCrop, but only the page's rotation value is updated and no
	 * corners are passed.
	 */
	public void updatePageAfterRotation(OnDataUpdateListener listener, String imagePath, int pos, int pos2){
		dataUpdateListeners.addFirst(listener);
		Document document = documents.get(pos);
		document.getPages().get(pos2).updateRotationDegrees();		
		Bundle bundle = new Bundle();
        bundle.putString("file", imagePath);
        bundle.putInt("pagePosition", pos2);
        bundle.putInt("documentPosition", pos);
        dataBaseManager.execute(R.id.database_rotation, this, bundle);
        File file = new File(DataBaseManager.getStoragePicturePath(context), document.getPages().get(pos2).getFilename());
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.THUMBNAIL.getSuffix(), ImageManager.FileType.THUMBNAIL);
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.FULL.getSuffix(), ImageManager.FileType.FULL);
	}
	public void updatePageAfterConversion(OnDataUpdateListener listener, String imagePath, int pos, int pos2){
		dataUpdateListeners.addFirst(listener);
		Document document = documents.get(pos);
		// Only the page's color state changes here, through updateOriginalColors, before the same
		// database write and cache eviction as the other page edits.
		document.getPages().get(pos2).updateOriginalColors();		
		Bundle bundle = new Bundle();
        bundle.putString("file", imagePath);
        bundle.putInt("pagePosition", pos2);
        bundle.putInt("documentPosition", pos);
        dataBaseManager.execute(R.id.database_conversion, this, bundle);
        File file = new File(DataBaseManager.getStoragePicturePath(context), document.getPages().get(pos2).getFilename());
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.THUMBNAIL.getSuffix(), ImageManager.FileType.THUMBNAIL);
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.FULL.getSuffix(), ImageManager.FileType.FULL);
	}

    // delete section
	
	public void dismissDocument(Document document){
		// Removes the document from memory only. No database action or file deletion happens, and
		// reloadDocument can put it back.
		documents.remove(document);
	}
	/**
	 * Files are deleted on a separate thread while the database delete runs by document id. Only
	 * the first page's bitmaps are evicted from the cache. The handler has no case for this
	 * action, so the listener hears only about file-deletion errors.
	 */
	public void deleteDocument(OnDeleteListener listener, Document doc){
		DeletePictureTask thread = new DeletePictureTask(listener, doc, null); 
		thread.start();

        Bundle bundle = new Bundle();
        bundle.putLong("documentId", doc.getId());
        dataBaseManager.execute(R.id.database_delete_document, this, bundle);

        File file = new File(DataBaseManager.getStoragePicturePath(context), doc.getFirstPage().getFilename());
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.THUMBNAIL.getSuffix(), ImageManager.FileType.THUMBNAIL);
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.FULL.getSuffix(), ImageManager.FileType.FULL);
	}
	/**
	 * Reinserts a dismissed document at its old index, or appends it when the list has since
	 * shrunk; with three documents, a pending position of 5 appends at the end. The cast holds
	 * because the field is created as a LinkedList.
	 */
	public void reloadDocument(ActivityDocuments.PendingDismissData pending) {
		if(pending.position < documents.size())
			documents.add(pending.position, pending.document);
		else{
			((LinkedList<Document>)documents).addLast(pending.document);
		}
	}	
	
	/**
	 * Moves every page of each document in toClip to the end of the target, in order, renumbering
	 * as it goes. A target with 2 pages and one clipped document of 3 pages gives positions 2, 3
	 * and 4, and newPositionStart 2 marks where the moved pages begin.
	 */
	public void clipDocument(int documentPosition, List<Document> toClip){
		Document document = documents.get(documentPosition);
		int newPosition = document.size();
		List<Long> documentIds = new LinkedList<Long>();
		for(Document doc : toClip){
			documentIds.add(doc.getId());
			for(Page page : doc.getPages()){
				page.setPosition(document.size());
				document.addPage(page);
			}
		}
		// Clipped documents leave the list and their first-page thumbnails are evicted, since they
		// no longer exist as separate documents.
		for(Document doc : toClip){
            File file = new File(DataBaseManager.getStoragePicturePath(context), doc.getFirstPage().getFilename());
            imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.THUMBNAIL.getSuffix(), ImageManager.FileType.THUMBNAIL);

			documents.remove(doc);
		}
		
		long idsClip[] = new long[documentIds.size()];
		int i = 0;
		for(long id : documentIds)
			idsClip[i++] = id;
		
		Bundle bundle = new Bundle();
        bundle.putLongArray("clipDocumentIds", idsClip);
        // indexOf is needed because removing clipped documents that sat before the target shifts
        // its index away from documentPosition.
        bundle.putInt("documentPosition", documents.indexOf(document));
        bundle.putInt("newPositionStart", newPosition);
        // Merging clears the uploaded flag on the target, and updateUploaded asks the database to
        // do the same.
        if(document.isUploaded()) {
	        document.setUploaded(false);
			bundle.putBoolean("updateUploaded", true);
		}
        dataBaseManager.execute(R.id.database_clip_document, this, bundle);
	}
	/**
	 * Splits a document: its first page stays, and every later page becomes its own single-page
	 * document placed right after it, in the original order. A document at index 2 with 4 pages
	 * yields new documents at 3, 4 and 5, sent as newDocumentFrom 3 and newDocumentTo 5. With a
	 * single page, From 3 exceeds To 2 and no document is made.
	 */
	public void unclipDocument(int documentPosition){
		Page persistentPage = null;
		int newPositionStart = documentPosition+1;
		int newPositionTo = documentPosition;
		Document document = documents.get(documentPosition);
		for(Page page : document.getPages()){
			if(persistentPage == null){
				persistentPage = page;
			}
			else{
				Page newPage;
				// The new page keeps the id, file name, corners and rotation, and restarts at
				// position 0. It passes 1 or 0 for the original-colors state. The new document has
				// id -1 and a title without "scan_".
				if(page.hasOriginalColors())
					newPage = new Page(page.getId(), 0, page.getFilename(), page.getCorners(), page.getRotationDegrees(), 1);
				else
					newPage = new Page(page.getId(), 0, page.getFilename(), page.getCorners(), page.getRotationDegrees(), 0);
				String newTitle = newPage.getFilename().replace("scan_", "");
				Document newDocument = new Document(-1, newTitle, 0);
				newDocument.addPage(newPage);
				documents.add(++newPositionTo, newDocument);
			}
		}
		document.getPages().clear();
		document.addPage(persistentPage);
		// Positions are renumbered from size down to 1, so index 0 holds the highest value, the
		// same order createNewSingleDocument keeps.
		int position = documents.size();
		for(Document doc : documents){
			doc.setPosition(position--);
		}
		Bundle bundle = new Bundle();
        bundle.putInt("newDocumentFrom", newPositionStart);
        bundle.putInt("newDocumentTo", newPositionTo);
        dataBaseManager.execute(R.id.database_unclip_document, this, bundle);
	}
	/**
	 * Moves pages from pagePosition to the end into a new document inserted right after the
	 * source. With 5 pages and pagePosition 2, pages 2, 3 and 4 become pages 0, 1 and 2 of the new
	 * document, and the source keeps pages 0 and 1. The title comes from the file name of the
	 * first moved page.
	 */
	public void unclipDocumentFromPosition(int documentPosition, int pagePosition){
		String newTitle = documents.get(documentPosition).getPage(pagePosition).getFilename().replace("scan_", "");
		Document newDocument = new Document(documents.get(documentPosition).getPosition()+1, newTitle, 0);
		List<Page> pages = new ArrayList<Page>();
		int position = 0;
		for(int i = pagePosition; i < documents.get(documentPosition).size(); i++){
			Page page = documents.get(documentPosition).getPage(i);
			pages.add(page);
			Page newPage;
			if(page.hasOriginalColors())
				newPage = new Page(page.getId(), 0, page.getFilename(), page.getCorners(), page.getRotationDegrees(), 1);
			else
				newPage = new Page(page.getId(), 0, page.getFilename(), page.getCorners(), page.getRotationDegrees(), 0);
			newPage.setPosition(position++);
			newDocument.addPage(newPage);
		}
		// The original Page objects gathered in pages are removed from the source; the new
		// document holds copies built from them.
		documents.get(documentPosition).getPages().removeAll(pages);
		pages.clear();
		
		documents.add(documentPosition+1, newDocument);
		// Renumbering overwrites the position set when the new document was built, giving values
		// from size down to 1 as in unclipDocument.
		position = documents.size();
		for(Document doc : documents){
			doc.setPosition(position--);
		}
		Bundle bundle = new Bundle();
        bundle.putInt("documentPosition", documentPosition+1);
        dataBaseManager.execute(R.id.database_unclip_from_position, this, bundle);
	}
	
	/**
	 * pos1 is the document index and pos2 the page index. Pages after the removed one each move
	 * down one position: removing page 1 of 4 moves the old pages 2 and 3 to positions 1 and 2.
	 * The position keys are sent only when such pages exist.
	 */
	public void deletePageFromDocument(OnDeleteListener listener, int pos1, int pos2){
		final Document document = documents.get(pos1);
		Page page = document.getPages().remove(pos2);

		Bundle bundle = new Bundle();
        bundle.putLong("documentId", document.getId());
        bundle.putLong("pageId", page.getId());
        if(pos2 < document.getPages().size()){
            bundle.putInt("pagePosition", pos2);
            bundle.putInt("documentPosition", pos1);
            for(int i = pos2; i < document.getPages().size(); i++){
                document.getPage(i).decreasePosition();
            }
        }

        // The thread removes this page's image files and the document's PDF, while the database
        // action and cache eviction continue on the calling thread.
        DeletePictureTask thread = new DeletePictureTask(listener, document, page); 
		thread.start();

		dataBaseManager.execute(R.id.database_delete_page, this, bundle);

        File file = new File(DataBaseManager.getStoragePicturePath(context), page.getFilename());
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.THUMBNAIL.getSuffix(), ImageManager.FileType.THUMBNAIL);
        imageManager.removeBitmapToMemoryCache(file.getAbsolutePath() + ImageManager.FileType.FULL.getSuffix(), ImageManager.FileType.FULL);
	}
	/**
	 * Moves one page and renumbers only the range between the old and new index, since pages
	 * outside it keep their places. Moving page 1 to 3 sets positions 1, 2 and 3 on the pages now
	 * at those indices.
	 */
	public void reorderPageFromDocument(int documentPosition, int pagePosition, int newPosition){
		Document document = documents.get(documentPosition);
		Page page = document.getPages().remove(pagePosition);
		document.getPages().add(newPosition, page);
        int from = newPosition > pagePosition ? pagePosition : newPosition;
        int to = newPosition > pagePosition ? newPosition : pagePosition;
		for(int i = from; i <= to; i++)
            document.getPage(i).setPosition(i);

		Bundle bundle = new Bundle();
        bundle.putLong("documentId", document.getId());
        bundle.putInt("documentPosition", documentPosition);
        bundle.putInt("pagePosition", pagePosition);
        bundle.putInt("newPosition", newPosition);
        dataBaseManager.execute(R.id.database_reorder_document, this, bundle);
	}
	public void renameDocument(int pos, String name){
		documents.get(pos).updateName(name);

		Bundle bundle = new Bundle();
        bundle.putLong("documentId", documents.get(pos).getId());
        bundle.putString("name", name);
        dataBaseManager.execute(R.id.database_rename_document, this, bundle);
	}
	/**
	 * Compares names exactly and case-sensitively; an empty list always gives true.
	 */
	public boolean isNameUnique(String name){
		if(documents != null){
			for(Document document : documents){
				if(document.getName().equals(name))
					return false;
			}
		}		
		return true;
	}
	/**
	 * Marks the document uploaded in memory and in the database by id. No listener is queued, and
	 * the handler has no case for this action.
	 */
	public void updateUploadedDocument(int pos){
		documents.get(pos).setUploaded(true);
		Bundle bundle = new Bundle();
        bundle.putLong("documentId", documents.get(pos).getId());
        dataBaseManager.execute(R.id.database_upload, this, bundle);
	}

	// picture section
	
	public void saveOriginalPicture(OnOriginalImageSaveListener listener, byte[] picture){
		// The listener joins imageSaveListeners, which onPostExecute pops oldest first. The file
		// name is built from the current time.
		imageSaveListeners.addFirst(listener);
		new SaveOriginalPictureTask(picture).execute();
	}
	/**
	 * Passes the existing page's file name so the task writes to the same file again: "scan_abc"
	 * becomes timestamp "abc" and is saved back as "scan_abc" plus the original suffix.
	 */
	public void rescanOriginalPicture(OnOriginalImageSaveListener listener, byte[] picture, int pos, int pos2){
		imageSaveListeners.addFirst(listener);
		new SaveOriginalPictureTask(picture, documents.get(pos).getPage(pos2).getFilename()).execute();
	}
	
	/**
	 * Writes raw picture bytes to the picture directory in the background, then reports to the
	 * oldest queued image-save listener on the main thread.
	 */
	private class SaveOriginalPictureTask extends AsyncTask<Void, Integer, Integer> {

		private String timeStamp;
		private byte[] image;
		private String file;

		public SaveOriginalPictureTask(byte[] picture){
			image = picture;
			// A fixed locale keeps the timestamp format independent of the device locale.
			timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY).format(new Date());
		}
		public SaveOriginalPictureTask(byte[] picture, String filename){
			image = picture;
			timeStamp = filename.replace("scan_", "");
		}

		@Override
        @SuppressLint("SimpleDateFormat")
        protected Integer doInBackground(Void... unused) {
			File pictureFile = DataBaseManager.getStoragePicturePath(context);
			// Creates the picture directory when it is missing, so a first save can succeed.
			if (! pictureFile.exists() || ! pictureFile.isDirectory()) {
				pictureFile.mkdirs();
			}
			File file = new File(pictureFile, "scan_" + timeStamp + ImageManager.FileType.ORIGINAL.getSuffix());
			try (FileOutputStream s = new FileOutputStream(file)) {
				s.write(image);
				// The path handed to the listener carries no type suffix, matching how page file
				// names are joined with suffixes elsewhere in this class.
				this.file = pictureFile.getAbsolutePath() + "/scan_" + timeStamp;
				// -2 marks success for onPostExecute; on -1 it calls the error listener. Either way
				// the listener is popped and called there, on the main thread.
				return -2;
			} catch (Exception e) {
				ErrorLogger.logError(e);
				return -1;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result == -2)
				imageSaveListeners.removeLast().onOriginalImageSaved(file);
			else
				imageSaveListeners.removeLast().onOriginalImageSavingError(R.string.toast_error_saving_image);
		}
	}


	/**
	 * Runs file deletion on a plain thread, so onDeletingError is called on this worker thread
	 * rather than on the main thread.
	 */
	private class DeletePictureTask extends Thread {

		private DocumentManager.OnDeleteListener listener;

		private Page page;

		private Document mDocument;

		public DeletePictureTask(DocumentManager.OnDeleteListener listener, Document doc, Page page){
			super();
			this.listener = listener;
			this.mDocument = doc;
			this.page = page;
		}

		@Override
		public void run() {
			super.run();

			// Starts as false so an exception from deleteDocument is reported as an error. After a
			// normal return only the image result at index 0 decides; the PDF result at index 1 is
			// not checked.
			boolean[] success = {false};
			try {
				success = deleteDocument(this.mDocument, page);
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}

			// error listener
			if(success[0] || listener == null) {
				return;
			}

			listener.onDeletingError();
		}

		/**
		 * Fully mounted storage and read-only mounted storage both count as valid.
		 */
		private boolean validState(){
			String state = Environment.getExternalStorageState();
			return state != null && (state.contentEquals(Environment.MEDIA_MOUNTED) || state.contentEquals(Environment.MEDIA_MOUNTED_READ_ONLY));
		}

		/**
		 * When storage is not mounted, nothing is deleted and both results stay true, so no error
		 * is reported. deletePage is called before the && test, so every page is attempted even
		 * after one fails.
		 */
		private boolean[] deleteDocument(Document doc, Page singlePage){
			boolean[] success = {true, true};
			if(validState()){
				try {
					if (singlePage == null)
						for (Page page : doc.getPages())
							success[0] = deletePage(page) && success[0];
					else
						success[0] = deletePage(singlePage) && success[0];
				} catch (Exception e) {
					ErrorLogger.logError(e);
					success[0] = false;
				}
				try
				{
					success[1] = deletePDF(doc);
				}
				catch (Exception e) {
					ErrorLogger.logError(e);
					success[1] = false;
				}
			}

			return success;		
		}
		
		/**
		 * Attempts all three files (thumbnail, full, original) even when an earlier one fails. Any
		 * file that File.delete cannot remove, including one that is already missing, makes the
		 * result false.
		 */
		private boolean deletePage(Page page){
			boolean success = true;
			try {
				if(validState()) {
					File file = new File(DataBaseManager.getStoragePicturePath(context), page.getFilename());
					File f1 = new File(file.getAbsolutePath() + ImageManager.FileType.THUMBNAIL.getSuffix());
					if (f1.delete() && success)
						success = true;
					else
						success = false;
					File f2 = new File(file.getAbsolutePath() + ImageManager.FileType.FULL.getSuffix());
					if (f2.delete() && success)
						success = true;
					else
						success = false;
					File f3 = new File(file.getAbsolutePath() + ImageManager.FileType.ORIGINAL.getSuffix());
					if (f3.delete() && success)
						success = true;
					else
						success = false;
				}
			} catch(Exception e){
				ErrorLogger.logError(e);
				success = false;
			}

			return success;
		}

		/**
		 * Returns false when storage is unavailable or the PDF file cannot be deleted, for example
		 * when no such file exists.
		 */
		private boolean deletePDF(Document document){
			boolean success = false;
			try
			{
				if(validState())
				{
					File file = new File(DataBaseManager.getStoragePDFPath(context), document.getFilenamePDF() + ImageManager.FileType.PDF.getSuffix());
					success = file.delete();
				}
			}
			catch(Exception e)
			{
				success = false;
				ErrorLogger.logError(e);
			}
			return success;
		}
	}

	// image section

	public void loadBitmap(ImageLoaderListener listener, String imagePath, ImageManager.ViewHolder holder, ImageManager.FileType cache){
		// These delegate to ImageManager with the context from the latest getInstance call.
		imageManager.loadBitmap(context, listener, imagePath, holder, cache);
	}
	public void loadBitmapList(String imagePath, ImageManager.ViewHolder holder){
		imageManager.loadBitmapList(context, imagePath, holder);
	}
	public void resetBitmapCache(){
		imageManager.resetBitmapCache();
	}

	// accessory

	protected Handler getHandler(){
		// Gives package code access to databaseHandler, whose messages drive the callbacks and
		// rollbacks above.
		return databaseHandler;
	}
}
