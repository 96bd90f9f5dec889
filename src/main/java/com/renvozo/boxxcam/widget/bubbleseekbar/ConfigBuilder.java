package com.renvozo.boxxcam.widget.bubbleseekbar;

/**
 * The colours of a seek bar. Read one with {@link BaseSeekBar#getConfigBuilder()}, change it and
 * hand it back through {@link BaseSeekBar#applyConfig(ConfigBuilder)}.
 */
public class ConfigBuilder {

    /**
     * Defaults a new builder starts with, until a setter changes them.
     */
    int trackColor = 0x33FFFFFF;
    int progressColor = 0xFFFFFFFF;
    int thumbColor = 0xFFFFFFFF;
    int labelColor = 0xFFFFFFFF;

    ConfigBuilder() {
    }

    /**
     * Copies every colour field, so changes to the copy leave the source as it was. A new colour
     * field has to be copied here too.
     */
    ConfigBuilder(ConfigBuilder other) {
        trackColor = other.trackColor;
        progressColor = other.progressColor;
        thumbColor = other.thumbColor;
        labelColor = other.labelColor;
    }

    /**
     * Colour of the whole track behind the progress.
     */
    public ConfigBuilder trackColor(int color) {
        this.trackColor = color;
        return this;
    }

    /**
     * Colour of the track part that shows the progress.
     */
    public ConfigBuilder progressColor(int color) {
        this.progressColor = color;
        return this;
    }

    /**
     * Colour of the round thumb. Like the other setters, it returns this so calls can be chained.
     */
    public ConfigBuilder thumbColor(int color) {
        this.thumbColor = color;
        return this;
    }

    /**
     * Colour of the progress number drawn over the thumb.
     */
    public ConfigBuilder labelColor(int color) {
        this.labelColor = color;
        return this;
    }
}
