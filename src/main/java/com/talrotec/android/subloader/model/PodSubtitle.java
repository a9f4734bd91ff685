/*
 * A Subtitle whose download URL is derived from its id by fetching a predownload page with jsoup
 * and rewriting the link found on it.
 */
package com.talrotec.android.subloader.model;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PodSubtitle extends Subtitle {

    public PodSubtitle() {
    }

    public PodSubtitle(String releaseName, String langIso) {
        super(releaseName, langIso);
    }

    @Override
    public String getUrlDownload() throws Exception {
        // Example: id "42" gives "/ppodnapisi/predownload/i/42". The first anchor whose href
        // contains that path has "predownload" replaced by "download". If no anchor matches,
        // get(0) throws. The fetch is blocking network I/O.
        String downLink = "/ppodnapisi/predownload/i/" + getId();
        final String urlDlPage = "http://www.podnapisi.net" + downLink;

        final Document doc = Jsoup.connect(urlDlPage).get();
        final Elements links = doc.select("a[href*=" + downLink + "]");

        final String href = links.get(0).attr("href").replaceAll("predownload", "download");

        return "http://www.podnapisi.net" + href;
    }
}
