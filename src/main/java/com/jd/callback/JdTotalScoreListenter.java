package com.jd.callback;

/**
 * Delivers the user's current score total as one int.
 */
public interface JdTotalScoreListenter {
    /**
     *  获取当前积分
     * @param score 积分
     */
    void jdGetTotalSore(int score);
}
