/*
 * Contract for units that create notes: processBatch receives a batch of its handled size and
 * answers one entry per issue global id. In AliasedIssueNoteBatchCreator, that entry is null when
 * GitLab returned no payload.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation;

import java.util.List;
import java.util.Map;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.BatchProcessingUnit;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.NoteProcessInfo;

public interface IssueNoteBatchCreator extends BatchProcessingUnit {
	/**
	 * Creates the batch's notes, and gives each one's result keyed by its issue global id.
	 */
	Map<String, NoteCreationResult> processBatch(GitLabClient client, List<NoteProcessInfo> batch);
}
