package com.lanvebex.derivedoutput.dointerfaces;

/**
 * The key attributes of a derived output (DO) job: what is converted, to what and how.
 */
public interface IPLMDOJobKeyAttributes {
}
