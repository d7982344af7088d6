// Stand-in for the Flutter engine's io.flutter.plugin.common.StandardMethodCodec. It carries the
// method name and arguments, and the success or error envelope, as JSON text; arguments decode as
// Flutter's standard codec gives them: maps, lists, strings, Integer/Long/Double and Boolean. A
// not-implemented answer is an empty reply.
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        Map<String, Object> message = new HashMap<>();
        message.put("method", call.method);
        message.put("args", call.arguments);
        return JSONMessageCodec.INSTANCE.encodeMessage(message);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        JSONObject json = (JSONObject) JSONMessageCodec.INSTANCE.decodeMessage(message);
        return new MethodCall(json.optString("method"), fromJson(json.opt("args")));
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return JSONMessageCodec.INSTANCE.encodeMessage(Arrays.asList(result));
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return JSONMessageCodec.INSTANCE.encodeMessage(Arrays.asList(code, message, details));
    }

    /** A success envelope gives its result, an error one a FlutterError. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        List<?> list = (List<?>) fromJson(JSONMessageCodec.INSTANCE.decodeMessage(envelope));
        if (list.size() == 1) {
            return list.get(0);
        }
        return new FlutterError((String) list.get(0), (String) list.get(1), list.get(2));
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** What Dart receives for an error answer. */
    public static final class FlutterError {
        public final String code;
        public final String message;
        public final Object details;

        FlutterError(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            return "error " + code + (message == null ? "" : ": " + message);
        }
    }
}
