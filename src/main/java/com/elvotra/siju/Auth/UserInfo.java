/*
 * Profile data holder whose fields Gson fills from JSON keys such as family_name and given_name;
 * it has no setters, so values come only from deserialization.
 */
package com.elvotra.siju.Auth;

import com.google.gson.annotations.SerializedName;

public class UserInfo
{
  @SerializedName("email")
  private String email;

  @SerializedName("family_name")
  private String familyName;

  @SerializedName("given_name")
  private String givenName;

  @SerializedName("picture")
  private String picture;

  public String getEmail()
  {
    return email;
  }

  public String getFamilyName()
  {
    return familyName;
  }

  public String getGivenName()
  {
    return givenName;
  }

  public String getPicture()
  {
    return picture;
  }
}
