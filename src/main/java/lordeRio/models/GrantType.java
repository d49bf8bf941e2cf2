/*
 * Carries the OAuth 2.0 grant_type value client_credentials as its only, package-private field.
 */
package lordeRio.models;

public class GrantType {

    String grant_type = "client_credentials";

}
