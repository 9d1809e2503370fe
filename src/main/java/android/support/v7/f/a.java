/*
 * Declares an interface with two void, no-argument methods for an implementer to supply.
 */
package android.support.v7.f;

public interface a {
    void a();

    void a_();
}
