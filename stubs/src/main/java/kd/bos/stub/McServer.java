// Stand-in for the platform: the management center's HTTP service, answering from the account's instances.
package kd.bos.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;

public final class McServer {
    private static HttpServer server;

    private McServer() {
    }

    public static synchronized void start() {
        String url = Settings.get("mc.server.url");
        System.setProperty("mc.server.url", url);
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
            server.createContext("/kapi/app/mc/GetDbInstanceListService", McServer::answer);
            // Started from a daemon thread so that its dispatcher is a daemon and does not keep the JVM alive.
            Thread t = new Thread(server::start);
            t.setDaemon(true);
            t.start();
            t.join();
        } catch (IOException | InterruptedException e) {
            server = null;
            throw new IllegalStateException("management center stand-in cannot start on " + url, e);
        }
    }

    private static void answer(HttpExchange ex) throws IOException {
        JSONObject resp = new JSONObject();
        if (!"POST".equals(ex.getRequestMethod())) {
            resp.put("errorcode", 405);
        } else {
            JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray data = new JSONArray();
            String accountId = req == null ? null : req.getString("dataCenterId");
            for (DBInstance i : AccountUtils.getCorrectAccount(accountId, Settings.get("context.tenantid")).getDBInstanceList()) {
                JSONObject o = new JSONObject(true);
                o.put("number", i.getNumber());
                o.put("name", i.getName());
                o.put("routeKey", i.getRouteKey());
                o.put("dbtype", i.getDbtype());
                data.add(o);
            }
            resp.put("errorcode", 100);
            resp.put("data", data);
        }
        byte[] body = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
