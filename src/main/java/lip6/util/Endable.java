package lip6.util;

/**
 * Cleanup callback; Epilog calls end once for each time an object was added.
 */
public interface Endable {

    /**
     * Method called when Epilog will be ended
     */
    public void end();
}
