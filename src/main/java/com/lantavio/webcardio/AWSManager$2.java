package com.lantavio.webcardio;

/**
 * Forwards compression results to an {@link AWSManager.ICallBack}.
 */
public class AWSManager$2 implements DataCompress.ICallBack {
    public AWSManager$2 (AWSManager manager, AWSManager.ICallBack callBack) {
      super();
      this.awsManager = manager;
      this.callBack = callBack;
    }

    /**
     * Both callbacks pass through unchanged, so the caller receives the compressor's message text
     * as is.
     */
    @Override
    public final void onSuccess() {
        this.callBack.onSuccess();
    }

    @Override
    public final void onError(String message) {
        this.callBack.onError(message);
    }

    final AWSManager.ICallBack callBack;
    final AWSManager awsManager;
}
