/*
 * Holds metadata shared by provider-specific subtitle search results, and each subclass supplies
 * getUrlDownload, either stored or scraped. Equality and hashing depend on id alone, so results
 * with the same id count as one in sets and list lookups even when their other fields differ.
 * Serializable lets whole instances pass through Java serialization.
 */
package com.talrotec.android.subloader.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public abstract class Subtitle implements Serializable {

    private String releaseName;
    private String title;
    private String langIso;
    /**
     * When set through setIsSynced, this makes isSynced(String) return true without comparing
     * release names.
     */
    private boolean isSynced = false;
    private String id;
    private boolean isHearingImpaired = false;

    public Subtitle() {
    }

    public Subtitle(String releaseName, String langIso) {
        this.releaseName = releaseName;
        this.langIso = langIso;
    }

    /**
     * @param fileNameLowerCaseWithoutExt the lowercase filename without its extension
     * @return true if this subtitle is flagged as synced or one of its space-separated
     * release names matches fileNameLowerCaseWithoutExt
     */
    public boolean isSynced(String fileNameLowerCaseWithoutExt) {
        if (isSynced) {
            return true;
        }
        if (!TextUtils.isEmpty(releaseName)) {
            // Example: the release name "Movie.2010.720p Movie.2010.BluRay" is lowercased and
            // split on single spaces into ["movie.2010.720p", "movie.2010.bluray"]. An argument of
            // "movie.2010.bluray" matches, but "movie.2010" does not, because tokens must match
            // whole.
            final List<String> asList = Arrays.asList(releaseName.toLowerCase().split(" "));
            return asList.contains(fileNameLowerCaseWithoutExt);
        }
        return false;
    }

    public String getReleaseName() {
        return releaseName;
    }

    public void setReleaseName(String releaseName) {
        this.releaseName = releaseName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLangIso() {
        return langIso;
    }

    public void setLangIso(String langIso) {
        this.langIso = langIso;
    }

    public void setIsSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    public abstract String getUrlDownload() throws Exception;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isHearingImpaired() {
        return isHearingImpaired;
    }

    public void setIsHearingImpaired(boolean isHearingImpaired) {
        this.isHearingImpaired = isHearingImpaired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Subtitle subtitle = (Subtitle) o;

        // Two null ids compare equal, and a null id never equals a non-null one.
        return !(id != null ? !id.equals(subtitle.id) : subtitle.id != null);

    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Subtitle{" +
               "releaseName='" + releaseName + '\'' +
               ", title='" + title + '\'' +
               ", langIso='" + langIso + '\'' +
               ", isSynced=" + isSynced +
               ", id='" + id + '\'' +
               ", isHearingImpaired=" + isHearingImpaired +
               '}';
    }
}
