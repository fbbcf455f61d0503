package com.jd.callback;

/**
 * Reports the outcome of adding score; success carries an int code, failure a String code and
 * message.
 */
public interface JdAddScoreListener {
    /**
     * 添加积分成功
     * @param code 错误码
     * @param score 添加的积分
     * @param userId 用户信息
     * @param title 提示
     * @param currentway 当前添加积分的方式
     */
    void jdAddScoreSucceed(int code, int score, String userId, String title, String currentway);

    /**
     *  添加积分失败
     * @param erroCode 错误码
     * @param erroMsg 错误信息
     * @param userId 用户信息
     */
    void jdAddScoreFaild(String erroCode, String erroMsg, String userId);
}
