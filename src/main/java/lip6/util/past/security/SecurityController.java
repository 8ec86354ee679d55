package lip6.util.past.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import lip6.util.StatisticsPrinter;
import lip6.util.pastry.LocalNode;

/** This class provides a common access to security related features, such
* as Signature, verification of a Signature, Key generation ...<p>
* Only decrypted keys are manipulated, SecurityController does not manipulate
* encrypted keys.<p>
* Binding between a key (public key or private key), and its owner is provided
* by the NodeCertificate class.<p>
* Current implementation does not use any secured memory, so private keys are
* <it>in clear</it> in memory. Therefore, private keys should not be
* serialized.<p>
* SecurityController allows specification of Security algorithms,
* see setSignatureSpecification().
* @see NodeCertificate.
*/
public final class SecurityController implements StatisticsPrinter {

/*==============================================================================
                        STATISTICS
 =============================================================================*/

    private static final int NANOS_IN_MILLIS = 1000000;

    // IF YOU PERFORM A MODIFICATION IN STATS, DO NOT FORGET TO
    // MODIFY STATS_ITEMS.
    private static final int KEY_GENERATION_COUNT  = 0;
    private static final int SIGNATURE_COUNT       = 1;
    private static final int VERIFICATION_COUNT    = 2;
    private static final int KEY_GENERATION_CPU    = 3;
    private static final int SIGNATURE_CPU         = 4;
    private static final int VERIFICATION_CPU      = 5;

    // STATS_ITEMS: number of different values for statistics.
    private static final int STATS_ITEMS = 6;

    private static String signatureAlgorithm = null;
    private static String signatureDigest = null;
    private static int signatureKeyLength = -1;
    private static Signature signature = null;

    private static SecureRandom signRandom = null;
    private static MessageDigest digest = null;
    private static KeyPairGenerator keypairgen = null;
    private static KeyPair authorityKeyPair;
    private static KeyPair commonNodeKeyPair;
    private static long[][] statistics; // [0 - current / 1 - past][x - item]

    public static boolean initializeClass() {
        boolean initialized = true;
        try {
            digest = MessageDigest.getInstance("SHA1");
            if (signatureAlgorithm != null) {
                String digestName = signatureDigest == null ? "SHA1" : signatureDigest;
                signature = Signature.getInstance(digestName+"with"+signatureAlgorithm);
	        keypairgen = KeyPairGenerator.getInstance(signatureAlgorithm);
	        SecureRandom rng = SecureRandom.getInstance("SHA1PRNG");
	        keypairgen.initialize(signatureKeyLength, rng);
	        authorityKeyPair = keypairgen.generateKeyPair();
                commonNodeKeyPair = keypairgen.generateKeyPair();
            }
        } catch (Exception e) {
	    e.printStackTrace();
            System.err.println("SecurityController: " + e);
            initialized = false;
        }

        // 0 - current / 1 - past
        statistics = new long[2][];
        for (int i=0 ; i<2 ; i++) {
            statistics[i] = new long[STATS_ITEMS];
        }
        return initialized;
    }

    // Export -------------------------------------------------------------

    /**
    * This method allows specification of security primitives, and key-length.
    * These methods should be called by applications before any use.
    * @param properties <it>algorithm[:length[:digest]]</it>. Examples are:
    * "RSA:2048:SHA1", or "RSA:2048", or "".
    */
    public static boolean setSignatureSpecification(String properties) {
	try {
	    if (properties.equals("")) {
                signatureAlgorithm = null;
                signatureDigest = null;
                signatureKeyLength = -1;
            } else {
                String[] values = properties.split(":");
                signatureAlgorithm = values[0];
                if (values.length >= 2) {
		    signatureKeyLength = Integer.parseInt(values[1]);
		}
                if (values.length >= 3) {
                    signatureDigest = values[2];
		}
	    }
	    return initializeClass();
	} catch (Exception e) {
	    return false;
	}
    }

    // -- NODE INTERFACE :

