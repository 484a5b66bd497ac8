/*
 * Holds a drug code with a common text and its type, the highest severity and score, and the list
 * of medications involved. It is built from JSON or restored from a Parcel. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, and the medication list uses the
 * typed-list pair so each entry goes through Medication.CREATOR.
 */
package cyreno.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Monograph extends DrugItem {

   private final String common;
   private final String commonType;
   private final String maxSeverity;
   private final int maxScore;
   private final List medications;

   public Monograph(String drugCode, String common, String commonType, String maxSeverity, int maxScore, List medications) {
      super(drugCode);
      this.common = common;
      this.commonType = commonType;
      this.maxSeverity = maxSeverity;
      this.maxScore = maxScore;
      this.medications = medications;
   }

   protected Monograph(Parcel in) {
      super(in.readString());
      this.common = in.readString();
      this.commonType = in.readString();
      this.maxSeverity = in.readString();
      this.maxScore = in.readInt();
      // This pairs with writeTypedList below and rebuilds each entry into a new ArrayList through
      // Medication.CREATOR.
      this.medications = in.createTypedArrayList(Medication.CREATOR);
   }

   public static Monograph fromJson(JSONObject json) {
      // Entries keep the order of the JSON array. If "medications" is missing or is not an array,
      // the list stays empty rather than null.
      List medications = new ArrayList<>();
      JSONArray arr = json.optJSONArray("medications");
      if (arr != null) {
         for (int i = 0; i < arr.length(); i++)
            medications.add(Medication.fromJson(arr.optJSONObject(i)));
      }

      // Strings are kept exactly as optString returns them, with no "null" check like the one in
      // Interaction.
      return new Monograph(
              json.optString("position"),
              json.optString("common"),
              json.optString("commonType"),
              json.optString("maxSeverity"),
              json.optInt("maxScore"),
              medications
      );
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public String getCommon() {
      return common;
   }

   public String getCommonType() {
      return commonType;
   }

   public int getMaxScore() {
      return maxScore;
   }

   public List getMedications() {
      return medications;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.drugCode);
      dest.writeString(this.common);
      dest.writeString(this.commonType);
      dest.writeString(this.maxSeverity);
      dest.writeInt(this.maxScore);
      // Writes the list size, then each medication through its own writeToParcel.
      dest.writeTypedList(this.medications);
   }

   public static final Creator<Monograph> CREATOR = new Creator<Monograph>() {
      @Override
      public Monograph createFromParcel(Parcel in) {
         return new Monograph(in);
      }

      @Override
      public Monograph[] newArray(int size) {
         return new Monograph[size];
      }
   };
}
