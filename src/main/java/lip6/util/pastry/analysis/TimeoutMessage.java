/*
 * Timeout message carrying a numeric identifier. The server's deliver hands it to the client's
 * processTimeout, which can tell timeouts apart by getUID.
 */
package lip6.util.pastry.analysis;

class TimeoutMessage extends AnalyzerMessage {
    
    /**
     * Identifier of this timeout.
     */
    private long uid;
    

    /**
     * Constructor.
     */
    TimeoutMessage(long uid) {
        this.uid = uid;
    }


    public int getPriority() {
        return 15;
    }

    long getUID() {
        return uid;
    }
    
}
