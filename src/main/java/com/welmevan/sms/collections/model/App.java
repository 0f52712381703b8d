/*
 * Name and package name of an app; there are no setters, so Gson fills them from apps.json.
 */
package com.welmevan.sms.collections.model;

/**
 * An app of the "more apps" list.
 */
public class App {
    private String name;
    private String packageName;

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
