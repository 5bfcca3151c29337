/*
 * Two export entry points, each returning a string. The second one also receives the entity's
 * MainEntityType metadata.
 */
package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IExport {

    String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException;

    String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException;
}
