// Stand-in for the PDF library's name object, over PDFBox's COSName.
package pdf;

import org.apache.pdfbox.cos.COSName;

public class PdfName extends PdfObject
{
  // keys
  public static final PdfName Ag = new PdfName( "Subtype" ), N3 = new PdfName( "AP" ), Xc = new PdfName( "P" ), Nb = new PdfName( "N" );
  public static final PdfName e6 = new PdfName( "D" ), ne = new PdfName( "R" );
  // item kinds
  public static final PdfName H9 = new PdfName( "I" ), nc = new PdfName( "O" ), Gg = new PdfName( "T" ), lf = new PdfName( "S" );
  public static final PdfName f4 = new PdfName( "B" ), Kh = new PdfName( "U" );
  // annotation subtypes
  public static final PdfName Qa = new PdfName( "Link" ), Md = new PdfName( "Popup" ), Fi = new PdfName( "Widget" ), qf = new PdfName( "Screen" );
  public static final PdfName Q2 = new PdfName( "3D" ), C9 = new PdfName( "Highlight" ), Qh = new PdfName( "Underline" ), og = new PdfName( "StrikeOut" );
  public static final PdfName Xf = new PdfName( "Squiggly" ), b5 = new PdfName( "Caret" ), Pg = new PdfName( "Text" ), Rf = new PdfName( "Sound" );
  public static final PdfName Zf = new PdfName( "Stamp" ), Z7 = new PdfName( "FileAttachment" ), Z9 = new PdfName( "Ink" ), Wd = new PdfName( "PrinterMark" );
  public static final PdfName uh = new PdfName( "TrapNet" ), P8 = new PdfName( "FreeText" ), Wf = new PdfName( "Square" ), s5 = new PdfName( "Circle" );
  public static final PdfName La = new PdfName( "Line" ), Kd = new PdfName( "Polygon" ), Ld = new PdfName( "PolyLine" ), ze = new PdfName( "Redact" );
  public static final PdfName Ai = new PdfName( "Watermark" );
  // widget keys
  public static final PdfName Gh = new PdfName( "Type" ), ye = new PdfName( "Rect" ), R5 = new PdfName( "Contents" ), Zb = new PdfName( "NM" );
  public static final PdfName gb = new PdfName( "M" ), T7 = new PdfName( "F" ), X3 = new PdfName( "AS" ), H4 = new PdfName( "Border" );
  public static final PdfName R4 = new PdfName( "C" ), rg = new PdfName( "StructParent" ), rc = new PdfName( "OC" ), k9 = new PdfName( "H" );
  public static final PdfName Eb = new PdfName( "MK" ), Z2 = new PdfName( "A" ), b3 = new PdfName( "AA" ), N4 = new PdfName( "BS" );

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
