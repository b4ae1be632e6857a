package app.util;

/**
 * Addresses of the privacy policy and user agreement pages.
 */
public class ServerUrls {
    public static String privacyUrl="https://docs.example/agreement/privacy/app";
    public static String userAgreementUrl="https://docs.example/agreement/user/app/";
}
