// Stand-in for the platform's log factory: every logger writes to stderr. Debug lines are written
// when the system property "kd.log.debug" is true.
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public boolean isDebugEnabled() {
            return Boolean.getBoolean("kd.log.debug");
        }

        @Override
        public void debug(String message) {
            if (isDebugEnabled()) {
                write("DEBUG", message, null);
            }
        }

        @Override
        public void info(String message) {
            write("INFO", message, null);
        }

        @Override
        public void info(String pattern, Object... args) {
            write("INFO", fill(pattern, args), lastThrowable(args));
        }

        @Override
        public void warn(String message) {
            write("WARN", message, null);
        }

        @Override
        public void warn(String message, Throwable t) {
            write("WARN", message, t);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String message, Throwable t) {
            write("ERROR", message, t);
        }

        @Override
        public void error(String pattern, Object... args) {
            write("ERROR", fill(pattern, args), lastThrowable(args));
        }

        private void write(String level, String message, Throwable t) {
            PrintStream err = System.err;
            synchronized (err) {
                err.println(LocalDateTime.now() + " " + level + " [" + Thread.currentThread().getName() + "] "
                        + name + " - " + message);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }
        }

        /** Fills each "{}" with the next argument. */
        private static String fill(String pattern, Object[] args) {
            if (pattern == null || args == null) {
                return pattern;
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int from = 0;
            int at;
            while ((at = pattern.indexOf("{}", from)) >= 0 && argIndex < args.length) {
                sb.append(pattern, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            return sb.append(pattern.substring(from)).toString();
        }

        private static Throwable lastThrowable(Object[] args) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                return (Throwable) args[args.length - 1];
            }
            return null;
        }
    }
}