    private KeyPair nodeKeyPair = commonNodeKeyPair;

    public PublicKey getNodeKey() {
        return nodeKeyPair.getPublic();
    }

    // -- SECURITY INTERFACE :

    public static KeyPair getCertificateAuthority() {return authorityKeyPair;}

    /**
    * Generate a Key pair.
    * @return a new generated key.
    */
    public KeyPair generateKeyPair() {
	long time = System.nanoTime();
	statistics[0][KEY_GENERATION_COUNT]++;
        KeyPair keypair = keypairgen.generateKeyPair();
	statistics[0][KEY_GENERATION_CPU] += System.nanoTime() - time;
	return keypair;
    }

    /**
    * Signs a Serializable object with the LocalNode Key, providing
    * it with a proof of origin. Proves that the source of the
    * signed object know the private key corresponding to
    * the LocalNode public key.
    * @return the signature, as an array of bytes.
    */
    public byte[] sign(Serializable source) {
        return sign(source, nodeKeyPair.getPrivate());
    }

    /**
    * Signs a Serializable object with some Key.
    * @param source object to be signed.
    * @param key key used for authentification. The private counterpart
    * of the public key must be known.
    * @return the signature, as an array of bytes : if the specification
    * is an empty string, null is returned.
    */
    public static byte[] sign(Serializable source, PrivateKey key) {
	long time = System.nanoTime();
        statistics[0][SIGNATURE_COUNT]++;
        if (signatureAlgorithm == null) return null;
        try {
            SerializedObject value = new SerializedObject(source);
            signature.initSign(key, signRandom);
            signature.update(value.getBytes());
            byte[] bytes = signature.sign();
            statistics[0][SIGNATURE_CPU] += System.nanoTime() - time;
            return bytes;
        } catch (Exception e) {return null;}
    }

    /**
    * Verifies a signature signed with the same algorithm as the
    * current specified one.
    * @param source signed object.
    * @param signature signature, as an array of bytes.
    * @param publickey public key used for authentification.
    */
    public static boolean verify(Serializable source, byte[] signature,
                          PublicKey publickey) {
	long time = System.nanoTime();
        statistics[0][VERIFICATION_COUNT]++;
        if (signatureAlgorithm == null) return true;
        try {
            SerializedObject value = new SerializedObject(source);
            SecurityController.signature.initVerify(publickey);
            SecurityController.signature.update(value.getBytes());
            boolean result = SecurityController.signature.verify(signature);
            statistics[0][VERIFICATION_CPU] += System.nanoTime() - time;
            return result;
        } catch (Exception e) {return false;}
    }

    /**
    * Computes a hashcode of some object.
    * @param source object to be hashed.
    * @return the hash, as an array of bytes, or null on failure.
    */
    public static byte[] hash(Serializable source) {
        try {
            SerializedObject myObject = new SerializedObject(source);
            digest.update(myObject.getBytes());
            return digest.digest();
        } catch (Exception e) {return null;}
    }

    /*
    // Various statistics
    // ========================================================================
    */

    public void printStats() {
        printStats(0);
    }

    public void printStats(int which) {
        println("Signature statistics - " + STATS_STRINGS[which]);
        String str = "  key generations: " + statistics[which][KEY_GENERATION_COUNT];
        str += ", signatures: " + statistics[which][SIGNATURE_COUNT];
        println(str + ", verifications: " + statistics[which][VERIFICATION_COUNT]);
        str = "  key generations CPU: " + statistics[which][KEY_GENERATION_CPU]/NANOS_IN_MILLIS + "ms";
        str += ",  signature CPU: " + statistics[which][SIGNATURE_CPU]/NANOS_IN_MILLIS + "ms";
        println(str + ", verification CPU: " +
                statistics[which][VERIFICATION_CPU]/NANOS_IN_MILLIS + "ms");
    }

