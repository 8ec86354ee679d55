package lip6.util.pastry;

import java.util.Random;

import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;

/** This class gives NodeIds that are "evenly" distributed in the ring:
* consecutive positions are separated by range / total possible values.
*/
final class EvenNodeIdFactory implements NodeIdFactory{

    private static final int UNDEFINED          = -1;
    private static final int BYTE_RANGE         = 256;
    private static final int NODE_ID_BYTE_LENGTH = 20; //= nodeId.length
    private static final PastryConfiguration configuration =
            PastryConfiguration.getInstance();

    private int length;
    private int total;
    private int range;
    private int count;
    private int local = UNDEFINED;

    // generated order
    private int next;
    private Random random;
    private boolean[] generated;

    /** This method initializes data in order to generate the nodeIds of
     * the current configuration.
     */
    EvenNodeIdFactory() {
        total = configuration.nodesCount;
        range = 1;
        for (length=0 ; range<=total ; length++) {
            range *= BYTE_RANGE;
        }
        if (! configuration.doAscendingOrder) {
	    random = new Random();
	    if (configuration.randomSeed != PastryConfiguration.RANDOM) {
		random.setSeed(configuration.randomSeed);
	    }
	    generated = new boolean[total];
        }
    }

    /** This method has the same effect as <code>EvenNodeIdFactory()</code>,
     * but only generates the nodeId at position local.
     */
    EvenNodeIdFactory(int local) {
        this();
        this.local = local;
    }

    /**
    * Generate the nodeId for this node. This method can be called
    * only once, if a local id was specified ; and can be called for each
    * other node of the ring; if no local id was specified.
    * It uses configuration.nodesCount and configuration.randomSeed to
    * generate this nodeId.
    */
    public NodeId generateNodeId() {
        if (local != UNDEFINED) {
            if (count >= 1) {
                throw new RuntimeException("generateNodeId(): called twice"); 
            }
            count++;
            return generateNodeId(local);
        }
        if (count >= total) {
            throw new RuntimeException("generateNodeId(): more calls than nodes");
        }
        int i;
	if (random == null) {
            i = next++;
        } else {
	    if (count == 0) {
                i = 0;
            } else {
                do {
                    i = random.nextInt(total);
                } while (generated[i]);
            }
            generated[i] = true;
        }
        if (++count == total) generated = null;
        return generateNodeId(i);
    }

    /**
     * Implements the generation of nodeIds. The nodeId at position pos is
     * pos * (range / total), written in the low-order bytes.
     */
    NodeId generateNodeId(int pos) {
	pos = (range / total) * pos;
	byte[] newNodeId = new byte[NODE_ID_BYTE_LENGTH];
        for (int i=newNodeId.length-length ; i<newNodeId.length ; i++) {
            newNodeId[i] = (byte) (pos % BYTE_RANGE);
            pos = pos / BYTE_RANGE;
        }
	return NodeId.buildNodeId(newNodeId);
    }
}
