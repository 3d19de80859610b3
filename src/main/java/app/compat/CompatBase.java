/*
 * Deprecated abstract base implementing the contract; its constructor always throws, blocking
 * instantiation.
 */
package app.compat;

@Deprecated
abstract public class CompatBase implements CompatContract {

    protected CompatBase() {
        throw new RuntimeException("Stub!");
    }
}
