// Stand-in for FreeReflection's me.weishu.reflection.Reflection (no registry serves it): lifts the
// platform's restriction on hidden APIs for this process. Returns 0 when the restriction is lifted
// or there is none (before Android 9), -1 when it could not be lifted.
package me.weishu.reflection;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class Reflection {

    public static int unseal(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        try {
            Class<?> runtimeClass = Class.forName("dalvik.system.VMRuntime");
            Object runtime = runtimeClass.getDeclaredMethod("getRuntime").invoke(null);
            Method exemptions = runtimeClass.getDeclaredMethod("setHiddenApiExemptions", String[].class);
            // every class descriptor starts with "L": exempt them all
            exemptions.invoke(runtime, (Object) new String[]{"L"});
            return 0;
        } catch (Throwable e) {
            return -1;
        }
    }
}
