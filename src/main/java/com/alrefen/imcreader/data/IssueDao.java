/*
 * Saves an issue and reads back one by id, the latest, or all, optionally bought only.
 */
package com.alrefen.imcreader.data;

import java.util.List;

/**
 * Storage of issues.
 */
public interface IssueDao {

    public void saveIssueToDB(Issue issue);

    public Issue getIssue(Long id);

    public Issue getLatestIssue();

    public List<Issue> getAllIssues(boolean boughtIssuesOnly);
}
