/*
 * The host's part of ARouter.init on a JVM: ARouter's LogisticsCenter asks ClassUtils.getFileNameByPackageName for
 * the classes of its route package (the route tables that arouter-compiler generated), which on a phone reads the
 * APK's dex files. A JVM host has no dex files, so here the names come from the app's class loader: every class
 * file under the package's folders and jar entries on the class path, named as the dex listing names them. The rest
 * of ARouter (loading the tables, finding a path, starting the screen) runs as it is.
 */
package standin.arouter;

import android.content.Context;

import com.alibaba.android.arouter.utils.ClassUtils;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ClassUtils.class, isInAndroidSdk = false)
public class ShadowClassUtils {
    @Implementation
    protected static Set<String> getFileNameByPackageName(Context context, String packageName) throws IOException {
        String folder = packageName.replace('.', '/');
        Set<String> classNames = new HashSet<>();
        Enumeration<URL> places = context.getClassLoader().getResources(folder);
        while (places.hasMoreElements()) {
            URL place = places.nextElement();
            if ("jar".equals(place.getProtocol())) {
                JarFile jar = ((JarURLConnection) place.openConnection()).getJarFile();
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(folder + "/") && name.endsWith(".class")) {
                        classNames.add(className(name));
                    }
                }
            } else if ("file".equals(place.getProtocol())) {
                try {
                    addClasses(new File(place.toURI()), folder, classNames);
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            }
        }
        return classNames;
    }

    private static void addClasses(File dir, String path, Set<String> classNames) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = path + "/" + file.getName();
            if (file.isDirectory()) {
                addClasses(file, name, classNames);
            } else if (name.endsWith(".class")) {
                classNames.add(className(name));
            }
        }
    }

    private static String className(String classFile) {
        return classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
    }
}
