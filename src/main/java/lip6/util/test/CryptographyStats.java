/*
 * Measures sizes and per-operation timings for a public-key signature scheme chosen on the command
 * line, printing both encoded lengths and Java-serialized byte counts. main parses optional
 * arguments into the static settings (vendor, digest, algorithm, key size), which every init
 * helper reads, so they must be set before any helper runs. It then makes one key pair, digests
 * and signs one random message, can serialize message and signature to files, and times batches of
 * message generation, MD5 and SHA-1 digests, signing, verification and key generation. Helpers
 * wrap failures in RuntimeException, and main catches them and exits with status 1.
 */
package lip6.util.test;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

import lip6.util.Format;

/*
Demo des temps de calcul pour differents algorithmes cryptographiques.

usage: java lip6.util.test.CryptographyStats [vendor:digest:type] 
                                             [key size in bits]
                                             [message size in Bytes]
                                             [number of iterations]
                                             [file prefix for message and 
                                             signature save (default=no save)]

all arguments are optional

default values:
  'vendor': null (default cryptography provider)
  'digest': SHA1 (message digest for signature)
  'type':   DSA  (type of cryptographic algorithm)

  key size:           1024

  message size:       8K

  number of trials:   1000

*/

public class CryptographyStats {

  /**
   * One SHA1PRNG source shared by message generation, key generation and signing.
   */
  private static SecureRandom secureRandom;
  private static int keySize = 1024;
  /**
   * Null means provider lookup by algorithm name only; a non-null value is passed to every
   * getInstance call, so that provider must also supply MD5 and SHA1.
   */
  private static String generatorVendor = null;
  private static String signatureDigest = "SHA1";
  private static String signatureAlgorithm = "DSA";
  /**
   * Holds only the middle word until main joins digest, this and algorithm, so the signature
   * helpers must not run before that.
   */
  private static String signatureType = "with";

  static {
    // A failure here makes class initialization fail, and the RuntimeException reaches the caller
    // wrapped in an ExceptionInInitializerError.
    try {
      secureRandom = SecureRandom.getInstance("SHA1PRNG");
    } catch(Exception e) {
      throw new RuntimeException("random generator error: " + e);
    }
  }

  /**
   * Compute object size.
   * 
   * @param object
   *          the object
   * 
   * @return the int
   */
  private static int computeSize(Object object) {
    // The count includes the serialization stream header and class descriptor, so it is larger
    // than the raw length printed beside it.
    try {
      ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(byteArray);
      out.writeObject(object);
      // Closing flushes the object stream's buffer; without it size() could miss bytes still held
      // there.
      out.close();	
      return byteArray.size();
    } catch(IOException exception) {
      throw new RuntimeException(object + ": serialization error - " +
                                 exception);
    }
  }

  /**
   * Save object to file.
   * 
   * @param object
   *          the object
   * @param name
   *          the name
   */
  private static void saveToFile(Object object, String name) {
    // Written with Java serialization, so the file must be read back with ObjectInputStream rather
    // than as raw bytes.
    try {
      FileOutputStream file = new FileOutputStream(name);
      ObjectOutputStream out = new ObjectOutputStream(file);
      out.writeObject(object);
      out.close();
      file.close();	
    } catch(IOException exception) {
      throw new RuntimeException(object + ": serialization error - " +
                                 exception);
    }
  }

  /**
   * To hexa string.
   * 
   * @param bytes
   *          the bytes
   * 
   * @return the string
   */
  public static String toHexaString(byte[] bytes) {
    StringBuffer hexaString = new StringBuffer();
    String[] hex = new String[] {"0","1","2","3","4","5","6","7","8","9",
                                 "A","B","C","D","E","F"};
    
    // Walks from the last byte to the first, so byte order is reversed: {0x12, 0xAB} gives "AB12".
    // The mask after the shift undoes sign extension: 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f
    // is 10, giving "A".
    for(int i=bytes.length-1; i >=0; --i) {
      hexaString.append(hex[ 0x0f & (bytes[i] >> 4)]);
      hexaString.append(hex[ 0x0f &  bytes[i]]);
    }
    return hexaString.toString();
  }

