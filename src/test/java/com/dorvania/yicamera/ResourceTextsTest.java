package com.dorvania.yicamera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** No string shows its own resource name made into words, and no layout view shows its own id. */
public class ResourceTextsTest {
    private static final Pattern STRING = Pattern.compile("<string\\s+name=\"(\\w+)\"[^>]*>(.*?)</string>", Pattern.DOTALL);
    private static final Pattern ELEMENT = Pattern.compile("<[\\w.]+((?:[^>\"]|\"[^\"]*\")*)>");
    private static final Pattern ID = Pattern.compile("android:id=\"@\\+?id/(\\w+)\"");
    private static final Pattern TEXT = Pattern.compile("android:(?:text|hint)=\"([^\"@?][^\"]*)\"");
    private static final Pattern FORMAT = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[sdfxXc%]");

    /** The words of a name (snake_case and camelCase split), lower case and run together. */
    private static String words(String s) {
        return s.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** A name of two words or more whose text is just those words. */
    private static boolean namesItself(String name, String text) {
        return name.split("_|(?<=[a-z0-9])(?=[A-Z])").length >= 2 && words(name).equals(words(text));
    }

    private static List<Path> files(String dir) throws IOException {
        try (Stream<Path> s = Files.walk(Paths.get("src/main/res"))) {
            return s.filter(p -> p.getParent().getFileName().toString().startsWith(dir) && p.toString().endsWith(".xml"))
                    .sorted().collect(Collectors.toList());
        }
    }

    @Test
    public void textsAreNotTheirOwnNames() throws IOException {
        List<String> found = new ArrayList<>();
        for (Path f : files("values")) {
            Matcher m = STRING.matcher(new String(Files.readAllBytes(f), "UTF-8"));
            while (m.find()) {
                String text = FORMAT.matcher(m.group(2)).replaceAll("");
                if (namesItself(m.group(1), text) || text.matches("(?s).*\\b[a-z]+[A-Z][a-z]+.*")) {
                    found.add(f.getFileName() + ": " + m.group(1) + " = " + m.group(2));
                }
            }
        }
        for (Path f : files("layout")) {
            Matcher e = ELEMENT.matcher(new String(Files.readAllBytes(f), "UTF-8"));
            while (e.find()) {
                Matcher id = ID.matcher(e.group(1));
                Matcher text = TEXT.matcher(e.group(1));
                if (id.find() && text.find() && (text.group(1).equals(id.group(1)) || namesItself(id.group(1), text.group(1)))) {
                    found.add(f.getFileName() + ": " + id.group(1) + " shows " + text.group(1));
                }
            }
        }
        assertEquals("", String.join("\n", found));
    }
}
