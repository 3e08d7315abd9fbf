/*
 * Turns a JSON response into a table of strings. readJson parses the text, takes the "result"
 * object and the array stored under the given key, and returns one row per array element. Each row
 * has 24 fixed columns, from title at index 0 to platform at index 23. Callers read fields by
 * column index, so the column order below is what they rely on.
 */
package de.lordenor.buchhai;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-Parser
 */
class JSONParser {

    /**
     * Parst einen JSON-Text und gibt die Einträge in einer Matrix zurück
     * @param s - JSON-Text
     * @param name - Zu parsender Name
     * @return - Array mit den geparsten Daten des JSON
     */
    public static String[] [] readJson(String s, String name) {
        // Stays null if parsing fails before the table is allocated, for example when s is not a
        // JSON object or has no "result" object or named array.
        String[] [] returnData = null;

        try {
            JSONObject jObject = new JSONObject(s);
            JSONObject main = jObject.getJSONObject("result");
            JSONArray arr = main.getJSONArray(name);

            // Every row gets 24 columns, matching indices 0 to 23 below; an empty array yields a
            // table with zero rows rather than null.
            returnData = new String[arr.length()][24];

            for (int i = 0; i < arr.length(); i++) {

                // Each getString throws JSONException for an absent key, which ends the whole
                // loop. With three elements and no "isbn" in the second, row 0 is full, row 1
                // holds columns 0 to 8 and row 2 holds only nulls.
                returnData[i][0] = arr.getJSONObject(i).getString("title");
                returnData[i][1] = arr.getJSONObject(i).getString("author");
                returnData[i][2] = arr.getJSONObject(i).getString("publisher");
                returnData[i][3] = arr.getJSONObject(i).getString("publicationDate");
                returnData[i][4] = arr.getJSONObject(i).getString("media");
                returnData[i][5] = arr.getJSONObject(i).getString("mediaFilter");
                returnData[i][6] = arr.getJSONObject(i).getString("format");
                returnData[i][7] = arr.getJSONObject(i).getString("description");
                returnData[i][8] = arr.getJSONObject(i).getString("asin");
                returnData[i][9] = arr.getJSONObject(i).getString("isbn");
                returnData[i][10] = arr.getJSONObject(i).getString("ean");
                returnData[i][11] = arr.getJSONObject(i).getString("firstEdition");
                returnData[i][12] = arr.getJSONObject(i).getString("dustJacket");
                returnData[i][13] = arr.getJSONObject(i).getString("signed");
                returnData[i][14] = arr.getJSONObject(i).getString("deeplink");
                returnData[i][15] = arr.getJSONObject(i).getString("imageUrl");
                returnData[i][16] = arr.getJSONObject(i).getString("price");
                returnData[i][17] = arr.getJSONObject(i).getString("shippingDe");
                returnData[i][18] = arr.getJSONObject(i).getString("total");
                returnData[i][19] = arr.getJSONObject(i).getString("currency");
                returnData[i][20] = arr.getJSONObject(i).getString("condition");
                returnData[i][21] = arr.getJSONObject(i).getString("sellerName");
                returnData[i][22] = arr.getJSONObject(i).getString("sellerCountry");
                returnData[i][23] = arr.getJSONObject(i).getString("platform");
            }
        } catch (JSONException e) {
            // The error is only printed, and the null or partly filled table is still returned to
            // the caller.
            e.printStackTrace();
        }

        return returnData;
    }
}
