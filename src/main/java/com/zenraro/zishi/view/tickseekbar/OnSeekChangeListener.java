/*
 * Listens to the user's drags on a TickSeekBar. setProgress from code reports nothing.
 */
package com.zenraro.zishi.view.tickseekbar;

public interface OnSeekChangeListener {
    /** the user moved the thumb to a new progress */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(TickSeekBar seekBar);

    void onStopTrackingTouch(TickSeekBar seekBar);
}
