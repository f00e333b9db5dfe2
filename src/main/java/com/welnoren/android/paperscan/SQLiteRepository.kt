/*
 * Stores scanned documents and their pages in two SQLite tables. Page rows link to their document
 * through a document_id foreign key, and an index is built over that column. Every suspend read or
 * write switches to the IO dispatcher and hands the work to row helpers. The schema is built as
 * SQL text by companion helpers, and onCreate runs it: the documents table first, then pages, then
 * the index. transformDocuments blocks the calling thread while it loads every document, hands
 * each one to a callback and writes the whole list back.
 */
package com.welnoren.android.paperscan

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.utils.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from createRepository; name selects the
 * database file and defaults to DATABASE_NAME.
 */
class SQLiteRepository private constructor(context: Context,
                                           val name: String = DATABASE_NAME
) : SQLiteOpenHelper(context, name, null, DATABASE_VERSION), AppRepository {
    /**
     * Callback for transformDocuments; size is the number of documents loaded in that pass, so
     * every call in one pass gets the same value.
     */
    interface DocumentTransformation {
        fun transform(d: Document, size: Int)
    }

    companion object {
        /**
        Create a SQLite database repository with the given database name
         */
        fun createRepository(context: Context, name: String): SQLiteRepository {
            return SQLiteRepository(context, name);
        }

        /**
        Create a SQLite database repository that uses the default database name
         */
        fun createRepository(context: Context): SQLiteRepository {
            return SQLiteRepository(context);
        }

        /**
         * toString returns the SQLite type word, so a constant can be placed directly into the
         * column list that createTableCommand builds.
         */
        enum class SQL_TYPE(val value: String) {
            SQL_INT("integer"),
            SQL_STR("varchar"),
            SQL_FLOAT("real");

            override fun toString(): String {
                return value
            }
        }

        /**
         * toString yields a table constraint clause that createTableCommand appends after all
         * column definitions.
         */
        data class ForeignKey(val key: String, val referenceTable: String, val referenceKey: String) {
            override fun toString(): String {
                return "foreign key($key) references $referenceTable($referenceKey)";
            }
        }

        /**
        Create a table creation SQL statement.
         */
        fun createTableCommand(name: String, primaryKey: Pair<String, SQL_TYPE>, keys: List<Pair<String, SQL_TYPE>>,
                               foreignKey: ForeignKey? = null) : String {
            // For example, name "t", primary key (id, SQL_INT) and keys [(a, SQL_STR)] give
            // "create table if not exists t (id integer primary key autoincrement, a varchar);".
            // The primary key column comes first, so each later column and the constraint start
            // with ", ". With an empty keys list the table has only the key column.
            var sql = "create table if not exists $name ("
            val primaryPairProperties = "${primaryKey.first} ${primaryKey.second} primary key autoincrement"
            var sqlValues = ""
            var sqlForeignKey = ""
            for (p in keys.asSequence()) {
                sqlValues += ", ${p.first} ${p.second}"
            }
            if (foreignKey != null) {
                foreignKey.toString()?.let { sqlForeignKey += ", $it" }
            }
            sql += "$primaryPairProperties$sqlValues$sqlForeignKey)"

            sql += ";"

            return sql
        }

        /**
         * No id is put, so an inserted row takes its id from the autoincrement primary key.
         */
        fun documentToContentValues(document: Document) : ContentValues {
            return ContentValues().apply {
                put(COLUMN_DOCUMENT_POSITION, document.position)
                put(COLUMN_DOCUMENT_NAME, document.name)
                put(COLUMN_UPLOADED, document.isUploaded)
            }
        }

        /**
         * corners is read as x,y pairs for corners 1 to 4 and must have at least eight entries, or
         * the indexing throws. The owning document's id comes in as a separate argument rather
         * than from the page.
         */
        fun pageToContentValues(page: Page, documentId: Long) : ContentValues {
            return ContentValues().apply {
                put(COLUMN_DOCUMENT_ID, documentId)
                put(COLUMN_PAGE_POSITION, page.position)
                // The original-colors flag is stored as the integer 1 or 0 to match its integer
                // column.
                put(COLUMN_ORIGINAL_COLORS, if (page.hasOriginalColors()) 1 else 0)
                put(COLUMN_ROTATION_DEGREES, page.rotationDegrees)
                put(COLUMN_FILE_NAME, page.filename)
                put(COLUMN_CORNER_1_X, page.corners[0])
                put(COLUMN_CORNER_1_Y, page.corners[1])
                put(COLUMN_CORNER_2_X, page.corners[2])
                put(COLUMN_CORNER_2_Y, page.corners[3])
                put(COLUMN_CORNER_3_X, page.corners[4])
                put(COLUMN_CORNER_3_Y, page.corners[5])
                put(COLUMN_CORNER_4_X, page.corners[6])
                put(COLUMN_CORNER_4_Y, page.corners[7])
            }
        }

        val DATABASE_NAME = "paperscan"

        val TABLE_DOCUMENTS = "documents";
        val TABLE_PAGES = "pages";

        /**
         * A higher version makes SQLiteOpenHelper call onUpgrade, which only reruns the "if not
         * exists" statements, so existing tables keep their columns.
         */
        val DATABASE_VERSION = 1

        val COLUMN_ID = "id"
        val COLUMN_DOCUMENT_ID = "document_id"
        val COLUMN_PAGE_ID = "page_id"
        val COLUMN_UPLOADED = "uploaded"

        val COLUMN_PAGE_POSITION = "page_position"
        val COLUMN_DOCUMENT_POSITION = "doc_position"
        val COLUMN_DOCUMENT_NAME = "document_name"
        val COLUMN_FILE_NAME = "file_name"
        val COLUMN_CORNER_1_X = "corner_1_x"
        val COLUMN_CORNER_1_Y = "corner_1_y"
        val COLUMN_CORNER_2_X = "corner_2_x"
        val COLUMN_CORNER_2_Y = "corner_2_y"
        val COLUMN_CORNER_3_X = "corner_3_x"
        val COLUMN_CORNER_3_Y = "corner_3_y"
        val COLUMN_CORNER_4_X = "corner_4_x"
        val COLUMN_CORNER_4_Y = "corner_4_y"
        val COLUMN_ROTATION_DEGREES = "rotation_degrees"
        val COLUMN_ORIGINAL_COLORS = "original_colors"
    }

    val TAG = "SQLiteRepository"

    override suspend fun getDocuments() : ArrayList<Document>  {
        val documents = ArrayList<Document>();

        // The cursor is opened on the IO dispatcher. It is filled in a child job, and that job is
        // joined before the cursor is closed, so the fill never reads a closed cursor.
        withContext(Dispatchers.IO) {
            val cursor = async { documentCursor() }.await();

            Log.d(TAG, "column names -- ${cursor.columnNames}")

            val fillProcess = launch {
                fillDocuments(cursor, documents);
            }
            fillProcess.join();
            cursor.close();
        }

        return documents;
    }
    /**
     * Same read pattern as getDocuments, but the cursor comes from pageCursor with the given
     * documentId.
     */
    override suspend fun getPages(documentId: Long) : ArrayList<Page> {
        val pages = ArrayList<Page>();

        withContext(Dispatchers.IO) {
            val cursor = async { pageCursor(documentId) }.await();

            val fillProcess = launch {
                fillPages(cursor, pages);
            }
            fillProcess.join();
            cursor.close();
        }

        return pages;
    }

    override suspend fun updateDocuments(documents: Collection<Document>) {
        Log.d(TAG, "update documents")
        withContext(Dispatchers.IO) {
            // The scope of the withContext block is passed on, so any work the helper starts in it
            // runs on the IO dispatcher.
            updateDocumentRows(this, documents)
        }
    }

    override suspend fun updatePages(pages: Collection<Page>, documentId: Long) {
        Log.d(TAG, "update pages")
        withContext(Dispatchers.IO) {
            updatePageRows(this, pages, documentId)
        }
    }

    @Throws(AppRepository.DataBaseException::class)
    override suspend fun insertDocuments(documents: Collection<Document>) : Collection<Long> {
        Log.d(TAG, "insert documents")
        return withContext(Dispatchers.IO) {
            // The collection that insertDocumentRows returns is passed back unchanged to the
            // caller.
            insertDocumentRows(documents)
        }
    }
    @Throws(AppRepository.DataBaseException::class)
    override suspend fun insertPages(pages: Collection<Page>, documentId: Long) : Collection<Long> {
        Log.d(TAG, "insert pages")
        return withContext(Dispatchers.IO) {
            // The collection that insertPageRows returns for these pages is passed back unchanged
            // to the caller.
            insertPageRows(pages, documentId)
        }
    }

    override suspend fun removeDocuments(documents: Collection<Document>) {
        Log.d(TAG, "remove documents")
        withContext(Dispatchers.IO) {
            removeDocumentRows(this, documents)
        }
    }

    override suspend fun removePages(pages: Collection<Page>) {
        Log.d(TAG, "remove pages")
        withContext(Dispatchers.IO) {
            removePageRows(this, pages)
        }
    }

    /**
     * The documents table must exist before the pages table, because the pages table declares a
     * foreign key into it. Each call uses ?. and so does nothing when db is null.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(this.createTableDocuments())
        db?.execSQL(this.createTablePages())
        // Index over the pages table's document_id column.
        db?.execSQL(this.createIndex(TABLE_PAGES, COLUMN_DOCUMENT_ID, COLUMN_DOCUMENT_ID))
    }

    private fun createTableDocuments() : String {
        val primaryKey = Pair(COLUMN_ID, SQL_TYPE.SQL_INT)
        val keys = listOf(
            Pair(COLUMN_DOCUMENT_POSITION, SQL_TYPE.SQL_INT),
            Pair(COLUMN_DOCUMENT_NAME, SQL_TYPE.SQL_STR),
            Pair(COLUMN_UPLOADED, SQL_TYPE.SQL_INT)
        )

        return createTableCommand(TABLE_DOCUMENTS, primaryKey, keys)
    }

    private fun createTablePages() : String {
        // Pages use page_id as their primary key, while documents use id.
        val primaryKey = Pair(COLUMN_PAGE_ID, SQL_TYPE.SQL_INT)
        val keys = listOf(
            Pair(COLUMN_PAGE_POSITION, SQL_TYPE.SQL_INT),
            Pair(COLUMN_DOCUMENT_ID, SQL_TYPE.SQL_INT),
            Pair(COLUMN_FILE_NAME, SQL_TYPE.SQL_STR),
            Pair(COLUMN_CORNER_1_X, SQL_TYPE.SQL_FLOAT),
            Pair(COLUMN_CORNER_1_Y, SQL_TYPE.SQL_FLOAT),
            Pair(COLUMN_CORNER_2_X, SQL_TYPE.SQL_FLOAT),
            Pair(COLUMN_CORNER_2_Y, SQL_TYPE.SQL_FLOAT),
            Pair(COLUMN_CORNER_3_X, SQL_TYPE.SQL_FLOAT),
            Pair(COLUMN_CORNER_3_Y, SQL_TYPE.SQL_FLOAT),
            Pair(COLUMN_CORNER_4_X, SQL_TYPE.SQL_FLOAT),
            Pair(COLUMN_CORNER_4_Y, SQL_TYPE.SQL_FLOAT),
            Pair(COLUMN_ROTATION_DEGREES, SQL_TYPE.SQL_INT),
            Pair(COLUMN_ORIGINAL_COLORS, SQL_TYPE.SQL_INT)
        )

        // The foreign key ties pages.document_id to documents.id.
        val foreignKey = ForeignKey(COLUMN_DOCUMENT_ID, TABLE_DOCUMENTS, COLUMN_ID)

        return createTableCommand(TABLE_PAGES, primaryKey, keys, foreignKey)
    }

    fun createIndex(table: String, primaryIndex: String, secondaryIndex: String) : String {
        // The index name is fixed, so once this index exists, a later call with any arguments is
        // skipped by "if not exists".
        return "create index if not exists index_documents_on_pages on $table ($primaryIndex, $secondaryIndex);"
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // This can rerun on existing tables without failing, because every statement onCreate runs
        // uses "if not exists".
        this.onCreate(db);
    }

    // Applies the transformation to every stored document and writes them back
    fun transformDocuments(transformation: DocumentTransformation) : Unit = runBlocking {
        // runBlocking blocks the calling thread until loading, transforming and saving are all
        // done.
        val documents = this@SQLiteRepository.getDocuments()
        for (document in documents) {
            // The transformation changes the loaded Document objects themselves, and only the
            // later updateDocuments call stores those changes.
            transformation.transform(document, documents.size)
        }
        // The whole list is written back in one call, after every document has been transformed.
        this@SQLiteRepository.updateDocuments(documents)
    }

}
