// Stand-in for the minified PDF library's font factory (E1.b_2): reads TrueType bytes for E1.a_2 (Apache PDFBox does the work).
package E1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class b_2
{
  /** The font at path: a readable file, else the class path resource of that name. */
  public static a_2 c( String path, boolean embedded ) throws IOException
  {
    File file = new File( path );
    InputStream in = file.canRead() ? new FileInputStream( file ) : b_2.class.getClassLoader().getResourceAsStream( path );
    if( in == null ) throw new FileNotFoundException( path );
    try( in )
    {
      return new a_2( in.readAllBytes() );
    }
  }
}
