/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): what an
 * access map request asks for; sent by name.
 */
package cern.rbac.common.impl.request;

public enum AccessMapCommand {
    MAPS_FOR_SERVER, MAPS_FOR_CLASS, MAPS_FOR_FRONT_END, MAPS_FOR_CLASS_TEST
}
