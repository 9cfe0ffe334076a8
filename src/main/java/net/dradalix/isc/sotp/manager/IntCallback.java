/*
 * Single-method callback that delivers an int result.
 */
package net.dradalix.isc.sotp.manager;

public interface IntCallback {
    void onResult(int result);
}
