/*
 * Listener contract for auth flow events: implementers must provide startAuth, which receives an
 * Intent, while the success, failure and token callbacks default to doing nothing.
 */
package com.elvotra.siju.Auth;

import android.content.Intent;

public interface AuthListener
{
  void startAuth(final Auth auth, final Intent intent);

  default void onAuthSuccess(final Auth auth, final AuthResult result)
  {
  }

  default void onAuthFailure(final Auth auth,final AuthResult result, final AuthException exception)
  {
  }

  default void onTokenRequested(final Auth auth,final AuthResult result)
  {
  }

  default void onTokenReceived(final Auth auth,final AuthResult result)
  {
  }
}
