/*
 * Holds the attributes of a CIP identity as plain values set once in the constructor and exposed
 * through getters. toString prints every field under the label IdentityObject.
 */
package com.garvozo.xopc.drivers.logix.util;

public class CipIdentityObject {

    private final int vendorId;
    private final int deviceType;
    private final int productCode;
    private final int majorRevision;
    private final int minorRevision;
    private final int status;
    /**
     * The only long field; the other numeric attributes are int.
     */
    private final long serialNumber;
    /**
     * toString prints this inside single quotes, and a null name prints as null.
     */
    private final String productName;
    private final int state;

    /**
     * Seven of the nine parameters are int in a fixed order, so a caller that swaps two of them,
     * such as major and minor revision, still compiles but stores the wrong values.
     */
    public CipIdentityObject(
        int vendorId,
        int deviceType,
        int productCode,
        int majorRevision,
        int minorRevision,
        int status,
        long serialNumber,
        String productName,
        int state
    ) {

        this.vendorId = vendorId;
        this.deviceType = deviceType;
        this.productCode = productCode;
        this.majorRevision = majorRevision;
        this.minorRevision = minorRevision;
        this.status = status;
        this.serialNumber = serialNumber;
        this.productName = productName;
        this.state = state;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getDeviceType() {
        return deviceType;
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

    public long getSerialNumber() {
        return serialNumber;
    }

    public String getProductName() {
        return productName;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        // The label differs from the class name, so logs show IdentityObject rather than
        // CipIdentityObject.
        return "IdentityObject{" +
            "vendorId=" + vendorId +
            ", deviceType=" + deviceType +
            ", productCode=" + productCode +
            ", majorRevision=" + majorRevision +
            ", minorRevision=" + minorRevision +
            ", status=" + status +
            ", serialNumber=" + serialNumber +
            ", productName='" + productName + '\'' +
            ", state=" + state +
            '}';
    }

}
