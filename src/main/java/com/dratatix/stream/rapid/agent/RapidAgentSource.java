/*
 * Holds what a player needs to open media: a fixed path plus mutable adaptive-bitrate and DRM
 * settings. Access is through plain getters and setters with no checks. RapidAgentUri extends it
 * for streams, and it is also built directly from a file path. toString shows only the path, the
 * bitrate flag and the DRM type, so the license URL, headers and offline key data stay out of
 * logs.
 */
package com.dratatix.stream.rapid.agent;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * A media source to play: its path, adaptive bitrate and DRM properties.
 */
public class RapidAgentSource {
    /**
     * Set only by the constructor; the value is stored as given, including null.
     */
    private final String path;
    private boolean adaptiveBitrate;
    /** 0 for none; 1 is the DRM the players are told of. */
    private int drmType;
    private String drmLicenseUrl;
    /**
     * Stored and returned by reference, so changes the caller makes to the map after setDrmHeaders
     * show through.
     */
    private Map<String, String> drmHeaders;
    private String drmMethod;
    private String drmOfflineLicenseKeySetId;
    private String drmOfflineLicenseInitInfo;

    public RapidAgentSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isAdaptiveBitrate() {
        return adaptiveBitrate;
    }

    public void setAdaptiveBitrate(boolean adaptiveBitrate) {
        this.adaptiveBitrate = adaptiveBitrate;
    }

    public int getDrmType() {
        return drmType;
    }

    public void setDrmType(int drmType) {
        this.drmType = drmType;
    }

    public String getDrmLicenseUrl() {
        return drmLicenseUrl;
    }

    public void setDrmLicenseUrl(String drmLicenseUrl) {
        this.drmLicenseUrl = drmLicenseUrl;
    }

    public Map<String, String> getDrmHeaders() {
        return drmHeaders;
    }

    public void setDrmHeaders(Map<String, String> drmHeaders) {
        this.drmHeaders = drmHeaders;
    }

    public String getDrmMethod() {
        return drmMethod;
    }

    public void setDrmMethod(String drmMethod) {
        this.drmMethod = drmMethod;
    }

    public String getDrmOfflineLicenseKeySetId() {
        return drmOfflineLicenseKeySetId;
    }

    public void setDrmOfflineLicenseKeySetId(String drmOfflineLicenseKeySetId) {
        this.drmOfflineLicenseKeySetId = drmOfflineLicenseKeySetId;
    }

    public String getDrmOfflineLicenseInitInfo() {
        return drmOfflineLicenseInitInfo;
    }

    public void setDrmOfflineLicenseInitInfo(String drmOfflineLicenseInitInfo) {
        this.drmOfflineLicenseInitInfo = drmOfflineLicenseInitInfo;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{path=" + path + ", abr=" + adaptiveBitrate + ", drmType=" + drmType + '}';
    }
}
