package com.example.xapp;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity; its scores are now kept by CompetitionPlugin, by sheet.
 */
@CapacitorPlugin(name = "Scoreboard")
public class ScoreboardPlugin extends Plugin {
}
