/*
 * Gives a read-only view over a membership User, forwarding almost every getter straight to the
 * wrapped object. Values therefore reflect the User's state at call time rather than a snapshot.
 * Two getters do more work. The account type is converted into a SubscriptionType by enum constant
 * name, and the master-key unlock state is derived from the organization's runtime type. toString
 * collects a subset of these values into a map and renders it as JSON.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.keyserver.membership.OrganizationImpl;
import com.zenrodor.java.keyserver.membership.SubscriptionType;
import com.zenrodor.java.keyserver.membership.User;

import java.util.HashMap;
import java.util.Map;

public class UserInfo
{
  /**
   * The wrapped user is never null-checked, so a null user makes every getter throw a
   * NullPointerException.
   */
  private User user;
  
  protected UserInfo(User user)
  {
    this.user = user;
  }
  
  public String getId()
  {
    return this.user.getId();
  }
  
  public String getEmail()
  {
    return this.user.getEmail();
  }
  
  public String getCountry()
  {
    return this.user.getCountry();
  }
  
  public String getReferralCode()
  {
    return this.user.getReferralCode();
  }
  
  public String getFirstname()
  {
    return this.user.getFirstname();
  }
  
  public String getLastname()
  {
    return this.user.getLastname();
  }
  
  public SubscriptionType getAccountType()
  {
    // Maps by constant name, so an account type named X becomes SubscriptionType.X. valueOf throws
    // IllegalArgumentException if SubscriptionType has no constant with that name, and a null
    // account type throws NullPointerException.
    return SubscriptionType.valueOf(this.user.getAccountType().name());
  }
  
  public boolean isEmailVerified()
  {
    return this.user.isEmailVerified();
  }
  
  public boolean isTwoFactorEnabled()
  {
    return this.user.isTwoFactorEnabled();
  }
  
  public boolean isNewsletterSubscribed()
  {
    return this.user.isNewsletterSubscribed();
  }
  
  public boolean isBetaUser()
  {
    return this.user.isBetaUser();
  }
  
  public boolean isLicenseExpired()
  {
    return this.user.isLicenseExpired();
  }
  
  public boolean isMasterKeyEnabled()
  {
    return this.user.isMasterKeyEnabled();
  }
  
  /** The master key (the private key of the user's organization) is unlocked. */
  public boolean isMasterKeyUnlocked()
  {
    // Only an OrganizationImpl can report being unlocked. Any other organization type, or a null
    // organization (instanceof is false for null), yields false without calling isUnlocked.
    return this.user.getOrganization() instanceof OrganizationImpl && ((OrganizationImpl) this.user.getOrganization()).isUnlocked();
  }
  
  public boolean isMasterKeyForced()
  {
    return this.user.isMasterKeyForced();
  }
  
  public boolean isJoinGroupsForbidden()
  {
    return this.user.isJoinGroupsForbidden();
  }
  
  public boolean isGroupCreationForbidden()
  {
    return this.user.isGroupCreationForbidden();
  }
  
  public boolean isBusinessUseForbidden()
  {
    return this.user.isBusinessUseForbidden();
  }
  
  public boolean isFilenameEncryptionForbidden()
  {
    return this.user.isFilenameEncryptionForbidden();
  }
  
  public boolean isFilenameEncryptionRequired()
  {
    return this.user.isFilenameEncryptionRequired();
  }
  
  public boolean isPasswordRememberForbidden()
  {
    return this.user.isPasswordRememberForbidden();
  }
  
  public int getMaxLocations()
  {
    return this.user.getMaxLocations();
  }
  
  public int getPasswordLengthMin()
  {
    return this.user.getPasswordLengthMin();
  }
  
  @Override
  public String toString()
  {
    // Referral code, email verification, two-factor, newsletter, beta, license and
    // master-key-unlocked are left out. The JSON key order follows HashMap and is not fixed. A
    // ParserException falls back to Object.toString.
    Map<String, Object> map = new HashMap<>();
    map.put("id", getId());
    map.put("email", getEmail());
    map.put("country", getCountry());
    map.put("firstname", getFirstname());
    map.put("lastname", getLastname());
    map.put("accountType", getAccountType());
    map.put("isMasterKeyEnabled", isMasterKeyEnabled());
    map.put("isMasterKeyForced", isMasterKeyForced());
    map.put("isJoinGroupsForbidden", isJoinGroupsForbidden());
    map.put("isGroupCreationForbidden", isGroupCreationForbidden());
    map.put("isBusinessUseForbidden", isBusinessUseForbidden());
    map.put("isFilenameEncryptionForbidden", isFilenameEncryptionForbidden());
    map.put("isFilenameEncryptionRequired", isFilenameEncryptionRequired());
    map.put("isPasswordRememberForbidden", isPasswordRememberForbidden());
    map.put("maxLocations", getMaxLocations());
    map.put("passwordLengthMin", getPasswordLengthMin());
    try
    {
      return Parsers.json.toJson(map);
    }
    catch (ParserException parserException)
    {
      return super.toString();
    }
  }
}
