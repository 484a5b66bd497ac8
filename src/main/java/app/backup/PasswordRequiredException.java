/*
 * Checked exception with neither message nor cause; callers must catch or declare it.
 */
package app.backup;

/**
 * Stops a backup import; importBackup picks the message by this type.
 */
public class PasswordRequiredException extends Exception {
    public PasswordRequiredException() {
    }
}
