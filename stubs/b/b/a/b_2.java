/*
 * Stand-in for the data-binding observable base class that MainModel extends. No binding layout
 * observes the model here, so a property-changed notice has no one to reach.
 */
package b.b.a;

public class b_2 {
    /** Property-changed notice for the given field id. */
    public void a(int fieldId) {
    }
}
