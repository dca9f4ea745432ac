package example;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.talnevia.FileyPackage;
import com.talvaria.fetchy.FetchyPackage;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Stand-in for a React Native app (stubs/, see README), whose JS runtime can't run here. It loads
 * the packages and performs the calls in the file given as -Dcalls=FILE, one JSON array a line:
 * ["Module","method",args...] or ["sleep",MS]. It prints "resolve VALUE" or "reject VALUE" for
 * each promise and "event NAME PAYLOAD" for each event.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** A context whose JS side is live: each event reaches events. */
    public static ReactApplicationContext context(BiConsumer<String, Object> events) {
        RCTDeviceEventEmitter emitter = events::accept;
        return new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasActiveCatalystInstance() {
                return true;
            }

            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> module) {
                return module.cast(emitter);
            }
        };
    }

    /** A promise as JS sees it: settled gets "resolve" or "reject" and the value, or the error's message. */
    public static Promise promise(BiConsumer<String, Object> settled) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    settled.accept(method.getName(), args[args.length - 1]);
                    return null;
                });
    }

    /** Makes the call and waits for its promise: {"resolve" or "reject", value}. */
    public static Object[] settle(Consumer<Promise> call) throws Exception {
        CompletableFuture<Object[]> settled = new CompletableFuture<>();
        call.accept(promise((how, value) -> settled.complete(new Object[]{how, value})));
        return settled.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = context((name, payload) -> System.out.println("event " + name + " " + payload));
        Map<String, NativeModule> modules = new HashMap<>();
        for (ReactPackage reactPackage : List.of(new FetchyPackage(), new FileyPackage())) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "give -Dcalls=FILE")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONArray call = (JSONArray) new JSONParser().parse(line);
            if (call.get(0).equals("sleep")) {
                Thread.sleep((Long) call.get(1));
                continue;
            }
            NativeModule module = modules.get(call.get(0));
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(call.get(1)) && method.isAnnotationPresent(ReactMethod.class)) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        args[i] = types[i] == Promise.class
                                ? promise((how, value) -> System.out.println(how + " " + value))
                                : types[i] == int.class ? ((Long) call.get(i + 2)).intValue() : call.get(i + 2);
                    }
                    method.invoke(module, args);
                }
            }
        }
    }
}
