/*
 * Lists the repeat periods that a Reminder can be set to.
 */
package cyreno.model;

public enum Frequency {
   WEEKLY,
   MONTHLY,
   THREE_MONTHLY,
   MONTH,
   QUARTER_YEAR
}
