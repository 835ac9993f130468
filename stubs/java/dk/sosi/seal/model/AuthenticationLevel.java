/*
 * Stand-in for the Seal library's authentication levels: only the two the tools use.
 */
package dk.sosi.seal.model;

public enum AuthenticationLevel {
    VOCES_TRUSTED_SYSTEM,
    MOCES_TRUSTED_USER
}
