/*
 * Collects verification messages in a StringBuilder; an empty buffer means verification passed.
 */
package kd.fi.bcm.business.olap.verify;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 数据校验返回结果
 */
public class VerifyResult {

    private StringBuilder result =null;



    @SdkDeprecated
    public VerifyResult() {
        result = new StringBuilder();
    }


    /**
     * 添加校验信息（换行）
     * @param msg
     */
    public void addVerifyMsgWithLineBreak(String msg) {
        // Each message ends with a line break.
        result.append(msg).append("\n");
    }


    /**
     * 添加校验信息（不换行）
     * @param msg
     */
    @SdkDeprecated
    public void addVerifyMsg(String msg) {
        result.append(msg);
    }


    @SdkDeprecated
    public boolean isEmpty(){
        return result == null || result.length() <= 0;
    }

    @SdkDeprecated
    @Override
    public String toString(){
        String s =result.toString();
        // The final line break is dropped from the returned text.
        return result == null ? "" : s.endsWith("\n") ? s.substring(0,s.length() -1) : s;
    }

    /**
     * 合并校验信息
     * @param vs
     */
    public void mergeVerifyResult(VerifyResult vs){
        if(vs == null) return ;
        // Appends the other result's text, without its trailing line break.
        result.append(vs.toString());
    }
}
