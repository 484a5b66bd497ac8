/*
 * Holds a PDF417 segment's index, file id, last-segment flag and optional data; the fields are
 * private and can be written only through the setters.
 */
package barcode.pdf417;

/**
 * Result metadata class.
 */
public final class Pdf417ResultMetadata {

  private int segmentIndex;

  private String fileId;

  private boolean lastSegment;

  private int[] optionalData;


  public void setSegmentIndex(int segmentIndex) {
    this.segmentIndex = segmentIndex;
  }

  public void setFileId(String fileId) {
    this.fileId = fileId;
  }

  /**
   * @param optionalData new optional data
   */
  public void setOptionalData(int[] optionalData) {
    this.optionalData = optionalData;
  }

  public void setLastSegment(boolean lastSegment) {
    this.lastSegment = lastSegment;
  }
}
