// Stand-in for the PDF library's image factory: holds encoded image bytes (JPEG/PNG) for pdfcanvas.PdfCanvas to embed with PDFBox.
package pdfimage;

public class PdfImage
{
  public final byte[] bytes;

  private PdfImage( byte[] bytes )
  {
    this.bytes = bytes;
  }

  public static PdfImage fromBytes( byte[] bytes )
  {
    return new PdfImage( bytes );
  }
}
