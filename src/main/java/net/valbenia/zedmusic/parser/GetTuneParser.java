/*
 * Searches get-tune.cc for a query and page number by fetching the HTML results page with jsoup
 * and turning each "track" entry of the first "playlist" element into an OnlineTrack. The call
 * blocks on the network, so on Android it must run off the main thread. It returns null when the
 * page cannot be fetched or has no playlist or tracks; otherwise it returns the tracks in page
 * order.
 */
package net.valbenia.zedmusic.parser;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import net.valbenia.zedmusic.model.OnlineTrack;

public class GetTuneParser {

    public ArrayList<OnlineTrack> searchTracks(String query, int page) {

        // Runs of whitespace become "+", so "a  b c" gives "a+b+c". A query of only whitespace
        // splits into no parts and goes through unchanged.
        // Each word is percent-encoded, so "a&b #1" gives "a%26b+%231".
        String[] parts = query.split("\\s+");
        String encodedQuery="";
        // Leading whitespace leaves an empty first part, so " rock" gives "+rock".
        if(parts.length>0){
            encodedQuery=Uri.encode(parts[0]);
            for(int i=1;i<parts.length;i++) encodedQuery+="+"+Uri.encode(parts[i]);
        }else{
            encodedQuery=query;

        }
        String url = String.format("http://get-tune.cc/search/f/%s/page/%d/", encodedQuery, page);


        org.jsoup.nodes.Document doc = null;
        try {
            // jsoup reports connection failures and HTTP error statuses as IOException, which
            // leaves doc null and makes the method return null.
            doc = org.jsoup.Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (doc != null) {
            // Only the first playlist on the page is read; any later ones are ignored.
            Elements playlist = doc.getElementsByClass("playlist");
            if (playlist.size() > 0) {
                Elements tracks = playlist.get(0).getElementsByClass("track");
                if (tracks.size() > 0) {
                    // Every track element becomes one entry, so a returned list is never empty; a
                    // search with no results gives null instead.
                    ArrayList<OnlineTrack> resultList = new ArrayList();

                    for (Element track : tracks) {
                        String trackUrl = "";
                        String duration = "";
                        String title;
                        String artist = "";
                        // jsoup returns "" for a missing attribute, so such a track keeps an empty
                        // URL rather than being skipped.
                        trackUrl = track.attr("data-mp3");

                        Elements blocks = track.getElementsByClass("playlist-duration");

                        // Duration stays the text shown on the page; it is not parsed into a
                        // number.
                        if (blocks.size() > 0) duration = blocks.get(0).text();

                        // A name block needs at least two entries. Index 0 becomes the artist and
                        // index 1 the title; a block with fewer counts as missing.
                        blocks = track.getElementsByClass("playlist-name");
                        if (blocks.size() > 0 && blocks.get(0).getElementsByTag("a").size() > 1) {
                            Elements links = blocks.get(0).getElementsByTag("a");
                            artist = links.get(0).text();
                            title = links.get(1).text();
                        } else {
                            artist = "";
                            title = "";
                        }
                        // extraInfo and extraDetails are not set here, so they stay null for this
                        // source.
                        OnlineTrack entry = new OnlineTrack();
                        entry.source = "gettune";
                        entry.artist = artist;
                        entry.title = title;
                        entry.url = trackUrl;
                        entry.duration = duration;
                        resultList.add(entry);
                    }
                    return resultList;
                }
            }

        }

        return null;


    }

}
