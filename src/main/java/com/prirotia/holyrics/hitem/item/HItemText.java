/*
 * Holds a text item made of a name and a description. Instances are built only through the create
 * factories, which fix whether the item belongs to the communication panel, and are then filled
 * through chained setters. The id comes once from a millisecond-based generator when the object is
 * built, and getId returns it as a string. On deserialisation, readObject brings the version field
 * back to 1 and restores the display-ahead default where needed.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;

public class HItemText extends HItemDefault {

    private static final long serialVersionUID = 1L;

    private String description;
    private String name;

    /**
     *
     * Indica se o texto será exibido ANTES de subir
     * ou seja ao carregar, ou somente APÓS subir para
     * o telão (padrão = true)
     *
     */
    private boolean displayAhead = true;
    private long version = 1;

    /**
     * Final and public; default serialisation restores this value from the stream, so a reloaded
     * item keeps the id it was saved with.
     */
    public final long id = Utils.generateMillisecondId();
    public final boolean communicationPanel;

    /**
     * Private, so every instance goes through create (flag false) or createCP (flag true).
     */
    private HItemText(boolean communicationPanel) {
        this.communicationPanel = communicationPanel;
    }

    public static HItemText create(String name, String description) {
        return new HItemText(false).setName(name).setDescription(description);
    }

    public static HItemText create(String name) {
        return HItemText.create(name, "");
    }

    public static HItemText createCP(String name, String description) {
        return new HItemText(true).setName(name).setDescription(description);
    }

    public static HItemText createCP(String name) {
        return HItemText.createCP(name, "");
    }

    @Override
    public String getName() {
        return StringUtils.notNull(name);
    }

    public HItemText setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return StringUtils.notNull(description);
    }

    public HItemText setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Se o texto será exibido ANTES de subir ou seja ao carregar,
     * ou somente APÓS subir para o telão (padrão = true)
     */
    public boolean isDisplayAhead() {
        return displayAhead;
    }

    public HItemText setDisplayAhead(boolean displayAhead) {
        this.displayAhead = displayAhead;
        return this;
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    /**
     * A version below 1, such as the 0 that defaultReadObject leaves when the stream has no
     * version field, resets displayAhead to its true default. Any version above 1 is lowered to 1.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        if (version < 1) {
            displayAhead = true;
            version = 1;
        }
        if (version > 1) {//downgrade
            version = 1;
        }
    }

    @Override
    public String getWSType() {
        return "fav-text";
    }

    /**
     * Overrides the interface default, which would derive "text" from "fav-text", with the fixed
     * value "custom-text".
     */
    @Override
    public String getWSType2() {
        return "custom-text";
    }
}
