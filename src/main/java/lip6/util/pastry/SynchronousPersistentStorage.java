package lip6.util.pastry;

import java.io.IOException;
import java.io.Serializable;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.IdFactory;
import rice.persistence.PersistentStorage;

/**
 * SynchronousPersistentStorage build on top of PersistentStorage.
 */
public final class SynchronousPersistentStorage extends PersistentStorage {
    /**
     * Constructor of a SynchronousPersistentStorage. 
     */
    public SynchronousPersistentStorage(IdFactory factory,String rootDir, String prefix, int folderSize, boolean useJeProbe)
        throws IOException {
        super(factory, rootDir, prefix, folderSize, useJeProbe);
    }

    public SynchronousPersistentStorage(IdFactory factory,String rootDir, String prefix, int folderSize)
        throws IOException {
        // Defaults useJeProbe to true.
        this(factory, rootDir, prefix, folderSize, true);
    }

    /**
     * Fetch an object from the storage, if it exists
     *
     * @param uid The id of the object to be restored
     * @param command Command to run once the operation is complete
     */
    public void getObject(Id uid, Continuation command) {
        // The parent's asynchronous getObject completes into a blocking continuation and this
        // thread sleeps until then. command therefore runs on the caller's thread, after the
        // operation has finished.
        Continuation.ExternalContinuation cc = new Continuation.ExternalContinuation();

        super.getObject(uid, cc);

        cc.sleep();

        // Exactly one of receiveException or receiveResult is called on command, once per call.
        if (cc.exceptionThrown()) {
            command.receiveException(cc.getException());
        } else {
            command.receiveResult(cc.getResult());
        }
    }

    /**
     * Store an object into the storage
     *
     * @param uid The id of the object to be stored
     * @param metadata The metadata of the object
     * @param obj The object to be stored
     * @param command Command to run once the operation is complete
     */
    public void store(Id uid, Serializable metadata, Serializable obj,
                             Continuation command) {
        // The same blocking pattern as getObject: the store completes before command is told.
        Continuation.ExternalContinuation cc = new Continuation.ExternalContinuation();

        super.store(uid, metadata, obj, cc);

        cc.sleep();

        if (cc.exceptionThrown()) {
            command.receiveException(cc.getException());
        } else {
            command.receiveResult(cc.getResult());
        }
    }

    /**
     * Set the metadata of an object in the storage
     *
     * @param uid The id of the object
     * @param metadata The metadata to be set
     * @param command Command to run once the operation is complete
     */
    public void setMetadata(Id uid, Serializable metadata,
                             Continuation command) {
        // Blocks until the metadata update completes, then forwards its outcome to command.
        Continuation.ExternalContinuation cc = new Continuation.ExternalContinuation();

        super.setMetadata(uid, metadata, cc);

        cc.sleep();

        if (cc.exceptionThrown()) {
            command.receiveException(cc.getException());
        } else {
            command.receiveResult(cc.getResult());
        }
    }


    /**
     * Change the id of an object in the object storage
     *
     * @param old The id of the object to be renamed
     * @param nu The id to rename the object to
     * @param command Command to run once the operation is complete
     */
    public void rename(Id old, Id nu, Continuation command) {
        // Blocks until the rename completes, then forwards its outcome to command.
        Continuation.ExternalContinuation cc = new Continuation.ExternalContinuation();
        super.rename(old, nu, cc);
        cc.sleep();

        if (cc.exceptionThrown()) {
            command.receiveException(cc.getException());
        } else {
            command.receiveResult(cc.getResult());
        }
    }

    /**
     * Removes an object from storage
     *
     * @param uid The id of the object to be removed
     * @param command Command to run once the operation is complete
     */
    public void unstore(Id uid, Continuation command) {
        // Blocks until the removal completes, then forwards its outcome to command.
        Continuation.ExternalContinuation cc = new Continuation.ExternalContinuation();

        super.unstore(uid, cc);

        cc.sleep();

        if (cc.exceptionThrown()) {
            command.receiveException(cc.getException());
        } else {
            command.receiveResult(cc.getResult());
        }
    }
}
