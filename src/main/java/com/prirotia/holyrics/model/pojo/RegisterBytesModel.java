/*
 * Contract for one registration kind: a prompt, filling an outgoing Pack from bytes, handling the
 * reply Pack, and a type name.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.webservice.Pack;

public interface RegisterBytesModel {
    
    String getPrompt();
    
    void fillToSend(Pack pack, byte[] bytes);
    
    void callback(byte[] bytes, Pack result);
    
    String getType();
    
}
