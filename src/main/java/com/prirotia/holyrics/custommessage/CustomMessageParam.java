/*
 * Describes one named placeholder parameter: a formatting string plus number-only and uppercase
 * flags, with the name as its identity in equals and hashCode. A formatting of the form
 * "#[a;b;...]" marks a parameter with a fixed list of choices, which getSuggestions splits out.
 */
package com.prirotia.holyrics.custommessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CustomMessageParam implements Serializable {

    private static final long serialVersionUID = 1L;
    public final String name;
    private String formatting;
    private boolean onlyNumber;
    private boolean uppercase;

    public CustomMessageParam(String name) {
        this.name = name;
        // formatting starts empty rather than null, and both flags start false.
        formatting = "";
    }

    public String getName() {
        return name;
    }

    public String getFormatting() {
        return formatting;
    }

    public CustomMessageParam setFormatting(String formatting) {
        // Null becomes empty and surrounding spaces are trimmed, so isMultipleValue checks the
        // real first and last characters.
        this.formatting = formatting == null ? "" : formatting;
        this.formatting = this.formatting.trim();
        return this;
    }
    
    public boolean isOnlyNumber() {
        return onlyNumber;
    }
    
    public CustomMessageParam setOnlyNumber(boolean onlyNumber) {
        this.onlyNumber = onlyNumber;
        return this;
    }

    public boolean isUppercase() {
        return uppercase;
    }

    public CustomMessageParam setUppercase(boolean uppercase) {
        this.uppercase = uppercase;
        return this;
    }

    /**
     * Formato "#[valor1;valor2;...]"
     */
    public boolean isMultipleValue() {
        try {
            // Five characters is the shortest accepted, such as "#[ab]"; anything shorter is
            // rejected before the character checks.
            if (formatting.length() < 5) {
                return false;
            }
            return formatting.charAt(0) == '#' && formatting.charAt(1) == '[' && formatting.charAt(formatting.length() - 1) == ']';
        } catch (Exception ex) {
        }
        return false;
    }

    public List<String> getSuggestions() {
        List<String> list = new ArrayList<>(16);
        if (!isMultipleValue()) {
            return list;
        }
        try {
            // Strips "#[" and the closing "]", splits on semicolons and trims each item, so "#[
            // Yes ; No ]" gives "Yes" and "No"; empty items after a final semicolon are dropped by
            // split.
            String[] splitItens = formatting.substring(2, formatting.length() - 1).split(";");
            for(String item: splitItens) {
                list.add(item.trim());
            }
        } catch (Exception ex) {
        }
        return list;
    }

    @Override
    public int hashCode() {
        // Hashes only the name, matching equals.
        return 201 + Objects.hashCode(this.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CustomMessageParam other = (CustomMessageParam) obj;
        return Objects.equals(this.name, other.name);
    }

    @Override
    public String toString() {
        return getName();
    }
}
