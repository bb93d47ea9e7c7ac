/*
 * Sink for tagged log messages at three levels: error, debug and info.
 */
package app.log;

public interface LogHandler {

	void error(String tag, String message);

	void debug(String tag, String message);

	void info(String tag, String message);

}
