// Stand-in for the type of build file of the maker's configuration library (org.configurator), which is not served.
package org.configurator;

/**
 * Stand-in for the type of build file of the maker's configuration library, which is not served: only what the
 * updating library calls.
 */
public enum Type {
	/** A build of the changes since the latest version: N.zip. */
	NEW,
	/** A full build of the current state: 0-N.zip. */
	CURRENT
}
