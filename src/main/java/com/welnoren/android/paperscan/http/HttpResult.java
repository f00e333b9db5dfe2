/*
 * Holds the outcome of one HTTP call as Http fills it and a task's parseResult adds to it: status,
 * raw body, response cookies as JSON text, one parsed value or a list of parsed objects, and an
 * error. setError also forces status to -1, which overrides any success status set earlier.
 */
package com.welnoren.android.paperscan.http;

import android.content.Context;

import com.welnoren.android.paperscan.utils.LoginErrorType;
import com.welnoren.android.paperscan.utils.PaperScanError;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult {
    private String data;
    /**
     * Negative on purpose, so getWelnorenVersion treats it as not yet computed.
     */
    public static final float InvalidWelnoRenVersion=-1.f;
    private int status;
    private String cookie="";
    private List<Object> parsedObjects;
    private String parsedValue;
    private PaperScanError error;
    private float welnorenVersion=InvalidWelnoRenVersion;

    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public String getCookie() {
        return cookie;
    }
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
    public String getParsedValue() {
        return parsedValue;
    }
    public void setParsedValue(String parsedValue) {
        this.parsedValue = parsedValue;
    }
    public void clearParsedObject(){
        if (this.parsedObjects!=null){
            this.parsedObjects.clear();
        }
    }

    /**
     * Add the object to the list of the parsed objects
     * @param object
     */
    public void addParsedObject(Object object){
        // Created on first add, so getParsedObject returns null until something is added, and
        // clearParsedObject keeps the list but empties it.
        if (this.parsedObjects==null){
            this.parsedObjects=new LinkedList<>();
        }
        this.parsedObjects.add(object);
    }
    public List<Object> getParsedObject() {
        return this.parsedObjects;
    }
    public void setError(PaperScanError.Domain domain, int code,String message) {
        this.status= -1;
        this.error =new PaperScanError(domain, code,message);
    }
    public String getError(Context context) {
        return (this.error!=null) ? this.error.getError(context) : null;
    }

    public LoginErrorType getErrorType() {
        return (this.error!=null) ?  this.error.getErrorType() : null;
    }

    /**
     * Takes the first three characters of Version as a float, so "7.1.2" gives 7.1. A body without
     * Version yields -1, and a body that is not JSON throws JSONException.
     */
    public float welnoRenVersionCalculated() throws JSONException {
        JSONObject jsonObject=new JSONObject(this.getData());
        if (jsonObject.has("Version")){
            return Float.parseFloat(jsonObject.getString("Version").substring(0,3));
        }
        else
            return HttpResult.InvalidWelnoRenVersion;
    }

    public Float getWelnorenVersion() throws JSONException {
        // A missing version stays at -1, so it is parsed again on every call.
        if (this.welnorenVersion<0)
            this.welnorenVersion= welnoRenVersionCalculated();
        return welnorenVersion;
    }
}
