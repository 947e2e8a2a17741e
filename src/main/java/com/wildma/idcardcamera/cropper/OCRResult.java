/*
 * Serializable holder of plain public string fields for a recognition result, with no constructor,
 * methods or checks.
 */
package com.wildma.idcardcamera.cropper;

import java.io.Serializable;

/**
 *  认证结果
 */
public class OCRResult implements Serializable{

    /**
     * Every field starts as null and stays null until a caller assigns it.
     */
    public String imgPath;
    public String name;
    public String sex;
    public String folk;
    public String birt;
    public String addr;
    public String num;
    public String issue;
    public String valid;

    public String type;
    //头像截取
    public String headPath;

}
