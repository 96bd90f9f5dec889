// Stand-in for the MSA (MIIT) OAID SDK's IdSupplier (com.bun.miitmdid, vendor aar not served by any registry).
package com.bun.miitmdid.supplier;

/**
 * The device identifiers the OAID SDK hands to its listener.
 */
public interface IdSupplier {

    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();
}
