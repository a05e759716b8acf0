/*
 * Stand-in (stubs/): the face engine's description of a captured face, as the stand-in
 * ToygerFaceService measures it.
 */
package com.alipay.zoloz.toyger.face;

public class ToygerFaceAttr {
    /** Mean luma of the frame, 0 to 255. */
    public float brightness;
    /** Standard deviation of the luma: how much the frame shows. */
    public float quality;
}
