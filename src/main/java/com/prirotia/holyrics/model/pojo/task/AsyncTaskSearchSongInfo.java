/*
 * Background step of a task that passes a Music to SongInfoUtils.searchSongInfo and returns the
 * result list it finds; subclasses supply the rest.
 */
package com.prirotia.holyrics.model.pojo.task;

import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.ResultItemWrapper;
import com.prirotia.holyrics.util.SongInfoUtils;

import java.util.List;

public abstract class AsyncTaskSearchSongInfo extends MyAsyncTask<Music, List<ResultItemWrapper>> {

    @Override
    public List<ResultItemWrapper> doInBackground(Music value) throws Exception {
        return SongInfoUtils.searchSongInfo(value);
    }

}
