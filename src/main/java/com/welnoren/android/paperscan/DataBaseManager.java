/*
 * Queues database requests and runs them one at a time, in submission order, on a background
 * thread that the constructor starts. The requests store scanned documents and their pages in two
 * SQLite tables. A caller passes an action id, a DocumentManager and a Bundle to execute. Each
 * DataBaseTask opens the database, picks a handler method by action, closes the database and posts
 * the same bundle back to the manager's handler. Most handler methods copy positions, ids and page
 * data from the manager's in-memory documents, so the manager must already hold the changed state
 * when a request is queued. A migration path reads a serialized file of older documents and
 * replays them through the same write methods.
 */
package com.welnoren.android.paperscan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Message;

import com.welnoren.android.paperscan.backend.DocumentsHandler;
import com.welnoren.android.paperscan.model.Document;
import com.welnoren.android.paperscan.model.Page;
import com.welnoren.android.paperscan.utils.ErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.LinkedList;

/**
 * Verwaltet Anfragen zur Datenbank.
 */
public class DataBaseManager implements Runnable {

	/**
	 * Name of the app-private file that migrateDocuments reads; it is deleted only after every
	 * document in it has been written.
	 */
	public static final String MIGRATED_DATABASE_FILENAME = "all_documents";

	// Datenbank
	private static final int DATABASE_VERSION = 1;
	/**
	 * Passed to SQLiteOpenHelper together with version 1; onUpgrade only reruns the create
	 * statements.
	 */
	private static final String DATABASE_NAME = "paperscan";
	/**
	 * One row per document; doc_position orders the document list, and uploaded holds 0 or 1.
	 */
	private static final String TABLE_DOCUMENTS = "documents";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_DOCUMENT_POSITION = "doc_position";
	private static final String COLUMN_DOCUMENT_NAME = "document_name";
	private static final String COLUMN_UPLOADED = "uploaded";
	/**
	 * One row per page; document_id links it to its document, and page_position orders the pages
	 * within that document.
	 */
	private static final String TABLE_PAGES = "pages";
	private static final String COLUMN_PAGE_ID = "page_id";
	private static final String COLUMN_PAGE_POSITION = "page_position";
	private static final String COLUMN_DOCUMENT_ID = "document_id";
	private static final String COLUMN_FILE_NAME = "file_name";
	/**
	 * Corners are four x/y pairs taken from a page's corner array, with corner n at indices 2n-2
	 * and 2n-1 (corner 4 is indices 6 and 7). When a page has no corners, all eight columns stay
	 * NULL.
	 */
	private static final String COLUMN_CORNER_1_X = "corner_1_x";
	private static final String COLUMN_CORNER_1_Y = "corner_1_y";
	private static final String COLUMN_CORNER_2_X = "corner_2_x";
	private static final String COLUMN_CORNER_2_Y = "corner_2_y";
	private static final String COLUMN_CORNER_3_X = "corner_3_x";
	private static final String COLUMN_CORNER_3_Y = "corner_3_y";
	private static final String COLUMN_CORNER_4_X = "corner_4_x";
	private static final String COLUMN_CORNER_4_Y = "corner_4_y";
	/**
	 * Stored as given by the page; new pages start at 0.
	 */
	private static final String COLUMN_ROTATION_DEGREES = "rotation_degrees";
	/**
	 * 1 when the page keeps its original colors, otherwise 0.
	 */
	private static final String COLUMN_ORIGINAL_COLORS = "original_colors";

	// Create Datenbank
	private static final String CREATE_TABLE_DOCUMENTS = "create table if not exists " + TABLE_DOCUMENTS + " ("
			+ COLUMN_ID + " integer primary key autoincrement, " + COLUMN_DOCUMENT_POSITION + " integer, "
			+ COLUMN_DOCUMENT_NAME + " varchar, " + COLUMN_UPLOADED + " integer);";
	/**
	 * Deleting a document does not rely on this foreign key; deleteDocument removes the page rows
	 * itself.
	 */
	private static final String CREATE_TABLE_PAGES = "create table if not exists " + TABLE_PAGES + " ("
			+ COLUMN_PAGE_ID + " integer primary key autoincrement, " + COLUMN_PAGE_POSITION + " integer, "
			+ COLUMN_DOCUMENT_ID + " integer, " + COLUMN_FILE_NAME + " varchar, " + COLUMN_CORNER_1_X + " real, "
			+ COLUMN_CORNER_1_Y + " real, " + COLUMN_CORNER_2_X + " real, " + COLUMN_CORNER_2_Y + " real, "
			+ COLUMN_CORNER_3_X + " real, " + COLUMN_CORNER_3_Y + " real, " + COLUMN_CORNER_4_X + " real, "
			+ COLUMN_CORNER_4_Y + " real, " + COLUMN_ROTATION_DEGREES + " integer, " + COLUMN_ORIGINAL_COLORS
			+ " integer, foreign key(" + COLUMN_DOCUMENT_ID + ") references " + TABLE_DOCUMENTS + "(" + COLUMN_ID + ")"
			+ ");";
	/**
	 * readDocuments names this index with INDEXED BY, and SQLite fails such a query when the named
	 * index is missing, so renaming or dropping the index breaks loading.
	 */
	private static final String CREATE_INDEX_DOCUMENTS_ON_PAGES = "create index if not exists index_documents_on_pages on "
			+ TABLE_PAGES + " (" + COLUMN_DOCUMENT_ID + ", " + COLUMN_PAGE_ID + ");";

