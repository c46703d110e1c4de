/*
 * Background step of a task that hands its input strings and the URIType fixed at construction to
 * SongInfoUtils.createPlaylist and returns that string result; the class stays abstract so
 * subclasses supply the rest.
 */
package com.prirotia.holyrics.model.pojo.task;

import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.util.SongInfoUtils;

import java.util.List;

public abstract class AsyncTaskCreatePlaylist extends MyAsyncTask<List<String>, String> {

    private final URIType type;

    public AsyncTaskCreatePlaylist(URIType type) {
        this.type = type;
    }

    @Override
    public String doInBackground(List<String> value) throws Exception {
        return SongInfoUtils.createPlaylist(type, value);
    }

}
