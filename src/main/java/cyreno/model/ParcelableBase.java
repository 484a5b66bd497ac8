/*
 * Abstract base for the model types that travel through a Parcel.
 */
package cyreno.model;

import android.os.Parcelable;

public abstract class ParcelableBase implements Parcelable {
   
   public ParcelableBase() {
   }
}
