package app.info;

import app.model.Patient;
import app.util.AppUtils;

/**
 * Contact details of the pharmacy, kept in the settings, or filled from a patient record.
 */

public class TrackInfo {
  private String name = null;
  private int    position = 0;
  private long   lastRecipientId = -1;
  private long   lastSalutationId = -1;
  private String phone = "";
  private String email = "";
  private String street = "";
  private String postalCode = "";
  private String city = "";
  private String imagePath = "";

  /**
   * isBlank calls isEmpty on these results, so it relies on AppUtils.nullToEmpty never returning null.
   */
  public String getName() { return AppUtils.nullToEmpty(name); }
  public String getEmail() { return AppUtils.nullToEmpty(email); }
  public String getImagePath() { return AppUtils.nullToEmpty(imagePath); }
  public long getLastRecipientId() { return lastRecipientId; }
  public long getLastSalutationId() { return lastSalutationId; }
  public String getCity() { return AppUtils.nullToEmpty(city); }
  public String getPostalCode() { return AppUtils.nullToEmpty(postalCode); }
  public String getStreet() { return AppUtils.nullToEmpty(street); }
  public String getPhone() { return AppUtils.nullToEmpty(phone); }
  /**
   * Only name and email count; every other field is ignored.
   */
  public boolean isBlank() {
    return getName().isEmpty() && getEmail().isEmpty();
  }
  public void setName(String name) { this.name = name; }
  public void setEmail(String email) { this.email = email; }
  public void setImagePath(String imagePath) { this.imagePath = imagePath; }
  public void setLastRecipientId(long lastRecipientId) { this.lastRecipientId = lastRecipientId; }
  public void setLastSalutationId(long lastSalutationId) { this.lastSalutationId = lastSalutationId; }
  public void setCity(String city) { this.city = city; }
  public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
  public void setPosition(int position) { this.position = position; }
  public void setStreet(String street) { this.street = street; }
  public void setPhone(String phone) { this.phone = phone; }

  /**
   * Copies patient fields one to one into these fields. patient must be non-null, and each
   * value is stored exactly as returned.
   */
  public static TrackInfo from(final Patient patient) {
    final TrackInfo info = new TrackInfo();
    info.setName(patient.getLastName());
    info.setPhone(patient.getPhone());
    info.setEmail(patient.getEmail());
    info.setStreet(patient.getStreet());
    info.setPostalCode(patient.getPostalCode());
    info.setCity(patient.getCity());
    info.setImagePath(patient.getImagePath());
    info.setPosition(patient.getPosition());
    info.setLastRecipientId(patient.getLastAthinaRecipientId());
    info.setLastSalutationId(patient.getLastAthinaSalutationId());
    return info;
  }
}
