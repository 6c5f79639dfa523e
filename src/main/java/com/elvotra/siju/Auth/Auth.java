/*
 * Runs Google's authorization code flow in a fixed order: authorize must come first, since it
 * stores the listener and saves a new AuthState holding the discovered configuration, and only
 * then does handleAuthResult accept the browser result, exchange the code and fetch the profile.
 * The AuthorizationService is created lazily by getService and disposed after the code exchange or
 * a failed authorization, so each flow starts a new one. getPassword and interceptor read the
 * access token from AuthStateManager, refreshing it when needed off the main thread. buildReplyId
 * and verify are static helpers that derive a fixed In-Reply-To token from an address pair and do
 * not depend on the flow.
 */
package com.elvotra.siju.Auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's Google sign-in driver, built on AppAuth. authorize finds the service and hands the
 * listener the browser intent; the activity returns the result to handleAuthResult, which
 * exchanges the code for tokens and fetches the user's profile. Every step is reported to the
 * listener through onTokenRequested, every failure through onAuthFailure, on the main thread.
 * The tokens are kept by AuthStateManager.
 */
public class Auth
{
  /** Request code the caller starts the authorization intent with. */
  static final int REQUEST_CODE = 100;

  /**
   * Discovery is fetched from this issuer, and it supplies the authorization and token endpoints.
   */
  private static final Uri ISSUER = Uri.parse("https://accounts.google.com");
  private static final String CLIENT_ID = "CLIENT_ID.apps.googleusercontent.com";
  /**
   * The authorization response comes back on this URI, which must match the redirect registered
   * for the client.
   */
  private static final Uri REDIRECT_URI = Uri.parse("com.elvotra.siju:/oauth2redirect");
  private static final String USER_INFO_URL = "https://www.googleapis.com/oauth2/v3/userinfo";
  /**
   * Gmail modify and basic settings access are requested together with the OpenID profile scopes.
   */
  private static final String[] SCOPES = {"openid", "email", "profile",
    "https://www.googleapis.com/auth/gmail.modify",
    "https://www.googleapis.com/auth/gmail.settings.basic"};

  private final Context context;
  private final AuthStateManager stateManager;
  /**
   * OkHttp calls back on a background thread; the profile result is posted through this handler to
   * the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Shared by authorize and handleAuthResult, and only touched through the synchronized getService
   * and releaseService.
   */
  private AuthorizationService service;
  /**
   * Set by authorize; until then handleAuthResult ignores every result.
   */
  private AuthListener listener;
  private UserInfo userInfo;

  public Auth(final Context context)
  {
    // Keeps the application context, and falls back to the given context when it has none.
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    stateManager = AuthStateManager.getInstance(this.context);
  }

  private synchronized AuthorizationService getService()
  {
    if(service == null) service = new AuthorizationService(context);
    return service;
  }

  private synchronized void releaseService()
  {
    if(service != null) service.dispose();
    service = null;
  }

  public void authorize(final AuthListener listener)
  {
    this.listener = listener;
    listener.onTokenRequested(this, AuthResult.AUTH_SERVICE_DISCOVERY_START);
    // Discovery runs asynchronously, and the steps after it run in its callback.
    AuthorizationServiceConfiguration.fetchFromIssuer(ISSUER, (configuration, ex) -> {
      if(configuration == null)
      {
        listener.onAuthFailure(this, AuthResult.AUTH_SERVICE_DISCOVERY_FAIL, new AuthException(message(ex)));
        return;
      }
      listener.onTokenRequested(this, AuthResult.AUTH_SERVICE_DISCOVERY_FINISH);
      // A new AuthState built from the configuration replaces any earlier one, so the later
      // authorization and token updates build on it.
      stateManager.updateState(new AuthState(configuration));
      final AuthorizationRequest request = new AuthorizationRequest.Builder(configuration, CLIENT_ID,
        ResponseTypeValues.CODE, REDIRECT_URI).setScopes(SCOPES).build();
      listener.onTokenRequested(this, AuthResult.AUTH_USER_AUTH_START);
      // The listener is expected to start this intent with REQUEST_CODE so that handleAuthResult
      // accepts the result.
      listener.startAuth(this, getService().getAuthorizationRequestIntent(request));
    });
  }

