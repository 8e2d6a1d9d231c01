/*
 * Mutable record of one photo's stitching job, holding its file name, its conversion direction
 * between normal and flow stitching, and a processing flag.
 */
package com.pi.pano;

/**
 * 某个图片对应的拼接任务
 */
public class PhotoStitchingTask {

    /** 任务类型 **/
    public static final int NORMAL_STITCH_TO_FLOW_STITCH = 0;
    /** 任务类型 **/
    public static final int FLOW_STITCH_TO_NORMAL_STITCH = 1;
    public String filename;
    public int type = NORMAL_STITCH_TO_FLOW_STITCH;
    public boolean isProcessing = false;
}
