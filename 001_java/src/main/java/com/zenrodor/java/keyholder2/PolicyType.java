/*
 * Lists the known policy kinds, each bound to the exact key string used by the key server.
 * toString returns that key string rather than the constant name.
 */
package com.zenrodor.java.keyholder2;

public enum PolicyType {
    BusinessUseForbidden("BUSINESS_USE_FORBIDDEN"),
    FilenameEncryptionForbidden("FILENAME_ENCRYPTION_FORBIDDEN"),
    FilenameEncryptionRequired("FILENAME_ENCRYPTION_REQUIRED"),
    MasterKey("MASTER_KEY"),
    MasterKeyUnlockable("MASTER_KEY_UNLOCKABLE"),
    GroupsCreateForbidden("GROUPS_CREATE_FORBIDDEN"),
    GroupsJoinForbidden("GROUPS_JOIN_FORBIDDEN"),
    GroupsLeaveForbidden("GROUPS_LEAVE_FORBIDDEN"),
    PasswordLengthMin("PASSWORD_LENGTH_MIN"),
    PasswordRememberForbidden("PASSWORD_REMEMBER_FORBIDDEN"),
    RootfoldersMax("ROOTFOLDERS_MAX"),
    LocationsRequired("LOCATIONS_REQUIRED"),
    LocationsWhitelist("LOCATIONS_WHITELIST");

    private String value;
    
    private PolicyType(String value) {
        this.value = value;
    }
    
    public final String toString() {
        return value;
    }
    
    /**
     * The lookup is linear, exact and case-sensitive. Example: "MASTER_KEY" yields MasterKey,
     * while "master_key" or null yields null, because equals with null is false.
     */
    public static PolicyType fromString(String text) {
        for (PolicyType policyType : PolicyType.values()) {
          if (policyType.value.equals(text)) {
            return policyType;
          }
        }
        
        return null;
      }
}
