/*
 * Holds the drug code that Interaction and Monograph extend from, and defines Medication, a code
 * and name pair with a selection flag that can travel through an Android Parcel. Medication writes
 * its code, its name and then the flag as an int, and its Parcel constructor must read them back
 * in that same order.
 */
package cyreno.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public abstract class DrugItem extends ParcelableBase implements Parcelable {
   
   protected final String drugCode;

   public DrugItem(String drugCode) {
      this.drugCode = drugCode;
   }

   public String getDrugCode() {
      return drugCode;
   }

   /**
    * Knappe Information über ein Arzneimittel.
    */
   public static class Medication implements Parcelable {

      private final String code;
      private final String name;
      private boolean selected;

      public Medication(String code, String name) {
         this.code = code;
         this.name = name;
         // A new medication always starts unselected, so entries built by fromJson are never
         // preselected.
         this.selected = false;
      }

      protected Medication(Parcel in) {
         this.code = in.readString();
         this.name = in.readString();
         // The flag is stored as 1 or 0, and any value other than 1 reads back as false.
         this.selected = in.readInt() == 1;
      }

      /**
       * The code comes from the "pzn" key. When a key is absent, optString gives an empty string
       * rather than null.
       */
      public static Medication fromJson(JSONObject json) {
         return new Medication(
                 json.optString("pzn"),
                 json.optString("name")
         );
      }

      public String getName() {
         return name;
      }

      @Override
      public int describeContents() {
         return 0;
      }

      public String getCode() {
         return code;
      }

      public boolean isSelected() {
         return selected;
      }

      public void setSelected(boolean selected) {
         this.selected = selected;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(this.code);
         dest.writeString(this.name);
         dest.writeInt(selected ? 1 : 0);
      }

      public static final Creator<Medication> CREATOR = new Creator<Medication>() {
         @Override
         public Medication createFromParcel(Parcel in) {
            return new Medication(in);
         }

         @Override
         public Medication[] newArray(int size) {
            return new Medication[size];
         }
      };
   }
}
