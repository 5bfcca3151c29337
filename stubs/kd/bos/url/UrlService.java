// Stand-in for the platform's url service: full urls start with the base url of the system
// property "kd.url.base".
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    /** The full url of an image path; a path that is a url already, or no base url, leaves it as it is. */
    public static String getImageFullUrl(String path) {
        String base = System.getProperty("kd.url.base");
        if (path == null || path.matches("(?i)^[a-z]+://.*") || base == null || base.isEmpty()) {
            return path;
        }
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
