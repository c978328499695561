/*
 * Searches zaycev.net and builds an OnlineTrack for each result, resolving each result's playable
 * URL with a separate JSON request. The HTML results page is fetched with jsoup, then the code
 * narrows to the first "search-page__tracks" block, its first "musicset-track-list__items" list
 * and the "musicset-track" entries in it. For every unbanned entry, JsonLoader fetches the JSON
 * behind its data-url, one request after another, so a page of N tracks makes N+1 blocking
 * requests and must run off the main thread. It returns null when the page fails or has no tracks;
 * if all entries are banned it returns an empty list.
 */
package net.valbenia.zedmusic.parser;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import net.valbenia.zedmusic.JsonLoader;
import net.valbenia.zedmusic.model.OnlineTrack;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.json.JSONObject;

public class ZaycevParser {

    public ArrayList<OnlineTrack> searchTracks(String query, int page) {

        // Runs of whitespace become "+", so "a  b" gives "a+b". A query of only whitespace splits
        // into no parts and goes through unchanged.
        // Each word is percent-encoded, so "a&b #1" gives "a%26b+%231".
        String[] parts = query.split("\\s+");
        String encodedQuery="";
        if(parts.length>0){
            encodedQuery=Uri.encode(parts[0]);
            for(int i=1;i<parts.length;i++) encodedQuery+="+"+Uri.encode(parts[i]);
        }else{
            encodedQuery=query;

        }
        String url = String.format("http://zaycev.net/search.html?query_search=%s&page=%d", encodedQuery, page);


        org.jsoup.nodes.Document doc = null;
        try {
            // Connection failures and HTTP error statuses throw IOException, which leaves doc null
            // and makes the method return null.
            doc = org.jsoup.Jsoup.connect(url)
                    .get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (doc != null) {


            Elements items = doc.getElementsByClass("search-page__tracks");
            if (items.size() > 0) {

                Elements lists = items.get(0).getElementsByClass("musicset-track-list__items");
                if (lists.size() > 0) {

                    Elements tracks = lists.get(0).getElementsByClass("musicset-track");
                    if (tracks.size() > 0) {
                        ArrayList<OnlineTrack> resultList = new ArrayList();
                        // One loader serves all tracks on the page.
                        JsonLoader jsonLoader=new JsonLoader();

                        for (Element track : tracks) {



                            // Banned entries are left out, so the list can be shorter than the
                            // page's track count, or empty.
                            if(track==null || track.getElementsByClass("track-is-banned").size()>0) continue;

                            String dataUrl = "";
                            String duration = "";
                            String artist;
                            String title = "";
                            // A relative path, joined to the site host below; a missing attribute
                            // gives "" and a request to the site root.
                            dataUrl = track.attr("data-url");

                            JSONObject obj=jsonLoader.fetchJson("http://zaycev.net"+dataUrl);

                            String trackUrl="";

                            // When fetchJson returned null, getString throws NullPointerException;
                            // a JSON object without "url" throws JSONException. Both are caught,
                            // so the track is still added, with an empty URL.
                            try {
                                trackUrl=obj.getString("url");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            Elements blocks = track.getElementsByClass("musicset-track__duration");

                            // Trimmed here, unlike the other parser, so surrounding whitespace in
                            // the markup is dropped.
                            if (blocks.size() > 0) duration = blocks.get(0).text().trim();

                            blocks = track.getElementsByClass("musicset-track__track-name");
                            // One link is enough here: the title comes from the first link of the
                            // name block, and the artist comes from a separate block below.
                            if (blocks.size() > 0 && blocks.get(0).getElementsByTag("a").size() > 0) {
                                Elements links = blocks.get(0).getElementsByTag("a");
                                title = links.get(0).text().trim();
                            } else {
                                title = "";

                            }
                            blocks = track.getElementsByClass("musicset-track__artist");
                            if (blocks.size() > 0 && blocks.get(0).getElementsByTag("a").size() > 0) {
                                Elements links = blocks.get(0).getElementsByTag("a");
                                artist = links.get(0).text().trim();
                            } else {

                                artist = "";
                            }
                            OnlineTrack entry = new OnlineTrack();
                            entry.source = "zaycev";
                            entry.artist = artist;
                            entry.title = title;
                            entry.url = trackUrl;
                            entry.duration = duration;

                            // Set to "" for this source, where the other parser leaves them null.
                            entry.extraInfo = "";
                            entry.extraDetails = "";
                            resultList.add(entry);
                        }
                        return resultList;
                    }
                }

            }

        }

        return null;


    }

}
