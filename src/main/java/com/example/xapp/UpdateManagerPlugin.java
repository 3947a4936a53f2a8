package com.example.xapp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UpdateManager")
public class UpdateManagerPlugin extends Plugin {
    private UpdateDatabase database;

    @Override
    public void load() {
        database = new UpdateDatabase(getContext());
    }

    @PluginMethod
    public void getSkippedVersionCode(PluginCall call) {
        // versionCode is left out when no version is skipped.
        JSObject result = new JSObject();
        Integer versionCode = database.getSkippedVersionCode();
        if (versionCode != null) {
            result.put("versionCode", versionCode);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void setSkippedVersionCode(PluginCall call) {
        Integer versionCode = call.getInt("versionCode");
        if (versionCode == null) {
            call.reject("无效的版本号");
            return;
        }
        database.setSkippedVersionCode(versionCode);
        call.resolve();
    }
}
