// Stand-in for the PDF library's colour: red, green and blue from 0 to 1.
package pdfcolor;

public class PdfColor
{
  public final float r, g, b;

  public PdfColor( float r, float g, float b )
  {
    this.r = r;
    this.g = g;
    this.b = b;
  }
}
