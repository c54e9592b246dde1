// Stand-in for the Tencent IM SDK: the answer to sendMessage, with the upload's progress.
package com.tencent.imsdk.v2;

public interface V2TIMSendCallback<T> extends V2TIMValueCallback<T> {
    void onProgress(int progress);
}
