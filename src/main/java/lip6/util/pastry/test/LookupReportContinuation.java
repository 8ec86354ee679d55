/*
 * Logs the result of a Past lookup through the task's println. A SimplePastContent result prints
 * its payload, anything else (null included) prints an unexpected-result line, and exceptions
 * print their message.
 */
package lip6.util.pastry.test;

import rice.Continuation;

class LookupReportContinuation implements Continuation {
    final SimpleInsertAndLookupTask task;
    LookupReportContinuation (SimpleInsertAndLookupTask task) {
        this.task = task;
    }
    
    public void receiveResult(Object o) {
        if (!(o instanceof SimplePastContent)) {
            task.println ("lookup(): unexpected result (" + o + ")");
        }
        else {
            SimplePastContent content = (SimplePastContent) o;
            task.println ("lookup(): " + content.getContent ());
        }
    }

    public void receiveException(Exception e) {
        task.println ("received exception: " + e);
    }
} // LookupReportContinuation
