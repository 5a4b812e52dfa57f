package valmeMex.valmeMex.helpers;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a JavaScript callback template's placeholders {0}, {1}, {2}… with the parameters in the
 * order they were inserted. Example: "cb({0}, {1})" with "it's" and true gives "cb('it\'s', true)".
 */
public class JsCallbackBuilder {
    /**
     * At most nine digits, so parseInt always fits an int. {10} is index ten, not {1} followed by
     * 0.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,9})\\}");

    private final String callback;
    private final List<String> parameters = new ArrayList<>();

    public JsCallbackBuilder(String callback) {
        this.callback = callback;
    }

    /**
     * Adds a string, quoted and escaped for JavaScript; null becomes JavaScript null.
     */
    public JsCallbackBuilder insertStringParameter(String value) {
        // Escaping keeps quotes, backslashes and line breaks in the value from ending the string
        // literal early.
        parameters.add(value == null ? "null" : "'" + StringEscapeUtils.escapeEcmaScript(value) + "'");
        return this;
    }

    public JsCallbackBuilder insertBooleanParameter(boolean value) {
        parameters.add(String.valueOf(value));
        return this;
    }

    /**
     * @return the callback with each placeholder that has a parameter replaced; other text,
     * including the parameters' own text, is left as it is
     */
    @Override
    public String toString() {
        Matcher matcher = PLACEHOLDER.matcher(callback);
        // StringBuffer, because appendReplacement takes only that type before Java 9.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            // A placeholder without a parameter stays as written, e.g. "cb({0},{2})" with one
            // parameter 'a' gives "cb('a',{2})".
            String replacement = index < parameters.size() ? parameters.get(index) : matcher.group();
            // quoteReplacement stops $ and \ in a parameter being read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
