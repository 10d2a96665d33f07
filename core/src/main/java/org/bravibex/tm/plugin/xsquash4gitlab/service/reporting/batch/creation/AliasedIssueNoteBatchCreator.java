/*
 * Turns each note of a batch into a CreateIssueNoteMutation on its issue, sends them all through
 * GitLabClient and maps each payload back to its issue global id by position. Subclasses only fix
 * the batch size.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.exception.GraphqlTopLevelErrorsException;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.CreateIssueNoteMutation;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.NoteProcessInfo;

/**
 * Creates a whole batch in one request, the mutation of the n-th note aliased m_n. Top-level errors
 * are thrown, for the orchestrator to map them to their notes.
 */
abstract class AliasedIssueNoteBatchCreator implements IssueNoteBatchCreator {
	private final int handledBatchSize;

	AliasedIssueNoteBatchCreator(int handledBatchSize) {
		this.handledBatchSize = handledBatchSize;
	}

	@Override
	public int getHandledBatchSize() {
		return handledBatchSize;
	}

	@Override
	public Map<String, NoteCreationResult> processBatch(GitLabClient client, List<NoteProcessInfo> batch) {
		// GitLabClient pairs answers with notes by position, so the batch must have exactly the
		// handled size, as processBatches cuts it.
		if (batch.size() != getHandledBatchSize()) {
			throw new IllegalStateException("Provided batch size doesn't match handled batch size.");
		}
		List<CreateIssueNoteMutation> mutations = batch.stream()
			.map(note -> CreateIssueNoteMutation.builder().id(note.issueGlobalId).body(note.noteBody).build())
			.toList();
		return client.executeAndConvert(mutations, (dataList, topLevelErrors) -> {
			// Any top-level error fails the whole batch, and the results of notes created in the
			// same request are dropped with it.
			if (topLevelErrors != null) {
				throw new GraphqlTopLevelErrorsException(topLevelErrors);
			}
			Map<String, NoteCreationResult> resultByIssueId = new HashMap<>();
			for (int i = 0; i < batch.size(); i++) {
				// A null createNote payload, as left by a field error, maps to null. Otherwise the
				// note id, turned into a string, and the URL are null when no note was made, and
				// errors are passed on as parsed. Two notes on the same issue keep only the later
				// result.
				resultByIssueId.put(batch.get(i).issueGlobalId, Optional.ofNullable(dataList.get(i).createNote()).map(createNote -> new NoteCreationResult(
					Optional.ofNullable(createNote.note()).map(CreateIssueNoteMutation.Note::id).map(Object::toString).orElse(null),
					Optional.ofNullable(createNote.note()).map(CreateIssueNoteMutation.Note::url).orElse(null),
					createNote.errors()
				)).orElse(null));
			}
			return resultByIssueId;
		});
	}
}
