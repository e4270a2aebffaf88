/*
 * Declares a checked exception with no fields or constructors of its own.
 */
package app.attestation;

public class AttestationAbortException extends Exception {}
