/*
 * Builds exceptions for null and unreachable checks, removing this class's own frames from each
 * stack trace so the trace starts at the calling code.
 */
package app.util;

import java.util.Arrays;

import runtime.UnreachableException;

public class NullChecks {
    public static <T extends Throwable> T trimStackTrace(T throwable) {
        String me = NullChecks.class.getName();
        StackTraceElement[] stack = throwable.getStackTrace();
        int len = stack.length;
        int index = -1;
        // Keeps the last frame belonging to this class: for [trimStackTrace, throwParameterNull,
        // constructor, ...] index ends at 1, and copying starts at 2.
        for (int i = 0; i < len; i++) {
            if (me.equals(stack[i].getClassName())) {
                index = i;
            }
        }
        // With no matching frame, index goes from -1 to 0 and the whole stack is kept.
        index++;
        throwable.setStackTrace(Arrays.copyOfRange(stack, index, len));
        return throwable;
    }

    public static void throwUnreachable() {
        throw trimStackTrace(new UnreachableException());
    }

    public static void checkNotNull(Object obj, String identifier) {
        if (obj == null) {
            throw trimStackTrace(new IllegalStateException(identifier + " must not be null"));
        }
    }

    public static void throwParameterNull(String param) {
        // Frame 3 of the current thread's stack is taken as the caller, whose class and method
        // name go into the message.
        StackTraceElement elem = Thread.currentThread().getStackTrace()[3];
        String className = elem.getClassName();
        String method = elem.getMethodName();
        throw trimStackTrace(new IllegalArgumentException("Parameter specified as non-null is null: method " +
                className + "." + method + ", parameter " + param));
    }


}
