/*
 * Merges a list of generated GraphQL operations into one aliased request, posts it as JSON and
 * splits the answer into one typed data object per operation for a converter the caller supplies.
 * post does the HTTP exchange and turns transport failures into GraphqlClientException, while
 * parse reads JSON with each operation's own generated parser. The only state is the shared
 * ObjectMapper and one HttpClient per client; nothing is kept between calls.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import okio.ByteString;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.GraphqlClientException;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.GraphqlTopLevelErrorsException;

import xsquash4gitlab.com.apollographql.apollo.api.Error;
import xsquash4gitlab.com.apollographql.apollo.api.Operation;
import xsquash4gitlab.com.apollographql.apollo.api.Response;

/**
 * Sends GraphQL operations to one GitLab server, as POST requests to its /api/graphql with the token as bearer.
 */
public class GitLabClient {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpClient httpClient = HttpClient.newHttpClient();
	private final URI graphqlUri;
	private final String token;

	public GitLabClient(String serverUrl, String token) {
		this.graphqlUri = URI.create(serverUrl + "/api/graphql");
		this.token = token;
	}

	/**
	 * Sends one operation, as the list form does.
	 */
	public <D extends Operation.Data, T> T executeAndConvert(Operation<D, D, ?> operation, BiFunction<D, List<Error>, T> converter) {
		// Goes through the list form, so even a single operation is sent aliased m_0.
		return executeAndConvert(List.of(operation), (dataList, topLevelErrors) -> converter.apply(dataList.getFirst(), topLevelErrors));
	}

	/**
	 * Sends the operations as one request: the root field of the n-th is aliased m_n and its variables are
	 * renamed m_n_*, so a top-level error's path starts with the alias of its operation. The converter gets
	 * each operation's data, in order, and the top-level errors, null when there are none.
	 *
	 * @throws GraphqlClientException when no GraphQL answer comes
	 * @throws GraphqlTopLevelErrorsException when the answer has errors and no data
	 */
	public <D extends Operation.Data, T> T executeAndConvert(List<? extends Operation<D, D, ?>> operations, BiFunction<List<D>, List<Error>, T> converter) {
		List<String> variableDefinitions = new ArrayList<>();
		List<String> rootFields = new ArrayList<>();
		StringBuilder selections = new StringBuilder();
		Map<String, Object> variables = new HashMap<>();
		for (int i = 0; i < operations.size(); i++) {
			String alias = "m_" + i;
			// Every $ gets the prefix, so $id becomes $m_0_id in both its definition and its use.
			String document = operations.get(i).queryDocument().replace("$", "$" + alias + "_");
			// The header is everything before the first brace; the text between its first ( and
			// last ) is the variable list, so every operation must declare one.
			String header = document.substring(0, document.indexOf('{'));
			String selection = document.substring(document.indexOf('{') + 1, document.lastIndexOf('}')).trim();
			variableDefinitions.add(header.substring(header.indexOf('(') + 1, header.lastIndexOf(')')));
			// The first word of the selection, such as createNote, is the root field, which is
			// kept so the unaliased answer can be rebuilt later.
			rootFields.add(selection.split("\\W", 2)[0]);
			selections.append(alias).append(": ").append(selection).append(' ');
			operations.get(i).variables().valueMap().forEach((name, value) -> variables.put(alias + "_" + name, value));
		}
		// The whole request uses the first operation's keyword, such as mutation, so all
		// operations must share it; an empty list throws NoSuchElementException here.
		String operationType = operations.getFirst().queryDocument().split(" ", 2)[0];
		ObjectNode answer = post(operationType + " Batch(" + String.join(", ", variableDefinitions) + ") { " + selections + "}", variables);

		// data is removed first, so parsing what is left with the first operation reads only the
		// errors and not aliased fields that fit no single operation.
		JsonNode data = answer.remove("data");
		List<Error> topLevelErrors = parse(operations.getFirst(), answer).getErrors();
		if (data == null || data.isNull()) {
			throw new GraphqlTopLevelErrorsException(topLevelErrors);
		}
		List<D> dataList = new ArrayList<>();
		for (int i = 0; i < operations.size(); i++) {
			ObjectNode operationAnswer = MAPPER.createObjectNode();
			// Operation i sees {data: {createNote: value of m_i}}, as if it had been sent alone; a
			// missing m_i is stored as a JSON null, so its field reads null.
			operationAnswer.putObject("data").set(rootFields.get(i), data.get("m_" + i));
			dataList.add(parse(operations.get(i), operationAnswer).getData());
		}
		return converter.apply(dataList, topLevelErrors);
	}

	private ObjectNode post(String query, Map<String, Object> variables) {
		try {
			HttpRequest request = HttpRequest.newBuilder(graphqlUri)
				.header("Authorization", "Bearer " + token)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(Map.of("query", query, "variables", variables))))
				.build();
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			// Any status other than 200 fails, with the body kept in the message; this
			// RuntimeException passes the catches below untouched.
			if (response.statusCode() != 200) {
				throw new GraphqlClientException("GitLab answered HTTP " + response.statusCode() + ": " + response.body(), null);
			}
			// A body that is not valid JSON raises an IOException subtype, so it is reported as no
			// GraphQL answer.
			return (ObjectNode) MAPPER.readTree(response.body());
		} catch (IOException e) {
			throw new GraphqlClientException("No GraphQL answer from " + graphqlUri, e);
		} catch (InterruptedException e) {
			// Restores the interrupted status before wrapping, so code further up the stack can
			// still see it.
			Thread.currentThread().interrupt();
			throw new GraphqlClientException("Interrupted while waiting for " + graphqlUri, e);
		}
	}

	/**
	 * Reads an answer with the operation's generated classes.
	 */
	private static <D extends Operation.Data> Response<D> parse(Operation<D, D, ?> operation, ObjectNode answer) {
		try {
			return operation.parse(ByteString.encodeUtf8(answer.toString()));
		} catch (IOException e) {
			throw new GraphqlClientException("Unreadable GraphQL answer", e);
		}
	}
}
