/*
 * Table-style JUnit checks of the three policy rules, each assertion one row of inputs and the
 * expected answer.
 */
package com.bellevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LBObservabilityPolicyTest {
    @Test
    public void denialStopsCollectionWhateverTheSettings() {
        assertFalse(LBObservabilityPolicy.collectionAllowed("denied", true, true));
        assertTrue(LBObservabilityPolicy.collectionAllowed("granted", false, false));
        // Stale is neither granted nor denied, so with both flags off nothing allows collection.
        assertFalse(LBObservabilityPolicy.collectionAllowed("stale", false, false));
        assertTrue(LBObservabilityPolicy.collectionAllowed("unknown", true, false));
        assertTrue(LBObservabilityPolicy.collectionAllowed("unknown", false, true));
    }

    @Test
    public void basisNamesWhyCollectionRuns() {
        assertEquals("explicit_consent", LBObservabilityPolicy.launchCollectionBasis("granted", true));
        // Without a grant, the autoConsent flag alone picks the basis; the state string matters
        // only when it is granted.
        assertEquals("stage_auto_consent", LBObservabilityPolicy.launchCollectionBasis("unknown", true));
        assertEquals("allow_without_consent", LBObservabilityPolicy.launchCollectionBasis("stale", false));
    }

    @Test
    public void exitsCountOnlyInsideAnOpenWindow() {
        assertFalse(LBObservabilityPolicy.observationAfterCollectionStart(5_000L, 0L));
        // One millisecond before the start is outside the window; the next line shows that the
        // start itself is inside.
        assertFalse(LBObservabilityPolicy.observationAfterCollectionStart(999L, 1_000L));
        assertTrue(LBObservabilityPolicy.observationAfterCollectionStart(1_000L, 1_000L));
    }
}