    public void resetStats() {
        statistics[1][KEY_GENERATION_COUNT] += statistics[0][KEY_GENERATION_COUNT];
        statistics[0][KEY_GENERATION_COUNT] = 0;
        statistics[1][SIGNATURE_COUNT] += statistics[0][SIGNATURE_COUNT];
        statistics[0][SIGNATURE_COUNT] = 0;
        statistics[1][VERIFICATION_COUNT] += statistics[0][VERIFICATION_COUNT];
        statistics[0][VERIFICATION_COUNT] = 0;
        statistics[1][KEY_GENERATION_CPU] += statistics[0][KEY_GENERATION_CPU];
        statistics[0][KEY_GENERATION_CPU] = 0;
        statistics[1][SIGNATURE_CPU] += statistics[0][SIGNATURE_CPU];
        statistics[0][SIGNATURE_CPU] = 0;
        statistics[1][VERIFICATION_CPU] += statistics[0][VERIFICATION_CPU];
        statistics[0][VERIFICATION_CPU] = 0;
    }

    // ---- UTILITIES -------------------------------------------------------

    /** Compares two keys. This comparing is a simple byte comparing. */
    public static int compareKeys(Key key1, Key key2) {
        byte[] bytes1 = key1.getEncoded();
        byte[] bytes2 = key2.getEncoded();
        int length = Math.min(bytes1.length, bytes2.length);
        for (int i=0 ; i<length ; i++) 
            if (bytes1[i] != bytes2[i]) return bytes1[i] - bytes2[i];
        return bytes1.length - bytes2.length;
    }
    
    /** Returns a simple string representation of the byte array. */
    public static String stringValue(byte[] data) {
        StringBuffer sb = new StringBuffer();
        String hex[] = {"0","1","2","3","4","5","6","7",
                        "8","9","A","B","C","D","E","F"};
        for (int i=data.length-1 ; i>=0 ; i--) {
            sb.append(hex[(data[i] >> 4) & 0xF]);
            sb.append(hex[data[i] & 0xF]);
        }
        return sb.toString();
    }

    /** Returns a simple string representation of a key. */
    public static String stringValue(Key key) {
        byte[] keyArray = key.getEncoded();
        byte[] smallKey1 = new byte[4];
        byte[] smallKey2 = new byte[4];
        byte[] smallKey3 = new byte[4];
        System.arraycopy(keyArray, 0, smallKey1, 0, 4);
        System.arraycopy(keyArray, keyArray.length/2, smallKey2, 0, 4);
        System.arraycopy(keyArray, keyArray.length-5, smallKey3, 0, 4);
        return stringValue(smallKey1) + "..." + 
               stringValue(smallKey2) + "..." +
               stringValue(smallKey3);
    }

    // ---- PRIVATE ----------------------------------------------------------

    private static void println(String s) {
        LocalNode.out.println(s);
    }

    private static String toString(Serializable obj) {
        if (obj instanceof RSAPublicKey) {
            return "RSA key " + stringValue((Key)obj);
        } else if (obj instanceof DSAPublicKey) {
            return "DSA key " + stringValue((Key)obj);
        } else if (obj instanceof Key) {
            return "key " + stringValue((Key)obj);
        } else {
            return obj.toString();
        }
    }
    
    
    /** This class provides a representation of any serializable Object,
     * under a binary format. */
    private static class SerializedObject {
      
        private byte[] representation;

        /** Serializes an arbitrary object. */
        SerializedObject(Object object) {
            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                ObjectOutputStream os = new ObjectOutputStream(bs);
                os.writeObject(object);
                os.close();
                this.representation = bs.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException(object + " not serializable: " + e);
            }
        }

        /** Returns the deserialized object. */
        public Object getObject() {
            try {
                ByteArrayInputStream bs = new ByteArrayInputStream(representation);
                ObjectInputStream is = new ObjectInputStream(bs);
                return is.readObject();
            } catch (Exception e) {
                throw new RuntimeException("could not deserialize object: " + e);
            }
        }
        
        public byte[] getBytes() {return representation;}

        public int getSize() {return representation.length;}

    } // End of SerializedObject -----------------------------------
}
