/*
 * Wraps one card session behind a flat API of long status codes, where 0 means success and any
 * other value is returned unchanged from the session or is a fixed code set here. open builds an
 * EidProtocolSelector over a CardReader and keeps the session it selects, and close releases both.
 * Every other public method first calls checkConnected, or checkReady, which also asks the card
 * whether it is ready. Most methods then check their arguments and forward to the session, copying
 * ArrayList<Byte> results into caller arrays or result holders. getFinancialCardInfo and
 * getStringInfo send raw APDUs to pick an application and read the card number from record data,
 * and getCertInfo reads a certificate through readKey and splits its distinguished names into
 * CertInfo fields.
 */
package com.cyletra.eid.sdk.bridge;

import android.text.format.DateFormat;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.card.EidCardSession;
import com.cyletra.eid.sdk.card.EidProtocolSelector;
import com.cyletra.eid.sdk.apdu.ByteUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;

import javax.security.cert.X509Certificate;

public final class NativeBridge {
    /**
     * The session selected by open, used by every forwarding call. It and connector are set
     * together in open and cleared together in close, and checkConnected requires both to be
     * non-null.
     */
    private EidCardSession card = null;
    private EidProtocolSelector connector = null;

    /**
     * Returns 0 only when both fields are set, and otherwise the fixed code 3759276053L, which
     * every caller passes back as is.
     */
    private long checkConnected() {
        if (null == this.card || null == this.connector) {
            return 3759276053L;
        }
        return 0L;
    }

    /**
     * Adds a readiness query to checkConnected. A failing isCardReady call returns its own code, a
     * successful call that reports not ready returns 3759276096L, and only a ready card gives 0.
     */
    private long checkReady() {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        // 查询ready状态
        BoolResult rdy = new BoolResult();
        res = this.card.isCardReady(rdy);
        if (0L != res) {
            return res;
        } else {
            // 检查ready状态
            if (!rdy.data) {
                return 3759276096L;
            } else {
                return 0L;
            }
        }
    }

    /**
     * Passes the caller's holder straight to isCardReady and returns its code, so the ready flag
     * is left in status for the caller to read instead of being turned into 3759276096L as
     * checkReady does.
     */
    public final long isEidCard(BoolResult status) {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        if (null == status) {
            return 3759276037L;
        }
        return this.card.isCardReady(status);

    }

    /**
     * Returns 0 whenever the session is connected and ret is non-null, even if no command
     * succeeds, so the outcome lives in ret. isOK turns true once a command from apdusSlectFile
     * succeeds, and cardType is set only when an entry of cardAPDUs answers. Trace: the first
     * entry of apdusSlectFile fails and the second succeeds, so the card number is read and
     * cardAPDUs is tried in order. If index 2 is the first to answer, cardType becomes 1.
     */
    public final long getFinancialCardInfo(FinancialCardInfo ret, int callId) {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        if (null == ret) {
            return 3759276037L;
        }
        String[] apdusSlectFile = new String[]{
                "00A404000E315041592E5359532E4444463031",
                "00A404000E325041592E5359532E4444463031"
        };
        String[] cardAPDUs = new String[]{
                "00A4040008A000000333010101",
                "00A4040008A000000333010102",
                "00A4040008A000000333010103",
                "00A4040008A000000333010106"
        };
        ByteResult sw = new ByteResult();
        ByteResult outResp = new ByteResult();
        boolean found = false;

        // Runs before any command is sent, so every return of 0 from here follows a reset of ret.
        ret.reset();
        // Once an application has been found, the outer loop stops on its next pass; otherwise
        // each entry is tried in turn.
        for (int i = 0; i < apdusSlectFile.length; ++i) {
            if (found) {
                break;
            }
            byte[] apdu = ByteUtils.fromHex(apdusSlectFile[i]);
            res = this.card.sendApdu(apdu, sw, outResp);
            // 状态字为6700时
            if (res != 0L && (res & 0xffffL) == 0x6700L) {
                // 重发apdu时，需加00后缀
                String resendApdu = apdusSlectFile[i] + "00";
                apdu = ByteUtils.fromHex(resendApdu);
                res = this.card.sendApdu(apdu, sw, outResp);
            }
            if (0L != res) {
                continue;
            }
            ret.setIsOK(true);
            /*
             * cardNo
             */
            UaiInfo.StringResult cardNo = new UaiInfo.StringResult();
            // getStringInfo sends its own select commands, so it runs before the application loop
            // below, which then replaces the selection it leaves. If this select succeeds but no
            // application matches, the next entry in apdusSlectFile repeats this step and
            // overwrites the card number.
            res = this.getStringInfo(cardNo, 0);
            if (0L != res) {
                ret.setCardNo("");
            } else {
                ret.setCardNo(cardNo.strData);
            }
            // select application
            for (int j = 0; j < cardAPDUs.length; ++j) {
                apdu = ByteUtils.fromHex(cardAPDUs[j]);
                res = this.card.sendApdu(apdu, sw, outResp);
                // 状态字为6700时
                if (res != 0L && (res & 0xffffL) == 0x6700L) {
                    // 重发apdu时，需加00后缀
                    String resendApdu = cardAPDUs[j] + "00";
                    apdu = ByteUtils.fromHex(resendApdu);
                    res = this.card.sendApdu(apdu, sw, outResp);
                }
                if (0L != res) {
                    continue;
                } else {
                    // 按选中的应用确定卡类型
                    if (j == 0) {
                        ret.setCardType(2);
                    } else if (j == 1) {
                        ret.setCardType(3);
                    } else if (j == 2) {
                        ret.setCardType(1);
                    } else if (j == 3) {
                        ret.setCardType(4);
                    }
                    //  已经知道card type
                    found = true;
                    break;
                }
            }
        }
        return 0L;
    }

