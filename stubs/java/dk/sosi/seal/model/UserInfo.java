/*
 * Stand-in for the Seal library's UserInfo: the user a user ID card is issued to.
 */
package dk.sosi.seal.model;

public class UserInfo {
    final String cpr;
    final String givenName;
    final String surName;
    final String email;
    final String occupation;
    final String role;
    final String authorizationCode;

    public UserInfo(String cpr, String givenName, String surName, String email, String occupation, String role,
            String authorizationCode) {
        this.cpr = cpr;
        this.givenName = givenName;
        this.surName = surName;
        this.email = email;
        this.occupation = occupation;
        this.role = role;
        this.authorizationCode = authorizationCode;
    }
}
