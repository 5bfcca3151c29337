/*
 * Resolves relative member references to concrete members and exposes the model, year, period and
 * scenario context.
 */
package kd.fi.bcm.business.olap;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

public interface IRelaMembSupplier<R, T> extends Serializable {


	@SdkDeprecated
	R access(T member);
	
	String getCurrentPeriod();
	
	String getCurrentYear();
	
	String getCurrentScenario();
	
	String getModelNumber();
	
}
