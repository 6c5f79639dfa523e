/*
 * Assembles a reply from the typed body, an optional quote and an optional signature into a
 * ComposeResult that also records the typed text's length and offset. Callers configure it through
 * the setters and then call buildHtml or buildText. In HTML mode buildHtml hands the escaped text
 * to the QuoteWriter, which must be set first. The signature follows the typed text when
 * replyAfterQuote or signatureInline is set; otherwise it goes after the quote.
 */
package com.elvotra.siju;

import android.text.TextUtils;

/**
 * Helper class to build either a quoted reply or plain-text reply. This holds and combines the
 * various components of a reply together.
 */
class ReplyBodyBuilder {
    private String body;
	private String quote;
	private String signature;
	private boolean html=true;
	private boolean replyAfterQuote=false;
	private boolean signatureInline=false;
	private boolean htmlBreaks=false;
	private QuoteWriter writer;
	private boolean includeSignature = true;

	public ReplyBodyBuilder(String body) {
		this.body=body;
	}

	private String getSignatureBlock() {
		return !TextUtils.isEmpty(signature) ? "\r\n" + signature : "";
	}

	private String getSignatureHtml() {
		return !TextUtils.isEmpty(signature) ? convertText("\r\n" + signature) : "";
	}

	private String getQuote() {
		return !TextUtils.isEmpty(quote) ? quote : "";
	}

	private QuoteWriter getWriter() {
		return writer;
	}

	public ComposeResult buildHtml() {
		String body=this.body;
		int index=0;
		int length;
		String data;
		if (this.html) {
			QuoteWriter writer=getWriter();
			// The signature joins the typed text before escaping when the reply sits after the
			// quote or is inline; otherwise it goes to the writer separately.
			String text = convertText(this.includeSignature && (this.replyAfterQuote || this.signatureInline) ? body + getSignatureBlock() : body);
			if (this.replyAfterQuote) {
				writer.setPosition(QuoteWriter.Position.AFTER_QUOTE);
				if (htmlBreaks) {
					text = "<br clear=\"all\">" + text;
				}
			} else {
				writer.setPosition(QuoteWriter.Position.BEFORE_QUOTE);
				if (htmlBreaks) {
					text = text + "<br><br>";
				}
			}
			if (this.includeSignature && !this.replyAfterQuote && !this.signatureInline) {
				writer.appendSignature(getSignatureHtml());
			}
			body = text;
			writer.writeBody(body);
			length = body.length();
			// The writer reports where the typed text landed in its output; length is the escaped
			// text's length, including any added break tags.
			index=writer.getIndex();
			data = writer.toString();
		} else {
			String text = this.includeSignature ? body + getSignatureBlock() : body;
			body = convertText(text);
			data = body;
			length = body.length();
		}
		ComposeResult result = new ComposeResult(data);
		result.setLength(length);
		result.setIndex(index);
		return result;
	}

    /**
     * Convert the plain text to insert into the HTML-version as a string.
     * @param text Text to convert.
     * @return HTML to insert at the cursor position.
     */
    protected String convertText(String text) {
        return HtmlEscaper.escape(text);
    }

	public void setWriter(QuoteWriter writer) {
		this.writer =writer;
	}

	/**
	 * Set whether the quoted message should be in HTML or plain text.
	 */
	public void setHtml(boolean html) {
		this.html=html;
	}

	public ComposeResult buildText() {
		String body=this.body;
		String quote;
		String data;
		// Length is taken from the raw body, before the signature or quote is added.
		int length=body.length();
		int index=0;
		if (this.html) {
			quote=getQuote();
			if (this.includeSignature && (this.replyAfterQuote || this.signatureInline)) {
				body += getSignatureBlock();
			}

			if (this.replyAfterQuote) {
				// The typed text starts after the quote and its CRLF, so a 4-character quote gives
				// index 6.
				index = "\r\n".length() + quote.length();
				body = quote + "\r\n" + body;
			} else {
				// Before the quote, the index stays 0 and a blank line separates the body from the
				// quote.
				body += "\r\n\r\n" + quote;
			}
			data = body;
			if (this.includeSignature && !this.replyAfterQuote && !this.signatureInline) {
				data = body + getSignatureBlock();
			}
		} else if (this.includeSignature) {
			// With html off the quote is never included; only the signature may be appended.
			body += getSignatureBlock();
			data=body;
		} else {
			data=body;
		}

		ComposeResult result=new ComposeResult(data);
		result.setLength(length);;
		result.setIndex(index);
		return result;

	}

	public void setSignature(String signature) {
		this.signature=signature;
	}

    public void setHtmlBreaks(boolean insertBreaks) {
        this.htmlBreaks = insertBreaks;
    }

	public void setQuote(String quote) {
		this.quote=quote;
	}

	public void setSignatureInline(boolean inline) {
		this.signatureInline=inline;
	}

	public void setReplyAfterQuote(boolean after) {
		this.replyAfterQuote=after;
	}

	/**
	 * true includes the signature, which is also the default.
	 */
	public void setIncludeSignature(boolean prevent) {
		this.includeSignature = prevent;
	}
}
