/*
 * Runs a pipe-delimited command of the form http|url|content type|json options as one HTTP request
 * and reports the outcome as a CodeMatchResult. The URL and options fields go through TagExpander
 * with the same timestamp. The options must form a JSON object whose "method" picks the verb and,
 * for post and put, whose "body" is sent with the content type. Malformed input throws, but a
 * failed call only yields success false with statusCode left at -1.
 */
package app.command;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import base.CommandHandler;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.xmds.XmdsClient;

public final class HttpCommandHandler extends CommandHandler {

    public HttpCommandHandler(int kind) {
        super(kind);
    }

    public final CommandResult execute(Command command) throws Exception {
        // The pattern is a regex, so the pipe is escaped; trailing empty fields are dropped, so
        // "http|u|t|" yields 3 parts and is rejected, while fields past the fourth are ignored.
        String[] components = command.commandString.split("\\|");
        if (components.length < 4) {
            throw new Exception(
                    "Malformed HTTP command, expected 4 fields, got " + components.length);
        }
        if (!components[0].equalsIgnoreCase("http")) {
            throw new Exception("Not a HTTP command");
        }

        // Expand URL and extract content type
        long now = System.currentTimeMillis();
        String type = components[2];
        URL url =
                new URL(
                        TagExpander.expand(2, components[1], now));
        JSONObject jsonObject =
                new JSONObject(
                        TagExpander.expand(3, components[3], now));
        // Derived from the shared client so it keeps that client's configuration, with timeouts
        // set only for this command.
        OkHttpClient client =
                XmdsClient.httpClient
                        .newBuilder()
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .callTimeout(60L, TimeUnit.SECONDS)
                        .build();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // The verb is matched case-insensitively; a missing "method" or "body" key makes getString
        // throw.
        switch (jsonObject.getString("method").toLowerCase()) {
            case "post":
                {
                    requestBuilder.post(
                            RequestBody.create(jsonObject.getString("body"), MediaType.get(type)));
                    break;
                }
            case "put":
                {
                    requestBuilder.put(
                            RequestBody.create(jsonObject.getString("body"), MediaType.get(type)));
                    break;
                }
            case "get":
                {
                    requestBuilder.get();
                    break;
                }
            case "delete":
                {
                    requestBuilder.delete();
                    break;
                }
            default:
                throw new Exception("Unsupported method: " + jsonObject.getString("method"));
        }

        // Prepare response
        CodeMatchResult result = new CodeMatchResult();

        // Execute.
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            // Non-2xx codes are still recorded, so callers can match them even when success is
            // false.
            result.statusCode = response.code();
            result.success = response.isSuccessful();
        } catch (Exception ignored) {
            result.success = false;
        }

        return result;
    }
}
