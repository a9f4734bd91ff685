/*
 * A Subtitle whose download URL is scraped with jsoup from the page stored in subtitleUrl.
 */
package com.talrotec.android.subloader.model;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SubsceneSubtitle extends Subtitle {

    private String subtitleUrl;

    public SubsceneSubtitle() {
    }

    public SubsceneSubtitle(String releaseName, String langIso) {
        super(releaseName, langIso);
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public void setSubtitleUrl(String subtitleUrl) {
        this.subtitleUrl = subtitleUrl;
    }

    @Override
    public String getUrlDownload() throws Exception {
        // subtitleUrl must be set first. This is a blocking fetch, and the href of the first
        // a#downloadButton element is prefixed with the site host. If no such element exists,
        // get(0) throws.
        final Document doc = Jsoup.connect(this.subtitleUrl).get();
        final Elements downLinkElt = doc.select("a#downloadButton");
        return "http://subscene.com" + downLinkElt.get(0).attr("href");
    }
}
