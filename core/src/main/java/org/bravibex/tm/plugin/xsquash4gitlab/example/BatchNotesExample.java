/*
 * Runs a batch creation then a batch update against a GitLab server. Issue numbers from the
 * command line become global ids, and IssueNoteBatchCreationOrchestrator creates one note on each.
 * Only the issues that got a note id then go to IssueNoteBatchUpdateOrchestrator, with that id.
 * Each step prints one line per issue, showing either the note or its errors.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.example;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.NoteProcessInfo;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation.IssueNoteBatchCreationOrchestrator;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update.IssueNoteBatchUpdateOrchestrator;

/**
 * Example: creates a note on each issue given, then updates each created note.
 * Arguments: GitLab server URL, token, issue numbers.
 */
public final class BatchNotesExample {
	public static void main(String[] args) {
		// args[0] is the server URL, given without a trailing slash, and args[1] is the token;
		// fewer than two arguments throw ArrayIndexOutOfBoundsException.
		GitLabClient client = new GitLabClient(args[0], args[1]);
		List<String> issueGlobalIds = Arrays.stream(args).skip(2).map(number -> "gid://gitlab/Issue/" + number).toList();

		IssueNoteBatchCreationOrchestrator.BatchCreationResult created = new IssueNoteBatchCreationOrchestrator().createNotes(client,
			issueGlobalIds.stream().map(issueId -> NoteProcessInfo.forCreation(Set.of(), issueId, "Test results for " + issueId)).toList());
		issueGlobalIds.forEach(issueId -> System.out.println(issueId + " created: " + (created.getNewNoteId(issueId) != null
			? created.getNewNoteId(issueId) + " " + created.getNewNoteUrl(issueId) : created.getErrorsByIssueId(issueId))));

		// Issues whose creation failed are left out, since an update needs the id of the note it
		// changes.
		List<String> createdIssueIds = issueGlobalIds.stream().filter(issueId -> created.getNewNoteId(issueId) != null).toList();
		IssueNoteBatchUpdateOrchestrator.BatchUpdateResult updated = new IssueNoteBatchUpdateOrchestrator().updateNotes(client,
			createdIssueIds.stream().map(issueId -> NoteProcessInfo.forUpdate(Set.of(), issueId, "Updated test results for " + issueId, created.getNewNoteId(issueId), true)).toList());
		createdIssueIds.forEach(issueId -> System.out.println(issueId + " updated: " + (updated.getSuccessfullyUpdatedNoteId(issueId) != null
			? updated.getSuccessfullyUpdatedNoteId(issueId) : updated.getErrorsByIssueId().get(issueId))));
	}
}
