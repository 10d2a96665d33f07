/*
 * Answers POST bodies on /api/graphql with graphql-java over the schema.sdl resource, wiring only
 * createNote and updateNote to notes held in memory for the server's lifetime. Unlike GitLab, any
 * other root field answers null here.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.Scalars;
import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLScalarType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

/**
 * Stand-in for GitLab's GraphQL API, so that the project runs and is tested without a GitLab server. It
 * executes the createNote and updateNote mutations of the project's schema.sdl on notes kept in memory,
 * behind a bearer token and a usage limit on note creations.
 * Arguments: port, accepted token, note creations allowed per minute.
 */
public final class GitLabStub {
	private static final String NOT_FOUND = "The resource that you are attempting to access does not exist or you don't have permission to perform this action";
	private static final Pattern ISSUE_GLOBAL_ID = Pattern.compile("gid://gitlab/Issue/(\\d+)");
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Map<String, Map<String, Object>> noteById = new HashMap<>();
	private final Deque<Instant> creationTimes = new ArrayDeque<>();
	private final String baseUrl;
	private final int creationsPerMinute;

	private GitLabStub(String baseUrl, int creationsPerMinute) {
		this.baseUrl = baseUrl;
		this.creationsPerMinute = creationsPerMinute;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
		System.out.println("GitLab stand-in listening on http://localhost:" + server.getAddress().getPort());
	}

	/**
	 * Serves on the loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port, String token, int creationsPerMinute) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		GraphQL graphQL = GraphQL.newGraphQL(new GitLabStub("http://localhost:" + server.getAddress().getPort(), creationsPerMinute).schema()).build();
		server.createContext("/api/graphql", exchange -> {
			int status = 401;
			byte[] answer = "{\"message\":\"401 Unauthorized\"}".getBytes(StandardCharsets.UTF_8);
			if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				Map<String, Object> request = MAPPER.readValue(exchange.getRequestBody(), new TypeReference<>() {});
				@SuppressWarnings("unchecked")
				Map<String, Object> variables = (Map<String, Object>) request.getOrDefault("variables", Map.of());
				status = 200;
				answer = MAPPER.writeValueAsBytes(graphQL.execute(ExecutionInput.newExecutionInput((String) request.get("query")).variables(variables)).toSpecification());
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		});
		server.start();
		return server;
	}

	private graphql.schema.GraphQLSchema schema() throws IOException {
		String sdl;
		try (InputStream in = GitLabStub.class.getResourceAsStream("/schema.sdl")) {
			sdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		RuntimeWiring.Builder wiring = RuntimeWiring.newRuntimeWiring()
			.type("Mutation", type -> type.dataFetcher("createNote", this::createNote).dataFetcher("updateNote", this::updateNote));
		for (String globalIdScalar : List.of("NoteableID", "NoteID")) {
			wiring.scalar(GraphQLScalarType.newScalar(Scalars.GraphQLString).name(globalIdScalar).description(null).build());
		}
		return new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(sdl), wiring.build());
	}

	private Object createNote(DataFetchingEnvironment environment) {
		Map<String, Object> input = environment.getArgument("input");
		// Only Issue global ids are accepted; GitLab's createNote also accepts other noteables,
		// such as merge requests, which get the not-found error here.
		Matcher issue = ISSUE_GLOBAL_ID.matcher((String) input.get("noteableId"));
		String body = (String) input.get("body");
		if (!issue.matches()) {
			return fieldError(environment, NOT_FOUND);
		}
		if (body.isBlank()) {
			return Map.of("errors", List.of("Note can't be blank"));
		}
		Instant now = Instant.now();
		creationTimes.removeIf(time -> time.isBefore(now.minusSeconds(60)));
		if (creationTimes.size() >= creationsPerMinute) {
			return fieldError(environment, "This endpoint has been requested too many times. Try again later.");
		}
		creationTimes.add(now);
		int number = noteById.size() + 1;
		String noteId = "gid://gitlab/Note/" + number;
		noteById.put(noteId, Map.of("id", noteId, "body", body, "url", baseUrl + "/-/issues/" + issue.group(1) + "#note_" + number));
		return Map.of("note", noteById.get(noteId), "errors", List.of());
	}

	private Object updateNote(DataFetchingEnvironment environment) {
		Map<String, Object> input = environment.getArgument("input");
		String noteId = (String) input.get("id");
		String body = (String) input.get("body");
		if (!noteById.containsKey(noteId)) {
			return fieldError(environment, NOT_FOUND);
		}
		if (body.isBlank()) {
			return Map.of("errors", List.of("Note can't be blank"));
		}
		Map<String, Object> note = new HashMap<>(noteById.get(noteId));
		note.put("body", body);
		noteById.put(noteId, note);
		return Map.of("note", note, "errors", List.of());
	}

	/**
	 * An error at the field being fetched, so with its locations and its path, alias included.
	 */
	private static DataFetcherResult<Object> fieldError(DataFetchingEnvironment environment, String message) {
		return DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(environment).message(message).build()).build();
	}
}
