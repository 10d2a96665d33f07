/*
 * Describes one note to write on a GitLab issue: the requirement ids it reports, the target
 * issue's global id, the body, and, for an existing note, that note's global id and whether it may
 * be edited. Objects are built only through forCreation and forUpdate, and whether
 * existingNoteGlobalId is null decides between isCreation and isUpdate.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch;

import com.google.common.base.Objects;

import java.util.Set;

import xsquash4gitlab.org.jetbrains.annotations.NotNull;
import xsquash4gitlab.org.jetbrains.annotations.Nullable;

public final class NoteProcessInfo {
	public final Set<Long> requirementIds;
	public final String issueGlobalId; // as global id
	public final String noteBody;
	// Indicates whether the note already exist in GitLab, thus should be updated
	public final String existingNoteGlobalId; // as global id
	// Indicates if the note can be edited.
	// if canEdit is false :
	//    - NEVER call the update mutation on that note !
	//    - handle this note in the creation step
	public final boolean canEdit;

	private NoteProcessInfo(@NotNull Set<Long> requirementIds, @NotNull String issueGlobalId, @NotNull String noteBody, @Nullable String existingNoteGlobalId, boolean canEdit) {
		this.requirementIds = requirementIds;
		this.issueGlobalId = issueGlobalId;
		this.noteBody = noteBody;
		this.existingNoteGlobalId = existingNoteGlobalId;
		this.canEdit = canEdit;
	}

	/**
	 * Used only by forCreation, so every creation info has canEdit true even though it has no note
	 * to edit.
	 */
	private NoteProcessInfo(@NotNull Set<Long> requirementIds, @NotNull String issueGlobalId, @NotNull String noteBody, @Nullable String existingNoteGlobalId) {
		this(requirementIds, issueGlobalId, noteBody, existingNoteGlobalId, true);
	}

	public static NoteProcessInfo forCreation(Set<Long> requirementIds, String issueGlobalId, String noteBody) {
		return new NoteProcessInfo(requirementIds, issueGlobalId, noteBody, null);
	}

	/**
	 * Passing a null noteGlobalId yields an info for which isCreation is true, despite the factory
	 * name.
	 */
	public static NoteProcessInfo forUpdate(Set<Long> requirementIds, String issueGlobalId, String noteBody, String noteGlobalId, boolean canEdit) {
		return new NoteProcessInfo(requirementIds, issueGlobalId, noteBody, noteGlobalId, canEdit);
	}

	public boolean isUpdate() {
		return existingNoteGlobalId != null;
	}

	public boolean isCreation() {
		return existingNoteGlobalId == null;
	}

	public String getIssueGlobalId() {
		return issueGlobalId;
	}

	/**
	 * Equality and hashCode use only the issue id, body and existing note id. Two infos that
	 * differ only in requirementIds or canEdit count as equal and collapse to one in sets or map
	 * keys.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		NoteProcessInfo that = (NoteProcessInfo) o;
		return Objects.equal(issueGlobalId, that.issueGlobalId) && Objects.equal(noteBody, that.noteBody)
			   && Objects.equal(existingNoteGlobalId, that.existingNoteGlobalId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(issueGlobalId, noteBody, existingNoteGlobalId);
	}
}
