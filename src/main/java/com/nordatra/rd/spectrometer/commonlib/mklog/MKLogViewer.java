/*
 * Takes the log file names the list selects or drops, and gives each selected log's color.
 */
package com.nordatra.rd.spectrometer.commonlib.mklog;

public interface MKLogViewer {
	/**
	 * The list treats 0 as no color and unchecks the row again.
	 */
	public abstract int getLogColor(String fileName);

	/** for MultipleChoiceMode */

	public abstract void addLog(String fileName);

	public abstract void setLog(String fileName);

	public abstract void removeLog(String fileName);
}
