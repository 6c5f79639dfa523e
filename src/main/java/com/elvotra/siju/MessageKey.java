/*
 * Identifies a stored message by id, folder number and email UID; an optional account flag is
 * carried along by withAccount but ignored by equals and hashCode.
 */
package com.elvotra.siju;

public class MessageKey {
	private final Long id;
	private final int folder;
	private final Long uidEmail;
	private final MessageFlag account;

	public MessageKey(Long id, int folder, Long uidEmail, MessageFlag account) {
		// A null id or uidEmail throws NullPointerException, so fromRecord fails on records
		// missing either value.
		this.id = requireNonNull(id);
		this.folder = requireNonNull(folder);
		this.uidEmail = requireNonNull(uidEmail);
		this.account = account;
	}

	public static MessageKey fromRecord(EmailMessage record) {
		if (record == null)
			return null;
		int folder = record.getFolder();
		Long uidEmail =  record.getUIDEmail();
		Long id = record.getId();

		return new MessageKey(id, folder, uidEmail, null);
	}

	public static <T> T requireNonNull(T obj) {
		if (obj == null)
			throw new NullPointerException();
		return obj;
	}

	public MessageFlag getAccount() {
		return account;
	}

	public MessageKey withAccount(MessageFlag account) {
		return new MessageKey(id, folder, uidEmail, account);
	}

	/**
	 * A null id or uidEmail argument yields false rather than throwing.
	 */
	public boolean matches(Long id, int folder, Long uidEmail) {
		return this.id.equals(id)
				&& this.folder == folder
				&& this.uidEmail.equals(uidEmail);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MessageKey))
			return false;

		MessageKey key = (MessageKey) o;
		return matches(key.id, key.folder, key.uidEmail);
	}

	@Override
	public int hashCode() {
		// Mixes the same three fields that equals compares, with the folder number added as is.
		int result = id.hashCode();
		result = 31 * result + folder;
		result = 31 * result + uidEmail.hashCode();
		return result;
	}
}
