/*
 * Describes an interaction between two medications, with its score, severity and explanatory
 * texts. It is built either from a JSON object or from a Parcel. The public constructor turns the
 * literal text "null" into a real null for the severity and the four text fields, because
 * optString returns that text for a JSON null. writeToParcel and the Parcel constructor must keep
 * one field order, with the drug code first.
 */
package cyreno.model;

import android.os.Parcel;

import app.text.ScoreTexts;
import app.util.AppUtils;

import org.json.JSONObject;

public class Interaction extends DrugItem {

   private final Medication medication1;
   private final Medication medication2;
   private final String actionText;
   private final String effectText;
   private final String mechanismText;
   private final int score;
   private final String severity;
   private final String description;

   public Interaction(String drugCode, String severity, int score, Medication medication1, Medication medication2,
                      String effect, String mechanism, String actionText, String description) {
      super(drugCode);
      this.score = score;
      // For example, a severity of "null" is stored as null, while "" stays an empty string.
      this.severity = severity.equals("null") ? null : severity;
      this.medication1 = medication1;
      this.medication2 = medication2;
      this.effectText = effect.equals("null") ? null : effect;
      this.mechanismText = mechanism.equals("null") ? null : mechanism;
      this.actionText = actionText.equals("null") ? null : actionText;
      this.description = description.equals("null") ? null : description;
   }

   protected Interaction(Parcel in) {
      // The drug code is read first because it feeds the super call, which must come before any
      // other statement. Every read after it mirrors the write order in writeToParcel.
      super(in.readString());
      this.score = in.readInt();
      this.severity = in.readString();
      this.medication1 = in.readParcelable(Medication.class.getClassLoader());
      this.medication2 = in.readParcelable(Medication.class.getClassLoader());
      this.effectText = in.readString();
      this.mechanismText = in.readString();
      this.actionText = in.readString();
      this.description = in.readString();
   }

   public static Interaction fromJson(JSONObject json) {
      // The drug code comes from the "position" key. Missing keys give empty strings and a score
      // of 0.
      return new Interaction(
              json.optString("position"),
              json.optString("severity"),
              json.optInt("score"),
              Medication.fromJson(json.optJSONObject("medication1")),
              Medication.fromJson(json.optJSONObject("medication2")),
              json.optString("effectText"),
              json.optString("mechanismText"),
              json.optString("actionText"),
              json.optString("description")
      );
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public String getActionText() {
      // The stored text is used whenever AppUtils.isNotBlank accepts it.
      if (AppUtils.isNotBlank(actionText))
         return actionText;
      // fall back to a text derived from the score
      return ScoreTexts.getActionText(getScore());
   }

   public String getDescription() {
      return description;
   }

   public String getEffectText() {
      return effectText;
   }

   public String getMechanismText() {
      return mechanismText;
   }

   public Medication getMedication1() {
      return medication1;
   }

   public Medication getMedication2() {
      return medication2;
   }

   public int getScore() {
      return score;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.drugCode);
      dest.writeInt(this.score);
      dest.writeString(this.severity);
      // writeParcelable also records the class name, which lets readParcelable rebuild each
      // medication with the Medication class loader.
      dest.writeParcelable(this.medication1, flags);
      dest.writeParcelable(this.medication2, flags);
      dest.writeString(this.effectText);
      dest.writeString(this.mechanismText);
      dest.writeString(this.actionText);
      dest.writeString(this.description);
   }

   public static final Creator<Interaction> CREATOR = new Creator<Interaction>() {
      @Override
      public Interaction createFromParcel(Parcel in) {
         return new Interaction(in);
      }

      @Override
      public Interaction[] newArray(int size) {
         return new Interaction[size];
      }
   };
}
