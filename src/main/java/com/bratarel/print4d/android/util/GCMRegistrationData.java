package com.bratarel.print4d.android.util;

/**
 * POJO for GCM information. Bundles the identifiers and information associated with
 * a GCM registration.
 */
public class GCMRegistrationData {

    /**
     * The registration ID for GCM Push notifications.
     */
    private String registrationId;

    /**
     * The version of this application at the time of registration.
     */
    private String appVersion;

    /**
     * Indicates whether the server is already registered for GCM Push notifications.
     */
    private int serverReg;

    /**
     * Constructor for GCMRegistrationData
     */
    public GCMRegistrationData(final String pRegistrationId, final String pAppVersion, final int pServerReg) {
        // Every field is set once here and there are no setters. Values are stored as given,
        // without any checks.
        this.registrationId = pRegistrationId;
        this.appVersion = pAppVersion;
        this.serverReg = pServerReg;
    }

    /**
     * Getter for {@link #registrationId}.
     */
    public String getRegistrationId() {
        return this.registrationId;
    }

    /**
     * Getter for {@link #appVersion}.
     */
    public String getAppVersion() {
        return this.appVersion;
    }

    /**
     * Getter for {@link #serverReg}.
     */
    public int getServerReg() {
        return this.serverReg;
    }
}
