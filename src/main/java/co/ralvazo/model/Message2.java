/*
 * Serializable message record that can be built from a cursor row and sorted by time. fromCursor
 * copies each named column into a new instance and does not check whether the result is complete;
 * isComplete reports whether the id, party and body fields are all set. compareTo delegates to
 * compareByTimestamp, while equals and hashCode depend only on messageId.
 */
package co.ralvazo.model;

import android.database.Cursor;

import java.io.Serializable;

public class Message2 implements Serializable, Comparable {
	public String fromId;
	public String fromName;
	public String toId;
	public String toName;
	public String body;
	public String subject;
	public String extra;
	public int status;
	public String messageId;
	public long timestamp;
	public int msgType = 0;
	public int direction;
	public int contentType = 0;
	
	public Message2() {
	
	}
	
	@Override
	public int compareTo(Object another) {
		return compareByTimestamp((Message2) another);
	}
	
	public boolean isComplete() {
		// Only these four fields are checked; subject, names and timestamp may still be unset.
		return messageId != null && fromId != null && toId != null && body != null;
	}
	
	@Override
	public String toString() {
		return "ID=" + messageId + " / Body=" + body + " /FROMID=" + fromId + " / TOID=" + toId + " /status= " + status + " msgtype=" + msgType;
	}
	
	/**
	 * Returns null for a null cursor. extra is the THREADID column.
	 */
	public static Message2 fromCursor(Cursor c) {
		if (c == null) return null;
		Message2 message = new Message2();
		
		message.body = c.getString(c.getColumnIndex("BODY"));
		message.direction = c.getInt(c.getColumnIndex("MESSAGE_DIRECTION"));
		message.fromId = c.getString(c.getColumnIndex("FROMID"));
		message.fromName = c.getString(c.getColumnIndex("FROMNAME"));
		message.subject = c.getString(c.getColumnIndex("SUBJECT"));
		message.toId = c.getString(c.getColumnIndex("TOID"));
		message.toName = c.getString(c.getColumnIndex("TONAME"));
		message.extra = c.getString(c.getColumnIndex("THREADID"));
		message.msgType = c.getInt(c.getColumnIndex("MESSAGE_TYPE"));
		
		message.messageId = c.getString(c.getColumnIndex("MESSAGEID"));
		message.status = c.getInt(c.getColumnIndex("STATUS"));
		message.timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
		
		message.contentType = c.getInt(c.getColumnIndex("CONTENT_TYPE"));
		return message;
	}
	
	// Newer messages first.
	public int compareByTimestamp(Message2 other) {
		// The arguments are swapped relative to an ascending comparison: with this at 200 and
		// other at 100, Long.compare(100, 200) is negative, so this sorts first.
		return Long.compare(other.timestamp, timestamp);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Message2) {
			Message2 m = ((Message2) o);
			// Messages without a messageId are never equal, not even an instance compared with
			// itself.
			return m.messageId != null && messageId != null && m.messageId.equals(messageId);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Without an id it falls back to the identity hash, which stays consistent with equals
		// rejecting id-less messages.
		if (messageId == null) return super.hashCode();
		else return messageId.hashCode();
	}
	
}
