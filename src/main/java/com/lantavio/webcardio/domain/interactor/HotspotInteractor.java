/*
 * Empty interface in the interactor package; it declares no methods.
 */
package com.lantavio.webcardio.domain.interactor;

public interface HotspotInteractor {
}
