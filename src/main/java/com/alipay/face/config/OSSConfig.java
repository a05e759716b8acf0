/*
 * The endpoint, key id, secret and token fit OssClientHelper.startUploadFiles; BucketName fits
 * addUploadFile.
 */
package com.alipay.face.config;

/**
 * Where and how the session's files are uploaded, as the gateway's init answers it.
 */
public class OSSConfig {
    public String OssEndPoint;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public String BucketName;
    public String FileNamePrefix;
}
