/*
 * A checked exception type carrying no message, state or extra constructors.
 */
package app.attestation;

public class AttestationFlowException extends Exception {}
