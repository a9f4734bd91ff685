/*
 * Loads a table of language entries from the bundled language_mapping.json asset once, keyed by
 * ISO code. It converts between an ISO code and the full name and the os, pod and sc codes stored
 * for that code. The single instance comes from getInstance, and its constructor fills
 * mLanguageMap, which every lookup reads. The sorted code list and the flag drawable ids are
 * worked out on first request and kept for later calls.
 */
package com.talrotec.android.subloader.data;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.Log;

import com.talrotec.android.subloader.SubloaderApplication;
import com.talrotec.android.subloader.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageMapping {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LanguageMapping INSTANCE = null;

    private Map<String, Language> mLanguageMap;
    /**
     * Filled on the first getAllIsosSortedByName call and then returned as is, so all callers
     * share the same list object.
     */
    private ArrayList<String> allIsosSortedByName;
    /**
     * Caches getIdentifier results per ISO code, including 0 for a missing drawable.
     */
    private Map<String, Integer> flagIconResIdMap;

    /**
     * Each top-level key of the asset JSON is an ISO code whose object must hold the string fields
     * full, os, pod and sc. On IOException or JSONException the error is logged and construction
     * still completes, with flagIconResIdMap left null and mLanguageMap null or only partly
     * filled.
     */
    private LanguageMapping() {
        try {
            String jsonStr = Utils.getStringFromAsset("language_mapping.json");
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keys = jsonObject.keys();
            mLanguageMap = new HashMap<>(jsonObject.length());
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject langJSON = jsonObject.getJSONObject(key);
                Language language = new Language();
                language.full = langJSON.getString("full");
                language.os = langJSON.getString("os");
                language.pod = langJSON.getString("pod");
                language.sc = langJSON.getString("sc");
                mLanguageMap.put(key, language);
            }
            // Sized to the number of languages, since flags are looked up by the same ISO keys.
            flagIconResIdMap = new HashMap<>(mLanguageMap.size());
        } catch (IOException | JSONException e) {
            Log.e("LanguageMapping", "Error while parsing language mapping JSON", e);
        }
    }

    public static LanguageMapping getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LanguageMapping();
        }
        return INSTANCE;
    }

    /**
     * Sorts the map entries by full name with String.compareTo, which orders by character code, so
     * uppercase names sort before lowercase ones. Only the keys are kept, in that order.
     */
    public List<String> getAllIsosSortedByName() {
        if (allIsosSortedByName != null) {
            return allIsosSortedByName;
        }
        ArrayList<Map.Entry<String, Language>> langEntries = new ArrayList<>(mLanguageMap.entrySet());
        Collections.sort(langEntries, new Comparator<Map.Entry<String, Language>>() {
            @Override
            public int compare(Map.Entry<String, Language> lhsEntry, Map.Entry<String, Language> rhsEntry) {
                return lhsEntry.getValue().full.compareTo(rhsEntry.getValue().full);
            }
        });
        allIsosSortedByName = new ArrayList<>(langEntries.size());
        for (Map.Entry<String, Language> langEntry: langEntries) {
            allIsosSortedByName.add(langEntry.getKey());
        }
        return allIsosSortedByName;
    }

    /**
     * Scans every entry in HashMap order, which is unspecified, so if two languages share a pod id
     * either one may be returned. An id that matches nothing, including null, yields "en".
     */
    public String podIdToIso(String id) {
        String langIso = "en"; // default return value
        for (Map.Entry<String, Language> entry: mLanguageMap.entrySet()) {
            String iso = entry.getKey();
            Language lang = entry.getValue();
            if (lang.pod.equals(id)) {
                langIso = iso;
                break;
            }
        }
        return langIso;
    }

    /**
     * Converts Full language name to ISO code
     */
    public String fullToIso(String full) {
        // check for exception
        if (full.equals("Brazillian Portuguese"))
            return "pb";
        // full must not be null, since equals is called on it before any lookup.
        if (full.equals("Farsi/Persian"))
            return "fa";
        if (full.equals("Chinese BG code"))
            return "zh";
        // look up language
        for (Map.Entry<String, Language> entry: mLanguageMap.entrySet()) {
            // Names not special-cased above must equal an entry's full name exactly, case
            // included. If none matches, the result is "en".
            String iso = entry.getKey();
            Language lang = entry.getValue();
            if (lang.full.equals(full))
                return iso;
        }
        return "en";
    }

    /**
     *
     * @param iso ISO language code
     * @return OS language code
     */
    public String isoToOS(String iso) {
        // iso must be a key in the map; for an unknown code get returns null and reading the field
        // throws NullPointerException.
        return mLanguageMap.get(iso).os;
    }

    public String isoToPodId(String iso) {
        // Same precondition as isoToOS: an unknown iso throws NullPointerException.
        return mLanguageMap.get(iso).pod;
    }

    public String isoToFull(String iso) {
        Language language = mLanguageMap.get(iso);
        // Unlike the other iso lookups, an unknown code gives "N/A" instead of throwing.
        return language != null ? language.full : "N/A";
    }

    /**
     * Maps each ISO code through isoToOS and joins the results with bare commas. An empty array
     * gives "", and any unknown code throws as in isoToOS.
     */
    public String osLangList(String[] langList) {
        StringBuilder str = new StringBuilder();
        for (String lang: langList) {
            if (str.length() > 0)
                str.append(","); // NO whitespace!
            str.append(isoToOS(lang));
        }
        return str.toString();
    }

    /**
     *
     * @param iso ISO language code
     * @return SC language code
     */
    public String isoToSc(String iso) {
        // An unknown iso throws NullPointerException, as in isoToOS.
        return mLanguageMap.get(iso).sc;
    }

    /**
     * Same joining rules as osLangList, using sc codes.
     */
    public String scLangList(String[] langList) {
        StringBuilder str = new StringBuilder();
        for (String lang: langList) {
            if (str.length() > 0)
                str.append(","); // NO whitespace!
            str.append(isoToSc(lang));
        }
        return str.toString();
    }

    public boolean isIsoLangKnown(String iso) {
        return mLanguageMap.containsKey(iso);
    }

    @DrawableRes
    public int getFlagIconResId(String iso) {
        Integer flagIconResId = flagIconResIdMap.get(iso);
        if (flagIconResId != null) {
            return flagIconResId; // flag r.drawable resource ID already mapped
        }
        Context appContext = SubloaderApplication.getContext();
        // getIdentifier returns 0 when no drawable named "ic_flag_" plus the code exists (for "en"
        // it looks for ic_flag_en). That 0 is cached and returned like a real id.
        flagIconResId = appContext.getResources().getIdentifier("ic_flag_" + iso, "drawable",
                appContext.getPackageName());
        flagIconResIdMap.put(iso, flagIconResId);
        return flagIconResId;
    }

    /**
     * Plain holder for one JSON entry's four strings, filled only by the constructor.
     */
    private class Language {
        String full, os, pod, sc;
    }
}
