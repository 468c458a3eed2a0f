/*
 * Gives the web layer, as plugin "Shell", a call that resolves with {value: versionName}, read
 * from the package manager for this app's own package.
 */
package com.talvebex.tuoke;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Shell")
public class ShellPlugin extends Plugin {
    /** Returns the installed app's version name, or "0" if it cannot be read. */
    @PluginMethod
    public void getVersion(PluginCall call) {
        JSObject out = new JSObject();
        try {
            out.put("value", getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (Exception e) {
            // A failed lookup resolves with the "0" fallback instead of rejecting.
            out.put("value", "0");
        }
        call.resolve(out);
    }
}
