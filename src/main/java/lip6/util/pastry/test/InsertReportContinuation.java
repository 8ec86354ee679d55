package lip6.util.pastry.test;

import rice.Continuation;

class InsertReportContinuation implements Continuation {
    final SimpleInsertAndLookupTask outer;
    InsertReportContinuation (SimpleInsertAndLookupTask outer) {
        this.outer = outer;
    }
    
    /**
     * Unlike insertStatus, every entry is counted and printed, nulls included. Example: {true,
     * null} gives "insert(): [2] true null".
     */
    public void receiveResult(Object o) {
        if (!(o instanceof Boolean[])) {
            outer.println ("insert(): unexpected result (" + o + ")");
        }
        else {
            Boolean[] result = (Boolean[]) o;
            String message = "insert(): [" + result.length + "]";
            for (int i=0; i < result.length; i++) {
                message += " " + result[i];
            }
            outer.println (message);
        }
    }

    public void receiveException(Exception e) {
        outer.println ("received exception: " + e);
    }
} // InsertReportContinuation
