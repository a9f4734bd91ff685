/*
 * Turns a Podnapisi XML search response into PodSubtitle objects through SAX callbacks.
 * startElement opens a subtitle at each subtitle element, and endElement fills its fields from the
 * text gathered by characters. A subtitle is kept only if its title words pass the file-name check
 * and, when the file name gives a season and episode, those match exactly. startDocument must run
 * first, as it creates the list and text buffer.
 */
package com.talrotec.android.subloader.data.subtitles.sources;

import com.talrotec.android.subloader.Utils;
import com.talrotec.android.subloader.data.LanguageMapping;
import com.talrotec.android.subloader.model.PodSubtitle;
import com.talrotec.android.subloader.model.Subtitle;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PodHandler extends DefaultHandler {
    private List<Subtitle> subtitles;
    private PodSubtitle currentSubtitle;
    private StringBuilder builder;
    /**
     * Cleared by any failed title, season or episode check, and set back to true at each subtitle
     * start.
     */
    private boolean keepSubtitle = true;
    private Integer season = null;
    private Integer episode = null;
    private String videoFileName;

    public PodHandler(String videoFileName) {
        this.videoFileName = videoFileName;
        // When the file name yields exactly two parts, e.g. "2" and "5", they become the season
        // and episode checked against tvSeason and tvEpisode. Otherwise both stay null and those
        // checks are skipped.
        String[] seasonEp = Utils.getTvShowSeasonEp(this.videoFileName);
        if (seasonEp != null && seasonEp.length == 2) {
            season = Integer.parseInt(seasonEp[0]);
            episode = Integer.parseInt(seasonEp[1]);
        }
    }

    public List<Subtitle> getSubtitles(){
        return subtitles;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // An element's text can arrive in several chunks, so chunks are appended and read only at
        // the element's end.
        builder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        // Elements before the first subtitle are ignored, and their text stays in the buffer until
        // that subtitle's start clears it.
        if (currentSubtitle != null) {
            if (localName.equalsIgnoreCase("release")) {
                currentSubtitle.setReleaseName(builder.toString().trim());
            } else if (localName.equalsIgnoreCase("title")) {
                // The result of Utils.containsWords on the file name and the title's
                // space-separated words is ANDed into keepSubtitle.
                currentSubtitle.setTitle(builder.toString().trim());
                //If the title in search string and title from dom contain same word
                keepSubtitle &= Utils.containsWords(videoFileName, builder.toString().trim().split(" "));
            } else if (localName.equalsIgnoreCase("languageId")) {
                currentSubtitle.setLangIso(LanguageMapping.getInstance().podIdToIso(builder.toString().trim()));
            } else if (localName.equalsIgnoreCase("id")) {
                currentSubtitle.setId(builder.toString().trim());
            } else if (localName.equalsIgnoreCase("flags")) {
                currentSubtitle.setIsHearingImpaired(builder.toString().trim().contains("n"));
            } else if (season != null && localName.equalsIgnoreCase("tvSeason")) {
                //Test strict correspondance between the season in search string and season in the dom
                keepSubtitle &= Integer.parseInt(builder.toString().trim()) == season;
            } else if (episode != null && localName.equalsIgnoreCase("tvEpisode")) {
                //Test strict correspondance between the episode in search string and episode in the dom
                keepSubtitle &= Integer.parseInt(builder.toString().trim()) == episode;
            } else if (localName.equalsIgnoreCase("subtitle")) {
                // The season and episode checks above are strict: season 2 from the file name
                // against tvSeason 3 clears the flag, and a non-numeric value throws
                // NumberFormatException, ending the parse. A rejected subtitle is dropped, and the
                // next startElement resets the flag.
                if (keepSubtitle) {
                    //We finished parsing the subtitle and it is not rejected
                    subtitles.add(currentSubtitle);
                    keepSubtitle = true;
                }
            }

            // Clearing after every element stops one field's text from leaking into the next.
            builder.setLength(0);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        subtitles = new ArrayList<>();
        builder = new StringBuilder();
        keepSubtitle = true;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        if (localName.equalsIgnoreCase("subtitle")) {
            currentSubtitle = new PodSubtitle();
            builder.setLength(0);
            keepSubtitle = true;
        }
    }

}
