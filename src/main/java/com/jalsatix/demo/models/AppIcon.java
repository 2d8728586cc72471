package com.jalsatix.demo.models;

/** One app of one sandbox user, as a list shows it. */
public class AppIcon {
    private final CharSequence label;
    private final String packageName;
    private final int userId;

    public AppIcon(CharSequence label, String packageName, int userId) {
        this.label = label;
        this.packageName = packageName;
        this.userId = userId;
    }

    public CharSequence getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getUserId() {
        return userId;
    }
}
