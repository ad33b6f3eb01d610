/*
 * What OnSeekChangeListener.onSeeking reports about a drag on a TickSeekBar.
 */
package com.zenraro.zishi.view.tickseekbar;

public class SeekParams {
    /** the progress the thumb was moved to */
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
