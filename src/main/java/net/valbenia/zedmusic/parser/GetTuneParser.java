package net.valbenia.zedmusic.parser;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import net.valbenia.zedmusic.model.OnlineTrack;

public class GetTuneParser {

    /**
     * Returns null when the page cannot be loaded or shows no tracks. Otherwise the list holds one
     * entry per track.
     */
    public ArrayList<OnlineTrack> searchTracks(String q, int page) {

        String query=q;
        // Runs of whitespace become "+", so "a  b c" gives "a+b+c". A query of only whitespace
        // splits into no parts and goes through unchanged.
        // Each word is percent-encoded, so "a&b #1" gives "a%26b+%231".
        String[] parts = query.split("\\s+");
        String d="";
        if(parts.length>0){
            d=Uri.encode(parts[0]);
            for(int l=1;l<parts.length;l++) d+="+"+Uri.encode(parts[l]);
        }else{
            d=query;

        }
        String url = String.format("http://get-tune.cc/search/f/%s/page/%d/", d, page);


        org.jsoup.nodes.Document doc = null;
        try {
            // Blocking network call. The caller must not run this on the main thread.
            doc = org.jsoup.Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (doc != null) {
            Elements playlist = doc.getElementsByClass("playlist");
            if (playlist.size() > 0) {
                Elements tracks = playlist.get(0).getElementsByClass("track");
                if (tracks.size() > 0) {
                    ArrayList<OnlineTrack> resultList = new ArrayList();

                    for (Element track : tracks) {
                        String durl = "";
                        String dur = "";
                        String name;
                        String tname = "";
                        durl = track.attr("data-mp3");

                        Elements w = track.getElementsByClass("playlist-duration");

                        if (w.size() > 0) dur = w.get(0).text();

                        // A name block needs at least two entries. Index 0 becomes the artist and
                        // index 1 the title; a block with fewer counts as missing.
                        w = track.getElementsByClass("playlist-name");
                        if (w.size() > 0 && w.get(0).getElementsByTag("a").size() > 1) {
                            Elements bt = w.get(0).getElementsByTag("a");
                            tname = bt.get(0).text();
                            name = bt.get(1).text();
                        } else {
                            // A missing name or duration leaves an empty string, never null.
                            tname = "";
                            name = "";
                        }
                        OnlineTrack entry = new OnlineTrack();
                        entry.source = "gettune";
                        entry.artist = tname;
                        entry.title = name;
                        entry.url = durl;
                        entry.duration = dur;
                        resultList.add(entry);
                    }
                    return resultList;
                }
            }

        }

        return null;


    }

}