    public final long getState() {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        return this.card.getDeviceState();
    }

    /**
     * Trace output is switched off before anything else. A null reader returns 3759276037L and
     * leaves the fields untouched. If selectProtocol yields no session, connector stays set but
     * card is null, so checkConnected still fails and the call returns 3759276035L.
     */
    public final long open(CardReader reader) {
        ByteUtils.Trace.setEnabled(false);
        if (null == reader) {
            return 3759276037L;
        }
        this.connector = new EidProtocolSelector(reader);
        this.card = this.connector.selectProtocol();
        if (null == this.card) {
            return 3759276035L;
        }
        return 0L;
    }

    /**
     * After this both fields are null, so every call except open returns the not-connected code
     * until open runs again. A second close returns that code too.
     */
    public final long close(int callId) {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        // 关闭指定的cardSession
        this.card.close();
        // 清空指定位置
        this.card = null;
        this.connector = null;
        return 0L;
    }

    public final long reset(int callId) {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        return this.card.reset();
    }

    public final long lock(int callId) {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        return this.card.lock();
    }

    public final long unlock(int callId) {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        return this.card.unlock();
    }

    /**
     * 读取卡片基本信息
     */
    public final long getAbilityInfo(UaiInfo.ABILITY_INFO abilityInfo) {
        // 检查连接
        long res = checkReady();
        // The connection and readiness check comes before the argument check, here and in the
        // methods below, so a disconnected card reports its connection code even when the argument
        // is null.
        if (0L != res) {
            return res;
        }
        // 检查参数
        if (null == abilityInfo) {
            return 3759276037L;
        }
        // 取信息
        return this.card.getAbilityInfo(abilityInfo);
    }

    /**
     * 获取公钥信息
     */
    public final long readKey(byte[] conName, Constants.TEID_KEY_TYPE type, final ByteResult pubInfo, int callId) {
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        // conName must be non-empty. The session fills a list, which is copied into a fresh array
        // in pubInfo.arrData, replacing any earlier array. On a session error pubInfo is left as
        // it was.
        if (null == conName || 0 == conName.length || null == type || null == pubInfo) {
            return 3759276037L;
        }
        ArrayList<Byte> out = new ArrayList<Byte>();
        res = this.card.readKeyData(conName, type, out);
        if (0L != res) {
            return res;
        }
        // parse
        pubInfo.arrData = new byte[out.size()];
        for (int i = 0; i < out.size(); ++i) {
            pubInfo.arrData[i] = out.get(i);
        }
        return res;
    }

