// Stand-in for the minified PDF library's name object (H1.A_2), over PDFBox's COSName.
package H1;

import org.apache.pdfbox.cos.COSName;

public class A_2 extends G_2
{
  // keys
  public static final A_2 Ag = new A_2( "Subtype" ), N3 = new A_2( "AP" ), Xc = new A_2( "P" ), Nb = new A_2( "N" );
  public static final A_2 e6 = new A_2( "D" ), ne = new A_2( "R" );
  // item kinds
  public static final A_2 H9 = new A_2( "I" ), nc = new A_2( "O" ), Gg = new A_2( "T" ), lf = new A_2( "S" );
  public static final A_2 f4 = new A_2( "B" ), Kh = new A_2( "U" );
  // annotation subtypes
  public static final A_2 Qa = new A_2( "Link" ), Md = new A_2( "Popup" ), Fi = new A_2( "Widget" ), qf = new A_2( "Screen" );
  public static final A_2 Q2 = new A_2( "3D" ), C9 = new A_2( "Highlight" ), Qh = new A_2( "Underline" ), og = new A_2( "StrikeOut" );
  public static final A_2 Xf = new A_2( "Squiggly" ), b5 = new A_2( "Caret" ), Pg = new A_2( "Text" ), Rf = new A_2( "Sound" );
  public static final A_2 Zf = new A_2( "Stamp" ), Z7 = new A_2( "FileAttachment" ), Z9 = new A_2( "Ink" ), Wd = new A_2( "PrinterMark" );
  public static final A_2 uh = new A_2( "TrapNet" ), P8 = new A_2( "FreeText" ), Wf = new A_2( "Square" ), s5 = new A_2( "Circle" );
  public static final A_2 La = new A_2( "Line" ), Kd = new A_2( "Polygon" ), Ld = new A_2( "PolyLine" ), ze = new A_2( "Redact" );
  public static final A_2 Ai = new A_2( "Watermark" );
  // widget keys
  public static final A_2 Gh = new A_2( "Type" ), ye = new A_2( "Rect" ), R5 = new A_2( "Contents" ), Zb = new A_2( "NM" );
  public static final A_2 gb = new A_2( "M" ), T7 = new A_2( "F" ), X3 = new A_2( "AS" ), H4 = new A_2( "Border" );
  public static final A_2 R4 = new A_2( "C" ), rg = new A_2( "StructParent" ), rc = new A_2( "OC" ), k9 = new A_2( "H" );
  public static final A_2 Eb = new A_2( "MK" ), Z2 = new A_2( "A" ), b3 = new A_2( "AA" ), N4 = new A_2( "BS" );

  A_2( String name )
  {
    super( COSName.getPDFName( name ) );
  }

  A_2( COSName cos )
  {
    super( cos );
  }

  @Override
  public boolean equals( Object o )
  {
    return o instanceof A_2 && cos.equals( ( (A_2) o ).cos );
  }

  @Override
  public int hashCode()
  {
    return cos.hashCode();
  }
}
