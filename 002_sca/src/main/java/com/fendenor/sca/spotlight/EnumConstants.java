/*
 * Ties each user action to an active flag and a status word. REVOKE_USER holds the literal
 * "REVOKED" rather than Constants' "REVOKE"; the other two reuse Constants values.
 */
package com.fendenor.sca.spotlight;

public enum EnumConstants {
    SUSPEND_USER(false, Constants.SCA_DEVICE_SUSPENDED_STATUS), UNSUSPEND_USER(true,
            Constants.SCA_DEVICE_ACTIVE_STATUS), REVOKE_USER(false, "REVOKED");

    private boolean isActive;
    private String status;

    EnumConstants(boolean isActive, String status) {
        this.isActive = isActive;
        this.status = status;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getStatus() {
        return status;
    }
}
