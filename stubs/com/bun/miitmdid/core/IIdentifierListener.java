// Stand-in for the MSA (MIIT) OAID SDK's IIdentifierListener (com.bun.miitmdid, vendor aar not served by any registry).
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

/**
 * Receives the identifiers once the OAID SDK has read them.
 */
public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