  /**
   * To ASCII string.
   * 
   * @param bytes
   *          the bytes
   * 
   * @return the string
   */
  public static String toASCIIString(byte[] bytes) {
    StringBuffer ASCIIString = new StringBuffer();
    
    // Also reversed and one character per byte, with every byte that is not a letter or digit
    // shown as '-': {'a', ' ', '7'} gives "7-a".
    for(int i=bytes.length-1; i >=0; --i) {
      char c = (char)bytes[i];
      if(Character.isLetterOrDigit(c)) {
        ASCIIString.append(c);
      } else {
        ASCIIString.append('-');
      }
    }
    return ASCIIString.toString();
  }

  /**
   * Generate random message.
   * 
   * @param messageSize
   *          the message size
   * 
   * @return the byte[]
   */
  private static byte[] generateRandomMessage(int messageSize) {
    // A negative size throws NegativeArraySizeException; zero gives an empty message.
    byte[] message = new byte[messageSize];
    secureRandom.nextBytes(message);
    return message;
  }

  /**
   * Inits the generator.
   * 
   * @return the key pair generator
   */
  private static KeyPairGenerator initGenerator() {
    try {
      KeyPairGenerator keyGen = null;
      // An unknown vendor name throws NoSuchProviderException, which is wrapped below.
      if( generatorVendor == null ) {
        keyGen = KeyPairGenerator.getInstance(signatureAlgorithm);
      } else {
        keyGen = KeyPairGenerator.getInstance(signatureAlgorithm,
                                              generatorVendor);
      }
      // A key size the algorithm does not accept fails here rather than at generation time.
      keyGen.initialize(keySize, secureRandom);
      return keyGen;
    } catch(Exception e) {
      throw new RuntimeException("key generator initialization error: " + e);
    }
  }

  /**
   * Generate key pair.
   * 
   * @param generator
   *          the generator
   * 
   * @return the key pair
   */
  private static KeyPair generateKeyPair(KeyPairGenerator generator) {
    try {
      return generator.generateKeyPair();
    } catch(Exception e) {
      throw new RuntimeException("key generation error: " + e);
    }
  }

  /**
   * Inits the signature.
   * 
   * @param priv
   *          the priv
   * 
   * @return the signature
   */
  private static Signature initSignature(PrivateKey priv) {
    try {
      Signature signature = null;
      if( generatorVendor == null ) {
        signature = Signature.getInstance(signatureType);
      } else {
        signature = Signature.getInstance(signatureType, generatorVendor);
      }
      // Signing draws any per-signature randomness from the shared generator.
      signature.initSign(priv, secureRandom);
      return signature;
    } catch(Exception e) {
      throw new RuntimeException("signature initialization error: " + e); 
    }
  }

  /**
   * Compute message signature.
   * 
   * @param message
   *          the message
   * @param signature
   *          the signature
   * 
   * @return the byte[]
   */
  private static byte[] computeMessageSignature(byte[] message,
                                                Signature signature) {
    try {
      signature.update(message);
      // sign() resets the object to its initialized state, so the same Signature can sign again,
      // as the timing loop in main does.
      return signature.sign();
    } catch(Exception e) {
      throw new RuntimeException("signature computing error: " + e);
    }
  }

  /**
   * Inits the verification.
   * 
   * @param pub
   *          the pub
   * 
   * @return the signature
   */
  private static Signature initVerification(PublicKey pub) {
    try {
      Signature signature = null;
      if( generatorVendor == null ) {
        signature = Signature.getInstance(signatureType);
      } else {
        signature = Signature.getInstance(signatureType, generatorVendor);
      }
      // Uses the same provider and name as signing, so the two match.
      signature.initVerify(pub);
      return signature;
    } catch(Exception e) {
      throw new RuntimeException("signature initialization error: " + e); 
    }
  }

  /**
   * Verify message signature.
   * 
   * @param message
   *          the message
   * @param messageSig
   *          the message sig
   * @param signature
   *          the signature
   * 
   * @return true, if successful
   */
  private static boolean verifyMessageSignature(byte[] message,
                                                byte[] messageSig,
                                                Signature signature) {
    try {
      signature.update(message);
      // verify() also resets the object, so one verifier can check many signatures in turn.
      return signature.verify(messageSig);
    } catch(Exception e) {
      throw new RuntimeException("signature verification error: " + e);
    }
  }

