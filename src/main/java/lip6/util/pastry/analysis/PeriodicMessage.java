/*
 * Timer message that the server's deliver passes to the client's processTimer; it carries no
 * fields.
 */
package lip6.util.pastry.analysis;

class PeriodicMessage extends AnalyzerMessage {

    public String toString() {
        return "PeriodicMessage";
    }
}
