package app.info;

import app.model.Patient;
import app.util.AppUtils;

/**
 * Track metadata, filled from a patient record.
 */

public class TrackInfo {
  private String title = null;
  private int    trackNumber = 0;
  private long   startTime = -1;
  private long   endTime = -1;
  private String artist = "";
  private String album  = "";
  private String genre  = "";
  private String composer = "";
  private String lyricist = "";
  private String publisher = "";

  /**
   * isBlank calls isEmpty on these results, so it relies on AppUtils.orEmpty never returning null.
   */
  public String getTitle() { return AppUtils.orEmpty(title); }
  public String getAlbum() { return AppUtils.orEmpty(album); }
  public String getPublisher() { return AppUtils.orEmpty(publisher); }
  public long getStartTime() { return startTime; }
  public long getEndTime() { return endTime; }
  public String getLyricist() { return AppUtils.orEmpty(lyricist); }
  public String getComposer() { return AppUtils.orEmpty(composer); }
  public String getGenre() { return AppUtils.orEmpty(genre); }
  public String getArtist() { return AppUtils.orEmpty(artist); }
  /**
   * Only title and album count; every other field is ignored.
   */
  public boolean isBlank() {
    return getTitle().isEmpty() && getAlbum().isEmpty();
  }
  public void setTitle(String title) { this.title = title; }
  public void setAlbum(String album) { this.album = album; }
  public void setPublisher(String publisher) { this.publisher = publisher; }
  public void setStartTime(long startTime) { this.startTime = startTime; }
  public void setEndTime(long endTime) { this.endTime = endTime; }
  public void setLyricist(String lyricist) { this.lyricist = lyricist; }
  public void setComposer(String composer) { this.composer = composer; }
  public void setTrackNumber(int trackNumber) { this.trackNumber = trackNumber; }
  public void setGenre(String genre) { this.genre = genre; }
  public void setArtist(String artist) { this.artist = artist; }

  /**
   * Copies patient fields one to one into the track fields. patient must be non-null, and each
   * value is stored exactly as returned.
   */
  public static TrackInfo from(final Patient patient) {
    final TrackInfo info = new TrackInfo();
    info.setTitle(patient.getLastName());
    info.setArtist(patient.getPhone());
    info.setAlbum(patient.getEmail());
    info.setGenre(patient.getStreet());
    info.setComposer(patient.getPostalCode());
    info.setLyricist(patient.getCity());
    info.setPublisher(patient.getFormattedRemarks());
    info.setTrackNumber(patient.getPriority());
    info.setStartTime(patient.getCreatedAt());
    info.setEndTime(patient.getUpdatedAt());
    return info;
  }
}
