package com.jd.callback;

/**
 * Reports a spend; on success it also gives the score total after spending.
 */
public interface JdSpendScoreListener {
    /**
     *   消费积分成功
     * @param errorCode 错误码
     * @param totalScore 当前积分
     */
    void jdConsumptionSuccess(int errorCode, int totalScore);

    /**
     * 消费积分失败
     * @param erroMsg 错误信息
     */
    void jdConsumptionLose(String erroMsg);
}
