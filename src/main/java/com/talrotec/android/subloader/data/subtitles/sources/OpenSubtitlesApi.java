/*
 * Searches the OpenSubtitles XML-RPC service. Each subscription logs in for a token, then runs a
 * hash query when the video has a hash and a filename query after it, emitting their lists in that
 * order. Each hit map becomes an OSSubtitle, marked synced when the service reports a movie-hash
 * match. Failures are logged and surface as onError.
 */
package com.talrotec.android.subloader.data.subtitles.sources;

import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.talrotec.android.subloader.data.LanguageMapping;
import com.talrotec.android.subloader.data.subtitles.SubtitleSearchApiSource;
import com.talrotec.android.subloader.model.OSSubtitle;
import com.talrotec.android.subloader.model.Subtitle;
import com.talrotec.android.subloader.model.Video;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

public class OpenSubtitlesApi implements SubtitleSearchApiSource {

    private static final String TAG = "OpenSubtitlesApi";
    private static final String OS_URL_XMLRPC = "http://api.opensubtitles.org/xml-rpc";
    private static final String USER_AGENT = "JSubloader";

    @Override
    public Observable<List<Subtitle>> searchSubtitles(final Video video, final String[] langs) {
        // logIn is deferred, so every subscription logs in again, and the client and token travel
        // together as a Pair.
        return logIn()
                .flatMap(new Func1<Pair<XMLRPCClient, String>, Observable<List<Subtitle>>>() {
                    @Override
                    public Observable<List<Subtitle>> call(Pair<XMLRPCClient, String> xmlRpcClientAndToken) {
                        XMLRPCClient xmlRpcClient = xmlRpcClientAndToken.first;
                        String token = xmlRpcClientAndToken.second;
                        Observable<List<Subtitle>> searchByHash;

                        String videoHash = video.getHash();
                        if (TextUtils.isEmpty(videoHash)) {
                            // An empty Observable lets concat move straight on to the name search,
                            // so videos without a hash still get one list.
                            searchByHash = Observable.empty();
                        } else {
                            searchByHash = search(xmlRpcClient, token, videoHash, video.length(), null, langs);
                        }

                        // A null hash makes search send the query field, so the size of 0 is
                        // unused.
                        Observable<List<Subtitle>> searchByName = search(xmlRpcClient, token, null, 0, video.getSearchableFileName(), langs);
                        // concat subscribes to the name search only after the hash search
                        // completes. The requests therefore run one after another, and an error in
                        // the hash search also ends the name search.
                        return Observable.concat(searchByHash, searchByName);
                    }
                });
    }

    private Observable<Pair<XMLRPCClient, String>> logIn() {
        return Observable.defer(new Func0<Observable<Pair<XMLRPCClient, String>>>() {
            @Override
            public Observable<Pair<XMLRPCClient, String>> call() {
                try {
                    XMLRPCClient client = new XMLRPCClient(new URL(OS_URL_XMLRPC));
                    HashMap<String, Object> loginResult = (HashMap<String, Object>) client.call("LogIn", "", "", "en", USER_AGENT);
                    // Only the status "200 OK" lets the token be used, and any other status
                    // becomes an error.
                    if (loginResult.get("status").equals("200 OK")) {
                        String token = (String) loginResult.get("token");
                        Pair<XMLRPCClient, String> xmlRpcClientAndToken = Pair.create(client, token);
                        return Observable.just(xmlRpcClientAndToken);
                    } else {
                        Log.e(TAG, "Authentication KO - status is not 200");
                        return Observable.error(new Exception("Unable to login to Opensubtitles XML RPC API"));
                    }
                } catch (MalformedURLException | XMLRPCException e) {
                    Log.e(TAG, "Authentication KO: ", e);
                    return Observable.error(e);
                }
            }
        });

    }

    private Observable<List<Subtitle>> search(final XMLRPCClient xmlRpcClient, final String token, final String hash,
                                              final long fileSize, final String fileName, final String[] langs) {
        return Observable.defer(new Func0<Observable<List<Subtitle>>>() {
            @Override
            public Observable<List<Subtitle>> call() {
                try {
                    List<Subtitle> subs = new ArrayList<>();

                    HashMap<String, Object> param = new HashMap<>();
                    // The ISO codes are converted to the service's language list by
                    // LanguageMapping.
                    param.put("sublanguageid", LanguageMapping.getInstance().osLangList(langs));

                    // Hash and query are exclusive: a non-null hash sends the hash with the byte
                    // size, otherwise the file name is sent as the query.
                    if (hash != null) {
                        param.put("moviehash", hash);
                        param.put("moviebytesize", fileSize);
                    } else {
                        param.put("query", fileName);
                    }
                    List<Object> paramList = new ArrayList<>();
                    paramList.add(param);
                    // The search struct is wrapped in a one-element list, and the hits are read
                    // from the response's "data" field.
                    Object result = ((HashMap<String, Object>) xmlRpcClient.call("SearchSubtitles", token, paramList)).get("data");
                    // The data may arrive as a map rather than an array, so its values are taken
                    // as the hit array and both shapes go through the same loop.
                    if (result instanceof Map) {
                        HashMap<String, Object> mapResp = (HashMap<String, Object>) result;
                        result = mapResp.values().toArray();
                    }
                    // A Boolean data value is treated as no hits, and an empty list is emitted.
                    if (!(result instanceof Boolean)) {
                        Object[] subObjs = (Object[]) result;
                        for (Object subObj : subObjs) {
                            Map<String, Object> subRes = (Map<String, Object>) subObj;
                            OSSubtitle sub = new OSSubtitle();
                            sub.setId((String) subRes.get("IDSubtitleFile"));
                            sub.setLangIso((String) subRes.get("ISO639"));
                            sub.setReleaseName(((String) subRes.get("MovieReleaseName")).trim());
                            sub.setTitle(((String) subRes.get("MovieName")).trim());
                            sub.setUrlDownload((String) subRes.get("ZipDownloadLink"));
                            // Both flags compare strings: "1" marks hearing impaired, and a
                            // MatchedBy of "moviehash" marks the subtitle as synced.
                            sub.setIsHearingImpaired(subRes.get("SubHearingImpaired").equals("1"));
                            sub.setIsSynced(subRes.get("MatchedBy").equals("moviehash"));
                            subs.add(sub);
                        }
                    }
                    return Observable.just(subs);
                } catch (Exception e) {
                    Log.e(TAG, "Error while searching subtitles", e);
                    return Observable.error(e);
                }
            }
        });
    }
}
