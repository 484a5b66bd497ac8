// Stand-in for the minified PDF library's writer properties (H1.d0_2): the encryption PDFBox applies on save.
package H1;

public class d0_2
{
  byte[] user;
  byte[] owner;
  int permissions;
  int keyLength;

  /** Encrypts with these passwords and permission bits (PDF P value); encryption 3 = AES-256, else AES-128. */
  public d0_2 d( byte[] user, byte[] owner, int permissions, int encryption )
  {
    this.user = user;
    this.owner = owner;
    this.permissions = permissions;
    this.keyLength = encryption == 3 ? 256 : 128;
    return this;
  }
}
