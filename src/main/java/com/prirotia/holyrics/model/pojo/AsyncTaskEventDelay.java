/*
 * MyAsyncTask adapter that runs one Runnable as its doInBackground work and discards the result in
 * an empty callback.
 */
package com.prirotia.holyrics.model.pojo;

class AsyncTaskEventDelay extends MyAsyncTask<Void, Void> {

    private Runnable onChange;

    public AsyncTaskEventDelay(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public Void doInBackground(Void value) throws Exception {
        onChange.run();
        return null;
    }

    @Override
    public void callback(Result<Void> result) {
    }

}
