package com.welnoren.android.paperscan.http;

import android.os.AsyncTask;

import com.welnoren.android.paperscan.utils.ErrorLogger;
import com.welnoren.android.paperscan.utils.PaperScanError;

import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * The Task calls an uri and manages the result enabling executions in background
 */
public abstract class HttpTask extends AsyncTask<Void, Integer, Void> implements Http.ProgressListener {
    protected String url;
    protected HttpType type;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    protected List<String> files;
    protected String cookie="";
    protected HttpService listener;
    protected HttpResult result;
    private Call request;
    private OkHttpClient client;

    private int documentIndex=0;


    /**
     * This is the interface to implement and pass to the task ctor to receive the event of the task
     */
    public interface HttpService {

        void onHttpServiceStarted(HttpTask task);
        void onHttpServiceUpdate(HttpTask task,int percentage,int index);
        void onHttpServiceCompleted(HttpTask task,HttpResult result);
    }


    /**
     * call the onHttpServiceStarted for notify the callers by the start execution
     */
 @Override
    protected void onPreExecute() {
        if (this.listener!=null) {
            this.listener.onHttpServiceStarted(this);
        }
    }

    /**
     * method executed in the background
     * @param voids Parameters associated to the task
     * @return null
     */
 @Override
    protected Void doInBackground(Void... voids) {
       // Uses the cookie set by the subclass constructor, "" by default.
       httpCall(this.cookie);
        return null;
    }

    /**
     * Public so parseResult can chain another request on the same background thread. Each call
     * builds a new Http with the given cookie, replaces this.result and ends by parsing it.
     */
    public void httpCall(String cookie) {
        this.cookie = cookie;
        try {
            // choose the type of call
            switch (type) {
                case POST: {
                    this.result = new Http(cookie).postData(this, this.url, this.params, this.headers);
                    break;
                }
                case GET: {
                    this.result = new Http(cookie).getData(this, this.url, this.headers);
                    break;
                }
                case FILE_UPLOAD: {
                    this.result = new Http(cookie).uploadFile(this, this.url, this.files);
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception exc) {
            // Any exception, including a timeout or a cancelled call, becomes a CONNECTION_SETUP
            // error carrying the exception message.
            ErrorLogger.logError(exc);
            result=new HttpResult();
            result.setError(PaperScanError.Domain.CONNECTION_SETUP, 0, exc.getMessage());
        }
        // Runs for failed calls too, so each parseResult must check the status first.
        this.parseResult(this.result);
    }

    /**
     * It receives the event by the upload files and rims the event with the calculantion of the percentual
     * @param totalBytes
     * @param transferred
     */
    public void transferred(long totalBytes,long transferred){
        // e.g. 512 of 2048 bytes gives 0.25, published as 25.
        float percentage = ((float) transferred / totalBytes);
        // Called on the upload thread. onProgressUpdate then runs on the UI thread.
        publishProgress((int) (percentage * 100.f),this.documentIndex);
    }

    /**
     * manages the index of the fil tro upload
     * @param index
     */
    public void onNewDocumentStarted(int index){
        this.documentIndex=index;
    }

    /**
     * This method is called by the execution of the method publishProgress
     * It send the event to the listener
     * @param values where:
     * 0 is the percentage of the file
     * 1 is the index of the files
     */
 @Override
    protected void onProgressUpdate(Integer... values) {
        if (this.listener!=null) {
            this.listener.onHttpServiceUpdate(this,values[0],values[1]);
        }
    }


    @Override
    public void setOnCancelRequest(OkHttpClient client, Call request) {
        // Only the latest call is kept; each new request replaces the previous one.
        this.client=client;
        this.request=request;
    }

    public void cancelRequest(){
        // Does nothing until a request has been registered. cancelAll stops every call of that
        // client, which belongs only to this task's current Http.
        if (this.client!=null){
            try{
                this.request.cancel();
                this.client.dispatcher().cancelAll();
            }
            catch (Exception exc){
                ErrorLogger.logError(exc);
            }

        }
    }


    /**
     * It call in the post execution send the result to the listener
     * @param unused
     */
 @Override
    protected void onPostExecute(Void unused) {
        // Delivers this.result, which a chained call may have replaced.
        if (this.listener!=null) {
            this.listener.onHttpServiceCompleted(this,this.result);
        }
    }

    protected abstract void parseResult(HttpResult result);

    public abstract String description();

    /**
     * Contains the type of call
     */
    protected enum HttpType {
        GET,
        POST,
        FILE_UPLOAD
    }
}
