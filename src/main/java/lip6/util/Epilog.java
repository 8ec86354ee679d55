/*
 * Runs registered Endable callbacks when the JVM shuts down: a shutdown hook is installed at the
 * first registration, and at exit it ends the main callback first, then the stacked ones, unless
 * clear was called.
 */
package lip6.util;

import java.util.Stack;

public class Epilog extends Thread {

    public static void setMain(Endable e) {
        // The hook is registered by the first of setMain and addEnd.
        if (main == null && stack.empty()) {
            Runtime.getRuntime().addShutdownHook(new Epilog());
        }
        Epilog.main = e;
    }
    private static Endable main;
    private static Stack<Endable> stack = new Stack<>();
    /**
     * do not call epilog; called immediatly before exit
     */
    private static boolean cleared;

    private Epilog() {
        super("LS3 shutdown procedure");
    }

    public static void addEnd(Endable e) {
        // Installs the hook only while nothing is registered yet.
        if (stack.empty() && main == null) {
            Runtime.getRuntime().addShutdownHook(new Epilog());
        }
        stack.push(e);
    }

    public static void clear() {
        // Makes run return without calling any callback.
        cleared = true;
    }

    @Override
    public void run() {
        if (cleared) {
            return;
        }
        if (main != null) {
            main.end();
        }
        // Pops in reverse order, so after addEnd(A) then addEnd(B), B ends before A.
        while (!stack.empty()) {
            Endable e = stack.pop();
            e.end();
        }
    }
}
