/*
 * Empty interface with no members, usable only as a type tag.
 */
package com.elvotra.siju.Auth;

public interface AuthMarker
{
}
