package lip6.util.past;

import java.io.Serializable;

import rice.p2p.past.PastContentHandle;

/*
 * this is used to select which replica to return on a lookup
 * the method is invoked on the handle. it returns true if the 
 * object matches the lookup condition.
 */
public interface LookupCondition extends Serializable {

	/**
	 * Returns true when the replica behind this handle satisfies the condition.
	 */
	public boolean checkLookup(PastContentHandle handle);

}
