/*
 * Each of the four sign-in stages (service discovery, user authorization, code exchange and user
 * info) has a START, FINISH and FAIL constant, declared in the order the flow runs. Each constant
 * carries a Spanish text for the user, which getDescription returns.
 */
package com.elvotra.siju.Auth;

/**
 * Steps and failures of the sign-in flow that Auth reports to its AuthListener.
 */
public enum AuthResult
{
  AUTH_SERVICE_DISCOVERY_START("Buscando el servicio de autorizaci\u00f3n"),
  AUTH_SERVICE_DISCOVERY_FINISH("Servicio de autorizaci\u00f3n encontrado"),
  AUTH_SERVICE_DISCOVERY_FAIL("No se encontr\u00f3 el servicio de autorizaci\u00f3n"),
  AUTH_USER_AUTH_START("Esperando la autorizaci\u00f3n del usuario"),
  AUTH_USER_AUTH_FINISH("Usuario autorizado"),
  AUTH_USER_AUTH_FAIL("El usuario no autoriz\u00f3 el acceso"),
  AUTH_CODE_EXCHANGE_START("Solicitando el token"),
  AUTH_CODE_EXCHANGE_FINISH("Token recibido"),
  AUTH_CODE_EXCHANGE_FAIL("No se pudo obtener el token"),
  AUTH_USER_INFO_START("Obteniendo los datos del usuario"),
  AUTH_USER_INFO_FINISH("Datos del usuario recibidos"),
  AUTH_USER_INFO_FAIL("No se pudieron obtener los datos del usuario");

  /**
   * Set once per constant when the enum loads and returned unchanged, so it can go straight into a
   * label or toast.
   */
  private final String description;

  AuthResult(final String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }
}
