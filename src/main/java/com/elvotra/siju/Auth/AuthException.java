/*
 * Checked exception carrying a message; only code in this package can construct it.
 */
package com.elvotra.siju.Auth;

public class AuthException extends Exception
{
  AuthException(final String message)
  {
    super(message);
  }
}
