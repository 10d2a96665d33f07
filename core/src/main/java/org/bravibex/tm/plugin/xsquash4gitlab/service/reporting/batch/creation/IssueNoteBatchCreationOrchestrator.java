/*
 * Creates GitLab issue notes in batches of GraphQL mutations and gathers, per issue global id, the
 * new note id, url and errors into a BatchCreationResult. createNotes clears the interrupt flag
 * and hands the notes to the inherited processBatches, whose callback sends each batch through the
 * given creator unit. A top-level error whose message contains "Try again later" sets the flag,
 * and each later batch in the same call is then marked aborted with no request sent. Other
 * top-level errors are traced back to their note through the "m_<index>" alias that heads the
 * error path.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.GraphqlClientException;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.GraphqlTopLevelErrorsException;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.CreateIssueNoteMutation;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.BaseBatchProcessingOrchestrator;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.NoteProcessInfo;

public class IssueNoteBatchCreationOrchestrator extends BaseBatchProcessingOrchestrator<IssueNoteBatchCreator> {
	private static final Logger LOGGER = LoggerFactory.getLogger(IssueNoteBatchCreationOrchestrator.class);

	/**
	 * Shared by every batch of one createNotes call. Only interruptProcessIfUsageLimitWasReached
	 * sets it, and createNotes resets it at the start.
	 */
	private boolean shouldInterruptProcess = false;

	/**
	 * Units run from the 60 creator down to SingleCreator, which takes exactly one note.
	 */
	public IssueNoteBatchCreationOrchestrator() {
		super(Arrays.asList(
			new IssueNoteBatchCreator60(),
			new IssueNoteBatchCreator40(),
			new IssueNoteBatchCreator10(),
			new IssueNoteBatchCreator5(),
			new SingleCreator()
		));
	}

	public BatchCreationResult createNotes(GitLabClient client, List<NoteProcessInfo> notesToCreate) {
		shouldInterruptProcess = false;
		// Keyed by issue global id, so when two notes target the same issue, the later result
		// replaces the earlier one.
		Map<String, NoteCreationResult> resultByIssueId = new HashMap<>();
		processBatches(notesToCreate, (processingUnit, batch) -> {
			doProcessBatch(client, resultByIssueId, processingUnit, batch);
		});
		return new BatchCreationResult(resultByIssueId);
	}

	private void doProcessBatch(GitLabClient client, Map<String, NoteCreationResult> resultByIssueId, IssueNoteBatchCreator processingUnit, List<NoteProcessInfo> batch) {
		// Once the usage limit was hit, each remaining note gets an error result in place of a
		// request.
		if (shouldInterruptProcess) {
			batch.forEach(item -> resultByIssueId.put(item.issueGlobalId, NoteCreationResult.error("Batch aborted because of previous errors.")));
			return;
		}

		Date startTime = new Date();
		try {
			LOGGER.debug("Processing batch of {} notes", batch.size());
			Map<String, NoteCreationResult> batchResult = processingUnit.processBatch(client, batch);
			resultByIssueId.putAll(batchResult);
			// Null results are skipped here, since SingleCreator maps a missing createNote payload
			// to null.
			boolean hasErrors = batchResult.values().stream().anyMatch((result) -> result != null && !result.errors().isEmpty());
			if (hasErrors && LOGGER.isErrorEnabled()) {
				LOGGER.error(String.format(
					"Encountered errors while creating GitLab note batches :%n%s",
					batchResult.values().stream().flatMap(result -> result.errors().stream()).collect(Collectors.joining("\n"))
				));
			}
			LOGGER.debug("Created {} notes", processingUnit.getHandledBatchSize());
		} catch (final GraphqlTopLevelErrorsException topLevelErrorsException) {
			LOGGER.error(topLevelErrorsException.getMessage());
			appendTopLevelErrors(resultByIssueId, batch, topLevelErrorsException);
			interruptProcessIfUsageLimitWasReached(topLevelErrorsException.getTopLevelErrors());
		} catch (GraphqlClientException graphqlClientException) {
			LOGGER.error("A graphql error occurred during batch processing", graphqlClientException);
		} finally {
			LOGGER.debug("Batch processing took {} ms", new Date().getTime() - startTime.getTime());
		}
	}

	private void interruptProcessIfUsageLimitWasReached(List<xsquash4gitlab.com.apollographql.apollo.api.Error> errors) {
		// The usage limit is only recognizable by the top-level error message
		final boolean usageLimitWasReached = errors.stream().anyMatch(error -> error.getMessage().contains("Try again later"));
		if (usageLimitWasReached) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("The usage limit for the note creation endpoint was reached. The remaining work will be delayed.");
			}
			shouldInterruptProcess = true;
		}
	}

	private void appendTopLevelErrors(Map<String, NoteCreationResult> resultByIssueId, List<NoteProcessInfo> batch, GraphqlTopLevelErrorsException topLevelErrorsException) {
		topLevelErrorsException.getTopLevelErrors().forEach(topLevelError -> {
			Object pathValue = topLevelError.getCustomAttributes().get("path");
			// Errors without a non-empty path list can't be tied to a note and appear only in the
			// log.
			if (!(pathValue instanceof List<?> pathList) || pathList.isEmpty()) {
				return;
			}
			extractQueryIndexFromErrorPath(batch, pathList).ifPresent(queryIndex -> {
				String issueGlobalId = batch.get(queryIndex).issueGlobalId;
				// The message is appended to the issue's result from this batch, or to a new empty
				// result when the issue has none yet.
				resultByIssueId.computeIfAbsent(issueGlobalId, k -> NoteCreationResult.empty())
					.errors().add(topLevelError.getMessage());
			});
		});
	}

	private Optional<Integer> extractQueryIndexFromErrorPath(List<NoteProcessInfo> batch, List<?> pathValue) {
		Object firstPathElement = pathValue.getFirst();
		if (firstPathElement instanceof String pathSegment) {
			String[] pathTokens = pathSegment.split("_");
			if (isPathToAliasedQuery(pathTokens)) {
				// For a first path element "m_3", the tokens are ["m", "3"], giving index 3, which
				// is kept only when the batch has at least four notes.
				int queryIndex = Integer.parseInt(pathTokens[1]);
				if(queryIndex >= 0 && queryIndex < batch.size()) {
					return Optional.of(queryIndex);
				}
			}
		}
		return Optional.empty();
	}

	private boolean isPathToAliasedQuery(String[] pathTokens) {
		// path tokens are something like : m (mutation alias), m_<query_index>, ... indicating the path to the error
		// we are interested into the m_<query_index> path element.
		return pathTokens.length == 2 && pathTokens[0].equals("m");
	}

	/**
	 * Sends one CreateIssueNoteMutation for the single note. The returned map holds the note's
	 * issue id, mapped to null when the response has no createNote payload, and to null id and url
	 * when there is no note.
	 */
	static class SingleCreator implements IssueNoteBatchCreator {
		@Override
		public int getHandledBatchSize() {
			return 1;
		}

		@Override
		public Map<String, NoteCreationResult> processBatch(GitLabClient client, List<NoteProcessInfo> batch) {
			// Each unit must get exactly its own batch size; any other size is treated as a caller
			// error.
			if (batch.size() != getHandledBatchSize()) {
				throw new IllegalStateException("Provided batch size doesn't match handled batch size.");
			}
			CreateIssueNoteMutation mutation = CreateIssueNoteMutation.builder()
				.id(batch.getFirst().issueGlobalId)
				.body(batch.getFirst().noteBody)
				.build();

			return client.executeAndConvert(mutation, (data, topLevelErrors) ->
				Collections.singletonMap(batch.getFirst().issueGlobalId, Optional.ofNullable(data.createNote()).map(createNote -> new NoteCreationResult(
					Optional.ofNullable(createNote.note()).map(CreateIssueNoteMutation.Note::id).map(Object::toString).orElse(null),
					Optional.ofNullable(createNote.note()).map(CreateIssueNoteMutation.Note::url).orElse(null),
					createNote.errors()
				)).orElse(null))
			);
		}
	}

	/**
	 * Each getter returns an empty list or null for an issue with no entry, for example one whose
	 * batch failed with a client exception.
	 */
	public record BatchCreationResult(Map<String, NoteCreationResult> resultByIssueId) {
		public List<String> getErrorsByIssueId(String issueGlobalId) {
			return Optional.ofNullable(resultByIssueId.get(issueGlobalId))
				.map(NoteCreationResult::errors)
				.orElse(Collections.emptyList());
		}

		public String getNewNoteUrl(String issueGlobalId) {
			return Optional.ofNullable(resultByIssueId.get(issueGlobalId))
				.map(NoteCreationResult::noteUrl)
				.orElse(null);
		}

		public String getNewNoteId(String issueGlobalId) {
			return Optional.ofNullable(resultByIssueId.get(issueGlobalId))
				.map(NoteCreationResult::noteId)
				.orElse(null);
		}
	}
}
