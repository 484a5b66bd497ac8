// Stand-in for the PDF library's writer properties: the encryption PDFBox applies on save.
package pdf;

public class WriterProperties
{
  byte[] user;
  byte[] owner;
  int permissions;
  int keyLength;

  /** Encrypts with these passwords and permission bits (PDF P value); encryption 3 = AES-256, else AES-128. */
  public WriterProperties setStandardEncryption( byte[] user, byte[] owner, int permissions, int encryption )
  {
    this.user = user;
    this.owner = owner;
    this.permissions = permissions;
    this.keyLength = encryption == 3 ? 256 : 128;
    return this;
  }
}
