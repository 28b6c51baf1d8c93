package com.veltefen.sdk;

public final class ErrorCodes {
	public static final int ERR_CARD_NOT_EID = 100;//非eID卡
	public static final int ERR_CARD_NOT_NUB = 101;//获取卡号失败
	public static final int ERR_CARD_UNACTIVATED = 200;//eID 卡未激活
	public static final int ERR_ALG_UNSUPPORTED = 300;//不支持的算法标识
	public static final int ERR_DATA_LENGTH = 301;//待计算数据长度不符合算法要求
	public static final int ERR_DATA_CONTENT = 302;//待计算数据内容不符合算法要求
	public static final int ERR_PIN = 400;//验证 eID 卡 PIN 时的错误
	public static final int ERR_CARD_CALL = 500;//eID 卡被占用或未插好需重新拔插
	
	public static final int ERR_UNKNOW = 900;//未知错误
}