    /**
     * 读取容器名列表
     */
    public final long readContainerNames(byte[][] names, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        // 检查参数
        if (null == names) {
            return 3759276037L;
        }
        // The 8 x 40 name array goes to readContainers, which fills it.
        return this.card.readContainers(names);
    }

    /**
     * 读取容器内容或占用情况
     */
    public final long getContainerInfo(byte[] containerId, final Constants.TEID_CONTAINER_INFO containerInfo, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        // No argument check here: containerId and containerInfo go to the session as given.
        return this.card.getContainerInfo(containerId, containerInfo);
    }

    /**
     * 数据验签
     */
    public final long verify(byte[] conName, boolean pad, Constants.TEID_KEY_TYPE keyType, byte[] input, byte[] output, int callId) {
        long res;
        ArrayList<Byte> verifyResult = null;

        res = checkReady();
        if (0L != res) {
            return res;
        }

        // Only readiness is checked before this; conName, keyType and input go to the session
        // unchecked. verify uses the session's asymmetricEncrypt, while sign below uses
        // asymmetricDecrypt.
        ArrayList<Byte> inputList = ByteUtils.toByteList(input);
        verifyResult = new ArrayList<Byte>();
        res = this.card.asymmetricEncrypt(conName, pad, keyType, inputList, verifyResult);
        if (0L != res) {
            return res;
        }
        // The result fills the front of output, which must hold at least verifyResult.size()
        // bytes (a null output holds none). Bytes past it keep their old values, and the length
        // is not returned.
        if ((null == output ? 0 : output.length) < verifyResult.size()) {
            return 3759276037L;
        }
        for (int i = 0; i < verifyResult.size(); ++i) {
            output[i] = verifyResult.get(i);
        }
        return res;
    }

    /**
     * 数据签名
     */
    public final long sign(byte[] conName, boolean pad, Constants.TEID_KEY_TYPE keyType, byte[] input, byte[] outPut, int callId) {
        long res;

        res = checkReady();
        if (0L != res) {
            return res;
        }

        if (null == conName) {
            return 3759276037L;
        }

        ArrayList<Byte> inputList = ByteUtils.toByteList(input);
        ArrayList<Byte> signResult = new ArrayList<Byte>();
        res = this.card.asymmetricDecrypt(conName, pad, keyType, inputList, signResult);
        if (0L != res) {
            return res;
        }
        // outPut is checked only after the card operation has run, so a null or short buffer
        // returns 3759276037L once the card has already done the work. A 256-byte result needs
        // outPut.length of at least 256, and bytes beyond the result keep their old values.
        if (null == outPut) {
            return 3759276037L;
        }
        if (null != outPut && outPut.length < signResult.size()) {
            return 3759276037L;
        }
        for (int i = 0; i < signResult.size(); ++i) {
            outPut[i] = signResult.get(i);
        }
        return res;

    }

    /**
     * 获取PIN的最小最大长度
     */
    public final long getPinMinMaxLen(UaiInfo.PinMinMaxLen limit, int callId) {
        long res;
        res = checkReady();
        if (0L != res) {
            return res;
        }
        if (null == limit) {
            return 3759276037L;
        }
        return this.card.getPinMinMax(limit);
    }

    /**
     * 校验Pin码
     */
    public final long verifyPin(Constants.TEID_ROLE role, final String pin, UaiInfo.PinResult pinRet, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        // Without a caller holder, a local one receives the PIN result and is then dropped, so
        // only the returned code reaches the caller. The PIN string itself is not checked here.
        if (null == pinRet) {
            UaiInfo.PinResult localRet = new UaiInfo.PinResult();
            res = this.card.verifyPin(role, pin, localRet);
        } else {
            res = this.card.verifyPin(role, pin, pinRet);
        }

        return res;
    }

    /**
     * 登出: 重新选择MF和ADF, 清除PIN校验状态
     */
    public final long logout(int callId) {
        long res;
        res = checkReady();
        if (0L != res) {
            return res;
        }
        return this.card.reconnect();
    }

