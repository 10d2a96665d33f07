/*
 * Runs the creation and update orchestrators through GitLabClient against a GitLabStub on a free
 * loopback port, and checks how notes and errors reach each issue. One test drives
 * BaseBatchProcessingOrchestrator directly with fake units. Each test starts its own server, so
 * note numbering and the usage limit begin afresh.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation.IssueNoteBatchCreationOrchestrator;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation.IssueNoteBatchCreationOrchestrator.BatchCreationResult;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update.IssueNoteBatchUpdateOrchestrator;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update.IssueNoteBatchUpdateOrchestrator.BatchUpdateResult;
import org.bravibex.tm.plugin.xsquash4gitlab.stubs.GitLabStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The batch jobs against the GitLab stand-in, through GitLabClient over HTTP.
 */
class IssueNoteBatchJobsTest {
	private static final String TOKEN = "test-token";

	/**
	 * Set by startGitLab and stopped after each test; it stays null when a test starts no server.
	 */
	private HttpServer server;

	@AfterEach
	void stopGitLab() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The server always accepts TOKEN while the client sends clientToken, so any other value makes
	 * every request fail with 401.
	 */
	private GitLabClient startGitLab(int creationsPerMinute, String clientToken) throws IOException {
		server = GitLabStub.start(0, TOKEN, creationsPerMinute);
		return new GitLabClient("http://localhost:" + server.getAddress().getPort(), clientToken);
	}

	private static String issue(int number) {
		return "gid://gitlab/Issue/" + number;
	}

	private static List<NoteProcessInfo> notesForIssues(int count) {
		return IntStream.rangeClosed(1, count).mapToObj(number -> NoteProcessInfo.forCreation(Set.of(), issue(number), "Results of " + number)).toList();
	}

	@Test
	void createNotesGivesEachIssueItsNoteOrItsErrors() throws IOException {
		GitLabClient client = startGitLab(100, TOKEN);
		List<NoteProcessInfo> notes = new ArrayList<>(notesForIssues(7));
		// A blank body makes GitLabStub answer with a payload error rather than a field error, so
		// issue 3 gets no note while the other issues still get theirs.
		notes.set(2, NoteProcessInfo.forCreation(Set.of(), issue(3), " "));

		BatchCreationResult result = new IssueNoteBatchCreationOrchestrator().createNotes(client, notes);

		for (int number : List.of(1, 2, 4, 5, 6, 7)) {
			// Notes are numbered by how many exist, and issue 3 made none, so issue 4 gets Note/3
			// and issue 7 gets Note/6.
			int noteNumber = number < 3 ? number : number - 1;
			assertEquals("gid://gitlab/Note/" + noteNumber, result.getNewNoteId(issue(number)));
			assertTrue(result.getNewNoteUrl(issue(number)).endsWith("/-/issues/" + number + "#note_" + noteNumber));
			assertEquals(List.of(), result.getErrorsByIssueId(issue(number)));
		}
		assertNull(result.getNewNoteId(issue(3)));
		assertEquals(List.of("Note can't be blank"), result.getErrorsByIssueId(issue(3)));
	}

	@Test
	void createNotesAbortsLaterBatchesOnceTheUsageLimitIsReached() throws IOException {
		// With a limit of 3 per minute, issues 1 to 3 are created and GitLabStub refuses every
		// creation after them.
		GitLabClient client = startGitLab(3, TOKEN);

		BatchCreationResult result = new IssueNoteBatchCreationOrchestrator().createNotes(client, notesForIssues(7));

		// The limit's message must reach only the refused issues 4 and 5; the later issues get the
		// abort message, and issue 3 gets no errors.
		assertEquals(List.of(), result.getErrorsByIssueId(issue(3)));
		for (int number : List.of(4, 5)) {
			assertEquals(List.of("This endpoint has been requested too many times. Try again later."), result.getErrorsByIssueId(issue(number)));
		}
		for (int number : List.of(6, 7)) {
			assertEquals(List.of("Batch aborted because of previous errors."), result.getErrorsByIssueId(issue(number)));
		}
	}

	@Test
	void updateNotesMapsErrorsToTheIssueOfTheirAlias() throws IOException {
		GitLabClient client = startGitLab(100, TOKEN);
		List<NoteProcessInfo> notes = notesForIssues(6);
		BatchCreationResult created = new IssueNoteBatchCreationOrchestrator().createNotes(client, notes);
		// Issue 3 points at a note that does not exist, so only its mutation gets the not-found
		// field error, whose path carries that mutation's alias.
		List<NoteProcessInfo> updates = notes.stream().map(note -> NoteProcessInfo.forUpdate(Set.of(), note.issueGlobalId, "Updated",
			note.issueGlobalId.equals(issue(3)) ? "gid://gitlab/Note/999" : created.getNewNoteId(note.issueGlobalId), true)).toList();

		BatchUpdateResult result = new IssueNoteBatchUpdateOrchestrator().updateNotes(client, updates);

		for (int number : List.of(1, 2, 4, 5, 6)) {
			assertEquals(created.getNewNoteId(issue(number)), result.getSuccessfullyUpdatedNoteId(issue(number)));
		}
		assertNull(result.getSuccessfullyUpdatedNoteId(issue(3)));
		assertEquals(Map.of(issue(3), List.of("The resource that you are attempting to access does not exist or you don't have permission to perform this action")),
			result.getErrorsByIssueId());
	}

	@Test
	void processBatchesCutsTheLargestBatchesThatFit() {
		List<Integer> batchSizes = new ArrayList<>();
		// BatchProcessingUnit has one abstract method, so each lambda is a unit of a fixed size;
		// the empty anonymous body is needed because the class is abstract.
		new BaseBatchProcessingOrchestrator<BatchProcessingUnit>(Stream.of(60, 40, 10, 5, 1).map(size -> (BatchProcessingUnit) () -> size).toList()) {
		}.processBatches(notesForIssues(66), (unit, batch) -> batchSizes.add(batch.size()));

		// 66 = 60 + 5 + 1, because after the batch of 60 the units 40 and 10 are too big for the 6
		// notes left.
		assertEquals(List.of(60, 5, 1), batchSizes);
	}

	@Test
	void createNotesLogsARejectedToken() throws IOException {
		GitLabClient client = startGitLab(100, "wrong-token");
		PrintStream standardError = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard error is captured because the rejection is expected to be logged rather than
		// thrown; finally restores the old stream even if createNotes fails.
		System.setErr(new PrintStream(log, true));
		BatchCreationResult result;
		try {
			result = new IssueNoteBatchCreationOrchestrator().createNotes(client, notesForIssues(1));
		} finally {
			System.setErr(standardError);
		}

		assertTrue(log.toString().contains("GraphqlClientException: GitLab answered HTTP 401"), log::toString);
		assertNull(result.getNewNoteId(issue(1)));
	}
}
