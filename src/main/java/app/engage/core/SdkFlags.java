/*
 * Holds one global static flag, enabled, which starts as true.
 */
package app.engage.core;

public final class SdkFlags {
    public static boolean enabled = true;
}
