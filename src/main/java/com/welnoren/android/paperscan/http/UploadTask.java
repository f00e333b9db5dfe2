package com.welnoren.android.paperscan.http;

import java.util.List;
import com.welnoren.android.paperscan.utils.Constants;

public class UploadTask extends HttpTask  {
    private UploadOperations operation;

    /**
     * This task uploads the files
     * @param listener
     * @param files
     */
    public UploadTask(HttpService listener, List<String> files,String uri,String cookie){
        this.files = files;
        this.listener=listener;
        this.cookie=cookie;
        this.type=HttpType.FILE_UPLOAD;
        operation=UploadOperations.UPLOAD_FILE;
        // Used as the full upload URL, without a server prefix.
        this.url=uri;

    }


    /**
     * This method analyze the result of http call
     * If the retry fail only hide the progress dialog notify the error
     * If the retry sucess the cookies are save and the upload operation is retry
     * *@param result the result of the call
     *
     */
    @Override
    protected void parseResult(HttpResult result) {
        // Nothing is parsed after an upload. Only a successful RETRY_LOGIN result triggers a new
        // upload with the cookies it returned.
        if (operation.equals(UploadOperations.RETRY_LOGIN) && result.getStatus() == Constants.RESULT_OK){
            cookie=result.getCookie();
            this.type=HttpType.FILE_UPLOAD;
            // Switched back before httpCall so the nested parseResult does not start another
            // retry.
            this.operation=UploadOperations.UPLOAD_FILE;
            httpCall(cookie);
        }
    }

    @Override
    public String description() {
        return null;
    }

    private static enum UploadOperations {
        UPLOAD_FILE,
        RETRY_LOGIN
    }
}
