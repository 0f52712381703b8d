/*
 * A country's list of Ring entries and its page id, parsed by Gson from serverInfo.
 */
package com.welmevan.sms.collections.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One serverInfo entry of the default data: the ringtones offered for a country, and the page
 * they come from.
 */
public class Settings {
    private String country;
    /**
     * Gson finds no no-argument constructor here, so it builds a Settings without running these
     * initializers. A missing pageId is then null, and getRingtones guards against a null list.
     */
    private String pageId = "0";
    private List<Ring> ringtones = new ArrayList<>();

    public Settings(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public String getPageId() {
        return pageId;
    }

    public List<Ring> getRingtones() {
        return ringtones == null ? new ArrayList<>() : ringtones;
    }
}
