/*
 * Single-method contract for writing a text chunk into a caller-supplied StringBuffer and
 * returning an int.
 */
package com.elvotra.siju;

public interface ChunkWriter {
    int writeChunk(String chunk, int head, StringBuffer output);
}
