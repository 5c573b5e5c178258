/*
 * Stateless checks over a consent string, two settings flags and millisecond times. Each answer
 * depends only on the arguments, so LBObservabilityPolicyTest calls them with no Android runtime.
 */
package com.bellevo.app;

/**
 * The collection rules that LBObservability applies to the consent state and the settings.
 */
final class LBObservabilityPolicy {
    private LBObservabilityPolicy() {
    }

    /**
     * A denial stops collection whatever the settings say. A grant allows it; otherwise stage
     * auto-consent or allow_without_consent does.
     */
    static boolean collectionAllowed(String consentState, boolean stageAutoConsent, boolean allowWithoutConsent) {
        // Checked first so a denial outranks both flags; any other string, such as stale or
        // unknown, falls through to the flags.
        if ("denied".equals(consentState)) {
            return false;
        }
        return "granted".equals(consentState) || stageAutoConsent || allowWithoutConsent;
    }

    /**
     * The source of launch_started: why collection runs. It is asked only once collection is
     * allowed.
     */
    static String launchCollectionBasis(String consentState, boolean autoConsent) {
        if ("granted".equals(consentState)) {
            return "explicit_consent";
        }
        // With neither flag set this still answers allow_without_consent, which is why it must
        // only be asked after collectionAllowed has returned true.
        return autoConsent ? "stage_auto_consent" : "allow_without_consent";
    }

    /**
     * An exit counts only when a collection window is open and the exit came at or after its
     * start.
     */
    static boolean observationAfterCollectionStart(long observedAt, long collectionStartedAtMs) {
        // A start of 0 means no window is open, so (5000, 0) is false; the bound is inclusive, so
        // (1000, 1000) is true.
        return collectionStartedAtMs > 0 && observedAt >= collectionStartedAtMs;
    }
}
