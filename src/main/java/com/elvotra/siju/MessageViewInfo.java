/*
 * Holds an immutable snapshot of a message prepared for display: the javax.mail Message, its
 * stored record, a completeness flag, the root part, body and extra text, and attachment lists.
 * Both create methods forward to the constructor, and each construction logs its toString output.
 * The two header getters read Message-ID and References from the wrapped Message.
 */
package com.elvotra.siju;

import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

public class MessageViewInfo {
	public final Message message;
	public final EmailMessage messageRecord;
	public final boolean messageIncomplete;
	public final Part rootPart;
	public final String text;
	public final AttachmentUriMap body;
	public final List<AttachmentViewInfo> attachments;
	public final String extraText;
	public final List<AttachmentViewInfo> extraAttachments;


	public MessageViewInfo(EmailMessage messageRecord, Message message, boolean messageIncomplete, Part rootPart, String text,
							List<AttachmentViewInfo> attachments,
							AttachmentUriMap body, String extraText,
							List<AttachmentViewInfo> extraAttachments) {
		this.message = message;
		this.messageRecord = messageRecord;
		this.messageIncomplete = messageIncomplete;
		this.rootPart = rootPart;
		this.text = text;
		this.body = body;
		this.attachments = attachments;
		this.extraText = extraText;
		this.extraAttachments = extraAttachments;
		AppLogger.log(this.toString());
	}

	public static MessageViewInfo create(EmailMessage messageRecord, Message message, boolean messageIncomplete){
		// Every content field is null here, so readers of text, body, rootPart or the attachment
		// lists must handle null.
		return new MessageViewInfo(messageRecord, message, messageIncomplete, null, null, null,null, null, null);
	}

	public static MessageViewInfo create(EmailMessage messageRecord,Message message, boolean messageIncomplete, Part rootPart,
			String text,List<AttachmentViewInfo> attachments,
			AttachmentUriMap body, String extraText,List<AttachmentViewInfo> extraAttachments) {
		return new MessageViewInfo(messageRecord, message, messageIncomplete, rootPart, text, attachments, body, extraText,
			extraAttachments);
	}

	/**
	 * 获得Message的Message-ID
	 * @return 如果不存在或出错会返回""
	 */
	public String getMessageId() {
		String messageId = "";
		try {
			// getHeader returns every value of the header, or null when it is absent; only the
			// first value is kept.
			String[] h = message.getHeader("Message-ID");
			if(h != null && h.length > 0) {
				messageId = h[0];
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return messageId;
	}

	/**
	 * 获得Message的References
	 * @return 如果有异常会返回空数组，如果不存在会返回null
	 */
	public String[] getReferences() {
		// The empty-array default survives only when getHeader throws; an absent header replaces
		// it with null.
		String[] references = {};
		try {
			references = message.getHeader("References");
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return references;
	}

	@Override
	public String toString() {
		// Leaves out the record, body and attachment lists, printing only the flag, root part and
		// both texts.
		return "MessageViewInfo{" +
				"message=" + "'" +
				", isMessageIncomplete='" + messageIncomplete + "'" +
				", rootPart='" + rootPart + "'" +
				", text='" + text + "'" +
				", extraText='" + extraText +
				'}';
	}
}
