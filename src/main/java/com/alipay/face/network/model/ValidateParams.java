/*
 * Collects what the verify call needs and turns it into the JSON request body. Callers chain the
 * setters, one per field, then call toJson. The gateway url in env and the Bitmap stay on the
 * object; the body carries the session ids, the object store names of the uploaded files, the face
 * as base64 JPEG and the face, OCR and frame details.
 */
package com.alipay.face.network.model;

import android.graphics.Bitmap;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.face.ToygerFaceAttr;

/**
 * What the verify call sends: the session, the names of the uploaded files and the captured face.
 */
public class ValidateParams {
    public NetworkEnv env;
    public String zimId;
    public String metaInfo;
    public String ossVerifyVideo;
    public String ossVerifyVideoMd5;
    public String ossFaceFile;
    public String ossPhotinusMetaFile;
    public String ossPhotinusVideoFile;
    public Bitmap faceBitmap;
    public byte[] faceImage;
    public ToygerFaceAttr faceAttr;
    public OCRInfo ocrInfo;
    public String faceInfo;

    /**
     * Every setter returns this, so a request is built in one expression, as in new
     * ValidateParams().setEnv(env).setZimId(id).toJson().
     */
    public ValidateParams setEnv(NetworkEnv env) {
        this.env = env;
        return this;
    }

    public ValidateParams setZimId(String zimId) {
        this.zimId = zimId;
        return this;
    }

    public ValidateParams setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }

    public ValidateParams setOssVerifyVideo(String ossVerifyVideo) {
        this.ossVerifyVideo = ossVerifyVideo;
        return this;
    }

    public ValidateParams setOssVerifyVideoMd5(String ossVerifyVideoMd5) {
        this.ossVerifyVideoMd5 = ossVerifyVideoMd5;
        return this;
    }

    public ValidateParams setOssFaceFile(String ossFaceFile) {
        this.ossFaceFile = ossFaceFile;
        return this;
    }

    public ValidateParams setOssPhotinusMetaFile(String ossPhotinusMetaFile) {
        this.ossPhotinusMetaFile = ossPhotinusMetaFile;
        return this;
    }

    public ValidateParams setOssPhotinusVideoFile(String ossPhotinusVideoFile) {
        this.ossPhotinusVideoFile = ossPhotinusVideoFile;
        return this;
    }

    /**
     * Overloaded by argument type: a Bitmap fills faceBitmap and a byte array fills faceImage.
     */
    public ValidateParams setFaceImage(Bitmap faceBitmap) {
        this.faceBitmap = faceBitmap;
        return this;
    }

    public ValidateParams setFaceImage(byte[] faceImage) {
        this.faceImage = faceImage;
        return this;
    }

    public ValidateParams setFaceAttr(ToygerFaceAttr faceAttr) {
        this.faceAttr = faceAttr;
        return this;
    }

    public ValidateParams setOcrInfo(OCRInfo ocrInfo) {
        this.ocrInfo = ocrInfo;
        return this;
    }

    public ValidateParams setFaceInfo(String faceInfo) {
        this.faceInfo = faceInfo;
        return this;
    }

    /** The verify request's body; the face travels as base64 JPEG. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // These keys are put even when their value is null.
        json.put("zimId", zimId);
        json.put("metaInfo", metaInfo);
        json.put("ossFaceFile", ossFaceFile);
        json.put("ossPhotinusMetaFile", ossPhotinusMetaFile);
        json.put("ossPhotinusVideoFile", ossPhotinusVideoFile);
        json.put("ossVerifyVideo", ossVerifyVideo);
        json.put("ossVerifyVideoMd5", ossVerifyVideoMd5);
        // The faceImage key is left out entirely when no JPEG bytes were set.
        if (faceImage != null) {
            json.put("faceImage", Base64.encodeToString(faceImage, Base64.NO_WRAP));
        }
        // toJSON converts the object into a JSON tree, so attributes and OCR info nest as objects,
        // not as strings.
        json.put("faceAttr", faceAttr == null ? null : JSON.toJSON(faceAttr));
        json.put("ocrInfo", ocrInfo == null ? null : JSON.toJSON(ocrInfo));
        json.put("faceInfo", faceInfo);
        return json;
    }
}
