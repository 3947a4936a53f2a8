package com.example.xapp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge knows them when it starts.
        registerPlugin(UpdateManagerPlugin.class);
        registerPlugin(ScoreboardPlugin.class);
        registerPlugin(CompetitionPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
