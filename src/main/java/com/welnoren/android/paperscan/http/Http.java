/*
 * Runs blocking HTTP calls through OkHttp for the http tasks: a url-encoded form POST, a GET, and
 * a multipart upload of one or more PDF files, each returning an HttpResult. Each instance owns
 * one client whose CookieStore builds request cookies from the JSON cookie text given to the
 * constructor and records the latest response's cookies in lastCookies. Every call method clears
 * lastCookies, hands its Call to the listener so another thread can cancel it, then blocks on
 * execute. Only a 200 response with a body counts as success; anything else becomes an HTTP error
 * carrying the status code and body text.
 */
package com.welnoren.android.paperscan.http;

import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.ErrorLogger;
import com.welnoren.android.paperscan.utils.PaperScanError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Http {
    private OkHttpClient client=null;
    private CookieStore cookieStore;

    /**
     * The cookie argument is a JSON array in the format CookieStore.saveFromResponse writes, or an
     * empty string for no cookies; CookieStore parses it again on every request.
     */
    public Http(String cookie) throws Exception {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines, not headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        cookieStore=new CookieStore(cookie);
        // readTimeout bounds each wait for the server, not the whole call, so an upload that takes
        // longer than 10 seconds still completes while its bytes keep moving.
        client = new OkHttpClient.Builder()
                .cookieJar(cookieStore)
                .addInterceptor(logging)
                .connectTimeout(10, TimeUnit.SECONDS )
                .readTimeout(10, TimeUnit.SECONDS )
                .build();
    }

    /**
     * Null or empty headers and params are allowed; with no params the request is still a POST
     * with an empty form body. Failures while executing, such as a timeout or a cancelled call,
     * are thrown to the caller instead of being stored in the result.
     */
    public HttpResult postData(RequestListener listener, String uri, Map<String, String> params, Map<String, String> headers) throws Exception {
        HttpResult result=new HttpResult();
        Request.Builder builder = new Request.Builder()
                .url(uri);
        if (headers!=null && headers.size()>0){
            for (String key : headers.keySet())
            {
                // header() replaces any earlier value with the same name, so each key yields one
                // header.
                builder.header(key,headers.get(key));
            }
        }
        FormBody.Builder formBodyBuilder= new FormBody.Builder(StandardCharsets.UTF_8);
        if (params!=null && params.size()>0){
            for (String param : params.keySet())
            {
                formBodyBuilder.add(param,params.get(param));
            }
        }

        builder = builder.post(formBodyBuilder.build());
        Request req = builder.build();
        Call request= client.newCall(req);
        listener.setOnCancelRequest(client,request);
        // Cleared before executing so that the result's cookie holds only what saveFromResponse
        // records during this call.
        cookieStore.lastCookies="";
        // try-with-resources closes the response and frees its connection; the body can be read
        // only once, so it is read inside the block.
        try (Response response = request.execute()) {
            if (response.code()==200 && response.body()!=null){
                // Only exactly 200 succeeds; other 2xx codes such as 201 or 204 take the error
                // branch.
                result.setStatus(Constants.RESULT_OK);
                result.setData(response.body().string());
                result.setCookie(cookieStore.lastCookies);
            }
            else{
                result.setStatus(Constants.RESULT_ERROR);
                result.setError(PaperScanError.Domain.HTTP,response.code(),response.body() != null ? response.body().string() : "");
            }
        }
        return result;
    }


    /**
     * Same flow as postData, but with no request body.
     */
    public HttpResult getData(RequestListener listener,String uri,Map<String, String> headers) throws Exception {
        HttpResult result=new HttpResult();
        Request.Builder builder = new Request.Builder()
                .url(uri);
        if (headers!=null && headers.size()>0){

            for (String key : headers.keySet())
            {
                builder.header(key,headers.get(key));
            }
        }
        Request req = builder.build();
        Call request= client.newCall(req);
        listener.setOnCancelRequest(client,request);
        cookieStore.lastCookies="";
        try (Response response = request.execute()) {
            if (response.code()==200 && response.body()!=null){
                result.setStatus(Constants.RESULT_OK);
                result.setData(response.body().string());
                result.setCookie(cookieStore.lastCookies);
            }
            else{
                result.setStatus(Constants.RESULT_ERROR);
                result.setError(PaperScanError.Domain.HTTP,response.code(),response.body() != null ? response.body().string() : "");
            }
        }
        return result;
    }

    /**
     * Sends each path in files as its own POST, in list order. Each POST has a fixed fields.xml
     * part that tags the document source and a file part named after the last path segment, so
     * /sdcard/scan/a.pdf is sent as a.pdf. The index given to onNewDocumentStarted starts at 1.
     * Neither the response body nor cookies are copied into the result, and an exception on one
     * file stops the loop, so later files are not sent.
     */
    public HttpResult uploadFile(ProgressListener listener, String uri, List<String> files) throws Exception {
        HttpResult result=new HttpResult();
        Request.Builder builder = new Request.Builder()
                .url(uri);
        builder.header("Accept","application/json");
        int index=0;
        for (String file:files) {
            index++;
            listener.onNewDocumentStarted(index);
            MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            String fieldsXml = "<Document xmlns=\"http://dev.welnoren.com/schema/public/services/platform\"><Fields>" +
                    "<Field FieldName=\"DWWBDOCSOURCE\"><String>PaperScan</String></Field>" +
                            "</Fields></Document>";
            multiPartBuilder.addFormDataPart("fields", "fields.xml", RequestBody.create(fieldsXml,MediaType.parse("text/xml; charset=UTF-8")));

            // CountingRequestBody reports bytes written, and the listener also receives the file's
            // total length so it can compute a percentage.
            multiPartBuilder.addFormDataPart("file", file.substring(file.lastIndexOf("/") + 1), new CountingRequestBody(new File(file), "application/pdf",
                    new CountingRequestBody.ProgressListener() {
                        @Override
                        public void transferred(CountingRequestBody requestBody, long num) {
                            listener.transferred(requestBody.contentLength(),num);
                        }
                    }));
            // The same builder is reused, so post() replaces the previous file's body while the
            // URL and Accept header carry over.
            builder = builder.post(multiPartBuilder.build());
            Request req = builder.build();
            Call request= client.newCall(req);
            listener.setOnCancelRequest(client,request);
            cookieStore.lastCookies="";
            try (Response response = request.execute()) {
                // Status is set again for every file, so after the loop it holds the last file's
                // outcome.
                if (response.code()==200 && response.body()!=null){
                    result.setStatus(Constants.RESULT_OK);
                }
                else{
                    result.setStatus(Constants.RESULT_ERROR);
                    result.setError(PaperScanError.Domain.HTTP,response.code(),response.body() != null ? response.body().string() : "");
                }
            }
        }
        return result;
    }


    /**
     * Converts between OkHttp cookies and JSON objects with the keys name, value, domain, path and
     * httponly. loadForRequest reads this format and saveFromResponse writes it, so lastCookies
     * can be passed to a later Http constructor.
     */
    protected static class CookieStore implements CookieJar {
        /**
         * Used for every request and never updated from responses.
         */
        String cookie;
        CookieStore(String jsonCookie){
            this.cookie=jsonCookie;
        }

        /**
         * Null until a call method first clears it.
         */
        String lastCookies;

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // Keyed by name so that a repeated name yields one cookie; the url is not consulted,
            // so the same set is returned for every request.
            Map<String,Cookie> mapCookies=new HashMap<>();
            // An empty string means no cookies are sent.
            if (!this.cookie.isEmpty()){
                JSONArray jsonArray= null;
                try {
                    jsonArray = new JSONArray(this.cookie);

                    for (int index = 0; index < jsonArray.length(); index++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        String name =jsonObject.getString("name");
                        String value=jsonObject.getString("value");
                        Cookie.Builder builder=new Cookie.Builder();
                        builder.name(name);
                        builder.value(jsonObject.getString("value"));
                        builder.domain(jsonObject.getString("domain"));
                        builder.path(jsonObject.getString("path"));
                        if (jsonObject.getBoolean("httponly")){
                            builder.httpOnly();
                        }
                        // keep the cookie with the longest value when a name repeats
                        if (mapCookies.get(name)==null || mapCookies.get(name).value().length() < value.length())
                        mapCookies.put(jsonObject.getString("name"),builder.build());
                    }
                }catch (JSONException e) {
                    // The error is logged instead of thrown, so the request still goes out with
                    // the cookies parsed before the bad entry.
                    ErrorLogger.logError(e);
                }
            }
            return new ArrayList<>(mapCookies.values());
        }

        /**
         * Overwrites lastCookies with this response's cookies and does not merge them with earlier
         * ones. The cookie field is not changed, so cookies saved here are not sent on later
         * requests of this instance.
         */
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (Cookie cookie:cookies){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", cookie.name());
                    jsonObject.put("value", cookie.value());
                    jsonObject.put("domain", cookie.domain());
                    jsonObject.put("path", cookie.path());
                    jsonObject.put("httponly",cookie.httpOnly());
                    jsonArray.put(jsonObject);
                }
                lastCookies=jsonArray.toString();
            }
            catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }
    }

    /**
     * Adds upload progress: a 1-based document index before each file, then that file's total
     * bytes and the bytes sent so far.
     */
    public interface ProgressListener extends RequestListener {
        void onNewDocumentStarted(int index);

        void transferred(long totalBytes,long num);
    }

    /**
     * Receives the client and the Call just before the blocking execute, so the holder can cancel
     * it from another thread.
     */
    public interface RequestListener {
        void setOnCancelRequest(OkHttpClient client,Call request);
    }
}
