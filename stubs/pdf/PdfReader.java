// Stand-in for the PDF library's reader: loads a PDF file with PDFBox.
package pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfReader
{
  final PDDocument doc;

  public PdfReader( String path ) throws IOException
  {
    doc = Loader.loadPDF( new File( path ) );
  }
}
