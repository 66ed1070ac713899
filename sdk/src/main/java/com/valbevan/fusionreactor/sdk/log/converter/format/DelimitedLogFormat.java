package com.valbevan.fusionreactor.sdk.log.converter.format;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This builds a field=value log entry.
 * <p>
 * It takes a text line, and will break it based on the {@link #delimiter}. It then takes this data and matches
 * it based on the known {@link #fields} and returns that as the formatted log.
 *
 */
class DelimitedLogFormat extends ALogFormat {

    protected String[] fields;

    private final String delimiter;

    private final Pattern splitter;

    DelimitedLogFormat(String pattern, String[] fields, String delimiter) {
        super(pattern);
        this.fields = fields;
        this.delimiter = delimiter;
        // Each match yields a quoted value without its quotes, a token ending in a space, or the
        // final token. The delimiter is placed inside a character class, so it must be safe there.
        // The token alternative ends with a literal space, not the delimiter.
        this.splitter = Pattern.compile("\"(.*?)\"|([^" + delimiter + "].*?) |([^" + delimiter + "]*$)", Pattern.DOTALL);
    }


    @Override
    public String process(String text) {
        String[] values;
        if (delimiter != null) {
            List<String> valuesList = new LinkedList<>();

            // This path only runs when delimiter is non-null. The fallback formats pass null and
            // take the whole text as one value.
            Matcher matcher = splitter.matcher(text);
            while (matcher.find()) {
                String group = null;
                int count = matcher.groupCount();
                // The last non-null capture group is taken, since only one alternative matches per
                // find.
                while (group == null && count > 0) {
                    group = matcher.group(count);
                    count--;
                }
                if (group != null) {
                    valuesList.add(group);
                }
            }
            values = valuesList.toArray(new String[0]);
        } else {
            values = new String[]{text};
        }
        // When the line has fewer values than fields, the whole text is emitted as message=
        // instead of misaligned pairs. Extra values beyond the fields are ignored.
        if (fields.length > values.length) {
            // defaults to message
            return new DelimitedLogFormat(null, new String[]{"message"}, null).process(text);
        }
        StringBuilder message = new StringBuilder();


        for (int i = 0, fieldsLength = fields.length; i < fieldsLength; i++) {
            String field = fields[i];
            // Null or empty field names mark columns to skip. Empty values are dropped too.
            if (field == null || field.isEmpty() || values[i] == null || values[i].isEmpty()) {
                continue;
            }

            if (message.length() > 0) {
                message.append(" ");
            }
            message.append(field);
            message.append("=");
            String value = values[i];
            message.append(processValue(value));
        }
        return message.toString();
    }

    @Override
    public boolean includeLevel() {
        return true;
    }
}
