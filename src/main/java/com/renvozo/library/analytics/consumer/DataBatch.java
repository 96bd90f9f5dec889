package com.renvozo.library.analytics.consumer;

/**
 * Builder batch data.
 *
 */
interface DataBatch {
    /**
     * Build next batch data to send.
     *
     * @return the chunk data; null or empty when there is nothing left.
     */
    byte[] next();

    /**
     * Called when the server has rejected the batch for good.
     */
    void discard();
}
