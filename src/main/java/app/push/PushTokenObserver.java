/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package app.push;

public interface PushTokenObserver {
}
