/*
 * Unchecked exception that carries GitLab's top-level GraphQL errors, keeping the list for callers
 * that map errors back to their notes.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.exception;

import java.util.List;
import java.util.stream.Collectors;

import xsquash4gitlab.com.apollographql.apollo.api.Error;

/**
 * GitLab answered with top-level GraphQL errors that the caller can't take as a result.
 */
public class GraphqlTopLevelErrorsException extends RuntimeException {
	private final transient List<Error> topLevelErrors;

	public GraphqlTopLevelErrorsException(List<Error> topLevelErrors) {
		// The list must not be null, since its messages are streamed; error messages A and B give
		// "GraphQL top-level errors: A; B".
		super("GraphQL top-level errors: " + topLevelErrors.stream().map(Error::getMessage).collect(Collectors.joining("; ")));
		this.topLevelErrors = topLevelErrors;
	}

	public List<Error> getTopLevelErrors() {
		return topLevelErrors;
	}
}
