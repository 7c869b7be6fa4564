// Stand-in for the MSA device identifier SDK's callback (com.bun.miitmdid.interfaces): the OAID
// service answers through it.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    /** Called once with whether the device supports OAID and the ids it has. */
    void OnSupport(boolean success, IdSupplier supplier);
}
