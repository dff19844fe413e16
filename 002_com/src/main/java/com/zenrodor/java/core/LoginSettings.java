/*
 * Holds login values: an email, a remember flag and a local key file path fixed at construction,
 * plus an access token that can be replaced later.
 */
package com.zenrodor.java.core;

public class LoginSettings
{
  private String email;
  private boolean rememberLogin;
  private String localKeyFilePath;
  private String accessToken;
  
  /**
   * The access token is the second argument and the remember flag the third, which differs from
   * the field order.
   */
  protected LoginSettings(String email, String accessToken, boolean rememberLogin, String localKeyFilePath)
  {
    this.email = email;
    this.accessToken = accessToken;
    this.rememberLogin = rememberLogin;
    this.localKeyFilePath = localKeyFilePath;
  }
  
  public String getEmail()
  {
    return this.email;
  }
  
  public String getAccessToken()
  {
    return this.accessToken;
  }
  
  public void setAccessToken(String accessToken)
  {
    this.accessToken = accessToken;
  }
  
  public boolean isRememberLogin()
  {
    return this.rememberLogin;
  }
  
  public String getLocalKeyFilePath()
  {
    return this.localKeyFilePath;
  }
}
