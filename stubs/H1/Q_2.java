// Stand-in for the minified PDF library's reader (H1.Q_2): loads a PDF file with PDFBox.
package H1;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class Q_2
{
  final PDDocument doc;

  public Q_2( String path ) throws IOException
  {
    doc = Loader.loadPDF( new File( path ) );
  }
}
