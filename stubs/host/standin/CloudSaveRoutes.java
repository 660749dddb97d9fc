/*
 * Stand-in for the cloud save server (part of StandInServer). It gives a signed-in account a
 * cloud save token (kid and key), checks each request's MAC signature made with it, and keeps each
 * account's archives (metadata, file and cover bytes), newest first, answering from them. Archives
 * are numbered in the order they are made: uuid archive-1 with file file-1, and so on.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class CloudSaveRoutes {
    private static final Pattern MAC = Pattern.compile("MAC id=\"(.*)\",ts=\"(.*)\",nonce=\"(.*)\",mac=\"(.*)\"");

    private record Token(StandInServer.Account account, String key) {
    }

    private record Archive(String uuid, String fileId, long modifiedTime, JSONObject metadata, byte[] file, byte[] cover) {
        JSONObject json() throws JSONException {
            return new JSONObject(metadata.toString()).put("uuid", uuid).put("file_id", fileId).put("modified_time", modifiedTime);
        }
    }

    static void register(StandInServer server) {
        Map<String, Token> tokens = new ConcurrentHashMap<>();
        Map<StandInServer.Account, List<Archive>> archives = new ConcurrentHashMap<>();
        AtomicInteger made = new AtomicInteger();
        server.route("POST", "/cloud-save/v1/token", true, request -> {
            String kid = String.valueOf(request.header("Authorization")).replace("Bearer ", "");
            StandInServer.Account account;
            try {
                account = server.accountWhere(a -> a.kid.equals(kid), "access token");
            } catch (StandInServer.Failure e) {
                throw new StandInServer.Failure(401, "invalid_token", "unknown access token");
            }
            Token token = new Token(account, UUID.randomUUID().toString());
            String id = UUID.randomUUID().toString();
            tokens.put(id, token);
            return new JSONObject().put("kid", id).put("key", token.key);
        });
        server.route("GET", "/cloud-save/v1/archives", true, request -> {
            JSONArray saves = new JSONArray();
            for (Archive archive : of(archives, signer(tokens, request))) {
                saves.put(archive.json());
            }
            return new JSONObject().put("saves", saves);
        });
        server.route("POST", "/cloud-save/v1/archive", true, request -> {
            int number = made.incrementAndGet();
            Archive archive = archive("archive-" + number, "file-" + number, request.body);
            of(archives, signer(tokens, request)).add(0, archive);
            return archive.json();
        });
        server.route("POST", "/cloud-save/v1/archive/update", true, request -> {
            List<Archive> list = of(archives, signer(tokens, request));
            Archive old = find(list, request.body.getString("uuid"), null);
            Archive archive = archive(old.uuid, old.fileId, request.body);
            list.remove(old);
            list.add(0, archive);
            return archive.json();
        });
        server.route("GET", "/cloud-save/v1/archive/data", true, request -> Base64.getEncoder().encodeToString(
                find(of(archives, signer(tokens, request)), request.query.get("uuid"), request.query.get("file_id")).file));
    }

    /** A new version of an archive from an upload: its metadata (and cover) as sent, its file's bytes. */
    private static Archive archive(String uuid, String fileId, JSONObject upload) throws JSONException {
        byte[] file = Base64.getDecoder().decode(upload.getString("file"));
        byte[] cover = upload.has("cover") ? Base64.getDecoder().decode(upload.getString("cover")) : null;
        upload.remove("file");
        upload.remove("cover");
        upload.remove("uuid");
        return new Archive(uuid, fileId, System.currentTimeMillis(), upload, file, cover);
    }

    private static List<Archive> of(Map<StandInServer.Account, List<Archive>> archives, StandInServer.Account account) {
        return archives.computeIfAbsent(account, a -> Collections.synchronizedList(new ArrayList<>()));
    }

    private static Archive find(List<Archive> list, String uuid, String fileId) {
        return list.stream().filter(a -> a.uuid.equals(uuid) && (fileId == null || a.fileId.equals(fileId))).findFirst()
                .orElseThrow(() -> new StandInServer.Failure(404, "archive_not_found", "no archive " + uuid + " of this account"));
    }

    /** The account whose cloud save token signed [request]. */
    private static StandInServer.Account signer(Map<String, Token> tokens, StandInServer.Request request) throws Exception {
        Matcher m = MAC.matcher(String.valueOf(request.header("Authorization")));
        Token token = m.matches() ? tokens.get(m.group(1)) : null;
        if (token == null) {
            throw new StandInServer.Failure(401, "invalid_token", "unknown cloud save token");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.key.getBytes(), "HmacSHA256"));
        String signed = Base64.getEncoder().encodeToString(
                mac.doFinal((m.group(2) + "\n" + m.group(3) + "\n" + request.method + "\n" + request.path + "\n").getBytes()));
        if (!signed.equals(m.group(4))) {
            throw new StandInServer.Failure(401, "invalid_signature", "the request's MAC does not match");
        }
        return token.account;
    }
}
