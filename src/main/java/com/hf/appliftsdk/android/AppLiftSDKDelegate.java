package com.hf.appliftsdk.android;

import java.util.Map;

/**
 * Implemented by the host app to receive status changes from the SDK.
 */
public interface AppLiftSDKDelegate {

    /**
     * Statuses are one of two outcomes (AD_SHOWN, NO_INTERSTITIAL_AVAILABLE), three ERROR_ kinds,
     * or CLOSED, which per its doc follows any closed interstitial.
     */
    public enum AppliftSdkStatus {

        /**
         * Called if an interstitial was shown.
         */
        AD_SHOWN,

        /**
         * The gift request result was that no interstitial should be shown.
         */
        NO_INTERSTITIAL_AVAILABLE,

        /**
         * Used when general network errors occur.
         */
        ERROR_NETWORK,

        /**
         * Used when an interstitial was about to be fetched, but it did not arrive in time.
         */
        ERROR_NETWORK_LATENCY,

        /**
         * The SDK connection to the server timed out.
         */
        ERROR_TIMEOUT,

        /**
         * Called whenever an interstitial is closed.
         */
        CLOSED

    }

    public void didChangeStatus(AppliftSdkStatus status, Map<String,String> additionalInformation);


}
