// Stand-in for Minecraft: a literal text, or a translation key with arguments. A key without a
// loaded translation renders as the key, followed by its arguments in brackets.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private final String text;
    private final Object[] args;

    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    @Override
    public String getString() {
        if (args == null) return text;
        List<String> values = new ArrayList<>();
        for (Object arg : args) values.add(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        String pattern = LANGUAGE.get(text);
        // Minecraft instead shows the bare key, filling in arguments only where the key itself
        // holds %s markers.
        if (pattern == null) return values.isEmpty() ? text : text + values;
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(pattern);
        int next = 0;
        while (m.find()) {
            String value = "%";
            if (m.group(2).equals("s")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                value = i >= 0 && i < values.size() ? values.get(i) : "";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return m.appendTail(out).toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
