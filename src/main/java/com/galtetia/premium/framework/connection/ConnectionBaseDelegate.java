package com.galtetia.premium.framework.connection;

/**
 * Marker for the delegates a request class hands its replies to.
 */
public interface ConnectionBaseDelegate {
}
