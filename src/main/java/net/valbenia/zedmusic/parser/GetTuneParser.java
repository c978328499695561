package net.valbenia.zedmusic.parser;

import java.io.IOException;
import java.util.ArrayList;

import org.a.c.i;
import org.a.e.c;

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
        String[] parts = query.split("\\s+");
        String d="";
        if(parts.length>0){
            d=parts[0];
            for(int l=1;l<parts.length;l++) d+="+"+parts[l];
        }else{
            d=query;

        }
        String url = String.format("http://get-tune.cc/search/f/%s/page/%d/", d, page);


        org.a.c.g doc = null;
        try {
            // Blocking network call. The caller must not run this on the main thread.
            doc = org.a.c_2.a(url).a();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (doc != null) {
            c playlist = doc.h("playlist");
            if (playlist.size() > 0) {
                c tracks = playlist.get(0).h("track");
                if (tracks.size() > 0) {
                    ArrayList<OnlineTrack> resultList = new ArrayList();

                    for (i track : tracks) {
                        String durl = "";
                        String dur = "";
                        String name;
                        String tname = "";
                        durl = track.c("data-mp3");

                        c w = track.h("playlist-duration");

                        if (w.size() > 0) dur = w.get(0).C();

                        // A name block needs at least two entries. Index 0 becomes the artist and
                        // index 1 the title.
                        w = track.h("playlist-name");
                        if (w.size() > 0) {
                            c bt = w.get(0).g("a");
                            tname = bt.get(0).C();
                            name = bt.get(1).C();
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
