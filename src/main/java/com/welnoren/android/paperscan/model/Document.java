/*
 * Holds one scanned document: its ordered pages, a display name and PDF filename, an upload flag,
 * and list-selection state (selected flag, index, position). addPage numbers each new page from
 * the list size, so page positions follow insertion order starting at 0. The name and PDF filename
 * are always set together, by the constructor and by updateName. Two documents are equal only when
 * their ids match and their DocumentData snapshots report equal attributes.
 */
package com.welnoren.android.paperscan.model;

import com.welnoren.android.paperscan.utils.Log;
import com.welnoren.android.paperscan.utils.NameGeneratorKt;

import java.util.ArrayList;
import java.util.List;

public class Document {

    private final String TAG = "DOCUMENT";
    private long id;
    /**
     * -1 marks that no index has been assigned; setSelected(false) restores this value.
     */
    private int index = -1;
    private String mName;
    private String mFilenamePDF;
    private boolean uploaded;
    private int position;
    private boolean selected = false;

    private ArrayList<Page> mPages = new ArrayList<>();

    /**
     * Any positive uploaded-page count marks the document uploaded, while zero or a negative count
     * leaves it not uploaded; id stays 0 until setId or the other constructor replaces it.
     */
    public Document(int position, String name, int numPagesUploaded) {
        this.mName = name;
        this.position = position;
        mFilenamePDF = name;
        this.id = 0;
        if(numPagesUploaded > 0) {
            this.uploaded = true;
        } else {
            this.uploaded = false;
        }
    }

    /**
     * The Long is unboxed into the primitive field, so passing null throws NullPointerException.
     */
    public Document(Long id, int position, String name, int numPagesUploaded) {
        this(position, name, numPagesUploaded);
        this.id = id;
    }

    public void addPage(Page page) {
        if (mPages == null) {
            mPages = new ArrayList<>();
        }

        // The position is the list size before insertion, so the first page gets 0 and the third
        // gets 2.
        page.setPosition(mPages.size());
        mPages.add(page);
    }

    public int size() {
        return mPages == null ? 0 : mPages.size();
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this document's pages.
     */
    public List<Page> getPages() {
        return mPages;
    }

    public Page getFirstPage() {
        return mPages == null || mPages.isEmpty() ? null : mPages.get(0);
    }

    public Page getLastPage() {
        return mPages == null || mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    public Page getPage(int index) {
        // An out-of-range index gives null instead of throwing; with three pages, getPage(3) is
        // null.
        return index >= 0 && index < mPages.size() ? mPages.get(index) : null;
    }

    public String getName() {
        return mName;
    }

    public String getNameIfChanged() {
        // A name that isGeneratedName recognises comes back as an empty string, so only a name
        // that was chosen or changed is returned.
        if (NameGeneratorKt.isGeneratedName(mName)) {
            return "";
        }
        return mName;
    }

    public String getFilenamePDF() {
        return mFilenamePDF;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void updateName(String name) {
        // The PDF filename is overwritten as well, keeping it in step with the name.
        mName = name;
        mFilenamePDF = name;
    }

    public void setUploaded(boolean wasUploaded) {
        uploaded = wasUploaded;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // Deselecting resets the index to -1, the value a new document starts with.
        if (!this.selected) {
            this.index = -1;
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Document) {
            Log.d(TAG, "id0: " + id + ", id1:" + ((Document) obj).id);
            // Documents with different ids are never equal; documents with the same id are
            // compared by their DocumentData attributes.
            if (id == ((Document) obj).getId()) {
                DocumentData o0 = new DocumentData(this);
                DocumentData o1 = new DocumentData((Document) obj);
                return o0.equalAttributes(o1);
            }
        }
        return false;
    }
}
