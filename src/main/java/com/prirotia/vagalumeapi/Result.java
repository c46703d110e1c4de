/*
 * Holds a parsed reply to a song lookup by id, including captcha fields that the server may send
 * instead of data. getCaptcha shows the challenge image in a modal dialog and returns the typed
 * answer, which the caller resends with serial. isExact and isAproximate classify the reply by
 * type.
 */
package com.prirotia.vagalumeapi;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class Result {

    //<editor-fold defaultstate="collapsed" desc="Campos">
    public final String type;
    public final Artist art;
    public final List<Music> mus;
    public final boolean captcha;
    public final long serial;
    public final String key2;
    public final String captcha_img;
    //</editor-fold>

    public Result(String type, Artist art, List<Music> mus, boolean captcha, long serial, String key2, String captcha_img) {
        this.type = type;
        this.art = art;
        this.mus = mus;
        this.captcha = captcha;
        this.serial = serial;
        this.key2 = key2;
        this.captcha_img = captcha_img;
    }

    //<editor-fold defaultstate="collapsed" desc="Captcha">
    public final String getCaptcha() {
        try {
            // An invalid captcha_img makes new URL throw, so the method returns null, the same
            // value showInputDialog gives when the user cancels.
            URL myUrl = new URL(captcha_img);
            return JOptionPane.showInputDialog(new ImageIcon(myUrl));
        } catch (MalformedURLException ex) {
            return null;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Métodos úteis">
    public boolean isExact() {
        // The null check makes a reply without a type yield false, and the match ignores case, so
        // "EXACT" also counts.
        return type!=null && type.equalsIgnoreCase("exact");
    }
    
    public boolean isAproximate() {
        return type!=null && type.equalsIgnoreCase("aprox");
    }
    //</editor-fold>
}