	// Warteschlange
	private LinkedList<DataBaseTask> queue = null;
	/**
	 * The task the worker thread is running; it is reset to null at the end of every loop pass so
	 * that the next pass either takes a new task or waits.
	 */
	private DataBaseTask processing;

	/**
	 * Konstruktor
	 */
	protected DataBaseManager() {
		// Guarded by this object's monitor: execute adds under it and run removes under it.
		queue = new LinkedList<DataBaseTask>();

		// Thread erzeugen und starten
		Thread thread = new Thread(this);
		// Each manager gets its own worker thread, which loops for as long as the process lives.
		thread.start();
	}

	/**
	 * Neuen Task erzeugen und in Warteschlange einfuegen.
	 * 
	 * @param action
	 *            Soll ausgefuehrte Aktion.
	 * @param documentManager
	 *            Instanz des DocumentManagers.
	 * @param bundle
	 *            Enthaelt benoetigte Daten.
	 */
	public synchronized void execute(int action, DocumentManager documentManager, Bundle bundle) {
		// The task keeps the caller's bundle, writes result keys into it later and sends it back
		// to the handler.
		DataBaseTask task = new DataBaseTask(action, documentManager, bundle);
		queue.add(task);
		// Wakes the worker if it is blocked in wait inside run.
		notify();
	}

	/**
	 * Liefert Speicherpfad fuer Bilder.
	 * 
	 * @param context
	 *            Context.
	 * @return Speicherpfad.
	 */
	public static File getStoragePicturePath(Context context) {
		// Gives <external files dir>/Pictures; the directory is not created here.
		return new File(context.getExternalFilesDir(null), "Pictures");
	}

	/**
	 * Liefert Speicherpfad fuer PDF-Dokumente.
	 * 
	 * @param context
	 *            Context.
	 * @return Speicherpfad.
	 */
	public static File getStoragePDFPath(Context context) {
		// Gives <external files dir>/Documents; the directory is not created here.
		return new File(context.getExternalFilesDir(null), "Documents");
	}

	/**
	 * Arbeitet die Warteschlange ab
	 */
	public void run() {
		while (true) {
			try {
				synchronized (this) {

					// Aufgabe aus der Warteschlange holen
					if (!queue.isEmpty()) {
						// Tasks are taken from the front, so they run in the order execute
						// received them.
						processing = queue.removeFirst();
					}
				}

				// Aufgabe ausfuehren, falls eine vorhanden ist
				if (processing != null) {
					// Runs outside the lock, so execute can keep adding tasks while a slow task
					// runs.
					processing.workIt();
				} else {
					// Thread schlafen legen, unless a task was queued since the check above: its
					// notify came before this wait and would be lost.
					synchronized (this) {
						if (queue.isEmpty())
							wait();
					}
				}
			} catch (Exception e) {
				// Exception ausgeben
				e.printStackTrace();

				// Aufgabe trotzdem loeschen
				try {
					// Only exceptions from outside workIt's own catch land here, such as posting
					// the reply or an interrupted wait. The one-second pause keeps a repeating
					// failure from spinning the loop.
					Thread.sleep(1000);
				} catch (InterruptedException exc) {
					// Nichts machen
				}
			}
			processing = null;
		}
	}

	/**
	 * Private innere Datenbank-Klasse
	 */
	private class DataBaseTask {

		// Enthaelt Instanz des DB-Helper
		private DatabaseHelper dbHelper;

		// Enthaelt Datenbankinstanz
		private SQLiteDatabase db;

		private int action;
		private Bundle bundle;
		private DocumentManager documentManager;

