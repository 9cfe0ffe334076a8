/*
 * Single-method callback that delivers a String result.
 */
package net.dradalix.isc.sotp.manager;

public interface StringCallback {
    void onResult(String result);
}
