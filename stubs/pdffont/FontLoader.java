// Stand-in for the PDF library's font factory: reads TrueType bytes for PdfFont (Apache PDFBox does the work).
package pdffont;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FontLoader
{
  /** The font at path: a readable file, else the class path resource of that name. */
  public static PdfFont load( String path, boolean embedded ) throws IOException
  {
    File file = new File( path );
    InputStream in = file.canRead() ? new FileInputStream( file ) : FontLoader.class.getClassLoader().getResourceAsStream( path );
    if( in == null ) throw new FileNotFoundException( path );
    try( in )
    {
      return new PdfFont( in.readAllBytes() );
    }
  }
}
