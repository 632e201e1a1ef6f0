/*
 * Turns objects into Base64 strings through Java serialization and back again, using NO_WRAP on
 * both sides so the text contains no line breaks.
 */
package com.obratix.android.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象与字符串互转：Java序列化后Base64编码
 */
public class SerializeUtils {

    /**
     * @return Base64字符串；对象不可序列化时返回null
     */
    public static String serialize(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // An object graph that contains anything not Serializable throws here, and the method
            // then returns null.
            out.writeObject(object);
            out.close();
            // The stream is closed first so that all buffered data is flushed into the byte array
            // before encoding.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * serialize的逆操作；null、空串或无法读取时返回null
     */
    public static Object deserialize(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
            // The class of the stored object must be loadable when this runs, and callers cast the
            // result themselves.
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }
}
