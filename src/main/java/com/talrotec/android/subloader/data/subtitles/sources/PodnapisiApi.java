/*
 * Searches Podnapisi for subtitles. The interface search goes by file name: it fills a legacy
 * search URL with the encoded name and Podnapisi language ids, fetches the XML over HTTP and
 * parses it with PodHandler. The static searchByHash uses XML-RPC instead, opening a session,
 * authenticating, setting language filters and looking up the hash. Both are deferred until
 * subscription, and errors are logged and emitted as onError.
 */
package com.talrotec.android.subloader.data.subtitles.sources;

import android.text.TextUtils;
import android.util.Log;

import com.talrotec.android.subloader.data.LanguageMapping;
import com.talrotec.android.subloader.data.subtitles.SubtitleSearchApiSource;
import com.talrotec.android.subloader.model.PodSubtitle;
import com.talrotec.android.subloader.model.Subtitle;
import com.talrotec.android.subloader.model.Video;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.functions.Func0;

public class PodnapisiApi implements SubtitleSearchApiSource {
    /**
     * %s1 and %s2 are placeholders swapped by plain String.replace, not String.format.
     */
    private static final String POD_URL_BY_NAME = "http://podnapisi.net/subtitles/search/old?sK=%s1"
            + "&lang=2&sJ=%s2&sXML=1";

    public static final String POD_URL_DL_1 = "http://www.podnapisi.net";
    public static final String POD_URL_DL_2 = "/ppodnapisi/predownload/i/";

    private static final String TAG = PodnapisiApi.class.getSimpleName();
    private static final String POD_URL_XMLRPC = "http://ssp.podnapisi.net:8000/RPC2/";
    private static final String USER_AGENT = "android.subloader";
    public static String currentUrl = "";

    @Override
    public Observable<List<Subtitle>> searchSubtitles(Video video, String[] langs) {
        // Only the name search runs here, and the video hash is not used.
        return searchByName(video.getSearchableFileName(), langs);
    }

    public static Observable<List<Subtitle>> searchByHash(final String videoHash, final String[] langs) {
        return Observable.defer(new Func0<Observable<List<Subtitle>>>() {
            @Override
            public Observable<List<Subtitle>> call() {
                try {
                    List<Subtitle> subs = new ArrayList<>();
                    XMLRPCClient client = new XMLRPCClient(new URL(POD_URL_XMLRPC));
                    // initiate returns the session id that every later call passes as its first
                    // argument.
                    HashMap<String, Object> init = (HashMap<String, Object>) client.call("initiate", USER_AGENT);
                    String session = (String) init.get("session");
                    String username = "";
                    String passwordSha256 = "";
                    HashMap<String, Object> auth = (HashMap<String, Object>) client.call("authenticate", session, username, passwordSha256);
                    System.out.println(auth);
                    // Each ISO code is mapped to a Podnapisi id, keeping the order.
                    String[] languagesPod = new String[langs.length];
                    for(int i=0; i<langs.length; i++){
                        languagesPod[i] = LanguageMapping.getInstance().isoToPodId(langs[i]);
                    }
                    client.call("setFilters"
                            , session
                            , true
                            , languagesPod);
                    // The status is compared with the integer 200. Any other value skips the
                    // search and emits an empty list.
                    if (!auth.get("status").equals(200)) {
                        System.err.println("Authentication KO");
                    } else {
                        // The hash is sent as a one-element list, and the results map is keyed by
                        // that same hash.
                        HashMap<String, Object> search = (HashMap<String, Object>) client.call("search", session
                                , Collections.singletonList(videoHash));
                        HashMap<String, Object> results = (HashMap<String, Object>) search.get("results");
                        HashMap<String, Object> hashResult = (HashMap<String, Object>) results.get(videoHash);
                        // No entry for the hash means no hits, which gives an empty list.
                        if(hashResult != null) {
                            Object[] subtitles = (Object[]) hashResult.get("subtitles");
                            HashMap<String, Object> subRes;
                            for (Object sub : subtitles) {
                                subRes = (HashMap<String, Object>) sub;

                                PodSubtitle subtitle = new PodSubtitle();
                                subtitle.setLangIso((String) subRes.get("lang"));
                                String releaseName = (String) subRes.get("release");
                                // An empty release name falls back to the movie title given for
                                // the hash.
                                if (TextUtils.isEmpty(releaseName))
                                    releaseName = (String) hashResult.get("movieTitle");
                                subtitle.setReleaseName(releaseName.trim());
                                subtitle.setId(subRes.get("id").toString().trim());
                                // An "n" in the flags string marks hearing impaired, as in
                                // PodHandler.
                                subtitle.setIsHearingImpaired(((String) subRes.get("flags")).contains("n"));
                                // Every hash hit is marked synced.
                                subtitle.setIsSynced(true);
                                subs.add(subtitle);
                            }
                        }
                    }
                    return Observable.just(subs);
                } catch (MalformedURLException | XMLRPCException e) {
                    Log.e(TAG, "Authentication KO: ", e);
                    return Observable.error(e);
                }
            }
        });

    }

    private static Observable<List<Subtitle>> searchByName(final String videoFileName, final String[] langs) {
        return Observable.defer(new Func0<Observable<List<Subtitle>>>() {
            @Override
            public Observable<List<Subtitle>> call() {
                try {
                    List<Subtitle> subs = new ArrayList<>();
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // do not resolve external entities from the remote response
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SAXParser parser = factory.newSAXParser();

                    OkHttpClient client = new OkHttpClient();
                    List<String> langsPod = new ArrayList<>(langs.length);
                    for(String lang: langs){
                        langsPod.add(LanguageMapping.getInstance().isoToPodId(lang));
                    }
                    // The handler gets the file name so it can filter hits by title words and by
                    // season and episode.
                    PodHandler handler = new PodHandler(videoFileName);
                    // With name "my show" and ids A and B, sK becomes my+show and sJ becomes A,B.
                    // The one-argument URLEncoder.encode uses the platform default encoding.
                    URL currentUrl = new URL(POD_URL_BY_NAME.replace("%s1", URLEncoder.encode(videoFileName))
                            .replace("%s2", TextUtils.join(",", langsPod)));
                    Request request = new Request.Builder()
                            .url(currentUrl)
                            .build();
                    Response response = client.newCall(request).execute();
                    // The response is closed in finally whether or not parsing throws.
                    try {
                        parser.parse(response.body().byteStream(), handler);
                    } finally {
                        response.close();
                    }
                    // The handler's list is copied into a new list before it is emitted.
                    subs.addAll(handler.getSubtitles());
                    return Observable.just(subs);
                } catch (Exception e) {
                    Log.e(TAG, "Error while searching on Podnapisi: ", e);
                    return Observable.error(e);
                }
            }
        });
    }
}
