/*
 * Base for the note update units: processBatch returns error messages keyed by issue global id,
 * and extractTopLevelErrors lets subclasses attach GraphQL top-level errors to the batch note
 * whose mutation alias, "m_<index>", heads the error path.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.BatchProcessingUnit;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.NoteProcessInfo;

public abstract class AbstractIssueNoteBatchUpdater implements BatchProcessingUnit {
	/**
	 * Package-private, so only units in this package can implement the batch call.
	 */
	abstract Map<String, List<String>> processBatch(GitLabClient client, List<NoteProcessInfo> batch);


	/**
	 * A null error list is a no-op. An error is kept only when its path resolves to an index
	 * inside the batch: with path ["m_2", "updateNote"] and five notes, the message is added under
	 * batch.get(2)'s issue id, and any other error is dropped.
	 */
	protected static void extractTopLevelErrors(List<NoteProcessInfo> batch, List<xsquash4gitlab.com.apollographql.apollo.api.Error> rawTopLevelErrors, Map<String, List<String>> errorsByIssueId) {
		if (rawTopLevelErrors == null) {
			return;
		}
		for (xsquash4gitlab.com.apollographql.apollo.api.Error topLevelError : rawTopLevelErrors) {
			Object path = topLevelError.getCustomAttributes().get("path");
			Integer mutationIndex = getMutationIndex(path);
			if (mutationIndex != null && mutationIndex >= 0 && mutationIndex < batch.size()) {
				errorsByIssueId.computeIfAbsent(batch.get(mutationIndex).issueGlobalId, k -> new ArrayList<>()).add(topLevelError.getMessage());
			}
		}
	}

	/**
	 * Returns null unless the path is a list whose first element is a string "m_" followed by one
	 * more token: "m_2" gives 2, while "m_2_x" gives null.
	 */
	private static Integer getMutationIndex(Object path) {
		if (path instanceof List<?> pathList) {
			Object mutationAlias = pathList.getFirst();
			if (mutationAlias instanceof String mutationAliasString && mutationAliasString.startsWith("m_")) {
				String[] pathTokens = mutationAliasString.split("_");
				if (pathTokens.length == 2) {
					return Integer.parseInt(pathTokens[1]);
				}
			}
		}
		return null;
	}

}
