package com.welnoren.android.paperscan.activities.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

//this class is used to allow document title editing directly in document view mode
public class EditableTitle extends AppCompatEditText {

    /**
     * Starts empty; setTitle can set null, and back then leaves the edited text in place.
     */
    private String title = "";

    @SuppressWarnings("unused")
    public EditableTitle(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public EditableTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public EditableTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    //here we make title field obvious for editing by showing the cursor
    //and selecting the whole text on focus
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setCursorVisible(true);
        setSelectAllOnFocus(true);
        return super.onTouchEvent(event);
    }

    //we use this method to restore unedited title text
    //if user pushes back key during text editing
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setCursorVisible(false);
            clearFocus();
            if (title != null) {
                setText(title);
            }
        }
        // Returning false lets the back key carry on to the IME and normal handling, so the
        // keyboard still closes.
        return false;
    }

    /**
     * Holds the text that back restores, so it must be updated whenever the title is saved.
     */
    public void setTitle (String title) {
        this.title = title;
    }

    public String getTitle () {
        return this.title;
    }

}
