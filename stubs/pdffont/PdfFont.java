// Stand-in for the PDF library's font: measures with fontbox, embeds a PDFBox PDType0Font per document.
package pdffont;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class PdfFont
{
  private final byte[] bytes;
  private final TrueTypeFont ttf;
  private final CmapLookup cmap;
  private final Map<PDDocument, PDType0Font> embedded = new WeakHashMap<>();

  PdfFont( byte[] bytes ) throws IOException
  {
    this.bytes = bytes;
    this.ttf = new TTFParser().parse( new RandomAccessReadBuffer( bytes ) );
    this.cmap = ttf.getUnicodeCmapLookup();
  }

  /** Width of text at size, in points. */
  public synchronized float textWidth( String text, float size )
  {
    try
    {
      float units = 0;
      for( int gid : glyphs( text ) ) units += ttf.getAdvanceWidth( gid );
      return units / ttf.getUnitsPerEm() * size;
    }
    catch( IOException e )
    {
      throw new UncheckedIOException( e );
    }
  }

  /** Top of the highest glyph of text above the baseline, in points. */
  public int textAscent( String text, float size )
  {
    return (int) extent( text, size, true );
  }

  /** Bottom of the lowest glyph of text (negative below the baseline), in points. */
  public int textDescent( String text, float size )
  {
    return (int) extent( text, size, false );
  }

  private synchronized float extent( String text, float size, boolean top )
  {
    try
    {
      float value = 0;
      for( int gid : glyphs( text ) )
      {
        GlyphData g = ttf.getGlyph().getGlyph( gid );
        if( g == null ) continue;
        value = top ? Math.max( value, g.getYMaximum() ) : Math.min( value, g.getYMinimum() );
      }
      return value / ttf.getUnitsPerEm() * size;
    }
    catch( IOException e )
    {
      throw new UncheckedIOException( e );
    }
  }

  private int[] glyphs( String text )
  {
    return clean( text ).codePoints().map( cmap::getGlyphId ).toArray();
  }

  /** The text with every character the font has no glyph for replaced by '?'. */
  public String clean( String text )
  {
    StringBuilder sb = new StringBuilder();
    text.codePoints().forEach( c -> sb.appendCodePoint( cmap.getGlyphId( c ) == 0 ? '?' : c ) );
    return sb.toString();
  }

  /** This font embedded (as a subset) in doc, loaded once per document. */
  public synchronized PDType0Font font( PDDocument doc )
  {
    return embedded.computeIfAbsent( doc, d -> {
      try
      {
        return PDType0Font.load( d, new ByteArrayInputStream( bytes ), true );
      }
      catch( IOException e )
      {
        throw new UncheckedIOException( e );
      }
    } );
  }
}
