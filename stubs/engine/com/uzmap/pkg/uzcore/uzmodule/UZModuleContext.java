// Stand-in for the APICloud engine's call context, which no registry serves: the parameters
// of one call from a page's script, and the way back to its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

import java.util.function.Consumer;

public class UZModuleContext {
    private final JSONObject mParams;
    private final Consumer<JSONObject> mCallback;

    public UZModuleContext(JSONObject params, Consumer<JSONObject> callback) {
        mParams = params;
        mCallback = callback;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    /**
     * delete is ignored here, so the callback keeps taking answers; in APICloud, true drops the
     * callback after this answer.
     */
    public void success(JSONObject ret, boolean delete) {
        mCallback.accept(ret);
    }
}
