// Stand-in for the Flutter engine's io.flutter.plugin.common.StandardMethodCodec. It carries the
// method name and arguments, and the success or error envelope, as JSON text; arguments decode as
// Flutter's standard codec gives them: maps, lists, strings, Integer/Long, Double (a whole one
// too) and Boolean. A not-implemented answer is an empty reply.
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        Map<String, Object> message = new HashMap<>();
        message.put("method", call.method);
        message.put("args", call.arguments);
        return encode(message);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        JSONObject json = (JSONObject) JSONMessageCodec.INSTANCE.decodeMessage(message);
        return new MethodCall(json.optString("method"), fromJson(json.opt("args")));
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(Arrays.asList(result));
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return encode(Arrays.asList(code, message, details));
    }

    /** A success envelope gives its result, an error one a FlutterError. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        List<?> list = (List<?>) fromJson(JSONMessageCodec.INSTANCE.decodeMessage(envelope));
        if (list.size() == 1) {
            return list.get(0);
        }
        return new FlutterError((String) list.get(0), (String) list.get(1));
    }

    private static ByteBuffer encode(Object value) {
        return ByteBuffer.wrap(toJson(JSONObject.wrap(value)).getBytes(StandardCharsets.UTF_8));
    }

    /** JSON text in which a Double keeps its fraction ("48.0"), so that it decodes as a Double again. */
    private static String toJson(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            StringJoiner members = new StringJoiner(",", "{", "}");
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                members.add(JSONObject.quote(key) + ":" + toJson(object.opt(key)));
            }
            return members.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringJoiner items = new StringJoiner(",", "[", "]");
            for (int i = 0; i < array.length(); i++) {
                items.add(toJson(array.opt(i)));
            }
            return items.toString();
        }
        if (value instanceof Double || value instanceof Float) {
            return String.valueOf(((Number) value).doubleValue());
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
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

        FlutterError(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return "error " + code + (message == null ? "" : ": " + message);
        }
    }
}
