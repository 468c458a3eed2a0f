/*
 * Starts the Capacitor activity with the SaveFile, SaveImage and Shell plugins, registered before
 * super.onCreate so the bridge includes them.
 */
package com.talvebex.tuoke;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SaveFilePlugin.class);
        registerPlugin(SaveImagePlugin.class);
        registerPlugin(ShellPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
