/*
 * Describes one masking rule, made of a target path, a built-in pattern type or a custom regex,
 * and a replacer, with constructors that leave unset parts null.
 */
package com.mineza.policy.dataloggingmasking.configuration;

import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MaskRule {

    private String replacer;
    private String path;
    private String regex;
    private MaskPattern type;

    public MaskRule() {
        this(null, null, null, null);
    }

    public MaskRule(String path) {
        this(path, null, null, null);
    }

    public MaskRule(String path, MaskPattern type) {
        this(path, type, null, null);
    }

    /**
     * Giving only a regex marks the rule as CUSTOM, so getPattern compiles that regex.
     */
    public MaskRule(String path, String regex) {
        this(path, MaskPattern.CUSTOM, regex, null);
    }

    public MaskRule(String path, MaskPattern type, String regex, String replacer) {
        this.path = path;
        this.type = type;
        this.regex = regex;
        this.replacer = replacer;
    }

    public MaskRule(String path, MaskPattern type, String replacer) {
        this(path,type,null,replacer);
    }

    /**
     * A non-CUSTOM type wins and supplies its own pattern. Otherwise a non-blank regex is
     * compiled, and a null or blank one gives null.
     */
    public Pattern getPattern() {
        if(type != null && !MaskPattern.CUSTOM.equals(this.type)) {
            return type.getPattern();
        } else if (regex != null && !regex.trim().isEmpty()) {
             // Adds a capture group for the value that follows the match, up to a quote, comma,
             // newline or '<'; e.g. regex "pin=" on "pin=1234,x" captures "1234".
             return Pattern.compile("(?:" + regex + ")([^\",\\n<]*)");
        }
        return null;
    }


}
