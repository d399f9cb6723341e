package com.tencent.maxvideo;

/**
 * Constants shared with the host; the plug-in's DAO exposes them.
 */
public interface MaxVideoConst {
}
