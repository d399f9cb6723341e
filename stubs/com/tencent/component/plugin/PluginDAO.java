// Stand-in for the host's plug-in data access base class: the host reads and writes a
// plug-in's data through these three calls.
package com.tencent.component.plugin;

public abstract class PluginDAO {
    public abstract Object get(String key, Object params);

    public abstract boolean set(String key, Object value);

    public abstract boolean delete(String key);
}
