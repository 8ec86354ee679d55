package lip6.util.past.security;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.PublicKey;

import lip6.util.pastry.LocalNode;

import rice.p2p.commonapi.NodeHandle;

/** This class represents a certificate. A certificate binds together a pair
* (nodeHandle, nodeKey). Both values are publicly available. Certicates are
* public informations, and are not encrypted (however, nodeKey is public
* as well).
* @see SecurityController.
* @see LocalNode.
*/
public final class NodeCertificate implements Serializable {

    /** The time delay during wich certificates are valid. */
    private static final long DEFAULT_EXPIRATION_DELAY = 24*3600*1000;
    
    private static KeyPair certificateAuthority = null;

    private NodeHandle nodeHandle;
    private PublicKey nodeKey;
    private long expiration;
    private byte[] signature;


    /** 
    * Constructs a Certificate valid during a DEFAULT_EXPIRATION_DELAY.
    */
    public NodeCertificate(NodeHandle nodeHandle, SecurityController sc) {
        this(nodeHandle, LocalNode.currentTimeMillis()
                         + DEFAULT_EXPIRATION_DELAY, sc);
    }

    /** 
    * Constructs a Certificate. 
    * @param nodeHandle node handle that will be bound to the node key.
    * @param expiration certificate expiration-date (in milisec).
    * @param sc security controller providing the node public key.
    */
    public NodeCertificate(NodeHandle nodeHandle, 
                           long expiration, SecurityController sc) {
        if (certificateAuthority == null) {
            certificateAuthority =
                    SecurityController.getCertificateAuthority();
        }
        this.nodeHandle = nodeHandle;
        this.nodeKey = sc.getNodeKey();
        this.expiration = expiration;
        this.signature = SecurityController.sign(this, 
                                  certificateAuthority.getPrivate());
    }

    public String toString() {
        return "Certificate [node: " + nodeHandle + "]";
    }

    public NodeHandle getNodeHandle() {return nodeHandle; }

    public PublicKey getNodeKey() {return nodeKey; }

    // -- SECURITY CONTROLLER :
    // -- these methods should only be called by secure classes.

    /** Verifies if the signature is correct, using the certification authority
    * public key. In particular, this method checks that the signed pair
    * (nodeHandle, nodeKey) has not been modified.
    */
    public boolean verify() {
        byte[] signature = this.signature;
        this.signature = null;
        boolean ok = SecurityController.verify(this, 
                        signature, certificateAuthority.getPublic());
        this.signature = signature;
        return ok;
    }

    /** Returns true if the certificate is expired. */
    public boolean expired() {
        if (expiration == -1) return false;
        else return expiration < LocalNode.currentTimeMillis();
    }
}
