/*
 * Checked exception for a failed field read that keeps the field name, the offset and the raw
 * bytes. It builds its message from these, rendering the bytes with ByteUtilities.toString, and
 * passes the cause on.
 */
package com.garvozo.xopc.drivers.siemens.util;

import com.garvozo.xopc.driver.util.ByteUtilities;

public class ReadException extends Exception {

	final String field;
	final int offset;
	final byte[] bs;

	public ReadException(String field, int offset, byte[] bs, Exception e) {
		super(createMessage(field, offset, bs), e);

		this.field = field;
		this.offset = offset;
		this.bs = bs;
	}

	private static String createMessage(String field, int offset, byte[] bs) {
		return String.format("Error reading field \"%s\" at offset %d in bytes: %s",
				field, offset, ByteUtilities.toString(bs));
	}

	public String getField() {
		return field;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Returns the same array the constructor stored, so changes to it show here too.
	 */
	public byte[] getBs() {
		return bs;
	}
}
