/*
 * Checked exception without message or cause; it must be caught or declared.
 */
package app.backup;

/**
 * Stops a backup import; importBackup picks the message by this type.
 */
public class DuplicateIdException extends Exception {
    public DuplicateIdException() {
    }
}
