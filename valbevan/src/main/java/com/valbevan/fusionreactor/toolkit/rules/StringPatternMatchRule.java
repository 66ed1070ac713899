package com.valbevan.fusionreactor.toolkit.rules;

import java.util.regex.Pattern;

/**
 * Matches a string that the whole regular expression matches.
 */
public class StringPatternMatchRule implements IRule<String> {

    private final Pattern pattern;

    /**
     * @throws java.util.regex.PatternSyntaxException when pattern is not a regular expression
     */
    public StringPatternMatchRule(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public boolean matches(String value) {
        // matches() needs the whole string, so pattern "ab" rejects "xabx"; a null value throws
        // NullPointerException.
        return pattern.matcher(value).matches();
    }

    @Override
    public String toString() {
        return pattern.pattern();
    }
}
