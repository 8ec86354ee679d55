package lip6.util.past;

/*
 * if more information are retrieved with the lookup result 
 */
public class AugmentedResult {
	
	/* the result of the lookup */
	private Object result;
	
	/* additional information */
	private Object information;
	
	/**
	 * Both values are stored as given; either may be null, and toString then prints "null" for it.
	 */
	public AugmentedResult(Object result, Object information) {
		this.result = result;
		this.information = information;
	}
	
	public String toString() {
		return "Augmented result [" + result + ", " + information + "]";
	}
	
	public Object getResult() {
		return result;
	}
	
	public Object getInformation() {
		return information;
	}
}
