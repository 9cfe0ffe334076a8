/*
 * Declares an empty abstract class with no fields or methods.
 */
package net.dradalix.isc.sotp.activities.security;

public abstract class SecurityBaseA {
}
