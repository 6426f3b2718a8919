package com.alrefen.imcreader.callbacks;

import com.alrefen.imcreader.data.Issue;

/**
 * Callbacks that update an issue's on-screen download state. Error, pause and progress updates
 * identify the issue by its download ID.
 */
public interface IssueDisplayInterface {
	
	/**
	 * Download error has occurred.
	 * 
	 * @param downloadId ID of the issue's download.
	 */
	public void downloadError(long downloadId);
	
	/**
	 * Download for the specified issue has been paused.
	 * 
	 * @param downloadId ID of the issue's download.
	 */
	public void pausedProgress(long downloadId);
	
	/**
	 * Reset the current download state.
	 */
	public void resetDownload();
	
	/**
	 * Update download progress for specified issue.
	 * 
	 * @param downloadId ID of the issue's download.
	 * @param progress Progress as integer.
	 */
	public void updateProgress(long downloadId, int progress);
	
	/**
	 * Update the display for the specified issue.
	 * 
	 * @param issue Issue to display.
	 */
	public void updateDisplayForIssue(Issue issue);
}
