/*
 * Minimal Past content: an id plus an arbitrary payload. It accepts every insert, because
 * checkInsert returns itself whatever content already exists. Its handle records the local node
 * handle of the Past service it is requested from and reports the content's id.
 */
package lip6.util.pastry.test;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;

public class SimplePastContent implements PastContent {
    private Id id;
    private Object content;
    
    public SimplePastContent (Id id, Object content) {
        this.id = id;
        this.content = content;
    }
    
    public String toString () {
        return "[" + id + ":" + content + "]";
    }

    public Id getId() {
        return id;
    }

    public boolean isMutable() {
        return true;
    }

    public PastContent checkInsert(Id id, PastContent existingContent) {
        return this;
    }

    /**
     * The node handle is read once, when the handle is built, and then returned by every
     * getNodeHandle call.
     */
    public PastContentHandle getHandle(final Past local) {
        final NodeHandle handle = local.getLocalNodeHandle ();
        return new PastContentHandle () {
                
                public Id getId() {
                    return SimplePastContent.this.id;
                }

                public NodeHandle getNodeHandle() {
                    return handle;
                }

                public String toString () {
                    return SimplePastContent.this.id + "@" + getNodeHandle ();
                }
            };
    }

    public Object getContent() {
        return content;
    }
}
