package jp.ac.valvivex.cs.se.historef.metachange;

/**
 * A meta-change that could not be applied or undone.
 */
public class MetaChangeFailure extends Exception {
	private static final long serialVersionUID = 1L;

	public MetaChangeFailure(String message) {
		super(message);
	}

	/**
	 * Wraps a platform exception from the file buffers as the cause.
	 */
	public MetaChangeFailure(Throwable cause) {
		super(cause);
	}
}
