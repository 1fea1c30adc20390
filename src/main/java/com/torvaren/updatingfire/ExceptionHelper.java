/*
 * Turns caught exceptions into unchecked UpdatingException objects after logging them at error
 * level through one shared commons-logging log, so callers can write throw
 * ExceptionHelper.exception(...). The SQL overload adds the statement only to the logged text.
 */
package com.torvaren.updatingfire;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class that wraps exceptions to commons framework exceptions <code>UpdatingException</code>.
 * <p />
 * After this handling the exception transits to any log output <b>once</b>.
 */
public class ExceptionHelper {

	public static final Log log = LogFactory.getLog("ERROR!!!");

	public static final String DEFAULT_EXCEPTION_MSG = "SQL Exception";

	/**
	 * Logs and returns without throwing; the caller must throw the result itself.
	 */
	public static RuntimeException exception(final Exception exception, final String message) {
		logError(exception, message);
		return new UpdatingException(message, exception);
	}

	public static RuntimeException exception(final Exception exception, final String message, final String sql) {
		// The SQL goes into the log text only, with no space, so message "Bad" and sql "SELECT 1"
		// log as "Bad'SELECT 1'".
		logError(exception, message + "'" + sql + "'");
		return new UpdatingException(message, exception);
	}

	public static void logError(final Exception exception, final String message) {
		if (!log.isErrorEnabled()) {
			return;
		}
		// When StringHelper.isNotEmpty rejects the message, the default text is logged instead.
		final String logMsg = StringHelper.isNotEmpty(message) ? message : DEFAULT_EXCEPTION_MSG;
		log.error(logMsg, exception);
	}

	public static void logMessage(final String message, final Exception exception) {
		if (!log.isErrorEnabled()) {
			return;
		}
		// Logs no stack trace, only the two texts joined with no separator.
		log.error(message + exception.getMessage());
	}
}
