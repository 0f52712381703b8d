/*
 * Collection record filled by Gson: id, name, hashtag and its Ring list, written back out by Gson
 * in toString.
 */
package com.welmevan.sms.collections.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of ringtones, found by its id, name or hashtag. toString is its JSON, so a list's
 * toString is a JSON array.
 */
public class Collection {
    private String id;
    private String name;
    private String hashtag;
    private List<Ring> ringtones = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHashtag() {
        return hashtag;
    }

    public List<Ring> getRingtones() {
        // A JSON null replaces the initial list, so a fresh empty list is returned instead; items
        // added to that fresh list are not kept.
        return ringtones == null ? new ArrayList<>() : ringtones;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
