/*
 * Serializable containers for scanned documents: AllDocuments holds a list of Document, each
 * Document holds an ordered list of Page, and each Page keeps an image filename, its corner
 * coordinates and a dismissed flag. The classes only store, add and return values, and the getters
 * hand out the stored lists and arrays themselves, so a caller that changes them changes the
 * stored state.
 */
package com.welnoren.android.paperscan.backend;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class DocumentsHandler {
    public static class AllDocuments implements Serializable {
        /**
         * A fixed serial version keeps serialized instances readable as long as the class stays
         * compatible, instead of relying on a computed one.
         */
        private static final long serialVersionUID = -3756968128041471066L;
        private List<Document> mDocs;

        public AllDocuments() {
            mDocs = new LinkedList<Document>();
        }

        public AllDocuments(List<Document> docs) {
            // The list is kept by reference, not copied, so later changes made through the
            // caller's list show up here.
            mDocs = docs;
        }

        public void addDocument(Document doc) {
            mDocs.add(doc);
        }

        public List<Document> getDocuments() {
            return mDocs;
        }
    }

    public static class Document implements Serializable {
        private static final long serialVersionUID = 2634955960738572542L;
        private final List<Page> mPages;
        private String mName, mFilenamePDF;
        private boolean mUploaded;
        /**
         * Being transient, the id is not serialized and reads back as 0 after deserialization;
         * nothing shown here assigns it.
         */
        private transient long id;

        public Document(String name) {
            mPages = new LinkedList<Page>();
            mUploaded = false;
            mName = name;
            // The PDF filename starts out equal to the display name, and updateName keeps the two
            // in step.
            mFilenamePDF = name;
        }

        public Document(String name, Page initialPage) {
            mPages = new LinkedList<Page>();
            mUploaded = false;
            mName = name;
            mFilenamePDF = name;
            mPages.add(initialPage);
        }

        public void addPage(Page page) {
            mPages.add(page);
        }

        public void addPage(Page page, int position) {
            // position must lie between 0 and the current page count inclusive, or LinkedList.add
            // throws IndexOutOfBoundsException.
            mPages.add(position, page);
        }

        public List<Page> getPages() {
            return mPages;
        }

        public String getName() {
            return mName;
        }

        public String getFilenamePDF() {
            return mFilenamePDF;
        }

        public long getId() {
            return id;
        }

        public void updateName(String name) {
            mName = name;
            mFilenamePDF = name;
        }

        public void setUploaded(boolean uploaded) {
            mUploaded = uploaded;
        }
    }

    public static class Page implements Serializable {
        private static final long serialVersionUID = 1744384603853836826L;
        private final String mFilename;
        private float[] mCorners;
        private boolean isDismissed;

        public Page(String filename, float[] corners) {
            mFilename = filename;
            // The corners array is kept by reference, and getCorners returns that same array.
            mCorners = corners;
            isDismissed = false;
        }

        public String getFilename() {
            return mFilename;
        }

        public void setCorners(float[] corners) { mCorners = corners; }

        public float[] getCorners() { return mCorners; }

        public boolean isDismissed() {
            return isDismissed;
        }

        public void setDismissed(boolean dismissed) {
            isDismissed = dismissed;
        }
    }
}
