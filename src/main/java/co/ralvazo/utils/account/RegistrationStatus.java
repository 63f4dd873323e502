/*
 * Lists four registration states: passed, failed, expired and registered.
 */
package co.ralvazo.utils.account;

public enum RegistrationStatus {
    PASSED,
    FAILED,
    EXPIRED,
    REGISTERED
}
