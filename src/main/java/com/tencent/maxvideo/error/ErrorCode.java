/*
 * Integer error codes shared by the video module. Codes 1 to 14 cover generic failures such as
 * disk, memory, file, OpenGL, thread and timer errors. Codes 1001 to 1015 cover stage-specific
 * failures: initialisation, playback, material, encoding, drafts and cancelled encodes.
 */
package com.tencent.maxvideo.error;

public interface ErrorCode {
    int TMM_ERR_UNKNOEW = 1;
    int TMM_ERR_NO_FOUND = 2;
    int TMM_ERR_DISKSPACE_NOTENOUGH= 3;
    int TMM_ERR_MEMORY_NOTENOUGH=4;
    int TMM_ERR_INVALID_PARAM=5;
    int TMM_ERR_FILE_OPEN=6;
    int TMM_ERR_FILE_CREATE=7;
    int TMM_ERR_DIR_CREATE=8;
    int TMM_ERR_DELETE_PATH=9;
    int TMM_ERR_FILE_READ=10;
    int TMM_ERR_FILE_WRITE=11;
    int TMM_ERR_OPENGL=12;
    int TMM_ERR_THREAD=13;
    int TMM_ERR_TIMER = 14;

    int TMM_ERR_INIT_INVALID_PARAM = 1001;
    int TMM_ERR_INIT_CREATE_DIR = 1002;
    int TMM_ERR_INIT_BEGINBATCH = 1003;
    int TMM_ERR_VIDEOPLAYER_PLAY = 1004;
    int TMM_ERR_VIDEOPLAYER_AUDIO = 1005;
    int TMM_ERR_MATERIAL = 1006;
    int TMM_ERR_REMAKE = 1007;
    int TMM_ERR_MATERIAL_NOT_FOUND = 1008;
    int TMM_ERR_MATERIAL_IMAGE_NOT_FOUND = 1009;
    int TMM_ERR_IMAGEOPERATION = 1010;
    int TMM_ERR_ENCODE = 1011;
    int TMM_ERR_MATERIAL_COVER = 1012;
    int TMM_ERR_AVBATCH = 1013;
    int TMM_ERR_SAVE_DRAFT = 1014;
    int TMM_ERR_CANCEL_ENCODE = 1015;

}