		public DataBaseTask(int action, DocumentManager documentManager, Bundle bundle) {
			this.action = action;
			this.bundle = bundle;
			this.documentManager = documentManager;
		}

		/**
		 * Arbeitet eine Datenbankanfrage ab.
		 */
		public void workIt() {

			// Any exception from the handlers is caught here and reported with "error". A partly
			// applied multi-step change stays in the database, since no transaction wraps it.
			try {
				// Datenbankobjekte erzeugen
				dbHelper = new DatabaseHelper(documentManager.getContext());
				// A fresh helper and connection are made for every task. On first open the
				// helper's onCreate creates the tables.
				db = dbHelper.getWritableDatabase();

				// An action id that matches no case does no database work, but the reply is still
				// sent.
				switch (action) {

					case R.id.database_read:
						readDocuments();
						break;

					case R.id.database_write:
					// Import uses the same path as a new scan and writes manager document 0 with
					// its first page.
					case R.id.database_import:
						writeNewDocument();
						break;

					case R.id.database_update:
						updateDocument();
						break;

					case R.id.database_crop:
					case R.id.database_rotation:
					case R.id.database_rescan:
					case R.id.database_conversion:
						// updatePage branches on the action again to choose which columns to
						// write.
						updatePage();
						break;

					case R.id.database_delete_document:
						deleteDocument();
						break;

					case R.id.database_delete_page:
						deletePage();
						break;

					case R.id.database_rename_document:
						renameDocument();
						break;

					case R.id.database_unclip_from_position:
						unclipFromPosition();
						break;

					case R.id.database_clip_document:
						clipDocument();
						break;

					case R.id.database_unclip_document:
						unclipDocument();
						break;

					case R.id.database_reorder_document:
						reorderDocument();
						break;

					case R.id.database_upload:
						updateUploadedDocument();
						break;

					case R.id.database_migration:
						migrateDocuments();
						break;

				}
			} catch (Exception e) {
				bundle.putBoolean("error", true);
			} finally {
				// The connection is closed before the helper, and both are closed even when a
				// handler threw.
				if (db != null) {
					db.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}

			// Antwort an den Handler weiterleiten
			Message msg = documentManager.getHandler().obtainMessage();
			// The reply is sent even when the task threw, so the handler must not assume success.
			// Only the keys set by the handler methods (ids, "error") and the "error" set when the
			// task threw tell it whether the work succeeded. The caller's bundle is changed in
			// place and comes back with "action" added.
			bundle.putInt("action", action);
			msg.setData(bundle);
			documentManager.getHandler().sendMessage(msg);
		}

		/**
		 * Laedt alle Dokumente in den DocumentManager.
		 */
		private void readDocuments() {

			// SQL-Befehl
			String select = "SELECT * FROM " + TABLE_DOCUMENTS + " JOIN " + TABLE_PAGES + " INDEXED BY "
					+ "index_documents_on_pages" + " ON (" + COLUMN_DOCUMENT_ID + " = " + COLUMN_ID + ")"
					+ " ORDER BY " + COLUMN_DOCUMENT_POSITION + " DESC, " + COLUMN_PAGE_POSITION;

			// Vorherige Dokument-ID, um ein neues Dokument zu erkennen
			int id, prevDocId = -1;
			// Rows arrive grouped per document, and a new Document starts whenever the id changes.
			// For example, rows (doc 5, page a), (doc 5, page b), (doc 3, page c) give document 5
			// with pages a and b, then document 3 with page c.
			Document dokument = null;
			Page page;
			int pageId, documentPosition, pagePosition, rotation, originalColors, uploaded;
			float[] corners;
			String documentName, filename;
			
			// Daten abfragen
			Cursor c = db.rawQuery(select, null);
			// Because of the inner join, documents without any page rows are not loaded. Grouping
			// relies on each document having its own doc_position; two documents with the same
			// position could have their rows interleaved.
			while (c.moveToNext()) {
				corners = null;
				// "id" is the documents key and "page_id" the pages key, so the joined row has no
				// ambiguous id column to resolve.
				id = c.getInt(c.getColumnIndex(COLUMN_ID));
				pageId = c.getInt(c.getColumnIndex(COLUMN_PAGE_ID));
				documentPosition = c.getInt(c.getColumnIndex(COLUMN_DOCUMENT_POSITION));
				pagePosition = c.getInt(c.getColumnIndex(COLUMN_PAGE_POSITION));
				documentName = c.getString(c.getColumnIndex(COLUMN_DOCUMENT_NAME));
				filename = c.getString(c.getColumnIndex(COLUMN_FILE_NAME));
				uploaded = c.getInt(c.getColumnIndex(COLUMN_UPLOADED));
				rotation = c.getInt(c.getColumnIndex(COLUMN_ROTATION_DEGREES));
				originalColors = c.getInt(c.getColumnIndex(COLUMN_ORIGINAL_COLORS));

				// Only corner_1_x is checked; a page with that column set gets all eight values,
				// and otherwise its corners are null.
				if (!c.isNull(c.getColumnIndex(COLUMN_CORNER_1_X))) {
					corners = new float[] { c.getFloat(c.getColumnIndex(COLUMN_CORNER_1_X)),
							c.getFloat(c.getColumnIndex(COLUMN_CORNER_1_Y)),
							c.getFloat(c.getColumnIndex(COLUMN_CORNER_2_X)),
							c.getFloat(c.getColumnIndex(COLUMN_CORNER_2_Y)),
							c.getFloat(c.getColumnIndex(COLUMN_CORNER_3_X)),
							c.getFloat(c.getColumnIndex(COLUMN_CORNER_3_Y)),
							c.getFloat(c.getColumnIndex(COLUMN_CORNER_4_X)),
							c.getFloat(c.getColumnIndex(COLUMN_CORNER_4_Y)) };
				}

				// Aktuelles Document anlegen
				if (id != prevDocId) {
					dokument = new Document(id, documentPosition, documentName, uploaded);
					documentManager.addDocument(dokument);

					prevDocId = id;
				}

				// Seite dem Document hinzufuegen
				page = new Page(pageId, pagePosition, filename, corners, rotation, originalColors);
				// dokument is set on the first row, since autoincrement ids start at 1 and never
				// equal the initial -1.
				dokument.addPage(page);
			}

			// Aufraeumen
			c.close();
		}

		/**
		 * Schreibt ein neuen Eintrag in die Datenbank.
		 */
		private void writeNewDocument() {
			long documentId;
			long pageId;
			// Writes only the document at position 0 of the manager and only its first page; more
			// pages go through updateDocument.
			ContentValues values = new ContentValues();

			// Dokument holen
			Document document = documentManager.getDocument(0);

			// Erzeugtes Dokument in Datenbank schreiben
			values.put(COLUMN_DOCUMENT_POSITION, document.getPosition());
			values.put(COLUMN_DOCUMENT_NAME, document.getName());
			// A new document always starts as not uploaded.
			values.put(COLUMN_UPLOADED, 0);

			// Neu angelegtes Dokument in Datenbank schreiben
			documentId = db.insert(TABLE_DOCUMENTS, null, values);

			// insert returns -1 on failure; then no page is written and the bundle gets no ids.
			if (documentId > -1) {
				values.clear();

				// Pages schreiben
				values.put(COLUMN_DOCUMENT_ID, documentId);
				values.put(COLUMN_FILE_NAME, document.getFirstPage().getFilename());
				// A new page starts with rotation 0 whatever the in-memory page holds.
				values.put(COLUMN_ROTATION_DEGREES, 0);
				if (document.getFirstPage().hasOriginalColors()) {
					values.put(COLUMN_ORIGINAL_COLORS, 1);
				} else {
					values.put(COLUMN_ORIGINAL_COLORS, 0);
				}
				values.put(COLUMN_PAGE_POSITION, document.getFirstPage().getPosition());
				// Without corners the corner columns are omitted and stay NULL, which
				// readDocuments reads back as no corners.
				if (document.getFirstPage().getCorners() != null) {
					values.put(COLUMN_CORNER_1_X, document.getFirstPage().getCorner(0));
					values.put(COLUMN_CORNER_1_Y, document.getFirstPage().getCorner(1));
					values.put(COLUMN_CORNER_2_X, document.getFirstPage().getCorner(2));
					values.put(COLUMN_CORNER_2_Y, document.getFirstPage().getCorner(3));
					values.put(COLUMN_CORNER_3_X, document.getFirstPage().getCorner(4));
					values.put(COLUMN_CORNER_3_Y, document.getFirstPage().getCorner(5));
					values.put(COLUMN_CORNER_4_X, document.getFirstPage().getCorner(6));
					values.put(COLUMN_CORNER_4_Y, document.getFirstPage().getCorner(7));
				}

				// Neu angelegte Seite in Datenbank schreiben
				pageId = db.insert(TABLE_PAGES, null, values);

				// If only the page insert fails, the document row remains, and neither id is put
				// into the bundle.
				if (pageId > -1) {
					// Neue IDs im Bundle zurueckgeben
					bundle.putLong("documentId", documentId);
					bundle.putLong("pageId", pageId);
				}
			}
		}

		/**
		 * Aktualisiert die Datenbank um die neu angelegte Seite.
		 */
		private void updateDocument() {
			// Bundle.getInt yields 0 when the key is missing, so that case targets document 0.
			int documentPosition = bundle.getInt("documentPosition");
			long pageId;

			Document document = documentManager.getDocument(documentPosition);

			ContentValues values = new ContentValues();

			// Adding a page makes a document count as not uploaded again, both in memory and in
			// its row.
			if (document.isUploaded()) {
				document.setUploaded(false);
				values.put(COLUMN_UPLOADED, 0);

				db.update(TABLE_DOCUMENTS, values, COLUMN_ID + " = " + document.getId(), null);
			}

			values.clear();

			// Neue Page speichern
			values.put(COLUMN_DOCUMENT_ID, document.getId());
			// The page just appended is taken to be the document's last page.
			values.put(COLUMN_FILE_NAME, document.getLastPage().getFilename());
			values.put(COLUMN_ROTATION_DEGREES, 0);
			if (document.getLastPage().hasOriginalColors()) {
				values.put(COLUMN_ORIGINAL_COLORS, 1);
			} else {
				values.put(COLUMN_ORIGINAL_COLORS, 0);
			}
			values.put(COLUMN_PAGE_POSITION, document.getLastPage().getPosition());
			if (documentManager.getDocument(documentPosition).getLastPage().getCorners() != null) {
				values.put(COLUMN_CORNER_1_X, document.getLastPage().getCorner(0));
				values.put(COLUMN_CORNER_1_Y, document.getLastPage().getCorner(1));
				values.put(COLUMN_CORNER_2_X, document.getLastPage().getCorner(2));
				values.put(COLUMN_CORNER_2_Y, document.getLastPage().getCorner(3));
				values.put(COLUMN_CORNER_3_X, document.getLastPage().getCorner(4));
				values.put(COLUMN_CORNER_3_Y, document.getLastPage().getCorner(5));
				values.put(COLUMN_CORNER_4_X, document.getLastPage().getCorner(6));
				values.put(COLUMN_CORNER_4_Y, document.getLastPage().getCorner(7));
			}

			pageId = db.insert(TABLE_PAGES, null, values);

			if (pageId > -1) {
				// Only the new page id is returned; the document id is already known to the
				// caller.
				bundle.putLong("pageId", pageId);
			}

		}

		/**
		 * Aktualisiert die Datenbank um die veraenderte Seite.
		 */
		private void updatePage() {
			int documentPosition = bundle.getInt("documentPosition");
			int pagePosition = bundle.getInt("pagePosition");

			Document document = documentManager.getDocument(documentPosition);
			Page page = document.getPage(pagePosition);
			// Matching on both ids means the update touches nothing if the page no longer belongs
			// to that document.
			String condition = COLUMN_DOCUMENT_ID + " = " + document.getId() + " AND " + COLUMN_PAGE_ID + " = "
					+ page.getId();

			ContentValues values = new ContentValues();

			// A rescan writes the new corners and also resets rotation to 0 and colors to
			// original, matching the state of a freshly scanned page.
			if (action == R.id.database_rescan) {

				// Corners speichern
				values.put(COLUMN_CORNER_1_X, page.getCorner(0));
				values.put(COLUMN_CORNER_1_Y, page.getCorner(1));
				values.put(COLUMN_CORNER_2_X, page.getCorner(2));
				values.put(COLUMN_CORNER_2_Y, page.getCorner(3));
				values.put(COLUMN_CORNER_3_X, page.getCorner(4));
				values.put(COLUMN_CORNER_3_Y, page.getCorner(5));
				values.put(COLUMN_CORNER_4_X, page.getCorner(6));
				values.put(COLUMN_CORNER_4_Y, page.getCorner(7));
				values.put(COLUMN_ROTATION_DEGREES, 0);
				values.put(COLUMN_ORIGINAL_COLORS, 1);

			} else if (action == R.id.database_crop) {

				// Corners speichern
				values.put(COLUMN_CORNER_1_X, page.getCorner(0));
				values.put(COLUMN_CORNER_1_Y, page.getCorner(1));
				values.put(COLUMN_CORNER_2_X, page.getCorner(2));
				values.put(COLUMN_CORNER_2_Y, page.getCorner(3));
				values.put(COLUMN_CORNER_3_X, page.getCorner(4));
				values.put(COLUMN_CORNER_3_Y, page.getCorner(5));
				values.put(COLUMN_CORNER_4_X, page.getCorner(6));
				values.put(COLUMN_CORNER_4_Y, page.getCorner(7));

			} else if (action == R.id.database_rotation) {

				// Rotation speichern
				values.put(COLUMN_ROTATION_DEGREES, page.getRotationDegrees());
			} else if (action == R.id.database_conversion) {

				// Farbmodus speichern
				if (page.hasOriginalColors()) {
					values.put(COLUMN_ORIGINAL_COLORS, 1);
				} else {
					values.put(COLUMN_ORIGINAL_COLORS, 0);
				}
			}

			// Update ausfuehren
			int rows = db.update(TABLE_PAGES, values, condition, null);
			// A count other than 1, such as 0 when the page row was already deleted, is reported
			// as "error".
			if (rows != 1) {
				bundle.putBoolean("error", true);
			}

		}

		private void updateUploadedDocument() {
			// Bundle.getLong yields 0 when the key is missing, and no row has id 0 because
			// autoincrement ids start at 1, so nothing changes.
			long documentId = bundle.getLong("documentId");

			ContentValues values = new ContentValues();

			values.put(COLUMN_UPLOADED, 1);
			db.update(TABLE_DOCUMENTS, values, COLUMN_ID + " = " + documentId, null);
		}

		/**
		 * Benennt das angegebene Dokument um.
		 */
		private void renameDocument() {
			String name;
			long documentId = bundle.getLong("documentId");

			// A null name is written as NULL.
			name = bundle.getString("name");

			ContentValues values = new ContentValues();
			values.put(COLUMN_DOCUMENT_NAME, name);

			db.update(TABLE_DOCUMENTS, values, COLUMN_ID + " = " + documentId, null);
		}

		/**
		 * Loescht das angegebene Dokument.
		 */
		private void deleteDocument() {
			// Removes the rows only; image files on disk are not touched here.
			long documentId = bundle.getLong("documentId");

			db.execSQL("DELETE FROM " + TABLE_DOCUMENTS + " WHERE " + COLUMN_ID + " = " + documentId);
			// The page rows are deleted separately because the schema does not cascade.
			db.execSQL("DELETE FROM " + TABLE_PAGES + " WHERE " + COLUMN_DOCUMENT_ID + " = " + documentId);

		}

		/**
		 * Loescht die angegebene Seite.
		 */
		private void deletePage() {
			long documentId = bundle.getLong("documentId");
			long pageId = bundle.getLong("pageId");

			db.execSQL("DELETE FROM " + TABLE_PAGES + " WHERE " + COLUMN_DOCUMENT_ID + " = " + documentId + " AND "
					+ COLUMN_PAGE_ID + " = " + pageId);

			// Without both positions, only the row is deleted and the positions stored for the
			// remaining pages are left as they were.
			if (bundle.containsKey("documentPosition") && bundle.containsKey("pagePosition")) {

				int pagePosition = bundle.getInt("pagePosition");
				int documentPosition = bundle.getInt("documentPosition");

				// Rewrites positions from the deleted slot to the end, using the in-memory pages,
				// which must already be shifted. For example, deleting position 1 of 4 leaves 3
				// pages, and indices 1 and 2 get their new positions written.
				for (int i = pagePosition; i < documentManager.getDocument(documentPosition).getPages().size(); i++) {
					Page newPage = documentManager.getDocument(documentPosition).getPage(i);

					ContentValues values = new ContentValues();
					values.put(COLUMN_PAGE_POSITION, newPage.getPosition());

					db.update(TABLE_PAGES, values, COLUMN_DOCUMENT_ID + " = " + documentId + " AND " + COLUMN_PAGE_ID
							+ " = " + newPage.getId(), null);
				}
			}

		}

		/**
		 * Aktualisiert die Seitenpositionen zwischen alter und neuer Position.
		 */
		private void reorderDocument() {
			long documentId = bundle.getLong("documentId");
			int documentPosition = bundle.getInt("documentPosition");
			int pagePosition = bundle.getInt("pagePosition");
			int newPosition = bundle.getInt("newPosition");
			int from, to;

			// from and to become the smaller and larger of the two positions, so moving a page
			// from 4 to 1 rewrites pages at indices 1 through 4; pages outside that range keep
			// their stored positions.
			if (newPosition > pagePosition) {
				from = pagePosition;
			} else {
				from = newPosition;
			}

			if (newPosition > pagePosition) {
				to = newPosition;
			} else {
				to = pagePosition;
			}

			for (int i = from; i <= to; i++) {
				Page page = documentManager.getDocument(documentPosition).getPage(i);

				ContentValues values = new ContentValues();
				values.put(COLUMN_PAGE_POSITION, page.getPosition());

				db.update(TABLE_PAGES, values, COLUMN_DOCUMENT_ID + " = " + documentId + " AND " + COLUMN_PAGE_ID
						+ " = " + page.getId(), null);
			}
		}

		/**
		 * Ordnet die Seiten ab der angegebenen Position dem angegebenen
		 * Dokument zu und loescht die nicht mehr benoetigten Dokumente.
		 */
		private void clipDocument() {
			int documentPosition = bundle.getInt("documentPosition");
			int newPositionStart = bundle.getInt("newPositionStart");
			// A missing id array makes the loop below throw, and workIt then reports "error".
			long[] clipDocumentIds = bundle.getLongArray("clipDocumentIds");

			Document document = documentManager.getDocument(documentPosition);
			ContentValues values = new ContentValues();

			if (bundle.getBoolean("updateUploaded", false)) {
				values.put(COLUMN_UPLOADED, 0);
				db.update(TABLE_DOCUMENTS, values, COLUMN_ID + " = " + document.getId(), null);
				values.clear();
			}

			// Nicht mehr benötige Dokumente löschen
			for (long id : clipDocumentIds) {
				// Only the documents rows are removed; their pages are moved by the loop below
				// rather than deleted.
				db.execSQL("DELETE FROM " + TABLE_DOCUMENTS + " WHERE " + COLUMN_ID + " = " + id);
			}

			// Pages schreiben, deren Position größer gleich newPostionStart ist
			for (Page page : document.getPages()) {

				// Each page at or after newPositionStart is written with its in-memory position
				// and this document's id, which moves pages that came from the removed documents.
				if (page.getPosition() >= newPositionStart) {
					values.put(COLUMN_PAGE_POSITION, page.getPosition());
					values.put(COLUMN_DOCUMENT_ID, document.getId());

					// Matched by page id alone, since the page's old document id may differ.
					db.update(TABLE_PAGES, values, COLUMN_PAGE_ID + " = " + page.getId(), null);
					values.clear();
				}
			}
		}

		/**
		 * Legt fuer die abgetrennten Dokumente neue Eintraege an, ordnet ihnen
		 * ihre erste Seite zu und aktualisiert die Positionen aller Dokumente.
		 */
		private void unclipDocument() {
			int newDocumentFrom = bundle.getInt("newDocumentFrom");
			int newDocumentTo = bundle.getInt("newDocumentTo");
			Document document;
			long documentId;

			ContentValues values = new ContentValues();

			// Inclusive range of manager positions, each an already split-off document that still
			// needs its own row.
			for (int i = newDocumentFrom; i <= newDocumentTo; i++) {
				document = documentManager.getDocument(i);

				values.put(COLUMN_DOCUMENT_POSITION, document.getPosition());
				values.put(COLUMN_DOCUMENT_NAME, document.getName());
				values.put(COLUMN_UPLOADED, 0);

				// Neu angelegtes Dokument in Datenbank schreiben
				documentId = db.insert(TABLE_DOCUMENTS, null, values);

				// The in-memory id is set even when the insert returned -1.
				document.setId(documentId);

				values.clear();

				if (documentId > -1) {
					// The split-off document's first page becomes its position 0 under the new
					// document id.
					values.put(COLUMN_PAGE_POSITION, 0);
					values.put(COLUMN_DOCUMENT_ID, documentId);

					db.update(TABLE_PAGES, values, COLUMN_PAGE_ID + " = " + document.getFirstPage().getId(), null);
					values.clear();
				}
			}

			// Every document's position is rewritten, because the split shifts the positions of
			// the documents that follow.
			for (Document newDocument : documentManager.getDocuments()) {
				values.put(COLUMN_DOCUMENT_POSITION, newDocument.getPosition());
				db.update(TABLE_DOCUMENTS, values, COLUMN_ID + " = " + newDocument.getId(), null);
			}

		}

		/**
		 * Legt fuer das angegebene Dokument einen neuen Eintrag in der
		 * Datenbank an, ordnet ihm seine Seiten zu und aktualisiert die
		 * Positionen aller Dokumente.
		 */
		private void unclipFromPosition() {
			int documentPosition = bundle.getInt("documentPosition");

			ContentValues values = new ContentValues();

			Document document = documentManager.getDocument(documentPosition);
			long documentId;

			values.put(COLUMN_DOCUMENT_POSITION, document.getPosition());
			values.put(COLUMN_DOCUMENT_NAME, document.getName());
			values.put(COLUMN_UPLOADED, 0);

			// Neu angelegtes Dokument in Datenbank schreiben
			documentId = db.insert(TABLE_DOCUMENTS, null, values);
			values.clear();

			// All pages of the in-memory document move to the new row with their current
			// positions.
			if (documentId > -1) {
				for (Page page : document.getPages()) {
					values.put(COLUMN_PAGE_POSITION, page.getPosition());
					values.put(COLUMN_DOCUMENT_ID, documentId);

					db.update(TABLE_PAGES, values, COLUMN_PAGE_ID + " = " + page.getId(), null);
					values.clear();
				}

				for (Document doc : documentManager.getDocuments()) {
					values.put(COLUMN_DOCUMENT_POSITION, doc.getPosition());
					db.update(TABLE_DOCUMENTS, values, COLUMN_ID + " = " + doc.getId(), null);
				}
				// The new id is returned only when the insert succeeded.
				bundle.putLong("documentId", documentId);
			}

		}

		/**
		 * Liest die alten, serialisierten Dokumente und schreibt sie als neue
		 * Dokumente in die Datenbank.
		 */
		private void migrateDocuments() {
			try {
				// Waits one second before reading the old file.
				Thread.sleep(1000);

				// Alte Dokumente lesen
				Object object;
				// The try-with-resources closes both streams even if readObject throws.
				try (FileInputStream fis = documentManager.getContext().openFileInput(MIGRATED_DATABASE_FILENAME);
						ObjectInputStream ois = new ObjectInputStream(fis)) {
					object = ois.readObject();
				}

				// Any other object type leaves the file in place, so a later migration reads it
				// again.
				if (object instanceof DocumentsHandler.AllDocuments) {

					DocumentsHandler.AllDocuments document = (DocumentsHandler.AllDocuments) object;
					int documentPosition = 0;

					Document dokument;
					Page page;

					// Old documents are replayed from last to first, and each is put at the front
					// of the manager's list, where both write paths read it as position 0. For
					// example, [A with 2 pages, B with 1] writes B with doc_position 0, then A
					// with doc_position 1. readDocuments sorts by doc_position DESC, so it lists A
					// before B again.
					for (int i = document.getDocuments().size() - 1; i >= 0; i--) {

						boolean createDocument = true;

						for (int j = 0; j < document.getDocuments().get(i).getPages().size(); j++) {

							String filename = document.getDocuments().get(i).getPages().get(j).getFilename();
							float[] corners = document.getDocuments().get(i).getPages().get(j).getCorners();

							// Nur bei der ersten Seite das Document erzeugen
							if (createDocument) {

								createDocument = false;

								String documentName = document.getDocuments().get(i).getName();

								// The first page gets position 0 and is written through
								// writeNewDocument.
								page = new Page(0, filename, corners);

								dokument = new Document(documentPosition, documentName, 0);
								dokument.addPage(page);
								documentManager.getDocuments().add(0, dokument);

								// Document in Datenbank eintragen
								writeNewDocument();

								// Datenbank ID aktualisieren
								dokument.setId(bundle.getLong("documentId"));
							} else {
								dokument = documentManager.getDocument(0);

								// Later pages take the current page count as their position,
								// giving 1, 2 and so on.
								page = new Page(dokument.getPages().size(), filename, corners);
								dokument.addPage(page);
								bundle.putInt("documentPosition", 0);

								// Page in die Datenbank schreiben
								updateDocument();
							}
						}
						documentPosition++;
					}

					// The old file is deleted only after every document has been written.
					documentManager.getContext().deleteFile(MIGRATED_DATABASE_FILENAME);
				}

			} catch (Exception e) {
				// Failures here are logged only; no "error" key is set, and the old file remains
				// when the failure comes before deletion.
				ErrorLogger.logError(e);
			}
		}
	}

	/**
	 * Opens the database file named by DATABASE_NAME and creates the schema when the file is new.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Konstruktor
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Erzeugt die Tabellen bei der Installation der App.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Documents are created before pages, which refer to them, and the index is created
			// last, on pages.
			db.execSQL(CREATE_TABLE_DOCUMENTS);
			db.execSQL(CREATE_TABLE_PAGES);
			db.execSQL(CREATE_INDEX_DOCUMENTS_ON_PAGES);

		}

		/**
		 * Erzeugt die Tabellen bei einem Update.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Because every statement uses "if not exists", this leaves existing tables and data
			// unchanged, so column changes are not applied to tables that already exist.
			onCreate(db);
		}
	}
}
