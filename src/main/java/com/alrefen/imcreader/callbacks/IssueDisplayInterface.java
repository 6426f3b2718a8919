package com.alrefen.imcreader.callbacks;

import com.alrefen.imcreader.data.Issue;

/**
 * Callbacks that update an issue's on-screen download state. Error, pause and progress updates
 * identify the issue by its ID.
 */
public interface IssueDisplayInterface {
	
	/**
	 * Download error has occurred.
	 * 
	 * @param issueId ID of issue.
	 */
	public void downloadError(long issueId);
	
	/**
	 * Download for the specified issue has been paused.
	 * 
	 * @param issueId ID of issue.
	 */
	public void pausedProgress(long issueId);
	
	/**
	 * Reset the current download state.
	 */
	public void resetDownload();
	
	/**
	 * Update download progress for specified issue.
	 * 
	 * @param issueId ID of issue.
	 * @param progress Progress as integer.
	 */
	public void updateProgress(long issueId, int progress);
	
	/**
	 * Update the display for the specified issue.
	 * 
	 * @param issue Issue to display.
	 */
	public void updateDisplayForIssue(Issue issue);
}
