// Stand-in for the PDF library's document, over a PDFBox PDDocument.
package pdf;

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

public class PdfDocument
{
  public final PDDocument doc;
  private final PdfWriter writer;
  private final List<Closeable> streams = new ArrayList<>();
  private pdfgeom.PageSize defaultSize = pdfgeom.PageSize.A4;

  /** A new document, saved to writer on close. */
  public PdfDocument( PdfWriter writer )
  {
    this.doc = new PDDocument();
    this.writer = writer;
  }

  /** A read document. */
  public PdfDocument( PdfReader reader )
  {
    this.doc = reader.doc;
    this.writer = null;
  }

  /** Adds a page of the given size. */
  public PdfPage addNewPage( pdfgeom.PageSize size )
  {
    PDPage page = new PDPage( new PDRectangle( size.width, size.height ) );
    doc.addPage( page );
    PdfPage l = new PdfPage( page );
    l.document = this;
    return l;
  }

  /** Default page size (imported pages keep theirs). */
  public void setDefaultPageSize( pdfgeom.PageSize size )
  {
    // Only stored: addNewPage here always uses its own size argument, so this default never
    // applies to any page.
    defaultSize = size;
  }

  public int getNumberOfPages()
  {
    return doc.getNumberOfPages();
  }

  /** Copies pages from..to (1-based, inclusive) into dest. */
  public void copyPagesTo( int from, int to, PdfDocument dest )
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
        WriterProperties pr = writer.properties;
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
