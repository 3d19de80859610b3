/*
 * Stand-in for the OpenInstall SDK's install-data callback (see com.fm.openinstall.OpenInstall).
 */
package com.fm.openinstall.a;

public abstract class a_2 {
    /** Receives the install record. */
    public abstract void b(com.fm.openinstall.b.a_2 appData);
}
