/*
 * Holds one fixed reminder setting: whether it is on, its repeat period, an interval count and the
 * message text. Every field is final and is set once in the constructor.
 */
package cyreno.model;

public class Reminder {
   private final boolean enabled;
   private final Frequency frequency;
   private final int interval;
   private final String message;

   public Reminder(boolean enabled, Frequency frequency, int interval, String message) {
      this.enabled = enabled;
      this.frequency = frequency;
      this.interval = interval;
      this.message = message;
   }

   public String getMessage() {
      return message;
   }

   public Frequency getFrequency() {
      return frequency;
   }

   public int getInterval() {
      return interval;
   }

   public boolean isEnabled() {
      return enabled;
   }
}
