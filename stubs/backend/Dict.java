/*
 * Stand-in for the app's backend (development and tests only): the server's dictionary of
 * provinces, cities and income ranges, which get_user_info&dict=true answers in words where the
 * app stored codes. It is the same table the app's pickers show: the string-arrays in the app's
 * res/values (work_location_array / _code_array, work_location_name_array_N / code_array_N,
 * profile_income_array whose code is index + 1), read once from -Dbackend.res (default
 * res/values, the project folder). A code it does not know is answered as it is.
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dict {
    private static Map<String, List<String>> arrays;

    private Dict() {
    }

    private static synchronized Map<String, List<String>> arrays() {
        if (arrays != null) return arrays;
        arrays = new HashMap<>();
        Pattern array = Pattern.compile("<string-array name=\"([^\"]+)\">(.*?)</string-array>", Pattern.DOTALL);
        Pattern item = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL);
        Path dir = Paths.get(System.getProperty("backend.res", "res/values"));
        if (!Files.isDirectory(dir)) return arrays;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
            for (Path f : files) {
                Matcher a = array.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                while (a.find()) {
                    List<String> items = new ArrayList<>();
                    Matcher i = item.matcher(a.group(2));
                    while (i.find()) items.add(i.group(1).trim());
                    arrays.put(a.group(1), items);
                }
            }
        } catch (IOException e) {
            // no dictionary: codes are answered as they are
        }
        return arrays;
    }

    private static String lookup(String codes, String names, String code) {
        List<String> c = arrays().get(codes), n = arrays().get(names);
        int at = c == null ? -1 : c.indexOf(code);
        return at < 0 || n == null || at >= n.size() ? null : n.get(at);
    }

    /** The province's name for its code ("1" -> 北京), or the code. */
    static String province(String code) {
        String name = lookup("work_location_code_array", "work_location_array", code);
        return name == null ? code : name;
    }

    /** The city's name for its code ("101" -> 东城区), or the code. */
    static String city(String code) {
        for (int p = 0; arrays().containsKey("work_location_code_array_" + p); p++) {
            String name = lookup("work_location_code_array_" + p, "work_location_name_array_" + p, code);
            if (name != null) return name;
        }
        return code;
    }

    /** The income range for its code (index + 1 of profile_income_array), or the code. */
    static String income(String code) {
        List<String> n = arrays().get("profile_income_array");
        try {
            int at = Integer.parseInt(code) - 1;
            return n == null || at < 0 || at >= n.size() ? code : n.get(at);
        } catch (NumberFormatException e) {
            return code;
        }
    }
}
