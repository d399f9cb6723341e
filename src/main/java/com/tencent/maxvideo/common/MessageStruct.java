package com.tencent.maxvideo.common;

/**
 * One codec event: mId says what happened, the params and objects carry its data.
 */
public class MessageStruct {
    public int mId;
    public int mParam0;
    public int mParam1;
    public Object mObj0;
    public Object mObj1;

    /**
     * The params start at 0 and the objects at null; callers fill in only what the event uses.
     */
    public MessageStruct(int id) {
        mId = id;
    }
}
