/*
 * Three no-argument boolean reads; the interface has no setters.
 */
package com.valbevan.fusionreactor.api;

public interface ILicenseState {
	public abstract boolean isLicensed();
	public abstract boolean isCloud();
	public abstract boolean isShippingOtelData();
}
