/*
 * Gets one of five outcomes per verify call, on a worker thread, chosen in GatewayClient.verify by
 * retCode, verifyNextTime and retCodeSub.
 */
package faceverify;

/**
 * Answer of the gateway's verify call.
 */
public interface VerifyCallback {
    void onSuccess();

    void onValidateFail(String retCodeSub, String retMessageSub, String result);

    void onError(String subCode, String subMsg);

    void onServerError(String errorCode, String errMsg);

    void onNextVerify(int verifyNextTime, String subCode);
}
