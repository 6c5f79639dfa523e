package com.elvotra.siju.Auth;

/**
 * Package-private callback that receives a payload and an error on each call.
 */
interface AuthCompletion
{
  void call(final AuthPayload payload,final AuthException error);
}
