/*
 * Serializable data holder for one advertised app, filled from JSON by JsonUtil.parseAppInfo.
 * Identity rests on id alone: equals and hashCode both use it, so two items with the same id count
 * as duplicates in hash-based collections. Natural ordering comes from status.
 */
package com.jd.model;

import java.io.Serializable;

public class AdItem implements Serializable, Comparable {

    private int clickType;
    private String activity;
    private String openType;
    private int reportOpenTime;
    private String urlListener;
    private String packageName;
    private String name = null;
    private String downloadUrl = null;
    private String apkPath = null;
    private String status = null;
    private String extra = null;
    private String fileName = null;
    /**
     * Defaults to "" rather than null, so equals can call id.equals on a newly created item.
     */
    private String id = "";
    private String version = null;

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public int getReportOpenTime() {
        return reportOpenTime;
    }

    public void setReportOpenTime(int reportOpenTime) {
        this.reportOpenTime = reportOpenTime;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getUrlListener() {
        return urlListener;
    }

    public void setUrlListener(String urlListener) {
        this.urlListener = urlListener;
    }

    public int getClickType() {
        return clickType;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDownloadUrl(String downloadUrl) {

        this.downloadUrl = downloadUrl;
    }


    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getId() {
        return id;
    }


    /**
     * Compares status by reference, so only the same string object or two nulls count as equal.
     * Otherwise a status of "INSTALLED" in any case returns 1 and any other status returns -1. For
     * example, "installed" against null gives 1, so an ascending sort moves installed items to the
     * end.
     */
    public int compareStatus(final AdItem another) {
        if (status == another.status) {
            return 0; // equal;
        }
        if ("INSTALLED".equalsIgnoreCase(status)) {
            return 1;
        }
        return -1;
    }

    @Override
    public boolean equals(final Object anObject) {
        if (anObject == null) {
            return false;
        }
        if (this == anObject) {
            return true;
        }
        if (anObject instanceof AdItem) {
            AdItem adItem = (AdItem) anObject;
            // Only the ids decide equality; all other fields are ignored.
            if (this.id.equals(adItem.id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Tolerates a null id and hashes only the id, consistent with equals.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int compareTo(Object anotherAppItem) {
        // Because Comparable is raw, any argument that is not an AdItem throws ClassCastException
        // here.
        return compareStatus((AdItem) anotherAppItem);
    }

}
