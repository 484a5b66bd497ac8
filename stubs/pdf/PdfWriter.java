// Stand-in for the PDF library's writer: the target a PdfDocument is saved to by PDFBox.
package pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PdfWriter
{
  final OutputStream out;
  final WriterProperties properties;

  public PdfWriter( File file ) throws FileNotFoundException
  {
    this( new FileOutputStream( file ), null );
  }

  public PdfWriter( OutputStream out, WriterProperties properties )
  {
    this.out = out;
    this.properties = properties;
  }
}
