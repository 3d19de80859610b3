/*
 * Stand-in for the OpenInstall install-attribution SDK (no registry serves it): it answers
 * getInstall with the install record it holds. With no attribution the record is empty (no
 * channel, no data); only a test's own call to setInstall fills it.
 */
package com.fm.openinstall;

import com.fm.openinstall.a.a_2;

public class OpenInstall {
    private static com.fm.openinstall.b.a_2 install = new com.fm.openinstall.b.a_2(null, null);

    public static void getInstall(a_2 callback) {
        callback.b(install);
    }

    public static void setInstall(com.fm.openinstall.b.a_2 record) {
        install = record;
    }
}
