/*
 * Checks app.x509.X500Name against Bouncy Castle's X500Name. DER bytes from the library are parsed
 * into RDNs, formatted back to the same string and re-encoded byte for byte. Equality and hash
 * codes must hold across differences in case and spacing.
 */
package app.x509;

import static org.junit.Assert.*;

import org.bouncycastle.asn1.ASN1Primitive;
import org.junit.Test;

public class X500NameTest {

  /**
   * Lets the library parse the string into an ASN.1 primitive, then converts that with
   * getInstance.
   */
  private static X500Name parse(String text) {
    return X500Name.getInstance(new org.bouncycastle.asn1.x500.X500Name(text).toASN1Primitive());
  }

  @Test
  public void parsesFormatsAndCompares() throws Exception {
    byte[] der = new org.bouncycastle.asn1.x500.X500Name("CN=Max Muster,O=Apotheke,C=DE").getEncoded();
    X500Name name = X500Name.getInstance(ASN1Primitive.fromByteArray(der));

    assertEquals(3, name.getRDNs().length);
    assertEquals("CN=Max Muster,O=Apotheke,C=DE", name.toString());
    assertArrayEquals(der, name.getEncoded());

    // Lower-case keys and values with spaces after the commas still compare equal and hash the
    // same.
    X500Name lower = parse("cn=max muster, o=apotheke, c=de");
    assertEquals(name, lower);
    assertEquals(name.hashCode(), lower.hashCode());
    assertNotEquals(name, parse("CN=Other"));

    RelativeDistinguishedName rdn = name.getRDNs()[0];
    assertFalse(rdn.isMultiValued());
    assertEquals(1, rdn.toArray().length);
    assertEquals("2.5.4.3", rdn.getFirst().getType().getId());
    assertEquals("Max Muster", rdn.getFirst().getValue().toString());
  }
}
