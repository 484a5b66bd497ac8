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
   * isBlank calls isEmpty on these results, so it relies on AppUtils.nullToEmpty never returning null.
   */
  public String getTitle() { return AppUtils.nullToEmpty(title); }
  public String getAlbum() { return AppUtils.nullToEmpty(album); }
  public String getPublisher() { return AppUtils.nullToEmpty(publisher); }
  public long getStartTime() { return startTime; }
  public long getEndTime() { return endTime; }
  public String getLyricist() { return AppUtils.nullToEmpty(lyricist); }
  public String getComposer() { return AppUtils.nullToEmpty(composer); }
  public String getGenre() { return AppUtils.nullToEmpty(genre); }
  public String getArtist() { return AppUtils.nullToEmpty(artist); }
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
    info.setPublisher(patient.getImagePath());
    info.setTrackNumber(patient.getPosition());
    info.setStartTime(patient.getLastAthinaRecipientId());
    info.setEndTime(patient.getLastAthinaSalutationId());
    return info;
  }
}
