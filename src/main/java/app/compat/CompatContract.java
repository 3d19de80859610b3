/*
 * Declares no members, so implementing it imposes no obligations.
 */
package app.compat;

public interface CompatContract {
}
