/*
 * Fills the first seven bytes of data with an ADTS header built from profile, frequency index,
 * channel configuration and length.
 */
package com.renvozo.library.camera.component.videorecorder.encoder.audio;

/**
 * Adts 文件头写入。
 */
public class AdtsHeaderWriter {
    /**
     * 写入 ADTS 头
     * @param data 数据
     * @param packetLen 数据长度
     */
    public static void writeAdtsHeader(byte[] data, int packetLen, int profile, int freqIdx, int channelCfg) {
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xF9;
        data[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (channelCfg >> 2));
        // packetLen spans bytes 3 to 5: its top two bits here, the middle eight next, the low
        // three last; for example 1000 gives 0, 125, then 0x1F.
        data[3] = (byte) (((channelCfg & 3) << 6) + (packetLen >> 11));
        data[4] = (byte) ((packetLen & 0x7FF) >> 3);
        data[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        data[6] = (byte) 0xFC;
    }

}
