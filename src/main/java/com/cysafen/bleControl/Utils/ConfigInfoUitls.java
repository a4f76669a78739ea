package com.cysafen.bleControl.Utils;

/**
 * @Title: ConfigInfoUitls
 * @Description: 配置信息工具类
 */
public class ConfigInfoUitls {
    /**
     * Unit label for sizes measured in inches, kept in one shared constant.
     */
    public static final String INCH = "inch";//尺寸单位inch
}
