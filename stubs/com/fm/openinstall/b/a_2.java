/*
 * Stand-in for the OpenInstall SDK's install record (see com.fm.openinstall.OpenInstall).
 */
package com.fm.openinstall.b;

public class a_2 {
    private final String channel;
    private final String data;

    public a_2(String channel, String data) {
        this.channel = channel;
        this.data = data;
    }

    /** Channel code, null when none. */
    public String e() {
        return channel;
    }

    /** Custom data as a JSON text, null when none. */
    public String f() {
        return data;
    }
}
