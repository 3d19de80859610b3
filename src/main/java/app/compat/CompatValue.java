/*
 * Deprecated, serializable final subclass; construction always fails in the inherited constructor,
 * and clone always throws an unchecked exception.
 */
package app.compat;

import java.io.Serializable;

@Deprecated
public final class CompatValue extends CompatBase implements Serializable {

    public CompatValue() {
        throw null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new RuntimeException("Stub!");
    }
}
