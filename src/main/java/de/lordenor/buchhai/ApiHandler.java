/*
 * Performs the app's two HTTP exchanges with the book API: download sends a GET and returns the
 * response body as text, and upload posts device details as a URL-encoded form. download keeps one
 * session cookie in the SharedPreferences file "Cookie", storing it from a response while none is
 * stored and sending it on later requests. BookDownloader.context must be set before the first
 * download, because the preferences are opened lazily from it. Both methods catch their I/O
 * failures and only print the stack trace, so callers get an empty or partial body, or nothing,
 * instead of an exception.
 */
package de.lordenor.buchhai;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Klasse zum Download von JSON-Daten und Hochladen der Nutzerinformationen
 */
class ApiHandler {

    // Cookie Vars
    private static SharedPreferences prefs;
    /**
     * Response header whose values are scanned for a cookie while none has been stored yet.
     */
    private static final String COOKIES_HEADER = "Set-Cookie";

    /**
     * Methode zum Download von JSON-Daten
     * @param strUrl URL mit Suchkriterien
     * @return JSON-Daten
     */
    public static String download(String strUrl){
        StringBuilder json = new StringBuilder("");
        HttpURLConnection conn = null;
        BufferedReader reader = null;

        // Cookie Vars
        if (prefs==null) {
            // Opened once and then shared by all later calls through the static field.
            prefs = BookDownloader.context.getSharedPreferences( "Cookie", Context.MODE_PRIVATE);
        }

        try {
            // URL aufrufen
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();

            // Cookie Aufbereitung
            if (!prefs.getString("Cookie","DEFAULT").equals("DEFAULT")) {
                // "DEFAULT" marks a missing value, so any other stored string is sent unchanged as
                // the Cookie request header.
                conn.setRequestProperty("Cookie", prefs.getString("Cookie","DEFAULT"));
                Log.d("Cookie", "Existed Cookie");
            } else {
                // Reading the header fields makes HttpURLConnection send the request and read the
                // response headers, so on this path the later connect() has no further effect and
                // the body read below belongs to this same request.
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);

                if(cookiesHeader != null) {
                    for (String cookie: cookiesHeader) {
                        // Only the part before the first ';' (the name=value pair) is kept; with
                        // several Set-Cookie values each overwrites the previous one, so the last
                        // is stored.
                        String[] cookieVar = cookie.split(";");
                        prefs.edit().putString("Cookie",cookieVar[0]).apply();
                        Log.d("Cookie", "New Cookie");
                    }
                }
            }

            // HTTP GET-Request
            conn.connect();

            // JSON-Daten lesen
            InputStream in = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a '\n' back and a non-empty
                // result always ends with one.
                json.append(line).append("\n");
            }
        } catch (Exception e) {
            // A failure ends the read early; json then holds the lines read so far, possibly none,
            // and that text is returned.
            e.printStackTrace();
        } finally {
            // Objekte trennen
            if (conn != null){
                conn.disconnect();
            }
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return json.toString();
    }

    /**
     * Methode zum Versand der Nutzerinformationen
     * @param android_id Geräte ID
     * @param manufacturer Hersteller
     * @param model Modell
     * @param version SDK-Version
     * @param fingerprint Fingerabdruck
     * @param date Datum/Zeit
     */
    public static void upload (String android_id, String manufacturer, String model, String version, String fingerprint, Date date){
        String charset = "UTF-8";

        try {
            // Each value is percent-encoded as UTF-8 so an '&' or '=' inside a field cannot split
            // the form; the date is sent in Date.toString form.
            String query = String.format("android_id=%s&manufacturer=%s&model=%s&version=%s&fingerprint=%s&date=%s",
                    URLEncoder.encode(android_id, charset),
                    URLEncoder.encode(manufacturer, charset),
                    URLEncoder.encode(model, charset),
                    URLEncoder.encode(version, charset),
                    URLEncoder.encode(fingerprint, charset),
                    URLEncoder.encode(date.toString(), charset));

            URL url = new URL(BookDownloader.url + "/api/register/android");
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setRequestMethod("POST");
            httpCon.setDoInput(true);
            httpCon.setDoOutput(true);
            httpCon.setRequestProperty("Accept-Charset", charset);
            httpCon.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset="+charset);
            httpCon.connect();

            OutputStream out = httpCon.getOutputStream();
            out.write(query.getBytes(charset));
            out.close();

            // Requesting the input stream completes the exchange and reads the status; the body is
            // not needed, so it is closed at once. An error status makes this call throw an
            // IOException, which goes to the catch below.
            httpCon.getInputStream().close();
            httpCon.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
