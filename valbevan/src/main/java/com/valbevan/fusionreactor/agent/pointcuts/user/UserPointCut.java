package com.valbevan.fusionreactor.agent.pointcuts.user;

import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionPointCut;
import com.valbevan.fusionreactor.ext.org.json.simple.JSONObject;
import com.valbevan.fusionreactor.ext.org.json.simple.parser.ParseException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A user-defined transaction pointcut read from one object of userpointcuts.json:
 * {"name": ..., "class": classRegex, "method": methodRegex, "flavor": ..., "tracked": true|false}.
 * "class", "method" and "flavor" are required; without "name" the pointcut is named after its
 * definition.
 */
public class UserPointCut extends UserDefinedTransactionPointCut {

    private final String name;

    /**
     * @throws ParseException when a required field is missing or a regex is invalid
     */
    public UserPointCut(JSONObject json) throws ParseException {
        // Fields are checked in the order class, method, flavor; the first missing one throws.
        this(json, required(json, "class"), required(json, "method"), required(json, "flavor"));
    }

    private UserPointCut(JSONObject json, String classRegex, String methodRegex, String flavor) throws ParseException {
        // "tracked" is true only when its text is "true" in any case; a missing value gives
        // String.valueOf(null), "null", which is false.
        super(compilable(json, classRegex), compilable(json, methodRegex), flavor, Boolean.parseBoolean(String.valueOf(json.get("tracked"))));
        Object name = json.get("name");
        // Any non-null "name" is used through toString, so a number gives its decimal text.
        this.name = name != null ? name.toString() : super.getPointCutName();
    }

    private static String required(JSONObject json, String field) throws ParseException {
        Object value = json.get(field);
        if (value == null) {
            throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, json);
        }
        return value.toString();
    }

    private static String compilable(JSONObject json, String regex) throws ParseException {
        try {
            // The pattern is compiled only to validate it; the regex string itself is passed on.
            Pattern.compile(regex);
            return regex;
        } catch (PatternSyntaxException e) {
            throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, json);
        }
    }

    @Override
    public String getPointCutName() {
        return name;
    }
}
