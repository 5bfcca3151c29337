/*
 * Stand-in for the platform's application metadata. The stand-in deploys no application registry:
 * an application is known by its number, which is also its id.
 */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
