// Stand-in for the platform's extension point proxy. No extension plug-ins are installed on this
// stand-in, so each call goes to the default implementation the caller gives.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultPlugin) {
        plugins.add(defaultPlugin);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** The results of the call on each plug-in, in turn. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