  /**
   * Only a result for REQUEST_CODE goes on; the caller reports a cancelled authorization itself.
   */
  public void handleAuthResult(final Intent data, final int requestCode)
  {
    // Results for other request codes, or results arriving before authorize, are ignored.
    if(listener == null || requestCode != REQUEST_CODE || data == null) return;
    // A local copy, so the callbacks below report to this listener even if a later authorize
    // replaces the field.
    final AuthListener listener = this.listener;
    final AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
    final AuthorizationException ex = AuthorizationException.fromIntent(data);
    // The response or the error is stored before either is checked, so a failure is also recorded
    // in the state.
    stateManager.updateAuthorization(response, ex);
    if(response == null)
    {
      // The service is disposed on failure; the next authorize creates a new one.
      releaseService();
      listener.onAuthFailure(this, AuthResult.AUTH_USER_AUTH_FAIL, new AuthException(message(ex)));
      return;
    }
    listener.onTokenRequested(this, AuthResult.AUTH_USER_AUTH_FINISH);
    listener.onTokenRequested(this, AuthResult.AUTH_CODE_EXCHANGE_START);
    // The exchange is asynchronous; its callback stores the tokens, or the error, before releasing
    // the service.
    getService().performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, tokenEx) -> {
      stateManager.updateToken(tokenResponse, tokenEx);
      releaseService();
      if(tokenResponse == null)
      {
        listener.onAuthFailure(this, AuthResult.AUTH_CODE_EXCHANGE_FAIL, new AuthException(message(tokenEx)));
        return;
      }
      listener.onTokenRequested(this, AuthResult.AUTH_CODE_EXCHANGE_FINISH);
      listener.onTokenReceived(this, AuthResult.AUTH_CODE_EXCHANGE_FINISH);
      listener.onTokenRequested(this, AuthResult.AUTH_USER_INFO_START);
      // The profile request runs on the OkHttp thread, so its result is posted to the main thread
      // before the listener is told.
      fetchUserInfo((payload, error) -> mainHandler.post(() -> {
        if(error != null)
        {
          listener.onAuthFailure(this, AuthResult.AUTH_USER_INFO_FAIL, error);
          return;
        }
        userInfo = payload;
        listener.onTokenRequested(this, AuthResult.AUTH_USER_INFO_FINISH);
        listener.onAuthSuccess(this, AuthResult.AUTH_USER_INFO_FINISH);
      }));
    });
  }

  private void fetchUserInfo(final AuthCompletion completion)
  {
    // The interceptor adds the token just stored, as a bearer header, to the profile request.
    final OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(interceptor()).build();
    client.newCall(new Request.Builder().url(USER_INFO_URL).build()).enqueue(new Callback()
    {
      @Override
      public void onFailure(final Call call, final IOException e)
      {
        completion.call(null, new AuthException(String.valueOf(e.getMessage())));
      }

      @Override
      public void onResponse(final Call call, final Response response) throws IOException
      {
        // The body is read before the status is checked; string() consumes it and closes the
        // response.
        final String body = response.body() != null ? response.body().string() : "";
        if(!response.isSuccessful())
        {
          completion.call(null, new AuthException("HTTP " + response.code()));
          return;
        }
        try
        {
          // Malformed JSON throws a runtime exception, which is reported as an AuthException.
          completion.call(new Gson().fromJson(body, UserInfo.class), null);
        }
        catch(final RuntimeException ex)
        {
          completion.call(null, new AuthException(String.valueOf(ex.getMessage())));
        }
      }
    });
  }

  public UserInfo getUserInfo()
  {
    return userInfo;
  }

  /**
   * Adds the user's access token to every request.
   */
  public Interceptor interceptor()
  {
    return chain -> chain.proceed(chain.request().newBuilder()
      .header("Authorization", "Bearer " + getPassword()).build());
  }

  /**
   * The current access token (the XOAUTH2 password of the Gmail account). An expired token is
   * refreshed first, except on the main thread, which the refresh itself needs.
   */
  public String getPassword()
  {
    final AuthState state = stateManager.getAuthState();
    // A refresh also needs a refresh token; without one the stored, possibly expired, access token
    // is returned.
    if(state.getNeedsTokenRefresh() && state.getRefreshToken() != null
      && Looper.myLooper() != Looper.getMainLooper())
    {
      // Blocks this background thread until the refresh callback has run, for at most 30 seconds;
      // after a timeout the token read below may still be the old one.
      final CountDownLatch latch = new CountDownLatch(1);
      final AuthorizationService refreshService = new AuthorizationService(context);
      // The callback saves the state whether or not the refresh succeeded.
      state.performActionWithFreshTokens(refreshService, (accessToken, idToken, ex) -> {
        stateManager.updateState(state);
        latch.countDown();
      });
      try
      {
        latch.await(30, TimeUnit.SECONDS);
      }
      catch(final InterruptedException ex)
      {
        // The interrupt flag is restored for the caller.
        Thread.currentThread().interrupt();
      }
      // This temporary service is disposed on every refresh.
      refreshService.dispose();
    }
    return state.getAccessToken();
  }

  /**
   * In-Reply-To value of a confirmation sent from one address to another: the same pair always
   * gives the same value, so the receiver can check it with verify.
   */
  public static String buildReplyId(final String to, final String from)
  {
    final String pair = String.valueOf(to).trim().toLowerCase(Locale.ROOT) + "|"
      + String.valueOf(from).trim().toLowerCase(Locale.ROOT);
    try
    {
      final byte[] digest = MessageDigest.getInstance("SHA-256").digest(pair.getBytes(StandardCharsets.UTF_8));
      final StringBuilder hex = new StringBuilder();
      // The first 16 bytes of the SHA-256 digest give 32 hex digits, so the result is "<", 32 hex
      // characters and "@siju>".
      for(int i = 0; i < 16; i++) hex.append(String.format(Locale.ROOT, "%02x", digest[i]));
      return "<" + hex + "@siju>";
    }
    catch(final NoSuchAlgorithmException ex)
    {
      // Every Java platform must provide SHA-256, so this path is not expected to run.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * True when the In-Reply-To value of a mail from value to token is the one buildReplyId gives.
   */
  public static Boolean verify(final String token, final String value, final String additional)
  {
    if(token == null || value == null || additional == null) return false;
    // The received value is trimmed before comparison, and the pair is hashed in the order token,
    // then value.
    return buildReplyId(token, value).equals(additional.trim());
  }

  private static String message(final Exception ex)
  {
    // The fixed fallback text is used when the exception is null or has no message.
    return ex != null && ex.getMessage() != null ? ex.getMessage() : "No se ha podido autorizar";
  }
}
