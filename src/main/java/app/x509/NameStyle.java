/*
 * Strategy that X500Name uses for equality, hashing and string formatting.
 */
package app.x509;

public interface NameStyle
{
    boolean areEqual(X500Name name1, X500Name name2);

    int calculateHashCode(X500Name name);

    String format(X500Name name);

}
