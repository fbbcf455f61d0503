package com.jd.callback;

/**
 * Reports only an int result code, with no score value.
 */
public interface ScoreCallback {
    /**
     * @param code 错误码
     */
    void onScore(int code);
}
