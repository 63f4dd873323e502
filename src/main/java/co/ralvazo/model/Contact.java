/*
 * Serializable holder for one contact, filled either from explicit values or from the current row
 * of a database cursor. The cursor constructor reads each column by name and maps the ISINTOUCH
 * text to inTouch, which is true only for exactly "Y" and false for null or any other text. A null
 * cursor leaves every field at its default. Any exception while reading is logged, and the fields
 * already set before it are kept.
 */
package co.ralvazo.model;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

public class Contact implements Serializable {
	public String fullNumber;         // full number ( ie: +##########/ 00####### ### .. etc )
	public String number;
	public String name;
	public int rowId;
	public String nickName;
	public boolean inTouch;     // whether this person is a friend (TOUCHERS)
	public String contactId;
	public String jid;
	public String status;
	public String imageUri;
	
	/**
	 * With this constructor, rowId, nickName, contactId and jid stay at their defaults.
	 */
	public Contact(boolean isToucher, String fullNumber, String number, String name, String status, String imageUri) {
		this.inTouch = isToucher;
		this.fullNumber = fullNumber;
		this.number = number;
		this.name = name;
		this.status = status;
		this.imageUri = imageUri;
	}
	
	public Contact(Cursor c) {
		if (c == null) return;
		try {
			this.fullNumber = c.getString(c.getColumnIndex("CONTACTS_FULL_NUMBER"));
			this.number = c.getString(c.getColumnIndex("CONTACTS_NUMBER"));
			this.name = c.getString(c.getColumnIndex("CONTACTS_NAME"));
			String isTouch = c.getString(c.getColumnIndex("ISINTOUCH"));
			if (isTouch == null) {
				this.inTouch = false;
			} else {
				this.inTouch = isTouch.equals("Y");
			}
			// contactId is the device contact id that the contact sync writes to CONTACTID.
			this.rowId = c.getInt(c.getColumnIndex("ID"));
			this.nickName = c.getString(c.getColumnIndex("NICK_NAME"));
			this.contactId = c.getString(c.getColumnIndex("CONTACTID"));
			this.jid = c.getString(c.getColumnIndex("JID"));
			this.status = c.getString(c.getColumnIndex("STATUS"));
			this.imageUri = c.getString(c.getColumnIndex("IMAGE_URI"));
		} catch (Exception e) {
			Log.e("ContactModel", e.getMessage());
		}
	}
}
