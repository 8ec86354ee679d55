/*
 * Logs the outcome of a Past insert through the owning SimpleInsertAndLookupTask's println. A
 * Boolean[] result prints its length and every entry, nulls included; other results and exceptions
 * print diagnostics.
 */
package lip6.util.pastry.test;

import rice.Continuation;

class InsertReportContinuation implements Continuation {
    final SimpleInsertAndLookupTask task;
    InsertReportContinuation (SimpleInsertAndLookupTask task) {
        this.task = task;
    }
    
    public void receiveResult(Object o) {
        if (!(o instanceof Boolean[])) {
            task.println ("insert(): unexpected result (" + o + ")");
        }
        else {
            Boolean[] result = (Boolean[]) o;
            // For example, {true, null} prints "insert(): [2] true null".
            String message = "insert(): [" + result.length + "]";
            for (int i=0; i < result.length; i++) {
                message += " " + result[i];
            }
            task.println (message);
        }
    }

    public void receiveException(Exception e) {
        task.println ("received exception: " + e);
    }
} // InsertReportContinuation
