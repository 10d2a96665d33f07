/*
 * Updates existing GitLab issue notes in batches and reports, per issue global id, either error
 * messages or the updated note's global id. For each batch, updateNotes first assumes every note
 * succeeded, then removes every issue the unit returns errors for. BatchUpdateResult also holds a
 * list of issue ids to fall back to creation, which only callers fill through addFallbackToCreate.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.UpdateIssueNoteMutation;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.BaseBatchProcessingOrchestrator;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.NoteProcessInfo;

import xsquash4gitlab.org.jetbrains.annotations.NotNull;

public class IssueNoteBatchUpdateOrchestrator extends BaseBatchProcessingOrchestrator<AbstractIssueNoteBatchUpdater> {
	private static final Logger LOGGER = LoggerFactory.getLogger(IssueNoteBatchUpdateOrchestrator.class);

	/**
	 * Units run from the 60 updater down to SingleUpdater, which takes exactly one note.
	 */
	public IssueNoteBatchUpdateOrchestrator() {
		super(List.of(
			new IssueNoteBatchUpdater60(),
			new IssueNoteBatchUpdater40(),
			new IssueNoteBatchUpdater10(),
			new IssueNoteBatchUpdater5(),
			new SingleUpdater()
		));
	}

	public BatchUpdateResult updateNotes(GitLabClient client, List<NoteProcessInfo> notesToUpdate) {
		Map<String, List<String>> allErrors = new HashMap<>();
		Map<String, String> allSuccess = new HashMap<>();
		processBatches(notesToUpdate, (processingUnit, batch) -> {
			Date startTime = new Date();
			LOGGER.debug("Processing {} notes to update", batch.size());
			// Notes in one batch need distinct issue ids and non-null existing note ids, because
			// Collectors.toMap throws on duplicate keys and on null values.
			Map<String, String> processedWithSuccess = batch.stream()
				.collect(Collectors.toMap(NoteProcessInfo::getIssueGlobalId, note -> note.existingNoteGlobalId));
			Map<String, List<String>> errorsByIssueId = processingUnit.processBatch(client, batch);
			// The presence of a key marks failure. With batch A, B and errors {B: [msg]}, only A
			// keeps its note id as a success.
			for (String errorIssueId : errorsByIssueId.keySet()) {
				processedWithSuccess.remove(errorIssueId);
			}
			// Later batches overwrite entries for the same issue id in both maps.
			allErrors.putAll(errorsByIssueId);
			allSuccess.putAll(processedWithSuccess);
			if (errorsByIssueId.values().stream().anyMatch(value -> !value.isEmpty())) {
				LOGGER.error("Encountered errors while updating GitLab note batches:\n{}", prettyPrintErrors(errorsByIssueId));
			}
			LOGGER.debug("Processed {} notes in {} ms", batch.size(), new Date().getTime() - startTime.getTime());
		});

		return new BatchUpdateResult(allErrors, allSuccess);
	}

	@NotNull
	private static String prettyPrintErrors(Map<String, List<String>> errorsByIssueId) {
		// Lists at most five "[issueId] message" lines and adds a count line for the rest, so 7
		// errors give 5 lines plus "... and 2 more errors".
		int totalErrors = errorsByIssueId.values().stream().mapToInt(List::size).sum();
		Stream<String> formattedErrors = errorsByIssueId.entrySet().stream()
			.map(entry -> entry.getValue().stream().map(error -> "[%s] %s".formatted(entry.getKey(), error)).toList())
			.flatMap(Collection::stream)
			.limit(5);
		if (totalErrors > 5) {
			formattedErrors = Stream.concat(formattedErrors, Stream.of("... and %d more errors".formatted(totalErrors - 5)));
		}
		return formattedErrors.collect(Collectors.joining("\n"));
	}

	public static final class BatchUpdateResult {
		private final Map<String, List<String>> errorsByIssueId;
		private final Map<String, String> successfullyUpdatedNoteIdByIssueId;
		/**
		 * Starts empty; updateNotes never adds to it.
		 */
		private final List<String> fallbackToCreateIssueIds = new ArrayList<>();

		public BatchUpdateResult(Map<String, List<String>> errorsByIssueId, Map<String, String> successfullyUpdatedNoteIdByIssueId) {
			this.errorsByIssueId = errorsByIssueId;
			this.successfullyUpdatedNoteIdByIssueId = successfullyUpdatedNoteIdByIssueId;
		}

		/**
		 * Returns the live map built by updateNotes, not a copy.
		 */
		public Map<String, List<String>> getErrorsByIssueId() {
			return errorsByIssueId;
		}

		public void addFallbackToCreate(String issueId) {
			fallbackToCreateIssueIds.add(issueId);
		}

		public List<String> getFallbackToCreateIssueIds() {
			return fallbackToCreateIssueIds;
		}

		/**
		 * Null for any issue that failed or was never in the update list.
		 */
		public String getSuccessfullyUpdatedNoteId(String issueId) {
			return successfullyUpdatedNoteIdByIssueId.get(issueId);
		}
	}

	static class SingleUpdater extends AbstractIssueNoteBatchUpdater {
		@Override
		public int getHandledBatchSize() {
			return 1;
		}

		@Override
		public Map<String, List<String>> processBatch(GitLabClient client, List<NoteProcessInfo> batch) {
			if (batch.size() != getHandledBatchSize()) {
				throw new IllegalStateException("Provided batch size doesn't match handled batch size.");
			}
			// A note without an existing note id throws here, before any request is sent.
			UpdateIssueNoteMutation mutation = UpdateIssueNoteMutation.builder()
				.id(Objects.requireNonNull(batch.getFirst().existingNoteGlobalId))
				.body(batch.getFirst().noteBody)
				.build();
			final String issueGlobalId = batch.getFirst().issueGlobalId;
			return client.executeAndConvert(mutation, (data, rawTopLevelErrors) -> {
				// Mutable copy, so top-level errors can be appended. The issue key is dropped
				// below when it holds no error, so a successful update is reported as one.
				Map<String, List<String>> errorsByIssueId = new HashMap<>(Map.ofEntries(
					Map.entry(issueGlobalId, Optional.ofNullable(data.updateNote()).map(UpdateIssueNoteMutation.UpdateNote::errors).orElse(new ArrayList<>()))
				));
				if (rawTopLevelErrors != null) {
					for (xsquash4gitlab.com.apollographql.apollo.api.Error topLevelError : rawTopLevelErrors) {
						// Top-level errors without locations are skipped, and every other one is
						// charged to this batch's single issue.
						if (topLevelError.getLocations().isEmpty()) {
							continue;
						}
						errorsByIssueId.computeIfAbsent(issueGlobalId, k -> new ArrayList<>()).add(topLevelError.getMessage());
					}
				}
				// Removing through the values view drops the issue key when its list is empty,
				// which is what makes updateNotes count the note as a success.
				errorsByIssueId.values().removeIf(List::isEmpty);
				return errorsByIssueId;
			});
		}
	}
}
