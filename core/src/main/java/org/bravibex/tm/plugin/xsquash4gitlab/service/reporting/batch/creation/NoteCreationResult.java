/*
 * Outcome of one note creation, where noteId and noteUrl are null when no note was made.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.creation;

import java.util.ArrayList;
import java.util.List;

/**
 * The note GitLab created, or the errors that kept it from creating it.
 */
public record NoteCreationResult(String noteId, String noteUrl, List<String> errors) {
	/**
	 * No note, and a mutable error list holding the message.
	 */
	public static NoteCreationResult error(String message) {
		NoteCreationResult result = empty();
		// Works only because empty() builds an ArrayList; add would throw on an immutable list.
		result.errors().add(message);
		return result;
	}

	/**
	 * No note, and an empty mutable error list.
	 */
	public static NoteCreationResult empty() {
		return new NoteCreationResult(null, null, new ArrayList<>());
	}
}
