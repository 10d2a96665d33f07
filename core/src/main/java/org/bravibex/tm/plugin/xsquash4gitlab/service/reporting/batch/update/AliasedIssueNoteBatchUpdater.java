/*
 * Sends one UpdateIssueNoteMutation per note of a batch in a single request and returns only the
 * issues that got errors. Payload errors are read here by position, and top-level errors are
 * handed to extractTopLevelErrors together with the same map.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.UpdateIssueNoteMutation;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.NoteProcessInfo;

/**
 * Updates a whole batch in one request, the mutation of the n-th note aliased m_n.
 */
abstract class AliasedIssueNoteBatchUpdater extends AbstractIssueNoteBatchUpdater {
	private final int handledBatchSize;

	AliasedIssueNoteBatchUpdater(int handledBatchSize) {
		this.handledBatchSize = handledBatchSize;
	}

	@Override
	public int getHandledBatchSize() {
		return handledBatchSize;
	}

	@Override
	Map<String, List<String>> processBatch(GitLabClient client, List<NoteProcessInfo> batch) {
		if (batch.size() != getHandledBatchSize()) {
			throw new IllegalStateException("Provided batch size doesn't match handled batch size.");
		}
		// A note without existingNoteGlobalId throws NullPointerException before anything is sent.
		List<UpdateIssueNoteMutation> mutations = batch.stream()
			.map(note -> UpdateIssueNoteMutation.builder().id(Objects.requireNonNull(note.existingNoteGlobalId)).body(note.noteBody).build())
			.toList();
		// Unlike the creator, this method does not throw on top-level errors, so updates that
		// succeeded in the same request stay out of the error map.
		return client.executeAndConvert(mutations, (dataList, rawTopLevelErrors) -> {
			Map<String, List<String>> errorsByIssueId = new HashMap<>();
			for (int i = 0; i < batch.size(); i++) {
				// A null updateNote payload adds nothing here; non-empty errors are copied into a
				// mutable ArrayList.
				List<String> errors = Optional.ofNullable(dataList.get(i).updateNote()).map(UpdateIssueNoteMutation.UpdateNote::errors).orElse(List.of());
				if (!errors.isEmpty()) {
					errorsByIssueId.put(batch.get(i).issueGlobalId, new ArrayList<>(errors));
				}
			}
			extractTopLevelErrors(batch, rawTopLevelErrors, errorsByIssueId);
			return errorsByIssueId;
		});
	}
}
