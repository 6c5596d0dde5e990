package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Provides the logging facility.
 */
public final class Log {
	
	/** Debug message buffer. */
	private static StringBuffer debugLog;

	/** Error message buffer. */
	private static StringBuffer errorLog;
	
	/** Whether logging has been initialized yet. */
	private static boolean initialized = false;
	
	/**
	 * Must be set before a fatal logException, which reads controller.display.
	 */
	public static Callback controller = null;
	
	private static Display display;
	private static final Form fatalForm = new Form("Fatal Error");
	private static final StringItem fatalText = new StringItem("", "");
	
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 101);

	/**
	 * Private default constructor.
	 */
	private Log() {
	}

	/**
	 * debug, error and logException need this to have run, because the buffers are created here.
	 * Repeat calls return early, so the form never gets a second text item or Exit command.
	 */
	public static void init(final Callback aController) {
		// make sure this method is only run once
		if (initialized) {
			return;
		}

		// create both log buffers
		debugLog = new StringBuffer();
		errorLog = new StringBuffer();
		
		controller = aController;

		fatalForm.append(fatalText);
		fatalForm.addCommand(exitCommand);
		
		fatalForm.setCommandListener(new CommandListener() {
			public void commandAction(final Command c, final Displayable d) {
				controller.requestExit();
			}
		});
		
		initialized = true;
	}

	/**
	 * Appends a message to the debug log.
	 * 
	 * @param aMessage The message to be logged.
	 */
	public static synchronized void debug(final String aMessage) {
		// Debug messages also go to standard output, and errors do not.
		System.out.println(aMessage);
		
		trimLogs();
		
		// create buffer and append message to it
		final StringBuffer buffer = new StringBuffer();
		buffer.append(HttpUtil.formatFixed(System.currentTimeMillis(), 3));
		buffer.append(": DEBUG: ");
		buffer.append(aMessage);
		buffer.append('\n');
		
		// add the message to the beginning of the truncated log
		debugLog.insert(0, buffer);
	}
	
	private static void trimLogs() {
		// The newest entries sit at the front, so the first 1024 chars are kept once a buffer
		// reaches 2048. A single message longer than that still goes in whole.
		if (debugLog.length() >= 2048) {
			debugLog.delete(1024, debugLog.length());
		}
		
		if (errorLog.length() >= 2048) {
			errorLog.delete(1024, errorLog.length());
		}
	}

	/**
	 * Clears the log.
	 */
	public static synchronized void clear() {
		// initialized is left set, so a later init still does nothing.
		debugLog = new StringBuffer();
		errorLog = new StringBuffer();
	}
	
	/**
	 * Appends a message to the error log.
	 * 
	 * @param aMessage The message to be logged.
	 */
	public static synchronized void error(final String aMessage) {
		trimLogs();
		
		// create buffer and append message to it
		final StringBuffer buffer = new StringBuffer();
		buffer.append(HttpUtil.formatFixed(System.currentTimeMillis(), 3));
		buffer.append(": ERROR: ");
		buffer.append(aMessage);
		buffer.append('\n');
		
		// add the message to the beginning of the truncated logs
		errorLog.insert(0, buffer);
		// Errors also go into the debug log, so that log shows the full sequence.
		debugLog.insert(0, buffer);
	}

	/**
	 * Returns the current contents of the error log.
	 * 
	 * @return The contents of the error log.
	 */
	public static synchronized String getErrorLog() {
		return errorLog.toString();
	}

	/**
	 * Returns the current contents of the debug log.
	 * 
	 * @return The contents of the debug log.
	 */
	public static synchronized String getDebugLog() {
		return debugLog.toString();
	}

	/**
	 * Logs an exception to the error log.
	 * 
	 * @param e The exception to be logged.
	 * @param fatal Whether the exception is fatal; shows the fatal error form if so.
	 * @param description A message further explaining the exception.
	 */
	public static synchronized void logException(final Exception e, final boolean fatal, final String description) {
		final StringBuffer buffer = new StringBuffer();
		
		buffer.append(HttpUtil.formatFixed(System.currentTimeMillis(), 3));
		if (fatal) {
			buffer.append(": ERROR: A fatal exception has occured! ");
		} else {
			buffer.append(": ERROR: An exception has occured! ");
		}
		
		buffer.append("Exception ");
		buffer.append(e.getClass());
		buffer.append(", message: ");
		buffer.append(e.getMessage());
		buffer.append(", description: ");
		buffer.append(description);
		buffer.append('\n');
		
		// add the message to the beginning of the truncated logs
		trimLogs();
		errorLog.insert(0, buffer);
		debugLog.insert(0, buffer);
		
		if(fatal) {
			// display error message and then exit when user presses a key
			Log.display = controller.display;
			fatalText.setText(buffer.toString());
			Log.display.setCurrent(fatalForm);
		}
	}
}
