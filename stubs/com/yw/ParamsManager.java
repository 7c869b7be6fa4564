// Stand-in for the channel parameter manager (com.yw.ParamsManager): reads the channel's
// parameters from the game's asset "yw_params.json", a flat JSON object, e.g.
// {"flag": "longmao", "APPID": "...", "LOGIN_KEY": "...", "PAY_KEY": "..."}.
package com.yw;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ParamsManager {
    /** Asset file the game ships with the channel's parameters. */
    public static final String FILE = "yw_params.json";
    private static final ParamsManager instance = new ParamsManager();
    private JSONObject params = new JSONObject();
    private boolean init;

    public static ParamsManager getInstance() {
        return instance;
    }

    /** True once the parameter file has been read. */
    public boolean isInit() {
        return init;
    }

    /** Reads the parameter file; when it is missing or bad, parameters stay empty and isInit false. */
    public synchronized void init(Context context) {
        try (InputStream in = context.getAssets().open(FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            params = new JSONObject(out.toString("UTF-8"));
            init = true;
        } catch (Throwable t) {
            Log.w("ParamsManager", "Cannot read " + FILE, t);
        }
    }

    /** The parameter's value as text, "" when absent. */
    public String getStringParam(String key) {
        return params.optString(key, "");
    }
}
