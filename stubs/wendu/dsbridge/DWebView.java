// Stand-in for DSBridge's DWebView (no registry serves DSBridge): a WebView with a two-way bridge
// between the page's JavaScript and native objects. The stand-in's own protocol, which pages must
// follow:
//  - page -> native: window._dsbridge.call("namespace.method", JSON.stringify({data: arg, callback:
//    "fnName"})) calls the @JavascriptInterface method of the object added under that namespace
//    ("" for null), with (arg) or (arg, CompletionHandler); it returns {"code":0,"data":result}
//    ({"code":-1} for no such method). A CompletionHandler's result calls fnName(result) in the page.
//  - native -> page: callHandler(name, args[, OnReturnValue]) calls window.dsBridgeHandlers[name]
//    with the args and hands its return value to the OnReturnValue; hasJavascriptMethod(name, ..)
//    answers whether the page registered such a handler.
package wendu.dsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DWebView extends WebView {
    private final Map<String, Object> javascriptObjects = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    /** Makes the object's @JavascriptInterface methods callable from the page under the namespace. */
    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public void callHandler(String method, Object[] args) {
        callHandler(method, args, null);
    }

    public <T> void callHandler(String method, OnReturnValue<T> handler) {
        callHandler(method, null, handler);
    }

    public <T> void callHandler(String method, Object[] args, final OnReturnValue<T> handler) {
        JSONArray arguments = new JSONArray();
        if (args != null) {
            for (Object arg : args) {
                arguments.put(arg == null ? JSONObject.NULL : JSONObject.wrap(arg));
            }
        }
        String script = "(function(){var h=window.dsBridgeHandlers&&window.dsBridgeHandlers[" + JSONObject.quote(method)
                + "];return h?h.apply(null," + arguments + "):null;})()";
        evaluate(script, handler);
    }

    public void hasJavascriptMethod(String method, OnReturnValue<Boolean> handler) {
        evaluate("!!(window.dsBridgeHandlers&&window.dsBridgeHandlers[" + JSONObject.quote(method) + "])", handler);
    }

    private <T> void evaluate(final String script, final OnReturnValue<T> handler) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, handler == null ? null : new ValueCallback<String>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onReceiveValue(String value) {
                        handler.onValue((T) fromJson(value));
                    }
                });
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }

    private static Object fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(json).nextValue();
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException e) {
            return json;
        }
    }

    private static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? JSONObject.quote(value.toString())
                : wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
    }

    /** The page's way in: window._dsbridge. */
    private final class Bridge {
        @JavascriptInterface
        public String call(String name, String argsJson) {
            JSONObject result = new JSONObject();
            try {
                int dot = name.lastIndexOf('.');
                Object target = javascriptObjects.get(dot < 0 ? "" : name.substring(0, dot));
                String methodName = dot < 0 ? name : name.substring(dot + 1);
                JSONObject args = argsJson == null || argsJson.isEmpty() ? new JSONObject() : new JSONObject(argsJson);
                Object data = args.has("data") ? args.get("data") : JSONObject.NULL;
                final String callback = args.optString("callback", "");
                Method async = null;
                Method sync = null;
                if (target != null) {
                    for (Method method : target.getClass().getMethods()) {
                        if (!method.getName().equals(methodName) || !method.isAnnotationPresent(JavascriptInterface.class)) {
                            continue;
                        }
                        Class<?>[] types = method.getParameterTypes();
                        if (types.length == 2 && types[1] == CompletionHandler.class) {
                            async = method;
                        } else if (types.length == 1) {
                            sync = method;
                        }
                    }
                }
                if (async != null && (sync == null || !callback.isEmpty())) {
                    // The handler passed to the page's method offers only complete(value) and
                    // complete(), because this stub's CompletionHandler declares no
                    // setProgressData, which DSBridge's own CompletionHandler has for sending
                    // partial results to the page before the final one.
                    async.invoke(target, data, new CompletionHandler<Object>() {
                        @Override
                        public void complete(Object retValue) {
                            send(retValue, true);
                        }

                        @Override
                        public void complete() {
                            send(null, false);
                        }

                        private void send(Object value, boolean withValue) {
                            if (!callback.isEmpty()) {
                                evaluate(callback + "(" + (withValue ? toJson(value) : "") + ")", null);
                            }
                        }
                    });
                    result.put("code", 0);
                } else if (sync != null) {
                    Object value = sync.invoke(target, data);
                    result.put("code", 0).put("data", value == null ? JSONObject.NULL : JSONObject.wrap(value));
                } else {
                    result.put("code", -1).put("data", "no such method: " + name);
                }
            } catch (Exception e) {
                try {
                    result.put("code", -1).put("data", String.valueOf(e.getCause() != null ? e.getCause() : e));
                } catch (JSONException ignored) {
                    // the message is optional
                }
            }
            return result.toString();
        }
    }
}
