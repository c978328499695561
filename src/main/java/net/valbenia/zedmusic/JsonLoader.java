/*
 * Downloads a URL's body and parses it as one JSON object, giving null when any step fails;
 * ZaycevParser uses it to resolve each search result's play URL.
 */
package net.valbenia.zedmusic;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class JsonLoader {

    /**
     * Blocking network read, so it must not run on Android's main thread. Lines are joined with no
     * separator, which JSON parsing tolerates because newlines between tokens are only whitespace.
     */
    public JSONObject fetchJson(String url) {
        BufferedReader bufferedReader = null;
        JSONObject jObject;
        try {
            URLConnection con = (new URL(url)).openConnection();

            bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line = null;
            StringBuffer buffer = new StringBuffer();
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            jObject = new JSONObject(buffer.toString());
        } catch (Exception e) {
            Log.e("App", "yourDataTask", e);
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jObject;
    }

}
