// Stand-in for the MSA device identifier SDK's id holder (com.bun.miitmdid.interfaces).
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    /** The device's OAID, "" when it has none. */
    String getOAID();
}