  /**
   * Inits the digest.
   * 
   * @param algorithm
   *          the algorithm
   * 
   * @return the message digest
   */
  private static MessageDigest initDigest(String algorithm) {
    try {
      MessageDigest digest = null;
      if( generatorVendor == null ) {
        // initDigest reads generatorVendor as well, so a named vendor also decides which MD5 and
        // SHA-1 implementations are used.
        digest = MessageDigest.getInstance(algorithm);
      } else {
        digest = MessageDigest.getInstance(algorithm, generatorVendor);
      }
      return digest;
    } catch(Exception e) {
      throw new RuntimeException("digest initialization error: " + e); 
    }
  }

  /**
   * Compute message digest.
   * 
   * @param message
   *          the message
   * @param digest
   *          the digest
   * 
   * @return the byte[]
   */
  private static byte[] computeMessageDigest(byte[] message,
                                             MessageDigest digest) {
    try {
      digest.update(message);
      // digest() resets the MessageDigest, so the next update starts a fresh hash.
      return digest.digest();
    } catch(Exception e) {
      throw new RuntimeException("digest computing error: " + e); 
    }
  }

  /**
   * The main method.
   * 
   * @param argv
   *          the arguments
   */
  public static void main(String[] argv) {

    try {
      int messageSize = 8*1024;
      String fileRoot = null;
      int iterations = 1000;
      // test arguments      
      if((argv.length >= 1 && argv[0].equals("-help")) || argv.length > 5) {  
        System.err.println("usage: CryptographicStats <vendor:digest:type> " +
                           "<key size> <message size (B)> <#iterations> " + 
                           "< file name>");
        System.exit(1);

      }
      if(argv.length >= 1) {

        // The first argument needs three fields: "BC:SHA1" or "BC:SHA1:" (split drops trailing
        // empties) leaves fewer than three, so indexing throws and the outer catch exits with
        // status 1.
        String[] algorithm = argv[0].split(":");
        // An empty vendor field, as in ":SHA256:RSA", keeps the default provider lookup.
        if( !algorithm[0].equals("") ) {
          generatorVendor = algorithm[0];
        }
        signatureDigest    = algorithm[1];

        signatureAlgorithm = algorithm[2];
      }
      if(argv.length >= 2) {
        // Non-numeric text throws NumberFormatException, handled by the outer catch.
        keySize = Integer.parseInt(argv[1]);
      }
      if(argv.length >= 3) {
        messageSize = Integer.parseInt(argv[2]);
      }
      if(argv.length >= 4) {
        iterations = Integer.parseInt(argv[3]);
      }
      if(argv.length >= 5) {
        fileRoot   = argv[4];
      }
      // e.g. "SHA1withDSA"
      signatureType = signatureDigest + signatureType + signatureAlgorithm;

      // This one key pair serves every signing and verification below.
      KeyPair         keyPair = generateKeyPair(initGenerator());
      Key                 pub = keyPair.getPublic();
      Key                priv = keyPair.getPrivate();

      byte[]         message = generateRandomMessage(messageSize);
      byte[]         pubKey = pub.getEncoded();
      byte[]         privKey = priv.getEncoded();
      // Single-shot digests of the first message, used only for the size report.
      byte[]       shaDigest = computeMessageDigest(message,
                                                    initDigest("SHA1"));
      byte[]       md5Digest = computeMessageDigest(message,
                                                    initDigest("MD5"));
      byte[]      signature  = computeMessageSignature(message,
                                               initSignature(keyPair.getPrivate()));

      // Files are written only when a fifth argument is given, named prefix plus "-msg" and
      // "-sig".
      if(fileRoot != null) {	
        saveToFile(message, fileRoot + "-msg");
        saveToFile(signature, fileRoot + "-sig");
      }

      System.out.println("Vendor: " + 
                         (generatorVendor == null ? "<none specified>" :
                          generatorVendor) +
                         ", key/signature type: " +  signatureType +
                         ", key size: " + keySize + "b");
      System.out.println("");
      System.out.println("Object sizes: (" + messageSize + " bytes)");
      System.out.println("- message: " + message.length +
                         "B, " + computeSize(message) + "B serialized");
      System.out.println("- SHA digest: " + shaDigest.length +
                         "B, " + computeSize(shaDigest) + "B serialized");
      System.out.println("- MD5 digest: " + md5Digest.length +
                         "B, " + computeSize(md5Digest) + "B serialized");
      System.out.println("");
      System.out.println("- public key: " + pubKey.length + "B, " + 
                         computeSize(pub) + "B serialized");
      System.out.println("- private key: " + privKey.length + "B, " + 
                         computeSize(priv) + "B serialized");
      System.out.println("- signature: " + signature.length + "B, " + 
                         computeSize(signature) + "B serialized");
      System.out.println("");

      byte[][] randomMessages, signatures;
      long startTime, endTime;

      // All messages stay in memory together: iterations × messageSize bytes, 1000 × 8192 =
      // 8,192,000 with defaults. A negative count throws here.
      randomMessages = new byte[iterations][];
      signatures = new byte[iterations][];


      System.out.println("Computing time (" + messageSize +
                         " bytes, " + iterations + " iterations): ");

      // Each mean is (end - start) / iterations in whole nanoseconds; zero iterations divides by
      // zero, and the catch then exits.
      startTime = System.nanoTime();
      for(int i = 0; i < iterations; ++i) {
        randomMessages[i] = generateRandomMessage(messageSize);
      }
      endTime = System.nanoTime();
      System.out.println("- random message: " + 
                         Format.group((endTime - startTime) / iterations) +
                         "ns");

      // The messages were made beforehand so this loop times hashing alone.
      MessageDigest md5Digest_ = initDigest("MD5");
      startTime = System.nanoTime();
      for(int i = 0; i < iterations; ++i) {
        // Because digest() resets the object, each round hashes only its own message.
        md5Digest_.update(randomMessages[i]);
        md5Digest_.digest();
      }
      endTime = System.nanoTime();
      System.out.println("- MD5 digest: " + 
                         Format.group((endTime - startTime) / iterations) +
                         "ns");

      MessageDigest    shaDigest_ = initDigest("SHA-1");
      startTime = System.nanoTime();
      for(int i = 0; i < iterations; ++i) {
        shaDigest_.update(randomMessages[i]);
        shaDigest_.digest();
      }
      endTime = System.nanoTime();
      System.out.println("- SHA-1 digest: " + 
                         Format.group((endTime - startTime) / iterations) +
                         "ns");


      Signature    signature_  = initSignature(keyPair.getPrivate());
      startTime = System.nanoTime();
      // Every round signs the same first message and keeps each signature for the verification
      // loop.
      for(int i = 0; i < iterations; ++i) {
        signature_.update(message);
        signatures[i] = signature_.sign();
      }
      endTime = System.nanoTime();
      System.out.println("- signature: " + 
                         Format.group((endTime - startTime) / iterations) +
                         "ns");

      Signature verifier       = initVerification(keyPair.getPublic());
      startTime = System.nanoTime();
      // Only the outcome of the last verification is kept and printed.
      boolean result = true;
      for(int i = 0; i < iterations; ++i) {
        verifier.update(message);
        result = verifier.verify(signatures[i]);
      }
      endTime = System.nanoTime();
      System.out.println("- verification (" + result + "): " + 
                         Format.group((endTime - startTime) / iterations) +
                         "ns");


      // generation
      KeyPairGenerator   generator = initGenerator();
      startTime = System.nanoTime();
      // Runs one tenth as many rounds, at least one, so 1000 iterations give 100 key pairs. The
      // '\r' progress line overwrites itself with the running mean per pair.
      int generations = Math.max(1, iterations/10);
      for(int i = 0; i < generations; ++i) {
        generator.generateKeyPair();	  
        // Elapsed time since the loop began, divided by i + 1 rounds done, gives the running mean.
        long time = System.nanoTime()-startTime;
        System.out.print(i+": " + 
                         Format.group(time/(i+1)) + 
                         "\r");
      }
      // Divided by generations, not iterations, since this loop ran fewer rounds.
      endTime = System.nanoTime();
      System.out.println("- generation: " + 
                         Format.group((endTime - startTime) / generations) +
                         "ns");


    } catch(Exception e) {
      // Any failure above, including bad arguments, ends here with a stack trace and exit status
      // 1.
      System.err.println("exception: " + e);
      e.printStackTrace();
      System.exit(1);
    }
  }
}
