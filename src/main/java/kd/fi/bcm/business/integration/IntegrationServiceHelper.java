package kd.fi.bcm.business.integration;

import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;

/**
 * The integration service helper under its older name, which the dispatcher names in its
 * messages; the collection functions are those of IntegrateServiceHelper.
 */
public class IntegrationServiceHelper extends IntegrateServiceHelper {
}
