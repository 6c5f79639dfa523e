package com.elvotra.siju;

/**
 * Simple data-structure containing the fully assembled composed body, plus index and length
 * of the typed body.
 */
public class ComposeResult {
    private final String body;
    private String charset = "UTF-8";
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Length and index stay null until set; ReplyBodyBuilder sets both after building.
     */
    private Integer length;
    private Integer index;

    public ComposeResult(String body) {
        this.body = body;
    }

    public String getBody() { return body; }

    public void setLength(Integer length) { this.length = length;  }

    public Integer getLength() { return length; }

    public void setIndex(Integer offset) { this.index = offset;  }

    public Integer getIndex() { return index; }


}
