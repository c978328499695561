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

    /**
     * Returns null when the page has no track list. A list where every track is banned returns an
     * empty list.
     */
    public ArrayList<OnlineTrack> searchTracks(String q, int page) {

        String query=q;
        // Runs of whitespace become "+", so "a  b" gives "a+b". A query of only whitespace splits
        // into no parts and goes through unchanged.
        // Each word is percent-encoded, so "a&b #1" gives "a%26b+%231".
        String[] parts = query.split("\\s+");
        String d="";
        if(parts.length>0){
            d=Uri.encode(parts[0]);
            for(int l=1;l<parts.length;l++) d+="+"+Uri.encode(parts[l]);
        }else{
            d=query;

        }
        String url = String.format("http://zaycev.net/search.html?query_search=%s&page=%d", d, page);


        org.jsoup.nodes.Document doc = null;
        try {
            // Blocking network call. The loop below adds one more request per track, so run this
            // off the main thread.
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
                        JsonLoader jl=new JsonLoader();

                        for (Element track : tracks) {



                            // Banned tracks are skipped and leave no entry.
                            if(track==null || track.getElementsByClass("track-is-banned").size()>0) continue;

                            String durl = "";
                            String dur = "";
                            String name;
                            String tname = "";
                            durl = track.attr("data-url");

                            // The track's data-url only leads to a JSON document. The playable
                            // address is that document's "url" field.
                            JSONObject obj=jl.fetchJson("http://zaycev.net"+durl);

                            String url2="";

                            try {
                                // A failed fetch returns null, which makes this throw. The
                                // exception is caught and url stays "".
                                url2=obj.getString("url");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            Elements w = track.getElementsByClass("musicset-track__duration");

                            if (w.size() > 0) dur = w.get(0).text().trim();

                            // Here tname holds the title and name holds the artist. The mapping
                            // below depends on that.
                            w = track.getElementsByClass("musicset-track__track-name");
                            if (w.size() > 0 && w.get(0).getElementsByTag("a").size() > 0) {
                                Elements bt = w.get(0).getElementsByTag("a");
                                tname = bt.get(0).text().trim();
                            } else {
                                tname = "";

                            }
                            w = track.getElementsByClass("musicset-track__artist");
                            if (w.size() > 0 && w.get(0).getElementsByTag("a").size() > 0) {
                                Elements bt = w.get(0).getElementsByTag("a");
                                name = bt.get(0).text().trim();
                            } else {

                                name = "";
                            }
                            OnlineTrack entry = new OnlineTrack();
                            entry.source = "zaycev";
                            entry.artist = name;
                            entry.title = tname;
                            entry.url = url2;
                            entry.duration = dur;

                            // Set to empty, so these fields are never null for this source.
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
