/*
 * Empty interface; the presenter casts its host to the activity.
 */
package app.verification;

public interface VerificationHost {
}
