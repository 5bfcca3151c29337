/*
 * Gathers debug messages until end turns them into one text section and clears them, while error
 * lines go straight into their own buffer. The mutating methods and log are synchronized on the
 * collector, so several threads may report into one instance. log joins the errors with the
 * sections, and adds the sections only when debug mode is on.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import kd.fi.bcm.common.log.DebugServiceHelper;

/**
 * Collects the messages of a template run for its result text. Debug messages are gathered under
 * a key (a message with the objects it concerns, or a template with its messages) and written as a
 * section by {@link #end}; error messages are always kept. The debug sections are part of the text
 * only in debug mode.
 */
public class DebugLogCollector {

    /**
     * Keys keep insertion order, and a repeated key-item pair is stored once.
     */
    private final Multimap<String, Object> debugEntries = LinkedHashMultimap.create();
    private final StringBuilder debugText = new StringBuilder();
    private final StringBuilder errorText = new StringBuilder();

    /** Adds debug messages: the consumer puts key -> item pairs. */
    public synchronized void addDebugLog(Consumer<Multimap<String, Object>> logger) {
        logger.accept(debugEntries);
    }

    public synchronized void addDebugLog(String key, String message) {
        debugEntries.put(key, message);
    }

    /** Adds an error with what it concerns. */
    public synchronized void addErrorLog(String title, Object detail) {
        // A null detail leaves only the title on the line.
        errorText.append(title).append(detail == null ? "" : String.valueOf(detail)).append('\n');
    }

    /** Writes the gathered debug messages as one section, opened by the header, and starts anew. */
    public void end(String header) {
        end(header, ";");
    }

    public synchronized void end(String header, String separator) {
        // With nothing gathered, not even the header is written.
        if (debugEntries.isEmpty()) {
            return;
        }
        debugText.append(header);
        boolean first = true;
        // Example: entries a -> [1, 2] and "b=%s" -> [x], with header H and separator ";", give
        // "Ha:1,2;b=x}\n".
        for (Map.Entry<String, Collection<Object>> entry : debugEntries.asMap().entrySet()) {
            if (!first) {
                debugText.append(separator);
            }
            first = false;
            String items = entry.getValue().stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(","));
            // A key with a placeholder takes its items in place ("...: %s"); another is followed by them.
            debugText.append(entry.getKey().contains("%s") ? String.format(entry.getKey(), items) : entry.getKey() + ":" + items);
        }
        debugText.append("}\n");
        // Clearing lets the next call of end start a fresh section.
        debugEntries.clear();
    }

    /** The collected text: the errors, then (in debug mode) the debug sections. */
    public synchronized String log() {
        // Errors always lead, whatever the debug mode.
        StringBuilder text = new StringBuilder(errorText);
        if (DebugServiceHelper.isDebugModel()) {
            text.append(debugText);
        }
        return text.toString();
    }
}