    /**
     * @param pinRet 可选参数，出参
     */
    public final long changePin(Constants.TEID_ROLE role, final String origPin, final String newPin,
                                UaiInfo.PinResult pinRet, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        // Same pattern as verifyPin: pinRet is optional, and a local holder stands in when it is
        // null.
        if (null == pinRet) {
            UaiInfo.PinResult localRet = new UaiInfo.PinResult();
            res = this.card.changePin(role, origPin, newPin, localRet);
        } else {
            res = this.card.changePin(role, origPin, newPin, pinRet);
        }

        return res;
    }

    public final long getRandom(int lenByte, byte[] totalOut, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        if (null == totalOut) {
            return 3759276037L;
        }
        // lenByte must be positive and no larger than totalOut, so a request for 16 bytes needs an
        // array of at least 16 entries.
        if (lenByte <= 0 || totalOut.length < lenByte) {
            return 3759276037L;
        }
        ArrayList<Byte> dataRecv = new ArrayList<>();
        res = this.card.getRandom(dataRecv, lenByte);
        // Received bytes are copied whatever code getRandom returned, and that code is returned
        // afterwards. Only the first dataRecv.size() entries of totalOut are written.
        for (int i = 0; i < dataRecv.size(); ++i) {
            totalOut[i] = dataRecv.get(i);
        }
        return res;
    }

    /**
     * 做hash运算
     *
     * @param algId  hash运算使用的算法
     * @param data   带计算hash的数据
     * @param digest 计算结果
     */
    public final long hashData(Constants.TEID_HASH_ALG algId, byte[] data, ByteResult digest, int callId) {
        ArrayList<Byte> dataList;
        long res;

        res = checkReady();
        if (0L != res) {
            return res;
        }

        if (null == algId) {
            return 3759276037L;
        }

        if (null == digest) {
            return 3759276037L;
        }

        // A null data array reaches hash as a null list rather than causing an error here. The
        // fixed value 0x3000 (12288) is passed alongside it.
        dataList = null;
        if (null != data) {
            dataList = ByteUtils.toByteList(data);
        }
        int dataLen = 0x3000;
        return this.card.hash(algId, dataList, digest, dataLen);
    }

    public final long activate() {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        // Needs only the session objects, not a ready card, so it can run before checkReady would
        // pass.
        return this.card.open();
    }

    public final long deactivate(int callId) {
        long res;
        res = checkConnected();
        if (0L != res) {
            return res;
        }
        // Unlike close, the fields stay set, so checkConnected still passes afterwards and activate
        // can be called again.
        return this.card.close();
    }

    /**
     * 载入对称密钥
     */
    public final long initSymmetricKey(
            Constants.TEID_SYMMERTIC_ALG keyAlgo, byte[] keyValue, byte[] conName, Constants.TEID_KEY_TYPE keyType,
            Constants.TEID_END_ORDER order, KEY_HANDLE_STRUCT handle, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        // Nothing but readiness is checked here; every argument, including handle, goes to
        // importSymmetricKey as given.
        return this.card.importSymmetricKey(keyAlgo, keyValue, conName, keyType, order, handle);
    }

    /**
     * 导出对称密钥
     */
    public final long exportKey(KEY_HANDLE_STRUCT keyHandle, ArrayList<Byte> keyValue, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        if (null == keyHandle || null == keyValue) {
            return 3759276037L;
        }
        // The third argument is always 0 from this method.
        return this.card.exportKey(keyHandle, keyValue, 0);
    }

