/*
 * Stand-in for the OpenInstall SDK's install record (see com.fm.openinstall.OpenInstall).
 */
package com.fm.openinstall.model;

public class AppData {
    private final String channel;
    private final String data;

    public AppData(String channel, String data) {
        this.channel = channel;
        this.data = data;
    }

    /** Channel code, null when none. */
    public String getChannel() {
        return channel;
    }

    /** Custom data as a JSON text, null when none. */
    public String getData() {
        return data;
    }
}
