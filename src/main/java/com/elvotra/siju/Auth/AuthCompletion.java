/*
 * Callback type that receives a UserInfo payload together with an AuthException error.
 */
package com.elvotra.siju.Auth;

interface AuthCompletion
{
  void call(final UserInfo payload,final AuthException error);
}