    /**
     * 删除密钥
     */
    public final long releaseKeyHandle(KEY_HANDLE_STRUCT keyHandle) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        if (null == keyHandle) {
            return 3759276037L;
        }
        return this.card.removeKeyHandle(keyHandle);
    }

    /**
     * 导入公钥: 写入容器的公钥文件
     */
    public final long importPublicKey(byte[] conName, Constants.TEID_KEY_TYPE keyType, Constants.TEID_PUBLIC_KEY key, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        if (null == conName || null == keyType || null == key) {
            return 3759276037L;
        }
        return this.card.writeKeyData(conName, keyType, key);
    }

    public final long encryptBlock(KEY_HANDLE_STRUCT keyHandle, Constants.TEID_SYMMERTIC_MODE symMode, byte[] iv, byte[] plain, ArrayList<Byte> out, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        // Only the key handle is checked. iv, the data array and out go to the session as given,
        // so how null values behave there depends on the session, and decryptBlock below does the
        // same.
        if (null == keyHandle) {
            return 3759276037L;
        }
        return this.card.symmetricEncrypt(keyHandle, symMode, iv, plain, out);
    }

    public final long decryptBlock(KEY_HANDLE_STRUCT keyHandle, Constants.TEID_SYMMERTIC_MODE symMode, byte[] iv, byte[] cipher, ArrayList<Byte> out, int callId) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        if (null == keyHandle) {
            return 3759276037L;
        }
        return this.card.symmetricDecrypt(keyHandle, symMode, iv, cipher, out);
    }

    /**
     * 读取Hex格式卡号
     * <p>
     * 先在记录中找57 tag，其value中D之前为卡号；
     * 找不到时再读另一条记录找5A tag，其value中F之前为卡号。
     */
    public final long getStringInfo(UaiInfo.StringResult cardNo, int callId) {
        // Needs only the connection, not checkReady, so getFinancialCardInfo can call it between
        // its own select commands.
        long res = checkConnected();
        if (0L != res) {
            return res;
        }
        if (null == cardNo) {
            return 3759276037L;
        }
        ByteResult output = new ByteResult();
        ByteResult outputApdu = new ByteResult();
        // 选择应用
        String hexAgg = "00A4040008A000000333010101";
        byte[] agg = ByteUtils.fromHex(hexAgg);
        byte[] extApd = new byte[3];
        extApd[0] = 0x01;
        extApd[1] = 0x02;
        extApd[2] = 0x06;
        res = 3759276033L;
        // The last byte of the select command is replaced by 0x01, 0x02 and 0x06 in turn. The
        // first application whose select and record reads yield a non-empty number ends the method
        // with 0.
        for (int i = 0; i < extApd.length; ++i) {
            agg[agg.length - 1] = extApd[i];
            res = this.card.sendApdu(agg, output, outputApdu);
            // 已经正确选择上
            if (0L != res) {
                continue;
            }
            String hexRead = "00B2010C00";
            byte[] readApdu = ByteUtils.fromHex(hexRead);
            res = this.card.sendApdu(readApdu, output, outputApdu);
            // HEX字符串中是否能找到57 ,有值返回不需要再找
            if (0L == res) {
                String hexStrOutPut = ByteUtils.toHex(output.arrData, output.arrData.length);
                String cardNoTemp = "";
                int data57index = -1;
                try {
                    // Tags start on a byte, so a match at an odd hex position is skipped.
                    data57index = hexStrOutPut.indexOf("57");
                    // indexOf returns -1 when nothing matches, and -1 % 2 is -1 in Java, so the
                    // loop stops on a miss as well as on an even position.
                    while (data57index % 2 == 1) {
                        data57index = hexStrOutPut.indexOf("57", data57index + 1);
                    }
                    if (data57index != -1) {
                        // The two hex digits after the tag give the value length in bytes. Trace:
                        // for ...57081234567890123D45..., the length is 8, so the 16 hex digits
                        // 1234567890123D45 are taken, and the number is 1234567890123, the part
                        // before D.
                        int cardNoLen = Integer.valueOf(hexStrOutPut.substring(data57index + 2, data57index + 4), 16);
                        // A length above 20 bytes ends this application at once, without the
                        // second record read.
                        if (cardNoLen > 20) {
                            continue;
                        }
                        try {
                            String tempCardNo = hexStrOutPut.substring(data57index + 4, data57index + 4 + cardNoLen * 2);
                            int dInd = tempCardNo.indexOf("D");
                            if (dInd != -1) {
                                cardNoTemp = tempCardNo.substring(0, dInd);
                                if (cardNoTemp != null && !cardNoTemp.equals("")) {
                                    cardNo.strData = cardNoTemp;
                                    return 0L;
                                }
                            }
                        } catch (IndexOutOfBoundsException e) {
                            cardNoTemp = "";
                        }
                    }
                    // Reached when there is no even-placed 57 tag, or when its value has no D or
                    // nothing before the D. The other record is read and searched for a 5A tag in
                    // the same way.
                    if (cardNoTemp == null || cardNoTemp.equals("")) {
                        hexRead = "00b2011c00";
                        readApdu = ByteUtils.fromHex(hexRead);
                        res = this.card.sendApdu(readApdu, output, outputApdu);
                        if (0L == res) {
                            hexStrOutPut = ByteUtils.toHex(output.arrData, output.arrData.length);
                            data57index = hexStrOutPut.indexOf("5A");
                            while (data57index % 2 == 1) {
                                data57index = hexStrOutPut.indexOf("5A", data57index + 1);
                            }
                            if (data57index == -1) {
                                continue;
                            }
                            try {
                                int cardNoLen = Integer.valueOf(hexStrOutPut.substring(data57index + 2, data57index + 4), 16);
                                if (cardNoLen > 20) {
                                    continue;
                                }
                                String tempCardNo = hexStrOutPut.substring(data57index + 4, data57index + 4 + cardNoLen * 2);
                                // An even digit count has no F pad, and the whole value is the
                                // number. An F in first place gives an empty number, and the
                                // next application is tried.
                                int dInd = tempCardNo.indexOf("F");
                                cardNoTemp = dInd == -1 ? tempCardNo : tempCardNo.substring(0, dInd);
                                if (cardNoTemp != null && !cardNoTemp.equals("")) {
                                    cardNo.strData = cardNoTemp;
                                    return 0L;
                                }
                            } catch (IndexOutOfBoundsException e) {
                                cardNoTemp = "";
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    res = 3759276033L;
                }

            }
        }
        // Holds the code from the last step tried, or 3759276033L if that step threw.
        return res;
    }

    /**
     * 从terminal证书中获取IssuerName, SN, eIDSc, eIDIssuer等信息
     */
    public final long getCertInfo(byte[] conName, Constants.TEID_KEY_TYPE type, CertInfo cert) {
        // 检查连接
        long res = checkReady();
        if (0L != res) {
            return res;
        }
        if (null == conName || 0 == conName.length || null == cert) {
            return 3759276037L;
        }
        ByteResult pubKeyCert = new ByteResult();
        // readKey repeats the ready check and reads the certificate bytes from the card.
        res = this.readKey(conName, type, pubKeyCert, 0);
        if (0L != res) {
            return res;
        }
        /*
         * 解码公钥证书
         */
        HashMap<String, String> mapCertInfo = parseCertificate(pubKeyCert.arrData);
        if (null == mapCertInfo) {
            return 3759276033L;// 解析公钥证书错误
        }
        String issuerDnName = mapCertInfo.get("issuerDN");// CA颁发者名称
        String subjectDnName = mapCertInfo.get("subjectDN");// 终端用户名称
        String sn = mapCertInfo.get("serialNumber");// 证书序列号
        String sc = "";
        // Issuer, subject and serial must all be present; if any is missing, the result is
        // 3759276033L.
        if (null != issuerDnName && null != subjectDnName && null != sn) {
            try {
                /*
                 * 从X509证书中读取对应的数据
                 */
                String[] arrCaName = issuerDnName.split(",");
                if (null == arrCaName || 2 > arrCaName.length) {
                    return 3759276033L;
                }
                String CA_company = getDnValue(arrCaName[0]);
                String CA_name = getDnValue(arrCaName[1]);
                if (CA_company == null || CA_name == null) {
                    return 3759276033L;
                }
                /*
                 * 从subjectDN中提取第一个CN字段
                 */

                String CN = "";
                String[] arrCN = subjectDnName.split(",");
                if ((null == arrCN) || (0 == arrCN.length)) {
                    return 3759276033L;
                }
                // The first part containing CN= wins. The quoted form is tested first because a
                // plain CN= search also matches it and would keep the quotes. For CN="Terminal
                // 01", the slice drops the opening and closing quote and gives Terminal 01.
                for (int i = 0; i < arrCN.length; ++i) {
                    String oneInfo = arrCN[i];
                    int index = oneInfo.indexOf("CN=\"");
                    if (index != -1) {
                        CN = oneInfo.substring(index + 4, oneInfo.length() - 1);
                        break;
                    }
                    index = oneInfo.indexOf("CN=");
                    if (index != -1) {
                        CN = oneInfo.substring(index + 3, oneInfo.length());
                        break;
                    }
                }

                // A subject with no CN part fails with 3759276033L rather than storing an empty
                // value.
                if (CN.equals("")) {
                    return 3759276033L;
                }
                sc = CN;
                cert.seteIDSc(sc);
                cert.seteIDIssuer(CA_name);
                cert.seteIDSn(sn);
                cert.seteIDIssuerSn(CA_company);
                return 0L;
            } catch (Exception e) {
                return 3759276037L;
            }
        } else {
            return 3759276033L;
        }
    }

    /**
     * Returns the text after the last '=' of a trimmed name part, or the whole part when it has no
     * '='. For example, " CN=Root" gives Root.
     */
    private static String getDnValue(String dn) {
        String wholeName = dn.trim();
        String[] tempName = wholeName.split("=");
        String name = null;
        if (null != tempName && tempName.length > 0) {
            name = tempName[tempName.length - 1];
        }
        return name;
    }

    /**
     * 解析证书信息，失败时返回null
     */
    private static HashMap<String, String> parseCertificate(
            byte[] binaryData) {
        // The bytes are parsed once by CertificateFactory for X.509 through the BC provider, then
        // read again from their encoding as a javax.security.cert.X509Certificate, whose getters
        // fill the map. Any exception, including a missing provider or data that cannot be parsed,
        // prints the trace and returns null, which getCertInfo turns into 3759276033L.
        HashMap<String, String> certInformation = new HashMap<String, String>();

        Certificate fileCertificate = null;
        try {
            ByteArrayInputStream car = new ByteArrayInputStream(
                    binaryData);
            fileCertificate = CertificateFactory
                    .getInstance("X.509", "BC").generateCertificate(car);

            X509Certificate cert = X509Certificate
                    .getInstance(fileCertificate.getEncoded());
            String certVersion = ((Integer) cert.getVersion()).toString();// 证书版本
            String IssuerDN = cert.getIssuerDN().toString();// CA颁发者名称
            String afterPeriod = (DateFormat.format("yyyy-MM-dd HH:mm:ss E",
                    cert.getNotAfter())).toString();// 合法时间期限
            String startPeriod = (DateFormat.format("yyyy-MM-dd HH:mm:ss E",
                    cert.getNotBefore())).toString();// 合法时间期限
            // Stored as hex from BigInteger.toString(16), so a serial of 255 becomes ff with no
            // leading zeros. getCertInfo passes it to seteIDSn as is.
            String serialNumber = cert.getSerialNumber().toString(16);// 证书序列号
            String sigAlgName = cert.getSigAlgName();// 证书签名算法
            String sigAlgOID = cert.getSigAlgOID();// 证书签名算数的OID
            byte[] sigAlgParams = cert.getSigAlgParams();// 证书签名算法的参数
            String SubjectDN = cert.getSubjectDN().getName();// 终端用户名称

            certInformation.put("version", certVersion);
            certInformation.put("issuerDN", IssuerDN);
            certInformation.put("afterPeriod", afterPeriod);
            certInformation.put("startPeriod", startPeriod);
            certInformation.put("serialNumber", serialNumber);
            certInformation.put("sigAlgName", sigAlgName);
            certInformation.put("sigAlgOID", sigAlgOID);
            // getSigAlgParams returns null when the certificate has no algorithm parameters, and
            // the key is then left out of the map.
            if (sigAlgParams != null) {
                String sigAlgParamsString = ByteUtils.toHex(sigAlgParams,
                        sigAlgParams.length);
                certInformation.put("sigAlgParams", sigAlgParamsString);
            }
            certInformation.put("subjectDN", SubjectDN);
        } catch (Exception ex) {
            certInformation = null;
            ex.printStackTrace();
        }
        return certInformation;
    }

}
