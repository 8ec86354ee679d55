package lip6.util.past.messaging;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.messaging.PastMessage;

/**
 * A request numbered uid by its source, that carries its answer (a result or an exception) back
 * to the continuation its source keeps for that uid. With a ttl above 0, the root of the target
 * hands a copy to each of its ttl replicas.
 */
public class ContinuationMessage extends PastMessage {

    public ContinuationMessage(int uid, NodeHandle source, Id target, int ttl) {
        super(uid, source, target, ttl);
    }

    public ContinuationMessage(int uid, NodeHandle source, Id target) {
        this(uid, source, target, 0);
    }
}
