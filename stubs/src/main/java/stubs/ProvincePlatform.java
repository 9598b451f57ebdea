package stubs;

import cn.hutool.core.io.IoUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the provincial platform (hn.url.province), on the JDK HTTP server. It takes
 * POST /<type>?accessID=..&accessPwd=.. with the body {"<type>":[job, ...]}, checks the access id
 * and password against its own, records and prints each accepted job, and answers
 * {"resultCode":"0"}; "1" for wrong credentials, "2" for a body without jobs that carry VMEID,
 * JobType and JobDate.
 * Start: java -Dloader.main=stubs.ProvincePlatform -jar target/hn-province.jar PORT ACCESS_ID ACCESS_PWD
 */
public class ProvincePlatform {
    /** The accepted jobs, in the order they came. */
    public static final List<JSONObject> ACCEPTED = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port, String accessId, String accessPwd) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String type = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = HttpUtil.decodeParamMap(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            String body = IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8);
            String code = !accessId.equals(query.get("accessID")) || !accessPwd.equals(query.get("accessPwd")) ? "1" : accept(type, body);
            byte[] answer = ("{\"resultCode\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String accept(String type, String body) {
        JSONArray jobs = JSONUtil.isTypeJSONObject(body) ? JSONUtil.parseObj(body).getJSONArray(type) : null;
        if (jobs == null || jobs.isEmpty()) {
            return "2";
        }
        for (Object job : jobs) {
            if (!(job instanceof JSONObject) || ((JSONObject) job).get("VMEID") == null
                    || ((JSONObject) job).get("JobType") == null || ((JSONObject) job).get("JobDate") == null) {
                return "2";
            }
        }
        for (Object job : jobs) {
            System.out.println("accepted " + type + ": " + job);
            ACCEPTED.add((JSONObject) job);
        }
        return "0";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("provincial platform stand-in on 127.0.0.1:" + args[0]);
    }
}
