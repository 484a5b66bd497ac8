// Stand-in for the PDF library's name object, over PDFBox's COSName.
package pdf;

import org.apache.pdfbox.cos.COSName;

public class PdfName extends PdfObject
{
  // keys
  public static final PdfName Subtype = new PdfName( "Subtype" ), AP = new PdfName( "AP" ), P = new PdfName( "P" ), N = new PdfName( "N" );
  public static final PdfName D = new PdfName( "D" ), R = new PdfName( "R" );
  // highlight modes and border styles
  public static final PdfName I = new PdfName( "I" ), O = new PdfName( "O" ), T = new PdfName( "T" ), S = new PdfName( "S" );
  public static final PdfName B = new PdfName( "B" ), U = new PdfName( "U" );
  // annotation subtypes
  public static final PdfName Link = new PdfName( "Link" ), Popup = new PdfName( "Popup" ), Widget = new PdfName( "Widget" ), Screen = new PdfName( "Screen" );
  public static final PdfName _3D = new PdfName( "3D" ), Highlight = new PdfName( "Highlight" ), Underline = new PdfName( "Underline" ), StrikeOut = new PdfName( "StrikeOut" );
  public static final PdfName Squiggly = new PdfName( "Squiggly" ), Caret = new PdfName( "Caret" ), Text = new PdfName( "Text" ), Sound = new PdfName( "Sound" );
  public static final PdfName Stamp = new PdfName( "Stamp" ), FileAttachment = new PdfName( "FileAttachment" ), Ink = new PdfName( "Ink" ), PrinterMark = new PdfName( "PrinterMark" );
  public static final PdfName TrapNet = new PdfName( "TrapNet" ), FreeText = new PdfName( "FreeText" ), Square = new PdfName( "Square" ), Circle = new PdfName( "Circle" );
  public static final PdfName Line = new PdfName( "Line" ), Polygon = new PdfName( "Polygon" ), PolyLine = new PdfName( "PolyLine" ), Redact = new PdfName( "Redact" );
  public static final PdfName Watermark = new PdfName( "Watermark" );
  // widget keys
  public static final PdfName Type = new PdfName( "Type" ), Rect = new PdfName( "Rect" ), Contents = new PdfName( "Contents" ), NM = new PdfName( "NM" );
  public static final PdfName M = new PdfName( "M" ), F = new PdfName( "F" ), AS = new PdfName( "AS" ), Border = new PdfName( "Border" );
  public static final PdfName C = new PdfName( "C" ), StructParent = new PdfName( "StructParent" ), OC = new PdfName( "OC" ), H = new PdfName( "H" );
  public static final PdfName MK = new PdfName( "MK" ), A = new PdfName( "A" ), AA = new PdfName( "AA" ), BS = new PdfName( "BS" );

  /**
   * This constructor is package-private, so code outside the pdf package can only use the
   * constants above; the library class this imitates has a public string constructor.
   */
  PdfName( String name )
  {
    super( COSName.getPDFName( name ) );
  }

  PdfName( COSName cos )
  {
    super( cos );
  }

  @Override
  public boolean equals( Object o )
  {
    return o instanceof PdfName && cos.equals( ( (PdfName) o ).cos );
  }

  @Override
  public int hashCode()
  {
    return cos.hashCode();
  }
}
