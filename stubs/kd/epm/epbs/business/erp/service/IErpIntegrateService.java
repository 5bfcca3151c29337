/*
 * Stand-in for the integration service contract of the platform's EPM base module
 * (kd.epm.epbs) through which a report scheme's data is handed to the integration cloud.
 */
package kd.epm.epbs.business.erp.service;

public interface IErpIntegrateService<T> {
}
