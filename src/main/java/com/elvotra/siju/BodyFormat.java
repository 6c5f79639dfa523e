/*
 * Names the two body formats, plain text and HTML, for a message.
 */
package com.elvotra.siju;

public enum BodyFormat {
  TEXT, HTML
}
