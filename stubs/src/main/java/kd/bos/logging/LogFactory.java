// Stand-in for the Kingdee Cosmic platform (kd.bos): the logger factory: logs to stderr with the level, members this app calls only.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        private StderrLog(String name) {
            this.name = name;
        }

        /**
         * Always true in this stub, so no level setting can turn info off, unlike a configured
         * platform logger, where this depends on the logger's level.
         */
        public boolean isInfoEnabled() {
            return true;
        }

        public void info(String message) {
            write("INFO ", message, null);
        }

        public void info(String format, Object... args) {
            write("INFO ", format, args);
        }

        public void error(String message) {
            write("ERROR", message, null);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), null);
        }

        public void error(String message, Throwable t) {
            write("ERROR", message, new Object[]{t});
        }

        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        /** "{}" takes the next argument; a Throwable left over is printed after the message */
        private void write(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
            int used = 0;
            int from = 0;
            String text = String.valueOf(format);
            int at;
            while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                sb.append(": ").append(args[args.length - 1]);
            }
            System.err.println(sb);
        }
    }
}
