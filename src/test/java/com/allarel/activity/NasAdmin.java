package com.allarel.activity;

import static org.junit.Assert.assertEquals;

import com.allarel.StandIns;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

/**
 * Test helper for the device-setup jobs: reads the NAS and cloud stand-ins' state files and restores NAS
 * settings over the NAS's JSON-RPC.
 */
final class NasAdmin {
    private NasAdmin() {
    }

    /** The NAS stand-in's state file (clients, wifi, wan, version …). */
    static JSONObject state() throws Exception {
        File file = new File(StandIns.nasDisk("x").getParentFile().getParentFile(), "state.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The cloud stand-in's database (users, deviceOwners, deviceNames …). */
    static JSONObject cloudDb() throws Exception {
        File file = new File(System.getProperty("cloud.root", "/tmp/cloud-standin"), "db.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Sends one router_* method as admin to the NAS at host (e.g. "127.0.0.1") and returns its result. */
    static Object rpc(String host, String method, JSONObject params) throws Exception {
        JSONObject login = post(host, new JSONObject().put("id", "t").put("method", "router_login")
                .put("params", new JSONObject().put("username", "admin").put("password", "admin")));
        JSONObject reply = post(host, new JSONObject().put("id", "t").put("method", method).put("params", params)
                .put("r_session", login.getJSONObject("result").getString("r_session")));
        assertEquals(method + " " + reply, 0, reply.optInt("error"));
        return reply.get("result");
    }

    private static JSONObject post(String host, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + "/kimax.cgi").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
