package com.lanvebex.derivedoutput.dointerfaces;

/**
 * A derived output (DO) stream of a representation.
 */
public interface IENODOStream {

	/**
	 * @return true when the stream is in sync with the authoring data it was derived from
	 */
	boolean getSynchroStatus();
}
