/*
 * A Subtitle whose download URL is stored through setUrlDownload instead of being computed;
 * getUrlDownload returns null until it is set.
 */
package com.talrotec.android.subloader.model;

public class OSSubtitle extends Subtitle {
    private String urlDownload;

    public OSSubtitle() {
    }

    public OSSubtitle(String releaseName, String langIso) {
        super(releaseName, langIso);
    }

    @Override
    public String getUrlDownload() {
        return urlDownload;
    }

    public void setUrlDownload(String urlDownload) {
        this.urlDownload = urlDownload;
    }
}
