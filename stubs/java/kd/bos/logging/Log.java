// Stand-in for the host platform's logger: writes lines to stderr, filling `{}` placeholders.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /** Each level: {@code {}} placeholders take the arguments in turn; a throwable left over prints its stack. */
    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    private void write(String level, String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ').append(level)
                .append(" [").append(Thread.currentThread().getName()).append("] ").append(name).append(" - ");
        String text = String.valueOf(format);
        int argIndex = 0;
        int n = args.length;
        int from = 0;
        int at;
        while ((at = text.indexOf("{}", from)) >= 0 && argIndex < n) {
            sb.append(text, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        // An argument left over after the placeholders: a throwable prints its stack, others are appended.
        Throwable thrown = null;
        for (; argIndex < n; argIndex++) {
            if (args[argIndex] instanceof Throwable && argIndex == n - 1) {
                thrown = (Throwable) args[argIndex];
            } else {
                sb.append(' ').append(args[argIndex]);
            }
        }
        synchronized (System.err) {
            System.err.println(sb);
            if (thrown != null) {
                thrown.printStackTrace(System.err);
            }
        }
    }
}
