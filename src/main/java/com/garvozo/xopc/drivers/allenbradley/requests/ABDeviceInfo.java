/*
 * Decodes a little-endian device identity record from a byte buffer into fields exposed by
 * getters; status is the only field with a setter. The constructor parses once, and a buffer whose
 * limit is under 14 bytes leaves every numeric field zero and the name null.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ABDeviceInfo {
	
	/**
	 * Fields are read in sequence, so these offsets record the layout; only the name offset is
	 * used, as the minimum length.
	 */
	protected static final int DEVICE_INFO_OFFSET_VENDOR = 0;
	protected static final int DEVICE_INFO_OFFSET_DEVICE_TYPE = 2;
	protected static final int DEVICE_INFO_OFFSET_PRODUCT_CODE = 4;
	protected static final int DEVICE_INFO_OFFSET_VERSION = 6;
	protected static final int DEVICE_INFO_OFFSET_STATUS = 8;
	protected static final int DEVICE_INFO_OFFSET_SERIAL_NO = 10;
	protected static final int DEVICE_INFO_OFFSET_PRODUCT_NAME = 14;
	
	private int vendorID;
	private int productType;
	private int productCode;
	private int majorRevision;
	private int minorRevision;
	private int status;
	private long serialNumber;
	private String productName;
	
	public ABDeviceInfo(ByteBuffer infoData) {
		parseDeviceInfo(infoData);
	}
	
	private void parseDeviceInfo(ByteBuffer infoData) {
	    if (infoData.limit() >= DEVICE_INFO_OFFSET_PRODUCT_NAME) {
	    		// Rewinds the caller's buffer and sets its byte order so reading starts at offset
	    		// 0 whatever its prior position.
	    		infoData.position(0);
	    		infoData.order(ByteOrder.LITTLE_ENDIAN);
	    		vendorID = infoData.getShort();
	    		productType = infoData.getShort();
	    		productCode = infoData.getShort();
	    		// Each revision is one byte, read signed, so 0xFF becomes -1.
	    		majorRevision = infoData.get();
	    		minorRevision = infoData.get();
	    		status = infoData.getShort();
	    		serialNumber = infoData.getInt();
	    		// The name is length-prefixed; a zero or negative length byte leaves productName
	    		// null.
	    		int productNameLength = infoData.get();
	    		if (productNameLength > 0) {
	    			StringBuffer buffer = new StringBuffer(productNameLength);
	    			for (int ndx = 0; ndx < productNameLength; ++ndx) {
	    				buffer.append((char)infoData.get());
	    			}
	    			productName = buffer.toString();
	    		}
	    }
	}

	public int getVendorID() {
		return vendorID;
	}

	public int getProductType() {
		return productType;
	}

	public int getProductCode() {
		return productCode;
	}

	public int getMajorRevision() {
		return majorRevision;
	}

	public int getMinorRevision() {
		return minorRevision;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public String getProductName() {
		return productName;
	}
}
