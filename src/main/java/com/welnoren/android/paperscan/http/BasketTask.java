package com.welnoren.android.paperscan.http;

import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.PaperScanError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the baskets in two GET calls made by the same task. The first gets the organization
 * list, the second the file cabinets of the organization whose name matches. The baskets end up in
 * the result of the second call.
 */
public class BasketTask extends HttpTask {
    private final String server;
    private BasketOperations operation;
    private final String organizationName;

    /**
     * This task retrieve the baskets
     * @param listener
     * @param server
     * @param uri
     * @param organizationName
     * @param cookie
     */
    public BasketTask(HttpService listener, String server,String uri,String organizationName,String cookie) {
        this.server = server;
        // Starts as server + uri. Once the filecabinets link is found it becomes server + that
        // link's href, so href must be relative to server.
        this.url = server + uri;
        this.type = HttpType.GET;
        this.listener = listener;
        this.cookie = cookie;
        this.organizationName = organizationName;
        operation= BasketOperations.GET_ORGANIZATIONS;
        //Accept: application/json
        headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
    }

    /**
     * {@inheritDoc}
     *  This task is composed by two steps
     * 1- Call the uri DWOnline/restapi/organization (passed in the ctor) to retrieve the organization list in format json;
     * 2- Parse the organization list to retrieve the uri of filecabinet for the correct organization
     * 3- Call the uri uri DWOnline/restapi/filecabinet and parse to retrieve the baskets
     * @param result the result of the call
     *
     */
    @Override
    protected void parseResult(HttpResult result) {
        // parseResult also runs after the nested call made from parseOrganizations. By then
        // operation is GET_BASKETS, so the second response goes to parseBaskets.
        switch (operation) {
            case GET_ORGANIZATIONS:
                this.parseOrganizations(result.getData());
                break;
            case GET_BASKETS:
                this.parseBaskets(result.getData());
                break;
            default:
                break;
        }
    }


    private void parseOrganizations(String json)
    {
        //the first time allow to retrieve the uri of filecabinet
        if (result.getStatus()==Constants.RESULT_OK){
            try {
                JSONArray jsonArray = (new JSONObject(json)).getJSONArray("Organization");
                // iterate organizations for name
                for (int i = 0; i < jsonArray.length() && !operation.equals(BasketOperations.GET_BASKETS); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if (jsonObject.getString("Name").equalsIgnoreCase(organizationName)) {
                        JSONArray links = jsonObject.getJSONArray("Links");
                        for (int ii = 0; ii < links.length() && !operation.equals(BasketOperations.GET_BASKETS) ; ii++) {
                            JSONObject json_href=links.getJSONObject(ii);
                            String file_cabinet="filecabinets";

                            if(json_href.getString("rel").equals(file_cabinet)) {
                                operation=BasketOperations.GET_BASKETS;
                                // calculate the url server+uri
                                this.url = server+json_href.getString("href");
                            }
                        }
                    }
                }
                // httpCall replaces this.result with the baskets response and parses it before
                // returning here.
                if (operation.equals(BasketOperations.GET_BASKETS)) {
                    // need to retrieve the baskets with a new call
                    // so execute the new call
                    httpCall(this.cookie);
                }
                else{
                    // No matching organization or no filecabinets link gives a parsing error with
                    // code 0.
                    result.setError(PaperScanError.Domain.PARSING, 0, null);
                }
            }
            catch (Exception exc){
                result.setError(PaperScanError.Domain.PARSING, 0, null);
            }
        }

    }

    private void parseBaskets(String json)
    {
        if (result.getStatus()==Constants.RESULT_OK){
            try {
                //list of file cabinets
                JSONArray jsonArray = (new JSONObject(json)).getJSONArray("FileCabinet");
                // iterate file cabinets keeping only the baskets
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // An entry without IsBasket is skipped. A basket missing Id, Name, Color or
                    // Default throws, which turns the whole result into a parsing error; baskets
                    // added before it stay in the list.
                    if (jsonObject.has("IsBasket") && jsonObject.getBoolean("IsBasket")) {
                        Basket basket = new Basket(jsonObject.getString("Id"), jsonObject.getString("Name"),jsonObject.getString("Color"),jsonObject.getBoolean("Default"));
                        // the result can have more then one Basket
                        // the result hold the list of baskets
                        result.addParsedObject(basket);
                    }
                }

            }
            catch (Exception exc) {
                result.setError(PaperScanError.Domain.PARSING, 0, null);
            }
        }

    }


    /**
     * The class contains two operation one for every step of task
     */
    private static enum BasketOperations {
        GET_ORGANIZATIONS,
        GET_BASKETS
    }
    @Override
    public String description() {
        return null;
    }
}
