package com.soldelor.ui

/** Reads the metadata of the video file at [loc]; [needCover] is passed on to readVideoMeta. */
fun CameraViewModel.loadVideoDurationMeta(loc: String, needCover: Boolean): CameraViewModel.VideoFileMeta =
    readVideoMeta(loc, needCover)
