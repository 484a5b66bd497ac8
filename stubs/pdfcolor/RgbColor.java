// Stand-in for the PDF library's RGB colour.
package pdfcolor;

public class RgbColor extends PdfColor
{
  public RgbColor( int rgb )
  {
    super( ( rgb >> 16 & 0xff ) / 255f, ( rgb >> 8 & 0xff ) / 255f, ( rgb & 0xff ) / 255f );
  }
}
