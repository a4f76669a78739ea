/*
 * Holds three values behind plain getters and setters with no checks. The int version reads 0
 * until it is set, and the two strings read null.
 */
package com.valdavio.littleant.model;

/**
 * The platform's current app package: its version code, download address and notes.
 */
public class Apk {

    private int    version;

    private String webPath;

    private String description;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getWebPath() {
        return webPath;
    }

    public void setWebPath(String webPath) {
        this.webPath = webPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
