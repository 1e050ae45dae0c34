/*
 * Empty interface implemented by the presenter; it adds no methods.
 */
package app.verification;

public interface VerificationView {
}
