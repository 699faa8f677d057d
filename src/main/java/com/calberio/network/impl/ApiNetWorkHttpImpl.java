/*
 * Carries cloud calls, device calls and LAN discovery over HTTP, MQTT and UDP broadcast. Each
 * asynchronous method does its work on a ThreadManager worker. Cloud and discovery results are
 * posted to the main thread through runOnMain, while device callbacks run on the worker itself.
 * All MQTT calls share one client, the set of reply topics it has subscribed, and a map from
 * message id to a one-slot queue. The listener on each reply topic hands a reply to whichever
 * caller registered that reply's "id".
 */
package com.calberio.network.impl;

import android.os.Handler;
import android.os.Looper;

import com.calberio.HlinkCallBack;
import com.calberio.device.api.Device;
import com.calberio.device.api.DeviceRequest;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.file.RouterService;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiNetWork;
import com.calberio.network.api.ApiRequest;
import com.calberio.network.api.ApiResponse;
import com.calberio.utils.ThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's network. Cloud requests are HTTP POSTs of {"action","p"} to the cloud URL; device
 * requests are JSON-RPC {"id","r_session","method","params"} POSTed to the device's kimax.cgi on
 * LAN or published over MQTT to "/<company>/<product>/<sysId>/in" with the reply on ".../out";
 * devices are found by a UDP broadcast to port 9601.
 * Settings: nas.cloud.url (cloud base URL), nas.discover.host (discovery target), nas.mqtt.url
 * (broker).
 */
public class ApiNetWorkHttpImpl implements ApiNetWork {

    /**
     * Discovery collects replies for this long after its broadcast. Each receive waits only for
     * the time that remains.
     */
    private static final int DISCOVER_WAIT_MS = 1500;
    /**
     * Used for the HTTP connect timeout, and divided down to whole seconds (5) for the MQTT
     * connect timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Used for the HTTP read timeout, and also as the time mqttCall waits for a reply.
     */
    private static final int READ_TIMEOUT_MS = 20000;

    private static ApiNetWorkHttpImpl instance;

    /** Client id for the broker; the phone's IMEI when known. */
    private String imei;
    private Handler mainHandler;
    private MqttClient mqttClient;
    /** "/out" topics subscribed on the current connection. */
    private final Set<String> subscribed = new HashSet<String>();
    /** Device requests waiting for their reply, by message id. */
    private final Map<String, BlockingQueue<JSONObject>> pending = new ConcurrentHashMap<String, BlockingQueue<JSONObject>>();

    public static synchronized ApiNetWork getInstance() {
        if (instance == null) {
            instance = new ApiNetWorkHttpImpl();
        }
        return instance;
    }

    /**
     * The imei only becomes the MQTT client id if it is set before mqtt() first creates the
     * client, because the id is fixed at creation. A null imei keeps the earlier value.
     */
    public static synchronized ApiNetWork getInstance(final String imei) {
        getInstance();
        if (imei != null) {
            instance.imei = imei;
        }
        return instance;
    }

