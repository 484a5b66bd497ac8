/*
 * Wraps a substance name so it can be passed through a Parcel. writeToParcel stores only the name,
 * and CREATOR rebuilds the object through the Parcel constructor, which reads that single string
 * back.
 */
package cyreno.model;

import android.os.Parcel;

public class Substance extends ParcelableBase {
   
   private String name;

   public Substance(String name) {
      this.name = name;
   }

   protected Substance(Parcel in) {
      this.name = in.readString();
   }

   public String getName() {
      return name;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.name);
   }

   public static final Creator<Substance> CREATOR = new Creator<Substance>() {
      @Override
      public Substance createFromParcel(Parcel in) {
         return new Substance(in);
      }

      @Override
      public Substance[] newArray(int size) {
         return new Substance[size];
      }
   };
}
