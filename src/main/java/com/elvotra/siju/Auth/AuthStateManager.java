/*
 * Keeps an AppAuth AuthState persisted as JSON in private SharedPreferences and cached in memory,
 * reached through a weakly held shared instance. getAuthState loads from storage once and then
 * serves the cached object. The update methods apply a response to that object, write it
 * synchronously, then set it as the cache. A ReentrantLock serializes preference reads and writes.
 */
package com.elvotra.siju.Auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class AuthStateManager
{
  /**
   * The weak reference lets the instance be garbage-collected when no caller holds it; the next
   * getInstance then builds a fresh one, which rereads storage.
   */
  private static final AtomicReference<WeakReference<AuthStateManager>> instanceRef = new AtomicReference <>(new WeakReference <>(null));
  private final SharedPreferences prefs;
  private final ReentrantLock      lock;
  private final   AtomicReference <AuthState> currentState;

  private AuthStateManager(final Context context)
  {
    prefs = context.getSharedPreferences("AuthStore", Context.MODE_PRIVATE);
    lock = new ReentrantLock();
    currentState = new AtomicReference <>();
  }

  public static synchronized AuthStateManager getInstance(final Context context)
  {
    AuthStateManager manager = instanceRef.get().get();
    if(manager == null)
    {
      // The application context keeps the manager from holding an Activity for its lifetime.
      manager = new AuthStateManager(context.getApplicationContext());
      instanceRef.set(new WeakReference <>(manager));
    }
    return manager;
  }

  private AuthState readState()
  {
    lock.lock();
    try
    {
      final String currentState = prefs.getString("stateAuth", null);
      // A missing entry yields a fresh empty AuthState rather than null, so callers need no null
      // check.
      if(currentState == null) return new AuthState();

      try
      {
        return AuthState.jsonDeserialize(currentState);
      }
      catch(final JSONException ex)
      {
        Log.w("AuthStateManager", "Failed to deserialize stored auth state - discarding");
        return new AuthState();
      }
    }
    finally
    {
      lock.unlock();
    }
  }

  private void writeState(final AuthState state)
  {
    lock.lock();
    try
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if(state == null)
      {
        editor.remove("stateAuth");
      }
      else
      {
        editor.putString("stateAuth", state.jsonSerializeString());
      }
      // commit writes synchronously and returns false on failure, which is turned into an
      // exception here.
      if(!editor.commit())
      {
        throw new IllegalStateException("Failed to write state to shared prefs");
      }
    }
    finally
    {
      lock.unlock();
    }
  }

  public AuthState getAuthState()
  {
    if(currentState.get() == null)
    {
      final AuthState state = readState();
      // only the first loaded state is cached; others use the cached one
      if(currentState.compareAndSet(null, state)) return state;
    }
    return currentState.get();
  }

  public AuthState updateState(final AuthState state)
  {
    writeState(state);
    // Passing null removes the stored entry and clears the cache, so the next getAuthState reloads
    // an empty state.
    currentState.set(state);
    return state;
  }

  public AuthState updateAuthorization(
    final AuthorizationResponse response,
    final AuthorizationException ex)
  {
    final AuthState current = getAuthState();
    // update mutates the cached AuthState in place before it is persisted.
    current.update(response, ex);
    return updateState(current);
  }

  public AuthState updateToken(
    final TokenResponse response,
    final AuthorizationException ex)
  {
    final AuthState current = getAuthState();
    // Token responses take the same mutate-then-persist path as authorization responses.
    current.update(response, ex);
    return updateState(current);
  }
}
