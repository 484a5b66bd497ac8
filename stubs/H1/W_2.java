// Stand-in for the minified PDF library's writer (H1.W_2): the target a H1.u_2 document is saved to by PDFBox.
package H1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class W_2
{
  final OutputStream out;
  final d0_2 properties;

  public W_2( File file ) throws FileNotFoundException
  {
    this( new FileOutputStream( file ), null );
  }

  public W_2( OutputStream out, d0_2 properties )
  {
    this.out = out;
    this.properties = properties;
  }
}
