/*
 * Static addresses of the privacy policy and user agreement pages.
 */
package app.util;

public class ServerUrls {
    public static String PRIVACY_URL="https://docs.example/agreement/privacy/app";
    public static String USER_AGREEMENT_URL="https://docs.example/agreement/user/app/";
}
