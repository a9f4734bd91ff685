/*
 * Searches Subscene for subtitles matching a video by scraping its release search page. The work
 * runs lazily inside Observable.fromCallable, so the HTTP request and the parsing happen on
 * subscription, and any network, encoding or parsing exception reaches the subscriber as onError.
 * The video's searchable file name is the query, and up to three preferred languages travel as a
 * cookie. Each table row of the result page becomes one SubsceneSubtitle with its link, id,
 * language, release name and hearing-impaired flag.
 */
package com.talrotec.android.subloader.data.subtitles.sources;

import com.talrotec.android.subloader.data.LanguageMapping;
import com.talrotec.android.subloader.data.subtitles.SubtitleSearchApiSource;
import com.talrotec.android.subloader.model.SubsceneSubtitle;
import com.talrotec.android.subloader.model.Subtitle;
import com.talrotec.android.subloader.model.Video;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rx.Observable;

public class SubsceneApi implements SubtitleSearchApiSource {

    public static final String ENDPOINT = "http://subscene.com";

    @Override
    public Observable<List<Subtitle>> searchSubtitles(final Video video, final String[] langs) {
        return Observable.fromCallable(new Callable<List<Subtitle>>() {
            @Override
            public List<Subtitle> call() throws Exception {
                List<Subtitle> subs = new ArrayList<>();

                String url = String.format("%s/subtitles/release?q=%s&r=true", ENDPOINT,
                        URLEncoder.encode(video.getSearchableFileName(), "UTF-8"));

                // Only the first three languages are sent: five requested languages give an array
                // of three, one gives one, and none give an empty array.
                String[] first3Langs = new String[Math.min(langs.length, 3)];
                System.arraycopy(langs, 0, first3Langs, 0, first3Langs.length); // get the first 3 elements

                String langsCsv = LanguageMapping.getInstance().scLangList(first3Langs);

                Document doc = Jsoup.connect(url)
                        .cookie("LanguageFilter", langsCsv)
                        .timeout(30 * 1000)
                        .get();

                Elements subtitles = doc.select("div.content table tbody tr");
                for (Element subtitleTr : subtitles) {
                    SubsceneSubtitle sub = new SubsceneSubtitle();

                    // For an href such as /subtitles/name/english/123, the full URL is the
                    // endpoint plus that path and the id is 123. A row without a link gives an
                    // empty href, so the URL is just the endpoint and the id is empty.
                    String subtitleUrl = subtitleTr.select("td.a1 a").attr("href");
                    sub.setSubtitleUrl(ENDPOINT + subtitleUrl);

                    // uses the last segment of the subtitle URL as Id
                    sub.setId(subtitleUrl.substring(subtitleUrl.lastIndexOf('/') + 1));

                    // the first span has the language
                    String langFull = subtitleTr.select("td.a1 span:eq(0)").text().trim();

                    sub.setLangIso(LanguageMapping.getInstance().fullToIso(langFull));

                    // the second span has the release full name
                    String releaseName = subtitleTr.select("td.a1 span:eq(1)").text().trim();
                    sub.setReleaseName(releaseName);
                    sub.setTitle(releaseName);

                    // A row counts as hearing-impaired when it holds any td.a41 cell.
                    sub.setIsHearingImpaired(subtitleTr.select("td.a41").size() > 0);

                    subs.add(sub);
                }

                return subs;
            }
        });
    }
}
