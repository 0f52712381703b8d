/*
 * Parsed through getType. A missing commonInfo stays null, while getServerInfo never returns null.
 */
package com.welmevan.sms.collections.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The document that the config and default-data sources return: a commonInfo, a serverInfo list,
 * or both.
 */
public class JsonSetting {
    private CommonInfo commonInfo;
    private List<Settings> serverInfo = new ArrayList<>();

    /**
     * The anonymous TypeToken subclass captures JsonSetting as a reflective Type for Gson's
     * fromJson.
     */
    public static Type getType() {
        return new TypeToken<JsonSetting>() {
        }.getType();
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    public List<Settings> getServerInfo() {
        return serverInfo == null ? new ArrayList<>() : serverInfo;
    }
}
