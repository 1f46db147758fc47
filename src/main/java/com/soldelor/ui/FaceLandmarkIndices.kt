/*
 * Holds fixed landmark indices into MediaPipe FaceLandmarker's 478-point output: ordered index
 * arrays trace outlines such as the face oval, eyes, brows and lips, while single constants pick
 * individual points.
 */
package com.soldelor.ui

/** MediaPipe FaceLandmarker 478 点索引。 */
internal object FaceLandmarkIndices {
    /**
     * Point count of the landmark set; every index listed here must stay below it.
     */
    const val TOTAL = 478

    val FACE_OVAL = intArrayOf(10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109)
    val EYE_A = intArrayOf(33, 7, 163, 144, 145, 153, 154, 155, 133, 173, 157, 158, 159, 160, 161, 246)
    val EYE_B = intArrayOf(263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466)
    const val IRIS_A = 468
    const val IRIS_B = 473
    val BROW_A = intArrayOf(70, 63, 105, 66, 107, 55, 65, 52, 53, 46)
    val BROW_B = intArrayOf(300, 293, 334, 296, 336, 285, 295, 282, 283, 276)
    /**
     * Starts and ends at 61, so walking the array in order closes the loop.
     */
    val LIP = intArrayOf(61, 185, 40, 39, 37, 0, 267, 269, 270, 409, 291, 291, 375, 321, 405, 314, 17, 84, 181, 91, 146, 61)
    const val NOSE_BASE = 2
    const val MOUTH_L = 61
    const val MOUTH_R = 291
    const val LIP_TOP = 13
    const val LIP_BOTTOM = 14
    const val CHIN = 152
    const val FOREHEAD = 10
    const val CHEEK_A = 205
    const val CHEEK_B = 425
}