    /** A new 10-character JSON-RPC message id. */
    public static String JSONRPC_id() {
        // Each of the 10 characters is picked at random from these 36, using a new Random on every
        // call.
        final String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        final Random random = new Random();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append(base.charAt(random.nextInt(base.length())));
        }
        return sb.toString();
    }

    /**
     * The handler is made lazily under the instance lock and posts to the main looper. Callbacks
     * queued here run later, on the main thread, in the order they were posted.
     */
    private synchronized void runOnMain(final Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    /**
     * Returns the response body as UTF-8 text for any HTTP status. It throws IOException only when
     * sending fails, reading fails, or there is no stream to read. The connection is closed in
     * every case.
     */
    private static String post(final String url, final String body) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            final OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            final int status = conn.getResponseCode();
            // For a status of 400 or more the error body is read instead. Callers can therefore
            // still parse a JSON "code" or "error" from it.
            final InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            final byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void sendRequest(final ApiRequest request, final ApiCallBack callBack) {
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                final String url = System.getProperty("nas.cloud.url", "http://127.0.0.1:8090/") + request.getUrl();
                try {
                    final JSONObject body = new JSONObject();
                    body.put("action", request.getAction());
                    // A null p is sent as an empty object, so the server always receives a "p"
                    // key.
                    body.put("p", request.getP() != null ? request.getP() : new JSONObject());
                    final String message = post(url, body.toString());
                    final JSONObject reply = new JSONObject(message);
                    // A missing or non-numeric "code" throws JSONException here, which goes to
                    // exception rather than error.
                    final int code = reply.getInt("code");
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Only codes from 2000 to 3999 succeed. For example, 2000 and 3999 go
                            // to success, while 4001, 1000 or a negative code go to error.
                            if (code >= 2000 && code < 4000) {
                                callBack.success(new ApiResponse(code, message));
                            } else {
                                // A reply without "desc" gives an ApiError whose desc is null.
                                callBack.error(new ApiError(code, reply.optString("desc", null)));
                            }
                        }
                    });
                } catch (final IOException | JSONException e) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.exception(new ApiException(url + ": " + e, e));
                        }
                    });
                }
            }
        });
    }

    @Override
    public DeviceResponse sendDeviceRequestByLan(final DeviceRequest request) throws ApiException {
        // The id is written into the request itself, so the caller can read it after the call.
        if (request.getMsgId() == null) {
            request.setMsgId(JSONRPC_id());
        }
        try {
            final JSONObject body = new JSONObject();
            body.put("id", request.getMsgId());
            if (request.getSession() != null) {
                body.put("r_session", request.getSession());
            }
            body.put("method", request.getMethod());
            body.put("params", request.getParams() != null ? request.getParams() : new JSONObject());
            // request.getUrl() is used as a full URL, with no cloud base in front. A non-JSON
            // body, including an HTTP error page, ends in ApiException.
            return toDeviceResponse(new JSONObject(post(request.getUrl(), body.toString())));
        } catch (final IOException | JSONException e) {
            throw new ApiException(request.getMethod() + " to " + request.getUrl() + ": " + e, e);
        }
    }

    /** A JSON-RPC reply {"id","result"?,"error"?} as a DeviceResponse; result is kept as text. */
    static DeviceResponse toDeviceResponse(final JSONObject reply) {
        final Object result = reply.opt("result");
        final int error = reply.optInt("error", 0);
        // For example, {"id":"x","result":{"a":1}} gives text {"a":1} and error 0, while
        // {"id":"x","error":5,"result":1} gives null text and error 5. A missing id gives a null
        // id.
        final String text = result == null || result == JSONObject.NULL || error != 0 ? null : result.toString();
        return new DeviceResponse(reply.optString("id", null), text, error);
    }

    @Override
    public void sendDeviceRequestByLan(final DeviceRequest request, final DeviceRequestCallback callBack) {
        // Delivered on the worker thread: callers such as RemoteFileItem wait on the main thread.
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                final DeviceResponse response;
                try {
                    response = sendDeviceRequestByLan(request);
                } catch (final ApiException e) {
                    callBack.exception(e);
                    return;
                }
                // success is called outside the try, so an exception thrown by the callback is not
                // reported through exception.
                callBack.success(response);
            }
        });
    }

    /** Connects to the broker (setting nas.mqtt.url) on first use and after a lost connection. */
    private synchronized MqttClient mqtt() throws MqttException {
        if (mqttClient == null) {
            final String clientId = imei != null ? imei : "app-" + JSONRPC_id();
            mqttClient = new MqttClient(System.getProperty("nas.mqtt.url", "tcp://127.0.0.1:1883"), clientId,
                    new MemoryPersistence());
        }
        // A new clean session means the broker keeps no earlier subscriptions. Clearing subscribed
        // makes the next call subscribe its reply topic again.
        if (!mqttClient.isConnected()) {
            final MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setConnectionTimeout(CONNECT_TIMEOUT_MS / 1000);
            mqttClient.connect(options);
            subscribed.clear();
        }
        return mqttClient;
    }

    /**
     * Publishes the payload to the request's "/in" topic and waits for the reply with the same id
     * on its "/out" topic.
     */
    private DeviceResponse mqttCall(final ApiRequest request, final String msgId) throws ApiException {
        // The waiting slot is registered before subscribing and publishing, so a reply that
        // arrives at once still finds its caller.
        final BlockingQueue<JSONObject> reply = new ArrayBlockingQueue<JSONObject>(1);
        pending.put(msgId, reply);
        try {
            final MqttClient client = mqtt();
            // The lock keeps the subscribed set consistent and stops two threads from subscribing
            // the same topic at once.
            synchronized (this) {
                if (!subscribed.contains(request.getSubTopic())) {
                    // One listener serves every request on this topic at QoS 1. Messages whose id
                    // has no waiting caller are dropped.
                    client.subscribe(request.getSubTopic(), 1, new IMqttMessageListener() {
                        @Override
                        public void messageArrived(final String topic, final MqttMessage message) {
                            try {
                                final JSONObject json = new JSONObject(new String(message.getPayload(), "UTF-8"));
                                // Removing the entry means a second reply with the same id finds
                                // nothing and is ignored.
                                final BlockingQueue<JSONObject> waiting = pending.remove(json.optString("id"));
                                if (waiting != null) {
                                    // offer never blocks. With capacity 1, only the first reply
                                    // reaches the waiting caller.
                                    waiting.offer(json);
                                }
                            } catch (final JSONException | IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    subscribed.add(request.getSubTopic());
                }
            }
            // The payload p is published as UTF-8 JSON at QoS 1, not retained.
            client.publish(request.getPubTopic(), request.getP().toString().getBytes("UTF-8"), 1, false);
            // Returns null after 20 s with no reply, which becomes an ApiException.
            final JSONObject json = reply.poll(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (json == null) {
                throw new ApiException("no reply on " + request.getSubTopic());
            }
            return toDeviceResponse(json);
        } catch (final MqttException | IOException e) {
            throw new ApiException(request.getPubTopic() + ": " + e, e);
        } catch (final InterruptedException e) {
            throw new ApiException("interrupted", e);
        } finally {
            // Runs on success, timeout and failure alike, so entries do not pile up in pending.
            pending.remove(msgId);
        }
    }

    @Override
    public void sendDeviceRequestByMqtt(final ApiRequest request, final DeviceRequestCallback callBack) {
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                final DeviceResponse response;
                try {
                    response = sendDeviceRequestByMqtt(request);
                } catch (final ApiException e) {
                    callBack.exception(e);
                    return;
                }
                callBack.success(response);
            }
        });
    }

    @Override
    public DeviceResponse sendDeviceRequestByMqtt(final ApiRequest request) throws ApiException {
        // The id is on the request, or in the payload ("data" when wrapped for the cloud relay).
        String msgId = request.getMsgId();
        // For example, a p of {"data":{"id":"abc"}} or of {"id":"abc"} both yield "abc". If "data"
        // is present without an id, "id" at the top level is not checked and msgId stays null.
        if (msgId == null && request.getP() != null) {
            final JSONObject data = request.getP().optJSONObject("data");
            msgId = (data != null ? data : request.getP()).optString("id", null);
        }
        if (msgId == null) {
            throw new ApiException("request without id");
        }
        return mqttCall(request, msgId);
    }

    @Override
    public void unBindDevice(final String topic) {
        synchronized (this) {
            // The topic leaves the set even when there is no connected client. A topic not in the
            // set returns here without unsubscribing.
            if (!subscribed.remove(topic) || mqttClient == null || !mqttClient.isConnected()) {
                return;
            }
        }
        try {
            // Called outside the lock, so a slow broker does not block other MQTT calls.
            mqttClient.unsubscribe(topic);
        } catch (final MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void discoverDevice(final String userId, final String sysId, final HlinkCallBack callBack) {
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                // Keyed by sysId, so repeated replies from one device replace its entry while
                // keeping the position of its first reply.
                final Map<String, Device> found = new LinkedHashMap<String, Device>();
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    final JSONObject ask = new JSONObject();
                    ask.put("method", "discover");
                    if (userId != null) {
                        ask.put("userId", userId);
                    }
                    if (sysId != null) {
                        ask.put("sysId", sysId);
                    }
                    final byte[] out = ask.toString().getBytes("UTF-8");
                    // The host comes from the setting or from RouterService.DISCOVER_HOST, and
                    // resolving it may do a DNS lookup.
                    final InetAddress target = InetAddress.getByName(
                            System.getProperty("nas.discover.host", RouterService.DISCOVER_HOST));
                    socket.send(new DatagramPacket(out, out.length, target, RouterService.DISCOVER_PORT));
                    final long end = System.currentTimeMillis() + DISCOVER_WAIT_MS;
                    final byte[] in = new byte[4096];
                    while (true) {
                        // For example, this is 1500 on the first pass and about 1100 after 400 ms
                        // of replies. The loop stops at 0 or below, because a timeout of 0 would
                        // wait forever.
                        final int left = (int) (end - System.currentTimeMillis());
                        if (left <= 0) {
                            break;
                        }
                        socket.setSoTimeout(left);
                        // The 4096-byte buffer is reused for every packet, and a longer reply is
                        // cut short. That makes its JSON unreadable, so the packet is skipped.
                        final DatagramPacket packet = new DatagramPacket(in, in.length);
                        try {
                            socket.receive(packet);
                        } catch (final SocketTimeoutException e) {
                            break;
                        }
                        try {
                            final JSONObject reply = new JSONObject(
                                    new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                            final Device device = new Device();
                            // The reply's "host" wins, and the sender's address is used when it is
                            // absent.
                            device.setHost(reply.optString("host", packet.getAddress().getHostAddress()));
                            // A reply without "sysId" throws here. Only that packet is skipped,
                            // and listening goes on.
                            device.setSysId(reply.getString("sysId"));
                            device.setName(reply.optString("name"));
                            device.setVersion(reply.optString("version"));
                            device.setVersionCode(reply.optInt("versionCode"));
                            device.setState(reply.optInt("state", 1));
                            // With a sysId given, replies from other devices are ignored.
                            if (sysId == null || sysId.equals(device.getSysId())) {
                                found.put(device.getSysId(), device);
                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (final IOException | JSONException e) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.exception(e);
                        }
                    });
                    return;
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                // The list is built on the worker before posting, so the main thread reads a
                // finished copy.
                final List<Device> list = new ArrayList<Device>(found.values());
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callBack.success(list);
                    }
                });
            }
        });
    }
}
