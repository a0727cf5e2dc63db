// Stand-in for the project's signaling service and a receiving device, not the real service: the
// little JSON its channel frames need, through Gson.
package standin.signaling;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/** Objects are maps, arrays lists, numbers Double. */
final class Json {
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  static Object parse(String text) {
    return GSON.fromJson(text, Object.class);
  }

  /** The value as an object, or null when it is not one. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> object(Object value) {
    return value instanceof Map ? (Map<String, Object>) value : null;
  }

  /** An object from alternating keys and values, in that order. */
  static Map<String, Object> of(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  static String write(Object value) {
    return GSON.toJson(value);
  }
}
