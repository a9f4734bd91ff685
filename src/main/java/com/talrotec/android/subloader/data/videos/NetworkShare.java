/*
 * Describes an SMB share by host, path and optional credentials, and turns it into a jcifs SmbFile
 * for listing and testing. It round-trips through JSON for storage, compares by all four fields,
 * and prints itself with the password masked.
 */
package com.talrotec.android.subloader.data.videos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkShare {

    /**
     * The host IP / name to pick up from
     * LAN IP: 192.168.1.20
     * FQDN: SERVER or MYDOMAIN.LOCAL
     */
    private final String host;
    private final String username;
    private final String password;

    /**
     * The network path to the folder content
     * sharefolder
     * xbmc/movies
     */
    private final String path;

    public NetworkShare(@NonNull String host,
                        @NonNull String path,
                        @Nullable String username,
                        @Nullable String password) {
        this.host = host;
        this.path = path;
        this.username = username;
        this.password = password;
    }

    SmbFile getSmbFile() throws MalformedURLException {
        String fullPath = "smb://" + host + "/" + path + "/";

        NtlmPasswordAuthentication authentication = null;

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            authentication = new NtlmPasswordAuthentication("", username, password);
        }

        return new SmbFile(fullPath, authentication);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkShare that = (NetworkShare) o;

        // host and path are compared directly since they are declared non-null. username and
        // password match when both are null or both are equal.
        return host.equals(that.host) &&
                path.equals(that.path) &&
                (username != null ? username.equals(that.username) : that.username == null) &&
                (password != null ? password.equals(that.password) : that.password == null);

    }

    @Override
    public int hashCode() {
        int result = host.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        String toString = "";

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // replaceAll with the regex . turns each character into an asterisk, so user bob with
            // password abc prints as bob:***@nas/movies. Without both credentials, only host/path
            // is printed.
            toString += username + ":" + password.replaceAll(".", "*") + "@";
        }
        toString += host + "/" + path;
        return toString;
    }

    public static NetworkShare fromJsonObject(JSONObject jsonObject) {
        try {
            // A missing host or path makes getString throw, which surfaces as a RuntimeException.
            String host = jsonObject.getString("host");
            String path = jsonObject.getString("path");
            // credentials are optional: null values are dropped when serializing
            String username = jsonObject.has("username") ? jsonObject.getString("username") : null;
            String password = jsonObject.has("password") ? jsonObject.getString("password") : null;
            return new NetworkShare(host, path, username, password);
        } catch (JSONException e) {
            throw new RuntimeException("Error while deserializing NetworkShare from JSON");
        }
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("host", host);
            jsonObject.put("path", path);
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            return jsonObject;
        } catch (JSONException e) {
            throw new RuntimeException("Error while serializing NetworkShare into JSON");
        }
    }
}
