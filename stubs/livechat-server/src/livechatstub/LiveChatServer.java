/*
 * STAND-IN, NOT THE REAL SERVICE: a small replacement for the live chat's server, which no registry
 * serves. It answers only the calls that the chat module makes (com.zoho.livechat.android.modules.
 * messages.data.remote.MessagesApiService, ...conversations.data.remote.ConversationsApiService), on the
 * loopback address, from what it was sent:
 *
 *   GET  /visitor/v2/<screen>/departments   the desk's departments: {"data": [{"id","name","available"}]}
 *   POST /visitor/v2/<screen>/conversations {"conversation_id","visitor_id","sender_name","department_id",
 *        "question","client_message_id"}: starts the conversation with the visitor's question (a department
 *        of the desk and a question are needed), answers {"data": {"id","department_id"}}
 *   POST /visitor/v2/<screen>/conversations/<conv>/messages     {"client_message_id","visitor_id",
 *        "sender_name","text","type"}: stores the visitor's message in the started conversation, answers
 *        {"data": message}
 *   POST /visitor/v2/<screen>/conversations/<conv>/attachments?client_message_id=&visitor_id=&file_name=
 *        the file's bytes as the body (its Content-Type kept): stores the file and a message that
 *        carries it, answers {"data": message}
 *   GET  /visitor/v2/<screen>/conversations/<conv>/messages?from_time=T
 *        the conversation's transcript, the messages stored after time T (ms), oldest first:
 *        {"data": [message...], "more_data_available": false}
 *   GET  /visitor/v2/<screen>/conversations/<any>/download?file_id=F   a stored file's bytes
 *   POST /visitor/v2/<screen>/conversations/<conv>/end   {"visitor_id"}: the visitor ended the conversation, its
 *        time stored as "ended" and the visitor as "ended_by", answers {"data": {"id","department_id"}}
 *   POST /visitor/v2/<screen>/conversations/<conv>/transcript   {"visitor_id","emails":[...]}: the visitor asks
 *        for the transcript by mail; the request is stored in the conversation's "transcript_requests"
 *        ({"emails","time"}), answers {"data": {"id","department_id"}}
 *   GET  /visitor/v2/<screen>/events?visitor_id=V&from_time=T
 *        what the chat's real-time layer delivers to visitor V since time T (ms), oldest first:
 *        {"data": [{"type": "operator_joined", "conversation_id", "visitor_id", "operator_id",
 *        "operator_name", "time"}...]}. The desk accepts every conversation that a visitor starts:
 *        its operator joins it as it is stored.
 *
 * The desk's side, which the support desk's operators use (not the chat module):
 *
 *   POST /desk/conversations/<conv>/attachments?file_name=   the file's bytes as the body (its Content-Type
 *        kept): the conversation's operator sends a file; stores the file and a message from the operator
 *        that carries it, answers {"data": message}
 *
 * A message: {"id","client_message_id","conversation_id","sender" ("$<visitor id>" or "operator"),
 * "sender_name","type" ("text"|"file"),"text","time","attachment":{"file_id","file_name","size",
 * "content_type"}}. Every message or file that a visitor sends gets an operator's plain reply, an
 * automatic acknowledgement stored in the same conversation, as a support desk's would be.
 *
 * Kept in memory and written to a data folder: <data>/conversations.json (read back at start) and
 * <data>/files/<file id> (the files). Every request is logged to stdout as "METHOD path -> status".
 * Usage: java livechatstub.LiveChatServer [--port 8490] [--data DIR]
 */
package livechatstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveChatServer {

    private static final Pattern CONVERSATION = Pattern.compile("^/visitor/v2/[^/]+/conversations/([^/]+)/(messages|attachments|download|end|transcript)/?$");
    private static final Pattern EVENTS = Pattern.compile("^/visitor/v2/[^/]+/events/?$");
    private static final Pattern START = Pattern.compile("^/visitor/v2/[^/]+/conversations/?$");
    private static final Pattern DESK_ATTACHMENTS = Pattern.compile("^/desk/conversations/([^/]+)/attachments/?$");
    private static final Pattern DEPARTMENTS = Pattern.compile("^/visitor/v2/[^/]+/departments/?$");
    /** The desk's one department, which takes every conversation. */
    private static final String DEPARTMENT_ID = "1";
    private static final String OPERATOR = "operator";
    private static final String OPERATOR_NAME = "Support";
    private static final String ACKNOWLEDGEMENT = "Thank you for your message. An operator has received it and will answer you here shortly.";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final File data;
    /** conversation id -> {"id", "visitor_id", "created", "messages": [...]}. */
    private final JsonObject conversations;
    private long lastTime;
    private long nextId;

    LiveChatServer(File data) throws IOException {
        this.data = data;
        new File(data, "files").mkdirs();
        File state = new File(data, "conversations.json");
        conversations = state.exists()
                ? JsonParser.parseString(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        for (String id : conversations.keySet()) {
            if (conversations.getAsJsonObject(id).has("joined")) lastTime = Math.max(lastTime, conversations.getAsJsonObject(id).get("joined").getAsLong());
            for (var m : conversations.getAsJsonObject(id).getAsJsonArray("messages")) {
                nextId = Math.max(nextId, Long.parseLong(m.getAsJsonObject().get("id").getAsString()));
                lastTime = Math.max(lastTime, m.getAsJsonObject().get("time").getAsLong());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8490;
        File data = new File("livechat-data");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--data")) data = new File(args[++i]);
        }
        LiveChatServer server = new LiveChatServer(data);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("live chat stand-in on http://127.0.0.1:" + port + "/ data " + data.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = route(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            status = send(exchange, 400, error(e.toString()));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.close();
    }

    private int route(HttpExchange exchange) throws IOException {
        if (EVENTS.matcher(exchange.getRequestURI().getPath()).matches() && exchange.getRequestMethod().equals("GET")) {
            return send(exchange, 200, events(query(exchange)));
        }
        if (DEPARTMENTS.matcher(exchange.getRequestURI().getPath()).matches() && exchange.getRequestMethod().equals("GET")) {
            JsonObject department = new JsonObject();
            department.addProperty("id", DEPARTMENT_ID);
            department.addProperty("name", OPERATOR_NAME);
            department.addProperty("available", true);
            JsonArray list = new JsonArray();
            list.add(department);
            JsonObject body = new JsonObject();
            body.add("data", list);
            return send(exchange, 200, body);
        }
        if (START.matcher(exchange.getRequestURI().getPath()).matches() && exchange.getRequestMethod().equals("POST")) {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String conversationId = string(body, "conversation_id");
            String question = string(body, "question");
            if (conversationId == null || question == null || question.isBlank()) return send(exchange, 400, error("conversation_id and question are needed"));
            if (!DEPARTMENT_ID.equals(string(body, "department_id"))) return send(exchange, 400, error("no department " + string(body, "department_id")));
            JsonObject conversation;
            synchronized (this) {
                conversation = conversations.getAsJsonObject(conversationId);
                if (conversation == null) {
                    conversation = start(conversationId, string(body, "visitor_id"));
                    conversation.addProperty("department_id", DEPARTMENT_ID);
                    visitorMessage(conversationId, string(body, "visitor_id"), string(body, "sender_name"),
                            string(body, "client_message_id"), "question", question, null);
                    reply(conversationId, ACKNOWLEDGEMENT);
                    save();
                }
            }
            JsonObject started = new JsonObject();
            started.addProperty("id", conversationId);
            started.addProperty("department_id", string(conversation, "department_id"));
            return send(exchange, 200, wrap(started));
        }
        Matcher desk = DESK_ATTACHMENTS.matcher(exchange.getRequestURI().getPath());
        if (desk.matches() && exchange.getRequestMethod().equals("POST")) {
            String name = query(exchange).getOrDefault("file_name", "attachment");
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            if (bytes.length == 0) return send(exchange, 400, error("the file is empty"));
            JsonObject message;
            synchronized (this) {
                if (!conversations.has(desk.group(1))) return send(exchange, 404, error("no conversation " + desk.group(1)));
                message = message(desk.group(1), OPERATOR, OPERATOR_NAME, "file", name);
                message.add("attachment", storeFile(exchange, name, bytes));
                conversations.getAsJsonObject(desk.group(1)).getAsJsonArray("messages").add(message);
                save();
            }
            return send(exchange, 200, wrap(message));
        }
        Matcher m = CONVERSATION.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) return send(exchange, 404, error("no such call"));
        String conversationId = m.group(1);
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange);
        switch (m.group(2) + " " + method) {
            case "messages POST": {
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String text = string(body, "text");
                if (text == null || text.isBlank()) return send(exchange, 400, error("text is needed"));
                JsonObject message;
                synchronized (this) {
                    if (!conversations.has(conversationId)) return send(exchange, 404, error("no conversation " + conversationId));
                    message = visitorMessage(conversationId, string(body, "visitor_id"), string(body, "sender_name"),
                            string(body, "client_message_id"), "text", text, null);
                    reply(conversationId, ACKNOWLEDGEMENT);
                    save();
                }
                return send(exchange, 200, wrap(message));
            }
            case "attachments POST": {
                String name = query.getOrDefault("file_name", "attachment");
                byte[] bytes = exchange.getRequestBody().readAllBytes();
                if (bytes.length == 0) return send(exchange, 400, error("the file is empty"));
                JsonObject message;
                synchronized (this) {
                    if (!conversations.has(conversationId)) return send(exchange, 404, error("no conversation " + conversationId));
                    message = visitorMessage(conversationId, query.get("visitor_id"), query.get("sender_name"),
                            query.get("client_message_id"), "file", name, storeFile(exchange, name, bytes));
                    reply(conversationId, "Thank you, we have received your file " + name + ".");
                    save();
                }
                return send(exchange, 200, wrap(message));
            }
            case "messages GET": {
                long from = Long.parseLong(query.getOrDefault("from_time", "0"));
                JsonArray list = new JsonArray();
                synchronized (this) {
                    JsonObject conversation = conversations.getAsJsonObject(conversationId);
                    if (conversation == null) return send(exchange, 404, error("no conversation " + conversationId));
                    for (var e : conversation.getAsJsonArray("messages")) {
                        if (e.getAsJsonObject().get("time").getAsLong() > from) list.add(e);
                    }
                }
                JsonObject body = new JsonObject();
                body.add("data", list);
                body.addProperty("more_data_available", false);
                return send(exchange, 200, body);
            }
            case "end POST":
            case "transcript POST": {
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject conversation;
                synchronized (this) {
                    conversation = conversations.getAsJsonObject(conversationId);
                    if (conversation == null) return send(exchange, 404, error("no conversation " + conversationId));
                    if (m.group(2).equals("end")) {
                        conversation.addProperty("ended", nextTime());
                        conversation.addProperty("ended_by", string(body, "visitor_id"));
                    } else {
                        if (!body.has("emails") || body.getAsJsonArray("emails").isEmpty()) return send(exchange, 400, error("emails are needed"));
                        JsonObject request = new JsonObject();
                        request.add("emails", body.getAsJsonArray("emails"));
                        request.addProperty("time", nextTime());
                        if (!conversation.has("transcript_requests")) conversation.add("transcript_requests", new JsonArray());
                        conversation.getAsJsonArray("transcript_requests").add(request);
                    }
                    save();
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("id", conversationId);
                answer.addProperty("department_id", string(conversation, "department_id"));
                return send(exchange, 200, wrap(answer));
            }
            case "download GET": {
                String fileId = query.get("file_id");
                File file = fileId == null || !fileId.matches("\\d+") ? null : new File(data, "files/" + fileId);
                if (file == null || !file.exists()) return send(exchange, 404, error("no file " + fileId));
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
                return 200;
            }
            default:
                return send(exchange, 405, error("method not allowed"));
        }
    }

    /** Stores a file sent into a conversation, and answers the attachment that a message carrying it has. */
    private JsonObject storeFile(HttpExchange exchange, String name, byte[] bytes) throws IOException {
        String fileId = Long.toString(++nextId);
        Files.write(new File(data, "files/" + fileId).toPath(), bytes);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("file_id", fileId);
        attachment.addProperty("file_name", name);
        attachment.addProperty("size", bytes.length);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        attachment.addProperty("content_type", type == null ? "application/octet-stream" : type);
        return attachment;
    }

    /** A conversation that the visitor starts: the desk accepts it, and its operator joins it. */
    private JsonObject start(String conversationId, String visitorId) {
        JsonObject conversation = new JsonObject();
        conversation.addProperty("id", conversationId);
        conversation.addProperty("visitor_id", visitorId);
        conversation.addProperty("created", System.currentTimeMillis());
        conversation.add("messages", new JsonArray());
        conversation.addProperty("operator_id", OPERATOR);
        conversation.addProperty("operator_name", OPERATOR_NAME);
        conversation.addProperty("joined", nextTime());
        conversations.add(conversationId, conversation);
        return conversation;
    }

    /** Stores a message of the visitor in the started conversation; null when there is no such conversation. */
    private JsonObject visitorMessage(String conversationId, String visitorId, String senderName, String clientMessageId,
                                      String type, String text, JsonObject attachment) {
        JsonObject conversation = conversations.getAsJsonObject(conversationId);
        if (conversation == null) return null;
        // A message sent again (the same client id) is stored once.
        for (var e : conversation.getAsJsonArray("messages")) {
            if (clientMessageId != null && clientMessageId.equals(string(e.getAsJsonObject(), "client_message_id"))) return e.getAsJsonObject();
        }
        // As the chat marks them, a visitor's sender id starts with "$".
        String sender = visitorId == null ? "$visitor" : visitorId.startsWith("$") ? visitorId : "$" + visitorId;
        JsonObject message = message(conversationId, sender, senderName, type, text);
        message.addProperty("client_message_id", clientMessageId);
        if (attachment != null) message.add("attachment", attachment);
        conversation.getAsJsonArray("messages").add(message);
        return message;
    }

    private void reply(String conversationId, String text) {
        conversations.getAsJsonObject(conversationId).getAsJsonArray("messages")
                .add(message(conversationId, OPERATOR, OPERATOR_NAME, "text", text));
    }

    private JsonObject message(String conversationId, String sender, String senderName, String type, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("id", Long.toString(++nextId));
        message.addProperty("conversation_id", conversationId);
        message.addProperty("sender", sender);
        message.addProperty("sender_name", senderName);
        message.addProperty("type", type);
        message.addProperty("text", text);
        message.addProperty("time", nextTime());
        return message;
    }

    /** Strictly increasing, so that a transcript or events asked for from a time start after it. */
    private long nextTime() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    /** The operators who joined the conversations of the visitor ("visitor_id") after "from_time". */
    private synchronized JsonObject events(Map<String, String> query) {
        String visitor = query.getOrDefault("visitor_id", "").replaceFirst("^\\$", "");
        long from = Long.parseLong(query.getOrDefault("from_time", "0"));
        JsonArray list = new JsonArray();
        for (String id : conversations.keySet()) {
            JsonObject conversation = conversations.getAsJsonObject(id);
            String owner = string(conversation, "visitor_id");
            if (!conversation.has("joined") || owner == null || !owner.replaceFirst("^\\$", "").equals(visitor)) continue;
            long joined = conversation.get("joined").getAsLong();
            if (joined <= from) continue;
            JsonObject event = new JsonObject();
            event.addProperty("type", "operator_joined");
            event.addProperty("conversation_id", id);
            event.addProperty("visitor_id", owner);
            event.addProperty("operator_id", string(conversation, "operator_id"));
            event.addProperty("operator_name", string(conversation, "operator_name"));
            event.addProperty("time", joined);
            list.add(event);
        }
        JsonObject body = new JsonObject();
        body.add("data", list);
        return body;
    }

    private void save() throws IOException {
        File tmp = new File(data, "conversations.json.tmp");
        Files.write(tmp.toPath(), gson.toJson(conversations).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(data, "conversations.json").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject wrap(JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private int send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        return status;
    }
}
