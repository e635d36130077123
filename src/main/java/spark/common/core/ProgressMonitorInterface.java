package spark.common.core;

/**
 * Receives progress from a long-running operation, which reads isCancelled to learn whether the
 * user asked it to stop.
 */
public interface ProgressMonitorInterface {
	/**
	 * Called to set the maximum progress.
	 *
	 * @param total
	 *          the maximum progress
	 */
	public void setMaximumProgress(int total);

	/**
	 * Called to set the progress message.
	 *
	 * @param message
	 *          the progress message
	 */
	public void setProgressMessage(String message);

	/**
	 * Called to set the current progress.
	 *
	 * @param progress
	 *          the current progress
	 */
	public void setCurrentProgress(int progress);

	/**
	 * Returns true when the user has canceled the monitored operation, otherwise false.
	 *
	 * @return the cancel status
	 */
	public boolean isCancelled();
}
