/*
 * Loads every ARouter group class into one path-to-route map, then scans each source file as text
 * for ARouter build calls. It takes the quoted paths after each call and fails, listing each path
 * with its file, when a path is neither routed nor listed in NO_SCREEN.
 */
package com.dorvania.yicamera;

import static org.junit.Assert.assertEquals;

import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every path that the app's code navigates to by ARouter has its screen in the route tables that ARouter.init loaded
 * at the start, but the paths whose screen the project hasn't got (README). */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * These paths are exempt from the check.
     */
    private static final Set<String> NO_SCREEN = Set.of("/ap/setting", "/ap/upgrade", "/app/about",
            "/app/my_customer_service", "/app/iot/my_customer_service", "/china/manage", "/system/china_purchase",
            "/system/album/timelapsed", "/system/flutter_cloud_manage", "/system/flutter_service_detail");
    /**
     * \s also matches line breaks, so a call chain split over several lines is still found.
     */
    private static final Pattern CALL = Pattern.compile("ARouter\\s*\\.\\s*getInstance\\(\\)\\s*\\.\\s*build\\(");
    /**
     * Only a quoted string made of word characters and slashes counts, e.g. "/app/about" matches
     * but "/app/about-us" does not.
     */
    private static final Pattern PATH = Pattern.compile("\"(/[\\w/]+)\"");

    @Test
    @SuppressWarnings("unchecked")
    public void everyPathTheCodeNavigatesToHasItsScreen() throws Exception {
        // Getting the application makes sure its start-up has run, so the warehouse's group index
        // is filled before it is read.
        RuntimeEnvironment.getApplication();
        Field groups = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("groupsIndex");
        groups.setAccessible(true);
        Map<String, RouteMeta> routes = new HashMap<>();
        for (Class<? extends IRouteGroup> group : ((Map<String, Class<? extends IRouteGroup>>) groups.get(null)).values()) {
            // Each group class writes its routes into the map, keyed by path.
            group.getConstructor().newInstance().loadInto(routes);
        }
        List<Path> sources;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            sources = files.filter(f -> f.toString().endsWith(".java") || f.toString().endsWith(".kt")).collect(Collectors.toList());
        }
        Set<String> missing = new TreeSet<>();
        for (Path source : sources) {
            String code = Files.readString(source);
            Matcher call = CALL.matcher(code);
            while (call.find()) {
                // The search window runs to the next "navigation" after the call, or to the end of
                // the file if there is none, so every quoted path in between is checked.
                int end = code.indexOf("navigation", call.end());
                Matcher path = PATH.matcher(code.substring(call.end(), end < 0 ? code.length() : end));
                while (path.find()) {
                    if (!routes.containsKey(path.group(1)) && !NO_SCREEN.contains(path.group(1))) {
                        missing.add(path.group(1) + " (" + source.getFileName() + ")");
                    }
                }
            }
        }
        // Comparing with an empty set makes the failure message list every missing path.
        assertEquals(Collections.emptySet(), missing);
    }
}
