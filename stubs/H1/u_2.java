// Stand-in for the minified PDF library's document (H1.u_2), over a PDFBox PDDocument.
package H1;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

public class u_2
{
  public final PDDocument doc;
  private final W_2 writer;
  private final List<Closeable> streams = new ArrayList<>();
  private F1.c_2 defaultSize = F1.c_2.Y;

  /** A new document, saved to writer on close. */
  public u_2( W_2 writer )
  {
    this.doc = new PDDocument();
    this.writer = writer;
  }

  /** A read document. */
  public u_2( Q_2 reader )
  {
    this.doc = reader.doc;
    this.writer = null;
  }

  /** Adds a page of the given size. */
  public L_2 p( F1.c_2 size )
  {
    PDPage page = new PDPage( new PDRectangle( size.width, size.height ) );
    doc.addPage( page );
    L_2 l = new L_2( page );
    l.document = this;
    return l;
  }

  /** Default page size (imported pages keep theirs). */
  public void N0( F1.c_2 size )
  {
    defaultSize = size;
  }

  public int m0()
  {
    return doc.getNumberOfPages();
  }

  /** Copies pages from..to (1-based, inclusive) into dest. */
  public void V( int from, int to, u_2 dest )
  {
    try
    {
      for( int i = from; i <= to; i++ ) dest.doc.importPage( doc.getPage( i - 1 ) );
    }
    catch( IOException e )
    {
      throw new UncheckedIOException( e );
    }
  }

  /** Keeps a content stream to close before saving. */
  public void register( Closeable stream )
  {
    streams.add( stream );
  }

  /** Closes the page streams, encrypts as the writer's properties say, saves and closes. */
  public void close()
  {
    try
    {
      for( Closeable s : streams ) s.close();
      streams.clear();
      if( writer != null )
      {
        d0_2 pr = writer.properties;
        if( pr != null && pr.user != null )
        {
          StandardProtectionPolicy policy = new StandardProtectionPolicy( new String( pr.owner ), new String( pr.user ), new AccessPermission( pr.permissions ) );
          policy.setEncryptionKeyLength( pr.keyLength );
          doc.protect( policy );
        }
        doc.save( writer.out );
        writer.out.close();
      }
      doc.close();
    }
    catch( IOException e )
    {
      throw new UncheckedIOException( e );
    }
  }
}
