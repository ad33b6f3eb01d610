/*
 * One-byte commands of the one-channel EMS suit. Each value is written alone to the suit's write
 * characteristic by a OneChannelWorkItem. Work-time values 177..206 (1..30 minutes) are not
 * commands of this list; OneChannelControlActivity.getWorkTimeData computes them, so no value
 * here may fall into that range.
 */
package com.zenraro.zishi;

public enum Cmd {
    /** 进入控制: the suit answers it, which tells the launcher the suit is ready */
    IN(0x01),
    /** 退出控制 */
    OUT(0x02),
    /** 握手心跳 */
    HEART_BEAT(0x03),
    /** 查询电量: the suit answers with a two-byte notification */
    BATTERY(0x04),
    PAUSE(0x10),
    RESUME(0x11),
    MODE_AUTO(0x21),
    MODE_BURNING(0x22),
    MODE_RELEX(0x23),
    MODE_SHAPING(0x24),
    MODE_MASSAGE(0x25),
    MODE_AEROBIC(0x26),
    /** One step of intensity up or down; the suit's level moves by one per write */
    INTENSITY_INCREASE(0x31),
    INTENSITY_DECREASE(0x32);

    /** The command byte (0..255) */
    public final int data;

    Cmd(int data) {
        this.data = data;
    }
}
