package lip6.util.pastry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.IdFactory;
import rice.persistence.MemoryStorage;

/** This class extends MemoryStorage, by adding an optional serialization
* and by adding a strict limit for total usable memory.
* Total memory is defined by the sum of sizeof(data) for all entries.
* In particular, indexing informations are not taken in account.
* @see rice.persistence.MemoryStorage
*/
final class EnhancedMemoryStorage extends MemoryStorage {

    private int capacity;
    private boolean serialize;

    /**
    * Constructs a MemoryStorage. This memory storage is <it>size-sensitive</it>:
    * it only accepts elements if total size remains lower than capacity.
    * @param factory the Id factory
    * @param capacity the maximum capacity of the Memory Storage.
    * @param serialize whether stored data is copied through serialization.
    */
    public EnhancedMemoryStorage(IdFactory factory, int capacity,
				 boolean serialize) {
	super(factory);
	this.capacity = capacity;
	this.serialize = serialize;
    }

    /**
     * This method stores the given content with the given id
     * in the local storage.
     *
     * Debug option added: data is serialized. This can be useful to detect
     * security violation when a reference to an object is given and not
     * a copy.
     */
    public void store(Id id, Serializable metadata, 
                      Serializable obj, Continuation continuation) {
	// The new data counts with what is held already.
	SerializedObject data = (obj == null) ? null : new SerializedObject(obj);
	if (getTotalSize() + ((data == null) ? 0 : data.getSize()) > capacity) {
	    continuation.receiveException(new Exception("out of memory"));
	    return;
	} else if (serialize) {
	    if (metadata != null) metadata = (Serializable) 
	            new SerializedObject(metadata).getObject();
	    if (obj != null) obj = data.getObject();
	}
        super.store(id, metadata, obj, new Continuation() {
            public void receiveResult(Object o) {
                if (getTotalSize() > capacity) {
                    // The data that went past the limit is not kept.
                    unstore(id, new Continuation.StandardContinuation(continuation) {
                        public void receiveResult(Object o) {
                            parent.receiveException(new Exception("out of memory"));
                        }
                    });
                    return;
                }
                continuation.receiveResult(o);
            }
            public void receiveException(Exception e) {
                continuation.receiveException(e);
            }
        });
    }
    
    // ---------------------- INNER CLASS -------------------------------------
        
    /** This class provides a representation of any serializable Object,
     * under a binary format. */
    private static class SerializedObject {
      
        private byte[] representation;

        /** Serializes an arbitrary object. */
        SerializedObject(Serializable object) {
            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                ObjectOutputStream os = new ObjectOutputStream(bs);
                os.writeObject(object);
                os.close();
                this.representation = bs.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** Returns the deserialized object. */
        public Serializable getObject() {
            try {
                ByteArrayInputStream bs = new ByteArrayInputStream(representation);
                ObjectInputStream is = new ObjectInputStream(bs);
                return (Serializable) is.readObject();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        public byte[] getBytes() {return representation;}

        public int getSize() {return representation.length;}

    } // End of SerializedObject -----------------------------------
}
