/*
 * Unchecked failure thrown by GitLabClient when no GraphQL answer could be read; the cause is null
 * when the failure is a non-200 status.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.exception;

/**
 * GitLab gave no GraphQL answer: the request failed, or the server answered with another HTTP status than 200.
 */
public class GraphqlClientException extends RuntimeException {
	public GraphqlClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
