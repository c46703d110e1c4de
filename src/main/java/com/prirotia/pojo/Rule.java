/*
 * Defines the comparison operators used for rules. Each constant delegates to a RuleUtils method,
 * and test adds a shared guard for an empty second operand. identify picks an operator from the
 * leading characters of a string, and getIndexOfToken finds where operator characters start.
 */
package com.prirotia.pojo;

import com.prirotia.holyrics.util.StringUtils;

public enum Rule implements IRule {

    CONTAINS("", RuleUtils::contains),
    NOT_CONTAINS("", RuleUtils::notContains),
    EQUALS("", RuleUtils::equals),
    NOT_EQUALS("", RuleUtils::notEquals),
    GREATER("", RuleUtils::greater),
    GREATER_OR_EQUALS("", RuleUtils::greaterOrEquals),
    LESS("", RuleUtils::less),
    LESS_OR_EQUALS("", RuleUtils::lessOrEquals),
    MATCHES_REGEX("", RuleUtils::regex),
    NOT_MATCHES_REGEX("", RuleUtils::notRegex);

    /**
     * Returned by toString, so this is what the constant displays as.
     */
    final public String label;
    final private IRule rule;

    private Rule(String label, IRule rule) {
        this.label = label;
        this.rule = rule;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean test(Object value1, Object value2, boolean ignoreCase) {
        // A null or blank second operand makes every operator false, the negated ones included.
        // That check runs before any delegation.
        if (value2 == null) {
            return false;
        }
        if (value2 instanceof String && StringUtils.isNullOrBlankOrEmptyFast((String) value2)) {
            return false;
        }
        return rule.test(value1, value2, ignoreCase);
    }

    public static Rule identify(String value) {
        if (value == null || value.isEmpty()) {
            return EQUALS;
        }
        // Two-character operators are checked before single ones, so "<=5" is not read as LESS.
        // Likewise "<>3" gives NOT_EQUALS, not LESS.
        if (value.startsWith("<=") || value.startsWith("=<")) {
            return Rule.LESS_OR_EQUALS;
        }
        if (value.startsWith(">=") || value.startsWith("=>")) {
            return Rule.GREATER_OR_EQUALS;
        }
        if (value.startsWith("<>") || value.startsWith("!=")) {
            return Rule.NOT_EQUALS;
        }
        if (value.startsWith("<")) {
            return Rule.LESS;
        }
        if (value.startsWith(">")) {
            return Rule.GREATER;
        }
        // Text with no known prefix, such as "5" or a lone "!", means EQUALS.
        return Rule.EQUALS;
    }

    /**
     * Returns the position of the first '!', '=', '<' or '>' character, or -1. Example: "age>=3"
     * gives 3.
     */
    public static int getIndexOfToken(String value) {
        if (value == null || value.isEmpty()) {
            return -1;
        }
        char token[] = "!=<>".toCharArray();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (new String(token).indexOf(c) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
