// Stand-in for FillMode of the Mp4Composer library (com.daasuu.mp4compose), which is not served;
// only the members the app calls.
package com.daasuu.mp4compose;

public enum FillMode {
    PRESERVE_ASPECT_FIT
}
