// Stand-in for the platform's log factory: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg, Object... args) {
            log(Level.INFO, msg, args);
        }

        @Override
        public void warn(String msg, Object... args) {
            log(Level.WARNING, msg, args);
        }

        @Override
        public void error(String msg, Object... args) {
            log(Level.SEVERE, msg, args);
        }

        @Override
        public void error(Throwable e) {
            logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(e), e);
        }

        private void log(Level level, String msg, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            int used = 0;
            int from = 0;
            String pattern = String.valueOf(msg);
            int at;
            while (args != null && used < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
                text.append(pattern, from, at).append(args[used++]);
                from = at + 2;
            }
            text.append(pattern.substring(from));
            Throwable thrown = null;
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            logger.logp(level, logger.getName(), null, text.toString(), thrown);
        }
    }
}
