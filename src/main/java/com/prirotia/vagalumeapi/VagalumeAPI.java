/*
 * Static client for the remote lyrics search API. Each public method URL-encodes its arguments
 * into a parameter map, sendRequest turns the map into a query string and fetches the reply text,
 * and Gson maps the JSON onto Result or Search. resultByID keeps resending while the reply demands
 * a captcha. Any exception ends in null.
 */
package com.prirotia.vagalumeapi;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class VagalumeAPI {

    public static final String URL = "http://www.vagalume.com.br";

    private VagalumeAPI() {
    }

    /**
     * @param ID id da música
     * @param APIKey chave da API
     *
     * @return o resultado da busca, ou null em caso de erro ou captcha cancelado
     */
    //<editor-fold defaultstate="collapsed" desc="Public & private methods">
    public static Result resultByID(String ID, String APIKey) {
        try {
            Result r;
            Map<String, Object> params = new HashMap<>();
            params.put("musid", URLEncoder.encode(ID, "UTF-8"));
            params.put("apikey", URLEncoder.encode(APIKey, "UTF-8"));
            String json = sendRequest("https://api.vagalume.com.br/search.php", params);
            r = new Gson().fromJson(json, Result.class);
            // Every round reuses the same map, so musid and apikey stay while udig and serial are
            // overwritten with the latest challenge's values. The loop ends only on a reply
            // without a captcha or on a cancelled dialog.
            while (r.captcha) {
                String captcha = r.getCaptcha();
                if (captcha == null) {
                    return null;
                }
                params.put("udig", URLEncoder.encode(captcha, "UTF-8"));
                params.put("serial", r.serial);
                json = sendRequest("https://api.vagalume.com.br/search.php", params);
                r = new Gson().fromJson(json, Result.class);
            }
            return r;
        } catch (Exception ex) {
        }
        return null;
    }

    public static Search searchByMusic(String search) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("q", URLEncoder.encode(search, "UTF-8"));
            // limit is stored as an Integer, and sendRequest appends values through their string
            // form, so numbers need no encoding.
            params.put("limit", 10);
            String json = sendRequest("https://api.vagalume.com.br/search.excerpt", params);
            return new Gson().fromJson(json, Search.class);
        } catch (Exception ex) {
        }
        return null;
    }
    //</editor-fold>
    
    private static String sendRequest(String url, Map<String, Object> params) {
        try {
            StringBuilder sb = new StringBuilder();
            // HashMap order is unspecified, so the pair order in the URL can vary, e.g.
            // q=a&limit=10 or limit=10&q=a. Each pair ends with "&", and the substring below drops
            // the final one.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append("&");
            }

            return Download.download(url + "?" + sb.toString().substring(0, sb.toString().length() - 1)).getText();
        } catch (Exception e) {
        }
        return null;
    }

//<editor-fold defaultstate="collapsed" desc="Pontos de entrada">
    public static void main(String[] args) {
    }
    //</editor-fold>
}
